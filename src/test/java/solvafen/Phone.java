package solvafen;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in the headless emulator, as a phone does, and presses its keys on the
 * emulator's event thread.
 */
final class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIVE = 53, STAR = 42, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static GameCanvas canvas;

	/** Starts the game once a JVM and waits for the title. */
	static GameCanvas start() throws Exception {
		if (canvas == null) {
			Headless.main(new String[] {"--resizableDevice", "128", "128", "--appclassloader", "system", "solvafen.Solvafen"});
			waitFor(() -> Solvafen.getMidlet() != null && Display.getDisplay(Solvafen.getMidlet()).getCurrent() instanceof GameCanvas);
			canvas = (GameCanvas) Display.getDisplay(Solvafen.getMidlet()).getCurrent();
			waitFor(() -> canvas.transitionState == 100);
		}
		return canvas;
	}

	/** Queues the task on the event thread; the latch opens when it is done. */
	static CountDownLatch post(Runnable task) {
		CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(Solvafen.getMidlet()).callSerially(() -> {
			try {
				task.run();
			} finally {
				done.countDown();
			}
		});
		return done;
	}

	static void onEventThread(Runnable task) throws InterruptedException {
		assertTrue("event thread stalled", post(task).await(20, TimeUnit.SECONDS));
	}

	/** Presses and releases each key in turn. */
	static void keys(int... codes) throws InterruptedException {
		for (int code : codes) {
			onEventThread(() -> {
				canvas.keyPressed(code);
				canvas.keyReleased(code);
			});
		}
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Reads one of the canvas's private fields. */
	static Object field(String name) throws Exception {
		java.lang.reflect.Field field = GameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(canvas);
	}

	/** On the title, turns the menu right to the item and presses 5. */
	static void pick(String item) throws Exception {
		for (int i = 0; !canvas.menuItems[canvas.menuIndex].equals(item); i++) {
			assertTrue(item, i < canvas.menuItems.length);
			keys(RIGHT);
		}
		keys(FIVE);
	}

	/** Opens the stage's briefing, starts the stage and closes the unit menu its release opens. */
	static void play(int level) throws Exception {
		onEventThread(() -> {
			canvas.levelIndex = level;
			canvas.setScreen((byte) 17);
		});
		Thread.sleep(1100);
		keys(FIVE);
		if (canvas.mode == 4) {
			keys(DOWN, DOWN, FIVE);
		}
	}

	static void cursorTo(int x, int y) throws InterruptedException {
		while (canvas.cameraX + canvas.cursorX != x) {
			keys(canvas.cameraX + canvas.cursorX < x ? RIGHT : LEFT);
		}
		while (canvas.cameraY + canvas.cursorY != y) {
			keys(canvas.cameraY + canvas.cursorY < y ? DOWN : UP);
		}
	}

	/** Picks an empty cell, answers the end-turn dialog with yes and waits for the round's end or the payment prompt. */
	static void endTurn() throws Exception {
		int cell = canvas.cameraY * canvas.mapWidth + canvas.cameraX;
		while (canvas.cellUnit[cell] != -1) {
			cell++;
		}
		cursorTo(cell % canvas.mapWidth, cell / canvas.mapWidth);
		keys(FIVE, FIVE);
		waitFor(() -> canvas.mode == 7 || canvas.mode == 6 || GameCanvas.showingPayment);
	}

	/** Takes the units in slots from..to off the map; runs on the event thread. */
	static void kill(int from, int to) {
		for (int base = from * 7; base <= to * 7; base += 7) {
			if (canvas.units[base] != 0) {
				canvas.units[base] = 0;
				canvas.cellUnit[canvas.units[base + 3] * canvas.mapWidth + canvas.units[base + 2]] = -1;
				if (base < 21 * 7) {
					canvas.playerUnitCount--;
				} else {
					canvas.enemyUnitCount--;
				}
			}
		}
	}

	/** Moves a unit to a cell; runs on the event thread. */
	static void place(int unit, int x, int y) {
		int base = unit * 7;
		canvas.cellUnit[canvas.units[base + 3] * canvas.mapWidth + canvas.units[base + 2]] = -1;
		canvas.units[base + 2] = (byte) x;
		canvas.units[base + 3] = (byte) y;
		canvas.cellUnit[y * canvas.mapWidth + x] = (byte) unit;
	}
}
