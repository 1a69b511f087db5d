import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules of the menus, the map and the units, through the classes as the game joins them. */
@RunWith(EmulatorRunner.class)
public class EngineRulesTest extends GameDriver {
	/** A list like the game's: title, three rows (the middle one a toggle), two soft keys. */
	static OptionList list(GameMidlet game, int middleFlags) {
		OptionList list = new OptionList();
		list.imgDialog = game.mainMenu.imgDialog;
		list.imgCheck = game.mainMenu.imgCheck;
		list.imgArrow = game.mainMenu.imgArrow;
		// Rows 1 and 3 get 0x40000001, and only row 2 takes middleFlags. The two empty strings
		// fill the soft-key slots.
		list.setup(GameMidlet.font, 6, 1, null, null, new String[] { "Title", "One", "Two", "Three", "", "" },
				new int[] { 1, 0x40000001, middleFlags, 0x40000001, 0, 0 }, new int[6], 1, 0xFF7F7F, 200, -1, -255, -255, 0);
		return list;
	}

	@Test
	public void listKeysMoveWrapSkipAndSelect() throws Exception {
		GameMidlet game = title();
		OptionList list = list(game, 1);
		// the middle row is not selectable: down skips it, and wraps from the last row to the first
		list.handleKey(0, 6, -2);
		assertEquals(3, list.selected);
		list.handleKey(0, 6, -2);
		assertEquals(1, list.selected);
		// Up from row 1 wraps back to row 3.
		list.handleKey(0, 1, -1);
		assertEquals(3, list.selected);
		// '8' and '5' are taken as down and fire; fire returns the row, the right soft key -2
		assertEquals(-1, list.handleKey(0, 0, 56));
		assertEquals(1, list.selected);
		assertEquals(1, list.handleKey(0, 0, 53));
		assertEquals(-2, list.handleKey(0, -49588, -7));
		// the list that takes keys is shown, the battle's other menus are hidden with their rows kept
		game.battle.menuMain.visible = true;
		game.battle.menuMain.selected = 2;
		list.handleKey(0, 6, -2);
		assertFalse(game.battle.menuMain.visible);
		assertEquals(2, game.battle.menuMain.selected);
	}

	@Test
	public void togglesFlipAndNumbersStayWithin0To99() throws Exception {
		GameMidlet game = title();
		OptionList toggle = list(game, 0x60000000);
		toggle.handleKey(0, 6, -2);
		// Fire on the toggle returns -1 and sets bits 16 to 23 to 1. Left below puts them back to
		// 0.
		assertEquals(-1, toggle.handleKey(0, 8, -5));
		assertEquals(0x10000, toggle.flags[2] & 0xFF0000);
		toggle.handleKey(0, 2, -3);
		assertEquals(0, toggle.flags[2] & 0xFF0000);
		// 0x63 in bits 16 to 23 is 99, the top of the range.
		OptionList number = list(game, 0x50630000);
		number.handleKey(0, 6, -2);
		// Left at 99 leaves the value at 99.
		number.handleKey(0, 2, -3);
		assertEquals(0x630000, number.flags[2] & 0xFF0000);
		// From 99, a hundred right presses end on 0, so the value stops at 0 rather than wrapping.
		for (int i = 0; i < 100; i++) {
			number.handleKey(0, 5, -4);
		}
		assertEquals(0, number.flags[2] & 0xFF0000);
	}

	@Test
	public void aHeldKeyRepeatsAfterFourTicksThenEveryOther() throws Exception {
		GameMidlet game = title();
		OptionList list = list(game, 0x40000001);
		// This press moves the row from 1 to 2. With the key held, four ticks leave it there and
		// the sixth moves it to 3.
		list.handleKey(0, 6, -2);
		assertEquals(2, list.selected);
		for (int i = 0; i < 4; i++) {
			list.tick();
		}
		assertEquals(2, list.selected);
		list.tick();
		list.tick();
		assertEquals(3, list.selected);
		// A first argument of 2 lets the key go, and three more ticks then move nothing.
		list.handleKey(2, 6, -2);
		list.tick();
		list.tick();
		list.tick();
		assertEquals(3, list.selected);
	}

	@Test
	public void unitsKeepTheirStateThroughASaveAndItsTemplate() throws Exception {
		String[] strings = ResourceFilesTest.strings();
		IsoEngine engine = ResourceFilesTest.engine();
		DataInputStream in = new DataInputStream(new Object().getClass().getResourceAsStream("/unitDef1"));
		java.util.Hashtable templates = new java.util.Hashtable();
		// readByte is signed: a count above 127 reads negative and loads no units.
		int count = in.readByte();
		for (int i = 0; i < count; i++) {
			Unit unit = Unit.load(in, engine.objectsByType, strings);
			// Templates are keyed by sprite type as a Short; the state loaded below gets type 65
			// back from this table.
			templates.put(new Short(unit.sprite.type), unit);
		}
		Unit hero = ((Unit) templates.get(new Short((short) 65))).copy();
		// the two lowest flag bits are always on for loaded units, the copy starts with its side bit
		assertEquals(3, hero.flagBits & 3);
		assertEquals(0x40000000, hero.flags);
		hero.hp = 7;
		hero.acted = true;
		// A flag bit set here must come back from the save unchanged.
		hero.flags |= 0x8000000;
		hero.sprite.instanceId = 300;
		hero.sprite.originX = 5;
		hero.sprite.originY = 9;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		hero.save(new DataOutputStream(bytes));
		Unit loaded = Unit.loadState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), templates);
		assertEquals(65, loaded.sprite.type);
		assertEquals(7, loaded.hp);
		assertTrue(loaded.acted);
		assertEquals(hero.flags, loaded.flags);
		assertEquals(300, loaded.sprite.instanceId);
		assertEquals(5, loaded.sprite.originX);
		assertEquals(9, loaded.sprite.originY);
		// hpMax and the name are never set on hero, so they must match what the template gives.
		assertEquals(hero.hpMax, loaded.hpMax);
		assertEquals(strings[179], loaded.name);
	}

	@Test
	public void objectsMarkTheirTileAndAWalkingUnitCannotLeaveTheMap() throws Exception {
		IsoEngine engine = ResourceFilesTest.engine();
		TileMap map = TileMap.loadFromResource("/map1.map", null);
		engine.setMap(map, null);
		Cursor unit = (Cursor) engine.getObject((short) 71).copy();
		// A flag bit the placed object should set on its tile and clear when it is removed.
		unit.tileFlags = 0x10000000;
		map.placeObject(unit, (short) 4, (short) 4);
		assertTrue(map.hasTileFlags(0x10000000, 4, 4));
		// Placing counts the object in updateCount, and removing it counts it out again.
		assertEquals(1, map.updateCount);
		map.removeObject(unit, true);
		assertFalse(map.hasTileFlags(0x10000000, 4, 4));
		assertEquals(0, map.updateCount);
		// the walk ends on the target tile and is reported to the engine as kind 2
		map.placeObject(unit, (short) 4, (short) 4);
		// The walk needs the three updates run below to reach (4,6).
		unit.moveTo(4, 6, 3);
		try {
			map.removeObject(unit, true);
			fail("a walking unit left the map");
		} catch (IllegalStateException expected) {
		}
		map.placeObject(unit, (short) 4, (short) 4);
		for (int i = 0; i < 3; i++) {
			engine.update();
		}
		assertEquals(6, unit.originY);
		assertTrue(map.hasTileFlags(0x10000000, 4, 6));
		assertFalse(map.hasTileFlags(0x10000000, 4, 4));
		assertEquals(2, engine.getQueueKinds()[engine.getQueueCount() - 1]);
		assertSame(unit, engine.getQueueObjects()[engine.getQueueCount() - 1]);
	}

	@Test
	public void aScrollThatEndsOnAFullQueueStillReportsItsEnd() throws Exception {
		IsoEngine engine = ResourceFilesTest.engine();
		engine.setMap(TileMap.loadFromResource("/map1.map", null), null);
		engine.setViewDimension((short) 240, (short) 290);
		MapObject done = engine.getObject((short) 100).copy();
		// The queue is filled to its array length, so the scroll's end finds no free slot.
		while (engine.getQueueCount() < engine.getQueueKinds().length) {
			engine.addCompleted(done);
		}
		engine.scrollTo(8, 8, 3);
		for (int i = 0; i < 3; i++) {
			engine.update();
		}
		// After the scroll the last entry is kind 1, with no object.
		assertEquals(1, engine.getQueueKinds()[engine.getQueueCount() - 1]);
		assertNull(engine.getQueueObjects()[engine.getQueueCount() - 1]);
	}
}
