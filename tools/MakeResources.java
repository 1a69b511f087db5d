/*
 * Generates every resource file the game reads and writes each one into src/main/resources in the
 * byte layout its reader expects. main calls one builder per file. The builders share helpers that
 * frame the data (pack, strings, lengthPrefixed) and helpers that write object records (object,
 * track, animator). Some files refer to each other by number: ENEMIES feeds both unitDef and map
 * so that every placed enemy has a template, and kindOf decides both an object's kind in
 * mapobj.mod and whether its map record carries a slot byte. objectCount is static state that
 * object() and writeObjects increment and mapObjects writes out.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's runtime files into src/main/resources, in the layouts the game's readers fix:
 * the packs read by ScriptReader, the sounds, the tables of BattleScreen, the engine and object
 * definitions, and one unit and one map file per mission. Images are blank: one flat colour each.
 * Run from the project's root: java tools/MakeResources.java
 */
public final class MakeResources {
	/**
	 * The path is relative to the working directory, which is why the tool must be run from the
	 * project root.
	 */
	static final File OUT = new File("src/main/resources");

	public static void main(String[] args) throws IOException {
		OUT.mkdirs();
		write("lang.pak", langPak());
		write("menu.pak", pack(new byte[][] { png(153, 72, 0x203060), png(96, 16, 0xE0E0E0), png(52, 26, 0xF0C040),
				png(240, 260, 0x102040), png(80, 16, 0x60A0E0) }));
		// Each of the 24 sound files is a one-note MIDI file; the note rises by one per list
		// position from 60, so no two files are the same.
		for (int i = 0; i < MUSIC.length; i++) {
			write(MUSIC[i], midi(60 + i));
		}
		write("tilesets.pak", pack(tilesetImages()));
		write("gameui.pak", pack(gameuiImages()));
		write("convo.pak", convoPak());
		write("skill.cfg", skillCfg());
		write("equip.cfg", equipCfg());
		write("iso.config", isoConfig());
		write("mapobj.mod", mapObjects());
		for (int m = 1; m <= 16; m++) {
			write("unitDef" + m, unitDef(m));
			write("map" + m + ".map", map(m));
		}
	}

	/**
	 * FileOutputStream replaces any existing file of the same name.
	 */
	static void write(String name, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(new File(OUT, name));
		out.write(data);
		out.close();
	}

	// ---------------------------------------------------------------- packs (ScriptReader)

	/** The header and block table of a pack: magic, skip, flags, optional part, block sizes. */
	static byte[] pack(byte[][] blocks, int flags, byte[] optional) throws IOException {
		// Layout: an int 0, a short skip of eight plus the optional part's length, the flags int,
		// the optional part, a short block count, one short size per block, then the blocks in
		// order. All sizes come before any block data. Sizes are 16-bit, so each block must stay
		// under 65536 bytes.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(0);
		out.writeShort(8 + optional.length);
		out.writeInt(flags);
		out.write(optional);
		out.writeShort(blocks.length);
		for (byte[] block : blocks) {
			out.writeShort(block.length);
		}
		for (byte[] block : blocks) {
			out.write(block);
		}
		return bytes.toByteArray();
	}

	static byte[] pack(byte[][] blocks) throws IOException {
		return pack(blocks, 0, new byte[0]);
	}

	/** Encoding, then (with a conversation table) the table, then the one language. */
	static byte[] strings(int numStrings, int[] offsets, int[] counts, int[][] records) throws IOException {
		// writeUTF puts a two-byte length before the modified UTF-8 text. The conversation table
		// is written only when records is given: a short 0, the offset count, the offsets, one
		// count byte per conversation, then each record as a short, a byte and a short. A record's
		// -1 goes out as the short 0xFFFF. The tail names a single language, English, with
		// numStrings strings.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF("UTF-8");
		if (records != null) {
			out.writeShort(0);
			out.writeShort(offsets.length);
			for (int offset : offsets) {
				out.writeShort(offset);
			}
			for (int count : counts) {
				out.writeByte(count);
			}
			out.writeShort(records.length);
			for (int[] record : records) {
				out.writeShort(record[0]);
				out.writeByte(record[1]);
				out.writeShort(record[2]);
			}
		}
		out.writeShort(numStrings);
		out.writeByte(1);
		out.writeUTF("English");
		out.writeBoolean(true);
		return bytes.toByteArray();
	}

	static byte[][] textBlocks(String[] texts) throws IOException {
		byte[][] blocks = new byte[texts.length][];
		for (int i = 0; i < texts.length; i++) {
			// The help text's backslash-n sequences stay as two literal bytes each; they are not
			// newlines.
			blocks[i] = texts[i].getBytes("UTF-8");
		}
		return blocks;
	}

	static byte[] langPak() throws IOException {
		// The count must match the 344 written into the string header, which ResourceFilesTest
		// also expects.
		if (LANG.length != 344) {
			throw new IllegalStateException("lang.pak needs 344 strings, not " + LANG.length);
		}
		return pack(textBlocks(LANG), 3, strings(344, null, null, null));
	}

	/**
	 * Conversation i shows one speaker and its lines. Its records are a background, the speaker
	 * and the end marker; the lines are the text blocks between them.
	 */
	static byte[] convoPak() throws IOException {
		// The text blocks hold the lines of every conversation first, then one speaker name per
		// conversation. names counts all the lines, so the speaker of conversation i is block
		// names + i. With the 21 conversations here, 28 lines come first: Alder of conversation 0
		// is block 28 and the last speaker is block 48.
		List<String> texts = new ArrayList<String>();
		List<int[]> records = new ArrayList<int[]>();
		int[] offsets = new int[CONVOS.length];
		int[] counts = new int[CONVOS.length];
		int names = 0;
		for (String[] convo : CONVOS) {
			names += convo.length - 2;
		}
		for (int i = 0; i < CONVOS.length; i++) {
			String[] convo = CONVOS[i];
			int first = texts.size();
			// Each conversation owns three records in a row, so offsets[i] is 3 * i.
			offsets[i] = records.size();
			counts[i] = 3;
			// The background record takes its value from the conversation's first string. For
			// conversation 0, whose lines are blocks 0 and 1, the records are {0, 0, -2}, {0, 2,
			// 28} and {2, 0, -1}: background, speaker, and an end marker that points just past the
			// last line.
			records.add(new int[] { first, 0, Integer.parseInt(convo[0]) });
			records.add(new int[] { first, 2, names + i });
			for (int line = 2; line < convo.length; line++) {
				texts.add(convo[line]);
			}
			records.add(new int[] { texts.size(), 0, -1 });
		}
		// Names are added only after all the lines, which the names + i arithmetic above depends
		// on.
		for (String[] convo : CONVOS) {
			texts.add(convo[1]);
		}
		return pack(textBlocks(texts.toArray(new String[0])), 7,
				strings(texts.size(), offsets, counts, records.toArray(new int[0][])));
	}

	// ---------------------------------------------------------------- images and sounds

	/** A blank PNG of one flat colour. */
	static byte[] png(int width, int height, int rgb) throws IOException {
		// TYPE_INT_RGB has no alpha channel, so the PNG is fully opaque.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** Block 0 is the ground sheet of 48x24 cells, the others the sprite sheets of /mapobj.mod. */
	static byte[][] tilesetImages() throws IOException {
		// Blocks that are not overridden below (2 and 14 to 31) stay 8x8 black. ResourceFilesTest
		// loads each of the 32 blocks.
		byte[][] blocks = new byte[32][];
		for (int i = 0; i < blocks.length; i++) {
			blocks[i] = png(8, 8, 0x000000);
		}
		blocks[0] = png(96, 48, 0x3A7A3A); // ground: 2x2 cells of 48x24
		blocks[1] = png(48, 24, 0xFFFF40); // map cursor
		blocks[3] = png(24, 32, 0x4060FF); // heroes
		blocks[4] = png(24, 32, 0xE04040); // enemies
		blocks[5] = png(48, 24, 0x80C0FF); // move and range markers
		blocks[6] = png(48, 24, 0xFF9020); // target markers
		blocks[7] = png(16, 16, 0xFFFFFF); // path arrows
		blocks[8] = png(32, 32, 0xFFE0A0); // effects
		blocks[9] = png(24, 24, 0x909090); // props
		blocks[10] = png(18, 18, 0x40FF40); // "can act" marker
		blocks[11] = png(8, 8, 0x805020); // footprints
		blocks[12] = png(24, 24, 0xB060E0); // base buttons
		blocks[13] = png(12, 12, 0x2040A0); // hero parts
		return blocks;
	}

	static byte[][] gameuiImages() throws IOException {
		// Eighteen images in a fixed order; ResourceFilesTest requires exactly this count and
		// needs at least 6 and 9 cells in the two portrait sheets.
		return new byte[][] {
			png(16, 16, 0x808080), // 0 conversation corner, left
			png(16, 16, 0x808080), // 1 conversation corner, right
			png(240, 120, 0x203040), // 2 story banner
			png(180, 120, 0x4060C0), // 3 hero portraits, 60x60 cells
			png(180, 180, 0xC04040), // 4 enemy portraits, 60x60 cells
			png(80, 16, 0xFFFFFF), // 5 digit glyphs, 8x8 cells
			png(120, 40, 0x303030), // 6 unit panel, two halves
			png(80, 4, 0x40E040), // 7 HP bar
			png(80, 4, 0x40A0E0), // 8 ammo bar
			png(192, 30, 0x202020), // 9 HUD strip
			png(240, 16, 0x404040), // 10 HUD piece
			png(240, 260, 0x302010), // 11 base background, training
			png(8, 8, 0x000000), // 12
			png(8, 8, 0x000000), // 13
			png(240, 260, 0x103020), // 14 base background
			png(12, 12, 0xFFD000), // 15 money
			png(60, 60, 0xA0A0FF), // 16 stat icons, 20x20 cells
			png(72, 72, 0xA0FFA0) // 17 item icons, 18x18 cells
		};
	}

	static final String[] MUSIC = { "bgm_ga.mid", "aud_ok.mid", "aud_cancel.mid", "aud_select.mid", "bgm_start.mid",
		"bgm_victory.mid", "aud_evolve.mid", "bgm_common.mid", "bgm_low.mid", "bgm_breezy.mid", "bgm_boss.mid",
		"bgm_atwitter.mid", "bgm_abort.mid", "bgm_warboss.mid", "aud_attk.mid", "aud_sattk.mid", "aud_cri.mid",
		"aud_attked.mid", "aud_item.mid", "aud_laser.mid", "aud_revive.mid", "aud_mapattk.mid", "aud_turn.mid",
		"bgm_story.mid" };

	/** A format-0 MIDI file with one note. */
	static byte[] midi(int note) {
		// The track length 0x13 counts the 19 bytes that follow it: the tempo event, the note on,
		// the note off after 0x60 ticks, and the end of track. The header's division is 0x60 ticks
		// per quarter note, so the note lasts one quarter note.
		return new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60, 'M', 'T', 'r', 'k', 0, 0, 0, 0x13,
			0, (byte) 0xFF, 0x51, 3, 7, (byte) 0xA1, 0x20, 0, (byte) 0x90, (byte) note, 0x40, 0x60, (byte) 0x80,
			(byte) note, 0x40, 0, (byte) 0xFF, 0x2F, 0 };
	}

	// ---------------------------------------------------------------- tables

	/** 9 trainable stats: base cost (negative), growth %, influence, 7 flat and 5 percent gains, flags. */
	static byte[] skillCfg() throws IOException {
		// Nine records of 17 bytes each: a short cost, two bytes, then 13 gain bytes. Stat s puts
		// its gain at index s (5 for stats 0 and 1, 2 for the rest), so stats 7 and 8 fill the
		// first two percentage slots and slots 9 to 12 stay zero. Stat 8 costs -(100 + 400) =
		// -500.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int stat = 0; stat < 9; stat++) {
			out.writeShort(-(100 + 50 * stat));
			out.writeByte(20 + 5 * stat);
			out.writeByte(1 + stat % 3);
			for (int gain = 0; gain < 13; gain++) {
				// each stat raises one value: the flat ones first, then the percentages
				out.writeByte(gain == stat ? (stat < 2 ? 5 : 2) : 0);
			}
		}
		return bytes.toByteArray();
	}

	// what each kind raises, as its note says: defense (vests and armor), accuracy (scope, sight),
	// evasion (boots), HP (helmet), ammo (power cell), critical (chip); the shield only lowers
	// the enemy's critical chance
	static final int[] EQUIP_BONUS = { 3, 3, 3, 4, 4, 5, 5, 0, 1, 6, -1 };
	/**
	 * Paired with EQUIP_BONUS by index: kind k puts EQUIP_STEP[k] times its grade number into slot
	 * EQUIP_BONUS[k]. The shield's -1 matches no slot, so its only values come from the special
	 * cases in equipCfg.
	 */
	static final int[] EQUIP_STEP = { 2, 4, 6, 2, 4, 2, 4, 2, 2, 2, 0 };

	/** 11 kinds of equipment in 3 grades: price (negative is a cost), influence, 14 bonuses. */
	static byte[] equipCfg() throws IOException {
		// 33 records of 17 bytes each, ordered by kind and then grade. The price is -(200 + 100 *
		// kind) * (grade + 1): kind 0 at grade 0 costs -200, and the shield at grade 2 costs
		// -3600. For example, kind 4 at grade 1 writes 4 * 2 = 8 into slot 4.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int kind = 0; kind < 11; kind++) {
			for (int grade = 0; grade < 3; grade++) {
				out.writeShort(-(200 + 100 * kind) * (grade + 1));
				out.writeByte(grade + 1);
				for (int bonus = 0; bonus < 14; bonus++) {
					int value = 0;
					if (bonus == EQUIP_BONUS[kind]) {
						value = EQUIP_STEP[kind] * (grade + 1);
					}
					if (kind == 10 && bonus == 12) {
						value = 2; // the shield lowers the enemy's critical chance
					}
					if (kind == 10 && bonus == 13) {
						// The shield's slot-13 value falls with grade: -5, -10, -15.
						value = -5 * (grade + 1);
					}
					out.writeByte(value);
				}
			}
		}
		return bytes.toByteArray();
	}

	/** Tile 48x24, ground clip 48x24, clipping on, view at 0,0, draw queue 127, done queue 32. */
	static byte[] isoConfig() throws IOException {
		// The body is 17 bytes, so the file is 19 bytes with its length prefix.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(48);
		out.writeShort(24);
		out.writeShort(48);
		out.writeShort(24);
		out.writeByte(0);
		out.writeByte(0);
		out.writeBoolean(true);
		out.writeShort(0);
		out.writeShort(0);
		out.writeByte(127);
		out.writeByte(32);
		return lengthPrefixed(bytes.toByteArray());
	}

	static byte[] lengthPrefixed(byte[] data) {
		// The two-byte big-endian length matches what DataOutputStream.writeShort writes, so the
		// data must stay under 65536 bytes. The largest map, mission 15 at 37x38, needs 2922
		// bytes.
		byte[] result = new byte[data.length + 2];
		result[0] = (byte) (data.length >> 8);
		result[1] = (byte) data.length;
		System.arraycopy(data, 0, result, 2, data.length);
		return result;
	}

	// ---------------------------------------------------------------- map objects

	static final int HERO = 0x08000000, ENEMY = 0x10000000, TARGET = 0x2000000;

	/** A frame position: x and y offset from the tile centre, then the cell's row and column. */
	static int pos(int dx, int dy, int row, int column) {
		// dx and dy are masked to signed bytes in the top half. Row and column are not masked, so
		// each must be below 256. pos(-12, -30, 0, 0) gives 0xF4E20000.
		return (dx & 0xFF) << 24 | (dy & 0xFF) << 16 | row << 8 | column;
	}

	/** groups x frames, frame f starting at tick f * step, all at the same position. */
	static void track(DataOutputStream out, int groups, int frames, int step, int pos) throws IOException {
		// Each group has a frame-count byte, then a short tick and an int position per frame. Four
		// groups of two frames at step 8 write ticks 0 and 8 in each group, 1 + 4 * 13 = 53 bytes.
		out.writeByte(groups);
		for (int g = 0; g < groups; g++) {
			out.writeByte(frames);
			for (int f = 0; f < frames; f++) {
				out.writeShort(f * step);
				out.writeInt(pos);
			}
		}
	}

	/**
	 * One object definition. kind 1 MapObject, 2 Cursor, 3 ComplexDynamicObject; the overlay and
	 * the extra tracks repeat the base track's animator, groups and frames.
	 */
	static void object(DataOutputStream out, int kind, int type, int spriteId, int flipMode, int animator, int groups,
			int frames, int step, int pos, boolean overlay, int extras, boolean loop, boolean restart, boolean notify)
			throws IOException {
		// objectCount must equal the number of records written, because mapObjects writes it as
		// the count; any record written outside this method has to increment it too.
		objectCount++;
		out.writeByte(kind);
		out.writeShort(type);
		out.writeInt(spriteId);
		out.writeByte(0);
		out.writeByte(flipMode);
		out.writeShort(animator);
		track(out, groups, frames, step, pos);
		// An absent overlay is marked by -1 where the overlay's animator id would be.
		if (overlay) {
			out.writeShort(animator);
			track(out, groups, frames, step, pos);
		} else {
			out.writeShort(-1);
		}
		out.writeByte(extras);
		for (int e = 0; e < extras; e++) {
			out.writeShort(animator);
			track(out, groups, frames, step, pos);
		}
		if (kind == 3) {
			// the three other facings, for each track, group and frame
			for (int set = 1; set < 4; set++) {
				for (int n = 0; n < (2 + extras) * groups * frames; n++) {
					out.writeInt(pos);
				}
			}
		}
		out.writeShort(0);
		out.writeByte(0);
		out.writeBoolean(loop);
		out.writeBoolean(restart);
		out.writeBoolean(notify);
		// Cursor and ComplexDynamicObject records end with two more booleans.
		if (kind > 1) {
			out.writeBoolean(false);
			out.writeBoolean(false);
		}
	}

	static void animator(DataOutputStream out, int width, int height, int id, int image) throws IOException {
		out.writeShort(width);
		out.writeShort(height);
		out.writeByte(1);
		out.writeByte(0);
		out.writeByte(0);
		out.writeByte(1);
		out.writeByte(1);
		out.writeBoolean(true);
		out.writeShort(id);
		out.writeShort(image);
	}

	/** Kind of the object type, as /mapobj.mod defines it: the maps write a slot byte for Cursors. */
	static int kindOf(int type) {
		// In this order of checks, 64 to 69, 84 and 85 resolve to 3; 70 to 83, 114 and 127 resolve
		// to 2; every other type resolves to 1.
		if (type >= 64 && type <= 69 || type == 84 || type == 85) {
			return 3;
		}
		return type >= 70 && type <= 85 || type == 114 || type == 127 ? 2 : 1;
	}

	static byte[] mapObjects() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The animator count of 12 must match the animator calls below.
		out.writeInt(0);
		out.writeShort(12);
		animator(out, 48, 24, 1, 5); // markers
		animator(out, 48, 24, 2, 6); // target markers
		animator(out, 24, 32, 3, 3); // heroes
		animator(out, 24, 32, 4, 4); // enemies
		animator(out, 48, 24, 5, 1); // map cursor
		animator(out, 16, 16, 6, 7); // path arrows
		animator(out, 32, 32, 7, 8); // effects
		animator(out, 24, 24, 8, 9); // props
		animator(out, 8, 8, 9, 11); // footprints
		animator(out, 24, 24, 10, 12); // base buttons
		animator(out, 12, 12, 11, 13); // hero parts
		animator(out, 18, 18, 23, 10); // "can act" marker
		// The objects go to a separate buffer first because their count comes before them and is
		// known only after all of them are written; here the count is 44.
		ByteArrayOutputStream objectBytes = new ByteArrayOutputStream();
		DataOutputStream objects = new DataOutputStream(objectBytes);
		writeObjects(objects);
		// objectCount is never reset, so this method writes a correct count only on its first call
		// in a run.
		out.writeShort(objectCount);
		out.write(objectBytes.toByteArray());
		return bytes.toByteArray();
	}

	static int objectCount;

	static void writeObjects(DataOutputStream out) throws IOException {
		// Shared frame positions: units sit 12 left of and 30 above the tile centre.
		int unit = pos(-12, -30, 0, 0);
		for (int type = 64; type <= 69; type++) {
			// Four groups give heroes the aniOneTimes length of at least four that
			// ResourceFilesTest requires.
			object(out, 3, type, HERO, 20, 3, 4, 2, 8, unit, true, 3, true, true, false);
		}
		for (int type = 70; type <= 85; type++) {
			// Among the enemies only 84 and 85 are kind 3, and only they get the overlay and three
			// extras, which gives the five tracks per facing the test expects. The other enemies
			// are Cursors with only the base track.
			object(out, kindOf(type), type, ENEMY, 20, 4, 4, 2, 8, unit, kindOf(type) == 3, kindOf(type) == 3 ? 3 : 0,
					true, true, false);
		}
		int marker = pos(-24, -12, 0, 0);
		int effect = pos(-16, -24, 0, 0);
		int prop = pos(-12, -18, 0, 0);
		object(out, 2, 127, 0, 30, 5, 1, 2, 10, marker, false, 0, true, true, false); // map cursor
		object(out, 2, 114, 0, 30, 7, 4, 3, 3, effect, false, 0, true, false, true); // attack effect
		object(out, 1, 112, 0, 30, 7, 1, 3, 3, effect, false, 0, true, false, true); // hit effect
		object(out, 1, 110, 0, 30, 7, 1, 3, 4, effect, false, 0, true, false, true); // floating effect
		object(out, 1, 100, 0, 30, 7, 1, 3, 4, effect, false, 0, true, false, true); // destroyed effect
		object(out, 1, 96, 0, 30, 7, 1, 3, 4, effect, false, 0, true, false, true); // item effect
		object(out, 1, 98, 0, 30, 7, 2, 3, 3, effect, true, 0, true, false, true); // skill path effect
		object(out, 1, 116, 0, 10, 1, 1, 2, 10, marker, false, 0, true, true, false); // selection marker
		object(out, 1, 117, 0, 15, 2, 1, 2, 10, marker, false, 0, true, true, false); // target marker
		object(out, 1, 118, 0, 15, 1, 1, 2, 10, marker, false, 0, true, true, false); // range marker
		// Type 119 is written by hand in the same kind-1 layout that object() produces, so
		// objectCount is incremented here. It has one group of eleven frames one tick apart on
		// animator 6, flip mode 25, no overlay, no extras, and all three flags false.
		objectCount++;
		out.writeByte(1); // path arrows: eleven shapes, set one by one
		out.writeShort(119);
		out.writeInt(0);
		out.writeByte(0);
		out.writeByte(25);
		out.writeShort(6);
		track(out, 1, 11, 1, pos(-8, -8, 0, 0));
		out.writeShort(-1);
		out.writeByte(0);
		out.writeShort(0);
		out.writeByte(0);
		out.writeBoolean(false);
		out.writeBoolean(false);
		out.writeBoolean(false);
		object(out, 1, 120, 0, 15, 1, 1, 2, 10, marker, false, 0, true, true, false); // move marker
		for (int type = 123; type <= 126; type++) {
			object(out, 1, type, 0, 15, 9, 1, 2, 20, pos(-4, -4, 0, 0), false, 0, true, false, false); // footprints
		}
		object(out, 1, 16, 0, 10, 10, 1, 2, 6, pos(0, 0, 0, 0), false, 0, false, false, false); // base buttons
		object(out, 1, 17, 0, 20, 8, 1, 3, 8, prop, false, 0, true, false, true); // wandering creature
		object(out, 1, 8, 0, 20, 8, 1, 1, 1, prop, false, 0, false, false, false); // wreck
		// The crate, wall and barrel carry TARGET as their sprite id, unlike the other props.
		object(out, 1, 3, TARGET, 20, 8, 1, 1, 1, prop, false, 0, false, false, false); // crate
		object(out, 1, 9, TARGET, 20, 8, 1, 1, 1, prop, false, 0, false, false, false); // wall
		object(out, 1, 4, TARGET, 20, 8, 1, 1, 1, prop, false, 0, false, false, false); // barrel
	}

	// ---------------------------------------------------------------- units and maps

	/** The AI template types a mission's unit file holds: its own enemies and every spawn. */
	static final int[][] ENEMIES = {
		{ 70, 71 }, // 1 (70 for the tutorial)
		{ 70, 71, 72 }, // 2
		{ 71, 73, 76, 78 }, // 3
		{ 70, 72, 74 }, // 4
		{ 71, 75, 77 }, // 5
		{ 70, 72, 78 }, // 6
		{ 71, 76 }, // 7
		{ 71, 72, 78 }, // 8
		{ 72, 73, 78 }, // 9
		{ 74, 84 }, // 10
		{ 73, 85 }, // 11
		{ 74, 75, 79 }, // 12
		{ 75, 84 }, // 13
		{ 76, 80, 81 }, // 14
		{ 73, 75, 79 }, // 15
		{ 74, 77, 85 } // 16
	};

	/**
	 * Mission m uses ENEMIES row m - 1. The first byte counts the six heroes plus that row, for
	 * example 6 + 4 = 10 for mission 3.
	 */
	static byte[] unitDef(int mission) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int[] enemies = ENEMIES[mission - 1];
		out.writeByte(6 + enemies.length);
		// Hero h gets HP 36 + 2h, attack 12 + h and dexterity 10 + h, with range up to 2.
		for (int hero = 0; hero < 6; hero++) {
			// Brin (1) shoots at range 1 to 3 for the tutorial's special skill
			unitRecord(out, 64 + hero, hero, 36 + 2 * hero, 12 + hero, 5, 10 + hero, 5, 80, 4, 8, 1, hero == 1 ? 3 : 2,
					3, 0);
		}
		for (int i = 0; i < enemies.length; i++) {
			int type = enemies[i];
			// Enemy stats grow with grade = type - 70. Type 74 (grade 4) gets HP 22, attack 11,
			// defense 4 and money 90. Types 84 and 85 reach range 2, and 85 takes name id 20 where
			// the others use type - 64.
			int grade = type - 70;
			unitRecord(out, type, type == 85 ? 20 : type - 64, 14 + 2 * grade, 9 + grade / 2, 3 + grade / 4, 8, 3, 70, 3,
					6, 1, type == 84 || type == 85 ? 2 : 1, 2, 50 + 10 * grade);
		}
		return bytes.toByteArray();
	}

	static void unitRecord(DataOutputStream out, int type, int nameId, int hp, int attack, int defense, int dexterity,
			int critical, int accuracy, int move, int ammo, int rangeMin, int rangeMax, int influence, int money)
			throws IOException {
		// 25 bytes per record: nine shorts, four bytes, the money short and a trailing 0.
		out.writeShort(type);
		out.writeShort(nameId);
		out.writeShort(hp);
		out.writeShort(attack);
		out.writeShort(defense);
		out.writeShort(dexterity);
		out.writeShort(critical);
		out.writeShort(accuracy);
		out.writeShort(move);
		out.writeByte(ammo);
		out.writeByte(rangeMin);
		out.writeByte(rangeMax);
		out.writeByte(influence);
		out.writeShort(money);
		out.writeByte(0);
	}

	static final int PLAIN = 1, GOAL = 0x100000, TRIGGER = 0x200000, TRIGGER2 = 0x400000;
	/**
	 * The six bits from 0x2000000 to 0x40000000 are the victory kinds that ResourceFilesTest masks
	 * with 0x7E000000; LOSE_TURNS, LOSE_HERO and REINFORCE sit below them.
	 */
	static final int WIN_ALL = 0x40000000, WIN_ALL_GOAL = 0x20000000, WIN_ANY_GOAL = 0x10000000,
			WIN_DESTROY = 0x8000000, WIN_SURVIVE = 0x4000000, WIN_DEFEAT = 0x2000000, LOSE_TURNS = 0x1000000,
			LOSE_HERO = 0x800000, REINFORCE = 0x400000;

	/**
	 * Mission m: its size, its win and loss word, the heroes in a column at the left, its enemies,
	 * and the tiles and objects its conditions and checkWinLoss's spawns use.
	 */
	static byte[] map(int m) throws IOException {
		// Defaults: a 12x12 map won by WIN_ALL, heroes in column 1 from row 3, and four enemies in
		// column 9 at rows 3, 5, 7 and 9; the cases below change these per mission. Checked case
		// by case, every mission ends up with one of the six victory bits set.
		int width = 12, height = 12, conditions = WIN_ALL;
		List<int[]> objects = new ArrayList<int[]>(); // type, id, x, y
		List<int[]> tiles = new ArrayList<int[]>(); // index, flags
		int[] enemies = ENEMIES[m - 1];
		int heroX = 1, heroY = 3;
		int enemyX = 9, enemyY = 3, enemyCount = 4;
		switch (m) {
		case 1:
			heroY = 2;
			enemyX = 6;
			break;
		case 2:
			conditions = WIN_ALL | LOSE_HERO | 0;
			break;
		case 3:
			width = 24;
			height = 30;
			conditions = WIN_ANY_GOAL | 64;
			break;
		case 4:
			conditions = WIN_SURVIVE | 5;
			break;
		case 5:
			conditions = WIN_DEFEAT | 20;
			break;
		case 6:
			width = 16;
			height = 28;
			break;
		case 7:
			width = 16;
			conditions = WIN_DESTROY | 76;
			break;
		case 8:
			width = 18;
			height = 37;
			conditions = WIN_ALL_GOAL;
			break;
		case 9:
			width = 18;
			height = 30;
			break;
		case 10:
			// << binds tighter than |, so 20 << 8 | 8 is 0x1408 and the whole word is 0x41001408.
			conditions = WIN_ALL | LOSE_TURNS | 20 << 8 | 8;
			heroX = 4;
			break;
		case 11:
			width = 18;
			conditions = WIN_ALL | REINFORCE | 1 << 8;
			break;
		case 12:
			width = 29;
			height = 24;
			conditions = WIN_DEFEAT | 20;
			break;
		case 13:
			height = 14;
			break;
		case 14:
			conditions = WIN_SURVIVE | 4;
			break;
		case 15:
			width = 37;
			height = 38;
			break;
		case 16:
			width = 17;
			height = 26;
			conditions = WIN_ALL | REINFORCE | 1 << 8;
			break;
		}
		// Ids: heroes 1 to 6, enemies from 20, and the tutorial's props 40 and 41.
		int id = 1;
		for (int hero = 0; hero < 6; hero++) {
			objects.add(new int[] { 64 + hero, id++, heroX, heroY + hero });
		}
		id = 20;
		for (int i = 0; i < enemyCount; i++) {
			// Enemy types cycle through the mission's ENEMIES row, so every placed type has a
			// template in that mission's unitDef; mission 1's row gives 70, 71, 70, 71.
			objects.add(new int[] { enemies[i % enemies.length], id++, enemyX, enemyY + i * 2 });
		}
		switch (m) {
		case 1:
			// the tutorial's crate on a 0x20000 tile and wall on a 0x800000 tile
			objects.add(new int[] { 3, 40, 9, 1 });
			// Tile indices are x + y * width, so the crate's tile is 9 + 12 = 21.
			tiles.add(new int[] { 9 + 1 * width, 0x20000 });
			objects.add(new int[] { 9, 41, 9, 10 });
			tiles.add(new int[] { 9 + 10 * width, 0x800000 });
			// a supply tile beside Dana and a broken wall beside Eli
			tiles.add(new int[] { 0 + 5 * width, 0x4000000 });
			tiles.add(new int[] { 0 + 6 * width, 0x800000 });
			break;
		case 3:
			tiles.add(new int[] { 5 + 5 * width, TRIGGER });
			tiles.add(new int[] { 5 + 6 * width, TRIGGER2 });
			tiles.add(new int[] { 4 + 3 * width, GOAL });
			break;
		case 6:
		case 9:
		case 12:
		case 13:
		case 15:
		case 16:
			// Missions 6 and 16 get only the first trigger; the other four also get the second.
			tiles.add(new int[] { 3 + 5 * width, TRIGGER });
			if (m != 6 && m != 16) {
				tiles.add(new int[] { 3 + 6 * width, TRIGGER2 });
			}
			break;
		case 7:
		case 10:
			tiles.add(new int[] { 3 + 5 * width, TRIGGER });
			break;
		case 8:
			tiles.add(new int[] { 3 + 5 * width, TRIGGER });
			for (int hero = 0; hero < 6; hero++) {
				// Mission 8's six goal tiles run down column 4 from row 10; with width 18 they are
				// indices 184 to 274.
				tiles.add(new int[] { 4 + (10 + hero) * width, GOAL });
			}
			break;
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// A 22-byte header: the mission number, width and height, the condition word, fixed values
		// and the PLAIN flag word. Two zero bytes per tile follow it.
		out.writeByte(m);
		out.writeShort(width);
		out.writeShort(height);
		out.writeInt(conditions);
		out.writeShort(16);
		out.writeByte(10);
		out.writeByte(1);
		out.writeByte(0); // the ground sheet, tilesets.pak block 0
		out.writeShort(1);
		out.writeShort(0);
		out.writeInt(PLAIN);
		for (int i = 0; i < width * height; i++) {
			out.writeByte(0);
			out.writeByte(0);
		}
		out.writeShort(tiles.size());
		for (int[] tile : tiles) {
			out.writeShort(tile[0]);
			out.writeInt(tile[1]);
		}
		out.writeShort(0);
		// The placed records are buffered so that their byte length can be written before them.
		ByteArrayOutputStream placed = new ByteArrayOutputStream();
		DataOutputStream records = new DataOutputStream(placed);
		for (int[] object : objects) {
			records.writeShort(object[0]);
			records.writeShort(object[1]);
			// Cursor kinds get an extra slot byte, so their records are 7 bytes and all others 6.
			// Mission 1 places ten Cursors and two props, 82 bytes.
			if (kindOf(object[0]) > 1) {
				records.writeByte(0);
			}
			records.writeByte(object[2]);
			records.writeByte(object[3]);
		}
		out.writeShort(placed.size());
		out.write(placed.toByteArray());
		return lengthPrefixed(bytes.toByteArray());
	}

	// ---------------------------------------------------------------- text

	/** Background (-2 black, -3 none: the map stays behind the talk), speaker, lines. */
	static final String[][] CONVOS = {
		{ "-2", "Alder", "We move out at dawn.", "Stay together and watch the flanks." },
		{ "-3", "Brin", "Enemies ahead.", "Take them down before they reach us." },
		{ "-3", "Alder", "The area is clear.", "Good work, everyone." },
		{ "-2", "Alder", "The road runs through the old town.", "Keep Alder alive, the squad needs its leader." },
		{ "-3", "Cole", "They were waiting for us.", "Hold the line." },
		{ "-3", "Alder", "The town is ours again." },
		{ "-2", "Dana", "The valley is ahead.", "One of us has to reach the far end." },
		{ "-3", "Eli", "More of them in the hills.", "Move fast." },
		{ "-3", "Dana", "We made it through the valley." },
		{ "-3", "Alder", "I feel stronger." },
		{ "-3", "Alder", "That training paid off." },
		{ "-3", "Brin", "My aim is getting better." },
		{ "-3", "Brin", "Ready for the next fight." },
		{ "-3", "Cole", "I can run further now." },
		{ "-3", "Cole", "Nothing will catch me." },
		{ "-3", "Dana", "I can help more of us now." },
		{ "-3", "Dana", "Thank you for the training." },
		{ "-3", "Eli", "My tools feel lighter." },
		{ "-3", "Eli", "I learned a new trick." },
		{ "-3", "Fay", "The big gun is easier to carry." },
		{ "-3", "Fay", "Let them come." }
	};

	/**
	 * The tests look strings up by index (6, 147, 255 and others), so inserting or removing an
	 * entry shifts every later index even when langPak's count check still passes.
	 */
	static final String[] LANG = {
		/* 0 */ "English",
		"Enable sound?", "Yes", "No", "Loading...", "Press any key", "New Game", "Start", "Help", "Settings",
		/* 10 */ "Tips", "Exit",
		"HOW TO PLAY\\n\\nYour squad of six fights the enemy on a map of tiles, one turn each.\\n\\nMOVING THE CURSOR\\n"
				+ "The direction keys move the cursor, and so do 1, 3, 7 and 9.\\nPress 4 and 6 to jump between your units.\\n\\n"
				+ "COMMANDS\\nPress 5 or the left soft key on one of your units to open its commands: Move, Attack, the special"
				+ " skill, Item and Resupply.\\nEach unit can move once and act once in a turn.\\nOn an empty tile the same key"
				+ " opens the field menu: Units, End Turn, Objectives, Restart and System.\\n\\nRANGES\\n"
				+ "Press * to see how far a unit can move, and # to see what it can hit.\\nPress 0 to open the sheet of the"
				+ " unit under the cursor.\\n\\nTHE BASE\\nBetween missions you can train your units with money, buy and sell"
				+ " in the shop, and choose what each unit carries.\\nSortie starts the next mission.\\n\\nWINNING\\n"
				+ "Each mission has its own objectives. Read them from the field menu.\\nThe mission is lost when all your units"
				+ " fall.\\n\\nThe right soft key goes back. In battle the left soft key selects, as 5 does; the system"
				+ " menu is the System row of the field menu.",
		"Return to the title screen?", "Quit the game?", "Unused", "Back", "Unused", "Continue", "System",
		/* 20 */ "Unused", "Load Game", "New Game", "Vibration", "On", "Off", "Sound", "Hints", "Delete Saves",
		"Delete all saved games?",
		/* 30 */ "The border towns have gone silent.\\nA squad of six is sent to find out why.\\nTheir first orders are"
				+ " simple: clear the road and hold the valley.",
		"Unused", "Save Game", "Title Screen", "New Save", "This slot already holds a save. Overwrite it?", "Saving...", "Unused", "Unused",
		"Got $",
		/* 40 */ "Enemy Turn", "End Turn", "Objectives", "Restart", "Restart this battle?", "Unused", "Unused", "Move",
		"Attack", "No Skill",
		/* 50 */ "Item", "Units", "Wait", "Resupply", "Repair", "Unused", "Weapon", "Normal Attack",
		"Attack with the unit's own weapon.", "No Ammo",
		/* 60 */ "Revive whom?", "No room to revive.", "Choose a target", "Invalid target", "Unused", "Kills",
		"Unused", "< Prev", "Next >", "Leader",
		/* 70 */ "Sniper", "Scout", "Medic", "Engineer", "Gunner", "Leads the squad.", "Hits from far away.",
		"Moves fast.", "Heals the wounded.", "Repairs what is broken.",
		/* 80 */ "Carries the heavy gun.", "Move", "HP ", "Ammo ", "Range ", "Defense", "Evasion", "Attack",
		"Critical", "Accuracy",
		/* 90 */ "(empty)", "Unused", "Skills", "Wedge Blast", "Hits a wedge in front of the unit.", "Laser Line",
		"Hits a straight line.", "Cross Burst", "Hits a cross around a tile.", "Star Burst",
		/* 100 */ "Hits a star around a tile.", "Wide Bar", "Hits a bar of three tiles.", "Unused", "Weapons",
		"Rifle Rounds", "Stronger shots.", "Heavy Rounds", "Much stronger shots.", "Piercing Rounds",
		/* 110 */ "Shots that ignore armor.", "Rockets", "Shots that reach far.", "Items", "Med Kit",
		"Heals an ally next to the unit.", "First Aid", "Heals the unit itself.", "Ammo Box",
		"Refills half of the unit's ammo.",
		/* 120 */ "Supply Pack", "Refills an ally's ammo.", "Revive Kit", "Brings back a fallen ally.", "Equipment",
		"Light Vest", "Adds defense.", "Combat Vest", "Adds more defense.", "Heavy Armor",
		/* 130 */ "Adds much defense.", "Scope", "Adds accuracy.", "Laser Sight", "Adds more accuracy.", "Boots",
		"Adds evasion.", "Jet Boots", "Adds more evasion.", "Helmet",
		/* 140 */ "Adds HP.", "Power Cell", "Adds ammo.", "Targeting Chip", "Adds critical hits.", "Shield",
		"Lowers the enemy's critical hits.", "Recovered %d HP", "Recovered %d ammo", "Tutorial",
		/* 150 */ "Welcome. This short drill shows how to command the squad.",
		"This is Brin. Move the cursor onto a unit and press 5 to select it.",
		"Choose Move, then pick a lit tile to walk there.",
		"Now choose the special skill to hit the enemies in front.", "Aim with the direction keys and press 5 to fire.",
		"Good. Enemies that are hit lose HP.", "Units that have acted wait until the next turn.",
		"Press * to see how far a unit can move.", "Press # to see what a unit can hit.",
		"Some objects can be destroyed for a bonus.",
		/* 160 */ "Crates can be shot.", "Walls can be repaired from the next tile.",
		"End the turn from the field menu when you are done.", "The enemy moves next. Watch out.",
		"The drill is over. Defeat the rest of the enemies.", "Turn ", "Unused", "Unused", "OK", "Cancel",
		/* 170 */ "Enemies: ", "Restart", "Unused", "Unused", "Critical!", "Move range", "Attack range", "Close",
		"Alder", "Brin",
		/* 180 */ "Cole", "Dana", "Eli", "Fay", "Raider", "Gunner", "Drone", "Heavy Drone", "Tank", "Sharpshooter",
		/* 190 */ "Guard", "Brute", "Turret", "Hunter", "Captain", "Warlord", "Walker", "Beast", "Commander", "Plain",
		/* 200 */ "Road", "Nest", "Forest", "Hill", "Sand", "Bush", "Wall", "Broken Wall", "Crate", "Rocks",
		/* 210 */ "Water", "Bridge", "Ruins", "Camp", "Crater", "Pipe", "Tower", "Gate", "Field",
		"Alder is down. Fall back!",
		/* 220 */ "Brin is down. Cover me!", "Cole is down. Too slow...", "Dana is down. Who heals the healer?",
		"Eli is down. Keep going!", "Fay is down. The gun is yours.", "Health", "Ammo", "Power", "Armor", "Aim",
		/* 230 */ "Speed", "Luck", "Focus", "Capacity", "Raises the most HP.", "Raises the most ammo.",
		"Raises attack.", "Raises defense.", "Raises accuracy.", "Raises evasion.",
		/* 240 */ "Raises critical hits.", "Raises attack by a share.", "Raises defense by a share.", "HP", "Ammo",
		"Attack", "Defense", "Accuracy", "Evasion", "Critical",
		/* 250 */ "+1 item slot", "Enemy critical", "Victory:", "Defeat all enemies", "All units reach the goal",
		"%s reaches the goal", "Destroy all %s", "Survive %d turns", "Defeat %s", "Defeat:",
		/* 260 */ "All units lost", "%s falls", "%s survives turn %d",
		"The Road", "Clear the road out of the camp.",
		"The Old Town", "Take back the old town.", "The Valley", "Cross the valley.", "The Bridge",
		/* 270 */ "Hold the bridge.", "The Hills", "Defeat the captain in the hills.", "The Mine",
		"Clear the mine.", "The Walls", "Break down the walls.", "The Pass", "Bring the squad through the pass.",
		"The Forest",
		/* 280 */ "Drive them out of the forest.", "The Tower", "Take the tower in time.", "The River",
		"Hold the river.", "The Fort", "Defeat the warlord.", "The Gate", "Break through the gate.",
		"The Ruins",
		/* 290 */ "Hold out in the ruins.", "The Plain", "Cross the open plain.", "The Keep", "Take the keep.",
		"Mission Complete", "Bonus: ", "Warning!", "Destroyed ", "Enemies left",
		/* 300 */ "Turns ", "Mission Failed", "Retry", "Withdraw", "Next Mission", "Units", "Training", "Shop", "Sortie",
		"Equipment",
		/* 310 */ "Skill", "Items", "Gear", "Select", "Remove", "Train this stat?", "Not enough money", "Unused", "Unused",
		"Buy?",
		/* 320 */ "Sell?", "Moving", "Select a unit, choose Move and pick a lit tile.", "The Base",
		"Between missions you can train, shop and equip.", "Unit Sheets",
		"Left and right show the next unit. < Prev and Next > turn its pages: status, stats and equipment.",
		"Training", "Pick a stat and say yes to pay for its next level. Left and right show the next unit.", "Shop",
		/* 330 */ "Left buys one more of an item and right sells one; each change asks before it is made.",
		"Attacking", "Choose Attack and pick a marked enemy.",
		"Skills", "Special skills hit several tiles at once.", "Commands",
		"Each unit can move once and act once per turn.", "Gear and Items",
		"On the equipment page, open Skill, Items or Gear and pick a row to put something there or take it off.",
		"Training Costs",
		/* 340 */ "A stat goes up to level 5, and each level costs more than the one before.", "Selling",
		"An item sold back to the shop returns a quarter of its price.",
		"The valley is quiet again.\\nThe squad returns home.\\nThank you for playing."
	};
}
