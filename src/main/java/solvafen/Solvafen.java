/*
 * Keeps the one MIDlet instance for static lookup. The first startApp builds the GameCanvas,
 * initialises it, makes it current and only then starts its game thread.
 */
package solvafen;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It runs one GameCanvas.
 */
public final class Solvafen extends MIDlet {

	private static Solvafen midlet;

	private GameCanvas canvas = null;

	public Solvafen() {
		midlet = this;
	}

	public static final Solvafen getMidlet() {
		return midlet;
	}

	protected final void startApp() {
		// A startApp after a pause reuses the existing canvas.
		if (canvas == null) {
			canvas = new GameCanvas();
			canvas.initGame();
			Display.getDisplay(this).setCurrent(canvas);
			canvas.startGameThread();
		}
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
	}
}
