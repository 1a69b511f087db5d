import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/** The base between missions, the sortie into the next chapters, the branches and the end. */
@RunWith(EmulatorRunner.class)
public class BaseTest extends GameDriver {
	@Test
	public void theUnitSheetsPageThroughTheSixUnitsAndBackReturns() throws Exception {
		final BattleScreen battle = base();
		choose(battle.menuMain, 1);
		assertEquals(19, battle.secState);
		assertSame(battle.units[0], battle.activeUnit);
		assertTrue(battle.itemList.items[0].startsWith(battle.units[0].name));
		// left from the first unit wraps to the last
		hold(LEFT);
		assertSame(battle.units[5], battle.activeUnit);
		// Right from the last unit wraps to the first, and once more reaches the second.
		hold(RIGHT);
		hold(RIGHT);
		assertSame(battle.units[1], battle.activeUnit);
		// the page rows go from the status page to the stats and on to the equipment page
		choose(battle.itemList, battle.itemList.items.length - 3);
		assertEquals(1, intField(battle, "step"));
		choose(battle.itemList, battle.itemList.items.length - 3);
		assertEquals(5, intField(battle, "step"));
		hold(SOFT_RIGHT);
		assertEquals(0, battle.secState);
	}

	@Test
	public void trainingSpendsMoneyRaisesTheStatAndTheHeroAnswers() throws Exception {
		final BattleScreen battle = battle();
		winMissionOne(battle);
		// a device of the lowest memory profile keeps one large base image at a time
		GameMidlet.memProfile = 2;
		choose(battle.menuMain, 6);
		waitForState(11, 0);
		// The lower profile's loader needs ticks of its own before bgImage is dropped.
		ticks(2);
		assertNull(field(battle, "bgImage").get(battle));
		final Unit alder = battle.units[0];
		// Money and HP are taken before the buy so the changes can be measured.
		int money = battle.funds, hp = alder.hpMax;
		choose(battle.menuMain, 2);
		assertEquals(20, battle.secState);
		// the training page swaps in its own image
		ticks(2);
		assertNotNull(field(battle, "bgImage").get(battle));
		assertNull(field(battle, "altImage").get(battle));
		key(DOWN);
		// upgradeCost holds the price negated.
		int cost = -intField(battle, "upgradeCost");
		assertTrue(cost > 0);
		confirm(battle, 315);
		assertEquals(money - cost, battle.funds);
		assertTrue(alder.hpMax > hp);
		// Training also fills HP up to the raised maximum.
		assertEquals(alder.hpMax, alder.hp);
		assertEquals(1, battle.statLevels[0][0]);
		// his answer is painted over the training page and its question, then the page takes keys again
		final Conversation talk = GameMidlet.conversation;
		assertTrue(talk.done);
		waitFor("his line", new Condition() {
			public boolean holds() {
				return talk.leftBox.items[1] != "" || talk.rightBox.items[1] != "";
			}
		});
		// Painting is done while the loop is paused, into a screen whose drawString records the
		// text order. The line drawn after the question is on top of it.
		pause();
		final Vector drawn = new Vector();
		J2SEMutableImage screen = new J2SEMutableImage(240, 320);
		battle.paintScreen(new J2SEDisplayGraphics(((J2SEDisplayGraphics) screen.getGraphics()).getGraphics(), screen) {
			public void drawString(String text, int x, int y, int anchor) {
				drawn.addElement(text);
			}
		});
		play();
		String line = talk.leftBox.items[1] != "" ? talk.leftBox.items[1] : talk.rightBox.items[1];
		assertTrue(drawn.lastIndexOf(line) > drawn.lastIndexOf(battle.confirmMenu.items[1]));
		// Up to ten presses to get through the answer's lines.
		for (int i = 0; i < 10 && battle.secState == 23; i++) {
			hold(FIRE);
		}
		assertEquals(20, battle.secState);
		// Waits for the button animation, so the next keys reach the page rather than the
		// animation.
		waitFor("the buttons' end", new Condition() {
			public boolean holds() {
				try {
					return !field(battle, "buttonsAnimating").getBoolean(battle);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		// a price above the money held is refused
		battle.funds = 10;
		key(DOWN);
		key(FIRE);
		waitForSecState(battle, 24);
		ticks(2);
		// String 316 refuses the buy, and nothing is spent or raised.
		assertEquals(GameMidlet.strings[316], battle.confirmMenu.items[1]);
		key(FIRE);
		assertEquals(20, battle.secState);
		assertEquals(10, battle.funds);
		assertEquals(0, battle.statLevels[0][1]);
	}

	@Test
	public void theShopBuysAndSellsByTheArrowsAndRefusesWhatCannotBePaid() throws Exception {
		final BattleScreen battle = base();
		battle.funds = 1000;
		choose(battle.menuMain, 3);
		assertEquals(21, battle.secState);
		// First Aid: left raises the count by one, the price is taken when the buy is confirmed
		choose(battle.itemList, 11);
		int slot = intField(battle, "shopSlot");
		// The low seven bits of an inventory entry hold the stock count.
		int stock = battle.inventoryItems[slot] & 0x7f;
		key(LEFT);
		int price = -intField(battle, "upgradeCost");
		assertTrue(price > 0);
		confirm(battle, 319);
		assertEquals(21, battle.secState);
		assertEquals(stock + 1, battle.inventoryItems[slot] & 0x7f);
		assertEquals(1000 - price, battle.funds);
		// right lowers it again: selling returns a quarter of the price
		key(RIGHT);
		confirm(battle, 320);
		assertEquals(stock, battle.inventoryItems[slot] & 0x7f);
		// With a price of 40, this is 1000 - 40 + 10 = 970.
		assertEquals(1000 - price + price / 4, battle.funds);
		// With no money, the buy is refused (secState 24), and after the next key the stock is
		// unchanged.
		battle.funds = 0;
		key(LEFT);
		key(FIRE);
		waitForSecState(battle, 24);
		key(FIRE);
		assertEquals(21, battle.secState);
		assertEquals(stock, battle.inventoryItems[slot] & 0x7f);
	}

	@Test
	public void equipmentGoesIntoAGearSlotAndComesOffAgain() throws Exception {
		final BattleScreen battle = base();
		battle.funds = 5000;
		choose(battle.menuMain, 3);
		// a light vest and boots
		choose(battle.itemList, 14);
		int vest = intField(battle, "shopSlot");
		key(LEFT);
		confirm(battle, 319);
		choose(battle.itemList, 17);
		key(LEFT);
		confirm(battle, 319);
		hold(SOFT_RIGHT);
		choose(battle.menuMain, 1);
		// the status page, the stats, then the page of the three item pages, and its gear row
		choose(battle.itemList, battle.itemList.items.length - 3);
		choose(battle.itemList, battle.itemList.items.length - 3);
		choose(battle.itemList, 3);
		assertEquals(4, intField(battle, "step"));
		assertEquals(GameMidlet.strings[90], battle.itemList.items[1]);
		// The vest fills the first gear slot, and the shop stock falls back to 0.
		wear(battle, 1, "Light Vest");
		assertEquals(0, battle.inventoryItems[vest] & 0x7f);
		wear(battle, 2, "Boots");
		assertTrue(battle.equipmentSlots[0][0] != 0 && battle.equipmentSlots[0][1] != 0);
		// the boots raise the sixth stat: its value shows above the same base value
		Method statColor = BattleScreen.class.getDeclaredMethod("statColor", Unit.class, int.class, int.class, int.class);
		statColor.setAccessible(true);
		assertEquals(new Integer(0x7fff7f), statColor.invoke(battle, battle.units[0], 10, 10, 5));
		// the vest's picker offers to remove it, and the vest goes back to the stock; the boots
		// after it still count
		choose(battle.itemList, 1);
		assertEquals(GameMidlet.strings[314], battle.confirmMenu.items[1]);
		choose(battle.confirmMenu, 1);
		assertEquals(GameMidlet.strings[90], battle.itemList.items[1]);
		assertEquals(0, battle.equipmentSlots[0][0]);
		assertEquals(1, battle.inventoryItems[vest] & 0x7f);
		assertEquals(new Integer(0x7fff7f), statColor.invoke(battle, battle.units[0], 10, 10, 5));
	}

	/** Picks the item from the gear row's picker; it goes into the first empty slot. */
	private static void wear(BattleScreen battle, int row, String item) throws Exception {
		choose(battle.itemList, row);
		assertEquals(22, battle.secState);
		int pick = 1;
		while (!battle.confirmMenu.items[pick].startsWith(item)) {
			pick++;
		}
		choose(battle.confirmMenu, pick);
		assertEquals(19, battle.secState);
		assertTrue(battle.itemList.items[row].startsWith(item));
	}

	@Test
	public void removingAnItemClosesUpTheItemsAfterIt() throws Exception {
		final BattleScreen battle = base();
		// Dana carries one weapon, then her med kit and her revive kit
		choose(battle.menuMain, 1);
		hold(LEFT);
		hold(LEFT);
		hold(LEFT);
		assertSame(battle.units[3], battle.activeUnit);
		choose(battle.itemList, battle.itemList.items.length - 3);
		choose(battle.itemList, battle.itemList.items.length - 3);
		choose(battle.itemList, 2);
		assertEquals(3, intField(battle, "step"));
		assertTrue(battle.itemList.items[2].startsWith("Med Kit"));
		choose(battle.itemList, 2);
		assertEquals(GameMidlet.strings[314], battle.confirmMenu.items[1]);
		choose(battle.confirmMenu, 1);
		// One item is left, and the revive kit's entry (52 in the bits above 9) has moved to the
		// first slot.
		assertEquals(1, battle.useItemCounts[3]);
		assertEquals(52, battle.useItemSlots[3][0] >>> 9);
		assertTrue(battle.itemList.items[2].startsWith("Revive Kit"));
	}

	@Test
	public void sortieTalksThenOpensTheNextMission() throws Exception {
		final BattleScreen battle = base();
		choose(battle.menuMain, 4);
		waitForState(3, 0);
		assertTrue(GameMidlet.conversation.done);
		skipTalks(battle);
		// A sortie from the base after mission 1 opens mission 2 with six heroes against four.
		assertEquals(2, battle.mission);
		assertEquals(6, battle.playerArmy.unitCount);
		assertEquals(4, battle.enemyArmy.unitCount);
		// the party keeps what it has grown to
		assertEquals(battle.units[0].hpMax, battle.playerArmy.units[0].hpMax);
	}

	@Test
	public void afterMissionThreeABranchIsChosenAndTheFreeVersionEndsPlayThere() throws Exception {
		// mission 3 follows mission 2; the base after mission 1 stands in for it
		final BattleScreen battle = sortie(base(), 3);
		// a unit on the goal tile wins the mission
		move(battle, 1, 3, 4, 3);
		choose(battle.menuMain, 4);
		toResult(battle);
		// the player's OK: its release comes a tick after its press
		hold(FIRE);
		// The result's OK leads to the branch choice (state 11, secState 18).
		waitForState(11, 18);
		assertEquals(GameMidlet.strings[304], battle.menuMain.items[0]);
		assertEquals(GameMidlet.strings[263 + 2 * 4], battle.menuMain.items[2]);
		choose(battle.menuMain, 2);
		assertEquals(0, battle.secState);
		// Row 2 takes branch 1, whose mission is what getNextStage gives for mission 3.
		assertEquals(GameMidlet.getNextStage((byte) 3, 1), battle.mission);
		assertEquals(GameMidlet.strings[308], battle.menuMain.items[4]);
		// Sortie now shows the end of the free version; its last row goes back to the title
		choose(battle.menuMain, 4);
		assertEquals(28, battle.secState);
		assertEquals(11, intField(battle, "currentState"));
		// The third row from the end returns to the title. That shows as Display2's host becoming
		// the MIDlet.
		choose(battle.popupMenu, battle.popupMenu.items.length - 3);
		waitFor("the title", new Condition() {
			public boolean holds() {
				try {
					return field(canvas(), "host").get(canvas()) == midlet;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	@Test
	public void everyMissionFromFourToSixteenIsPlayedFromABattleSaveOfIt() throws Exception {
		final BattleScreen battle = base();
		// The base is saved to slot 1 once, and every round loads it back before the next sortie.
		systemMenu(battle);
		saveTo(battle, 1);
		choose(battle.systemMenu, 1);
		for (int mission = 4; mission <= 16; mission++) {
			waitForState(11, 0);
			sortie(battle, mission);
			int width = BattleScreen.mapWidth, height = BattleScreen.mapHeight;
			int enemies = battle.enemyArmy.unitCount;
			systemMenu(battle);
			// Each mission is saved to slot 2 and loaded back. The map size, the enemy count and
			// each hero's tile must survive the round trip.
			saveTo(battle, 2);
			loadFrom(battle, 2);
			assertEquals(mission, battle.mission);
			assertEquals(width, BattleScreen.mapWidth);
			assertEquals(height, BattleScreen.mapHeight);
			assertEquals(enemies, battle.enemyArmy.unitCount);
			for (int hero = 0; hero < 6; hero++) {
				Unit unit = battle.playerArmy.units[hero];
				// A tile index is x + y * map width.
				assertSame(unit, battle.unitAtIndex(unit.sprite.originX + unit.sprite.originY * width));
			}
			// back to the base for the next sortie
			systemMenu(battle);
			loadFrom(battle, 1);
		}
	}

	@Test
	public void winningMissionSixteenAfterItsOneWaveEndsTheGame() throws Exception {
		final BattleScreen battle = sortie(base(), 16);
		// the army down to one unit brings the mission's wave of three, once
		cutArmyThenWait(battle, 1, 3);
		idle(battle);
		assertEquals(4, battle.enemyArmy.unitCount);
		// The wave unit stands at (3,16) on the 17-wide map.
		assertNotNull(battle.unitAtIndex(3 + 16 * 17));
		cutArmyThenWait(battle, 1, 4);
		idle(battle);
		// Cutting the army to one again brings no second wave.
		assertEquals(1, battle.enemyArmy.unitCount);
		cutArmyThenWait(battle, 0, 5);
		toResult(battle);
		assertEquals(0, battle.enemyArmy.unitCount);
		// no mission follows the sixteenth: the ending scrolls, then the title comes back
		choose(battle.menuMain, 6);
		waitForState(13, 0);
		// Only the first three characters are compared.
		assertEquals(GameMidlet.strings[343].substring(0, 3), ((String[]) field(battle, "labels").get(battle))[0].substring(0, 3));
		key(FIRE);
		titleMenu(midlet);
	}

	/** Fire asks the spend question of the string; yes answers it. */
	private static void confirm(BattleScreen battle, int question) throws Exception {
		key(FIRE);
		waitForSecState(battle, 23);
		ticks(2);
		assertEquals(GameMidlet.strings[question], battle.confirmMenu.items[1]);
		// The yes row is the fourth from the end.
		choose(battle.confirmMenu, battle.confirmMenu.items.length - 4);
	}

	/** Cuts the enemy army down to the count; the hero on (1, y) then steps right and waits. */
	private static void cutArmyThenWait(BattleScreen battle, int count, int y) throws Exception {
		// The army is cut while the loop is paused, so the write lands between ticks.
		pause();
		battle.enemyArmy.unitCount = count;
		play();
		move(battle, 1, y, 2, y);
		choose(battle.menuMain, 4);
	}
}
