import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;

/**
 * 指令佇列（鏡頭與單位移動、延遲、對話框等動作）以及電腦方單位的 AI 計算。
 */
public final class Commander {
    static int unitPoolCount;
    static final MapObject[] unitPool = new MapObject[32];
    static MapObject spareUnit;
    static int[] sideFramesA, sideFramesB, vertFramesA, vertFramesB;
    static final MapObject[] slotUnits = new MapObject[4];
    static int spawnDelay = 8;
    static final Vector pendingUnits = new Vector();
    static final Vector pendingTimes = new Vector();
    static int currentTick;
    static BattleScreen battle;
    static int mapWidth;
    static int mapHeight;
    static Display display;
    static long nextVibrateTime;
    static long nextFlashTime;
    final int[] commandTypes = new int[64];
    final int[] commandArgs = new int[64];
    final Object[] commandData = new Object[64];
    int cmdHead;
    int savedCount;
    int[] savedTypes;
    int[] savedArgs;
    Object[] savedData;
    int cmdIndex;
    int unitCount;
    int delayEnd;
    boolean aiControlled;
    int sideId;
    boolean isWaiting;
    Unit[] units;
    MapObject currentObject;
    static short[] threatScores;
    static short[] tileFlags;
    static short[] tileValues;
    static Unit aiCurrentUnit;
    static final Unit[] visibleEnemies = new Unit[6];
    static int visibleEnemyCount;
    private static final short[][] enemyThreatScores = new short[6][121];
    private static final byte[] enemyScanMinX = new byte[6];
    private static final byte[] enemyScanMinY = new byte[6];
    private Unit aiTargetUnit;
    int aiPhase;
    static final String[] commandNames = {"", "ACTION_MOVE_CAM", "ACTION_MOVE_UNIT", "ACTION_DELAY", "ACTION_REPLACE_MO",
            "ACTION_ADD_MO", "ACTION_REMOVE_MO ", "ACTION_CENTERS_ON", "ACTION_ATTACKING_ONMAP",
            "ACTION_ATTACKED_ONMAP", "ACTION_SHOW_DAMAGE", "ACTION_SHOW_MONEY ", "ACTION_VIBRATE", "ACTION_FLASHING",
            "ACTION_CURSOR_SHOW", "ACTION_CURSOR_HIDE", "ACTION_TO_GAME_SEC_STATE", "ACTION_GA_DEATH_DIALOG",
            "ACTION_MISSION_COMPLETED", "ACTION_MISSION_FAILED", "ACTION_DIALOG_INFO_SHOW", "ACTION_DIALOG_HELP_SHOW",
            "ACTION_CHECK_END_GAME", "ACTION_CHECK_END_TURN", "ACTION_PERFORM_ATTK", "ACTION_CLEAN_UP_MOVE_PLAN",
            "ACTION_MOVE_CAM_AND_SEL", "ACTION_KEY_EVENT", "ACTION_PLAY_AUDIO", "ACTION_SWITCH_UNIT"};


    static void tick() {
        IsoEngine engine;
        TileMap tilemap;
        tilemap = (engine = battle.map).map;
        int count;
        if ((count = engine.getQueueCount()) > 0) {
            byte[] kinds = engine.getQueueKinds();
            MapObject[] objects = engine.getQueueObjects();
            for (int k = count - 1; k >= 0; k--) {
                MapObject object = objects[k];
                if (kinds[k] == 3) {
                    tilemap.removeObject(object, true);
                    unitPool[unitPoolCount++] = object;
                    if (k == count - 1)
                        count--;
                } else if (kinds[k] == 6 || kinds[k] == 7) {
                    Cursor greyed = (Cursor) object;
                    Unit owner = null;
                    if (greyed.type > 69) {
                        Unit[] aiUnits = battle.enemyArmy.units;
                        int j = battle.enemyArmy.unitCount;
                        for (int i = 0; i < j; i++)
                            if (aiUnits[i].sprite == greyed) {
                                owner = aiUnits[i];
                                break;
                            }

                    } else {
                        owner = battle.playerArmy.units[greyed.type - 64];
                    }
                    if (owner == null || owner.acted) {
                        tilemap.removeUpdateObject(greyed);
                    } else {
                        tilemap.addUpdateObject(greyed);
                    }
                    greyed.setAnimation((byte) 0, (byte) 4, true);
                } else if (kinds[k] == 10) {
                    kinds[k] = -1;
                    object.mode = -1;
                    object.aniFrame = 0;
                    object.tick = 0;
                    if (k == count - 1)
                        count--;
                }
            }

            engine.queueCount = count;
        }
        while (pendingTimes.size() > 0
                && ((Integer) pendingTimes.firstElement()).intValue() < currentTick) {
            pendingTimes.removeElementAt(0);
            MapObject marker;
            if ((marker = (MapObject) pendingUnits.firstElement()).type == Commander.spareUnit.type) {
                int i = marker.originY * Commander.mapWidth
                        + marker.originX;
                int j = tilemap.tileCounts[i];
                for (int k = 0; k < j; k++) {
                    MapObject other;
                    if ((other = tilemap.mapObjects[k][i]).type != marker.type)
                        continue;
                    tilemap.removeObject(other, true);
                    unitPool[unitPoolCount++] = other;
                    break;
                }

            }
            tilemap.placeObject(
                    marker,
                    marker.originX,
                    marker.originY);
            pendingUnits.removeElementAt(0);
        }
        currentTick++;
    }


    final void reset() {
        System.out.println("Commander.reset()");
        for (int i = 0; i < unitCount; i++)
            units[i] = null;

        unitCount = 0;
        if (slotUnits[0] != null) {
            for (int j = 0; j < 4; j++) {
                slotUnits[j].tick = 0;
                slotUnits[j].mode = -1;
            }

            spawnDelay = 8;
        }
        pendingUnits.removeAllElements();
        pendingTimes.removeAllElements();
        delayEnd = 0;
        currentTick = 0;
        cmdIndex = 0;
        cmdHead = 0;
        isWaiting = false;
        currentObject = null;
        aiTargetUnit = null;
        for (int k = 0; k < visibleEnemies.length; k++)
            visibleEnemies[k] = null;

        if (savedData != null) {
            for (int l = 0; l < savedData.length; l++)
                savedData[l] = null;

        }
        for (int i = 0; i < commandData.length; i++)
            commandData[i] = null;

    }


    public Commander(boolean active, int side) {
        aiControlled = active;
        sideId = side;
    }


    public final void addCommand(int type, int arg, Object data) {
        if (cmdHead + cmdIndex == 64)
            compactQueue();
        if (commandNames.length <= type)
            System.out.println("Incorrect CMDS");
        System.out.println((new StringBuffer()).append("Commander:").append(sideId).append(", adding command:").append(commandNames[type]).append("(").append(type).append("), num cmds=").append(cmdHead + 1).toString());
        int k;
        commandTypes[k = cmdIndex + cmdHead] = type;
        commandArgs[k] = arg;
        commandData[k] = data;
        cmdHead++;
    }


    private void compactQueue() {
        System.out.println((new StringBuffer()).append("Resetting Command Queue, numActionsQueued=").append(cmdHead).append(", executingPos=").append(cmdIndex).toString());
        System.arraycopy(commandTypes, cmdIndex, commandTypes, 0, cmdHead);
        System.arraycopy(commandArgs, cmdIndex, commandArgs, 0, cmdHead);
        System.arraycopy(commandData, cmdIndex, commandData, 0, cmdHead);
        cmdIndex = 0;
    }


    public final void queueMove(int targetX, int targetY, int speed, boolean moveCamera,
                                boolean moveCursor) {
        int axes = 0;
        battle.map.screenCenterToTile(BattleScreen.pendingPos);
        int fromX = moveCamera ? (int) BattleScreen.pendingPos[0] : battle.cursorX;
        int fromY = moveCamera ? (int) BattleScreen.pendingPos[1] : battle.cursorY;
        if (moveCamera && moveCursor && (fromX != battle.cursorX || fromY != battle.cursorY))
            queueMove(fromX, fromY, speed, false, true);
        if (fromX - targetX != 0)
            axes++;
        if (fromY - targetY != 0)
            axes++;
        if (axes == 2) {
            // 先沿 X 軸移動到目標欄，再沿 Y 軸移動
            int dx = fromX - targetX;
            if (dx < 0)
                dx = -dx;
            int packed = targetX << 24 | fromY << 16 | dx * speed;
            if (moveCamera)
                addCommand(1, packed, null);
            if (moveCursor)
                addCommand(2, packed, battle.mapCursor);
            fromX = targetX;
        }
        int delta;
        if (fromX - targetX != 0)
            delta = fromX - targetX;
        else
            delta = fromY - targetY;
        if (delta < 0)
            delta = -delta;
        int packed = targetX << 24 | targetY << 16 | delta * speed;
        if (moveCamera)
            addCommand(1, packed, null);
        if (moveCursor)
            addCommand(2, packed, battle.mapCursor);
    }


    public final boolean executeNextCommand() {
        IsoEngine engine;
        TileMap tilemap;
        tilemap = (engine = battle.map).map;
        if (isWaiting)
            if (commandTypes[cmdIndex] != 3) {
                if (engine.queueCount > 0) {
                    byte[] kinds = engine.getQueueKinds();
                    MapObject[] objects = engine.getQueueObjects();
                    label0:
                    for (int i = 0; i < engine.queueCount; i++)
                        if (kinds[i] == commandTypes[cmdIndex])
                            switch (kinds[i]) {
                                case 1:
                                    isWaiting = false;
                                    break label0;

                                case 2:
                                    if (objects[i] != currentObject)
                                        continue;
                                    if (currentObject == battle.mapCursor) {
                                        battle.cursorX = currentObject.originX;
                                        battle.cursorY = currentObject.originY;
                                    }
                                    isWaiting = false;
                                    break label0;

                                case 8:
                                case 9:
                                    if (objects[i].instanceId != currentObject.instanceId)
                                        continue;
                                    isWaiting = false;
                                    break label0;
                            }

                    if (isWaiting)
                        return true;
                    cmdIndex++;
                }
            } else {
                if (currentTick != delayEnd)
                    return true;
                isWaiting = false;
                cmdIndex++;
            }
        if (!isWaiting && cmdHead > 0) {
            int arg = commandArgs[cmdIndex];
            BattleScreen screen = (BattleScreen) GameMidlet.hosts[1];
            int side = 0;
            if (screen.playerArmy == this)
                side = 1;
            else if (screen.enemyArmy == this)
                side = 2;
            System.out.println((new StringBuffer()).append("Commander:").append(side).append(", exec Command: ").append(commandNames[commandTypes[cmdIndex]]).toString());
            switch (commandTypes[cmdIndex]) {
                default:
                    break;

                case 1: { // ACTION_MOVE_CAM
                    int camX = arg >>> 24;
                    int camY = (arg & 0xff0000) >> 16;
                    engine.screenCenterToTile(BattleScreen.pendingPos);
                    if (camX == BattleScreen.pendingPos[0] && camY == BattleScreen.pendingPos[1]) {
                        cmdIndex++;
                        if (commandTypes[cmdIndex] == 2)
                            cmdIndex++;
                        break;
                    }
                    engine.scrollTo(camX, camY, arg & 0xffff);
                    if (cmdHead == 1 || commandTypes[cmdIndex + 1] != 2 || commandData[cmdIndex + 1] != battle.mapCursor) {
                        isWaiting = true;
                        break;
                    }
                    // 游標跟著鏡頭一起移動：直接接著執行下一個 ACTION_MOVE_UNIT
                    cmdHead--;
                    cmdIndex++;
                    arg = commandArgs[cmdIndex];
                }

                case 2: { // ACTION_MOVE_UNIT
                    if (commandData[cmdIndex] == battle.mapCursor) {
                        battle.mapCursor.moveTo(arg >>> 24, (arg & 0xff0000) >> 16, arg & 0xffff);
                        currentObject = battle.mapCursor;
                        isWaiting = true;
                    } else {
                        Unit mover = (Unit) commandData[cmdIndex];
                        int toX = arg >>> 16;
                        int toY = arg & 0xffff;
                        int diff;
                        int steps = (diff = toX - mover.sprite.originX + toY - mover.sprite.originY) < 0 ? -diff : diff;
                        System.out.println((new StringBuffer()).append("Commander:").append(sideId).append(", executingPos=").append(cmdIndex).append(" moving ").append(mover.name).append(" from (").append(mover.sprite.originX).append(", ").append(mover.sprite.originY).append(") to (").append(toX).append(", ").append(toY).append(")").toString());
                        int dir = 0;
                        if (toX < mover.sprite.originX)
                            dir = 3;
                        else if (toX < mover.sprite.originX)
                            dir = 4;
                        else if (toY < mover.sprite.originY)
                            dir = 1;
                        else if (toY > mover.sprite.originY)
                            dir = 2;
                        // 每格兩個足跡標記，時間以 8 位元小數累加
                        int openlist = currentTick << 8;
                        for (int i = 0; i < steps; i++) {
                            openlist += 426;
                            pendingTimes.addElement(new Integer(openlist >>> 8));
                            pendingUnits.addElement(makeMoveMarker(mover.sprite.originX, mover.sprite.originY, i, dir, 0));
                            openlist += 426;
                            pendingTimes.addElement(new Integer(openlist >>> 8));
                            pendingUnits.addElement(makeMoveMarker(mover.sprite.originX, mover.sprite.originY, i, dir, 1));
                            openlist += 426;
                        }

                        currentObject = mover.sprite;
                        mover.sprite.moveTo(toX, toY, steps * 5);
                        isWaiting = true;
                    }
                    break;
                }

                case 3: // ACTION_DELAY
                    delayEnd = currentTick + arg;
                    isWaiting = true;
                    break;

                case 4: { // ACTION_REPLACE_MO
                    MapObject[] pair = (MapObject[]) commandData[cmdIndex++];
                    tilemap.removeObject(pair[0], true);
                    tilemap.placeObject(pair[1], pair[0].originX, pair[0].originY);
                    break;
                }

                case 5: { // ACTION_ADD_MO
                    Object[] params = (Object[]) commandData[cmdIndex++];
                    currentObject = (MapObject) params[0];
                    if (((Boolean) params[1]).booleanValue()) {
                        currentObject.aniState = 0;
                        currentObject.aniFrame = 0;
                        currentObject.tick = 0;
                    }
                    tilemap.placeObject(currentObject, (short) (arg >> 16), (short) (arg & 0xffff));
                    if (params.length == 3)
                        tilemap.removeUpdateObject(currentObject);
                    break;
                }

                case 6: // ACTION_REMOVE_MO
                    tilemap.removeObject((MapObject) commandData[cmdIndex++], true);
                    break;

                case 7: // ACTION_CENTERS_ON
                    battle.map.centerOnTile(arg >> 16, arg & 0xffff);
                    cmdIndex++;
                    break;

                case 8: { // ACTION_ATTACKING_ONMAP
                    Object[] params = (Object[]) commandData[cmdIndex];
                    Unit attacker = (Unit) params[0];
                    currentObject = (MapObject) params[1];
                    currentObject.mode = 8;
                    attacker.sprite.setAnimation((byte) 2, (byte) 6, false);
                    tilemap.placeObject(currentObject, attacker.sprite.originX, attacker.sprite.originY);
                    isWaiting = true;
                    break;
                }

                case 9: { // ACTION_ATTACKED_ONMAP
                    Object[] params = (Object[]) commandData[cmdIndex];
                    Unit target = (Unit) params[0];
                    currentObject = (MapObject) params[1];
                    currentObject.mode = 9;
                    target.sprite.setAnimation((byte) 3, (byte) 7, false);
                    if (!target.acted)
                        tilemap.addUpdateObject(currentObject);
                    tilemap.placeObject(currentObject, (short) (arg >> 16), (short) (arg & 0xff));
                    isWaiting = true;
                    break;
                }

                case 10: { // ACTION_SHOW_DAMAGE
                    Unit damaged = (Unit) commandData[cmdIndex];
                    int amount;
                    if (((amount = arg & 0xffff) & 0x8000) > 0)
                        amount |= 0xffff0000;
                    battle.addDamageDisplay(arg >> 16, 0, damaged.sprite.originX, damaged.sprite.originY, amount);
                    cmdIndex++;
                    break;
                }

                case 11: { // ACTION_SHOW_MONEY
                    Unit earner = (Unit) commandData[cmdIndex];
                    battle.addDamageDisplay(0x7fffffff, earner.money, earner.sprite.originX, earner.sprite.originY, arg);
                    cmdIndex++;
                    break;
                }

                case 12: { // ACTION_VIBRATE
                    long now;
                    if (GameMidlet.vibrationOn && (now = System.currentTimeMillis()) > nextVibrateTime) {
                        nextVibrateTime = now + arg;
                        try {
                            display.vibrate(arg);
                        } catch (Throwable ignored) {
                        }
                    }
                    cmdIndex++;
                    break;
                }

                case 13: { // ACTION_FLASHING
                    long now;
                    if ((now = System.currentTimeMillis()) > nextFlashTime) {
                        nextFlashTime = now + arg;
                        try {
                            display.flashBacklight(arg);
                        } catch (Throwable ignored) {
                        }
                    }
                    cmdIndex++;
                    break;
                }

                case 14: // ACTION_CURSOR_SHOW
                    if (cmdHead == 1 || commandTypes[++cmdIndex] == 5)
                        battle.mapCursor.visible = true;
                    if (cmdHead != 1 && commandTypes[cmdIndex] != 5)
                        System.out.println((new StringBuffer()).append("\n\n\nACTION_CURSOR_SHOW suppressed, next CMD=").append(commandNames[commandTypes[cmdIndex]]).toString());
                    break;

                case 15: // ACTION_CURSOR_HIDE
                    battle.mapCursor.visible = false;
                    cmdIndex++;
                    break;

                case 16: // ACTION_TO_GAME_SEC_STATE
                    battle.secState = arg;
                    cmdIndex++;
                    System.out.println((new StringBuffer()).append("new GameSecState=").append(BattleScreen.subStateNames[battle.secState]).toString());
                    break;

                case 17: { // ACTION_GA_DEATH_DIALOG
                    cmdIndex++;
                    String[] wrapped;
                    String[] lines = new String[(wrapped = Conversation.wrapText(battle.strings[arg + 219], GameMidlet.font, 132)).length + 3];
                    int[] styles = new int[lines.length];
                    int[] colors = new int[lines.length];
                    lines[0] = battle.strings[arg + 178];
                    colors[0] = 0xffffff;
                    styles[0] = 1;
                    for (int line = 0; line < wrapped.length; line++) {
                        lines[line + 1] = wrapped[line];
                        colors[line + 1] = 0xffffff;
                        styles[line + 1] = 0;
                    }

                    battle.menuMain.setup(GameMidlet.font, 6, 1, null, null, lines, styles, colors, -1, 0xff7f7f, 168, -1, ((BattleScreen.screenWidth - 168) >> 1) + 30, -255, 0);
                    battle.secState = 17;
                    battle.hintIndex = arg;
                    break;
                }

                case 18: // ACTION_MISSION_COMPLETED
                    battle.battleOver = true;
                    cmdIndex++;
                    break;

                case 19: { // ACTION_MISSION_FAILED
                    battle.nextState = 10;
                    battle.canvas.setDelay(100);
                    String[] lines = new String[8];
                    int[] colors = new int[8];
                    int[] styles = new int[8];
                    lines[0] = battle.strings[301];
                    styles[0] = 1;
                    colors[0] = 0xff7f7f;
                    lines[1] = (new StringBuffer()).append(battle.strings[298]).append(battle.pendingRewards).toString();
                    styles[1] = 0;
                    colors[1] = 0xffffff;
                    lines[2] = (new StringBuffer()).append(battle.strings[300]).append(battle.turnNumber).toString();
                    styles[2] = 0;
                    colors[2] = 0xffffff;
                    lines[3] = (new StringBuffer()).append(battle.strings[296]).append(battle.bonusScore).toString();
                    styles[3] = 0;
                    colors[3] = 0xffffff;
                    lines[4] = battle.strings[302];
                    styles[4] = 0x40000001;
                    colors[4] = 0xffffff;
                    lines[5] = battle.strings[303];
                    if (battle.mission == 1) {
                        styles[5] = 1;
                        colors[5] = 0x7f7f7f;
                    } else {
                        styles[5] = 0x40000001;
                        colors[5] = 0xffffff;
                    }
                    battle.menuMain.setup(GameMidlet.font, 6, 1, null, null, lines, styles, colors, 4, 0xff7f7f, 200, -1, -255, -255, 0);
                    cmdIndex++;
                    break;
                }

                case 20: { // ACTION_DIALOG_INFO_SHOW
                    int textX = arg >> 10 & 0x3ff;
                    if ((textX & 0x200) != 0)
                        textX |= 0xfffffc00;
                    int textY = arg & 0x3ff;
                    if ((textY & 0x200) != 0)
                        textY |= 0xfffffc00;
                    battle.showText((String) commandData[cmdIndex], 0xffffff, textX, textY, arg >> 20);
                    cmdIndex++;
                    break;
                }

                case 21: // ACTION_DIALOG_HELP_SHOW
                    battle.showItemStats(arg >> 16, arg & 0xffff, (byte[]) commandData[cmdIndex]);
                    break;

                case 22: // ACTION_CHECK_END_GAME
                    battle.checkWinLoss();
                    cmdIndex++;
                    break;

                case 23: // ACTION_CHECK_END_TURN
                    battle.endPlayerTurn(false);
                    cmdIndex++;
                    break;

                case 24: { // ACTION_PERFORM_ATTK
                    Unit[] fighters = (Unit[]) commandData[cmdIndex];
                    battle.performAttack(fighters[0], arg, fighters[1], false);
                    addCommand(23, 0, null);
                    addCommand(29, 54, null);
                    cmdIndex++;
                    break;
                }

                case 25: // ACTION_CLEAN_UP_MOVE_PLAN
                    battle.clearHighlights();
                    cmdIndex++;
                    break;

                case 26: { // ACTION_MOVE_CAM_AND_SEL
                    backupQueue();
                    Object[] params = (Object[]) commandData[cmdIndex];
                    MapObject anchor = (MapObject) params[0];
                    int targetX = ((Integer) params[1]).intValue();
                    int targetY = ((Integer) params[2]).intValue();
                    if (anchor != null) {
                        targetX += anchor.originX;
                        targetY += anchor.originY;
                    }
                    queueMove(targetX, targetY, arg, ((Boolean) params[3]).booleanValue(), ((Boolean) params[4]).booleanValue());
                    restoreQueue();
                    cmdIndex++;
                    break;
                }

                case 27: { // ACTION_KEY_EVENT
                    int[] keyArgs = (int[]) commandData[cmdIndex];
                    battle.handleKeyEvent(arg, keyArgs[0], keyArgs[1]);
                    cmdIndex++;
                    break;
                }

                case 28: // ACTION_PLAY_AUDIO
                    GameMidlet.soundPlayer.play(arg & 0xffff, arg >> 16);
                    cmdIndex++;
                    break;

                case 29: // ACTION_SWITCH_UNIT
                    cmdHead--;
                    battle.selectAdjacentUnit(arg, false);
                    cmdHead++;
                    cmdIndex++;
                    break;
            }
            cmdHead--;
            return true;
        }
        if (aiControlled)
            return computeAi();
        else
            return isWaiting;
    }


    private void backupQueue() {
        System.out.println("backupQueue");
        int i = cmdHead - 1;
        savedCount = i;
        if (savedArgs == null || savedArgs.length < i) {
            savedTypes = new int[i];
            savedArgs = new int[i];
            savedData = new Object[i];
        }
        int j = cmdIndex + cmdHead;
        int k = 0;
        for (int l = cmdIndex + 1; l < j; l++) {
            savedTypes[k] = commandTypes[l];
            savedArgs[k] = commandArgs[l];
            savedData[k] = commandData[l];
            k++;
        }

        cmdHead = 1;
    }


    private void restoreQueue() {
        System.out.println("restoreQueue");
        compactQueue();
        int i = cmdHead + savedCount;
        int j = 0;
        for (int k = cmdHead; k < i; k++) {
            commandTypes[k] = savedTypes[j];
            commandArgs[k] = savedArgs[j];
            commandData[k] = savedData[j];
            j++;
        }

        cmdHead += savedCount;
    }


    private static MapObject makeMoveMarker(short fromX, short fromY, int step, int dir, int frame) {
        MapObject marker;
        if (unitPoolCount > 0) {
            (marker = (unitPool[--unitPoolCount])).tick = marker.aniFrame = 0;
        } else {
            marker = Commander.spareUnit.copy();
        }
        marker.mode = 3;
        if (dir == 3 || dir == 1) {
            marker.depth = 25;
            if (dir == 3) {
                if (frame == 0)
                    marker.aniOnePosition[0] = sideFramesB;
                else
                    marker.aniOnePosition[0] = sideFramesA;
                marker.originX = (short) (fromX - step);
                marker.originY = fromY;
            } else {
                if (frame == 0)
                    marker.aniOnePosition[0] = vertFramesB;
                else
                    marker.aniOnePosition[0] = vertFramesA;
                marker.originX = fromX;
                marker.originY = (short) (fromY - step);
            }
        } else {
            marker.depth = 15;
            if (dir == 2) {
                if (frame == 0)
                    marker.aniOnePosition[0] = vertFramesA;
                else
                    marker.aniOnePosition[0] = vertFramesB;
                marker.originX = fromX;
                marker.originY = (short) (fromY + step);
            } else {
                if (frame == 0)
                    marker.aniOnePosition[0] = sideFramesA;
                else
                    marker.aniOnePosition[0] = sideFramesB;
                marker.originX = (short) (fromX + step);
                marker.originY = fromY;
            }
        }
        return marker;
    }


    public final void load(DataInputStream stream) throws IOException {
        aiControlled = stream.readBoolean();
        byte size = stream.readByte();
        if (units.length < size) {
            units = new Unit[size];
            unitCount = stream.readByte();
        } else {
            unitCount = stream.readByte();
            for (int i = 0; i < units.length; i++)
                units[i] = null;

        }
    }


    public final void save(DataOutputStream stream, DataOutputStream unitStream) throws IOException {
        stream.writeBoolean(aiControlled);
        stream.writeByte(units.length);
        stream.writeByte(unitCount);
        for (int i = 0; i < unitCount; i++)
            units[i].save(unitStream);

    }


    final boolean computeAi() {
        if (battle.eventQueue.isWaiting || battle.eventQueue.cmdHead > 0)
            return true;
        System.out.println("\n\n------ AI compute START ------");
        MapObject current = null;
        if (aiCurrentUnit != null)
            current = aiCurrentUnit.sprite;
        switch (aiPhase) {
            case 0: {
                computeInfluence();
                aiCurrentUnit = selectNextUnit();
                if (aiCurrentUnit == null)
                    return false;
                MapObject unitObj = aiCurrentUnit.sprite;
                battle.map.map.placeObject(battle.selectionMarker, unitObj.originX, unitObj.originY);
                battle.activeUnit = aiCurrentUnit;
                battle.cameraX = aiCurrentUnit.sprite.originX;
                battle.cameraY = aiCurrentUnit.sprite.originY;
                if (aiCurrentUnit.moveMax == 0) {
                    aiPhase = 3;
                    System.out.println("\n<<<AI DECISION: Unit try to attack GA in range.>>>");
                } else {
                    aiPhase = 1;
                }
                break;
            }

            case 1: {
                int attackNow = 0;
                boolean inRange;
                if (inRange = markReachable(aiCurrentUnit, 0, sideId)) {
                    attackNow = 1;
                }
                battle.activeUnit = aiCurrentUnit;
                battle.cameraX = current.originX;
                battle.cameraY = current.originY;
                if (inRange && attackNow != 0) {
                    System.out.println("\n<<<AI DECISION: Unit attacking Unit in range.>>>");
                    planAiAttack(1);
                    break;
                }
                if (inRange) {
                    System.out.println("\n<<<AI DECISION: Unit to attack Unit next turn.>>>");
                    planAiAttack(2);
                } else {
                    Unit friend;
                    if ((friend = findBestAiTarget()) != null) {
                        System.out.println("\n<<<AI DECISION: Goes to a friendly.>>>");
                        int found = 0;
                        short friendX = friend.sprite.originX;
                        short friendY = friend.sprite.originY;
                        int tile = friendX + friendY * Commander.mapWidth;
                        int[] mapFlags = battle.map.map.tileFlags;
                        if (friendX > 0 && (mapFlags[tile - 1] & 0x38000000) == 0) {
                            found = 1;
                            tile--;
                        } else if (friendX < Commander.mapWidth - 1 && (mapFlags[tile + 1] & 0x38000000) == 0) {
                            found = 1;
                            tile++;
                        } else if (friendY > 0 && (mapFlags[tile - Commander.mapWidth] & 0x38000000) == 0) {
                            found = 1;
                            tile -= Commander.mapWidth;
                        } else if (friendY < Commander.mapHeight - 1 && (mapFlags[tile + Commander.mapWidth] & 0x38000000) == 0) {
                            found = 1;
                            tile += Commander.mapWidth;
                        }
                        if (found != 0) {
                            System.out.println((new StringBuffer()).append("AI: Aiding friendly unit, going to (").append(tile % Commander.mapWidth).append(", ").append(tile / Commander.mapWidth).append(")").toString());
                            aiMoveToFar(aiCurrentUnit, tile);
                        } else {
                            System.out.println("AI: No space beside friendly unit, abandoning aid.");
                            aiCurrentUnit.flags |= 0x20;
                            battle.eventQueue.addCommand(3, 15, null);
                            aiPhase = 5;
                        }
                    } else {
                        System.out.println("\n<<<AI DECISION: Standstill.>>>");
                        battle.eventQueue.addCommand(3, 15, null);
                        aiPhase = 5;
                    }
                }
                aiTargetUnit = null;
                break;
            }

            case 2:
                battle.map.map.placeObject(battle.selectionMarker, current.originX, current.originY);
                battle.clearMarks();
                current.depth = 20;
                battle.map.map.removeObjectFromTile(current, current.originX, current.originY);
                battle.map.map.addObjectToTile(current, current.originX, current.originY);
                if (aiTargetUnit != null) {
                    aiPhase = 3;
                } else {
                    battle.eventQueue.addCommand(3, 15, null);
                    aiCurrentUnit.flags |= 0x20;
                    aiPhase = 5;
                }
                break;

            case 3:
                battle.eventQueue.addCommand(3, 15, null);
                battle.cameraX = aiCurrentUnit.sprite.originX;
                battle.cameraY = aiCurrentUnit.sprite.originY;
                battle.enterAttackState();
                aiPhase = 4;
                break;

            case 4:
                if (battle.targetMarkerCount > 0) {
                    Unit weakest = null;
                    int lowest = 0x7fffffff;
                    for (int i = 0; i < battle.targetMarkerCount; i++) {
                        Unit candidate;
                        if ((candidate = battle.unitAtIndex(battle.targetMarkerInfo[i] & 0xffff)) != null
                                && lowest > candidate.hp) {
                            lowest = candidate.hp;
                            weakest = candidate;
                        }
                    }

                    if (weakest == null) {
                        aiCurrentUnit.flags |= 0x20;
                        aiPhase = 5;
                        break;
                    }
                    battle.cursorX = weakest.sprite.originX;
                    battle.cursorY = weakest.sprite.originY;
                    battle.moveUnitTo(-1, battle.activeUnit, battle.cursorX, battle.cursorY);
                    aiCurrentUnit.acted = true;
                    aiPhase = 0;
                    break;
                }
                aiCurrentUnit.flags |= 0x20;
                aiPhase = 5;
                break;

            case 5:
                aiCurrentUnit.acted = true;
                battle.map.map.removeUpdateObject(aiCurrentUnit.sprite);
                aiCurrentUnit = null;
                battle.map.map.removeObject(battle.selectionMarker, true);
                battle.secState = 0;
                battle.clearMarks();
                aiPhase = 0;
                break;
        }
        System.out.println("------ AI compute END ------\n\n");
        return true;
    }


    private void planAiAttack(int moveBudget) {
        MapObject unitObj = aiCurrentUnit.sprite;
        int[] mapFlags = battle.map.map.tileFlags;
        mapFlags[unitObj.originX + unitObj.originY * mapWidth] &= 0xefffffff;
        int cells = mapWidth * mapHeight;
        for (int k = 0; k < cells; k++)
            tileFlags[k] &= ~0x4000;

        battle.centreCostGrid(aiCurrentUnit.sprite.originX, aiCurrentUnit.sprite.originY, aiCurrentUnit.sprite.originX, aiCurrentUnit.sprite.originY, true);
        battle.computeDistances(battle.viewOffsetX, battle.viewOffsetY);
        int col = 0;
        short[] distances = BattleScreen.distances;
        int tile = battle.gridOriginX + battle.gridOriginY * mapWidth;
        int moveLimit = aiCurrentUnit.moveMax * 100 * moveBudget;
        int cellCount = battle.gridCellCount;
        int stride = battle.gridStride;
        for (int k = 0; k < cellCount; k++) {
            if (distances[k] <= moveLimit)
                tileFlags[tile] |= 0x4000;
            if (col == stride - 1) {
                tile += mapWidth - stride + 1;
                col = 0;
            } else {
                tile++;
                col++;
            }
        }
        byte range1 = aiCurrentUnit.rangeMin, range2 = aiCurrentUnit.rangeMax;
        int bestScoreVal = -32768;
        int maxInfIdx = 0, maxInfFrame = 0;
        for (int frame = 0; frame < visibleEnemyCount; frame++) {
            short[] scores = enemyThreatScores[frame];
            short targetX = visibleEnemies[frame].sprite.originX, targetY = visibleEnemies[frame].sprite.originY;
            int x0, y0;
            if ((x0 = targetX - range2) < 0)
                x0 = 0;
            if ((y0 = targetY - range2) < 0)
                y0 = 0;
            int yEnd;
            if ((yEnd = targetY + range2) >= mapHeight)
                yEnd = mapHeight - 1;
            enemyScanMinX[frame] = (byte) x0;
            enemyScanMinY[frame] = (byte) y0;
            for (int y = y0; y <= yEnd; y++) {
                int ady;
                if ((ady = y - targetY) < 0)
                    ady = -ady;
                // 目標左側（含菱形範圍）
                int xStart;
                if ((xStart = targetX - range2 + ady) < 0)
                    xStart = 0;
                for (int x = xStart; x < targetX; x++) {
                    int idx = x + y * mapWidth;
                    System.out.println((new StringBuffer()).append("Check within range:").append(ady + targetX - x >= range1).append(", ").append((tileFlags[idx] & 0x4000) != 0).append(", ").append((mapFlags[idx] & 0x38000000) == 0).toString());
                    if (ady + targetX - x >= range1 && (tileFlags[idx] & 0x4000) != 0 && (mapFlags[idx] & 0x38000000) == 0
                            && battle.unitAtIndex(idx) == null) {
                        int score;
                        if ((score = tileFlags[idx] & 0x1fff) > 4096)
                            score |= 0xfffff000;
                        scores[x - x0 + (y - y0) * 11] = (short) score;
                        if (bestScoreVal < score) {
                            bestScoreVal = score;
                            maxInfIdx = idx;
                            maxInfFrame = frame;
                        }
                    }
                }

                // 目標右側
                int xLimit;
                for (int x = targetX; x <= ((xLimit = targetX + range2 - ady) > mapWidth - 1 ? mapWidth - 1 : xLimit); x++) {
                    int idx = x + y * mapWidth;
                    if (ady - targetX + x >= range1 && (tileFlags[idx] & 0x4000) != 0 && (mapFlags[idx] & 0x38000000) == 0
                            && battle.unitAtIndex(idx) == null) {
                        int score;
                        if ((score = tileFlags[idx] & 0x1fff) > 4096)
                            score |= 0xfffff000;
                        scores[x - x0 + (y - y0) * 11] = (short) score;
                        if (bestScoreVal < score) {
                            bestScoreVal = score;
                            maxInfIdx = idx;
                            maxInfFrame = frame;
                        }
                    }
                }

            }

            System.out.println((new StringBuffer()).append("\ncompute():attack valid tiles, target = (").append(targetX).append(", ").append(targetY).append(")").toString());
            System.out.println((new StringBuffer()).append("start (x, y) = ").append(x0).append(", ").append(y0).toString());
            for (int k = 0; k < 121; k++) {
                if (k % 11 == 0) {
                    System.out.println("\n");
                    System.out.print((new StringBuffer()).append(k / 11).append(":\t").toString());
                }
                int value;
                if ((value = (enemyThreatScores[frame][k] & 0x1fff)) >= 4096)
                    value |= 0xfffff000;
                System.out.print((new StringBuffer()).append(value).append("\t").toString());
            }

            System.out.println("\n");
        }

        mapFlags[unitObj.originX + unitObj.originY * mapWidth] |= 0x10000000;
        System.out.println((new StringBuffer()).append("(maxInf, (maxInfIdx->x, y), maxInfFrame)=").append(bestScoreVal).append(", (").append(maxInfIdx % mapWidth).append(", ").append(maxInfIdx / mapWidth).append("), ").append(maxInfFrame).toString());
        if (moveBudget == 1)
            aiTargetUnit = visibleEnemies[maxInfFrame];
        else
            aiTargetUnit = null;
        if (maxInfIdx == 0 && (battle.gridOriginX != 0 || battle.gridOriginY != 0)) {
            System.out.println("No valid position found that can attack the enemy, give up turn!");
            aiPhase = 3;
            return;
        }
        aiMoveToFar(aiCurrentUnit, maxInfIdx);
    }


    private static Unit findBestAiTarget() {
        int i = mapWidth * mapHeight;
        int[] mapFlags = battle.map.map.tileFlags;
        Unit selected = null;
        short bestDist = 32767;
        for (int idx = 0; idx < i; idx++) {
            if ((Commander.tileFlags[idx] & 0x4000) != 0 && (mapFlags[idx] & 0x10000000) != 0) {
                Unit unit = battle.unitAtIndex(idx);
                if ((unit.flags & 0x20) != 0 && bestDist > threatScores[idx]) {
                    selected = unit;
                    bestDist = threatScores[idx];
                }
            }
        }
        return selected;
    }


    private void aiMoveTo(Unit unit, int target) {
        short unitX = unit.sprite.originX;
        short unitY = unit.sprite.originY;
        short targetX = (short) (target % Commander.mapWidth);
        short targetY = (short) (target / Commander.mapWidth);
        if (unitX + unitY * Commander.mapWidth == target) {
            unit.acted = true;
            unit.flags |= 0x20;
            battle.eventQueue.addCommand(3, 15, null);
            aiPhase = 3;
            return;
        }
        System.out.println((new StringBuffer()).append("aiMoveTo(), UNIT(").append(unitX).append(", ").append(unitY).append("), TARGET=(").append(targetX).append(", ").append(targetY).append(")").append(", moveTableOffX=").append(battle.gridOriginX).append(", moveTableOffY=").append(battle.gridOriginY).toString());
        if (battle.unitAtIndex(target) != null) {
            unit.acted = true;
            unit.flags |= 0x20;
            battle.eventQueue.addCommand(3, 15, null);
            aiPhase = 5;
            StringBuffer buffer;
            (buffer = new StringBuffer()).append("Trying to move to (");
            buffer.append(targetX);
            buffer.append(", ");
            buffer.append(targetY);
            buffer.append("), from(");
            buffer.append(unitX);
            buffer.append(", ");
            buffer.append(unitY);
            buffer.append("), the destination contains an unit already or are intranversable! Units in range:\n");
            for (int j = 0; j < visibleEnemyCount; j++) {
                buffer.append(visibleEnemies[j].sprite.originX);
                buffer.append(", ");
                buffer.append(visibleEnemies[j].sprite.originY);
                buffer.append("\n");
            }
            try {
                throw new IllegalStateException(buffer.toString());
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return;
            }
        }
        battle.map.map.removeObject(battle.mapCursor, true);
        battle.map.map.placeObject(battle.mapCursor, targetX, targetY);
        battle.cursorX = targetX;
        battle.cursorY = targetY;
        battle.enterMoveState(unitX, unitY, -1, -1, 0x10000000);
        battle.eventQueue.addCommand(3, 15, null);
        int[] path = battle.findPath(targetX, targetY, battle.gridOriginX, battle.gridOriginY, true);
        battle.placePathArrows();
        battle.mapCursor.visible = false;
        battle.eventQueue.addCommand(25, 0, null);
        for (int k = 0; k < path.length; k++)
            battle.eventQueue.addCommand(2, path[k], unit);

        battle.eventQueue.addCommand(7, (targetX << 16) | targetY, null);
        battle.map.map.removeObject(battle.selectionMarker, true);
        aiPhase = 2;
        unit.flags |= 0x20;
    }


    private void aiMoveToFar(Unit unit, int target) {
        short[] distances = BattleScreen.distances;
        int targetX = target % Commander.mapWidth;
        int targetY = target / Commander.mapWidth;
        short unitX = unit.sprite.originX;
        short unitY = unit.sprite.originY;
        int moveLimit = unit.moveMax * 100;
        battle.centreCostGrid(unitX, unitY, unitX, unitY, true);
        battle.computeDistances(battle.viewOffsetX, battle.viewOffsetY);
        System.out.println((new StringBuffer()).append("aiMoveToFar(), UNIT@(").append(unitX).append(", ").append(unitY).append("), TARGET@(").append(targetX).append(", ").append(targetY).append(")").append(", moveTableOffX=").append(battle.gridOriginX).append(", moveTableOffY=").append(battle.gridOriginY).toString());
        int stride = battle.gridStride;
        if (distances[(targetX - battle.gridOriginX) + (targetY - battle.gridOriginY) * stride] <= moveLimit) {
            aiMoveTo(unit, target);
            return;
        }
        int[] path = battle.findPath(targetX, targetY, battle.gridOriginX, battle.gridOriginY, false);
        int x = unitX;
        int y = unitY;
        int dir = 0;
        // 沿路徑前進，直到超出本回合可移動範圍，再退回一格
        label0:
        for (int k = 0; k < path.length; k++) {
            int stepX = path[k] >>> 16;
            int stepY = path[k] & 0xffff;
            do {
                if (x == stepX && y == stepY)
                    continue label0;
                if (x > stepX) {
                    x--;
                    dir = 3;
                } else if (x < stepX) {
                    x++;
                    dir = 4;
                } else if (y > stepY) {
                    y--;
                    dir = 1;
                } else if (y < stepY) {
                    y++;
                    dir = 2;
                }
            } while (distances[(x - battle.gridOriginX) + (y - battle.gridOriginY) * stride] <= moveLimit);
            switch (dir) {
                case 1:
                    y++;
                    break;

                case 2:
                    y--;
                    break;

                case 3:
                    x++;
                    break;

                case 4:
                    x--;
                    break;
            }
            break;
        }

        aiMoveTo(unit, x + y * Commander.mapWidth);
    }


    final boolean markReachable(Unit unit, int moveExtra, int sideId) {
        boolean found = false;
        short originX = unit.sprite.originX;
        short originY = unit.sprite.originY;
        battle.centreCostGrid(originX, originY, originX, originY, true);
        battle.computeDistances(battle.viewOffsetX, battle.viewOffsetY);
        short[] moveTable = BattleScreen.distances;
        int moveMax = unit.moveMax * 100 << moveExtra;
        int cellCount = battle.gridCellCount;
        for (int i = 0; i < cellCount; i++)
            if (moveTable[i] <= moveMax) {
                moveTable[i] = 0x4000;
            } else {
                moveTable[i] = 0;
            }
        int length = tileFlags.length;
        for (int i = 0; i < length; i++)
            Commander.tileFlags[i] &= 0x1fff;
        int col = 0;
        int tile = battle.gridOriginX + battle.gridOriginY * Commander.mapWidth;
        int stride = battle.gridStride;
        for (int i = 0; i < cellCount; i++) {
            Commander.tileFlags[tile] |= moveTable[i];
            if (col == stride - 1) {
                tile += Commander.mapWidth - stride + 1;
                col = 0;
            } else {
                tile++;
                col++;
            }
        }

        computeTileValues(Commander.tileFlags, unit, moveExtra);
        Unit[] enemies = battle.playerArmy.units;
        Commander.visibleEnemyCount = 0;
        if (sideId == 2) {
            for (int i = 0; i < 6; i++) {
                if (enemies[i] != null) {
                    int idx = enemies[i].sprite.originX + enemies[i].sprite.originY * Commander.mapWidth;
                    Commander.tileFlags[idx] |= 0x2000;
                    if ((Commander.tileFlags[idx] & 0x4000) != 0) {
                        found = true;
                        visibleEnemies[visibleEnemyCount++] = enemies[i];
                    }
                }
            }

        } else {
            int[] mapFlags = battle.map.map.tileFlags;
            for (int i = 0; i < length; i++)
                if ((Commander.tileFlags[i] & 0x4000) != 0 && (mapFlags[i] & 0x10000000) != 0)
                    if ((visibleEnemies[visibleEnemyCount] = battle.unitAtIndex(i)) == null) {
                        mapFlags[i] &= 0xefffffff;
                    } else {
                        found = true;
                        Commander.tileFlags[i] |= 0x2000;
                        visibleEnemyCount++;
                    }

        }
        Unit[] aiUnits = battle.enemyArmy.units;
        int aiCount = battle.enemyArmy.unitCount;
        for (int i = 0; i < aiCount; i++) {
            int idx = aiUnits[i].sprite.originX + aiUnits[i].sprite.originY * Commander.mapWidth;
            Commander.tileFlags[idx] |= 0xffff8000;
        }

        return found;
    }


    private Unit selectNextUnit() {
        int best = 0;
        short lowest = 32767;
        for (int k = 0; k < unitCount; k++) {
            Unit unit;
            int tile;
            if (!(unit = units[k]).acted
                    && (threatScores[tile = unit.sprite.originX + unit.sprite.originY * Commander.mapWidth] < lowest || unit.moveMax == 0)) {
                lowest = threatScores[tile];
                best = k;
            }
        }

        if (lowest == 32767) {
            return null;
        }
        Unit selected = units[best];
        battle.activeUnit = selected;
        short unitX;
        battle.cameraX = unitX = selected.sprite.originX;
        short unitY;
        battle.cameraY = unitY = selected.sprite.originY;
        battle.map.centerOnTile(unitX, unitY);
        battle.map.map.removeObject(battle.mapCursor, true);
        battle.map.map.placeObject(battle.mapCursor, unitX, unitY);
        battle.cursorX = unitX;
        battle.cursorY = unitY;
        return selected;
    }


    private void computeInfluence() {
        int length = tileValues.length;
        for (int j = 0; j < length; j++) {
            Commander.threatScores[j] = 0;
            Commander.tileFlags[j] = 0;
        }

        Unit[] enemies = battle.playerArmy.units;
        for (int i = 0; i < 6; i++)
            if (enemies[i] != null)
                addInfluence(Commander.threatScores, enemies[i]);

        Unit[] aiUnits = battle.enemyArmy.units;
        int aiCount = battle.enemyArmy.unitCount;
        for (int k = 0; k < aiCount; k++)
            addInfluence(Commander.tileFlags, aiUnits[k]);

        int[] mapFlags = battle.map.map.tileFlags;
        for (int i = 0; i < length; i++) {
            Commander.threatScores[i] &= 0x1fff;
            int threat;
            if ((threat = Commander.threatScores[i]) >= 4096)
                threat |= 0xfffff000;
            Commander.tileFlags[i] &= 0x1fff;
            int support = Commander.tileFlags[i];
            // 依地形調整我方影響力
            switch (BattleScreen.terrainModifiers(mapFlags[i])) {
                default:
                    break;

                case 1638400:
                    support = (support + 20) * 160 >> 7;
                    break;

                case 1697536:
                    support = support * 160 >> 7;
                    break;

                case 15525707:
                    support = (support + 10) * 160 >> 7;
                    break;

                case 167772160:
                    support = (support + 10) * 96 >> 7;
                    break;

                case 167831296:
                    support = (support - 20) * 96 >> 7;
                    break;

                case 169410560:
                    support = (support + 10) * 160 >> 7;
                    break;

                case 183894016:
                    support = support * 160 >> 7;
                    break;

                case 254279680:
                    support = (support + 30) * 160 >> 7;
                    break;

                case 267780096:
                    support = support * 128 >> 7;
                    break;
            }
            int total;
            if ((total = threat + support) < 0)
                total &= 0x1fff;
            Commander.tileValues[i] = (short) total;
        }

    }


    private void addInfluence(short[] grid, Unit unit) {
        short originX = unit.sprite.originX;
        short originY = unit.sprite.originY;
        System.out.println((new StringBuffer()).append("addInfluence(").append(originX).append(", ").append(originY).append("), type=").append(unit.sprite.type).append(", instanceId=").append(unit.sprite.instanceId).toString());
        battle.centreCostGrid(originX, originY, originX, originY, true);
        battle.computeDistances(originX, originY);
        short strength = (short) unit.influence;
        if (unit.acted)
            strength = (short) (strength * 153 >> 7);
        if (unit.hp < unit.hpMax * 64 >> 7)
            strength -= strength >> 2;
        short nearStrength = (short) (strength * 76 >> 7);
        short farStrength = (short) (strength * 38 >> 7);
        if (unit.nameId < 6) {
            strength = (short) (-strength & 0x1fff);
            nearStrength = (short) (-nearStrength & 0x1fff);
            farStrength = (short) (-farStrength & 0x1fff);
        }
        short[] distances = BattleScreen.distances;
        int moveCost = unit.moveMax * 100;
        int maxMovePlus = moveCost << 1;
        int[] queue = battle.searchQueue;
        int cellCount = battle.gridCellCount;
        for (int j = 0; j < cellCount; j++) {
            short dist;
            if ((dist = distances[j]) <= moveCost)
                distances[j] = (short) (strength | 0x4000);
            else if (dist <= maxMovePlus)
                distances[j] = (short) (nearStrength | 0x2000);
            else
                distances[j] = 0;
        }

        int stride = battle.gridStride;
        int col = 0;
        int tile = battle.gridOriginX + battle.gridOriginY * Commander.mapWidth;
        for (int l = 0; l < cellCount; l++) {
            int value;
            int mark;
            if (((value = distances[l]) & 0x4000) > 0) {
                value &= ~0x4000;
                mark = 0x4000;
            } else if ((value & 0x2000) > 0) {
                value &= ~0x2000;
                mark = 0x2000;
            } else {
                mark = value & 0x8000;
            }
            if (value > 4096)
                value |= 0xfffff000;
            short old;
            int oldFlags = (old = grid[tile]) & 0xe000;
            int oldValue;
            if ((old & 0x1000) == 4096)
                oldValue = old | 0xfffff000;
            else
                oldValue = old & 0xfff;
            int sum;
            if ((sum = oldValue + value) < 0)
                sum &= 0x1fff;
            grid[tile] = (short) (sum | (mark | oldFlags) & 0xe000);
            if (col == stride - 1) {
                tile += Commander.mapWidth - stride + 1;
                col = 0;
            } else {
                tile++;
                col++;
            }
        }

        int endX = battle.gridOriginX + stride;
        int endY = battle.gridOriginY + stride;
        for (int y = battle.gridOriginY; y < endY; y++) {
            for (int x = battle.gridOriginX; x < endX; x++) {
                int idx = x + y * Commander.mapWidth;
                if ((grid[idx] & 0x1fff) == strength)
                    grid[idx] |= 0xc000;
            }

        }

        spreadInfluence(grid, unit, strength, nearStrength, 0x2000);
        for (int y = battle.gridOriginY; y < endY; y++) {
            for (int x = battle.gridOriginX; x < endX; x++)
                grid[x + y * Commander.mapWidth] &= ~0x8000;

        }

        spreadInfluence(grid, unit, strength, nearStrength, 0x4000);
        for (int y = battle.gridOriginY; y < endY; y++) {
            for (int x = battle.gridOriginX; x < endX; x++) {
                int idx = x + y * Commander.mapWidth;
                if ((grid[idx] & 0x6000) > 0)
                    grid[idx] |= 0x8000;
            }

        }

        // 以外圈格子為起點，將遠距影響力向外擴散
        int count = 0;
        for (int y = battle.gridOriginY; y < endY; y++) {
            for (int x = battle.gridOriginX; x < endX; x++) {
                int w = x + y * Commander.mapWidth;
                if ((grid[w] & 0x2000) != 0) {
                    int entry = farStrength << 16 | x << 8 | y;
                    if (x > 0 && (grid[w - 1] & 0xa000) == 0) {
                        queue[count++] = entry - 256;
                        grid[w - 1] |= 0x8000;
                    } else if (x < Commander.mapWidth - 1 && (grid[w + 1] & 0xa000) == 0) {
                        queue[count++] = entry + 256;
                        grid[w + 1] |= 0x8000;
                    }
                    if (y > 0 && (grid[w - Commander.mapWidth] & 0xa000) == 0) {
                        queue[count++] = entry - 1;
                        grid[w - Commander.mapWidth] |= 0x8000;
                    } else if (y < Commander.mapHeight - 1 && (grid[w + Commander.mapWidth] & 0xa000) == 0) {
                        queue[count++] = entry + 1;
                        grid[w + Commander.mapWidth] |= 0x8000;
                    }
                }
            }
        }

        label0:
        do {
            int head = 0;
            while (head < count) {
                int qval = queue[head++];
                int qy = qval & 0xff;
                int qx = qval >> 8 & 0xff;
                int qidx = qx + qy * Commander.mapWidth;
                int qdist;
                if ((qdist = (qval >>> 16) & 0xff) > 128)
                    qdist |= 0xffffff00;
                int qTileCost;
                if ((qTileCost = (BattleScreen.terrainModifiers(battle.map.map.tileFlags[qidx]) & 0xff00) >> 8) > 128)
                    qTileCost |= 0xffffff00;
                int effectiveDist = qdist * (100 + (qTileCost >> 1)) / 100;
                short old;
                int oldFlags = (old = grid[qidx]) & 0xe000;
                int oldValue;
                if ((old & 0x1000) == 4096)
                    oldValue = old | 0xfffff000;
                else
                    oldValue = old & 0xfff;
                int sum;
                if ((sum = oldValue + effectiveDist) < 0)
                    sum &= 0x1fff;
                grid[qidx] = (short) (sum | oldFlags);
                grid[qidx] |= 0x8000;
                int tb;
                if ((tb = effectiveDist * 89) > 640 || tb < 0 && tb < -640) {
                    int bv = (tb << 9 & 0xff0000) | qx << 8 | qy;
                    if (qx > 0 && (grid[qidx - 1] & 0x8000) == 0) {
                        grid[qidx - 1] |= 0x8000;
                        queue[count++] = bv - 256;
                    }
                    if (qx < Commander.mapWidth - 1 && (grid[qidx + 1] & 0x8000) == 0) {
                        grid[qidx + 1] |= 0x8000;
                        queue[count++] = bv + 256;
                    }
                    if (qy > 0 && (grid[qidx - Commander.mapWidth] & 0x8000) == 0) {
                        grid[qidx - Commander.mapWidth] |= 0x8000;
                        queue[count++] = bv - 1;
                    }
                    if (qy < Commander.mapHeight - 1 && (grid[qidx + Commander.mapWidth] & 0x8000) == 0) {
                        grid[qidx + Commander.mapWidth] |= 0x8000;
                        queue[count++] = bv + 1;
                    }
                }
                if (count <= 508)
                    continue;
                System.arraycopy(queue, head, queue, 0, count - head);
                count -= head;
                continue label0;
            }
            break;
        } while (true);
        for (int y = battle.gridOriginY; y < endY; y++) {
            for (int x = battle.gridOriginX; x < endX; x++)
                grid[x + y * Commander.mapWidth] &= 0x1fff;

        }

        battle.clearMarks();
        battle.clearHighlights();
    }

    private static void computeTileValues(short[] grid, Unit unit, int moveExtra) {
        short[] distances = BattleScreen.distances;
        short[] costs = BattleScreen.moveCosts;
        battle.centreCostGrid(unit.sprite.originX, unit.sprite.originY, unit.sprite.originX, unit.sprite.originY, false);
        battle.computeDistances(battle.viewOffsetX, battle.viewOffsetY);
        int maxTotalCost = unit.moveMax * 100 << moveExtra;
        int[] mapFlags = battle.map.map.tileFlags;
        int cellCount = battle.gridCellCount;
        int stride = battle.gridStride;
        for (int k = 0; k < cellCount; k++) {
            if (distances[k] > maxTotalCost && costs[k] != 16383) {
                if (distances[k] - costs[k] + 100 == maxTotalCost)
                    costs[k] = 101;
                else
                    costs[k] = 100;
            } else {
                int col;
                int row;
                int zoneIdx;
                if ((mapFlags[zoneIdx = battle.gridOriginX + (col = k % stride) + (battle.gridOriginY + (row = k / stride)) * Commander.mapWidth] & 0x20000000) != 0
                        || battle.unitAtIndex(zoneIdx) != null) {
                    // 被阻擋的格子：取相鄰可達格子剩餘的移動力
                    int best = 0;
                    boolean isolated = true;
                    if (col > 0 && distances[k - 1] <= maxTotalCost) {
                        best = (maxTotalCost + 1) - distances[k - 1];
                        isolated = false;
                    }
                    if (col < stride - 1 && distances[k + 1] <= maxTotalCost) {
                        if (best < (maxTotalCost + 1) - distances[k + 1])
                            best = (maxTotalCost + 1) - distances[k + 1];
                        isolated = false;
                    }
                    if (row > 0 && distances[k - stride] <= maxTotalCost) {
                        if (best < (maxTotalCost + 1) - distances[k - stride])
                            best = (maxTotalCost + 1) - distances[k - stride];
                        isolated = false;
                    }
                    if (row < stride - 1 && distances[k + stride] <= maxTotalCost) {
                        if (best < (maxTotalCost + 1) - distances[k + stride])
                            best = (maxTotalCost + 1) - distances[k + stride];
                        isolated = false;
                    }
                    if (isolated)
                        costs[k] = 100;
                    else
                        costs[k] = (short) best;
                }
            }
        }
        battle.computeDistances(battle.viewOffsetX, battle.viewOffsetY);
        int attackMaxCost = maxTotalCost + unit.rangeMax * 100;
        int startX = battle.gridOriginX;
        int startY = battle.gridOriginY;
        int col = 0;
        int row = 0;
        int rowBase = startY * Commander.mapWidth;
        for (int l = 0; l < cellCount; l++) {
            int idx = col + startX + rowBase;
            if (distances[l] <= attackMaxCost)
                grid[idx] |= 0x4000;
            if (++col == stride) {
                col = 0;
                row++;
                rowBase = (row + startY) * Commander.mapWidth;
            }
        }
    }

    private static void spreadInfluence(short[] tileGrid,
                                        Unit unit, short level, short adjacentLevel, int mask) {
        int count = 0;
        int[] bufX = battle.searchQueue;
        int bufY = unit.rangeMax - 1;
        int gridSize = battle.gridOriginX + battle.gridStride;
        int endX = battle.gridOriginY + battle.gridStride;
        int blockMask = mask | 0x8000;
        for (int gy = battle.gridOriginY; gy < endX; gy++) {
            for (int gx = battle.gridOriginX; gx < gridSize; gx++) {
                int idx = gx + gy * Commander.mapWidth;
                if ((tileGrid[idx] & mask) != 0 && (tileGrid[idx] & 0x8000) == 0) {
                    int v = (bufY << 16) | (gx << 8) | gy;
                    if (gx > 0 && (tileGrid[idx - 1] & blockMask) == 0) {
                        bufX[count++] = v - 256;
                        tileGrid[idx - 1] |= 0x8000;
                    } else if (gx < Commander.mapWidth - 1 && (tileGrid[idx + 1] & blockMask) == 0) {
                        bufX[count++] = v + 256;
                        tileGrid[idx + 1] |= 0x8000;
                    }
                    if (gy > 0 && (tileGrid[idx - Commander.mapWidth] & blockMask) == 0) {
                        bufX[count++] = v - 1;
                        tileGrid[idx - Commander.mapWidth] |= 0x8000;
                    } else if (gy < Commander.mapHeight - 1 && (tileGrid[idx + Commander.mapWidth] & blockMask) == 0) {
                        bufX[count++] = v + 1;
                        tileGrid[idx + Commander.mapWidth] |= 0x8000;
                    }
                    tileGrid[idx] |= 0x8000;
                }
            }
        }

        int base = 0;
        int delta = mask != 0x4000 ? adjacentLevel : level - adjacentLevel;
        while (base < count) {
            int v = bufX[base++];
            int gx = (v >> 8) & 0xff;
            int gy = v & 0xff;
            int idx = gx + gy * Commander.mapWidth;
            int dist = ((v >>> 16) & 0xff) - 1;
            tileGrid[idx] |= mask;
            int score;
            if ((score = tileGrid[idx] & 0x1fff) >= 4096)
                score |= 0xfffff000;
            if ((score == 0) && (mask == 0x4000))
                score = adjacentLevel;
            tileGrid[idx] = (short) ((tileGrid[idx] & 0xe000) | ((score + delta) & 0x1fff));

            if (dist >= 0) {
                int qv = (dist << 16) | (gx << 8) | gy;
                if (gx > 0 && (tileGrid[idx - 1] & blockMask) == 0) {
                    bufX[count++] = qv - 256;
                    tileGrid[idx - 1] |= 0x8000;
                } else if (gx < Commander.mapWidth - 1 && (tileGrid[idx + 1] & blockMask) == 0) {
                    bufX[count++] = qv + 256;
                    tileGrid[idx + 1] |= 0x8000;
                }
                if (gy > 0 && (tileGrid[idx - Commander.mapWidth] & blockMask) == 0) {
                    bufX[count++] = qv - 1;
                    tileGrid[idx - Commander.mapWidth] |= 0x8000;
                } else if (gy < Commander.mapHeight - 1 && (tileGrid[idx + Commander.mapWidth] & blockMask) == 0) {
                    bufX[count++] = qv + 1;
                    tileGrid[idx + Commander.mapWidth] |= 0x8000;
                }
                if (count > 508) {
                    System.arraycopy(bufX, base, bufX, 0, count - base);
                    count -= base;
                    base = 0;
                }
            }
        }
    }

}
