import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The battle's jobs, played from a new game through GameMidlet, Display2 and BattleScreen. */
@RunWith(EmulatorRunner.class)
public class BattleTest extends GameDriver {
	@After
	public void end() throws Exception {
		stop();
	}

	@Test
	public void aNewGameTellsTheStoryAndTheTalksThenOpensMissionOne() throws Exception {
		GameMidlet game = title();
		choose(game.titleMenu, 1);
		final BattleScreen battle = game.battle;
		waitForState(2, 0);
		assertEquals(1, battle.difficulty2);
		assertEquals(1000, battle.difficulty);
		key(SOFT_LEFT);
		waitForState(3, 0);
		final Conversation talk = GameMidlet.settings;
		assertTrue(talk.done);
		assertEquals(GameMidlet.strings[178], talk.rightBox.items[0]);
		int line = talk.eventIndex;
		key(FIRE);
		assertTrue(talk.eventIndex > line);
		// the right soft key runs the talk to its end, the next key leaves it
		key(SOFT_RIGHT);
		key(FIRE);
		waitForState(6, 1);
		assertTrue(talk.done);
		for (int i = 0; i < 10 && battle.secState == 1; i++) {
			key(SOFT_RIGHT);
			key(FIRE);
		}
		assertEquals(0, battle.secState);
		assertEquals(6, battle.enemyUnits.unitCount);
		assertEquals(4, battle.aiArmy.unitCount);
		assertSame(battle.enemyUnits.units[1], battle.unitAtIndex(1 + 3 * 12));
	}

	@Test
	public void theCursorMovesTheHudFollowsAndTheKeysShowRangesAndSheets() throws Exception {
		final BattleScreen battle = battle();
		cursorTo(battle, 1, 4);
		ticks(2);
		assertEquals(1 + 4 * 12, intField(battle, "selectedId"));
		// '*' marks where Cole can go, '#' what he can hit; pressing again clears the marks
		hold(42);
		assertTrue(battle.moveCount > 0);
		assertEquals(GameMidlet.strings[175], battle.hintPanel.items[1]);
		hold(42);
		assertEquals(0, battle.moveCount);
		hold(35);
		assertTrue(battle.moveCount > 0);
		assertEquals(GameMidlet.strings[176], battle.hintPanel.items[1]);
		hold(SOFT_RIGHT);
		assertEquals(0, battle.moveCount);
		// '0' opens the unit sheet, the right soft key closes it
		hold(48);
		assertEquals(19, battle.secState);
		hold(SOFT_RIGHT);
		assertEquals(0, battle.secState);
	}

	@Test
	public void aUnitWalksItsPathAndBackUndoesTheMove() throws Exception {
		final BattleScreen battle = battle();
		final Unit cole = battle.enemyUnits.units[2];
		cursorTo(battle, 1, 4);
		hold(FIRE);
		assertEquals(4, battle.secState);
		assertSame(cole, battle.activeUnit);
		assertEquals(GameMidlet.strings[47], battle.menuMain.items[1]);
		choose(battle.menuMain, 1);
		assertEquals(5, battle.secState);
		cursorTo(battle, 3, 4);
		hold(FIRE);
		waitFor("the post-move menu", new Condition() {
			public boolean holds() {
				return battle.secState == 12;
			}
		});
		assertEquals(3, cole.type.originX);
		assertSame(cole, battle.unitAtIndex(3 + 4 * 12));
		assertNull(battle.unitAtIndex(1 + 4 * 12));
		hold(SOFT_RIGHT);
		waitFor("the move selection again", new Condition() {
			public boolean holds() {
				return battle.secState == 5 && cole.type.busyCount == 0;
			}
		});
		assertEquals(1, cole.type.originX);
		assertSame(cole, battle.unitAtIndex(1 + 4 * 12));
	}

	@Test
	public void anAttackHitsShowsTheDamageAndADestroyedUnitLeavesTheMapAndCounts() throws Exception {
		final BattleScreen battle = battle();
		final Unit enemy = battle.unitAtIndex(6 + 3 * 12);
		move(battle, 1, 3, 5, 3);
		assertEquals(GameMidlet.strings[48], battle.menuMain.items[1]);
		choose(battle.menuMain, 1);
		assertEquals(7, battle.secState);
		assertEquals(2, battle.pathLength);
		cursorTo(battle, 6, 3);
		hold(FIRE);
		// Brin carries rounds, so the weapon is asked for
		assertEquals(8, battle.secState);
		assertEquals(GameMidlet.strings[57], battle.menuMain.items[1]);
		pause();
		enemy.level = 1;
		GameMidlet.random.setSeed(1);
		play();
		int money = battle.bonusScore;
		choose(battle.menuMain, 1);
		idle(battle);
		assertNull(battle.unitAtIndex(6 + 3 * 12));
		assertEquals(3, battle.aiArmy.unitCount);
		assertEquals(money + enemy.money, battle.bonusScore);
		assertEquals(1, ((short[]) field(battle, "unitAtk").get(battle))[1]);
		assertTrue(battle.enemyUnits.units[1].enabled);
	}

	@Test
	public void attacksMissHitOrHitCriticallyByTheirChances() throws Exception {
		final BattleScreen battle = battle();
		final Unit brin = battle.enemyUnits.units[1];
		final Unit enemy = battle.unitAtIndex(6 + 3 * 12);
		move(battle, 1, 3, 5, 3);
		pause();
		// a sturdy target, so that no hit is cut down to the HP left
		enemy.hpMax = 200;
		boolean missed = false, hit = false, critical = false;
		int normal = 0, worst = 0;
		for (int seed = 0; seed < 60; seed++) {
			GameMidlet.random.setSeed(seed);
			enemy.level = enemy.hpMax;
			battle.hintPanel.items = null;
			battle.performAttack(brin, 0, enemy, false);
			int damage = enemy.hpMax - enemy.level;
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
			battle.eventQueue.reset();
		}
		assertTrue(missed && hit && critical);
		assertTrue(worst >= normal * 3 / 2);
		play();
	}
}
