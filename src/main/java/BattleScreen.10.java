import java.util.Hashtable;
import javax.microedition.lcdui.Font;

public final class BattleScreen implements Drawable {

   static final String[] ROMAN_SUFFIXES = {" I", " II", " III", " IV", "V"};
   static final Font smallFont = GameMidlet.largeFont;
   static final Font largeFont = GameMidlet.mediumFont;
   static final Font defaultFont = Font.getFont(64, 0, Font.SIZE_MEDIUM);
   static final Boolean[] flags;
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
   int[][] directions_table;
   int[][] rawCollisionData;
   short[] blockTable = new short[178];
   int moveCount;
   MapObject playerSprite;
   Display2 animator;
   int secState = 0;
   private int returnState;
   private int prevGeneralState;
   private ImageSet menuA;
   String[] strings;
   private int animFrame2;
   byte cursorMode;
   IsoEngine map;
   Commander enemyUnits;
   Hashtable imageCache = new Hashtable();
   int cursorX;
   int cursorY;
   int cameraX;
   int cameraY;
   Unit activeUnit;
   final OptionList menuMain = midlet.mainMenu;
   final OptionList itemList = midlet.saveMenu;
   private int defeated;
   short[] unitAtk = new short[6];
   private static final int[] unitMoves;
   final short[][] abilityIds = new short[6][8];
   final byte[] skillCountA = new byte[6];
   final short[][] attackItemSlots = new short[6][8];
   final byte[] attackItemCounts = new byte[6];
   final short[][] equipmentSlots = new short[6][4];
   final short[] cursorCoords = new short[6];
   private boolean autoScroll;
   private int panelWidth;
   private int menuItemColor;
   boolean menuOpen;

   private int computeScaledValue(Unit unit, int baseValue) {
      int tileBonus = flagsToColor(this.map.map.tileFlags[unit.type.tileX + unit.type.tileY * mapWidth]) >> 24;
      baseValue = getAttack(unit);
      return baseValue = baseValue * (100 + (0 + tileBonus)) / 100;
   }

   private Unit unitAt(int x, int y) {
      return this.unitAtIndex(x + y * mapWidth);
   }

   final Unit unitAtIndex(int index) {
      for(int i = 0; i < this.map.map.tileCounts[index]; ++i) {
         Unit objectData;
         if((objectData = (Unit) this.imageCache.get(this.map.map.mapObjects[i][index])) != null) return objectData;
      }

      return null;
   }

   private void useItem(int index) {
      TileMap tiles = this.map.map;
      System.out.println(new StringBuffer().append("_____useItem(").append(index).append(")").toString());
      // the low 7 bits of an item entry hold its remaining uses, the bits above them its kind and level
      short effectData = this.abilityIds[this.activeUnit.nameId][index];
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

         short previous = this.activeUnit.level;
         // Heals a share of hpMax, clamped so level never exceeds hpMax; effectResult is the
         // amount actually gained, e.g. hpMax 80 at level 70 with 30 percent gains 10, not 24.
         this.activeUnit.level += this.activeUnit.hpMax * percent / 100;
         if(this.activeUnit.level > this.activeUnit.hpMax) {
            this.activeUnit.level = this.activeUnit.hpMax;
         }

         effectResult = this.activeUnit.level - previous;
         effectType = 147;
         break;
      }
      case 50: {
         byte previous = this.activeUnit.extraByte;
         // Refills half of ammoMax, clamped to ammoMax; with ammoMax 9 the add is 4.
         this.activeUnit.extraByte += (byte)(this.activeUnit.ammoMax >> 1);
         if(this.activeUnit.extraByte > this.activeUnit.ammoMax) {
            this.activeUnit.extraByte = this.activeUnit.ammoMax;
         }

         effectResult = this.activeUnit.extraByte - previous;
         effectType = 148;
         break;
      }
      case 52: {
         // Takes the first free neighbour in the order left, right, up, down; a neighbour is free
         // when no unit stands on it and it lacks flag 536870912. The direction is kept as one
         // bit, 1, 2, 4 or 8.
         int tileIndex = this.activeUnit.type.tileX + mapWidth * this.activeUnit.type.tileY;
         boolean allBlocked = true;
         int direction = 0;
         if(this.activeUnit.type.tileX > 0 && this.unitAt(this.activeUnit.type.tileX - 1, this.activeUnit.type.tileY) == null && !tiles.hasTileFlagsAt(536870912, tileIndex - 1)) {
            allBlocked = false;
            direction = 1;
         } else if(this.activeUnit.type.tileX < mapWidth - 1 && this.unitAt(this.activeUnit.type.tileX + 1, this.activeUnit.type.tileY) == null && !tiles.hasTileFlagsAt(536870912, tileIndex + 1)) {
            allBlocked = false;
            direction = 2;
         } else if(this.activeUnit.type.tileY > 0 && this.unitAt(this.activeUnit.type.tileX, this.activeUnit.type.tileY - 1) == null && !tiles.hasTileFlagsAt(536870912, tileIndex - mapWidth)) {
            allBlocked = false;
            direction = 4;
         } else if(this.activeUnit.type.tileY < mapWidth - 1 && this.unitAt(this.activeUnit.type.tileX, this.activeUnit.type.tileY + 1) == null && !tiles.hasTileFlagsAt(536870912, tileIndex + mapWidth)) {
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
            String[] lines = Conversation.wrapText(this.strings[61], menuFont, this.panelWidth);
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

            for(int i = 0; i < 6; ++i) {
               if((this.enemyUnits.units[i].flags & 268435456) > 0) {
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

            for(int i = 0; i < 6; ++i) {
               if((this.enemyUnits.units[i].flags & 268435456) > 0) {
                  names[row] = this.enemyUnits.units[i].name;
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
         // moveCount counts the markers placed on the map; a nonzero value here means the last set
         // was never cleared, so placing again would stack them.
         if(this.moveCount > 0) {
            throw new IllegalStateException(new StringBuffer().append("numAttackablesUsed>0!! numAttackablesUsed=").append(this.moveCount).toString());
         }

         buildingTypes[0].aniOnePosition = this.directions_table;
         buildingTypes[0].tick = 0;
         buildingTypes[0].aniFrame = 0;
         // One marker goes on the cursor tile and one more on each orthogonal neighbour whose unit
         // has flag 134217728 set. Extra markers are copied from buildingTypes[0] on first use and
         // reused after that, so buildingTypes needs room for five.
         tiles.placeObject(buildingTypes[0], (short)this.cursorX, (short)this.cursorY);
         this.moveCount = 1;
         Unit unit;
         if(this.cursorX > 0 && (unit = this.unitAt(this.cursorX - 1, this.cursorY)) != null && (unit.type.flags & 134217728) != 0) {
            if(buildingTypes[1] == null) {
               buildingTypes[1] = buildingTypes[0].copy();
            }

            buildingTypes[1].aniOnePosition = this.directions_table;
            buildingTypes[1].tick = 0;
            buildingTypes[1].aniFrame = 0;
            tiles.placeObject(buildingTypes[1], (short)(this.cursorX - 1), (short)this.cursorY);
            this.moveCount = 2;
         }

         if(this.cursorX < mapWidth - 1 && (unit = this.unitAt(this.cursorX + 1, this.cursorY)) != null && (unit.type.flags & 134217728) != 0) {
            if(buildingTypes[this.moveCount] == null) {
               buildingTypes[this.moveCount] = buildingTypes[0].copy();
            }

            buildingTypes[this.moveCount].aniOnePosition = this.directions_table;
            buildingTypes[this.moveCount].tick = 0;
            buildingTypes[this.moveCount].aniFrame = 0;
            tiles.placeObject(buildingTypes[this.moveCount++], (short)(this.cursorX + 1), (short)this.cursorY);
         }

         if(this.cursorY > 0 && (unit = this.unitAt(this.cursorX, this.cursorY - 1)) != null && (unit.type.flags & 134217728) != 0) {
            if(buildingTypes[this.moveCount] == null) {
               buildingTypes[this.moveCount] = buildingTypes[0].copy();
            }

            buildingTypes[this.moveCount].aniOnePosition = this.directions_table;
            buildingTypes[this.moveCount].tick = 0;
            buildingTypes[this.moveCount].aniFrame = 0;
            tiles.placeObject(buildingTypes[this.moveCount++], (short)this.cursorX, (short)(this.cursorY - 1));
         }

         if(this.cursorY < mapHeight - 1 && (unit = this.unitAt(this.cursorX, this.cursorY + 1)) != null && (unit.type.flags & 134217728) != 0) {
            if(buildingTypes[this.moveCount] == null) {
               buildingTypes[this.moveCount] = buildingTypes[0].copy();
            }

            buildingTypes[this.moveCount].aniOnePosition = this.directions_table;
            buildingTypes[this.moveCount].tick = 0;
            buildingTypes[this.moveCount].aniFrame = 0;
            tiles.placeObject(buildingTypes[this.moveCount++], (short)this.cursorX, (short)(this.cursorY + 1));
         }

         this.map.centerOnTile2(this.cameraX, this.cameraY);
         this.itemList.setup(menuFont, 0, 0, null, null, names, heights, colors, -1, 0, -1, -1, 0, 60, 102);
         this.animator.setFrameDelay(33);
         this.autoScroll = false;
         return;
      }
      }

      // Only the heal and refill cases get here; the other cases return early. The %d in the
      // message becomes the amount actually gained.
      this.showText(replaceSubstring(this.strings[effectType], "%d", Integer.toString(effectResult)), 16777215, -255, screenHeight * 3 >> 2, 120);
      MapObject sprite = this.playerSprite;
      this.playerSprite.aniState = 0;
      sprite.tick = 0;
      this.map.map.placeObject(this.playerSprite, (short)this.cursorX, (short)this.cursorY);
      // Sound 1 plays in state 10 and sound 18 otherwise.
      menuPanel.play(this.secState == 10?1:18, 1);
      // Takes one use off the item only after its effect has been applied and shown.
      this.useAbility(this.activeUnit, index);
      // The state to return to is read from bits 8 to 15 of the main menu's row 0 flags: 0 goes
      // back to the idle state, 4 to selection, 12 to the finish menu.
      this.returnState = (this.menuMain.flags[0] & '\uff00') >> 8;
      if(this.returnState == 0) {
         this.secState = 0;
         this.animator.setFrameDelay(33);
         this.autoScroll = false;
      } else if(this.returnState == 4) {
         this.enterSelectState(false);
      } else if(this.returnState == 12) {
         this.showUnitFinishMenu();
      }

      this.map.centerOnTile2((int)this.activeUnit.type.tileX, (int)this.activeUnit.type.tileY);
   }

   private void useAbility(Unit unit, int index) {
      // marks the unit as having used an item
      unit.flags |= 134217728;
      int abilityData;
      short abilityId = this.abilityIds[unit.nameId][index];
      // The low 7 bits count uses left. The last use removes the entry and shifts later entries
      // down one slot; otherwise the count drops by one and the upper bits stay.
      if((abilityData = abilityId & 127) == 1) {
         for(int i = index; i < this.skillCountA[unit.nameId] - 1; ++i) {
            this.abilityIds[unit.nameId][i] = this.abilityIds[unit.nameId][i + 1];
         }

         this.skillCountA[unit.nameId]--;
      } else {
         this.abilityIds[unit.nameId][index] = (short)(abilityId & '\uff80' | abilityData - 1);
      }

   }

   private void showUnitFinishMenu() {
      System.out.println("toUnitFinishMoveState");
      this.secState = 12;
      this.animator.setFrameDelay(100);
      String[] names = new String[9];
      int[] colors = new int[9];
      int[] flags = new int[9];
      boolean attackAllowed = this.isAttackAllowed(this.defeated);
      // With no ammo and no attack items the attack row shows strings[59] in a warning colour
      // instead of strings[48].
      if(this.activeUnit.extraByte == 0 && this.attackItemCounts[this.activeUnit.nameId] == 0) {
         names[1] = this.strings[59];
         colors[1] = 16744319;
      } else {
         names[1] = this.strings[48];
         colors[1] = attackAllowed?16711422:8355711;
      }

      flags[1] = 0 | (attackAllowed?1073741824:0);
      // A nonzero cursorCoords entry holds the special item code: bits 9 and up give the name pair
      // via 93 + (kind - 1) * 2, and bits 7 to 8 pick the roman suffix. For example code 0x0480 is
      // kind 2 and suffix 1, so it reads strings[95] + " II".
      names[2] = this.cursorCoords[this.activeUnit.nameId] > 0
            ? new StringBuffer().append(this.strings[93 + ((this.cursorCoords[this.activeUnit.nameId] >> 9) - 1 << 1)]).append(ROMAN_SUFFIXES[this.cursorCoords[this.activeUnit.nameId] >> 7 & 3]).toString()
            : this.strings[49];
      // When the item exists, its remaining uses from the low 7 bits are shown through bits 16 and
      // up of the row flags.
      flags[2] = 0 | (this.cursorCoords[this.activeUnit.nameId] > 0?1207959552 | (this.cursorCoords[this.activeUnit.nameId] & 127) << 16:0);
      colors[2] = this.cursorCoords[this.activeUnit.nameId] > 0?16711422:8355711;
      if(attackAllowed) {
         this.menuMain.selected = 1;
      } else if(this.cursorCoords[this.activeUnit.nameId] > 0) {
         this.menuMain.selected = 2;
      } else {
         this.menuMain.selected = 3;
      }

      // An item can be used only while the unit holds one and has not set flag 134217728 this
      // turn; useAbility sets that flag.
      boolean canUseItem = this.skillCountA[this.activeUnit.nameId] > 0 && (this.activeUnit.flags & 134217728) == 0;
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
         if(this.cursorCoords[this.activeUnit.nameId] == 0) {
            ++selection;
            if(this.skillCountA[this.activeUnit.nameId] == 0 || (this.activeUnit.flags & 134217728) != 0) {
               ++selection;
            }
         }
      }

      this.menuMain.setup(menuFont, 6, 1, null, null, names, flags, colors, selection, 16744319, -1, this.menuItemColor, 0, 60, 0);
      this.menuMain.baseOffset = -30;
   }

   /**
    * Returns the flags under mask 75497472 of the first neighbour tile, checked left, right, up,
    * down, that has any of them, or 0 if none does.
    */
   private int findAdjacentEffect() {
      TileMap tiles = this.map.map;
      short tileX = this.activeUnit.type.tileX;
      short tileY = this.activeUnit.type.tileY;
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
      this.animFrame2 = 0;
      if(this.activeUnit == null) {
         // With no unit active, selectAdjacentUnit picks one before the dialog is built.
         this.activeUnit = this.selectAdjacentUnit(54, false);
      }

      this.animator.setFrameDelay(100);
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
         GameMidlet.logBuffer.setLength(0);
         GameMidlet.logBuffer.append(this.strings[82]);
         GameMidlet.logBuffer.append(unit.level);
         GameMidlet.logBuffer.append('/');
         GameMidlet.logBuffer.append(unit.hpMax);
         names[3] = GameMidlet.logBuffer.toString();
         flags[3] = 1;
         colors[3] = 16744319;
         GameMidlet.logBuffer.setLength(0);
         GameMidlet.logBuffer.append(this.strings[83]);
         GameMidlet.logBuffer.append(unit.extraByte);
         GameMidlet.logBuffer.append('/');
         GameMidlet.logBuffer.append(unit.ammoMax);
         names[4] = GameMidlet.logBuffer.toString();
         flags[4] = 1;
         colors[4] = 8388479;
         GameMidlet.logBuffer.setLength(0);
         GameMidlet.logBuffer.append(this.strings[84]);
         GameMidlet.logBuffer.append(unit.rangeMin);
         GameMidlet.logBuffer.append(" - ");
         GameMidlet.logBuffer.append(unit.rangeMax);
         names[5] = GameMidlet.logBuffer.toString();
         flags[5] = 1;
         colors[5] = 16752479;
         names[6] = this.strings[65];
         flags[6] = 134217728 | this.unitAtk[unitNameId] << 16;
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
         int unitDefense = this.getDefense(unit);
         names[2] = this.strings[85];
         flags[2] = 134217728 | unitDefense << 16;
         // Each stat row is coloured by comparing the current value with its base value through
         // rangeColorAt.
         colors[2] = this.rangeColorAt(unit, unitDefense, unit.defense, 3);
         int dexteritySum = this.getDexterity(unit);
         names[3] = this.strings[86];
         flags[3] = 134217728 | dexteritySum << 16;
         colors[3] = this.rangeColorAt(unit, dexteritySum, unit.dexterity, 5);
         int attack = this.getAttack(unit);
         names[4] = this.strings[87];
         flags[4] = 134217728 | attack << 16;
         colors[4] = this.rangeColorAt(unit, attack, unit.attack, 2);
         int specialAttack = this.getCritical(unit);
         names[5] = this.strings[88];
         flags[5] = 134217728 | specialAttack << 16;
         colors[5] = this.rangeColorAt(unit, specialAttack, unit.critical, 6);
         int specialDefense = this.getAccuracy(unit);
         names[6] = this.strings[89];
         flags[6] = 134217728 | specialDefense << 16;
         colors[6] = this.rangeColorAt(unit, specialDefense, unit.accuracy, 4);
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
         short itemCode = this.cursorCoords[unitNameId];
         // Code 0 stands for an empty slot; it shows strings[90], has no icon and cannot be
         // selected.
         int isEmptySlot = itemCode == 0?1:0;
         names[1] = this.strings[isEmptySlot != 0?90:93 + ((itemCode >> 9) - 0 - 1 << 1)];
         if(isEmptySlot != 0) {
            slotTypes[1] = -1;
         } else {
            names[1] = new StringBuffer().append(names[1]).append(ROMAN_SUFFIXES[itemCode >> 7 & 3]).toString();
            this.setSlotCategory(1, slotTypes, categoryOf(itemCode));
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
         // Rows are the title, one row per slot up to unitMoves for this unit, and the closing
         // entry. Slots are filled with attack items first, then ability items, then empty rows.
         names = new String[count = unitMoves[this.activeUnit.nameId] + 4];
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
            this.setSlotCategory(rowCount, slotTypes, categoryOf(effectData));
            colors[rowCount] = 16711422;
            flags[rowCount] = 134217728 | (effectData & 127) << 16 | (effectData & '\ufe00') >> 1 | (anchored?1073741824:0);
            ++attackSlot;
            ++rowCount;
         }

         int abilitySlot = 0;

         while(abilitySlot < this.skillCountA[unitNameId]) {
            short abilityId = this.abilityIds[unitNameId][abilitySlot];
            // Ability item kinds start at 48 and map the same way from strings[114].
            names[rowCount] = new StringBuffer().append(this.strings[114 + ((abilityId >>> 9) - 48 << 1)]).append(ROMAN_SUFFIXES[abilityId >>> 7 & 3]).toString();
            this.setSlotCategory(rowCount, slotTypes, categoryOf(abilityId));
            colors[rowCount] = 16711422;
            flags[rowCount] = 134217728 | (abilityId & 127) << 16 | (abilityId & '\ufe00') >> 1 | (anchored?1073741824:0);
            ++abilitySlot;
            ++rowCount;
         }

         int emptyRow;
         // Empty rows fill the remaining slots up to unitMoves; the closing row lands right after
         // them.
         for(emptyRow = this.attackItemCounts[unitNameId] + this.skillCountA[unitNameId] + 1; emptyRow <= unitMoves[unitNameId]; ++emptyRow) {
            names[emptyRow] = this.strings[90];
            slotTypes[emptyRow] = -1;
            colors[emptyRow] = 16711422;
            flags[emptyRow] = 1 | (anchored?1073741824:0);
         }

         names[emptyRow] = this.strings[168];
         slotTypes[emptyRow] = -1;
         colors[emptyRow] = 16777215;
         flags[emptyRow] = 1073741825;
         this.cursorMode = 0;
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
               this.setSlotCategory(rowCount, slotTypes, categoryOf(equipment));
            }

            colors[rowCount] = 16711422;
            flags[rowCount] = (equipment == 0?1:0) | (anchored?1073741824:0) | (equipment & '\ufe00') >> 1 | 65536;
         }

         this.cursorMode = 0;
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

      this.itemList.setup(menuFont, 6, 1, slotTypes == null?null:this.menuA, slotTypes, names, flags, colors, rowIndex, 8355711, menuX, menuY, marginX, marginY, 102);
   }
}
