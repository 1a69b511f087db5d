import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class BattleScreen implements Drawable {
    /**
     * Suffixes for ranks one to five, indexed from zero.
     */
    static final String[] ROMAN_SUFFIXES = {" I", " II", " III", " IV", " V"};
    static final Font smallFont = GameMidlet.smallFont;
    static final Font largeFont = GameMidlet.largeFont;
    static final Font mediumFont = GameMidlet.mediumFont;
    static final Font defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Debug names indexed by the currentState value, so the order must match the state numbers (6 is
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
            "STATE_UNUSED",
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
    static final Boolean[] booleans;
    private final short[] statBaseCost = new short[9];
    private final byte[] growthRate = new byte[9];
    private final byte[] statInfluence = new byte[9];
    private final byte[][] statGains = new byte[9][13];
    private final short[][] equipPrices = new short[11][3];
    private final byte[][] equipInfluence = new byte[11][3];
    private final byte[][][] equipBonuses = new byte[11][3][14];
    static final AudioPlayer soundPlayer;
    static final Font menuFont;
    static BattleScreen instance;
    static int mapWidth;
    static int mapHeight;
    static final short[] moveCosts;
    static final short[] distances;
    static int screenWidth;
    static int screenHeight;
    static int offsetX;
    static int offsetY;
    int gridStride;
    int gridCellCount;
    static final MapObject[] moveMarkers;
    static final MapObject[] rangeMarkers;
    int[][] rangeFrames;
    int[][] rangeFramesXY;
    int[][] rangeFramesX;
    int[][] rangeFramesY;
    short[] rangeMarkerCoords = new short[178];
    int rangeMarkerCount;
    MapObject[] decalPool = new MapObject[4];
    int decalCount;
    MapObject[] targetMarkers = new MapObject[8];
    int[][] targetFrames;
    int[][] targetFramesXY;
    int[][] targetFramesX;
    int[][] targetFramesY;
    int[] targetMarkerInfo = new int[8];
    int targetMarkerCount;
    MapObject[] effectPool = new MapObject[8];
    int effectCount;
    int effectsInUse;
    MapObject[] pathPool = new MapObject[6];
    int[][] pathFrames;
    int[][] pathOverlay;
    int[][] pathOverlayReversed;
    int[][] pathFramesXY;
    int[][] pathOverlayXY;
    int[][] pathOverlayXYReversed;
    int[][] pathFramesX;
    int[][] pathOverlayX;
    int[][] pathOverlayXReversed;
    int[][] pathFramesY;
    int[][] pathOverlayY;
    int[][] pathOverlayYReversed;
    int pathEffectTime;
    int timer;
    int pulseFrame;
    int pathNodeCount;
    MapObject removalEffect;
    int removalTime;
    MapObject triggerReplacement;
    final MapObject[] buttons = new MapObject[6];
    int buttonsTime;
    Cursor attackSprite;
    MapObject playerSprite;
    static final MapObject[] pathArrows;
    int[][] arrowFrames;
    int[][] arrowFramesXY;
    int[][] arrowFramesX;
    int[][] arrowFramesY;
    byte[] pathDirs = new byte[16];
    Display2 canvas;
    private boolean resourcesLoaded;
    private boolean ready;
    private int currentState = 0;
    private int lastState;
    private int savedStateAlt;
    int nextState = -1;
    int secState = 0;
    private int returnState;
    private int prevGeneralState;
    private ScriptReader gameuiPak;
    private ScriptReader tilesetsPak;
    private ScriptReader convoPak;
    private Conversation conversation = GameMidlet.conversation;
    private boolean hidden;
    private boolean hasProgress;
    byte mission = 1;
    short turnNumber = 1;
    short rewardPoints;
    short pendingRewards;
    private int bonusTotal;
    int funds;
    int bonusScore;
    private int upgradeCost;
    private int gameMode;
    boolean pendingSelect;
    int pendingSubState;
    Unit pendingUnit;
    Unit hoverUnit;
    boolean inCombat;
    private boolean loadRequested;
    boolean retainMap;
    private Image bgImage;
    private Image altImage;
    private Image coinImage;
    private ImageSet itemIcons;
    private ImageSet menuB;
    private ImageSet statIcons;
    private Image digitsImage;
    private Image iconB;
    private final Image hudBuffer = Image.createImage(240, 30);
    private final Graphics hudGraphics = hudBuffer.getGraphics();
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
    private int step;
    byte popupState;
    private boolean dirty;
    boolean initialized;
    IsoEngine map;
    Commander eventQueue;
    Commander playerArmy;
    Commander enemyArmy;
    Hashtable unitTemplates = new Hashtable();
    Hashtable unitsByObject = new Hashtable();
    MapObject moveMarkerTemplate;
    int[][] moveFrames;
    int[][] moveFramesY;
    int[][] moveFramesX;
    int[][] moveFramesXY;
    MapObject pathEndMarker;
    MapObject selectionMarker;
    MapObject targetTile;
    Cursor mapCursor;
    int cursorX;
    int cursorY;
    static final int[] savedPos;
    static final short[] pendingPos;
    boolean loadingSave;
    boolean showBanner;
    boolean running;
    boolean pathEndPending;
    int revealHeight;
    int revealWidth;
    int comboCount;
    int pendingKey;
    int cameraX;
    int cameraY;
    int moveMarkerCount;
    int gridOriginX;
    int gridOriginY;
    int viewOffsetX;
    int viewOffsetY;
    Unit activeUnit;
    int[] pathBuf = new int[16];
    int[] pathResult;
    int[] searchQueue = new int[512];
    int pathArrowCount;
    byte saveSlot;
    int tipFlags = Integer.MAX_VALUE;
    private int labelIndex;
    private int labelScroll;
    final OptionList menuMain = midlet.mainMenu;
    final OptionList itemList = midlet.saveMenu;
    final OptionList systemMenu = midlet.titleMenu;
    final OptionList menuConfirm = new OptionList();
    final OptionList popupMenu = midlet.battleMenu;
    final OptionList confirmMenu = new OptionList();
    final OptionList hintPanel = new OptionList();
    int cooldown;
    private int activeSide;
    int startX;
    int startY;
    int aimDirection = -1;
    int targetIndex;
    int aliveIndex;
    // je Eintrag: Pixel x/y, Zeit, Schaden (Schritt, Wert), Art (-255 = frei), Geld (Zeit, Schritt, Wert)
    int[][] damageDisplays = new int[4][9];
    Unit[] units = new Unit[NUM_UNITS];
    short[] baseUnitIds = new short[NUM_UNITS];
    byte[][] statLevels = new byte[NUM_UNITS][9];
    short[] killCounts = new short[NUM_UNITS];
    private static final int[] itemSlotCounts;
    final short[][] useItemSlots = new short[NUM_UNITS][8];
    final byte[] useItemCounts = new byte[NUM_UNITS];
    final short[][] attackItemSlots = new short[NUM_UNITS][8];
    final byte[] attackItemCounts = new byte[NUM_UNITS];
    final short[][] equipmentSlots = new short[NUM_UNITS][4];
    // untere 7 Bits: Anzahl, obere Bits: Eigenschaften des Gegenstands
    final short[] inventoryItems = new short[128];
    final short[] shopItemIds = new short[128];
    int shopRow;
    int shopSlot;
    final short[] specialItems = new short[NUM_UNITS];
    private boolean extraDialog;
    private boolean cursorMoved;
    boolean skipInput;
    private boolean keyRepeating;
    private int repeatDelay;
    int effectDelay;
    int hintIndex;
    private boolean confirmMode;
    boolean battleOver;
    boolean loaded;
    int[] retiredTiles = new int[4];
    Unit[] retiredUnits = new Unit[4];
    int retiredCount;
    private int wrapWidth;
    int animFrame;
    private int menuY;
    int savedState;
    int savedSecState;
    int savedPeriod;
    private int hudTile;
    byte[] battleSnapshot;
    boolean tutorialLock;
    boolean buttonsAnimating;
    boolean menuOpen;
    int lastLoggedState;
    int lastLoggedSecState;

    /** Idle state; input is not handled while it is set. */
    private static final int STATE_LOADING = 0;

    /** Number of player units */
    private static final int NUM_UNITS = 6;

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
        booleans = new Boolean[]{new Boolean(true), new Boolean(false)};
        soundPlayer = GameMidlet.soundPlayer;
        menuFont = GameMidlet.font;
        // 21 * 21 = 441 entries, one per cell of a 21 by 21 grid.
        moveCosts = new short[21 * 21];
        distances = new short[21 * 21];
        moveMarkers = new MapObject[144];
        rangeMarkers = new MapObject[178];
        pathArrows = new MapObject[10];
        savedPos = new int[2];
        pendingPos = new short[2];
        itemSlotCounts = new int[NUM_UNITS];
    }

    public BattleScreen() {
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
    final void addDamageDisplay(int damage, int money, int tileX, int tileY, int kind) {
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
        this.addDamageDisplay(damage, money, tileX, tileY, kind);
    }

    /**
     * Reads must follow exactly the byte order the save writer used, because every field is
     * positional. Any change to the save format has to change both sides together.
     */
    private void loadGame(final byte saveSlot) throws IOException {
        this.loaded = false;
        this.battleOver = false;
        this.confirmMode = false;
        this.pendingSelect = false;
        this.inCombat = false;
        this.pendingUnit = null;
        try {
            // Leaves effectCount at the index of the last non-null effect after the decrement
            // below. It is -1 when there are none.
            for (this.effectCount = 0; this.effectCount < this.effectPool.length && this.effectPool[this.effectCount] != null; ++this.effectCount) {
            }
            --this.effectCount;
            this.resetForBattle(true);
            System.out.println(new StringBuffer().append("loadGame(), load slot #").append(saveSlot).toString());
            final RecordStore store = RecordStore.openRecordStore("save", true);
            // RMS record IDs start at 1, so slot 0 is record 1. The store can be closed at once
            // because getRecord returns the bytes as an array.
            final DataInputStream dataInputStream;
            try {
                dataInputStream = new DataInputStream(new ByteArrayInputStream(store.getRecord(saveSlot + 1)));
            } finally {
                store.closeRecordStore();
            }
            // Remembers the state that was active before loading, so that the later comparison
            // with currentState can tell whether resources must be reloaded.
            this.savedStateAlt = (this.lastState = this.currentState);
            this.tipFlags = dataInputStream.readInt();
            this.nextState = dataInputStream.readByte();
            this.prevGeneralState = (this.returnState = (this.secState = dataInputStream.readByte()));
            for (int i = 0; i < 128; ++i) {
                // Only the count (low 7 bits) comes from the save. The property bits set in the
                // constructor are kept.
                this.inventoryItems[i] = (short) ((this.inventoryItems[i] & 0xff80) | (dataInputStream.readByte() & 127));
            }
            // A short that is read and discarded, kept only to stay aligned with the stream.
            dataInputStream.readShort();
            this.readState(dataInputStream);
            for (int i = 0; i < NUM_UNITS; ++i) {
                for (int j = 0; j < 4; ++j) {
                    this.equipmentSlots[i][j] = dataInputStream.readShort();
                }
                for (int j = 0; j < 9; ++j) {
                    this.statLevels[i][j] = dataInputStream.readByte();
                }
            }
            this.mission = dataInputStream.readByte();
            this.gameMode = dataInputStream.readByte();
            for (int i = 0; i < NUM_UNITS; ++i) {
                Unit unit;
                if ((unit = this.units[i]) == null) {
                    unit = (this.units[i] = new Unit());
                    unit.nameId = (short) i;
                }
                unit.hpMax = dataInputStream.readShort();
                // Masking with 255 reads these stats as unsigned, 0 to 255. moveMax and the fields
                // after it stay signed bytes.
                unit.attack = (short) (dataInputStream.readByte() & 255);
                unit.defense = (short) (dataInputStream.readByte() & 255);
                unit.dexterity = (short) (dataInputStream.readByte() & 255);
                unit.critical = (short) (dataInputStream.readByte() & 255);
                unit.accuracy = (short) (dataInputStream.readByte() & 255);
                unit.moveMax = (short) dataInputStream.readByte();
                unit.ammoMax = dataInputStream.readByte();
                unit.rangeMin = dataInputStream.readByte();
                unit.rangeMax = dataInputStream.readByte();
                unit.influence = dataInputStream.readByte();
                // hp and energy start full. In battle saves the energy is overwritten further down
                // from the stream.
                unit.hp = unit.hpMax;
                unit.ammo = unit.ammoMax;
            }
            System.out.println(new StringBuffer().append("newGameState=").append(stateNames[this.nextState]).toString());
            // Engine and unit definitions are reloaded only for a battle save or on the lower
            // memory profiles. The unitDef file name uses the saved mission.
            if (this.nextState == 6 || GameMidlet.memProfile <= 1) {
                if (!GameMidlet.highMemory) {
                    this.initEngine();
                }
                this.loadResources("/mapobj.mod", new StringBuffer().append("/unitDef").append(this.mission).toString());
            }
            if (this.map != null) {
                this.releaseCache(this.nextState != 6);
            }
            if (this.nextState == 6) {
                this.activeUnit = null;
                this.turnNumber = dataInputStream.readShort();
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
                this.activeSide = 1;
                this.unitsByObject.clear();
                System.gc();
                this.loadMap(this.mission, true, null);
                // loadingSave stays true only for the duration of loadRes.
                this.loadingSave = true;
                this.loadRes();
                this.loadingSave = false;
                this.playerArmy.load(dataInputStream);
                this.enemyArmy.load(dataInputStream);
                for (int i = 0; i < NUM_UNITS; ++i) {
                    // Per-unit energy for the player units, read after both armies are loaded.
                    this.units[i].ammo = dataInputStream.readByte();
                }
                this.canvas.setDelay(33);
                this.keyRepeating = false;
                this.returnState = (this.secState = 0);
                this.map.centerOnPixel(savedPos[0], savedPos[1]);
                this.mapCursor.originX = cursorTileX;
                this.mapCursor.originY = cursorTileY;
                this.cursorX = cursorTileX;
                this.cursorY = cursorTileY;
                this.map.map.placeObject(this.mapCursor, this.mapCursor.originX, this.mapCursor.originY);
                this.cursorMoved = true;
                this.mapCursor.visible = true;
                for (int i = 0; i < NUM_UNITS; ++i) {
                    final Unit hero;
                    // The stats saved with the player record (read earlier) replace those stored
                    // with the battle unit, and the battle unit's saved flags go to the party
                    // copy, so both copies agree.
                    this.playerArmy.units[i] = (hero = Unit.loadState(dataInputStream, this.unitTemplates));
                    this.unitsByObject.put(hero.sprite, hero);
                    this.units[i].sprite = hero.sprite;
                    this.units[i].name = hero.name;
                    System.out.println(new StringBuffer().append("GA conditions:").append(hero.flags).append(":").append(hero.flags & 268435456).append(", ").append((hero.flags & 67108864)).toString());
                    // The piece is placed back on the map only when bit 0x10000000 is clear and
                    // bit 0x4000000 is set.
                    if ((hero.flags & 268435456) == 0 && (hero.flags & 67108864) != 0) {
                        this.map.map.placeObject(hero.sprite, hero.sprite.originX, hero.sprite.originY);
                    }
                    hero.hpMax = this.units[i].hpMax;
                    hero.attack = this.units[i].attack;
                    hero.defense = this.units[i].defense;
                    hero.dexterity = this.units[i].dexterity;
                    hero.critical = this.units[i].critical;
                    hero.accuracy = this.units[i].accuracy;
                    hero.moveMax = this.units[i].moveMax;
                    hero.ammoMax = this.units[i].ammoMax;
                    hero.rangeMin = this.units[i].rangeMin;
                    hero.rangeMax = this.units[i].rangeMax;
                    hero.influence = this.units[i].influence;
                    this.units[i].flags = hero.flags;
                    this.playerArmy.units[i].ammo = this.units[i].ammo;
                }
                System.out.println(new StringBuffer().append("Loading AI units, #").append(this.enemyArmy.unitCount).toString());
                // enemyArmy.unitCount must already have been set by enemyArmy.load above.
                for (int i = 0; i < this.enemyArmy.unitCount; ++i) {
                    final Unit enemy = Unit.loadState(dataInputStream, this.unitTemplates);
                    this.enemyArmy.units[i] = enemy;
                    this.unitsByObject.put(enemy.sprite, enemy);
                    this.map.loadObjectImages(enemy.sprite);
                    this.map.map.placeObject(enemy.sprite, enemy.sprite.originX, enemy.sprite.originY);
                }
                this.comboCount = dataInputStream.readByte();
                for (int i = 0; i < this.comboCount; ++i) {
                    MapObject mapObject;
                    // The first entry reuses triggerReplacement itself and later entries are
                    // copies, so triggerReplacement is always one of the placed objects when
                    // comboCount > 0.
                    if (i == 0) {
                        mapObject = this.triggerReplacement;
                    } else {
                        mapObject = this.triggerReplacement.copy();
                    }
                    mapObject.originX = (short) dataInputStream.readByte();
                    mapObject.originY = (short) dataInputStream.readByte();
                    final int cell = mapObject.originX + mapObject.originY * mapWidth;
                    // vorhandenes Objekt mit Flag 0x2000000 an dieser Stelle ersetzen
                    for (int j = 0; j < this.map.map.tileCounts[cell]; ++j) {
                        final MapObject placed;
                        if (((placed = this.map.map.mapObjects[j][cell]).tileFlags & 33554432) > 0) {
                            this.map.map.removeObject(placed, true);
                            this.map.map.placeObject(mapObject, mapObject.originX, mapObject.originY);
                            break;
                        }
                    }
                }
                final short snapshotLength = dataInputStream.readShort();
                // The buffer is reused when it is already large enough, so battleSnapshot.length may
                // exceed the saved length.
                if (this.battleSnapshot == null || this.battleSnapshot.length < snapshotLength) {
                    this.battleSnapshot = new byte[snapshotLength];
                }
                dataInputStream.read(this.battleSnapshot);
                final TileMap map = this.map.map;
                for (int i = 0; i < NUM_UNITS; ++i) {
                    // Enabled units are removed from the map's update list, in addition to any
                    // removal done by the placement above.
                    if (this.playerArmy.units[i].acted) {
                        map.removeUpdateObject(this.playerArmy.units[i].sprite);
                    }
                }
                for (int i = 0; i < this.enemyArmy.unitCount; ++i) {
                    if (this.enemyArmy.units[i].acted) {
                        map.removeUpdateObject(this.enemyArmy.units[i].sprite);
                    }
                }
            } else {
                // This path is for saves taken outside battle, so no battle data follows in the
                // stream.
                if (GameMidlet.memProfile == 2 && this.map != null) {
                    this.map.clear(true);
                }
                for (int i = 0; i < NUM_UNITS; ++i) {
                    // Unit names come from the string table starting at index 178, offset by
                    // nameId.
                    this.units[i].name = this.strings[178 + this.units[i].nameId];
                    if (GameMidlet.memProfile < 2) {
                        this.units[i].sprite = (Cursor) this.map.getObject(this.baseUnitIds[i]);
                    } else {
                        this.units[i].sprite = null;
                    }
                }
                // Resources are rebuilt only when the loaded state differs from the state that was
                // running.
                if (this.nextState != this.currentState) {
                    this.loadingSave = true;
                    this.loadRes();
                    this.loadingSave = false;
                }
            }
            dataInputStream.close();
            this.loadRequested = false;
            this.tutorialLock = true;
        } catch (RecordStoreException ex) {
            // Store failures surface as IOException, so callers handle a single exception type.
            throw new IOException(ex.toString());
        }
    }

    /**
     * nextState is -1 while loading, so loadResources does not run normal state logic for a state
     * that is only half set up.
     */
    private void loadRes() throws IOException {
        this.retainMap = true;
        this.releaseResources(false);
        this.currentState = this.nextState;
        this.nextState = -1;
        System.out.println(new StringBuffer().append("___loadRes():").append(stateNames[this.currentState]).toString());
        // STATE_BATTLE wird ueber STATE_TO_BATTLE geladen und danach wiederhergestellt
        int battleState = -1;
        if (this.currentState == 6) {
            battleState = this.currentState;
            this.currentState = 5;
        }
        this.step = 0;
        // Spins loadResources() until it sets resourcesLoaded. step counts the calls that
        // took. If it never sets resourcesLoaded, this loops forever.
        for (this.resourcesLoaded = false; !this.resourcesLoaded; this.loadResources(), ++this.step) {
        }
        this.ready = false;
        this.initializeVariables();
        // STATE_BATTLE is restored only after initialize has run under STATE_TO_BATTLE.
        if (battleState >= 0) {
            this.currentState = battleState;
        }
    }

	/**
	 * Loads conversation i into the shared conversation object and binds it to the current display,
	 * fonts and dialog art; sound is enabled only when the panel is not muted.
	 */
	private void startConversation(int i, int cmd) throws IOException {
		conversation = convoPak.loadConversation(i, conversation);
		conversation.setup(soundPlayer, Display.getDisplay(midlet), gameuiPak, defaultFont, menuMain.imgDialog,
				menuMain.imgArrow, screenWidth, screenHeight, !soundPlayer.isMuted(),
				GameMidlet.vibrationOn, cmd);
	}

	/**
	 * Frees per-level memory. With all false the images under keys 0, 10 to 20 and 1 stay cached,
	 * so they need not be reloaded; keys 8 and 32 to 44 are always dropped.
	 */
	private void releaseCache(boolean all) {
		
		Cursor sprite;
		// Only cursor objects under keys 70 to 85 have their pixel data cleared, and only those
		// whose sprite still holds data.
		for (int j = 70; j <= 85; j++) {
			if ((sprite = (Cursor) this.map.objectsByType.get(new Short((short) j))) == null)
				continue;
			if (sprite.frameSprite != null && sprite.frameSprite.image != null) {
				sprite.frameSprite.image = null;
				if (sprite.overlaySprite != null)
					sprite.overlaySprite.image = null;
				if (sprite.extAnimators != null) {
					for (int i = 0; i < sprite.extAnimators.length; i++) {
						sprite.extAnimators[i].image = null;
					}
				}
			}
		}
		
		this.map.map = null;
		
		Hashtable images = this.map.imageCache;
		
		switch (GameMidlet.memProfile) {
		case 2:
			if (all) {
				images.remove(new Short((short) 0));
				
				for (short i = 10; i < 21; i++) {
					images.remove(new Short(i));
				}
			}
			// falls through: the lower profiles' sets are released as well
		case 0:
		case 1:
			if (all) {
				images.remove(new Short((short) 1));
			}
			images.remove(new Short((short) 8));
			
			for (short i = 32; i <= 44; i++) {
				images.remove(new Short(i));
			}
		}
		// Runs after the cache entries are removed and the map is nulled, so the engine releases
		// what remains before reset.
		this.map.clearQueue();
		
		this.map.reset();
	}

	/**
	 * Builds the engine once; later calls do nothing while map is set. Images already in the cache
	 * are kept, not reloaded.
	 */
	private void initEngine() throws IOException {
		if (this.map == null) {
			System.out.println(">>>Initializing IsoEngine!");
			this.map = IsoEngine.loadFromResource("/iso.config", tilesetsPak, 402653184);
			
			Hashtable imageCache = this.map.imageCache;
			
			int start, end;
			// High memory caches the preloaded tileset under key 0 plus keys 1 to 31; otherwise
			// only keys 10 to 20 are loaded.
			if (GameMidlet.highMemory) {
				Short key;
				if (imageCache.get(key = new Short((short) 0)) == null) {
					imageCache.put(key, GameMidlet.tilesetImage);
				}
				start = 1;
				end = 32;
			} else {
				start = 10;
				end = 21;
			}
			for (short i = (short) start; i < end; i++) {
				// Key 2 is never loaded here.
				if (i == 2) {
					continue;
				}
				Short key;
				if (imageCache.get(key = new Short(i)) == null) {
					imageCache.put(key, tilesetsPak.loadImage(i));
				}
			}
		}
	}

	private void loadIcons() throws IOException {
		this.hintPanel.imgDialog = this.menuConfirm.imgDialog = this.confirmMenu.imgDialog = this.menuMain.imgDialog;
		this.hintPanel.imgCheck = this.menuConfirm.imgCheck = this.confirmMenu.imgCheck = this.menuMain.imgCheck;
		this.hintPanel.imgArrow = this.menuConfirm.imgArrow = this.confirmMenu.imgArrow = this.menuMain.imgArrow;
		
		// Reuses the banner from the shared icon cache when icon 3 is already there, so it is
		// loaded at most once.
		if (this.bannerA == null) {
			boolean addToIcons = true;
			for (int i = 0; i < 4; i++) {
				if (Conversation.iconIds[i] == 3) {
					this.bannerA = Conversation.icons[i];
					addToIcons = false;
					break;
				}
			}
			if (addToIcons) {
				this.bannerA = gameuiPak.loadImage(3);
				
				// the icon cache holds 4 entries; when full, the last one is replaced
				if (Conversation.iconCount == 4) {
					Conversation.iconCount--;
				}
				Conversation.iconIds[Conversation.iconCount] = 3;
				Conversation.icons[Conversation.iconCount] = this.bannerA;
				Conversation.iconCount++;
			}
		}
	}

	private void buildBaseMenu() {
		String[] labels = new String[8];
		int[] colors = new int[8];
		int[] flags = new int[8];
		// Slots 1 to 5 are filled; label 5 comes from string 19, the rest from strings 305 to 308.
		// Slots 0, 6 and 7 stay null.
		for (int i = 1; i < 6; i++) {
			labels[i] = strings[i == 5 ? 19 : 304 + i];
			flags[i] = 0x40000001;
			colors[i] = 0xFEFEFE;
		}
		
		this.menuMain.setup(menuFont, 6, 1, null, null, labels, flags, colors, 1, 0x7F7F7F, -1, -1,
				0, 18, 102);
	}

	public final boolean isResourcesLoaded() {
		return this.resourcesLoaded;
	}

	public final void initializeVariables() {
		System.out.println("GameCanvalet.initializeVariables()");
		
		// Lower memory profiles give unset caches a placeholder size of 20 by 20 and 18 by 18 with
		// one-byte arrays.
		if (GameMidlet.memProfile < 2 && this.statIcons.frameWidth == 0) {
			this.statIcons.frameWidth = 20;
			this.statIcons.frameHeight = 20;
			this.statIcons.leftFrames = new byte[1];
			this.statIcons.topFrames = new byte[1];
			
			this.itemIcons.frameWidth = 18;
			this.itemIcons.frameHeight = 18;
			this.itemIcons.leftFrames = new byte[1];
			this.itemIcons.topFrames = new byte[1];
		}
		
		// index of the last non-empty building slot, or -1 when there is none
		this.effectCount = 0;
		while (this.effectCount < this.effectPool.length
				&& (this.effectPool[this.effectCount] != null)) {
			this.effectCount++;
		}
		this.effectCount--;
		
		// A nextState of -1 falls back to currentState.
		final int state = (this.nextState == -1 ? this.currentState : this.nextState);
		switch (state) {
		case 2:
			this.labelIndex = 0;
			// Fixed-point value with 8 fraction bits; for a height of 320 this is 200 << 8 =
			// 51200.
			this.labelScroll = (this.screenHeight - 120) << 8;
			break;
		case 5:
			this.menuY = this.screenHeight - 60 - 30;
			
			this.revealHeight = 1;
			this.revealWidth = 1;
			this.cameraY = this.cameraX = -1;
			this.comboCount = 0;
			
			this.retainMap = false;
			
			this.hidden = true;
			
			// Screens up to 240 wide reserve 30 pixels at the bottom, so the map view is 30 pixels
			// shorter.
			this.map.setViewDimension((short) this.screenWidth,
					(short) (this.screenWidth > 240 ? this.screenHeight : (this.screenHeight - 30)));
			break;
		}
		
		
		
		
		this.ready = true;
	}

	public final boolean isReady() {
		return this.ready;
	}

    /**
     * Display creature in a scene.
     */
    private void spawnEnemies() {
        IsoEngine engine = map;
        TileMap tileMap = engine.map;
        // The visible window is centred on the current tile; its start may be negative, so it is
        // clamped for the loop but kept for indexing visible.
        int startX = engine.tileX - (engine.visible.length >> 1);
        int endX = startX + engine.visible.length;
        if (endX > mapWidth) {
            endX = mapWidth;
        }
        int startY = engine.tileY - (engine.visible[0].length >> 1);
        int endY = startY + engine.visible[0].length;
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
                    if (engine.visible[x - startX][y - startY]
                            && tileMap.tileCounts[x + y * mapWidth] == 0
                            && randomByte((Commander.spawnDelay << 2)) < 4) {
                        MapObject creature = null;
                        for (int idx = 0; idx < 4; ++idx) {
                            if (Commander.slotUnits[idx].mode == -1) {
                                creature = Commander.slotUnits[idx];
                                break;
                            }
                        }
                        // Spawning stops as soon as all four slot units are in use, and then
                        // spawnDelay is left unchanged.
                        if (creature == null) {
                            return;
                        }

                        creature.mode = 10;
                        // A negative tick makes the creature wait 30 to 89 ticks before it acts.
                        creature.tick = (short) -(30 + randomByte(60));
                        tileMap.placeObject(creature, (short)x, (short)y);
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
            optionLayout = hintPanel.flags;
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

    final void placePathArrows() {
        TileMap tileMap = map.map;
        int lastX = mapWidth - 1;
        int lastY = mapHeight - 1;

        for (int i = 0; i < pathArrowCount; i++) {
            MapObject image = pathArrows[i];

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
                    image.aniOnePosition = arrowFramesXY;
                } else {
                    image.aniOnePosition = arrowFramesX;
                }
            } else {
                if (isBottom) {
                    image.aniOnePosition = arrowFramesY;
                } else {
                    image.aniOnePosition = arrowFrames;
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
        int slot = (spriteId & 0xffff) >>> 9;

        if (slot >= 81) {
            return 125 + (slot - 81 << 1);
        } else if (slot >= 48) {
            return 114 + (slot - 48 << 1);
        } else if (slot >= 21) {
            return 105 + (slot - 21 << 1);
        } else {
            // For values below 21, 0 gives 91 and 20 gives 131, which reaches past the start of
            // the next band.
            return 93 + (slot - 1 << 1);
        }
    }

    private void collectEffects() {
        for (int i = 0; i < map.queueCount; i++) {
            if (map.queueObjs[i] != null) {
                MapObject object = map.queueObjs[i];
                switch (object.type) {
                    case 110: {
                        // The first slot is never used because the count is pre-incremented; the
                        // array grows by four before the last slot would be filled.
                        if (decalCount == decalPool.length - 1) {
                            MapObject[] grown = new MapObject[decalCount + 4];
                            System.arraycopy(decalPool, 0, grown, 0,
                                    decalPool.length);
                            decalPool = grown;
                        }
                        decalPool[++decalCount] = map.queueObjs[i];
                        decalPool[decalCount].tick = 0;
                        decalPool[decalCount].aniFrame = 0;
                        break;
                    }
                    case 112: {
                        if (effectCount == effectPool.length - 1) {
                            MapObject[] grown = new MapObject[effectCount + 4];
                            System.arraycopy(effectPool, 0, grown, 0, effectPool.length);
                            effectPool = grown;
                        }
                        effectPool[++effectCount] = map.queueObjs[i];
                        effectPool[effectCount].tick = 0;
                        effectPool[effectCount].aniFrame = 0;

                        // Each effect added moves effectsInUse down by one.
                        --effectsInUse;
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
        int value = GameMidlet.random.nextInt() % range;
        return (byte) (value < 0 ? -value : value);
    }

    public final void onSizeChanged(int width, int height) {
        System.out.println("GameCanvalet.setDimension(int, int)");

        if (screenWidth == width && screenHeight == height) {
            return;
        }

        screenWidth = width;
        wrapWidth = width - 12;
        screenHeight = height;
        // In states 6 and 12 the view is resized to the new screen size.
        if (currentState == 6 || currentState == 12) {
            if (map != null) {
                menuY = screenHeight - 60 - 30;
                // Screens up to 240 wide keep the bottom 30 pixels free below the map.
                map.setViewDimension((short) screenWidth, (short) ((screenWidth > 240) ? screenHeight : screenHeight - 30));
                map.centerOnTile(cursorX, cursorY);
            }
        }

        // Centres a 240 by 260 area; on a smaller screen the offset is negative.
        offsetX = screenWidth - 240 >> 1;
        offsetY = screenHeight - 260 >> 1;
    }

    public final void setInputEnabled(boolean hasFocus) {
    }

    final void initCommanders() {
        if (eventQueue == null) {
            // create the commanders
            eventQueue = new Commander(false, -1);
            playerArmy = new Commander(false, 1);

            enemyArmy = new Commander(true, 2);

            Commander.battle = this;
            Commander.display = Display.getDisplay(midlet);

            playerArmy.units = new Unit[NUM_UNITS];
            enemyArmy.units = new Unit[24];
        }

        hudTile = -1;
    }

    private void loadResources(String mapResFile, String unitResFile) throws IOException {
        if (map == null) {
            initEngine();
        }

        // Map objects are loaded only once; later calls only reload the unit templates.
        if (map.animatorIds.size() == 0) {
            map.loadMapObjects(new DataInputStream(getClass().getResourceAsStream(mapResFile)),
                    true);
        }

        unitTemplates.clear();

        DataInputStream is = new DataInputStream(getClass().getResourceAsStream(unitResFile));

        int count = is.readByte();
        for (int i = 0; i < count; i++) {
            Unit unit = Unit.load(is, map.objectsByType, strings);

            System.out.println("unitHash.put(" + unit.sprite.type + ", " + unit.nameId + "="
                    + unit.name + ")");

            unitTemplates.put((new Short(unit.sprite.type)), unit);

            // Only units with a nameId from 0 to 5 are recorded, because baseUnitIds holds six
            // entries.
            if (unit.nameId <= 5) {
                baseUnitIds[unit.nameId] = unit.sprite.type;
            }
        }

        is.close();

        // fixed draw orders for the objects 64..69 and 84..85
        for (short i = 64; i <= 85; i++) {
            ComplexDynamicObject mapObject
                    = (ComplexDynamicObject) map.objectsByType.get(new Short(i));

            mapObject.tableOrder[0][0] = 4;
            mapObject.tableOrder[0][1] = 3;
            mapObject.tableOrder[0][2] = 2;
            mapObject.tableOrder[0][3] = 1;
            mapObject.tableOrder[0][4] = 0;

            mapObject.tableOrder[2][0] = 4;
            mapObject.tableOrder[2][1] = 3;
            mapObject.tableOrder[2][2] = 2;
            mapObject.tableOrder[2][3] = 1;
            mapObject.tableOrder[2][4] = 0;

            if (i == 65) {
                mapObject.tableOrder[1][0] = 4;
                mapObject.tableOrder[1][1] = 3;
                mapObject.tableOrder[1][2] = 2;
                mapObject.tableOrder[1][3] = 0;
                mapObject.tableOrder[1][4] = 1;

                mapObject.tableOrder[3][0] = 4;
                mapObject.tableOrder[3][1] = 3;
                mapObject.tableOrder[3][2] = 2;
                mapObject.tableOrder[3][3] = 0;
                mapObject.tableOrder[3][4] = 1;
            } else {
                mapObject.tableOrder[1][0] = 3;
                mapObject.tableOrder[1][1] = 4;
                mapObject.tableOrder[1][2] = 2;
                mapObject.tableOrder[1][3] = 0;
                mapObject.tableOrder[1][4] = 1;

                mapObject.tableOrder[3][0] = 3;
                mapObject.tableOrder[3][1] = 4;
                mapObject.tableOrder[3][2] = 2;
                mapObject.tableOrder[3][3] = 0;
                mapObject.tableOrder[3][4] = 1;
            }

            // Jumping to 83 skips 70..83, so only 64..69 and 84..85 get the fixed orders.
            if (i == 69) {
                i = 83;
            }
        }
    }

    private void loadMap(int mapIndex, boolean continueGame, Unit[] units) throws IOException {
        System.out.println("loadMap(/map" + mapIndex + ".map, " + unitTemplates + ", " + continueGame
                + ")");

        final TileMap data;

        try {
            throw (new IllegalArgumentException());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        if (!continueGame) {
            turnNumber = 1;
            rewardPoints = 0;
            bonusScore = 0;
            pendingRewards = 0;
            activeSide = 1;
        }

        data = TileMap.loadFromResource("/map" + mapIndex + ".map", map.map);

        // 144 tiles in a 12-wide grid makes the distance grid 12 by 12, whatever the size of the
        // loaded map.
        this.gridCellCount = 144;
        this.gridStride = 12;

        map.setMap(data, continueGame ? unitTemplates : null);

        mapWidth = data.width;
        mapHeight = data.height;
        cursorX = mapWidth >> 1;
        cursorY = mapHeight >> 1;
        map.centerOnTile(cursorX, cursorY);
        Commander.mapWidth = mapWidth;
        Commander.mapHeight = mapHeight;

        final int objectCount = mapWidth * mapHeight;

        System.out.println("Perform unit binding");
        for (int i = 0; i < objectCount; i++) {
            for (int j = 0; j < data.tileCounts[i]; j++) {
                MapObject object = data.mapObjects[j][i];

                if (object instanceof Cursor) {
                    System.out.println("Check DynamicObject@" + i + "." + j);

                    Object template = unitTemplates.get(new Short(object.type));

                    if (template != null) {
                        if (continueGame) {
                            data.removeObject(object, true);
                        } else {
                            Unit unit = (Unit) template;

                            // Bit 27 of the sprite id marks a player unit.
                            boolean isPlayer = (unit.sprite.tileFlags & 0x8000000) > 0;

                            if (isPlayer && units != null) {
                                // Player objects take the passed units by type, so those types must
                                // be 64..69 when a unit array is given.
                                unit = units[object.type - 64];
                                unit.sprite = (Cursor) object;
                            } else {
                                unit = unit.copy();
                            }

                            // An owner state of 0 is raised to 1 so every bound unit has an owner.
                            if (unit.sprite.cursorSlot == 0) {
                                unit.sprite.cursorSlot = 1;
                            }

                            // Ammo and hit points start full, taken from their maximum values.
                            unit.ammo = unit.ammoMax;
                            unit.hp = unit.hpMax;
                            unit.sprite = (Cursor) object;
                            unitsByObject.put(unit.sprite, unit);

                            if (isPlayer) {
                                unit.flags |= 0x44000000;
                                System.out.println("unit.nameId=" + unit.nameId + ", unit.name="
                                        + unit.name + " added to com1");

                                playerArmy.units[unit.nameId] = unit;

                                // Above mission 1 the enemy stats come from units, which
                                // must hold an entry for each nameId used.
                                if (mission > 1) {
                                    unit.rangeMax = this.units[unit.nameId].rangeMax;
                                    unit.rangeMin = this.units[unit.nameId].rangeMin;
                                    unit.ammo = unit.ammoMax = this.units[unit.nameId].ammoMax;
                                    unit.influence = this.units[unit.nameId].influence;
                                    unit.moveMax = this.units[unit.nameId].moveMax;
                                    unit.hp = unit.hpMax = this.units[unit.nameId].hp;
                                    unit.attack = this.units[unit.nameId].attack;
                                    unit.defense = this.units[unit.nameId].defense;
                                    unit.accuracy = this.units[unit.nameId].accuracy;
                                    unit.dexterity = this.units[unit.nameId].dexterity;
                                    unit.critical = this.units[unit.nameId].critical;
                                }
                            } else {
                                // Only units inside the map join enemyArmy; others are reported and
                                // left out of the army.
                                if (unit.sprite.originX >= 0 && unit.sprite.originX < mapWidth
                                        && unit.sprite.originY >= 0 && unit.sprite.originY < mapHeight) {
                                    enemyArmy.units[enemyArmy.unitCount++] = unit;

                                    System.out.println(unit.sprite.instanceId + " added to com2");
                                } else {
                                    try {
                                        throw (new IllegalArgumentException(
                                                "------ An unit's position is outside of the normal range, "
                                                + "x=" + unit.sprite.originX + ", y="
                                                + unit.sprite.originY + " ------"));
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
        playerArmy.unitCount = 6;

        // clean temporarily data
        System.gc();
    }

    /**
     * Computes the movement cost from the given position to every tile of the
     * grid, relaxing the neighbours of each queued tile until nothing improves.
     */
    final void computeDistances(int startX, int startY) {
        final short[] output = distances;
        final int totalCount = this.gridCellCount;

        for (int i = 0; i < totalCount; i++) {
            // 0x3fff marks a tile as not yet reached; any real cost sum stays below it, so the
            // first relaxation into a tile always succeeds.
            output[i] = 0x3fff;
        }

        // head and tail of the search queue
        int startIdx = 0;
        int stopIdx = 0;

        final int stride = gridStride;
        final int finalX = startX;
        final int finalY = startY;
        int i = finalX + finalY * stride;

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
        if (startX < stride - 1) {
            // right
        	output[i + 1] = moveCosts[i + 1];
            queue[stopIdx++] = finalX + 1 << 16 | finalY;
        }
        if (startY > 0) {
            // top
            output[i - stride] = moveCosts[i - stride];
            queue[stopIdx++] = finalX << 16 | finalY - 1;
        }
        // The bottom bound uses the grid width, so the grid is taken to be square with gridStride
        // tiles on each side.
        if (startY < stride - 1) {
        	// bottom
            output[i + stride] = moveCosts[i + stride];
            queue[stopIdx++] = finalX << 16 | finalY + 1;
        }

        // A tile is queued again each time its cost drops, so a tile can be handled several times;
        // the loop ends only when no neighbour improves anymore.
        while (startIdx < stopIdx) {
            int entry = queue[startIdx++];
            startY = entry & 65535;
            startX = entry >>> 16;
            i = startX + startY * stride;

            short cost;
            int next;

            // The sum is cast to short, so the cost at a tile must stay below 32768 or it wraps
            // negative and keeps winning the comparison.
            if (startX > 0 && (cost = (short) ((output[i]) + moveCosts[next
                    = (i - 1)])) < output[next]) {
                output[next] = cost;
                queue[stopIdx++] = startX - 1 << 16 | startY;
            }

            if (startX < stride - 1 && (cost = (short) ((output[i]) + moveCosts[next
                    = (i + 1)])) < output[next]) {
                output[next] = cost;
                queue[stopIdx++] = startX + 1 << 16 | startY;
            }

            if (startY > 0 && (cost = (short) ((output[i]) + moveCosts[next
                    = (i - stride)])) < output[next]) {
                output[next] = cost;
                queue[stopIdx++] = startX << 16 | startY - 1;
            }

            if (startY < stride - 1 && (cost = (short) ((output[i]) + moveCosts[next
                    = (i + stride)])) < output[next]) {
                output[next] = cost;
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
        int minCost, cost; // try to find the mini. cost, which can be the cost
        // of current node or the nearby nodes
        int maxDirection = 0;
        int bestDirection = 0;

        int stepCount = 0;

        int[] subPath;

        if (affectNodes) {
            pathArrowCount = 0;
        }

        minCost = Integer.MAX_VALUE;

        // Walks downhill in the cost table until it reaches the zero of the origin; minCost is
        // never reset, so each step only accepts a neighbour no more costly than the best one seen
        // so far.
        while (distances[idx] != 0) {
            if (curX > 0
                    && (cost = (distances[idx - 1])) <= minCost) {
                minCost = cost;

                nextX = curX - 1;
                nextY = curY;
                nextCurrent = idx - 1;
                maxDirection = 4;

                pathDirs[stepCount] = 4;
            }

            if (curX < gridStride - 1
                    && (cost = (distances[idx + 1])) <= minCost) {
                minCost = cost;

                nextX = curX + 1;
                nextY = curY;
                nextCurrent = idx + 1;
                maxDirection = 3;

                pathDirs[stepCount] = 3;
            }

            if (curY > 0
                    && (cost = (distances[idx - gridStride])) <= minCost) {
                minCost = cost;

                nextX = curX;
                nextY = curY - 1;
                nextCurrent = idx - gridStride;
                maxDirection = 2;

                pathDirs[stepCount] = 2;
            }

            if (curY < gridStride - 1
                    && (cost = (distances[idx + gridStride])) <= minCost) {
                minCost = cost;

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

        int pos = 0;
        int j = stepCount - 1;

        while (j >= 0) {
            subPath[pos]
                    = (pathBuf[j]);

            if (affectNodes) {
                prevPath[pos] = pathDirs[j];
            }

            --j;
            ++pos;
        }

        if (affectNodes) {
            // nextX and nextY hold the origin once the loop ends, so the arrow layout starts at
            // the search origin.
            worldX = nextX + rx;
            worldY = nextY + ry;
        }

        if (affectNodes) {
            int x0 = worldX, y0 = worldY;

            pathArrowCount = 0;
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
                            // Arrow sprites are created lazily from pathEndMarker and kept in
                            // pathArrows so later paths reuse them rather than allocating again.
                            if (pathArrows[pathArrowCount] == null) {
                                pathArrows[pathArrowCount]
                                        = pathEndMarker.copy();
                            }

                            MapObject sprite = pathArrows[pathArrowCount++];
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
                            if (pathArrows[pathArrowCount] == null) {
                                pathArrows[pathArrowCount] = pathEndMarker.copy();
                            }

                            MapObject sprite = pathArrows[pathArrowCount++];

                            sprite.aniFrame = 5;
                            sprite.originX = (short) x0;
                            sprite.originY = (short) y0;
                        }

                        // end piece
                        if (i == stepCount - 1) {
                            if (pathArrows[pathArrowCount] == null) {
                                pathArrows[pathArrowCount] = pathEndMarker.copy();
                            }
                            MapObject sprite = pathArrows[pathArrowCount++];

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
                            if (pathArrows[pathArrowCount] == null) {
                                pathArrows[pathArrowCount]
                                        = pathEndMarker.copy();
                            }
                            MapObject sprite = pathArrows[pathArrowCount++];
                            sprite.originX = (short) x0;
                            sprite.originY = (short) y0;

                            if (prevFrom == 3) {
                                sprite.aniFrame = 9;
                            } else {
                                sprite.aniFrame = 6;
                            }
                        }

                        while (++y0 != worldY) {
                            if (pathArrows[pathArrowCount] == null) {
                                pathArrows[pathArrowCount] = pathEndMarker.copy();
                            }

                            MapObject sprite = pathArrows[pathArrowCount++];

                            sprite.aniFrame = 5;
                            sprite.originX = (short) x0;
                            sprite.originY = (short) y0;
                        }

                        if (i == stepCount - 1) {
                            if (pathArrows[pathArrowCount] == null) {
                                pathArrows[pathArrowCount] = pathEndMarker.copy();
                            }
                            MapObject sprite = pathArrows[pathArrowCount++];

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
                            if (pathArrows[pathArrowCount] == null) {
                                pathArrows[pathArrowCount] = pathEndMarker.copy();
                            }
                            MapObject sprite = pathArrows[pathArrowCount++];
                            sprite.originX = (short) x0;
                            sprite.originY = (short) y0;
                            if (prevFrom == 1) {
                                sprite.aniFrame = 6;
                            } else {
                                sprite.aniFrame = 7;
                            }
                        }

                        while (--x0 != worldX) {
                            if (pathArrows[pathArrowCount] == null) {
                                pathArrows[pathArrowCount] = pathEndMarker.copy();
                            }

                            MapObject sprite = pathArrows[pathArrowCount++];

                            sprite.aniFrame = 4;
                            sprite.originX = (short) x0;
                            sprite.originY = (short) y0;
                        }

                        if (i == stepCount - 1) {
                            if (pathArrows[pathArrowCount] == null) {
                                pathArrows[pathArrowCount] = pathEndMarker.copy();
                            }

                            MapObject sprite = pathArrows[pathArrowCount++];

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
                            if (pathArrows[pathArrowCount] == null) {
                                pathArrows[pathArrowCount] = pathEndMarker.copy();
                            }

                            MapObject sprite = pathArrows[pathArrowCount++];
                            sprite.originX = (short) x0;
                            sprite.originY = (short) y0;
                            if (prevFrom == 1) {
                                sprite.aniFrame = 9;
                            } else {
                                sprite.aniFrame = 8;
                            }
                        }

                        while (++x0 != worldX) {
                            if (pathArrows[pathArrowCount] == null) {
                                pathArrows[pathArrowCount] = pathEndMarker.copy();
                            }

                            MapObject sprite = pathArrows[pathArrowCount++];
                            sprite.aniFrame = 4;
                            sprite.originX = (short) x0;
                            sprite.originY = (short) y0;
                        }

                        if (i == stepCount - 1) {
                            if (pathArrows[pathArrowCount] == null) {
                                pathArrows[pathArrowCount] = pathEndMarker.copy();
                            }
                            MapObject sprite = pathArrows[pathArrowCount++];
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

        if (pathArrowCount > 0) {
            // When the path ends on a unit, the arrow head is replaced with frame 10.
            if (affectNodes && unitAt(worldX, worldY) != null) {
                pathArrows[pathArrowCount - 1].aniFrame = 10;
            }
        }

        return subPath;
    }

	private void saveGame(int slot) throws IOException
	{
		try
		{
			System.out.println("saveGame("+slot+"), cachedGameState="+stateNames[savedState]);
			// Slot i is stored as record i+1, because record IDs in a RecordStore start at 1. A
			// new record is added only when the store holds exactly i records, so slots must be
			// filled in order.
			final RecordStore store=RecordStore.openRecordStore("save",true );
			final ByteArrayOutputStream buffer=new ByteArrayOutputStream(512);
			final DataOutputStream out=new DataOutputStream(buffer);
			out.writeInt(tipFlags);
			out.writeByte(savedState);
			// In saved state 11 a zero is stored in place of savedSecState.
			if (savedState==11)
			{
				out.writeByte(0);
			}
			else
			{
				out.writeByte(savedSecState);
			}
			for (int j=0; j<128; j++)
			{
				// Only the low 7 bits of each inventory entry are saved. setup clears those same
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
					out.writeByte(statLevels[j][k]);
				}
			}
			out.writeByte(mission);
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

			if (savedState==6)
			{
				out.writeShort(turnNumber);
				out.writeShort(bonusScore);
				out.writeShort(rewardPoints);
				out.writeByte(pendingRewards);
				out.writeByte(mapCursor.originX);
				out.writeByte(mapCursor.originY);
				map.getCenter(savedPos);
				out.writeShort(savedPos[0]);
				out.writeShort(savedPos[1]);
				out.writeBoolean(running);
				final ByteArrayOutputStream unitBuffer=new ByteArrayOutputStream(256);
				final DataOutputStream unitOut=new DataOutputStream(unitBuffer);
				// The loops below read playerArmy.units[0..5], so more than six units cannot be
				// saved.
				if (playerArmy.unitCount>6)
				{
					throw new IllegalStateException("com1.numUnits="+playerArmy.unitCount);
				}
				// Both commanders write to two streams. The secondary bytes are appended only
				// after the six extra bytes, so the main data comes first in the record.
				playerArmy.save(out,unitOut);
				enemyArmy.save(out,unitOut);

				for (int j=0; j<6; j++)
				{
					out.writeByte(playerArmy.units[j].ammo);
				}
				final byte[] subBytes=unitBuffer.toByteArray();
				out.write(subBytes,0,subBytes.length);

				int count=0;

				// mapObjects is indexed [layer][cell]. cellCount is the number of cells, and
				// tileCounts gives the number of layers on each cell.
				int cellCount=map.map.mapObjects[0].length;
				for (int cell=0; cell<cellCount; cell++)
				{
					for (int layer=0; layer<map.map.tileCounts[cell]; layer++)
					{
						final MapObject object=map.map.mapObjects[layer][cell];
						if (object.type==triggerReplacement.type)
						{
							count++;
						}
					}
				}

				// The count is written as a single byte, so a count above 255 is truncated in the
				// stored byte.
				out.writeByte(count);
				// write the origins of the counted objects, stopping after the last one
				writeLoop:
				for (int cell=0; cell<cellCount; cell++)
				{
					for (int layer=0; layer<map.map.tileCounts[cell]; layer++)
					{
						final MapObject object=map.map.mapObjects[layer][cell];
						if (object.type==triggerReplacement.type)
						{
							out.writeByte(object.originX);
							out.writeByte(object.originY);
							// The first pass counted the matches, so the second pass stops as soon
							// as the last one has been written.
							if (--count==0)
							{
								break writeLoop;
							}
						}
					}
				}

				// The length is written as a short ahead of the raw bytes so a reader knows how
				// much to read.
				out.writeShort(battleSnapshot.length);
				out.write(battleSnapshot,0,battleSnapshot.length);

				GameMidlet.saveSlotTypes[slot]=1;
				GameMidlet.saveSlotValues[slot]=turnNumber;
			}
			else
			{
				GameMidlet.saveSlotTypes[slot]=0;
				GameMidlet.saveSlotValues[slot]=funds;
			}
			GameMidlet.saveSlotLevels[slot]=mission;
			out.close();
			// saveCount grows only when saving into the next unused slot. Overwriting an earlier
			// slot leaves it unchanged.
			if (GameMidlet.saveCount==slot)
			{
				GameMidlet.saveCount++;
			}
			if (store.getNumRecords()==slot)
			{
				System.out.println("Save game:adding new record");
				store.addRecord(buffer.toByteArray(),0,buffer.size());
			}
			else
			{
				System.out.println("Save game:replacing record");
				store.setRecord(slot+1,buffer.toByteArray(),0,buffer.size());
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
	private void readState(DataInputStream in) throws IOException
	{
		for (int i = 0; i < NUM_UNITS; i++)
		{
			useItemCounts[i] = in.readByte();
			attackItemCounts[i] = in.readByte();
			itemSlotCounts[i] = in.readByte();
			byte count = in.readByte();
			// A count above 8 runs past the end of useItemSlots and throws
			// ArrayIndexOutOfBoundsException. The same applies to attackItemSlots below.
			for (int j = 0; j < count; j++)
			{
				useItemSlots[i][j] = in.readShort();
			}

			count = in.readByte();
			for (int k = 0; k < count; k++)
			{
				attackItemSlots[i][k] = in.readShort();
			}

			specialItems[i] = in.readShort();
			baseUnitIds[i] = in.readShort();
			killCounts[i] = in.readShort();
			// itemSlotCounts is read a second time per unit, mirroring writeState, and this second
			// value overwrites the first.
			itemSlotCounts[i] = in.readByte();
		}

		funds = in.readInt();
		bonusTotal = in.readShort();
	}

	private byte[] writeState(DataOutputStream out) throws IOException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream block = new DataOutputStream(buffer);
		for (int i = 0; i < NUM_UNITS; i++)
		{
			block.writeByte(useItemCounts[i]);
			block.writeByte(attackItemCounts[i]);
			block.writeByte(itemSlotCounts[i]);

			int useCount = 0;
			// Only the leading run of entries whose low 7 bits are nonzero is counted. The first
			// empty entry ends the list, even if later entries are set.
			for (int k = 0; k < 8 && (useItemSlots[i][k] & 0x7f) != 0; k++)
			{
				useCount++;
			}

			block.writeByte(useCount);
			for (int l = 0; l < useCount; l++)
			{
				block.writeShort(useItemSlots[i][l]);
			}

			int attackCount = 0;
			for (int k = 0; k < 8 && (attackItemSlots[i][k] & 0x7f) != 0; k++)
			{
				attackCount++;
			}

			block.writeByte(attackCount);
			for (int l = 0; l < attackCount; l++)
			{
				block.writeShort(attackItemSlots[i][l]);
			}

			block.writeShort(specialItems[i]);
			block.writeShort(baseUnitIds[i]);
			block.writeShort(killCounts[i]);
			block.writeByte(itemSlotCounts[i]);
		}

		block.writeInt(funds);
		block.writeShort(bonusTotal);
		byte bytes[] = buffer.toByteArray();
		if (out != null)
		{
			out.writeShort(bytes.length);
			out.write(bytes, 0, bytes.length);
		}
		return bytes;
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
		Unit unit = playerArmy.units[0];
		// Integer division rounds down. For example, an hpMax of 25 becomes 12 and a level of 1
		// becomes 0, which is then raised back to 1.
		unit.hpMax /= 2;
		unit.hp /= 2;
		if (unit.hp == 0)
		{
			unit.hp = 1;
		}

		unit.attack /= 2;
		unit.defense /= 2;
		unit.accuracy /= 2;
		unit.dexterity /= 2;
		unit.critical /= 2;
	}

	public final void setup(int theGameMode, boolean loadSave, byte slot)
	{
		activeUnit = null;
		hoverUnit = null;

		tutorialLock = true;
		loaded = false;
		moveMarkerCount = 0;
		retiredCount = 0;
		rangeMarkerCount = 0;
		targetMarkerCount = 0;

		System.out.println("setup(" + theGameMode + ", " + loadSave + ", " + slot + ")");

		gameMode = theGameMode;
		loadRequested = loadSave;
		saveSlot = slot;
		mission = 1;

		// When loadSave is false, party state, equipment and the low inventory bits are all reset.
		// When it is true, they are kept.
		if (!loadSave)
		{
			pendingSelect = false;
			inCombat = false;
			pendingUnit = null;

			for (int j = 0; j < NUM_UNITS; j++)
			{
				if (units[j] != null)
				{
					if (map != null && map.map != null)
					{
						// The unit is removed from the map first so that no stale object remains
						// once the unit is disabled.
						map.map.removeObject(units[j].sprite, true);
					}

					units[j].acted = false;
					// The value 1073741824 is 1<<30. It replaces all other flag bits on the
					// disabled unit.
					units[j].flags = 1073741824;
				}

				useItemCounts[j] = 0;
				attackItemCounts[j] = 0;

				for (int i = 0; i < 4; i++)
				{
					equipmentSlots[j][i] = 0;
				}

				specialItems[j] = 0;
			}

			resetForBattle(true);
			tipFlags = Integer.MAX_VALUE;
			funds = 1000;
			retainMap = false;

			for (int i = 0; i < 128; i++)
			{
				inventoryItems[i] &= 0xff80;
			}

			itemSlotCounts[0] = 2;
			itemSlotCounts[1] = 2;
			itemSlotCounts[2] = 2;
			itemSlotCounts[3] = 3;
			itemSlotCounts[4] = 2;
			itemSlotCounts[5] = 1;
			initialized = true;
		}
		step = 0;

		hasProgress = false;
		resourcesLoaded = false;
		currentState = 0;
	}

	public final void setCanvas(Display2 canvas)
	{
		this.canvas = canvas;
	}

    /**
     * Builds the equip/store dialog into confirmMenu and switches secState to 22, saving the
     * previous state first. Inventory groups are slots 0-20, 21-47, 48-80 and 81-127. The first
     * pass only counts entries so the arrays can be sized exactly. The second pass must apply the
     * same filters, or rows would overflow or stay null.
     */
    private void buildEquipStoreDialog(int unitIndex, int excludeItemId, boolean includeSkills, boolean includeAbilities, boolean includeInventory, boolean includeEquipSlots, boolean includeAllowedEquip) {
        int count = 0;
        System.out.println("buildEquipStoreDialog()");
        prevGeneralState = secState;
        secState = 22;
        if (includeAbilities) {
            for (int i = 0; i < 21; i++) {
                // The low 7 bits of an inventory entry are its quantity. An entry with zero
                // quantity is skipped even if its id bits are set.
                if ((inventoryItems[i] & 127) > 0)
                    ++count;
            }
        }
        if (includeInventory) {
            for (int i = 21; i < 48; i++) {
                if ((inventoryItems[i] & 127) > 0)
                    ++count;
            }
        }
        if (includeEquipSlots) {
            for (int i = 48; i < 81; i++) {
                if ((inventoryItems[i] & 127) > 0)
                    ++count;
            }
        }
        // One bit per rank group that is already taken by the unit's equipment
        int blockedBands = 0;
        // Rank bands 0-89, 90-95, 96-101 and 102-113 map to bits 1, 2, 4 and 8. A band is blocked
        // when the unit already wears an item of that band. When includeSkills is set, a band is
        // not blocked if the excluded item is in that same band, so it can be swapped for an item
        // of its own kind.
        if (includeAllowedEquip) {
            int excludedSlot = inventorySlot(excludeItemId);
            for (int i = 0; i < 4; ++i) {
                short slot;
                if ((slot = equipmentSlots[unitIndex][i]) == 0)
                    continue;
                int itemSlot;
                if ((itemSlot = inventorySlot(slot)) <= 89) {
                    if (!includeSkills || excludedSlot > 89)
                        blockedBands |= 1;
                }
                else if (itemSlot <= 95) {
                    if (!includeSkills || excludedSlot <= 89 || excludedSlot > 95)
                        blockedBands |= 2;
                }
                else if (itemSlot <= 101) {
                    if (!includeSkills || excludedSlot <= 95 || excludedSlot > 101)
                        blockedBands |= 4;
                }
                else if (itemSlot <= 113 && (!includeSkills || excludedSlot <= 101 || excludedSlot > 113))
                    blockedBands |= 8;
            }
            // Ranks above 113 fall outside every band, so such items are neither counted here nor
            // listed below.
            for (int i = 81; i < 128; ++i) {
                int id;
                if (((id = inventoryItems[i] & 0xffff) & 127) == 0)
                    continue;
                int itemSlot;
                if ((itemSlot = inventorySlot(id)) <= 89) {
                    if ((blockedBands & 1) == 0)
                        ++count;
                }
                else if (itemSlot <= 95) {
                    if ((blockedBands & 2) == 0)
                        ++count;
                }
                else if (itemSlot <= 101) {
                    if ((blockedBands & 4) == 0)
                        ++count;
                }
                else if (itemSlot <= 113 && (blockedBands & 8) == 0)
                    ++count;
            }
            System.out.println("Equipment disqualifiers=0x" + Integer.toOctalString(blockedBands) + ", numMatched=" + count);
        }
        if (count > 0)
            popupState = 0;
        int total;
        // The extra rows are the title row, the closing row, a spare row, an optional skills row,
        // and one more for includeSkills. Rows not filled keep null labels and zero values.
        String[] optionLabels = new String[total = count + (includeSkills ? 5 : 4)];
        int[] optionColors = new int[total];
        int[] optionValues = new int[total];
        short[] categoryIds = new short[total];
        optionLabels[0] = strings[313];
        optionValues[0] = 4865;
        optionColors[0] = 16777215;
        categoryIds[0] = -1;
        int row = 1;
        if (includeAbilities) {
            for (int i = 0; i < 21; ++i) {
                int id;
                if (((id = inventoryItems[i] & 0xffff) & 127) > 0) {
                    // The label index steps by two per slot. For example, an id at slot 3 in this
                    // group uses strings[93 + (3-1)*2] = strings[97]. The tier bits pick the Roman
                    // suffix.
                    optionLabels[row] = strings[93 + ((id >> 9) - 1 << 1)] + ROMAN_SUFFIXES[id >> 7 & 3];
                    setSlotCategory(row, categoryIds, i);
                    optionColors[row] = 16711422;
                    // The option value packs the flag 0x48000000, the quantity in bits 16-22, and
                    // the slot index shifted down one bit (id bits 9-15 become bits 8-14).
                    optionValues[row++] = 0x48000000 | (id & 127) << 16 | (id & 0xfe00) >> 1;
                }
                else {
                    // This writes the category for a row that is filled later. A following real
                    // entry may overwrite it.
                    categoryIds[row] = -1;
                }
            }
        }
        if (includeInventory) {
            for (int i = 21; i < 48; ++i) {
                int id;
                if (((id = inventoryItems[i] & 0xffff) & 127) > 0) {
                    optionLabels[row] = strings[105 + ((id >> 9) - 21 << 1)] + ROMAN_SUFFIXES[id >> 7 & 3];
                    setSlotCategory(row, categoryIds, i);
                    optionColors[row] = 16711422;
                    optionValues[row++] = 0x48000000 | (id & 127) << 16 | (id & 0xfe00) >> 1;
                }
                else {
                    categoryIds[row] = -1;
                }
            }
        }
        if (includeEquipSlots) {
            for (int i = 48; i < 81; ++i) {
                int id;
                if (((id = inventoryItems[i] & 0xffff) & 127) > 0) {
                    optionLabels[row] = strings[114 + ((id >> 9) - 48 << 1)] + ROMAN_SUFFIXES[id >> 7 & 3];
                    setSlotCategory(row, categoryIds, i);
                    optionColors[row] = 16711422;
                    optionValues[row++] = 0x48000000 | (id & 127) << 16 | (id & 0xfe00) >> 1;
                }
                else {
                    categoryIds[row] = -1;
                }
            }
        }
        if (includeAllowedEquip) {
            for (int i = 81; i < 128; ++i) {
                int id;
                if (((id = inventoryItems[i] & 0xffff) & 127) > 0) {
                    boolean present = false;
                    int itemSlot;
                    if ((itemSlot = inventorySlot(id)) <= 89) {
                        if ((blockedBands & 1) == 0) {
                            present = true;
                            categoryIds[row] = 0;
                        }
                    }
                    else if (itemSlot <= 95) {
                        if ((blockedBands & 2) == 0) {
                            present = true;
                            categoryIds[row] = 1;
                        }
                    }
                    else if (itemSlot <= 101) {
                        if ((blockedBands & 4) == 0) {
                            present = true;
                            categoryIds[row] = 2;
                        }
                    }
                    else if (itemSlot <= 113 && (blockedBands & 8) == 0) {
                        present = true;
                        categoryIds[row] = 3;
                    }
                    if (present) {
                        // The slot index is taken again with an unsigned shift after masking to 16
                        // bits. This matters because ids in slots 64 and up are negative shorts.
                        int itemIndex = (inventoryItems[i] & 0xffff) >>> 9;
                        int itemId;
                        optionLabels[row] = strings[125 + (itemIndex - 81 << 1)] + ROMAN_SUFFIXES[(itemId = inventoryItems[i] & 0xffff) >>> 7 & 3];
                        optionColors[row] = 16711422;
                        optionValues[row++] = 0x48000000 | (itemId & 127) << 16 | (itemId & 0xfe00) >> 1;
                    }
                }
                else {
                    categoryIds[row] = -1;
                }
            }
        }
        if (includeSkills) {
            optionLabels[row] = strings[314];
            optionValues[row] = 1073741825;
            optionColors[row++] = 16711422;
        }
        optionLabels[row] = strings[169];
        categoryIds[row] = -1;
        optionValues[row] = 1073741825;
        optionColors[row] = 16711422;
        this.confirmMenu.setup(menuFont, 6, 1, this.itemIcons, categoryIds, optionLabels, optionValues, optionColors, 1, 16744319, -1, -1, -255, -255, 102);
        // Five rows with includeSkills means nothing matched (count is 0). popupState -2 marks
        // that empty case. When any item matched, popupState was set to 0 above.
        if (includeSkills && optionLabels.length == 5)
            popupState = -2;
    }

    /**
     * Maps a packed item id to a rank number. Bits 9 and up hold the item's slot index, and bits
     * 7-8 hold its tier. The rank is three times the offset into the slot's group, plus the tier,
     * plus the group base (0, 21, 48 or 81). For example, slot 82 at tier 1 gives 3*1 + 1 + 81 =
     * 85.
     */
    private static int inventorySlot(int id) {
        int index;
        int base;
        // The mask 65024 is 0xfe00. It keeps only the slot-index bits, so the tier and count bits
        // never affect which group is chosen.
        if ((index = (id & 65024) >>> 9) >= 81) {
            index -= 81;
            base = 81;
        }
        else if (index >= 48) {
            index -= 48;
            base = 48;
        }
        else if (index >= 21) {
            index -= 21;
            base = 21;
        }
        else
            base = 0;
        return 3 * index + (id >>> 7 & 3) + base;
    }

    /**
     * Rebuilds shopItemIds from mission, then lays them out in itemList with a header row
     * before each inventory group.
     */
    private void buildShopDialog() {
        // The array is cleared first because the switch only adds entries. Without this, stock
        // from an earlier, higher mission would remain.
        for (int row = 0; row < 128; ++row)
            this.shopItemIds[row] = 0;
        // Higher values fall through and also stock every lower tier
        switch (mission) {
            case 15:
                // Entries above slot 63 are stored as negative shorts because the slot index fills
                // bit 15. Readers mask with 0xffff or use an unsigned shift.
                this.shopItemIds[92] = -22272;
                this.shopItemIds[108] = -19456;
                this.shopItemIds[111] = -18944;
            case 14:
            case 13:
                this.shopItemIds[29] = 12032;
                this.shopItemIds[32] = 12544;
                this.shopItemIds[89] = -22784;
                this.shopItemIds[95] = -21760;
                this.shopItemIds[107] = -19712;
            case 12:
                this.shopItemIds[101] = -20736;
                this.shopItemIds[104] = -20224;
            case 11:
            case 10:
                this.shopItemIds[86] = -23296;
                this.shopItemIds[91] = -22400;
                this.shopItemIds[98] = -21248;
            case 9:
                this.shopItemIds[28] = 11904;
                this.shopItemIds[31] = 12416;
                this.shopItemIds[106] = -19840;
            case 8:
                this.shopItemIds[5] = 768;
                this.shopItemIds[8] = 1280;
                this.shopItemIds[11] = 1792;
                this.shopItemIds[14] = 2304;
                this.shopItemIds[17] = 2816;
                this.shopItemIds[57] = 26112;
                this.shopItemIds[60] = 26624;
                this.shopItemIds[88] = -22912;
                this.shopItemIds[94] = -21888;
                this.shopItemIds[100] = -20864;
            case 7:
            case 6:
                this.shopItemIds[85] = -23424;
                this.shopItemIds[97] = -21376;
                this.shopItemIds[103] = -20352;
            case 5:
            case 4:
                this.shopItemIds[49] = 24704;
                this.shopItemIds[82] = -23936;
                this.shopItemIds[90] = -22528;
            case 3:
                this.shopItemIds[4] = 640;
                this.shopItemIds[7] = 1152;
                this.shopItemIds[10] = 1664;
                this.shopItemIds[13] = 2176;
                this.shopItemIds[16] = 2688;
                this.shopItemIds[21] = 10752;
                this.shopItemIds[24] = 11264;
                this.shopItemIds[48] = 24576;
                this.shopItemIds[87] = -23040;
                this.shopItemIds[99] = -20992;
                this.shopItemIds[105] = -19968;
            case 2:
                this.shopItemIds[27] = 11776;
                this.shopItemIds[30] = 12288;
                this.shopItemIds[84] = -23552;
                this.shopItemIds[93] = -22016;
                this.shopItemIds[96] = -21504;
            case 1:
                this.shopItemIds[3] = 512;
                this.shopItemIds[6] = 1024;
                this.shopItemIds[9] = 1536;
                this.shopItemIds[12] = 2048;
                this.shopItemIds[15] = 2560;
                this.shopItemIds[51] = 25088;
                this.shopItemIds[54] = 25600;
                this.shopItemIds[81] = -24064;
                this.shopItemIds[102] = -20480;
                break;
            // Missions outside 1-15 stock nothing, which leaves only the fixed header and
            // footer rows.
            default:
                break;
        }
        // The count starts at 4 and total adds 4 more. This leaves room for the title, the first
        // group header, the three later group headers and the closing row.
        int shopItemCount = 4;
        for (int row = 0; row < 128; ++row) {
            if (this.shopItemIds[row] != 0)
                ++shopItemCount;
        }
        int total;
        String[] optionLabels = new String[total = shopItemCount + 4];
        int[] optionColors = new int[total];
        int[] optionValues = new int[total];
        short[] categoryIds = new short[total];
        optionLabels[0] = strings[307];
        categoryIds[0] = -1;
        optionValues[0] = 1;
        optionColors[0] = 16777215;
        optionLabels[1] = this.strings[92];
        categoryIds[1] = -1;
        optionValues[1] = 1;
        optionColors[1] = 16744319;
        int row = 2;
        for (int slot = 0; slot < 128; ++slot) {
            // A group header is inserted just before the first slot of each group, at 21, 48 and
            // 81. It is added whether or not that group has stock.
            if (slot == 21) {
                optionLabels[row] = this.strings[104];
                categoryIds[row] = -1;
                optionValues[row] = 1;
                optionColors[row++] = 16744319;
            }
            else if (slot == 48) {
                optionLabels[row] = this.strings[113];
                categoryIds[row] = -1;
                optionValues[row] = 1;
                optionColors[row++] = 16744319;
            }
            else if (slot == 81) {
                optionLabels[row] = this.strings[124];
                categoryIds[row] = -1;
                optionValues[row] = 1;
                optionColors[row++] = 16744319;
            }
            if (this.shopItemIds[slot] != 0) {
                if (row == 1) {
                    shopRow = 1;
                    shopSlot = slot;
                }
                // The category is chosen from the item's rank, not its slot, so shop rows are
                // grouped the same way as the rank bands.
                setSlotCategory(row, categoryIds, inventorySlot(this.shopItemIds[slot]));
                optionLabels[row] = this.strings[decodeSpriteId(this.shopItemIds[slot])] + ROMAN_SUFFIXES[this.shopItemIds[slot] >>> 7 & 3];
                // The quantity bits come from the player's own inventory at that slot, not from
                // the shop entry.
                optionValues[row] |= 0x50000000 | (inventoryItems[slot] & 127) << 16 | (this.shopItemIds[slot] & 0xfe00) >> 1;
                optionColors[row++] = 16711422;
            }
        }
        // Start on the first selectable entry
        int initialIndex = shopItemCount + 4;
        // Only rows with bit 0x40000000 set can be chosen. Headers (value 1) are skipped. If no
        // row qualifies, the start index points past the last row.
        for (int k = 1; k < shopItemCount; ++k) {
            if ((optionValues[k] & 0x40000000) != 0) {
                initialIndex = k;
                break;
            }
        }
        optionLabels[row] = this.strings[16];
        categoryIds[row] = -1;
        optionValues[row] = 1073741825;
        optionColors[row] = 16711422;
        this.itemList.setup(menuFont, 6, 1, this.itemIcons, categoryIds, optionLabels, optionValues, optionColors, initialIndex, 16744319, screenWidth, screenHeight - 18, 0, 18, 102);
    }

    /**
     * Assigns a display category to a row based on its inventory slot. Slots 18-20 fall into no
     * branch and leave the row's category unchanged. Slots 21-32 get category 256.
     */
    private static void setSlotCategory(int optionIndex, short[] categoryIds, int invSlotIndex) {
        if (invSlotIndex < 21) {
            if (invSlotIndex <= 5)
                categoryIds[optionIndex] = 512;
            else if (invSlotIndex <= 8)
                categoryIds[optionIndex] = 513;
            else if (invSlotIndex <= 11)
                categoryIds[optionIndex] = 514;
            else if (invSlotIndex <= 14)
                categoryIds[optionIndex] = 768;
            else if (invSlotIndex <= 17)
                categoryIds[optionIndex] = 515;
            return;
        }
        if (invSlotIndex > 32) {
            if (invSlotIndex <= 53)
                categoryIds[optionIndex] = 257;
            else if (invSlotIndex <= 59)
                categoryIds[optionIndex] = 258;
            else if (invSlotIndex == 60)
                categoryIds[optionIndex] = 259;
            else if (invSlotIndex < 90)
                categoryIds[optionIndex] = 0;
            else if (invSlotIndex < 96)
                categoryIds[optionIndex] = 1;
            else if (invSlotIndex < 102)
                categoryIds[optionIndex] = 2;
            else
                categoryIds[optionIndex] = 3;
        }
        else
            categoryIds[optionIndex] = 256;
    }

    /**
     * Clears the per-battle state. When resetAll is set, it also restores every unit to full
     * moves, hp and ammo, and resets the score and level counters.
     */
    private void resetForBattle(boolean resetAll) {
        System.out.println("resetForBattle(boolean)");
        if (eventQueue != null) {
            eventQueue.reset();
            playerArmy.reset();
            enemyArmy.reset();
            // The shared unit pool is static, so it must be emptied here or units from the last
            // battle would stay in it.
            for (int i = 0; i < Commander.unitPool.length; ++i)
                Commander.unitPool[i] = null;
            Commander.unitPoolCount = 0;
        }
        battleOver = false;
        keyRepeating = false;
        pendingKey = 0;
        cameraX = -1;
        activeUnit = null;
        if (map != null) {
            map.clearQueue();
            map.scrollSteps = 0;
            if (mapCursor != null) {
                mapCursor.visible = true;
            }
        }
        for (int i = 0; i < damageDisplays.length; ++i)
            damageDisplays[i][5] = -255;
        effectsInUse = 0;
        pathNodeCount = 0;
        activeSide = 1;
        if (resetAll) {
            if (units[0] != null) {
                for (int i = 0; i < NUM_UNITS; ++i) {
                    // Only flag bits 0x40000000 and 0x04000000 survive a full reset. 0x04000000
                    // marks a unit as selectable when cycling.
                    units[i].flags &= 0x44000000;
                    units[i].acted = false;
                    units[i].movePoints = units[i].moveMax;
                    units[i].hp = units[i].hpMax;
                    units[i].ammo = units[i].ammoMax;
                }
            }
            pendingRewards = 0;
            rewardPoints = 0;
            comboCount = 0;
            bonusScore = 0;
            turnNumber = 1;
        }
        if (units[0] != null && units[0].sprite != null) {
            for (int i = 0; i < NUM_UNITS; ++i)
                units[i].sprite.setAnimation((byte) 0, (byte) 0, true);
        }
    }

    /**
     * Handles left/right key cycling through the player's units. Advances
     * the alive index to the next selectable unit and moves the cursor
     * to that unit's position.
     *
     * @param key     the keypad key that triggered the cycle
     * @param forward true to pass through the event queue (move cursor); false
     *                to set the cursor position directly
     * @return the Unit whose cursor is now active, or null if no valid unit was found
     */
    final Unit selectAdjacentUnit(int key, boolean forward) {
        // 52 and 54 are the keypad 4 and 6 codes. Cycling is refused while the event queue is
        // waiting or has pending commands.
        if (key != Canvas.KEY_NUM4 && key != Canvas.KEY_NUM6 || this.eventQueue.isWaiting || this.eventQueue.cmdHead > 0)
            return null;
        Unit next = this.playerArmy.units[aliveIndex];
        boolean changed = false;
        int startIndex = aliveIndex;
        // If the cursor is already on the current unit, or that unit has acted, move on. Otherwise
        // the cursor just returns to the current unit.
        if (next.sprite.originX == cursorX && next.sprite.originY == cursorY || next.acted) {
            int tries = 0;
            if (key == Canvas.KEY_NUM4) {
                aliveIndex--;
                if (aliveIndex < 0)
                    aliveIndex = 5;
                // This skips units that are dead, have already acted, or lack the selectable flag.
                // After six tries with no match it returns null, so the loop cannot spin forever.
                for (next = playerArmy.units[aliveIndex]; next.hp <= 0 || next.acted || (next.flags & 0x4000000) == 0; next = playerArmy.units[aliveIndex]) {
                    if (aliveIndex == 0)
                        aliveIndex = 5;
                    else
                        aliveIndex--;
                    if (++tries == 6)
                        return null;
                }
                if (aliveIndex != startIndex)
                    changed = true;
            }
            else if (key == Canvas.KEY_NUM6) {
                aliveIndex++;
                if (aliveIndex == 6)
                    aliveIndex = 0;
                for (next = playerArmy.units[aliveIndex]; next.hp <= 0 || next.acted || (next.flags & 0x4000000) == 0; next = playerArmy.units[aliveIndex]) {
                    if (aliveIndex == 5)
                        aliveIndex = 0;
                    else
                        aliveIndex++;
                    if (++tries == 6)
                        return null;
                }
                if (aliveIndex != startIndex)
                    changed = true;
            }
        }
        else {
            changed = true;
            next = this.playerArmy.units[aliveIndex];
        }
        if (changed) {
            cursorMoved = true;
            // If the cursor is already on the target tile, nothing is queued.
            if (next.sprite.originX == cursorX && next.sprite.originY == cursorY)
                return next;
            if (forward)
                this.eventQueue.queueMove(next.sprite.originX, next.sprite.originY, 3, true, true);
            else {
                cursorX = cameraX = next.sprite.originX;
                cursorY = cameraY = next.sprite.originY;
                map.centerOnTile(cursorX, cursorY);
                map.map.removeObject(mapCursor, true);
                map.map.placeObject(this.mapCursor, (short) cursorX, (short) cursorY);
            }
            return next;
        }
        return null;
    }

    private void moveCursorByKey(int key) {
        if (key != Canvas.KEY_NUM4 && key != Canvas.KEY_NUM6)
            return;
        MapObject marker = targetMarkers[targetIndex];
        boolean move = false;
        int dx;
        int dy;
        // The array that unit.x refers to gives a one-tile offset from the sprite's origin to its
        // path mark. The offset is (1,1), (1,0), (0,1) or (0,0).
        if (marker.aniOnePosition == targetFramesXY) {
            dx = 1;
            dy = 1;
        }
        else if (marker.aniOnePosition == targetFramesX) {
            dx = 1;
            dy = 0;
        }
        else if (marker.aniOnePosition == targetFramesY) {
            dx = 0;
            dy = 1;
        }
        else {
            dx = 0;
            dy = 0;
        }
        // Marks only cycle when the cursor is already on the current mark. Otherwise the first key
        // press just returns the cursor to it.
        if (marker.originX - dx == cursorX && marker.originY - dy == cursorY) {
            // With a single mark there is nothing to cycle to.
            if (targetMarkerCount == 1)
                return;
            if (key == Canvas.KEY_NUM4) {
                --targetIndex;
                if (targetIndex < 0)
                    targetIndex = targetMarkerCount - 1;
                marker = targetMarkers[targetIndex];
                move = true;
            }
            else if (key == Canvas.KEY_NUM6) {
                ++targetIndex;
                if (targetIndex >= targetMarkerCount)
                    targetIndex = 0;
                marker = targetMarkers[targetIndex];
                move = true;
            }
        }
        else
            move = true;
        if (move) {
            if (marker.aniOnePosition == targetFramesXY) {
                dx = 1;
                dy = 1;
            }
            else if (marker.aniOnePosition == targetFramesX) {
                dx = 1;
                dy = 0;
            }
            else if (marker.aniOnePosition == targetFramesY) {
                dx = 0;
                dy = 1;
            }
            else {
                dx = 0;
                dy = 0;
            }
            System.out.println("Moving to " + targetIndex);
            eventQueue.queueMove(marker.originX - dx, marker.originY - dy, 3, true, true);
        }
    }

    /**
     * Executes a unit move to the specified tile. If the target tile is
     * empty, queues the move and its follow-up events on the event queue;
     * if a unit is present there, delegates to {@link #performAttack}.
     *
     * @param slot  the slot the unit is released from
     * @param unit  the unit to move
     * @param tileX destination tile column
     * @param tileY destination tile row
     */
    final void moveUnitTo(int slot, Unit unit, int tileX, int tileY) {
        // Input is disabled (STATE_LOADING) before the move is queued, so no key can act on the
        // unit mid-move.
        secState = STATE_LOADING;
        keyRepeating = false;
        canvas.setDelay(33);
        Unit target = unitAt(tileX, tileY);
        // The unit is marked as having acted before anything else, so the end-of-turn check below
        // no longer counts it.
        unit.acted = true;
        clearMarks();
        Cursor sprite = unit.sprite;
        if (target == null) {
            setFacingToward(sprite, tileX, tileY);
            map.centerOnTile(sprite.originX, sprite.originY);
            map.map.removeObject(selectionMarker, true);
            postUnitEvent(unit, 1);
            eventQueue.addCommand(7, (tileX << 16) | (tileY), null);
            int tile = tileX + tileY * mapWidth;
            // Only the first flagged object on the destination tile is triggered
            for (int i = 0; i < map.map.tileCounts[tile]; ++i) {
                if ((map.map.mapObjects[i][tile].tileFlags & 0x2000000) == 0)
                    continue;
                MapObject[] triggered;
                (triggered = new MapObject[2])[0] = map.map.mapObjects[i][tile];
                triggered[1] = triggerReplacement.copy();
                // Bits 0x10000-0x80000 of mapFlags each enable a score bonus for one object type.
                // A zero mask skips all four checks.
                if ((map.map.missionFlags & 983040) != 0) {
                    int bonus = 0;
                    if (triggered[0].type == 4 && (map.map.missionFlags & 524288) != 0)
                        bonus = 1500;
                    else if (triggered[0].type == 0 && (map.map.missionFlags & 262144) != 0)
                        bonus = 500;
                    else if (triggered[0].type == 3 && (map.map.missionFlags & 131072) != 0)
                        bonus = 2500;
                    else if (triggered[0].type == 9 && (map.map.missionFlags & 65536) != 0)
                        bonus = 1000;
                    if (bonus != 0) {
                        bonusScore += bonus;
                        addDamageDisplay(Integer.MAX_VALUE, bonus, triggered[0].originX, triggered[0].originY, -30);
                    }
                }
                eventQueue.addCommand(15, 0, null);
                eventQueue.addCommand(4, 0, triggered);
                eventQueue.addCommand(12, 80, null);
                Object[] args;
                (args = new Object[2])[0] = this.takeEffect();
                args[1] = booleans[0];
                eventQueue.addCommand(5, (triggered[0].originX << 16) | (triggered[0].originY), args);
                eventQueue.addCommand(28, 65553, null);
                eventQueue.addCommand(3, effectDelay, null);
                eventQueue.addCommand(14, 0, null);
                queueHitSprites(triggered[0].originX, triggered[0].originY, 0);
                break;
            }
            spendShot(slot, unit);
            eventQueue.addCommand(23, 0, null);
            // endAll is false, so the turn ends here only if every selectable unit has now acted.
            endPlayerTurn(false);
            soundPlayer.play((slot == -1 ? 14 : 15), 1);
            eventQueue.addCommand(29, 54, null);
        }
        else
            performAttack(unit, slot, target, true);

        activeUnit = null;
    }

    /**
     * Sets facing to the dominant axis toward (x, y). Values are 0 for left, 1 for down, 2 for up
     * and 3 for right. Ties favour the vertical direction, except down-left ties, which face left.
     */
    private static void setFacingToward(Cursor unitCursor, int x, int y) {
        if (x < unitCursor.originX) {
            if (y < unitCursor.originY) {
                if (unitCursor.originX - x < unitCursor.originY - y)
                    unitCursor.facing = 2;
                else
                    unitCursor.facing = 0;
            }
            else if (y > unitCursor.originY) {
                if (unitCursor.originX - x > y - unitCursor.originY)
                    unitCursor.facing = 0;
                else
                    unitCursor.facing = 1;
            }
            else
                unitCursor.facing = 0;
        }
        else if (x > unitCursor.originX) {
            if (y < unitCursor.originY) {
                if (x - unitCursor.originX <= unitCursor.originY - y)
                    unitCursor.facing = 2;
                else
                    unitCursor.facing = 3;
            }
            else if (y > unitCursor.originY) {
                if (x - unitCursor.originX > y - unitCursor.originY)
                    unitCursor.facing = 3;
                else
                    unitCursor.facing = 1;
            }
            else
                unitCursor.facing = 3;
        }
        else if (y < unitCursor.originY)
            unitCursor.facing = 2;
        else
            unitCursor.facing = 1;
    }

    /**
     * Ends the player's turn once no unit can still act (or at once when
     * {@code endAll} is set), unless the battle has already been decided.
     *
     * @param endAll true to end the turn even if some units can still act
     */
    final void endPlayerTurn(boolean endAll) {
        if (!endAll) {
            for (int i = 0; i < NUM_UNITS; ++i) {
                // A unit that has not acted, lacks flag 0x10000000, and is selectable keeps the
                // turn open.
                if (!this.playerArmy.units[i].acted && (this.playerArmy.units[i].flags & 0x10000000) == 0 && (this.playerArmy.units[i].flags & 0x4000000) != 0)
                    return;
            }
        }

        // A non-zero win/loss result means the battle is decided, so no turn-end events are
        // queued.
        if (checkWinLoss() != 0)
            return;

        eventQueue.addCommand(20, 21759745, strings[40]);
        eventQueue.addCommand(28, 65558, null);
        eventQueue.addCommand(3, 20, null);

        // The per-unit reset must come after the turn-end commands are queued. It clears acted
        // flags for the next turn.
        activeSide = 2;
        for (int i = 0; i < NUM_UNITS; ++i) {
            map.map.addUpdateObject(this.playerArmy.units[i].sprite);
            this.playerArmy.units[i].sprite.setAnimation((byte) 0, (byte) 0, true);
            this.playerArmy.units[i].acted = false;
        }
        showBanner = true;
        secState = STATE_LOADING;
        canvas.setDelay(33);
        keyRepeating = false;
    }

    /**
     * Prepares the cursor sprite for a unit and queues event 8 with the unit
     * and the cursor as arguments.
     *
     * @param unit the unit the event is for
     * @param eventId the event id passed to the queue
     */
    private void postUnitEvent(Unit unit, int eventId) {
        this.attackSprite.aniFrame = 0;
        this.attackSprite.tick = 0;

        this.attackSprite.facing = unit.sprite.facing;
        if (this.attackSprite.facing != 0 && this.attackSprite.facing != 2) {
            this.attackSprite.depth = 25;
        } else {
            this.attackSprite.depth = 15;
        }
        this.attackSprite.visible = true;
        eventQueue.addCommand(8, eventId, new Object[]{unit, this.attackSprite});
    }

    /**
     * Replaces the first occurrence of {@code sub} within {@code baseStr}
     * with {@code replacement}, reusing {@link GameMidlet#textBuffer}.
     *
     * @param baseStr     the source template string
     * @param sub         the substring to replace (first occurrence only)
     * @param replacement the replacement value
     * @return the resulting string
     */
    private static String replaceSubstring(String baseStr, String sub, String replacement) {
        int idx = baseStr.indexOf(sub);
        StringBuffer sb;
        (sb = GameMidlet.textBuffer).setLength(0);

        sb.append(baseStr.substring(0, idx));
        sb.append(replacement);
        sb.append(baseStr.substring(idx + sub.length(), baseStr.length()));
        return sb.toString();
    }

    /**
     * Order matters here: the reward and bonus totals are folded in before the stats are halved
     * and the map is reloaded.
     */
    private void restartBattle() throws IOException {
        this.currentState = 6;
        this.secState = 0;
        System.out.println("Restarting Battle!");

        this.funds += this.bonusScore;
        this.bonusTotal += this.rewardPoints;
        halveStats();

        // Keeps the current units so they can be put back into the units array after the battle
        // data is reset and the map reloaded.
        Unit[] activeUnits = new Unit[NUM_UNITS];
        for (int i = 0; i < NUM_UNITS; ++i) {
            activeUnits[i] = this.units[i];
            // Each unit whose matching entry carries flag 0x10000000 costs its strength from the
            // funds, which are then clamped so they never go below zero.
            if ((this.playerArmy.units[i].flags & 0x10000000) == 268435456) {
                this.funds -= getUnitStrength(this.units[i]);
            }
        }
        if (this.funds < 0) {
            this.funds = 0;
        }

        resetForBattle(true);
        this.unitsByObject.clear();

        loadMap(mission, false, units);

        for(int i = 0; i < NUM_UNITS; ++i) {
            this.units[i] = activeUnits[i];
            Unit u = activeUnits[i];
            MapObject sprite = u.sprite;
            // A unit takes over the tile of its matching entry, and that entry is then replaced by
            // the unit itself. Units without an entry keep their own tile.
            if (this.playerArmy.units[i] != null) {
                sprite.originX = this.playerArmy.units[i].sprite.originX;
                sprite.originY = this.playerArmy.units[i].sprite.originY;
                u.sprite.setAnimation((byte) 0, (byte) 0, true);
                this.playerArmy.units[i] = this.units[i];
                int tile = sprite.originX + sprite.originY * mapWidth;
                for(int j = 0; j < this.map.map.tileCounts[tile]; j++) {
                    System.out.println(j+ ", " + this.map.map.mapObjects[j][tile]);
                }

            }
            map.map.addUpdateObject(sprite);

            // Every unit starts the restarted battle with its action cleared, a fixed flag set,
            // and hit points, the extra value and ammo refilled to their maximums.
            u.acted = false;
            u.flags = 1140850688;
            u.hp = u.hpMax;
            u.movePoints = u.moveMax;
            u.ammo = u.ammoMax;
        }

        TileMap tileMap = this.map.map;
        // The map cursor starts on the middle tile. For example, a 15 by 10 map gives tile (7, 5).
        cursorX = mapWidth >> 1;
        cursorY = mapHeight >> 1;

        this.map.cursor = this.mapCursor;
        this.mapCursor.tick = 0;
        this.mapCursor.aniFrame = 0;
        tileMap.placeObject(this.mapCursor, (short) cursorX, (short) cursorY);

        this.cursorMoved = true;

        this.map.centerOnTile(this.cursorX, this.cursorY);
        selectAdjacentUnit(Canvas.KEY_NUM4, true);

        canvas.setDelay(33);
        this.keyRepeating = false;
    }

    /**
     * Strength is 100 plus 6 per stat level, scaled by ten. For example, levels summing to 5 give
     * 130, which returns 1300.
     */
    private int getUnitStrength(Unit u) {
        int strength = 100;
        for (int stat = 0; stat < 9; stat++) {
            strength += 6 * statLevels[u.nameId][stat];
        }
        return 1000 * strength / 100;
    }

    /**
     * Cost of the next level of a stat: the base cost grown by the stat's
     * growth rate once per level already taken.
     */
    private int getTrainingCost(int unitIndex, int statIndex) {
        // A negative index means no stat is selected, so it costs nothing. showStatMenu passes -1
        // when option 0 is chosen.
        if (statIndex < 0) {
            return 0;
        }
        byte count = statLevels[unitIndex][statIndex];
        short base = statBaseCost[statIndex];
        int growth = 100 + growthRate[statIndex];
        int scale = 100;
        int extra = 0;
        // Example with growth 20 and level 2: 100*120*120 = 1,440,000, divided by 100 twice gives
        // 144, so a base of 50 costs 72. With level 5, the first three levels give 172, the last
        // two raise it to 247, and the cost is 123.
        if (count > 3) {
            extra = count - 3;
            count = 3;
        }
        for (int k = 0; k < count; k++) {
            scale *= growth;
        }
        for (int k = 0; k < count; k++) {
            scale /= 100;
        }
        for (int k = 0; k < extra; k++) {
            scale *= growth;
        }
        for (int k = 0; k < extra; k++) {
            scale /= 100;
        }
        return base * scale / 100;
    }

    /**
     * Opens the stat menu of a unit, showing each stat's level as a roman
     * numeral. If {@code option} is -1, the first stat below level 5 is
     * selected.
     */
    private void showStatMenu(int charId, int option) {
        buttonsAnimating = false;
        menuOpen = true;
        activeUnit = units[charId];

        String[] labels = new String[12];
        int[] flags = new int[12];
        int[] colors = new int[12];
        short[] icons = new short[12];
        labels[0] = strings[178 + charId];
        flags[0] = 1073741825;
        colors[0] = 16711422;
        icons[0] = -1;

        StringBuffer sb = GameMidlet.textBuffer;
        // Entries 1 to 9 show stats 0 to 8. Entry 0 is the unit's name, and its lookup of -1 means
        // it has no image.
        for (int k = 1; k < 10; k++) {
            sb.setLength(0);
            sb.append(strings[224 + k]);
            if (this.statLevels[charId][k - 1] > 0) {
                sb.append(' ');
                sb.append(ROMAN_SUFFIXES[this.statLevels[charId][k - 1] - 1]);
            }
            labels[k] = sb.toString();

            // Stats below level 5 can still be raised and get the normal colour. Stats at level 5
            // are shown in the other colour.
            if (this.statLevels[charId][k - 1] < 5) {
                if (option == -1) {
                    option = k;
                }
                colors[k] = 16711422;
            } else {
                colors[k] = 13619071;
            }
            flags[k] = 1073741825;
            // The image lookup puts the high byte as row and the low byte as column of a 3 by 3
            // grid. For example, stat 4 gives (1 << 8) | 1.
            icons[k] = (short) (((k - 1) / 3 << 8) | ((k - 1) % 3));
        }
        if (option == -1) {
            option = 0;
        }

        // The cost shown is the cost of the preselected stat. The entry index is shifted by one
        // because entry 0 is the name.
        upgradeCost = getTrainingCost(charId, option - 1);

        itemList.setup(menuFont, 6, 1, statIcons, icons, labels, flags, colors, option, 16744319, 220, screenHeight - 87 - 4, -255, 87, 0);
    }

    /**
     * Starts aiming the special skill; the first direction depends on whether
     * the camera sits on the map's last column and row.
     */
    private void startAiming() {
        int direction = 4;
        if (cameraX == mapWidth - 1) {
            direction = 2;
            if (cameraY == mapHeight - 1) {
                direction = 1;
            }
        }
        animFrame = 0;
        aimAreaSkill(direction);

        canvas.setDelay(33);
        this.keyRepeating = false;
    }

    /**
     * Places a path marker sprite on the map at the given tile; the frames
     * depend on whether the tile lies on the map's last column or row.
     *
     * @param x tile X coordinate
     * @param y tile Y coordinate
     * @param direction 0 and 1 select one set of frames, other values the other
     */
    private void addPathNode(int x, int y, int direction) {
        MapObject node;

        // pathNodeCount indexes pathPool and must stay below its length of 6. Missing slots are
        // filled with copies of the first node, so pathPool[0] has to be set.
        if ((node = this.pathPool[this.pathNodeCount]) == null) {
            node = this.pathPool[0].copy();
            this.pathPool[this.pathNodeCount] = node;
        }
        this.pathNodeCount++;
        node.tick = 0;
        node.aniTwoFrame = 0;
        node.aniFrame = 0;

        TileMap tileMap = this.map.map;

        // A marker sits one tile right and one tile down from (x, y), except on the last column or
        // row, where that offset is 0. The frame set is chosen by which offsets apply.
        int dx = x < mapWidth - 1 ? 1 : 0;
        int dy = y < mapHeight - 1 ? 1 : 0;

        if (dx == 0) {
            if (dy == 0) {
                node.aniOnePosition = this.pathFrames;

                if (direction == 0 || direction == 1) {
                    node.aniTwoPosition = this.pathOverlayReversed;
                } else {
                    node.aniTwoPosition = this.pathOverlay;
                }
            } else {
                node.aniOnePosition = this.pathFramesY;

                if (direction == 0 || direction == 1) {
                    node.aniTwoPosition = this.pathOverlayYReversed;
                } else {
                    node.aniTwoPosition = this.pathOverlayY;
                }
            }
        } else if (dy == 0) {
            node.aniOnePosition = this.pathFramesX;

            if (direction == 0 || direction == 1) {
                node.aniTwoPosition = this.pathOverlayXReversed;
            } else {
                node.aniTwoPosition = this.pathOverlayX;
            }
        } else {
            node.aniOnePosition = this.pathFramesXY;

            if (direction == 0 || direction == 1) {
                node.aniTwoPosition = this.pathOverlayXYReversed;
            } else {
                node.aniTwoPosition = this.pathOverlayXY;
            }
        }
        // Only interior tiles get blend mode 1 and the tile size as their group.
        if (dx == 1 && dy == 1) {
            node.span = 1;
            node.extraHeight = tileMap.tileSize;
        }
        if (this.activeUnit.sprite.facing != 2 && this.activeUnit.sprite.facing != 1) {
            node.aniState = 1;
        } else {
            node.aniState = 0;
        }

        tileMap.placeObject(node, (short) (x + dx), (short) (y + dy));
    }

    /**
     * Raises one stat of a unit by a level, applying its stat gains and
     * adjusting the unit's influence.
     */
    private void applyLevelUp(Unit u, int statIndex) {
        byte oldLevel = this.statLevels[u.nameId][statIndex];
        byte newLevel = ++this.statLevels[u.nameId][statIndex];
        byte weight = this.statInfluence[statIndex];
        // hp is reset to the new hpMax, and ammo to the new ammoMax, so a level-up refills
        // both values.
        u.hp = u.hpMax += this.statGains[statIndex][0];
        u.ammo = u.ammoMax += this.statGains[statIndex][1];
        u.attack += this.statGains[statIndex][2];
        u.defense += this.statGains[statIndex][3];
        u.accuracy += this.statGains[statIndex][4];
        u.dexterity += this.statGains[statIndex][5];
        u.critical += this.statGains[statIndex][6];
        byte flags = this.statGains[statIndex][12];
        // Bit 0 of the flag byte at index 12 grants one more item slot.
        if ((flags & 1) != 0) {
            ++itemSlotCounts[u.nameId];
        }
        u.influence -= oldLevel * weight >> 2;
        u.influence += weight * newLevel >> 2;
    }

    private static int packItemIndex(OptionList list, int i) {
        int rank;
        String item;
        if ((item = list.items[i]).endsWith(ROMAN_SUFFIXES[0])) {
            rank = 0;
        } else if (item.endsWith(ROMAN_SUFFIXES[1])) {
            rank = 1;
        } else if (item.endsWith(ROMAN_SUFFIXES[2])) {
            rank = 2;
        } else {
            rank = 3;
        }
        return ((list.flags[i] & 0xff00) << 1) |
                (rank << 7) |
                ((list.flags[i] & 0xff0000) >>> 16);
    }

    /**
     * Sums the price of the marked menu entries: each item taken beyond
     * the stock costs the full price, each item put back a quarter of it.
     */
    private void computeShopCost() {
        this.upgradeCost = 0;
        // The first entry and the last three entries are skipped. Only entries marked with flag
        // 0x40000000 are counted.
        int count = this.itemList.items.length - 3;
        int[] flags = this.itemList.flags;
        for (int k = 1; k < count; k++) {
            if ((this.itemList.flags[k] & 0x40000000) != 0) {
                int slot = inventorySlot(packItemIndex(this.itemList, k));
                int diff;
                // diff is the wanted count minus the stock count in the low 7 bits of the slot. A
                // diff of zero adds nothing.
                if ((diff = ((flags[k] & 0xff0000) >>> 16) - (this.inventoryItems[slot] & 0x7f)) != 0) {
                    int price = getItemPrice(slot);
                    int cost;
                    if (diff > 0) {
                        cost = diff * price;
                    } else {
                        // Example with price -60: a diff of 2 costs -120, while a diff of -2
                        // costs -2*-60*25/100 = 30.
                        cost = diff * price * 25 / 100;
                    }
                    this.upgradeCost += cost;
                }
            }
        }
    }

    private int getItemPrice(int slot) {
        short price = 0;
        if (slot < 81) {
            switch (slot) {
                case 3:
                    price = -30;
                    break;
                case 4:
                    price = -60;
                    break;
                case 5:
                    price = -90;
                    break;
                case 6:
                    price = -30;
                    break;
                case 7:
                    price = -60;
                    break;
                case 8:
                    price = -90;
                    break;
                case 9:
                    price = -30;
                    break;
                case 10:
                    price = -60;
                    break;
                case 11:
                    price = -90;
                    break;
                case 12:
                    price = -30;
                    break;
                case 13:
                    price = -60;
                    break;
                case 14:
                    price = -90;
                    break;
                case 15:
                    price = -30;
                    break;
                case 16:
                    price = -60;
                    break;
                case 17:
                    price = -90;
                    break;
                case 21:
                    price = -50;
                    break;
                case 24:
                    price = -50;
                    break;
                case 27:
                    price = -30;
                    break;
                case 28:
                    price = -60;
                    break;
                case 29:
                    price = -100;
                    break;
                case 30:
                    price = -20;
                    break;
                case 31:
                    price = -40;
                    break;
                case 32:
                    price = -60;
                    break;
                case 48:
                    price = -100;
                    break;
                case 49:
                    price = -130;
                    break;
                case 51:
                    price = -50;
                    break;
                case 54:
                    price = -10;
                    break;
                case 57:
                    price = -50;
                    break;
                case 60:
                    price = -200;
                    break;
                default:
                    break;
            }
        } else {
            int row = (slot - 81) / 3;
            price = this.equipPrices[row][slot - 81 - row * 3];
        }
        return price;
    }

    /**
     * Applies the choice made in the confirm menu to the selected entry of
     * the unit's item lists: the old item goes back to the inventory, and
     * unless it was only removed, a new stack is taken from the inventory
     * and stored, moving between the attack and use lists where needed.
     */
    private void selectItem() {
        String confirmText;
        int category;
        if ((confirmText = this.confirmMenu.items[this.confirmMenu.selected]).endsWith(ROMAN_SUFFIXES[0])) {
            category = 0;
        } else if (confirmText.endsWith(ROMAN_SUFFIXES[1])) {
            category = 1;
        } else if (confirmText.endsWith(ROMAN_SUFFIXES[2])) {
            category = 2;
        } else {
            category = 3;
        }
        boolean inAttackList = false;
        boolean inUseList = false;
        boolean toAttackList = false;
        // The slot the new item is taken from is found by id and rank from the confirm entry, with
        // a count of zero.
        int sourceSlot = inventorySlot((this.confirmMenu.flags[this.confirmMenu.selected] & 0xff00) << 1 | category << 7);
        boolean writeList = true;
        boolean duplicate = false;
        int newItem;
        // Selecting the entry with text strings[90] adds a new entry instead of replacing one. Ids
        // below 48 go to the end of the attack list, and all others go into the free entry of the
        // use list.
        if (this.itemList.items[this.itemList.selected].hashCode() == strings[90].hashCode()) {
            duplicate = true;
            if ((newItem = splitItemStack(takeCount(this.inventoryItems[sourceSlot]), sourceSlot)) >>> 9 < 48) {
                toAttackList = true;
                this.itemList.selected = (byte) (this.attackItemCounts[this.activeUnit.nameId] + 1);
            } else {
                this.itemList.selected = 1;
                while ((this.itemList.selected < this.itemList.items.length)
                        && (this.itemList.items[this.itemList.selected].hashCode() != strings[90].hashCode())) {
                    ++this.itemList.selected;
                }
            }
        } else {
            String itemText;
            int itemCategory;
            if ((itemText = this.itemList.items[this.itemList.selected]).endsWith(ROMAN_SUFFIXES[0])) {
                itemCategory = 0;
            } else if (itemText.endsWith(ROMAN_SUFFIXES[1])) {
                itemCategory = 1;
            } else if (itemText.endsWith(ROMAN_SUFFIXES[2])) {
                itemCategory = 2;
            } else {
                itemCategory = 3;
            }
            int storedItem;
            // step selects the list being edited. 2 is the single specialItems slot, 3 is
            // the attack list followed by the use list, and any other value is an equipment slot.
            // Equipment bonuses are removed here before the item is returned.
            if (this.step == 2) {
                storedItem = this.specialItems[this.activeUnit.nameId] & 0xFFFF;
            } else if (this.step == 3) {
                // Entries 1 to the attack count belong to the attack list. Later entries are
                // indexes into useItemSlots, offset by the attack count.
                if (this.attackItemCounts[this.activeUnit.nameId] >= this.itemList.selected) {
                    inAttackList = true;
                    storedItem = this.attackItemSlots[this.activeUnit.nameId][this.itemList.selected - 1] & 0xFFFF;
                } else {
                    inUseList = true;
                    storedItem = this.useItemSlots[this.activeUnit.nameId][this.itemList.selected - 1 - this.attackItemCounts[this.activeUnit.nameId]] & 0xFFFF;
                }
            } else {
                storedItem = this.equipmentSlots[this.activeUnit.nameId][this.itemList.selected - 1] & 0xFFFF;
                applyItemBonus(storedItem | (itemCategory << 7), false);
            }
            int returnedItem;
            int returnSlot = inventorySlot(returnedItem = storedItem | (itemCategory << 7));

            // put the stored item back into the inventory, at most 99 per slot
            short previous;
            int count;
            // The count lives in the low 7 bits, so it is capped at 99. Anything above the cap is
            // dropped. The mask 65408 keeps the id and rank bits.
            if ((count = ((previous = this.inventoryItems[returnSlot]) & 127) + (returnedItem & 127)) > 99) {
                count = 99;
            }
            this.inventoryItems[returnSlot] = (short) ((this.inventoryItems[returnSlot] & 65408) | count);

            // Choosing strings[314] only removes the item. The entries after it in its list are
            // shifted down, and the list count drops by one.
            if (this.confirmMenu.items[this.confirmMenu.selected] == strings[314]) {
                newItem = 0;
                if (inAttackList) {
                    int last = this.attackItemCounts[this.activeUnit.nameId] - 1;
                    for (int k = this.itemList.selected - 1; k < last; ++k) {
                        this.attackItemSlots[this.activeUnit.nameId][k] = this.attackItemSlots[this.activeUnit.nameId][k + 1];
                    }
                    --this.attackItemCounts[this.activeUnit.nameId];
                } else if (inUseList) {
                    int last = this.useItemCounts[this.activeUnit.nameId] - 1;
                    for (int k = this.itemList.selected - 1
                            - this.attackItemCounts[this.activeUnit.nameId]; k < last; ++k) {
                        this.useItemSlots[this.activeUnit.nameId][k] = this.useItemSlots[this.activeUnit.nameId][k + 1];
                    }
                    --this.useItemCounts[this.activeUnit.nameId];
                } else if (this.step == 2) {
                    this.specialItems[this.activeUnit.nameId] = 0;
                } else if (this.step == 4) {
                    this.equipmentSlots[this.activeUnit.nameId][this.itemList.selected - 1] = 0;
                }
                writeList = false;
            } else {
                newItem = splitItemStack(takeCount(this.inventoryItems[sourceSlot]), sourceSlot);

                // items below 48 belong to the attack list, the others to the use list
                boolean swap = false;
                if (this.step == 3) {
                    // Moving an item between lists depends on its id. When the old and new items
                    // fall on different sides of 48, the entry moves to the end of the other list
                    // and the selection follows it.
                    if ((previous >>> 9) < 48) {
                        if ((newItem >>> 9) >= 48) {
                            swap = true;
                        } else {
                            toAttackList = true;
                        }
                    } else if ((newItem >>> 9) < 48) {
                        swap = true;
                        toAttackList = true;
                    }
                }
                if (swap) {
                    if (inAttackList) {
                        // move the entry from the attack list to the end of the use list
                        --this.attackItemCounts[this.activeUnit.nameId];
                        byte last = this.attackItemCounts[this.activeUnit.nameId];
                        for (int k = this.itemList.selected - 1; k < last; ++k) {
                            this.attackItemSlots[this.activeUnit.nameId][k] = this.attackItemSlots[this.activeUnit.nameId][k + 1];
                        }
                        ++this.useItemCounts[this.activeUnit.nameId];
                        this.itemList.selected = (byte) (this.attackItemCounts[this.activeUnit.nameId]
                                + this.useItemCounts[this.activeUnit.nameId]);
                    } else {
                        // move the entry from the use list to the end of the attack list
                        toAttackList = true;
                        int useIndex = this.itemList.selected - 1 - this.attackItemCounts[this.activeUnit.nameId];
                        --this.useItemCounts[this.activeUnit.nameId];
                        int last = this.useItemCounts[this.activeUnit.nameId];
                        for (int k = useIndex; k < last; ++k) {
                            this.useItemSlots[this.activeUnit.nameId][k] = this.useItemSlots[this.activeUnit.nameId][k + 1];
                        }
                        ++this.attackItemCounts[this.activeUnit.nameId];
                        this.itemList.selected = this.attackItemCounts[this.activeUnit.nameId];
                    }
                }

                System.out.println("newItem=" + newItem + ", idx=" + (this.itemList.selected - 1));
            }
        }
        // Equipment bonuses and influence are applied only when an item is stored into an
        // equipment slot, mirroring the removal above.
        if (writeList) {
            if (this.step == 2) {
                this.specialItems[this.activeUnit.nameId] = (short) newItem;
            } else if (this.step == 3) {
                if (toAttackList) {
                    this.attackItemSlots[this.activeUnit.nameId][this.itemList.selected - 1] = (short) newItem;

                    if (duplicate) {
                        System.out.println("adding to ItemAttk index=" + (this.itemList.selected - 1) + ", num=" + this.attackItemCounts[this.activeUnit.nameId] + " item=" + (newItem >>> 9));
                        ++this.attackItemCounts[this.activeUnit.nameId];
                    }
                } else {
                    this.useItemSlots[this.activeUnit.nameId][this.itemList.selected - 1 - this.attackItemCounts[this.activeUnit.nameId]] = (short) newItem;

                    if (duplicate) {
                        System.out.println("adding to ItemUse index=" + (this.itemList.selected - 1 - this.attackItemCounts[this.activeUnit.nameId]) + ", num=" + this.useItemCounts[this.activeUnit.nameId] + " item=" + (newItem >>> 9));
                        ++this.useItemCounts[this.activeUnit.nameId];
                    }
                }
            } else {
                this.equipmentSlots[this.activeUnit.nameId][this.itemList.selected - 1] = (short) newItem;
                applyItemBonus(newItem, true);
            }
        }

        // The menu is reopened at the stored selection so the cursor stays on the edited entry.
        this.secState = 19;
        buildUnitInfoDialog(this.activeUnit, this.step, true, this.itemList.selected);
        this.popupState = -2;
    }

    /**
     * add true adds the item's stat bonuses and influence, and false subtracts them. Calls
     * must be paired with the same item value so the stats return to where they were. hp and
     * ammo are reset to their new maximums either way. Only ids 81 and up index equipBonuses.
     */
    private void applyItemBonus(int item, boolean add) {
        int tier = (item >> 7) & 3;
        int type = (item >>> 9) & 127;
        type -= 81;
        if (add) {
            activeUnit.hp = activeUnit.hpMax = (short) (activeUnit.hpMax + equipBonuses[type][tier][0]);
            activeUnit.ammo = activeUnit.ammoMax += equipBonuses[type][tier][1];
            activeUnit.attack += equipBonuses[type][tier][2];
            activeUnit.defense += equipBonuses[type][tier][3];
            activeUnit.accuracy += equipBonuses[type][tier][4];
            activeUnit.dexterity += equipBonuses[type][tier][5];
            activeUnit.critical += equipBonuses[type][tier][6];
        } else {
            activeUnit.hp = activeUnit.hpMax = (short) (activeUnit.hpMax - equipBonuses[type][tier][0]);
            activeUnit.ammo = activeUnit.ammoMax -= equipBonuses[type][tier][1];
            activeUnit.attack -= equipBonuses[type][tier][2];
            activeUnit.defense -= equipBonuses[type][tier][3];
            activeUnit.accuracy -= equipBonuses[type][tier][4];
            activeUnit.dexterity -= equipBonuses[type][tier][5];
            activeUnit.critical -= equipBonuses[type][tier][6];
        }
        int influence = getItemInfluence(item);

        activeUnit.influence += add ? influence : -influence;
    }

    /**
     * Number of items taken from a stack at once: 5 for items below 81,
     * 1 for the others.
     */
    private static int takeCount(short item) {
        short type;
        // The id is taken from bits 9 and up. A negative short id counts as 81 or above and yields
        // 1.
        if ((type = (short) (item >>> 9)) < 81 && type >= 0) {
            if (type < 21) {
                return 5;
            }
            if (type < 48) {
                return 5;
            }
            return 5;
        }
        return 1;
    }

    /**
     * Takes up to {@code count} items from the inventory slot and returns
     * them as a new stack with the slot's item id.
     */
    private int splitItemStack(int count, int slot) {

        short stack = this.inventoryItems[slot];
        int quantity = stack & 127;

        System.out.println("org # items=" + quantity);

        int newItem;
        // If the slot holds more than count items, the rest stay in the slot. Otherwise the slot
        // keeps only its id and rank with a count of zero, and the whole stack is returned.
        if (quantity > count) {
            newItem = (stack & 65408) | count;
            this.inventoryItems[slot] = (short) ((this.inventoryItems[slot] & 65408)
                    | (quantity - count));
        } else {
            this.inventoryItems[slot] &= 65408;
            newItem = (stack & 65408) | quantity;
        }

        System.out.println("finished # items=" + (this.inventoryItems[slot] & 0x7f) + ", assigned # items=" + (newItem & 0x7f));

        return newItem;
    }

    /**
     * Influence cost of an equipment item of the given rank.
     */
    private int getItemInfluence(int item) {
        return this.equipInfluence[((item >> 9) & 127) - 81][(item >> 7) & 3];
    }

	// Colour of a stat value against a reference value, with the bonuses of the unit's equipped items added.
	private int statColor( final Unit unit, int baseValue, int referenceValue, int statIndex ){
		int bonus = 0;
		short item;
		// A slot with zero in its low seven bits is empty and adds nothing; a removed item leaves
		// its slot empty in place, so the later slots are still summed.
		for (
				int slot = 0;
				slot < 4;
				slot++) if (((item = equipmentSlots[ unit.nameId ][ slot ]) & 0x7f) != 0) {
			// Item word layout as read here: bits 0-6 must be non-zero for a filled slot, bits 7-8
			// give a tier from 0 to 3, and bits 9-15 give a type of 81 to 91 to fit the 11 rows of
			// equipBonuses. A type of 86 with tier 2 reads equipBonuses[5][2][statIndex].
			bonus += equipBonuses[ (item >> 9 & 0x7f) - 81 ][ item >> 7 & 3 ][ statIndex ];
		}
		int total;
		// Green means above the reference, red means below it, and white means equal.
		if( (total = baseValue + bonus) > referenceValue )return 0x7fff7f;
		if( total < referenceValue )return 0xff7f7f;
		return 0xffffff;
	}

	private void enterResupplyState(){
		System.out.println( "toUnitResupply" );
		final int status = findAdjacentEffect();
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
		activeUnit.acted = true;
		activeUnit = null;
		endPlayerTurn( false );
		secState = 0;
		map.map.removeObject( selectionMarker, true );
		canvas.setDelay( 33 );
		keyRepeating = false;
		cursorMoved = false;
		// messageId stays at -1 when neither status bit is set, so strings[-1] would throw.
		// Callers must only enter this state with one of the two bits set.
		showText( replaceSubstring( strings[ messageId ], "%d", Integer.toString( restored ) ), 0xffffff, -255, screenHeight * 3 >> 2, 120 );
		selectAdjacentUnit( Canvas.KEY_NUM6, false );
	}

	private void enterUseItemState() {
		System.out.println( "toUnitUseItemState, gameSecState=" + subStateNames[ secState ] );
		returnState = secState;
		secState = 9;
		step = 0;
		popupState = 0;
		final short items[] = useItemSlots[ activeUnit.nameId ];
		// There is one row per carried item, plus a leading row at index 0, a closing row, and two
		// trailing rows that stay null.
		final String labels[] = new String[ useItemCounts[ activeUnit.nameId ] + 4 ];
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
		menuMain.setup( menuFont, 6, 1, null, null, labels, flags, colors, 1, 0xff7f7f, -1, menuY, 0, 60, 0 );
		menuMain.baseOffset = -30;
	}

	// Whether a target lies in the ring between the active unit's minimum and maximum range.
	private boolean hasTargetInRange( final int side ){
		int targetFlags;
		if( side == 1 ){
			// A unit with no ammo and no attack items cannot have a target, so the scan is
			// skipped.
			if( activeUnit.ammo == 0 && attackItemCounts[ activeUnit.nameId ] == 0 )return false;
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
						if( (tiles.mapObjects[ n ][ index ].tileFlags & targetFlags) != 0 )return true;
				}
			}
			final int right = this.cameraX + activeUnit.rangeMax - rowDistance;
			final int lastCol = right > mapWidth - 1 ? mapWidth - 1 : right;
			for( int col = this.cameraX; col <= lastCol; col++ ){
				if( rowDistance - this.cameraX + col >= activeUnit.rangeMin ){
					final int index = col + row * mapWidth;
					if( tiles.getTileFlagsAt( 0x2000000, index ) != 0 )return true;
					for( int n = 0; n < tiles.tileCounts[ index ]; n++ )
						if( (tiles.mapObjects[ n ][ index ].tileFlags & targetFlags) != 0 )return true;
				}
			}
		}
		return false;
	}

	final void enterAttackState() {
		System.out.println( "toUnitAttackState" );
		returnState = secState;
		secState = 7;
		canvas.setDelay( 33 );
		// The active side passes its own flag; markTile targets objects with the other side's flag.
		markReachable( activeUnit, cameraX, cameraY, true, activeSide == 1 ? 0x8000000 : 0x10000000 );
		keyRepeating = false;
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
		// targetIndex is cleared after every marking pass.
		targetIndex = 0;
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
					if( (m.mapObjects[ n ][ index ].tileFlags & enemyFlags) != 0 ){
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
					if( hasTarget != 0 )marker.aniOnePosition = targetFramesXY;
					else if( showRange )rangeMarkers[ rangeMarkerCount ].aniOnePosition = rangeFramesXY;
				} else if( hasTarget != 0 )marker.aniOnePosition = targetFramesX;
				else if( showRange )rangeMarkers[ rangeMarkerCount ].aniOnePosition = rangeFramesX;
			} else if( stepY != 0 ){
				if( hasTarget != 0 )marker.aniOnePosition = targetFramesY;
				else if( showRange )rangeMarkers[ rangeMarkerCount ].aniOnePosition = rangeFramesY;
			} else if( hasTarget != 0 )marker.aniOnePosition = targetFrames;
			else if( showRange )rangeMarkers[ rangeMarkerCount ].aniOnePosition = rangeFrames;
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

	/**
	 * Builds the dialog that animFrame asks for in sub-states 23 and 24: the state that opened it
	 * in bits 16 and up, the string of its text in the low 16 bits. The spend confirm ends with
	 * the yes and no rows; the "not enough money" notice has none.
	 */
	private void buildSpendDialog(){
		final String wrapped[] = Conversation.wrapText( strings[ animFrame & 0xffff ], menuFont, wrapWidth );
		final String entries[] = new String[ wrapped.length + (secState == 23 ? 5 : 3) ];
		final int colors[] = new int[ entries.length ];
		final int flags[] = new int[ entries.length ];
		flags[ 0 ] = animFrame >> 16 << 8;
		for( int line = 1; line <= wrapped.length; line++ ){
			entries[ line ] = wrapped[ line - 1 ];
			colors[ line ] = 0xfefefe;
			flags[ line ] = 1;
		}
		if( secState == 23 ){
			entries[ wrapped.length + 1 ] = strings[ 2 ];
			entries[ wrapped.length + 2 ] = strings[ 3 ];
			colors[ wrapped.length + 1 ] = colors[ wrapped.length + 2 ] = 0xfefefe;
			flags[ wrapped.length + 1 ] = flags[ wrapped.length + 2 ] = 0x40000001;
		}
		confirmMenu.setup( menuFont, 6, 1, null, null, entries, flags, colors, secState == 23 ? entries.length - 4 : -1, 0xff7f7f, -1, -1, -255, -255, 0 );
		animFrame = 0;
	}

	private void showAttackMenu( final boolean confirm ){
		if( confirm )nextState = 18;
		else nextState = 20;
		final String labels[] = new String[ 4 ];
		final int colors[] = new int[ labels.length ];
		final int flags[] = new int[ labels.length ];
		labels[ 1 ] = strings[ nextState == 20 ? 4 : 36 ];
		colors[ 1 ] = 0xffffff;
		flags[ 1 ] = 1;
		confirmMenu.setup( menuFont, 6, 1, null, null, labels, flags, colors, -1, 0xff7f7f, 160, -1, -255, -255, 0 );
	}

	final void clearHighlights(){
		final TileMap tiles = map.map;
		// An originX of -1 means the hover marker is not currently placed.
		if( pathEndMarker.originX != -1 ){
			tiles.removeObjectFromTile( pathEndMarker, pathEndMarker.originX, pathEndMarker.originY );
			pathEndMarker.originY = -1;
			pathEndMarker.originX = -1;
		}
		for( int n = 0; n < moveMarkerCount; n++ )tiles.removeObject( moveMarkers[ n ], true );
		for( int n = 0; n < pathArrowCount; n++ )tiles.removeObject( pathArrows[ n ], false );
		pathArrowCount = 0;
		// The camera is reset to -1 so nothing reads a stale centre.
		cameraY = -1;
		cameraX = -1;
		moveMarkerCount = 0;
	}

	final void enterMoveState( final int unitX, final int unitY, final int targetX, final int targetY, int sideFlags ){
		System.out.println( "toUnitMoveState" );
		clearHighlights();
		final TileMap tiles = map.map;
		secState = 5;
		canvas.setDelay( 33 );
		centreCostGrid( unitX, unitY, targetX, targetY, true );
		computeDistances( viewOffsetX, viewOffsetY );
		// Move points are scaled by 100 to match tile costs, where plain ground costs 100.
		activeUnit.movePoints = (short) (activeUnit.moveMax * 100);
		int cellX = gridOriginX;
		int cellY = gridOriginY;
		moveMarkerCount = 0;
		markReachable( activeUnit, unitX, unitY, false, sideFlags );
		final int cellCount = gridCellCount;
		final int stride = gridStride;
		final int lastColumn = mapWidth - 1;
		final int lastRow = mapHeight - 1;
		for( int cell = 0; cell < cellCount; cell++ ){
			// Occupied cells are skipped, except the target cell, which stays reachable.
			if( cellX == targetX && cellY == targetY || unitAt( cellX, cellY ) == null ){
				// A distance of 0 is the start cell and gets no marker.
				if( distances[ cell ] <= activeUnit.movePoints && distances[ cell ] != 0 ){
					if( moveMarkers[ moveMarkerCount ] == null )moveMarkers[ moveMarkerCount ] = moveMarkerTemplate.copy();
					final MapObject marker = moveMarkers[ moveMarkerCount ];
					marker.aniState = 0;
					marker.aniFrame = 0;
					marker.tick = 0;
					marker.span = 0;
					marker.extraHeight = 0;
					int stepX = 0, stepY = 0;
					if( cellX < lastColumn )stepX = 1;
					if( cellY < lastRow )stepY = 1;
					if( stepX == 0 ){
						if( stepY == 0 )marker.aniOnePosition = moveFrames;
						else marker.aniOnePosition = moveFramesY;
					} else if( stepY == 0 )marker.aniOnePosition = moveFramesX;
					else marker.aniOnePosition = moveFramesXY;
					if( stepX == 1 && stepY == 1 ){
						marker.span = 1;
						marker.extraHeight = tiles.tileSize;
					}
					tiles.placeObject( marker, (short) (cellX + stepX), (short) (cellY + stepY) );
					moveMarkerCount++;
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
		keyRepeating = false;
	}

	// Centres the cost grid on the given tile and fills moveCosts with the movement cost of each cell.
	final void centreCostGrid( int x, int y, final int targetX, int targetY, boolean blockOccupied ){
		final TileMap tiles = map.map;
		this.cameraX = x;
		this.cameraY = y;
		viewOffsetX = gridStride >> 1;
		viewOffsetY = gridStride >> 1;
		// The grid is centred on the tile, but pushed inward near map edges so it stays on the
		// map. It is clamped at 0 as a final guard.
		if( x < gridStride >> 1 )viewOffsetX = x;
		if( x >= mapWidth - (gridStride >> 1) )viewOffsetX = x - mapWidth + gridStride;
		if( y < gridStride >> 1 )viewOffsetY = y;
		if( y >= mapHeight - (gridStride >> 1) )viewOffsetY = y - mapHeight + gridStride;
		gridOriginX = x - viewOffsetX;
		gridOriginY = y - viewOffsetY;
		if( gridOriginX < 0 )gridOriginX = 0;
		if( gridOriginY < 0 )gridOriginY = 0;
		int cellX = gridOriginX, cellY = gridOriginY;
		int occupied = 0;
		final int cellCount = gridCellCount;
		for( int cell = 0; cell < cellCount; cell++ ){
			int flags = tiles.getTileFlags( 0x388fffff, cellX, cellY );
			// Cells holding the opposing side's units block movement, except the target cell.
			if( blockOccupied )occupied = (flags & (activeSide == 1 ? 0x10000000 : 0x8000000)) != 0 ? 1 : 0;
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
				if( (modifier = (terrainModifiers( flags ) & 0xff00) >> 8) > 128 ){
					modifier |= 0xffffff00;
				}
				cost = 100 - modifier;
			}
			moveCosts[ cell ] = (short) cost;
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
				map.map.removeObject( mapCursor, true );
				map.map.placeObject( mapCursor, (short) cameraX, (short) cameraY );
				cursorMoved = true;
				cursorX = cameraX;
				cursorY = cameraY;
				eventQueue.cmdIndex = 0;
				eventQueue.cmdHead = 0;
				eventQueue.isWaiting = false;
			}
		}
		secState = 4;
		if( slowDown )canvas.setDelay( 100 );
		final String labels[] = new String[ 9 ];
		final int colors[] = new int[ 9 ];
		final int flags[] = new int[ 9 ];
		labels[ 1 ] = strings[ 47 ];
		flags[ 1 ] = 0x44000000;
		colors[ 1 ] = 0xfefefe;
		final boolean canAttack = hasTargetInRange( activeSide );
		if( activeUnit.ammo == 0 && attackItemCounts[ activeUnit.nameId ] == 0 ){
			labels[ 2 ] = strings[ 59 ];
			colors[ 2 ] = 0xff7f7f;
		} else {
			labels[ 2 ] = strings[ 48 ];
			colors[ 2 ] = canAttack ? 0xfefefe : 0x7f7f7f;
		}
		// Attack can be selected only when a target is in range. Its row is still shown in grey or
		// red otherwise.
		flags[ 2 ] = 0x4000000 | (canAttack ? 0x40000000 : 0);
		labels[ 3 ] = specialItems[ activeUnit.nameId ] > 0
				? strings[ 93 + (((specialItems[ activeUnit.nameId ] >> 9) - 1) << 1) ] + ROMAN_SUFFIXES[ specialItems[ activeUnit.nameId ] >> 7 & 3 ]
				: strings[ 49 ];
		flags[ 3 ] = 0x4000000 | (specialItems[ activeUnit.nameId ] > 0 ? 0x48000000 | (specialItems[ activeUnit.nameId ] & 0x7f) << 16 : 0);
		colors[ 3 ] = specialItems[ activeUnit.nameId ] > 0 ? 0xfefefe : 0x7f7f7f;
		final boolean canUseItem = useItemCounts[ activeUnit.nameId ] > 0 && (activeUnit.flags & 0x8000000) == 0;
		labels[ 4 ] = strings[ 50 ];
		flags[ 4 ] = 0x4000000 | (canUseItem ? 0x40000000 : 0);
		colors[ 4 ] = canUseItem ? 0xfefefe : 0x7f7f7f;
		final int status = findAdjacentEffect();
		labels[ 5 ] = strings[ status == 0x4000000 ? 53 : 54 ];
		flags[ 5 ] = 0x4000000 | (status > 0 ? 0x40000000 : 0);
		colors[ 5 ] = status > 0 ? 0xffffaf : 0x7f7f7f;
		labels[ 6 ] = strings[ 169 ];
		flags[ 6 ] = 0x44000000;
		colors[ 6 ] = 0xfefefe;
		menuMain.setup( menuFont, 6, 1, null, null, labels, flags, colors, 1, 0xff7f7f, -1, menuY, 0, 60, 0 );
		menuMain.baseOffset = -30;
	}

	private void enterGeneralMenu(){
		System.out.println( "toGeneralMenu" );
		// While the enemy or AI commanders are still waiting, the system menu opens instead of the
		// general menu.
		if( playerArmy.isWaiting | enemyArmy.isWaiting ){
			enterSystemMenu();
			return;
		}
		// Re-entering from state 3 keeps the original return state instead of overwriting it with
		// 3.
		if( secState != 3 ){
			prevGeneralState = returnState = secState;
			secState = 3;
		}
		canvas.setDelay( 100 );
		step = 1;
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
		menuMain.setup( menuFont, 6, 1, GameMidlet.cursor, icons, menuGeneral, flags, colors, 1, 0xff7f7f, -1, -1, -255, -255, 0 );
		menuMain.baseOffset = -30;
		soundPlayer.play( 3, 1 );
	}

	private void enterSystemMenu(){
		// States 12 and 14 to 21 never open the system menu. State 12 is the system menu itself.
		switch( currentState ){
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
				skipInput = true;
				System.out.println( "toSystemMenu, gameState=" + stateNames[ currentState ] + ", secState=" + subStateNames[ secState ] );
				savedState = currentState;
				savedSecState = secState;
				savedPeriod = canvas.tickPeriod;
				nextState = 12;
				canvas.setDelay( 100 );
				secState = 0;
				hasProgress = eventQueue.isWaiting | playerArmy.isWaiting | enemyArmy.isWaiting;
				final int colors[] = systemMenu.colors;
				final int flags[] = systemMenu.flags;
				// The third entry is enabled only in state 11 outside sub-state 18, or when
				// nothing is pending and the sub-state is 0 or 3.
				if( savedState == 11 && savedSecState != 18 || !hasProgress && (savedSecState == 0 || savedSecState == 3) ){
					flags[ 2 ] = 0x40000001;
					colors[ 2 ] = 0xfefefe;
				} else {
					flags[ 2 ] = 1;
					colors[ 2 ] = 0x7f7f7f;
				}
				systemMenu.selected = 1;
				systemMenu.baseOffset = savedState == 6 ? -30 : 0;
				soundPlayer.play( 3, 1 );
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
				if( tilesetsPak != null ){
					tilesetsPak.close();
					tilesetsPak = null;
				}
				if( gameuiPak != null ){
					gameuiPak.close();
					gameuiPak = null;
				}
				if( convoPak != null ){
					convoPak.close();
					convoPak = null;
				}
				map = null;
			}
			resourcesLoaded = false;
			retainMap = false;
			digitsImage = null;
			coinImage = null;
			altImage = null;
			bgImage = null;
		}
		soundPlayer.stop();
	}

	public final void onHide(){
		System.out.println( "GameCanvalet.hideNotify()" );
		canvas.setLifecycle( 0 );
		// States 2, 3 and 4 do not open the system menu when the screen is hidden.
		if( currentState != 2 && currentState != 3 && currentState != 4 ){
			enterSystemMenu();
		}
	}

	public final void onShow(){
		System.out.println( "GameCanvalet.showNotify()" );
		System.out.println( hidden );
		// A flag set before the hide is consumed on the next show, so that show is not treated as
		// a resume from the background.
		if( hidden ){
			hidden = false;
		} else {
			dirty = true;
		}
		canvas.setLifecycle( 1 );
	}

	private void spendShot(int itemId, Unit u) {
		// An itemId of -1 does not use the slot list and takes the count from ammo instead.
		if (itemId == -1) {
			u.ammo--;
			return;
		}
		
		// each slot holds the clone id from bit 7 up and a count in the low 7 bits
		final int cloneBits = itemId << 7;
		for (int k = 0, count = attackItemCounts[u.nameId]; k < count; k++) {
			final short slot; 
			// A slot matches when its bits from 7 up equal itemId << 7. Only the first matching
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

	private void queueHitSprites(int x, int y, int delay) {
		final int negDelay = -delay;
		// The packed value holds x in the high 16 bits and y in the low 16 bits. y must be between
		// 0 and 65535 or it will overwrite x.
		final int packedXY = x << 16 | y;

		// two sprites, the second one started half its last frame value later
		MapObject hitSprite;
		(hitSprite = takeDecal()).tick = (short) negDelay;
		eventQueue.addCommand(5, packedXY, new Object[] { hitSprite, booleans[1] });
		(hitSprite = takeDecal()).tick = (short) (negDelay - (hitSprite.aniOneTimes[0][hitSprite.aniOneTimes[0].length - 1] >> 1));
		eventQueue.addCommand(5, packedXY, new Object[] { hitSprite, booleans[1] });
	}

	private void retireUnit(Unit u) {
		if (u.nameId >= 6) {
			// find and remove from the army list
			int k = 0;
			for (; k < enemyArmy.unitCount; k++) {
				if (enemyArmy.units[k] == u) {
					break;
				}
			} 
			for (int j = k + 1; j < enemyArmy.unitCount; j++) {
				enemyArmy.units[j - 1] = enemyArmy.units[j];
			}
			rewardPoints += u.influence;
			pendingRewards++;
			enemyArmy.unitCount--;
		} else {
			// mark as removed
			u.flags = u.flags & ~0x1f | 0x10000000;
		}

		// add to queue to be removed
		if (retiredCount == retiredTiles.length) {
			int[] newKeys = new int[retiredCount + 4];
			System.arraycopy(retiredTiles, 0, newKeys, 0, retiredCount);
			retiredTiles = newKeys;
			
			Unit[] newPieces = new Unit[retiredCount + 4];
			System.arraycopy(retiredUnits, 0, newPieces, 0, retiredCount);
			retiredUnits = newPieces;
		}

		// tile x in the high half, tile y in the low half
		retiredTiles[retiredCount] = (u.sprite.originX << 16) | (u.sprite.originY);
		retiredUnits[retiredCount++] = u;				
	}

	private void flushQueue() {
		// Removes queued units from the map
		eventQueue.addCommand(15, 0, null);
		eventQueue.addCommand(3, effectDelay, null);
		for (int k = 0; k < retiredCount; k++) {
			Unit u = retiredUnits[k];
			final short nameId = u.nameId;

			eventQueue.addCommand(7, retiredTiles[k], null);
			eventQueue.addCommand(5, retiredTiles[k], new Object[] { removalEffect, booleans[0] });
			
			if (nameId >= 6) {
				eventQueue.addCommand(11, 0, u);
				eventQueue.addCommand(20, 42731266, strings[39] + u.money);

				if (nameId == 18) {
					MapObject decalSprite;
					(decalSprite = takeDecal()).tick = (short) -removalTime;
					// A nameId 18 leaves decals on the two tiles above it, at y-1 and y-2. The
					// removal code below scans those same two cells by kind.
					map.map.placeObject(decalSprite, (short)(retiredTiles[k] >>> 16), (short) ((retiredTiles[k] & 0xffff) - 1));

					(decalSprite = takeDecal()).tick = (short) -removalTime;
					map.map.placeObject(decalSprite, (short)(retiredTiles[k] >>> 16), (short) ((retiredTiles[k] & 0xffff) - 2));
				}
			}
			
			eventQueue.addCommand(3, removalTime, null);
			
			eventQueue.addCommand(6, 0, u.sprite);

			if (nameId < 6) {
				eventQueue.addCommand(17, u.nameId, null);
			} else {
				if (nameId == 18) {
					// object of kind 19 in the tile above
					int cell = (retiredTiles[k] >>> 16) + (mapWidth * ((retiredTiles[k] & 0xffff) - 1));
					for (int entry = 0; entry < map.map.tileCounts[cell]; entry++) {
						if (map.map.mapObjects[entry][cell].type == 19) {
							eventQueue.addCommand(6, 0, map.map.mapObjects[entry][cell]);
							break;
						}
					}

					// object of kind 18 one row further up
					int decalCell = cell;

					decalCell -= mapWidth;
					for (int entry = 0; entry < map.map.tileCounts[decalCell]; entry++) {
						if (map.map.mapObjects[entry][decalCell].type == 18) {
							eventQueue.addCommand(6, 0, map.map.mapObjects[entry][decalCell]);
							break;
						}
					}
				}
			}
		}
		// Emptying the queue here means every unit retired since the last flush is handled exactly
		// once.
		retiredCount = 0;

		// return cursor
		eventQueue.addCommand(7, (cursorX << 16) | cursorY, null);
		eventQueue.addCommand(14, 0, null);
		eventQueue.addCommand(22, 0, null);
	}

	final int checkWinLoss() {
		System.out.println("checkGameCondition()");
		// lose stays true unless some player unit has hit points above zero, so an empty playerArmy
		// list counts as a loss.
		boolean win = false, lose = true;
		for (int k = 0, size = playerArmy.unitCount; k < size; k++) {
			if (playerArmy.units[k].hp > 0) {
				lose = false;
				break;
			}
		}
		
		// check if a unit stands on a trigger tile
		for (int k = 0, limit = playerArmy.unitCount; k < limit; k++) {
			
			if (playerArmy.units[k] == null) {
				continue;
			}
			
			final MapObject u = playerArmy.units[k].sprite;
			// At most one trigger fires per call because of the break. Clearing that flag bit on
			// every tile makes each trigger spawn its wave only once.
			if (map.map.hasTileFlags(2097152, u.originX, u.originY)) {
				switch (mission) {
				case 3:
					spawnUnit((short) 76, 14, 16, (byte) 2, false);
					spawnUnit((short) 76, 16, 16, (byte) 2, false);
					spawnUnit((short) 73, 15, 18, (byte) 2, false);
					spawnUnit((short) 73, 2, 18, (byte) 2, false);
					spawnUnit((short) 76, 1, 21, (byte) 2, false);
					spawnUnit((short) 76, 3, 21, (byte) 2, false);
					break;
				case 6:
					spawnUnit((short) 78, 12, 2, (byte) 0, false);
					spawnUnit((short) 70, 12, 4, (byte) 0, false);
					spawnUnit((short) 78, 14, 27, (byte) 0, false);
					spawnUnit((short) 70, 14, 25, (byte) 0, false);
					break;
				case 7:
					spawnUnit((short) 76, 14, 9, (byte) 0, false);
					spawnUnit((short) 76, 14, 2, (byte) 0, false);
					spawnUnit((short) 76, 15, 4, (byte) 0, false);
					spawnUnit((short) 76, 14, 5, (byte) 0, false);
					spawnUnit((short) 76, 15, 7, (byte) 0, false);
					break;
				case 8:
					spawnUnit((short) 71, 3, 20, (byte) 3, false);
					spawnUnit((short) 78, 6, 31, (byte) 3, false);
					spawnUnit((short) 78, 8, 36, (byte) 2, false);
					spawnUnit((short) 78, 17, 35, (byte) 0, false);
					spawnUnit((short) 71, 15, 28, (byte) 1, false);
					spawnUnit((short) 72, 10, 32, (byte) 3, false);
					break;
				case 9:
					spawnUnit((short) 73, 3, 24, (byte) 2, false);
					spawnUnit((short) 73, 6, 24, (byte) 2, false);
					spawnUnit((short) 73, 8, 24, (byte) 2, false);
					spawnUnit((short) 73, 15, 29, (byte) 1, false);
					spawnUnit((short) 73, 17, 29, (byte) 1, false);
					spawnUnit((short) 78, 8, 28, (byte) 3, false);
					break;
				case 10:
					spawnUnit((short) 84, 1, 3, (byte) 3, false);
					spawnUnit((short) 84, 2, 2, (byte) 3, false);
					spawnUnit((short) 84, 1, 1, (byte) 3, false);
					break;
				case 12:
					spawnUnit((short) 75, 11, 16, (byte) 3, false);
					spawnUnit((short) 75, 12, 19, (byte) 2, false);
					spawnUnit((short) 75, 15, 22, (byte) 0, false);
					spawnUnit((short) 75, 15, 14, (byte) 1, false);
					spawnUnit((short) 75, 19, 23, (byte) 2, false);
					spawnUnit((short) 75, 21, 14, (byte) 1, false);
					spawnUnit((short) 75, 19, 18, (byte) 1, false);
					break;
				case 13:
					spawnUnit((short) 75, 9, 13, (byte) 1, false);
					spawnUnit((short) 75, 11, 12, (byte) 1, false);
					break;
				case 15:
					spawnUnit((short) 73, 3, 8, (byte) 2, false);
					spawnUnit((short) 73, 0, 16, (byte) 2, false);
					spawnUnit((short) 73, 3, 24, (byte) 2, false);
					spawnUnit((short) 75, 4, 36, (byte) 0, false);
					spawnUnit((short) 75, 13, 35, (byte) 0, false);
					spawnUnit((short) 75, 23, 37, (byte) 0, false);
					break;
				case 16:
					spawnUnit((short) 74, 4, 25, (byte) 2, false);
					spawnUnit((short) 74, 8, 25, (byte) 2, false);
					spawnUnit((short) 74, 12, 25, (byte) 0, false);
					break;
				}
				
				clearFlagBits(2097152);
				activeUnit = null;
				break;
			}

			if (map.map.hasTileFlags(4194304, u.originX, u.originY)) {
				switch (mission) {
				case 3:
					spawnUnit((short) 78, 18, 26, (byte) 1, false);
					spawnUnit((short) 78, 4, 27, (byte) 0, false);
					break;
				case 9:
					spawnUnit((short) 78, 3, 29, (byte) 3, false);
					spawnUnit((short) 78, 4, 20, (byte) 1, false);
					break;
				case 12:
					spawnUnit((short) 75, 28, 10, (byte) 1, false);
					spawnUnit((short) 75, 26, 10, (byte) 1, false);
					spawnUnit((short) 79, 28, 19, (byte) 0, false);
					spawnUnit((short) 79, 25, 22, (byte) 2, false);
					spawnUnit((short) 74, 27, 4, (byte) 1, false);
					break;
				case 13:
					spawnUnit((short) 84, 4, 3, (byte) 3, false);
					spawnUnit((short) 84, 3, 2, (byte) 3, false);
					spawnUnit((short) 84, 4, 1, (byte) 3, false);
					break;
				case 15:
					spawnUnit((short) 79, 33, 33, (byte) 1, false);
					spawnUnit((short) 79, 36, 26, (byte) 1, false);
					spawnUnit((short) 79, 33, 18, (byte) 1, false);
					spawnUnit((short) 73, 7, 23, (byte) 2, false);
					spawnUnit((short) 73, 10, 16, (byte) 2, false);
					spawnUnit((short) 79, 15, 28, (byte) 0, false);
					spawnUnit((short) 79, 23, 31, (byte) 0, false);
					spawnUnit((short) 79, 18, 18, (byte) 2, false);
					spawnUnit((short) 79, 23, 15, (byte) 3, false);
					spawnUnit((short) 79, 18, 25, (byte) 3, false);
					spawnUnit((short) 79, 22, 22, (byte) 1, false);
					break;
				case 16:
					spawnUnit((short) 85, 16, 21, (byte) 0, false);
					break;
				}
				
				clearFlagBits(4194304);
				activeUnit = null;
				break;
			}
		}
		
		// turn limit passed while the given unit is still in the army
		int condition;
		// Bit 0x1000000 means a loss once turnNumber passes the low byte while the unit with the
		// id in bits 8-15 is still in enemyArmy. For example, conditions 0x01000A05 means the loss
		// happens after turn 5 if unit id 10 remains.
		if (((condition = map.map.missionFlags) & 0x1000000) == 0x1000000) {
			if (turnNumber > (condition & 0xff)) {
				final int unitId = (condition & 0xff00) >> 8;
				for (int k = 0, limit = enemyArmy.unitCount; k < limit; k++) {
					if (enemyArmy.units[k].sprite.instanceId == unitId) {
						lose = true;
						break;
					}
				}
			}
		}
		
		// the given unit has been removed
		if (((condition = map.map.missionFlags) & 0x800000) == 0x800000) {
			if ((playerArmy.units[condition & 0xff].flags & 0x10000000) == 0x10000000) {
				lose = true;
			}
		}
		
		// Level 1 is won once enemyArmy is down to exactly two units.
		if (mission == 1) {
			if (enemyArmy.unitCount == 2) {
				win = true;
			}
		}

		// army wiped out
		if ((condition & 0x40000000) == 0x40000000) {
			if (enemyArmy.unitCount == 0) {
				win = true;
			}
		}
		
		// every unit on a goal tile
		if ((condition & 0x20000000) == 0x20000000) {
			win = true;
		
			for (int k = 0, limit = playerArmy.unitCount; k < limit; k++) {
				final MapObject u = playerArmy.units[k].sprite;
				if (!map.map.hasTileFlags(1048576, u.originX, u.originY)) {
					win = false;
					break;
				}
			}
		}
		
		// any unit on a goal tile
		if ((condition & 0x10000000) == 0x10000000) {
			for (int k = 0, limit = playerArmy.unitCount; k < limit; k++) {
				final MapObject u = playerArmy.units[k].sprite;
				if (map.map.hasTileFlags(1048576, u.originX, u.originY)) {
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
					for (int k = 0, limit = map.map.tileCounts[i]; k < limit; k++) {
						if (map.map.mapObjects[k][i].type == type) {
							win = false;
							break search;
						}
					}
				}
		}

		// survived the given number of turns
		if ((condition & 0x4000000) == 0x4000000) {
			if (turnNumber > (condition & 0xff)) {
				win = true;
			}
		}
		
		// the given unit is no longer in the army
		if ((condition & 0x2000000) == 0x2000000) {
			win = true;
			final int unitId = condition & 0xff;
			for (int k = 0, limit = enemyArmy.unitCount; k < limit; k++) {
				if (enemyArmy.units[k].sprite.instanceId == unitId) {
					win = false;
					break;
				}
			}
		}
		
		// army shrunk to the given size: reinforcements
		if ((condition & 0x400000) == 0x400000) {
			// The threshold is in bits 8-15. The wave clears bit 0x400000, so it comes once, as the
			// trigger-tile waves do.
			if (((condition >> 8) & 0xff) >= enemyArmy.unitCount) {
				switch (mission) {
				case 11:
					spawnUnit((short) 85, 17, 8, (byte) 0, false);
					break;
				case 16:
					spawnUnit((short) 77, 1, 22, (byte) 2, false);
					spawnUnit((short) 77, 3, 16, (byte) 2, false);
					spawnUnit((short) 77, 7, 18, (byte) 0, false);
					break;
				}
				map.map.missionFlags &= ~0x400000;
			}
		}
		
		// win is checked before lose, so meeting both conditions counts as a win. The return value
		// is 1 for a win, -1 for a loss and 0 otherwise.
		if (win) {
			eventQueue.addCommand(18, 0, null);
			int func = 2;
			switch (mission) {
			case 2:
				func = 5;
				break;
			case 3:
				func = 8;
				break;
			}
			
			try {
				startConversation(func, 100);
			} catch (IOException e) {
				e.printStackTrace();
			}

			running = false;
			clearMarks();
			clearHighlights();
		} else {
		
			if (lose) {
				System.out.println("The player has been defeated!");
				secState = 0;
				activeSide = 1;
				eventQueue.addCommand(19, 0, null);
				running = false;
				clearMarks();
				clearHighlights();
			}
		}
		
		return win ? 1 : lose ? -1 : 0;
	}

	private void spawnUnit(short nameId, int x, int y, byte heading, boolean animate) {
		final MapObject sprite;
		Unit unit;
		(unit = ((Unit) unitTemplates.get(new Short(nameId))).copy()).hp = unit.hpMax;
		unit.ammo = unit.ammoMax;
		unit.acted = false;
		unit.movePoints = unit.moveMax;
		unit.sprite.facing = heading;
		(sprite = unit.sprite).instanceId = (short) ++map.map.maxInstanceId;
		unitsByObject.put(sprite, unit);
		
		// When animate is true, placement happens later through the event queue; otherwise the
		// piece is put on the board at once.
		if (animate) {
			eventQueue.addCommand(5, (x << 16) | y, new Object[] { sprite, booleans[0] });
		} else {
			map.map.placeObject(sprite, (short) x, (short) y);
		}
		
		sprite.tileFlags |= 0x10000000;
		// The units array is not grown here, so it must already have room for the new piece.
		enemyArmy.units[enemyArmy.unitCount++] = unit;
		
		try {
			map.loadObjectImages(sprite);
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
			map.map.tileFlags[k] &= mask;
		}
	}

    private void aimAreaSkill(int direction) {
        // Only the first key of a run saves the state to return to, so repeated keys keep the
        // state from before state 16.
        if (this.secState != 16) {
            this.returnState = this.secState;
        }

        this.aimDirection = direction;
        this.secState = 16;
        // An area shape of 3 with moves left skips marking and turning, but still records the key
        // and enters state 16.
        if (this.rangeMarkerCount <= 0 || this.specialItems[this.activeUnit.nameId] >> 9 != 3) {
            this.clearMarks();
            switch (direction) {
                // Key 1 (up) sets facing 2, 2 (down) facing 1, 3 (left) facing 0 and 4 (right)
                // facing 3; the branches that step back on a reversed key use the same mapping.
                case 1:
                    this.activeUnit.sprite.facing = 2;
                    break;
                case 2:
                    this.activeUnit.sprite.facing = 1;
                    break;
                case 3:
                    this.activeUnit.sprite.facing = 0;
                    break;
                case 4:
                    this.activeUnit.sprite.facing = 3;
                    break;
            }

            int x = 0;
            int y = 0;
            // bits 7-8 hold the area level, the bits above it the area shape
            boolean ext = (this.specialItems[this.activeUnit.nameId] >> 7 & 3) >= 2;
            int dist;
            int delta;
            // The area shape is specialItems >> 9: 1 a wedge ahead, 2 a line to the map edge or
            // five tiles, 3 a plus, 4 a star, and 5 a three-tile bar that the key moves.
            switch (this.specialItems[this.activeUnit.nameId] >> 9) {
                case 1:
                    switch (direction) {
                        case 1:
                            this.markTile(this.cursorX, this.cursorY - 1, true, 0);
                            this.markTile(this.cursorX - 1, this.cursorY - 2, true, 0);
                            this.markTile(this.cursorX, this.cursorY - 2, true, 0);
                            this.markTile(this.cursorX + 1, this.cursorY - 2, true, 0);
                            if (ext) {
                                this.markTile(this.cursorX - 1, this.cursorY - 3, true, 0);
                                this.markTile(this.cursorX, this.cursorY - 3, true, 0);
                                this.markTile(this.cursorX + 1, this.cursorY - 3, true, 0);
                            }

                            // The far row of the wedge is spaced two tiles apart and sits one row
                            // further out when the area is extended, so the wedge is four rows
                            // deep instead of three.
                            this.markTile(this.cursorX - 2, this.cursorY - (ext ? 4 : 3), true, 0);
                            this.markTile(this.cursorX, this.cursorY - (ext ? 4 : 3), true, 0);
                            this.markTile(this.cursorX + 2, this.cursorY - (ext ? 4 : 3), true, 0);
                            x = this.cursorX;
                            y = this.cursorY - 2;
                            break;
                        case 2:
                            this.markTile(this.cursorX, this.cursorY + 1, true, 0);
                            this.markTile(this.cursorX - 1, this.cursorY + 2, true, 0);
                            this.markTile(this.cursorX, this.cursorY + 2, true, 0);
                            this.markTile(this.cursorX + 1, this.cursorY + 2, true, 0);
                            if (ext) {
                                this.markTile(this.cursorX - 1, this.cursorY + 3, true, 0);
                                this.markTile(this.cursorX, this.cursorY + 3, true, 0);
                                this.markTile(this.cursorX + 1, this.cursorY + 3, true, 0);
                            }

                            this.markTile(this.cursorX - 2, this.cursorY + (ext ? 4 : 3), true, 0);
                            this.markTile(this.cursorX, this.cursorY + (ext ? 4 : 3), true, 0);
                            this.markTile(this.cursorX + 2, this.cursorY + (ext ? 4 : 3), true, 0);
                            x = this.cursorX;
                            y = this.cursorY + 2;
                            break;
                        case 3:
                            this.markTile(this.cursorX - 1, this.cursorY, true, 0);
                            this.markTile(this.cursorX - 2, this.cursorY - 1, true, 0);
                            this.markTile(this.cursorX - 2, this.cursorY, true, 0);
                            this.markTile(this.cursorX - 2, this.cursorY + 1, true, 0);
                            if (ext) {
                                this.markTile(this.cursorX - 3, this.cursorY - 1, true, 0);
                                this.markTile(this.cursorX - 3, this.cursorY, true, 0);
                                this.markTile(this.cursorX - 3, this.cursorY + 1, true, 0);
                            }

                            this.markTile(this.cursorX - (ext ? 4 : 3), this.cursorY - 2, true, 0);
                            this.markTile(this.cursorX - (ext ? 4 : 3), this.cursorY, true, 0);
                            this.markTile(this.cursorX - (ext ? 4 : 3), this.cursorY + 2, true, 0);
                            x = this.cursorX - 2;
                            y = this.cursorY;
                            break;
                        case 4:
                            this.markTile(this.cursorX + 1, this.cursorY, true, 0);
                            this.markTile(this.cursorX + 2, this.cursorY - 1, true, 0);
                            this.markTile(this.cursorX + 2, this.cursorY, true, 0);
                            this.markTile(this.cursorX + 2, this.cursorY + 1, true, 0);
                            if (ext) {
                                this.markTile(this.cursorX + 3, this.cursorY - 1, true, 0);
                                this.markTile(this.cursorX + 3, this.cursorY, true, 0);
                                this.markTile(this.cursorX + 3, this.cursorY + 1, true, 0);
                            }

                            this.markTile(this.cursorX + (ext ? 4 : 3), this.cursorY - 2, true, 0);
                            this.markTile(this.cursorX + (ext ? 4 : 3), this.cursorY, true, 0);
                            this.markTile(this.cursorX + (ext ? 4 : 3), this.cursorY + 2, true, 0);
                            x = this.cursorX + 2;
                            y = this.cursorY;
                    }

                    // Clamped into the map, so the camera target stays on a tile even when the
                    // wedge centre lies off the map edge.
                    if (x < 0) {
                        x = 0;
                    } else if (x >= mapWidth) {
                        x = mapWidth - 1;
                    }

                    if (y < 0) {
                        y = 0;
                    } else if (y >= mapHeight) {
                        y = mapHeight - 1;
                    }

                    if (x != this.cameraX || y != this.cameraY) {
                        // The pan duration grows with the distance to the target, three per tile;
                        // for example, a target 2 rows above the cursor gives delta -6 and dist 6.
                        delta = (x - this.cursorX + y - this.cursorY) * 3;
                        dist = delta < 0 ? -delta : delta;
                        // Packed as x in bits 24 and up, y in bits 16-23 and duration in the low
                        // 16 bits, so x and y must each stay below 256.
                        this.eventQueue.addCommand(1, x << 24 | y << 16 | dist, null);
                    }
                    break;
                case 2:
                    switch (direction) {
                        case 1:
                            int top;
                            if (ext) {
                                top = 0;
                            } else {
                                // Without extension the line reaches five tiles; for example,
                                // cursorY 3 gives top -2, clamped to 0, so three tiles are marked.
                                top = this.cursorY - 5;
                                if (top < 0) {
                                    top = 0;
                                }
                            }

                            for (y = top; y < this.cursorY; ++y) {
                                this.markTile(this.cursorX, y, true, 0);
                            }

                            x = this.cursorX;
                            y = top;
                            break;
                        case 2:
                            int bottom;
                            if (ext) {
                                bottom = mapHeight;
                            } else {
                                // Six rather than five because the loop starts at cursorY + 1 and
                                // stops before bottom, which still gives five tiles.
                                bottom = this.cursorY + 6;
                                if (bottom > mapHeight) {
                                    bottom = mapHeight;
                                }
                            }

                            for (y = this.cursorY + 1; y < bottom; ++y) {
                                this.markTile(this.cursorX, y, true, 0);
                            }

                            x = this.cursorX;
                            y = bottom - 1;
                            break;
                        case 3:
                            int left;
                            if (ext) {
                                left = 0;
                            } else {
                                left = this.cursorX - 5;
                                if (left < 0) {
                                    left = 0;
                                }
                            }

                            for (x = left; x < this.cursorX; ++x) {
                                this.markTile(x, this.cursorY, true, 0);
                            }

                            x = left;
                            y = this.cursorY;
                            break;
                        case 4:
                            x = this.cursorX + 1;
                            if (ext) {
                                // Here y is reused as the exclusive end column of the line; the
                                // column before it is the camera target.
                                y = mapWidth;
                            } else {
                                y = this.cursorX + 6;
                                if (y > mapWidth) {
                                    y = mapWidth;
                                }
                            }

                            while (x < y) {
                                this.markTile(x, this.cursorY, true, 0);
                                ++x;
                            }

                            // As in the other directions, the camera goes to the last marked tile.
                            x = y - 1;
                            y = this.cursorY;
                    }

                    if (x != this.cameraX || y != this.cameraY) {
                        delta = (x - this.cursorX + y - this.cursorY) * 3;
                        dist = delta < 0 ? -delta : delta;
                        this.eventQueue.addCommand(1, x << 24 | y << 16 | dist, null);
                        // A second pan brings the camera back to the cursor after it shows the far
                        // end of the line.
                        this.eventQueue.addCommand(1, this.cursorX << 24 | this.cursorY << 16 | dist, null);
                    }

                    this.inCombat = true;
                    break;
                case 3:
                    this.markTile(this.cursorX - 1, this.cursorY, true, 0);
                    this.markTile(this.cursorX + 1, this.cursorY, true, 0);
                    this.markTile(this.cursorX, this.cursorY - 1, true, 0);
                    this.markTile(this.cursorX, this.cursorY + 1, true, 0);
                    // Without extension only the four neighbours are marked, and the method
                    // returns before the outer ring.
                    if (!ext) {
                        return;
                    }

                    this.markTile(this.cursorX - 2, this.cursorY, true, 0);
                    this.markTile(this.cursorX + 2, this.cursorY, true, 0);
                    this.markTile(this.cursorX, this.cursorY - 2, true, 0);
                    this.markTile(this.cursorX, this.cursorY + 2, true, 0);
                    break;
                case 4:
                    this.markTile(this.cursorX - 1, this.cursorY, true, 0);
                    this.markTile(this.cursorX - 2, this.cursorY, true, 0);
                    this.markTile(this.cursorX + 1, this.cursorY, true, 0);
                    this.markTile(this.cursorX + 2, this.cursorY, true, 0);
                    this.markTile(this.cursorX, this.cursorY - 1, true, 0);
                    this.markTile(this.cursorX, this.cursorY - 2, true, 0);
                    this.markTile(this.cursorX, this.cursorY + 1, true, 0);
                    this.markTile(this.cursorX, this.cursorY + 2, true, 0);
                    this.markTile(this.cursorX - 1, this.cursorY - 1, true, 0);
                    this.markTile(this.cursorX - 2, this.cursorY - 2, true, 0);
                    this.markTile(this.cursorX + 1, this.cursorY - 1, true, 0);
                    this.markTile(this.cursorX + 2, this.cursorY - 2, true, 0);
                    this.markTile(this.cursorX - 1, this.cursorY + 1, true, 0);
                    this.markTile(this.cursorX - 2, this.cursorY + 2, true, 0);
                    this.markTile(this.cursorX + 1, this.cursorY + 1, true, 0);
                    this.markTile(this.cursorX + 2, this.cursorY + 2, true, 0);
                    if (!ext) {
                        return;
                    }

                    this.markTile(this.cursorX - 3, this.cursorY, true, 0);
                    this.markTile(this.cursorX - 4, this.cursorY, true, 0);
                    this.markTile(this.cursorX + 3, this.cursorY, true, 0);
                    this.markTile(this.cursorX + 4, this.cursorY, true, 0);
                    this.markTile(this.cursorX, this.cursorY - 3, true, 0);
                    this.markTile(this.cursorX, this.cursorY - 4, true, 0);
                    this.markTile(this.cursorX, this.cursorY + 3, true, 0);
                    this.markTile(this.cursorX, this.cursorY + 4, true, 0);
                    break;
                case 5:
                    // low byte: current direction, higher bits: reach
                    int current = this.animFrame & 255;
                    boolean vertical = true;
                    int forward = 0;
                    int backward = 0;
                    switch (direction) {
                        case 1: {
                            vertical = true;
                            forward = 1;
                            backward = 2;
                            break;
                        }
                        case 2: {
                            vertical = true;
                            forward = 2;
                            backward = 1;
                            break;
                        }
                        case 3: {
                            vertical = false;
                            forward = 3;
                            backward = 4;
                            break;
                        }
                        case 4: {
                            vertical = false;
                            forward = 4;
                            backward = 3;
                            break;
                        }
                    }

                    // Reach is capped at 2 tiles, or 3 when extended, and is kept in bits 8 and
                    // up.
                    int maxReach = ext ? 768 : 512;
                    if (current == forward) {
                        if (this.animFrame != (maxReach | forward)) {
                            this.animFrame += 256;
                        }
                    } else if (current == backward && this.animFrame != (256 | backward)) {
                        this.animFrame -= 256;
                        if (current == 1) {
                            this.activeUnit.sprite.facing = 2;
                        } else if (current == 2) {
                            this.activeUnit.sprite.facing = 1;
                        } else if (current == 4) {
                            this.activeUnit.sprite.facing = 3;
                        } else {
                            this.activeUnit.sprite.facing = 0;
                        }
                    } else {
                        // Any other key starts over at reach 1 in the new direction.
                        this.animFrame = 256 | forward;
                    }

                    // The bar is placed relative to the camera, not the cursor; x shifts only for
                    // keys 3 and 4 and y only for 1 and 2.
                    x = this.cameraX;
                    y = this.cameraY;
                    if ((this.animFrame & 255) == 3) {
                        x -= this.animFrame >> 8;
                    } else if ((this.animFrame & 255) == 4) {
                        x += this.animFrame >> 8;
                    }

                    if ((this.animFrame & 255) == 1) {
                        y -= this.animFrame >> 8;
                    } else if ((this.animFrame & 255) == 2) {
                        y += this.animFrame >> 8;
                    }

                    // The three tiles run across the direction of travel: horizontal for up or
                    // down, vertical for left or right.
                    this.markTile(x - (vertical ? 1 : 0), y - (vertical ? 0 : 1), true, 0);
                    this.markTile(x, y, true, 0);
                    this.markTile(x + (vertical ? 1 : 0), y + (vertical ? 0 : 1), true, 0);
            }

        }
    }

    /**
     * Takes an object from the effect pool, counting down from effectCount; at -1 it hands
     * out a reset copy of the first entry instead. effectsInUse counts every object handed out
     * either way.
     */
    private MapObject takeEffect() {
        MapObject slot;
        if (this.effectCount == -1) {
            // pool exhausted: hand out a fresh copy of the first entry
            slot = this.effectPool[0].copy();
            slot.aniState = 0;
            slot.aniFrame = 0;
            slot.tick = 0;
            ++this.effectsInUse;
            return slot;
        } else {
            ++this.effectsInUse;
            slot = this.effectPool[this.effectCount--];
            return slot;
        }
    }

    /**
     * Same pooling as takeEffect, over decalPool and decalCount, but without counting.
     */
    private MapObject takeDecal() {
        MapObject slot;
        if (this.decalCount == -1) {
            // pool exhausted: hand out a fresh copy of the first entry
            slot = this.decalPool[0].copy();
            slot.aniState = 0;
            slot.aniFrame = 0;
            slot.tick = 0;
            return slot;
        } else {
            slot = this.decalPool[this.decalCount--];
            return slot;
        }
    }

    /**
     * Only units with nameId 0-5 get the modifiers. The total percent starts at 100, gains each
     * equipped item's column-10 value and each effect count times its column-10 weight, and the
     * result is capped at 255. For example, dexterity 40 with a +25 total gives 40 * 125 / 100 =
     * 50.
     */
    private int computeDexterity(Unit u) {
        int base = u.dexterity;
        if (u.nameId <= 5) {
            int percent = 100;

            int slot;
            // Up to four slots are read, skipping those whose low 7 bits are zero. Bits 9-15 hold
            // the item id, offset by 81, and bits 7-8 the grade.
            for (int i = 0; i < 4; ++i) if (((slot = this.equipmentSlots[u.nameId][i]) & 127) != 0) {
                percent += this.equipBonuses[(slot >>> 9 & 127) - 81][slot >> 7 & 3][10];
            }

            // This repeats the outer check, so the effects always apply to units that reach here.
            if (u.nameId <= 5) {
                for (int i = 0; i < 9; ++i) {
                    percent += this.statLevels[u.nameId][i] * this.statGains[i][10];
                }
            }

            if ((percent = base * percent / 100) > 255) {
                percent = 255;
            }

            base = percent;
        }

        return base;
    }

    /**
     * Same scheme as computeDexterity, using column 7 of the item and effect tables.
     */
    private int computeAttack(Unit u) {
        int base = u.attack;
        if (u.nameId <= 5) {
            int percent = 100;

            int slot;
            for (int i = 0; i < 4; ++i) if (((slot = this.equipmentSlots[u.nameId][i]) & 127) != 0) {
                percent += this.equipBonuses[(slot >> 9 & 127) - 81][slot >> 7 & 3][7];
            }

            if (u.nameId <= 5) {
                for (int i = 0; i < 9; ++i) {
                    percent += this.statLevels[u.nameId][i] * this.statGains[i][7];
                }
            }

            if ((percent = base * percent / 100) > 255) {
                percent = 255;
            }

            base = percent;
        }

        return base;
    }

    /**
     * Same scheme as computeDexterity, using column 8.
     */
    private int computeDefense(Unit u) {
        int base = u.defense;
        if (u.nameId <= 5) {
            int percent = 100;

            int slot;
            for (int i = 0; i < 4; ++i) if (((slot = this.equipmentSlots[u.nameId][i]) & 127) != 0) {
                percent += this.equipBonuses[(slot >> 9 & 127) - 81][slot >> 7 & 3][8];
            }

            if (u.nameId <= 5) {
                for (int i = 0; i < 9; ++i) {
                    percent += this.statLevels[u.nameId][i] * this.statGains[i][8];
                }
            }

            if ((percent = base * percent / 100) > 255) {
                percent = 255;
            }

            base = percent;
        }

        return base;
    }

    private int computeTerrainDefense(Unit u) {
        int bonus;
        // bits 16-23 of the tile colour hold a signed defence bonus
        if ((bonus = (terrainModifiers(this.map.map.tileFlags[u.sprite.originX + u.sprite.originY * mapWidth]) & 16711680) >> 16) > 128) {
            // Sign-extends the byte. A value of exactly 128 stays positive, so the bonus ranges
            // from -127 to +128 percent.
            bonus |= -256;
        }

        // For example, defence 20 on a tile with a -10 bonus gives 20 * 90 / 100 = 18.
        bonus = this.computeDefense(u) * (100 + bonus) / 100;
        return bonus;
    }

    /**
     * Same scheme as computeDexterity, using column 9.
     */
    private int computeAccuracy(Unit u) {
        int base = u.accuracy;
        if (u.nameId <= 5) {
            int percent = 100;

            int slot;
            for (int i = 0; i < 4; ++i) if (((slot = this.equipmentSlots[u.nameId][i]) & 127) != 0) {
                percent += this.equipBonuses[(slot >> 9 & 127) - 81][slot >> 7 & 3][9];
            }

            if (u.nameId <= 5) {
                for (int i = 0; i < 9; ++i) {
                    percent += this.statLevels[u.nameId][i] * this.statGains[i][9];
                }
            }

            if ((percent = base * percent / 100) > 255) {
                percent = 255;
            }

            base = percent;
        }

        return base;
    }

    /**
     * Same scheme as computeDexterity, using column 11.
     */
    private int computeCritical(Unit u) {
        int base = u.critical;
        if (u.nameId <= 5) {
            int percent = 100;

            int slot;
            for (int i = 0; i < 4; ++i) if (((slot = this.equipmentSlots[u.nameId][i]) & 127) != 0) {
                percent += this.equipBonuses[(slot >> 9 & 127) - 81][slot >> 7 & 3][11];
            }

            if (u.nameId <= 5) {
                for (int i = 0; i < 9; ++i) {
                    percent += this.statLevels[u.nameId][i] * this.statGains[i][11];
                }
            }

            if ((percent = base * percent / 100) > 255) {
                percent = 255;
            }

            base = percent;
        }

        return base;
    }

    private int computeHitChance(Unit attacker, Unit target, int attackMode) {
        // Attack mode group 22 always hits, without checking range or terrain.
        if (attackMode >>> 2 == 22) {
            return 100;
        } else {
            short attackerX = attacker.sprite.originX;
            short attackerY = attacker.sprite.originY;
            short targetX = target.sprite.originX;
            short targetY = target.sprite.originY;
            int dx;
            if ((dx = attackerX - targetX) < 0) {
                dx = -dx;
            }

            int dy;
            if ((dy = attackerY - targetY) < 0) {
                dy = -dy;
            }

            int distance = dx + dy;
            // The range is counted in Manhattan distance, and a target outside [rangeMin,
            // rangeMax] can never be hit.
            if (distance <= attacker.rangeMax && distance >= attacker.rangeMin) {
                // top byte of the attacker's tile: hit bonus; bits 16-23 of the target's tile: signed evasion bonus
                int attackerBonus = terrainModifiers(this.map.map.tileFlags[attackerX + attackerY * mapWidth]) >> 24;
                int targetBonus;
                if ((targetBonus = (terrainModifiers(this.map.map.tileFlags[targetX + targetY * mapWidth]) & 16711680) >> 16) > 128) {
                    targetBonus |= -256;
                }

                int chance;
                // The result is capped at 100 but not floored, so a negative chance is possible
                // and means no roll can succeed.
                if ((chance = (this.computeAccuracy(attacker) * (100 + attackerBonus) - this.computeDexterity(target) * (100 + targetBonus)) / 100) > 100) {
                    return 100;
                }

                return chance;
            } else {
                return 0;
            }
        }
    }

    private int computeDamage(Unit attacker, Unit target, int attackMode) {
        int dmg;
        // Attack mode group 21 ignores the target's defence.
        if (attackMode >>> 2 != 21) {
            dmg = this.computeTerrainDefense(target);
        } else {
            dmg = 0;
        }

        int power = this.computeTerrainAttack(attacker, attackMode);
        // In mode group 24 the low two bits scale the power to 125, 150 or 200 percent; a value of
        // 3 leaves it unscaled.
        if (attackMode >>> 2 == 24) {
            switch (attackMode & 3) {
                case 0: {
                    power *= 125;
                    break;
                }
                case 1: {
                    power *= 150;
                    break;
                }
                case 2: {
                    power *= 200;
                    break;
                }
                case 3: {
                    power *= 100;
                    break;
                }
            }

            power /= 100;
        }

        dmg = power - dmg;
        // The damage never exceeds the target's remaining hp, and never falls below 1, even
        // when the defence exceeds the power.
        if (target.hp <= dmg) {
            dmg = target.hp;
        }

        if (dmg < 1) {
            dmg = 1;
        }

        return dmg;
    }

    /**
     * Rolls to hit, applies damage, queues the animation commands, handles the kill, and queues a
     * counterattack when one is allowed.
     */
    final void performAttack(Unit attacker, int attackMode, Unit target, boolean canCounter) {
        byte randomGate = randomByte(100);
        boolean hit = false;
        if (randomGate < this.computeHitChance(attacker, target, attackMode)) {
            System.out.println("\n\nAttack Hit!");
            hit = true;
        }

        if (attacker.sprite.type != 'S') {
            this.setFacingToward(attacker.sprite, target.sprite.originX, target.sprite.originY);
        }

        int dmg = 0;
        if (hit) {
            dmg = this.computeDamage(attacker, target, attackMode);
            // Damage is applied at once; the commands queued below only show it.
            target.hp -= dmg;
        }

        Cursor mover = attacker.sprite;
        this.map.centerOnTile(mover.originX, mover.originY);
        if (canCounter) {
            this.map.map.removeObject(this.selectionMarker, true);
        }

        this.attackSprite.aniFrame = 0;
        this.attackSprite.tick = 0;
        this.attackSprite.facing = attacker.sprite.facing;
        if (this.attackSprite.facing == 0 || this.attackSprite.facing == 2) {
            this.attackSprite.depth = 15;
        } else {
            this.attackSprite.depth = 25;
        }

        this.attackSprite.visible = true;
        boolean critical = false;
        Object[] args = null;
        if (hit) {
            int critChance = this.computeCritical(attacker);
            if (target.nameId <= 5) {
                int tgtMask = 0;

                // Items on the target whose flag byte has bit 1 set add their column-13 value to
                // the attacker's critical chance.
                for (int i = 0; i < 4; i++) if (((tgtMask = equipmentSlots[target.nameId][i]) & 127) != 0) {
                    int grade = tgtMask >> 7 & 3;
                    int item = (tgtMask >>> 9 & 127) - 81;
                    if ((equipBonuses[item][grade][12] & 2) != 0) {
                        critChance += equipBonuses[item][grade][13];
                    }
                }
            }

            int bonus;
            if (attackMode >>> 2 == 23) {
                // In mode group 23 the low two bits scale the critical chance to 125, 150 or 200
                // percent; a value of 3 leaves bonus at 3, which divides the chance by about 33.
                if ((bonus = attackMode & 3) == 0) {
                    bonus = 125;
                } else if (bonus == 1) {
                    bonus = 150;
                } else if (bonus == 2) {
                    bonus = 200;
                }

                critChance = critChance * bonus / 100;
            }

            args = new Object[2];
            args[0] = attacker;
            // The target.hp > 0 check keeps a hit that has already killed from rolling a
            // critical.
            if (randomByte(100) < critChance && target.hp > 0) {
                System.out.println("Critical Hit!");
                critical = true;
                // The normal damage is refunded first and then reapplied at 150-249 percent, again
                // capped at the remaining hp.
                target.hp = (short) (target.hp + dmg);
                dmg = dmg * (150 + randomByte(100)) / 100;
                if (target.hp <= dmg) {
                    dmg = target.hp;
                } else if (dmg <= 0) {
                    dmg = 1;
                }

                target.hp = (short) (target.hp - dmg);
                this.showText(this.strings[174], 8388479, -255, screenHeight * 3 >> 2, 80);
            }
            args[1] = this.attackSprite;
        }

        // Commands are queued in display order: commands 15 and 8, or the miss animation, then 7
        // and 10 showing the damage, then the hit effect, and finally 3 and 14.
        this.eventQueue.addCommand(15, 0, null);
        if (hit) {
            this.eventQueue.addCommand(8, attackMode, args);
        } else {
            mover.setAnimation((byte) 2, (byte) 6, false);
            args = new Object[]{this.attackSprite, booleans[0]};
            this.eventQueue.addCommand(5, mover.originX << 16 | mover.originY, args);
            this.eventQueue.addCommand(3, this.attackSprite.aniOneTimes[0][this.attackSprite.aniOneTimes[0].length - 1], null);
        }

        this.eventQueue.addCommand(7, target.sprite.originX << 16 | target.sprite.originY, null);
        this.eventQueue.addCommand(10, dmg << 16, target);
        if (hit) {
            this.eventQueue.addCommand(28, 65536 | (critical ? 16 : 17), null);
            args = new Object[]{target, this.takeEffect()};
            this.eventQueue.addCommand(9, target.sprite.originX << 16 | target.sprite.originY, args);
        }

        this.eventQueue.addCommand(3, this.effectDelay, null);
        this.eventQueue.addCommand(14, 0, null);
        this.spendShot(attackMode, attacker);
        // A kill counts toward the attacker's tally (units 0-5 only), then the target is retired
        // and the queue flushed; canCounter is cleared so the dead target cannot strike back.
        if (hit && target.hp <= 0) {
            if (attacker.nameId <= 5) {
                this.killCounts[attacker.nameId]++;
            }

            this.retireUnit(target);
            this.flushQueue();
            canCounter = false;
        }

        int diffX = mover.originX - target.sprite.originX;
        if (diffX < 0) {
            diffX = -diffX;
        }

        int diffY = mover.originY - target.sprite.originY;
        if (diffY < 0) {
            diffY = -diffY;
        }

        int dxy = diffX + diffY;
        // the target strikes back when it can and the attacker is within its range
        if (canCounter && ((target.sprite.tileFlags & 268435456) != 0 || target.ammo > 0) && dxy >= target.rangeMin && dxy <= target.rangeMax) {
            Unit[] counterPair = new Unit[]{target, attacker};
            this.map.map.removeObject(this.mapCursor, true);
            // mapCursor is moved onto the attacker's tile so the counterattack starts from there.
            this.cursorX = mover.originX;
            this.cursorY = mover.originY;
            this.map.map.placeObject(this.mapCursor, (short) this.cursorX, (short) this.cursorY);
            this.eventQueue.addCommand(24, -1, counterPair);
        }

        if (hit) {
            int targetX = target.sprite.originX;
            int targetY = target.sprite.originY;
            this.hudTile = targetX + targetY * mapWidth;
            int stats;
            // -1 means no stats, which is used for non-party targets that are dead or at full hp.
            if (target.nameId > 5 && (target.hp == 0 || target.hp == target.hpMax)) {
                stats = -1;
            } else {
                stats = this.computeAttack(target) << 24 | this.computeDexterity(target) << 16 | target.moveMax << 8 | this.computeDefense(target);
            }

            // The stat strip across the top of the screen is redrawn offscreen, 240 by 30 pixels.
            this.hudGraphics.setClip(0, 0, 240, 30);
            this.hudGraphics.drawImage(this.iconB, 48, 0, Graphics.TOP | Graphics.LEFT);
            this.drawFlagIcons(this.hudGraphics, 0, stats);
            this.drawFlagIcons(this.hudGraphics, 1, terrainModifiers(this.map.map.getTileFlagsAt(1048575, this.hudTile)));
        }

        this.eventQueue.addCommand(23, 0, null);
        this.eventQueue.addCommand(29, 54, null);
        soundPlayer.play(14, 1);
    }

   private int computeTerrainAttack(Unit unit, int baseValue) {
      int tileBonus = terrainModifiers(this.map.map.tileFlags[unit.sprite.originX + unit.sprite.originY * mapWidth]) >> 24;
      baseValue = computeAttack(unit);
      return baseValue * (100 + tileBonus) / 100;
   }

   private Unit unitAt(int x, int y) {
      return this.unitAtIndex(x + y * mapWidth);
   }

   final Unit unitAtIndex(int index) {
      for(int i = 0; i < this.map.map.tileCounts[index]; ++i) {
         Unit objectData;
         if((objectData = (Unit) this.unitsByObject.get(this.map.map.mapObjects[i][index])) != null) return objectData;
      }

      return null;
   }

   private void useItem(int index) {
      TileMap tiles = this.map.map;
      System.out.println(new StringBuffer().append("_____useItem(").append(index).append(")").toString());
      // the low 7 bits of an item entry hold its remaining uses, the bits above them its kind and level
      short effectData = this.useItemSlots[this.activeUnit.nameId][index];
      int effectAmount = effectData >>> 7;
      int effectResult = 0;
      int effectType = 0;
      // The kind is effectAmount >> 2 and the level is its low 2 bits; level 0 on the heal item
      // counts as 30 percent, other levels heal that many percent of hpMax.
      switch(effectAmount >>> 2) {
      case 49: {
         int percent;
         if((percent = effectAmount & 3) == 0) {
            percent = 30;
         }

         short previous = this.activeUnit.hp;
         // Heals a share of hpMax, clamped so hp never exceeds hpMax; effectResult is the
         // amount actually gained, e.g. hpMax 80 at hp 70 with 30 percent gains 10, not 24.
         this.activeUnit.hp += this.activeUnit.hpMax * percent / 100;
         if(this.activeUnit.hp > this.activeUnit.hpMax) {
            this.activeUnit.hp = this.activeUnit.hpMax;
         }

         effectResult = this.activeUnit.hp - previous;
         effectType = 147;
         break;
      }
      case 50: {
         byte previous = this.activeUnit.ammo;
         // Refills half of ammoMax, clamped to ammoMax; with ammoMax 9 the add is 4.
         this.activeUnit.ammo += (byte)(this.activeUnit.ammoMax >> 1);
         if(this.activeUnit.ammo > this.activeUnit.ammoMax) {
            this.activeUnit.ammo = this.activeUnit.ammoMax;
         }

         effectResult = this.activeUnit.ammo - previous;
         effectType = 148;
         break;
      }
      case 52: {
         // Takes the first free neighbour in the order left, right, up, down; a neighbour is free
         // when no unit stands on it and it lacks flag 536870912. The direction is kept as one
         // bit, 1, 2, 4 or 8.
         int tileIndex = this.activeUnit.sprite.originX + mapWidth * this.activeUnit.sprite.originY;
         boolean allBlocked = true;
         int direction = 0;
         if(this.activeUnit.sprite.originX > 0 && this.unitAt(this.activeUnit.sprite.originX - 1, this.activeUnit.sprite.originY) == null && !tiles.hasTileFlagsAt(536870912, tileIndex - 1)) {
            allBlocked = false;
            direction = 1;
         } else if(this.activeUnit.sprite.originX < mapWidth - 1 && this.unitAt(this.activeUnit.sprite.originX + 1, this.activeUnit.sprite.originY) == null && !tiles.hasTileFlagsAt(536870912, tileIndex + 1)) {
            allBlocked = false;
            direction = 2;
         } else if(this.activeUnit.sprite.originY > 0 && this.unitAt(this.activeUnit.sprite.originX, this.activeUnit.sprite.originY - 1) == null && !tiles.hasTileFlagsAt(536870912, tileIndex - mapWidth)) {
            allBlocked = false;
            direction = 4;
         } else if(this.activeUnit.sprite.originY < mapHeight - 1 && this.unitAt(this.activeUnit.sprite.originX, this.activeUnit.sprite.originY + 1) == null && !tiles.hasTileFlagsAt(536870912, tileIndex + mapWidth)) {
            allBlocked = false;
            direction = 8;
         }

         String[] names;
         int[] colors;
         int[] flags;
         int row;
         int mode;
         // With every side blocked the list holds only the wrapped text of strings[61] and cannot
         // be picked from; otherwise it lists each enemy unit flagged 268435456 as a selectable
         // row.
         if(allBlocked) {
            String[] lines = Conversation.wrapText(this.strings[61], menuFont, this.wrapWidth);
            // Four extra rows cover the title at index 0, the closing entry and spare slots, so
            // row never runs past the end.
            names = new String[lines.length + 4];
            colors = new int[names.length];
            flags = new int[names.length];

            for(row = 1; row <= lines.length; ++row) {
               names[row] = lines[row - 1];
               colors[row] = 16711422;
               flags[row] = 1;
            }

            mode = 2;
         } else {
            int count = 0;

            for(int i = 0; i < NUM_UNITS; ++i) {
               if((this.playerArmy.units[i].flags & 268435456) > 0) {
                  ++count;
               }
            }

            names = new String[count + 4];
            colors = new int[names.length];
            flags = new int[names.length];
            names[0] = this.strings[60];
            flags[0] = 1;
            colors[0] = 16711422;
            row = 1;

            for(int i = 0; i < NUM_UNITS; ++i) {
               if((this.playerArmy.units[i].flags & 268435456) > 0) {
                  names[row] = this.playerArmy.units[i].name;
                  colors[row] = 16777215;
                  flags[row++] = 1073741825;
               }
            }

            mode = 1;
         }

         names[row] = this.strings[169];
         flags[row] = 1073741825;
         colors[row] = 16777215;
         // Row 0 flags keep the state byte of the main menu in bits 8 to 15 and add the chosen
         // direction in bits 16 and up, so the later menu handler can recover both.
         flags[0] = this.menuMain.flags[0] & '\uff00' | direction << 16;
         this.itemList.setup(menuFont, 6, 1, null, null, names, flags, colors, mode, 8355711, -1, -1, -255, -255, 102);
         this.itemList.baseOffset = -30;
         this.secState = 11;
         return;
      }
      default: {
         String[] names = new String[4];
         int[] colors = new int[4];
         int[] heights = new int[4];
         names[1] = this.strings[62];
         heights[1] = this.returnState << 8 | 1;
         colors[1] = 16777215;
         // Row 0 packs the item data, the current state and the item slot as effectAmount << 16 |
         // secState << 8 | index, to be unpacked once a target is confirmed.
         heights[0] = effectAmount << 16 | this.secState << 8 | index;
         // Saves the two previous states before entering state 10, so the chain can be unwound on
         // return.
         this.prevGeneralState = this.returnState;
         this.returnState = this.secState;
         this.secState = 10;
         // rangeMarkerCount counts the markers placed on the map; a nonzero value here means the last set
         // was never cleared, so placing again would stack them.
         if(this.rangeMarkerCount > 0) {
            throw new IllegalStateException(new StringBuffer().append("numAttackablesUsed>0!! numAttackablesUsed=").append(this.rangeMarkerCount).toString());
         }

         rangeMarkers[0].aniOnePosition = this.rangeFrames;
         rangeMarkers[0].tick = 0;
         rangeMarkers[0].aniFrame = 0;
         // One marker goes on the cursor tile and one more on each orthogonal neighbour whose unit
         // has flag 134217728 set. Extra markers are copied from rangeMarkers[0] on first use and
         // reused after that, so rangeMarkers needs room for five.
         tiles.placeObject(rangeMarkers[0], (short)this.cursorX, (short)this.cursorY);
         this.rangeMarkerCount = 1;
         Unit unit;
         if(this.cursorX > 0 && (unit = this.unitAt(this.cursorX - 1, this.cursorY)) != null && (unit.sprite.tileFlags & 134217728) != 0) {
            if(rangeMarkers[1] == null) {
               rangeMarkers[1] = rangeMarkers[0].copy();
            }

            rangeMarkers[1].aniOnePosition = this.rangeFrames;
            rangeMarkers[1].tick = 0;
            rangeMarkers[1].aniFrame = 0;
            tiles.placeObject(rangeMarkers[1], (short)(this.cursorX - 1), (short)this.cursorY);
            this.rangeMarkerCount = 2;
         }

         if(this.cursorX < mapWidth - 1 && (unit = this.unitAt(this.cursorX + 1, this.cursorY)) != null && (unit.sprite.tileFlags & 134217728) != 0) {
            if(rangeMarkers[this.rangeMarkerCount] == null) {
               rangeMarkers[this.rangeMarkerCount] = rangeMarkers[0].copy();
            }

            rangeMarkers[this.rangeMarkerCount].aniOnePosition = this.rangeFrames;
            rangeMarkers[this.rangeMarkerCount].tick = 0;
            rangeMarkers[this.rangeMarkerCount].aniFrame = 0;
            tiles.placeObject(rangeMarkers[this.rangeMarkerCount++], (short)(this.cursorX + 1), (short)this.cursorY);
         }

         if(this.cursorY > 0 && (unit = this.unitAt(this.cursorX, this.cursorY - 1)) != null && (unit.sprite.tileFlags & 134217728) != 0) {
            if(rangeMarkers[this.rangeMarkerCount] == null) {
               rangeMarkers[this.rangeMarkerCount] = rangeMarkers[0].copy();
            }

            rangeMarkers[this.rangeMarkerCount].aniOnePosition = this.rangeFrames;
            rangeMarkers[this.rangeMarkerCount].tick = 0;
            rangeMarkers[this.rangeMarkerCount].aniFrame = 0;
            tiles.placeObject(rangeMarkers[this.rangeMarkerCount++], (short)this.cursorX, (short)(this.cursorY - 1));
         }

         if(this.cursorY < mapHeight - 1 && (unit = this.unitAt(this.cursorX, this.cursorY + 1)) != null && (unit.sprite.tileFlags & 134217728) != 0) {
            if(rangeMarkers[this.rangeMarkerCount] == null) {
               rangeMarkers[this.rangeMarkerCount] = rangeMarkers[0].copy();
            }

            rangeMarkers[this.rangeMarkerCount].aniOnePosition = this.rangeFrames;
            rangeMarkers[this.rangeMarkerCount].tick = 0;
            rangeMarkers[this.rangeMarkerCount].aniFrame = 0;
            tiles.placeObject(rangeMarkers[this.rangeMarkerCount++], (short)this.cursorX, (short)(this.cursorY + 1));
         }

         this.map.centerOnTile(this.cameraX, this.cameraY);
         this.itemList.setup(menuFont, 0, 0, null, null, names, heights, colors, -1, 0, -1, -1, 0, 60, 102);
         this.canvas.setDelay(33);
         this.keyRepeating = false;
         return;
      }
      }

      // Only the heal and refill cases get here; the other cases return early. The %d in the
      // message becomes the amount actually gained.
      this.showText(replaceSubstring(this.strings[effectType], "%d", Integer.toString(effectResult)), 16777215, -255, screenHeight * 3 >> 2, 120);
      this.playerSprite.aniState = 0;
      this.playerSprite.tick = 0;
      this.map.map.placeObject(this.playerSprite, (short)this.cursorX, (short)this.cursorY);
      // Sound 1 plays in state 10 and sound 18 otherwise.
      soundPlayer.play(this.secState == 10?1:18, 1);
      // Takes one use off the item only after its effect has been applied and shown.
      this.useAbility(this.activeUnit, index);
      // The state to return to is read from bits 8 to 15 of the main menu's row 0 flags: 0 goes
      // back to the idle state, 4 to selection, 12 to the finish menu.
      this.returnState = (this.menuMain.flags[0] & '\uff00') >> 8;
      if(this.returnState == 0) {
         this.secState = 0;
         this.canvas.setDelay(33);
         this.keyRepeating = false;
      } else if(this.returnState == 4) {
         this.enterSelectState(false);
      } else if(this.returnState == 12) {
         this.showUnitFinishMenu();
      }

      this.map.centerOnTile(this.activeUnit.sprite.originX, this.activeUnit.sprite.originY);
   }

   private void useAbility(Unit unit, int index) {
      // marks the unit as having used an item
      unit.flags |= 134217728;
      int abilityData;
      short abilityId = this.useItemSlots[unit.nameId][index];
      // The low 7 bits count uses left. The last use removes the entry and shifts later entries
      // down one slot; otherwise the count drops by one and the upper bits stay.
      if((abilityData = abilityId & 127) == 1) {
         for(int i = index; i < this.useItemCounts[unit.nameId] - 1; ++i) {
            this.useItemSlots[unit.nameId][i] = this.useItemSlots[unit.nameId][i + 1];
         }

         this.useItemCounts[unit.nameId]--;
      } else {
         this.useItemSlots[unit.nameId][index] = (short)(abilityId & '\uff80' | abilityData - 1);
      }

   }

   private void showUnitFinishMenu() {
      System.out.println("toUnitFinishMoveState");
      this.secState = 12;
      this.canvas.setDelay(100);
      String[] names = new String[9];
      int[] colors = new int[9];
      int[] flags = new int[9];
      boolean attackAllowed = this.hasTargetInRange(this.activeSide);
      // With no ammo and no attack items the attack row shows strings[59] in a warning colour
      // instead of strings[48].
      if(this.activeUnit.ammo == 0 && this.attackItemCounts[this.activeUnit.nameId] == 0) {
         names[1] = this.strings[59];
         colors[1] = 16744319;
      } else {
         names[1] = this.strings[48];
         colors[1] = attackAllowed?16711422:8355711;
      }

      flags[1] = 0 | (attackAllowed?1073741824:0);
      // A nonzero specialItems entry holds the special item code: bits 9 and up give the name pair
      // via 93 + (kind - 1) * 2, and bits 7 to 8 pick the roman suffix. For example code 0x0480 is
      // kind 2 and suffix 1, so it reads strings[95] + " II".
      names[2] = this.specialItems[this.activeUnit.nameId] > 0
            ? new StringBuffer().append(this.strings[93 + ((this.specialItems[this.activeUnit.nameId] >> 9) - 1 << 1)]).append(ROMAN_SUFFIXES[this.specialItems[this.activeUnit.nameId] >> 7 & 3]).toString()
            : this.strings[49];
      // When the item exists, its remaining uses from the low 7 bits are shown through bits 16 and
      // up of the row flags.
      flags[2] = 0 | (this.specialItems[this.activeUnit.nameId] > 0?1207959552 | (this.specialItems[this.activeUnit.nameId] & 127) << 16:0);
      colors[2] = this.specialItems[this.activeUnit.nameId] > 0?16711422:8355711;
      if(attackAllowed) {
         this.menuMain.selected = 1;
      } else if(this.specialItems[this.activeUnit.nameId] > 0) {
         this.menuMain.selected = 2;
      } else {
         this.menuMain.selected = 3;
      }

      // An item can be used only while the unit holds one and has not set flag 134217728 this
      // turn; useAbility sets that flag.
      boolean canUseItem = this.useItemCounts[this.activeUnit.nameId] > 0 && (this.activeUnit.flags & 134217728) == 0;
      names[3] = this.strings[50];
      flags[3] = 0 | (canUseItem?1073741824:0);
      colors[3] = canUseItem?16711422:8355711;
      names[4] = this.strings[52];
      flags[4] = 1073741824;
      colors[4] = 16711422;
      int adjacentEffect = this.findAdjacentEffect();
      // Mask 75497472 joins two tile flags; the label depends on whether exactly 67108864 was
      // found.
      names[5] = this.strings[adjacentEffect == 67108864?53:54];
      flags[5] = 0 | (adjacentEffect > 0?1073741824:0);
      colors[5] = adjacentEffect > 0?16777135:8355711;
      names[6] = this.strings[169];
      flags[6] = 1073741824;
      colors[6] = 16711422;
      // The first selected row is the first one enabled, in the order attack, special item, item;
      // it falls to row 4 when none of those is allowed.
      int selection = 1;
      if(!attackAllowed) {
         ++selection;
         if(this.specialItems[this.activeUnit.nameId] == 0) {
            ++selection;
            if(this.useItemCounts[this.activeUnit.nameId] == 0 || (this.activeUnit.flags & 134217728) != 0) {
               ++selection;
            }
         }
      }

      this.menuMain.setup(menuFont, 6, 1, null, null, names, flags, colors, selection, 16744319, -1, this.menuY, 0, 60, 0);
      this.menuMain.baseOffset = -30;
   }

   /**
    * Returns the flags under mask 75497472 of the first neighbour tile, checked left, right, up,
    * down, that has any of them, or 0 if none does.
    */
   private int findAdjacentEffect() {
      TileMap tiles = this.map.map;
      short tileX = this.activeUnit.sprite.originX;
      short tileY = this.activeUnit.sprite.originY;
      int effect;
      if(tileX > 0 && (effect = tiles.getTileFlags(75497472, tileX - 1, tileY)) > 0) {
         return effect;
      } else if(tileX < mapWidth - 1 && (effect = tiles.getTileFlags(75497472, tileX + 1, tileY)) > 0) {
         return effect;
      } else if(tileY > 0 && (effect = tiles.getTileFlags(75497472, tileX, tileY - 1)) > 0) {
         return effect;
      } else if(tileY < mapHeight - 1 && (effect = tiles.getTileFlags(75497472, tileX, tileY + 1)) > 0) {
         return effect;
      } else {
         return 0;
      }
   }

   private void showUnitCheck() {
      System.out.println("toCheckUnitState");
      this.returnState = this.secState;
      this.secState = 19;
      this.step = 0;
      if(this.activeUnit == null) {
         // With no unit active, selectAdjacentUnit picks one before the dialog is built.
         this.activeUnit = this.selectAdjacentUnit(Canvas.KEY_NUM6, false);
      }

      this.canvas.setDelay(100);
      this.buildUnitInfoDialog(this.activeUnit, 0, false, -1);
   }

   /**
    * infoState picks the page: 0 shows status, 1 shows stats, 2, 3 and 4 show the slot lists, and
    * any other value shows the page index. anchored pins the menu to the bottom right and adds
    * page-navigation rows; a state of 0 or more overrides the starting row.
    */
   private void buildUnitInfoDialog(Unit unit, int infoState, boolean anchored, int state) {
      System.out.println(new StringBuffer().append("buildUnitInfoDialog(unit.nameId=").append(unit.nameId).append("unit.name=").append(unit.name).append(", infoState=").append(infoState).append(")").toString());
      this.menuOpen = false;
      short unitNameId = unit.nameId;
      short[] slotTypes = null;
      String[] names;
      int[] colors;
      int[] flags;
      int rowIndex;
      switch(infoState) {
      case 0: {
         int count;
         names = new String[count = anchored?11:10];
         colors = new int[count];
         flags = new int[count];
         names[0] = new StringBuffer().append(unit.name).append(" - ").append(1).toString();
         flags[0] = 1;
         colors[0] = 16711422;
         names[1] = this.strings[69 + unitNameId];
         flags[1] = 1;
         colors[1] = 16711422;
         names[2] = this.strings[75 + unitNameId];
         flags[2] = 1;
         colors[2] = 16777215;
         GameMidlet.textBuffer.setLength(0);
         GameMidlet.textBuffer.append(this.strings[82]);
         GameMidlet.textBuffer.append(unit.hp);
         GameMidlet.textBuffer.append('/');
         GameMidlet.textBuffer.append(unit.hpMax);
         names[3] = GameMidlet.textBuffer.toString();
         flags[3] = 1;
         colors[3] = 16744319;
         GameMidlet.textBuffer.setLength(0);
         GameMidlet.textBuffer.append(this.strings[83]);
         GameMidlet.textBuffer.append(unit.ammo);
         GameMidlet.textBuffer.append('/');
         GameMidlet.textBuffer.append(unit.ammoMax);
         names[4] = GameMidlet.textBuffer.toString();
         flags[4] = 1;
         colors[4] = 8388479;
         GameMidlet.textBuffer.setLength(0);
         GameMidlet.textBuffer.append(this.strings[84]);
         GameMidlet.textBuffer.append(unit.rangeMin);
         GameMidlet.textBuffer.append(" - ");
         GameMidlet.textBuffer.append(unit.rangeMax);
         names[5] = GameMidlet.textBuffer.toString();
         flags[5] = 1;
         colors[5] = 16752479;
         names[6] = this.strings[65];
         flags[6] = 134217728 | this.killCounts[unitNameId] << 16;
         colors[6] = 16777215;
         if(anchored) {
            names[7] = this.strings[67];
            flags[7] = 1;
            colors[7] = 8355711;
            names[8] = this.strings[68];
            flags[8] = 1073741825;
            colors[8] = 16777215;
            rowIndex = 8;
         } else {
            names[7] = this.strings[168];
            flags[7] = 1073741825;
            colors[7] = 16777215;
            rowIndex = 7;
         }
         break;
      }
      case 1: {
         int count;
         names = new String[count = anchored?11:10];
         colors = new int[count];
         flags = new int[count];
         names[0] = new StringBuffer().append(unit.name).append(" - ").append(2).toString();
         flags[0] = 1;
         colors[0] = 16711422;
         names[1] = this.strings[81];
         flags[1] = 134217728 | unit.moveMax << 16;
         colors[1] = 16777215;
         int unitDefense = this.computeDefense(unit);
         names[2] = this.strings[85];
         flags[2] = 134217728 | unitDefense << 16;
         // Each stat row is coloured by comparing the current value with its base value through
         // statColor.
         colors[2] = this.statColor(unit, unitDefense, unit.defense, 3);
         int dexteritySum = this.computeDexterity(unit);
         names[3] = this.strings[86];
         flags[3] = 134217728 | dexteritySum << 16;
         colors[3] = this.statColor(unit, dexteritySum, unit.dexterity, 5);
         int attack = this.computeAttack(unit);
         names[4] = this.strings[87];
         flags[4] = 134217728 | attack << 16;
         colors[4] = this.statColor(unit, attack, unit.attack, 2);
         int specialAttack = this.computeCritical(unit);
         names[5] = this.strings[88];
         flags[5] = 134217728 | specialAttack << 16;
         colors[5] = this.statColor(unit, specialAttack, unit.critical, 6);
         int specialDefense = this.computeAccuracy(unit);
         names[6] = this.strings[89];
         flags[6] = 134217728 | specialDefense << 16;
         colors[6] = this.statColor(unit, specialDefense, unit.accuracy, 4);
         if(anchored) {
            names[7] = this.strings[67];
            flags[7] = 1073741825;
            colors[7] = 16777215;
            names[8] = this.strings[68];
            flags[8] = 1073741825;
            colors[8] = 16777215;
            rowIndex = 8;
         } else {
            names[7] = this.strings[168];
            flags[7] = 1073741825;
            colors[7] = 16777215;
            rowIndex = 7;
         }
         break;
      }
      case 2: {
         names = new String[5];
         slotTypes = new short[5];
         colors = new int[5];
         flags = new int[5];
         names[0] = new StringBuffer().append(this.strings[309 + 1]).append(" - ").append(3).append('A').toString();
         slotTypes[0] = 513;
         colors[0] = 16777215;
         flags[0] = 1;
         short itemCode = this.specialItems[unitNameId];
         // Code 0 stands for an empty slot; it shows strings[90], has no icon and cannot be
         // selected.
         int isEmptySlot = itemCode == 0?1:0;
         names[1] = this.strings[isEmptySlot != 0?90:93 + ((itemCode >> 9) - 1 << 1)];
         if(isEmptySlot != 0) {
            slotTypes[1] = -1;
         } else {
            names[1] = new StringBuffer().append(names[1]).append(ROMAN_SUFFIXES[itemCode >> 7 & 3]).toString();
            this.setSlotCategory(1, slotTypes, inventorySlot(itemCode));
         }

         colors[1] = 16711422;
         // Row flags pack the disabled bit, the remaining uses in bits 16 and up, the kind bits
         // shifted down by one and, when anchored, the selectable bit 30.
         flags[1] = (isEmptySlot != 0?1:0) | (isEmptySlot != 0?0:134217728 | (itemCode & 127) << 16) | (itemCode & '\ufe00') >>> 1 | (anchored?1073741824:0);
         names[2] = this.strings[168];
         slotTypes[2] = -1;
         colors[2] = 16711422;
         flags[2] = 1073741825;
         rowIndex = anchored?1:2;
         break;
      }
      case 3: {
         int count;
         // Rows are the title, one row per slot up to itemSlotCounts for this unit, and the closing
         // entry. Slots are filled with attack items first, then ability items, then empty rows.
         names = new String[count = itemSlotCounts[this.activeUnit.nameId] + 4];
         slotTypes = new short[count];
         colors = new int[count];
         flags = new int[count];
         names[0] = new StringBuffer().append(this.strings[309 + 2]).append(" - ").append(3).append('B').toString();
         slotTypes[0] = 258;
         flags[0] = 1;
         colors[0] = 16711422;
         int rowCount = 1;
         int attackSlot = 0;

         while(attackSlot < this.attackItemCounts[unitNameId]) {
            short effectData = this.attackItemSlots[unitNameId][attackSlot];
            // Attack item kinds start at 21, so kind 21 maps to strings[105] and each further kind
            // moves two entries on.
            names[rowCount] = new StringBuffer().append(this.strings[105 + ((effectData >>> 9) - 21 << 1)]).append(ROMAN_SUFFIXES[effectData >>> 7 & 3]).toString();
            this.setSlotCategory(rowCount, slotTypes, inventorySlot(effectData));
            colors[rowCount] = 16711422;
            flags[rowCount] = 134217728 | (effectData & 127) << 16 | (effectData & '\ufe00') >> 1 | (anchored?1073741824:0);
            ++attackSlot;
            ++rowCount;
         }

         int abilitySlot = 0;

         while(abilitySlot < this.useItemCounts[unitNameId]) {
            short abilityId = this.useItemSlots[unitNameId][abilitySlot];
            // Ability item kinds start at 48 and map the same way from strings[114].
            names[rowCount] = new StringBuffer().append(this.strings[114 + ((abilityId >>> 9) - 48 << 1)]).append(ROMAN_SUFFIXES[abilityId >>> 7 & 3]).toString();
            this.setSlotCategory(rowCount, slotTypes, inventorySlot(abilityId));
            colors[rowCount] = 16711422;
            flags[rowCount] = 134217728 | (abilityId & 127) << 16 | (abilityId & '\ufe00') >> 1 | (anchored?1073741824:0);
            ++abilitySlot;
            ++rowCount;
         }

         int emptyRow;
         // Empty rows fill the remaining slots up to itemSlotCounts; the closing row lands right after
         // them.
         for(emptyRow = this.attackItemCounts[unitNameId] + this.useItemCounts[unitNameId] + 1; emptyRow <= itemSlotCounts[unitNameId]; ++emptyRow) {
            names[emptyRow] = this.strings[90];
            slotTypes[emptyRow] = -1;
            colors[emptyRow] = 16711422;
            flags[emptyRow] = 1 | (anchored?1073741824:0);
         }

         names[emptyRow] = this.strings[168];
         slotTypes[emptyRow] = -1;
         colors[emptyRow] = 16777215;
         flags[emptyRow] = 1073741825;
         this.popupState = 0;
         rowIndex = anchored?1:names.length - 3;
         break;
      }
      case 4: {
         rowIndex = 5;
         slotTypes = new short[(names = new String[8]).length];
         colors = new int[names.length];
         flags = new int[names.length];
         names[0] = new StringBuffer().append(this.strings[309 + 3]).append(" - ").append(3).append('C').toString();
         slotTypes[0] = 0;
         colors[0] = 16711422;
         flags[0] = 1;

         int rowCount;
         for(rowCount = 1; rowCount < 5; ++rowCount) {
            // The mask keeps the value as an unsigned 16-bit code. Equipment kinds start at 81 and
            // map from strings[125].
            int equipment = this.equipmentSlots[unitNameId][rowCount - 1] & '\uffff';
            String equipmentName;
            // The check compares references, so the suffix is added only when the name is not
            // strings[90] itself.
            if((equipmentName = this.strings[equipment == 0?90:125 + ((equipment >>> 9) - 81 << 1)]) != this.strings[90]) {
               equipmentName = new StringBuffer().append(equipmentName).append(ROMAN_SUFFIXES[equipment >> 7 & 3]).toString();
            }

            names[rowCount] = equipmentName;
            if(equipment == 0) {
               slotTypes[rowCount] = -1;
            } else {
               this.setSlotCategory(rowCount, slotTypes, inventorySlot(equipment));
            }

            colors[rowCount] = 16711422;
            flags[rowCount] = (equipment == 0?1:0) | (anchored?1073741824:0) | (equipment & '\ufe00') >> 1 | 65536;
         }

         this.popupState = 0;
         names[rowCount] = this.strings[168];
         slotTypes[rowCount] = -1;
         colors[rowCount] = 16777215;
         flags[rowCount] = 1073741825;
         if(anchored) {
            rowIndex = 1;
         }
         break;
      }
      default:
         names = new String[8];
         colors = new int[8];
         flags = new int[8];
         names[0] = new StringBuffer().append(this.strings[309]).append(" - ").append(3).toString();
         flags[0] = 1;
         colors[0] = 16777215;
         names[1] = this.strings[310];
         flags[1] = 1073741825;
         colors[1] = 16711422;
         names[2] = this.strings[311];
         flags[2] = 1073741825;
         colors[2] = 16711422;
         names[3] = this.strings[312];
         flags[3] = 1073741825;
         colors[3] = 16711422;
         names[4] = this.strings[67];
         flags[4] = 1073741825;
         colors[4] = 16711422;
         names[5] = this.strings[68];
         flags[5] = 1;
         colors[5] = 8355711;
         rowIndex = 1;
         break;
      }

      int marginX;
      int marginY;
      int menuX;
      int menuY;
      if(anchored) {
         marginX = 48;
         marginY = 18;
         menuX = screenWidth - 48;
         menuY = screenHeight - 18;
      } else {
         marginY = -255;
         marginX = -255;
         menuY = -1;
         menuX = -1;
      }

      if(state > -1) {
         rowIndex = state;
      }

      // On memory profile 2 the slot icons are dropped and the list is drawn as text only.
      if(GameMidlet.memProfile == 2) {
         slotTypes = null;
      }

      this.itemList.setup(menuFont, 6, 1, slotTypes == null?null:this.itemIcons, slotTypes, names, flags, colors, rowIndex, 8355711, menuX, menuY, marginX, marginY, 102);
   }

	/**
	 * Routes one key event by screen state. eventType 0 is handled as a press and 2 as a release.
	 * Within secState 0, the keys 42 and 35 mark range, 48 picks a unit and 49/51/55/57 scroll;
	 * -49587, -49588 and 8 act as select and back. Any mode that ends in a break falls through to
	 * canvas.setLifecycle(2) at the bottom.
	 */
	public final void handleKeyEvent(int eventType, int key, int keyCode) {
		// Kept in a local so the battle handlers read the current map once; tileMap stays null
		// when no map is loaded.
		IsoEngine map = this.map;
		TileMap tileMap = null;
		if (map != null) {
			tileMap = map.map;
		}
		switch (currentState) {
		case 2:
			// The && binds tighter than ||, so key 8 only counts on release, while -49587, -49588
			// and keyCode 53 close the screen on any event type.
			if (eventType == 2 && key == Canvas.FIRE || key == -49587 || key == -49588 || keyCode == Canvas.KEY_NUM5) {
				nextState = 3;
				// With a nonzero memProfile the banner image is dropped here to free memory.
				if (GameMidlet.memProfile > 0) {
					banner = null;
				}
				resourcesLoaded = false;
				return;
			}
			return;
		case 3:
			// A popupState of -1 means the popup owns input. Any key other than up/down
			// (keyCode 50/56, key 1/6) dismisses it by setting -2.
			if (popupState == -1) {
				popupMenu.handleKey(eventType, key, keyCode);
				if (keyCode != Canvas.KEY_NUM2 && keyCode != Canvas.KEY_NUM8 && key != Canvas.UP && key != Canvas.DOWN) {
					popupState = -2;
					return;
				}
				return;
			}
			if (eventType == 2) {
				// Only a finished conversation advances to state 5; otherwise the key is passed on
				// to page the text.
				if (conversation.isFinished()) {
					conversation.reset(true);
					canvas.setKeysEnabled(false);
					nextState = 5;
					resourcesLoaded = false;
					ready = false;
					step = 0;
					secState = 1;
					confirmMode = false;
					return;
				}
				conversation.onKey(key, keyCode);
				return;
			}
			return;
		case 6:
			if (eventType == 0) {
				// Presses are ignored while a command queue is busy, the map or cursor is still
				// scrolling, or the enemy has won (activeSide 2). The exception is -49587, which
				// always passes through. In mission 1, queued commands also block input unless a
				// tutorial tip bit in the low 19 bits is still set and the tutorial lock is off.
				if (key != -49587 && (activeSide == 2 && secState != 17 || eventQueue.cmdHead > 0 && (mission != 1 || (tipFlags & 0x7ffff) == 0 || tutorialLock)
						|| eventQueue.isWaiting || playerArmy.isWaiting || enemyArmy.isWaiting || map.scrollSteps > 0 || mapCursor.busyCount > 0)) {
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
						eventQueue.cmdHead = 0;
						eventQueue.isWaiting = false;
						map.scrollSteps = 0;
						map.centerOnTile(activeUnit.sprite.originX, activeUnit.sprite.originY);
						inCombat = false;
					}
					return;
				}
				// keyCode 53 is folded into key 8 so both paths share the select handling below.
				if (keyCode == Canvas.KEY_NUM5) {
					key = Canvas.FIRE;
				}
				if (popupState == -1) {
					popupMenu.handleKey(eventType, key, keyCode);
					if (keyCode != Canvas.KEY_NUM2 && keyCode != Canvas.KEY_NUM8 && key != Canvas.UP && key != Canvas.DOWN) {
						popupState = -2;
					}
					return;
				}
				// The first press after initialization only dismisses the intro and resets the
				// frame delay to 33 ms.
				if (initialized && secState != 1) {
					initialized = false;
					secState = 0;
					canvas.setDelay(33);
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
					if (keyCode != Canvas.KEY_STAR && keyCode != Canvas.KEY_POUND && key != -49588) {
						break;
					}
					clearMarks();
					clearHighlights();
					if (key == -49588) {
						return;
					}
					Unit unit;
					// Pressing again on the same unit clears the overlay instead of redrawing it.
					if ((unit = unitAt(this.cursorX, this.cursorY)) != null && hoverUnit != unit) {
						if (unit != null) {
							hoverUnit = unit;
							// Bits 0x18000000 of the sprite flags carry the side and are reused to
							// colour the marks.
							int markFlags = unit.sprite.tileFlags & 0x18000000;
							String message;
							if (keyCode == Canvas.KEY_STAR) {
								// A unit with moveMax 0 cannot move, so only its attack reach
								// around its own tile is shown.
								if (unit.moveMax == 0) {
									markReachable(unit, unit.sprite.originX, unit.sprite.originY, true, markFlags);
									return;
								}
								int tileCount = Commander.tileFlags.length;
								eventQueue.markReachable(unit, 0, 1);
								// markReachable leaves bit 0x4000 set in Commander.tileFlags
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
							soundPlayer.play(3, 1);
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
					if (popupState == -1) {
						popupMenu.handleKey(eventType, key, keyCode);
						if (keyCode != Canvas.KEY_NUM2 && keyCode != Canvas.KEY_NUM8 && key != Canvas.UP && key != Canvas.DOWN) {
							popupState = -2;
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
					// Moving the highlight re-enables the help cursor (popupState 0) for the new
					// entry.
					byte prevSelected = menuMain.selected;
					int choice = menuMain.handleKey(eventType, key, keyCode);
					if (prevSelected != menuMain.selected) {
						popupState = 0;
					}
					int closing = 0;
					// -2 means the menu was cancelled.
					if (choice == -2) {
						closing = 1;
						soundPlayer.play(2, 1);
					}
					if (secState == 3) {
						if (key == Canvas.FIRE || key == -49587) {
							soundPlayer.play(1, 1);
						}
						switch (choice) {
						case 1:
							secState = 0;
							showUnitCheck();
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
									.append(strings[(mission - 1 << 1) + 263]).toString(), menuFont, wrapWidth);
							for (int line = 0; line < titleLines.length; line++) {
								lines[lineCount] = titleLines[line];
								lineColors[lineCount++] = 16711422;
							}
							String[] descriptionLines = Conversation.wrapText(strings[(mission - 1 << 1) + 264], menuFont, wrapWidth);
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
							if (((objectives = map.map.missionFlags) & 0x40000000) == 1073741824) {
								String[] wrapped = Conversation.wrapText(strings[253], menuFont, wrapWidth);
								for (int line = 0; line < wrapped.length; line++) {
									lines[lineCount] = wrapped[line];
									lineColors[lineCount++] = 16711422;
								}
							}
							if ((objectives & 0x20000000) == 536870912) {
								String[] wrapped = Conversation.wrapText(strings[254], menuFont, wrapWidth);
								for (int line = 0; line < wrapped.length; line++) {
									lines[lineCount] = wrapped[line];
									lineColors[lineCount++] = 16711422;
								}
							}
							if ((objectives & 0x10000000) == 268435456) {
								// This objective's low byte is a template key in unitTemplates,
								// which must hold an entry for it; otherwise .name fails on null.
								String[] wrapped = Conversation.wrapText(replaceSubstring(strings[255], "%s",
										((Unit) unitTemplates.get(new Short((short) (objectives & 0xff)))).name), menuFont, wrapWidth);
								for (int line = 0; line < wrapped.length; line++) {
									lines[lineCount] = wrapped[line];
									lineColors[lineCount++] = 16711422;
								}
							}
							if ((objectives & 0x8000000) == 134217728) {
								String[] wrapped = Conversation.wrapText(replaceSubstring(strings[256], "%s",
										((Unit) unitTemplates.get(new Short((short) (objectives & 0xff)))).name), menuFont, wrapWidth);
								for (int line = 0; line < wrapped.length; line++) {
									lines[lineCount] = wrapped[line];
									lineColors[lineCount++] = 16711422;
								}
							}
							if ((objectives & 0x4000000) == 67108864) {
								String[] wrapped = Conversation.wrapText(replaceSubstring(strings[257], "%d", Integer.toString(objectives & 0xff)), menuFont,
										wrapWidth);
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
								for (int idx = 0; idx < enemyArmy.unitCount; idx++) {
									if (enemyArmy.units[idx].sprite.instanceId == unitId) {
										unitName = enemyArmy.units[idx].name;
										break;
									}
								}
								String[] wrapped = Conversation.wrapText(replaceSubstring(strings[258], "%s", unitName), menuFont, wrapWidth);
								for (int line = 0; line < wrapped.length; line++) {
									lines[lineCount] = wrapped[line];
									lineColors[lineCount++] = 16711422;
								}
							}
							lines[lineCount] = strings[259];
							lineColors[lineCount++] = 8388479;
							String[] failLines = Conversation.wrapText(strings[260], menuFont, wrapWidth);
							for (int line = 0; line < failLines.length; line++) {
								lines[lineCount] = failLines[line];
								lineColors[lineCount++] = 16711422;
							}
							if ((objectives & 0x1000000) == 16777216) {
								String withCount = replaceSubstring(strings[262], "%d", Integer.toString(objectives & 0xff));
								String unitName = null;
								int unitId = (objectives & 0xff00) >> 8;
								for (int idx = 0; idx < enemyArmy.unitCount; idx++) {
									if (enemyArmy.units[idx].sprite.instanceId == unitId) {
										unitName = enemyArmy.units[idx].name;
										break;
									}
								}
								String[] wrapped = Conversation.wrapText(replaceSubstring(withCount, "%s", unitName), menuFont, wrapWidth);
								for (int line = 0; line < wrapped.length; line++) {
									lines[lineCount] = wrapped[line];
									lineColors[lineCount++] = 16711422;
								}
							}
							// Here the low byte indexes playerArmy.units directly, so it has to be
							// below the size of that array.
							if ((objectives & 0x800000) == 8388608) {
								String[] wrapped = Conversation.wrapText(replaceSubstring(strings[261], "%s", playerArmy.units[objectives & 0xff].name), menuFont,
										wrapWidth);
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
							entries[row] = strings[165] + turnNumber;
							entryColors[row] = 16731983;
							entryFlags[row++] = 1;
							entries[row] = strings[170] + enemyArmy.unitCount;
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
							int[] entryColors = new int[(entries = new String[(wrapped = Conversation.wrapText(strings[44], largeFont, wrapWidth)).length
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
							enterMoveState(activeUnit.sprite.originX, activeUnit.sprite.originY, -1, -1, 134217728);
							break;
						case 1:
							enterAttackState();
							break;
						case 2:
							startAiming();
							break;
						case 3:
							enterUseItemState();
							break;
						case 4:
							enterResupplyState();
							break;
						case 5:
							activeUnit = null;
							keyRepeating = false;
							tileMap.removeObject(selectionMarker, true);
							secState = 0;
							canvas.setDelay(33);
							break;
						default:
							break;
						}
						soundPlayer.play(1, 1);
					} else if (secState == 12) {
						// The acting unit's tile is saved as the camera anchor before any option
						// runs.
						this.cameraX = activeUnit.sprite.originX;
						this.cameraY = activeUnit.sprite.originY;
						switch (choice - 1) {
						case 0:
							enterAttackState();
							break;
						case 1:
							startAiming();
							break;
						case 2:
							enterUseItemState();
							break;
						case 3: {
							// Taking the unit out of the update list before marking it acted keeps
							// its idle animation from playing on.
							tileMap.removeUpdateObject(activeUnit.sprite);
							activeUnit.acted = true;
							endPlayerTurn(false);
							activeUnit = null;
							checkWinLoss();
							keyRepeating = false;
							secState = 0;
							tileMap.removeObject(selectionMarker, true);
							canvas.setDelay(33);
							// After a unit waits, the cursor hops on to the next unit (keyCode 54
							// means forward).
							selectAdjacentUnit(Canvas.KEY_NUM6, false);
							break;
						}
						case 4:
							enterResupplyState();
							break;
						case 5:
							closing = 1;
							break;
						default:
							break;
						}
						soundPlayer.play(1, 1);
					} else if (secState == 15) {
						secState = 0;
						if (running) {
							playerArmy.aiPhase = 1;
							Commander.aiCurrentUnit = playerArmy.units[0];
							eventQueue.addCommand(20, 42731265, strings[297]);
							eventQueue.addCommand(3, 30, null);
							map.map.placeObject(selectionMarker, (short) this.cursorX, (short) this.cursorY);
						}
					} else if (secState == 9) {
						// The last three rows of every list are the trailing entries, so length -
						// 3 is the back row; rows from 1 are items.
						if (choice == menuMain.items.length - 3) {
							closing = 1;
						} else if (choice > 0) {
							useItem(choice - 1);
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
						soundPlayer.play(1, 1);
					}
					if (closing != 0) {
						soundPlayer.play(2, 1);
						// States 3 and 4 simply close to free cursor mode below; the others each
						// return to their own state.
						if (secState != 4 && secState != 3) {
							if (secState == 12) {
								// Cancelling after a move walks the unit back. pathResult minus
								// its last entry is replayed in reverse, and the start tile is
								// appended as the final step.
								if (this.cursorX != startX || this.cursorY != startY) {
									// walk the unit back along its path to the start tile
									tileMap.removeObject(selectionMarker, true);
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
										playerArmy.addCommand(2, steps[idx], activeUnit);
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
										eventQueue.addCommand(2, stepX << 24 | stepY << 16 | delay, mapCursor);
										fromX = stepX;
										fromY = stepY;
									}
									tileMap.placeObject(selectionMarker, (short) stepX, (short) stepY);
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
									showUnitFinishMenu();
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
								keyRepeating = false;
								canvas.setDelay(33);
								return;
							}
							if (secState == 19) {
								secState = returnState;
								if (secState == 0) {
									keyRepeating = false;
									canvas.setDelay(33);
									return;
								}
							}
							return;
						}
						if (secState == 4) {
							activeUnit = null;
							tileMap.removeObject(selectionMarker, true);
						}
						keyRepeating = false;
						secState = 0;
						canvas.setDelay(33);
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
					if (!eventQueue.isWaiting) {
						if (eventType == 2) {
							return;
						}
						// Direction keys are mapped onto the numeric-pad key codes 50/52/54/56 and
						// select onto 53.
						switch (key) {
						case -49587:
						case Canvas.FIRE:
							keyCode = Canvas.KEY_NUM5;
							break;
						case Canvas.UP:
							keyCode = Canvas.KEY_NUM2;
							break;
						case Canvas.LEFT:
							keyCode = Canvas.KEY_NUM4;
							break;
						case Canvas.RIGHT:
							keyCode = Canvas.KEY_NUM6;
							break;
						case Canvas.DOWN:
							keyCode = Canvas.KEY_NUM8;
							break;
						default:
							break;
						}
						if (keyCode != Canvas.KEY_NUM4 && keyCode != Canvas.KEY_NUM6 && keyCode != Canvas.KEY_NUM2 && keyCode != Canvas.KEY_NUM8) {
							if (keyCode == Canvas.KEY_NUM5) {
								Unit target = unitAt(mapCursor.originX, mapCursor.originY);
								// The upper 16 bits of the first row hold the item code: its type
								// is in code >> 2 and its grade in the low 2 bits.
								int itemCode = itemList.flags[0] >>> 16;
								int amount = 0;
								int messageId = -1;
								switch (itemCode >> 2) {
								case 48: {
									// Type 48 heals 50 or 80 percent of hpMax. Grades 2 and 3 add
									// nothing.
									short oldHp = target.hp;
									int grade;
									if ((grade = itemCode & 3) == 0) {
										target.hp += target.hpMax * 50 / 100;
									} else if (grade == 1) {
										target.hp += target.hpMax * 80 / 100;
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
									amount = target.ammoMax - target.ammo;
									target.ammo = target.ammoMax;
									messageId = 148;
									break;
								default:
									break;
								}
								if (messageId >= 0) {
									showText(replaceSubstring(strings[messageId], "%d", Integer.toString(amount)), 16777215, -255, screenHeight * 3 >> 2, 120);
									this.playerSprite.aniState = 0;
									this.playerSprite.tick = 0;
									map.map.placeObject(this.playerSprite, (short) this.cursorX, (short) this.cursorY);
								} else {
									cursorMoved = false;
								}
								// The target markers placed for this choice are taken off the map
								// before the item is used.
								for (int idx = 0; idx < rangeMarkerCount; idx++) {
									tileMap.removeObject(rangeMarkers[idx], true);
								}
								rangeMarkerCount = 0;
								map.centerOnTile(activeUnit.sprite.originX, activeUnit.sprite.originY);
								tileMap.removeObject(mapCursor, true);
								this.cursorX = activeUnit.sprite.originX;
								this.cursorY = activeUnit.sprite.originY;
								tileMap.placeObject(mapCursor, (short) this.cursorX, (short) this.cursorY);
								useAbility(activeUnit, itemList.flags[0] & 0xff);
								returnState = (itemList.flags[1] & 0xff00) >> 8;
								if (returnState == 12) {
									showUnitFinishMenu();
								} else {
									enterSelectState(true);
								}
								soundPlayer.play(18, 1);
								return;
							}
							if (key == -49588) {
								secState = (itemList.flags[0] & 0xff00) >> 8;
								for (int idx = 0; idx < rangeMarkerCount; idx++) {
									tileMap.removeObject(rangeMarkers[idx], true);
								}
								rangeMarkerCount = 0;
								return;
							}
							return;
						}
						int targetX = mapCursor.originX;
						int targetY = mapCursor.originY;
						int moved = 0;
						// The cursor may only step to a tile next to the unit: it moves away from
						// the unit's row or column only when it currently sits on or behind the
						// unit.
						if (mapCursor.originY == activeUnit.sprite.originY) {
							if (keyCode == Canvas.KEY_NUM4 && mapCursor.originX >= activeUnit.sprite.originX) {
								targetX--;
								moved = 1;
							} else if (keyCode == Canvas.KEY_NUM6 && mapCursor.originX <= activeUnit.sprite.originX) {
								targetX++;
								moved = 1;
							}
						}
						if (mapCursor.originX == activeUnit.sprite.originX) {
							if (keyCode == Canvas.KEY_NUM2 && mapCursor.originY >= activeUnit.sprite.originY) {
								targetY--;
								moved = 1;
							} else if (keyCode == Canvas.KEY_NUM8 && mapCursor.originY <= activeUnit.sprite.originY) {
								targetY++;
								moved = 1;
							}
						}
						if (moved != 0) {
							Unit unit;
							// Only units with status bit 0x40000000 are valid targets; any other
							// step is refused with a message.
							if ((unit = unitAt(targetX, targetY)) != null && (unit.flags & 0x40000000) != 0) {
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
					int choice = itemList.handleKey(eventType, key, keyCode);
					if (keyCode == Canvas.KEY_NUM5 || key == Canvas.FIRE || key == -49587) {
						// length - 3 is the back row; any other row picks the n-th fallen ally.
						if (choice != itemList.items.length - 3) {
							this.playerSprite.aniState = 0;
							this.playerSprite.tick = 0;
							map.map.placeObject(this.playerSprite, (short) this.cursorX, (short) this.cursorY);
							int wanted = choice - 1;
							int found = 0;
							for (int slot = 0; slot < NUM_UNITS; slot++) {
								Unit fallen;
								// A fallen ally has status bits 0x10000000 and 0x04000000 both
								// set. The loop counts them until it reaches the chosen row.
								if (((fallen = playerArmy.units[slot]).flags & 0x14000000) == 335544320) {
									if (found == wanted) {
										// Clearing 0x10000000 revives the unit with a quarter of
										// its HP, rounded down, e.g. 37 of 150. It cannot act
										// again this turn.
										fallen.flags &= 0xefffffff;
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
										for (int idx = 0; idx < useItemCounts[activeUnit.nameId]; idx++) {
											// The matching ability (code >>> 9 == 52) is consumed
											// once, spending one use.
											if (useItemSlots[activeUnit.nameId][idx] >>> 9 == 52) {
												useAbility(activeUnit, idx);
												break;
											}
										}
										tileMap.removeObject(selectionMarker, true);
										eventQueue.queueMove(reviveX, reviveY, 3, true, true);
										eventQueue.addCommand(15, 0, null);
										eventQueue.addCommand(3, 3, null);
										int position = reviveX << 16 | reviveY;
										eventQueue.addCommand(7, position, null);
										Object[] args;
										(args = new Object[3])[0] = fallen.sprite;
										args[1] = booleans[0];
										eventQueue.addCommand(5, position, args);
										eventQueue.addCommand(3, 7, null);
										eventQueue.addCommand(14, 0, null);
										keyRepeating = false;
										canvas.setDelay(33);
										pendingSubState = (itemList.flags[0] & 0xff00) >> 8;
										pendingUnit = activeUnit;
										pendingSelect = true;
										soundPlayer.play(20, 1);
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
					if (key != -49587 && key != -49588 && key != Canvas.FIRE) {
						itemList.handleKey(eventType, key, keyCode);
						return;
					}
					// Once a battle has loaded, closing the briefing starts play on the first
					// ready unit instead of going back to the general menu.
					if (loaded) {
						secState = 0;
						canvas.setDelay(33);
						selectAdjacentUnit(Canvas.KEY_NUM6, true);
						return;
					}
					secState = 3;
					return;
				case 14: {
					itemList.handleKey(eventType, key, keyCode);
					if (key != -49587 && key != Canvas.FIRE) {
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
							readState(new DataInputStream(new ByteArrayInputStream(battleSnapshot)));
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
					if (keyCode == Canvas.KEY_NUM5) {
						key = Canvas.FIRE;
					}
					switch (key) {
					case -49588:
						secState = returnState;
						// Cancelling aim restores the camera to where it was centred before
						// aiming. A cameraX of -1 means it had not been set.
						map.screenCenterToTile(pendingPos);
						if (this.cameraX == -1) {
							this.cameraX = activeUnit.sprite.originX;
							this.cameraY = activeUnit.sprite.originY;
						}
						if (this.cameraX != pendingPos[0] || this.cameraY != pendingPos[1]) {
							map.centerOnTile(this.cameraX, this.cameraY);
						}
						aimDirection = -1;
						clearMarks();
						return;
					case -49587:
					case Canvas.FIRE: {
						// A press during the scroll to the target skips the scroll and drops the
						// queued camera commands, without firing.
						if (map.scrollSteps > 0) {
							map.scrollSteps = 0;
							map.scrollStep = 0;
							map.centerOnTile(this.cursorX, this.cursorY);
							this.cursorX = activeUnit.sprite.originX;
							this.cursorY = activeUnit.sprite.originY;
							eventQueue.cmdHead = 0;
							eventQueue.isWaiting = false;
							break;
						}
						// specialItems per unit packs the chosen skill: type in bits 9 and up,
						// level in bits 7–8, remaining uses in bits 0–6. Levels 2 and 3 count as
						// boosted.
						int boosted = (specialItems[activeUnit.nameId] >> 7 & 3) >= 2 ? 1 : 0;
						inCombat = false;
						int targetCount;
						if ((targetCount = rangeMarkerCount + targetMarkerCount) == 0) {
							break;
						}
						short skill;
						// One use is spent; type and level stay. When the count reaches 0 the whole
						// slot is cleared, so for example 0x0481 becomes 0, and this last use still
						// fires as the skill it was.
						short remaining = (short) ((skill = specialItems[activeUnit.nameId]) & 0xff80 | (skill & 0x7f) - 1);
						specialItems[activeUnit.nameId] = (remaining & 0x7f) == 0 ? (short) 0 : remaining;
						short skillType = (short) (skill >> 9);
						int baseDelay = 0;
						if (skillType == 2) {
							int limit = this.pathEffectTime;
							keyRepeating = false;
							// Skill type 2 holds the field for pathEffectTime frames and delays all
							// effects by that many ticks.
							timer = map.renderFrame + this.pathEffectTime;
							playerArmy.addCommand(12, limit * 33, null);
							baseDelay = -limit;
							// each use places its markers from the pool's first slot
							pathNodeCount = 0;
							// pathPool grows to at least targetCount + 1 entries so that
							// addPathNode has room for every hit tile.
							if (pathPool.length <= targetCount) {
								MapObject[] grown = new MapObject[targetCount + 1];
								System.arraycopy(pathPool, 0, grown, 0, pathPool.length);
								pathPool = grown;
							}
							pulseFrame = 0;
							soundPlayer.play(19, 1);
						} else {
							soundPlayer.play(21, 1);
						}
						activeUnit.sprite.setAnimation((byte) 2, (byte) 4, false);
						postUnitEvent(activeUnit, 1);
						for (int idx = 0; idx < rangeMarkerCount; idx++) {
							int tileX = rangeMarkerCoords[idx] >> 8;
							int tileY = rangeMarkerCoords[idx] & 0xff;
							int offX;
							int offY;
							// The effect delay grows with Manhattan distance from the caster minus
							// 1, at 3 ticks per tile: a tile 3 away starts 6 ticks later.
							int distance = ((offX = tileX - this.cameraX) > 0 ? offX : -offX)
									+ (((offY = tileY - this.cameraY) > 0 ? offY : -offY) - 1);
							tileMap.removeObject(rangeMarkers[idx], true);
							MapObject effect;
							(effect = takeEffect()).tick = (short) (-distance * 3 + baseDelay);
							tileMap.placeObject(effect, (short) tileX, (short) tileY);
							if (skillType == 2) {
								addPathNode(tileX, tileY, activeUnit.sprite.facing);
							}
						}
						Vector hitObjects = new Vector();
						Vector hitDelays = new Vector();
						int damage = 0;
						int damagePercent = 100;
						for (int idx = 0; idx < targetMarkerCount; idx++) {
							// targetMarkerInfo packs x << 24 | y << 16 | tile index; the low 16 bits index
							// tileMap directly.
							int tileX = targetMarkerInfo[idx] >> 24;
							int tileY = (targetMarkerInfo[idx] & 0xff0000) >> 16;
							int offX;
							int offY;
							int distance = ((offX = tileX - this.cameraX) > 0 ? offX : -offX)
									+ (((offY = tileY - this.cameraY) > 0 ? offY : -offY) - 1);
							tileMap.removeObject(targetMarkers[idx], true);
							MapObject effect;
							(effect = takeEffect()).tick = (short) (-distance * 3 + baseDelay);
							tileMap.placeObject(effect, (short) tileX, (short) tileY);
							Unit target;
							if ((target = unitAt(tileX, tileY)) == null) {
								int tileIndex = targetMarkerInfo[idx] & 0xffff;
								// On an empty tile only the first map object with flag 0x2000000
								// is recorded as hit, together with its delay.
								for (int layer = 0; layer < tileMap.tileCounts[tileIndex]; layer++) {
									if ((tileMap.mapObjects[layer][tileIndex].tileFlags & 0x2000000) != 0) {
										hitDelays.addElement(new Integer(-effect.tick));
										hitObjects.addElement(tileMap.mapObjects[layer][tileIndex]);
										break;
									}
								}
							} else {
								String terrain;
								damagePercent = 100;
								// The terrain strings are compared by identity, so terrainName has
								// to return the exact elements of strings.
								if (skillType == 3 && ((terrain = terrainName(map.map.tileFlags[target.sprite.originX + mapWidth * target.sprite.originY])) == strings[209]
										|| terrain == strings[202] || terrain == strings[203])) {
									// a target on such terrain takes 50% more
									damagePercent += 50;
								}
								int skillLevel = skill >> 7 & 3;
								switch (skillType) {
								case Canvas.UP:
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
								case Canvas.LEFT:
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
								case Canvas.RIGHT:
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
								if ((damage = damage * damagePercent / 100 - computeDefense(target)) < 1) {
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
										killCounts[activeUnit.nameId]++;
									}
									retireUnit(target);
								}
								addDamageDisplay(damage, 0, target.sprite.originX, target.sprite.originY, baseDelay);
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
						playerArmy.addCommand(15, 0, null);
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
								playerArmy.addCommand(3, wait, null);
							}
							pair[0] = (MapObject) hitObjects.elementAt(idx);
							pair[1] = triggerReplacement.copy();
							int bonus = 0;
							// Destroying certain object kinds earns a bonus only while the
							// matching mission flag bit is set.
							if (pair[0].type == 4 && (map.map.missionFlags & 0x80000) != 0) {
								bonus = 1500;
							} else if (pair[0].type == 0 && (map.map.missionFlags & 0x40000) != 0) {
								bonus = 500;
							} else if (pair[0].type == 3 && (map.map.missionFlags & 0x20000) != 0) {
								bonus = 2500;
							} else if (pair[0].type == 9 && (map.map.missionFlags & 0x10000) != 0) {
								bonus = 1000;
							}
							if (bonus != 0) {
								bonusScore += bonus;
								// Integer.MAX_VALUE as the damage value tells the display to show
								// the bonus in place of damage.
								addDamageDisplay(Integer.MAX_VALUE, bonus, pair[0].originX, pair[0].originY, wait > 0 ? -wait : 0);
							}
							lastDelay = delay;
							playerArmy.addCommand(4, 0, pair);
							playerArmy.addCommand(12, 80, null);
							queueHitSprites(pair[0].originX, pair[0].originY, delay);
						}
						if (skillType != 1) {
							playerArmy.addCommand(3, effectDelay, null);
						}
						playerArmy.addCommand(14, 0, null);
						int endX = 0;
						int endY = 0;
						if (skillType == 1 || skillType == 2) {
							if (skillType == 1) {
								switch (aimDirection) {
								case Canvas.UP:
									endX = this.cameraX;
									// Type 1 pushes the camera 3 tiles in the aimed direction, 4
									// when boosted.
									endY = this.cameraY - (boosted != 0 ? 4 : 3);
									break;
								case Canvas.LEFT:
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
								switch (aimDirection) {
								case Canvas.UP:
									endX = this.cameraX;
									// Type 2 sweeps 6 tiles in that direction, or to the map edge
									// when boosted.
									endY = boosted != 0 ? 0 : this.cameraY - 6;
									break;
								case Canvas.LEFT:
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
						tileMap.removeObject(selectionMarker, true);
						targetMarkerCount = 0;
						rangeMarkerCount = 0;
						aimDirection = -1;
						flushQueue();
						eventQueue.addCommand(22, 0, null);
						eventQueue.addCommand(23, 0, null);
						eventQueue.addCommand(29, 54, null);
						secState = 0;
						return;
					}
					case Canvas.UP:
						// Keys 1/2/5/6 are turned into the diagonal key codes 51/49/57/55 unless
						// they already match a plain direction.
						if (keyCode != Canvas.KEY_NUM2) {
							keyCode = Canvas.KEY_NUM3;
						}
						break;
					case Canvas.LEFT:
						if (keyCode != Canvas.KEY_NUM4) {
							keyCode = Canvas.KEY_NUM1;
						}
						break;
					case Canvas.RIGHT:
						if (keyCode != Canvas.KEY_NUM6) {
							keyCode = Canvas.KEY_NUM9;
						}
						break;
					case Canvas.DOWN:
						if (keyCode != Canvas.KEY_NUM8) {
							keyCode = Canvas.KEY_NUM7;
						}
						break;
					default:
						break;
					}
					int direction = -1;
					switch (keyCode) {
					case Canvas.KEY_NUM1:
						direction = 3;
						break;
					case Canvas.KEY_NUM3:
						direction = 1;
						break;
					case Canvas.KEY_NUM7:
						direction = 2;
						break;
					case Canvas.KEY_NUM9:
						direction = 4;
						break;
					default:
						break;
					}
					// Type 5 re-aims even in the same direction; other types only when the
					// direction changes.
					if (direction != -1 && (specialItems[activeUnit.nameId] >>> 9 == 5 || aimDirection != direction)) {
						aimAreaSkill(direction);
						return;
					}
					return;
				}
				case 17:
					secState = 0;
					return;
				case 19: {
					int prevFirst = itemList.firstVisible;
					int choice = itemList.handleKey(eventType, key, keyCode);
					int closing = 0;
					if (choice == -2) {
						closing = 1;
					}
					int refresh = 0;
					// Up and down page between unit sheets only when the list did not scroll. The
					// 5 pages wrap from 4 to 0.
					if (key != Canvas.UP && keyCode != Canvas.KEY_NUM2) {
						if (key != Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
							// With no return state, left and right jump between battlefield units.
							if (returnState == 0) {
								if (key == Canvas.LEFT) {
									keyCode = Canvas.KEY_NUM4;
								} else if (key == Canvas.RIGHT) {
									keyCode = Canvas.KEY_NUM6;
								}
								Unit next;
								if ((next = selectAdjacentUnit(keyCode, false)) != null) {
									activeUnit = next;
									refresh = 1;
								}
							}
						} else if (prevFirst == itemList.firstVisible) {
							if (step == 4) {
								step = 0;
							} else {
								step++;
							}
							refresh = 1;
						}
					} else if (prevFirst == itemList.firstVisible) {
						if (step == 0) {
							step = 4;
						} else {
							step--;
						}
						refresh = 1;
					}
					if (refresh != 0) {
						buildUnitInfoDialog(activeUnit, step, false, -1);
						return;
					}
					if (choice > 0) {
						closing = 1;
					}
					if (closing != 0) {
						keyRepeating = false;
						secState = returnState;
						canvas.setDelay(33);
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
				// Cursor movement in attack-target mode; in free mode, key codes that select a unit
				// consume the event.
				if (secState == 7) {
					moveCursorByKey(keyCode);
				} else if (secState == 0 && selectAdjacentUnit(keyCode, true) != null) {
					return;
				}
				switch (key) {
				case -49588:
					if (secState == 0 && rangeMarkerCount > 0) {
						clearMarks();
						hoverUnit = null;
					} else if (secState == 5) {
						// Cancelling a move sends the unit back if it had started to walk.
						if (this.cursorX != activeUnit.sprite.originX || this.cursorY != activeUnit.sprite.originY) {
							eventQueue.queueMove(activeUnit.sprite.originX, activeUnit.sprite.originY, 3, true, true);
						}
						clearMarks();
						clearHighlights();
						enterSelectState(false);
					} else if (secState == 7) {
						if (this.cursorX != activeUnit.sprite.originX || this.cursorY != activeUnit.sprite.originY) {
							this.cursorX = activeUnit.sprite.originX;
							this.cursorY = activeUnit.sprite.originY;
							map.centerOnTile(this.cursorX, this.cursorY);
							tileMap.removeObjectFromTile(mapCursor, mapCursor.originX, mapCursor.originY);
							mapCursor.originX = (short) this.cursorX;
							mapCursor.originY = (short) this.cursorY;
							tileMap.addObjectToTile(mapCursor, this.cursorX, this.cursorY);
						}
						clearMarks();
						System.out.println(startX + "/" + this.cursorX + ", " + startY + "/" + this.cursorY);
						// Once the unit has left its start tile, cancelling always leads to the
						// post-move menu.
						if (startX != this.cursorX || startY != this.cursorY) {
							returnState = 12;
						}
						if (returnState == 12) {
							showUnitFinishMenu();
						} else {
							enterSelectState(true);
							menuMain.selected = 2;
						}
					}
					soundPlayer.play(2, 1);
					break;
				case -49587:
				case Canvas.FIRE:
					// Select is ignored while the enemy has won or any command queue is still
					// running.
					if (activeSide != 2 && !eventQueue.isWaiting && !playerArmy.isWaiting && !enemyArmy.isWaiting) {
						map.screenCenterToTile(pendingPos);
						if (secState == 0) {
							activeUnit = unitAtIndex(this.cursorX + this.cursorY * mapWidth);
							// Only the player's own units (nameId 0–5) that have not yet acted can
							// be picked; anything else opens the general menu.
							if (activeUnit != null && activeUnit.nameId <= 5 && !activeUnit.acted) {
								aliveIndex = activeUnit.nameId;
								startX = this.cameraX = this.cursorX;
								startY = this.cameraY = this.cursorY;
								tileMap.placeObject(selectionMarker, (short) this.cursorX, (short) this.cursorY);
								enterSelectState(true);
								return;
							}
							activeUnit = null;
							enterGeneralMenu();
							return;
						}
						if (secState == 5) {
							int done = 0;
							if (this.cameraX == activeUnit.sprite.originX && this.cameraY == activeUnit.sprite.originY) {
								done = 1;
								showUnitFinishMenu();
							} else {
								int rangeIndex;
								// The target must lie inside the buffered range grid and be
								// affordable (distances cost within movePoints) and empty.
								// rangeIndex is the offset from the grid origin, e.g. (dx 2, dy 1)
								// with stride 9 gives 11.
								if ((rangeIndex = this.cameraX - gridOriginX + (this.cameraY - gridOriginY) * gridStride) >= 0 && rangeIndex < gridCellCount
										&& distances[rangeIndex] <= activeUnit.movePoints && unitAt(this.cursorX, this.cursorY) == null) {
									for (int idx = 0; idx < pathResult.length; idx++) {
										System.out.println("Moving to (" + (pathResult[idx] >>> 16) + ", " + (pathResult[idx] & 0xffff) + ")");
										playerArmy.addCommand(2, pathResult[idx], activeUnit);
									}
									done = 1;
									// The camera anchor is cleared so the next cancel re-reads the
									// unit's tile.
									this.cameraY = -1;
									this.cameraX = -1;
									tileMap.removeObject(selectionMarker, true);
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
							canvas.setDelay(100);
							// Without attack skills, or on an empty tile, the plain attack starts
							// directly.
							if (attackItemCounts[activeUnit.nameId] == 0 || unitAt(this.cursorX, this.cursorY) == null) {
								moveUnitTo(-1, activeUnit, this.cursorX, this.cursorY);
								return;
							}
							returnState = secState;
							secState = 8;
							popupState = 0;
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
							entryFlags[1] = 0x48000000 | activeUnit.ammo << 16;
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
							step = 0;
							menuMain.setup(menuFont, 6, 1, null, null, entries, entryFlags, entryColors, 1, 16744319, -1, menuY, 0, 60, 0);
							menuMain.offsetX = -30;
							soundPlayer.play(1, 1);
						}
						return;
					}
					enterSystemMenu();
					return;
				case Canvas.UP:
					if (keyCode != Canvas.KEY_NUM2) {
						keyCode = Canvas.KEY_NUM3;
					}
					break;
				case Canvas.LEFT:
					if (keyCode != Canvas.KEY_NUM4) {
						keyCode = Canvas.KEY_NUM1;
					}
					break;
				case Canvas.RIGHT:
					if (keyCode != Canvas.KEY_NUM6) {
						keyCode = Canvas.KEY_NUM9;
					}
					break;
				case Canvas.DOWN:
					if (keyCode != Canvas.KEY_NUM8) {
						keyCode = Canvas.KEY_NUM7;
					}
					break;
				default:
					break;
				}
				switch (keyCode) {
				case Canvas.KEY_NUM0:
					if (secState == 0) {
						activeUnit = unitAt(this.cursorX, this.cursorY);
						if (activeUnit == null || activeUnit.nameId > 5) {
							activeUnit = selectAdjacentUnit(Canvas.KEY_NUM6, false);
						}
						if (activeUnit != null) {
							showUnitCheck();
							return;
						}
					}
					return;
				case Canvas.KEY_NUM1:
				case Canvas.KEY_NUM3:
				case Canvas.KEY_NUM7:
				case Canvas.KEY_NUM9:
					// The scroll keys are held in pendingKey and repeat until released.
					this.pendingKey = keyCode;
					break;
				default:
					return;
				}
				return;
			}
			// On release, held scrolling stops and the menus see the release.
			if (eventType == 2) {
				this.pendingKey = 0;
				repeatDelay = 0;
				keyRepeating = false;
				switch (secState) {
				case 1:
				case 2:
					conversation.onKey(key, keyCode);
					// A finished conversation needs two releases, the first setting confirmMode,
					// so the key that ended the text does not also skip the next screen.
					if (conversation.isFinished() && eventType == 2) {
						if (confirmMode) {
							conversation.reset(true);
							if (secState == 2) {
								// mission result screen
								nextState = 9;
								canvas.setDelay(100);
								soundPlayer.play(5, 1);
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
								entryFlags[4] = 0x8000000 | enemyArmy.unitCount << 16;
								entryColors[4] = 16777215;
								entries[5] = strings[300];
								entryFlags[5] = 0x8000000 | turnNumber << 16;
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
								handleKeyEvent(0, -49587, -6);
								soundPlayer.play(4, 1);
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
					if (popupState == -1) {
						popupMenu.handleKey(eventType, key, keyCode);
						return;
					}
					menuMain.handleKey(eventType, key, keyCode);
					step = 0;
					return;
				}
				case 14:
				case 19: {
					itemList.handleKey(eventType, key, keyCode);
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
			if (menuMain.handleKey(eventType, key, keyCode) == 6) {
				nextState = 11;
				resourcesLoaded = false;
				returnState = 0;
				try {
					// The state is snapshotted before moving on so a restart can reload it.
					battleSnapshot = writeState(null);
				} catch (IOException e) {
				}
				if (GameMidlet.isBranchStage(mission)) {
					secState = 2;
				} else {
					secState = 1;
					mission = GameMidlet.getNextStage(mission, 0);
					System.out.println("Next mission=" + mission);
					// -1 from getNextStage means no stage follows, so the ending roll starts with
					// totals added once.
					if (mission == -1) {
						canvas.setDelay(33);
						nextState = 13;
						secState = 0;
						labels = Conversation.wrapText(strings[343], largeFont, 240);
						labelIndex = 0;
						// The scroll offset is in 8.8 fixed point, starting 10 px above the
						// bottom.
						labelScroll = screenHeight - 10 << 8;
						bonusTotal += rewardPoints;
						funds += bonusScore;
						return;
					}
				}
				step = 0;
				canvas.setKeysEnabled(false);
				bonusTotal += rewardPoints;
				funds += bonusScore;
				resetForBattle(true);
				return;
			}
			return;
		case 10:
			step = menuMain.handleKey(eventType, key, keyCode);
			if (step == 4) {
				try {
					// the skills and items of the battle's start come back; the money rules of
					// the retry follow in restartBattle
					readState(new DataInputStream(new ByteArrayInputStream(battleSnapshot)));
					restartBattle();
					return;
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
			}
			if (step == 5) {
				nextState = 11;
				resourcesLoaded = false;
				secState = 1;
				returnState = 0;
				step = 0;
				canvas.setKeysEnabled(false);
				funds += bonusScore;
				bonusTotal += rewardPoints;
				// Units lost in the battle (status 0x10000000) have their strength taken off the
				// funds.
				for (int slot = 0; slot < NUM_UNITS; slot++) {
					if ((playerArmy.units[slot].flags & 0x10000000) == 268435456) {
						funds -= getUnitStrength(units[slot]);
					}
				}
				return;
			}
			return;
		case 11:
			if (secState == 28) {
				int choice;
				if ((choice = popupMenu.handleKey(eventType, key, keyCode)) == popupMenu.items.length - 4) {
					try {
						midlet.platformRequest("http://survey.example/form/2/");
						return;
					} catch (ConnectionNotFoundException e) {
						e.printStackTrace();
						return;
					}
				}
				if (choice == popupMenu.items.length - 3) {
					nextState = 15;
				}
				return;
			}
			// Swallows the one event flagged by the earlier state change.
			if (skipInput) {
				skipInput = false;
				return;
			}
			if (popupState == -1) {
				popupMenu.handleKey(eventType, key, keyCode);
				if (eventType == 2 && keyCode != Canvas.KEY_NUM2 && keyCode != Canvas.KEY_NUM8 && key != Canvas.UP && key != Canvas.DOWN) {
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
						showItemStats(tipMessage, tipMessage + 1, null);
						tipFlags &= ~tipFlag;
						return;
					}
					popupState = -2;
					return;
				}
				return;
			}
			switch (key) {
			case -49587:
			case Canvas.FIRE:
				keyCode = Canvas.KEY_NUM5;
				break;
			case Canvas.UP:
				keyCode = Canvas.KEY_NUM2;
				break;
			case Canvas.LEFT:
				keyCode = Canvas.KEY_NUM4;
				break;
			case Canvas.RIGHT:
				keyCode = Canvas.KEY_NUM6;
				break;
			case Canvas.DOWN:
				keyCode = Canvas.KEY_NUM8;
				break;
			default:
				break;
			}
			// The game action and the key code are made consistent with each other; -49587 always acts as
			// select (8).
			if (key != -49587) {
				switch (keyCode) {
				case Canvas.KEY_NUM2:
					key = Canvas.UP;
					break;
				case Canvas.KEY_NUM4:
					key = Canvas.LEFT;
					break;
				case Canvas.KEY_NUM5:
					key = Canvas.FIRE;
					break;
				case Canvas.KEY_NUM6:
					key = Canvas.RIGHT;
					break;
				case Canvas.KEY_NUM8:
					key = Canvas.DOWN;
					break;
				default:
					break;
				}
			} else {
				key = Canvas.FIRE;
			}
			switch (secState) {
			case 0: {
				menuMain.handleKey(eventType, key, keyCode);
				if (eventType == 2 && key == Canvas.FIRE) {
					switch (menuMain.selected) {
					case 1:
						returnState = secState;
						secState = 19;
						animFrame = 0;
						step = 0;
						activeUnit = units[0];
						buildUnitInfoDialog(units[0], step, true, -1);
						upgradeCost = 0;
						if ((tipFlags & 0x1000000) != 0) {
							showItemStats(325, 326, null);
							tipFlags &= 0xfeffffff;
							break;
						}
						popupState = -2;
						break;
					case 2:
						secState = 20;
						animFrame = -1;
						activeUnit = units[0];
						upgradeCost = 0;
						if ((tipFlags & 0x2000000) != 0) {
							showItemStats(327, 328, null);
							tipFlags &= 0xfdffffff;
						} else {
							popupState = 0;
						}
						showStatMenu(0, 0);
						break;
					case 3:
						secState = 21;
						upgradeCost = 0;
						if ((tipFlags & 0x4000000) != 0) {
							showItemStats(329, 330, null);
							tipFlags &= 0xfbffffff;
						} else if (GameMidlet.hintsOn) {
							popupState = 0;
						} else {
							popupState = -2;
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
							popupMenu.setup(menuFont, 6, 1, null, null, entries, entryFlags, entryColors, entries.length - 4, 16744319, 168, -1,
									-255, -255, 0);
							return;
						}
						try {
							battleSnapshot = writeState(null);
						} catch (IOException e) {
						}
						nextState = 3;
						secState = 0;
						resourcesLoaded = false;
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
				if (popupState == -1) {
					popupMenu.handleKey(eventType, key, keyCode);
					if (keyCode != Canvas.KEY_NUM2 && keyCode != Canvas.KEY_NUM8 && key != Canvas.UP && key != Canvas.DOWN) {
						popupState = -2;
						skipInput = true;
						return;
					}
					break;
				}
				menuMain.handleKey(eventType, key, keyCode);
				if (keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM8 || key == Canvas.UP || key == Canvas.DOWN) {
					popupState = 0;
				}
				if (eventType == 2 && key == Canvas.FIRE) {
					mission = GameMidlet.getNextStage(mission, menuMain.selected - 1);
					System.out.println("NEXT MISSION=" + mission);
					buildBaseMenu();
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
					if ((secState != 21 || upgradeCost == 0) && (secState != 19 || step != 2 && step != 3 && step != 4)) {
						if (!menuOpen && secState == 20) {
							showStatMenu(activeUnit.nameId, 0);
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
					if (buttonsAnimating) {
						skipInput = true;
						return;
					}
					if (!menuOpen) {
						showStatMenu(activeUnit.nameId, 0);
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
					itemList.handleKey(eventType, key, keyCode);
					if (eventType == 0) {
						// While a key is held, the cost shown follows the highlighted row.
						upgradeCost = getTrainingCost(activeUnit.nameId, itemList.selected - 1);
						return;
					}
					int refreshCost = 1;
					if (key == Canvas.LEFT || key == Canvas.RIGHT || key == Canvas.UP || key == Canvas.DOWN) {
						animFrame = 0;
						popupState = 0;
					}
					switch (keyCode) {
					case Canvas.KEY_NUM4:
						showStatMenu(activeUnit.nameId == 0 ? 5 : activeUnit.nameId - 1, itemList.selected);
						break;
					case Canvas.KEY_NUM5: {
						refreshCost = 0;
						if (itemList.selected == 0) {
							buildUnitInfoDialog(activeUnit, 1, false, -1);
							return;
						}
						byte effect;
						// An effect level of 5 is the maximum; bit 0x80 marks a row that cannot be
						// bought.
						if ((effect = statLevels[activeUnit.nameId][itemList.selected - 1]) == 5) {
							return;
						}
						if ((effect & 0x80) == 0) {
							// upgradeCost is negative for a purchase, so -upgradeCost is the price
							// to compare with funds.
							if (-upgradeCost <= funds) {
								returnState = secState;
								secState = 23;
								// animFrame packs the prompt: the high bits hold the dialog kind
								// and the low 16 bits the string id.
								animFrame = 1311035;
							} else {
								secState = 24;
								animFrame = 1311036;
							}
							prevGeneralState = 20;
						}
						popupState = -2;
						break;
					}
					case Canvas.KEY_NUM6:
						showStatMenu(activeUnit.nameId == 5 ? 0 : activeUnit.nameId + 1, itemList.selected);
						break;
					default:
						break;
					}
					if (refreshCost != 0) {
						if (itemList.selected == 0) {
							upgradeCost = 0;
							return;
						}
						upgradeCost = getTrainingCost(activeUnit.nameId, itemList.selected - 1);
						return;
					}
					break;
				}
				if (secState != 19 && upgradeCost != 0) {
					if (eventType == 0 && (key == Canvas.DOWN || key == Canvas.UP)) {
						// Up and down while a change is pending open the confirm dialog, and a
						// synthetic release is sent so the list does not keep scrolling.
						if (-upgradeCost > funds) {
							secState = 24;
							animFrame = 1376572;
						} else {
							returnState = secState;
							secState = 23;
							animFrame = (upgradeCost > 0 ? 320 : 319) | 0x150000;
						}
						prevGeneralState = 21;
						int releaseKey;
						if (key == Canvas.DOWN) {
							releaseKey = 1;
						} else {
							releaseKey = 6;
						}
						itemList.handleKey(2, releaseKey, keyCode);
						return;
					}
					if (eventType == 2) {
						if (key != -49587 && key != Canvas.FIRE) {
							if (key == -49588) {
								// Backing out restores the row colour and the stored count from
								// inventoryItems.
								itemList.colors[shopRow] = 16777215;
								itemList.flags[shopRow] = itemList.flags[shopRow] & ~0xff0000 | (inventoryItems[shopSlot] & 0x7f) << 16;
								upgradeCost = 0;
							}
						} else {
							if (-upgradeCost > funds) {
								secState = 24;
								animFrame = 1376572;
							} else {
								returnState = secState;
								secState = 23;
								animFrame = (upgradeCost > 0 ? 320 : 319) | 0x150000;
							}
							prevGeneralState = 21;
						}
					}
				}
				byte prevSelected = itemList.selected;
				int choice = itemList.handleKey(eventType, key, keyCode);
				if (eventType == 0) {
					if (secState == 19) {
						int previousPage = -1;
						int closing = 0;
						if (choice == -2) {
							closing = 1;
						}
						int refresh = 0;
						if (keyCode == Canvas.KEY_NUM4) {
							// The six unit sheets wrap, going from 0 back to 5 and from 5 to 0.
							if (animFrame == 0) {
								animFrame = 5;
							} else {
								animFrame--;
							}
							refresh = 1;
						} else if (keyCode == Canvas.KEY_NUM6) {
							if (animFrame == 5) {
								animFrame = 0;
							} else {
								animFrame++;
							}
							refresh = 1;
						}
						activeUnit = units[animFrame];
						if (step != 0 && step != 1 && step != 5) {
							if (prevSelected != itemList.selected) {
								popupState = 0;
							}
							if (step == 2) {
								if (choice == 2) {
									closing = 1;
								} else if (choice == 1) {
									buildEquipStoreDialog(activeUnit.nameId, -1, specialItems[activeUnit.nameId] != 0, true, false, false, false);
								}
							} else if (step == 3) {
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
								previousPage = step - 1;
								step = 5;
								refresh = 1;
							}
						} else {
							int slot = itemList.selected - 1;
							if (prevSelected != itemList.selected && 4 > slot && equipmentSlots[activeUnit.nameId][slot] != 0) {
								popupState = 0;
							}
							if (choice > 0) {
								popupState = -2;
								// The last four rows are page-left, page-right and the trailing
								// rows; selecting the page rows cycles between sheets 0, 1 and 5.
								int pageLeft = itemList.items.length - 4;
								if (choice == pageLeft) {
									if (step == 0) {
										step = 5;
									} else if (step == 1) {
										step = 0;
									} else if (step == 5) {
										step = 1;
									}
									refresh = 1;
								} else if (choice == pageLeft + 1) {
									if (step == 0) {
										step = 1;
									} else if (step == 1) {
										step = 5;
									} else if (step == 5) {
										step = 0;
									}
									refresh = 1;
								} else if (step == 5) {
									step = choice + 1;
									popupState = 0;
									refresh = 1;
								}
							}
							if (closing != 0) {
								// This writes currentState directly, unlike the nextState writes
								// elsewhere.
								currentState = 11;
								secState = 0;
								returnState = 0;
								activeUnit = null;
							}
						}
						if (refresh != 0) {
							buildUnitInfoDialog(activeUnit, step, true, previousPage);
						}
						return;
					}
					if (prevSelected != itemList.selected) {
						popupState = 0;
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
							shopRow = itemList.selected;
							shopSlot = inventorySlot(itemList.flags[itemList.selected] << 1 | grade << 7);
						} else {
							shopRow = -1;
						}
						computeShopCost();
					} else if (itemList.selected < itemList.items.length - 3 && (keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM6)) {
						popupState = -2;
						computeShopCost();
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
						shopSlot = inventorySlot(itemList.flags[itemList.selected] << 1 | grade << 7);
						int cleared = itemList.flags[itemList.selected] & ~0xff0000;
						itemList.flags[itemList.selected] = cleared | (inventoryItems[shopSlot] & 0x7f) << 16;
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
				if ((choice = confirmMenu.handleKey(eventType, key, keyCode)) != -2 && choice != confirmMenu.items.length - 3) {
					if (prevSelected != confirmMenu.selected) {
						if (confirmMenu.items[confirmMenu.selected] == strings[90]) {
							popupState = -2;
						} else {
							popupState = 0;
						}
					}
					if (choice > 0) {
						selectItem();
						return;
					}
					break;
				}
				secState = 19;
				popupState = -2;
				return;
			}
			case 23:
				if (!conversation.done) {
					animFrame = confirmMenu.handleKey(eventType, key, keyCode);
					if (eventType == 0) {
						if (animFrame != confirmMenu.items.length - 3 && key != -49588) {
							if (animFrame == confirmMenu.items.length - 4) {
								popupState = -2;
								funds += upgradeCost;
								// Bits 8–15 of the first row record the state that opened the
								// dialog: 20 is a level-up, anything else is a shop change.
								if ((confirmMenu.flags[0] & 0xff00) >> 8 == 20) {
									soundPlayer.play(6, 1);
									upgradeCost = getTrainingCost(activeUnit.nameId, itemList.selected - 1);
									try {
										// The event id depends on the unit, two per unit, and one
										// of the pair is picked at random.
										startConversation(9 + 2 * activeUnit.nameId + randomByte(2), 100);
									} catch (IOException e) {
										e.printStackTrace();
									}
									applyLevelUp(activeUnit, itemList.selected - 1);
									upgradeCost = getTrainingCost(activeUnit.nameId, itemList.selected - 1);
									StringBuffer buffer = GameMidlet.textBuffer;
									byte row = itemList.selected;
									buffer.setLength(0);
									buffer.append(strings[225 + row - 1]);
									if (statLevels[activeUnit.nameId][row - 1] > 0) {
										buffer.append(' ');
										buffer.append(ROMAN_SUFFIXES[statLevels[activeUnit.nameId][row - 1] - 1]);
									}
									String[] items = itemList.items;
									int[] colors = itemList.colors;
									items[row] = buffer.toString();
									if (statLevels[activeUnit.nameId][row - 1] < 5) {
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
									int slot = inventorySlot(itemCode = (itemFlags[row] & 0xff00) << 1 | grade << 7
											| (itemFlags[row] & 0xff0000) >>> 16);
									// Only the low 7-bit count of the slot is replaced; the item
									// identity in the upper bits stays as it was.
									inventoryItems[slot] = (short) (inventoryItems[slot] & 0xff80 | itemCode & 0x7f);
									// Rebuilding the shop resets the list, so the selection and
									// scroll are saved and then put back.
									byte savedSelected = itemList.selected;
									int savedFirst = itemList.firstVisible;
									buildShopDialog();
									itemList.selected = savedSelected;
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
					conversation.onKey(key, keyCode);
					if (conversation.isFinished()) {
						conversation.reset(false);
						secState = 20;
						// On lower memory profiles the button animations restart, staggered one
						// tick apart.
						if (GameMidlet.memProfile < 2) {
							buttonsAnimating = true;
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
				animFrame = -1;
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
				int choice = confirmMenu.handleKey(eventType, key, keyCode);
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
				step = menuConfirm.handleKey(eventType, key, keyCode);
				if (step == -2 || step == 4) {
					leaving = 1;
				}
				if (leaving != 0) {
					// Leaving the settings list stores rows 1–3: bits 16–23 hold the on/off value
					// for sound, music and vibration.
					GameMidlet.vibrationOn = (menuConfirm.flags[1] & 0xff0000) != 0;
					soundPlayer.setMuted((menuConfirm.flags[2] & 0xff0000) == 0);
					GameMidlet.hintsOn = (menuConfirm.flags[3] & 0xff0000) != 0;
					GameMidlet.saveSettings();
					skipInput = true;
					secState = 0;
					return;
				}
				return;
			}
			if (secState == 26) {
				if (eventType == 0) {
					if (popupState == -1) {
						popupMenu.handleKey(eventType, key, keyCode);
						if (keyCode != Canvas.KEY_NUM2 && keyCode != Canvas.KEY_NUM8 && key != Canvas.UP && key != Canvas.DOWN) {
							popupState = -2;
							skipInput = true;
							return;
						}
						return;
					}
					step = itemList.handleKey(eventType, key, keyCode);
					if (step != 13 && step != 12 && key != -49588) {
						if (step > 0) {
							int tip = (itemList.flags[step] & 0xffff00) >> 8;
							showItemStats(tip, tip + 1, null);
							skipInput = true;
							return;
						}
						return;
					}
					secState = 0;
					skipInput = true;
					return;
				}
				(popupState == -1 ? popupMenu : itemList).handleKey(eventType, key, keyCode);
				return;
			}
			systemMenu.handleKey(eventType, key, keyCode);
			if (eventType == 2 && (keyCode == Canvas.KEY_NUM5 || key == Canvas.FIRE || key == -49587 || key == -49588)) {
				step = systemMenu.selected;
				systemMenu: {
					if (key == -49588) {
						leaving = 1;
					} else if (step >= 0) {
						// System menu rows are 1-based; 0 resumes, then come save, load, settings,
						// help, quit (5) and the other confirm (6).
						step--;
						switch (step) {
						case 0:
							leaving = 1;
							break systemMenu;
						case 1:
							GameMidlet.buildSaveMenu(menuConfirm, true);
							nextState = 17;
							step = 0;
							break systemMenu;
						case 2:
							GameMidlet.buildSaveMenu(menuConfirm, false);
							nextState = 19;
							step = 0;
							break systemMenu;
						case 3:
							GameMidlet.buildSettingsMenu(menuConfirm, false);
							secState = 1;
							prevGeneralState = returnState;
							returnState = secState;
							break systemMenu;
						case 4:
							secState = 26;
							midlet.buildMainMenu(itemList);
							break systemMenu;
						case 5:
							nextState = 14;
							break;
						case 6:
							break;
						default:
							break systemMenu;
						}
						int messageId;
						if (step == 6) {
							nextState = 16;
							messageId = 14;
						} else {
							messageId = 13;
						}
						String[] wrapped;
						String[] entries;
						int[] entryColors = new int[(entries = new String[(wrapped = Conversation.wrapText(strings[messageId], menuFont, wrapWidth)).length + 5]).length];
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
					nextState = savedState;
					secState = savedSecState;
					canvas.setDelay(savedPeriod);
					System.out.println("back from System Menu, gameState=" + stateNames[nextState] + ", secState=" + subStateNames[secState]
							+ ", sysCachedPeriod=" + savedPeriod);
					return;
				}
			}
			return;
		}
		case 13:
			if (eventType == 0 && (key == Canvas.FIRE || key == -49587)) {
				initializeVariables();
				nextState = 15;
				return;
			}
			return;
		case 14:
		case 16:
			step = confirmMenu.handleKey(eventType, key, keyCode);
			if (step == -2) {
				// Cancelling returns to the system menu with the row that led here still
				// highlighted.
				step = currentState == 16 ? 6 : 5;
				currentState = 12;
				skipInput = true;
				return;
			}
			if (step >= 0) {
				if (step == confirmMenu.items.length - 4) {
					canvas.setKeysEnabled(false);
					if (currentState == 16) {
						break;
					}
					currentState = 15;
					return;
				}
				step = currentState == 16 ? 6 : 5;
				currentState = 12;
				dirty = true;
				skipInput = true;
				return;
			}
			return;
		case 17:
		case 19:
			if (extraDialog) {
				step = confirmMenu.handleKey(eventType, key, keyCode);
			} else {
				step = menuConfirm.handleKey(eventType, key, keyCode);
			}
			if (step == -2) {
				if (currentState == 17) {
					if (extraDialog) {
						extraDialog = false;
					} else {
						step = 1;
						nextState = 12;
						dirty = true;
					}
				} else {
					step = 2;
					nextState = 12;
					dirty = true;
				}
				skipInput = true;
				return;
			}
			if (step >= 0) {
				if (step == (extraDialog ? confirmMenu : menuConfirm).items.length - 3) {
					skipInput = true;
					dirty = true;
					nextState = 12;
					if (currentState == 17) {
						if (extraDialog) {
							extraDialog = false;
							return;
						}
						step = 1;
						return;
					}
					step = 2;
					return;
				}
				step--;
				if (currentState != 17 && currentState != 19) {
					return;
				}
				if (!extraDialog) {
					saveSlot = (byte) step;
				}
				if (currentState == 17) {
					if (extraDialog) {
						if (step == confirmMenu.items.length - 5) {
							showAttackMenu(true);
							canvas.setKeysEnabled(false);
							// the save counts its frames from 0, as after a new slot
							step = 0;
						}
						extraDialog = false;
						return;
					}
					// A free slot below the limit of 10 saves at once; an existing slot asks
					// first.
					if (GameMidlet.saveCount < 10 && step == GameMidlet.saveCount) {
						showAttackMenu(true);
						canvas.setKeysEnabled(false);
						extraDialog = false;
					} else {
						// ask before overwriting an existing save
						extraDialog = true;
						String[] wrapped;
						String[] entries;
						int[] entryColors = new int[(entries = new String[(wrapped = Conversation.wrapText(strings[35], menuFont, wrapWidth)).length + 5]).length];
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
					showAttackMenu(false);
					canvas.setKeysEnabled(false);
				}
				step = 0;
				return;
			}
			return;
		case 22:
			break;
		default:
			return;
		}
		// States that break out of the switch set the canvas's lifecycle to 2.
		canvas.setLifecycle(2);
	}

	/**
	 * Returns the packed terrain modifiers for a tile's flags, or 0 when bit 29
	 * is set.
	 */
	static int terrainModifiers(int flags) {
		int modifiers = 0;
		// Bit 29 overrides everything else; such tiles never get modifiers.
		if ((flags & 0x20000000) != 0) {
			return 0;
		}
		switch (flags & 0x7f) {
		case 1:
			modifiers = 167772160;
			break;
		case 2:
			modifiers = 167831296;
			break;
		case 16:
		case 32:
			modifiers = 267780096;
			break;
		case 64:
			modifiers = 169410560;
			break;
		default:
			break;
		}
		int feature;
		// Feature bits are checked after the basic type and replace its modifiers. A feature value
		// with no case here keeps the basic type's modifiers.
		if ((feature = flags & 0xfff80) != 0) {
			// When several feature bits are set, 0x10000 wins over 0x800, and both win over any
			// other combination. Other mixed bits match no case.
			if ((feature & 0x10000) != 0) {
				feature = 65536;
			} else if ((feature & 0x800) != 0) {
				feature = 2048;
			}
			switch (feature) {
			case 128:
				modifiers = 1638400;
				break;
			case 512:
				modifiers = 254279680;
				break;
			case 1024:
				modifiers = 1697536;
				break;
			case 2048:
				modifiers = 1638400;
				break;
			case 4096:
				modifiers = 15525707;
				break;
			case 8192:
				modifiers = 183894016;
				break;
			default:
				break;
			}
		}
		return modifiers;
	}

	/**
	 * Returns the name of a tile's terrain; feature bits are checked before the
	 * basic type bits.
	 */
	private String terrainName(int flags) {
		int feature;
		if ((feature = flags & 0xfff80) != 0) {
			// The priority is 0x10000, then 0x800, then 0x8000. Any other mix of several feature
			// bits matches no case and falls through to the basic type names.
			if ((feature & 0x10000) != 0) {
				feature = 65536;
			} else if ((feature & 0x800) != 0) {
				feature = 2048;
			} else if ((feature & 0x8000) != 0) {
				feature = 32768;
			}
			switch (feature) {
			case 128:
				return strings[205];
			case 256:
				// Feature 256 has two names, chosen by bit 23 of the flags.
				if ((flags & 0x800000) == 8388608) {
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
		switch (flags & 0x7f) {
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
			// Tiles with no matching feature or basic type bits have no name.
			return null;
		}
	}

	/**
	 * Shows the info box with a title, wrapped text and the optional stat
	 * changes (12 stat values, a flag byte and one extra percentage).
	 */
	final void showItemStats(int titleIndex, int textIndex, byte[] stats) {
		// Without hints only the title 149 box is shown; any other call just sets popupState to
		// -2 and leaves the menus as they are.
		if (!GameMidlet.hintsOn && titleIndex != 149) {
			popupState = -2;
			return;
		}
		menuMain.visible = false;
		itemList.visible = false;
		popupState = -1;
		final String[] text = Conversation.wrapText(strings[textIndex], menuFont, 164);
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
			final StringBuffer sb = GameMidlet.textBuffer;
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
		popupMenu.setup(menuFont, 6, 1, null, null, lines, styles, colors, -1,
				0xFF7F7F, 200, -1, -255, -255, 102);
	}

	/** Hides every menu except the given one; each keeps its selection for the code behind it. */
	final void hideOtherPanels(OptionList keep) {
		final OptionList[] panels = { menuMain, itemList, confirmMenu, popupMenu, hintPanel, menuConfirm, systemMenu };
		for (int i = 0; i < panels.length; i++) {
			if (panels[i] != keep) {
				panels[i].visible = false;
			}
		}
	}

	/** Resets and hides every menu except the given one. */
	final void closeOtherMenus(OptionList keep) {
		// The kept menu keeps both its selection and its visibility. Every other menu is reset to
		// entry 0 and hidden.
		if (menuMain != keep) {
			menuMain.selected = 0;
			menuMain.visible = false;
		}
		if (itemList != keep) {
			itemList.selected = 0;
			itemList.visible = false;
		}
		if (confirmMenu != keep) {
			confirmMenu.selected = 0;
			confirmMenu.visible = false;
		}
		if (popupMenu != keep) {
			popupMenu.selected = 0;
			popupMenu.visible = false;
		}
		if (hintPanel != keep) {
			hintPanel.selected = 0;
			hintPanel.visible = false;
		}
		if (menuConfirm != keep) {
			menuConfirm.selected = 0;
			menuConfirm.visible = false;
		}
		if (systemMenu != keep) {
			systemMenu.selected = 0;
			systemMenu.visible = false;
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
		// The tutorial always acts on the second player unit, so playerArmy must hold at least two
		// units.
		final Unit hero = playerArmy.units[1];
		Object[] commandArgs;

		switch (type) {

		case 1: {
			final MapObject sprite = hero.sprite;
			eventQueue.queueMove(sprite.originX, sprite.originY, 3,
					true, true);
			showItemStats(149, 150, null);
			break;
		}

		case 2:
			showItemStats(149, 151, null);
			step = 0;
			break;
		case 4: {
			final MapObject sprite = hero.sprite;
			final int heroX = sprite.originX;
			final int heroY = sprite.originY;

			// blink the four neighbouring tiles
			if (step % 6 < 3) {
				for (int c = 0; c < 4; c++) {
					MapObject m = pathArrows[c];

					if (m == null) {
						// Markers are copied from pathEndMarker once and reused on later frames.
						m = pathArrows[c] = pathEndMarker.copy();
					}
					m.tick = (short) c;
					m.aniFrame = (byte) c;
					m.aniState = 0;
					m.tick = 0;

					final Object[] args = new Object[] { m, booleans[1] };
					int where = 0;
					switch (c) {
					case 0:
						where = (heroX - 1) << 16 | (heroY);
						break;
					case 1:
						where = heroX << 16 | (heroY - 1);
						break;
					case 2:
						where = (heroX + 1) << 16 | (heroY);
						break;
					case 3:
						where = heroX << 16 | (heroY + 1);
						break;
					}
					eventQueue.addCommand(5, where, args);
				}
			} else {
				for (int c = 0; c < 4; c++)
					map.map.removeObject(pathArrows[c], true);
			}

			// done, move the unit to its tile
			if (step == 12) {
				eventQueue.addCommand(3, 15, null);
				eventQueue.addCommand(2, heroX + 2
						<< 16 | heroY, hero);
				eventQueue.addCommand(26, 3,
						new Object[] { sprite, new Integer(0), new Integer(0),
								booleans[0], booleans[0] });
				eventQueue.addCommand(21, 0x950098, null);
			} else {
				// Setting this tipFlags bit keeps the step running on the next frame.
				tipFlags |= 0x04;
				step++;
			}
			break;
		}
		case 8:
			for (int c = 0; c < 4; c++) {
				map.map.removeObject(pathArrows[c], true);
			}
			showItemStats(149, 153, null);
			break;

		case 16: {
			final MapObject sprite = hero.sprite;
			commandArgs = new Object[] { sprite, new Integer(0), new Integer(0),
					booleans[0], booleans[0] };
			eventQueue.addCommand(26, 3, commandArgs);

			final int spawnX = sprite.originX + 2;
			final int spawnY = hero.sprite.originY;

			spawnUnit((short) 70, spawnX, spawnY - 1, (byte)0, true);
			spawnUnit((short) 70, spawnX, spawnY, (byte)0, true);
			spawnUnit((short) 70, spawnX, spawnY + 1, (byte)0, true);
			specialItems[1] = 513;
			specialItems[1] = 516;

			activeUnit = hero;
			break;
		}

		case 32:
			aimAreaSkill(4);
			secState = returnState;
			eventQueue.addCommand(3, 30, null);
			eventQueue.addCommand(21, 0x95009A, null);
			break;

		case 64:
			clearMarks();
			// Bit 27 is cleared before the scripted moves and set again at the end of this step.
			tipFlags &= 0xF7FFFFFF;
			tutorialLock = false;
			// Each key is sent as a 0 then 2 pair to act as a press and a release. Input is
			// blocked meanwhile so player keys cannot interleave with the scripted ones.
			handleKeyEvent(0, Canvas.FIRE, Canvas.KEY_NUM5);
			handleKeyEvent(2, Canvas.FIRE, Canvas.KEY_NUM5);
			handleKeyEvent(0, Canvas.DOWN, Canvas.KEY_NUM8);
			handleKeyEvent(2, Canvas.DOWN, Canvas.KEY_NUM8);
			handleKeyEvent(0, Canvas.DOWN, Canvas.KEY_NUM8);
			handleKeyEvent(2, Canvas.DOWN, Canvas.KEY_NUM8);
			handleKeyEvent(0, Canvas.FIRE, Canvas.KEY_NUM5);
			handleKeyEvent(2, Canvas.FIRE, Canvas.KEY_NUM5);
			handleKeyEvent(0, Canvas.RIGHT, Canvas.KEY_NUM9);
			handleKeyEvent(2, Canvas.RIGHT, Canvas.KEY_NUM9);
			handleKeyEvent(0, Canvas.FIRE, Canvas.KEY_NUM5);
			handleKeyEvent(2, Canvas.FIRE, Canvas.KEY_NUM5);
			tutorialLock = true;

			map.map.addUpdateObject(hero.sprite);
			hero.sprite.setAnimation((byte) 0, (byte) 4, true);
			hero.acted = false;
			hero.flags &= ~0x20;
			tipFlags |= 0x08000000;
			break;

		case 128:
			final MapObject cammo = hero.sprite;
			final int camx = cammo.originX;
			final int camy = cammo.originY;
			final Unit camu = unitAt(camx + 2, camy + 1);
			map.map.removeObject(camu.sprite, true);
			showItemStats(149, 155, null);
			break;

		case 256:
			showItemStats(149, 156, null);
			mapCursor.visible = true;
			break;

		case 512:
			tutorialLock = false;
			handleKeyEvent(0, 0, 54);
			handleKeyEvent(2, 0, 54);
			tutorialLock = true;
			// The text is placed three quarters down the screen. A height of 320 gives 320 * 3 >>
			// 2 = 240.
			showText(strings[157], 0xFFFFFF, -255,
					(screenHeight * 3 >> 2), 0x78);
			eventQueue.addCommand(3, 30, null);
			break;

		case 1024:
			tutorialLock = false;
			handleKeyEvent(0, 0, 52);
			handleKeyEvent(2, 0, 52);
			tutorialLock = true;
			showText(strings[158], 0xFFFFFF, -255,
					(screenHeight * 3 >> 2), 0x78);

			step = 0;
			break;

		case 2048:
			showItemStats(149, 159, null);
			break;

		case 4096: {
			final TileMap tmap = map.map;

			// end of a phase: clear the tile mark and show the message
			if (step >= 7 && (step < 10 || step >= 17)) {
				// The tile index is row-major, x + y * mapWidth. This must match how tileFlags is
				// laid out.
				map.map.tileFlags[targetTile.originX + targetTile.originY
						* mapWidth] &= ~0x20;
				showItemStats(149, step <= 7 ? 160 : 161, null);
				if (step == 7) {
					step = 10;
					tipFlags |= 0x1000;
				}
				targetTile = null;
				break;
			}

			// start of a phase: find the tile object to animate
			if (step == 0 || step == 10) {
				// The first phase looks for object type 3 on tiles flagged 0x20000. The second
				// looks for type 9 on tiles flagged 0x800000.
				final int usedFlag = step < 7 ? 0x20000 : 0x800000;
				final int num = step < 7 ? 3 : 9;
				search: for (int c = 0; c < tmap.tileFlags.length; c++) {
					if ((tmap.tileFlags[c] & usedFlag) != 0) {
						for (int layer = 0; layer < tmap.tileCounts[c]; layer++) {
							if (map.map.mapObjects[layer][c].type == num) {
								targetTile = map.map.mapObjects[layer][c];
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
								new Integer(0), booleans[0], booleans[1] });
				eventQueue.addCommand(6, 0, targetTile);
				eventQueue.addCommand(3, 15, null);
			}

			// alternate between showing and hiding the tile object
			if (step % 2 == 0) {
				tmap.placeObject(targetTile, targetTile.originX,
						targetTile.originY);
			} else {
				tmap.removeObject(targetTile, true);
			}

			eventQueue.addCommand(3, 15, null);
			tipFlags |= 0x1000;
			step++;
			break;
		}

		case 8192:
			commandArgs = new Object[] { hero.sprite, new Integer(0), new Integer(0),
					booleans[0], booleans[1] };
			eventQueue.addCommand(26, 3, commandArgs);
			break;
		
		case 16384:
			showItemStats(149, 162, null);
			break;
			
		case 32768:
			final TileMap tiles = map.map;

			tutorialLock = false;
			tiles.removeObject(mapCursor, true);
			// The view is centred on pendingPos before the cursor is moved there, so the cursor
			// lands on screen.
			map.screenCenterToTile(pendingPos);
			tiles.placeObject(mapCursor, pendingPos[0], pendingPos[1]);
			cursorX = pendingPos[0];
			cursorY = pendingPos[1];
			handleKeyEvent(0, 0, 42);
			handleKeyEvent(2, 0, 42);
			tutorialLock = true;
			eventQueue.addCommand(3, 60, null);
			break;
			
		case 65536:
			showItemStats(149, 163, null);
			break;
			
		case 131072:
			tutorialLock = false;
			handleKeyEvent(0, 0, 35);
			handleKeyEvent(2, 0, 35);
			handleKeyEvent(0, 0, 35);
			handleKeyEvent(2, 0, 35);
			tutorialLock = true;
			eventQueue.addCommand(3, 60, null);
			break;
			
		case 262144:
			tutorialLock = false;
			handleKeyEvent(0, 0, 35);
			handleKeyEvent(2, 0, 35);
			tutorialLock = true;
			showItemStats(149, 164, null);
			hero.sprite.setAnimation((byte) 0, (byte) 0, true);
			break;
		}
	}

	/**
	 * Draws the current state: a loading bar while the staged loading runs (each paint moves the
	 * battle's loading on one step), the story and ending texts, the map or the base under the
	 * menus of the state, the running conversation, the popup, the info text and the damage and
	 * money numbers.
	 */
	public final void paintScreen(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		if (!resourcesLoaded || !ready) {
			// the battle is loaded in five steps, one per frame; the other states load at once
			GameMidlet.drawLoadingBar(g, currentState == 5 && !resourcesLoaded ? step++ : step, 5, 0x777777);
			return;
		}
		int state = currentState;
		// the system menu and its dialogs are drawn over the screen they were opened from
		if (state == 12 || state >= 14 && state <= 20) {
			state = savedState;
		}
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		switch (state) {
		case 2:
			drawScrollingLabels(g, 120);
			g.drawImage(banner, screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
			break;
		case 13:
			drawScrollingLabels(g, 0);
			break;
		case 5:
		case 6:
		case 9:
		case 10:
			drawMapAndHud(g);
			drawDamageDisplays(g);
			break;
		case 11:
			Image background = secState == 20 && bgImage != null || altImage == null ? bgImage : altImage;
			g.drawImage(background, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
			// the money, after its coin while the coin is loaded
			int moneyX = 4;
			if (coinImage != null) {
				g.drawImage(coinImage, 4, 4, Graphics.TOP | Graphics.LEFT);
				moneyX += coinImage.getWidth() + 4;
			}
			g.setColor(0xFFFFFF);
			g.setFont(menuFont);
			g.drawString(String.valueOf(funds), moneyX, 4, Graphics.TOP | Graphics.LEFT);
			break;
		}
		// in the base a running talk is drawn over the page's menus, below
		if (conversation.done && currentState != 11) {
			conversation.paint(g);
		}
		switch (currentState) {
		case 6:
			if (secState == 3 || secState == 4 || secState == 8 || secState == 9 || secState == 12 || secState == 15 || secState == 17) {
				menuMain.paint(g, menuMain.visible);
			} else if (secState == 11 || secState == 13 || secState == 14 || secState == 19) {
				itemList.paint(g, itemList.visible);
				if (secState == 19) {
					drawListFrame(g);
				}
			}
			break;
		case 9:
		case 10:
			menuMain.paint(g, menuMain.visible);
			break;
		case 11:
			if (secState == 28) {
				popupMenu.paint(g, popupMenu.visible);
			} else if (secState < 19) {
				menuMain.paint(g, menuMain.visible);
			} else {
				itemList.paint(g, itemList.visible);
				if (secState == 19 || secState == 20) {
					drawListFrame(g);
				}
				if (secState >= 22) {
					confirmMenu.paint(g, confirmMenu.visible);
				}
			}
			if (conversation.done) {
				conversation.paint(g);
			}
			break;
		case 12:
			systemMenu.paint(g, systemMenu.visible);
			if (secState == 1) {
				menuConfirm.paint(g, menuConfirm.visible);
			} else if (secState == 26) {
				itemList.paint(g, itemList.visible);
			}
			break;
		case 17:
		case 19:
			menuConfirm.paint(g, menuConfirm.visible);
			if (extraDialog) {
				confirmMenu.paint(g, confirmMenu.visible);
			}
			break;
		case 14:
		case 16:
		case 18:
		case 20:
			confirmMenu.paint(g, confirmMenu.visible);
			break;
		case 22:
			// the memory figures kept when loading ran out of memory
			g.setColor(0xFFFFFF);
			g.drawString(screenHeight + "/" + screenWidth, 0, 0, Graphics.TOP | Graphics.LEFT);
			break;
		}
		if (popupState == -1) {
			popupMenu.paint(g, true);
		}
		if (cooldown > 0 && hintPanel.visible) {
			hintPanel.paint(g, false);
		}
	}

	/**
	 * Counts up and draws the queued damage and money numbers, rising from their tiles. A row
	 * waits while its kind is negative, shows for 22 frames and is then freed.
	 */
	private void drawDamageDisplays(Graphics g) {
		for (int i = 0; i < damageDisplays.length; i++) {
			final int[] display = damageDisplays[i];
			if (display[5] == -255) {
				continue;
			}
			if (display[5]++ < 0) {
				continue;
			}
			final int x = display[0] - map.leftX + map.offsetX;
			final int y = display[1] - map.upperY + map.offsetY - display[5];
			if (display[4] != Integer.MAX_VALUE) {
				if ((display[2] += display[3]) > display[4] || display[3] == 0) {
					display[2] = display[4];
				}
				OptionList.drawNumber(g, menuMain.imgCheck, display[2], 1, x, y - 24, 8, 8, 8);
			}
			if (display[6] >= 0) {
				if ((display[6] += display[7]) > display[8] || display[7] == 0) {
					display[6] = display[8];
				}
				g.setFont(menuFont);
				g.setColor(0xFFFF7F);
				g.drawString("+" + display[6], x, y - 12, Graphics.TOP | Graphics.HCENTER);
			}
			if (display[5] >= 22) {
				display[5] = -255;
			}
		}
	}

	/** Draws the left and right arrows beside the list title: the list can turn to another unit. */
	private void drawTurnBar(Graphics graphics, int y) {
		int x = itemList.left + 12;
		graphics.setClip(x, y, 13, 13);
		graphics.drawImage(itemList.imgArrow, x - 26, y, Graphics.TOP | Graphics.LEFT);
		x = itemList.right - 13;
		graphics.setClip(x, y, 13, 13);
		graphics.drawImage(itemList.imgArrow, x - 39, y, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	private void drawScrollingLabels(Graphics g, int offsetY) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);

		int height = defaultFont.getHeight() + 2;
		g.setClip(0, offsetY, screenWidth, (screenHeight - offsetY) - 10);

		int curY = offsetY + ((this.labelScroll) >> 8);
		// This counts the lines that fit in the clip, plus one more so a partly scrolled line at
		// the bottom is still drawn.
		int maxLines = (((screenHeight - offsetY) - 10) + 2) / height + 1;
		// This is capped by the labels left from labelIndex, so labels[labelIndex + i] never runs
		// past the array.
		int lineCount = (labels.length - labelIndex) > maxLines
				? maxLines
				: (labels.length - labelIndex);

		g.setFont(defaultFont);

		// the first four lines fade in when the block starts near the top
		boolean isInFadeInZone = curY < (offsetY +
				(height << 2));
		// lines below this position fade out towards the bottom
		int fadeOutStart = (maxLines - 4) * height + offsetY;
		for (int i = 0; i < lineCount; i++) {
			if (isInFadeInZone && i < 4) {

				// Fade-in brightness grows as curY nears offsetY + 4 lines. With height 14, a line
				// 42 pixels above that edge gets luma 42*255/42 = 255, so 0xFFFFFF minus 255 in
				// each channel gives black; at luma 0 or below it is plain white.
				int luma = (((offsetY + (height << 2)) - curY) * 255) / (height * 3);
				if (luma > 0) {
					g.setColor(16777215 - (luma << 16) - (luma << 8) - luma);
				} else {
					g.setColor(16777215);
				}
			} else if (curY > fadeOutStart) {

				int fadeRange = (screenHeight - 10) - fadeOutStart;
				// Brightness runs linearly from 255 at fadeOutStart down to 0 at the bottom edge
				// (screenHeight - 10); half-way down the range gives about 127, a mid grey.
				int luma = ((fadeRange - curY + fadeOutStart) * 255) / fadeRange;
				g.setColor(luma << 16 | luma << 8 | luma);
			} else
				g.setColor(16777215);
			int textY = curY;

			// When offsetY is 120 the text is left aligned at x = 6; otherwise each line is
			// centred on the screen.
			g.drawString(labels[labelIndex+i], offsetY == 120? 6 : ((screenWidth - defaultFont.stringWidth(labels[labelIndex+i]))) >> 1,textY, Graphics.TOP | Graphics.LEFT);
			curY += height;
		}

		// offsetY is fixed point with 8 fraction bits: each frame lifts the block by 200/256 of a
		// pixel. Once less than one line height of offset is left, the top label is dropped and
		// one line height (height << 8) is added back, so the text on screen does not jump.
		if ((this.labelScroll -= 200) >> 8 < height) {
			labelIndex++;
			this.labelScroll += height << 8;
		}

		g.setClip(0, 0, screenWidth, screenHeight);
	}

	private void drawListFrame(Graphics graphics) {
		if (currentState != 11) {
			int frameWidth = itemList.width - 13 >> 1;
			int frameLeft = itemList.left + frameWidth;
			int frameTop = itemList.top - 6;
			graphics.setClip(frameLeft, frameTop, 13, 13);
			graphics.drawImage(itemList.imgArrow, frameLeft, frameTop, Graphics.TOP | Graphics.LEFT);
			frameTop = itemList.listBottom + 12 - 6;
			graphics.setClip(frameLeft, frameTop, 13, 13);
			graphics.drawImage(itemList.imgArrow, frameLeft - 13, frameTop, Graphics.TOP | Graphics.LEFT);
		}
		if (returnState == 0 || currentState == 11) {
			drawTurnBar(graphics,
					itemList.top + (itemList.titleBottom - itemList.top + 12 - 13 >> 1));
		}

	}

	private void drawMapAndHud(Graphics graphics) {
		int tileIndex;

		IsoEngine isoEngine = map;

		if (comboCount >= 0) {
			isoEngine.setRenderSize(revealWidth, revealHeight);
			if (isoEngine.visible == null)
				return;
			// When the reveal has reached the full visible size, the render size is reset and
			// comboCount set to -2. That stops this block on later frames.
			if (revealWidth == isoEngine.visible.length &&
					revealHeight == isoEngine.visible[0].length) {
				isoEngine.setRenderSize(0, 0);
				comboCount = -2;
			}

			// The reveal grows by 2 tiles per frame on each axis and is capped at the size of the
			// visible array.
			if (revealWidth < isoEngine.visible.length) {
				revealWidth += 2;
				revealWidth = revealWidth > isoEngine.visible.length ?
						isoEngine.visible.length :
						revealWidth;
			}

			if (revealHeight < isoEngine.visible[0].length) {
				revealHeight += 2;
				revealHeight = revealHeight > isoEngine.visible[0].length ?
						isoEngine.visible[0].length :
						revealHeight;
			}

			comboCount++;
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		try {
			isoEngine.render(graphics);
		} catch (RuntimeException runtimeException) {
			runtimeException.printStackTrace();
		}
		Unit unit = null;

		if (effectsInUse == 0) {
			unit = drawUnitPanel(graphics);
		}

		// The HUD panel is redrawn only when the cursor moves to another tile; hudTile caches
		// the last tile drawn.
		tileIndex = cursorX + cursorY * mapWidth;
		if (hudTile != tileIndex) {
			updateHudPanel(unit, tileIndex);
		}

		graphics.drawImage(hudBuffer, 0, screenHeight - 30, Graphics.TOP | Graphics.LEFT);

	}

	final void drawUnitOverlay(MapObject mapObject, Graphics graphics) {
		Unit unit;
		if (effectsInUse == 0) {
			unit = (Unit) unitsByObject.get(mapObject);
			int[] posCache = savedPos;

			// The bar shows only for units that are damaged but alive; full or empty units get no
			// bar.
			if (unit.hp < unit.hpMax && unit.hp > 0) {
				map.tileToPixel(posCache, unit.sprite.originX, unit.sprite.originY);
				int hpBarLeft = posCache[0] - map.leftX-12;
				int hpBarTop = posCache[1] - map.upperY-3+6;
				// The percentage is taken first and then scaled to a 24 pixel bar: hp 30 of
				// hpMax 80 gives 37 * 24 / 100 = 8 pixels of fill. The rest of the 24 pixels is
				// drawn in the second colour.
				int hpFillWidth = unit.hp * 100 / unit.hpMax * 24 / 100;
				graphics.setColor(8388479);
				graphics.fillRect(hpBarLeft, hpBarTop, hpFillWidth, 3);
				graphics.setColor(16744319);
				graphics.fillRect(hpBarLeft + hpFillWidth, hpBarTop, 24 - hpFillWidth, 3);
			}

			// While any commander is waiting, no action marker is drawn.
			if (eventQueue.isWaiting || playerArmy.isWaiting || enemyArmy.isWaiting) {
			} else if ((unit.flags > 0) && unit.acted) {
				map.tileToPixel(posCache, unit.sprite.originX, unit.sprite.originY);
				int markerLeft = posCache[0] - map.leftX - 9;
				int markerTop = posCache[1] - map.upperY-9;
				menuB.draw(graphics, markerLeft, markerTop, 0, 0, 0);
			}
		}
		return;
	}

	private void updateHudPanel(Unit unit, int tileIndex) {
		short structureType;
		int flags;
		ImageSet imageSet;

		hudTile = tileIndex;

		hudGraphics.setColor(0);
		hudGraphics.fillRect(0, 0, 48, 30);
		byte groundLayer = map.map.tileImages[0][tileIndex];
		if (groundLayer >= 0) {
			int columns = map.imageCols[groundLayer];
			int tileCode = map.map.tileImages[1][tileIndex];
			// The tile code is split into column and row of the tile sheet, with 48x24 pixel
			// tiles: code 7 with 3 columns gives an x offset of 48 and a y offset of 48.
			int tileRow = tileCode % columns * 48;
			int tileCol = tileCode / columns * 24;
			hudGraphics.setClip(0, 3, 48, 24);
			hudGraphics.drawImage(map.images[groundLayer], 0 - tileRow, 3 - tileCol, Graphics.TOP | Graphics.LEFT);
			hudGraphics.setClip(0, 0, 240, 30);
		}

		int count = map.map.tileCounts[tileIndex];
		for (int i = 0; i < count; i++) {
			MapObject mapObject = map.map.mapObjects[i][tileIndex];
			if (!(mapObject instanceof Cursor)) {
				structureType = mapObject.type;
				if (!(structureType == 112 ||
						structureType == 100 ||
						structureType == 118 ||
						structureType == 117 ||
						structureType == 120)) {
					// The overlay sprite is removed for the thumbnail draw and then put back, so
					// the shared object is left as it was.
					imageSet = mapObject.overlaySprite;
					mapObject.overlaySprite = null;
					mapObject.draw(hudGraphics, 24, 18);
					mapObject.overlaySprite = imageSet;
				}
			}
		}
		if (unit == null) {
			flags = 0;
		} else {
			if (unit.nameId > 5 && unit.hp == unit.hpMax) {
				flags = -1;
			} else {
				// The four unit stats are packed one per byte, top byte first, for drawFlagIcons.
				// A value of -1 makes every byte 255, so all four show the "maxed" icons.
				flags = (
						((computeAttack(unit) << 24) |
								(computeDexterity(unit) << 16) |
								(unit.moveMax << 8))
								| computeDefense(unit)
				);
			}
		}

		hudGraphics.setClip(0, 0, 240, 30);
		hudGraphics.drawImage(iconB, 48, 0, Graphics.TOP | Graphics.LEFT);
		drawFlagIcons(hudGraphics, 0, flags);
		// The second row takes the tile flags through terrainModifiers and draws them as signed
		// values.
		flags = map.map.getTileFlagsAt(1048575, tileIndex);
		drawFlagIcons(hudGraphics, 1, terrainModifiers(flags));

	}

	private Unit drawUnitPanel(Graphics graphics) {
		Unit unit;
		Image backgroundImage;
		int iconCode;
		int currentValue;
		int maxValue;
		int drawY;
		Image barImage;

		unit = unitAt(cursorX, cursorY);
		if (unit == null) {
			unit = activeUnit;
		}

		if (activeSide == 1 && unit != null) {
			if (unit.nameId > 5) {
				backgroundImage = bannerB;
				switch (unit.nameId) {
					case 8:
					case 20:
						iconCode = 6;
						break;
					case 18:
					case 19:
						iconCode = 5;
						break;
					case 9:
					case 10:
					case 13:
					case 15:
						iconCode = 8;
						break;
					default:
						iconCode = 7;
						break;
				}
			} else {
				backgroundImage = bannerA;
				iconCode = unit.nameId;
			}

			drawTileCropped(graphics, iconCode, backgroundImage, 0, 0);

			drawY = 2;
			int y = 0;
			currentValue = unit.hp;
			maxValue = unit.hpMax;
			iconCode = 4;
			barImage = hudB;

			// Units with nameId above 5 draw only the first bar (hp/hpMax). Others also draw a
			// second bar (ammo/ammoMax), lower down at y 24.
			for (int pass = 0; pass < (unit.nameId > 5 ? 1 : 2); pass++) {
				// Values over the maximum are clamped, so the bar clip is never wider than the bar
				// image.
				if (currentValue > maxValue) {
					System.out.println(
							new StringBuffer()
									.append("Val > valMax, val=")
									.append(currentValue)
									.append(", valMax=")
									.append(maxValue)
									.toString()
					);
					currentValue = maxValue;
				}

				// maxValue must not be zero here, or this division throws.
				int barWidth = barImage.getWidth() * currentValue / maxValue;
				int barHeight = barImage.getHeight();
				graphics.setClip(83, iconCode, barWidth, barHeight);
				graphics.drawImage(barImage, 83, iconCode, Graphics.TOP | Graphics.LEFT);

				graphics.setClip(0, 0, screenWidth, screenHeight);

				int panelWidth = hudA.getWidth();
				int panelHeight = hudA.getHeight();
				int partHeight = panelHeight >> 1;
				graphics.setClip(62, drawY, panelWidth, partHeight);
				graphics.drawImage(hudA, 62, drawY - y, Graphics.TOP | Graphics.LEFT);

				graphics.setClip(0, 0, screenWidth, screenHeight);

				int digits;
				// The digit count sizes the centred "current/max" text, and the extra count is for
				// the separator icon. A maxed value draws three fixed icons instead.
				if (unit.nameId > 5 && unit.hp == unit.hpMax) {
					digits = 7;
				} else {
					int temp = maxValue;
					digits = 1;
					while (temp > 0) {
						digits++;
						temp /= 10;
					}
					temp = currentValue;
					while (temp > 0) {
						digits++;
						temp /= 10;
					}
				}

				int totalTextWidth = digits * 8;
				int panelStartX = (panelWidth - totalTextWidth) / 2;
				int textStartX = 62 + panelStartX;
				int textY = drawY + partHeight + 2;
				int afterDrawX = drawValue(graphics, textStartX, textY, currentValue,
						unit.nameId > 5 && unit.hp == unit.hpMax, false);

				graphics.setClip(afterDrawX, textY, 8, 8);
				graphics.drawImage(digitsImage, afterDrawX - 32, textY - 8, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(0, 0, screenWidth, screenHeight);

				afterDrawX += 8;
				drawValue(graphics, afterDrawX, textY, maxValue,
						unit.nameId > 5 && unit.hp == unit.hpMax, false);

				if (pass == 1) break;

				y = hudA.getHeight() >> 1;
				drawY = 24;
				currentValue = unit.ammo;
				maxValue = unit.ammoMax;
				iconCode = 26;
				barImage = hudC;
			}
		}
		return unit;

	}

	private int drawValue(Graphics graphics, int x, int y, int value, boolean maxed, boolean useFixedWidth) {
		if (maxed) {
			// If the unit is maxed, just show three icons
			for (int i = 0; i < 3; i++) {
				graphics.setClip(x, y, 8, 8);
				graphics.drawImage(digitsImage, x - 48, y - 8, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				x += 8;
			}
		} else {
			int width;
			if (useFixedWidth) {
				width = 3;
			} else {
				// Calculate width by counting digits
				int temp = value;
				width = 0;
				// A value of 0 gives width 0 here.
				while (temp > 0) {
					width++;
					temp /= 10;
				}
			}

			OptionList.drawNumber(graphics, digitsImage, value, width, x, y, 8, 8, 8);
			x += width * 8;
		}
		return x;
	}

	private static void drawTileCropped(Graphics graphics, int tileIndex, Image image, int x, int y) {
		// The image is a sheet of 60x60 cells read row by row: index 5 with 4 cells per row picks
		// row 1, column 1.
		int tilesPerRow = image.getWidth() / 60;

		int rowOffset = (tileIndex / tilesPerRow) * 60;
		int colOffset = (tileIndex % tilesPerRow) * 60;

		graphics.setClip(x, y, 60, 60);

		graphics.drawImage(image, x - colOffset, y - rowOffset, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	// draws the four bytes of value as numbers, lowest byte rightmost
	private void drawFlagIcons(Graphics g, int mode, int value) {
		int charWidth = 8, textX = 221;
		int rowTop = mode == 0 ? 0 : 15;

		if (mode == 0) {
			textX -= 16;
		}

		int flags = value;
		boolean hideSign = false;
		boolean negative = true;
		int digitCount = 0;

		for (int i = 0; i < 4; i++) {
			int currentVal = flags & 0xFF;
			if (mode == 1) {
				textX += 2 * charWidth;

				g.setClip(textX - charWidth, rowTop + 3, charWidth, charWidth);
				g.drawImage(digitsImage, textX - charWidth - 5 * charWidth, rowTop + 3 - charWidth, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, 240, 30);

				textX -= 3 * charWidth;

				hideSign = currentVal == 0;
				// In mode 1 each byte is read as signed; values over 127 are sign-extended before
				// drawing. Zero and negative values hide the leading sign icon.
				negative = currentVal > 127;
				if (negative) {
					currentVal |= 0xFFFFFF00;
					hideSign = true;
				}
			}

			// A byte of 255 that is not negated (mode 0) is drawn as three "maxed" icons rather
			// than digits.
			if (currentVal == 255) {
				for (int j = 0; j < 3; j++) {
					g.setClip(textX, rowTop + 3, charWidth, charWidth);
					g.drawImage(digitsImage, textX - 6 * charWidth, rowTop + 3 - charWidth, Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, 240, 30);
					textX += charWidth;
				}
				textX -= 3 * charWidth;
			} else {
				digitCount = OptionList.drawNumber(g, digitsImage, currentVal, mode == 0 ? 3 : 2, textX, rowTop + 3, charWidth + 1, charWidth, charWidth);
			}

			if (mode == 1 && !hideSign) {
				int signOffset = negative ? 3 * charWidth : 2 * charWidth;
				g.setClip(textX - charWidth - 1, rowTop + 3, charWidth, charWidth);
				g.drawImage(digitsImage, textX - (digitCount - 1) * charWidth - 1 - signOffset, rowTop + 3 - charWidth, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, 240, 30);
			}

			// The next byte is drawn 48 pixels further left, so the lowest byte stays rightmost.
			textX -= 6 * charWidth;
			flags >>>= 8;

			if (mode == 1) {
				textX += charWidth;
			}
		}
	}

    /** A state set since the last frame becomes the current one, before it is loaded or run. */
    private void takePendingState() {
        if (nextState != -1) {
            currentState = nextState;
            nextState = -1;
        }
    }

    /**
     * Loads what the current state needs; a no-op while resourcesLoaded. Several battle steps
     * return before the end, so resourcesLoaded stays false and the canvas stays stopped until a
     * later call reaches the end. On OutOfMemoryError the loaded images are dropped, nextState
     * becomes 22, and nothing is thrown.
     */
    public final void loadResources() throws IOException {
        if (resourcesLoaded) {
            return;
        }
        takePendingState();
        try {
            canvas.setKeysEnabled(false);
            strings = GameMidlet.strings;
            System.out.println(new StringBuffer().append("GameCanvalet.allocateResources(), gameState=").append(stateNames[currentState])
                    .toString());
            if (tilesetsPak == null) {
                tilesetsPak = new ScriptReader("tilesets.pak");
            }
            if (gameuiPak == null) {
                gameuiPak = new ScriptReader("gameui.pak");
            }
            if (convoPak == null) {
                convoPak = new ScriptReader("convo.pak");
            }
            if (Conversation.bottomLeftImage == null) {
                Conversation.bottomLeftImage = gameuiPak.loadImage(0);
                Conversation.bottomRightImage = gameuiPak.loadImage(1);
            }
            // A zero first entry is taken to mean the table has not been read, so a file whose
            // first value is 0 is read again on each activation.
            if (statBaseCost[0] == 0) {
                // The record layout is fixed: per skill, one short, two bytes, then 13 flag bytes,
                // for 9 skills; a shorter file raises EOFException out of this method.
                DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/skill.cfg"));
                for (int i = 0; i < 9; i++) {
                    statBaseCost[i] = stream.readShort();
                    growthRate[i] = stream.readByte();
                    statInfluence[i] = stream.readByte();
                    for (int j = 0; j < 13; j++) {
                        statGains[i][j] = stream.readByte();
                    }
                }
                stream.close();
            }
            if (equipPrices[0][0] == 0) {
                // Per slot, one short, one byte and 14 sprite bytes, for 11 × 3 slots; the first
                // id being 0 again means "not yet read".
                DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/equip.cfg"));
                for (int i = 0; i < 11; i++) {
                    for (int j = 0; j < 3; j++) {
                        equipPrices[i][j] = stream.readShort();
                        equipInfluence[i][j] = stream.readByte();
                        for (int k = 0; k < 14; k++) {
                            equipBonuses[i][j][k] = stream.readByte();
                            System.out.print(equipBonuses[i][j][k]);
                        }
                        System.out.println();
                    }
                }
                stream.close();
            }
            // The map cache and first menu image are loaded only at the two lowest memory levels.
            if (GameMidlet.memProfile < 2 && statIcons == null) {
                statIcons = new ImageSet();
                statIcons.image = gameuiPak.loadImage(16);
                itemIcons = new ImageSet();
                itemIcons.image = gameuiPak.loadImage(17);
            }
            IsoEngine map = this.map;
            // A pending nextState overrides currentState; -1 means none is pending.
            switch (nextState == -1 ? currentState : nextState) {
                case 0:
                    // On the first call the state-0 branch only sets the flag and returns early,
                    // so setup completes on a later call.
                    if (step < 1) {
                        step = 1;
                        return;
                    }
                    break;
                case 1:
                    if (GameMidlet.memProfile < 2) {
                        initEngine();
                    }
                    break;
                case 3:
                    {
                        loadIcons();
                        if (bannerB == null) {
                            // reuse image 4 if a conversation already holds it
                            boolean notLoaded = true;
                            for (int i = 0; i < 4; i++) {
                                if (Conversation.iconIds[i] == 4) {
                                    notLoaded = false;
                                    bannerB = Conversation.icons[i];
                                    break;
                                }
                            }
                            if (notLoaded) {
                                bannerB = gameuiPak.loadImage(4);
                            }
                        }
                        labels = null;
                        int convo = 0;
                        // Missions 2 and 3 use their own opening conversations; all other missions
                        // use 0.
                        switch (mission) {
                            case 2:
                                convo = 3;
                                break;
                            case 3:
                                convo = 6;
                                break;
                            default:
                                break;
                        }
                        startConversation(convo, 33);
                        popupState = -2;
                    }
                    // falls through
                case 2:
                    // The text and banner are loaded only when currentState is 2, not when
                    // state 3 falls through or nextState selects 2.
                    if (currentState == 2) {
                        labels = Conversation.wrapText(strings[30], defaultFont, screenWidth - 12);
                        banner = gameuiPak.loadImage(2);
                    }
                    canvas.setDelay(33);
                    break;
                case 5:
                    // battle, loaded in steps
                    switch (step) {
                        case 0:
                            activeUnit = null;
                            for (int i = 0; i < retiredUnits.length; i++) {
                                retiredUnits[i] = null;
                            }
                            // At memory level 1 or above, the inter-mission images are released
                            // before the battle is loaded.
                            if (GameMidlet.memProfile >= 1) {
                                for (int i = 0; i < 6; i++) {
                                    if (buttons[i] != null) {
                                        buttons[i].frameSprite.image = null;
                                    }
                                }
                                initEngine();
                                coinImage = null;
                                altImage = null;
                                bgImage = null;
                            }
                            unitsByObject.clear();
                            if (secState == 1) {
                                // When a conversation is already running, its paused flag and
                                // track are saved instead of starting a new one.
                                if (conversation.done) {
                                    conversation.paused = !soundPlayer.isPlaying();
                                    conversation.track = GameMidlet.soundPlayer.playingIndex;
                                } else {
                                    // Missions outside 1..16 are rejected here.
                                    if (mission < 1 || mission > 16) {
                                        throw new IllegalStateException();
                                    }
                                    int convo = 1;
                                    switch (mission) {
                                        case 2:
                                            convo = 4;
                                            break;
                                        case 3:
                                            convo = 7;
                                            break;
                                        default:
                                            break;
                                    }
                                    startConversation(convo, 33);
                                }
                            }
                            loadIcons();
                            return;
                        case 1:
                            {
                                if (bannerB == null) {
                                    // reuse image 4 if a conversation already holds it
                                    boolean notLoaded = true;
                                    for (int i = 0; i < 4; i++) {
                                        if (Conversation.iconIds[i] == 4) {
                                            notLoaded = false;
                                            bannerB = Conversation.icons[i];
                                            break;
                                        }
                                    }
                                    if (notLoaded) {
                                        bannerB = gameuiPak.loadImage(4);
                                    }
                                }
                                if (digitsImage == null) {
                                    digitsImage = gameuiPak.loadImage(5);
                                }
                                if (hudA == null) {
                                    hudA = gameuiPak.loadImage(6);
                                    hudB = gameuiPak.loadImage(7);
                                    hudC = gameuiPak.loadImage(8);
                                }
                                if (iconB == null) {
                                    iconB = gameuiPak.loadImage(9);
                                }
                                if (hudD == null) {
                                    hudD = gameuiPak.loadImage(10);
                                }
                                // Loading a save skips the mission unit file, the commander resets and
                                // the party carry-over below.
                                resetForBattle(!loadingSave);
                                if (!loadingSave) {
                                    loadResources("/mapobj.mod", new StringBuffer().append("/unitDef").append(mission).toString());
                                    eventQueue.reset();
                                    playerArmy.reset();
                                    enemyArmy.reset();
                                    for (int i = 0; i < Commander.unitPool.length; i++) {
                                        Commander.unitPool[i] = null;
                                    }
                                    Hashtable images = this.map.imageCache;
                                    Short key4 = new Short((short) 4);
                                    if (images.get(key4) == null) {
                                        images.put(key4, tilesetsPak.loadImage(4));
                                    }
                                    Short key5 = new Short((short) 5);
                                    if (images.get(key5) == null) {
                                        images.put(key5, tilesetsPak.loadImage(5));
                                    }
                                    for (short id = 10; id < 21; id++) {
                                        Short key = new Short(id);
                                        if (images.get(key) == null) {
                                            images.put(key, tilesetsPak.loadImage(id));
                                        }
                                    }
                                    loadMap(mission, loadRequested, null);
                                    if (mission == 1) {
                                        for (int i = 0; i < NUM_UNITS; i++) {
                                            // On mission 1 the party is seeded from the enemy
                                            // file's squad; this requires all six entries to be
                                            // non-null.
                                            units[i] = playerArmy.units[i].copy();
                                        }
                                    } else {
                                        // Later missions keep the carried-over stats; a slot
                                        // present in the file is flagged 0x4000000 on both copies,
                                        // and an empty slot is filled from the party.
                                        for (int i = 0; i < NUM_UNITS; i++) {
                                            if (playerArmy.units[i] == null) {
                                                playerArmy.units[i] = units[i].copy();
                                            } else {
                                                playerArmy.units[i].flags |= 0x4000000;
                                                units[i].flags |= 0x4000000;
                                            }
                                            Unit unit = playerArmy.units[i];
                                            Unit saved = units[i];
                                            unit.hp = unit.hpMax = saved.hpMax;
                                            unit.attack = saved.attack;
                                            unit.defense = saved.defense;
                                            unit.critical = saved.critical;
                                            unit.accuracy = saved.accuracy;
                                            unit.dexterity = saved.dexterity;
                                            unit.ammo = unit.ammoMax = saved.ammoMax;
                                            unit.movePoints = unit.moveMax = saved.moveMax;
                                            unit.hp = saved.hp;
                                            unit.rangeMin = saved.rangeMin;
                                            unit.rangeMax = saved.rangeMax;
                                            unit.influence = saved.influence;
                                        }
                                    }
                                }
                                int cellCount = mapWidth * mapHeight;
                                // The path buffers are reused when they already cover mapWidth ×
                                // mapHeight cells; for a 20 × 15 map that is 300 shorts each.
                                if (Commander.threatScores != null && Commander.threatScores.length >= cellCount) {
                                    return;
                                }
                                Commander.threatScores = null;
                                Commander.threatScores = new short[cellCount];
                                Commander.tileFlags = null;
                                Commander.tileFlags = new short[cellCount];
                                Commander.tileValues = null;
                                Commander.tileValues = new short[cellCount];
                                return;
                            }
                        case 2:
                            // The persistent sprite data is built once, and Commander.vertFramesB
                            // being non-null marks it as done.
                            if (Commander.vertFramesB == null) {
                                System.out.println("LOAD PERSISTENT DATA START");
                                playerSprite = map.getObject((short) 96);
                                menuB = (ImageSet) map.animatorsById.get(new Short((short) 23));
                                // The image set's image is taken from the map's cache, or loaded
                                // from the tileset pack and cached under the same key.
                                if (menuB.image == null) {
                                    Hashtable images = map.imageCache;
                                    Short key = (Short) map.animatorIds.get(menuB);
                                    menuB.image = (Image) images.get(key);
                                    if (menuB.image == null) {
                                        menuB.image = tilesetsPak.loadImage(key.shortValue());
                                        images.put(key, menuB.image);
                                    }
                                }
                                decalPool[0] = map.getObject((short) 110);
                                // One node is fetched and the rest are copies; afterwards
                                // decalCount is one less than the array length, 3 for four nodes.
                                decalCount = decalPool.length;
                                for (int i = 1; i < decalCount; i++) {
                                    decalPool[i] = decalPool[0].copy();
                                }
                                decalCount--;
                                selectionMarker = map.getObject((short) 116);
                                pathEndMarker = map.getObject((short) 119);
                                pathEndMarker.queuedFrame = 10;
                                pathEndMarker.originY = -1;
                                pathEndMarker.originX = -1;
                                // copies of the frames with the offset bytes set to
                                // (0, -24), (-24, -12) and (24, -12)
                                arrowFrames = pathEndMarker.aniOnePosition;
                                int length = arrowFrames[0].length;
                                arrowFramesXY = new int[1][length];
                                arrowFramesX = new int[1][length];
                                arrowFramesY = new int[1][length];
                                for (int i = 0; i < length; i++) {
                                    int frame = arrowFrames[0][i];
                                    // The top byte holds the x offset and the next byte the y
                                    // offset as signed bytes; 0xe8 is -24 and 0xf4 is -12, and
                                    // only the low 16 bits of the source frame are kept.
                                    arrowFramesXY[0][i] = 0xe80000 | frame & 0xffff;
                                    arrowFramesX[0][i] = 0xe8f40000 | frame & 0xffff;
                                    arrowFramesY[0][i] = 0x18f40000 | frame & 0xffff;
                                }
                                attackSprite = (Cursor) map.getObject((short) 114);
                                removalEffect = map.getObject((short) 100);
                                // The last entry of the first frame-time row is taken as the
                                // animation length, so the row must not be empty.
                                removalTime = removalEffect.aniOneTimes[0][removalEffect.aniOneTimes[0].length - 1];
                                Commander.slotUnits[0] = map.getObject((short) 17);
                                Commander.slotUnits[0].mode = -1;
                                for (int i = 1; i < 4; i++) {
                                    Commander.slotUnits[i] = Commander.slotUnits[0].copy();
                                    Commander.slotUnits[i].mode = -1;
                                }
                                effectPool[0] = map.getObject((short) 112);
                                effectsInUse = 0;
                                // effectCount is the highest index filled, 7 for eight slots, so
                                // the loop bound is inclusive.
                                effectCount = effectPool.length - 1;
                                for (int i = 1; i <= effectCount; i++) {
                                    effectPool[i] = effectPool[0].copy();
                                }
                                effectDelay = effectPool[0].aniOneTimes[0][effectPool[0].aniOneTimes[0].length - 1];
                                mapCursor = (Cursor) map.getObject((short) 127);
                                targetMarkers[0] = map.getObject((short) 117);
                                targetFrames = targetMarkers[0].aniOnePosition;
                                int propLength = targetFrames[0].length;
                                targetFramesXY = new int[1][propLength];
                                targetFramesX = new int[1][propLength];
                                targetFramesY = new int[1][propLength];
                                for (int i = 0; i < propLength; i++) {
                                    int frame = targetFrames[0][i];
                                    targetFramesXY[0][i] = 0xe80000 | frame & 0xffff;
                                    targetFramesX[0][i] = 0xe8f40000 | frame & 0xffff;
                                    targetFramesY[0][i] = 0x18f40000 | frame & 0xffff;
                                }
                                Commander.vertFramesB = map.getObject((short) 126).aniOnePosition[0];
                                Commander.sideFramesA = map.getObject((short) 123).aniOnePosition[0];
                                Commander.vertFramesA = map.getObject((short) 125).aniOnePosition[0];
                                Commander.spareUnit = map.getObject((short) 124);
                                Commander.sideFramesB = Commander.spareUnit.aniOnePosition[0];
                                moveMarkerTemplate = map.getObject((short) 120);
                                moveMarkers[0] = moveMarkerTemplate;
                                moveFrames = moveMarkerTemplate.aniOnePosition;
                                int leadLength = moveFrames[0].length;
                                moveFramesX = new int[1][leadLength];
                                moveFramesY = new int[1][leadLength];
                                moveFramesXY = new int[1][leadLength];
                                for (int i = 0; i < leadLength; i++) {
                                    int frame = moveFrames[0][i];
                                    moveFramesX[0][i] = frame & 0xffff | 0xe8000000 | 0xf40000;
                                    moveFramesY[0][i] = frame & 0xffff | 0x18000000 | 0xf40000;
                                    moveFramesXY[0][i] = frame & 0xffff | 0xe80000;
                                }
                                rangeMarkers[0] = map.getObject((short) 118);
                                rangeFrames = rangeMarkers[0].aniOnePosition;
                                int heroLength = rangeFrames[0].length;
                                rangeFramesXY = new int[1][heroLength];
                                rangeFramesX = new int[1][heroLength];
                                rangeFramesY = new int[1][heroLength];
                                for (int i = 0; i < heroLength; i++) {
                                    int frame = rangeFrames[0][i];
                                    rangeFramesXY[0][i] = 0xe80000 | frame & 0xffff;
                                    rangeFramesX[0][i] = 0xe8f40000 | frame & 0xffff;
                                    rangeFramesY[0][i] = 0x18f40000 | frame & 0xffff;
                                }
                                pathPool[0] = map.getObject((short) 98);
                                pathFrames = pathPool[0].aniOnePosition;
                                int rows = pathFrames.length;
                                int columns = pathFrames[0].length;
                                pathFramesXY = new int[rows][columns];
                                pathFramesX = new int[rows][columns];
                                pathFramesY = new int[rows][columns];
                                for (int i = 0; i < pathFrames.length; i++) {
                                    for (int j = 0; j < columns; j++) {
                                        int frame = pathFrames[i][j];
                                        pathFramesXY[i][j] = 0xe80000 | frame & 0xffff;
                                        pathFramesX[i][j] = 0xe8f40000 | frame & 0xffff;
                                        pathFramesY[i][j] = 0x18f40000 | frame & 0xffff;
                                    }
                                }
                                pathOverlay = pathPool[0].aniTwoPosition;
                                int overlayRows = pathOverlay.length;
                                int overlayColumns = pathOverlay[0].length;
                                pathOverlayXY = new int[overlayRows][overlayColumns];
                                pathOverlayXYReversed = new int[overlayRows][overlayColumns];
                                pathOverlayX = new int[overlayRows][overlayColumns];
                                pathOverlayXReversed = new int[overlayRows][overlayColumns];
                                pathOverlayY = new int[overlayRows][overlayColumns];
                                pathOverlayYReversed = new int[overlayRows][overlayColumns];
                                // here the offsets are moved relative to the frame's own offsets
                                for (int i = 0; i < pathOverlay.length; i++) {
                                    for (int j = 0; j < overlayColumns; j++) {
                                        int frame = pathOverlay[i][j];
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
                                        pathOverlayXY[i][j] = dy - 24 << 16 & 0xff0000 | frame & ~0xff0000;
                                        // Moves x by -24 and y by -12 relative to the frame; dx -
                                        // 24 << 24 truncates to the top byte, so an x of 0 is
                                        // stored as 0xE8.
                                        pathOverlayX[i][j] = dx - 24 << 24 | dy - 12 << 16 & 0xff0000 | frame & 0xffff;
                                        pathOverlayY[i][j] = dx + 24 << 24 | dy - 12 << 16 & 0xff0000 | frame & 0xffff;
                                    }
                                }
                                // copies with the columns in reverse order
                                for (int i = 0; i < pathOverlay.length; i++) {
                                    int target = overlayColumns - 1;
                                    for (int j = 0; j < overlayColumns; j++) {
                                        pathOverlayXYReversed[i][target] = pathOverlayXY[i][j];
                                        pathOverlayXReversed[i][target] = pathOverlayX[i][j];
                                        pathOverlayYReversed[i][target] = pathOverlayY[i][j];
                                        target--;
                                    }
                                }
                                // Twice the last frame time of the path animation; if the last
                                // entry is 40, the limit is 80.
                                pathEffectTime = pathPool[0].aniOneTimes[0][pathPool[0].aniOneTimes[0].length - 1] << 1;
                                System.out.println("LOAD PERSISTENT DATA END");
                            }
                            return;
                        case 3:
                            if (triggerReplacement == null) {
                                triggerReplacement = map.getObject((short) 8);
                            }
                            // A fresh battle centres mapCursor on the map; its snapshot is taken
                            // in step 4, once the loadout is given.
                            if (!loadRequested && !loadingSave) {
                                cursorX = mapWidth >> 1;
                                cursorY = mapHeight >> 1;
                                map.map.placeObject(mapCursor, (short) cursorX, (short) cursorY);
                                cursorMoved = true;
                            }
                            map.cursor = mapCursor;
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
                            if (mission == 1 && (funds == 1000 || funds == 0)) {
                                useItemCounts[0] = 1;
                                useItemSlots[0][0] = 25089;
                                useItemCounts[1] = 1;
                                useItemSlots[1][0] = 25089;
                                useItemCounts[2] = 1;
                                useItemSlots[2][0] = 24705;
                                useItemCounts[3] = 2;
                                useItemSlots[3][0] = 24577;
                                useItemSlots[3][1] = 26626;
                                useItemCounts[4] = 1;
                                useItemSlots[4][0] = 25217;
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
                                specialItems[0] = 2563;
                                specialItems[1] = 515;
                                specialItems[2] = 2051;
                                specialItems[3] = 1539;
                                specialItems[4] = 515;
                                specialItems[5] = 1027;
                            }
                            // a fresh battle's snapshot, which Restart and Retry go back to
                            if (!loadRequested && !loadingSave) {
                                battleSnapshot = writeState(null);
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
                    for (int i = 0; i < retiredUnits.length; i++) {
                        retiredUnits[i] = null;
                    }
                    unitTemplates.clear();
                    unitsByObject.clear();
                    triggerReplacement = null;
                    canvas.setDelay(100);
                    eventQueue.reset();
                    playerArmy.reset();
                    enemyArmy.reset();
                    for (int i = 0; i < Commander.unitPool.length; i++) {
                        Commander.unitPool[i] = null;
                    }
                    if (map != null) {
                        releaseCache(true);
                    }
                    for (int i = 0; i < NUM_UNITS; i++) {
                        // Party sprites are reset to animation 0; units[] must hold six entries
                        // here.
                        if (units[i].sprite != null) {
                            units[i].sprite.setAnimation((byte) 0, (byte) 0, true);
                        }
                    }
                    loadIcons();
                    if (GameMidlet.memProfile < 2 && buttons[0] == null) {
                        initEngine();
                        IsoEngine freshMap;
                        // The object module is loaded only when the map has no image keys yet.
                        if ((freshMap = this.map).animatorIds.size() == 0) {
                            freshMap.loadMapObjects(new DataInputStream(getClass().getResourceAsStream("/mapobj.mod")), true);
                        }
                        buttons[0] = freshMap.getObject((short) 16);
                        for (int i = 1; i < 6; i++) {
                            buttons[i] = buttons[0].copy();
                        }
                        buttonsTime = buttons[0].aniOneTimes[0][buttons[0].aniOneTimes[0].length - 1];
                    }
                    if (GameMidlet.memProfile < 2) {
                        // alternate the facing of the party members
                        boolean first = true;
                        for (int i = 0; i < NUM_UNITS; i++) {
                            units[i].sprite.facing = first ? (byte) 1 : (byte) 3;
                            first = !first;
                        }
                    }
                    if (bgImage == null) {
                        bgImage = gameuiPak.loadImage(11);
                        if (GameMidlet.memProfile < 2) {
                            altImage = gameuiPak.loadImage(14);
                            coinImage = gameuiPak.loadImage(15);
                        }
                    }
                    // Flag bit 0x800000 in tipFlags requests a one-time dialog and is cleared
                    // once shown.
                    if ((tipFlags & 0x800000) != 0) {
                        showItemStats(323, 324, null);
                        tipFlags &= ~0x800000;
                    } else {
                        popupState = -2;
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
                        items[1] = strings[263 + (mission << 1)];
                        styles[1] = 1073741825;
                        colors[1] = 16711422;
                        items[2] = strings[263 + (mission + 1 << 1)];
                        styles[2] = 1073741825;
                        colors[2] = 16711422;
                        menuMain.setup(menuFont, 6, 1, null, null, items, styles, colors, 1, 8355711, -1, -1, -255, -255, 102);
                        secState = 18;
                        break;
                    }
                    System.out.println("allocateResources(): gameState == STATE_INTER_MISSION && gameSecState == SS_NONE");
                    buildBaseMenu();
                    secState = 0;
                    break;
                default:
                    break;
            }
            // The array is new each time, so its entry is always null and the menu is always
            // rebuilt.
            systemMenu.items = new String[1];
            if (systemMenu.items[0] != strings[19]) {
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
                systemMenu.setup(menuFont, 6, 1, GameMidlet.cursor, iconIds, items, styles, colors, 1, 16744319, 200, -1, -255, -255, 0);
            }
            resourcesLoaded = true;
            canvas.setKeysEnabled(true);
            return;
        } catch (OutOfMemoryError error) {
            // keep the memory figures and drop everything that was loaded
            screenWidth = (int) Runtime.getRuntime().totalMemory();
            screenHeight = screenWidth - (int) Runtime.getRuntime().freeMemory();
            this.map = null;
            tilesetsPak = null;
            gameuiPak = null;
            convoPak = null;
            Conversation.bottomLeftImage = null;
            Conversation.bottomRightImage = null;
            coinImage = null;
            altImage = null;
            bgImage = null;
            digitsImage = null;
            iconB = null;
            bannerA = null;
            bannerB = null;
            hudA = null;
            hudB = null;
            hudC = null;
            // State 22 is entered after the failure.
            currentState = 22;
            error.printStackTrace();
            return;
        }
    }

    /**
     * Advances the screen's state machine by one frame. currentState selects the top-level phase,
     * and secState selects the mode inside it. Any Throwable thrown here is caught and shown on a Form
     * with an Exit command, and then shutdown() runs, so one failing frame ends the game rather
     * than being retried.
     */
    public final void updateState() {
        takePendingState();
        // The transition log indexes stateNames and subStateNames directly, so every value
        // currentState or secState can take must have an entry in those arrays, or this throws before
        // the switch runs.
        if (currentState != lastLoggedState) {
            System.out.println(new StringBuffer().append("newState = ").append(stateNames[currentState]).append(", org state = ")
                    .append(stateNames[lastLoggedState]).toString());
            lastLoggedState = currentState;
        }
        if (secState != lastLoggedSecState) {
            System.out.println(new StringBuffer().append("newSecState = ").append(subStateNames[secState]).append(", old sec state = ")
                    .append(subStateNames[lastLoggedSecState]).toString());
            lastLoggedSecState = secState;
        }
        try {
            boolean updateMainMenu = false;
            boolean updateSprites = false;
            TileMap layer = null;
            IsoEngine map = this.map;
            if (map != null) {
                layer = map.map;
            }
            // The label lets the nested sub-state cases leave the whole state switch at once,
            // which skips the shared per-frame work further down in case 6.
            stateSwitch: switch (currentState) {
                case 0:
                    // The splash state waits one counted frame, then hands over through
                    // nextState rather than setting currentState directly.
                    if (step >= 1) {
                        nextState = 1;
                        resourcesLoaded = false;
                    }
                    break;
                case 1:
                    battleOver = false;
                    confirmMode = false;
                    // While a load is pending, the save is read on the frame when step is
                    // 1. The counter then resets to 0, so loadGame runs once per pass through 0
                    // and 1, and the state stays at 1 until loadRequested changes.
                    if (loadRequested) {
                        if (step == 1) {
                            loadGame(saveSlot);
                            canvas.setKeysEnabled(true);
                            step = 0;
                            break;
                        }
                        step++;
                        break;
                    }
                    nextState = 2;
                    ready = false;
                    resourcesLoaded = false;
                    break;
                case 5:
                    // Five frames are counted here, 0 through 4, before moving on to state 6.
                    if (step < 5) {
                        step++;
                        break;
                    }
                    nextState = 6;
                    canvas.setKeysEnabled(true);
                    break;
                case 6:
                    {
                        // Movement markers are rebuilt every frame while moves remain, except in
                        // sub-states 0, 7, 8, 10 and 16, where stale markers would be cleared and
                        // redrawn for nothing.
                        if (rangeMarkerCount > 0 && secState != 0 && secState != 7 && secState != 8 && secState != 10 && secState != 16) {
                            clearMarks();
                            placeMarkers();
                        }
                        if (cooldown > 0) {
                            cooldown--;
                        } else {
                            // the enemy may move once the end-of-turn banner is gone
                            showBanner = false;
                        }
                        // These three nested labeled blocks act as entry points. A sub-state that
                        // breaks out of movementDone, subMenuDone or dialogDone skips the cursor
                        // and input handling and resumes at the matching later section. The order
                        // of the blocks therefore sets which trailing code each sub-state still
                        // runs.
                        dialogDone: {
                            subMenuDone: {
                                movementDone: {
                                    switch (secState) {
                                        case 0:
                                            // show the next pending tutorial hint, one flag at a time
                                            if (mission == 1 && popupState != -1 && (tipFlags & 0x7ffff) != 0 && eventQueue.cmdHead == 0 && !eventQueue.isWaiting) {
                                                tutorialLock = true;
                                                // Only the lowest set bit among bits 0 to 18 is
                                                // cleared and shown, so at most one hint appears per
                                                // frame. The mask 0x7ffff covers exactly those 19
                                                // bits. The higher bits, such as 0x8000000 used in
                                                // sub-state 4, are left alone here.
                                                for (int bit = 0; bit < 19; bit++) {
                                                    if (((tipFlags & 0x7ffff) >> bit & 1) == 1) {
                                                        tipFlags &= ~(1 << bit);
                                                        setupTutorial(1 << bit);
                                                        break;
                                                    }
                                                }
                                            }
                                            if (effectsInUse == 0) {
                                                mapCursor.visible = false;
                                            } else {
                                                mapCursor.visible = true;
                                            }
                                            // If any of the four Commander slots has mode -1,
                                            // spawnEnemies() is called once and the scan stops.
                                            for (int slot = 0; slot < 4; slot++) {
                                                if (Commander.slotUnits[slot].mode == -1) {
                                                    spawnEnemies();
                                                    break;
                                                }
                                            }
                                            if (!eventQueue.isWaiting && eventQueue.cmdHead == 0) {
                                                if (activeSide == 1 && !mapCursor.visible) {
                                                    mapCursor.visible = true;
                                                }
                                                // A deferred selection is applied only while the
                                                // event queue is idle. It centres the view and moves
                                                // the cursor and selection marker onto the unit,
                                                // then switches to pendingSubState. Sub-state 12
                                                // opens the action menu; any other value just shows
                                                // the cursor.
                                                if (pendingSelect) {
                                                    activeUnit = pendingUnit;
                                                    short unitX = activeUnit.sprite.originX;
                                                    short unitY = activeUnit.sprite.originY;
                                                    map.centerOnTile(unitX, unitY);
                                                    layer.removeObject(mapCursor, true);
                                                    layer.placeObject(mapCursor, unitX, unitY);
                                                    layer.placeObject(selectionMarker, unitX, unitY);
                                                    cursorX = unitX;
                                                    cursorY = unitY;
                                                    secState = pendingSubState;
                                                    if (secState == 12) {
                                                        showUnitFinishMenu();
                                                    } else {
                                                        enterSelectState(false);
                                                    }
                                                    canvas.vibrate(100);
                                                    pendingSelect = false;
                                                    // Leaves the state switch right after applying the
                                                    // selection, so key repeat and the rest of this
                                                    // frame's processing are skipped.
                                                    break stateSwitch;
                                                }
                                                if (cursorMoved) {
                                                    // Cells are numbered row by row. For example, on a
                                                    // map 13 wide, the cell at (4,2) is 4 + 2*13 = 30.
                                                    int cell = cursorX + cursorY * mapWidth;
                                                    Unit unit;
                                                    String text;
                                                    int color;
                                                    int offset;
                                                    if ((unit = unitAtIndex(cell)) == null) {
                                                        text = terrainName(layer.getTileFlagsAt(-1, cell));
                                                        color = 16777215;
                                                        offset = 0;
                                                    } else {
                                                        text = unit.name;
                                                        // Unit types 0 to 5 get the first colour and higher
                                                        // types the second. Unit names are drawn 60 pixels
                                                        // further over than terrain names.
                                                        if (unit.nameId <= 5) {
                                                            color = 8388479;
                                                        } else {
                                                            color = 16744319;
                                                        }
                                                        offset = 60;
                                                    }
                                                    showText(text, color, 0, offset, 40);
                                                    cursorMoved = false;
                                                }
                                            }
                                            break;
                                        case 3:
                                        case 13:
                                            updateMainMenu = true;
                                            break stateSwitch;
                                        case 4:
                                            break movementDone;
                                        case 5:
                                        case 7:
                                            break;
                                        case 6:
                                        case 10:
                                            break dialogDone;
                                        case 8:
                                        case 12:
                                        case 19:
                                            break subMenuDone;
                                        case 9:
                                            Commander.tick();
                                            collectEffects();
                                            map.clearQueue();
                                            if (popupState >= 0) {
                                                step++;
                                            }
                                            // The help pop-up appears after more than 12 counted
                                            // frames on one entry. The entry at labels.length - 3
                                            // never shows help, and neither does a menu that is
                                            // still busy.
                                            if (step > 12 && menuMain.selected != menuMain.items.length - 3 && !menuMain.repeating) {
                                                // The high byte of the entry code, shifted left one
                                                // bit, is the key passed to hintIndex. For example,
                                                // code 0x0500 becomes 0x0A00.
                                                int helpIndex = decodeSpriteId((menuMain.flags[menuMain.selected] & 0xff00) << 1);
                                                showItemStats(helpIndex, helpIndex + 1, null);
                                                step = 0;
                                            }
                                            updateMainMenu = true;
                                            break stateSwitch;
                                        case 14:
                                            this.itemList.tick();
                                            break stateSwitch;
                                        case 16:
                                            {
                                                map.update();
                                                eventQueue.executeNextCommand();
                                                if (activeSide == 1) {
                                                    playerArmy.executeNextCommand();
                                                } else {
                                                    enemyArmy.executeNextCommand();
                                                }
                                                Commander.tick();
                                                collectEffects();
                                                map.clearQueue();
                                                break stateSwitch;
                                            }
                                        default:
                                            break stateSwitch;
                                    }
                                    // The end-of-turn request is only honoured once no actions are
                                    // running and the event queue and both armies are idle. This
                                    // stops the turn from ending while animations are still in
                                    // flight.
                                    if (battleOver && effectsInUse == 0 && !eventQueue.isWaiting && !playerArmy.isWaiting && !enemyArmy.isWaiting) {
                                        secState = 2;
                                    }
                                    updateSprites = true;
                                    // A path-end piece whose placement was deferred is placed only
                                    // once the cursor has finished its step animation.
                                    if (mapCursor.busyCount == 0 && pathEndPending) {
                                        layer.placeObject(this.pathEndMarker, (short) cameraX, (short) cameraY);
                                        pathEndPending = false;
                                    }
                                    // Key repeat only acts when the map scroll and the cursor step
                                    // are both finished. After the first move, repeatDelay counts
                                    // up to 6 frames before the next repeat. Once it reaches 6 it
                                    // stays there, so from then on every idle frame repeats.
                                    if (map.scrollSteps == 0 && pendingKey > 0 && mapCursor.busyCount == 0) {
                                        if (keyRepeating && repeatDelay < 6) {
                                            repeatDelay++;
                                        } else {
                                            map.screenCenterToTile(pendingPos);
                                            int viewX = pendingPos[0];
                                            int viewY = pendingPos[1];
                                            int dx = 0;
                                            int dy = 0;
                                            // margin is half the number of 48-pixel tiles across
                                            // the screen. For example, a 240-pixel screen gives
                                            // 240/48 = 5, shifted right to 2. The camera only
                                            // scrolls while it stays that many tiles inside the
                                            // map edge.
                                            int margin = screenWidth / 48 >> 1;
                                            // number keys 1, 3, 7 and 9 move along the isometric axes
                                            switch (pendingKey) {
                                                case Canvas.KEY_NUM1:
                                                    if (cursorX > 1 || cursorX > 0) {
                                                        dx--;
                                                    }
                                                    // The camera follows the cursor only when its origin
                                                    // is on the cursor's column or row. Otherwise the
                                                    // cursor moves and the camera stays where it is.
                                                    if (viewX - margin > 0 && viewX == cursorX) {
                                                        viewX--;
                                                    }
                                                    break;
                                                case Canvas.KEY_NUM3:
                                                    if (cursorY > 1 || cursorY > 0) {
                                                        dy--;
                                                    }
                                                    if (viewY - margin > 0 && viewY == cursorY) {
                                                        viewY--;
                                                    }
                                                    break;
                                                case Canvas.KEY_NUM7:
                                                    if (cursorY + 1 < mapHeight) {
                                                        dy++;
                                                    }
                                                    if (viewY + margin + 1 < mapHeight && viewY == cursorY) {
                                                        viewY++;
                                                    }
                                                    break;
                                                case Canvas.KEY_NUM9:
                                                    if (cursorX + 1 < mapWidth) {
                                                        dx++;
                                                    }
                                                    if (viewX + margin + 1 < mapWidth && viewX == cursorX) {
                                                        viewX++;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            if (mapCursor.visible && (dx != 0 || dy != 0)) {
                                                cursorX += dx;
                                                cursorY += dy;
                                                mapCursor.moveTo(cursorX, cursorY, 3);
                                                cursorMoved = true;
                                                keyRepeating = true;
                                            }
                                            // The scroll is started only when the camera target
                                            // has actually changed, so an unneeded scroll never
                                            // holds up key repeat through map.scrollSteps.
                                            if (viewX != pendingPos[0] || viewY != pendingPos[1]) {
                                                map.scrollTo(viewX, viewY, 3);
                                            }
                                            // In the move-target sub-state the target follows the
                                            // cursor. rangeIndex maps the target into the
                                            // reachability grid anchored at gridOriginX and
                                            // gridOriginY, with gridStride cells per row.
                                            if (secState == 5 && cameraX >= 0) {
                                                cameraX += dx;
                                                cameraY += dy;
                                                int rangeIndex = cameraX - gridOriginX + (cameraY - gridOriginY) * gridStride;
                                                int distX = activeUnit.sprite.originX - cameraX;
                                                int distY = activeUnit.sprite.originY - cameraY;
                                                // The distance is a Manhattan distance. For example,
                                                // a unit at (3,3) with the target at (5,2) gives
                                                // |−2| + |1| = 3.
                                                int distance = (distX < 0 ? -distX : distX) + (distY < 0 ? -distY : distY);
                                                // A target counts as reachable only if it falls
                                                // inside the range grid, its path cost in distances
                                                // is no more than movePoints, and its straight
                                                // distance is no more than moveMax. Reachable
                                                // targets get a new path and markers. Otherwise the
                                                // path-end piece is queued at the target and placed
                                                // later.
                                                if (rangeIndex >= 0 && rangeIndex < gridCellCount && distances[rangeIndex] <= activeUnit.movePoints && distance <= activeUnit.moveMax) {
                                                    for (int marker = 0; marker < pathArrowCount; marker++) {
                                                        layer.removeObject(pathArrows[marker], false);
                                                    }
                                                    pathArrowCount = 0;
                                                    pathResult = findPath(cameraX, cameraY, gridOriginX, gridOriginY, true);
                                                    clearMarks();
                                                    // The flag passed here chooses between the player
                                                    // and enemy reachability bits (0x8000000 and
                                                    // 0x10000000), depending on which side is active.
                                                    markReachable(activeUnit, cursorX, cursorY, false, activeSide == 1 ? 134217728 : 268435456);
                                                    placePathArrows();
                                                    if (this.pathEndMarker.originX != -1 && !pathEndPending) {
                                                        layer.removeObjectFromTile(this.pathEndMarker, this.pathEndMarker.originX, this.pathEndMarker.originY);
                                                        this.pathEndMarker.originX = this.pathEndMarker.originY = -1;
                                                    }
                                                } else {
                                                    if (this.pathEndMarker.originX != -1 && !pathEndPending) {
                                                        layer.removeObjectFromTile(this.pathEndMarker, this.pathEndMarker.originX, this.pathEndMarker.originY);
                                                        this.pathEndMarker.originX = this.pathEndMarker.originY = -1;
                                                    }
                                                    // The coordinates are only stored here. The actual
                                                    // placement waits until the cursor stops moving
                                                    // (pathEndPending).
                                                    this.pathEndMarker.originX = (short) cameraX;
                                                    this.pathEndMarker.originY = (short) cameraY;
                                                    pathEndPending = true;
                                                }
                                            }
                                        }
                                    }
                                }
                                if (secState == 4) {
                                    // The first time this sub-state is entered, the 0x8000000 hint
                                    // is shown once and its bit cleared. Later frames show help
                                    // for the unit type after 12 counted frames, and only while
                                    // entry 3 is selected.
                                    if ((tipFlags & 0x8000000) != 0) {
                                        showItemStats(335, 336, null);
                                        tipFlags &= 0xf7ffffff;
                                    } else if (menuMain.selected == 3) {
                                        if (popupState >= 0) {
                                            step++;
                                        }
                                        if (GameMidlet.hintsOn && step > 12) {
                                            int helpIndex = decodeSpriteId(specialItems[activeUnit.nameId]);
                                            showItemStats(helpIndex, helpIndex + 1, null);
                                            step = 0;
                                        }
                                    } else {
                                        step = 0;
                                    }
                                }
                            }
                            updateMainMenu = true;
                            if (secState == 8) {
                                if (popupState >= 0) {
                                    step++;
                                }
                                if (step > 12 && menuMain.selected != menuMain.items.length - 3 && !menuMain.repeating) {
                                    if (secState == 8) {
                                        int helpIndex;
                                        if (menuMain.selected == 1) {
                                            helpIndex = 57;
                                        } else {
                                            helpIndex = decodeSpriteId((menuMain.flags[menuMain.selected] & 0xff00) << 1);
                                        }
                                        showItemStats(helpIndex, helpIndex + 1, null);
                                    }
                                    step = 0;
                                }
                            }
                        }
                        // Dialog sub-states still need sprite updates, even though they skipped
                        // the input block.
                        if (secState == 6 || secState == 10) {
                            updateSprites = true;
                        }
                        TileMap mapLayer = map.map;
                        if (updateSprites) {
                            map.update();
                        }
                        // Every frame, sprites that share the cursor cell's type or the first
                        // building type are refreshed, so their appearance tracks changes made
                        // this frame.
                        short buildingType = rangeMarkers[0].type;
                        for (int index = 0; index < map.queueCount; index++) {
                            MapObject sprite;
                            if ((sprite = map.queueObjs[index]) != null && (sprite.type == moveMarkerTemplate.type || sprite.type == buildingType)) {
                                map.map.addUpdateObject(sprite);
                            }
                        }
                        Commander.tick();
                        boolean wasBusy = eventQueue.isWaiting;
                        // The device vibrates once when a busy event queue finishes during
                        // sub-state 4.
                        if (!eventQueue.executeNextCommand() && secState == 4 && wasBusy) {
                            canvas.vibrate(100);
                        }
                        if (activeSide == 1) {
                            // In hero auto-move, the first player unit advances until it is done.
                            // Then cursor events are posted. The position is packed as x in the
                            // high 16 bits and y in the low 16, so (5,7) packs to 0x50007.
                            if (running && !playerArmy.units[0].acted) {
                                playerArmy.computeAi();
                                if (playerArmy.units[0].acted) {
                                    eventQueue.addCommand(6, 0, mapCursor);
                                    cursorX = playerArmy.units[0].sprite.originX;
                                    cursorY = playerArmy.units[0].sprite.originY;
                                    int packedPos = cursorX << 16 | cursorY;
                                    Object[] eventData = new Object[2];
                                    eventData[0] = mapCursor;
                                    eventData[1] = booleans[0];
                                    eventQueue.addCommand(5, packedPos, eventData);
                                    eventQueue.addCommand(7, packedPos, mapCursor);
                                }
                            } else if (!playerArmy.executeNextCommand() && secState == 6) {
                                map.map.placeObject(selectionMarker, activeUnit.sprite.originX, activeUnit.sprite.originY);
                                showUnitFinishMenu();
                            }
                        } else if (!showBanner && !enemyArmy.executeNextCommand() && secState != 2 && countActiveEnemies() == 0) {
                            // the enemy turn is over: hand control back to the player
                            activeSide = 1;
                            secState = 15;
                            // Enemy units are reset for their next turn: sprites go back to frame
                            // 0, done is cleared, and flag bit 0x20 is cleared.
                            for (int index = 0; index < enemyArmy.unitCount; index++) {
                                mapLayer.addUpdateObject(enemyArmy.units[index].sprite);
                                enemyArmy.units[index].sprite.setAnimation((byte) 0, (byte) 0, true);
                                enemyArmy.units[index].acted = false;
                                enemyArmy.units[index].flags &= ~0x20;
                            }
                            activeUnit = null;
                            cursorX = mapCursor.originX;
                            cursorY = mapCursor.originY;
                            map.centerOnTile(cursorX, cursorY);
                            aliveIndex = 0;
                            // Finds the first living hero that has not acted. Looping through all
                            // 6 without finding one is treated as an impossible state and throws,
                            // and that ends up in the error screen below.
                            for (Unit hero = playerArmy.units[0]; hero.hp <= 0 || hero.acted; hero = playerArmy.units[aliveIndex]) {
                                aliveIndex++;
                                if (aliveIndex == 6) {
                                    throw new IllegalStateException("No GA alive!");
                                }
                            }
                            String[] lines = new String[5];
                            int[] lineColors = new int[5];
                            int[] lineFlags = new int[5];
                            GameMidlet.textBuffer.setLength(0);
                            GameMidlet.textBuffer.append(strings[165]);
                            // The turn counter is pre-incremented, so the banner shows the number
                            // of the turn that is starting.
                            GameMidlet.textBuffer.append(++turnNumber);
                            lines[0] = GameMidlet.textBuffer.toString();
                            lineFlags[0] = 1;
                            lineColors[0] = 16777215;
                            lines[1] = new StringBuffer().append(strings[170]).append(enemyArmy.unitCount).toString();
                            lineFlags[1] = 1073741825;
                            lineColors[1] = 16731983;
                            lines[2] = strings[168];
                            lineFlags[2] = 1073741825;
                            lineColors[2] = 16711422;
                            lines[3] = strings[168];
                            lineColors[3] = 16777215;
                            menuMain.setup(menuFont, 6, 1, null, null, lines, lineFlags, lineColors, 2, 16744319, -1, -1, -255, -255, 0);
                            // Every player unit gets its moves back, loses bit 0x8000000 and
                            // returns to frame 0 for the new turn.
                            for (int index = 0; index < playerArmy.unitCount; index++) {
                                Unit unit = playerArmy.units[index];
                                unit.acted = false;
                                unit.flags &= 0xf7ffffff;
                                unit.movePoints = unit.moveMax;
                                unit.sprite.setAnimation((byte) 0, (byte) 0, true);
                            }
                            selectAdjacentUnit(Canvas.KEY_NUM6, false);
                            soundPlayer.play(22, 1);
                        }
                        collectEffects();
                        map.clearQueue();
                        break;
                    }
                case 11:
                    {
                        // On memory profiles 1 and up, only one of the large background images is
                        // kept loaded at a time, and the other is dropped: image 11 on the training
                        // page, image 14 elsewhere.
                        if (GameMidlet.memProfile >= 1 && secState != 23 && secState != 25 && secState != 24) {
                            if (secState == 20) {
                                if (bgImage == null) {
                                    coinImage = null;
                                    altImage = null;
                                    bgImage = gameuiPak.loadImage(11);
                                }
                            } else if (altImage == null) {
                                bgImage = null;
                                altImage = gameuiPak.loadImage(14);
                            }
                        }
                        if (secState == 28) {
                            popupMenu.tick();
                            break;
                        }
                        if ((secState == 23 || secState == 24) && animFrame > 0xffff) {
                            buildSpendDialog();
                        }
                        OptionList list = null;
                        // Chooses which list receives input. Sub-states 0 and 18 use the main
                        // menu, 22 and 23 use the confirm menu, and the rest use the item list.
                        // Sub-state 28 has already returned above.
                        if (secState != 0 && secState != 18) {
                            if (secState != 22 && secState != 23) {
                                if (secState != 18) {
                                    list = this.itemList;
                                }
                            } else {
                                list = confirmMenu;
                            }
                        } else {
                            list = menuMain;
                        }
                        list.tick();
                        // While the list is animating, both help timers reset, so help only
                        // appears after 12 frames with the list at rest.
                        if (list.repeating) {
                            animFrame = 0;
                            popupState = 0;
                        }
                        switch (secState) {
                            case 18:
                                if (popupState >= 0) {
                                    popupState++;
                                    if (popupState >= 12) {
                                        // The help index steps by 2 for each combined mission
                                        // and selection step. For example, mission 1 with entry
                                        // 0 gives 263.
                                        showItemStats(42, 263 + (mission + menuMain.selected - 1 << 1), null);
                                    }
                                }
                                break;
                            case 19:
                                if (popupState >= 0) {
                                    popupState++;
                                    if (popupState >= 12 && this.itemList.selected > 0 && (step == 2 || step == 3 || step == 4)) {
                                        // Labels are compared by reference with entries of
                                        // strings. This works only because the labels are those
                                        // same String objects.
                                        if (this.itemList.items[this.itemList.selected] == strings[90]) {
                                            popupState = -2;
                                        } else if (this.itemList.items[this.itemList.selected] != strings[168]) {
                                            int code;
                                            int helpIndex = decodeSpriteId(code = (list.flags[list.selected] & 0xff00) << 1);
                                            // The sprite row comes from the code's high bits,
                                            // offset by 81. A negative row means the entry has no
                                            // picture and help is shown without one.
                                            int spriteRow = (code >>> 9) - 81;
                                            int tier = 0;
                                            // A label containing " III" also contains " II", so
                                            // the third tier has to be tested first.
                                            if (list.items[list.selected].indexOf(ROMAN_SUFFIXES[2]) > 0) {
                                                tier = 2;
                                            } else if (list.items[list.selected].indexOf(ROMAN_SUFFIXES[1]) > 0) {
                                                tier = 1;
                                            }
                                            showItemStats(helpIndex, helpIndex + 1, spriteRow >= 0 ? equipBonuses[spriteRow][tier] : null);
                                        }
                                    }
                                }
                                if (GameMidlet.memProfile < 2) {
                                    activeUnit.sprite.advanceFrame(false);
                                }
                                break;
                            case 20:
                                if (menuOpen) {
                                    if (GameMidlet.memProfile < 2) {
                                        for (int index = 0; index < NUM_UNITS; index++) {
                                            units[index].sprite.advanceFrame(false);
                                        }
                                        if (buttonsAnimating && GameMidlet.memProfile < 2) {
                                            for (int index = 0; index < 6; index++) {
                                                buttons[index].advanceFrame(true);
                                            }
                                            // the page takes keys again once the last button,
                                            // started five ticks late, has played to its end
                                            buttonsAnimating = buttons[5].tick <= buttonsTime;
                                        }
                                    }
                                    if (popupState == 0) {
                                        animFrame++;
                                        if (animFrame >= 12 && this.itemList.selected != 0 && menuOpen) {
                                            // animFrame is reused here: after the 12-frame wait
                                            // it holds the hero row, itemList.selected - 1, which
                                            // chooses both the help pair and the flag row.
                                            animFrame = this.itemList.selected - 1;
                                            showItemStats(225 + animFrame, 234 + animFrame, statGains[animFrame]);
                                        }
                                    }
                                }
                                break;
                            case 21:
                            case 22:
                                {
                                    OptionList shopList;
                                    if (secState == 21) {
                                        shopList = this.itemList;
                                    } else {
                                        shopList = confirmMenu;
                                    }
                                    if (popupState >= 0 && !shopList.repeating) {
                                        popupState++;
                                        if (popupState >= 12 && shopList.selected > 0 && shopList.selected < shopList.items.length - 3) {
                                            // The entry equal to strings[314] and the last
                                            // purchasable shop row switch help off for this visit
                                            // by setting popupState to -2.
                                            if (shopList.items[shopList.selected] != strings[314] && (secState != 21 || shopList.selected != shopList.items.length - 3)) {
                                                int code;
                                                int helpIndex = decodeSpriteId(code = (shopList.flags[shopList.selected] & 0xff00) << 1);
                                                int spriteRow = (code >>> 9) - 81;
                                                int tier = 0;
                                                if (shopList.items[shopList.selected].indexOf(ROMAN_SUFFIXES[2]) > 0) {
                                                    tier = 2;
                                                } else if (shopList.items[shopList.selected].indexOf(ROMAN_SUFFIXES[1]) > 0) {
                                                    tier = 1;
                                                }
                                                showItemStats(helpIndex, helpIndex + 1, spriteRow >= 0 ? equipBonuses[spriteRow][tier] : null);
                                            } else {
                                                popupState = -2;
                                            }
                                        }
                                    }
                                    if (secState == 21 && this.itemList.selected < this.itemList.items.length - 3 && this.itemList.repeating && shopRow != -1) {
                                        // the roman suffix of the entry gives the item tier
                                        String label;
                                        int tier;
                                        // Suffixes are tested in order I, II, III. " II" ends with
                                        // "I" but not " I", so the order is safe here. Anything
                                        // else is tier 3.
                                        if ((label = this.itemList.items[this.itemList.selected]).endsWith(ROMAN_SUFFIXES[0])) {
                                            tier = 0;
                                        } else if (label.endsWith(ROMAN_SUFFIXES[1])) {
                                            tier = 1;
                                        } else if (label.endsWith(ROMAN_SUFFIXES[2])) {
                                            tier = 2;
                                        } else {
                                            tier = 3;
                                        }
                                        shopRow = this.itemList.selected;
                                        // The price key combines the entry code, shifted left one
                                        // bit, with the tier in bits 7 and up. For example, code 3
                                        // at tier 2 gives 6 | 256 = 262.
                                        shopSlot = inventorySlot(this.itemList.flags[this.itemList.selected] << 1 | tier << 7);
                                        computeShopCost();
                                        // The row colour shows affordability. It is grey if the
                                        // cost is more than the funds held, with other colours for
                                        // a cheaper, dearer or equal price.
                                        if (-upgradeCost > funds) {
                                            this.itemList.colors[this.itemList.selected] = 8355711;
                                        } else if (upgradeCost < 0) {
                                            this.itemList.colors[this.itemList.selected] = 8388479;
                                        } else if (upgradeCost > 0) {
                                            this.itemList.colors[this.itemList.selected] = 16777087;
                                        } else {
                                            this.itemList.colors[this.itemList.selected] = 16777215;
                                        }
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                        break;
                    }
                case 12:
                    {
                        OptionList list;
                        if (secState == 0) {
                            list = this.systemMenu;
                        } else if (secState == 26) {
                            list = this.itemList;
                        } else {
                            list = menuConfirm;
                        }
                        list.tick();
                        break;
                    }
                case 14:
                case 16:
                case 17:
                case 19:
                    {
                        (extraDialog ? confirmMenu : menuConfirm).tick();
                        break;
                    }
                // Returns to the title: resets the states, restarts the menu music, fades the
                // screen and frees the level if one is loaded.
                case 15:
                    currentState = 0;
                    secState = 0;
                    ready = false;
                    soundPlayer.play(0, -1);
                    midlet.cursorIndex = 0;
                    GameMidlet.instance.initialized = false;
                    canvas.scheduleTransition((byte) 0, 100);
                    if (map != null) {
                        releaseCache(true);
                    }
                    System.out.println("WTF5");
                    altImage = null;
                    bgImage = null;
                    break;
                case 18:
                    // The save is written on frame 1 so the frame before it can be drawn. On frame
                    // 3 the screen returns to state 12 with the saved menu index and offset.
                    if (step == 1) {
                        saveGame(saveSlot);
                    } else if (step == 3) {
                        dirty = true;
                        currentState = 12;
                        lastState = savedStateAlt;
                        secState = 0;
                        returnState = prevGeneralState;
                        step = 0;
                        canvas.setKeysEnabled(true);
                    }
                    step++;
                    break;
                case 20:
                    if (step == 1) {
                        loadGame(saveSlot);
                        canvas.setKeysEnabled(true);
                    }
                    step++;
                    break;
                default:
                    break;
            }
            // The main menu is updated only when the event queue is idle. The same check appears
            // twice.
            if (updateMainMenu && !eventQueue.isWaiting && !eventQueue.isWaiting) {
                menuMain.tick();
            }
        } catch (Throwable error) {
            error.printStackTrace();
            canvas.setDelay(0);
            // The form title text is used exactly as written.
            Form form = new Form("Caught in Cavalet.updateState()");
            form.append(new StringBuffer().append("gameState=").append(stateNames[currentState]).toString());
            form.append(new StringBuffer().append("gameSecState=").append(subStateNames[secState]).toString());
            Display.getDisplay(midlet).setCurrent(form);
            form.append("\n");
            form.append(error.toString());
            form.append("\n");
            if (error.getMessage() != null) {
                form.append(error.getMessage());
            }
            final Command exitCommand = new Command("Exit", 7, 1);
            form.addCommand(exitCommand);
            form.setCommandListener(new CommandListener() {
                public final void commandAction(Command command, Displayable displayable) {
                    if (command == exitCommand) {
                        GameMidlet.instance.notifyDestroyed();
                    }
                }
            });
            shutdown();
        }
    }

    /** The enemy units that have not acted yet in this turn. */
    private int countActiveEnemies() {
        int count = 0;
        for (int i = 0; i < enemyArmy.unitCount; i++) {
            if (!enemyArmy.units[i].acted) {
                count++;
            }
        }
        return count;
    }

    /** Draws the range overlay of the hovered unit again, around the tile it stands on now. */
    private void placeMarkers() {
        if (hoverUnit != null) {
            markReachable(hoverUnit, hoverUnit.sprite.originX, hoverUnit.sprite.originY, true, hoverUnit.sprite.tileFlags & 0x18000000);
        }
    }

    /** Stops the game loop after an error; the error form and its Exit command stay. */
    private void shutdown() {
        canvas.setLifecycle(0);
    }
}
