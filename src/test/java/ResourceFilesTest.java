/*
 * Loads the generated runtime files through the game's own readers (ScriptReader, IsoEngine, Unit
 * and TileMap) under EmulatorRunner and asserts the counts, sizes and layouts the game code
 * depends on. strings() and engine() build the shared inputs. The mission test uses both: it
 * passes the strings to Unit.load, uses the engine's objectsByType for the unit templates, and
 * hands each map to the engine before scanning what was placed. The last test reads one map
 * through a stream that returns at most seven bytes per bulk read and compares it with a normal
 * load.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Each shipped file, read through the game's own reader, holds what the game relies on. */
@RunWith(EmulatorRunner.class)
public class ResourceFilesTest {
	/**
	 * Dividing 344 by the language count gives 344 slots with the single language MakeResources
	 * writes; readStrings fills them from index 0 once the first language is selected.
	 */
	static String[] strings() throws Exception {
		ScriptReader reader = new ScriptReader("lang.pak");
		reader.selectLanguage(reader.languages[0]);
		String[] strings = new String[344 / reader.languages.length];
		reader.readStrings(strings, 0);
		reader.close();
		return strings;
	}

	static IsoEngine engine() throws Exception {
		IsoEngine engine = IsoEngine.loadFromResource("/iso.config", new ScriptReader("tilesets.pak"), 0x18000000);
		// The leading slash starts the lookup at the classpath root, so the Object class only
		// supplies a class loader here.
		engine.loadMapObjects(new DataInputStream(new Object().getClass().getResourceAsStream("/mapobj.mod")), true);
		return engine;
	}

	@Test
	public void langPakHoldsOneLanguageOf344StringsWithTheirMarkers() throws Exception {
		String[] strings = strings();
		assertEquals(344, strings.length);
		for (int i = 0; i < strings.length; i++) {
			assertNotNull("string " + i, strings[i]);
		}
		// Each listed index must carry a %d marker; in the generated table these are the two
		// recovery messages, the survive-turns goal and the line about a hero surviving a turn.
		int[] numbers = { 147, 148, 257, 262 };
		for (int i = 0; i < numbers.length; i++) {
			assertTrue("string " + numbers[i], strings[numbers[i]].indexOf("%d") >= 0);
		}
		int[] names = { 255, 256, 258, 261, 262 };
		for (int i = 0; i < names.length; i++) {
			assertTrue("string " + names[i], strings[names[i]].indexOf("%s") >= 0);
		}
		// the help page is long enough to scroll, and breaks its lines with backslash-n
		assertTrue(Conversation.wrapText(strings[12], GameMidlet.mediumFont, 240).length > 20);
	}

	@Test
	public void menuPakHoldsTheFiveMenuImages() throws Exception {
		ScriptReader reader = new ScriptReader("menu.pak");
		Image dialog = reader.loadImage(0);
		assertTrue(dialog.getWidth() >= 153 && dialog.getHeight() >= 72);
		Image digits = reader.loadImage(1);
		// Either bound is enough here; the generated 96x16 sheet meets both.
		assertTrue(digits.getWidth() >= 88 || digits.getHeight() >= 16);
		Image arrows = reader.loadImage(2);
		assertEquals(52, arrows.getWidth());
		assertEquals(26, arrows.getHeight());
		reader.loadImage(3);
		Image icons = reader.loadImage(4);
		// The sheet must split into five equal cells no wider than 127 pixels each; the generated
		// 80-pixel sheet gives cells of 16.
		assertEquals(0, icons.getWidth() % 5);
		assertTrue(icons.getWidth() / 5 <= 127);
	}

	@Test
	public void tilesetsAndGameuiPacksHoldEveryImageTheBattleLoads() throws Exception {
		ScriptReader tilesets = new ScriptReader("tilesets.pak");
		assertTrue(tilesets.blockSizes.length >= 32);
		for (int i = 0; i < 32; i++) {
			assertNotNull(tilesets.loadImage(i));
		}
		// The ground sheet's width must be a whole number of 48-pixel tiles; the generated one is
		// 96.
		assertEquals(0, tilesets.loadImage(0).getWidth() % 48);
		ScriptReader gameui = new ScriptReader("gameui.pak");
		assertEquals(18, gameui.blockSizes.length);
		for (int i = 0; i < 18; i++) {
			assertNotNull(gameui.loadImage(i));
		}
		// hero portraits: 60x60 cells, one per hero; enemy portraits: at least nine cells
		Image heroes = gameui.loadImage(3);
		// Each dimension is floored to whole 60-pixel cells before multiplying: the 180x120 sheet
		// gives 3 * 2 = 6 cells, and the 180x180 enemy sheet below gives 9.
		assertTrue(heroes.getWidth() / 60 * (heroes.getHeight() / 60) >= 6);
		Image enemies = gameui.loadImage(4);
		assertTrue(enemies.getWidth() / 60 * (enemies.getHeight() / 60) >= 9);
	}

	@Test
	public void convoPakOpensEveryConversationTheGameAsksFor() throws Exception {
		ScriptReader reader = new ScriptReader("convo.pak");
		assertEquals(21, reader.conversationOffsets.length);
		for (int i = 0; i < 21; i++) {
			Conversation talk = reader.loadConversation(i, null);
			assertEquals("conversation " + i, 8, talk.commandTypes[0]);
			assertEquals(2, talk.commandTypes[1]);
			assertTrue(talk.commandStrings[1].length() > 0);
			// This also forces at least three commands, because in a two-command conversation the
			// last command would be the type-2 speaker.
			assertEquals(7, talk.commandTypes[talk.commandTypes.length - 1]);
			for (int e = 2; e < talk.commandTypes.length; e++) {
				assertEquals(7, talk.commandTypes[e]);
				assertNotNull(talk.commandStrings[e]);
			}
		}
	}

	@Test
	public void isoConfigAndMapobjModDefineTheEngineAndItsObjects() throws Exception {
		IsoEngine engine = engine();
		assertEquals(48, engine.tileWidth);
		assertEquals(24, engine.tileHeight);
		assertTrue(engine.drawQueue.length >= 64);
		assertNotNull(engine.animatorsById.get(new Short((short) 23)));
		Hashtable objects = engine.objectsByType;
		int[] hereTypes = { 3, 4, 8, 9, 16, 17, 96, 98, 100, 110, 112, 114, 116, 117, 118, 119, 120, 123, 124, 125, 126,
			127 };
		for (int i = 0; i < hereTypes.length; i++) {
			assertNotNull("object " + hereTypes[i], objects.get(new Short((short) hereTypes[i])));
		}
		// Every type from 64 to 85 must load as a Cursor with at least four groups. Types 64 to
		// 69, 84 and 85 must also be ComplexDynamicObjects whose fourth facing holds five tracks:
		// the base track, the overlay and the three extras MakeResources writes for them.
		for (int type = 64; type <= 85; type++) {
			MapObject unit = (MapObject) objects.get(new Short((short) type));
			assertTrue("unit " + type, unit instanceof Cursor);
			assertTrue(unit.aniOneTimes.length >= 4);
			if (type <= 69 || type >= 84) {
				assertEquals(5, ((ComplexDynamicObject) unit).tableOrder[3].length);
			}
		}
		assertTrue(objects.get(new Short((short) 114)) instanceof Cursor);
		assertTrue(objects.get(new Short((short) 127)) instanceof Cursor);
		// Type 119 needs eleven frames in its first group, one for each path-arrow shape the
		// generator writes.
		assertTrue(((MapObject) objects.get(new Short((short) 119))).aniOneTimes[0].length >= 11);
		MapObject path = (MapObject) objects.get(new Short((short) 98));
		// Type 98 is generated with an overlay and two groups, and both position tables must show
		// this.
		assertTrue(path.aniTwoPosition.length >= 2 && path.aniOnePosition.length >= 2);
	}

	@Test
	public void everyMissionHasItsUnitsAndAMapWithSixHeroesAndEnemies() throws Exception {
		String[] strings = strings();
		IsoEngine engine = engine();
		for (int mission = 1; mission <= 16; mission++) {
			DataInputStream in = new DataInputStream(new Object().getClass().getResourceAsStream("/unitDef" + mission));
			Hashtable templates = new Hashtable();
			// The first byte counts the records that follow: six heroes plus the mission's enemy
			// templates.
			int count = in.readByte();
			for (int i = 0; i < count; i++) {
				Unit unit = Unit.load(in, engine.objectsByType, strings);
				assertNotNull(unit.sprite);
				assertTrue(unit.ammoMax > 0 && unit.rangeMax <= 5);
				templates.put(new Short(unit.sprite.type), unit);
			}
			for (int hero = 0; hero < 6; hero++) {
				assertEquals(hero, ((Unit) templates.get(new Short((short) (64 + hero)))).nameId);
			}
			TileMap map = TileMap.loadFromResource("/map" + mission + ".map", null);
			assertTrue(map.width >= 12 && map.height >= 12);
			// 0x7E000000 is the union of the six victory bits MakeResources defines, so a map that
			// sets only loss bits or parameters fails here.
			assertTrue("mission " + mission + " has a win condition", (map.missionFlags & 0x7E000000) != 0);
			engine.setMap(map, null);
			int heroes = 0, enemies = 0;
			// mapObjects is indexed by layer first and tile second; tileCounts gives the number of
			// layers used on each tile.
			for (int tile = 0; tile < map.width * map.height; tile++) {
				for (int i = 0; i < map.tileCounts[tile]; i++) {
					MapObject object = map.mapObjects[i][tile];
					if (object instanceof Cursor) {
						assertNotNull("template of " + object.type, templates.get(new Short(object.type)));
						if (object.type <= 69) {
							heroes++;
						} else {
							enemies++;
						}
					}
				}
			}
			assertEquals(6, heroes);
			assertTrue(enemies > 0);
		}
	}

	@Test
	public void aMapReadFromAStreamThatGivesFewBytesAtATimeLoadsWhole() throws Exception {
		final InputStream in = new Object().getClass().getResourceAsStream("/map3.map");
		// Bulk reads are capped at seven bytes, so readStream has to keep reading after short
		// reads; single-byte reads pass straight through.
		InputStream pieces = new InputStream() {
			public int read() throws IOException {
				return in.read();
			}

			public int read(byte[] b, int off, int len) throws IOException {
				return in.read(b, off, len > 7 ? 7 : len);
			}
		};
		// readStream is private, so it is reached by reflection; invoking it with a null receiver
		// works only for a static method.
		Method read = TileMap.class.getDeclaredMethod("readStream", InputStream.class, boolean.class, TileMap.class);
		read.setAccessible(true);
		TileMap map = (TileMap) read.invoke(null, pieces, Boolean.TRUE, null);
		TileMap whole = TileMap.loadFromResource("/map3.map", null);
		assertEquals(whole.width, map.width);
		assertEquals(whole.height, map.height);
		assertArrayEquals(whole.tileFlags, map.tileFlags);
		assertArrayEquals(whole.initObjectsBuffer, map.initObjectsBuffer);
	}
}
