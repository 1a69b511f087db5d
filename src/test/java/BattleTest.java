import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The battle's jobs, played from a new game through GameMidlet, Display2 and BattleScreen. */
@RunWith(EmulatorRunner.class)
public class BattleTest extends GameDriver {
	@Test
	public void aNewGameTellsTheStoryAndTheTalksThenOpensMissionOne() throws Exception {
		final BattleScreen battle = newGame();
		// A new game starts mission 1 with 1000 in funds.
		assertEquals(1, battle.mission);
		assertEquals(1000, battle.funds);
		key(SOFT_LEFT);
		waitForState(3, 0);
		final Conversation talk = GameMidlet.conversation;
		assertTrue(talk.done);
		assertEquals(GameMidlet.strings[178], talk.rightBox.items[0]);
		int line = talk.eventIndex;
		// Fire moves the talk to a later event.
		key(FIRE);
		assertTrue(talk.eventIndex > line);
		// the right soft key runs the talk to its end, the next key leaves it
		key(SOFT_RIGHT);
		key(FIRE);
		waitForState(6, 1);
		assertTrue(talk.done);
		// Up to ten rounds of skip and leave, for any talks that follow the first.
		for (int i = 0; i < 10 && battle.secState == 1; i++) {
			key(SOFT_RIGHT);
			key(FIRE);
		}
		assertEquals(0, battle.secState);
		assertEquals(6, battle.playerArmy.unitCount);
		assertEquals(4, battle.enemyArmy.unitCount);
		// Mission 1's map is 12 wide, so the tile index is 1 + 3 * 12.
		assertSame(battle.playerArmy.units[1], battle.unitAtIndex(1 + 3 * 12));
	}

	@Test
	public void theCursorMovesTheHudFollowsAndTheKeysShowRangesAndSheets() throws Exception {
		final BattleScreen battle = battle();
		cursorTo(battle, 1, 4);
		ticks(2);
		// The HUD follows the cursor's tile within two ticks.
		assertEquals(1 + 4 * 12, intField(battle, "hudTile"));
		// '*' marks where Cole can go, '#' what he can hit; pressing again clears the marks
		hold(42);
		assertTrue(battle.rangeMarkerCount > 0);
		assertEquals(GameMidlet.strings[175], battle.hintPanel.items[1]);
		hold(42);
		assertEquals(0, battle.rangeMarkerCount);
		hold(35);
		assertTrue(battle.rangeMarkerCount > 0);
		assertEquals(GameMidlet.strings[176], battle.hintPanel.items[1]);
		hold(SOFT_RIGHT);
		assertEquals(0, battle.rangeMarkerCount);
		// '0' opens the unit sheet, the right soft key closes it
		hold(48);
		assertEquals(19, battle.secState);
		hold(SOFT_RIGHT);
		assertEquals(0, battle.secState);
	}

	@Test
	public void aUnitWalksItsPathAndBackUndoesTheMove() throws Exception {
		final BattleScreen battle = battle();
		final Unit cole = battle.playerArmy.units[2];
		cursorTo(battle, 1, 4);
		// Fire on a hero who has not acted opens his actions (secState 4), with Move (string 47)
		// in row 1.
		hold(FIRE);
		assertEquals(4, battle.secState);
		assertSame(cole, battle.activeUnit);
		assertEquals(GameMidlet.strings[47], battle.menuMain.items[1]);
		choose(battle.menuMain, 1);
		assertEquals(5, battle.secState);
		cursorTo(battle, 3, 4);
		hold(FIRE);
		// The walk takes several ticks, so the test waits for the post-move menu (secState 12).
		waitFor("the post-move menu", new Condition() {
			public boolean holds() {
				return battle.secState == 12;
			}
		});
		// The tile fields change only when the walk ends.
		assertEquals(3, cole.sprite.originX);
		assertSame(cole, battle.unitAtIndex(3 + 4 * 12));
		assertNull(battle.unitAtIndex(1 + 4 * 12));
		// Back walks the unit home. The test waits for the walk to end as well as for the state.
		hold(SOFT_RIGHT);
		waitFor("the move selection again", new Condition() {
			public boolean holds() {
				return battle.secState == 5 && cole.sprite.busyCount == 0;
			}
		});
		assertEquals(1, cole.sprite.originX);
		assertSame(cole, battle.unitAtIndex(1 + 4 * 12));
	}

	@Test
	public void anAttackHitsShowsTheDamageAndADestroyedUnitLeavesTheMapAndCounts() throws Exception {
		final BattleScreen battle = battle();
		final Unit enemy = battle.unitAtIndex(6 + 3 * 12);
		// Brin walks from (1,3) to (5,3), next to the enemy at (6,3), and row 1 becomes Attack.
		move(battle, 1, 3, 5, 3);
		assertEquals(GameMidlet.strings[48], battle.menuMain.items[1]);
		choose(battle.menuMain, 1);
		assertEquals(7, battle.secState);
		// Two enemies are in reach.
		assertEquals(2, battle.targetMarkerCount);
		cursorTo(battle, 6, 3);
		hold(FIRE);
		// Brin carries rounds, so the weapon is asked for
		assertEquals(8, battle.secState);
		assertEquals(GameMidlet.strings[57], battle.menuMain.items[1]);
		// With 1 HP and a fixed seed, the chosen attack destroys the enemy.
		pause();
		enemy.hp = 1;
		GameMidlet.random.setSeed(1);
		play();
		int money = battle.bonusScore;
		choose(battle.menuMain, 1);
		idle(battle);
		assertNull(battle.unitAtIndex(6 + 3 * 12));
		assertEquals(3, battle.enemyArmy.unitCount);
		// A destroyed enemy adds its money to the bonus, and Brin (index 1) counts one kill.
		assertEquals(money + enemy.money, battle.bonusScore);
		assertEquals(1, ((short[]) field(battle, "killCounts").get(battle))[1]);
		assertTrue(battle.playerArmy.units[1].acted);
	}

	@Test
	public void attacksMissHitOrHitCriticallyByTheirChances() throws Exception {
		final BattleScreen battle = battle();
		final Unit brin = battle.playerArmy.units[1];
		final Unit enemy = battle.unitAtIndex(6 + 3 * 12);
		move(battle, 1, 3, 5, 3);
		pause();
		// a sturdy target, so that no hit is cut down to the HP left
		enemy.hpMax = 200;
		boolean missed = false, hit = false, critical = false;
		int normal = 0, worst = 0;
		// Sixty seeds are enough to see a miss, a hit and a critical.
		for (int seed = 0; seed < 60; seed++) {
			GameMidlet.random.setSeed(seed);
			enemy.hp = enemy.hpMax;
			// Cleared so that only this attack's critical message (string 174) is found.
			battle.hintPanel.items = null;
			battle.performAttack(brin, 0, enemy, false);
			int damage = enemy.hpMax - enemy.hp;
			boolean crit = battle.hintPanel.items != null && GameMidlet.strings[174].equals(battle.hintPanel.items[1]);
			if (damage == 0) {
				missed = true;
			} else if (crit) {
				critical = true;
				worst = Math.max(worst, damage);
			} else {
				hit = true;
				normal = damage;
			}
			// Reset after every attack so that no queued event plays between the two rolls.
			battle.eventQueue.reset();
			// rockets (kind 24) of rank IV take the same rolls and keep the power
			GameMidlet.random.setSeed(seed);
			enemy.hp = enemy.hpMax;
			// The weapon is packed as kind << 2 | rank, so rockets of rank IV are 24 << 2 | 3 =
			// 99.
			battle.performAttack(brin, 24 << 2 | 3, enemy, false);
			battle.eventQueue.reset();
			assertEquals(damage, enemy.hpMax - enemy.hp);
		}
		assertTrue(missed && hit && critical);
		// A critical does at least 1.5 times a normal hit. With a normal hit of 10, the worst must
		// be 15 or more.
		assertTrue(worst >= normal * 3 / 2);
		play();
	}

	@Test
	public void theTutorialShowsItsStepsInMissionOne() throws Exception {
		final BattleScreen battle = newGame();
		// Up to 60 skips to reach the battle with nothing pending (state 6, secState 0).
		for (int i = 0; i < 60 && !(intField(battle, "currentState") == 6 && battle.secState == 0); i++) {
			key(SOFT_LEFT);
		}
		String first = null, last = null;
		int boxes = 0;
		// The low 19 bits of tipFlags are the steps still to show. The scan stops once a box was
		// seen and all are cleared, or after 400 rounds.
		for (int i = 0; i < 400 && !(last != null && (battle.tipFlags & 0x7ffff) == 0); i++) {
			ticks(2);
			// popupState -1 means a tutorial box is open.
			if (battle.popupState == -1) {
				assertEquals(GameMidlet.strings[149], battle.popupMenu.items[0]);
				last = battle.popupMenu.items[1];
				if (first == null) {
					first = last;
				}
				boxes++;
				ticks(3);
				hold(FIRE);
			}
		}
		// The boxes show the start of their strings, hence startsWith.
		assertTrue(GameMidlet.strings[150].startsWith(first));
		assertTrue(GameMidlet.strings[164].startsWith(last));
		assertTrue(boxes >= 10);
		assertEquals(0, battle.tipFlags & 0x7ffff);
		// the Raider that the tutorial hid while it showed the hero is on the map again
		idle(battle);
		assertNotNull(battle.unitAtIndex(5 + 4 * 12));
		// End Turn from the field menu: the enemy's turn runs to its end and Turn 2 begins
		cursorTo(battle, 4, 1);
		hold(FIRE);
		choose(battle.menuMain, 2);
		waitForSecState(battle, 15);
		assertTrue(battle.menuMain.items[0].endsWith("2"));
	}

	@Test
	public void theSpecialSkillAimsItsShapeHitsWhatItCoversAndSpendsAUse() throws Exception {
		final BattleScreen battle = battle();
		final Unit brin = battle.playerArmy.units[1];
		final Unit a = battle.unitAtIndex(6 + 3 * 12), b = battle.unitAtIndex(6 + 5 * 12);
		move(battle, 1, 3, 4, 4);
		pause();
		// the wedge at rank II with two uses left; sturdy targets
		battle.specialItems[1] = 0x282;
		a.hp = a.hpMax = 200;
		b.hp = b.hpMax = 200;
		play();
		choose(battle.menuMain, 2);
		assertEquals(16, battle.secState);
		// the wedge aimed right covers the tile ahead, the three beyond it and three more
		hold(RIGHT);
		assertEquals(4, intField(battle, "aimDirection"));
		// The marked tiles total seven, two of them holding enemies.
		assertEquals(7, battle.rangeMarkerCount + battle.targetMarkerCount);
		assertEquals(2, battle.targetMarkerCount);
		hold(FIRE);
		idle(battle);
		// a use is spent and the rank stays; rank II does 15, less the defense of 3
		assertEquals(0x281, battle.specialItems[1]);
		// 200 - (15 - 3) = 188, and after the second use 176.
		assertEquals(200 - (15 - 3), a.hp);
		assertEquals(200 - (15 - 3), b.hp);
		assertTrue(brin.acted);
		// a new turn for Brin: the last use hits as hard, then the slot is empty
		skillAimedRightAgain(battle, brin, 4, 4);
		assertEquals(0, battle.specialItems[1]);
		assertEquals(200 - 2 * (15 - 3), a.hp);
		assertEquals(200 - 2 * (15 - 3), b.hp);
		// Fay's line, used twice in one battle, marks its five tiles each time
		final Unit fay = battle.unitAtIndex(1 + 7 * 12);
		for (int use = 1; use <= 2; use++) {
			skillAimedRightAgain(battle, fay, 1, 7);
			assertEquals(5, battle.pathNodeCount);
			assertEquals(0x403 - use, battle.specialItems[fay.nameId]);
		}
	}

	@Test
	public void onTheMapsLastColumnTheSpecialSkillFirstAimsDown() throws Exception {
		final BattleScreen battle = battle();
		// (11,3) is empty and in the last column of the 12-wide map, so aiming right would leave
		// the map and the aim starts down (2) instead of right (4).
		assertNull(battle.unitAtIndex(11 + 3 * 12));
		pause();
		place(battle, battle.playerArmy.units[1], 11, 3);
		play();
		cursorTo(battle, 11, 3);
		hold(FIRE);
		choose(battle.menuMain, 3);
		assertEquals(16, battle.secState);
		assertEquals(2, intField(battle, "aimDirection"));
	}

	/** A new turn for the hero on the tile, who fires the special skill aimed right. */
	private static void skillAimedRightAgain(BattleScreen battle, Unit hero, int x, int y) throws Exception {
		pause();
		// Cleared while paused, so the hero can act again.
		hero.acted = false;
		play();
		cursorTo(battle, x, y);
		hold(FIRE);
		choose(battle.menuMain, 3);
		hold(RIGHT);
		hold(FIRE);
		idle(battle);
	}

	@Test
	public void itemsHealTheUserAndAnAllyAndReviveAFallenHero() throws Exception {
		final BattleScreen battle = battle();
		final Unit alder = battle.playerArmy.units[0];
		final Unit dana = battle.playerArmy.units[3];
		final Unit fay = battle.playerArmy.units[5];
		pause();
		alder.hp = 5;
		dana.hp = 4;
		fellFay(battle);
		play();
		// Fay's fall opens secState 17 with her name, and after fire she is off the map.
		waitForSecState(battle, 17);
		assertEquals(fay.name, battle.menuMain.items[0]);
		hold(FIRE);
		idle(battle);
		assertNull(battle.unitAtIndex(1 + 7 * 12));
		// Alder's first aid heals 30 percent of his HP and is used up
		useItem(battle, 1, 2, 1);
		idle(battle);
		// With an HP maximum of 40, that is 5 + 12 = 17.
		assertEquals(5 + alder.hpMax * 30 / 100, alder.hp);
		assertEquals(0, battle.useItemCounts[0]);
		hold(SOFT_RIGHT);
		idle(battle);
		// Cole's med kit heals Dana, one step below him
		useItem(battle, 1, 4, 1);
		// A med kit asks for its target (secState 10), and down moves the aim to Dana.
		assertEquals(10, battle.secState);
		hold(DOWN);
		idle(battle);
		hold(FIRE);
		idle(battle);
		// his med kit is of the second grade: 80 percent of her HP
		assertEquals(4 + dana.hpMax * 80 / 100, dana.hp);
		hold(SOFT_RIGHT);
		idle(battle);
		// her revive kit brings Fay back beside her with a quarter of her HP
		useItem(battle, 1, 5, 2);
		assertEquals(11, battle.secState);
		assertEquals(fay.name, battle.itemList.items[1]);
		choose(battle.itemList, 1);
		idle(battle);
		// (0,5) is the tile beside Dana at (1,5).
		assertSame(fay, battle.unitAtIndex(0 + 5 * 12));
		// A quarter, rounded down: 40 gives 10.
		assertEquals(fay.hpMax >> 2, fay.hp);
		assertEquals(0, fay.flags & 0x10000000);
	}

	/** The enemy at (6,3) shoots Fay down. */
	private static void fellFay(BattleScreen battle) {
		fell(battle, battle.unitAtIndex(6 + 3 * 12), battle.playerArmy.units[5]);
	}

	/** An enemy given the reach shoots a hero down, as its attack does on the enemy's turn. */
	private static void fell(BattleScreen battle, Unit enemy, Unit hero) {
		// The reach is raised to 60 so any hero can be hit. It is narrowed back afterwards.
		int reach = enemy.rangeMax;
		enemy.rangeMax = 60;
		// With 1 HP any hit fells the hero, so seeds are tried until one hits. The queue is reset
		// only after misses, which leaves the fall to play.
		for (int seed = 0; hero.hp > 0 && seed < 50; seed++) {
			GameMidlet.random.setSeed(seed);
			hero.hp = 1;
			battle.performAttack(enemy, -1, hero, false);
			if (hero.hp > 0) {
				battle.eventQueue.reset();
			}
		}
		enemy.rangeMax = (byte) reach;
	}

	@Test
	public void resupplyAndRepairTilesRefillAndHealTheUnitBesideThem() throws Exception {
		final BattleScreen battle = battle();
		final Unit dana = battle.playerArmy.units[3];
		final Unit eli = battle.playerArmy.units[4];
		pause();
		dana.ammo = 0;
		eli.hp = 2;
		play();
		cursorTo(battle, 1, 5);
		hold(FIRE);
		// Dana at (1,5) is next to a resupply tile, which adds row 5 (string 53).
		assertEquals(GameMidlet.strings[53], battle.menuMain.items[5]);
		choose(battle.menuMain, 5);
		idle(battle);
		assertEquals(dana.ammoMax, dana.ammo);
		assertTrue(dana.acted);
		cursorTo(battle, 1, 6);
		hold(FIRE);
		assertEquals(GameMidlet.strings[54], battle.menuMain.items[5]);
		choose(battle.menuMain, 5);
		idle(battle);
		// With an HP maximum of 30, that is 2 + 15 = 17.
		assertEquals(2 + eli.hpMax / 2, eli.hp);
		assertTrue(eli.acted);
	}

	@Test
	public void waitEndsTheUnitsActionAndTheCursorGoesToTheNextUnit() throws Exception {
		final BattleScreen battle = battle();
		final Unit cole = battle.playerArmy.units[2];
		move(battle, 1, 4, 2, 4);
		assertEquals(GameMidlet.strings[52], battle.menuMain.items[4]);
		choose(battle.menuMain, 4);
		idle(battle);
		assertEquals(0, battle.secState);
		assertTrue(cole.acted);
		// After Wait, the cursor moves on to another unit.
		assertFalse(battle.cursorX == 2 && battle.cursorY == 4);
		// a unit that has acted opens the field menu, not its actions
		cursorTo(battle, 2, 4);
		hold(FIRE);
		// A unit that has acted opens the field menu (secState 3).
		assertEquals(3, battle.secState);
	}

	@Test
	public void theFieldMenuOpensUnitsObjectivesRestartSystemAndCloses() throws Exception {
		final BattleScreen battle = battle();
		String start = loadout(battle);
		Unit cole = battle.playerArmy.units[2];
		move(battle, 1, 4, 2, 4);
		choose(battle.menuMain, 4);
		idle(battle);
		assertTrue(cole.acted);
		cursorTo(battle, 4, 1);
		hold(FIRE);
		assertEquals(3, battle.secState);
		// Row 0 is the menu's title, so labels[0] is never read.
		int[] labels = { 0, 51, 41, 42, 43, 19, 177 };
		for (int row = 1; row <= 6; row++) {
			assertEquals(GameMidlet.strings[labels[row]], battle.menuMain.items[row]);
		}
		choose(battle.menuMain, 1);
		assertEquals(19, battle.secState);
		hold(SOFT_RIGHT);
		assertEquals(0, battle.secState);
		cursorTo(battle, 4, 1);
		hold(FIRE);
		choose(battle.menuMain, 3);
		assertEquals(13, battle.secState);
		assertTrue(battle.itemList.items[1].endsWith(GameMidlet.strings[263]));
		hold(SOFT_RIGHT);
		waitForSecState(battle, 0);
		cursorTo(battle, 4, 1);
		hold(FIRE);
		choose(battle.menuMain, 4);
		assertEquals(14, battle.secState);
		hold(SOFT_RIGHT);
		assertEquals(3, battle.secState);
		choose(battle.menuMain, 5);
		waitForState(12, 0);
		hold(SOFT_RIGHT);
		waitForState(6, 3);
		choose(battle.menuMain, 6);
		assertEquals(0, battle.secState);
		// Restart, answered yes, starts the battle over
		cursorTo(battle, 4, 1);
		hold(FIRE);
		choose(battle.menuMain, 4);
		assertTrue(GameMidlet.strings[44].startsWith(battle.itemList.items[1]));
		// The yes row is the fourth from the end.
		choose(battle.itemList, battle.itemList.items.length - 4);
		waitForState(6, 0);
		idle(battle);
		cole = battle.playerArmy.units[2];
		assertEquals(1, cole.sprite.originX);
		assertFalse(cole.acted);
		assertEquals(start, loadout(battle));
	}

	@Test
	public void theEnemyMovesAndAttacksThenTheNextTurnBegins() throws Exception {
		final BattleScreen battle = battle();
		final Unit brin = battle.playerArmy.units[1];
		move(battle, 1, 3, 5, 3);
		choose(battle.menuMain, 4);
		idle(battle);
		cursorTo(battle, 4, 1);
		hold(FIRE);
		// A fixed seed keeps the enemy's turn the same on every run.
		GameMidlet.random.setSeed(3);
		int before = battle.enemyArmy.unitCount;
		choose(battle.menuMain, 2);
		// Side 2 is the enemy, and the test waits for turn 2 (secState 15).
		assertEquals(2, intField(battle, "activeSide"));
		waitForSecState(battle, 15);
		assertTrue(battle.menuMain.items[0].endsWith("2"));
		// enemies came next to Brin and fought him
		int beside = 0, hurt = 0;
		for (int k = 0; k < battle.enemyArmy.unitCount; k++) {
			Unit u = battle.enemyArmy.units[k];
			// Next to Brin means a Manhattan distance of 1 from (5,3).
			if (Math.abs(u.sprite.originX - 5) + Math.abs(u.sprite.originY - 3) == 1) {
				beside++;
			}
			if (u.hp < u.hpMax) {
				hurt++;
			}
		}
		assertTrue(beside > 0);
		// Fighting shows as a hurt enemy, a hurt Brin or a destroyed enemy.
		assertTrue(hurt > 0 || brin.hp < brin.hpMax || battle.enemyArmy.unitCount < before);
		hold(FIRE);
		idle(battle);
		assertEquals(0, battle.secState);
		assertEquals(1, intField(battle, "activeSide"));
		assertFalse(brin.acted);
	}

	@Test
	public void theEnemyScalesItsOwnSupportOnATileByItsTerrain() throws Exception {
		final BattleScreen battle = battle();
		pause();
		Unit enemy = battle.enemyArmy.units[0];
		int tile = enemy.sprite.originX + enemy.sprite.originY * BattleScreen.mapWidth;
		// terrain of kind 2 keeps three quarters of the support, less 20
		int[] flags = battle.map.map.tileFlags;
		// Clears the bits in 0x200fffff and sets terrain kind 2.
		flags[tile] = flags[tile] & ~0x200fffff | 2;
		Method influence = Commander.class.getDeclaredMethod("computeInfluence");
		influence.setAccessible(true);
		influence.invoke(battle.enemyArmy);
		// The score is a signed 13-bit value, so anything from 4096 up is negative: 0x1ffe becomes
		// -2.
		int threat = Commander.threatScores[tile] >= 4096 ? Commander.threatScores[tile] | 0xfffff000 : Commander.threatScores[tile];
		// (x - 20) * 96 >> 7 is three quarters of x - 20. A flag value of 100 gives 80 * 96 >> 7 =
		// 60.
		int total = threat + ((Commander.tileFlags[tile] - 20) * 96 >> 7);
		// A negative total is kept to its low 13 bits, so -2 is stored as 0x1ffe.
		assertEquals((short) (total < 0 ? total & 0x1fff : total), Commander.tileValues[tile]);
		play();
	}

	@Test
	public void theHudShowsABuildingPutOnAUnitsTile() throws Exception {
		final BattleScreen battle = battle();
		pause();
		TileMap tiles = battle.map.map;
		// a tile with only a building that the HUD draws: no unit, no marker
		int tile = -1;
		MapObject building;
		do {
			building = tiles.tileCounts[++tile] == 1 ? tiles.mapObjects[0][tile] : null;
		} while (building == null || building instanceof Cursor || building.type == 100 || building.type == 112
				|| building.type == 117 || building.type == 118 || building.type == 120);
		Method hud = BattleScreen.class.getDeclaredMethod("updateHudPanel", Unit.class, int.class);
		hud.setAccessible(true);
		Image panel = (Image) field(battle, "hudBuffer").get(battle);
		hud.invoke(battle, null, new Integer(tile));
		// The HUD buffer is read as 48 by 30 pixels.
		int[] alone = new int[48 * 30];
		panel.getRGB(alone, 0, 48, 0, 0, 48, 30);
		// a hero stands on the tile first and the building is put there after him
		tiles.removeObject(building, true);
		place(battle, battle.playerArmy.units[0], tile % BattleScreen.mapWidth, tile / BattleScreen.mapWidth);
		tiles.placeObject(building, (short) (tile % BattleScreen.mapWidth), (short) (tile / BattleScreen.mapWidth));
		hud.invoke(battle, null, new Integer(tile));
		int[] withHero = new int[48 * 30];
		panel.getRGB(withHero, 0, 48, 0, 0, 48, 30);
		assertArrayEquals(alone, withHero);
		play();
	}

	@Test
	public void aTriggerTileBringsTheMissionsReinforcementsOnce() throws Exception {
		// mission 3 follows mission 2; the base after mission 1 stands in for it
		final BattleScreen battle = sortie(base(), 3);
		int count = battle.enemyArmy.unitCount;
		move(battle, 1, 5, 5, 5);
		choose(battle.menuMain, 4);
		idle(battle);
		// Six enemies join, at tiles given as x + y * 24.
		assertEquals(count + 6, battle.enemyArmy.unitCount);
		assertNotNull(battle.unitAtIndex(14 + 16 * 24));
		assertNotNull(battle.unitAtIndex(3 + 21 * 24));
		// The trigger flag is cleared from (5,5), so the tile fires only once.
		assertFalse(battle.map.map.hasTileFlags(0x200000, 5, 5));
	}

	@Test
	public void winningShowsTheResultThenTheBase() throws Exception {
		final BattleScreen battle = battle();
		winMissionOne(battle);
		// winMissionOne leaves two enemies on the map.
		assertEquals(2, battle.enemyArmy.unitCount);
		assertEquals(GameMidlet.strings[295], battle.menuMain.items[0]);
		assertEquals(GameMidlet.strings[296] + battle.bonusScore, battle.menuMain.items[2]);
		// The bonus is added to the funds when the base opens.
		int money = battle.funds + battle.bonusScore;
		choose(battle.menuMain, 6);
		waitForState(11, 0);
		assertEquals(2, battle.mission);
		assertEquals(money, battle.funds);
		for (int row = 1; row <= 4; row++) {
			assertEquals(GameMidlet.strings[304 + row], battle.menuMain.items[row]);
		}
		assertTrue(keysEnabled());
	}

	@Test
	public void losingEveryHeroOpensTheFailedMenuAndRetryStartsAgain() throws Exception {
		final BattleScreen battle = battle();
		String start = loadout(battle);
		pause();
		// a special skill's use and an item spent before the loss
		battle.specialItems[1]--;
		battle.useItemCounts[3] = 0;
		for (int k = 0; k < 6; k++) {
			battle.playerArmy.units[k].hp = 0;
		}
		// a bonus earned before the loss is paid once
		int money = battle.funds;
		// Paid once: the retry adds the 100 to the funds and does not add it again.
		battle.bonusScore = 100;
		play();
		cursorTo(battle, 4, 1);
		hold(FIRE);
		choose(battle.menuMain, 2);
		waitForState(10, 0);
		assertEquals(GameMidlet.strings[301], battle.menuMain.items[0]);
		assertEquals(GameMidlet.strings[302], battle.menuMain.items[4]);
		// no withdrawing from the first mission
		assertEquals(GameMidlet.strings[303], battle.menuMain.items[5]);
		key(DOWN);
		// Down from the first selectable row lands on Retry (row 4).
		assertEquals(4, battle.menuMain.selected);
		key(FIRE);
		waitForState(6, 0);
		idle(battle);
		assertEquals(battle.playerArmy.units[0].hpMax, battle.playerArmy.units[0].hp);
		assertEquals(4, battle.enemyArmy.unitCount);
		assertEquals(1, battle.mission);
		assertEquals(money + 100, battle.funds);
		// The retry restores the loadout the battle began with.
		assertEquals(start, loadout(battle));
	}

	/** Each hero's special skill with its uses, its items and its weapons. */
	private static String loadout(BattleScreen battle) {
		// One line per hero, so two loadouts compare as strings.
		StringBuffer text = new StringBuffer();
		for (int hero = 0; hero < 6; hero++) {
			text.append(battle.specialItems[hero]).append(" items");
			for (int i = 0; i < battle.useItemCounts[hero]; i++) {
				text.append(' ').append(battle.useItemSlots[hero][i]);
			}
			text.append(" weapons");
			for (int i = 0; i < battle.attackItemCounts[hero]; i++) {
				text.append(' ').append(battle.attackItemSlots[hero][i]);
			}
			text.append('\n');
		}
		return text.toString();
	}

	@Test
	public void mistakesAreRefusedWithTheirMessages() throws Exception {
		final BattleScreen battle = battle();
		final Unit cole = battle.playerArmy.units[2];
		pause();
		// Cole has no rounds and no weapon, which puts string 59 in row 2.
		cole.ammo = 0;
		battle.attackItemCounts[2] = 0;
		fellFay(battle);
		play();
		waitForSecState(battle, 17);
		hold(FIRE);
		idle(battle);
		// no rounds and no weapon
		cursorTo(battle, 1, 4);
		hold(FIRE);
		assertEquals(GameMidlet.strings[59], battle.menuMain.items[2]);
		hold(SOFT_RIGHT);
		idle(battle);
		// the med kit is aimed at an empty tile
		useItem(battle, 1, 5, 1);
		hold(LEFT);
		// The hint shows the start of string 63.
		assertTrue(GameMidlet.strings[63].startsWith(battle.hintPanel.items[1]));
		hold(SOFT_RIGHT);
		hold(SOFT_RIGHT);
		hold(SOFT_RIGHT);
		idle(battle);
		// Dana walled in by Brin, Cole, Alder and Eli has no room to revive Fay
		move(battle, 1, 3, 0, 5);
		choose(battle.menuMain, 4);
		idle(battle);
		move(battle, 1, 4, 2, 5);
		choose(battle.menuMain, 4);
		idle(battle);
		move(battle, 1, 2, 1, 4);
		choose(battle.menuMain, 4);
		idle(battle);
		useItem(battle, 1, 5, 2);
		assertEquals(11, battle.secState);
		assertTrue(GameMidlet.strings[61].startsWith(battle.itemList.items[1]));
	}

	@Test
	public void anAreaSkillAddsHalfOnRoughTerrainToEachTargetAlike() throws Exception {
		final BattleScreen battle = battle();
		final Unit dana = battle.playerArmy.units[3];
		final Unit a = battle.unitAtIndex(6 + 3 * 12), b = battle.unitAtIndex(6 + 5 * 12);
		pause();
		// Dana between the two enemies, both on terrain of kind 16
		place(battle, dana, 6, 4);
		a.hp = a.hpMax = 200;
		b.hp = b.hpMax = 200;
		int[] tiles = battle.map.map.tileFlags;
		// Clears the low seven bits and sets terrain kind 16 under both enemies.
		tiles[6 + 3 * 12] = tiles[6 + 3 * 12] & ~0x7f | 16;
		tiles[6 + 5 * 12] = tiles[6 + 5 * 12] & ~0x7f | 16;
		play();
		cursorTo(battle, 6, 4);
		hold(FIRE);
		choose(battle.menuMain, 3);
		assertEquals(16, battle.secState);
		hold(FIRE);
		idle(battle);
		// the cross burst at rank I does 11, here 150 percent, less the defense of 3
		assertEquals(200 - (11 * 150 / 100 - 3), a.hp);
		assertEquals(200 - (11 * 150 / 100 - 3), b.hp);
	}

	@Test
	public void aLineAimedRightLooksAtItsLastTile() throws Exception {
		final BattleScreen battle = battle();
		cursorTo(battle, 1, 7);
		hold(FIRE);
		choose(battle.menuMain, 3);
		assertEquals(16, battle.secState);
		idle(battle);
		pause();
		battle.eventQueue.reset();
		Method aim = BattleScreen.class.getDeclaredMethod("aimAreaSkill", int.class);
		aim.setAccessible(true);
		// Direction 4 aims right, as with the right key.
		aim.invoke(battle, 4);
		// Fay's line covers the five tiles right of her, 2 to 6
		assertEquals(5, battle.rangeMarkerCount + battle.targetMarkerCount);
		assertEquals(1, battle.eventQueue.commandTypes[0]);
		// The first queued command is of type 1, with column 6 (Fay's column 1 plus 5) in its top
		// byte.
		assertEquals(6, battle.eventQueue.commandArgs[0] >> 24);
		play();
	}

	@Test
	public void aReviveFindsRoomBelowTheCasterOnAMapTallerThanWide() throws Exception {
		// mission 3's map is 24 wide and 30 tall
		final BattleScreen battle = sortie(base(), 3);
		final Unit[] heroes = battle.playerArmy.units;
		pause();
		fell(battle, battle.enemyArmy.units[0], heroes[5]);
		// Dana at (10,27) has heroes on her left, right and above, so only the tile below is free.
		place(battle, heroes[3], 10, 27);
		place(battle, heroes[0], 9, 27);
		place(battle, heroes[1], 11, 27);
		place(battle, heroes[2], 10, 26);
		play();
		waitForSecState(battle, 17);
		hold(FIRE);
		idle(battle);
		useItem(battle, 10, 27, 2);
		assertEquals(heroes[5].name, battle.itemList.items[1]);
		choose(battle.itemList, 1);
		idle(battle);
		// (10,28) on the 24-wide map.
		assertSame(heroes[5], battle.unitAtIndex(10 + 28 * 24));
	}

	@Test
	public void aSizeChangeResizesTheBattleView() throws Exception {
		final BattleScreen battle = battle();
		battle.onSizeChanged(240, 300);
		// The view is the screen height less 30 rows, at the full width.
		assertEquals(300 - 30, intField(battle.map, "viewHeight"));
		assertEquals(240, intField(battle.map, "viewWidth"));
	}

	@Test
	public void runningOutOfMemoryShowsItsScreenAndAKeyEnds() throws Exception {
		final BattleScreen battle = battle();
		pause();
		// what loading does when memory runs out
		setField(battle, "nextState", new Integer(22));
		play();
		waitFor("the out-of-memory screen", new Condition() {
			public boolean holds() {
				try {
					return intField(battle, "currentState") == 22;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		ticks(2);
		// Display2's loop thread is alive until the key. After that it must end within five
		// seconds.
		Thread loop = (Thread) field(canvas(), "thread").get(canvas());
		assertTrue(loop.isAlive());
		press(FIRE);
		loop.join(5000);
		assertFalse(loop.isAlive());
		midlet = null;
	}
}
