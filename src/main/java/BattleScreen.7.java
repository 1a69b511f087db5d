import javax.microedition.lcdui.Font;

/**
 * Main battle screen.
 * <p>
 * Among other things it builds the equipment and shop dialogs, cycles the
 * cursor through units and path marks, moves units to a destination tile
 * and ends the player's turn.
 * </p>
 */
public final class BattleScreen implements Drawable {

    /** Idle state; input is not handled while it is set. */
    private static final int STATE_LOADING = 0;

    static final String[] ROMAN_SUFFIXES = {" I", " II", " III", " IV", "V"};
    static final Font smallFont = GameMidlet.largeFont;
    static final Font largeFont = GameMidlet.mediumFont;
    static final Font defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    static final Boolean[] boolFlags;
    static final AudioPlayer menuPanel;
    static final Font menuFont;
    static int mapWidth;
    static int screenWidth;
    static int screenHeight;
    static final MapObject[] buildingTypes;
    int[][] grid;
    MapObject[] heroSprites = new MapObject[8];
    int[][] heroHighlights;
    int[][] heroShades;
    int[][] heroMasks;
    int pathLength;
    int enemyFirst;
    int attackCount;
    MapObject aiController;
    Display2 animator;
    int secState = STATE_LOADING;
    private int prevGeneralState;
    byte difficulty2 = 1;
    short levelNumber = 1;
    short rewardPoints;
    short pendingRewards;
    int bonusScore;
    private ImageSet menuA;
    String[] strings;
    byte cursorMode;
    IsoEngine map;
    Commander eventQueue;
    Commander enemyUnits;
    Commander aiArmy;
    MapObject cursorCell;
    Cursor cursor2;
    int cursorX;
    int cursorY;
    boolean showBanner;
    int comboCount;
    int pendingKey;
    int cameraX;
    int cameraY;
    Unit activeUnit;
    final OptionList itemList = midlet.saveMenu;
    final OptionList confirmMenu = new OptionList();
    private int defeated;
    int markCount;
    int aliveIndex;
    int[][] damageDisplays = new int[4][9];
    Unit[] units = new Unit[6];
    final short[][] equipmentSlots = new short[6][4];
    final short[] inventoryItems = new short[128];
    final short[] shopItemIds = new short[128];
    int firstItemIndex;
    int firstItemSlot;
    private boolean cacheFlag;
    private boolean autoScroll;
    int cursorIndex;
    boolean battleOver;

    /**
     * Builds the equip/store dialog into confirmMenu and switches secState to 22, saving the
     * previous state first. Inventory groups are slots 0-20, 21-47, 48-80 and 81-127. The first
     * pass only counts entries so the arrays can be sized exactly. The second pass must apply the
     * same filters, or rows would overflow or stay null.
     */
    private void buildEquipStoreDialog2(int unitIndex, int excludeItemId, boolean includeSkills, boolean includeAbilities, boolean includeInventory, boolean includeEquipSlots, boolean includeAllowedEquip) {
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
        int skillFlags = 0;
        // Rank bands 0-89, 90-95, 96-101 and 102-113 map to bits 1, 2, 4 and 8. A band is blocked
        // when the unit already wears an item of that band. When includeSkills is set, a band is
        // not blocked if the excluded item is in that same band, so it can be swapped for an item
        // of its own kind.
        if (includeAllowedEquip) {
            int o0 = itemRank(excludeItemId);
            for (int i = 0; i < 4; ++i) {
                short slot;
                if ((slot = equipmentSlots[unitIndex][i]) == 0)
                    continue;
                int o1;
                if ((o1 = itemRank(slot)) <= 89) {
                    if (!includeSkills || o0 > 89)
                        skillFlags |= 1;
                }
                else if (o1 <= 95) {
                    if (!includeSkills || o0 <= 89 || o0 > 95)
                        skillFlags |= 2;
                }
                else if (o1 <= 101) {
                    if (!includeSkills || o0 <= 95 || o0 > 101)
                        skillFlags |= 4;
                }
                else if (o1 <= 113 && (!includeSkills || o0 <= 101 || o0 > 113))
                    skillFlags |= 8;
            }
            // Ranks above 113 fall outside every band, so such items are neither counted here nor
            // listed below.
            for (int i = 81; i < 128; ++i) {
                int id;
                if (((id = inventoryItems[i] & 0xffff) & 127) == 0)
                    continue;
                int o1;
                if ((o1 = itemRank(id)) <= 89) {
                    if ((skillFlags & 1) == 0)
                        ++count;
                }
                else if (o1 <= 95) {
                    if ((skillFlags & 2) == 0)
                        ++count;
                }
                else if (o1 <= 101) {
                    if ((skillFlags & 4) == 0)
                        ++count;
                }
                else if (o1 <= 113 && (skillFlags & 8) == 0)
                    ++count;
            }
            System.out.println("Equipment disqualifiers=0x" + Integer.toOctalString(skillFlags) + ", numMatched=" + count);
        }
        if (count > 0)
            cursorMode = 0;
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
                    int o1;
                    if ((o1 = itemRank(id)) <= 89) {
                        if ((skillFlags & 1) == 0) {
                            present = true;
                            categoryIds[row] = 0;
                        }
                    }
                    else if (o1 <= 95) {
                        if ((skillFlags & 2) == 0) {
                            present = true;
                            categoryIds[row] = 1;
                        }
                    }
                    else if (o1 <= 101) {
                        if ((skillFlags & 4) == 0) {
                            present = true;
                            categoryIds[row] = 2;
                        }
                    }
                    else if (o1 <= 113 && (skillFlags & 8) == 0) {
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
        this.confirmMenu.setup(menuFont, 6, 1, this.menuA, categoryIds, optionLabels, optionValues, optionColors, 1, 16744319, -1, -1, -255, -255, 102);
        // Five rows with includeSkills means nothing matched (count is 0). cursorMode -2 marks
        // that empty case. When any item matched, cursorMode was set to 0 above.
        if (includeSkills && optionLabels.length == 5)
            cursorMode = -2;
    }

    /**
     * Maps a packed item id to a rank number. Bits 9 and up hold the item's slot index, and bits
     * 7-8 hold its tier. The rank is three times the offset into the slot's group, plus the tier,
     * plus the group base (0, 21, 48 or 81). For example, slot 82 at tier 1 gives 3*1 + 1 + 81 =
     * 85.
     */
    private static int itemRank(int id) {
        int i;
        int b2;
        // The mask 65024 is 0xfe00. It keeps only the slot-index bits, so the tier and count bits
        // never affect which group is chosen.
        if ((i = ((id & 65024)) >>> 9) >= 81) {
            i -= 81;
            b2 = 81;
        }
        else if (i >= 48) {
            i -= 48;
            b2 = 48;
        }
        else if (i >= 21) {
            i -= 21;
            b2 = 21;
        }
        else
            b2 = 0;
        return ((3 * (i + 0)) + ((id >>> 7 & 3)) + b2);
    }

    /**
     * Rebuilds shopItemIds from difficulty2, then lays them out in itemList with a header row
     * before each inventory group.
     */
    private void buildShopDialog() {
        // The array is cleared first because the switch only adds entries. Without this, stock
        // from an earlier, higher difficulty would remain.
        for (int i = 0; i < 128; ++i)
            this.shopItemIds[i] = 0;
        // Higher values fall through and also stock every lower tier
        switch (difficulty2) {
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
            // Difficulties outside 1-15 stock nothing, which leaves only the fixed header and
            // footer rows.
            default:
                break;
        }
        // The count starts at 4 and total adds 4 more. This leaves room for the title, the first
        // group header, the three later group headers and the closing row.
        int shopItemCount = 4;
        for (int i = 0; i < 128; ++i) {
            if (this.shopItemIds[i] != 0)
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
        int i = 2;
        for (int l = 0; l < 128; ++l) {
            // A group header is inserted just before the first slot of each group, at 21, 48 and
            // 81. It is added whether or not that group has stock.
            if (l == 21) {
                optionLabels[i] = this.strings[104];
                categoryIds[i] = -1;
                optionValues[i] = 1;
                optionColors[i++] = 16744319;
            }
            else if (l == 48) {
                optionLabels[i] = this.strings[113];
                categoryIds[i] = -1;
                optionValues[i] = 1;
                optionColors[i++] = 16744319;
            }
            else if (l == 81) {
                optionLabels[i] = this.strings[124];
                categoryIds[i] = -1;
                optionValues[i] = 1;
                optionColors[i++] = 16744319;
            }
            if (this.shopItemIds[l] != 0) {
                if (i == 1) {
                    firstItemIndex = 1;
                    firstItemSlot = l;
                }
                // The category is chosen from the item's rank, not its slot, so shop rows are
                // grouped the same way as the rank bands.
                setSlotCategory(i, categoryIds, itemRank(this.shopItemIds[l]));
                optionLabels[i] = this.strings[decodeSpriteId(this.shopItemIds[l])] + ROMAN_SUFFIXES[this.shopItemIds[l] >>> 7 & 3];
                // The quantity bits come from the player's own inventory at that slot, not from
                // the shop entry.
                optionValues[i] |= 0x50000000 | (inventoryItems[l] & 127) << 16 | (this.shopItemIds[l] & 0xfe00) >> 1;
                optionColors[i++] = 16711422;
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
        optionLabels[i] = this.strings[16];
        categoryIds[i] = -1;
        optionValues[i] = 1073741825;
        optionColors[i] = 16711422;
        this.itemList.setup(menuFont, 6, 1, this.menuA, categoryIds, optionLabels, optionValues, optionColors, initialIndex, 16744319, screenWidth, screenHeight - 18, 0, 18, 102);
    }

    /**
     * Assigns a display category to a row based on its inventory slot. Slots 18-20 fall into no
     * branch and leave the row's category unchanged. Slots 21-32 get category 256.
     */
    private static void setSlotCategory(int optionIndex, short[] categoryIds, int invSlotIndex) {
        if (invSlotIndex < 21) {
            if (invSlotIndex <= 5)
                categoryIds[optionIndex] = 0 + 512;
            else if (invSlotIndex <= 8)
                categoryIds[optionIndex] = 0 + 513;
            else if (invSlotIndex <= 11)
                categoryIds[optionIndex] = 0 + 514;
            else if (invSlotIndex <= 14)
                categoryIds[optionIndex] = 0 + 768;
            else if (invSlotIndex <= 17)
                categoryIds[optionIndex] = 0 + 515;
            return;
        }
        if (invSlotIndex > 32) {
            if (invSlotIndex <= 53)
                categoryIds[optionIndex] = 0 + 257;
            else if (invSlotIndex <= 59)
                categoryIds[optionIndex] = 0 + 258;
            else if (invSlotIndex == 60)
                categoryIds[optionIndex] = 0 + 259;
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
            categoryIds[optionIndex] = 0 + 256;
    }

    /**
     * Clears the per-battle state. When resetAll is set, it also restores every unit to full
     * moves, hp and ammo, and resets the score and level counters.
     */
    private void resetForBattle2(boolean resetAll) {
        System.out.println("resetForBattle(boolean)");
        if (eventQueue != null) {
            eventQueue.reset();
            enemyUnits.reset();
            aiArmy.reset();
            // The shared unit pool is static, so it must be emptied here or units from the last
            // battle would stay in it.
            for (int i = 0; i < Commander.unitPool.length; ++i)
                Commander.unitPool[i] = null;
            Commander.unitPoolCount = 0;
        }
        battleOver = false;
        autoScroll = false;
        pendingKey = 0;
        cameraX = -1;
        activeUnit = null;
        if (map != null) {
            map.clearQueue();
            map.scrollSteps = 0;
            if (cursor2 != null) {
                cursor2.dirty = true;
            }
        }
        for (int i = 0; i < damageDisplays.length; ++i)
            damageDisplays[i][5] = -255;
        enemyFirst = 0;
        attackCount = 0;
        defeated = 1;
        if (resetAll) {
            if (units[0] != null) {
                for (int i = 0; i < 6; ++i) {
                    // Only flag bits 0x40000000 and 0x04000000 survive a full reset. 0x04000000
                    // marks a unit as selectable when cycling.
                    units[i].flags &= 0x44000000;
                    units[i].enabled = false;
                    units[i].extraShort = units[i].moveMax;
                    units[i].level = units[i].hpMax;
                    units[i].extraByte = units[i].ammoMax;
                }
            }
            pendingRewards = 0;
            rewardPoints = 0;
            comboCount = 0;
            bonusScore = 0;
            levelNumber = 1;
        }
        if (units[0] != null && units[0].type != null) {
            for (int i = 0; i < 6; ++i)
                units[i].type.reset((byte) 0, (byte) 0, true);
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
        if (key != 52 && key != 54 || this.eventQueue.waiting || this.eventQueue.commandCount > 0)
            return null;
        Unit next = this.enemyUnits.units[aliveIndex];
        boolean changed = false;
        int startIndex = aliveIndex;
        // If the cursor is already on the current unit, or that unit has acted, move on. Otherwise
        // the cursor just returns to the current unit.
        if (next.type.tileX == cursorX && next.type.tileY == cursorY || next.enabled) {
            int tmpCt = 0;
            if (key == 52) {
                aliveIndex--;
                if (aliveIndex < 0)
                    aliveIndex = 5;
                // This skips units that are dead, have already acted, or lack the selectable flag.
                // After six tries with no match it returns null, so the loop cannot spin forever.
                for (next = enemyUnits.units[aliveIndex]; next.level <= 0 || next.enabled || (next.flags & 0x4000000) == 0; next = enemyUnits.units[aliveIndex]) {
                    if (aliveIndex == 0)
                        aliveIndex = 5;
                    else
                        aliveIndex--;
                    if (++tmpCt == 6)
                        return null;
                }
                if (aliveIndex != startIndex)
                    changed = true;
            }
            else if (key == 54) {
                aliveIndex++;
                if (aliveIndex == 6)
                    aliveIndex = 0;
                for (next = enemyUnits.units[aliveIndex]; next.level <= 0 || next.enabled || (next.flags & 0x4000000) == 0; next = enemyUnits.units[aliveIndex]) {
                    if (aliveIndex == 5)
                        aliveIndex = 0;
                    else
                        aliveIndex++;
                    if (++tmpCt == 6)
                        return null;
                }
                if (aliveIndex != startIndex)
                    changed = true;
            }
        }
        else {
            changed = true;
            next = this.enemyUnits.units[aliveIndex];
        }
        if (changed) {
            cacheFlag = true;
            // If the cursor is already on the target tile, nothing is queued.
            if (next.type.tileX == cursorX && next.type.tileY == cursorY)
                return next;
            if (forward)
                this.eventQueue.queueMove(next.type.tileX, next.type.tileY, 3, true, true);
            else {
                cursorX = cameraX = next.type.tileX;
                cursorY = cameraY = next.type.tileY;
                map.centerOnTile2(cursorX, cursorY);
                map.r.highlightCursor(cursor2, true);
                map.r.moveCursor(this.cursor2, (short) cursorX, (short) cursorY);
            }
            return next;
        }
        return null;
    }

    private void moveCursorByKey(int key) {
        if (key != 52 && key != 54)
            return;
        MapObject unit = heroSprites[markCount];
        boolean result = false;
        int unitTypeIdx;
        int unitTypeSubIdx;
        // The array that unit.x refers to gives a one-tile offset from the sprite's origin to its
        // path mark. The offset is (1,1), (1,0), (0,1) or (0,0).
        if (unit.x == heroHighlights) {
            unitTypeIdx = 1;
            unitTypeSubIdx = 1;
        }
        else if (unit.x == heroShades) {
            unitTypeIdx = 1;
            unitTypeSubIdx = 0;
        }
        else if (unit.x == heroMasks) {
            unitTypeIdx = 0;
            unitTypeSubIdx = 1;
        }
        else {
            unitTypeIdx = 0;
            unitTypeSubIdx = 0;
        }
        // Marks only cycle when the cursor is already on the current mark. Otherwise the first key
        // press just returns the cursor to it.
        if (unit.originX - unitTypeIdx == cursorX && unit.originY - unitTypeSubIdx == cursorY) {
            // With a single mark there is nothing to cycle to.
            if (pathLength == 1)
                return;
            if (key == 52) {
                --markCount;
                if (markCount < 0)
                    markCount = pathLength - 1;
                unit = heroSprites[markCount];
                result = true;
            }
            else if (key == 54) {
                ++markCount;
                if (markCount >= pathLength)
                    markCount = 0;
                unit = heroSprites[markCount];
                result = true;
            }
        }
        else
            result = true;
        if (result) {
            if (unit.x == heroHighlights) {
                unitTypeIdx = 1;
                unitTypeSubIdx = 1;
            }
            else if (unit.x == heroShades) {
                unitTypeIdx = 1;
                unitTypeSubIdx = 0;
            }
            else if (unit.x == heroMasks) {
                unitTypeIdx = 0;
                unitTypeSubIdx = 1;
            }
            else {
                unitTypeIdx = 0;
                unitTypeSubIdx = 0;
            }
            System.out.println("Moving to " + markCount);
            eventQueue.queueMove(unit.originX - unitTypeIdx, unit.originY - unitTypeSubIdx, 3, true, true);
        }
    }

    /**
     * Executes a unit move to the specified tile. If the target tile is
     * empty, queues the move and its follow-up events on the event queue;
     * if a unit is present there, delegates to {@link #attackTarget}.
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
        autoScroll = false;
        animator.setState(33);
        Unit u = findUnitAt(tileX, tileY);
        // The unit is marked as having acted before anything else, so the end-of-turn check below
        // no longer counts it.
        unit.enabled = true;
        clearMarks();
        Cursor unitCursor = unit.type;
        if (u == null) {
            setFacingToward(unitCursor, tileX, tileY);
            map.centerOnTile2((int) unitCursor.tileX, (int) unitCursor.tileY);
            map.r.highlightCell(cursorCell, true);
            postUnitEvent(unit, 1);
            eventQueue.addCommand(7, (tileX << 16) | (tileY), null);
            int tile = tileX + tileY * mapWidth;
            // Only the first flagged object on the destination tile is triggered
            for (int i = 0; i < map.r.columnHeights[tile]; ++i) {
                if ((map.r.tiles[i][tile].spriteId & 0x2000000) == 0)
                    continue;
                MapObject[] triggered;
                (triggered = new MapObject[2])[0] = map.r.tiles[i][tile];
                triggered[1] = aiController.copy();
                // Bits 0x10000-0x80000 of mapFlags each enable a score bonus for one object type.
                // A zero mask skips all four checks.
                if ((map.r.mapFlags & 983040) != 0) {
                    int h = 0;
                    if (triggered[0].type == 4 && (map.r.mapFlags & 524288) != 0)
                        h = 1500;
                    else if (triggered[0].type == 0 && (map.r.mapFlags & 262144) != 0)
                        h = 500;
                    else if (triggered[0].type == 3 && (map.r.mapFlags & 131072) != 0)
                        h = 2500;
                    else if (triggered[0].type == 9 && (map.r.mapFlags & 65536) != 0)
                        h = 1000;
                    if (h != 0) {
                        bonusScore += h;
                        addDamageDisplay2(Integer.MAX_VALUE, h, triggered[0].originX, triggered[0].originY, -30);
                    }
                }
                eventQueue.addCommand(15, 0, null);
                eventQueue.addCommand(4, 0, triggered);
                eventQueue.addCommand(12, 80, null);
                Object[] args;
                (args = new Object[2])[0] = this.createOverlay();
                args[1] = boolFlags[0];
                eventQueue.addCommand(5, (triggered[0].originX << 16) | (triggered[0].originY), args);
                eventQueue.addCommand(28, 65553, null);
                eventQueue.addCommand(3, cursorIndex, null);
                eventQueue.addCommand(14, 0, null);
                queueFloatingText(triggered[0].originX, triggered[0].originY, 0);
                break;
            }
            releaseSlot(slot, unit);
            eventQueue.addCommand(23, 0, null);
            // endAll is false, so the turn ends here only if every selectable unit has now acted.
            endPlayerTurn(false);
            menuPanel.play((slot == -1 ? 14 : 15), 1);
            eventQueue.addCommand(29, 54, null);
        }
        else
            attackTarget(unit, slot, u, true);

        activeUnit = null;
    }

    /**
     * Sets facing to the dominant axis toward (x, y). Values are 0 for left, 1 for down, 2 for up
     * and 3 for right. Ties favour the vertical direction, except down-left ties, which face left.
     */
    private static void setFacingToward(Cursor unitCursor, int x, int y) {
        if (x < unitCursor.tileX) {
            if (y < unitCursor.tileY) {
                if (unitCursor.tileX - x < unitCursor.tileY - y)
                    unitCursor.facing = 2;
                else
                    unitCursor.facing = 0;
            }
            else if (y > unitCursor.tileY) {
                if (unitCursor.tileX - x > y - unitCursor.tileY)
                    unitCursor.facing = 0;
                else
                    unitCursor.facing = 1;
            }
            else
                unitCursor.facing = 0;
        }
        else if (x > unitCursor.tileX) {
            if (y < unitCursor.tileY) {
                if (x - unitCursor.tileX <= unitCursor.tileY - y)
                    unitCursor.facing = 2;
                else
                    unitCursor.facing = 3;
            }
            else if (y > unitCursor.tileY) {
                if (x - unitCursor.tileX > y - unitCursor.tileY)
                    unitCursor.facing = 3;
                else
                    unitCursor.facing = 1;
            }
            else
                unitCursor.facing = 3;
        }
        else if (y < unitCursor.tileY)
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
            for (int i = 0; i < 6; ++i) {
                // A unit that has not acted, lacks flag 0x10000000, and is selectable keeps the
                // turn open.
                if (!this.enemyUnits.units[i].enabled && (this.enemyUnits.units[i].flags & 0x10000000) == 0 && (this.enemyUnits.units[i].flags & 0x4000000) != 0)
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
        defeated = 2;
        for (int i = 0; i < 6; ++i) {
            map.r.clearUnitTile(this.enemyUnits.units[i].type);
            this.enemyUnits.units[i].type.reset((byte) 0, (byte) 0, true);
            this.enemyUnits.units[i].enabled = false;
        }
        showBanner = true;
        secState = STATE_LOADING;
        animator.setState(33);
        autoScroll = false;
    }
}
