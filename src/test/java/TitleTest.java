/*
 * Drives GameMidlet's title screens with simulated key presses through GameDriver's helpers. It
 * checks the sound prompt, the title rows, the settings kept in the "setting" record store, save
 * deletion, help scrolling, tip popups and the exit question. The tests share state through
 * GameMidlet's statics (strings, saveCount, hintsOn, vibrationOn, soundPlayer), so some of them
 * set those statics before acting. Both tests that end the game loop clear the inherited midlet
 * field after the loop has stopped.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The title screens as GameMidlet shows them through Display2. */
@RunWith(EmulatorRunner.class)
public class TitleTest extends GameDriver {
	@Test
	public void startAsksForSoundThenShowsTheTitleMenu() throws Exception {
		final GameMidlet game = soundQuestion();
		key(SOFT_LEFT);
		// Nothing is pressed until the menu items and the resources both exist, and initialized
		// stays false until the first key after that.
		waitFor("the title background and its prompt", new Condition() {
			public boolean holds() {
				return game.titleMenu.items != null && game.resourcesLoaded;
			}
		});
		assertFalse(GameMidlet.soundPlayer.isMuted());
		assertFalse(game.initialized);
		key(FIRE);
		waitFor("the title menu", new Condition() {
			public boolean holds() {
				return game.initialized;
			}
		});
		assertEquals(GameMidlet.strings[6], game.titleMenu.items[1]);
		assertEquals(GameMidlet.strings[11], game.titleMenu.items[5]);
	}

	@Test
	public void hidingTheTitleStopsItsMusicAndShowingItPlaysItAgain() throws Exception {
		final GameMidlet game = soundQuestion();
		key(SOFT_LEFT);
		titleMenu(game);
		// Index 0 is the title music. Hiding stops it (-1) and sets lifecycle to 0; showing plays
		// it again and sets lifecycle to 1.
		assertEquals(0, GameMidlet.soundPlayer.playingIndex);
		canvas().hideNotify();
		assertEquals(-1, GameMidlet.soundPlayer.playingIndex);
		assertEquals(0, intField(canvas(), "lifecycle"));
		canvas().showNotify();
		assertEquals(0, GameMidlet.soundPlayer.playingIndex);
		assertEquals(1, intField(canvas(), "lifecycle"));
		choose(game.titleMenu, 3);
		assertEquals(6, intField(game, "menuState"));
	}

	@Test
	public void theRightSoftKeyOnTheSoundQuestionMutes() throws Exception {
		title();
		assertTrue(GameMidlet.soundPlayer.isMuted());
	}

	@Test
	public void settingsAreSavedAndReadBackAtTheNextStart() throws Exception {
		GameMidlet game = title();
		choose(game.titleMenu, 2);
		assertEquals(GameMidlet.strings[9], game.mainMenu.items[0]);
		// row 1 (vibration) and row 3 (hints) are switched off, row 2 (sound) on
		key(FIRE);
		key(DOWN);
		key(RIGHT);
		key(DOWN);
		key(LEFT);
		choose(game.mainMenu, 5);
		assertFalse(GameMidlet.vibrationOn);
		assertFalse(GameMidlet.hintsOn);
		assertFalse(GameMidlet.soundPlayer.isMuted());
		// Both stored flags read 0 once vibration and hints are switched off.
		RecordStore store = RecordStore.openRecordStore("setting", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		assertEquals(0, record[0]);
		assertEquals(0, record[1]);

		// The statics are forced back on between stop and resume, so the checks after resume pass
		// only if the values are read back from the store.
		stop();
		GameMidlet.vibrationOn = GameMidlet.hintsOn = true;
		resume();
		assertFalse(GameMidlet.vibrationOn);
		assertFalse(GameMidlet.hintsOn);
	}

	@Test
	public void deleteSavesAsksAndYesClearsTheSaves() throws Exception {
		GameMidlet game = title();
		// Two saves are written out first, so that declining keeps them and accepting has
		// something to clear.
		GameMidlet.saveCount = 2;
		GameMidlet.saveSaveSlots();
		choose(game.titleMenu, 2);
		choose(game.mainMenu, 4);
		assertEquals(GameMidlet.strings[28], game.saveMenu.items[0]);
		// "No" is highlighted first; the right soft key returns to the settings
		assertEquals(game.saveMenu.items.length - 3, game.saveMenu.selected);
		key(SOFT_RIGHT);
		assertEquals(2, GameMidlet.saveCount);
		assertEquals(GameMidlet.strings[9], game.mainMenu.items[0]);
		choose(game.mainMenu, 4);
		// UP moves the highlight from No to Yes.
		key(UP);
		key(FIRE);
		assertEquals(0, GameMidlet.saveCount);
		RecordStore store = RecordStore.openRecordStore("setting", false);
		byte[] record = store.getRecord(2);
		store.closeRecordStore();
		assertEquals(0, record[0]);
	}

	@Test
	public void helpPagesScrollAndBackReturnsToTheTitle() throws Exception {
		GameMidlet game = title();
		choose(game.titleMenu, 4);
		assertTrue(game.pageLines.length > game.linesPerPage);
		key(DOWN);
		key(DOWN);
		assertEquals(2, game.cursorIndex);
		key(UP);
		assertEquals(1, game.cursorIndex);
		for (int i = 0; i < game.pageLines.length; i++) {
			// 56 is the key code of '8'. Pressing it once per line goes past the end, and the
			// cursor must stop at the last full page.
			key(56);
		}
		assertEquals(game.pageLines.length - game.linesPerPage, game.cursorIndex);
		key(SOFT_RIGHT);
		key(DOWN);
		// Back returns the title to the Help row, 4, so DOWN lands on row 5.
		assertEquals(5, game.titleMenu.selected);
	}

	@Test
	public void tipsOpenEachTipAndBackReturnsToTheTitle() throws Exception {
		GameMidlet game = title();
		choose(game.titleMenu, 3);
		assertEquals(GameMidlet.strings[10], game.mainMenu.items[0]);
		choose(game.mainMenu, 2);
		// The popup state is -1 while a tip is open and -2 once it is closed.
		assertEquals(-1, game.battle.popupState);
		assertEquals(GameMidlet.strings[331], game.battleMenu.items[0]);
		// '8' and '2' scroll the tip as down and up do; another key closes it
		key(56);
		key(50);
		assertEquals(-1, game.battle.popupState);
		key(FIRE);
		assertEquals(-2, game.battle.popupState);
		choose(game.mainMenu, 11);
		assertEquals(GameMidlet.strings[341], game.battleMenu.items[0]);
		key(FIRE);
		key(SOFT_RIGHT);
		key(DOWN);
		assertEquals(GameMidlet.strings[6], game.titleMenu.items[1]);
		assertTrue(game.titleMenu.selected > 0);
	}

	@Test
	public void withHintsOffATipShowsNoBoxAndTheListKeepsItsKeys() throws Exception {
		GameMidlet game = title();
		// With hints off no popup opens, so DOWN goes to the list and moves it from row 2 to row
		// 3.
		GameMidlet.hintsOn = false;
		choose(game.titleMenu, 3);
		choose(game.mainMenu, 2);
		assertEquals(-2, game.battle.popupState);
		key(DOWN);
		assertEquals(3, game.mainMenu.selected);
	}

	@Test
	public void exitAsksAndNoReturnsToTheMenu() throws Exception {
		GameMidlet game = title();
		choose(game.titleMenu, 5);
		assertEquals(GameMidlet.strings[11], game.mainMenu.items[0]);
		// The question opens with No highlighted; FIRE on No returns to the title on the Exit row.
		assertEquals(GameMidlet.strings[3], game.mainMenu.items[game.mainMenu.selected]);
		key(FIRE);
		assertTrue(game.initialized);
		assertEquals(5, game.cursorIndex);
		// the right soft key on the title asks too
		key(SOFT_RIGHT);
		assertEquals(GameMidlet.strings[11], game.mainMenu.items[0]);
		// A second press of the right soft key backs out of the question, the same as No.
		key(SOFT_RIGHT);
		assertEquals(5, game.cursorIndex);
	}

	@Test
	public void exitYesEndsTheMidlet() throws Exception {
		GameMidlet game = title();
		// The loop thread is fetched before exiting so the test can wait for it to end.
		final Thread loop = (Thread) field(canvas(), "thread").get(canvas());
		choose(game.titleMenu, 5);
		key(UP);
		key(FIRE);
		waitFor("the end of the game loop", new Condition() {
			public boolean holds() {
				return !loop.isAlive();
			}
		});
		midlet = null;
	}
}
