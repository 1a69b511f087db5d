import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

// ======================================================================
// BattleScreen — main game screen: strategy grid battle
// ======================================================================
public final class BattleScreen implements Drawable {
    static final String[] ROMAN_SUFFIXES = {" I", " II", " III", " IV", "V"};
    static final Font smallFont = GameMidlet.largeFont;
    static final Font largeFont = GameMidlet.mediumFont;
    static final Font defaultFont = Font.getFont(64, 0, 0);
    static final Boolean[] flags;
    private final byte[][] flagsByCell = new byte[9][13];
    private final byte[][][] cellSprites = new byte[11][3][14];
    static final AudioPlayer menuPanel;
    static final Font menuFont;
    static BattleScreen instance;
    static int mapWidth;
    static int mapHeight;
    static final short[] shortTable;
    static int screenWidth;
    static int screenHeight;
    static int hudHeight;
    int gridStride;
    int rangeGridSize;
    static final MapSprite[] attackNodes;
    static final MapSprite[] buildingTypes;
    int[][] heroFrames;
    int[][] gridFlags;
    int[][] blockTable;
    short[] blockTable2 = new short[178];
    int moveCount;
    MapSprite[] heroSprites = new MapSprite[8];
    int[][] heroGrid;
    int[][] heroShades;
    int[][] heroMasks;
    int[][] heroOverlays;
    int buildingCount;
    int spawnCount;
    int runningActions;
    final MapSprite[] buttons = new MapSprite[6];
    static final MapSprite[] rangeMarkers;
    Display2 animator;
    private boolean stateReady;
    private boolean screenReady;
    private int gameState = 0;
    private int menuIndex;
    private int savedMenuIndex;
    int nextGameState = -1;
    int subState = 0;
    private int menuOffset;
    private int savedMenuOffset;
    private ImageSet imageLoader;
    byte difficulty2 = 1;
    short levelNumber = 1;
    int gold;
    private int priceDelta;
    boolean pendingSelect;
    int pendingSubState;
    Unit pendingUnit;
    private boolean loadRequested;
    private Image bgImage;
    private Image altImage;
    private Image coinImage;
    GameMidlet midlet = GameMidlet.instance;
    String[] strings;
    private int frameCounter;
    byte helpDelay;
    private boolean justSaved;
    IsoEngine map;
    Commander eventQueue;
    Commander playerArmy;
    Commander enemyArmy;
    MapSprite cursorCell;
    MapSprite cursorPiece;
    MapSprite selectionMarker;
    Cursor cursor;
    int cursorX;
    int cursorY;
    static final short[] cameraPos;
    boolean enemyTurnLocked;
    boolean heroAutoMove;
    boolean markerPending;
    int heldKey;
    int targetX;
    int targetY;
    int rangeOriginX;
    int rangeOriginY;
    Unit selectedUnit;
    int[] path;
    int markerCount;
    byte saveSlot;
    int hintFlags = Integer.MAX_VALUE;
    final OptionList menuMain = midlet.mainMenu;
    final OptionList itemList = midlet.saveMenu;
    final OptionList infoPanel = midlet.titleMenu;
    final OptionList menuConfirm = new OptionList();
    final OptionList briefingMenu = midlet.battleMenu;
    final OptionList confirmMenu = new OptionList();
    int cooldown;
    private int activeSide;
    int heroIndex;
    Unit[] heroes = new Unit[6];
    int shopRow;
    int shopPrice;
    final short[] unitTypeHints = new short[6];
    private boolean useConfirmList;
    private boolean cursorMoved;
    private boolean repeatStarted;
    private int repeatDelay;
    private boolean pauseRequested;
    boolean endTurnRequested;
    int helpCounter;
    boolean hintShown;
    boolean showButtons;
    boolean heroPanelVisible;
    int lastLoggedState;
    int lastLoggedSecState;

    /**
     * Advances the screen's state machine by one frame. gameState selects the top-level phase, and
     * subState selects the mode inside it. Any Throwable thrown here is caught and shown on a Form
     * with an Exit command, and then shutdown() runs, so one failing frame ends the game rather
     * than being retried.
     */
    public final void updateState() {
        // The transition log indexes stateNames and subStateNames directly, so every value
        // gameState or subState can take must have an entry in those arrays, or this throws before
        // the switch runs.
        if (gameState != lastLoggedState) {
            System.out.println(new StringBuffer().append("newState = ").append(stateNames[gameState]).append(", org state = ")
                    .append(stateNames[lastLoggedState]).toString());
            lastLoggedState = gameState;
        }
        if (subState != lastLoggedSecState) {
            System.out.println(new StringBuffer().append("newSecState = ").append(subStateNames[subState]).append(", old sec state = ")
                    .append(subStateNames[lastLoggedSecState]).toString());
            lastLoggedSecState = subState;
        }
        try {
            boolean updateMainMenu = false;
            boolean updateSprites = false;
            SpriteLayer layer = null;
            IsoEngine map = this.map;
            if (map != null) {
                layer = map.layer;
            }
            // The label lets the nested sub-state cases leave the whole state switch at once,
            // which skips the shared per-frame work further down in case 6.
            stateSwitch: switch (gameState) {
                case 0:
                    // The splash state waits one counted frame, then hands over through
                    // nextGameState rather than setting gameState directly.
                    if (frameCounter >= 1) {
                        nextGameState = 1;
                        stateReady = false;
                    }
                    break;
                case 1:
                    endTurnRequested = false;
                    pauseRequested = false;
                    // While a load is pending, the save is read on the frame when frameCounter is
                    // 1. The counter then resets to 0, so readSave runs once per pass through 0
                    // and 1, and the state stays at 1 until loadRequested changes.
                    if (loadRequested) {
                        if (frameCounter == 1) {
                            readSave(saveSlot);
                            animator.invalidate(true);
                            frameCounter = 0;
                            break;
                        }
                        frameCounter++;
                        break;
                    }
                    nextGameState = 2;
                    screenReady = false;
                    stateReady = false;
                    break;
                case 5:
                    // Five frames are counted here, 0 through 4, before moving on to state 6.
                    if (frameCounter < 5) {
                        frameCounter++;
                        break;
                    }
                    nextGameState = 6;
                    animator.invalidate(true);
                    break;
                case 6:
                    {
                        // Movement markers are rebuilt every frame while moves remain, except in
                        // sub-states 0, 7, 8, 10 and 16, where stale markers would be cleared and
                        // redrawn for nothing.
                        if (moveCount > 0 && subState != 0 && subState != 7 && subState != 8 && subState != 10 && subState != 16) {
                            clearMarkers();
                            placeMarkers();
                        }
                        if (cooldown > 0) {
                            cooldown--;
                        }
                        // These three nested labeled blocks act as entry points. A sub-state that
                        // breaks out of movementDone, subMenuDone or dialogDone skips the cursor
                        // and input handling and resumes at the matching later section. The order
                        // of the blocks therefore sets which trailing code each sub-state still
                        // runs.
                        dialogDone: {
                            subMenuDone: {
                                movementDone: {
                                    switch (subState) {
                                        case 0:
                                            // show the next pending tutorial hint, one flag at a time
                                            if (difficulty2 == 1 && helpDelay != -1 && (hintFlags & 0x7ffff) != 0 && eventQueue.pendingEvents == 0 && !eventQueue.busy) {
                                                hintShown = true;
                                                // Only the lowest set bit among bits 0 to 18 is
                                                // cleared and shown, so at most one hint appears per
                                                // frame. The mask 0x7ffff covers exactly those 19
                                                // bits. The higher bits, such as 0x8000000 used in
                                                // sub-state 4, are left alone here.
                                                for (int bit = 0; bit < 19; bit++) {
                                                    if (((hintFlags & 0x7ffff) >> bit & 1) == 1) {
                                                        hintFlags &= ~(1 << bit);
                                                        showHint(1 << bit);
                                                        break;
                                                    }
                                                }
                                            }
                                            if (runningActions == 0) {
                                                cursor.visible = false;
                                            } else {
                                                cursor.visible = true;
                                            }
                                            // If any of the four Commander slots has unitId -1,
                                            // repairSlots() is called once and the scan stops.
                                            for (int slot = 0; slot < 4; slot++) {
                                                if (Commander.slots[slot].unitId == -1) {
                                                    repairSlots();
                                                    break;
                                                }
                                            }
                                            if (!eventQueue.busy && eventQueue.pendingEvents == 0) {
                                                if (activeSide == 1 && !cursor.visible) {
                                                    cursor.visible = true;
                                                }
                                                // A deferred selection is applied only while the
                                                // event queue is idle. It centres the view and moves
                                                // the cursor and selection marker onto the unit,
                                                // then switches to pendingSubState. Sub-state 12
                                                // opens the action menu; any other value just shows
                                                // the cursor.
                                                if (pendingSelect) {
                                                    selectedUnit = pendingUnit;
                                                    short unitX = selectedUnit.sprite.x;
                                                    short unitY = selectedUnit.sprite.y;
                                                    map.centerOn((int) unitX, (int) unitY);
                                                    layer.setActive(cursor, true);
                                                    layer.place(cursor, unitX, unitY);
                                                    layer.place(selectionMarker, unitX, unitY);
                                                    cursorX = unitX;
                                                    cursorY = unitY;
                                                    subState = pendingSubState;
                                                    if (subState == 12) {
                                                        openActionMenu();
                                                    } else {
                                                        showCursor(false);
                                                    }
                                                    animator.vibrate(100);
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
                                                    if ((unit = unitAt(cell)) == null) {
                                                        text = terrainName(layer.tileAt(-1, cell));
                                                        color = 16777215;
                                                        offset = 0;
                                                    } else {
                                                        text = unit.name;
                                                        // Unit types 0 to 5 get the first colour and higher
                                                        // types the second. Unit names are drawn 60 pixels
                                                        // further over than terrain names.
                                                        if (unit.type <= 5) {
                                                            color = 8388479;
                                                        } else {
                                                            color = 16744319;
                                                        }
                                                        offset = 60;
                                                    }
                                                    showMessage(text, color, 0, offset, 40);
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
                                            Commander.tickAll();
                                            updateAnimations();
                                            map.updateView();
                                            if (helpDelay >= 0) {
                                                frameCounter++;
                                            }
                                            // The help pop-up appears after more than 12 counted
                                            // frames on one entry. The entry at labels.length - 3
                                            // never shows help, and neither does a menu that is
                                            // still busy.
                                            if (frameCounter > 12 && menuMain.selectedIndex != menuMain.labels.length - 3 && !menuMain.busy) {
                                                // The high byte of the entry code, shifted left one
                                                // bit, is the key passed to hintIndex. For example,
                                                // code 0x0500 becomes 0x0A00.
                                                int helpIndex = hintIndex((menuMain.codes[menuMain.selectedIndex] & 0xff00) << 1);
                                                showHelp(helpIndex, helpIndex + 1, null);
                                                frameCounter = 0;
                                            }
                                            updateMainMenu = true;
                                            break stateSwitch;
                                        case 14:
                                            this.itemList.update();
                                            break stateSwitch;
                                        case 16:
                                            {
                                                map.updateSprites();
                                                eventQueue.update();
                                                if (activeSide == 1) {
                                                    playerArmy.update();
                                                } else {
                                                    enemyArmy.update();
                                                }
                                                Commander.tickAll();
                                                updateAnimations();
                                                map.updateView();
                                                break stateSwitch;
                                            }
                                        default:
                                            break stateSwitch;
                                    }
                                    // The end-of-turn request is only honoured once no actions are
                                    // running and the event queue and both armies are idle. This
                                    // stops the turn from ending while animations are still in
                                    // flight.
                                    if (endTurnRequested && runningActions == 0 && !eventQueue.busy && !playerArmy.busy && !enemyArmy.busy) {
                                        subState = 2;
                                    }
                                    updateSprites = true;
                                    // A path-end piece whose placement was deferred is placed only
                                    // once the cursor has finished its step animation.
                                    if (cursor.moveSteps == 0 && markerPending) {
                                        layer.place(this.cursorPiece, targetX, targetY);
                                        markerPending = false;
                                    }
                                    // Key repeat only acts when the map scroll and the cursor step
                                    // are both finished. After the first move, repeatDelay counts
                                    // up to 6 frames before the next repeat. Once it reaches 6 it
                                    // stays there, so from then on every idle frame repeats.
                                    if (map.scrollRemaining == 0 && heldKey > 0 && cursor.moveSteps == 0) {
                                        if (repeatStarted && repeatDelay < 6) {
                                            repeatDelay++;
                                        } else {
                                            map.getViewOrigin(cameraPos);
                                            int viewX = cameraPos[0];
                                            int viewY = cameraPos[1];
                                            int dx = 0;
                                            int dy = 0;
                                            // margin is half the number of 48-pixel tiles across
                                            // the screen. For example, a 240-pixel screen gives
                                            // 240/48 = 5, shifted right to 2. The camera only
                                            // scrolls while it stays that many tiles inside the
                                            // map edge.
                                            int margin = screenWidth / 48 >> 1;
                                            // number keys 1, 3, 7 and 9 move along the isometric axes
                                            switch (heldKey) {
                                                case 49:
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
                                                case 51:
                                                    if (cursorY > 1 || cursorY > 0) {
                                                        dy--;
                                                    }
                                                    if (viewY - margin > 0 && viewY == cursorY) {
                                                        viewY--;
                                                    }
                                                    break;
                                                case 55:
                                                    if (cursorY + 1 < mapHeight) {
                                                        dy++;
                                                    }
                                                    if (viewY + margin + 1 < mapHeight && viewY == cursorY) {
                                                        viewY++;
                                                    }
                                                    break;
                                                case 57:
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
                                            if (cursor.visible && (dx != 0 || dy != 0)) {
                                                cursorX += dx;
                                                cursorY += dy;
                                                cursor.moveTo(cursorX, cursorY, 3);
                                                cursorMoved = true;
                                                repeatStarted = true;
                                            }
                                            // The scroll is started only when the camera target
                                            // has actually changed, so an unneeded scroll never
                                            // holds up key repeat through scrollRemaining.
                                            if (viewX != cameraPos[0] || viewY != cameraPos[1]) {
                                                map.scrollTo(viewX, viewY, 3);
                                            }
                                            // In the move-target sub-state the target follows the
                                            // cursor. rangeIndex maps the target into the
                                            // reachability grid anchored at rangeOriginX and
                                            // rangeOriginY, with gridStride cells per row.
                                            if (subState == 5 && targetX >= 0) {
                                                targetX += dx;
                                                targetY += dy;
                                                int rangeIndex = targetX - rangeOriginX + (targetY - rangeOriginY) * gridStride;
                                                int distX = selectedUnit.sprite.x - targetX;
                                                int distY = selectedUnit.sprite.y - targetY;
                                                // The distance is a Manhattan distance. For example,
                                                // a unit at (3,3) with the target at (5,2) gives
                                                // |−2| + |1| = 3.
                                                int distance = (distX < 0 ? -distX : distX) + (distY < 0 ? -distY : distY);
                                                // A target counts as reachable only if it falls
                                                // inside the range grid, its path cost in shortTable
                                                // is no more than movesLeft, and its straight
                                                // distance is no more than moveRange. Reachable
                                                // targets get a new path and markers. Otherwise the
                                                // path-end piece is queued at the target and placed
                                                // later.
                                                if (rangeIndex >= 0 && rangeIndex < rangeGridSize && shortTable[rangeIndex] <= selectedUnit.movesLeft && distance <= selectedUnit.moveRange) {
                                                    for (int marker = 0; marker < markerCount; marker++) {
                                                        layer.setActive(rangeMarkers[marker], false);
                                                    }
                                                    markerCount = 0;
                                                    path = findPath(targetX, targetY, rangeOriginX, rangeOriginY, true);
                                                    clearMarkers();
                                                    // The flag passed here chooses between the player
                                                    // and enemy reachability bits (0x8000000 and
                                                    // 0x10000000), depending on which side is active.
                                                    markReachable(selectedUnit, cursorX, cursorY, false, activeSide == 1 ? 134217728 : 268435456);
                                                    applyPathMarkers();
                                                    if (this.cursorPiece.x != -1 && !markerPending) {
                                                        layer.removeAt(this.cursorPiece, this.cursorPiece.x, this.cursorPiece.y);
                                                        this.cursorPiece.x = this.cursorPiece.y = -1;
                                                    }
                                                } else {
                                                    if (this.cursorPiece.x != -1 && !markerPending) {
                                                        layer.removeAt(this.cursorPiece, this.cursorPiece.x, this.cursorPiece.y);
                                                        this.cursorPiece.x = this.cursorPiece.y = -1;
                                                    }
                                                    // The coordinates are only stored here. The actual
                                                    // placement waits until the cursor stops moving
                                                    // (markerPending).
                                                    this.cursorPiece.x = (short) targetX;
                                                    this.cursorPiece.y = (short) targetY;
                                                    markerPending = true;
                                                }
                                            }
                                        }
                                    }
                                }
                                if (subState == 4) {
                                    // The first time this sub-state is entered, the 0x8000000 hint
                                    // is shown once and its bit cleared. Later frames show help
                                    // for the unit type after 12 counted frames, and only while
                                    // entry 3 is selected.
                                    if ((hintFlags & 0x8000000) != 0) {
                                        showHelp(335, 336, null);
                                        hintFlags &= 0xf7ffffff;
                                    } else if (menuMain.selectedIndex == 3) {
                                        if (helpDelay >= 0) {
                                            frameCounter++;
                                        }
                                        if (GameMidlet.hintsEnabled && frameCounter > 12) {
                                            int helpIndex = hintIndex(unitTypeHints[selectedUnit.type]);
                                            showHelp(helpIndex, helpIndex + 1, null);
                                            frameCounter = 0;
                                        }
                                    } else {
                                        frameCounter = 0;
                                    }
                                }
                            }
                            updateMainMenu = true;
                            if (subState == 8) {
                                if (helpDelay >= 0) {
                                    frameCounter++;
                                }
                                if (frameCounter > 12 && menuMain.selectedIndex != menuMain.labels.length - 3 && !menuMain.busy) {
                                    if (subState == 8) {
                                        int helpIndex;
                                        if (menuMain.selectedIndex == 1) {
                                            helpIndex = 57;
                                        } else {
                                            helpIndex = hintIndex((menuMain.codes[menuMain.selectedIndex] & 0xff00) << 1);
                                        }
                                        showHelp(helpIndex, helpIndex + 1, null);
                                    }
                                    frameCounter = 0;
                                }
                            }
                        }
                        // Dialog sub-states still need sprite updates, even though they skipped
                        // the input block.
                        if (subState == 6 || subState == 10) {
                            updateSprites = true;
                        }
                        SpriteLayer mapLayer = map.layer;
                        if (updateSprites) {
                            map.updateSprites();
                        }
                        // Every frame, sprites that share the cursor cell's type or the first
                        // building type are refreshed, so their appearance tracks changes made
                        // this frame.
                        short buildingType = buildingTypes[0].typeId;
                        for (int index = 0; index < map.spriteCount; index++) {
                            MapSprite sprite;
                            if ((sprite = map.sprites[index]) != null && (sprite.typeId == cursorCell.typeId || sprite.typeId == buildingType)) {
                                map.layer.refresh(sprite);
                            }
                        }
                        Commander.tickAll();
                        boolean wasBusy = eventQueue.busy;
                        // The device vibrates once when a busy event queue finishes during
                        // sub-state 4.
                        if (!eventQueue.update() && subState == 4 && wasBusy) {
                            animator.vibrate(100);
                        }
                        if (activeSide == 1) {
                            // In hero auto-move, the first player unit advances until it is done.
                            // Then cursor events are posted. The position is packed as x in the
                            // high 16 bits and y in the low 16, so (5,7) packs to 0x50007.
                            if (heroAutoMove && !playerArmy.units[0].done) {
                                playerArmy.advance();
                                if (playerArmy.units[0].done) {
                                    eventQueue.post(6, 0, cursor);
                                    cursorX = playerArmy.units[0].sprite.x;
                                    cursorY = playerArmy.units[0].sprite.y;
                                    int packedPos = cursorX << 16 | cursorY;
                                    Object[] eventData = new Object[2];
                                    eventData[0] = cursor;
                                    eventData[1] = flags[0];
                                    eventQueue.post(5, packedPos, eventData);
                                    eventQueue.post(7, packedPos, cursor);
                                }
                            } else if (!playerArmy.update() && subState == 6) {
                                map.layer.place(selectionMarker, selectedUnit.sprite.x, selectedUnit.sprite.y);
                                openActionMenu();
                            }
                        } else if (!enemyTurnLocked && !enemyArmy.update() && subState != 2 && countActiveEnemies() == 0) {
                            // the enemy turn is over: hand control back to the player
                            activeSide = 1;
                            subState = 15;
                            // Enemy units are reset for their next turn: sprites go back to frame
                            // 0, done is cleared, and flag bit 0x20 is cleared.
                            for (int index = 0; index < enemyArmy.unitCount; index++) {
                                mapLayer.resetSprite(enemyArmy.units[index].sprite);
                                enemyArmy.units[index].sprite.setFrame((byte) 0, (byte) 0, true);
                                enemyArmy.units[index].done = false;
                                enemyArmy.units[index].flags &= ~0x20;
                            }
                            selectedUnit = null;
                            cursorX = cursor.x;
                            cursorY = cursor.y;
                            map.centerOn(cursorX, cursorY);
                            heroIndex = 0;
                            // Finds the first living hero that has not acted. Looping through all
                            // 6 without finding one is treated as an impossible state and throws,
                            // and that ends up in the error screen below.
                            for (Unit hero = playerArmy.units[0]; hero.hp <= 0 || hero.done; hero = playerArmy.units[heroIndex]) {
                                heroIndex++;
                                if (heroIndex == 6) {
                                    throw new IllegalStateException("No GA alive!");
                                }
                            }
                            String[] lines = new String[5];
                            int[] lineColors = new int[5];
                            int[] lineFlags = new int[5];
                            GameMidlet.logBuffer.setLength(0);
                            GameMidlet.logBuffer.append(strings[165]);
                            // The turn counter is pre-incremented, so the banner shows the number
                            // of the turn that is starting.
                            GameMidlet.logBuffer.append(++levelNumber);
                            lines[0] = GameMidlet.logBuffer.toString();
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
                            menuMain.open(menuFont, 6, 1, null, null, lines, lineFlags, lineColors, 2, 16744319, -1, -1, -255, -255, 0);
                            // Every player unit gets its moves back, loses bit 0x8000000 and
                            // returns to frame 0 for the new turn.
                            for (int index = 0; index < playerArmy.unitCount; index++) {
                                Unit unit = playerArmy.units[index];
                                unit.done = false;
                                unit.flags &= 0xf7ffffff;
                                unit.movesLeft = unit.moveRange;
                                unit.sprite.setFrame((byte) 0, (byte) 0, true);
                            }
                            showDialog(54, false);
                            menuPanel.play(22, 1);
                        }
                        updateAnimations();
                        map.updateView();
                        break;
                    }
                case 11:
                    {
                        // On memory profiles 1 and up, only one of the large background images is
                        // kept loaded at a time, and the other is dropped. The inner test can
                        // never be true, so the image loaded on this path is always image 14.
                        if (GameMidlet.memoryProfile >= 1 && subState != 23 && subState != 25 && subState != 24) {
                            if (subState != 20 && subState == 20) {
                                if (bgImage == null) {
                                    coinImage = null;
                                    altImage = null;
                                    bgImage = imageLoader.loadImage(11);
                                }
                            } else if (altImage == null) {
                                bgImage = null;
                                altImage = imageLoader.loadImage(14);
                            }
                        }
                        if (subState == 28) {
                            briefingMenu.update();
                            break;
                        }
                        OptionList list = null;
                        // Chooses which list receives input. Sub-states 0 and 18 use the main
                        // menu, 22 and 23 use the confirm menu, and the rest use the item list.
                        // subState 28 has already returned above.
                        if (subState != 0 && subState != 18) {
                            if (subState != 22 && subState != 23) {
                                if (subState != 18) {
                                    list = this.itemList;
                                }
                            } else {
                                list = confirmMenu;
                            }
                        } else {
                            list = menuMain;
                        }
                        list.update();
                        // While the list is animating, both help timers reset, so help only
                        // appears after 12 frames with the list at rest.
                        if (list.busy) {
                            helpCounter = 0;
                            helpDelay = 0;
                        }
                        switch (subState) {
                            case 18:
                                if (helpDelay >= 0) {
                                    helpDelay++;
                                    if (helpDelay >= 12) {
                                        // The help index steps by 2 for each combined difficulty
                                        // and selection step. For example, difficulty 1 with entry
                                        // 0 gives 263.
                                        showHelp(42, 263 + (difficulty2 + menuMain.selectedIndex - 1 << 1), null);
                                    }
                                }
                                break;
                            case 19:
                                if (helpDelay >= 0) {
                                    helpDelay++;
                                    if (helpDelay >= 12 && this.itemList.selectedIndex > 0 && (frameCounter == 2 || frameCounter == 3 || frameCounter == 4)) {
                                        // Labels are compared by reference with entries of
                                        // strings. This works only because the labels are those
                                        // same String objects.
                                        if (this.itemList.labels[this.itemList.selectedIndex] == strings[90]) {
                                            helpDelay = -2;
                                        } else if (this.itemList.labels[this.itemList.selectedIndex] != strings[168]) {
                                            int code;
                                            int helpIndex = hintIndex(code = (list.codes[list.selectedIndex] & 0xff00) << 1);
                                            // The sprite row comes from the code's high bits,
                                            // offset by 81. A negative row means the entry has no
                                            // picture and help is shown without one.
                                            int spriteRow = (code >>> 9) - 81;
                                            int tier = 0;
                                            // A label containing " III" also contains " II", so
                                            // the third tier has to be tested first.
                                            if (list.labels[list.selectedIndex].indexOf(ROMAN_SUFFIXES[2]) > 0) {
                                                tier = 2;
                                            } else if (list.labels[list.selectedIndex].indexOf(ROMAN_SUFFIXES[1]) > 0) {
                                                tier = 1;
                                            }
                                            showHelp(helpIndex, helpIndex + 1, spriteRow >= 0 ? cellSprites[spriteRow][tier] : null);
                                        }
                                    }
                                }
                                if (GameMidlet.memoryProfile < 2) {
                                    selectedUnit.sprite.setAnimating(false);
                                }
                                break;
                            case 20:
                                if (heroPanelVisible) {
                                    if (GameMidlet.memoryProfile < 2) {
                                        for (int index = 0; index < 6; index++) {
                                            heroes[index].sprite.setAnimating(false);
                                        }
                                        if (showButtons && GameMidlet.memoryProfile < 2) {
                                            for (int index = 0; index < 6; index++) {
                                                buttons[index].setAnimating(true);
                                            }
                                        }
                                    }
                                    if (helpDelay == 0) {
                                        helpCounter++;
                                        if (helpCounter >= 12 && this.itemList.selectedIndex != 0 && heroPanelVisible) {
                                            // helpCounter is reused here: after the 12-frame wait
                                            // it holds the hero row, selectedIndex - 1, which
                                            // chooses both the help pair and the flag row.
                                            helpCounter = this.itemList.selectedIndex - 1;
                                            showHelp(225 + helpCounter, 234 + helpCounter, flagsByCell[helpCounter]);
                                        }
                                    }
                                }
                                break;
                            case 21:
                            case 22:
                                {
                                    OptionList shopList;
                                    if (subState == 21) {
                                        shopList = this.itemList;
                                    } else {
                                        shopList = confirmMenu;
                                    }
                                    if (helpDelay >= 0 && !shopList.busy) {
                                        helpDelay++;
                                        if (helpDelay >= 12 && shopList.selectedIndex > 0 && shopList.selectedIndex < shopList.labels.length - 3) {
                                            // The entry equal to strings[314] and the last
                                            // purchasable shop row switch help off for this visit
                                            // by setting helpDelay to -2.
                                            if (shopList.labels[shopList.selectedIndex] != strings[314] && (subState != 21 || shopList.selectedIndex != shopList.labels.length - 3)) {
                                                int code;
                                                int helpIndex = hintIndex(code = (shopList.codes[shopList.selectedIndex] & 0xff00) << 1);
                                                int spriteRow = (code >>> 9) - 81;
                                                int tier = 0;
                                                if (shopList.labels[shopList.selectedIndex].indexOf(ROMAN_SUFFIXES[2]) > 0) {
                                                    tier = 2;
                                                } else if (shopList.labels[shopList.selectedIndex].indexOf(ROMAN_SUFFIXES[1]) > 0) {
                                                    tier = 1;
                                                }
                                                showHelp(helpIndex, helpIndex + 1, spriteRow >= 0 ? cellSprites[spriteRow][tier] : null);
                                            } else {
                                                helpDelay = -2;
                                            }
                                        }
                                    }
                                    if (subState == 21 && this.itemList.selectedIndex < this.itemList.labels.length - 3 && this.itemList.busy && shopRow != -1) {
                                        // the roman suffix of the entry gives the item tier
                                        String label;
                                        int tier;
                                        // Suffixes are tested in order I, II, III. " II" ends with
                                        // "I" but not " I", so the order is safe here. Anything
                                        // else is tier 3.
                                        if ((label = this.itemList.labels[this.itemList.selectedIndex]).endsWith(ROMAN_SUFFIXES[0])) {
                                            tier = 0;
                                        } else if (label.endsWith(ROMAN_SUFFIXES[1])) {
                                            tier = 1;
                                        } else if (label.endsWith(ROMAN_SUFFIXES[2])) {
                                            tier = 2;
                                        } else {
                                            tier = 3;
                                        }
                                        shopRow = this.itemList.selectedIndex;
                                        // The price key combines the entry code, shifted left one
                                        // bit, with the tier in bits 7 and up. For example, code 3
                                        // at tier 2 gives 6 | 256 = 262.
                                        shopPrice = itemPrice(this.itemList.codes[this.itemList.selectedIndex] << 1 | tier << 7);
                                        computePriceDelta();
                                        // The row colour shows affordability. It is grey if the
                                        // cost is more than the gold held, with other colours for
                                        // a cheaper, dearer or equal price.
                                        if (-priceDelta > gold) {
                                            this.itemList.colors[this.itemList.selectedIndex] = 8355711;
                                        } else if (priceDelta < 0) {
                                            this.itemList.colors[this.itemList.selectedIndex] = 8388479;
                                        } else if (priceDelta > 0) {
                                            this.itemList.colors[this.itemList.selectedIndex] = 16777087;
                                        } else {
                                            this.itemList.colors[this.itemList.selectedIndex] = 16777215;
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
                        if (subState == 0) {
                            list = this.infoPanel;
                        } else if (subState == 26) {
                            list = this.itemList;
                        } else {
                            list = menuConfirm;
                        }
                        list.update();
                        break;
                    }
                case 14:
                case 16:
                case 17:
                case 19:
                    {
                        (useConfirmList ? confirmMenu : menuConfirm).update();
                        break;
                    }
                // Returns to the title: resets the states, restarts the menu music, fades the
                // screen and frees the level if one is loaded.
                case 15:
                    gameState = 0;
                    subState = 0;
                    screenReady = false;
                    menuPanel.play(0, -1);
                    midlet.idleCounter = 0;
                    GameMidlet.instance.gameRunning = false;
                    animator.startFade((byte) 0, 100);
                    if (map != null) {
                        releaseLevel(true);
                    }
                    System.out.println("WTF5");
                    altImage = null;
                    bgImage = null;
                    break;
                case 18:
                    // The save is written on frame 1 so the frame before it can be drawn. On frame
                    // 3 the screen returns to state 12 with the saved menu index and offset.
                    if (frameCounter == 1) {
                        writeSave(saveSlot);
                    } else if (frameCounter == 3) {
                        justSaved = true;
                        gameState = 12;
                        menuIndex = savedMenuIndex;
                        subState = 0;
                        menuOffset = savedMenuOffset;
                        frameCounter = 0;
                        animator.invalidate(true);
                    }
                    frameCounter++;
                    break;
                case 20:
                    if (frameCounter == 1) {
                        readSave(saveSlot);
                        animator.invalidate(true);
                    }
                    frameCounter++;
                    break;
                default:
                    break;
            }
            // The main menu is updated only when the event queue is idle. The same check appears
            // twice.
            if (updateMainMenu && !eventQueue.busy && !eventQueue.busy) {
                menuMain.update();
            }
        } catch (Throwable error) {
            error.printStackTrace();
            animator.setFrameDelay(0);
            // The form title text is used exactly as written.
            Form form = new Form("Caught in Cavalet.updateState()");
            form.append(new StringBuffer().append("gameState=").append(stateNames[gameState]).toString());
            form.append(new StringBuffer().append("gameSecState=").append(subStateNames[subState]).toString());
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
}
