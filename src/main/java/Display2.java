import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game loop: a full-screen canvas that runs one host at a time. Each tick it loads the host's
 * resources step by step, then initialises it, then updates it, and repaints. Keys are queued and
 * handed to the host on the loop's own thread.
 */
final class Display2 extends Canvas implements Runnable {
	// raw key codes of the soft keys; the JAD properties lsf and rsf may set others
	int leftSoftKey = -6;
	/**
	 * Soft keys are matched against these raw codes before game actions are looked up.
	 */
	int rightSoftKey = -7;
	// tick period in milliseconds
	int tickPeriod = 100;

	private final MIDlet midlet;
	// taken before the loop starts: two threads asking for a MIDlet's first Display can each get their own
	private final Display display;
	private final Drawable[] hosts;
	private Drawable host;
	private int nextHost = -1;
	private int nextPeriod;
	private boolean ready;
	private boolean keysEnabled;
	private boolean shown;
	// whether a key was pressed since the host was last loaded and ready
	private boolean pressed;
	// 0 paused, 1 running, 2 ended
	private int lifecycle = 1;
	private Thread thread;
	private final Vector keys = new Vector();

	Display2(MIDlet midlet, boolean keysEnabled, Drawable[] hosts) {
		this.midlet = midlet;
		display = Display.getDisplay(midlet);
		this.keysEnabled = keysEnabled;
		this.hosts = hosts;
		setFullScreenMode(true);
	}

	/** Switches to hosts[index] at the next tick and runs it every periodMs. */
	final void scheduleTransition(byte index, int periodMs) {
		nextPeriod = periodMs;
		nextHost = index;
		// The loop thread starts on the first call only. Later calls just leave the host index for
		// the next tick to pick up.
		if (thread == null) {
			(thread = new Thread(this)).start();
		}
	}

	/** 0 pauses the loop, 1 resumes it and 2 ends it and the MIDlet. */
	final void setLifecycle(int state) {
		lifecycle = state;
	}

	final void setDelay(int periodMs) {
		tickPeriod = periodMs;
	}

	final void setKeysEnabled(boolean enabled) {
		keysEnabled = enabled;
	}

	final void vibrate(int ms) {
		if (GameMidlet.vibrationOn) {
			display.vibrate(ms);
		}
	}

	public final void run() {
		// A paused loop (lifecycle 0) still wakes every period, so resuming needs no signal. Once
		// the state is 2, the current host is released and the MIDlet destroyed.
		while (lifecycle != 2) {
			long start = System.currentTimeMillis();
			if (lifecycle == 1) {
				tick();
				// the canvas is made current once, when the first host has loaded what its paint needs
				if (!shown) {
					shown = true;
					display.setCurrent(this);
				}
				repaint();
				serviceRepaints();
			}
			// Sleeps out the rest of the period, but at least 1 ms even when the tick overran.
			// Thread.sleep rejects a negative time.
			long rest = tickPeriod - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 0 ? rest : 1);
			} catch (InterruptedException e) {
			}
		}
		host.releaseResources(true);
		midlet.notifyDestroyed();
	}

	private void tick() {
		if (nextHost >= 0) {
			// Keys queued for the previous host are dropped. The new host gets its canvas and
			// screen size before its first load step.
			keys.removeAllElements();
			host = hosts[nextHost];
			nextHost = -1;
			// The period given with the transition replaces any value set through setDelay.
			tickPeriod = nextPeriod;
			ready = false;
			host.setCanvas(this);
			host.onSizeChanged(getWidth(), getHeight());
		}
		try {
			// Only one stage runs per tick, so a host that loads in several steps spreads them
			// over several ticks.
			if (!host.isResourcesLoaded()) {
				ready = false;
				host.loadResources();
			} else if (!host.isReady()) {
				ready = false;
				host.initializeVariables();
			} else if (!ready) {
				// the host says which of its states take keys before any key reaches it
				ready = true;
				host.setInputEnabled(true);
			}
			// a key pressed before the host was loaded and ready does not act in what the load built,
			// and neither does its release
			if (!ready) {
				keys.removeAllElements();
				pressed = false;
			}
			while (keys.size() > 0) {
				int[] key = (int[]) keys.elementAt(0);
				keys.removeElementAt(0);
				// Stays set once a press has been seen. A release whose press came before the host
				// was ready is never passed on.
				pressed |= key[0] == 0;
				if (keysEnabled && pressed) {
					host.handleKeyEvent(key[0], key[1], key[2]);
				}
			}
			// The tick that first finds the host ready also runs its first update.
			if (ready && host.isResourcesLoaded() && host.isReady()) {
				host.updateState();
			}
		} catch (IOException e) {
			// The loop goes on after a failed load step, and the next tick starts again from the
			// host's checks.
			e.printStackTrace();
		}
	}

	protected final void paint(Graphics g) {
		if (host != null) {
			host.paintScreen(g);
		}
	}

	protected final void keyPressed(int keyCode) {
		queueKey(0, keyCode);
	}

	protected final void keyReleased(int keyCode) {
		queueKey(2, keyCode);
	}

	/**
	 * Keys arrive on the event thread and are only read on the loop thread, through the Vector.
	 * The raw code travels along with the mapped key.
	 */
	private void queueKey(int type, int keyCode) {
		int key;
		if (keyCode == leftSoftKey) {
			key = -49587;
		} else if (keyCode == rightSoftKey) {
			key = -49588;
		} else {
			key = getGameAction(keyCode);
		}
		keys.addElement(new int[] { type, key, keyCode });
	}

	/**
	 * These callbacks may come before the first host is chosen, hence the null checks.
	 */
	protected final void showNotify() {
		if (host != null) {
			host.onShow();
		}
	}

	protected final void hideNotify() {
		if (host != null) {
			host.onHide();
		}
	}

	protected final void sizeChanged(int w, int h) {
		if (host != null) {
			host.onSizeChanged(w, h);
		}
	}
}
