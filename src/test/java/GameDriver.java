import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

/**
 * Starts GameMidlet as the emulator starts a MIDlet, presses the device's keys on the canvas it
 * shows, and waits for the game loop to reach a state.
 */
class GameDriver {
	/**
	 * The device's key codes for the soft keys, fire and the four directions, as the canvas
	 * receives them.
	 */
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	/**
	 * One per test: the runner loads this class anew for every test method, so the field never
	 * outlives its test.
	 */
	static GameMidlet midlet;

	/**
	 * Runs after a failing test too, so the loop thread does not run on into the next test.
	 */
	@After
	public void end() throws Exception {
		stop();
	}

	/** A fresh start: no settings and no saves are stored. */
	static GameMidlet start() throws Exception {
		// Both stores are deleted so every test starts from defaults, whatever earlier tests
		// saved.
		deleteStore("setting");
		deleteStore("save");
		return resume();
	}

	/** Starts the game with whatever the stores hold. */
	static GameMidlet resume() throws Exception {
		MIDletContext context = new MIDletContext();
		// The context is bound to this thread, and the store manager set up, before the MIDlet is
		// made and started.
		MIDletBridge.setThreadMIDletContext(context);
		MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
		midlet = new GameMidlet();
		// the device paints and routes the display of the current MIDlet
		MIDletBridge.setCurrentMIDlet(midlet);
		context.getMIDletAccess().startApp();
		// The canvas may not be current yet when startApp returns.
		waitFor("the canvas", new Condition() {
			public boolean holds() {
				return Display.getDisplay(midlet).getCurrent() != null;
			}
		});
		return midlet;
	}

	static void deleteStore(String name) {
		try {
			// A missing store throws; that counts as already deleted.
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
	}

	/** Ends the game loop and waits for it; the MIDlet is destroyed by its own call. */
	static void stop() throws Exception {
		if (midlet != null) {
			Display2 canvas = canvas();
			// Read before the stop request, since join waits on this thread.
			Thread loop = (Thread) field(canvas, "thread").get(canvas);
			canvas.setLifecycle(2);
			// Waits at most 5 seconds; midlet is cleared even if the loop is still running.
			loop.join(5000);
			midlet = null;
		}
	}

	static Display2 canvas() {
		return (Display2) Display.getDisplay(midlet).getCurrent();
	}

	/**
	 * Pressed and released at once, with no tick between them. hold is for keys the loop must see
	 * held.
	 */
	static void press(int keyCode) {
		canvas().keyPressed(keyCode);
		canvas().keyReleased(keyCode);
	}

	interface Condition {
		boolean holds();
	}

	/** Waits up to 20 seconds of game time for the condition. */
	static void waitFor(String what, Condition condition) throws Exception {
		// Uses real time: it polls every 20 ms and fails after 20 seconds, with the battle's state
		// in the message.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " in " + describe());
			}
			Thread.sleep(20);
		}
	}

	/** Presses a key and lets the loop take it. */
	static void key(int keyCode) throws Exception {
		press(keyCode);
		ticks(1);
	}

	/** Holds a key down for one tick of the loop, as a player's press does. */
	static void hold(int keyCode) throws Exception {
		canvas().keyPressed(keyCode);
		ticks(1);
		canvas().keyReleased(keyCode);
		ticks(1);
	}

	/** Walks the map cursor to the tile: '1' and '9' step along x, '3' and '7' along y. */
	static void cursorTo(final BattleScreen battle, int x, int y) throws Exception {
		// At most 40 steps, x first and then y. From (1,3) to (4,4) takes three '9' presses and
		// one '7'. A cursor still off target fails the asserts below.
		for (int i = 0; i < 40 && (battle.cursorX != x || battle.cursorY != y); i++) {
			hold(battle.cursorX < x ? 57 : battle.cursorX > x ? 49 : battle.cursorY < y ? 55 : 51);
			waitFor("the cursor's step", new Condition() {
				public boolean holds() {
					// busyCount 0 means the step has ended, and that is waited for before the next
					// press.
					return battle.mapCursor.busyCount == 0;
				}
			});
		}
		assertEquals(x, battle.cursorX);
		assertEquals(y, battle.cursorY);
	}

	/** Stops the loop between two ticks, so a test's setup does not race it. */
	static void pause() throws Exception {
		// Lifecycle 0 stops the loop, and two ticks let a tick already in progress finish.
		canvas().setLifecycle(0);
		ticks(2);
	}

	static void play() {
		canvas().setLifecycle(1);
	}

	/** Selects the unit on the tile, chooses Move and walks it to the other tile. */
	static void move(final BattleScreen battle, int fromX, int fromY, int toX, int toY) throws Exception {
		cursorTo(battle, fromX, fromY);
		hold(FIRE);
		// Sub-state 4 shows the tile held a unit; row 1 of the menu it opens is Move.
		assertEquals(4, battle.secState);
		choose(battle.menuMain, 1);
		cursorTo(battle, toX, toY);
		hold(FIRE);
		waitFor("the post-move menu", new Condition() {
			public boolean holds() {
				return battle.secState == 12;
			}
		});
	}

	/** Waits for the battle's sub-state, and for the loop to end the tick that set it. */
	static void waitForSecState(final BattleScreen battle, final int secState) throws Exception {
		waitFor("sub-state " + secState, new Condition() {
			public boolean holds() {
				return battle.secState == secState;
			}
		});
		// The extra tick lets the tick that set the sub-state finish.
		ticks(1);
	}

	/** Selects the unit on the tile and picks the item on the row of its Item list. */
	static void useItem(BattleScreen battle, int x, int y, int row) throws Exception {
		cursorTo(battle, x, y);
		hold(FIRE);
		choose(battle.menuMain, 4);
		choose(battle.menuMain, row);
	}

	/** Puts the unit on the tile, as the engine places it. */
	static void place(BattleScreen battle, Unit unit, int x, int y) {
		// Removed first, so the unit is not left marked on its old tile.
		battle.map.map.removeObject(unit.sprite, true);
		battle.map.map.placeObject(unit.sprite, (short) x, (short) y);
	}

	/** Waits until no command is queued or running. */
	static void idle(final BattleScreen battle) throws Exception {
		waitFor("an idle battle", new Condition() {
			public boolean holds() {
				// The event queue and both armies must all be still; two more ticks then let the
				// last tick settle.
				return !battle.eventQueue.isWaiting && battle.eventQueue.cmdHead == 0 && !battle.playerArmy.isWaiting
						&& !battle.enemyArmy.isWaiting;
			}
		});
		ticks(2);
	}

	/** Moves the menu's highlight down to the row and selects it. */
	static void choose(OptionList menu, int row) throws Exception {
		// Only down is pressed, at most 20 times; rows above the highlight are reached by wrapping
		// past the last row.
		for (int i = 0; i < 20 && menu.selected != row; i++) {
			key(DOWN);
		}
		if (menu.selected != row) {
			throw new AssertionError("row " + row + " cannot be highlighted");
		}
		// Fire is sent only once the row is highlighted.
		key(FIRE);
	}

	/** The title menu after the sound question, with sound off. */
	static GameMidlet title() throws Exception {
		GameMidlet game = soundQuestion();
		// The right soft key answers the sound question, leaving sound off.
		key(SOFT_RIGHT);
		return titleMenu(game);
	}

	/** A fresh start, up to the sound question. */
	static GameMidlet soundQuestion() throws Exception {
		final GameMidlet game = start();
		waitFor("the sound question", new Condition() {
			public boolean holds() {
				return game.resourcesLoaded && keysEnabled();
			}
		});
		return game;
	}

	/** From the title background, with its prompt, to the title menu. */
	static GameMidlet titleMenu(final GameMidlet game) throws Exception {
		waitFor("the title background", new Condition() {
			public boolean holds() {
				try {
					// Once the title background shows, the game is the canvas's host; keys sent
					// earlier would be dropped.
					return field(canvas(), "host").get(canvas()) == game && game.titleMenu.items != null
							&& game.resourcesLoaded && keysEnabled();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		// Fire dismisses the title prompt.
		key(FIRE);
		waitFor("the title menu", new Condition() {
			public boolean holds() {
				return game.initialized && game.resourcesLoaded && keysEnabled();
			}
		});
		return game;
	}

	/** New Game from the title menu, up to the story scroll. */
	static BattleScreen newGame() throws Exception {
		GameMidlet game = title();
		// Row 1 is New Game, and state 2/0 is the story scroll.
		choose(game.titleMenu, 1);
		waitForState(2, 0);
		return game.battle;
	}

	/**
	 * A new game from the title, played on until mission 1's battle waits for the player's first
	 * command.
	 */
	static BattleScreen battle() throws Exception {
		return battle(1);
	}

	/** The same for the mission: the story scroll is where the mission number is set. */
	static BattleScreen battle(int mission) throws Exception {
		final BattleScreen battle = newGame();
		// Set during the story scroll, where the game takes the mission number.
		battle.mission = (byte) mission;
		// no tutorial, no first-visit tips and no context help: the tests that want them ask for them
		battle.tipFlags = 0;
		GameMidlet.hintsOn = false;
		return skipTalks(battle);
	}

	/** Skips the talks until the battle waits for the player's first command. */
	static BattleScreen skipTalks(final BattleScreen battle) throws Exception {
		// At most 60 skips, then a wait for an empty, idle queue with popupState other than -1.
		for (int i = 0; i < 60 && !(intField(battle, "currentState") == 6 && battle.secState == 0); i++) {
			key(SOFT_LEFT);
		}
		waitFor("the player's first command", new Condition() {
			public boolean holds() {
				return battle.secState == 0 && battle.popupState != -1 && !battle.eventQueue.isWaiting
						&& battle.eventQueue.cmdHead == 0;
			}
		});
		return battle;
	}

	/**
	 * Wins mission 1: Brin's wedge from (4,4) finishes two weakened enemies, which leaves the two
	 * that the mission is won with; the victory talk is skipped up to the result screen.
	 */
	static void winMissionOne(BattleScreen battle) throws Exception {
		// The tile index is x + y * 12: 6 + 3 * 12 = 42 is (6,3), and 6 + 5 * 12 = 66 is (6,5).
		final Unit a = battle.unitAtIndex(6 + 3 * 12), b = battle.unitAtIndex(6 + 5 * 12);
		move(battle, 1, 3, 4, 4);
		choose(battle.menuMain, 2);
		hold(RIGHT);
		// Paused so that a running tick cannot race the hp change.
		pause();
		a.hp = 1;
		b.hp = 1;
		play();
		hold(FIRE);
		toResult(battle);
	}

	/** Skips the victory talk up to the result screen. */
	static void toResult(BattleScreen battle) throws Exception {
		waitForSecState(battle, 2);
		// At most ten rounds of soft key and fire, until state 9, the result screen.
		for (int i = 0; i < 10 && intField(battle, "currentState") != 9; i++) {
			hold(SOFT_RIGHT);
			hold(FIRE);
		}
		waitForState(9, 0);
	}

	/** The base after mission 1 is won. */
	static BattleScreen base() throws Exception {
		BattleScreen battle = battle();
		winMissionOne(battle);
		// Row 6 leads to the base, state 11.
		choose(battle.menuMain, 6);
		waitForState(11, 0);
		return battle;
	}

	/**
	 * Sortie from the base into the mission's battle. The test's own setup names the mission while
	 * the pre-battle talk runs, as a save made after the mission before it would hold it.
	 */
	static BattleScreen sortie(BattleScreen battle, int mission) throws Exception {
		// Row 4 is the sortie, which leads to state 3.
		choose(battle.menuMain, 4);
		waitForState(3, 0);
		battle.mission = (byte) mission;
		return skipTalks(battle);
	}

	/** Opens the system menu: from the base's menu, or from the field menu on an empty tile. */
	static void systemMenu(BattleScreen battle) throws Exception {
		if (intField(battle, "currentState") == 6) {
			// First checks the cursor's own tile. If a unit is there, the cursor walks along row 0
			// from x = 0 until the tile is empty, so that fire opens the field menu.
			for (int x = 0; battle.unitAtIndex(battle.cursorX + battle.cursorY * BattleScreen.mapWidth) != null; x++) {
				cursorTo(battle, x, 0);
			}
			hold(FIRE);
		}
		// Row 5 opens the system menu, state 12.
		choose(battle.menuMain, 5);
		waitForState(12, 0);
	}

	/** Saves from the system menu into the row of the save list; a used row is overwritten. */
	static void saveTo(BattleScreen battle, int row) throws Exception {
		choose(battle.systemMenu, 2);
		waitForState(17, 0);
		choose(battle.menuConfirm, row);
		// Still on 17 means the row held a save and a confirmation is asked; its confirm row is
		// fourth from the end.
		if (intField(battle, "currentState") == 17) {
			choose(battle.confirmMenu, battle.confirmMenu.items.length - 4);
		}
		waitForState(12, 0);
	}

	/** Loads the save on the row of the system menu's load list. */
	static void loadFrom(final BattleScreen battle, int row) throws Exception {
		choose(battle.systemMenu, 3);
		waitForState(19, 0);
		choose(battle.menuConfirm, row);
		waitFor("the loaded game", new Condition() {
			public boolean holds() {
				try {
					int state = intField(battle, "currentState");
					// State 6 is the battle and 11 the base, whichever one the save was made in.
					return (state == 6 || state == 11) && keysEnabled() && !battle.eventQueue.isWaiting;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		ticks(2);
	}

	/** Whether the loop hands keys to its host: keys pressed while the host loads are dropped. */
	static boolean keysEnabled() {
		try {
			// Both loop fields, ready and keysEnabled, must be true.
			return loopReady() && field(canvas(), "keysEnabled").getBoolean(canvas());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static boolean loopReady() throws Exception {
		return field(canvas(), "ready").getBoolean(canvas());
	}

	static int intField(Object target, String name) throws Exception {
		return ((Number) field(target, name).get(target)).intValue();
	}

	static void setField(Object target, String name, Object value) throws Exception {
		field(target, name).set(target, value);
	}

	static Field field(Object target, String name) throws Exception {
		// getDeclaredField sees only the target's own class, not its superclasses.
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Waits for the battle screen's state and sub-state. */
	static void waitForState(final int state, final int secState) throws Exception {
		waitFor("state " + state + "/" + secState, new Condition() {
			public boolean holds() {
				try {
					BattleScreen battle = midlet.battle;
					// nextState -1 means no state change is pending.
					return intField(battle, "currentState") == state && battle.secState == secState
							&& intField(battle, "nextState") == -1 && loopReady();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	static String describe() throws Exception {
		if (midlet == null || midlet.battle == null) {
			return "no game";
		}
		BattleScreen b = midlet.battle;
		return "state " + intField(b, "currentState") + "/" + b.secState + " pending " + intField(b, "nextState")
				+ " popup " + b.popupState + " queue " + b.eventQueue.cmdHead + (b.eventQueue.isWaiting ? " waiting" : "")
				+ " loaded " + field(b, "resourcesLoaded").get(b) + " ready " + field(b, "ready").get(b) + " step "
				+ intField(b, "step");
	}

	/** Lets the loop run the given number of its ticks. */
	static void ticks(int count) throws Exception {
		// Sleeps one tickPeriod per tick plus a 50 ms margin; at a 100 ms period, ticks(2) sleeps
		// 250 ms.
		Thread.sleep(count * canvas().tickPeriod + 50);
	}
}
