import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen implements Drawable {
    static final Font smallFont = GameMidlet.largeFont;
    static final Font largeFont = GameMidlet.mediumFont;
    static final Font defaultFont = Font.getFont(64, 0, 0);
    static final Boolean[] flags;
    private final byte[][] flagsByCell = new byte[9][13];
    private final byte[][][] cellMap = new byte[11][3][14];
    static final AudioPlayer menuPanel;
    static final Font menuFont;
    static BattleScreen instance;
    static int mapWidth;
    static int mapHeight;
    static int screenWidth;
    static int screenHeight;
    static int offsetX;
    int cursor3;
    static final MapObject[] buildingTypes;
    int[][] propFrames;
    int[][] grid;
    int[][] flags2;
    int moveCount;
    MapObject[] pathNodes = new MapObject[4];
    int unitCount;
    int[][] heroShades;
    MapObject[] buildings = new MapObject[8];
    int buildingCount;
    int enemyFirst;
    Cursor cursor;
    int secState = 0;
    private int returnState;
    boolean inCombat;
    private Image iconB;
    private final Graphics screenGraphics = offscreenImage.getGraphics();
    String[] strings;
    IsoEngine map;
    Commander eventQueue;
    MapObject cursorCell;
    Cursor cursor2;
    int cursorX;
    int cursorY;
    int cameraX;
    int cameraY;
    Unit activeUnit;
    int pendingKey = -1;
    byte[][] unitEffects = new byte[6][9];
    short[] unitAtk = new short[6];
    final short[][] equipmentSlots = new short[6][4];
    final short[] cursorCoords = new short[6];
    int cursorIndex;
    int animFrame;
    private int selectedId;

    private void applyKey(int d) {
        // Only the first key of a run saves the state to return to, so repeated keys keep the
        // state from before state 16.
        if (this.secState != 16) {
            this.returnState = this.secState;
        }

        this.pendingKey = d;
        this.secState = 16;
        // An area shape of 3 with moves left skips marking and turning, but still records the key
        // and enters state 16.
        if (this.moveCount <= 0 || this.cursorCoords[this.activeUnit.nameId] >> 9 != 3) {
            this.clearMarks();
            switch (d) {
                // Key 1 (up) sets facing 2, 2 (down) facing 1, 3 (left) facing 0 and 4 (right)
                // facing 3; the branches that step back on a reversed key use the same mapping.
                case 1 -> this.activeUnit.type.facing = 2;
                case 2 -> this.activeUnit.type.facing = 1;
                case 3 -> this.activeUnit.type.facing = 0;
                case 4 -> this.activeUnit.type.facing = 3;
            }

            int x = 0;
            int y = 0;
            // bits 7-8 hold the area level, the bits above it the area shape
            boolean ext = (this.cursorCoords[this.activeUnit.nameId] >> 7 & 3) >= 2;
            int dist;
            int delta;
            // The area shape is cursorCoords >> 9: 1 a wedge ahead, 2 a line to the map edge or
            // five tiles, 3 a plus, 4 a star, and 5 a three-tile bar that the key moves.
            switch (this.cursorCoords[this.activeUnit.nameId] >> 9) {
                case 1:
                    switch (d) {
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
                    switch (d) {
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
                                // Here y is reused as the exclusive end column of the line, and is
                                // then copied into x as the camera target.
                                y = mapWidth - 0;
                            } else {
                                y = this.cursorX + 6;
                            }

                            while (x < y) {
                                this.markTile(x, this.cursorY, true, 0);
                                ++x;
                            }

                            // Unlike the other directions, this end column is not clamped, so the
                            // camera target can be mapWidth or cursorX + 6.
                            x = y;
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
                    switch (d) {
                        case 1 -> {
                            vertical = true;
                            forward = 1;
                            backward = 2;
                        }
                        case 2 -> {
                            vertical = true;
                            forward = 2;
                            backward = 1;
                        }
                        case 3 -> {
                            vertical = false;
                            forward = 3;
                            backward = 4;
                        }
                        case 4 -> {
                            vertical = false;
                            forward = 4;
                            backward = 3;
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
                            this.activeUnit.type.facing = 2;
                        } else if (current == 2) {
                            this.activeUnit.type.facing = 1;
                        } else if (current == 4) {
                            this.activeUnit.type.facing = 3;
                        } else {
                            this.activeUnit.type.facing = 0;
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
     * Takes an object from the buildings pool, counting down from buildingCount; at -1 it hands
     * out a reset copy of the first entry instead. enemyFirst counts every object handed out
     * either way.
     */
    private MapObject takeBuildingSlot() {
        MapObject slot;
        if (this.buildingCount == -1) {
            // pool exhausted: hand out a fresh copy of the first entry
            slot = this.buildings[0].copy();
            slot.aniState = 0;
            slot.aniFrame = 0;
            slot.tick = 0;
            ++this.enemyFirst;
            return slot;
        } else {
            ++this.enemyFirst;
            slot = this.buildings[this.buildingCount--];
            return slot;
        }
    }

    /**
     * Same pooling as takeBuildingSlot, over pathNodes and unitCount, but without counting.
     */
    private MapObject takePathSlot() {
        MapObject slot;
        if (this.unitCount == -1) {
            // pool exhausted: hand out a fresh copy of the first entry
            slot = this.pathNodes[0].copy();
            slot.aniState = 0;
            slot.aniFrame = 0;
            slot.tick = 0;
            return slot;
        } else {
            slot = this.pathNodes[this.unitCount--];
            return slot;
        }
    }

    /**
     * Only units with nameId 0-5 get the modifiers. The total percent starts at 100, gains each
     * equipped item's column-10 value and each effect count times its column-10 weight, and the
     * result is capped at 255. For example, dexterity 40 with a +25 total gives 40 * 125 / 100 =
     * 50.
     */
    private int computeLevel(Unit u) {
        int base = u.dexterity;
        if (u.nameId <= 5) {
            int percent = 100;

            int slot;
            // Up to four slots are read, stopping at the first one whose low 7 bits are zero. Bits
            // 9-15 hold the item id, offset by 81, and bits 7-8 the grade.
            for (int i = 0; i < 4 && ((slot = this.equipmentSlots[u.nameId][i]) & 127) != 0; ++i) {
                percent += this.cellMap[(slot >>> 9 & 127) - 81][slot >> 7 & 3][10];
            }

            // This repeats the outer check, so the effects always apply to units that reach here.
            if (u.nameId <= 5) {
                for (int i = 0; i < 9; ++i) {
                    percent += this.unitEffects[u.nameId][i] * this.flagsByCell[i][10];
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
     * Same scheme as computeLevel, using column 7 of the item and effect tables.
     */
    private int computeAttack(Unit u) {
        int base = u.attack;
        if (u.nameId <= 5) {
            int percent = 100;

            int slot;
            for (int i = 0; i < 4 && ((slot = this.equipmentSlots[u.nameId][i]) & 127) != 0; ++i) {
                percent += this.cellMap[(slot >> 9 & 127) - 81][slot >> 7 & 3][7];
            }

            if (u.nameId <= 5) {
                for (int i = 0; i < 9; ++i) {
                    percent += this.unitEffects[u.nameId][i] * this.flagsByCell[i][7];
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
     * Same scheme as computeLevel, using column 8.
     */
    private int computeDefense(Unit u) {
        int base = u.defense;
        if (u.nameId <= 5) {
            int percent = 100;

            int slot;
            for (int i = 0; i < 4 && ((slot = this.equipmentSlots[u.nameId][i]) & 127) != 0; ++i) {
                percent += this.cellMap[(slot >> 9 & 127) - 81][slot >> 7 & 3][8];
            }

            if (u.nameId <= 5) {
                for (int i = 0; i < 9; ++i) {
                    percent += this.unitEffects[u.nameId][i] * this.flagsByCell[i][8];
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
        if ((bonus = (flagsToColor(this.map.map.tileFlags[u.type.tileX + u.type.tileY * mapWidth]) & 16711680) >> 16) > 128) {
            // Sign-extends the byte. A value of exactly 128 stays positive, so the bonus ranges
            // from -127 to +128 percent.
            bonus |= -256;
        }

        // For example, defence 20 on a tile with a -10 bonus gives 20 * 90 / 100 = 18.
        bonus = this.computeDefense(u) * (100 + bonus) / 100;
        return bonus;
    }

    /**
     * Same scheme as computeLevel, using column 9.
     */
    private int computeAccuracy(Unit u) {
        int base = u.accuracy;
        if (u.nameId <= 5) {
            int percent = 100;

            int slot;
            for (int i = 0; i < 4 && ((slot = this.equipmentSlots[u.nameId][i]) & 127) != 0; ++i) {
                percent += this.cellMap[(slot >> 9 & 127) - 81][slot >> 7 & 3][9];
            }

            if (u.nameId <= 5) {
                for (int i = 0; i < 9; ++i) {
                    percent += this.unitEffects[u.nameId][i] * this.flagsByCell[i][9];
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
     * Same scheme as computeLevel, using column 11.
     */
    private int computeCritical(Unit u) {
        int base = u.critical;
        if (u.nameId <= 5) {
            int percent = 100;

            int slot;
            for (int i = 0; i < 4 && ((slot = this.equipmentSlots[u.nameId][i]) & 127) != 0; ++i) {
                percent += this.cellMap[(slot >> 9 & 127) - 81][slot >> 7 & 3][11];
            }

            if (u.nameId <= 5) {
                for (int i = 0; i < 9; ++i) {
                    percent += this.unitEffects[u.nameId][i] * this.flagsByCell[i][11];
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
            short attackerX = attacker.type.tileX;
            short attackerY = attacker.type.tileY;
            short targetX = target.type.tileX;
            short targetY = target.type.tileY;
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
                int attackerBonus = flagsToColor(this.map.map.tileFlags[attackerX + attackerY * mapWidth]) >> 24;
                int targetBonus;
                if ((targetBonus = (flagsToColor(this.map.map.tileFlags[targetX + targetY * mapWidth]) & 16711680) >> 16) > 128) {
                    targetBonus |= -256;
                }

                int chance;
                // The result is capped at 100 but not floored, so a negative chance is possible
                // and means no roll can succeed.
                if ((chance = (this.computeAccuracy(attacker) * (100 + attackerBonus) - this.computeLevel(target) * (100 + targetBonus)) / 100) > 100) {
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

        int power = this.computeBaseDamage(attacker, attackMode);
        // In mode group 24 the low two bits scale the power to 125, 150 or 200 percent; a value of
        // 3 leaves it unscaled.
        if (attackMode >>> 2 == 24) {
            switch (attackMode & 3) {
                case 0 -> {
                    power *= 125;
                }
                case 1 -> {
                    power *= 150;
                }
                case 2 -> {
                    power *= 200;
                }
            }

            power /= 100;
        }

        dmg = power - dmg;
        // The damage never exceeds the target's remaining level, and never falls below 1, even
        // when the defence exceeds the power.
        if (target.level <= dmg) {
            dmg = target.level;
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
    final void performAttack(Unit attacker, int attackMode, Unit target, boolean isEnemy) {
        byte randomGate = randomByte(100);
        boolean hit = false;
        if (randomGate < this.computeHitChance(attacker, target, attackMode)) {
            System.out.println("\n\nAttack Hit!");
            hit = true;
        }

        if (attacker.type.kind != 'S') {
            this.setFacingToward(attacker.type, target.type.tileX, target.type.tileY);
        }

        int dmg = 0;
        if (hit) {
            dmg = this.computeDamage(attacker, target, attackMode);
            // Damage is applied at once; the commands queued below only show it.
            target.level -= dmg;
        }

        Cursor mover = attacker.type;
        this.map.centerOnTile2((int) mover.tileX, (int) mover.tileY);
        if (isEnemy) {
            this.map.map.removeObject(this.cursorCell, true);
        }

        MapObject cursorObject = this.cursor;
        this.cursor.aniFrame = 0;
        cursorObject.tick = 0;
        this.cursor.facing = attacker.type.facing;
        if (this.cursor.facing == 0 || this.cursor.facing == 2) {
            this.cursor.flipMode = 15;
        } else {
            this.cursor.flipMode = 25;
        }

        this.cursor.visible = true;
        boolean critical = false;
        Object[] args = null;
        if (hit) {
            int critChance = this.computeCritical(attacker);
            if (target.nameId <= 5) {
                int tgtMask = 0;

                // Items on the target whose flag byte has bit 1 set add their column-13 value to
                // the attacker's critical chance.
                for (int i = 0; i < 4 && ((tgtMask = equipmentSlots[target.nameId][i]) & 127) != 0; i++) {
                    int grade = tgtMask >> 7 & 3;
                    int item = (tgtMask >>> 9 & 127) - 81;
                    if ((cellMap[item][grade][12] & 2) != 0) {
                        critChance += cellMap[item][grade][13];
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
            // The target.level > 0 check keeps a hit that has already killed from rolling a
            // critical.
            if (randomByte(100) < critChance && target.level > 0) {
                System.out.println("Critical Hit!");
                critical = true;
                // The normal damage is refunded first and then reapplied at 150-249 percent, again
                // capped at the remaining level.
                target.level = (short) (target.level + dmg);
                dmg = dmg * (150 + randomByte(100)) / 100;
                if (target.level <= dmg) {
                    dmg = target.level;
                } else if (dmg <= 0) {
                    dmg = 1;
                }

                target.level = (short) (target.level - dmg);
                this.showText(this.strings[174], 8388479, -255, screenHeight * 3 >> 2, 80);
            }
            args[1] = this.cursor;
        }

        // Commands are queued in display order: commands 15 and 8, or the miss animation, then 7
        // and 10 showing the damage, then the hit effect, and finally 3 and 14.
        this.eventQueue.addCommand(15, 0, null);
        if (hit) {
            this.eventQueue.addCommand(8, attackMode, args);
        } else {
            mover.setAnimation((byte) 2, (byte) 6, false);
            args = new Object[]{this.cursor, flags[0]};
            this.eventQueue.addCommand(5, mover.tileX << 16 | mover.tileY, args);
            this.eventQueue.addCommand(3, this.cursor.frames[0][this.cursor.frames[0].length - 1], null);
        }

        this.eventQueue.addCommand(7, target.type.tileX << 16 | target.type.tileY, null);
        this.eventQueue.addCommand(10, dmg << 16, target);
        if (hit) {
            this.eventQueue.addCommand(28, 65536 | (critical ? 16 : 17), null);
            args = new Object[]{target, this.takeBuildingSlot()};
            this.eventQueue.addCommand(9, target.type.tileX << 16 | target.type.tileY, args);
        }

        this.eventQueue.addCommand(3, this.cursorIndex, null);
        this.eventQueue.addCommand(14, 0, null);
        this.releaseSlot(attackMode, attacker);
        // A kill counts toward the attacker's tally (units 0-5 only), then the target is retired
        // and the queue flushed; isEnemy is cleared so the dead target cannot strike back.
        if (hit && target.level <= 0) {
            if (attacker.nameId <= 5) {
                this.unitAtk[attacker.nameId]++;
            }

            this.retirePiece(target);
            this.flushQueue();
            isEnemy = false;
        }

        int diffX = mover.tileX - target.type.tileX;
        if (diffX < 0) {
            diffX = -diffX;
        }

        int diffY = mover.tileY - target.type.tileY;
        if (diffY < 0) {
            diffY = -diffY;
        }

        int dxy = diffX + diffY;
        // the target strikes back when it can and the attacker is within its range
        if (isEnemy && ((target.type.flags & 268435456) != 0 || target.extraByte > 0) && dxy >= target.rangeMin && dxy <= target.rangeMax) {
            Unit[] counterPair = new Unit[]{target, attacker};
            this.map.map.removeObject(this.cursor2, true);
            // cursor2 is moved onto the attacker's tile so the counterattack starts from there.
            this.cursorX = mover.tileX;
            this.cursorY = mover.tileY;
            this.map.map.placeObject(this.cursor2, (short) this.cursorX, (short) this.cursorY);
            this.eventQueue.addCommand(24, -1, counterPair);
        }

        if (hit) {
            int targetX = target.type.tileX;
            int targetY = target.type.tileY;
            this.selectedId = targetX + targetY * mapWidth;
            int stats;
            // -1 means no stats, which is used for non-party targets that are dead or at full hp.
            if (target.nameId > 5 && (target.level == 0 || target.level == target.hpMax)) {
                stats = -1;
            } else {
                stats = this.computeAttack(target) << 24 | this.computeLevel(target) << 16 | target.moveMax << 8 | this.computeDefense(target);
            }

            // The stat strip across the top of the screen is redrawn offscreen, 240 by 30 pixels.
            this.screenGraphics.setClip(0, 0, 240, 30);
            this.screenGraphics.drawImage(this.iconB, 48, 0, 20);
            this.drawStatBar(this.screenGraphics, 0, stats);
            this.drawStatBar(this.screenGraphics, 1, flagsToColor(this.map.map.getTileFlagsAt(1048575, this.selectedId)));
        }

        this.eventQueue.addCommand(23, 0, null);
        this.eventQueue.addCommand(29, 54, null);
        menuPanel.play(14, 1);
    }
}
