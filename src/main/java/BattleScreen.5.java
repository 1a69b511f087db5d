import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Screen that runs a battle and its surrounding menus; handleKey dispatches on gameState2, and
 * within the battle state on secState.
 */
public final class BattleScreen implements Drawable {
	static final String[] ROMAN_SUFFIXES = { " I", " II", " III", " IV", "V" };
	static final Font smallFont = GameMidlet.smallFont;
	static final Font largeFont = GameMidlet.largeFont;
	static final Font defaultFont = Font.getFont(64, 0, 0);
	static final Boolean[] flags;
	static final AudioPlayer menuPanel;
	static final Font menuFont;
	static BattleScreen instance;
	static int mapWidth;
	static int mapHeight;
	static final short[] shortTable;
	static int screenWidth;
	static int screenHeight;
	static int offsetX;
	static int offsetY2;
	int gridStride;
	int cursor3;
	static final MapObject[] attackNodes;
	static final MapObject[] buildingTypes;
	int[][] propFrames;
	int[][] grid;
	int[][] flags2;
	int[][] propMasks;
	short[] blockTable = new short[178];
	int moveCount;
	MapObject[] pathNodes = new MapObject[4];
	int unitCount;
	MapObject[] heroSprites = new MapObject[8];
	int[][] heroFrames;
	int[][] heroHighlights;
	int[][] heroMasks;
	int[] pathKeys = new int[8];
	int pathLength;
	int enemyFirst;
	MapObject[] pathPool = new MapObject[6];
	int[][] tileFrames;
	int[][] routes;
	int tileLimit;
	int timer;
	int pulseFrame;
	MapObject aiController;
	final MapObject[] buttons = new MapObject[6];
	MapObject playerSprite;
	Display2 animator;
	private boolean active;
	private boolean initialized2;
	private int gameState2 = 0;
	int gameState = -1;
	int secState = 0;
	private int returnState;
	private int prevGeneralState;
	private Conversation settings = GameMidlet.conversation;
	byte mission = 1;
	short levelNumber = 1;
	short rewardPoints;
	short pendingRewards;
	private int bonusTotal;
	int funds;
	int bonusScore;
	private int upgradeCost;
	boolean hasSelection;
	int pendingState;
	Unit selectedUnit;
	Unit hoverUnit;
	boolean inCombat;
	GameMidlet midlet = GameMidlet.instance;
	String[] strings;
	private String[] labels;
	private Image banner;
	private int menuChoice;
	byte cursorMode;
	private boolean dirty;
	boolean initialized;
	IsoEngine map;
	Commander eventQueue;
	Commander enemyUnits;
	Commander aiArmy;
	Hashtable pieceTemplates = new Hashtable();
	MapObject cursorCell;
	Cursor cursor2;
	int cursorX;
	int cursorY;
	static final short[] pendingPos;
	boolean running;
	int pendingKey;
	int cameraX;
	int cameraY;
	int bufferIndex;
	int originY;
	Unit activeUnit;
	int[] pathResult;
	byte saveSlot;
	int tipFlags = Integer.MAX_VALUE;
	private int labelIndex;
	private int offsetY;
	final OptionList menuMain = midlet.menuMain;
	final OptionList itemList = midlet.itemList;
	final OptionList infoPanel = midlet.infoPanel;
	final OptionList menuConfirm = new OptionList();
	final OptionList briefingMenu = midlet.briefingMenu;
	final OptionList confirmMenu = new OptionList();
	private int defeated;
	int startX;
	int startY;
	int moveDirection = -1;
	int aliveIndex;
	Unit[] units = new Unit[6];
	byte[][] unitEffects = new byte[6][9];
	short[] unitAtk = new short[6];
	final short[][] abilityIds = new short[6][8];
	final byte[] skillCountA = new byte[6];
	final short[][] attackItemSlots = new short[6][8];
	final byte[] attackItemCounts = new byte[6];
	final short[][] equipmentSlots = new short[6][4];
	final short[] inventoryItems = new short[128];
	int firstItemIndex;
	int firstItemSlot;
	final short[] cursorCoords = new short[6];
	private boolean extraDialog;
	private boolean cacheFlag;
	boolean skipInput;
	private boolean autoScroll;
	private int holdTicks;
	int resultDelay;
	private boolean confirmMode;
	boolean loaded;
	private int panelWidth;
	int listIndex;
	private int menuItemColor;
	int savedState;
	int savedSecState;
	int savedTimer;
	byte[] extraData;
	boolean tutorialLock;
	boolean ending;
	boolean menuOpen;

	/**
	 * Routes one key event by screen state. eventType 0 is handled as a press and 2 as a release.
	 * Within secState 0, the keys 42 and 35 mark range, 48 picks a unit and 49/51/55/57 scroll;
	 * -49587, -49588 and 8 act as select and back. Any mode that ends in a break falls through to
	 * animator.setMode(2) at the bottom.
	 */
	public final void handleKey(int eventType, int key, int gameKey) {
		// Kept in a local so the battle handlers read the current map once; tileMap stays null
		// when no map is loaded.
		IsoEngine map = this.map;
		TileMap tileMap = null;
		if (map != null) {
			tileMap = map.tileMap;
		}
		switch (gameState2) {
		case 2:
			// The && binds tighter than ||, so key 8 only counts on release, while -49587, -49588
			// and gameKey 53 close the screen on any event type.
			if (eventType == 2 && key == 8 || key == -49587 || key == -49588 || gameKey == 53) {
				gameState = 3;
				// With a nonzero memProfile the banner image is dropped here to free memory.
				if (GameMidlet.memProfile > 0) {
					banner = null;
				}
				active = false;
				return;
			}
			return;
		case 3:
			// A cursorMode of -1 means the briefing popup owns input. Any key other than up/down
			// (gameKey 50/56, key 1/6) dismisses it by setting -2.
			if (cursorMode == -1) {
				briefingMenu.handleKey(eventType, key, gameKey);
				if (gameKey != 50 && gameKey != 56 && key != 1 && key != 6) {
					cursorMode = -2;
					return;
				}
				return;
			}
			if (eventType == 2) {
				// Only a finished conversation advances to state 5; otherwise the key is passed on
				// to page the text.
				if (settings.isFinished()) {
					settings.reset(true);
					animator.setPaused(false);
					gameState = 5;
					active = false;
					initialized2 = false;
					menuChoice = 0;
					secState = 1;
					confirmMode = false;
					return;
				}
				settings.onKey(key, gameKey);
				return;
			}
			return;
		case 6:
			if (eventType == 0) {
				// Presses are ignored while a command queue is busy, the map or cursor is still
				// scrolling, or the enemy has won (defeated 2). The exception is -49587, which
				// always passes through. In mission 1, queued commands also block input unless a
				// tutorial tip bit in the low 19 bits is still set and the tutorial lock is off.
				if (key != -49587 && (defeated == 2 && secState != 17 || eventQueue.commandCount > 0 && (mission != 1 || (tipFlags & 0x7ffff) == 0 || tutorialLock)
						|| eventQueue.waiting || enemyUnits.waiting || aiArmy.waiting || map.scrollSteps > 0 || cursor2.pathSteps > 0)) {
					if (secState == 17) {
						secState = 0;
					}
					// A press during combat playback skips it: the queue is dropped and the view
					// jumps back to the acting unit.
					if (inCombat) {
						if (activeUnit == null) {
							inCombat = false;
							return;
						}
						eventQueue.commandCount = 0;
						eventQueue.waiting = false;
						map.scrollSteps = 0;
						map.centerOnTile((int) activeUnit.sprite.tileX, (int) activeUnit.sprite.tileY);
						inCombat = false;
					}
					return;
				}
				// gameKey 53 is folded into key 8 so both paths share the select handling below.
				if (gameKey == 53) {
					key = 8;
				}
				if (cursorMode == -1) {
					briefingMenu.handleKey(eventType, key, gameKey);
					if (gameKey != 50 && gameKey != 56 && key != 1 && key != 6) {
						cursorMode = -2;
					}
					return;
				}
				// The first press after initialization only dismisses the intro and resets the
				// frame delay to 33 ms.
				if (initialized && secState != 1) {
					initialized = false;
					secState = 0;
					animator.setDelay(33);
					return;
				}
				// During a locked tutorial step in mission 1, every other key is swallowed.
				if (mission == 1 && (tipFlags & 0x7ffff) != 0 && tutorialLock) {
					return;
				}
				switch (secState) {
				case 0: {
					// Keys 42 and 35 toggle the range overlay for the unit under the cursor;
					// -49588 only clears it.
					if (gameKey != 42 && gameKey != 35 && key != -49588) {
						break;
					}
					clearMarks();
					clearHighlights();
					if (key == -49588) {
						return;
					}
					Unit unit;
					// Pressing again on the same unit clears the overlay instead of redrawing it.
					if ((unit = getUnitAt(this.cursorX, this.cursorY)) != null && hoverUnit != unit) {
						if (unit != null) {
							hoverUnit = unit;
							// Bits 0x18000000 of the sprite flags carry the side and are reused to
							// colour the marks.
							int markFlags = unit.sprite.flags & 0x18000000;
							String message;
							if (gameKey == 42) {
								// A unit with moveMax 0 cannot move, so only its attack reach
								// around its own tile is shown.
								if (unit.moveMax == 0) {
									markReachable(unit, unit.sprite.tileX, unit.sprite.tileY, true, markFlags);
									return;
								}
								int tileCount = Commander.tileFlags.length;
								eventQueue.computeReachable(unit, 0, 1);
								// computeReachable leaves bit 0x4000 set in Commander.tileFlags
								// for each reachable tile. The index is split back into x and y by
								// mapWidth; for example, tile 37 on a 10-wide map is (7, 3).
								for (int tile = 0; tile < tileCount; tile++) {
									if ((Commander.tileFlags[tile] & 0x4000) != 0) {
										markTile(tile % mapWidth, tile / mapWidth, true, markFlags);
									}
								}
								message = strings[175];
							} else {
								markReachable(unit, this.cursorX, this.cursorY, true, markFlags);
								activeUnit = null;
								message = strings[176];
							}
							menuPanel.play(3, 1);
							// Status text is drawn at three quarters of the screen height, e.g. at
							// 240 on a 320-high screen.
							showText(message, 16777215, -255, screenHeight * 3 >> 2, 40);
						}
						return;
					}
					hoverUnit = null;
					return;
				}
				// The action menu also shows a popup, which takes input first before falling
				// through to the shared menu code.
				case 4:
					if (cursorMode == -1) {
						briefingMenu.handleKey(eventType, key, gameKey);
						if (gameKey != 50 && gameKey != 56 && key != 1 && key != 6) {
							cursorMode = -2;
							return;
						}
						return;
					}
					// falls through
				case 3:
				case 8:
				case 9:
				case 12:
				case 15: {
					// Moving the highlight re-enables the help cursor (cursorMode 0) for the new
					// entry.
					byte prevSelected = menuMain.selected;
					int choice = menuMain.handleKey(eventType, key, gameKey);
					if (prevSelected != menuMain.selected) {
						cursorMode = 0;
					}
					int closing = 0;
					// -2 means the menu was cancelled.
					if (choice == -2) {
						closing = 1;
						menuPanel.play(2, 1);
					}
					if (secState == 3) {
						if (key == 8 || key == -49587) {
							menuPanel.play(1, 1);
						}
						switch (choice) {
						case 1:
							secState = 0;
							clearPendingMoves();
							break;
						case 2:
							endPlayerTurn(true);
							break;
						case 3: {
							// mission briefing with objectives
							secState = 13;
							// The briefing text goes into a fixed 32-line buffer. If the wrapped
							// title, description and objective texts together exceed 32 lines, the
							// fill overflows.
							String[] lines = new String[32];
							int[] lineColors = new int[32];
							int lineCount = 0;
							String[] titleLines = Conversation.wrapText(new StringBuffer().append(GameMidlet.getChapterTitle(mission))
									.append(strings[(mission - 1 << 1) + 263]).toString(), menuFont, panelWidth);
							for (int line = 0; line < titleLines.length; line++) {
								lines[lineCount] = titleLines[line];
								lineColors[lineCount++] = 16711422;
							}
							String[] descriptionLines = Conversation.wrapText(strings[(mission - 1 << 1) + 264], menuFont, panelWidth);
							for (int line = 0; line < descriptionLines.length; line++) {
								lines[lineCount] = descriptionLines[line];
								lineColors[lineCount++] = 16711422;
							}
							lines[lineCount++] = "";
							lines[lineCount] = strings[252];
							lineColors[lineCount++] = 16777087;
							int objectives;
							// The high bits of missionFlags select which objective lines to show.
							// The low byte, and for 0x1000000 also the second byte, is the
							// parameter each line reads.
							if (((objectives = map.tileMap.missionFlags) & 0x40000000) == 1073741824) {
								String[] wrapped = Conversation.wrapText(strings[253], menuFont, panelWidth);
								for (int line = 0; line < wrapped.length; line++) {
									lines[lineCount] = wrapped[line];
									lineColors[lineCount++] = 16711422;
								}
							}
							if ((objectives & 0x20000000) == 536870912) {
								String[] wrapped = Conversation.wrapText(strings[254], menuFont, panelWidth);
								for (int line = 0; line < wrapped.length; line++) {
									lines[lineCount] = wrapped[line];
									lineColors[lineCount++] = 16711422;
								}
							}
							if ((objectives & 0x10000000) == 268435456) {
								// This objective's low byte is a template key in pieceTemplates,
								// which must hold an entry for it; otherwise .name fails on null.
								String[] wrapped = Conversation.wrapText(replaceSubstring(strings[255], "%s",
										((Unit) pieceTemplates.get(new Short((short) (objectives & 0xff)))).name), menuFont, panelWidth);
								for (int line = 0; line < wrapped.length; line++) {
									lines[lineCount] = wrapped[line];
									lineColors[lineCount++] = 16711422;
								}
							}
							if ((objectives & 0x8000000) == 134217728) {
								String[] wrapped = Conversation.wrapText(replaceSubstring(strings[256], "%s",
										((Unit) pieceTemplates.get(new Short((short) (objectives & 0xff)))).name), menuFont, panelWidth);
								for (int line = 0; line < wrapped.length; line++) {
									lines[lineCount] = wrapped[line];
									lineColors[lineCount++] = 16711422;
								}
							}
							if ((objectives & 0x4000000) == 67108864) {
								String[] wrapped = Conversation.wrapText(replaceSubstring(strings[257], "%d", Integer.toString(objectives & 0xff)), menuFont,
										panelWidth);
								for (int line = 0; line < wrapped.length; line++) {
									lines[lineCount] = wrapped[line];
									lineColors[lineCount++] = 16711422;
								}
							}
							if ((objectives & 0x2000000) == 33554432) {
								// If no AI unit has this id, unitName stays null and is passed on
								// to replaceSubstring as is.
								String unitName = null;
								int unitId = objectives & 0xff;
								for (int idx = 0; idx < aiArmy.unitCount; idx++) {
									if (aiArmy.units[idx].sprite.unitId == unitId) {
										unitName = aiArmy.units[idx].name;
										break;
									}
								}
								String[] wrapped = Conversation.wrapText(replaceSubstring(strings[258], "%s", unitName), menuFont, panelWidth);
								for (int line = 0; line < wrapped.length; line++) {
									lines[lineCount] = wrapped[line];
									lineColors[lineCount++] = 16711422;
								}
							}
							lines[lineCount] = strings[259];
							lineColors[lineCount++] = 8388479;
							String[] failLines = Conversation.wrapText(strings[260], menuFont, panelWidth);
							for (int line = 0; line < failLines.length; line++) {
								lines[lineCount] = failLines[line];
								lineColors[lineCount++] = 16711422;
							}
							if ((objectives & 0x1000000) == 16777216) {
								String withCount = replaceSubstring(strings[262], "%d", Integer.toString(objectives & 0xff));
								String unitName = null;
								int unitId = (objectives & 0xff00) >> 8;
								for (int idx = 0; idx < aiArmy.unitCount; idx++) {
									if (aiArmy.units[idx].sprite.unitId == unitId) {
										unitName = aiArmy.units[idx].name;
										break;
									}
								}
								String[] wrapped = Conversation.wrapText(replaceSubstring(withCount, "%s", unitName), menuFont, panelWidth);
								for (int line = 0; line < wrapped.length; line++) {
									lines[lineCount] = wrapped[line];
									lineColors[lineCount++] = 16711422;
								}
							}
							// Here the low byte indexes enemyUnits.units directly, so it has to be
							// below the size of that array.
							if ((objectives & 0x800000) == 8388608) {
								String[] wrapped = Conversation.wrapText(replaceSubstring(strings[261], "%s", enemyUnits.units[objectives & 0xff].name), menuFont,
										panelWidth);
								for (int line = 0; line < wrapped.length; line++) {
									lines[lineCount] = wrapped[line];
									lineColors[lineCount++] = 16711422;
								}
							}
							String[] entries;
							// The list holds the lines plus 6 rows: header, spacer, level, AI unit
							// count and two spare.
							int[] entryColors = new int[(entries = new String[lineCount + 6]).length];
							int[] entryFlags = new int[entries.length];
							entries[0] = strings[42];
							entryColors[0] = 16777215;
							entryFlags[0] = 1;
							int row;
							for (row = 1; row <= lineCount; row++) {
								entries[row] = lines[row - 1];
								entryColors[row] = lineColors[row - 1];
								entryFlags[row] = 1;
							}
							entries[row++] = "";
							entries[row] = strings[165] + levelNumber;
							entryColors[row] = 16731983;
							entryFlags[row++] = 1;
							entries[row] = strings[170] + aiArmy.unitCount;
							entryColors[row] = 16731983;
							entryFlags[row] = 1;
							itemList.setup(menuFont, 6, 1, null, null, entries, entryFlags, entryColors, -1, 16744319, -1, -1, -255,
									-255, 0);
							break;
						}
						case 4: {
							secState = 14;
							String[] wrapped;
							String[] entries;
							// The confirm list holds the wrapped text plus header, two answers and
							// two spare rows. The default selection, length - 3, is the second
							// answer.
							int[] entryColors = new int[(entries = new String[(wrapped = Conversation.wrapText(strings[44], largeFont, panelWidth)).length
									+ 5]).length];
							int[] entryFlags = new int[entries.length];
							entries[0] = strings[171];
							entryColors[0] = 16777215;
							entryFlags[0] = 1;
							int row;
							for (row = 1; row <= wrapped.length; row++) {
								entries[row] = wrapped[row - 1];
								entryColors[row] = 16744319;
								entryFlags[row] = 1;
							}
							entries[row] = strings[2];
							entryColors[row] = 16777215;
							// 1073741825 is 0x40000001: bit 30 combined with the value 1 also used
							// by the plain rows.
							entryFlags[row++] = 1073741825;
							entries[row] = strings[3];
							entryColors[row] = 16777215;
							entryFlags[row] = 1073741825;
							itemList.setup(menuFont, 6, 1, null, null, entries, entryFlags, entryColors, entries.length - 3, 16744319, -1,
									-1, -255, -255, 0);
							break;
						}
						case 5:
							enterSystemMenu();
							break;
						case 6:
							closing = 1;
							break;
						default:
							break;
						}
					} else if (secState == 4) {
						// Options here are 1-based. choice 0 or -2 reaches no case, so a cancel
						// only plays the sound.
						switch (choice - 1) {
						case 0:
							// The 134217728 mode flag (0x8000000) is passed to enterMoveState.
							enterMoveState(activeUnit.sprite.tileX, activeUnit.sprite.tileY, -1, -1, 134217728);
							break;
						case 1:
							enterAttackState();
							break;
						case 2:
							openActionMenu();
							break;
						case 3:
							enterWaitMenu();
							break;
						case 4:
							enterStatusMenu();
							break;
						case 5:
							activeUnit = null;
							autoScroll = false;
							tileMap.removeObject(cursorCell, true);
							secState = 0;
							animator.setDelay(33);
							break;
						default:
							break;
						}
						menuPanel.play(1, 1);
					} else if (secState == 12) {
						// The acting unit's tile is saved as the camera anchor before any option
						// runs.
						this.cameraX = activeUnit.sprite.tileX;
						this.cameraY = activeUnit.sprite.tileY;
						switch (choice - 1) {
						case 0:
							enterAttackState();
							break;
						case 1:
							openActionMenu();
							break;
						case 2:
							enterWaitMenu();
							break;
						case 3: {
							// Taking the unit out of the update list before marking it acted keeps
							// its idle animation from playing on.
							tileMap.removeUpdateObject(activeUnit.sprite);
							activeUnit.acted = true;
							endPlayerTurn(false);
							activeUnit = null;
							checkWinLoss();
							autoScroll = false;
							secState = 0;
							tileMap.removeObject(cursorCell, true);
							animator.setDelay(33);
							// After a unit waits, the cursor hops on to the next unit (gameKey 54
							// means forward).
							findNextUnit(54, false);
							break;
						}
						case 4:
							enterStatusMenu();
							break;
						case 5:
							closing = 1;
							break;
						default:
							break;
						}
						menuPanel.play(1, 1);
					} else if (secState == 15) {
						secState = 0;
						if (running) {
							enemyUnits.enemySetup = 1;
							Commander.aiCurrentUnit = enemyUnits.units[0];
							eventQueue.addCommand(20, 42731265, strings[297]);
							eventQueue.addCommand(3, 30, null);
							map.tileMap.placeObject(cursorCell, (short) this.cursorX, (short) this.cursorY);
						}
					} else if (secState == 9) {
						// The last three rows of every list are the trailing entries, so length -
						// 3 is the back row; rows from 1 are items.
						if (choice == menuMain.items.length - 3) {
							closing = 1;
						} else if (choice > 0) {
							enterItemSlot(choice - 1);
						}
					} else if (secState == 8) {
						if (choice == menuMain.items.length - 3) {
							closing = 1;
						} else if (choice > 0) {
							// choice 1 is the plain attack (-1). Higher rows hold skill codes; >>>
							// 7 strips the 7-bit use count.
							moveUnitTo(choice == 1 ? -1 : attackItemSlots[activeUnit.nameId][choice - 2] >>> 7, activeUnit, this.cursorX, this.cursorY);
						}
					} else {
						secState = 3;
						menuPanel.play(1, 1);
					}
					if (closing != 0) {
						menuPanel.play(2, 1);
						// States 3 and 4 simply close to free cursor mode below; the others each
						// return to their own state.
						if (secState != 4 && secState != 3) {
							if (secState == 12) {
								// Cancelling after a move walks the unit back. pathResult minus
								// its last entry is replayed in reverse, and the start tile is
								// appended as the final step.
								if (this.cursorX != startX || this.cursorY != startY) {
									// walk the unit back along its path to the start tile
									tileMap.removeObject(cursorCell, true);
									int[] steps = new int[pathResult.length];
									int stepCount = 0;
									for (int idx = pathResult.length - 2; idx >= 0; idx--) {
										steps[stepCount++] = pathResult[idx];
									}
									steps[steps.length - 1] = startX << 16 | startY;
									int stepX = 0;
									int stepY = 0;
									int fromX = this.cursorX;
									int fromY = this.cursorY;
									for (int idx = 0; idx < steps.length; idx++) {
										enemyUnits.addCommand(2, steps[idx], activeUnit);
										stepX = steps[idx] >> 16;
										stepY = steps[idx] & 0xffff;
										// The delay is three ticks per tile of |dx + dy|. A purely
										// straight step of 4 tiles waits 12 ticks.
										int delta = stepX - fromX + stepY - fromY;
										int distance = delta > 0 ? delta : -delta;
										int delay = distance * 3;
										// The packed position is x << 24 | y << 16 | delay. This
										// needs x and y below 256 and the delay below 65536.
										eventQueue.addCommand(1, stepX << 24 | stepY << 16 | delay, null);
										eventQueue.addCommand(2, stepX << 24 | stepY << 16 | delay, cursor2);
										fromX = stepX;
										fromY = stepY;
									}
									tileMap.placeObject(cursorCell, (short) stepX, (short) stepY);
								}
								clearHighlights();
								enterMoveState(startX, startY, this.cursorX, this.cursorY, 134217728);
								return;
							}
							if (secState == 9) {
								// Bits 8–15 of the first menu row store the state to return to.
								returnState = (menuMain.flags[0] & 0xff00) >> 8;
								if (returnState == 4) {
									enterSelectState(false);
									menuMain.selected = 4;
									return;
								}
								if (returnState == 12) {
									finishMove();
									return;
								}
								return;
							}
							if (secState == 8) {
								// If the unit has already moved, cancelling must return to the
								// post-move menu (12), not the start-of-turn one.
								if (startX != this.cursorX || startY != this.cursorY) {
									prevGeneralState = 12;
								}
								returnState = (menuMain.flags[0] & 0xff00) >> 8;
								secState = 7;
								autoScroll = false;
								animator.setDelay(33);
								return;
							}
							if (secState == 19) {
								secState = returnState;
								if (secState == 0) {
									autoScroll = false;
									animator.setDelay(33);
									return;
								}
							}
							return;
						}
						if (secState == 4) {
							activeUnit = null;
							tileMap.removeObject(cursorCell, true);
						}
						autoScroll = false;
						secState = 0;
						animator.setDelay(33);
						return;
					}
					return;
				}
				case 5:
				case 7:
					break;
				case 10:
					// In the item-target state, input waits until the event queue is idle, and
					// releases are ignored.
					if (!eventQueue.waiting) {
						if (eventType == 2) {
							return;
						}
						// Direction keys are mapped onto the numeric-pad gameKeys 50/52/54/56 and
						// select onto 53.
						switch (key) {
						case -49587:
						case 8:
							gameKey = 53;
							break;
						case 1:
							gameKey = 50;
							break;
						case 2:
							gameKey = 52;
							break;
						case 5:
							gameKey = 54;
							break;
						case 6:
							gameKey = 56;
							break;
						default:
							break;
						}
						if (gameKey != 52 && gameKey != 54 && gameKey != 50 && gameKey != 56) {
							if (gameKey == 53) {
								Unit target = getUnitAt(cursor2.tileX, cursor2.tileY);
								// The upper 16 bits of the first row hold the item code: its type
								// is in code >> 2 and its grade in the low 2 bits.
								int itemCode = itemList.flags[0] >>> 16;
								int amount = 0;
								int messageId = -1;
								switch (itemCode >> 2) {
								case 48: {
									// Type 48 heals by hpMax * 50 or * 80. Since that always meets
									// or passes hpMax once hpMax ≥ 1, the clamp below makes it a
									// full heal. Grades 2 and 3 add nothing.
									short oldHp = target.hp;
									int grade;
									if ((grade = itemCode & 3) == 0) {
										target.hp += target.hpMax * 50;
									} else if (grade == 1) {
										target.hp += target.hpMax * 80;
									}
									if (target.hp > target.hpMax) {
										target.hp = target.hpMax;
									}
									// The amount reported is the actual gain after clamping; for
									// example, 40 of 100 HP becomes 100 and shows 60.
									amount = target.hp - oldHp;
									messageId = 147;
									break;
								}
								case 51:
									amount = target.mpMax - target.mp;
									target.mp = target.mpMax;
									messageId = 148;
									break;
								default:
									break;
								}
								if (messageId >= 0) {
									showText(replaceSubstring(strings[messageId], "%d", Integer.toString(amount)), 16777215, -255, screenHeight * 3 >> 2, 120);
									MapObject sprite = this.playerSprite;
									this.playerSprite.aniState = 0;
									sprite.tick = 0;
									map.tileMap.placeObject(this.playerSprite, (short) this.cursorX, (short) this.cursorY);
								} else {
									cacheFlag = false;
								}
								// The target markers placed for this choice are taken off the map
								// before the item is used.
								for (int idx = 0; idx < moveCount; idx++) {
									tileMap.removeObject(buildingTypes[idx], true);
								}
								moveCount = 0;
								map.centerOnTile((int) activeUnit.sprite.tileX, (int) activeUnit.sprite.tileY);
								tileMap.removeObject(cursor2, true);
								this.cursorX = activeUnit.sprite.tileX;
								this.cursorY = activeUnit.sprite.tileY;
								tileMap.placeObject(cursor2, (short) this.cursorX, (short) this.cursorY);
								useItem(activeUnit, itemList.flags[0] & 0xff);
								returnState = (itemList.flags[1] & 0xff00) >> 8;
								if (returnState == 12) {
									finishMove();
								} else {
									enterSelectState(true);
								}
								menuPanel.play(18, 1);
								return;
							}
							if (key == -49588) {
								secState = (itemList.flags[0] & 0xff00) >> 8;
								for (int idx = 0; idx < moveCount; idx++) {
									tileMap.removeObject(buildingTypes[idx], true);
								}
								moveCount = 0;
								return;
							}
							return;
						}
						int targetX = cursor2.tileX;
						int targetY = cursor2.tileY;
						int moved = 0;
						// The cursor may only step to a tile next to the unit: it moves away from
						// the unit's row or column only when it currently sits on or behind the
						// unit.
						if (cursor2.tileY == activeUnit.sprite.tileY) {
							if (gameKey == 52 && cursor2.tileX >= activeUnit.sprite.tileX) {
								targetX--;
								moved = 1;
							} else if (gameKey == 54 && cursor2.tileX <= activeUnit.sprite.tileX) {
								targetX++;
								moved = 1;
							}
						}
						if (cursor2.tileX == activeUnit.sprite.tileX) {
							if (gameKey == 50 && cursor2.tileY >= activeUnit.sprite.tileY) {
								targetY--;
								moved = 1;
							} else if (gameKey == 56 && cursor2.tileY <= activeUnit.sprite.tileY) {
								targetY++;
								moved = 1;
							}
						}
						if (moved != 0) {
							Unit unit;
							// Only units with status bit 0x40000000 are valid targets; any other
							// step is refused with a message.
							if ((unit = getUnitAt(targetX, targetY)) != null && (unit.status & 0x40000000) != 0) {
								eventQueue.queueMove(targetX, targetY, 3, true, true);
							} else {
								moved = 0;
							}
						}
						if (moved == 0) {
							showText(strings[63], 16777215, -255, -255, 20);
						}
						return;
					}
					return;
				case 11: {
					int choice = itemList.handleKey(eventType, key, gameKey);
					if (gameKey == 53 || key == 8 || key == -49587) {
						// length - 3 is the back row; any other row picks the n-th fallen ally.
						if (choice != itemList.items.length - 3) {
							MapObject sprite = this.playerSprite;
							this.playerSprite.aniState = 0;
							sprite.tick = 0;
							map.tileMap.placeObject(this.playerSprite, (short) this.cursorX, (short) this.cursorY);
							int wanted = choice - 1;
							int found = 0;
							for (int slot = 0; slot < 6; slot++) {
								Unit fallen;
								// A fallen ally has status bits 0x10000000 and 0x04000000 both
								// set. The loop counts them until it reaches the chosen row.
								if (((fallen = enemyUnits.units[slot]).status & 0x14000000) == 335544320) {
									if (found == wanted) {
										// Clearing 0x10000000 revives the unit with a quarter of
										// its HP, rounded down, e.g. 37 of 150. It cannot act
										// again this turn.
										fallen.status &= 0xefffffff;
										fallen.hp = (short) (fallen.hpMax >> 2);
										fallen.acted = true;
										// Bits 16–23 of the row flags give the side of the caster
										// to place the revived unit on: 1 is left, 2 right, 4 up,
										// anything else down.
										int direction = (itemList.flags[0] & 0xff0000) >> 16;
										int reviveX = this.cameraX;
										int reviveY = this.cameraY;
										if (direction == 1) {
											reviveX--;
										} else if (direction == 2) {
											reviveX++;
										} else if (direction == 4) {
											reviveY--;
										} else {
											reviveY++;
										}
										for (int idx = 0; idx < skillCountA[activeUnit.nameId]; idx++) {
											// The matching ability (code >>> 9 == 52) is consumed
											// once, spending one use.
											if (abilityIds[activeUnit.nameId][idx] >>> 9 == 52) {
												useItem(activeUnit, idx);
												break;
											}
										}
										tileMap.removeObject(cursorCell, true);
										eventQueue.queueMove(reviveX, reviveY, 3, true, true);
										eventQueue.addCommand(15, 0, null);
										eventQueue.addCommand(3, 3, null);
										int position = reviveX << 16 | reviveY;
										eventQueue.addCommand(7, position, null);
										Object[] args;
										(args = new Object[3])[0] = fallen.sprite;
										args[1] = flags[0];
										eventQueue.addCommand(5, position, args);
										eventQueue.addCommand(3, 7, null);
										eventQueue.addCommand(14, 0, null);
										autoScroll = false;
										animator.setDelay(33);
										pendingState = (itemList.flags[0] & 0xff00) >> 8;
										selectedUnit = activeUnit;
										hasSelection = true;
										menuPanel.play(20, 1);
										secState = 0;
										activeUnit = null;
										return;
									}
									found++;
								}
							}
							// The list was built from the same status scan, so reaching here means
							// the list and the units are out of sync.
							throw new IllegalStateException("Unit to revive not found!");
						}
						secState = 9;
					}
					if (key == -49588) {
						secState = 9;
						return;
					}
					return;
				}
				case 13:
					if (key != -49587 && key != -49588 && key != 8) {
						itemList.handleKey(eventType, key, gameKey);
						return;
					}
					// Once a battle has loaded, closing the briefing starts play on the first
					// ready unit instead of going back to the general menu.
					if (loaded) {
						secState = 0;
						animator.setDelay(33);
						findNextUnit(54, true);
						return;
					}
					secState = 3;
					return;
				case 14: {
					itemList.handleKey(eventType, key, gameKey);
					if (key != -49587 && key != 8) {
						if (key == -49588) {
							secState = 3;
							return;
						}
						return;
					}
					int itemCount = itemList.items.length;
					// The confirm row at length - 4 restarts from the saved snapshot. rewardPoints
					// and bonusScore are cleared first so they are not counted twice.
					if (itemList.selected == itemCount - 4) {
						try {
							rewardPoints = 0;
							bonusScore = 0;
							restartBattle();
							readState(new DataInputStream(new ByteArrayInputStream(extraData)));
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else if (itemList.selected == itemCount - 3) {
						secState = 3;
					}
					// Stops the release of this same key from also acting in the next state.
					skipInput = true;
					return;
				}
				case 16: {
					if (gameKey == 53) {
						key = 8;
					}
					switch (key) {
					case -49588:
						secState = returnState;
						// Cancelling aim restores the camera to where it was centred before
						// aiming. A cameraX of -1 means it had not been set.
						map.getCenter(pendingPos);
						if (this.cameraX == -1) {
							this.cameraX = activeUnit.sprite.tileX;
							this.cameraY = activeUnit.sprite.tileY;
						}
						if (this.cameraX != pendingPos[0] || this.cameraY != pendingPos[1]) {
							map.centerOnTile(this.cameraX, this.cameraY);
						}
						moveDirection = -1;
						clearMarks();
						return;
					case -49587:
					case 8: {
						// A press during the scroll to the target skips the scroll and drops the
						// queued camera commands, without firing.
						if (map.scrollSteps > 0) {
							map.scrollSteps = 0;
							map.scrollStep = 0;
							map.centerOnTile(this.cursorX, this.cursorY);
							this.cursorX = activeUnit.sprite.tileX;
							this.cursorY = activeUnit.sprite.tileY;
							eventQueue.commandCount = 0;
							eventQueue.waiting = false;
							break;
						}
						// cursorCoords per unit packs the chosen skill: type in bits 9 and up,
						// level in bits 7–8, remaining uses in bits 0–6. Levels 2 and 3 count as
						// boosted.
						int boosted = (cursorCoords[activeUnit.nameId] >> 7 & 3) >= 2 ? 1 : 0;
						inCombat = false;
						int targetCount;
						if ((targetCount = moveCount + pathLength) == 0) {
							break;
						}
						short skill;
						// One use is spent. When the count reaches 0 the whole slot is cleared, so
						// for example 0x0481 becomes 0.
						short remaining = (short) ((skill = cursorCoords[activeUnit.nameId]) & 0x7f00 | (skill & 0x7f) - 1);
						cursorCoords[activeUnit.nameId] = (remaining & 0x7f) == 0 ? (short) 0 : remaining;
						short skillType = (short) (cursorCoords[activeUnit.nameId] >> 9);
						int baseDelay = 0;
						if (skillType == 2) {
							int limit = this.tileLimit;
							autoScroll = false;
							// Skill type 2 holds the field for tileLimit frames and delays all
							// effects by that many ticks.
							timer = map.frameCount + this.tileLimit;
							enemyUnits.addCommand(12, limit * 33, null);
							baseDelay = -limit;
							// pathPool grows to at least targetCount + 1 entries so that
							// addPathNode has room for every hit tile.
							if (pathPool.length <= targetCount) {
								MapObject[] grown = new MapObject[targetCount + 1];
								System.arraycopy(pathPool, 0, grown, 0, pathPool.length);
								pathPool = grown;
							}
							pulseFrame = 0;
							menuPanel.play(19, 1);
						} else {
							menuPanel.play(21, 1);
						}
						activeUnit.sprite.setAnimation((byte) 2, (byte) 4, false);
						postUnitEvent(activeUnit, 1);
						for (int idx = 0; idx < moveCount; idx++) {
							int tileX = blockTable[idx] >> 8;
							int tileY = blockTable[idx] & 0xff;
							int offX;
							int offY;
							// The effect delay grows with Manhattan distance from the caster minus
							// 1, at 3 ticks per tile: a tile 3 away starts 6 ticks later.
							int distance = ((offX = tileX - this.cameraX) > 0 ? offX : -offX)
									+ (((offY = tileY - this.cameraY) > 0 ? offY : -offY) - 1);
							tileMap.removeObject(buildingTypes[idx], true);
							MapObject effect;
							(effect = obtainEffect()).tick = (short) (-distance * 3 + baseDelay);
							tileMap.placeObject(effect, (short) tileX, (short) tileY);
							if (skillType == 2) {
								addPathNode(tileX, tileY, activeUnit.sprite.facing);
							}
						}
						Vector hitObjects = new Vector();
						Vector hitDelays = new Vector();
						int damage = 0;
						int damagePercent = 100;
						for (int idx = 0; idx < pathLength; idx++) {
							// pathKeys packs x << 24 | y << 16 | tile index; the low 16 bits index
							// tileMap directly.
							int tileX = pathKeys[idx] >> 24;
							int tileY = (pathKeys[idx] & 0xff0000) >> 16;
							int offX;
							int offY;
							int distance = ((offX = tileX - this.cameraX) > 0 ? offX : -offX)
									+ (((offY = tileY - this.cameraY) > 0 ? offY : -offY) - 1);
							tileMap.removeObject(heroSprites[idx], true);
							MapObject effect;
							(effect = obtainEffect()).tick = (short) (-distance * 3 + baseDelay);
							tileMap.placeObject(effect, (short) tileX, (short) tileY);
							Unit target;
							if ((target = getUnitAt(tileX, tileY)) == null) {
								int tileIndex = pathKeys[idx] & 0xffff;
								// On an empty tile only the first map object with flag 0x2000000
								// is recorded as hit, together with its delay.
								for (int layer = 0; layer < tileMap.layerCounts[tileIndex]; layer++) {
									if ((tileMap.mapObjects[layer][tileIndex].flags & 0x2000000) != 0) {
										hitDelays.addElement(new Integer(-effect.tick));
										hitObjects.addElement(tileMap.mapObjects[layer][tileIndex]);
										break;
									}
								}
							} else {
								String terrain;
								// The terrain strings are compared by identity, so terrainName has
								// to return the exact elements of strings.
								if (skillType == 3 && ((terrain = terrainName(map.tileMap.terrain[target.sprite.tileX + mapWidth * target.sprite.tileY])) == strings[209]
										|| terrain == strings[202] || terrain == strings[203])) {
									// Inside this loop damagePercent is never reset, so each later
									// type-3 hit on such terrain adds another 50% on top of the
									// last one.
									damagePercent += 50;
								}
								int skillLevel = cursorCoords[activeUnit.nameId] >> 7 & 3;
								switch (skillType) {
								case 1:
									if (skillLevel == 0) {
										damage = 9;
										break;
									}
									if (skillLevel == 1) {
										damage = 15;
										break;
									}
									damage = 20;
									break;
								case 2:
									if (skillLevel == 0) {
										damage = 10;
										break;
									}
									if (skillLevel == 1) {
										damage = 15;
										break;
									}
									damage = 21;
									break;
								case 3:
									if (skillLevel == 0) {
										damage = 11;
										break;
									}
									if (skillLevel == 1) {
										damage = 18;
										break;
									}
									damage = 25;
									break;
								case 4:
									if (skillLevel == 0) {
										damage = 9;
										break;
									}
									if (skillLevel == 1) {
										damage = 15;
										break;
									}
									damage = 21;
									break;
								case 5:
									if (skillLevel == 0) {
										damage = 10;
										break;
									}
									if (skillLevel == 1) {
										damage = 16;
										break;
									}
									damage = 22;
									break;
								default:
									break;
								}
								// Base damage is scaled by the percentage and then reduced by
								// defense, with a floor of 1. For example, 25 at 150% against
								// defense 10 gives 27.
								if ((damage = damage * damagePercent / 100 - getDefense(target)) < 1) {
									damage = 1;
								}
								// Damage is capped at the remaining HP so the shown number matches
								// the HP actually lost.
								if (target.hp <= damage) {
									damage = target.hp;
									target.hp = 0;
								} else {
									target.hp -= damage;
								}
								if (target.acted) {
									tileMap.addUpdateObject(target.sprite);
								}
								target.sprite.setAnimation((byte) 3, (byte) 7, false);
								if (target.hp <= 0) {
									// Only kills of non-player units (nameId ≥ 6) count toward the
									// attacker's tally.
									if (target.nameId >= 6) {
										unitAtk[activeUnit.nameId]++;
									}
									retirePiece(target);
								}
								addDamageDisplay(damage, 0, target.sprite.tileX, target.sprite.tileY, baseDelay);
								eventQueue.addCommand(12, 80, null);
								if (idx == 0) {
									eventQueue.addCommand(28, 65553, null);
								}
							}
							if (skillType == 2) {
								addPathNode(tileX, tileY, activeUnit.sprite.facing);
							}
						}
						// sort the hit map objects by their delay
						MapObject[] swap = new MapObject[2];
						for (int last = hitObjects.size() - 1; last >= 0; last--) {
							for (int idx = 1; idx <= last; idx++) {
								Integer before = (Integer) hitDelays.elementAt(idx - 1);
								Integer after = (Integer) hitDelays.elementAt(idx);
								if (before.intValue() > after.intValue()) {
									swap[0] = (MapObject) hitObjects.elementAt(idx - 1);
									swap[1] = (MapObject) hitObjects.elementAt(idx);
									hitObjects.setElementAt(swap[0], idx);
									hitObjects.setElementAt(swap[1], idx - 1);
									hitDelays.setElementAt(before, idx);
									hitDelays.setElementAt(after, idx - 1);
								}
							}
						}
						enemyUnits.addCommand(15, 0, null);
						int lastDelay = 0;
						int hitCount = hitObjects.size();
						for (int idx = 0; idx < hitCount; idx++) {
							MapObject[] pair = new MapObject[2];
							int delay;
							int wait;
							// The gaps between consecutive delays become explicit waits. Type 1
							// fires everything at once.
							if ((wait = (delay = (Integer) hitDelays.elementAt(idx)) - lastDelay) > 0
									&& skillType != 1) {
								enemyUnits.addCommand(3, wait, null);
							}
							pair[0] = (MapObject) hitObjects.elementAt(idx);
							pair[1] = aiController.duplicate();
							int bonus = 0;
							// Destroying certain object kinds earns a bonus only while the
							// matching mission flag bit is set.
							if (pair[0].kind == 4 && (map.tileMap.missionFlags & 0x80000) != 0) {
								bonus = 1500;
							} else if (pair[0].kind == 0 && (map.tileMap.missionFlags & 0x40000) != 0) {
								bonus = 500;
							} else if (pair[0].kind == 3 && (map.tileMap.missionFlags & 0x20000) != 0) {
								bonus = 2500;
							} else if (pair[0].kind == 9 && (map.tileMap.missionFlags & 0x10000) != 0) {
								bonus = 1000;
							}
							if (bonus != 0) {
								bonusScore += bonus;
								// Integer.MAX_VALUE as the damage value tells the display to show
								// the bonus in place of damage.
								addDamageDisplay(Integer.MAX_VALUE, bonus, pair[0].tileX, pair[0].tileY, wait > 0 ? -wait : 0);
							}
							lastDelay = delay;
							enemyUnits.addCommand(4, 0, pair);
							enemyUnits.addCommand(12, 80, null);
							queueFloatingText(pair[0].tileX, pair[0].tileY, delay);
						}
						if (skillType != 1) {
							enemyUnits.addCommand(3, resultDelay, null);
						}
						enemyUnits.addCommand(14, 0, null);
						int endX = 0;
						int endY = 0;
						if (skillType == 1 || skillType == 2) {
							if (skillType == 1) {
								switch (moveDirection) {
								case 1:
									endX = this.cameraX;
									// Type 1 pushes the camera 3 tiles in the aimed direction, 4
									// when boosted.
									endY = this.cameraY - (boosted != 0 ? 4 : 3);
									break;
								case 2:
									endX = this.cameraX;
									endY = this.cameraY + (boosted != 0 ? 4 : 3);
									break;
								case 3:
									endX = this.cameraX - (boosted != 0 ? 4 : 3);
									endY = this.cameraY;
									break;
								case 4:
									endX = this.cameraX + (boosted != 0 ? 4 : 3);
									endY = this.cameraY;
									break;
								default:
									break;
								}
								map.centerOnTile(this.cameraX, this.cameraY);
							} else if (skillType == 2) {
								switch (moveDirection) {
								case 1:
									endX = this.cameraX;
									// Type 2 sweeps 6 tiles in that direction, or to the map edge
									// when boosted.
									endY = boosted != 0 ? 0 : this.cameraY - 6;
									break;
								case 2:
									endX = this.cameraX;
									endY = boosted != 0 ? mapHeight - 1 : this.cameraY + 6;
									break;
								case 3:
									endX = boosted != 0 ? 0 : this.cameraX - 6;
									endY = this.cameraY;
									break;
								case 4:
									endX = boosted != 0 ? mapWidth - 1 : this.cameraX + 6;
									endY = this.cameraY;
									break;
								default:
									break;
								}
							}
							// The sweep end is clamped to the map bounds.
							if (endX < 0) {
								endX = 0;
							} else if (endX >= mapWidth) {
								endX = mapWidth - 1;
							}
							if (endY < 0) {
								endY = 0;
							} else if (endY >= mapHeight) {
								endY = mapHeight - 1;
							}
							map.centerOnTile(this.cameraX, this.cameraY);
							int delta;
							// The camera goes out and comes back at 3 ticks per tile of |dx + dy|.
							int delay = ((delta = endX - this.cameraX + endY - this.cameraY) < 0 ? -delta : delta) * 3;
							if (endX != this.cameraX || endY != this.cameraY) {
								eventQueue.addCommand(1, endX << 24 | endY << 16 | delay, null);
								if (skillType != 1) {
									eventQueue.addCommand(3, 21, null);
								}
								eventQueue.addCommand(1, this.cameraX << 24 | this.cameraY << 16 | delay, null);
							}
						}
						activeUnit.acted = true;
						activeUnit = null;
						tileMap.removeObject(cursorCell, true);
						pathLength = 0;
						moveCount = 0;
						moveDirection = -1;
						flushQueue();
						eventQueue.addCommand(22, 0, null);
						eventQueue.addCommand(23, 0, null);
						eventQueue.addCommand(29, 54, null);
						secState = 0;
						return;
					}
					case 1:
						// Keys 1/2/5/6 are turned into the diagonal gameKeys 51/49/57/55 unless
						// they already match a plain direction.
						if (gameKey != 50) {
							gameKey = 51;
						}
						break;
					case 2:
						if (gameKey != 52) {
							gameKey = 49;
						}
						break;
					case 5:
						if (gameKey != 54) {
							gameKey = 57;
						}
						break;
					case 6:
						if (gameKey != 56) {
							gameKey = 55;
						}
						break;
					default:
						break;
					}
					int direction = -1;
					switch (gameKey) {
					case 49:
						direction = 3;
						break;
					case 51:
						direction = 1;
						break;
					case 55:
						direction = 2;
						break;
					case 57:
						direction = 4;
						break;
					default:
						break;
					}
					// Type 5 re-aims even in the same direction; other types only when the
					// direction changes.
					if (direction != -1 && (cursorCoords[activeUnit.nameId] >>> 9 == 5 || moveDirection != direction)) {
						setDirection(direction);
						return;
					}
					return;
				}
				case 17:
					secState = 0;
					return;
				case 19: {
					int prevFirst = itemList.firstVisible;
					int choice = itemList.handleKey(eventType, key, gameKey);
					int closing = 0;
					if (choice == -2) {
						closing = 1;
					}
					int refresh = 0;
					// Up and down page between unit sheets only when the list did not scroll. The
					// 5 pages wrap from 4 to 0.
					if (key != 1 && gameKey != 50) {
						if (key != 6 && gameKey != 56) {
							// With no return state, left and right jump between battlefield units.
							if (returnState == 0) {
								if (key == 2) {
									gameKey = 52;
								} else if (key == 5) {
									gameKey = 54;
								}
								Unit next;
								if ((next = findNextUnit(gameKey, false)) != null) {
									activeUnit = next;
									refresh = 1;
								}
							}
						} else if (prevFirst == itemList.firstVisible) {
							if (menuChoice == 4) {
								menuChoice = 0;
							} else {
								menuChoice++;
							}
							refresh = 1;
						}
					} else if (prevFirst == itemList.firstVisible) {
						if (menuChoice == 0) {
							menuChoice = 4;
						} else {
							menuChoice--;
						}
						refresh = 1;
					}
					if (refresh != 0) {
						showUnitMenu(activeUnit, menuChoice, false, -1);
						return;
					}
					if (choice > 0) {
						closing = 1;
					}
					if (closing != 0) {
						autoScroll = false;
						secState = returnState;
						animator.setDelay(33);
						if (secState == 0) {
							activeUnit = null;
							return;
						}
					}
					return;
				}
				default:
					return;
				}
				// Cursor movement in attack-target mode; in free mode, gameKeys that select a unit
				// consume the event.
				if (secState == 7) {
					moveCursorByKey(gameKey);
				} else if (secState == 0 && findNextUnit(gameKey, true) != null) {
					return;
				}
				switch (key) {
				case -49588:
					if (secState == 0 && moveCount > 0) {
						clearMarks();
						hoverUnit = null;
					} else if (secState == 5) {
						// Cancelling a move sends the unit back if it had started to walk.
						if (this.cursorX != activeUnit.sprite.tileX || this.cursorY != activeUnit.sprite.tileY) {
							eventQueue.queueMove(activeUnit.sprite.tileX, activeUnit.sprite.tileY, 3, true, true);
						}
						clearMarks();
						clearHighlights();
						enterSelectState(false);
					} else if (secState == 7) {
						if (this.cursorX != activeUnit.sprite.tileX || this.cursorY != activeUnit.sprite.tileY) {
							this.cursorX = activeUnit.sprite.tileX;
							this.cursorY = activeUnit.sprite.tileY;
							map.centerOnTile(this.cursorX, this.cursorY);
							tileMap.removeObjectFromTile(cursor2, cursor2.tileX, cursor2.tileY);
							cursor2.tileX = (short) this.cursorX;
							cursor2.tileY = (short) this.cursorY;
							tileMap.addObjectToTile(cursor2, this.cursorX, this.cursorY);
						}
						clearMarks();
						System.out.println(startX + "/" + this.cursorX + ", " + startY + "/" + this.cursorY);
						// Once the unit has left its start tile, cancelling always leads to the
						// post-move menu.
						if (startX != this.cursorX || startY != this.cursorY) {
							returnState = 12;
						}
						if (returnState == 12) {
							finishMove();
						} else {
							enterSelectState(true);
							menuMain.selected = 2;
						}
					}
					menuPanel.play(2, 1);
					break;
				case -49587:
				case 8:
					// Select is ignored while the enemy has won or any command queue is still
					// running.
					if (defeated != 2 && !eventQueue.waiting && !enemyUnits.waiting && !aiArmy.waiting) {
						map.getCenter(pendingPos);
						if (secState == 0) {
							activeUnit = unitAtIndex(this.cursorX + this.cursorY * mapWidth);
							// Only the player's own units (nameId 0–5) that have not yet acted can
							// be picked; anything else opens the general menu.
							if (activeUnit != null && activeUnit.nameId <= 5 && !activeUnit.acted) {
								aliveIndex = activeUnit.nameId;
								startX = this.cameraX = this.cursorX;
								startY = this.cameraY = this.cursorY;
								tileMap.placeObject(cursorCell, (short) this.cursorX, (short) this.cursorY);
								enterSelectState(true);
								return;
							}
							activeUnit = null;
							enterGeneralMenu();
							return;
						}
						if (secState == 5) {
							int done = 0;
							if (this.cameraX == activeUnit.sprite.tileX && this.cameraY == activeUnit.sprite.tileY) {
								done = 1;
								finishMove();
							} else {
								int rangeIndex;
								// The target must lie inside the buffered range grid and be
								// affordable (shortTable cost within movePoints) and empty.
								// rangeIndex is the offset from the grid origin, e.g. (dx 2, dy 1)
								// with stride 9 gives 11.
								if ((rangeIndex = this.cameraX - bufferIndex + (this.cameraY - originY) * gridStride) >= 0 && rangeIndex < cursor3
										&& shortTable[rangeIndex] <= activeUnit.movePoints && getUnitAt(this.cursorX, this.cursorY) == null) {
									for (int idx = 0; idx < pathResult.length; idx++) {
										System.out.println("Moving to (" + (pathResult[idx] >>> 16) + ", " + (pathResult[idx] & 0xffff) + ")");
										enemyUnits.addCommand(2, pathResult[idx], activeUnit);
									}
									done = 1;
									// The camera anchor is cleared so the next cancel re-reads the
									// unit's tile.
									this.cameraY = -1;
									this.cameraX = -1;
									tileMap.removeObject(cursorCell, true);
									secState = 6;
								}
							}
							if (done != 0) {
								clearMarks();
								clearHighlights();
							}
							return;
						}
						if (secState == 7 && tileMap.hasTileFlags(16777216, this.cursorX, this.cursorY)) {
							System.out.println("Attacking (" + this.cursorX + ", " + this.cursorY + ")");
							animator.setDelay(100);
							// Without attack skills, or on an empty tile, the plain attack starts
							// directly.
							if (attackItemCounts[activeUnit.nameId] == 0 || getUnitAt(this.cursorX, this.cursorY) == null) {
								moveUnitTo(-1, activeUnit, this.cursorX, this.cursorY);
								return;
							}
							returnState = secState;
							secState = 8;
							cursorMode = 0;
							int entryCount;
							// The menu rows are header, plain attack, one row per skill and three
							// trailing rows.
							String[] entries = new String[entryCount = attackItemCounts[activeUnit.nameId] + 5];
							int[] entryColors = new int[entryCount];
							int[] entryFlags = new int[entryCount];
							entries[0] = strings[56];
							entryFlags[0] = 1 | returnState << 8;
							entryColors[0] = 16711422;
							entries[1] = strings[57];
							entryFlags[1] = 0x48000000 | activeUnit.mp << 16;
							entryColors[1] = 16711422;
							for (int row = 2; row < attackItemCounts[activeUnit.nameId] + 2; row++) {
								short item = attackItemSlots[activeUnit.nameId][row - 2];
								// Skill names start at string 105, two per skill type, for types
								// from 21 up. The level from bits 7–8 picks the Roman suffix.
								entries[row] = strings[((item >>> 9) - 21 << 1) + 105] + ROMAN_SUFFIXES[item >> 7 & 3];
								// 0x48000000 marks the row as a counted entry. Bits 16–22 show the
								// remaining uses, and the code's type bits are stored as (item &
								// 0xfe00) >>> 1.
								entryFlags[row] = 0x48000000 | (item & 0x7f) << 16 | (item & 0xfe00) >>> 1;
								entryColors[row] = 16711422;
							}
							entries[entryCount - 3] = strings[169];
							entryFlags[entryCount - 3] = 1073741824;
							entryColors[entryCount - 3] = 16711422;
							menuChoice = 0;
							menuMain.setup(menuFont, 6, 1, null, null, entries, entryFlags, entryColors, 1, 16744319, -1, menuItemColor, 0, 60, 0);
							menuMain.offsetX = -30;
							menuPanel.play(1, 1);
						}
						return;
					}
					enterSystemMenu();
					return;
				case 1:
					if (gameKey != 50) {
						gameKey = 51;
					}
					break;
				case 2:
					if (gameKey != 52) {
						gameKey = 49;
					}
					break;
				case 5:
					if (gameKey != 54) {
						gameKey = 57;
					}
					break;
				case 6:
					if (gameKey != 56) {
						gameKey = 55;
					}
					break;
				default:
					break;
				}
				switch (gameKey) {
				case 48:
					if (secState == 0) {
						activeUnit = getUnitAt(this.cursorX, this.cursorY);
						if (activeUnit == null || activeUnit.nameId > 5) {
							activeUnit = findNextUnit(54, false);
						}
						if (activeUnit != null) {
							clearPendingMoves();
							return;
						}
					}
					return;
				case 49:
				case 51:
				case 55:
				case 57:
					// The scroll keys are held in pendingKey and repeat until released.
					this.pendingKey = gameKey;
					break;
				default:
					return;
				}
				return;
			}
			// On release, held scrolling stops and the menus see the release.
			if (eventType == 2) {
				this.pendingKey = 0;
				holdTicks = 0;
				autoScroll = false;
				switch (secState) {
				case 1:
				case 2:
					settings.onKey(key, gameKey);
					// A finished conversation needs two releases, the first setting confirmMode,
					// so the key that ended the text does not also skip the next screen.
					if (settings.isFinished() && eventType == 2) {
						if (confirmMode) {
							settings.reset(true);
							if (secState == 2) {
								// mission result screen
								gameState = 9;
								animator.setDelay(100);
								menuPanel.play(5, 1);
								String[] entries = new String[9];
								int[] entryColors = new int[9];
								int[] entryFlags = new int[9];
								entries[0] = strings[295];
								entryFlags[0] = 1;
								entryColors[0] = 16777215;
								entries[1] = strings[263 + (mission - 1 << 1)];
								entryFlags[1] = 1;
								entryColors[1] = 16777215;
								entries[2] = strings[296] + bonusScore;
								entryFlags[2] = 1;
								entryColors[2] = 16777215;
								entries[3] = strings[298];
								// 0x8000000 with a value in bits 16 and up marks a row that shows
								// a number.
								entryFlags[3] = 0x8000000 | pendingRewards << 16;
								entryColors[3] = 16777215;
								entries[4] = strings[299];
								entryFlags[4] = 0x8000000 | aiArmy.unitCount << 16;
								entryColors[4] = 16777215;
								entries[5] = strings[300];
								entryFlags[5] = 0x8000000 | levelNumber << 16;
								entryColors[5] = 16777215;
								entries[6] = strings[168];
								entryFlags[6] = 1073741825;
								entryColors[6] = 16777215;
								menuMain.setup(menuFont, 6, 1, null, null, entries, entryFlags, entryColors, 6, 16744319, 200, -1, -255, -255, 0);
							}
							if (secState == 1) {
								enterGeneralMenu();
								menuMain.selected = 3;
								// Simulates a select press so the general menu opens straight into
								// its third entry.
								handleKey(0, -49587, -6);
								menuPanel.play(4, 1);
								loaded = true;
							} else {
								secState = 0;
							}
							confirmMode = false;
							return;
						}
						confirmMode = true;
					}
					break;
				case 3:
				case 4:
				case 8:
				case 9:
				case 12:
				case 15:
				case 16: {
					if (cursorMode == -1) {
						briefingMenu.handleKey(eventType, key, gameKey);
						return;
					}
					menuMain.handleKey(eventType, key, gameKey);
					menuChoice = 0;
					return;
				}
				case 14:
				case 19: {
					itemList.handleKey(eventType, key, gameKey);
					return;
				}
				default:
					break;
				}
				return;
			}
			return;
		case 9:
			// Row 6 of the result screen continues.
			if (menuMain.handleKey(eventType, key, gameKey) == 6) {
				gameState = 11;
				returnState = 0;
				try {
					// The state is snapshotted before moving on so a restart can reload it.
					extraData = writeState((DataOutputStream) null);
				} catch (IOException e) {
				}
				if (GameMidlet.isSpecialStage(mission)) {
					secState = 2;
				} else {
					secState = 1;
					mission = GameMidlet.getNextStage(mission, 0);
					System.out.println("Next mission=" + mission);
					// -1 from getNextStage means no stage follows, so the ending roll starts with
					// totals added once.
					if (mission == -1) {
						animator.setDelay(33);
						gameState = 13;
						secState = 0;
						labels = Conversation.wrapText(strings[343], largeFont, 240);
						labelIndex = 0;
						// The scroll offset is in 8.8 fixed point, starting 10 px above the
						// bottom.
						offsetY = screenHeight - 10 << 8;
						bonusTotal += rewardPoints;
						funds += bonusScore;
						return;
					}
				}
				menuChoice = 0;
				animator.setPaused(false);
				bonusTotal += rewardPoints;
				funds += bonusScore;
				startNextStage(true);
				return;
			}
			return;
		case 10:
			menuChoice = menuMain.handleKey(eventType, key, gameKey);
			if (menuChoice == 4) {
				try {
					restartBattle();
					return;
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
			}
			if (menuChoice == 5) {
				gameState = 11;
				secState = 1;
				returnState = 0;
				menuChoice = 0;
				animator.setPaused(false);
				funds += bonusScore;
				bonusTotal += rewardPoints;
				// Units lost in the battle (status 0x10000000) have their strength taken off the
				// funds.
				for (int slot = 0; slot < 6; slot++) {
					if ((enemyUnits.units[slot].status & 0x10000000) == 268435456) {
						funds -= getUnitStrength(units[slot]);
					}
				}
				return;
			}
			return;
		case 11:
			if (secState == 28) {
				int choice;
				if ((choice = briefingMenu.handleKey(eventType, key, gameKey)) == briefingMenu.items.length - 4) {
					try {
						((MIDlet) midlet).platformRequest("http://survey.example/form/2/");
						return;
					} catch (ConnectionNotFoundException e) {
						e.printStackTrace();
						return;
					}
				}
				if (choice == briefingMenu.items.length - 3) {
					gameState = 15;
				}
				return;
			}
			// Swallows the one event flagged by the earlier state change.
			if (skipInput) {
				skipInput = false;
				return;
			}
			if (cursorMode == -1) {
				briefingMenu.handleKey(eventType, key, gameKey);
				if (eventType == 2 && gameKey != 50 && gameKey != 56 && key != 1 && key != 6) {
					int tipFlag = 0;
					int tipMessage = 0;
					// Closing a popup in a shop page first shows that page's tip once, when its
					// tipFlags bit is set.
					if (secState == 19) {
						tipFlag = 268435456;
						tipMessage = 337;
					} else if (secState == 20) {
						tipFlag = 536870912;
						tipMessage = 339;
					} else if (secState == 21) {
						tipFlag = 1073741824;
						tipMessage = 341;
					}
					if ((tipFlags & tipFlag) != 0) {
						queueMessage(tipMessage, tipMessage + 1, null);
						tipFlags &= ~tipFlag;
						return;
					}
					cursorMode = -2;
					return;
				}
				return;
			}
			switch (key) {
			case -49587:
			case 8:
				gameKey = 53;
				break;
			case 1:
				gameKey = 50;
				break;
			case 2:
				gameKey = 52;
				break;
			case 5:
				gameKey = 54;
				break;
			case 6:
				gameKey = 56;
				break;
			default:
				break;
			}
			// The key and gameKey codes are made consistent with each other; -49587 always acts as
			// select (8).
			if (key != -49587) {
				switch (gameKey) {
				case 50:
					key = 1;
					break;
				case 52:
					key = 2;
					break;
				case 53:
					key = 8;
					break;
				case 54:
					key = 5;
					break;
				case 56:
					key = 6;
					break;
				default:
					break;
				}
			} else {
				key = 8;
			}
			switch (secState) {
			case 0: {
				menuMain.handleKey(eventType, key, gameKey);
				if (eventType == 2 && key == 8) {
					switch (menuMain.selected) {
					case 1:
						returnState = secState;
						secState = 19;
						listIndex = 0;
						menuChoice = 0;
						activeUnit = units[0];
						showUnitMenu(units[0], menuChoice, true, -1);
						upgradeCost = 0;
						if ((tipFlags & 0x1000000) != 0) {
							queueMessage(325, 326, null);
							tipFlags &= 0xfeffffff;
							break;
						}
						cursorMode = -2;
						break;
					case 2:
						secState = 20;
						listIndex = -1;
						activeUnit = units[0];
						upgradeCost = 0;
						if ((tipFlags & 0x2000000) != 0) {
							queueMessage(327, 328, null);
							tipFlags &= 0xfdffffff;
						} else {
							cursorMode = 0;
						}
						showItemMenu(0, 0);
						break;
					case 3:
						secState = 21;
						upgradeCost = 0;
						if ((tipFlags & 0x4000000) != 0) {
							queueMessage(329, 330, null);
							tipFlags &= 0xfbffffff;
						} else if (GameMidlet.vibrateOn) {
							cursorMode = 0;
						} else {
							cursorMode = -2;
						}
						buildShopDialog();
						break;
					case 4:
						// After mission 3 the menu shows a fixed dialog whose two rows open a form
						// or return to the title screen.
						if (mission > 3) {
							// end of the free version
							secState = 28;
							String[] wrapped;
							String[] entries;
							(entries = new String[(wrapped = Conversation.wrapText("\u5c11\u5973\u5175\u5668\u6b63\u5f0f\u7248\u8207\u66f4\u591a\u7cbe\u5f69\u904a\u6232\uff0c\u7b49\u4f60\u4e0b\u8f09! \u53ea\u8981\u6309\u4e0b\u78ba\u5b9a\u5c31\u53ef\u7acb\u5373\u700f\u89bd\u5594!",
									largeFont, 168)).length + 5])[0] = "\u514d\u8cbb\u7248\u7d50\u675f";
							// exitRow and the row after it are given the same label, and the loop
							// below then overwrites exitRow.
							int exitRow = wrapped.length + 1;
							entries[wrapped.length + 2] = "\u96e2\u958b";
							entries[exitRow] = "\u96e2\u958b";
							int[] entryFlags = new int[entries.length];
							int[] entryColors = new int[entries.length];
							for (int row = 0; row < entryColors.length; row++) {
								entryFlags[row] = 1;
								entryColors[row] = 16777215;
							}
							int row;
							for (row = 1; row <= wrapped.length; row++) {
								entries[row] = wrapped[row - 1];
							}
							entries[row] = "\u586b\u5beb\u554f\u5377";
							entryFlags[row++] = 1073741825;
							entries[row] = "\u56de\u4e3b\u756b\u9762";
							entryFlags[row] = 1073741825;
							briefingMenu.setup(menuFont, 6, 1, null, null, entries, entryFlags, entryColors, entries.length - 4, 16744319, 168, -1,
									-255, -255, 0);
							return;
						}
						try {
							extraData = writeState((DataOutputStream) null);
						} catch (IOException e) {
						}
						gameState = 3;
						secState = 0;
						active = false;
						break;
					case 5:
						enterSystemMenu();
						skipInput = false;
						return;
					default:
						return;
					}
				}
				break;
			}
			case 18: {
				if (cursorMode == -1) {
					briefingMenu.handleKey(eventType, key, gameKey);
					if (gameKey != 50 && gameKey != 56 && key != 1 && key != 6) {
						cursorMode = -2;
						skipInput = true;
						return;
					}
					break;
				}
				menuMain.handleKey(eventType, key, gameKey);
				if (gameKey == 50 || gameKey == 56 || key == 1 || key == 6) {
					cursorMode = 0;
				}
				if (eventType == 2 && key == 8) {
					mission = GameMidlet.getNextStage(mission, menuMain.selected - 1);
					System.out.println("NEXT MISSION=" + mission);
					initMenuStrings();
					secState = 0;
					return;
				}
				break;
			}
			case 19:
			case 20:
			case 21: {
				if (key == -49588) {
					// Back leaves the page unless an upgrade is pending in the shop or a sub-page
					// (2–4) of the unit sheet is open.
					if ((secState != 21 || upgradeCost == 0) && (secState != 19 || menuChoice != 2 && menuChoice != 3 && menuChoice != 4)) {
						if (!menuOpen && secState == 20) {
							showItemMenu(activeUnit.nameId, 0);
							skipInput = true;
							return;
						}
						secState = 0;
						return;
					}
					if (eventType == 0) {
						skipInput = true;
					}
				}
				if (secState == 20) {
					if (ending) {
						skipInput = true;
						return;
					}
					if (!menuOpen) {
						showItemMenu(activeUnit.nameId, 0);
						skipInput = true;
						return;
					}
					// This branch is never reached, because the check above already returns
					// whenever menuOpen is false.
					if (!menuOpen) {
						if (eventType == 2) {
							menuOpen = true;
							return;
						}
						break;
					}
					itemList.handleKey(eventType, key, gameKey);
					if (eventType == 0) {
						// While a key is held, the cost shown follows the highlighted row.
						upgradeCost = computeCost(activeUnit.nameId, itemList.selected - 1);
						return;
					}
					int refreshCost = 1;
					if (key == 2 || key == 5 || key == 1 || key == 6) {
						listIndex = 0;
						cursorMode = 0;
					}
					switch (gameKey) {
					case 52:
						showItemMenu(activeUnit.nameId == 0 ? 5 : activeUnit.nameId - 1, itemList.selected);
						break;
					case 53: {
						refreshCost = 0;
						if (itemList.selected == 0) {
							showUnitMenu(activeUnit, 1, false, -1);
							return;
						}
						byte effect;
						// An effect level of 5 is the maximum; bit 0x80 marks a row that cannot be
						// bought.
						if ((effect = unitEffects[activeUnit.nameId][itemList.selected - 1]) == 5) {
							return;
						}
						if ((effect & 0x80) == 0) {
							// upgradeCost is negative for a purchase, so -upgradeCost is the price
							// to compare with funds.
							if (-upgradeCost <= funds) {
								returnState = secState;
								secState = 23;
								// listIndex packs the prompt: the high bits hold the dialog kind
								// and the low 16 bits the string id.
								listIndex = 1311035;
							} else {
								secState = 24;
								listIndex = 1311036;
							}
							prevGeneralState = 20;
						}
						cursorMode = -2;
						break;
					}
					case 54:
						showItemMenu(activeUnit.nameId == 5 ? 0 : activeUnit.nameId + 1, itemList.selected);
						break;
					default:
						break;
					}
					if (refreshCost != 0) {
						if (itemList.selected == 0) {
							upgradeCost = 0;
							return;
						}
						upgradeCost = computeCost(activeUnit.nameId, itemList.selected - 1);
						return;
					}
					break;
				}
				if (secState != 19 && upgradeCost != 0) {
					if (eventType == 0 && (key == 6 || key == 1)) {
						// Up and down while a change is pending open the confirm dialog, and a
						// synthetic release is sent so the list does not keep scrolling.
						if (-upgradeCost > funds) {
							secState = 24;
							listIndex = 1376572;
						} else {
							returnState = secState;
							secState = 23;
							listIndex = (upgradeCost > 0 ? 320 : 319) | 0x150000;
						}
						prevGeneralState = 21;
						int releaseKey;
						if (key == 6) {
							releaseKey = 1;
						} else {
							releaseKey = 6;
						}
						itemList.handleKey(2, releaseKey, gameKey);
						return;
					}
					if (eventType == 2) {
						if (key != -49587 && key != 8) {
							if (key == -49588) {
								// Backing out restores the row colour and the stored count from
								// inventoryItems.
								itemList.colors[firstItemIndex] = 16777215;
								itemList.flags[firstItemIndex] = itemList.flags[firstItemIndex] & ~0xff0000 | (inventoryItems[firstItemSlot] & 0x7f) << 16;
								upgradeCost = 0;
							}
						} else {
							if (-upgradeCost > funds) {
								secState = 24;
								listIndex = 1376572;
							} else {
								returnState = secState;
								secState = 23;
								listIndex = (upgradeCost > 0 ? 320 : 319) | 0x150000;
							}
							prevGeneralState = 21;
						}
					}
				}
				byte prevSelected = itemList.selected;
				int choice = itemList.handleKey(eventType, key, gameKey);
				if (eventType == 0) {
					if (secState == 19) {
						int previousPage = -1;
						int closing = 0;
						if (choice == -2) {
							closing = 1;
						}
						int refresh = 0;
						if (gameKey == 52) {
							// The six unit sheets wrap, going from 0 back to 5 and from 5 to 0.
							if (listIndex == 0) {
								listIndex = 5;
							} else {
								listIndex--;
							}
							refresh = 1;
						} else if (gameKey == 54) {
							if (listIndex == 5) {
								listIndex = 0;
							} else {
								listIndex++;
							}
							refresh = 1;
						}
						activeUnit = units[listIndex];
						if (menuChoice != 0 && menuChoice != 1 && menuChoice != 5) {
							if (prevSelected != itemList.selected) {
								cursorMode = 0;
							}
							if (menuChoice == 2) {
								if (choice == 2) {
									closing = 1;
								} else if (choice == 1) {
									buildEquipStoreDialog(activeUnit.nameId, -1, cursorCoords[activeUnit.nameId] != 0, true, false, false, false);
								}
							} else if (menuChoice == 3) {
								if (choice == itemList.items.length - 3) {
									closing = 1;
								} else if (choice > 0) {
									buildEquipStoreDialog(activeUnit.nameId, -1, itemList.items[itemList.selected] != strings[90], false, true, true, false);
								}
							} else if (choice == itemList.items.length - 3) {
								closing = 1;
							} else if (choice > 0) {
								boolean hasItem;
								int itemCode;
								if (hasItem = itemList.items[itemList.selected] != strings[90]) {
									String label;
									int grade;
									if ((label = itemList.items[itemList.selected]).endsWith(ROMAN_SUFFIXES[0])) {
										grade = 0;
									} else if (label.endsWith(ROMAN_SUFFIXES[1])) {
										grade = 1;
									} else if (label.endsWith(ROMAN_SUFFIXES[2])) {
										grade = 2;
									} else {
										grade = 3;
									}
									// Equipment codes are rebuilt as type << 1 with the grade in
									// bits 7–8, the grade read back from the Roman suffix.
									itemCode = itemList.flags[itemList.selected] << 1 | grade << 7;
								} else {
									itemCode = -1;
								}
								buildEquipStoreDialog(activeUnit.nameId, itemCode, hasItem, false, false, false, true);
							}
							if (closing != 0) {
								previousPage = menuChoice - 1;
								menuChoice = 5;
								refresh = 1;
							}
						} else {
							int slot = itemList.selected - 1;
							if (prevSelected != itemList.selected && 4 > slot && equipmentSlots[activeUnit.nameId][slot] != 0) {
								cursorMode = 0;
							}
							if (choice > 0) {
								cursorMode = -2;
								// The last four rows are page-left, page-right and the trailing
								// rows; selecting the page rows cycles between sheets 0, 1 and 5.
								int pageLeft = itemList.items.length - 4;
								if (choice == pageLeft) {
									if (menuChoice == 0) {
										menuChoice = 5;
									} else if (menuChoice == 1) {
										menuChoice = 0;
									} else if (menuChoice == 5) {
										menuChoice = 1;
									}
									refresh = 1;
								} else if (choice == pageLeft + 1) {
									if (menuChoice == 0) {
										menuChoice = 1;
									} else if (menuChoice == 1) {
										menuChoice = 5;
									} else if (menuChoice == 5) {
										menuChoice = 0;
									}
									refresh = 1;
								} else if (menuChoice == 5) {
									menuChoice = choice + 1;
									cursorMode = 0;
									refresh = 1;
								}
							}
							if (closing != 0) {
								// This writes gameState2 directly, unlike the gameState writes
								// elsewhere.
								gameState2 = 11;
								secState = 0;
								returnState = 0;
								activeUnit = null;
							}
						}
						if (refresh != 0) {
							showUnitMenu(activeUnit, menuChoice, true, previousPage);
						}
						return;
					}
					if (prevSelected != itemList.selected) {
						cursorMode = 0;
						if (itemList.selected < itemList.items.length - 3) {
							String label;
							int grade;
							if ((label = itemList.items[itemList.selected]).endsWith(ROMAN_SUFFIXES[0])) {
								grade = 0;
							} else if (label.endsWith(ROMAN_SUFFIXES[1])) {
								grade = 1;
							} else if (label.endsWith(ROMAN_SUFFIXES[2])) {
								grade = 2;
							} else {
								grade = 3;
							}
							firstItemIndex = itemList.selected;
							firstItemSlot = computeSlot(itemList.flags[itemList.selected] << 1 | grade << 7);
						} else {
							firstItemIndex = -1;
						}
						resetItemList();
					} else if (itemList.selected < itemList.items.length - 3 && (gameKey == 52 || gameKey == 54)) {
						cursorMode = -2;
						resetItemList();
						if (-upgradeCost > funds) {
							itemList.colors[itemList.selected] = 8355711;
						} else if (upgradeCost < 0) {
							itemList.colors[itemList.selected] = 8388479;
						} else if (upgradeCost > 0) {
							itemList.colors[itemList.selected] = 16777087;
						} else {
							itemList.colors[itemList.selected] = 16777215;
						}
					}
					if (choice == itemList.items.length - 3) {
						secState = 0;
						skipInput = true;
					}
					if (key == -49588) {
						String label;
						int grade;
						if ((label = itemList.items[itemList.selected]).endsWith(ROMAN_SUFFIXES[0])) {
							grade = 0;
						} else if (label.endsWith(ROMAN_SUFFIXES[1])) {
							grade = 1;
						} else if (label.endsWith(ROMAN_SUFFIXES[2])) {
							grade = 2;
						} else {
							grade = 3;
						}
						firstItemSlot = computeSlot(itemList.flags[itemList.selected] << 1 | grade << 7);
						int cleared = itemList.flags[itemList.selected] & ~0xff0000;
						itemList.flags[itemList.selected] = cleared | (inventoryItems[firstItemSlot] & 0x7f) << 16;
						itemList.colors[itemList.selected] = 16777215;
						upgradeCost = 0;
						return;
					}
				}
				break;
			}
			case 22: {
				byte prevSelected = confirmMenu.selected;
				int choice;
				// -2 or the back row returns to the unit sheet.
				if ((choice = confirmMenu.handleKey(eventType, key, gameKey)) != -2 && choice != confirmMenu.items.length - 3) {
					if (prevSelected != confirmMenu.selected) {
						if (confirmMenu.items[confirmMenu.selected] == strings[90]) {
							cursorMode = -2;
						} else {
							cursorMode = 0;
						}
					}
					if (choice > 0) {
						resetBattleOptions();
						return;
					}
					break;
				}
				secState = 19;
				cursorMode = -2;
				return;
			}
			case 23:
				if (!settings.showing) {
					listIndex = confirmMenu.handleKey(eventType, key, gameKey);
					if (eventType == 0) {
						if (listIndex != confirmMenu.items.length - 3 && key != -49588) {
							if (listIndex == confirmMenu.items.length - 4) {
								cursorMode = -2;
								funds += upgradeCost;
								// Bits 8–15 of the first row record the state that opened the
								// dialog: 20 is a level-up, anything else is a shop change.
								if ((confirmMenu.flags[0] & 0xff00) >> 8 == 20) {
									menuPanel.play(6, 1);
									upgradeCost = computeCost(activeUnit.nameId, itemList.selected - 1);
									try {
										// The event id depends on the unit, two per unit, and one
										// of the pair is picked at random.
										scheduleEvent(9 + 2 * activeUnit.nameId + randomInt(2), 100);
									} catch (IOException e) {
										e.printStackTrace();
									}
									applyLevelUp(activeUnit, itemList.selected - 1);
									upgradeCost = computeCost(activeUnit.nameId, itemList.selected - 1);
									StringBuffer buffer = GameMidlet.textBuffer;
									byte row = itemList.selected;
									buffer.setLength(0);
									buffer.append(strings[225 + row - 1]);
									if (unitEffects[activeUnit.nameId][row - 1] > 0) {
										buffer.append(' ');
										buffer.append(ROMAN_SUFFIXES[unitEffects[activeUnit.nameId][row - 1] - 1]);
									}
									String[] items = itemList.items;
									int[] colors = itemList.colors;
									items[row] = buffer.toString();
									if (unitEffects[activeUnit.nameId][row - 1] < 5) {
										colors[row] = 16711422;
									} else {
										colors[row] = 13619071;
									}
								} else {
									upgradeCost = 0;
									secState = 21;
									String[] items = itemList.items;
									int[] itemFlags = itemList.flags;
									byte row = itemList.selected;
									String label;
									int grade;
									if ((label = items[row]).endsWith(ROMAN_SUFFIXES[0])) {
										grade = 0;
									} else if (label.endsWith(ROMAN_SUFFIXES[1])) {
										grade = 1;
									} else if (label.endsWith(ROMAN_SUFFIXES[2])) {
										grade = 2;
									} else {
										grade = 3;
									}
									int itemCode;
									int slot = computeSlot(itemCode = (itemFlags[row] & 0xff00) << 1 | grade << 7
											| (itemFlags[row] & 0xff0000) >>> 16);
									// Only the low 7-bit count of the slot is replaced; the item
									// identity in the upper bits stays as it was.
									inventoryItems[slot] = (short) (inventoryItems[slot] & 0xff80 | itemCode & 0x7f);
									// Rebuilding the shop resets the list, so the selection and
									// scroll are saved and then put back.
									byte savedSelected = itemList.selected;
									int savedFirst = itemList.firstVisible;
									buildShopDialog();
									itemList.selected = (byte) savedSelected;
									itemList.firstVisible = savedFirst;
								}
								skipInput = true;
							}
						} else {
							secState = (confirmMenu.flags[0] & 0xff00) >> 8;
							skipInput = true;
						}
					}
				} else if (eventType == 2) {
					settings.onKey(key, gameKey);
					if (settings.isFinished()) {
						settings.reset(false);
						secState = 20;
						// On lower memory profiles the button animations restart, staggered one
						// tick apart.
						if (GameMidlet.memProfile < 2) {
							ending = true;
							for (int idx = 0; idx < 6; idx++) {
								buttons[idx].tick = (short) (idx * -1);
								buttons[idx].aniState = 0;
								MapObject button = buttons[idx];
								buttons[idx].aniTwoFrame = 0;
								button.aniFrame = 0;
							}
						}
					}
				}
				listIndex = -1;
				return;
			case 24:
				if (eventType == 0) {
					if ((confirmMenu.flags[0] & 0xff00) >> 8 == 20) {
						secState = 20;
					} else {
						secState = 21;
					}
					skipInput = true;
					return;
				}
				break;
			case 25: {
				int choice = confirmMenu.handleKey(eventType, key, gameKey);
				if (eventType == 0) {
					skipInput = true;
					if (choice != confirmMenu.items.length - 3 && key != -49588) {
						if (choice == confirmMenu.items.length - 4) {
							secState = 0;
							upgradeCost = 0;
						}
						break;
					}
					secState = (confirmMenu.flags[0] & 0xff00) >> 8;
					return;
				}
				break;
			}
			default:
				break;
			}
			return;
		case 12: {
			int leaving = 0;
			if (skipInput) {
				skipInput = false;
				return;
			}
			if (secState == 1) {
				menuChoice = menuConfirm.handleKey(eventType, key, gameKey);
				if (menuChoice == -2 || menuChoice == 4) {
					leaving = 1;
				}
				if (leaving != 0) {
					// Leaving the settings list stores rows 1–3: bits 16–23 hold the on/off value
					// for sound, music and vibration.
					GameMidlet.soundOn = (menuConfirm.flags[1] & 0xff0000) != 0;
					menuPanel.setMuted((menuConfirm.flags[2] & 0xff0000) == 0);
					GameMidlet.vibrateOn = (menuConfirm.flags[3] & 0xff0000) != 0;
					GameMidlet.saveSettings();
					skipInput = true;
					secState = 0;
					return;
				}
				return;
			}
			if (secState == 26) {
				if (eventType == 0) {
					if (cursorMode == -1) {
						briefingMenu.handleKey(eventType, key, gameKey);
						if (gameKey != 50 && gameKey != 56 && key != 1 && key != 6) {
							cursorMode = -2;
							skipInput = true;
							return;
						}
						return;
					}
					menuChoice = itemList.handleKey(eventType, key, gameKey);
					if (menuChoice != 13 && menuChoice != 12 && key != -49588) {
						if (menuChoice > 0) {
							int tip = (itemList.flags[menuChoice] & 0xffff00) >> 8;
							queueMessage(tip, tip + 1, null);
							skipInput = true;
							return;
						}
						return;
					}
					secState = 0;
					skipInput = true;
					return;
				}
				OptionList list;
				(list = tipFlags == -1 ? briefingMenu : itemList).handleKey(eventType, key, gameKey);
				return;
			}
			infoPanel.handleKey(eventType, key, gameKey);
			if (eventType == 2 && (gameKey == 53 || key == 8 || key == -49587 || key == -49588)) {
				menuChoice = infoPanel.selected;
				systemMenu: {
					if (key == -49588) {
						leaving = 1;
					} else if (menuChoice >= 0) {
						// System menu rows are 1-based; 0 resumes, then come save, load, settings,
						// help, quit (5) and the other confirm (6).
						menuChoice--;
						switch (menuChoice) {
						case 0:
							leaving = 1;
							break systemMenu;
						case 1:
							GameMidlet.buildSaveMenu(menuConfirm, true);
							gameState = 17;
							menuChoice = 0;
							break systemMenu;
						case 2:
							GameMidlet.buildSaveMenu(menuConfirm, false);
							gameState = 19;
							menuChoice = 0;
							break systemMenu;
						case 3:
							GameMidlet.buildSettingsMenu(menuConfirm, false);
							secState = 1;
							prevGeneralState = returnState;
							returnState = secState;
							break systemMenu;
						case 4:
							secState = 26;
							midlet.buildHelpMenu(itemList);
							break systemMenu;
						case 5:
							gameState = 14;
							break;
						case 6:
							break;
						default:
							break systemMenu;
						}
						int messageId;
						if (menuChoice == 6) {
							gameState = 16;
							messageId = 14;
						} else {
							messageId = 13;
						}
						String[] wrapped;
						String[] entries;
						int[] entryColors = new int[(entries = new String[(wrapped = Conversation.wrapText(strings[messageId], menuFont, panelWidth)).length + 5]).length];
						int[] entryFlags = new int[entries.length];
						entries[0] = strings[11];
						entryColors[0] = 16777215;
						entryFlags[0] = 1;
						// The rows are filled from the end backwards; the result is the same as
						// filling them forwards.
						for (int line = wrapped.length; line > 0; line--) {
							entries[line] = wrapped[line - 1];
							entryColors[line] = 16711422;
							entryFlags[line] = 1;
						}
						int row = wrapped.length + 1;
						entries[row] = strings[2];
						entryFlags[row] = 1073741825;
						entryColors[row++] = 16711422;
						entries[row] = strings[3];
						entryFlags[row] = 1073741825;
						entryColors[row] = 16711422;
						confirmMenu.setup(menuFont, 6, 1, null, null, entries, entryFlags, entryColors, entries.length - 3, 16744319, -1, -1, -255, -255, 0);
					}
				}
				if (leaving != 0) {
					// Resuming restores the state and frame delay saved when the menu opened.
					gameState = savedState;
					secState = savedSecState;
					animator.setDelay(savedTimer);
					System.out.println("back from System Menu, gameState=" + gameStateNames[gameState] + ", secState=" + secStateNames[secState]
							+ ", sysCachedPeriod=" + savedTimer);
					return;
				}
			}
			return;
		}
		case 13:
			if (eventType == 0 && (key == 8 || key == -49587)) {
				initialize();
				gameState = 15;
				return;
			}
			return;
		case 14:
		case 16:
			menuChoice = confirmMenu.handleKey(eventType, key, gameKey);
			if (menuChoice == -2) {
				// Cancelling returns to the system menu with the row that led here still
				// highlighted.
				menuChoice = gameState2 == 16 ? 6 : 5;
				gameState2 = 12;
				skipInput = true;
				return;
			}
			if (menuChoice >= 0) {
				if (menuChoice == confirmMenu.items.length - 4) {
					animator.setPaused(false);
					if (gameState2 == 16) {
						break;
					}
					gameState2 = 15;
					return;
				}
				menuChoice = gameState2 == 16 ? 6 : 5;
				gameState2 = 12;
				dirty = true;
				skipInput = true;
				return;
			}
			return;
		case 17:
		case 19:
			if (extraDialog) {
				menuChoice = confirmMenu.handleKey(eventType, key, gameKey);
			} else {
				menuChoice = menuConfirm.handleKey(eventType, key, gameKey);
			}
			if (menuChoice == -2) {
				if (gameState2 == 17) {
					if (extraDialog) {
						extraDialog = false;
					} else {
						menuChoice = 1;
						gameState = 12;
						dirty = true;
					}
				} else {
					menuChoice = 2;
					gameState = 12;
					dirty = true;
				}
				skipInput = true;
				return;
			}
			if (menuChoice >= 0) {
				if (menuChoice == menuConfirm.items.length - 3) {
					skipInput = true;
					dirty = true;
					gameState = 12;
					if (gameState2 == 17) {
						if (extraDialog) {
							extraDialog = false;
							return;
						}
						menuChoice = 1;
						return;
					}
					menuChoice = 2;
					return;
				}
				menuChoice--;
				if (gameState2 != 17 && gameState2 != 19) {
					return;
				}
				if (!extraDialog) {
					saveSlot = (byte) menuChoice;
				}
				if (gameState2 == 17) {
					if (extraDialog) {
						if (menuChoice == confirmMenu.items.length - 5) {
							saveOrLoadGame(true);
							animator.setPaused(false);
						}
						extraDialog = false;
						return;
					}
					// A free slot below the limit of 10 saves at once; an existing slot asks
					// first.
					if (GameMidlet.saveCount < 10 && menuChoice == GameMidlet.saveCount) {
						saveOrLoadGame(true);
						animator.setPaused(false);
						extraDialog = false;
					} else {
						// ask before overwriting an existing save
						extraDialog = true;
						String[] wrapped;
						String[] entries;
						int[] entryColors = new int[(entries = new String[(wrapped = Conversation.wrapText(strings[35], menuFont, panelWidth)).length + 5]).length];
						int[] entryFlags = new int[entries.length];
						for (int line = wrapped.length; line > 0; line--) {
							entries[line] = wrapped[line - 1];
							entryColors[line] = 16711422;
							// 33554433 is 0x2000001, which adds bit 0x2000000 to the plain row
							// value 1.
							entryFlags[line] = 33554433;
						}
						int row = wrapped.length + 1;
						entries[row] = strings[2];
						entryFlags[row] = 1107296257;
						entryColors[row++] = 16711422;
						entries[row] = strings[3];
						entryFlags[row] = 1107296257;
						entryColors[row] = 16711422;
						confirmMenu.setup(menuFont, 6, 1, null, null, entries, entryFlags, entryColors, entries.length - 4, 16744319, -1, -1, -255, -255, 0);
					}
				} else {
					saveOrLoadGame(false);
					animator.setPaused(false);
				}
				menuChoice = 0;
				return;
			}
			return;
		case 22:
			break;
		default:
			return;
		}
		// States that break out of the switch switch the animator to mode 2.
		animator.setMode(2);
	}
}
