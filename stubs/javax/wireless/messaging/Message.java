// Stand-in for the WMA (JSR 120) SMS API, billing: the emulator has no sms connection, so
// Connector.open("sms://...") fails and no payment SMS is ever sent.
package javax.wireless.messaging;

public interface Message {
}
