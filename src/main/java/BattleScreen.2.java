import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class BattleScreen implements Drawable
{
	static final Font smallFont=GameMidlet.smallFont;
	static final Font largeFont=GameMidlet.mediumFont;
	static final Font defaultFont=Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	static BattleScreen instance;

	static final short[] shortTable;

	static int screenHeight;

	int moveCount;

	int turnNumber;
	MapObject aiController;

	Display2 animator;
	private boolean active;

	private int gameState2=0;

	private boolean hasProgress;

	byte difficulty2=1;

	short levelNumber=1;
	short rewardPoints;
	short pendingRewards;
	private int bonusTotal;

	int difficulty;
	int bonusScore;

	private int gameMode;
	boolean hasSelection;
	Unit selectedUnit;
	Unit hoverUnit;
	boolean inCombat;
	private boolean hasImages;
	boolean gameOver;
	private int animFrame2;
	boolean initialized;
	IsoEngine map;

	Commander enemyUnits;

	Commander aiArmy;

	Cursor cursor2;
	static final int[] savedPos;
	boolean running;

	int nodeCount;
	int bufferIndex;

	Unit activeUnit;
	byte difficulty3;

	int bestScore = Integer.MAX_VALUE;

	Unit[] units = new Unit[6];
	short[] baseUnitIds = new short[6];
	byte[][] unitEffects=new byte[6][9];
	short[] unitAtk=new short[6];

	private static final int[] unitMoves;

	final short[][] abilityIds = new short[6][8];
	final byte[] skillCountA = new byte[6];

	final short[][] attackItemSlots = new short[6][8];
	final byte[] attackItemCounts = new byte[6];

	final short[][] equipmentSlots = new short[6][4];
	final short[] inventoryItems = new short[128];

	final short[] cursorCoords = new short[6];

	boolean loaded;
	int slot;
	int mode;
	int savedSecState;
	byte[] extraData;
	boolean freshlySetUp;

	private void saveGame2(int i) throws IOException
	{
		try
		{
			System.out.println("saveGame("+i+"), cachedGameState="+stateNames[mode]);
			// Slot i is stored as record i+1, because record IDs in a RecordStore start at 1. A
			// new record is added only when the store holds exactly i records, so slots must be
			// filled in order.
			final RecordStore store=RecordStore.openRecordStore("save",true );
			final ByteArrayOutputStream buffer=new ByteArrayOutputStream(512);
			final DataOutputStream out=new DataOutputStream(buffer);
			out.writeInt(bestScore);
			out.writeByte(mode);
			// In mode 11 a zero is stored in place of savedSecState.
			if (mode==11)
			{
				out.writeByte(0);
			}
			else
			{
				out.writeByte(savedSecState);
			}
			for (int j=0; j<128; j++)
			{
				// Only the low 7 bits of each inventory entry are saved. setup2 clears those same
				// bits with 0xff80 and keeps the upper bits.
				out.writeByte(inventoryItems[j]&127);
			}

			// writeState writes its block prefixed by a short length, so a reader can skip or
			// slice it as one unit.
			writeState(out);

			for (int j=0; j<6; j++)
			{
				for (int k=0; k<4; k++)
				{
					out.writeShort(equipmentSlots[j][k]);
				}
				for (int k=0; k<9; k++)
				{
					out.writeByte(unitEffects[j][k]);
				}
			}
			out.writeByte(difficulty2);
			out.writeByte(gameMode);

			for (int j=0; j<6; j++)
			{
				Unit unit=units[j];
				if (unit==null)
				{
					// All six units must exist. A null aborts the save before anything is written
					// to the store.
					throw new IllegalArgumentException();
				}

				out.writeShort(unit.hpMax);
				out.writeByte(unit.attack);
				out.writeByte(unit.defense);
				out.writeByte(unit.dexterity);
				out.writeByte(unit.critical);
				out.writeByte(unit.accuracy);
				out.writeByte(unit.moveMax);
				out.writeByte(unit.ammoMax);
				out.writeByte(unit.rangeMin);
				out.writeByte(unit.rangeMax);
				out.writeByte(unit.influence);
			}

			if (mode==6)
			{
				out.writeShort(levelNumber);
				out.writeShort(bonusScore);
				out.writeShort(rewardPoints);
				out.writeByte(pendingRewards);
				out.writeByte(cursor2.posX);
				out.writeByte(cursor2.posY);
				map.getCenter(savedPos);
				out.writeShort(savedPos[0]);
				out.writeShort(savedPos[1]);
				out.writeBoolean(running);
				final ByteArrayOutputStream buffer2=new ByteArrayOutputStream(256);
				final DataOutputStream out2=new DataOutputStream(buffer2);
				// The loops below read enemyUnits.units[0..5], so more than six units cannot be
				// saved.
				if (enemyUnits.unitCount>6)
				{
					throw new IllegalStateException("com1.numUnits="+enemyUnits.unitCount);
				}
				// Both commanders write to two streams. The secondary bytes are appended only
				// after the six extra bytes, so the main data comes first in the record.
				enemyUnits.save(out,out2);
				aiArmy.save(out,out2);

				for (int j=0; j<6; j++)
				{
					out.writeByte(enemyUnits.units[j].extraByte);
				}
				final byte[] subBytes=buffer2.toByteArray();
				out.write(subBytes,0,subBytes.length);

				int cnt=0;

				// tiles is indexed [row][column]. ai is the column count, and heights gives the
				// number of rows in each column.
				int ai=map.map.tiles[0].length;
				for (int i3=0; i3<ai; i3++)
				{
					for (int j3=0; j3<map.map.heights[i3]; j3++)
					{
						final MapObject lc=map.map.tiles[j3][i3];
						if (lc.type==aiController.type)
						{
							cnt++;
						}
					}
				}

				// The count is written as a single byte, so a count above 255 is truncated in the
				// stored byte.
				out.writeByte(cnt);
				// write the origins of the counted objects, stopping after the last one
				writeLoop:
				for (int k3=0; k3<ai; k3++)
				{
					for (int l3=0; l3<map.map.heights[k3]; l3++)
					{
						final MapObject lc=map.map.tiles[l3][k3];
						if (lc.type==aiController.type)
						{
							out.writeByte(lc.originX);
							out.writeByte(lc.originY);
							// The first pass counted the matches, so the second pass stops as soon
							// as the last one has been written.
							if (--cnt==0)
							{
								break writeLoop;
							}
						}
					}
				}

				// The length is written as a short ahead of the raw bytes so a reader knows how
				// much to read.
				out.writeShort(extraData.length);
				out.write(extraData,0,extraData.length);

				GameMidlet.saveSlotTypes[i]=1;
				GameMidlet.saveSlotValues[i]=levelNumber;
			}
			else
			{
				GameMidlet.saveSlotTypes[i]=0;
				GameMidlet.saveSlotValues[i]=difficulty;
			}
			GameMidlet.saveSlotLevels[i]=difficulty2;
			out.close();
			// saveCount grows only when saving into the next unused slot. Overwriting an earlier
			// slot leaves it unchanged.
			if (GameMidlet.saveCount==i)
			{
				GameMidlet.saveCount++;
			}
			if (store.getNumRecords()==i)
			{
				System.out.println("Save game:adding new record");
				store.addRecord(buffer.toByteArray(),0,buffer.size());
			}
			else
			{
				System.out.println("Save game:replacing record");
				store.setRecord(i+1,buffer.toByteArray(),0,buffer.size());
			}

			GameMidlet.saveSaveSlots();

			store.closeRecordStore();
		}
		catch (RecordStoreException ex)
		{
			throw new IOException(ex.getMessage());
		}
	}

	/**
	 * The field order must match writeState exactly. This method does not read the short length
	 * prefix that writeState puts in front of the block.
	 */
	private void readState(DataInputStream datainputstream) throws IOException
	{
		for (int i = 0; i < 6; i++)
		{
			skillCountA[i] = datainputstream.readByte();
			attackItemCounts[i] = datainputstream.readByte();
			unitMoves[i] = datainputstream.readByte();
			byte byte0 = datainputstream.readByte();
			// A count above 8 runs past the end of abilityIds and throws
			// ArrayIndexOutOfBoundsException. The same applies to attackItemSlots below.
			for (int j = 0; j < byte0; j++)
			{
				abilityIds[i][j] = datainputstream.readShort();
			}

			byte0 = datainputstream.readByte();
			for (int k = 0; k < byte0; k++)
			{
				attackItemSlots[i][k] = datainputstream.readShort();
			}

			cursorCoords[i] = datainputstream.readShort();
			baseUnitIds[i] = datainputstream.readShort();
			unitAtk[i] = datainputstream.readShort();
			// unitMoves is read a second time per unit, mirroring writeState, and this second
			// value overwrites the first.
			unitMoves[i] = datainputstream.readByte();
		}

		difficulty = datainputstream.readInt();
		bonusTotal = datainputstream.readShort();
	}

	private byte[] writeState(DataOutputStream dataoutputstream) throws IOException
	{
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		DataOutputStream dataoutputstream1 = new DataOutputStream(bytearrayoutputstream);
		for (int i = 0; i < 6; i++)
		{
			dataoutputstream1.writeByte(skillCountA[i]);
			dataoutputstream1.writeByte(attackItemCounts[i]);
			dataoutputstream1.writeByte(unitMoves[i]);

			int j = 0;
			// Only the leading run of entries whose low 7 bits are nonzero is counted. The first
			// empty entry ends the list, even if later entries are set.
			for (int k = 0; k < 8 && (abilityIds[i][k] & 0x7f) != 0; k++)
			{
				j++;
			}

			dataoutputstream1.writeByte(j);
			for (int l = 0; l < j; l++)
			{
				dataoutputstream1.writeShort(abilityIds[i][l]);
			}

			int i1 = 0;
			for (int j1 = 0; j1 < 8 && (attackItemSlots[i][j1] & 0x7f) != 0; j1++)
			{
				i1++;
			}

			dataoutputstream1.writeByte(i1);
			for (int k1 = 0; k1 < i1; k1++)
			{
				dataoutputstream1.writeShort(attackItemSlots[i][k1]);
			}

			dataoutputstream1.writeShort(cursorCoords[i]);
			dataoutputstream1.writeShort(baseUnitIds[i]);
			dataoutputstream1.writeShort(unitAtk[i]);
			dataoutputstream1.writeByte(unitMoves[i]);
		}

		dataoutputstream1.writeInt(difficulty);
		dataoutputstream1.writeShort(bonusTotal);
		byte abyte0[] = bytearrayoutputstream.toByteArray();
		if (dataoutputstream != null)
		{
			dataoutputstream.writeShort(abyte0.length);
			dataoutputstream.write(abyte0, 0, abyte0.length);
		}
		return abyte0;
	}

	private void halveStats()
	{
		// The running flag is cleared here, so the halving happens at most once until running is
		// set again.
		if (!running)
		{
			return;
		}

		running = false;
		Unit unit = enemyUnits.units[0];
		// Integer division rounds down. For example, an hpMax of 25 becomes 12 and a level of 1
		// becomes 0, which is then raised back to 1.
		unit.hpMax /= 2;
		unit.level /= 2;
		if (unit.level == 0)
		{
			unit.level = 1;
		}

		unit.attack /= 2;
		unit.defense /= 2;
		unit.accuracy /= 2;
		unit.dexterity /= 2;
		unit.critical /= 2;
	}

	public final void setup2(int theGameMode, boolean newGame, byte b)
	{
		activeUnit = null;
		hoverUnit = null;

		freshlySetUp = true;
		loaded = false;
		nodeCount = 0;
		slot = 0;
		moveCount = 0;
		turnNumber = 0;

		System.out.println("setup(" + theGameMode + ", " + newGame + ", " + b + ")");

		gameMode = theGameMode;
		hasImages = newGame;
		difficulty3 = b;
		difficulty2 = 1;

		// When newGame is false, party state, equipment and the low inventory bits are all reset.
		// When it is true, they are kept.
		if (!newGame)
		{
			hasSelection = false;
			inCombat = false;
			selectedUnit = null;

			for (int j = 0; j < 6; j++)
			{
				if (units[j] != null)
				{
					if (map != null && map.map != null)
					{
						// The unit is removed from the map first so that no stale object remains
						// once the unit is disabled.
						map.map.removeObject(units[j].type);
					}

					units[j].enabled = false;
					// The value 1073741824 is 1<<30. It replaces all other flag bits on the
					// disabled unit.
					units[j].flags = 1073741824;
				}

				skillCountA[j] = 0;
				attackItemCounts[j] = 0;

				for (int i = 0; i < 4; i++)
				{
					equipmentSlots[j][i] = 0;
				}

				cursorCoords[j] = 0;
			}

			resetForBattle2(true);
			bestScore = Integer.MAX_VALUE;
			difficulty = 1000;
			gameOver = false;

			for (int i1 = 0; i1 < 128; i1++)
			{
				inventoryItems[i1] &= 0xff80;
			}

			unitMoves[0] = 2;
			unitMoves[1] = 2;
			unitMoves[2] = 2;
			unitMoves[3] = 3;
			unitMoves[4] = 2;
			unitMoves[5] = 1;
			initialized = true;
		}
		animFrame2 = 0;

		hasProgress = false;
		active = false;
		gameState2 = 0;
	}

	public final void setListener(Display2 animator)
	{
		this.animator = animator;
	}

}
