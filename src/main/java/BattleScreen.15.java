import javax.microedition.lcdui.Font;

public final class BattleScreen implements Drawable {

	static final Font smallFont = GameMidlet.largeFont;
	static final Font largeFont = GameMidlet.mediumFont;
	static final Boolean[] flags;
	static final Font textFont;
	static int mapWidth;
	static final short[] valueTable;
	static int screenHeight;
	int phase;
	static final MapObject[] reserveNodes;
	int secState = 0;
	private int returnState;
	String[] strings;
	private int animFrame2;
	byte dialogState;
	BattleMap map;
	Army eventQueue;
	Army enemyUnits;
	MapObject cursorPiece;
	MapObject targetTile;
	Cursor cursor2;
	int cursorX;
	int cursorY;
	static final short[] pendingPos;
	int selection;
	Unit activeUnit;
	int showBox = Integer.MAX_VALUE;
	final MenuBox mainMenu = midlet.mainMenu;
	final MenuBox subMenu = midlet.subMenu;
	final MenuBox listMenu = midlet.listMenu;
	final MenuBox popupMenu = new MenuBox();
	final MenuBox infoBox = midlet.infoBox;
	final MenuBox optionMenu = new MenuBox();
	final MenuBox confirmMenu = new MenuBox();
	final short[] cursorCoords = new short[6];
	boolean allowInput;

	/**
	 * Returns the packed icon value for an item's type bits, or 0 when bit 29
	 * is set.
	 */
	static int getItemIcon(int item) {
		int icon = 0;
		// Bit 29 overrides everything else; such items never get an icon.
		if ((item & 0x20000000) != 0) {
			return 0;
		}
		switch (item & 0x7f) {
		case 1:
			icon = 167772160;
			break;
		case 2:
			icon = 167831296;
			break;
		case 16:
		case 32:
			icon = 267780096;
			break;
		case 64:
			icon = 169410560;
			break;
		default:
			break;
		}
		int weapon;
		// Weapon bits are checked after the basic type and replace its icon. A weapon value with
		// no case here keeps the basic type's icon.
		if ((weapon = item & 0xfff80) != 0) {
			// When several weapon bits are set, 0x10000 wins over 0x800, and both win over any
			// other combination. Other mixed bits match no case.
			if ((weapon & 0x10000) != 0) {
				weapon = 65536;
			} else if ((weapon & 0x800) != 0) {
				weapon = 2048;
			}
			switch (weapon) {
			case 128:
				icon = 1638400;
				break;
			case 512:
				icon = 254279680;
				break;
			case 1024:
				icon = 1697536;
				break;
			case 2048:
				icon = 1638400;
				break;
			case 4096:
				icon = 15525707;
				break;
			case 8192:
				icon = 183894016;
				break;
			default:
				break;
			}
		}
		return icon;
	}

	/**
	 * Returns the name of an item's type; weapon bits are checked before the
	 * basic type bits.
	 */
	private String getItemTypeName(int item) {
		int weapon;
		if ((weapon = item & 0xfff80) != 0) {
			// The priority is 0x10000, then 0x800, then 0x8000. Any other mix of several weapon
			// bits matches no case and falls through to the basic type names.
			if ((weapon & 0x10000) != 0) {
				weapon = 65536;
			} else if ((weapon & 0x800) != 0) {
				weapon = 2048;
			} else if ((weapon & 0x8000) != 0) {
				weapon = 32768;
			}
			switch (weapon) {
			case 128:
				return strings[205];
			case 256:
				// Weapon 256 has two names, chosen by bit 23 of the item.
				if ((item & 0x800000) == 8388608) {
					return strings[207];
				}
				return strings[206];
			case 512:
				return strings[208];
			case 1024:
				return strings[209];
			case 2048:
				return strings[210];
			case 4096:
				return strings[211];
			case 8192:
				return strings[212];
			case 16384:
				return strings[213];
			case 32768:
				return strings[214];
			case 65536:
				return strings[215];
			case 131072:
				return strings[216];
			case 262144:
				return strings[217];
			case 524288:
				return strings[218];
			default:
				break;
			}
		}
		switch (item & 0x7f) {
		case 1:
			return strings[199];
		case 2:
			return strings[200];
		case 8:
			return strings[201];
		case 16:
			return strings[202];
		case 32:
			return strings[203];
		case 64:
			return strings[204];
		default:
			// Items with no matching weapon or basic type bits have no name.
			return null;
		}
	}

	/**
	 * Shows the info box with a title, wrapped text and the optional stat
	 * changes (12 stat values, a flag byte and one extra percentage).
	 */
	final void showItemStats(int titleIndex, int textIndex, byte[] stats) {
		// Without hints only the title 149 box is shown; any other call just sets dialogState to
		// -2 and leaves the menus as they are.
		if (!GameMidlet.hintsEnabled && titleIndex != 149) {
			dialogState = -2;
			return;
		}
		mainMenu.visible = false;
		subMenu.visible = false;
		dialogState = -1;
		final String[] text = TextWrapper.wrap(strings[textIndex], textFont, 164);
		// One line for the title and one per wrapped text line. The size is counted before filling
		// so the three parallel arrays stay the same length.
		int lineCount = text.length + 3;
		// When stats is given it must hold at least 13 entries, and 14 when bit 2 of stats[12] is
		// set, because stats[13] is then read.
		if (stats != null) {
			for (int c = 0; c < 12; c++) {
				if (stats[c] != 0) {
					lineCount++;
				}
			}
			// Each flag bit in stats[12] adds exactly one line below, so this count has to match
			// the two blocks that fill them.
			if ((stats[12] & 1) != 0) {
				lineCount++;
			}
			if ((stats[12] & 2) != 0) {
				lineCount++;
			}
		}
		final String[] lines = new String[lineCount];
		final int[] colors = new int[lineCount];
		final int[] styles = new int[lineCount];
		lines[0] = strings[titleIndex];
		colors[0] = 0xFFFFFF;
		styles[0] = 1;
		for (int c = text.length; c > 0; c--) {
			lines[c] = text[c - 1];
			colors[c] = 0xFFFFFF;
			styles[c] = 0;
		}
		int line = text.length + 1;
		if (stats != null) {
			final StringBuffer sb = GameMidlet.sharedBuffer;
			for (int c = 0; c < 12; c++) {
				final byte value = stats[c];
				if (value != 0) {
					sb.setLength(0);
					// Entries 0-6 use labels 243-249. Entries 7-11 map back onto labels 245-249
					// and get a "%" suffix. For example, c = 7 gives 243 + 2 = 245, the same label
					// as c = 2.
					sb.append(strings[243 + (c < 7 ? c : c - 5)]);
					sb.append("\t");
					sb.append(value > 0 ? "+" : "-");
					// The sign is written separately, so only the magnitude is appended. A value
					// of -5 becomes "-" then "5".
					sb.append(value > 0 ? (int) value : -value);
					if (c >= 7) {
						sb.append("%");
					}
					lines[line] = sb.toString();
					colors[line] = value > 0 ? 0x7FFF7F : 0xFF7F7F;
					styles[line] = 0;
					line++;
				}
			}
			final byte extra = stats[12];
			if ((extra & 1) != 0) {
				lines[line] = strings[250];
				colors[line] = 0x7FFF7F;
				styles[line] = 0;
				line++;
			}
			if ((extra & 2) != 0) {
				sb.setLength(0);
				sb.append(strings[251]);
				sb.append("\t");
				final byte value = stats[13];
				sb.append(stats[13] > 0 ? "+" : "-");
				sb.append(value > 0 ? (int) value : -value);
				sb.append("%");
				lines[line] = sb.toString();
				// a negative value here is the good case
				colors[line] = value < 0 ? 0x7FFF7F : 0xFF7F7F;
				styles[line] = 0;
			}
		}
		infoBox.show(textFont, 6, 1, null, null, lines, styles, colors, -1,
				0xFF7F7F, 200, -1, -255, -255, 102);
	}

	/** Resets and hides every menu except the given one. */
	final void closeOtherMenus(MenuBox keep) {
		// The kept menu keeps both its selection and its visibility. Every other menu is reset to
		// entry 0 and hidden.
		if (mainMenu != keep) {
			mainMenu.selected = 0;
			mainMenu.visible = false;
		}
		if (subMenu != keep) {
			subMenu.selected = 0;
			subMenu.visible = false;
		}
		if (optionMenu != keep) {
			optionMenu.selected = 0;
			optionMenu.visible = false;
		}
		if (infoBox != keep) {
			infoBox.selected = 0;
			infoBox.visible = false;
		}
		if (confirmMenu != keep) {
			confirmMenu.selected = 0;
			confirmMenu.visible = false;
		}
		if (popupMenu != keep) {
			popupMenu.selected = 0;
			popupMenu.visible = false;
		}
		if (listMenu != keep) {
			listMenu.selected = 0;
			listMenu.visible = false;
		}
	}

	/**
	 * Runs the tutorial step selected by the given bit.
	 * 
	 * @param type
	 *            single-bit step id
	 */
	private void setupTutorial(int type) {
		System.out.println("setupTutorial:" + (type - 1));
		// The tutorial always acts on the second enemy unit, so enemyUnits must hold at least two
		// units.
		final Unit ene = enemyUnits.units[1];
		Object[] tmp;

		switch (type) {

		case 1: {
			final MapObject enemy = ene.type;
			eventQueue.createMoveMarker(enemy.originX, enemy.originY, 3,
					true, true);
			showItemStats(149, 150, null);
			break;
		}

		case 2:
			showItemStats(149, 151, null);
			animFrame2 = 0;
			break;
		case 4: {
			final MapObject enemy = ene.type;
			final int finalmovex = enemy.originX;
			final int finalmovey = enemy.originY;

			// blink the four neighbouring tiles
			if (animFrame2 % 6 < 3) {
				for (int c = 0; c < 4; c++) {
					MapObject m = reserveNodes[c];

					if (m == null) {
						// Markers are copied from cursorPiece once and reused on later frames.
						m = reserveNodes[c] = cursorPiece.copy();
					}
					m.tick = (short) c;
					m.aniFrame = (byte) c;
					m.aniState = 0;
					m.tick = 0;

					final Object[] args = new Object[] { m, flags[1] };
					int where = 0;
					switch (c) {
					case 0:
						where = (finalmovex - 1) << 16 | (finalmovey);
						break;
					case 1:
						where = finalmovex << 16 | (finalmovey - 1);
						break;
					case 2:
						where = (finalmovex + 1) << 16 | (finalmovey);
						break;
					case 3:
						where = finalmovex << 16 | (finalmovey + 1);
						break;
					}
					eventQueue.addCommand(5, where, args);
				}
			} else {
				for (int c = 0; c < 4; c++)
					map.map.removeObject(reserveNodes[c], true);
			}

			// done, move enemy to tile
			if (animFrame2 == 12) {
				eventQueue.addCommand(3, 15, null);
				eventQueue.addCommand(2, finalmovex + 2
						<< 16 | finalmovey, ene);
				eventQueue.addCommand(26, 3,
						new Object[] { enemy, new Integer(0), new Integer(0),
								flags[0], flags[0] });
				eventQueue.addCommand(21, 0x950098, null);
			} else {
				// Setting this showBox bit keeps the step running on the next frame.
				showBox |= 0x04;
				animFrame2++;
			}
			break;
		}
		case 8:
			tmp = null;
			int w = 0;
			int h = 0;
			for (int c = 0; c < 4; c++) {
				map.map.removeObject(reserveNodes[c], true);
			}
			showItemStats(149, 153, null);
			break;

		case 16: {
			final MapObject enemy = ene.type;
			tmp = new Object[] { enemy, new Integer(0), new Integer(0),
					flags[0], flags[0] };
			eventQueue.addCommand(26, 3, tmp);

			final int enemx = enemy.originX + 2;
			final int enemyY = ene.type.originY;

			spawnPiece((short) 70, enemx, enemyY - 1, (byte)0, true);
			spawnPiece((short) 70, enemx, enemyY, (byte)0, true);
			spawnPiece((short) 70, enemx, enemyY + 1, (byte)0, true);
			cursorCoords[1] = 513;
			cursorCoords[1] = 516;

			activeUnit = ene;
			break;
		}

		case 32:
			setState(4);
			secState = returnState;
			tmp = null;
			eventQueue.addCommand(3, 30, null);
			eventQueue.addCommand(21, 0x95009A, null);
			break;

		case 64:
			clearMarks();
			// Bit 27 is cleared before the scripted moves and set again at the end of this step.
			showBox &= 0xF7FFFFFF;
			allowInput = false;
			// Each key is sent as a 0 then 2 pair to act as a press and a release. Input is
			// blocked meanwhile so player keys cannot interleave with the scripted ones.
			handleKey(0, 8, 53);
			handleKey(2, 8, 53);
			handleKey(0, 6, 56);
			handleKey(2, 6, 56);
			handleKey(0, 6, 56);
			handleKey(2, 6, 56);
			handleKey(0, 8, 53);
			handleKey(2, 8, 53);
			handleKey(0, 5, 57);
			handleKey(2, 5, 57);
			handleKey(0, 8, 53);
			handleKey(2, 8, 53);
			allowInput = true;

			map.map.addUpdateObject(ene.type);
			ene.type.setAnimation((byte) 0, (byte) 4, true);
			ene.enabled = false;
			ene.flags &= ~0x20;
			showBox |= 0x08000000;
			break;

		case 128:
			final MapObject cammo = ene.type;
			final int camx = cammo.originX;
			final int camy = cammo.originY;
			final Unit camu = getUnitAt(camx + 2, camy + 1);
			map.map.removeObject(camu.type, true);
			showItemStats(149, 155, null);
			break;

		case 256:
			showItemStats(149, 156, null);
			cursor2.active = true;
			break;

		case 512:
			allowInput = false;
			handleKey(0, 0, 54);
			handleKey(2, 0, 54);
			allowInput = true;
			// The text is placed three quarters down the screen. A height of 320 gives 320 * 3 >>
			// 2 = 240.
			showText(strings[157], 0xFFFFFF, -255,
					(screenHeight * 3 >> 2), 0x78);
			eventQueue.addCommand(3, 30, null);
			break;

		case 1024:
			allowInput = false;
			handleKey(0, 0, 52);
			handleKey(2, 0, 52);
			allowInput = true;
			showText(strings[158], 0xFFFFFF, -255,
					(screenHeight * 3 >> 2), 0x78);

			animFrame2 = 0;
			break;

		case 2048:
			showItemStats(149, 159, null);
			break;

		case 4096: {
			final TileMap tmap = map.map;

			// end of a phase: clear the tile mark and show the message
			if (animFrame2 >= 7 && (animFrame2 < 10 || animFrame2 >= 17)) {
				// The tile index is row-major, x + y * mapWidth. This must match how tileFlags is
				// laid out.
				map.map.tileFlags[targetTile.originX + targetTile.originY
						* mapWidth] &= ~0x20;
				showItemStats(149, animFrame2 <= 7 ? 160 : 161, null);
				if (animFrame2 == 7) {
					animFrame2 = 10;
					showBox |= 0x1000;
				}
				targetTile = null;
				break;
			}

			// start of a phase: find the tile object to animate
			if (animFrame2 == 0 || animFrame2 == 10) {
				// The first phase looks for object type 3 on tiles flagged 0x20000. The second
				// looks for type 9 on tiles flagged 0x800000.
				final int usedFlag = animFrame2 < 7 ? 0x20000 : 0x800000;
				final int num = animFrame2 < 7 ? 3 : 9;
				search: for (int c = 0; c < tmap.tileFlags.length; c++) {
					if ((tmap.tileFlags[c] & usedFlag) != 0) {
						for (int c2 = 0; c2 < tmap.tileCounts[c]; c2++) {
							if (map.map.mapObjects[c2][c].type == num) {
								targetTile = map.map.mapObjects[c2][c];
								// The found tile takes the images of the tile just before it in
								// the array, so the match must not be at index 0.
								tmap.tileImages[0][c] = tmap.tileImages[0][c - 1];
								tmap.tileImages[1][c] = tmap.tileImages[1][c - 1];
								break search;
							}
						}
					}
				}
				eventQueue.addCommand(3, 15, null);
				eventQueue.addCommand(26, 3,
						new Object[] { targetTile, new Integer(0),
								new Integer(0), flags[0], flags[1] });
				eventQueue.addCommand(6, 0, targetTile);
				eventQueue.addCommand(3, 15, null);
			}

			// alternate between showing and hiding the tile object
			if (animFrame2 % 2 == 0) {
				tmap.placeObject(targetTile, targetTile.originX,
						targetTile.originY);
			} else {
				tmap.removeObject(targetTile, true);
			}

			eventQueue.addCommand(3, 15, null);
			showBox |= 0x1000;
			animFrame2++;
			break;
		}

		case 8192:
			tmp = new Object[] { ene.type, new Integer(0), new Integer(0),
					flags[0], flags[1] };
			eventQueue.addCommand(26, 3, tmp);
			break;
		
		case 16384:
			showItemStats(149, 162, null);
			break;
			
		case 32768:
			final TileMap tmap2 = map.map;

			allowInput = false;
			tmap2.removeObject(cursor2, true);
			// The view is centred on pendingPos before the cursor is moved there, so the cursor
			// lands on screen.
			map.screenCenterToTile(pendingPos);
			tmap2.placeObject(cursor2, pendingPos[0], pendingPos[1]);
			cursorX = pendingPos[0];
			cursorY = pendingPos[1];
			handleKey(0, 0, 42);
			handleKey(2, 0, 42);
			allowInput = true;
			eventQueue.addCommand(3, 60, null);
			break;
			
		case 65536:
			showItemStats(149, 163, null);
			break;
			
		case 131072:
			allowInput = false;
			handleKey(0, 0, 35);
			handleKey(2, 0, 35);
			handleKey(0, 0, 35);
			handleKey(2, 0, 35);
			allowInput = true;
			eventQueue.addCommand(3, 60, null);
			break;
			
		case 262144:
			allowInput = false;
			handleKey(0, 0, 35);
			handleKey(2, 0, 35);
			allowInput = true;
			showItemStats(149, 164, null);
			ene.type.setAnimation((byte) 0, (byte) 0, true);
			break;
		}
	}
}
