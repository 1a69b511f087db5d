/*
 * Lays out, draws and drives a framed menu dialog whose entries are a title at index 0, the body
 * entries, and two softkey labels at the end. setup measures the entries and works out every box
 * coordinate. handleKey turns key events into selection moves, value edits and a chosen index, and
 * tick turns a held direction into repeated handleKey calls. paint tiles the frame from imgDialog,
 * then draws the entries, softkeys and scroll arrows. The flags array is shared state: handleKey
 * writes entry values into it and paintItem reads them back, while shift moves a finished layout
 * without recomputing it.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OptionList {
	/**
	 * Canvas size used for clip resets and edge alignment; static, so every list shares it.
	 */
	static int canvasWidth;
	static int canvasHeight;
	Image imgDialog;
	Image imgCheck;
	Image imgArrow;
	
	/**
	 * The two toggle captions, indexed by a toggle's value 0 or 1; setup sizes labelWidth from the
	 * wider one.
	 */
	static final String[] toggleLabels=new String[2];
	
	Font font;
	byte itemPadding;
	byte padding;
	byte selected; // -1 if not selected, or 0-based selected entry's index
	short width;
	ImageSet iconSheet;
	
	/**
	 * Per-entry icon codes, high and low byte passed as the two frame arguments of iconSheet.draw;
	 * -1 means no icon.
	 */
	short[] icons;
	String[] items;
	short[] itemWidths;
	int[] flags;
	/**
	 * Text color per entry, softkeys included.
	 */
	int[] colors;
	
	int highlight;
	int offsetX;
	int height;
	/**
	 * Absolute canvas pixels set by setup and moved together by shift; right is the x of the
	 * 12-pixel right border column, and cols/rows count frame tiles, not entries. repeatState
	 * holds 4096, 8192, 16384 or 32768 for a held left, right, up or down, plus the ticks since.
	 */
	int left, // bounding Rect
		cellHeight,
		top,
		titleTop, titleBottom,
		titleRows,
		listTop,
		cols, rows,
		visibleRows,
		listBottom,
		right,
		lastColWidth,
		firstVisible,
		textLeft, textRight, // left and right positions of the text labels
		labelWidth, repeatState, lastKey;
	/**
	 * Set once a held key has passed the initial delay in tick; after that a repeat comes every
	 * second tick.
	 */
	boolean repeating;
	boolean scrollable;
	boolean initialized;
	// cleared when the battle screen hides every menu but one; setup shows the menu again
	boolean visible;
	/**
	 * Added to the softkey y position in paint; setup resets it to 0.
	 */
	int baseOffset;
	/**
	 * Whether the title entry can be selected; it changes where up wraps and whether the title row
	 * gets the highlight.
	 */
	private boolean firstSelectable;
	
	/*
	 * Flag bits of an entry:
	 * 0x40000000 selectable, 0x20000000 toggle, 0x10000000 number with arrows,
	 * 0x08000000 plain number, 0x04000000 shadow, 0x02000000 outline,
	 * 0x00ff0000 value, low 2 bits alignment (1 center, 2 right).
	 * The last two entries are the softkey labels.
	 */
	final void setup(Font font, int itemPadding, int padding, ImageSet iconSheet, short[] icons, String[] items, int[] flags, int[] colors, int selected, int highlight, int width, int height, int x, int y, int offsetX) {
		// Taking focus hides the other battle panels; handleKey repeats this on every key.
		if (GameMidlet.instance.battle!=null) {
			GameMidlet.instance.battle.hideOtherPanels(this);
		}
		visible=true;
		if (imgDialog==null) throw new IllegalStateException("imgDialog is still null!");
		// Only body entries are checked; the title and both softkey labels may be null.
		for (int j=1; j<items.length - 2; ++j) if (items[j]==null) throw new IllegalArgumentException(new StringBuffer().append("Entry ").append(j).append(" is null!").toString());
		this.font=font;
		this.itemPadding=(byte)itemPadding;
		this.padding=(byte)padding;
		
		this.iconSheet=iconSheet;
		// Icons are ignored without an image set, so later icon lookups can test iconSheet alone.
		if (iconSheet==null) icons=null;
		this.icons=icons;
		this.items=items;
		this.flags=flags;
		this.colors=colors;
		this.selected=(byte)selected;
		this.highlight=highlight;
		this.offsetX=offsetX;
		
		firstSelectable=(flags[0]&0x40000000)==0x40000000;
		
		baseOffset=0;
		int last=0;
		measureItems();
		if (width==-1) {
			// Widest title or body entry, adding 42 for a value control and the icon width plus a
			// 2-pixel gap; e.g. widest 60 with itemPadding 4 gives 60+(12+4)*2 = 92, room for both
			// 12-pixel borders and the insets.
			for (int i=items.length-3; i>=0; --i) { // measure biggest width
				if (items[i]==null) continue;
				int d=itemWidths[i];
				if ((flags[i]&0x38000000)>0) d+=42;
				if (icons!=null && icons[i]!=-1) d+=iconSheet.frameWidth+2;
				if (last < d) last=d;
			}
			width=last+(12+itemPadding<<1);
		}
		
		if (width<16) width=GameMidlet.screenWidth;
		
		this.width=(short)width;
		
		boolean hasHeight=true;
		
		// With no height given, the box may reach the screen bottom from y, and hasHeight=false
		// lets it shrink to its rows later.
		if (height==-1) {
			int offset=y;
			if (y<0) offset=0;
			height=GameMidlet.screenHeight - offset;
			hasHeight=false;
		}
		firstVisible=1;
		// labelWidth is the wider toggle caption plus padding, the width of the black box between
		// a toggle's arrows.
		labelWidth=font.stringWidth(toggleLabels[0]);
		{
			int j=font.stringWidth(toggleLabels[1]);
			if (labelWidth < j) labelWidth=font.stringWidth(toggleLabels[1]);
			labelWidth+=padding;
		}
		repeatState=0;
		repeating=false;
		
		boolean useCheckBoxes=false;
		// Any toggle or number entry makes rows at least 13 pixels tall, the size of an arrow
		// cell.
		for (int i=0; i < flags.length; ++i) {
			if ((flags[i]&0x38000000)>0) {
				useCheckBoxes=true;
				break;
			}
		}
		
		int txth=font.getHeight();
		int maxSize=txth;
		if (useCheckBoxes) {
			if (maxSize<13) maxSize=13;
		}
		if (iconSheet!=null) if (maxSize<iconSheet.frameHeight) maxSize=iconSheet.frameHeight;
		cellHeight=maxSize+(padding<<1);
		if (items[0]!=null) {
			// titleRows counts 12-pixel frame rows for the title band, rounded up and at least
			// one: a 14-pixel font with padding 2 gives 18/12 = 1, and 12 < 18 raises it to 2.
			titleRows=(txth+(padding<<1))/12;
			int tiles=titleRows*12;
			if (txth+(padding<<1)>tiles || tiles==0) ++titleRows;
		}
		
		// Rows that fit after the two 12-pixel borders and, with a title, the title band plus its
		// 24-pixel separator.
		visibleRows=(height-12-12
		-(items[0]==null?0:txth+(padding<<1)+24))
		/(cellHeight);
		int limit=items.length-3;
		scrollable=false;
		// limit is the body entry count; more room than entries shows them all and allows
		// shrinking, less room turns on scrolling.
		if (visibleRows>limit) {
			hasHeight=false;
			visibleRows=limit;
		} else if (visibleRows < limit) {
			scrollable=true;
		}
		this.height=height;
		// shrink the dialog to the rows actually shown
		if (!hasHeight && (height = visibleRows*cellHeight+padding +12+12 +(items[0]==null?0:titleRows*12+24)
		)<this.height) this.height=height;
		
		// -255 centers on that axis; >>1 binds after the subtraction, so this is
		// (screenWidth-width)/2.
		if (x==-255) left=GameMidlet.screenWidth-width>>1;
		else left=x;
		
		if (y==-255) top=GameMidlet.screenHeight-height>>1;
		else top=y;
		
		// cols counts horizontal middle tiles from the inner width width-24 in 27-pixel steps;
		// paint gives the last tile the leftover width.
		cols=width-24;
		int i=cols/27;
		if (cols>i*12) cols=i+1;
		else cols=i;
		// rows counts 12-pixel middle tiles down the list area, rounded up; paint clips the last
		// one at listBottom.
		rows=height-12-12;
		
		if (items[0]==null) {
			listTop=top+12;
		} else {
			titleTop=top+12;
			titleBottom=titleTop+txth+(padding << 1);
			listTop=titleBottom+24;
			rows-=txth+(padding << 1)+24;
		}
		
		i=rows/12;
		if (rows > i*12) rows=i+1;
		else rows=i;
		if (items[0]==null) {
			listBottom=top+12;
		} else {
			listBottom=titleBottom+24;
		}
		
		// listBottom is where the bottom border starts: list top plus the shown rows plus one
		// padding.
		listBottom+=visibleRows*(cellHeight)+padding;
		right=left+width-12;
		textLeft=left+12+itemPadding;
		textRight=left+width-12-itemPadding;
		// Scrolls so a preselected entry lies in the first window; firstVisible starts at 1
		// because index 0 is the title.
		if (selected>=firstVisible+visibleRows) firstVisible=selected-visibleRows+1;
		
		// While this is false, paint re-runs setup once if the box size looks unset or out of
		// sync, then sets it.
		initialized=false;
		
		// -253 aligns to the right screen edge, -254 to the bottom
		if (x==-253) {
			shift(canvasWidth-width, top);
		}
		if (y==-254) {
			shift(left, canvasHeight-height);
		}
	}
	
	/**
	 * Returns the index chosen with fire (8 or -49587), -2 for action -49588, and -1 when nothing
	 * is chosen; type 0 is a press, type 2 a release.
	 */
	public final int handleKey(int type, int action, int key) {
		if (GameMidlet.instance.battle!=null) {
			GameMidlet.instance.battle.hideOtherPanels(this);
		}
		// Keypad digits override the action; tick passes key 0, so its saved action stands.
		switch(key) {
		case 50: action=1; break; // '2' -> up
		case 52: action=2; break; // '4' -> left
		case 53: action=8; break; // '5' -> fire
		case 54: action=5; break; // '6' -> right
		case 56: action=6; break; // '8' -> down
		default: break;
		}
		if (type==0) { // pressed
			// j walks the entries and firstvisible is a working copy of the scroll position,
			// stored back once the move settles.
			byte j=selected;
			int code=0;
			int firstvisible=firstVisible;
			boolean nokeyok=false;
			lastKey=action;
			switch(action) {
			case -49588:
				return -2;
			case -49587:
			case 8:
				// A toggle is not chosen by fire: it flips in place and the list stays open.
				if (selected>=0) {
					if ((flags[selected]&0x20000000)==0x20000000) {
						repeatState=0;
						nokeyok=true;
						break;
					}
					return selected;
				}
				break;
			case 1: {
				int last=items.length-3;
				// With no selection, up and down only scroll the window.
				if (selected==-1) {
					if (firstVisible>(firstSelectable?0:1)) firstVisible--;
					break;
				}
				// Steps back to the previous selectable entry, wrapping from the first allowed
				// index to the last body entry; code stops the walk after items.length steps when
				// nothing is selectable.
				do {
					if (--j==((firstSelectable?-1:0))) {
						j=(byte)last;
						if (visibleRows < firstVisible+j) firstvisible = j+1-visibleRows;
					}
					if ((flags[j]&0x40000000)>0) {
						// Landing on the same entry means no other is selectable: page up by a
						// screen, clamped at 1.
						if (selected==j) {
							if ((firstvisible = firstVisible-visibleRows)<1) firstvisible=1;
						} else if (j<firstvisible) {
							firstvisible = j;
						} else if (selected<j && firstVisible>1) { // wrap around
							if ((firstvisible = firstVisible-visibleRows)<1) firstvisible=1;
							j=selected;
						}
						selected=j;
						repeatState=16384;
						break;
					}
					code++;
				} while (code!=items.length);
				
				if (firstvisible==0) firstvisible=1;
				firstVisible=firstvisible;
			} break;
			case 2: {
				int kind;
				// Only toggle or arrow-number entries react; a plain number (kind exactly
				// 0x08000000) cannot be edited.
				if (selected==-1 || (kind=flags[selected]&0x38000000)<=0 || kind==0x8000000) break;
				repeatState=4096;
				if ((kind&0x20000000)==0x20000000) {
					nokeyok=true;
					break;
				}
				// Raises the value byte by one up to 0x63, so it fits the two digits paintItem
				// draws.
				if ((flags[selected]&0xff0000)<0x630000) {
					flags[selected]+=0x10000;
				}
			} break;
			case 5: {
				int kind;
				if (selected==-1 || (kind=flags[selected]&0x38000000)<=0 || kind==0x8000000) break;
				repeatState=8192;
				if ((kind&0x20000000)==0x20000000) {
					nokeyok=true;
					break;
				}
				// Lowers it by one, never below zero.
				if ((flags[selected]&0xff0000)>0) {
					flags[selected]-=0x10000;
				}
			} break;
			case 6: {
				// last is the first softkey index; reaching it wraps to index 0, the title, taken
				// only if selectable.
				int last=items.length-2;
				if (selected==-1) {
					if (firstVisible < last-visibleRows) firstVisible++;
					break;
				}
				do {
					if (++j==(last)) {
						firstvisible = 1;
						j=0;
					}
					if ((flags[j]&0x40000000)>0) {
						// Same entry again: page down by a screen, clamped so the window ends at
						// the last entry.
						if (selected==j) {
							if ((firstvisible = firstVisible+visibleRows)>last-visibleRows) firstvisible=last-visibleRows;
						} else if (j>firstvisible+visibleRows-2) {
							firstvisible = j-visibleRows+1;
						}
						selected=j;
						repeatState=32768;
						break;
					}
					code++;
				} while (code!=items.length);
				
				firstVisible=firstvisible;
			} break;
			default:
				break;
			}
			if (nokeyok) { // flip the toggle value
				// The value returns to 0 or 1, the two indices of toggleLabels.
				if ((flags[selected]&0xff0000)==0) flags[selected]|=0x10000;
				else flags[selected]&=~0xff0000;
			}
		} else if (type==2) { // released
			// Releasing a direction stops auto-repeat; any other action also cancels it below.
			switch (action) {
			case 1:
			case 2:
			case 5:
			case 6: repeatState=0; repeating=false; break;
			default: break;
			}
		}
		if (action!=1 && action!=6 && action!=2 && action!=5) {
			repeatState=0; repeating=false;
		}
		return -1;
	}
	
	/**
	 * A held direction waits four ticks, then repeats every second tick by replaying lastKey
	 * through handleKey, which resets repeatState to its base. E.g. holding left: 4096 reaches
	 * 4100, sets repeating and drops to 4096; then 4098 fires a repeat.
	 */
	public final void tick() {
		if (repeatState > 0) {
			repeatState += 1;
			if (repeating) {
				boolean repeat=false;
				if (repeatState==4098) { repeatState=4096; repeat=true;
				} else if (repeatState==8194) { repeatState=8192; repeat=true;
				} else if (repeatState==16386) { repeatState=16384; repeat=true;
				} else if (repeatState==32770) { repeatState=32768; repeat=true;
				}
				if (repeat) handleKey(0,lastKey,0);
				return;
			}
			
			if (repeatState==4100) { repeatState=4096; repeating=true; return;
			}
			if (repeatState==8196) { repeatState=8192; repeating=true; return;
			}
			if (repeatState==16388) { repeatState=16384; repeating=true; return;
			}
			if (repeatState==32772) { repeatState=32768; repeating=true;
			}
		}
	}
	
	/**
	 * Caches text widths of the title and body entries, reusing the array when long enough; paint
	 * measures softkeys directly.
	 */
	public final void measureItems() {
		if (itemWidths==null || itemWidths.length<items.length) itemWidths=new short[items.length];
		for (int j=items.length-3; j>=0; --j) {
			if (items[j]!=null) itemWidths[j]=(short)font.stringWidth(items[j]);
		}
	}
	
	/**
	 * Replaces one entry and its cached width without re-running setup, so the box keeps its
	 * measured width.
	 */
	public final void setItem(int index, String item) { items[index]=item; itemWidths[index]=(short)font.stringWidth(item); } 
	
	public final void paint(Graphics graphics, boolean showSoftKeys) {
		boolean misplaced=false;
		// Width 0 or 14, or a right column not at left+width-12, makes paint rebuild the layout:
		// across the canvas from left, or full width centered when the box was centered or
		// misplaced.
		if (!initialized && (width==0||width==14|| (misplaced=left < right && left+width-12 != right))) {
			final boolean middle = (left<<1)+width==canvasWidth | misplaced;
			setup(font, itemPadding, padding, iconSheet, icons, items, flags, colors, selected, highlight, canvasWidth- (middle ? 0 : left),
			height,
			middle ? -255:left, top, offsetX);
			initialized=true;
		}
		graphics.setFont(font); final int th=font.getHeight();
		// Leftover inner width after the full tiles; e.g. width 100 gives inner 76, cols 3 and a
		// last tile of 76-54 = 22.
		lastColWidth=width-24-(cols-1)*27;
		boolean hasTitle=items[0]!=null;
		
		// middle rows of the list area
		int remaining=listBottom-listTop;
		int py=listTop;
		// imgDialog is a tile sheet, shifted by offsetX: 12-pixel left column, 27-pixel middle,
		// 12-pixel right column at x 39; rows at y 0 top border, 12 title fill, 24 separator (24
		// tall), 48 list fill, 60 bottom border. Each tile is drawn by clipping the cell and
		// offsetting the image.
		int rightXoff=offsetX+51-12;
		int midXoff=offsetX+12;
		// The last row gets only the pixels left above listBottom; if none remain, rows drops for
		// good and the loop stops.
		for (int i=rows-1; i>=0; --i) {
			int rowh;
			if (i==0) {
				rowh=remaining;
				if (remaining<=0) {
					rows--;
					break;
				}
			} else rowh=12;
			graphics.setClip(left, py, 12, rowh);
			graphics.drawImage(imgDialog, left-offsetX, py-48, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(right, py, 12, rowh);
			graphics.drawImage(imgDialog, right-rightXoff, py-48, Graphics.TOP | Graphics.LEFT);
			int px=left+12;
			for (int j=cols-1; j>=0; --j) {
				int lastw;
				if (j==0) lastw=lastColWidth;
				else lastw=27;
				graphics.setClip(px, py, lastw, rowh);
				graphics.drawImage(imgDialog, px-midXoff, py-48, Graphics.TOP | Graphics.LEFT);
				px+=27;
			}
			py+=12;
			remaining-=12;
		}
		
		// top edge, title separator and bottom edge
		graphics.setClip(left, top, 12, 12);
		graphics.drawImage(imgDialog, left-offsetX, top, Graphics.TOP | Graphics.LEFT);
		int px=left+12;
		for (int i=cols-1; i>=0; --i) {
			int lastw;
			if (i==0) lastw=lastColWidth;
			else lastw=27;
			graphics.setClip(px, top, lastw, 12);
			graphics.drawImage(imgDialog, px-offsetX-12, top, Graphics.TOP | Graphics.LEFT);
			if (hasTitle) {
				graphics.setClip(px, titleBottom, lastw, 24);
				graphics.drawImage(imgDialog, px-offsetX-12, titleBottom-24, Graphics.TOP | Graphics.LEFT);
			}
			graphics.setClip(px, listBottom, lastw, 12);
			graphics.drawImage(imgDialog, px-offsetX-12, listBottom-60, Graphics.TOP | Graphics.LEFT);
			px+=27;
		}
		
		if (hasTitle) {
			// Same tiling for the title band; a non-positive remainder in its last row is only
			// printed.
			int titleRemaining=titleBottom-titleTop;
			py=top+12;
			for (int i=titleRows-1; i>=0; --i) {
				int rowh;
				if (i==0) {
					rowh=titleRemaining;
					if (titleRemaining<=0) {
						System.out.println(new StringBuffer().append("Negative height for the last of the numTitleMiddleTilesVer entries, numTitleMiddleTilesVer=").append(titleRows).toString());
					}
				} else rowh=12;
				graphics.setClip(left, py, 12, rowh);
				graphics.drawImage(imgDialog, left-offsetX, py-12, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(right, py, 12, rowh);
				graphics.drawImage(imgDialog, right-offsetX-51+12, py-12, Graphics.TOP | Graphics.LEFT);
				px=left+12;
				for (int j=cols-1; j>=0; --j) {
					int lastw;
					if (j==0) lastw=lastColWidth;
					else lastw=27;
					graphics.setClip(px, py, lastw, rowh);
					graphics.drawImage(imgDialog, px-offsetX-12, py-12, Graphics.TOP | Graphics.LEFT);
					px+=27;
				}
				py+=12;
				titleRemaining-=12;
			}
			graphics.setClip(left, titleBottom, 12, 24);
			graphics.drawImage(imgDialog, left-offsetX, titleBottom-24, Graphics.TOP | Graphics.LEFT);
			
			// The title row is highlighted only when selectable and selected.
			if (selected==0 && firstSelectable) {
				graphics.setClip(0, 0, canvasWidth, canvasHeight);
				graphics.setColor(highlight);
				graphics.fillRoundRect(left+12, titleTop, width-24, cellHeight, cellHeight>>1, cellHeight>>1);
			}
		}
		graphics.setClip(left, listBottom, 12, 12);
		graphics.drawImage(imgDialog, left-offsetX, listBottom-60, Graphics.TOP | Graphics.LEFT);
		
		// The highlight sits selected-firstVisible rows below listTop plus padding, where
		// paintItem draws that entry.
		if (selected>0 && firstVisible+visibleRows>selected) {
			graphics.setClip(0, 0, canvasWidth, canvasHeight);
			graphics.setColor(highlight);
			graphics.fillRoundRect(left+12, listTop+(selected-firstVisible)*(cellHeight)+padding, width-24, cellHeight, cellHeight>>1, cellHeight>>1);
		}
		
		int j=firstVisible;
		py=listTop+padding;
		int last;
		// Draws as many rows as fit, starting at firstVisible.
		if ((last=items.length-3)>visibleRows) last=visibleRows;
		graphics.setClip(0, 0, canvasWidth, canvasHeight);
		for (int i=0; i < last; ++i) {
			paintItem(graphics, j++, py); py+=cellHeight;
		}
		// Right corners and separator come after the entries, over any text reaching the border.
		graphics.setClip(right, top, 12, 12);
		graphics.drawImage(imgDialog, right-offsetX-51+12, top, Graphics.TOP | Graphics.LEFT);
		if (hasTitle) {
			graphics.setClip(0, 0, canvasWidth, canvasHeight);
			paintItem(graphics, 0, titleTop+padding);
			graphics.setClip(right, titleBottom, 12, 24);
			graphics.drawImage(imgDialog, right-offsetX-51+12, titleBottom-24, Graphics.TOP | Graphics.LEFT);
		}
		graphics.setClip(right, listBottom, 12, 12);
		graphics.drawImage(imgDialog, right-offsetX-51+12, listBottom-60, Graphics.TOP | Graphics.LEFT);
		
		// softkey labels; an empty string means the entry's icon is drawn instead
		if (showSoftKeys) {
			for (int i=items.length-2; i<items.length; ++i) {
				final String item=items[i];
				if (item!=null) {
					// Text sits one font height above the canvas bottom, an icon one frame height,
					// both moved by baseOffset; the first softkey starts at x 1, the second ends 1
					// pixel from the right.
					int cy=canvasHeight-1+baseOffset-(item=="" ? (int)iconSheet.frameHeight : th);
					int pcommand;
					if (i==items.length-2) pcommand=1;
					else pcommand=canvasWidth-(item=="" ? (int)iconSheet.frameWidth : font.stringWidth(item))-1;
					// == compares references, so only a string that is the same object as the
					// empty literal selects the icon.
					if (item=="") {
						final short icon=icons[i];
						iconSheet.draw(graphics, pcommand, cy, icon>>>8&0xff, icon&0xff, 0);
					} else {
						graphics.setColor(colors[i]);
						graphics.drawString(item, pcommand, cy, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}
		
		// Up arrow when entries are hidden above, down arrow when the window ends before the last
		// body entry; each uses the second imgArrow row while its direction is held past the first
		// tick.
		if (scrollable) {
			if (firstVisible>1) {
				int t;
				if (repeatState>16384 && repeatState<32768) t=13;
				else t=0;
				int x = left+(width-13>>1);
				int y = hasTitle ? titleBottom+5 : top;
				graphics.setClip(x, y, 13, 13);
				graphics.drawImage(imgArrow, x, y-t, Graphics.TOP | Graphics.LEFT);
			}
			if (items.length-2 > visibleRows+firstVisible) {
				int t;
				if (repeatState>32768) t=13;
				else t=0;
				int x = left+(width-13>>1);
				int y = listBottom-1;
				graphics.setClip(x, y, 13, 13);
				graphics.drawImage(imgArrow, x-13, y-t, Graphics.TOP | Graphics.LEFT);
			}
		}
		graphics.setClip(0, 0, canvasWidth, canvasHeight);
	}
	
	/**
	 * Draws entry i in the row starting at py: text aligned by the low two flag bits, an optional
	 * left icon, shadow or outline, then any toggle or number control at the right.
	 */
	private void paintItem(Graphics graphics, int i, int py) {
		final int f=flags[i];
		int m=f&3;
		short swidth=itemWidths[i];
		int px;
		// Centering example: textLeft 20, textRight 100, text 40 wide gives 20+(80-40)/2 = 40.
		if (m==1) px=textLeft+(textRight-textLeft-swidth>>1);
		else if (m==2) px=textRight-swidth;
		else px=textLeft;
		
		if (iconSheet!=null && icons[i]!=-1) {
			int iconX=textLeft;
			short icon=icons[i];
			iconSheet.draw(graphics, iconX, py+(cellHeight-iconSheet.frameHeight>>1), icon>>>8&0xff, icon&0xff, 0);
			// With an icon, centering counts its width and left text starts 2 pixels past it.
			if (m==1) px=textLeft+(textRight-textLeft-swidth+iconSheet.frameWidth>>1);
			else if (m==2) px=textRight-swidth;
			else px=iconX+(iconSheet.frameWidth+2);
		}
		int ty=py+(cellHeight-font.getHeight()>>1);
		if ((f&0x4000000)>0) {
			graphics.setColor(0x000000);
			graphics.drawString(items[i], px+1, ty+1, Graphics.TOP | Graphics.LEFT);
		} else if ((f&0x2000000)>0) {
			graphics.setColor(0x000000);
			graphics.drawString(items[i], px+1, ty+1, Graphics.TOP | Graphics.LEFT);
			graphics.drawString(items[i], px-1, ty+1, Graphics.TOP | Graphics.LEFT);
			graphics.drawString(items[i], px+1, ty-1, Graphics.TOP | Graphics.LEFT);
			graphics.drawString(items[i], px-1, ty-1, Graphics.TOP | Graphics.LEFT);
		}
		graphics.setColor(colors[i]);
		graphics.drawString(items[i], px, ty, Graphics.TOP | Graphics.LEFT);
		
		// ay centers a 13-pixel arrow cell in the row.
		int ay=py+(cellHeight-13>>1);
		// A toggle shows arrows around a black labelWidth box holding its caption, one color for
		// value 1 and another for 0.
		if ((f&0x20000000)==0x20000000) {
			int ax=right-itemPadding-26-labelWidth;
			graphics.setClip(ax, ay, 13, 13);
			// imgArrow cells are 13 pixels apart; the second row shows while the selected entry's
			// direction repeatState is past its base.
			graphics.drawImage(imgArrow, ax-26, ay-(i==selected && repeatState>4096 && repeatState<8192 ? 13:0), Graphics.TOP | Graphics.LEFT);
			graphics.setClip(right-itemPadding-13, ay, 13, 13);
			graphics.drawImage(imgArrow, right-itemPadding-26-26, ay-(i==selected && repeatState>8192 && repeatState<16384 ? 13:0), Graphics.TOP | Graphics.LEFT);
			graphics.setClip(0, 0, canvasWidth, canvasHeight);
			graphics.setColor(0x000000);
			graphics.fillRect(ax+13, py+padding, labelWidth, cellHeight-(padding<<1));
			int state=(f&0xff0000)>>>16;
			graphics.setColor(state==1 ? 0x7fff7f : 0xff7f7f);
			graphics.drawString(toggleLabels[state], ax+13+(labelWidth-font.stringWidth(toggleLabels[state])>>1), ty, Graphics.TOP | Graphics.LEFT);
		}
		
		int itemkind;
		// Arrow numbers (0x10000000) win over plain numbers (0x08000000) when both bits are set.
		if ((itemkind=(f&0x10000000)==0x10000000 ? 1 : 0)==0) {
			itemkind=(f&0x8000000)==0x8000000 ? 2 : 0;
		}
		if (itemkind>0) {
			int ax=right-itemPadding-50;
			if (itemkind==1) {
				graphics.setClip(ax, ay, 13, 13);
				graphics.drawImage(imgArrow, ax-26, ay-(i==selected && repeatState>4096 && repeatState<8192 ? 13:0), Graphics.TOP | Graphics.LEFT);
				graphics.setClip(right-itemPadding-13, ay, 13, 13);
				graphics.drawImage(imgArrow, right-itemPadding-26-26, ay-(i==selected && repeatState>8192 && repeatState<16384 ? 13:0), Graphics.TOP | Graphics.LEFT);
				graphics.setClip(0, 0, canvasWidth, canvasHeight);
			}
			graphics.setColor(0x000000);
			// The 24-pixel black box holds the value as two digits from imgCheck, 8x8 cells 12
			// pixels apart.
			graphics.fillRect(right-itemPadding-(itemkind==1 ? 13 : 0)-24, py+padding, 24, cellHeight-(padding<<1));
			drawNumber(graphics, imgCheck, (f&0xff0000)>>>16, 2, ax+(itemkind==1 ? 13 : 26)+padding, ay+2, 12, 8, 8);
		}
	}
	
	/*
	 * Draws a right-aligned number from a digit strip image; digits past the
	 * image width continue on the next stripe, cell 11 is the minus sign.
	 */
	static int drawNumber(Graphics graphics, Image image, int value, int digits, int px, int py, int step, int width, int stripeHeight) {
		int len=1;
		int divisor=1;
		final boolean negative=value<0;
		int rest=negative ? -value : value;
		int tmp=rest;
		// len counts decimal digits and divisor ends at 10^(len-1); 57 gives len 2, divisor 10,
		// and 0 gives len 1.
		while ((tmp/=10) > 0) {
			len++;
			divisor*=10;
		}
		// Right-aligns in a field of digits cells: 7 with digits 2 and step 12 starts at px+12.
		int x=px+step*(digits-len);
		int imageWidth=image.getWidth();
		if (negative) {
			int srcX;
			int srcY;
			// Cell n starts at width*n; past the image width it continues on the second stripe,
			// shifted back by the image width.
			if ((srcX=width*11)>=imageWidth) {
				srcX-=imageWidth;
				srcY=stripeHeight;
			} else srcY=0;
			// The minus sign goes one step left of the first digit.
			graphics.setClip(x-step, py, width, stripeHeight);
			graphics.drawImage(image, x-step-srcX, py-srcY, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(0, 0, canvasWidth, canvasHeight);
		}
		for (int i=0; i<len; i++) {
			int digit=rest/divisor;
			int srcX;
			int srcY;
			if ((srcX=width*digit)>=imageWidth) {
				srcX-=imageWidth;
				srcY=stripeHeight;
			} else srcY=0;
			graphics.setClip(x, py, width, stripeHeight);
			graphics.drawImage(image, x-srcX, py-srcY, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(0, 0, canvasWidth, canvasHeight);
			x+=step;
			rest-=digit*divisor;
			divisor/=10;
		}
		// Returns the digit count, sign excluded.
		return len;
	}

	/**
	 * Moves the box so its top-left is (x, y), adding the same deltas to every stored absolute
	 * coordinate; sizes, scroll and selection stay, so any new coordinate field from setup must be
	 * moved here too.
	 */
	public final void shift(int x, int y) {
		final int xShift=x-left;
		final int yShift=y-top;
		
		left=x;
		top=y;
		
		titleTop+=yShift;
		titleBottom+=yShift;
		
		listTop+=yShift;
		listBottom+=yShift;
		
		right+=xShift;
		textLeft+=xShift;
		textRight+=xShift;
	}
	
}
