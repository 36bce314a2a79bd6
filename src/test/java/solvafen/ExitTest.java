/*
 * Picks the title's exit item and checks that the emulator no longer reports this MIDlet as
 * current.
 */
package solvafen;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static solvafen.Phone.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** In a JVM of its own: exit ends the MIDlet. */
public class ExitTest {

	@Test
	public void exitEndsMidlet() throws Exception {
		start();
		assertSame(Solvafen.getMidlet(), MIDletBridge.getCurrentMIDlet());
		pick("退出");
		// The change can come after the key press returns, so this polls before asserting.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != Solvafen.getMidlet());
		assertNotSame(Solvafen.getMidlet(), MIDletBridge.getCurrentMIDlet());
	}
}
