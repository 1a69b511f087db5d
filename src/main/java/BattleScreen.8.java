import java.io.IOException;
import java.util.Hashtable;
import javax.microedition.lcdui.Font;

public final class BattleScreen implements Drawable {
	static final Font smallFont = GameMidlet.smallFont;
	static final Font largeFont = GameMidlet.largeFont;
	static final Font defaultFont = Font.getFont(64, 0, 0);
	static final Boolean[] flags;

	static int mapWidth;
	static int mapHeight;
	static int screenHeight;
	static int offsetX;
	int gridStride;
	int cursor3;
	int[][] propFrames;
	int[][] grid;
	int[][] flags2;
	short[] blockTable = new short[178];
	int[][] heroFrames;
	MapObject boardSprite;
	int boardLimit;
	int secState = 0;
	byte difficulty2 = 1;
	short levelNumber = 1;
	short rewardPoints;
	short pendingRewards;
	String[] strings;
	
	IsoEngine map;

	Commander eventQueue;			// command queue
	Commander enemyUnits;
	Commander aiArmy;
	
	Hashtable pieceTemplates = new Hashtable();
	Hashtable imageCache = new Hashtable();

	int cursorX;
	int cursorY;

	boolean running;
	Unit activeUnit;
	private int defeated;
	
	final short[][] attackItemSlots = new short[6][8];
	final byte[] attackItemCounts = new byte[6];
	
	int cursorIndex;
	int[] sortKeys = new int[4];
	Unit[] sortPieces = new Unit[4];
	int slot;
	
	private void releaseSlot(int cloneId, Unit u) {
		// A cloneId of -1 does not use the slot list and takes the count from extraByte instead.
		if (cloneId == -1) {
			u.extraByte--;
			return;
		}
		
		// each slot holds the clone id from bit 7 up and a count in the low 7 bits
		final int cloneBits = cloneId << 7;
		for (int k = 0, count = attackItemCounts[u.nameId]; k < count; k++) {
			final short slot; 
			// A slot matches when its bits from 7 up equal cloneId << 7. Only the first matching
			// slot is changed, and if none matches nothing happens.
			if (((slot = attackItemSlots[u.nameId][k]) & 0xff80) == cloneBits) {
				final short slotCount;
				// Subtracting 1 lowers only the low 7 count bits while they are above zero. For
				// example, clone 3 with count 2 is 0x182 and becomes 0x181, which keeps the slot.
				// From 0x181 the result is 0x180, whose count is zero, so the slot is dropped.
				if (((slotCount = (short) (slot - 1)) & 0x7f) != 0) {
					attackItemSlots[u.nameId][k] = slotCount;
					break;
				} else {
					// count reached zero: drop the slot
					for (int j = k; j < count - 1; j++) {
						attackItemSlots[u.nameId][j] = attackItemSlots[u.nameId][j + 1];
					}

					attackItemCounts[u.nameId]--; 
					break;
				}
			}
		} 
	}
	
	private void queueFloatingText(int x, int y, int delay) {
		final int negDelay = -delay;
		// The packed value holds x in the high 16 bits and y in the low 16 bits. y must be between
		// 0 and 65535 or it will overwrite x.
		final int packedXY = x << 16 | y;

		// two sprites, the second one started half its last frame value later
		MapObject hitSprite;
		(hitSprite = createTextSprite()).animTime = (short) negDelay;
		eventQueue.enqueue(5, packedXY, new Object[] { hitSprite, flags[1] });
		(hitSprite = createTextSprite()).animTime = (short) (negDelay - (hitSprite.frames[0][hitSprite.frames[0].length - 1] >> 1));
		eventQueue.enqueue(5, packedXY, new Object[] { hitSprite, flags[1] });
	}

	private void retirePiece(Unit u) {
		if (u.nameId >= 6) {
			// find and remove from the army list
			int k = 0;
			for (; k < aiArmy.size; k++) {
				if (aiArmy.units[k] == u) {
					break;
				}
			} 
			for (int j = k + 1; j < aiArmy.size; j++) {
				aiArmy.units[j - 1] = aiArmy.units[j];
			}
			rewardPoints += u.influence;
			pendingRewards++;
			aiArmy.size--;
		} else {
			// mark as removed
			u.flags = u.flags & ~0x1f | 0x10000000;
		}

		// add to queue to be removed
		if (slot == sortKeys.length) {
			int[] newKeys = new int[slot + 4];
			System.arraycopy(sortKeys, 0, newKeys, 0, slot);
			sortKeys = newKeys;
			
			Unit[] newPieces = new Unit[slot + 4];
			System.arraycopy(sortPieces, 0, newPieces, 0, slot);
			sortPieces = newPieces;
		}

		// tile x in the high half, tile y in the low half
		sortKeys[slot] = (u.type.tileX << 16) | (u.type.tileY);
		sortPieces[slot++] = u;				
	}
	
	private void flushQueue() {
		// Removes queued units from the map
		eventQueue.enqueue(15, 0, null);
		eventQueue.enqueue(3, cursorIndex, null);
		for (int k = 0; k < slot; k++) {
			Unit u = sortPieces[k];
			final short nameId = u.nameId;

			eventQueue.enqueue(7, sortKeys[k], null);
			eventQueue.enqueue(5, sortKeys[k], new Object[] { boardSprite, flags[0] });
			
			if (nameId >= 6) {
				eventQueue.enqueue(11, 0, u);
				eventQueue.enqueue(20, 42731266, strings[39] + u.money);

				if (nameId == 18) {
					MapObject decalSprite;
					(decalSprite = createDecalSprite()).animTime = (short) -boardLimit;
					// A nameId 18 leaves decals on the two tiles above it, at y-1 and y-2. The
					// removal code below scans those same two cells by kind.
					map.board.place(decalSprite, (short)(sortKeys[k] >>> 16), (short) ((sortKeys[k] & 0xffff) - 1));

					(decalSprite = createDecalSprite()).animTime = (short) -boardLimit;
					map.board.place(decalSprite, (short)(sortKeys[k] >>> 16), (short) ((sortKeys[k] & 0xffff) - 2));
				}
			}
			
			eventQueue.enqueue(3, boardLimit, null);
			
			eventQueue.enqueue(6, 0, u.type);

			if (nameId < 6) {
				eventQueue.enqueue(17, u.nameId, null);
			} else {
				if (nameId == 18) {
					// object of kind 19 in the tile above
					int cell = (sortKeys[k] >>> 16) + (mapWidth * ((sortKeys[k] & 0xffff) - 1));
					for (int entry = 0; entry < map.board.objectCounts[cell]; entry++) {
						if (map.board.objects[entry][cell].kind == 19) {
							eventQueue.enqueue(6, 0, map.board.objects[entry][cell]);
							break;
						}
					}

					// object of kind 18 one row further up
					int decalCell = cell;

					decalCell -= mapWidth;
					for (int entry = 0; entry < map.board.objectCounts[decalCell]; entry++) {
						if (map.board.objects[entry][decalCell].kind == 18) {
							eventQueue.enqueue(6, 0, map.board.objects[entry][decalCell]);
							break;
						}
					}
				}
			}
		}
		// Emptying the queue here means every unit retired since the last flush is handled exactly
		// once.
		slot = 0;

		// return cursor
		eventQueue.enqueue(7, (cursorX << 16) | cursorY, null);
		eventQueue.enqueue(14, 0, null);
		eventQueue.enqueue(22, 0, null);
	}

	final int checkWinLoss() {
		System.out.println("checkGameCondition()");
		// lose stays true unless some enemy unit has hit points above zero, so an empty enemyUnits
		// list counts as a loss.
		boolean win = false, lose = true;
		for (int k = 0, size = enemyUnits.size; k < size; k++) {
			if (enemyUnits.units[k].hitPoints > 0) {
				lose = false;
				break;
			}
		}
		
		// check if a unit stands on a trigger tile
		for (int k = 0, limit = enemyUnits.size; k < limit; k++) {
			
			if (enemyUnits.units[k] == null) {
				continue;
			}
			
			final MapObject u = enemyUnits.units[k].type;
			// At most one trigger fires per call because of the break. Clearing that flag bit on
			// every tile makes each trigger spawn its wave only once.
			if (map.board.hasTileFlag(2097152, u.tileX, u.tileY)) {
				switch (difficulty2) {
				case 3:
					spawnPiece((short) 76, 14, 16, (byte) 2, false);
					spawnPiece((short) 76, 16, 16, (byte) 2, false);
					spawnPiece((short) 73, 15, 18, (byte) 2, false);
					spawnPiece((short) 73, 2, 18, (byte) 2, false);
					spawnPiece((short) 76, 1, 21, (byte) 2, false);
					spawnPiece((short) 76, 3, 21, (byte) 2, false);
					break;
				case 6:
					spawnPiece((short) 78, 12, 2, (byte) 0, false);
					spawnPiece((short) 70, 12, 4, (byte) 0, false);
					spawnPiece((short) 78, 14, 27, (byte) 0, false);
					spawnPiece((short) 70, 14, 25, (byte) 0, false);
					break;
				case 7:
					spawnPiece((short) 76, 14, 9, (byte) 0, false);
					spawnPiece((short) 76, 14, 2, (byte) 0, false);
					spawnPiece((short) 76, 15, 4, (byte) 0, false);
					spawnPiece((short) 76, 14, 5, (byte) 0, false);
					spawnPiece((short) 76, 15, 7, (byte) 0, false);
					break;
				case 8:
					spawnPiece((short) 71, 3, 20, (byte) 3, false);
					spawnPiece((short) 78, 6, 31, (byte) 3, false);
					spawnPiece((short) 78, 8, 36, (byte) 2, false);
					spawnPiece((short) 78, 17, 35, (byte) 0, false);
					spawnPiece((short) 71, 15, 28, (byte) 1, false);
					spawnPiece((short) 72, 10, 32, (byte) 3, false);
					break;
				case 9:
					spawnPiece((short) 73, 3, 24, (byte) 2, false);
					spawnPiece((short) 73, 6, 24, (byte) 2, false);
					spawnPiece((short) 73, 8, 24, (byte) 2, false);
					spawnPiece((short) 73, 15, 29, (byte) 1, false);
					spawnPiece((short) 73, 17, 29, (byte) 1, false);
					spawnPiece((short) 78, 8, 28, (byte) 3, false);
					break;
				case 10:
					spawnPiece((short) 84, 1, 3, (byte) 3, false);
					spawnPiece((short) 84, 2, 2, (byte) 3, false);
					spawnPiece((short) 84, 1, 1, (byte) 3, false);
					break;
				case 12:
					spawnPiece((short) 75, 11, 16, (byte) 3, false);
					spawnPiece((short) 75, 12, 19, (byte) 2, false);
					spawnPiece((short) 75, 15, 22, (byte) 0, false);
					spawnPiece((short) 75, 15, 14, (byte) 1, false);
					spawnPiece((short) 75, 19, 23, (byte) 2, false);
					spawnPiece((short) 75, 21, 14, (byte) 1, false);
					spawnPiece((short) 75, 19, 18, (byte) 1, false);
					break;
				case 13:
					spawnPiece((short) 75, 9, 13, (byte) 1, false);
					spawnPiece((short) 75, 11, 12, (byte) 1, false);
					break;
				case 15:
					spawnPiece((short) 73, 3, 8, (byte) 2, false);
					spawnPiece((short) 73, 0, 16, (byte) 2, false);
					spawnPiece((short) 73, 3, 24, (byte) 2, false);
					spawnPiece((short) 75, 4, 36, (byte) 0, false);
					spawnPiece((short) 75, 13, 35, (byte) 0, false);
					spawnPiece((short) 75, 23, 37, (byte) 0, false);
					break;
				case 16:
					spawnPiece((short) 74, 4, 25, (byte) 2, false);
					spawnPiece((short) 74, 8, 25, (byte) 2, false);
					spawnPiece((short) 74, 12, 25, (byte) 0, false);
					break;
				}
				
				clearFlagBits(2097152);
				activeUnit = null;
				break;
			}

			if (map.board.hasTileFlag(4194304, u.tileX, u.tileY)) {
				switch (difficulty2) {
				case 3:
					spawnPiece((short) 78, 18, 26, (byte) 1, false);
					spawnPiece((short) 78, 4, 27, (byte) 0, false);
					break;
				case 9:
					spawnPiece((short) 78, 3, 29, (byte) 3, false);
					spawnPiece((short) 78, 4, 20, (byte) 1, false);
					break;
				case 12:
					spawnPiece((short) 75, 28, 10, (byte) 1, false);
					spawnPiece((short) 75, 26, 10, (byte) 1, false);
					spawnPiece((short) 79, 28, 19, (byte) 0, false);
					spawnPiece((short) 79, 25, 22, (byte) 2, false);
					spawnPiece((short) 74, 27, 4, (byte) 1, false);
					break;
				case 13:
					spawnPiece((short) 84, 4, 3, (byte) 3, false);
					spawnPiece((short) 84, 3, 2, (byte) 3, false);
					spawnPiece((short) 84, 4, 1, (byte) 3, false);
					break;
				case 15:
					spawnPiece((short) 79, 33, 33, (byte) 1, false);
					spawnPiece((short) 79, 36, 26, (byte) 1, false);
					spawnPiece((short) 79, 33, 18, (byte) 1, false);
					spawnPiece((short) 73, 7, 23, (byte) 2, false);
					spawnPiece((short) 73, 10, 16, (byte) 2, false);
					spawnPiece((short) 79, 15, 28, (byte) 0, false);
					spawnPiece((short) 79, 23, 31, (byte) 0, false);
					spawnPiece((short) 79, 18, 18, (byte) 2, false);
					spawnPiece((short) 79, 23, 15, (byte) 3, false);
					spawnPiece((short) 79, 18, 25, (byte) 3, false);
					spawnPiece((short) 79, 22, 22, (byte) 1, false);
					break;
				case 16:
					spawnPiece((short) 85, 16, 21, (byte) 0, false);
					break;
				}
				
				clearFlagBits(4194304);
				activeUnit = null;
				break;
			}
		}
		
		// turn limit passed while the given unit is still in the army
		int condition;
		// Bit 0x1000000 means a loss once levelNumber passes the low byte while the unit with the
		// id in bits 8-15 is still in aiArmy. For example, conditions 0x01000A05 means the loss
		// happens after turn 5 if unit id 10 remains.
		if (((condition = map.board.conditions) & 0x1000000) == 0x1000000) {
			if (levelNumber > (condition & 0xff)) {
				final int unitId = (condition & 0xff00) >> 8;
				for (int k = 0, limit = aiArmy.size; k < limit; k++) {
					if (aiArmy.units[k].type.id == unitId) {
						lose = true;
						break;
					}
				}
			}
		}
		
		// the given unit has been removed
		if (((condition = map.board.conditions) & 0x800000) == 0x800000) {
			if ((enemyUnits.units[condition & 0xff].flags & 0x10000000) == 0x10000000) {
				lose = true;
			}
		}
		
		// Level 1 is won once aiArmy is down to exactly two units.
		if (difficulty2 == 1) {
			if (aiArmy.size == 2) {
				win = true;
			}
		}

		// army wiped out
		if ((condition & 0x40000000) == 0x40000000) {
			if (aiArmy.size == 0) {
				win = true;
			}
		}
		
		// every unit on a goal tile
		if ((condition & 0x20000000) == 0x20000000) {
			win = true;
		
			for (int k = 0, limit = enemyUnits.size; k < limit; k++) {
				final MapObject u = enemyUnits.units[k].type;
				if (!map.board.hasTileFlag(1048576, u.tileX, u.tileY)) {
					win = false;
					break;
				}
			}
		}
		
		// any unit on a goal tile
		if ((condition & 0x10000000) == 0x10000000) {
			for (int k = 0, limit = enemyUnits.size; k < limit; k++) {
				final MapObject u = enemyUnits.units[k].type;
				if (map.board.hasTileFlag(1048576, u.tileX, u.tileY)) {
					win = true;
					break;
				}
			}
		}

		// no object of the given kind left on the map
		if ((condition & 0x8000000) == 0x8000000) {
			// The low byte is an object kind. The win holds only if no cell on the whole map still
			// holds an object of that kind.
			final int type = condition & 0xff;
			int j = mapWidth * mapHeight;
			win = true;
			search:
				for (int i = 0; i < j; i++) {
					for (int k = 0, limit = map.board.objectCounts[i]; k < limit; k++) {
						if (map.board.objects[k][i].kind == type) {
							win = false;
							break search;
						}
					}
				}
		}

		// survived the given number of turns
		if ((condition & 0x4000000) == 0x4000000) {
			if (levelNumber > (condition & 0xff)) {
				win = true;
			}
		}
		
		// the given unit is no longer in the army
		if ((condition & 0x2000000) == 0x2000000) {
			win = true;
			final int unitId = condition & 0xff;
			for (int k = 0, limit = aiArmy.size; k < limit; k++) {
				if (aiArmy.units[k].type.id == unitId) {
					win = false;
					break;
				}
			}
		}
		
		// army shrunk to the given size: reinforcements
		if ((condition & 0x400000) == 0x400000) {
			// The threshold is in bits 8-15. Nothing here clears bit 0x400000, so this check runs
			// again on every call while the army stays at or below the threshold.
			if (((condition >> 8) & 0xff) >= aiArmy.size) {
				switch (difficulty2) {
				case 11:
					spawnPiece((short) 85, 17, 8, (byte) 0, false);
					break;
				case 16:
					spawnPiece((short) 77, 1, 22, (byte) 2, false);
					spawnPiece((short) 77, 3, 16, (byte) 2, false);
					spawnPiece((short) 77, 7, 18, (byte) 0, false);
					break;
				}
			}
		}
		
		// win is checked before lose, so meeting both conditions counts as a win. The return value
		// is 1 for a win, -1 for a loss and 0 otherwise.
		if (win) {
			eventQueue.enqueue(18, 0, null);
			int func = 2;
			switch (difficulty2) {
			case 2:
				func = 5;
				break;
			case 3:
				func = 8;
				break;
			}
			
			try {
				switchState(func, 100);
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			running = false;
			clearMarks();
			clearHighlights();
		} else {
		
			if (lose) {
				System.out.println("The player has been defeated!");
				secState = 0;
				defeated = 1;
				eventQueue.enqueue(19, 0, null);
				running = false;
				clearMarks();
				clearHighlights();
			}
		}
		
		return win ? 1 : lose ? -1 : 0;
	}
	
	private void spawnPiece(short nameId, int x, int y, byte heading, boolean animate) {
		final MapObject u;
		Unit p;
		(p = ((Unit) pieceTemplates.get(new Short(nameId))).copy()).hitPoints = p.maxHitPoints;
		p.extraByte = p.baseExtraByte;
		p.hasActed = false;
		p.actionPoints = p.maxActionPoints;
		p.type.heading = heading;
		(u = p.type).id = (short) ++map.board.lastId;
		imageCache.put(u, p);
		
		// When animate is true, placement happens later through the event queue; otherwise the
		// piece is put on the board at once.
		if (animate) {
			eventQueue.enqueue(5, (x << 16) | y, new Object[] { u, flags[0] });
		} else {
			map.board.place(u, (short) x, (short) y);
		}
		
		u.flags |= 0x10000000;
		// The units array is not grown here, so it must already have room for the new piece.
		aiArmy.units[aiArmy.size++] = p;
		
		try {
			map.loadSprite(u);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void clearFlagBits(final int bits) {
		// Covers every tile, mapWidth * mapHeight in total, in the same row-major order used by
		// the board arrays.
		final int count = BattleScreen.mapWidth * BattleScreen.mapHeight;
		// Clear the given bits on every tile.
		final int mask = ~bits;
		for (int k = 0; k < count; k++) {
			map.board.tileFlags[k] &= mask;
		}
	}
}
