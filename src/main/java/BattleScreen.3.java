import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Holds the battle-screen state and performs the staged resource loading for each game state;
 * allocateResources() runs once per activation and may be called again after a step returns early.
 */
public final class BattleScreen implements Drawable {

    // fonts
    final static Font smallFont = GameMidlet.smallFont;
    final static Font largeFont = GameMidlet.largeFont;
    final static Font defaultFont = Font.getFont(Font.FACE_PROPORTIONAL,
                                            Font.STYLE_PLAIN, 0);

    // skill table, read from /skill.cfg
    private final short[] basePower = new short[9];
    private final byte[] growthRate = new byte[9];
    private final byte[] moveCost = new byte[9];
    private final byte[][] flagsByCell = new byte[9][13];

    // equipment table, read from /equip.cfg
    private final short[][] equipIds = new short[11][3];
    private final byte[][] equipFlags = new byte[11][3];
    private final byte[][][] cellSprites = new byte[11][3][14];

    final static AudioPlayer menuPanel;
    final static Font menuFont;

    static int mapWidth, mapHeight;
    static int screenWidth, screenHeight;
    static int offsetX;

    final static MapObject[] attackNodes;
    final static MapObject[] buildingTypes;
    int[][] heroFrames, heroHighlights, heroShades, heroMasks;

    MapObject[] pathNodes = new MapObject[4];
    int unitCount;

    MapObject[] heroSprites = new MapObject[8];
    int[][] propFrames, propFramesUp, propFramesUpLeft, propFramesUpRight;

    MapObject[] buildings = new MapObject[8];
    int buildingCount;
    int enemyFirst;

    MapObject[] pathPool = new MapObject[6];

    int[][] tileFrames, tileHighlights, tileMaskEdgeA, tileMaskCoastA;
    int[][] pathMasks, tileMaskCornerB,  tileMaskEdgeB, tileMaskCoastB;
    int[][] routes, tileMaskEdgeC, tileMaskCoastC;

    int tileLimit;

    MapObject boardSprite;
    int boardLimit;

    MapObject aiController;

    final MapObject[] buttons = new MapObject[6];
    int cursorLimit;
    Cursor cursor;
    MapObject playerSprite;
    int[][] cursorPieceFrames, cursorPieceFramesUp, cursorPieceFramesUpLeft, cursorPieceFramesUpRight;

    Display2 animator;

    private boolean active;

    private int gameState = 0;
    int gameState2 = -1;

    int secState = 0;

    private ScriptReader imageLoader;
    private ScriptReader imageCacheB;
    private ScriptReader convoPak;

    private Conversation settings = GameMidlet.conversation;

    // mission number, 1-based
    byte difficulty2 = 1;

    int difficulty;

    private boolean hasImages;
    private Image bgImage;
    private Image altImage;
    private Image coinImage;
    private ImageSet menuA, menuB, mapCache;
    
    private Image iconA;
    private Image iconB;

    Image bannerA, bannerB;

    private Image hudA, hudB, hudC;
    private Image hudD;

    // game strings
    String[] strings;
    
    // wrapped lines of a game string
    private String[] labels;
    
    private Image banner;
     
    private int animFrame2;
     
    byte cursorMode;

    IsoEngine map;
    Commander eventQueue;
    Commander enemyUnits;
    Commander aiArmy;
    Hashtable pieceTemplates = new Hashtable();
    Hashtable imageCache = new Hashtable();
    MapObject leadCursor;
    int[][] mapFramesA, mapFramesB, mapMasksA, mapMasksB;
    MapObject cursorPiece;
    MapObject cursorCell;
    Cursor cursor2;
    int cursorX, cursorY;
    boolean demoMode;

    Unit activeUnit;

    int bestScore = Integer.MAX_VALUE;

    final OptionList menuMain = midlet.mainMenu;
    final OptionList infoPanel = midlet.titleMenu;

    Unit[] units = new Unit[6];
    final short[][] abilityIds = new short[6][8];
    final byte[] skillCountA = new byte[6];

    final short[][] attackItemSlots = new short[6][8];
    final byte[] attackItemCounts = new byte[6];

    final short[] cursorCoords = new short[6];

    private boolean stateSaved;
    int buildingLimit;
    Unit[] unitSlots = new Unit[4];
    byte[] savedState;

    /**
     * Loads what the current state needs; a no-op while active. Several battle steps return before
     * the end, so active stays false and the animator stays stopped until a later call reaches the
     * end. On OutOfMemoryError the loaded images are dropped, gameState becomes 22, and nothing is
     * thrown.
     */
    public final void allocateResources() throws IOException {
        if (active) {
            return;
        }
        try {
            animator.setRunning(false);
            strings = GameMidlet.strings;
            System.out.println(new StringBuffer().append("GameCanvalet.allocateResources(), gameState=").append(stateNames[gameState])
                    .toString());
            if (imageCacheB == null) {
                imageCacheB = new ScriptReader("tilesets.pak");
            }
            if (imageLoader == null) {
                imageLoader = new ScriptReader("gameui.pak");
            }
            if (convoPak == null) {
                convoPak = new ScriptReader("convo.pak");
            }
            if (Conversation.bottomLeftImage == null) {
                Conversation.bottomLeftImage = imageLoader.loadImage(0);
                Conversation.bottomRightImage = imageLoader.loadImage(1);
            }
            // A zero first entry is taken to mean the table has not been read, so a file whose
            // first value is 0 is read again on each activation.
            if (basePower[0] == 0) {
                // The record layout is fixed: per skill, one short, two bytes, then 13 flag bytes,
                // for 9 skills; a shorter file raises EOFException out of this method.
                DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/skill.cfg"));
                for (int i = 0; i < 9; i++) {
                    basePower[i] = stream.readShort();
                    growthRate[i] = stream.readByte();
                    moveCost[i] = stream.readByte();
                    for (int j = 0; j < 13; j++) {
                        flagsByCell[i][j] = stream.readByte();
                    }
                }
                stream.close();
            }
            if (equipIds[0][0] == 0) {
                // Per slot, one short, one byte and 14 sprite bytes, for 11 × 3 slots; the first
                // id being 0 again means "not yet read".
                DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/equip.cfg"));
                for (int i = 0; i < 11; i++) {
                    for (int j = 0; j < 3; j++) {
                        equipIds[i][j] = stream.readShort();
                        equipFlags[i][j] = stream.readByte();
                        for (int k = 0; k < 14; k++) {
                            cellSprites[i][j][k] = stream.readByte();
                            System.out.print(cellSprites[i][j][k]);
                        }
                        System.out.println();
                    }
                }
                stream.close();
            }
            // The map cache and first menu image are loaded only at the two lowest memory levels.
            if (GameMidlet.lowMemLevel < 2 && mapCache == null) {
                mapCache = new ImageSet();
                mapCache.image = imageLoader.loadImage(16);
                menuA = new ImageSet();
                menuA.image = imageLoader.loadImage(17);
            }
            IsoEngine map = this.map;
            // A pending gameState2 overrides gameState; -1 means none is pending.
            switch (gameState2 == -1 ? gameState : gameState2) {
                case 0:
                    // On the first call the state-0 branch only sets the flag and returns early,
                    // so setup completes on a later call.
                    if (animFrame2 < 1) {
                        animFrame2 = 1;
                        return;
                    }
                    break;
                case 1:
                    if (GameMidlet.lowMemLevel < 2) {
                        prepareMap();
                    }
                    break;
                case 3:
                    {
                        refreshState();
                        if (bannerB == null) {
                            // reuse image 4 if a conversation already holds it
                            boolean notLoaded = true;
                            for (int i = 0; i < 4; i++) {
                                if (Conversation.imageIds[i] == 4) {
                                    notLoaded = false;
                                    bannerB = Conversation.images[i];
                                    break;
                                }
                            }
                            if (notLoaded) {
                                bannerB = imageLoader.loadImage(4);
                            }
                        }
                        labels = null;
                        int convo = 0;
                        // Missions 2 and 3 use their own opening conversations; all other missions
                        // use 0.
                        switch (difficulty2) {
                            case 2:
                                convo = 3;
                                break;
                            case 3:
                                convo = 6;
                                break;
                            default:
                                break;
                        }
                        startConvo(convo, 33);
                        cursorMode = -2;
                    }
                    // falls through
                case 2:
                    // The text and banner are loaded only when the real gameState is 2, not when
                    // state 3 falls through or gameState2 selects 2.
                    if (gameState == 2) {
                        labels = Conversation.wrapText(strings[30], defaultFont, screenWidth - 12);
                        banner = imageLoader.loadImage(2);
                    }
                    animator.setFrameDelay(33);
                    break;
                case 5:
                    // battle, loaded in steps
                    switch (animFrame2) {
                        case 0:
                            activeUnit = null;
                            for (int i = 0; i < unitSlots.length; i++) {
                                unitSlots[i] = null;
                            }
                            // At memory level 1 or above, the inter-mission images are released
                            // before the battle is loaded.
                            if (GameMidlet.lowMemLevel >= 1) {
                                for (int i = 0; i < 6; i++) {
                                    if (buttons[i] != null) {
                                        buttons[i].sprite.image = null;
                                    }
                                }
                                prepareMap();
                                coinImage = null;
                                altImage = null;
                                bgImage = null;
                            }
                            imageCache.clear();
                            if (secState == 1) {
                                // When a conversation is already running, its paused flag and
                                // track are saved instead of starting a new one.
                                if (settings.active) {
                                    settings.paused = !menuPanel.isPlaying();
                                    settings.track = GameMidlet.currentTrack;
                                } else {
                                    // Missions outside 1..16 are rejected here.
                                    if (difficulty2 < 1 || difficulty2 > 16) {
                                        throw new IllegalStateException();
                                    }
                                    int convo = 1;
                                    switch (difficulty2) {
                                        case 2:
                                            convo = 4;
                                            break;
                                        case 3:
                                            convo = 7;
                                            break;
                                        default:
                                            break;
                                    }
                                    startConvo(convo, 33);
                                }
                            }
                            refreshState();
                            return;
                        case 1:
                            {
                                if (bannerB == null) {
                                    // reuse image 4 if a conversation already holds it
                                    boolean notLoaded = true;
                                    for (int i = 0; i < 4; i++) {
                                        if (Conversation.imageIds[i] == 4) {
                                            notLoaded = false;
                                            bannerB = Conversation.images[i];
                                            break;
                                        }
                                    }
                                    if (notLoaded) {
                                        bannerB = imageLoader.loadImage(4);
                                    }
                                }
                                if (iconA == null) {
                                    iconA = imageLoader.loadImage(5);
                                }
                                if (hudA == null) {
                                    hudA = imageLoader.loadImage(6);
                                    hudB = imageLoader.loadImage(7);
                                    hudC = imageLoader.loadImage(8);
                                }
                                if (iconB == null) {
                                    iconB = imageLoader.loadImage(9);
                                }
                                if (hudD == null) {
                                    hudD = imageLoader.loadImage(10);
                                }
                                // Demo mode skips the mission unit file, the commander resets and
                                // the party carry-over below.
                                prepareBattle(!demoMode);
                                if (!demoMode) {
                                    loadResources("/mapobj.mod", new StringBuffer().append("/unitDef").append(difficulty2).toString());
                                    IsoEngine freshMap = this.map;
                                    eventQueue.reset();
                                    enemyUnits.reset();
                                    aiArmy.reset();
                                    for (int i = 0; i < Commander.unitPool.length; i++) {
                                        Commander.unitPool[i] = null;
                                    }
                                    Hashtable images = freshMap.images;
                                    Short key4 = new Short((short) 4);
                                    if (images.get(key4) == null) {
                                        images.put(key4, imageCacheB.loadImage(4));
                                    }
                                    Short key5 = new Short((short) 5);
                                    if (images.get(key5) == null) {
                                        images.put(key5, imageCacheB.loadImage(5));
                                    }
                                    for (short id = 10; id < 21; id++) {
                                        Short key = new Short(id);
                                        if (images.get(key) == null) {
                                            images.put(key, imageCacheB.loadImage(id));
                                        }
                                    }
                                    setup2(difficulty2, hasImages, null);
                                    if (difficulty2 == 1) {
                                        for (int i = 0; i < 6; i++) {
                                            // On mission 1 the party is seeded from the enemy
                                            // file's squad; this requires all six entries to be
                                            // non-null.
                                            units[i] = enemyUnits.squad[i].copy();
                                        }
                                    } else {
                                        // Later missions keep the carried-over stats; a slot
                                        // present in the file is flagged 0x4000000 on both copies,
                                        // and an empty slot is filled from the party.
                                        for (int i = 0; i < 6; i++) {
                                            if (enemyUnits.squad[i] == null) {
                                                enemyUnits.squad[i] = units[i].copy();
                                            } else {
                                                enemyUnits.squad[i].flags |= 0x4000000;
                                                units[i].flags |= 0x4000000;
                                            }
                                            Unit unit = enemyUnits.squad[i];
                                            Unit saved = units[i];
                                            unit.hp = unit.maxHp = saved.maxHp;
                                            unit.attack = saved.attack;
                                            unit.defense = saved.defense;
                                            unit.accuracy = saved.accuracy;
                                            unit.evasion = saved.evasion;
                                            unit.speed = saved.speed;
                                            unit.mp = unit.maxMp = saved.maxMp;
                                            unit.ap = unit.maxAp = saved.maxAp;
                                            unit.level = saved.level;
                                            unit.exp = saved.exp;
                                            unit.range = saved.range;
                                            unit.luck = saved.luck;
                                        }
                                    }
                                }
                                int cellCount = mapWidth * mapHeight;
                                // The path buffers are reused when they already cover mapWidth ×
                                // mapHeight cells; for a 20 × 15 map that is 300 shorts each.
                                if (Commander.pathBuffer != null && Commander.pathBuffer.length >= cellCount) {
                                    return;
                                }
                                Commander.pathBuffer = null;
                                Commander.pathBuffer = new short[cellCount];
                                Commander.costBuffer = null;
                                Commander.costBuffer = new short[cellCount];
                                Commander.markBuffer = null;
                                Commander.markBuffer = new short[cellCount];
                                return;
                            }
                        case 2:
                            // The persistent sprite data is built once, and moveRangeFrames being
                            // non-null marks it as done.
                            if (Commander.moveRangeFrames == null) {
                                System.out.println("LOAD PERSISTENT DATA START");
                                playerSprite = map.getObject((short) 96);
                                menuB = (ImageSet) map.imageSets.get(new Short((short) 23));
                                // The image set's image is taken from the map's cache, or loaded
                                // from the tileset pack and cached under the same key.
                                if (menuB.image == null) {
                                    Hashtable images = map.images;
                                    Short key = (Short) map.imageKeys.get(menuB);
                                    menuB.image = (Image) images.get(key);
                                    if (menuB.image == null) {
                                        menuB.image = imageCacheB.loadImage(key.shortValue());
                                        images.put(key, menuB.image);
                                    }
                                }
                                pathNodes[0] = map.getObject((short) 110);
                                // One node is fetched and the rest are copies; afterwards
                                // unitCount is one less than the array length, 3 for four nodes.
                                unitCount = pathNodes.length;
                                for (int i = 1; i < unitCount; i++) {
                                    pathNodes[i] = pathNodes[0].copy();
                                }
                                unitCount--;
                                cursorCell = map.getObject((short) 116);
                                cursorPiece = map.getObject((short) 119);
                                cursorPiece.layer = 10;
                                cursorPiece.gridY = -1;
                                cursorPiece.gridX = -1;
                                // copies of the frames with the offset bytes set to
                                // (0, -24), (-24, -12) and (24, -12)
                                cursorPieceFrames = cursorPiece.frames;
                                int length = cursorPieceFrames[0].length;
                                cursorPieceFramesUp = new int[1][length];
                                cursorPieceFramesUpLeft = new int[1][length];
                                cursorPieceFramesUpRight = new int[1][length];
                                for (int i = 0; i < length; i++) {
                                    int frame = cursorPieceFrames[0][i];
                                    // The top byte holds the x offset and the next byte the y
                                    // offset as signed bytes; 0xe8 is -24 and 0xf4 is -12, and
                                    // only the low 16 bits of the source frame are kept.
                                    cursorPieceFramesUp[0][i] = 0xe80000 | frame & 0xffff;
                                    cursorPieceFramesUpLeft[0][i] = 0xe8f40000 | frame & 0xffff;
                                    cursorPieceFramesUpRight[0][i] = 0x18f40000 | frame & 0xffff;
                                }
                                cursor = (Cursor) map.getObject((short) 114);
                                boardSprite = map.getObject((short) 100);
                                // The last entry of the first frame-time row is taken as the
                                // animation length, so the row must not be empty.
                                boardLimit = boardSprite.frameTimes[0][boardSprite.frameTimes[0].length - 1];
                                Commander.highlights[0] = map.getObject((short) 17);
                                Commander.highlights[0].index = -1;
                                for (int i = 1; i < 4; i++) {
                                    Commander.highlights[i] = Commander.highlights[0].copy();
                                    Commander.highlights[i].index = -1;
                                }
                                buildings[0] = map.getObject((short) 112);
                                enemyFirst = 0;
                                // buildingCount is the highest index filled, 7 for eight slots, so
                                // the loop bound is inclusive.
                                buildingCount = buildings.length - 1;
                                for (int i = 1; i <= buildingCount; i++) {
                                    buildings[i] = buildings[0].copy();
                                }
                                buildingLimit = buildings[0].frameTimes[0][buildings[0].frameTimes[0].length - 1];
                                cursor2 = (Cursor) map.getObject((short) 127);
                                heroSprites[0] = map.getObject((short) 117);
                                propFrames = heroSprites[0].frames;
                                int propLength = propFrames[0].length;
                                propFramesUp = new int[1][propLength];
                                propFramesUpLeft = new int[1][propLength];
                                propFramesUpRight = new int[1][propLength];
                                for (int i = 0; i < propLength; i++) {
                                    int frame = propFrames[0][i];
                                    propFramesUp[0][i] = 0xe80000 | frame & 0xffff;
                                    propFramesUpLeft[0][i] = 0xe8f40000 | frame & 0xffff;
                                    propFramesUpRight[0][i] = 0x18f40000 | frame & 0xffff;
                                }
                                Commander.moveRangeFrames = map.getObject((short) 126).frames[0];
                                Commander.attackRangeFrames = map.getObject((short) 123).frames[0];
                                Commander.targetFrames = map.getObject((short) 125).frames[0];
                                Commander.markerObject = map.getObject((short) 124);
                                Commander.markerFrames = Commander.markerObject.frames[0];
                                leadCursor = map.getObject((short) 120);
                                attackNodes[0] = leadCursor;
                                mapFramesA = leadCursor.frames;
                                int leadLength = mapFramesA[0].length;
                                mapMasksA = new int[1][leadLength];
                                mapFramesB = new int[1][leadLength];
                                mapMasksB = new int[1][leadLength];
                                for (int i = 0; i < leadLength; i++) {
                                    int frame = mapFramesA[0][i];
                                    mapMasksA[0][i] = frame & 0xffff | 0xe8000000 | 0xf40000;
                                    mapFramesB[0][i] = frame & 0xffff | 0x18000000 | 0xf40000;
                                    mapMasksB[0][i] = frame & 0xffff | 0xe80000;
                                }
                                buildingTypes[0] = map.getObject((short) 118);
                                heroFrames = buildingTypes[0].frames;
                                int heroLength = heroFrames[0].length;
                                heroHighlights = new int[1][heroLength];
                                heroShades = new int[1][heroLength];
                                heroMasks = new int[1][heroLength];
                                for (int i = 0; i < heroLength; i++) {
                                    int frame = heroFrames[0][i];
                                    heroHighlights[0][i] = 0xe80000 | frame & 0xffff;
                                    heroShades[0][i] = 0xe8f40000 | frame & 0xffff;
                                    heroMasks[0][i] = 0x18f40000 | frame & 0xffff;
                                }
                                pathPool[0] = map.getObject((short) 98);
                                tileFrames = pathPool[0].frames;
                                int rows = tileFrames.length;
                                int columns = tileFrames[0].length;
                                tileMaskEdgeA = new int[rows][columns];
                                tileMaskCornerB = new int[rows][columns];
                                routes = new int[rows][columns];
                                for (int i = 0; i < tileFrames.length; i++) {
                                    for (int j = 0; j < columns; j++) {
                                        int frame = tileFrames[i][j];
                                        tileMaskEdgeA[i][j] = 0xe80000 | frame & 0xffff;
                                        tileMaskCornerB[i][j] = 0xe8f40000 | frame & 0xffff;
                                        routes[i][j] = 0x18f40000 | frame & 0xffff;
                                    }
                                }
                                tileHighlights = pathPool[0].overlayFrames;
                                int overlayRows = tileHighlights.length;
                                int overlayColumns = tileHighlights[0].length;
                                tileMaskCoastA = new int[overlayRows][overlayColumns];
                                pathMasks = new int[overlayRows][overlayColumns];
                                tileMaskEdgeB = new int[overlayRows][overlayColumns];
                                tileMaskCoastB = new int[overlayRows][overlayColumns];
                                tileMaskEdgeC = new int[overlayRows][overlayColumns];
                                tileMaskCoastC = new int[overlayRows][overlayColumns];
                                // here the offsets are moved relative to the frame's own offsets
                                for (int i = 0; i < tileHighlights.length; i++) {
                                    for (int j = 0; j < overlayColumns; j++) {
                                        int frame = tileHighlights[i][j];
                                        // The arithmetic shift already gives a signed x offset
                                        // from the top byte, so dx needs no extension.
                                        int dx = frame >> 24;
                                        int dy = (frame & 0xff0000) >> 16;
                                        // Sign-extends the 8-bit y offset held in bits 16..23, so
                                        // a stored 0xF4 reads as -12 rather than 244.
                                        if ((dy & 0x80) != 0) {
                                            dy |= 0xffffff00;
                                        }
                                        // Shifts the frame's own y offset up by 24 and keeps x and
                                        // the low 16 bits; "& 0xff0000" wraps the result back into
                                        // one byte, so a dy of -12 becomes -36, stored as 0xDC.
                                        tileMaskCoastA[i][j] = dy - 24 << 16 & 0xff0000 | frame & ~0xff0000;
                                        // Moves x by -24 and y by -12 relative to the frame; dx -
                                        // 24 << 24 truncates to the top byte, so an x of 0 is
                                        // stored as 0xE8.
                                        tileMaskEdgeB[i][j] = dx - 24 << 24 | dy - 12 << 16 & 0xff0000 | frame & 0xffff;
                                        tileMaskEdgeC[i][j] = dx + 24 << 24 | dy - 12 << 16 & 0xff0000 | frame & 0xffff;
                                    }
                                }
                                // copies with the columns in reverse order
                                for (int i = 0; i < tileHighlights.length; i++) {
                                    int target = overlayColumns - 1;
                                    for (int j = 0; j < overlayColumns; j++) {
                                        pathMasks[i][target] = tileMaskCoastA[i][j];
                                        tileMaskCoastB[i][target] = tileMaskEdgeB[i][j];
                                        tileMaskCoastC[i][target] = tileMaskEdgeC[i][j];
                                        target--;
                                    }
                                }
                                // Twice the last frame time of the path animation; if the last
                                // entry is 40, the limit is 80.
                                tileLimit = pathPool[0].frameTimes[0][pathPool[0].frameTimes[0].length - 1] << 1;
                                System.out.println("LOAD PERSISTENT DATA END");
                            }
                            return;
                        case 3:
                            if (aiController == null) {
                                aiController = map.getObject((short) 8);
                            }
                            // A fresh battle centres cursor2 on the map and takes an initial save
                            // snapshot.
                            if (!hasImages && !demoMode) {
                                cursorX = mapWidth >> 1;
                                cursorY = mapHeight >> 1;
                                map.objects.place(cursor2, (short) cursorX, (short) cursorY);
                                stateSaved = true;
                                savedState = writeState((DataOutputStream) null);
                            }
                            map.cursor = cursor2;
                            System.gc();
                            System.out.println(new StringBuffer().append("newState = STATE_BATTLE, gameSecState = ")
                                    .append(subStateNames[secState]).toString());
                            // Any secondary state other than 1 resets to 0 at battle start.
                            if (secState != 1) {
                                secState = 0;
                            }
                            return;
                        case 4:
                            // starting loadout for the first mission
                            if (difficulty2 == 1 && (difficulty == 1000 || difficulty == 0)) {
                                skillCountA[0] = 1;
                                abilityIds[0][0] = 25089;
                                skillCountA[1] = 1;
                                abilityIds[1][0] = 25089;
                                skillCountA[2] = 1;
                                abilityIds[2][0] = 24705;
                                skillCountA[3] = 2;
                                abilityIds[3][0] = 24577;
                                abilityIds[3][1] = 26626;
                                skillCountA[4] = 1;
                                abilityIds[4][0] = 25217;
                                attackItemCounts[0] = 1;
                                attackItemSlots[0][0] = 11269;
                                attackItemCounts[1] = 1;
                                attackItemSlots[1][0] = 12547;
                                attackItemCounts[2] = 1;
                                attackItemSlots[2][0] = 11269;
                                attackItemCounts[3] = 1;
                                attackItemSlots[3][0] = 11269;
                                attackItemCounts[4] = 1;
                                attackItemSlots[4][0] = 12547;
                                attackItemCounts[5] = 1;
                                attackItemSlots[5][0] = 12547;
                                cursorCoords[0] = 2563;
                                cursorCoords[1] = 515;
                                cursorCoords[2] = 2051;
                                cursorCoords[3] = 1539;
                                cursorCoords[4] = 515;
                                cursorCoords[5] = 1027;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // Leaving battle clears units, commanders and caches before the inter-mission
                // screen is built.
                case 11:
                    // inter-mission screen
                    activeUnit = null;
                    for (int i = 0; i < unitSlots.length; i++) {
                        unitSlots[i] = null;
                    }
                    pieceTemplates.clear();
                    imageCache.clear();
                    aiController = null;
                    animator.setFrameDelay(100);
                    eventQueue.reset();
                    enemyUnits.reset();
                    aiArmy.reset();
                    for (int i = 0; i < Commander.unitPool.length; i++) {
                        Commander.unitPool[i] = null;
                    }
                    if (map != null) {
                        releaseCache(true);
                    }
                    for (int i = 0; i < 6; i++) {
                        // Party sprites are reset to animation 0; units[] must hold six entries
                        // here.
                        if (units[i].sprite != null) {
                            units[i].sprite.setAnimation((byte) 0, (byte) 0, true);
                        }
                    }
                    refreshState();
                    if (GameMidlet.lowMemLevel < 2 && buttons[0] == null) {
                        prepareMap();
                        IsoEngine freshMap;
                        // The object module is loaded only when the map has no image keys yet.
                        if ((freshMap = this.map).imageKeys.size() == 0) {
                            freshMap.load(new DataInputStream(getClass().getResourceAsStream("/mapobj.mod")), true);
                        }
                        buttons[0] = freshMap.getObject((short) 16);
                        for (int i = 1; i < 6; i++) {
                            buttons[i] = buttons[0].copy();
                        }
                        cursorLimit = buttons[0].frameTimes[0][buttons[0].frameTimes[0].length - 1];
                    }
                    if (GameMidlet.lowMemLevel < 2) {
                        // alternate the facing of the party members
                        boolean first = true;
                        for (int i = 0; i < 6; i++) {
                            units[i].sprite.direction = first ? (byte) 1 : (byte) 3;
                            first = !first;
                        }
                    }
                    if (bgImage == null) {
                        bgImage = imageLoader.loadImage(11);
                        if (GameMidlet.lowMemLevel < 2) {
                            altImage = imageLoader.loadImage(14);
                            coinImage = imageLoader.loadImage(15);
                        }
                    }
                    // Flag bit 0x800000 in bestScore requests a one-time dialog and is cleared
                    // once shown.
                    if ((bestScore & 0x800000) != 0) {
                        showDialog(323, 324, null);
                        bestScore &= ~0x800000;
                    } else {
                        cursorMode = -2;
                    }
                    // Any secondary state other than 0 or 1 builds the next-mission menu and skips
                    // the summary screen.
                    if (secState != 1 && secState != 0) {
                        System.out.println("allocateResources(): gameState == STATE_INTER_MISSION && gameSecState == SS_IM_NEXT_MISSION_SEL");
                        String[] items = new String[5];
                        int[] colors = new int[5];
                        int[] styles = new int[5];
                        items[0] = strings[304];
                        styles[0] = 1;
                        colors[0] = 16777215;
                        // Each mission has two consecutive strings starting at 263 + 2 × mission;
                        // mission 2 uses 267, and the next item uses 269.
                        items[1] = strings[263 + (difficulty2 << 1)];
                        styles[1] = 1073741825;
                        colors[1] = 16711422;
                        items[2] = strings[263 + (difficulty2 + 1 << 1)];
                        styles[2] = 1073741825;
                        colors[2] = 16711422;
                        menuMain.setup(menuFont, 6, 1, null, null, items, styles, colors, 1, 8355711, -1, -1, -255, -255, 102);
                        break;
                    }
                    System.out.println("allocateResources(): gameState == STATE_INTER_MISSION && gameSecState == SS_NONE");
                    showInterMission();
                    break;
                default:
                    break;
            }
            // The array is new each time, so its entry is always null and the menu is always
            // rebuilt.
            infoPanel.items = new String[1];
            if (infoPanel.items[0] != strings[19]) {
                String[] items = new String[10];
                short[] iconIds = new short[10];
                int[] colors = new int[10];
                int[] styles = new int[10];
                items[0] = strings[19];
                iconIds[0] = -1;
                colors[0] = 16777215;
                styles[0] = 1;
                items[1] = strings[18];
                for (int i = 1; i < 8; i++) {
                    iconIds[i] = -1;
                    styles[i] = 1073741825;
                    colors[i] = 16711422;
                }
                items[2] = strings[32];
                items[3] = strings[21];
                items[4] = strings[9];
                items[5] = strings[10];
                items[6] = strings[33];
                items[7] = strings[11];
                items[8] = "";
                iconIds[8] = 0;
                items[9] = "";
                iconIds[9] = 4;
                infoPanel.setup(menuFont, 6, 1, GameMidlet.menuIcons, iconIds, items, styles, colors, 1, 16744319, 200, -1, -255, -255, 0);
            }
            active = true;
            animator.setRunning(true);
            return;
        } catch (OutOfMemoryError error) {
            // keep the memory figures and drop everything that was loaded
            screenWidth = (int) Runtime.getRuntime().totalMemory();
            screenHeight = screenWidth - (int) Runtime.getRuntime().freeMemory();
            this.map = null;
            imageCacheB = null;
            imageLoader = null;
            convoPak = null;
            Conversation.bottomLeftImage = null;
            Conversation.bottomRightImage = null;
            coinImage = null;
            altImage = null;
            bgImage = null;
            iconA = null;
            iconB = null;
            bannerA = null;
            bannerB = null;
            hudA = null;
            hudB = null;
            hudC = null;
            // State 22 is entered after the failure.
            gameState = 22;
            error.printStackTrace();
            return;
        }
    }
}
