import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

public final class BattleScreen implements Drawable {
    static final Font baseFont = GameMidlet.baseFont;
    static final Font largeFont = GameMidlet.largeFont;
    static final Boolean[] switches;
    static final Font menuFont;

    static int mapWidth;
    static int mapHeight;

    static int screenWidth;
    static int screenHeight;
    static int screenX;
    static int screenY;

    // map
    IsoEngine map; // the map object

    MapObject pathNodes[] = new MapObject[4];
    int unitCount;

    int heroHighlights[][];
    int heroShades[][];

    MapObject buildings[] = new MapObject[8]; // buildings
    int buildingCount;
    int enemyFirst;

    static final MapObject reserveNodes[];
    int markerCount;               // number of used nodes

    int[][] imageDefault, imageBoth, imageX, imageY;

    // pathfinding
    byte pathDirs[] = new byte[16]; // direction of each recorded step

    private int gameState2 = 0;
    byte difficulty2 = 1;
    short levelNumber = 1;

    short rewardPoints;
    short pendingRewards;
    int bonusScore;

    GameMidlet midlet = GameMidlet.instance;
    String[] strings;

    Commander eventQueue, enemyUnits, aiArmy;

    Hashtable pieceTemplates = new Hashtable();
    /**
     * Maps each placed map object to its unit.
     */
    Hashtable imageCache = new Hashtable();

    MapObject cursorPiece;
    int cursorX, cursorY; // cursor's current position
    int bufferIndex;
    int[] pathBuf = new int[16]; // turning points of the traced path

    final OptionList hintPanel = new OptionList();
    int cooldown;

    Unit[] savedUnits = new Unit[6];
    short[] baseUnitIds = new short[6];

    private int infoStringWrapSize;
    private int infoStringRefY;
    private int selectedId;

    /**
     * Display creature in a scene.
     */
    private void spawnEnemies() {
        IsoEngine engine2 = map;
        TileMap tileMap = engine2.map;
        // The visible window is centred on the current tile; its start may be negative, so it is
        // clamped for the loop but kept for indexing visible.
        int startX = engine2.tileX - (engine2.visible.length >> 1);
        int endX = startX + engine2.visible.length;
        if (endX > mapWidth) {
            endX = mapWidth;
        }
        int startY = engine2.tileY - (engine2.visible[0].length >> 1);
        int endY = startY + engine2.visible[0].length;
        if (endY > mapHeight) {
            endY = mapHeight;
        }

        int firstX = startX < 0 ? 0 : startX;
        int firstY = startY < 0 ? 0 : startY;

        int objCount = 0;
        int offset = firstY * mapWidth;

        for (int y = firstY; y < endY; y++) {
            for (int x = firstX; x < endX; x++) {
                if ((tileMap.tileFlags[offset + x] & 8) != 0) {
                    objCount++;

                    // A spawn tile only gets a creature when it is visible, empty and wins a roll
                    // that becomes less likely the more spawn tiles were in view last time.
                    if (engine2.visible[x - startX][y - startY]
                            && tileMap.tileCounts[x + y * mapWidth] == 0
                            && randomByte((Commander.spawnDelay << 2)) < 4) {
                        MapObject temp = null;
                        for (int idx = 0; idx < 4; ++idx) {
                            if (Commander.slotUnits[idx].mode == -1) {
                                temp = Commander.slotUnits[idx];
                                break;
                            }
                        }
                        // Spawning stops as soon as all four slot units are in use, and then
                        // spawnDelay is left unchanged.
                        if (temp == null) {
                            return;
                        }

                        temp.mode = 10;
                        // A negative tick makes the creature wait 30 to 89 ticks before it acts.
                        temp.tick = (short) -(30 + randomByte(60));
                        tileMap.placeObject(temp, (short)x, (short)y);
                    }
                }
            }
            offset += mapWidth;
        }

        // remember how many spawn tiles are in view
        Commander.spawnDelay = objCount;
    }

    /**
     * Shows wrapped text in the hint panel at the given position.
     */
    final void showText(String info, int color, int x, int y, int cooldown) {
        final String[] lines = Conversation.wrapText(info, largeFont, 240);
        // Three slots more than the wrapped lines; only slots 1 to lines.length are filled here.
        final int size = lines.length + 3;
        final String[] options;
        final int[] optionLayout;
        final int[] optionColors;
        int optionCount = 0;

        // The arrays of the panel are reused when the line count is the same, avoiding an
        // allocation on each hint.
        if (hintPanel.items != null && size == hintPanel.items.length) {
            options = hintPanel.items;
            optionLayout = hintPanel.layouts;
            optionColors = hintPanel.colors;
        } else {
            options = new String[size];
            optionLayout = new int[size];
            optionColors = new int[size];
        }

        for (int i = 0; i < lines.length; i++) {
            options[i + 1] = lines[i];
            optionColors[i + 1] = color;
            optionLayout[i + 1] = 1;
        }
        hintPanel.setup(menuFont, 0, 0, null, null, options, optionLayout,
                optionColors, -1, optionCount, -1, -1, x, y, 102);
        this.cooldown = cooldown;
    }

    final void updateTileImages() {
        TileMap tileMap = map.map;
        int lastX = mapWidth - 1;
        int lastY = mapHeight - 1;

        for (int i = 0; i < markerCount; i++) {
            MapObject image = reserveNodes[i];

            boolean isRight = false;
            if (image.originX != lastX) {
                isRight = true;
            }

            boolean isBottom = false;
            if (image.originY != lastY) {
                isBottom = true;
            }

            if (isRight) {
                if (isBottom) {
                    image.aniOnePosition = imageBoth;
                } else {
                    image.aniOnePosition = imageX;
                }
            } else {
                if (isBottom) {
                    image.aniOnePosition = imageY;
                } else {
                    image.aniOnePosition = imageDefault;
                }
            }

            // A marker is placed one tile right and down except on the last column or row, and the
            // image set chosen matches that shift so it still draws on the same spot.
            tileMap.placeObject(image, (short)(image.originX + (isRight ? 1 : 0)),
                    (short)(image.originY + (isBottom ? 1 : 0)));
        }
    }

    private static int decodeSpriteId(int spriteId) {
        // Only bits 9 to 15 of the low half are used; the result grows by 2 per step inside each
        // band, so a value of 50 gives 114 + (2 << 1) = 118.
        int temp2 = (spriteId & 0xffff) >>> 9;

        if (temp2 >= 81) {
            return 125 + (temp2 - 81 << 1);
        } else if (temp2 >= 48) {
            return 114 + (temp2 - 48 << 1);
        } else if (temp2 >= 21) {
            return 105 + (temp2 - 21 << 1);
        } else {
            // For values below 21, 0 gives 91 and 20 gives 131, which reaches past the start of
            // the next band.
            return 93 + (temp2 - 0 - 1 << 1);
        }
    }

    private void collectUnits() {
        for (int i = 0; i < map.queueCount; i++) {
            if (map.queueObjs[i] != null) {
                MapObject avatar = map.queueObjs[i];
                switch (avatar.type) {
                    case 110: {
                        // The first slot is never used because the count is pre-incremented; the
                        // array grows by four before the last slot would be filled.
                        if (unitCount == pathNodes.length - 1) {
                            MapObject[] temp = new MapObject[unitCount + 4];
                            System.arraycopy(pathNodes, 0, temp, 0,
                                    pathNodes.length);
                            pathNodes = temp;
                        }
                        pathNodes[++unitCount] = map.queueObjs[i];
                        pathNodes[unitCount].tick = 0;
                        pathNodes[unitCount].aniFrame = 0;
                        break;
                    }
                    case 112: {
                        if (buildingCount == buildings.length - 1) {
                            MapObject[] temp = new MapObject[buildingCount + 4];
                            System.arraycopy(buildings, 0, temp, 0, buildings.length);
                            buildings = temp;
                        }
                        buildings[++buildingCount] = map.queueObjs[i];
                        buildings[buildingCount].tick = 0;
                        buildings[buildingCount].aniFrame = 0;

                        // Each building added moves enemyFirst down by one.
                        --enemyFirst;
                        break;
                    }
                }
            }
        }
    }

    private static byte randomByte(int range) {
        if (range == 0) {
            range = 1;
        }
        // The remainder keeps the sign of nextInt, so it is made positive, giving 0 to range - 1;
        // a range of 0 is treated as 1 to avoid dividing by zero.
        int temp = GameMidlet.random.nextInt() % range;
        return (byte) (temp < 0 ? -temp : temp);
    }

    public final void setDimension(int width, int height) {
        System.out.println("GameCanvalet.setDimension(int, int)");

        if (screenWidth == width && screenHeight == height) {
            return;
        }

        // In states 6 and 12 the view is resized using the old screen size, since the fields are
        // only updated below.
        if (gameState2 == 6 || gameState2 == 12) {
            if (map != null) {
                infoStringRefY = screenHeight - 60 - 30;
                // Screens up to 240 wide keep the bottom 30 pixels free below the map.
                map.setViewDimension((short) screenWidth, (short) ((screenWidth > 240) ? screenHeight : screenHeight - 30));
                map.centerOnTile2(cursorX, cursorY);
            }
        }

        screenWidth = width;
        infoStringWrapSize = width - 12;
        screenHeight = height;
        // Centres a 240 by 260 area; on a smaller screen the offset is negative.
        screenX = screenWidth - 240 >> 1;
        screenY = screenHeight - 260 >> 1;
    }

    public final void onFocusChanged(boolean hasFocus) {
    }

    private int defeated;

    final void initPanels() {
        if (eventQueue == null) {
            // create the commanders
            eventQueue = new Commander(false, -1);
            enemyUnits = new Commander(false, 1);

            aiArmy = new Commander(true, 2);

            Commander.gameState = this;
            Commander.display = Display.getDisplay(midlet);

            enemyUnits.units = new Unit[6];
            aiArmy.units = new Unit[24];
        }

        selectedId = -1;
    }

    private void loadResources(String mapResFile, String unitResFile) throws IOException {
        if (map == null) {
            createMap();
        }

        // Map objects are loaded only once; later calls only reload the unit templates.
        if (map.animatorIds.size() == 0) {
            map.loadMapObjects(new DataInputStream(getClass().getResourceAsStream(mapResFile)),
                    true);
        }

        pieceTemplates.clear();

        DataInputStream is = new DataInputStream(getClass().getResourceAsStream(unitResFile));

        int count = is.readByte();
        for (int i = 0; i < count; i++) {
            Unit unit = Unit.load(is, map.objectTable, strings);

            System.out.println("unitHash.put(" + unit.type.type + ", " + unit.nameId + "="
                    + unit.name + ")");

            pieceTemplates.put((new Short(unit.type.type)), unit);

            // Only units with a nameId from 0 to 5 are recorded, because baseUnitIds holds six
            // entries.
            if (unit.nameId <= 5) {
                baseUnitIds[unit.nameId] = unit.type.type;
            }
        }

        is.close();

        // fixed draw orders for the objects 64..69 and 84..85
        for (short i = 64; i <= 85; i++) {
            IsoAnimator mapObject
                    = (IsoAnimator) map.objectTable.get(new Short(i));

            mapObject.orderTable[0][0] = 4;
            mapObject.orderTable[0][1] = 3;
            mapObject.orderTable[0][2] = 2;
            mapObject.orderTable[0][3] = 1;
            mapObject.orderTable[0][4] = 0;

            mapObject.orderTable[2][0] = 4;
            mapObject.orderTable[2][1] = 3;
            mapObject.orderTable[2][2] = 2;
            mapObject.orderTable[2][3] = 1;
            mapObject.orderTable[2][4] = 0;

            if (i == 65) {
                mapObject.orderTable[1][0] = 4;
                mapObject.orderTable[1][1] = 3;
                mapObject.orderTable[1][2] = 2;
                mapObject.orderTable[1][3] = 0;
                mapObject.orderTable[1][4] = 1;

                mapObject.orderTable[3][0] = 4;
                mapObject.orderTable[3][1] = 3;
                mapObject.orderTable[3][2] = 2;
                mapObject.orderTable[3][3] = 0;
                mapObject.orderTable[3][4] = 1;
            } else {
                mapObject.orderTable[1][0] = 3;
                mapObject.orderTable[1][1] = 4;
                mapObject.orderTable[1][2] = 2;
                mapObject.orderTable[1][3] = 0;
                mapObject.orderTable[1][4] = 1;

                mapObject.orderTable[3][0] = 3;
                mapObject.orderTable[3][1] = 4;
                mapObject.orderTable[3][2] = 2;
                mapObject.orderTable[3][3] = 0;
                mapObject.orderTable[3][4] = 1;
            }

            // Jumping to 83 skips 70..83, so only 64..69 and 84..85 get the fixed orders.
            if (i == 69) {
                i = 83;
            }
        }
    }

    private void loadMap2(int mapIndex, boolean continueGame, Unit[] units) throws IOException {
        System.out.println("loadMap(/map" + mapIndex + ".map, " + pieceTemplates + ", " + continueGame
                + ")");

        final TileMap data;

        try {
            throw (new IllegalArgumentException());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        if (!continueGame) {
            levelNumber = 1;
            rewardPoints = 0;
            bonusScore = 0;
            pendingRewards = 0;
            defeated = 1;
        }

        data = TileMap.loadFromResource("/map" + mapIndex + ".map", map.map);

        // 144 tiles in a 12-wide grid makes the distance grid 12 by 12, whatever the size of the
        // loaded map.
        this.cursor3 = 144;
        this.gridStride = 12;

        map.setMap(data, continueGame ? pieceTemplates : null);

        mapWidth = data.width;
        mapHeight = data.height;
        cursorX = mapWidth >> 1;
        cursorY = mapHeight >> 1;
        map.centerOnTile2(cursorX, cursorY);
        Commander.mapWidth = mapWidth;
        Commander.mapHeight = mapHeight;

        final int objectCount = mapWidth * mapHeight;

        System.out.println("Perform unit binding");
        map.objectTable.get(new Short((short) 0));
        for (int i = 0; i < objectCount; i++) {
            for (int j = 0; j < data.tileCounts[i]; j++) {
                MapObject object = data.mapObjects[j][i];

                if (object instanceof Cursor) {
                    System.out.println("Check DynamicObject@" + i + "." + j);

                    Object template = pieceTemplates.get(new Short(object.type));

                    if (template != null) {
                        if (continueGame) {
                            data.removeObject(object, true);
                        } else {
                            Unit unit = (Unit) template;

                            // Bit 27 of the sprite id marks an enemy unit.
                            boolean isEnemy = (unit.type.spriteId & 0x8000000) > 0;

                            if (isEnemy && units != null) {
                                // Enemy objects take the passed units by type, so those types must
                                // be 64..69 when a unit array is given.
                                unit = units[object.type - 64];
                                unit.type = (Cursor) object;
                            } else {
                                unit = unit.copy();
                            }

                            // An owner state of 0 is raised to 1 so every bound unit has an owner.
                            if (unit.type.ownerState == 0) {
                                unit.type.ownerState = 1;
                            }

                            // Ammo and hit points start full, taken from their maximum values.
                            unit.extraByte = unit.ammoMax;
                            unit.level = unit.hpMax;
                            unit.type = (Cursor) object;
                            imageCache.put(unit.type, unit);

                            if (isEnemy) {
                                unit.flags |= 0x44000000;
                                System.out.println("unit.nameId=" + unit.nameId + ", unit.name="
                                        + unit.name + " added to com1");

                                enemyUnits.units[unit.nameId] = unit;

                                // Above difficulty 1 the enemy stats come from savedUnits, which
                                // must hold an entry for each nameId used.
                                if ((difficulty2) > 1) {
                                    unit.rangeMax = savedUnits[unit.nameId].rangeMax;
                                    unit.rangeMin = savedUnits[unit.nameId].rangeMin;
                                    unit.extraByte = unit.ammoMax = savedUnits[unit.nameId].ammoMax;
                                    unit.influence = savedUnits[unit.nameId].influence;
                                    unit.moveMax = savedUnits[unit.nameId].moveMax;
                                    unit.level = unit.hpMax = savedUnits[unit.nameId].level;
                                    unit.attack = savedUnits[unit.nameId].attack;
                                    unit.defense = savedUnits[unit.nameId].defense;
                                    unit.accuracy = savedUnits[unit.nameId].accuracy;
                                    unit.dexterity = savedUnits[unit.nameId].dexterity;
                                    unit.critical = savedUnits[unit.nameId].critical;
                                }
                            } else {
                                // Only units inside the map join aiArmy; others are reported and
                                // left out of the army.
                                if (unit.type.originX >= 0 && unit.type.originX < mapWidth
                                        && unit.type.originY >= 0 && unit.type.originY < mapHeight) {
                                    aiArmy.units[aiArmy.unitCount++] = unit;

                                    System.out.println(unit.type.speedX + " added to com2");
                                } else {
                                    try {
                                        throw (new IllegalArgumentException(
                                                "------ An unit's position is outside of the normal range, "
                                                + "x=" + unit.type.originX + ", y="
                                                + unit.type.originY + " ------"));
                                    } catch (IllegalArgumentException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                } else if (object.type == 0) {
                    // start the animation at a random time
                    object.tick
                            = (short) randomByte(
                            object.aniTwoTimes[0][object.aniTwoTimes[0].length - 1]);
                    object.aniTwoFrame = 0;
                    while (object.aniTwoTimes[0][object.aniTwoFrame] < object.tick) {
                        object.aniTwoFrame++;
                    }
                }
            }
        }

        // The enemy army always counts all six slots, even when the map has fewer of them.
        enemyUnits.unitCount = 6;

        // clean temporarily data
        System.gc();
    }

    // moving data
    int cursor3;      // total tile count of the map
    int gridStride;

    static final short[] moveCosts;  // the terrain cost
    // table used for
    // pathfinding
    static final short[] shortTable;  // output of the movement
    // range of the selected
    // piece
    // queue of the distance search
    int[] searchQueue = new int[512];

    /**
     * Computes the movement cost from the given position to every tile of the
     * grid, relaxing the neighbours of each queued tile until nothing improves.
     */
    final void computeDistances(int startX, int startY) {
        final short[] output = shortTable;
        final int totalCount = this.cursor3;

        for (int i = 0; i < totalCount; i++) {
            // 0x3fff marks a tile as not yet reached; any real cost sum stays below it, so the
            // first relaxation into a tile always succeeds.
            output[i] = 0x3fff;
        }

        // head and tail of the search queue
        int startIdx = 0;
        int stopIdx = 0;

        final int mapWidth = gridStride;
        final int finalX = startX;
        final int finalY = startY;
        int i = finalX + finalY * mapWidth;

        final int[] queue = searchQueue;

        // The origin costs nothing; each neighbour starts at its own terrain cost, so the cost of
        // a tile is the sum of the costs of every tile entered, not counting the one left.
        output[i] = 0;
        if (startX > 0) {
        	// left
            output[i - 1] = moveCosts[i - 1];
            // Queue entries pack a position as x << 16 | y, so x = 3, y = 5 is stored as 0x30005
            // and read back with >>> 16 and & 65535.
            queue[stopIdx++] = finalX - 1 << 16 | finalY;
        }
        if (startX < mapWidth - 1) {
            // right
        	output[i + 1] = moveCosts[i + 1];
            queue[stopIdx++] = finalX + 1 << 16 | finalY;
        }
        if (startY > 0) {
            // top
            output[i - mapWidth] = moveCosts[i - mapWidth];
            queue[stopIdx++] = finalX << 16 | finalY - 1;
        }
        // The bottom bound uses the grid width, so the grid is taken to be square with gridStride
        // tiles on each side.
        if (startY < mapWidth - 1) {
        	// bottom
            output[i + mapWidth] = moveCosts[i + mapWidth];
            queue[stopIdx++] = finalX << 16 | finalY + 1;
        }

        // A tile is queued again each time its cost drops, so a tile can be handled several times;
        // the loop ends only when no neighbour improves anymore.
        while (startIdx < stopIdx) {
            int mapX = queue[startIdx++];
            startY = mapX & 65535;
            startX = mapX >>> 16;
            i = startX + startY * mapWidth;

            short temp2;
            int t;

            // The sum is cast to short, so the cost at a tile must stay below 32768 or it wraps
            // negative and keeps winning the comparison.
            if (startX > 0 && (temp2 = (short) ((output[i]) + moveCosts[t
                    = (i - 1)])) < output[t]) {
                output[t] = temp2;
                queue[stopIdx++] = startX - 1 << 16 | startY;
            }

            if (startX < mapWidth - 1 && (temp2 = (short) ((output[i]) + moveCosts[t
                    = (i + 1)])) < output[t]) {
                output[t] = temp2;
                queue[stopIdx++] = startX + 1 << 16 | startY;
            }

            if (startY > 0 && (temp2 = (short) ((output[i]) + moveCosts[t
                    = (i - mapWidth)])) < output[t]) {
                output[t] = temp2;
                queue[stopIdx++] = startX << 16 | startY - 1;
            }

            if (startY < mapWidth - 1 && (temp2 = (short) ((output[i]) + moveCosts[t
                    = (i + mapWidth)])) < output[t]) {
                output[t] = temp2;
                queue[stopIdx++] = startX << 16 | startY + 1;
            }

            // move the pending entries to the front before the queue overflows
            if ((stopIdx) > 508) {
                System.arraycopy(queue, startIdx, queue, 0, stopIdx
                        - startIdx);
                stopIdx -= startIdx;
                startIdx = 0;
            }
        }
    }

    /**
     * Traces the path from the passed position back to the search origin.
     * Returns the turning points of the path, from start to end, each as
     * x << 16 | y.
     *
     * @param startX position in x coord
     * @param startY position in y coord
     * @param rx offset subtracted from the x coord
     * @param ry offset subtracted from the y coord
     * @param affectNodes whether the arrow sprites of the path are laid out
     */
    final int[] findPath(int startX, int startY, int rx, int ry, boolean affectNodes) {
        startX -= rx;
        startY -= ry;

        int curX = startX;
        int curY = startY;
        int idx = startX + startY * gridStride;

        int nextX = 0;
        int nextY = 0;
        int nextCurrent = 0;
        int minCost, mave; // try to find the mini. cost, which can be the cost
        // of current node or the nearby nodes
        int maxDirection = 0;
        int bestDirection = 0;

        int stepCount = 0;

        int[] subPath;

        if (affectNodes) {
            markerCount = 0;
        }

        minCost = Integer.MAX_VALUE;

        // Walks downhill in the cost table until it reaches the zero of the origin; minCost is
        // never reset, so each step only accepts a neighbour no more costly than the best one seen
        // so far.
        while (shortTable[idx] != 0) {
            if (curX > 0
                    && (mave = (shortTable[idx - 1])) <= minCost) {
                minCost = mave;

                nextX = curX - 1;
                nextY = curY;
                nextCurrent = idx - 1;
                maxDirection = 4;

                pathDirs[stepCount] = 4;
            }

            if (curX < gridStride - 1
                    && (mave = (shortTable[idx + 1])) <= minCost) {
                minCost = mave;

                nextX = curX + 1;
                nextY = curY;
                nextCurrent = idx + 1;
                maxDirection = 3;

                pathDirs[stepCount] = 3;
            }

            if (curY > 0
                    && (mave = (shortTable[idx - gridStride])) <= minCost) {
                minCost = mave;

                nextX = curX;
                nextY = curY - 1;
                nextCurrent = idx - gridStride;
                maxDirection = 2;

                pathDirs[stepCount] = 2;
            }

            if (curY < gridStride - 1
                    && (mave = (shortTable[idx + gridStride])) <= minCost) {
                minCost = mave;

                nextX = curX;
                nextY = curY + 1;
                nextCurrent = idx + gridStride;
                maxDirection = 1;

                pathDirs[stepCount] = 1;
            }

            // Only a change of direction records a turning point, so a straight run of any length
            // takes a single slot in pathBuf and pathDirs.
            if (maxDirection != bestDirection) {
                pathBuf[stepCount++]
                        = (curX + rx) << 16 | (curY + ry);
                bestDirection = maxDirection;
            }

            curX = nextX;
            curY = nextY;
            idx = nextCurrent;
        }

        int worldX = 0;
        int worldY = 0;

        // reverse the recorded turns so the path runs from start to end
        subPath = new int[stepCount];
        byte[] prevPath = new byte[stepCount];

        int pos2 = 0;
        int j = stepCount - 1;

        while (j >= 0) {
            subPath[pos2]
                    = (pathBuf[j]);

            if (affectNodes) {
                prevPath[pos2] = pathDirs[j];
            }

            --j;
            ++pos2;
        }

        if (affectNodes) {
            // nextX and nextY hold the origin once the loop ends, so the arrow layout starts at
            // the search origin.
            worldX = nextX + rx;
            worldY = nextY + ry;
        }

        if (affectNodes) {
            int x0 = worldX, y0 = worldY;

            markerCount = 0;
            int prevFrom = 0;

            for (int i = 0; i < stepCount; i++) {
                worldX = subPath[i] >>> 16;
                worldY = subPath[i]
                        & 65535;
                switch (prevPath[i]) {
                    case 1:
                    {
                        // corner piece
                        if (i != 0) {
                            // Arrow sprites are created lazily from cursorPiece and kept in
                            // reserveNodes so later paths reuse them rather than allocating again.
                            if (reserveNodes[markerCount] == null) {
                                reserveNodes[markerCount]
                                        = cursorPiece.copy();
                            }

                            MapObject sprite = reserveNodes[markerCount++];
                            sprite.originX = (short) x0;
                            sprite.originY = (short) y0;
                            // The corner frame depends on which direction the previous segment
                            // came from, so prevFrom must be set before the next segment is read.
                            if (prevFrom == 3) {
                                sprite.aniFrame = 8;
                            } else {
                                sprite.aniFrame = 7;
                            }
                        }

                        // straight pieces
                        while (--y0 != worldY) {
                            if (reserveNodes[markerCount] == null) {
                                reserveNodes[markerCount] = cursorPiece.copy();
                            }

                            MapObject sprite = reserveNodes[markerCount++];

                            sprite.aniFrame = 5;
                            sprite.originX = (short) x0;
                            sprite.originY = (short) y0;
                        }

                        // end piece
                        if (i == stepCount - 1) {
                            if (reserveNodes[markerCount] == null) {
                                reserveNodes[markerCount] = cursorPiece.copy();
                            }
                            MapObject sprite = reserveNodes[markerCount++];

                            sprite.aniFrame = 1;
                            sprite.originX = (short) x0;
                            sprite.originY = (short) y0;
                        } else {
                            prevFrom = 1;
                        }
                        break;
                    }
                    case 2:
                    {
                        if (i != 0) {
                            if (reserveNodes[markerCount] == null) {
                                reserveNodes[markerCount]
                                        = cursorPiece.copy();
                            }
                            MapObject sprite = reserveNodes[markerCount++];
                            sprite.originX = (short) x0;
                            sprite.originY = (short) y0;

                            if (prevFrom == 3) {
                                sprite.aniFrame = 9;
                            } else {
                                sprite.aniFrame = 6;
                            }
                        }

                        while (++y0 != worldY) {
                            if (reserveNodes[markerCount] == null) {
                                reserveNodes[markerCount] = cursorPiece.copy();
                            }

                            MapObject sprite = reserveNodes[markerCount++];

                            sprite.aniFrame = 5;
                            sprite.originX = (short) x0;
                            sprite.originY = (short) y0;
                        }

                        if (i == stepCount - 1) {
                            if (reserveNodes[markerCount] == null) {
                                reserveNodes[markerCount] = cursorPiece.copy();
                            }
                            MapObject sprite = reserveNodes[markerCount++];

                            sprite.aniFrame = 3;
                            sprite.originX = (short) x0;
                            sprite.originY = (short) y0;
                        } else {
                            prevFrom = 2;
                        }
                        break;
                    }
                    case 3:
                    {
                        if (i != 0) {
                            if (reserveNodes[markerCount] == null) {
                                reserveNodes[markerCount] = cursorPiece.copy();
                            }
                            MapObject sprite = reserveNodes[markerCount++];
                            sprite.originX = (short) x0;
                            sprite.originY = (short) y0;
                            if (prevFrom == 1) {
                                sprite.aniFrame = 6;
                            } else {
                                sprite.aniFrame = 7;
                            }
                        }

                        while (--x0 != worldX) {
                            if (reserveNodes[markerCount] == null) {
                                reserveNodes[markerCount] = cursorPiece.copy();
                            }

                            MapObject sprite = reserveNodes[markerCount++];

                            sprite.aniFrame = 4;
                            sprite.originX = (short) x0;
                            sprite.originY = (short) y0;
                        }

                        if (i == stepCount - 1) {
                            if (reserveNodes[markerCount] == null) {
                                reserveNodes[markerCount] = cursorPiece.copy();
                            }

                            MapObject sprite = reserveNodes[markerCount++];

                            sprite.aniFrame = 0;
                            sprite.originX = (short) x0;
                            sprite.originY = (short) y0;

                        } else {
                            prevFrom = 3;
                        }
                        break;
                    }
                    case 4:
                    {
                        if (i != 0) {
                            if (reserveNodes[markerCount] == null) {
                                reserveNodes[markerCount] = cursorPiece.copy();
                            }

                            MapObject sprite = reserveNodes[markerCount++];
                            sprite.originX = (short) x0;
                            sprite.originY = (short) y0;
                            if (prevFrom == 1) {
                                sprite.aniFrame = 9;
                            } else {
                                sprite.aniFrame = 8;
                            }
                        }

                        while (++x0 != worldX) {
                            if (reserveNodes[markerCount] == null) {
                                reserveNodes[markerCount] = cursorPiece.copy();
                            }

                            MapObject sprite = reserveNodes[markerCount++];
                            sprite.aniFrame = 4;
                            sprite.originX = (short) x0;
                            sprite.originY = (short) y0;
                        }

                        if (i == stepCount - 1) {
                            if (reserveNodes[markerCount] == null) {
                                reserveNodes[markerCount] = cursorPiece.copy();
                            }
                            MapObject sprite = reserveNodes[markerCount++];
                            sprite.aniFrame = 2;
                            sprite.originX = (short) x0;
                            sprite.originY = (short) y0;
                        } else {
                            prevFrom = 4;
                        }
                        break;
                    }
                }
            }
        }

        if (markerCount > 0) {
            // When the path ends on a unit, the arrow head is replaced with frame 10.
            if (affectNodes && getUnitAt(worldX, worldY) != null) {
                reserveNodes[markerCount - 1].aniFrame = 10;
            }
        }

        return subPath;
    }
}
