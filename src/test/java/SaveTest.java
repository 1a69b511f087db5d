import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The system menu, saving and loading, and a pause of the game. */
@RunWith(EmulatorRunner.class)
public class SaveTest extends GameDriver {
	@Test
	public void theSystemMenuSavesToANewSlotAndAsksBeforeOverwriting() throws Exception {
		final BattleScreen battle = base();
		systemMenu(battle);
		// Rows 2, 4, 5, 6 and 7 are Save Game, Settings, Tips, Title Screen and Exit. The tests
		// below choose them by these numbers.
		int[] labels = { 19, 18, 32, 21, 9, 10, 33, 11 };
		for (int row = 0; row < labels.length; row++) {
			assertEquals(GameMidlet.strings[labels[row]], battle.systemMenu.items[row]);
		}
		choose(battle.systemMenu, 2);
		waitForState(17, 0);
		// With no save yet, the first slot row offers a new save.
		assertEquals(GameMidlet.strings[34], battle.menuConfirm.items[1]);
		choose(battle.menuConfirm, 1);
		waitForState(12, 0);
		assertEquals(1, GameMidlet.saveCount);
		// the used slot asks first; No keeps the save as it was
		choose(battle.systemMenu, 2);
		waitForState(17, 0);
		// After one save, slot row 1 holds it and the new-save row moves down to 2.
		assertEquals(GameMidlet.strings[34], battle.menuConfirm.items[2]);
		choose(battle.menuConfirm, 1);
		// The question may be wrapped over several rows, so only its first row is matched.
		assertTrue(GameMidlet.strings[35].startsWith(battle.confirmMenu.items[1]));
		// length - 3 is No. Yes sits one row above it, at length - 4.
		choose(battle.confirmMenu, battle.confirmMenu.items.length - 3);
		waitForState(12, 0);
		// Yes writes the base as it is now over the save
		int money = battle.funds;
		assertEquals(money, GameMidlet.saveSlotValues[0]);
		battle.funds = money + 1;
		saveTo(battle, 1);
		// Overwriting keeps the count at one save; only the stored funds change.
		assertEquals(1, GameMidlet.saveCount);
		assertEquals(money + 1, GameMidlet.saveSlotValues[0]);
		// resume returns to the base menu it was opened from
		choose(battle.systemMenu, 1);
		waitForState(11, 0);
	}

	@Test
	public void aSavedBattleLoadsFromTheTitleAsItWasSaved() throws Exception {
		BattleScreen battle = battle();
		final Unit brin = battle.playerArmy.units[1];
		move(battle, 1, 3, 3, 3);
		choose(battle.menuMain, 4);
		idle(battle);
		systemMenu(battle);
		saveTo(battle, 1);
		choose(battle.systemMenu, 1);
		// The battle screen comes back in state 6.
		waitForState(6, 3);
		choose(battle.menuMain, 6);
		move(battle, 1, 4, 3, 4);
		choose(battle.menuMain, 4);
		idle(battle);
		// back to the title, which asks first
		systemMenu(battle);
		choose(battle.systemMenu, 6);
		assertTrue(GameMidlet.strings[13].startsWith(battle.confirmMenu.items[1]));
		choose(battle.confirmMenu, battle.confirmMenu.items.length - 4);
		final GameMidlet game = titleMenu(midlet);
		// as in a new start of the game, there is no party until the save is loaded
		for (int hero = 0; hero < 6; hero++) {
			battle.units[hero] = null;
		}
		// New Game offers Continue, which lists the saves
		choose(game.titleMenu, 1);
		assertEquals(GameMidlet.strings[18], game.mainMenu.items[1]);
		assertEquals(GameMidlet.strings[22], game.mainMenu.items[2]);
		choose(game.mainMenu, 1);
		assertEquals(GameMidlet.strings[21], game.mainMenu.items[0]);
		// The save row ends with the turn label and the saved turn, 1.
		assertTrue(game.mainMenu.items[1].endsWith(GameMidlet.strings[165] + " 1"));
		choose(game.mainMenu, 1);
		waitFor("the loaded battle", new Condition() {
			public boolean holds() {
				try {
					return intField(game.battle, "currentState") == 6 && keysEnabled();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		battle = game.battle;
		Unit loaded = battle.playerArmy.units[1];
		assertEquals(3, loaded.sprite.originX);
		assertTrue(loaded.acted);
		// The tile index is x + y * width on the 12-wide first map: 3 + 3 * 12 = 39.
		assertSame(loaded, battle.unitAtIndex(3 + 3 * 12));
		assertEquals(1, battle.playerArmy.units[2].sprite.originX);
		assertEquals(1, battle.mission);
		assertEquals(4, battle.enemyArmy.unitCount);
		// Loading builds new units rather than reusing the ones in memory.
		assertNotSame(brin, loaded);
		// the heroes keep their place in the turn: Cole's wait leaves it to the others
		move(battle, 1, 4, 3, 4);
		choose(battle.menuMain, 4);
		idle(battle);
		assertTrue(loaded.acted);
	}

	@Test
	public void aSavedBaseLoadsWithItsMoneyAndMission() throws Exception {
		final BattleScreen battle = base();
		int money = battle.funds;
		systemMenu(battle);
		saveTo(battle, 1);
		choose(battle.systemMenu, 1);
		waitForState(11, 0);
		// These are changed before loading, so the asserts below can only pass on values read back
		// from the save.
		battle.funds = 0;
		battle.mission = 5;
		systemMenu(battle);
		loadFrom(battle, 1);
		assertEquals(11, intField(battle, "currentState"));
		assertEquals(money, battle.funds);
		// Saved at the base after the first mission, so the mission reads back as 2.
		assertEquals(2, battle.mission);
		assertEquals(GameMidlet.strings[305], battle.menuMain.items[1]);
	}

	@Test
	public void theSystemMenuChangesSettingsShowsHelpAndAsksBeforeTheTitleAndExit() throws Exception {
		final BattleScreen battle = battle();
		systemMenu(battle);
		choose(battle.systemMenu, 4);
		assertEquals(1, battle.secState);
		boolean vibrate = GameMidlet.hintsOn;
		choose(battle.menuConfirm, 3);
		hold(SOFT_RIGHT);
		assertEquals(0, battle.secState);
		assertEquals(!vibrate, GameMidlet.hintsOn);
		choose(battle.systemMenu, 5);
		assertEquals(26, battle.secState);
		assertEquals(GameMidlet.strings[10], battle.itemList.items[0]);
		hold(SOFT_RIGHT);
		assertEquals(0, battle.secState);
		// the title and exit rows ask; the right soft key returns to the menu
		choose(battle.systemMenu, 6);
		assertEquals(14, intField(battle, "currentState"));
		hold(SOFT_RIGHT);
		waitForState(12, 0);
		choose(battle.systemMenu, 7);
		assertEquals(16, intField(battle, "currentState"));
		assertTrue(GameMidlet.strings[14].startsWith(battle.confirmMenu.items[1]));
		// The loop thread is taken before Exit is chosen, so the test can wait for it to end.
		Thread loop = (Thread) field(canvas(), "thread").get(canvas());
		choose(battle.confirmMenu, battle.confirmMenu.items.length - 4);
		// Waits at most five seconds.
		loop.join(5000);
		assertFalse(loop.isAlive());
		midlet = null;
	}

	@Test
	public void hidingTheGameOpensTheSystemMenuAndKeepsTheBattle() throws Exception {
		final BattleScreen battle = battle();
		cursorTo(battle, 1, 4);
		canvas().hideNotify();
		ticks(2);
		// hideNotify sets the canvas lifecycle to 0 and queues the system menu, state 12.
		assertEquals(0, intField(canvas(), "lifecycle"));
		assertEquals(12, intField(battle, "nextState"));
		canvas().showNotify();
		waitForState(12, 0);
		choose(battle.systemMenu, 1);
		waitForState(6, 0);
		// The cursor keeps its place across the pause.
		assertEquals(1, battle.cursorX);
		assertEquals(4, battle.cursorY);
		hold(FIRE);
		assertEquals(4, battle.secState);
	}
}
