import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

/**
 * Starts GameMidlet as the emulator starts a MIDlet, presses the device's keys on the canvas it
 * shows, and waits for the game loop to reach a state.
 */
class GameDriver {
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	static GameMidlet midlet;

	/** A fresh start: no settings and no saves are stored. */
	static GameMidlet start() throws Exception {
		deleteStore("setting");
		deleteStore("save");
		return resume();
	}

	/** Starts the game with whatever the stores hold. */
	static GameMidlet resume() throws Exception {
		MIDletContext context = new MIDletContext();
		MIDletBridge.setThreadMIDletContext(context);
		MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
		midlet = new GameMidlet();
		context.getMIDletAccess().startApp();
		waitFor("the canvas", new Condition() {
			public boolean holds() {
				return Display.getDisplay(midlet).getCurrent() != null;
			}
		});
		return midlet;
	}

	static void deleteStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
	}

	/** Ends the game loop; the MIDlet is destroyed by its own call. */
	static void stop() {
		if (midlet != null) {
			canvas().setLifecycle(2);
			midlet = null;
		}
	}

	static Display2 canvas() {
		return (Display2) Display.getDisplay(midlet).getCurrent();
	}

	static void press(int keyCode) {
		canvas().keyPressed(keyCode);
		canvas().keyReleased(keyCode);
	}

	interface Condition {
		boolean holds();
	}

	/** Waits up to 20 seconds of game time for the condition. */
	static void waitFor(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Lets the loop run the given number of its ticks. */
	static void ticks(int count) throws Exception {
		Thread.sleep(count * canvas().frameCounter + 50);
	}
}
