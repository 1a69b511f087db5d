import java.util.Hashtable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen implements Drawable {

	static final Font smallFont = GameMidlet.largeFont;

	static final Font largeFont = GameMidlet.mediumFont;

	static final Font defaultFont = Font.getFont(64, 0, 0);

	static final Boolean[] flags;

	static final Font menuFont;

	final OptionList itemList = midlet.optionList;

	static BattleScreen instance = null;

	MapObject[] buildings = new MapObject[8];

	int buildingCount;

	int enemyFirst;

	private int gameState2 = 0;

	static int mapWidth;

	static int screenWidth;

	static int screenHeight;

	static int mapHeight;

	private int returnState;

	private ImageSet menuB;

	private Image iconA;

	private Image iconB;

	private final Image hudBuffer = Image.createImage(240, 30);

	private final Graphics hudGraphics = hudBuffer.getGraphics();

	Image bannerA;

	Image bannerB;

	static final MapObject[] attackNodes;

	private Image hudA;

	private Image hudB;

	private Image hudC;

	private String[] labels;

	IsoEngine map;

	Commander eventQueue;

	Commander enemyUnits;

	Commander aiArmy;

	Hashtable imageCache = new Hashtable();

	int cursorX;

	int cursorY;

	static final int[] savedPos;

	int scrollDirX;

	int scrollDirY;

	int comboCount;

	Unit activeUnit;

	private int labelIndex;

	private int offsetY;

	private int defeated;

	private int selectedId;

	private void drawScrollingLabels(Graphics g, int offsetY) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);

		int height = defaultFont.getHeight() + 2;
		g.setClip(0, offsetY, screenWidth, (screenHeight - offsetY) - 10);

		int curY = offsetY + ((this.offsetY) >> 8);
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
			g.drawString(labels[labelIndex+i], offsetY == 120? 6 : ((screenWidth - defaultFont.stringWidth(labels[labelIndex+i]))) >> 1,textY, 20);
			curY += height;
		}

		// offsetY is fixed point with 8 fraction bits: each frame lifts the block by 200/256 of a
		// pixel. Once less than one line height of offset is left, the top label is dropped and
		// one line height (height << 8) is added back, so the text on screen does not jump.
		if ((this.offsetY -= 200) >> 8 < height) {
			labelIndex++;
			this.offsetY += height << 8;
		}

		g.setClip(0, 0, screenWidth, screenHeight);
	}

	private void drawListFrame(Graphics graphics) {
		if (gameState2 != 11) {
			int frameWidth = itemList.width - 13 >> 1;
			int frameLeft = itemList.left + frameWidth;
			int frameTop = itemList.top - 6;
			graphics.setClip(frameLeft, frameTop, 13, 13);
			graphics.drawImage(itemList.imgArrow, frameLeft, frameTop, 20);
			frameTop = itemList.listBottom + 12 - 6;
			graphics.setClip(frameLeft, frameTop, 13, 13);
			graphics.drawImage(itemList.imgArrow, frameLeft - 13, frameTop, 20);
		}
		if (returnState == 0 || gameState2 == 11) {
			drawTurnBar(graphics,
					itemList.top + (itemList.titleBottom - itemList.top + 12 - 13 >> 1));
		}

	}

	private void drawMapAndHud(Graphics graphics) {
		int tileIndex;

		IsoEngine isoEngine = map;

		if (comboCount >= 0) {
			isoEngine.setRenderSize(scrollDirX, scrollDirY);
			if (isoEngine.visible == null)
				return;
			// When the reveal has reached the full visible size, the render size is reset and
			// comboCount set to -2. That stops this block on later frames.
			if (scrollDirX == isoEngine.visible.length &&
					scrollDirX == isoEngine.visible[0].length) {
				isoEngine.setRenderSize(0, 0);
				comboCount = -2;
			}

			// The reveal grows by 2 tiles per frame on each axis and is capped at the size of the
			// visible array.
			if (scrollDirX < isoEngine.visible.length) {
				scrollDirX += 2;
				scrollDirX = scrollDirX > isoEngine.visible.length ?
						isoEngine.visible.length :
						scrollDirX;
			}

			if (scrollDirY < isoEngine.visible[0].length) {
				scrollDirY += 2;
				scrollDirY = scrollDirY > isoEngine.visible[0].length ?
						isoEngine.visible[0].length :
						scrollDirY;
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

		if (enemyFirst == 0) {
			unit = drawUnitPanel(graphics);
		}

		// The HUD panel is redrawn only when the cursor moves to another tile; selectedId caches
		// the last tile drawn.
		tileIndex = cursorX + cursorY * mapWidth;
		if (selectedId != tileIndex) {
			updateHudPanel(unit, tileIndex);
		}

		graphics.drawImage(hudBuffer, 0, screenHeight - 30, 20);

	}

	final void drawUnitOverlay(MapObject mapObject, Graphics graphics) {
		Unit unit;
		if (enemyFirst == 0) {
			unit = (Unit) imageCache.get(mapObject);
			int[] posCache = savedPos;

			// The bar shows only for units that are damaged but alive; full or empty units get no
			// bar.
			if (unit.level < unit.hpMax && unit.level > 0) {
				map.tileToPixel(posCache, unit.type.originX, unit.type.originY);
				int hpBarLeft = posCache[0] - map.leftX-12;
				int hpBarTop = posCache[1] - map.upperY-3+6;
				// The percentage is taken first and then scaled to a 24 pixel bar: level 30 of
				// hpMax 80 gives 37 * 24 / 100 = 8 pixels of fill. The rest of the 24 pixels is
				// drawn in the second colour.
				int hpFillWidth = unit.level * 100 / unit.hpMax * 24 / 100;
				graphics.setColor(8388479);
				graphics.fillRect(hpBarLeft, hpBarTop, hpFillWidth, 3);
				graphics.setColor(16744319);
				graphics.fillRect(hpBarLeft + hpFillWidth, hpBarTop, 24 - hpFillWidth, 3);
			}

			// While any commander is waiting, no action marker is drawn.
			if (eventQueue.waiting || enemyUnits.waiting || aiArmy.waiting) {
			} else if ((unit.flags > 0) && unit.enabled) {
				map.tileToPixel(posCache, unit.type.originX, unit.type.originY);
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

		selectedId = tileIndex;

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
			hudGraphics.drawImage(map.images[groundLayer], 0 - tileRow, 3 - tileCol, 20);
			hudGraphics.setClip(0, 0, 240, 30);
		}

		int count = map.map.tileCounts[tileIndex];
		for (int i = 0; i < count; i++) {
			MapObject mapObject = map.map.mapObjects[0][tileIndex];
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
			if (unit.nameId > 5 && unit.level == unit.hpMax) {
				flags = -1;
			} else {
				// The four unit stats are packed one per byte, top byte first, for drawFlagIcons.
				// A value of -1 makes every byte 255, so all four show the "maxed" icons.
				flags = (
						((getUnitStatusA(unit) << 24) |
								(getUnitStatusB(unit) << 16) |
								(unit.moveMax << 8))
								| getUnitStatusC(unit)
				);
			}
		}

		hudGraphics.setClip(0, 0, 240, 30);
		hudGraphics.drawImage(iconB, 48, 0, 20);
		drawFlagIcons(hudGraphics, 0, flags);
		// The second row takes the tile flags through flagsToColor and draws them as signed
		// values.
		flags = map.map.getTileFlags(1048575, tileIndex);
		drawFlagIcons(hudGraphics, 1, flagsToColor(flags));

	}

	private Unit drawUnitPanel(Graphics graphics) {
		Unit unit;
		Image backgroundImage;
		int iconCode;
		int currentValue;
		int maxValue;
		int drawY;
		Image barImage;

		unit = getUnitAt(cursorX, cursorY);
		if (unit == null) {
			unit = activeUnit;
		}

		if (defeated == 1 && unit != null) {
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
			currentValue = unit.level;
			maxValue = unit.hpMax;
			iconCode = 4;
			barImage = hudB;

			// Units with nameId above 5 draw only the first bar (level/hpMax). Others also draw a
			// second bar (extraByte/ammoMax), lower down at y 24.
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
				graphics.drawImage(barImage, 83, iconCode, 20);

				graphics.setClip(0, 0, screenWidth, screenHeight);

				int panelWidth = hudA.getWidth();
				int panelHeight = hudA.getHeight();
				int partHeight = panelHeight >> 1;
				graphics.setClip(62, drawY, panelWidth, partHeight);
				graphics.drawImage(hudA, 62, drawY - y, 20);

				graphics.setClip(0, 0, screenWidth, screenHeight);

				int digits;
				// The digit count sizes the centred "current/max" text, and the extra count is for
				// the separator icon. A maxed value draws three fixed icons instead.
				if (unit.nameId > 5 && unit.level == unit.hpMax) {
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
						unit.nameId > 5 && unit.level == unit.hpMax, false);

				graphics.setClip(afterDrawX, textY, 8, 8);
				graphics.drawImage(iconA, afterDrawX - 32, textY - 8, 20);
				graphics.setClip(0, 0, screenWidth, screenHeight);

				afterDrawX += 8;
				drawValue(graphics, afterDrawX, textY, maxValue,
						unit.nameId > 5 && unit.level == unit.hpMax, false);

				if (pass == 1) break;

				y = hudA.getHeight() >> 1;
				drawY = 24;
				currentValue = unit.extraByte;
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
				graphics.drawImage(iconA, x - 48, y - 8, Graphics.TOP | Graphics.LEFT);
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

			OptionList.drawNumber(graphics, iconA, value, width, x, y, 8, 8, 8);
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
		int char_width = 8, text_x = 221;
		int screenHeight = mode == 0 ? 0 : 15;

		if (mode == 0) {
			text_x -= 16;
		}

		int flags = value;
		boolean hide_sign = false;
		boolean negative_flag_isset = true;
		int fistDigit = 0;

		for (int i = 0; i < 4; i++) {
			int currentVal = flags & 0xFF;
			if (mode == 1) {
				text_x += 2 * char_width;

				g.setClip(text_x - char_width, screenHeight + 3, char_width, char_width);
				g.drawImage(iconA, text_x - char_width - 5 * char_width, screenHeight + 3 - char_width, 20);
				g.setClip(0, 0, 240, 30);

				text_x -= 3 * char_width;

				hide_sign = currentVal == 0;
				// In mode 1 each byte is read as signed; values over 127 are sign-extended before
				// drawing. Zero and negative values hide the leading sign icon.
				negative_flag_isset = currentVal > 127;
				if (negative_flag_isset) {
					currentVal |= 0xFFFFFF00;
					hide_sign = true;
				}
			}

			// A byte of 255 that is not negated (mode 0) is drawn as three "maxed" icons rather
			// than digits.
			if (currentVal == 255) {
				for (int j = 0; j < 3; j++) {
					g.setClip(text_x, screenHeight + 3, char_width, char_width);
					g.drawImage(iconA, text_x - 6 * char_width, screenHeight + 3 - char_width, 20);
					g.setClip(0, 0, 240, 30);
					text_x += char_width;
				}
				text_x -= 3 * char_width;
			} else {
				fistDigit = OptionList.drawNumber(g, iconA, currentVal, mode == 0 ? 3 : 2, text_x, screenHeight + 3, char_width + 1, char_width, char_width);
			}

			if (mode == 1 && !hide_sign) {
				int offj = negative_flag_isset ? 3 * char_width : 2 * char_width;
				g.setClip(text_x - char_width - 1, screenHeight + 3, char_width, char_width);
				g.drawImage(iconA, text_x - (fistDigit - 1) * char_width - 1 - offj, screenHeight + 3 - char_width, 20);
				g.setClip(0, 0, 240, 30);
			}

			// The next byte is drawn 48 pixels further left, so the lowest byte stays rightmost.
			text_x -= 6 * char_width;
			flags >>>= 8;

			if (mode == 1) {
				text_x += char_width;
			}
		}
	}

}
