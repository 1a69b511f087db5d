import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class BattleScreen implements Drawable {
	static final String ROMAN_SUFFIXES[] = new String[]{
		" I",
		" II",
		" III",
		" IV",
		"V" };
	static final Font smallFont = GameMidlet.largeFont,
			largeFont = GameMidlet.mediumFont,
			defaultFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
	static final Boolean eventRun[];
	private final byte[][][] itemBonuses = new byte[ 11 ][ 3 ][ 14 ];
	static final AudioPlayer menuPanel;
	static final Font menuFont;
	static BattleScreen instance;
	static int mapWidth;
	static int mapHeight;
	static final short tileCosts[];
	static final short distances[];
	static int screenWidth;
	static int screenHeight;
	static int screenOffset;
	int gridStride;
	int gridCellCount;
	static final MapObject moveMarkers[];
	static final MapObject rangeMarkers[];
	int[][] rangeFrames;
	int[][] rangeFramesXY;
	int[][] rangeFramesX;
	int[][] rangeFramesY;
	short rangeMarkerCoords[] = new short[ 178 ];
	int rangeMarkerCount;
	MapObject extraMarkers[] = new MapObject[ 4 ];
	int extraMarkerCount;
	MapObject targetMarkers[] = new MapObject[ 8 ];
	int[][] targetFrames;
	int[][] targetFramesXY;
	int[][] targetFramesX;
	int[][] targetFramesY;
	int targetMarkerInfo[] = new int[ 8 ];
	int targetMarkerCount;
	static final MapObject pathMarkers[];
	Animator animator;
	private boolean active;
	private int currentGameState = 0;
	int gameState = -1;
	int secState = 0;
	private int returnState;
	private int prevState;
	private ScriptReader mainScript;
	private ScriptReader eventScript;
	private ScriptReader dialogScript;
	private boolean ignoreShowNotify;
	private boolean hasProgress;
	boolean retainMap;
	private Image backgroundImage;
	private Image panelImage;
	private Image portraitImage;
	private Image overlayImage;
	String strings[];
	private int menuDepth;
	byte cursorMode;
	private boolean resumedFromBackground;
	IsoEngine map;
	Commander eventQueue;
	Commander enemyUnits;
	Commander aiArmy;
	MapObject moveMarkerTemplate;
	int[][] moveFrames;
	int[][] moveFramesY;
	int[][] moveFramesX;
	int[][] moveFramesXY;
	MapObject hoverMarker;
	MapObject cursorCell;
	Cursor selectionCursor;
	int cursorX;
	int cursorY;
	int cameraX;
	int cameraY;
	int nodeCount;
	int gridOriginX;
	int gridOriginY;
	int offsetX;
	int offsetY;
	Unit activeUnit;
	int pathMarkerCount;
	final OptionList menuMain = midlet.mainMenu;
	final OptionList systemMenu = midlet.systemMenu;
	final OptionList confirmMenu = new OptionList();
	private int playerSide;
	int markCount;
	final short unitItems[][] = new short[ 6 ][ 8 ];
	final byte unitItemCounts[] = new byte[ 6 ];
	final byte attackItemCounts[] = new byte[ 6 ];
	final short unitEquipment[][] = new short[ 6 ][ 4 ];
	final short equippedItems[] = new short[ 6 ];
	private boolean cacheFlag;
	boolean systemMenuOpen;
	private boolean autoScroll;
	private int menuItemColor;
	int savedGameState;
	int savedSecState;
	int savedFrameCounter;

	// Colour of a stat value against a reference value, with the bonuses of the unit's equipped items added.
	private int statColor( final Unit unit, int baseValue, int referenceValue, int statIndex ){
		int bonus = 0;
		short item;
		// Slots are filled from the front, so the first slot with zero in its low seven bits ends
		// the scan and later slots are never summed.
		for (
				int slot = 0;
				slot < 4
						&&
				((item = unitEquipment[ unit.slot ][ slot ]) & 0x7f) != 0;
				slot++) {
			// Item word layout as read here: bits 0-6 must be non-zero for a filled slot, bits 7-8
			// give a tier from 0 to 3, and bits 9-15 give a type of 81 to 91 to fit the 11 rows of
			// itemBonuses. A type of 86 with tier 2 reads itemBonuses[5][2][statIndex].
			bonus += itemBonuses[ (item >> 9 & 0x7f) - 81 ][ item >> 7 & 3 ][ statIndex ];
		}
		int total;
		// Green means above the reference, red means below it, and white means equal.
		if( (total = baseValue + bonus) > referenceValue )return 0x7fff7f;
		if( total < referenceValue )return 0xff7f7f;
		return 0xffffff;
	}

	private void enterResupplyState(){
		System.out.println( "toUnitResupply" );
		final int status = getUnitStatus();
		int restored = 0;
		int messageId = -1;
		if( (status & 0x800000) != 0 ){
			final short oldHp = activeUnit.hp;
			// Heals half of hpMax using integer math, so an hpMax of 45 gives 22. The result is
			// then capped at hpMax.
			activeUnit.hp += activeUnit.hpMax * 50 / 100;
			if( activeUnit.hp > activeUnit.hpMax )activeUnit.hp = activeUnit.hpMax;
			// The message shows the HP actually gained after the cap, not the nominal half.
			restored = activeUnit.hp - oldHp;
			messageId = 147;
		} else if( (status & 0x4000000) != 0 ){
			restored = activeUnit.ammoMax - activeUnit.ammo;
			activeUnit.ammo = activeUnit.ammoMax;
			messageId = 148;
		}
		// The unit's sprite is taken off the update list and activeUnit is cleared before the turn
		// ends, so nothing later acts on the finished unit.
		map.map.removeUpdateObject( activeUnit.sprite );
		activeUnit.enabled = true;
		activeUnit = null;
		endPlayerTurn( false );
		secState = 0;
		map.map.removeObject( cursorCell, true );
		animator.setDelay( 33 );
		autoScroll = false;
		cacheFlag = false;
		// messageId stays at -1 when neither status bit is set, so strings[-1] would throw.
		// Callers must only enter this state with one of the two bits set.
		showText( replaceSubstring( strings[ messageId ], "%d", Integer.toString( restored ) ), 0xffffff, -255, screenHeight * 3 >> 2, 120 );
		selectAdjacentUnit( 54, false );
	}

	private void enterUseItemState() {
		System.out.println( "toUnitUseItemState, gameSecState=" + subStateNames[ secState ] );
		returnState = secState;
		secState = 9;
		menuDepth = 0;
		cursorMode = 0;
		final short items[] = unitItems[ activeUnit.slot ];
		// There is one row per carried item, plus a leading row at index 0, a closing row, and two
		// trailing rows that stay null.
		final String labels[] = new String[ unitItemCounts[ activeUnit.slot ] + 4 ];
		final int colors[] = new int[ labels.length ];
		final int flags[] = new int[ labels.length ];
		// Row 0 keeps the sub-state to go back to in bits 8 and up.
		flags[ 0 ] = returnState << 8;

		for( int row = labels.length - 3; row >= 1; row-- ){
			final short item = items[ row - 1 ];
			// Names come in pairs of strings starting at 114, keyed by type minus 48. For example,
			// type 50 with tier 1 gives strings[118] + " II".
			labels[ row ] = strings[ 114 + (((item >>> 9) - 48) << 1) ] + ROMAN_SUFFIXES[ item >> 7 & 3 ];
			colors[ row ] = 0xfefefe;
			// The flags hold the item's low seven bits at bit 16 and its type and tier bits
			// shifted down by one.
			flags[ row ] = 0x48000000 | (item & 0x7f) << 16 | (item & 0xfe00) >> 1;
		}
		labels[ labels.length - 3 ] = strings[ 169 ];
		colors[ labels.length - 3 ] = 0xfefefe;
		flags[ labels.length - 3 ] = 0x40000000;
		menuMain.setup( menuFont, 6, 1, null, null, labels, flags, colors, 1, 0xff7f7f, -1, menuItemColor, 0, 60, 0 );
		menuMain.baseOffset = -30;
	}

	// Whether a target lies in the ring between the active unit's minimum and maximum range.
	private boolean hasTargetInRange( final int side ){
		int targetFlags;
		if( side == 1 ){
			// A unit with no ammo and no attack items cannot have a target, so the scan is
			// skipped.
			if( activeUnit.ammo == 0 && attackItemCounts[ activeUnit.slot ] == 0 )return false;
			targetFlags = 0x10000000;
		} else targetFlags = 0x8000000;
		// This sets the shared cameraX and cameraY as a side effect, and enterAttackState later
		// reads them as the range centre.
		this.cameraX = activeUnit.sprite.originX;
		cameraY = activeUnit.sprite.originY;
		final int top = cameraY - activeUnit.rangeMax;
		final int firstRow = top < 0 ? 0 : top;
		final TileMap tiles = map.map;
		final int bottom = cameraY + activeUnit.rangeMax;
		final int lastRow = bottom >= mapHeight ? mapHeight - 1 : bottom;
		for( int row = firstRow; row <= lastRow; row++ ){
			final int dy = row - cameraY;
			final int rowDistance = dy < 0 ? -dy : dy;
			// This is a diamond (Manhattan) scan. Each row is narrowed by its vertical distance,
			// and the rangeMin test cuts out the inner hole. With rangeMax 3 and a row 1 away,
			// columns run from centre-2 to centre+2.
			final int left = this.cameraX - activeUnit.rangeMax + rowDistance;
			// The left half stops before the centre column and the right half starts at it, so
			// every tile is tested only once.
			for( int col = left < 0 ? 0 : left; col < this.cameraX; col++ ){
				if( rowDistance + this.cameraX - col >= activeUnit.rangeMin ){
					final int index = col + row * mapWidth;
					// A tile flagged 0x2000000 counts as a target whatever objects stand on it.
					if( tiles.getTileFlagsAt( 0x2000000, index ) != 0 )return true;
					for( int n = 0; n < tiles.tileCounts[ index ]; n++ )
						if( (tiles.mapObjects[ n ][ index ].typeFlags & targetFlags) != 0 )return true;
				}
			}
			final int right = this.cameraX + activeUnit.rangeMax - rowDistance;
			final int lastCol = right > mapWidth - 1 ? mapWidth - 1 : right;
			for( int col = this.cameraX; col <= lastCol; col++ ){
				if( rowDistance - this.cameraX + col >= activeUnit.rangeMin ){
					final int index = col + row * mapWidth;
					if( tiles.getTileFlagsAt( 0x2000000, index ) != 0 )return true;
					for( int n = 0; n < tiles.tileCounts[ index ]; n++ )
						if( (tiles.mapObjects[ n ][ index ].typeFlags & targetFlags) != 0 )return true;
				}
			}
		}
		return false;
	}

	final void enterAttackState() {
		System.out.println( "toUnitAttackState" );
		returnState = secState;
		secState = 7;
		animator.setDelay( 33 );
		// Targets use the flag of the opposite side: player side 1 looks for 0x8000000 objects.
		markReachable( activeUnit, cameraX, cameraY, true, playerSide == 1 ? 0x8000000 : 0x10000000 );
		autoScroll = false;
	}

	private void markReachable( final Unit actor, int centerX, int centerY, final boolean showRange, final int sideFlags ) {
		final int top = centerY - actor.rangeMax;
		final int firstRow = top < 0 ? 0 : top;
		final int bottom = centerY + actor.rangeMax;
		final int lastRow = bottom >= mapHeight ? mapHeight - 1 : bottom;
		for( int row = firstRow; row <= lastRow; row++ ){
			final int dy = row - centerY;
			final int rowDistance = dy < 0 ? -dy : dy;
			final int left = centerX - actor.rangeMax + rowDistance;
			for( int col = left < 0 ? 0 : left; col < centerX; col++ ){
				if( rowDistance + centerX - col >= actor.rangeMin ){
					markTile( col, row, showRange, sideFlags );
				}
			}
			final int right = centerX + actor.rangeMax - rowDistance;
			final int lastCol = right > mapWidth - 1 ? mapWidth - 1 : right;
			for( int col = centerX; col <= lastCol; col++ ){
				if( rowDistance - centerX + col >= actor.rangeMin ){
					markTile( col, row, showRange, sideFlags );
				}
			}
		}
		// markCount is cleared after every marking pass.
		markCount = 0;
	}

	// Places a target marker on tiles holding an opposing object, otherwise a range marker when requested.
	private void markTile( int x, int y, boolean showRange, int sideFlags ){
		final TileMap m = map.map;
		if( x >= 0 && x <= mapWidth - 1 && y >= 0 && y <= mapHeight - 1 ){
			// The enemy mask is whichever of the two side bits is not in sideFlags.
			final int enemyFlags = 0x18000000 & ~sideFlags;
			int stepX = 1;
			int stepY = 1;
			int hasTarget = 0;
			final int index = x + y * mapWidth;
			// The 0x2000000 flag marks the tile as a target directly.
			if( m.getTileFlagsAt( 0x2000000, index ) != 0 )hasTarget = 1;
			if( hasTarget == 0 ){
				for( int n = 0; n < m.tileCounts[ index ]; n++ ){
					if( (m.mapObjects[ n ][ index ].typeFlags & enemyFlags) != 0 ){
						hasTarget = 1;
						break;
					}
				}
			}
			// Markers are drawn one tile down and right, except on the last column or row, where
			// there is no such tile. Each edge case has its own frame set.
			if( x == mapWidth - 1 )stepX = 0;
			if( y == mapHeight - 1 )stepY = 0;
			MapObject marker = null;
			if( hasTarget != 0 ){
				// 0x1000000 flags the tile as targeted. clearMarks removes it again using the
				// index stored in targetMarkerInfo.
				m.tileFlags[ index ] |= 0x1000000;
				if( targetMarkerCount == targetMarkers.length ){
					// The marker arrays grow four at a time. Index 0 is the template, which must
					// already exist because new slots are copied from it.
					final MapObject grownMarkers[] = new MapObject[ targetMarkers.length + 4 ];
					final int grownInfo[] = new int[ targetMarkers.length + 4 ];
					System.arraycopy( targetMarkers, 0, grownMarkers, 0, targetMarkerCount );
					System.arraycopy( targetMarkerInfo, 0, grownInfo, 0, targetMarkerCount );
					targetMarkers = grownMarkers;
					targetMarkerInfo = grownInfo;
				}
				if( targetMarkers[ targetMarkerCount ] == null )targetMarkers[ targetMarkerCount ] = targetMarkers[ 0 ].copy();
				marker = targetMarkers[ targetMarkerCount ];
				// The info word packs x into bits 24 and up, y into bits 16 to 23, and the tile
				// index into the low 16 bits. This assumes maps are no larger than 65536 tiles.
				targetMarkerInfo[ targetMarkerCount ] = x << 24 | y << 16 | index;
			}
			if( showRange ){
				// rangeMarkers and rangeMarkerCoords do not grow. Marking more than 178 range
				// tiles would overflow the coordinate array.
				if( rangeMarkers[ rangeMarkerCount ] == null )rangeMarkers[ rangeMarkerCount ] = rangeMarkers[ 0 ].copy();
				// The coordinates are packed as x<<8 | y, which needs y to be below 256.
				rangeMarkerCoords[ rangeMarkerCount ] = (short) (x << 8 | y);
				rangeMarkers[ rangeMarkerCount ].tick = 0;
				rangeMarkers[ rangeMarkerCount ].aniFrame = 0;
			}
			if( stepX != 0 ){
				if( stepY != 0 ){
					if( hasTarget != 0 )marker.frames = targetFramesXY;
					else if( showRange )rangeMarkers[ rangeMarkerCount ].frames = rangeFramesXY;
				} else if( hasTarget != 0 )marker.frames = targetFramesX;
				else if( showRange )rangeMarkers[ rangeMarkerCount ].frames = rangeFramesX;
			} else if( stepY != 0 ){
				if( hasTarget != 0 )marker.frames = targetFramesY;
				else if( showRange )rangeMarkers[ rangeMarkerCount ].frames = rangeFramesY;
			} else if( hasTarget != 0 )marker.frames = targetFrames;
			else if( showRange )rangeMarkers[ rangeMarkerCount ].frames = rangeFrames;
			final int drawX = stepX != 0 ? x + 1 : x;
			final int drawY = stepY != 0 ? y + 1 : y;
			// A target tile gets only a target marker. The range marker prepared above is not
			// placed and its count does not move on.
			if( hasTarget != 0 ){
				m.placeObject( marker, (short) drawX, (short) drawY );
				targetMarkerCount++;
				return;
			}
			if( showRange ){
				m.placeObject( rangeMarkers[ rangeMarkerCount++ ], (short) drawX, (short) drawY );
			}
		}
	}

	final void clearMarks() {
		for( int n = 0; n < rangeMarkerCount; n++ )map.map.removeObject( rangeMarkers[ n ], false );
		rangeMarkerCount = 0;
		for( int n = 0; n < targetMarkerCount; n++ ){
			map.map.removeObject( targetMarkers[ n ], false );
			map.map.tileFlags[ targetMarkerInfo[ n ] & 0xffff ] &= 0xfeffffff;
		}
		targetMarkerCount = 0;
	}

	private void showAttackMenu( final boolean confirm ){
		if( confirm )gameState = 18;
		else gameState = 20;
		final String labels[] = new String[ 4 ];
		final int colors[] = new int[ labels.length ];
		final int flags[] = new int[ labels.length ];
		labels[ 1 ] = strings[ gameState == 20 ? 4 : 36 ];
		colors[ 1 ] = 0xffffff;
		flags[ 1 ] = 1;
		confirmMenu.setup( menuFont, 6, 1, null, null, labels, flags, colors, -1, 0xff7f7f, 160, -1, -255, -255, 0 );
	}

	final void clearHighlights(){
		final TileMap tiles = map.map;
		// An originX of -1 means the hover marker is not currently placed.
		if( hoverMarker.originX != -1 ){
			tiles.removeObjectFromTile( hoverMarker, hoverMarker.originX, hoverMarker.originY );
			hoverMarker.originY = -1;
			hoverMarker.originX = -1;
		}
		for( int n = 0; n < nodeCount; n++ )tiles.removeObject( moveMarkers[ n ], true );
		for( int n = 0; n < pathMarkerCount; n++ )tiles.removeObject( pathMarkers[ n ], false );
		pathMarkerCount = 0;
		// The camera is reset to -1 so nothing reads a stale centre.
		cameraY = -1;
		cameraX = -1;
		nodeCount = 0;
	}

	final void enterMoveState( final int unitX, final int unitY, final int targetX, final int targetY, int sideFlags ){
		System.out.println( "toUnitMoveState" );
		clearHighlights();
		final TileMap tiles = map.map;
		secState = 5;
		animator.setDelay( 33 );
		updateViewport( unitX, unitY, targetX, targetY, true );
		computeDistances( offsetX, offsetY );
		// Move points are scaled by 100 to match tile costs, where plain ground costs 100.
		activeUnit.movePoints = (short) (activeUnit.moveMax * 100);
		int cellX = gridOriginX;
		int cellY = gridOriginY;
		nodeCount = 0;
		markReachable( activeUnit, unitX, unitY, false, sideFlags );
		final int cellCount = gridCellCount;
		final int stride = gridStride;
		final int lastColumn = mapWidth - 1;
		final int lastRow = mapHeight - 1;
		for( int cell = 0; cell < cellCount; cell++ ){
			// Occupied cells are skipped, except the target cell, which stays reachable.
			if( cellX == targetX && cellY == targetY || findUnitAt( cellX, cellY ) == null ){
				// A distance of 0 is the start cell and gets no marker.
				if( distances[ cell ] <= activeUnit.movePoints && distances[ cell ] != 0 ){
					if( moveMarkers[ nodeCount ] == null )moveMarkers[ nodeCount ] = moveMarkerTemplate.copy();
					final MapObject marker = moveMarkers[ nodeCount ];
					marker.aniState = 0;
					marker.aniFrame = 0;
					marker.tick = 0;
					marker.drawMode = 0;
					marker.drawOffset = 0;
					int stepX = 0, stepY = 0;
					if( cellX < lastColumn )stepX = 1;
					if( cellY < lastRow )stepY = 1;
					if( stepX == 0 ){
						if( stepY == 0 )marker.frames = moveFrames;
						else marker.frames = moveFramesY;
					} else if( stepY == 0 )marker.frames = moveFramesX;
					else marker.frames = moveFramesXY;
					if( stepX == 1 && stepY == 1 ){
						marker.drawMode = 1;
						marker.drawOffset = tiles.tileSize;
					}
					tiles.placeObject( marker, (short) (cellX + stepX), (short) (cellY + stepY) );
					nodeCount++;
				}
			}
			cellX++;
			// The grid is walked row by row, gridStride cells wide, starting at gridOriginX and
			// gridOriginY.
			if( cellX == gridOriginX + stride ){
				cellX = gridOriginX;
				cellY++;
			}
		}
		autoScroll = false;
	}

	// Centres the cost grid on the given tile and fills tileCosts with the movement cost of each cell.
	final void updateViewport( int x, int y, final int targetX, int targetY, boolean blockOccupied ){
		final TileMap tiles = map.map;
		this.cameraX = x;
		this.cameraY = y;
		offsetX = gridStride >> 1;
		offsetY = gridStride >> 1;
		// The grid is centred on the tile, but pushed inward near map edges so it stays on the
		// map. It is clamped at 0 as a final guard.
		if( x < gridStride >> 1 )offsetX = x;
		if( x >= mapWidth - (gridStride >> 1) )offsetX = x - mapWidth + gridStride;
		if( y < gridStride >> 1 )offsetY = y;
		if( y >= mapHeight - (gridStride >> 1) )offsetY = y - mapHeight + gridStride;
		gridOriginX = x - offsetX;
		gridOriginY = y - offsetY;
		if( gridOriginX < 0 )gridOriginX = 0;
		if( gridOriginY < 0 )gridOriginY = 0;
		int cellX = gridOriginX, cellY = gridOriginY;
		int occupied = 0;
		final int cellCount = gridCellCount;
		for( int cell = 0; cell < cellCount; cell++ ){
			int flags = tiles.getTileFlags( 0x388fffff, cellX, cellY );
			// Cells holding the opposing side's units block movement, except the target cell.
			if( blockOccupied )occupied = (flags & (playerSide == 1 ? 0x10000000 : 0x8000000)) != 0 ? 1 : 0;
			if( occupied != 0 && (targetX != cellX || targetY != cellY) ){
				flags = 0x20000000;
			}
			if( (flags & 0x800000) > 0 ){
				flags = 0x20000000;
			}
			int cost;
			// 0x3fff marks a cell as impassable.
			if( (flags & 0x20000000) > 0 )cost = 0x3fff;
			else {
				int modifier;
				// Bits 8 to 15 of the terrain info hold a signed modifier. Values above 128 are
				// sign-extended, so 0xF0 becomes -16 and the cost becomes 116.
				if( (modifier = (terrainInfo( flags ) & 0xff00) >> 8) > 128 ){
					modifier |= 0xffffff00;
				}
				cost = 100 - modifier;
			}
			tileCosts[ cell ] = (short) cost;
			cellX++;
			if( cellX == gridOriginX + gridStride ){
				cellX = gridOriginX;
				cellY++;
			}
		}
	}

	private void enterSelectState( final boolean slowDown ){
		System.out.println( "toUnitSelState, org gameSecState=" + subStateNames[ secState ] );
		if( secState == 5 ){
			cameraX = activeUnit.sprite.originX;
			cameraY = activeUnit.sprite.originY;
			// When the camera moves back onto the unit, the cursor jumps with it and any queued
			// event commands are dropped.
			if( cameraX != cursorX || cameraY != cursorY ){
				map.centerOnTile( cameraX, cameraY );
				map.map.removeObject( selectionCursor, true );
				map.map.placeObject( selectionCursor, (short) cameraX, (short) cameraY );
				cacheFlag = true;
				cursorX = cameraX;
				cursorY = cameraY;
				eventQueue.execIndex = 0;
				eventQueue.commandCount = 0;
				eventQueue.waiting = false;
			}
		}
		secState = 4;
		if( slowDown )animator.setDelay( 100 );
		final String labels[] = new String[ 9 ];
		final int colors[] = new int[ 9 ];
		final int flags[] = new int[ 9 ];
		labels[ 1 ] = strings[ 47 ];
		flags[ 1 ] = 0x44000000;
		colors[ 1 ] = 0xfefefe;
		final boolean canAttack = hasTargetInRange( playerSide );
		if( activeUnit.ammo == 0 && attackItemCounts[ activeUnit.slot ] == 0 ){
			labels[ 2 ] = strings[ 59 ];
			colors[ 2 ] = 0xff7f7f;
		} else {
			labels[ 2 ] = strings[ 48 ];
			colors[ 2 ] = canAttack ? 0xfefefe : 0x7f7f7f;
		}
		// Attack can be selected only when a target is in range. Its row is still shown in grey or
		// red otherwise.
		flags[ 2 ] = 0x4000000 | (canAttack ? 0x40000000 : 0);
		labels[ 3 ] = equippedItems[ activeUnit.slot ] > 0
				? strings[ 93 + (((equippedItems[ activeUnit.slot ] >> 9) - 1) << 1) ] + ROMAN_SUFFIXES[ equippedItems[ activeUnit.slot ] >> 7 & 3 ]
				: strings[ 49 ];
		flags[ 3 ] = 0x4000000 | (equippedItems[ activeUnit.slot ] > 0 ? 0x48000000 | (equippedItems[ activeUnit.slot ] & 0x7f) << 16 : 0);
		colors[ 3 ] = equippedItems[ activeUnit.slot ] > 0 ? 0xfefefe : 0x7f7f7f;
		final boolean canUseItem = unitItemCounts[ activeUnit.slot ] > 0 && (activeUnit.flags & 0x8000000) == 0;
		labels[ 4 ] = strings[ 50 ];
		flags[ 4 ] = 0x4000000 | (canUseItem ? 0x40000000 : 0);
		colors[ 4 ] = canUseItem ? 0xfefefe : 0x7f7f7f;
		final int status = getUnitStatus();
		labels[ 5 ] = strings[ status == 0x4000000 ? 53 : 54 ];
		flags[ 5 ] = 0x4000000 | (status > 0 ? 0x40000000 : 0);
		colors[ 5 ] = status > 0 ? 0xffffaf : 0x7f7f7f;
		labels[ 6 ] = strings[ 169 ];
		flags[ 6 ] = 0x44000000;
		colors[ 6 ] = 0xfefefe;
		menuMain.setup( menuFont, 6, 1, null, null, labels, flags, colors, 1, 0xff7f7f, -1, menuItemColor, 0, 60, 0 );
		menuMain.baseOffset = -30;
	}

	private void enterGeneralMenu(){
		System.out.println( "toGeneralMenu" );
		// While the enemy or AI commanders are still waiting, the system menu opens instead of the
		// general menu.
		if( enemyUnits.waiting | aiArmy.waiting ){
			enterSystemMenu();
			return;
		}
		// Re-entering from state 3 keeps the original return state instead of overwriting it with
		// 3.
		if( secState != 3 ){
			prevState = returnState = secState;
			secState = 3;
		}
		animator.setDelay( 100 );
		menuDepth = 1;
		final String menuGeneral[] = new String[ 9 ];
		final short icons[] = new short[ 9 ];
		final int colors[] = new int[ 9 ];
		final int flags[] = new int[ 9 ];
		menuGeneral[ 1 ] = strings[ 51 ];
		for( int row = 1; row < 7; row++ ){
			icons[ row ] = -1;
			flags[ row ] = 0x40000001;
			colors[ row ] = 0xfefefe;
		}
		menuGeneral[ 2 ] = strings[ 41 ];
		menuGeneral[ 3 ] = strings[ 42 ];
		menuGeneral[ 4 ] = strings[ 43 ];
		menuGeneral[ 5 ] = strings[ 19 ];
		menuGeneral[ 6 ] = strings[ 177 ];
		menuGeneral[ 7 ] = "";
		icons[ 7 ] = 0;
		menuGeneral[ 8 ] = "";
		icons[ 8 ] = 4;
		menuMain.setup( menuFont, 6, 1, GameMidlet.menuIcons, icons, menuGeneral, flags, colors, 1, 0xff7f7f, -1, -1, -255, -255, 0 );
		menuMain.baseOffset = -30;
		menuPanel.play( 3, 1 );
	}

	private void enterSystemMenu(){
		// States 12 and 14 to 21 never open the system menu. State 12 is the system menu itself.
		switch( currentGameState ){
			case 12:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
				return;
			default:
				systemMenuOpen = true;
				System.out.println( "toSystemMenu, gameState=" + stateNames[ currentGameState ] + ", secState=" + subStateNames[ secState ] );
				savedGameState = currentGameState;
				savedSecState = secState;
				savedFrameCounter = animator.frameCounter;
				gameState = 12;
				animator.setDelay( 100 );
				secState = 0;
				hasProgress = eventQueue.waiting | enemyUnits.waiting | aiArmy.waiting;
				final int colors[] = systemMenu.colors;
				final int flags[] = systemMenu.flags;
				// The third entry is enabled only in state 11 outside sub-state 18, or when
				// nothing is pending and the sub-state is 0 or 3.
				if( savedGameState == 11 && savedSecState != 18 || !hasProgress && (savedSecState == 0 || savedSecState == 3) ){
					flags[ 2 ] = 0x40000001;
					colors[ 2 ] = 0xfefefe;
				} else {
					flags[ 2 ] = 1;
					colors[ 2 ] = 0x7f7f7f;
				}
				systemMenu.selected = 1;
				systemMenu.baseOffset = savedGameState == 6 ? -30 : 0;
				menuPanel.play( 3, 1 );
				return;
		}
	}

	public final void releaseResources( boolean full ){
		System.out.println( "releaseResources(" + full + ")" );
		try {
			throw new IllegalArgumentException();
		} catch( IllegalArgumentException e ){
			// logs the stack of the caller that requested the release
			e.printStackTrace();
		}
		if( full ){
			// When retainMap is set, the scripts and map survive a full release. The flag is then
			// cleared, so it only protects a single release.
			if( !retainMap ){
				if( eventScript != null ){
					eventScript.close();
					eventScript = null;
				}
				if( mainScript != null ){
					mainScript.close();
					mainScript = null;
				}
				if( dialogScript != null ){
					dialogScript.close();
					dialogScript = null;
				}
				map = null;
			}
			active = false;
			retainMap = false;
			overlayImage = null;
			portraitImage = null;
			panelImage = null;
			backgroundImage = null;
		}
		menuPanel.stop();
	}

	public final void onHide(){
		System.out.println( "GameCanvalet.hideNotify()" );
		animator.setRunning( 0 );
		// States 2, 3 and 4 do not open the system menu when the screen is hidden.
		if( currentGameState != 2 && currentGameState != 3 && currentGameState != 4 ){
			enterSystemMenu();
		}
	}

	public final void onShow(){
		System.out.println( "GameCanvalet.showNotify()" );
		System.out.println( ignoreShowNotify );
		// A flag set before the hide is consumed on the next show, so that show is not treated as
		// a resume from the background.
		if( ignoreShowNotify ){
			ignoreShowNotify = false;
		} else {
			resumedFromBackground = true;
		}
		animator.setRunning( 1 );
	}
}
