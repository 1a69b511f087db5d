import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class BattleScreen implements Drawable {
    /**
     * Suffixes for ranks one to five, indexed from zero.
     */
    static final String[] ROMAN_SUFFIXES = {" I", " II", " III", " IV", "V"};
    static final Font smallFont = GameMidlet.smallFont;
    static final Font largeFont = GameMidlet.largeFont;
    static final Font fontLarge = GameMidlet.fontLarge;
    static final Font defaultFont = Font.getFont(64, 0, 0);
    /**
     * Debug names indexed by the gameState value, so the order must match the state numbers (6 is
     * STATE_BATTLE, 5 is STATE_TO_BATTLE).
     */
    static final String[] stateNames = new String[]{"STATE_PRE_INIT",
            "STATE_INIT",
            "STATE_STORY_INTRO",
            "STATE_PREBATTLE_CONVO",
            "STATE_POSTBATTLE_CG",
            "STATE_TO_BATTLE",
            "STATE_BATTLE",
            "STATE_UNIT_STATE",
            "STATE_MISSION_COMPLETED",
            "STATE_MISSION_FAILED",
            "STATE_INTER_MISSION",
            "STATE_SYSTEM",
            "STATE_GAME_COMPLETED",
            "STATE_TO_MAIN_MENU_CHECK",
            "STATE_TO_MAIN_MENU",
            "STATE_EXIT_CHECK",
            "STATE_SAVE_GAME",
            "STATE_SAVING_GAME",
            "STATE_LOAD_GAME",
            "STATE_LOADING_GAME",
            "STATE_EXIT",
    "STATE_OOME"};
    /**
     * Debug names indexed by the secState value; keep the order in step with the sub-state
     * numbers.
     */
    static final String[] subStateNames = new String[]{"SS_NONE",
            "SS_IN_BATTLE_CONVO",
            "SS_POSTBATTLE_CONVO",
            "SS_GENERAL_MENU",
            "SS_UNIT_SEL",
            "SS_UNIT_MOVE",
            "SS_UNIT_MOVING",
            "SS_UNIT_ATTACK_SEL_TARGET",
            "SS_UNIT_ATTACK_SEL_WEAPON",
            "SS_UNIT_SELECT_ITEM",
            "SS_UNIT_SELECT_ITEM_TARGET",
            "SS_UNIT_SELECT_ITEM_REVIVE",
            "SS_UNIT_FINISH_MOVE",
            "SS_OBJECTIVE",
            "SS_RESTART",
            "SS_START_TURN",
            "SS_MAP_ATTK",
            "SS_GA_DEATH",
            "SS_IM_NEXT_MISSION_SEL",
            "SS_IM_UNIT_STATE",
            "SS_IM_UNIT_EVOLVE",
            "SS_IM_EQUIP_SHOP",
            "SS_IM_UNIT_EQUIP",
            "SS_IM_SPEND_CONFIRM",
            "SS_IM_NOT_ENOUGH_MONEY",
            "SS_IM_CANCEL_CONFIRM",
            "SS_HELP",
            "SS_CREDIT",
            "SS_DEMO"};
    static final Boolean[] flags;
    private final short[] basePower = new short[9];
    private final byte[] growthRate = new byte[9];
    private final byte[] moveCost = new byte[9];
    private final byte[][] flagsByCell = new byte[9][13];
    private final short[][] equipIds = new short[11][3];
    private final byte[][] equipFlags = new byte[11][3];
    private final byte[][][] cellSprites = new byte[11][3][14];
    static final AudioPlayer menuPanel;
    static final Font menuFont;
    static BattleScreen instance;
    static int mapWidth;
    static int mapHeight;
    static final short[] moveCosts;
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
    int[][] heroShades;
    int[][] heroMasks;
    int[] pathKeys = new int[8];
    int pathLength;
    MapObject[] buildings = new MapObject[8];
    int buildingCount;
    int enemyFirst;
    MapObject[] pathPool = new MapObject[6];
    int[][] tileFrames;
    int[][] tileMaskBase;
    int[][] tileMaskRoad;
    int[][] tileHighlights;
    int[][] tileMaskCornerB;
    int[][] routes;
    int[][] tileMaskEdgeA;
    int[][] tileMaskEdgeB;
    int[][] tileMaskEdgeC;
    int[][] tileMaskCoastA;
    int[][] tileMaskCoastB;
    int[][] tileMaskCoastC;
    int tileLimit;
    int timer;
    int pulseFrame;
    int attackCount;
    MapObject boardSprite;
    int boardLimit;
    MapObject aiController;
    final MapObject[] buttons = new MapObject[6];
    int cursorLimit;
    Cursor cursor;
    MapObject playerSprite;
    static final MapObject[] reserveNodes;
    int[][] imageDefault;
    int[][] imageBoth;
    int[][] imageX;
    int[][] imageY;
    byte[] pathDirs = new byte[16];
    Display2 animator;
    private boolean active;
    private boolean initialized2;
    private int gameState2 = 0;
    private int lastState;
    private int savedStateAlt;
    int gameState = -1;
    int secState = 0;
    private int returnState;
    private int prevGeneralState;
    private ScriptReader imageLoader;
    private ScriptReader imageCacheB;
    private ScriptReader convoPak;
    private Conversation settings = GameMidlet.settings;
    private boolean hidden;
    private boolean hasProgress;
    byte difficulty2 = 1;
    short levelNumber = 1;
    short rewardPoints;
    short pendingRewards;
    private int bonusTotal;
    int difficulty;
    int bonusScore;
    private int iconFrame2;
    private int gameMode;
    boolean hasSelection;
    int pendingState;
    Unit selectedUnit;
    Unit hoverUnit;
    boolean inCombat;
    private boolean hasImages;
    boolean gameOver;
    private Image bgImage;
    private Image altImage;
    private Image coinImage;
    private ImageSet menuA;
    private ImageSet menuB;
    private ImageSet mapCache;
    private Image iconA;
    private Image iconB;
    private final Image textBuffer = Image.createImage(240, 30);
    private final Graphics textGraphics = textBuffer.getGraphics();
    Image bannerA;
    Image bannerB;
    private Image hudA;
    private Image hudB;
    private Image hudC;
    private Image hudD;
    GameMidlet midlet = GameMidlet.instance;
    String[] strings;
    private String[] labels;
    private Image banner;
    private int animFrame2;
    byte cursorMode;
    private boolean dirty;
    boolean initialized;
    IsoEngine map;
    Commander eventQueue;
    Commander enemyUnits;
    Commander aiArmy;
    Hashtable pieceTemplates = new Hashtable();
    Hashtable imageCache = new Hashtable();
    MapObject leadCursor;
    int[][] mapFramesA;
    int[][] mapFramesB;
    int[][] mapMasksA;
    int[][] mapMasksB;
    MapObject cursorPiece;
    MapObject cursorCell;
    MapObject targetTile;
    Cursor cursor2;
    int cursorX;
    int cursorY;
    static final int[] savedPos;
    static final short[] pendingPos;
    boolean demoMode;
    boolean showBanner;
    boolean running;
    boolean cursorDirty;
    int scrollDirY;
    int scrollDirX;
    int comboCount;
    int pendingKey;
    int cameraX;
    int cameraY;
    int nodeCount;
    int bufferIndex;
    int originY;
    int viewOffsetX;
    int viewOffsetY;
    Unit activeUnit;
    int[] pathBuf = new int[16];
    int[] pathResult;
    int[] searchQueue = new int[512];
    int markerCount;
    byte difficulty3;
    int bestScore = Integer.MAX_VALUE;
    private int labelIndex;
    private int offsetY;
    final MenuBox menuMain = midlet.mainMenu;
    final MenuBox itemList = midlet.itemMenu;
    final MenuBox infoPanel = midlet.infoMenu;
    final MenuBox menuConfirm = new MenuBox();
    final MenuBox briefingMenu = midlet.briefingMenu;
    final MenuBox confirmMenu = new MenuBox();
    final MenuBox hintPanel = new MenuBox();
    int cooldown;
    private int defeated;
    int startX;
    int startY;
    int focusIndex = -1;
    int markCount;
    int aliveIndex;
    // je Eintrag: Pixel x/y, Zeit, Schaden (Schritt, Wert), Art (-255 = frei), Geld (Zeit, Schritt, Wert)
    int[][] damageDisplays = new int[4][9];
    Unit[] units = new Unit[6];
    short[] baseUnitIds = new short[6];
    byte[][] unitEffects = new byte[6][9];
    short[] unitAtk = new short[6];
    private static final int[] unitMoves;
    final short[][] abilityIds = new short[6][8];
    final byte[] skillCountA = new byte[6];
    final short[][] attackItemSlots = new short[6][8];
    final byte[] attackItemCounts = new byte[6];
    final short[][] equipmentSlots = new short[6][4];
    // untere 7 Bits: Anzahl, obere Bits: Eigenschaften des Gegenstands
    final short[] inventoryItems = new short[128];
    final short[] shopItemIds = new short[128];
    int firstItemIndex;
    int firstItemSlot;
    final short[] cursorCoords = new short[6];
    private boolean extraDialog;
    private boolean cacheFlag;
    boolean systemMenuOpen;
    private boolean autoScroll;
    private int scrollSteps;
    int cursorIndex;
    int hintIndex;
    private boolean confirmMode;
    boolean battleOver;
    boolean loaded;
    int[] sortKeys = new int[4];
    Unit[] sortPieces = new Unit[4];
    int slot;
    private int panelWidth;
    int animFrame;
    private int menuItemColor;
    int mode;
    int savedSecState;
    int savedTimer;
    private int selectedId;
    byte[] extraData;
    boolean active2;
    boolean ending;
    boolean menuOpen;
    int lastLoggedState;
    int lastLoggedSecState;

    static {
        final String[] tmp = new String[]{"PATH_ARROW_W",
                "PATH_ARROW_N",
                "PATH_ARROW_E",
                "PATH_ARROW_S",
                "PATH_STRAIGHT_WE",
                "PATH_STRAIGHT_NS",
                "PATH_TURN_W",
                "PATH_TURN_N",
                "PATH_TURN_E",
                "PATH_TURN_S",
        "PATH_STOP"};
        final String[] tmp2 = new String[]{"NULL", "DIR_NORTH", "DIR_SOUTH", "DIR_WEST", "DIR_EAST"};
        flags = new Boolean[]{new Boolean(true), new Boolean(false)};
        menuPanel = GameMidlet.soundPlayer;
        menuFont = GameMidlet.font;
        // 21 * 21 = 441 entries, one per cell of a 21 by 21 grid.
        moveCosts = new short[21 * 21];
        shortTable = new short[21 * 21];
        attackNodes = new MapObject[144];
        buildingTypes = new MapObject[178];
        reserveNodes = new MapObject[10];
        savedPos = new int[2];
        pendingPos = new short[2];
        unitMoves = new int[6];
    }

    public BattleScreen() {
        Runtime.getRuntime();
        instance = this;
        // Each entry sets only the property bits (value >> 7) and leaves the count in the low 7
        // bits at zero. Entries from 81 on are negative because bit 15 of the short is set: -24064
        // read as unsigned is 41472, which is 324 << 7.
        this.inventoryItems[3] = 512;
        this.inventoryItems[4] = 640;
        this.inventoryItems[5] = 768;
        this.inventoryItems[6] = 1024;
        this.inventoryItems[7] = 1152;
        this.inventoryItems[8] = 1280;
        this.inventoryItems[9] = 1536;
        this.inventoryItems[10] = 1664;
        this.inventoryItems[11] = 1792;
        this.inventoryItems[12] = 2048;
        this.inventoryItems[13] = 2176;
        this.inventoryItems[14] = 2304;
        this.inventoryItems[15] = 2560;
        this.inventoryItems[16] = 2688;
        this.inventoryItems[17] = 2816;
        this.inventoryItems[21] = 10752;
        this.inventoryItems[22] = 10880;
        this.inventoryItems[23] = 11008;
        this.inventoryItems[24] = 11264;
        this.inventoryItems[25] = 11392;
        this.inventoryItems[26] = 11520;
        this.inventoryItems[27] = 11776;
        this.inventoryItems[28] = 11904;
        this.inventoryItems[29] = 12032;
        this.inventoryItems[30] = 12288;
        this.inventoryItems[31] = 12416;
        this.inventoryItems[32] = 12544;
        this.inventoryItems[48] = 24576;
        this.inventoryItems[49] = 24704;
        this.inventoryItems[50] = 24832;
        this.inventoryItems[51] = 25088;
        this.inventoryItems[52] = 25216;
        this.inventoryItems[53] = 25344;
        this.inventoryItems[54] = 25600;
        this.inventoryItems[55] = 25728;
        this.inventoryItems[56] = 25856;
        this.inventoryItems[57] = 26112;
        this.inventoryItems[58] = 26240;
        this.inventoryItems[59] = 26368;
        this.inventoryItems[60] = 26624;
        this.inventoryItems[61] = 26752;
        this.inventoryItems[62] = 26880;
        this.inventoryItems[81] = -24064;
        this.inventoryItems[82] = -23936;
        this.inventoryItems[83] = -23808;
        this.inventoryItems[84] = -23552;
        this.inventoryItems[85] = -23424;
        this.inventoryItems[86] = -23296;
        this.inventoryItems[87] = -23040;
        this.inventoryItems[88] = -22912;
        this.inventoryItems[89] = -22784;
        this.inventoryItems[90] = -22528;
        this.inventoryItems[91] = -22400;
        this.inventoryItems[92] = -22272;
        this.inventoryItems[93] = -22016;
        this.inventoryItems[94] = -21888;
        this.inventoryItems[95] = -21760;
        this.inventoryItems[96] = -21504;
        this.inventoryItems[97] = -21376;
        this.inventoryItems[98] = -21248;
        this.inventoryItems[99] = -20992;
        this.inventoryItems[100] = -20864;
        this.inventoryItems[101] = -20736;
        this.inventoryItems[102] = -20480;
        this.inventoryItems[103] = -20352;
        this.inventoryItems[104] = -20224;
        this.inventoryItems[105] = -19968;
        this.inventoryItems[106] = -19840;
        this.inventoryItems[107] = -19712;
        this.inventoryItems[108] = -19456;
        this.inventoryItems[109] = -19328;
        this.inventoryItems[110] = -19200;
        this.inventoryItems[111] = -18944;
        this.inventoryItems[112] = -18816;
        this.inventoryItems[113] = -18688;
        this.inventoryItems[114] = -18432;
        this.inventoryItems[115] = -18304;
        this.inventoryItems[116] = -18176;
    }

    /**
     * Claims the first row whose kind is -255. If no row is free, it grows the table and calls
     * itself once, which must then succeed because the new rows are free.
     */
    final void addDamageDisplay2(int damage, int money, int tileX, int tileY, int kind) {
        System.out.println(new StringBuffer().append("addDamageDisplay(damage=").append(damage).append(", money=").append(money).append(", (").append(tileX).append(", ").append(tileY).append(")").toString());

        // freien Eintrag suchen (-255 = frei)
        for (int i = 0; i < this.damageDisplays.length; ++i) {
            final int[] display = this.damageDisplays[i];
            if (display[5] == -255) {
                // savedPos is a shared static scratch array, so it is copied into the row right
                // away.
                this.map.tileToPixel(savedPos, tileX, tileY);
                display[0] = savedPos[0];
                display[1] = savedPos[1];
                display[2] = 0;
                if (damage > 0 && damage < Integer.MAX_VALUE) {
                    // Per-frame step for the counting animation, value * 8 / 22. For example, a
                    // damage of 44 gives a step of 16. Zero, negative and Integer.MAX_VALUE damage
                    // skip this, which also keeps the left shift from overflowing on the largest
                    // values.
                    display[3] = (damage << 3) / 22;
                }

                display[4] = damage;
                display[5] = kind;
                if (money == 0) {
                    // -1 in the money timer marks this row as having no money part.
                    display[6] = -1;
                } else {
                    // Money is added to bonusScore here, when the display is queued, not when it
                    // finishes animating.
                    this.bonusScore += money;
                    display[6] = 0;
                    display[7] = (money << 3) / 22;
                    display[8] = money;
                }

                return;
            }
        }

        // kein freier Eintrag: Tabelle um 4 vergroessern und erneut versuchen
        final int[][] grown = new int[this.damageDisplays.length + 4][];

        for (int i = 0; i < this.damageDisplays.length; ++i) {
            grown[i] = this.damageDisplays[i];
        }

        grown[this.damageDisplays.length] = new int[9];
        grown[this.damageDisplays.length + 1] = new int[9];
        grown[this.damageDisplays.length + 2] = new int[9];
        grown[this.damageDisplays.length + 3] = new int[9];
        // New rows start with damage -1 and kind -255, so they count as free in the search above.
        grown[this.damageDisplays.length][4] = -1;
        grown[this.damageDisplays.length + 1][4] = -1;
        grown[this.damageDisplays.length + 2][4] = -1;
        grown[this.damageDisplays.length + 3][4] = -1;
        grown[grown.length - 4][5] = -255;
        grown[grown.length - 3][5] = -255;
        grown[grown.length - 2][5] = -255;
        grown[grown.length - 1][5] = -255;
        this.damageDisplays = grown;
        this.addDamageDisplay2(damage, money, tileX, tileY, kind);
    }

    /**
     * Reads must follow exactly the byte order the save writer used, because every field is
     * positional. Any change to the save format has to change both sides together.
     */
    private void loadGame2(final byte saveSlot) throws IOException {
        this.loaded = false;
        this.battleOver = false;
        this.confirmMode = false;
        this.hasSelection = false;
        this.inCombat = false;
        this.selectedUnit = null;
        try {
            // Leaves buildingCount at the index of the last non-null building after the decrement
            // below. It is -1 when there are none.
            for (this.buildingCount = 0; this.buildingCount < this.buildings.length && this.buildings[this.buildingCount] != null; ++this.buildingCount) {
            }
            --this.buildingCount;
            this.resetForBattle2(true);
            System.out.println(new StringBuffer().append("loadGame(), load slot #").append(saveSlot).toString());
            final RecordStore store = RecordStore.openRecordStore("save", true);
            // RMS record IDs start at 1, so slot 0 is record 1. The store can be closed at once
            // because getRecord returns the bytes as an array.
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(store.getRecord(saveSlot + 1)));
            store.closeRecordStore();
            // Remembers the state that was active before loading, so that the later comparison
            // with gameState2 can tell whether resources must be reloaded.
            this.savedStateAlt = (this.lastState = this.gameState2);
            this.bestScore = dataInputStream.readInt();
            this.gameState = dataInputStream.readByte();
            this.prevGeneralState = (this.returnState = (this.secState = dataInputStream.readByte()));
            for (int i = 0; i < 128; ++i) {
                // Only the count (low 7 bits) comes from the save. The property bits set in the
                // constructor are kept.
                this.inventoryItems[i] = (short) ((this.inventoryItems[i] & 0xff80) | (dataInputStream.readByte() & 127));
            }
            // A short that is read and discarded, kept only to stay aligned with the stream.
            dataInputStream.readShort();
            this.readState(dataInputStream);
            for (int i = 0; i < 6; ++i) {
                for (int j = 0; j < 4; ++j) {
                    this.equipmentSlots[i][j] = dataInputStream.readShort();
                }
                for (int j = 0; j < 9; ++j) {
                    this.unitEffects[i][j] = dataInputStream.readByte();
                }
            }
            this.difficulty2 = dataInputStream.readByte();
            this.gameMode = dataInputStream.readByte();
            for (int i = 0; i < 6; ++i) {
                Unit unit;
                if ((unit = this.units[i]) == null) {
                    unit = (this.units[i] = new Unit());
                    unit.nameId = (short) i;
                }
                unit.maxHp = dataInputStream.readShort();
                // Masking with 255 reads these stats as unsigned, 0 to 255. level and the fields
                // after it stay signed bytes.
                unit.attack = (short) (dataInputStream.readByte() & 255);
                unit.defense = (short) (dataInputStream.readByte() & 255);
                unit.speed = (short) (dataInputStream.readByte() & 255);
                unit.accuracy = (short) (dataInputStream.readByte() & 255);
                unit.evasion = (short) (dataInputStream.readByte() & 255);
                unit.level = (short) dataInputStream.readByte();
                unit.maxEnergy = dataInputStream.readByte();
                unit.experience = dataInputStream.readByte();
                unit.rank = dataInputStream.readByte();
                unit.morale = dataInputStream.readByte();
                // hp and energy start full. In battle saves the energy is overwritten further down
                // from the stream.
                unit.hp = unit.maxHp;
                unit.energy = unit.maxEnergy;
            }
            System.out.println(new StringBuffer().append("newGameState=").append(stateNames[this.gameState]).toString());
            // Engine and unit definitions are reloaded only for a battle save or on the lower
            // memory profiles. The unitDef file name uses the saved difficulty2.
            if (this.gameState == 6 || GameMidlet.memProfile <= 1) {
                if (!GameMidlet.highMemory) {
                    this.initEngine();
                }
                this.loadResources("/mapobj.mod", new StringBuffer().append("/unitDef").append(this.difficulty2).toString());
            }
            if (this.map != null) {
                this.releaseCache(this.gameState != 6);
            }
            if (this.gameState == 6) {
                this.activeUnit = null;
                this.levelNumber = dataInputStream.readShort();
                this.bonusScore = dataInputStream.readShort();
                this.rewardPoints = dataInputStream.readShort();
                this.pendingRewards = (short) dataInputStream.readByte();
                // The cursor tile is read now but applied only after the map and resources are
                // rebuilt.
                final short cursorTileX = (short) dataInputStream.readByte();
                final short cursorTileY = (short) dataInputStream.readByte();
                savedPos[0] = dataInputStream.readShort();
                savedPos[1] = dataInputStream.readShort();
                this.running = dataInputStream.readBoolean();
                this.map.reset();
                this.defeated = 1;
                this.imageCache.clear();
                System.gc();
                this.loadMap2(this.difficulty2, true, null);
                // demoMode stays true only for the duration of loadRes.
                this.demoMode = true;
                this.loadRes();
                this.demoMode = false;
                this.enemyUnits.load(dataInputStream);
                this.aiArmy.load(dataInputStream);
                for (int i = 0; i < 6; ++i) {
                    // Per-unit energy for the player units, read after both armies are loaded.
                    this.units[i].energy = dataInputStream.readByte();
                }
                this.animator.setDelay(33);
                this.autoScroll = false;
                this.returnState = (this.secState = 0);
                this.map.centerOnPixel(savedPos[0], savedPos[1]);
                this.cursor2.tileX = cursorTileX;
                this.cursor2.tileY = cursorTileY;
                this.cursorX = cursorTileX;
                this.cursorY = cursorTileY;
                this.map.map.placeObject(this.cursor2, this.cursor2.tileX, this.cursor2.tileY);
                this.cacheFlag = true;
                this.cursor2.visible = true;
                for (int i = 0; i < 6; ++i) {
                    final Unit loadState;
                    // The stats saved with the player record (read earlier) replace those stored
                    // with the battle unit, so both copies agree.
                    this.enemyUnits.units[i] = (loadState = Unit.loadState(dataInputStream, this.pieceTemplates));
                    this.imageCache.put(loadState.type, loadState);
                    this.units[i].type = loadState.type;
                    this.units[i].name = loadState.name;
                    System.out.println(new StringBuffer().append("GA conditions:").append(loadState.flags).append(":").append((int) (loadState.flags & 268435456)).append(", ").append((loadState.flags & 67108864)).toString());
                    // The piece is placed back on the map only when bit 0x10000000 is clear and
                    // bit 0x4000000 is set.
                    if ((loadState.flags & 268435456) == 0 && (loadState.flags & 67108864) != 0) {
                        this.map.map.placeObject(loadState.type, loadState.type.tileX, loadState.type.tileY);
                    }
                    loadState.maxHp = this.units[i].maxHp;
                    loadState.attack = this.units[i].attack;
                    loadState.defense = this.units[i].defense;
                    loadState.speed = this.units[i].speed;
                    loadState.accuracy = this.units[i].accuracy;
                    loadState.evasion = this.units[i].evasion;
                    loadState.level = this.units[i].level;
                    loadState.maxEnergy = this.units[i].maxEnergy;
                    loadState.experience = this.units[i].experience;
                    loadState.rank = this.units[i].rank;
                    loadState.morale = this.units[i].morale;
                    loadState.status = this.units[i].status;
                    this.enemyUnits.units[i].energy = this.units[i].energy;
                }
                System.out.println(new StringBuffer().append("Loading AI units, #").append(this.aiArmy.unitCount).toString());
                // aiArmy.unitCount must already have been set by aiArmy.load above.
                for (int i = 0; i < this.aiArmy.unitCount; ++i) {
                    final Unit loadState2 = Unit.loadState(dataInputStream, this.pieceTemplates);
                    this.aiArmy.units[i] = loadState2;
                    this.imageCache.put(loadState2.type, loadState2);
                    this.map.loadObjectImages(loadState2.type);
                    this.map.map.placeObject(loadState2.type, loadState2.type.tileX, loadState2.type.tileY);
                }
                this.comboCount = dataInputStream.readByte();
                for (int i = 0; i < this.comboCount; ++i) {
                    MapObject mapObject;
                    // The first entry reuses aiController itself and later entries are copies, so
                    // aiController is always one of the placed objects when comboCount > 0.
                    if (i == 0) {
                        mapObject = this.aiController;
                    } else {
                        mapObject = this.aiController.copy();
                    }
                    mapObject.tileX = (short) dataInputStream.readByte();
                    mapObject.tileY = (short) dataInputStream.readByte();
                    final int cell = mapObject.tileX + mapObject.tileY * mapWidth;
                    // vorhandenes Objekt mit Flag 0x2000000 an dieser Stelle ersetzen
                    for (int j = 0; j < this.map.map.tileCounts[cell]; ++j) {
                        final MapObject mapObject2;
                        if (((mapObject2 = this.map.map.mapObjects[j][cell]).spriteId & 33554432) > 0) {
                            this.map.map.removeObject(mapObject2, true);
                            this.map.map.placeObject(mapObject, mapObject.tileX, mapObject.tileY);
                            break;
                        }
                    }
                }
                final short short1 = dataInputStream.readShort();
                // The buffer is reused when it is already large enough, so extraData.length may
                // exceed the saved length.
                if (this.extraData == null || this.extraData.length < short1) {
                    this.extraData = new byte[short1];
                }
                dataInputStream.read(this.extraData);
                final TileMap map = this.map.map;
                for (int i = 0; i < 6; ++i) {
                    // Enabled units are removed from the map's update list, in addition to any
                    // removal done by the placement above.
                    if (this.enemyUnits.units[i].enabled) {
                        map.removeUpdateObject(this.enemyUnits.units[i].type);
                    }
                }
                for (int i = 0; i < this.aiArmy.unitCount; ++i) {
                    if (this.aiArmy.units[i].enabled) {
                        map.removeUpdateObject(this.aiArmy.units[i].type);
                    }
                }
            } else {
                // This path is for saves taken outside battle, so no battle data follows in the
                // stream.
                if (GameMidlet.memProfile == 2 && this.map != null) {
                    this.map.clear(true);
                }
                for (int i = 0; i < 6; ++i) {
                    // Unit names come from the string table starting at index 178, offset by
                    // nameId.
                    this.units[i].name = this.strings[178 + this.units[i].nameId];
                    if (GameMidlet.memProfile < 2) {
                        this.units[i].type = (Cursor) this.map.getImage(this.baseUnitIds[i]);
                    } else {
                        this.units[i].type = null;
                    }
                }
                // Resources are rebuilt only when the loaded state differs from the state that was
                // running.
                if (this.gameState != this.gameState2) {
                    this.demoMode = true;
                    this.loadRes();
                    this.demoMode = false;
                }
            }
            dataInputStream.close();
            this.hasImages = false;
            this.active2 = true;
        } catch (RecordStoreException ex) {
            // Store failures surface as IOException, so callers handle a single exception type.
            throw new IOException(((Throwable) ex).toString());
        }
    }

    /**
     * gameState is -1 while loading, so tick does not run normal state logic for a state that is
     * only half set up.
     */
    private void loadRes() throws IOException {
        this.gameOver = true;
        this.releaseResources2(false);
        this.gameState2 = this.gameState;
        this.gameState = -1;
        System.out.println(new StringBuffer().append("___loadRes():").append(stateNames[this.gameState2]).toString());
        // STATE_BATTLE wird ueber STATE_TO_BATTLE geladen und danach wiederhergestellt
        int battleState = -1;
        if (this.gameState2 == 6) {
            battleState = this.gameState2;
            this.gameState2 = 5;
        }
        this.animFrame2 = 0;
        // Spins tick() until it sets active. animFrame2 counts the ticks that took. If tick never
        // sets active, this loops forever.
        for (this.active = false; !this.active; this.tick(), ++this.animFrame2) {
        }
        this.initialized2 = false;
        this.initialize();
        // STATE_BATTLE is restored only after initialize has run under STATE_TO_BATTLE.
        if (battleState >= 0) {
            this.gameState2 = battleState;
        }
    }
}
