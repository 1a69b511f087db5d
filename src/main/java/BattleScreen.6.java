import java.io.IOException;
import java.util.Hashtable;
import javax.microedition.lcdui.Font;

/**
 * Battle screen: map, units and the unit stat and item menus.
 */
public final class BattleScreen implements Drawable
{
    static final Font primaryFont = GameMidlet.primaryFont;
    static final Font secondaryFont = GameMidlet.secondaryFont;
    static final Font proportionalFont = Font.getFont(64, 0, 0);

    /** Base cost of raising each stat */
    private final short[] basePower = new short[9];
    /** Cost growth per stat level in percent, one per stat */
    private final byte[] growthRate = new byte[9];
    /** Influence weight of one level, one per stat */
    private final byte[] moveCost = new byte[9];
    /** Stat gains per level of each stat; index 12 holds flags */
    private final byte[][] flagsByCell = new byte[9][13];

    // ── Equipment data, per item and rank ─────────────────
    /** Penalty values of the equipment items */
    private final short[][] equipIds = new short[11][3];
    /** Influence cost of the equipment items */
    private final byte[][] equipFlags = new byte[11][3];
    /** Stat bonuses of the equipment items */
    private final byte[][][] cellSprites = new byte[11][3][14];

    private int gameState2 = 0;

    int secState = 0;
    byte difficulty2 = 1;
    short rewardPoints;
    private int bonusTotal;
    int difficulty;
    int bonusScore;
    private int cursorCost;
    String[] strings;
    private int animFrame2;

    byte cursorMode;

    private ImageSet optionImages;
    Unit activeUnit;

    int cameraX;

    int cameraY;

    final OptionList itemList = midlet.saveMenu;
    Unit[] units = new Unit[NUM_UNITS];

    Animator animator;

    /** Number of player units */
    private static final int NUM_UNITS = 6;

    /** Level of each stat, per unit */
    byte[][] unitEffects = new byte[NUM_UNITS][9];

    static final Font menuFont;

    static BattleScreen instance;

    IsoEngine map;
    BattleQueue eventQueue;
    BattleQueue enemyUnits;
    Hashtable imageCache = new Hashtable<>();

    /** Number of map columns */
    static int mapWidth;

    /** Number of map rows */
    static int mapHeight;

    static final short[] shortTable;
    static int screenWidth;
    static int screenHeight;
    static int offsetX;
    static int offsetY2;

    int gridStride;
    int cursor3;

    static final MapSprite[] attackNodes;

    int[][] primaryFrames;
    int[][] secondaryFrames;
    MapSprite[] effectNodes = new MapSprite[4];
    MapSprite[] pathNodes = new MapSprite[6];
    int[][] tileFrames;
    int[][] tileMaskCornerA;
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
    int attackCount;
    MapCursor cursor;

    static final String[] ROMAN_SUFFIXES = new String[]{
            " I", " II", " III", " IV", "V"
    };
    MapCursor cursor2;
    int cursorX;
    int cursorY;
    final OptionList confirmMenu = new OptionList();

    private static final int[] unitMoves;

    final short[][] abilityIds = new short[NUM_UNITS][8];
    final byte[] skillCountA = new byte[NUM_UNITS];
    final short[][] attackItemSlots = new short[NUM_UNITS][8];
    final byte[] attackItemCounts = new byte[NUM_UNITS];
    final short[][] equipmentSlots = new short[NUM_UNITS][4];
    final short[] inventoryItems = new short[128];
    final short[] cursorCoords = new short[NUM_UNITS];
    private boolean cacheFlag;

    private boolean autoScroll;
    int animFrame;

    boolean ending;
    boolean menuOpen;

    /**
     * Prepares the cursor sprite for a unit and queues event 8 with the unit
     * and the cursor as arguments.
     *
     * @param unit the unit the event is for
     * @param eventId the event id passed to the queue
     */
    private void postUnitEvent(Unit unit, int eventId) {
        MapSprite node = this.cursor;
        this.cursor.aniFrame = 0;
        node.tick = 0;

        this.cursor.kind = unit.type.kind;
        if (this.cursor.kind != 0 && this.cursor.kind != 2) {
            this.cursor.flipMode = 25;
        } else {
            this.cursor.flipMode = 15;
        }
        this.cursor.active = true;
        eventQueue.addCommand(8, eventId, new Object[]{unit, this.cursor});
    }
    
    /**
     * Replaces the first occurrence of {@code sub} within {@code baseStr}
     * with {@code replacement}, reusing {@link GameMidlet#logBuffer}.
     *
     * @param baseStr     the source template string
     * @param sub         the substring to replace (first occurrence only)
     * @param replacement the replacement value
     * @return the resulting string
     */
    private static String replaceSubstring(String baseStr, String sub, String replacement) {
        int idx = baseStr.indexOf(sub);
        StringBuffer sb;
        (sb = GameMidlet.logBuffer).setLength(0);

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
        this.gameState2 = 6;
        this.secState = 0;
        System.out.println("Restarting Battle!");

        this.difficulty += this.bonusScore;
        this.bonusTotal += this.rewardPoints;
        halveStats();

        // Keeps the current units so they can be put back into the units array after the battle
        // data is reset and the map reloaded.
        Unit[] activeUnits = new Unit[NUM_UNITS];
        for (int i = 0; i < NUM_UNITS; ++i) {
            activeUnits[i] = this.units[i];
            // Each unit whose matching entry carries flag 0x10000000 costs its strength from the
            // difficulty, which is then clamped so it never goes below zero.
            if ((this.enemyUnits.units[i].flags & 0x10000000) == 268435456) {
                this.difficulty -= getUnitStrength(this.units[i]);
            }
        }
        if (this.difficulty < 0) {
            this.difficulty = 0;
        }

        resetForBattle2(true);
        this.imageCache.clear();

        loadMap2(difficulty2, false, units);

        for(int i = 0; i < NUM_UNITS; ++i) {
            this.units[i] = activeUnits[i];
            Unit u = activeUnits[i];
            MapObject mobj = (MapObject) u.type;
            // A unit takes over the tile of its matching entry, and that entry is then replaced by
            // the unit itself. Units without an entry keep their own tile.
            if (this.enemyUnits.units[i] != null) {
                mobj.tileX = this.enemyUnits.units[i].type.tileX;
                mobj.tileY = this.enemyUnits.units[i].type.tileY;
                mobj.move((byte) 0, (byte) 0, true);
                this.enemyUnits.units[i] = this.units[i];
                int t = mobj.tileX + mobj.tileY * mapWidth;
                for(int j = 0; j < this.map.tiles.objectCounts[t]; j++) {
                    System.out.println(j+ ", " + this.map.tiles.objects[j][t]);
                }

            }
            map.tiles.addUpdateObject(mobj);

            // Every unit starts the restarted battle with its action cleared, a fixed flag set,
            // and hit points, the extra value and ammo refilled to their maximums.
            u.acted = false;
            u.flags = 1140850688;
            u.level = u.hpMax;
            u.extraShort = u.extraShortMax;
            u.extraByte = u.ammoMax;
        }

        TileMap tileMap = this.map.tiles;
        // The map cursor starts on the middle tile. For example, a 15 by 10 map gives tile (7, 5).
        cursorX = mapWidth >> 1;
        cursorY = mapHeight >> 1;

        this.map.player = this.cursor2;
        MapCursor cursor2 = this.cursor2;
        this.cursor2.frameTimer = 0;
        cursor2.frameState = 0;
        tileMap.placeObject(this.cursor2, (short) cursorX, (short) cursorY);

        this.cacheFlag = true;

        this.map.centerOnTile2(this.cursorX, this.cursorY);
        selectAdjacentUnit(52, true);

        animator.play(33);
        this.autoScroll = false;
    }

    /**
     * Strength is 100 plus 6 per stat level, scaled by ten. For example, levels summing to 5 give
     * 130, which returns 1300.
     */
    private int getUnitStrength(Unit u) {
        int strength = 100;
        for (int stat = 0; stat < 9; stat++) {
            strength += 6 * unitEffects[u.nameId][stat];
        }
        return 1000 * strength / 100;
    }

    /**
     * Cost of the next level of a stat: the base cost grown by the stat's
     * growth rate once per level already taken.
     */
    private int getStatBonus(int unitIndex, int statIndex) {
        // A negative index means no stat is selected, so it costs nothing. showItemMenu passes -1
        // when option 0 is chosen.
        if (statIndex < 0) {
            return 0;
        }
        int result = 0;
        byte count = unitEffects[unitIndex][statIndex];
        short base = basePower[statIndex];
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
    private void showItemMenu(int charId, int option) {
        ending = false;
        menuOpen = true;
        activeUnit = units[charId];

        String[] text = new String[12];
        int[] colour1 = new int[12];
        int[] font = new int[12];
        short[] lookup = new short[12];
        text[0] = strings[178 + charId];
        colour1[0] = 1073741825;
        font[0] = 16711422;
        lookup[0] = -1;

        StringBuffer sb = GameMidlet.logBuffer;
        // Entries 1 to 9 show stats 0 to 8. Entry 0 is the unit's name, and its lookup of -1 means
        // it has no image.
        for (int k = 1; k < 10; k++) {
            sb.setLength(0);
            sb.append(strings[224 + k]);
            if (this.unitEffects[charId][k - 1] > 0) {
                sb.append(' ');
                sb.append(ROMAN_SUFFIXES[this.unitEffects[charId][k - 1] - 1]);
            }
            text[k] = sb.toString();

            // Stats below level 5 can still be raised and get the normal colour. Stats at level 5
            // are shown in the other colour.
            if (this.unitEffects[charId][k - 1] < 5) {
                if (option == -1) {
                    option = k;
                }
                font[k] = 16711422;
            } else {
                font[k] = 13619071;
            }
            colour1[k] = 1073741825;
            // The image lookup puts the high byte as row and the low byte as column of a 3 by 3
            // grid. For example, stat 4 gives (1 << 8) | 1.
            lookup[k] = (short) (((k - 1) / 3 << 8) | ((k - 1) % 3));
        }
        if (option == -1) {
            option = 0;
        }

        // The cost shown is the cost of the preselected stat. The entry index is shifted by one
        // because entry 0 is the name.
        cursorCost = getStatBonus(charId, option - 1);

        itemList.show(menuFont, 6, 1, optionImages, lookup, text, colour1, font, option, 16744319, 220, screenHeight - 87 - 4, -255, 87, 0);
    }

    /**
     * Opens the action menu; its mode depends on whether the camera sits on
     * the map's edge.
     */
    private void openActionMenu() {
        int actionMode = 4;
        if (cameraX == mapWidth - -1) {
            actionMode = 2;
            if (cameraY == mapHeight - 1) {
                actionMode = 1;
            }
        }
        animFrame = 0;
        selectMenuEntry(actionMode);

        animator.play(33);
        this.autoScroll = false;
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
        MapSprite node;

        // attackCount indexes pathNodes and must stay below its length of 6. Missing slots are
        // filled with copies of the first node, so pathNodes[0] has to be set.
        if ((node = this.pathNodes[this.attackCount]) == null) {
            node = this.pathNodes[0].copy();
            this.pathNodes[this.attackCount] = node;
        }
        this.attackCount++;
        node.tick = 0;
        node.aniTwoFrame = 0;
        node.aniFrame = 0;

        TileMap tileMap = this.map.tiles;

        // A marker sits one tile right and one tile down from (x, y), except on the last column or
        // row, where that offset is 0. The frame set is chosen by which offsets apply.
        int dx = x < mapWidth - 1 ? 1 : 0;
        int dy = y < mapHeight - 1 ? 1 : 0;

        if (dx == 0) {
            if (dy == 0) {
                node.aniOnePosition = this.tileFrames;

                if (direction == 0 || direction == 1) {
                    node.aniTwoPosition = this.tileMaskRoad;
                } else {
                    node.aniTwoPosition = this.tileMaskCornerA;
                }
            } else {
                node.aniOnePosition = this.tileMaskCoastA;

                if (direction == 0 || direction == 1) {
                    node.aniTwoPosition = this.tileMaskCoastC;
                } else {
                    node.aniTwoPosition = this.tileMaskCoastB;
                }
            }
        } else if (dy == 0) {
            node.aniOnePosition = this.tileMaskEdgeA;

            if (direction == 0 || direction == 1) {
                node.aniTwoPosition = this.tileMaskEdgeC;
            } else {
                node.aniTwoPosition = this.tileMaskEdgeB;
            }
        } else {
            node.aniOnePosition = this.tileHighlights;

            if (direction == 0 || direction == 1) {
                node.aniTwoPosition = this.routes;
            } else {
                node.aniTwoPosition = this.tileMaskCornerB;
            }
        }
        // Only interior tiles get blend mode 1 and the tile size as their group.
        if (dx == 1 && dy == 1) {
            node.blendMode = 1;
            node.groupId = tileMap.tileSize;
        }
        if (this.activeUnit.type.kind != 2 && this.activeUnit.type.kind != 1) {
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
    private void applyLevelUp(Unit u, int skillId) {
        byte skillPt = this.unitEffects[u.nameId][skillId];
        byte newPt = ++this.unitEffects[u.nameId][skillId];
        byte skillUsed = this.moveCost[skillId];
        // level is reset to the new hpMax, and extraByte to the new ammoMax, so a level-up refills
        // both values.
        u.level = u.hpMax += this.flagsByCell[skillId][0];
        u.extraByte = u.ammoMax += this.flagsByCell[skillId][1];
        u.attack += this.flagsByCell[skillId][2];
        u.defense += this.flagsByCell[skillId][3];
        u.accuracy += this.flagsByCell[skillId][4];
        u.dexterity += this.flagsByCell[skillId][5];
        u.critical += this.flagsByCell[skillId][6];
        byte flags = this.flagsByCell[skillId][12];
        // Bit 0 of the flag byte at index 12 grants one extra move.
        if ((flags & 1) != 0) {
            ++unitMoves[u.nameId];
        }
        u.influence -= skillPt * skillUsed >> 2;
        u.influence += skillUsed * newPt >> 2;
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
     * Sums the penalty of the marked menu entries: each item taken beyond
     * the stock costs the full penalty, each item put back a quarter of it.
     */
    private void computeItemPenalty() {
        this.cursorCost = 0;
        // The first entry and the last three entries are skipped. Only entries marked with flag
        // 0x40000000 are counted.
        int count = this.itemList.items.length - 3;
        int[] flags = this.itemList.flags;
        for (int k = 1; k < count; k++) {
            if ((this.itemList.flags[k] & 0x40000000) != 0) {
                int slot = findInventorySlot(packItemIndex(this.itemList, k));
                int diff;
                // diff is the wanted count minus the stock count in the low 7 bits of the slot. A
                // diff of zero adds nothing.
                if ((diff = ((flags[k] & 0xff0000) >>> 16) - (this.inventoryItems[slot] & 0x7f)) != 0) {
                    int penalty = getItemPenalty(slot);
                    int cost;
                    if (diff > 0) {
                        cost = diff * penalty;
                    } else {
                        // Example with penalty -60: a diff of 2 costs -120, while a diff of -2
                        // costs -2*-60*25/100 = 30.
                        cost = diff * penalty * 25 / 100;
                    }
                    this.cursorCost += cost;
                }
            }
        }
    }

    private int getItemPenalty(int item) {
        short penalty = 0;
        if (item < 81) {
            switch (item) {
                case 3:
                    penalty = -30;
                    break;
                case 4:
                    penalty = -60;
                    break;
                case 5:
                    penalty = -90;
                    break;
                case 6:
                    penalty = -30;
                    break;
                case 7:
                    penalty = -60;
                    break;
                case 8:
                    penalty = -90;
                    break;
                case 9:
                    penalty = -30;
                    break;
                case 10:
                    penalty = -60;
                    break;
                case 11:
                    penalty = -90;
                    break;
                case 12:
                    penalty = -30;
                    break;
                case 13:
                    penalty = -60;
                    break;
                case 14:
                    penalty = -90;
                    break;
                case 15:
                    penalty = -30;
                    break;
                case 16:
                    penalty = -60;
                    break;
                case 17:
                    penalty = -90;
                    break;
                case 21:
                    penalty = -50;
                    break;
                case 24:
                    penalty = -50;
                    break;
                case 27:
                    penalty = -30;
                    break;
                case 28:
                    penalty = -60;
                    break;
                case 29:
                    penalty = -100;
                    break;
                case 30:
                    penalty = -20;
                    break;
                case 31:
                    penalty = -40;
                    break;
                case 32:
                    penalty = -60;
                    break;
                case 48:
                    penalty = -100;
                    break;
                case 49:
                    penalty = -130;
                    break;
                case 51:
                    penalty = -50;
                    break;
                case 54:
                    penalty = -10;
                    break;
                case 57:
                    penalty = -50;
                    break;
                case 60:
                    penalty = -200;
                    break;
                default:
                    break;
            }
        } else {
            int row = (item - 81) / 3;
            penalty = this.equipIds[row][item - 81 - row * 3];
        }
        return penalty;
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
        boolean isSwap = false;
        boolean isUse = false;
        boolean toAttackList = false;
        // The slot the new item is taken from is found by id and rank from the confirm entry, with
        // a count of zero.
        int orgItem = findInventorySlot((this.confirmMenu.flags[this.confirmMenu.selected] & 0xff00) << 1 | category << 7);
        boolean writeList = true;
        boolean duplicate = false;
        int newItem;
        // Selecting the entry with text strings[90] adds a new entry instead of replacing one. Ids
        // below 48 go to the end of the attack list, and all others go into the free entry of the
        // use list.
        if (this.itemList.items[this.itemList.selected].hashCode() == strings[90].hashCode()) {
            duplicate = true;
            if ((newItem = splitItemStack(getItemCategory(this.inventoryItems[orgItem]), orgItem)) >>> 9 < 48) {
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
            // animFrame2 selects the list being edited. 2 is the single cursorCoords slot, 3 is
            // the attack list followed by the use list, and any other value is an equipment slot.
            // Equipment bonuses are removed here before the item is returned.
            if (this.animFrame2 == 2) {
                storedItem = this.cursorCoords[this.activeUnit.nameId] & 0xFFFF;
            } else if (this.animFrame2 == 3) {
                // Entries 1 to the attack count belong to the attack list. Later entries are
                // indexes into abilityIds, offset by the attack count.
                if (this.attackItemCounts[this.activeUnit.nameId] >= this.itemList.selected) {
                    isSwap = true;
                    storedItem = this.attackItemSlots[this.activeUnit.nameId][this.itemList.selected - 1] & 0xFFFF;
                } else {
                    isUse = true;
                    storedItem = this.abilityIds[this.activeUnit.nameId][this.itemList.selected - 1 - this.attackItemCounts[this.activeUnit.nameId]] & 0xFFFF;
                }
            } else {
                storedItem = this.equipmentSlots[this.activeUnit.nameId][this.itemList.selected - 1] & 0xFFFF;
                applyItemBonus(storedItem | (itemCategory << 7), false);
            }
            int returnedItem;
            int item = findInventorySlot(returnedItem = storedItem | (itemCategory << 7));

            // put the stored item back into the inventory, at most 99 per slot
            short previous;
            int num;
            // The count lives in the low 7 bits, so it is capped at 99. Anything above the cap is
            // dropped. The mask 65408 keeps the id and rank bits.
            if ((num = ((previous = this.inventoryItems[item]) & 127) + (returnedItem & 127)) > 99) {
                num = 99;
            }
            this.inventoryItems[item] = (short) ((this.inventoryItems[item] & 65408) | num);

            // Choosing strings[314] only removes the item. The entries after it in its list are
            // shifted down, and the list count drops by one.
            if (this.confirmMenu.items[this.confirmMenu.selected] == strings[314]) {
                newItem = 0;
                if (isSwap) {
                    int last = this.attackItemCounts[this.activeUnit.nameId] - 1;
                    for (int k = this.itemList.selected - 1; k < last; ++k) {
                        this.attackItemSlots[this.activeUnit.nameId][k] = this.attackItemSlots[this.activeUnit.nameId][k + 1];
                    }
                    --this.attackItemCounts[this.activeUnit.nameId];
                } else if (isUse) {
                    int last = this.skillCountA[this.activeUnit.nameId] - 1
                            - this.attackItemCounts[this.activeUnit.nameId];
                    for (int k = this.itemList.selected - 1
                            - this.attackItemCounts[this.activeUnit.nameId]; k < last; ++k) {
                        this.abilityIds[this.activeUnit.nameId][k] = this.abilityIds[this.activeUnit.nameId][k + 1];
                    }
                    --this.skillCountA[this.activeUnit.nameId];
                } else if (this.animFrame2 == 2) {
                    this.cursorCoords[this.activeUnit.nameId] = 0;
                } else if (this.animFrame2 == 4) {
                    this.equipmentSlots[this.activeUnit.nameId][this.itemList.selected - 1] = 0;
                }
                writeList = false;
            } else {
                newItem = splitItemStack(getItemCategory(this.inventoryItems[orgItem]), orgItem);

                // items below 48 belong to the attack list, the others to the use list
                boolean swap = false;
                if (this.animFrame2 == 3) {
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
                    if (isSwap) {
                        // move the entry from the attack list to the end of the use list
                        --this.attackItemCounts[this.activeUnit.nameId];
                        byte last = this.attackItemCounts[this.activeUnit.nameId];
                        for (int k = this.itemList.selected - 1; k < last; ++k) {
                            this.attackItemSlots[this.activeUnit.nameId][k] = this.attackItemSlots[this.activeUnit.nameId][k + 1];
                        }
                        ++this.skillCountA[this.activeUnit.nameId];
                        this.itemList.selected = (byte) (this.attackItemCounts[this.activeUnit.nameId]
                                + this.skillCountA[this.activeUnit.nameId]);
                    } else {
                        // move the entry from the use list to the end of the attack list
                        toAttackList = true;
                        int tempIdx = this.itemList.selected - 1 - this.attackItemCounts[this.activeUnit.nameId];
                        --this.skillCountA[this.activeUnit.nameId];
                        int last = tempIdx + this.skillCountA[this.activeUnit.nameId];
                        for (int k = tempIdx; k < last; ++k) {
                            this.abilityIds[this.activeUnit.nameId][k] = this.abilityIds[this.activeUnit.nameId][k + 1];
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
            if (this.animFrame2 == 2) {
                this.cursorCoords[this.activeUnit.nameId] = (short) newItem;
            } else if (this.animFrame2 == 3) {
                if (toAttackList) {
                    this.attackItemSlots[this.activeUnit.nameId][this.itemList.selected - 1] = (short) newItem;

                    if (duplicate) {
                        System.out.println("adding to ItemAttk index=" + (this.itemList.selected - 1) + ", num=" + this.attackItemCounts[this.activeUnit.nameId] + " item=" + (newItem >>> 9));
                        ++this.attackItemCounts[this.activeUnit.nameId];
                    }
                } else {
                    this.abilityIds[this.activeUnit.nameId][this.itemList.selected - 1 - this.attackItemCounts[this.activeUnit.nameId]] = (short) newItem;

                    if (duplicate) {
                        System.out.println("adding to ItemUse index=" + (this.itemList.selected - 1 - this.attackItemCounts[this.activeUnit.nameId]) + ", num=" + this.skillCountA[this.activeUnit.nameId] + " item=" + (newItem >>> 9));
                        ++this.skillCountA[this.activeUnit.nameId];
                    }
                }
            } else {
                this.equipmentSlots[this.activeUnit.nameId][this.itemList.selected - 1] = (short) newItem;
                applyItemBonus(newItem, true);
            }
        }

        // The menu is reopened at the stored selection so the cursor stays on the edited entry.
        this.secState = 19;
        openUnitMenu(this.activeUnit, this.animFrame2, true, this.itemList.selected);
        this.cursorMode = -2;
    }

    /**
     * plusorminus true adds the item's stat bonuses and influence, and false subtracts them. Calls
     * must be paired with the same item value so the stats return to where they were. level and
     * extraByte are reset to their new maximums either way. Only ids 81 and up index cellSprites.
     */
    private void applyItemBonus(int item, boolean plusorminus) {
        int category = (item >> 7) & 3;
        int mappedPos5 = (item >>> 9) & 127;
        mappedPos5 -= 81;
        if (plusorminus) {
            activeUnit.level = activeUnit.hpMax = (short) (activeUnit.hpMax + cellSprites[mappedPos5][category][0]);
            activeUnit.extraByte = activeUnit.ammoMax += cellSprites[mappedPos5][category][1];
            activeUnit.attack += cellSprites[mappedPos5][category][2];
            activeUnit.defense += cellSprites[mappedPos5][category][3];
            activeUnit.accuracy += cellSprites[mappedPos5][category][4];
            activeUnit.dexterity += cellSprites[mappedPos5][category][5];
            activeUnit.critical += cellSprites[mappedPos5][category][6];
        } else {
            activeUnit.level = activeUnit.hpMax = (short) (activeUnit.hpMax - cellSprites[mappedPos5][category][0]);
            activeUnit.extraByte = activeUnit.ammoMax -= cellSprites[mappedPos5][category][1];
            activeUnit.attack -= cellSprites[mappedPos5][category][2];
            activeUnit.defense -= cellSprites[mappedPos5][category][3];
            activeUnit.accuracy -= cellSprites[mappedPos5][category][4];
            activeUnit.dexterity -= cellSprites[mappedPos5][category][5];
            activeUnit.critical -= cellSprites[mappedPos5][category][6];
        }
        int influence = getItemCost(item);

        activeUnit.influence += plusorminus ? influence : -influence;
    }

    /**
     * Number of items taken from a stack at once: 5 for items below 81,
     * 1 for the others.
     */
    private static int getItemCategory(short i) {
        short mapTile;
        // The id is taken from bits 9 and up. A negative short id counts as 81 or above and yields
        // 1.
        if ((mapTile = (short) (i >>> 9)) < 81 && mapTile >= 0) {
            if (mapTile < 21) {
                return 5;
            }
            if (mapTile < 48) {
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
        int qty3 = stack & 127;

        System.out.println("org # items=" + qty3);

        int newItem;
        // If the slot holds more than count items, the rest stay in the slot. Otherwise the slot
        // keeps only its id and rank with a count of zero, and the whole stack is returned.
        if (qty3 > count) {
            newItem = (stack & 65408) | count;
            this.inventoryItems[slot] = (short) ((this.inventoryItems[slot] & 65408)
                    | (qty3 - count));
        } else {
            this.inventoryItems[slot] &= 65408;
            newItem = (stack & 65408) | qty3;
        }

        System.out.println("finished # items=" + (this.inventoryItems[slot] & 0x7f) + ", assigned # items=" + (newItem & 0x7f));

        return newItem;
    }

    /**
     * Influence cost of an equipment item of the given rank.
     */
    private int getItemCost(int i) {
        return this.equipFlags[((i >> 9) & 127) - 81][(i >> 7) & 3];
    }
}
