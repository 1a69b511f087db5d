/*
 * Plays a scripted cutscene stored in three parallel arrays (event types, short arguments and
 * strings), all read by eventIndex. It draws two speech boxes with sliding 60-pixel portraits, a
 * background, centred narration and a fading title card. setup lays out both boxes and runs events
 * until the first line is ready. After that, onKey and paint drive the script: each processEvent
 * call scrolls the active box, finishes a portrait slide, or pulls the next event through
 * nextEvent, which handles sound, vibration, backlight and lock events in place. isFinished
 * reports the end, and reset rewinds for another run.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Conversation {
	/**
	 * Indexed by an event type byte; used only to print each event as nextEvent reads it.
	 */
	private static final String[] commandNames = new String[] { "COMMAND_CONVO", "COMMAND_ICON", "COMMAND_SPEAKER", "COMMAND_VIBRATE", "COMMAND_PLAY_AUDIO", "COMMAND_LOCK", "COMMAND_FLASH", "COMMAND_STRING", "COMMAND_BG", "COMMAND_NARRATE", "COMMAND_ICON_MIDDLE", "COMMAND_ICON_END" };
	/**
	 * A first-in, first-out cache of up to four portrait images shared by every Conversation.
	 * iconIds holds the speaker id for each slot (-1 when empty) and iconCount the slots in use.
	 * Hits do not reorder entries, so the oldest load is evicted first.
	 */
	static final Image[] icons = new Image[4];
	/**
	 * Drawn in the bottom corners on every paint outside a title card, so both must be set before
	 * the first such paint; the right one only shows while autoMode is off.
	 */
	static Image bottomLeftImage, bottomRightImage;
	static final int[] iconIds = new int[4];
	static int iconCount;
	static final Font titleFont;
	/**
	 * Chooses the wrapLine mode that wrapText uses for every box line and narration line.
	 */
	static boolean wordWrap;
	/**
	 * Parallel script arrays indexed by eventIndex. Most events read their argument or string at
	 * the event's own index. A speaker event reads two argument slots, and a narration event reads
	 * its string from the slot after it.
	 */
	byte[] commandTypes;
	short[] commandArgs;
	String[] commandStrings;
	/**
	 * Set or cleared by event type 5; while set, runUntilWait stops skipping and the bottom-right
	 * marker is hidden.
	 */
	boolean autoMode;
	boolean soundEnabled;
	boolean vibrateEnabled;
	/**
	 * True when the current speaker's argument had a zero high byte; selects which box receives
	 * names, text and scrolling.
	 */
	boolean useLeftBox;
	/**
	 * Stays true until the first dialogue string. While true, a string containing a colon, shown
	 * before any left portrait, becomes the title card.
	 */
	boolean firstLine = true;
	boolean showingTitle;
	boolean blackScreen;
	AudioPlayer audio;
	Display display;
	ScriptReader imageLoader;
	Image bgImage;
	Image leftPortrait;
	int leftPortraitX;
	int leftPortraitY;
	Image rightPortrait;
	int rightPortraitX;
	int rightPortraitY;
	final OptionList leftBox = new OptionList();
	final OptionList rightBox = new OptionList();
	Font textFont;
	int eventIndex;
	/**
	 * Starts at -2 and becomes -1 after a background change; neither matches a real id, so the
	 * next speaker always gets a fresh slide-in.
	 */
	int leftSpeakerId = -2;
	int rightSpeakerId = -2;
	/**
	 * Slide timers are the per-frame step that paint adds to the slide X: positive for the left
	 * portrait, negative for the right one, and zero when no slide is running.
	 */
	int leftSlideTimer;
	int leftSlideX;
	int rightSlideTimer;
	int rightSlideX;
	/**
	 * Frame counter shared by both boxes for automatic scrolling. Setting it equal to pausePeriod
	 * also marks, for isFinished, the end of a script that ends in narration.
	 */
	int pausedFor;
	int titleColor;
	int slideTimer;
	private int pausePeriod;
	private int fadeSpeed;
	/**
	 * Signed per-frame change of titleColor, flipped to negative once the title reaches full
	 * brightness.
	 */
	int titleFadeSpeed;
	int titleFadeLoop;
	int screenWidth;
	int screenHeight;
	String titleChar;
	String subTitleChar;
	String[] words;
	boolean done;
	// whether the music was stopped, and the track playing, when the battle resumed this conversation
	boolean paused;
	int track;
	// set by a narration event; following strings are drawn as centred text without a box
	boolean wrappedText;

	static {
		for (int i = 0; i < 4; i++) {
			iconIds[i] = -1;
		}
		titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
	}

	/**
	 * Stores the shared resources and the speed-derived timings, lays out both option boxes, then
	 * plays events until the first line is ready.
	 */
	public final void setup(AudioPlayer player, Display dis, ScriptReader loader, Font tfont, Image diag, Image arrow, int measureW, int measureH, boolean sound, boolean vibrate, int speed) {
		System.out.println("Conversation.setup(...)");

		audio = player;
		display = dis;
		imageLoader = loader;
		leftBox.imgDialog = rightBox.imgDialog = diag;
		leftBox.imgArrow = rightBox.imgArrow = arrow;
		textFont = tfont;
		screenWidth = measureW;
		screenHeight = measureH;
		soundEnabled = sound;
		vibrateEnabled = vibrate;
		// Higher speed gives larger slide steps and shorter pauses; speed 100 gives a step of 900
		// and a pausePeriod of 33 frames. A speed of zero throws on the integer division.
		slideTimer = 90000 / speed;

		pausePeriod = 3300 / speed;
		// Each fade step adds the same amount to the red, green and blue bytes, so the title
		// brightens as a grey. With 0x090909, titleFadeLoop is 28 steps, 0xFCFCFC, so no byte
		// carries into the next.
		if (speed >= 100)
			fadeSpeed = 0x090909;
		else {
			if (speed > 50)
				fadeSpeed = 0x060606;
			else
				fadeSpeed = 0x030303;
		}
    
		// makes sure that titleFadeLoop is exactly divisible by fadeSpeed.
		titleFadeLoop = (0xFFFFFF / fadeSpeed) * fadeSpeed;
		// Five blank white items give the left box its initial size; the right box gets matching
		// blank arrays.
		final String[] leftItems = new String[5];
		final int[] leftFlags = new int[5];
		final int[] leftColors = new int[5];
		for (int i = 0; i < 5; ++i) {
			leftFlags[i] = 0;
			leftItems[i] = "";
			leftColors[i] = 0xffffff;
		}
		leftBox.setup(tfont, 1, 0, null, null, leftItems, leftFlags, leftColors, -1, 0, 168, -1, 68, 4, 51);
		
		final int[] rightColors = new int[5];
		final int[] rightFlags = new int[5];
		final String[] rightItems = new String[5];
		for (int i = 0; i < 5; ++i) {
			rightFlags[i] = 0;
			rightItems[i] = "";
			rightColors[i] = 0xffffff;
		}
		// The right box is not set up itself. It copies the left box's measured layout, is then
		// shifted 64 pixels left (4 minus 68), and is moved down below.
		rightBox.items = rightItems;
		rightBox.flags = rightFlags;
		rightBox.colors = rightColors;
		rightBox.font = tfont;
		rightBox.measureItems();
		rightBox.iconSheet = leftBox.iconSheet;
		rightBox.itemPadding = leftBox.itemPadding;
		rightBox.padding = leftBox.padding;
		rightBox.selected = leftBox.selected;
		rightBox.width = leftBox.width;
		rightBox.height = leftBox.height;
		rightBox.highlight = leftBox.highlight;
		rightBox.offsetX = leftBox.offsetX;

		rightBox.left = leftBox.left + 4 - 68;
		rightBox.cellHeight = leftBox.cellHeight;
		rightBox.top = leftBox.top;
		rightBox.titleTop = leftBox.titleTop;
		rightBox.titleBottom = leftBox.titleBottom;
		rightBox.titleRows = leftBox.titleRows;
		rightBox.listTop = leftBox.listTop;
		rightBox.cols = leftBox.cols;
		rightBox.rows = leftBox.rows;
		rightBox.visibleRows = leftBox.visibleRows;
		rightBox.listBottom = leftBox.listBottom;
		rightBox.right = leftBox.right + 4 - 68;
		rightBox.lastColWidth = leftBox.lastColWidth;
		rightBox.firstVisible = leftBox.firstVisible;
		rightBox.textLeft = leftBox.textLeft + 4 - 68;
		rightBox.textRight = leftBox.textRight + 4 - 68;
		rightBox.labelWidth = leftBox.labelWidth;
		leftBox.repeatState = rightBox.repeatState = 0;
		leftBox.repeating = rightBox.repeating = false;

		// Moves the right box so its listBottom lands 16 pixels above the screen bottom. With
		// measureH 208 and a copied listBottom of 60, delta is 132 and listBottom becomes 192.
		final int delta = (measureH - 4 - rightBox.listBottom) - 12;
		rightBox.top = rightBox.top + delta;
		rightBox.titleTop = rightBox.titleTop + delta;
		rightBox.titleBottom = rightBox.titleBottom + delta;
		rightBox.listTop = rightBox.listTop + delta;
		rightBox.listBottom = rightBox.listBottom + delta;
		// Runs events until the first dialogue line has been handled or the script ends, so the
		// first visible state is ready before the first paint; commandTypes must already be set.
		while (firstLine) {
			if (processEvent(true) < 0) {
				break;
			}
		}
		// Narration read during the setup loop does not carry into the next string event.
		wrappedText = false;
	}

	/**
	 * Consumes lock, audio, vibration and backlight events in place and keeps going. It stops at a
	 * narration event, which it consumes and returns as 9, or at any other type, which it returns
	 * without advancing so processEvent reads its data at the same index. Returns -1 once the
	 * script is exhausted. Sound, vibration and backlight only fire when draw is true.
	 */
	private byte nextEvent(boolean draw) throws IOException {
		boolean gettingNext = true;
		byte next;
		while (gettingNext && this.eventIndex < this.commandTypes.length) {
			gettingNext = false;
			next = this.commandTypes[this.eventIndex];
			System.out.println("eventType=" + commandNames[next]);
			switch (next) {
			case 5:
				if (this.commandArgs[this.eventIndex] == 1)
					this.autoMode = true;
				else
					this.autoMode = false;
				this.eventIndex += 1;
				gettingNext = true;
				this.wrappedText = false;
				break;
			case 4:
				if (draw && this.soundEnabled) {
					if (this.commandArgs[this.eventIndex] == -1)
						this.audio.stop();
					else {
						int loop = 1;
						// A low byte of 1 asks for endless looping, and the rest, shifted down 8
						// bits, is the track: 0x0301 loops track 3, while 0x0300 plays it once. An
						// argument of -1 stops playback.
						if ((this.commandArgs[this.eventIndex] & 0xFF) == 1)
							loop = -1;
						this.audio.play(this.commandArgs[this.eventIndex] >> 8, loop);
					}
				}
				this.eventIndex += 1;
				gettingNext = true;
				this.wrappedText = false;
				break;

			case 3:
				if (draw && this.vibrateEnabled)
					try {
						this.display.vibrate(this.commandArgs[this.eventIndex]);
					} catch (Throwable localThrowable) {
					}
				this.eventIndex += 1;
				gettingNext = true;
				this.wrappedText = false;
				break;

			case 6:
				if (draw)
					try {
						this.display.flashBacklight(this.commandArgs[this.eventIndex]);
					} catch (Throwable localThrowable1) {
					}
				this.eventIndex += 1;
				this.wrappedText = false;
				gettingNext = true;
				break;
					case 9:
						// Narration takes two slots, the type and then its string. The text is
						// wrapped to 232 pixels and drawn centred by paint.
						this.eventIndex += 1;
						this.words = wrapText(this.commandStrings[(this.eventIndex++)], this.textFont, 232);
						// A narration at the very end counts as already paused out, so isFinished
						// can report completion.
						if (this.eventIndex == this.commandTypes.length) {
							this.pausedFor = this.pausePeriod;
						}
						this.wrappedText = true;
						return 9;
			default:
				break;
			}
		}
		if (this.eventIndex == this.commandTypes.length) {
			return -1;
		}
		return this.commandTypes[this.eventIndex];
	}
	/**
	 * Rewinds to the first event and clears portraits, speakers, slides, text and flags. The
	 * script arrays, the box contents, showingTitle and the static portrait cache are left as they
	 * are.
	 */
	public final void reset(boolean stopAudio) {
		this.eventIndex = 0;
		if ((stopAudio) && (this.audio != null) && (this.audio.isPlaying())) {
			this.audio.stop();
		}

		// This clears soundEnabled and vibrateEnabled as well, so audio and vibration stay off
		// until setup runs again.
		this.vibrateEnabled = (this.soundEnabled = this.autoMode = this.blackScreen = this.useLeftBox = false);

		this.firstLine = true;
		this.rightPortrait = (this.leftPortrait = this.bgImage = null);
		this.rightSpeakerId = (this.leftSpeakerId = -2);
		this.leftSlideTimer = (this.leftSlideX = this.rightSlideTimer = this.rightSlideX = this.pausedFor = this.slideTimer = 0);
		this.words = null;
		this.subTitleChar = (this.titleChar = null);
		this.done = (this.wrappedText = false);
	}

	/**
	 * Plays events without sound, vibration or flashes until a lock event turns autoMode on. It
	 * also stops when processEvent returns a negative value, meaning the script ended or a title
	 * card appeared. It does nothing if autoMode is already on.
	 */
	private void runUntilWait() {
		if (this.showingTitle) {
			return;
		}
		while (!this.autoMode) {
			if (processEvent(false) < 0) {
				break;
			}
		}
		// A final narration's type sits two slots before the array end, hence the check at length
		// - 2; that case is marked as paused out for isFinished.
		if ((this.eventIndex == this.commandTypes.length) && (this.commandTypes[(this.eventIndex - 2)] == 9)) {
			this.pausedFor = this.pausePeriod;
		}
	}

	/**
	 * Performs one step and returns what happened: -2 while a title card is up, 127 when it only
	 * scrolled a box or finished a slide, -1 at the end of the script or on a read error, and
	 * otherwise the event type handled. Name, background and unchanged-speaker events chain
	 * straight into the next event by calling this method again.
	 */
	private byte processEvent(boolean draw) { 
		if (this.showingTitle) {
			return -2;
		}
		// Narration text lasts only until the next step.
		this.words = null;
		int i;
		// While lines remain, a step scrolls the active box by one line instead of reading an
		// event. Items hold the name at 0, then the wrapped lines, then two spare slots. With 4
		// lines (length 7), firstVisible goes 1, 2, 3 and stops once the last two lines show.
		if (this.useLeftBox) {
			if ((this.leftBox.items[1] != "")&&(this.leftBox.firstVisible + 2 < this.leftBox.items.length - 2)) {
				this.leftBox.firstVisible += 1;
				this.pausedFor = 0;
				return 127;
			}
		} else if ((this.rightBox.items[1] != "")&&(this.rightBox.firstVisible + 2 < this.rightBox.items.length - 2)) {
			this.rightBox.firstVisible += 1;
			this.pausedFor = 0;
			return 127;
		}
		// a portrait still sliding in is snapped to its end position first
		if ((this.leftSlideX < 4)&&(this.leftSlideTimer != 0)) {
			// leftSlideTimer stays nonzero, so the next paint clamps the position, clears the
			// timer and advances the script.
			i = 4;
			this.leftSlideX = i;
			return 127;
		}

		// The right portrait slides leftwards, so its end position is a minimum.
		if ((this.rightSlideX > 176)&&(this.rightSlideTimer != 0)) {
			i = 176;
			this.rightSlideX = i;
			return 127;
		}

		try {
			byte doing = nextEvent(draw);

			switch (doing) {
			// Type 2 sets the active box's name item from the string in the event's own slot.
			case 2: {
				this.wrappedText = false;
				OptionList box;
				if (this.useLeftBox)
					box = this.leftBox;
				else
					box = this.rightBox;
				box.setItem(0, this.commandStrings[(this.eventIndex++)]);
				processEvent(draw);
				return doing;
			}
			// Type 7 is a line of dialogue read from its own slot.
			case 7:
				this.titleChar = this.commandStrings[(this.eventIndex++)];
				// A first string without a colon goes straight to a box and ends the chance of a
				// title card.
				if ((this.firstLine) && (this.titleChar.indexOf(":") == -1)) {
					this.firstLine = false;
				}

				if ((this.firstLine) && (this.leftPortrait == null)) {
					// For example, "Act 1: Ashes" shows "Act 1" over "Ashes"; paint fades the card
					// in and out, then continues the script.
					this.subTitleChar = this.titleChar.substring(this.titleChar.indexOf(":") + 1, this.titleChar.length()).trim();
					this.titleChar = this.titleChar.substring(0, this.titleChar.indexOf(":"));

					this.showingTitle = true;
					this.titleFadeSpeed = this.fadeSpeed;
				} else {
					if (this.wrappedText) {
						// after a narration event the text is drawn centred without a box
						this.words = wrapText(this.titleChar, this.textFont, 232);
						if (this.eventIndex == this.commandTypes.length) {
							this.pausedFor = this.pausePeriod;
						}
						this.firstLine = false;
						return 9;
					} 
					// Shifting binds looser than addition, so this is twice the sum of the two
					// paddings; with padding 4 and itemPadding 2, lines are wrapped to 132 pixels.
					int margin = this.leftBox.padding + this.leftBox.itemPadding << 1;
					String[] words = wrapText(this.titleChar, this.textFont, (144 - margin));
					OptionList box;
					if (this.useLeftBox) 
						box = this.leftBox;
					else 
						box = this.rightBox;
					String title = box.items[0];
					if (title == null) {
						title = "";
					}
					// More than two lines means the box has to scroll.
					if (words.length > 2) {
						box.scrollable = true;
					} else {
						box.scrollable = false;
					}
					// Rebuilt with the name, one item per wrapped line and two trailing null
					// slots. The old entries 0 and 1 supply the colour and flags for the name and
					// for every line.
					box.items = new String[words.length + 3];
					final int itemColor = box.colors[0];
					final int wordColour = box.colors[1];
					box.colors = new int[box.items.length];
					final int itemFlags = box.flags[0];
					final int wordFlags = box.flags[1];
					box.flags = new int[box.items.length];
					box.items[0] = title;
					box.colors[0] = itemColor;
					box.flags[0] = itemFlags;
					for (i = 0; i < words.length; i++) {
						box.items[(i + 1)] = words[i];
						box.colors[(i + 1)] = wordColour;
						box.flags[(i + 1)] = wordFlags;
					}

					box.measureItems();
					// Starts at the first wrapped line, below the name at index 0.
					box.firstVisible = 1;
					if (this.useLeftBox) {
						this.pausedFor = 0;
					}
				}
				this.firstLine = false;

				return doing;
			// Type 8 changes the background: a non-negative argument is an image to load, -2 is a
			// black screen, and anything else means no background. It also forgets both speakers
			// and blanks both boxes before running the next event.
			case 8:
				this.wrappedText = false;
				final short img = this.commandArgs[(this.eventIndex++)];

				this.bgImage = null;
				if (img >= 0) {
					this.bgImage = this.imageLoader.loadImage(img);
					this.blackScreen = false;
				} else if (img == -2) {
					this.blackScreen = true;
				} else {
					this.blackScreen = false;
				}
				this.rightSpeakerId = -1;
				this.leftSpeakerId = -1;
				this.rightPortrait = (this.leftPortrait = null);

				for (i = 0; i < this.leftBox.items.length; i++) {
					this.leftBox.items[i] = "";
				}
				for (i = 0; i < this.rightBox.items.length; i++) {
					this.rightBox.items[i] = "";
				}
				this.leftBox.measureItems();
				this.rightBox.measureItems();
				processEvent(draw);
				return doing;
			// Type 1 places a speaker and uses two argument slots. The first is who speaks; the
			// second picks a 60-pixel cell of the portrait sheet, with the column in the high byte
			// and the row in the low byte. For example, 0x0102 shows the cell 60 pixels across and
			// 120 down.
			case 1:
				this.wrappedText = false;
				short whoTalks = this.commandArgs[(this.eventIndex++)];
				final short where = this.commandArgs[(this.eventIndex++)];
				// A zero high byte means the left box; the right side keeps only the low byte as
				// the id.
				this.useLeftBox = ((whoTalks & 0xFF00) >> 0) == 0;
				boolean setUpSprite = false;
				if (this.useLeftBox) {
					this.leftPortraitX = (where >> 8);
					this.leftPortraitY = (where & 0xFF);

					this.leftPortraitX *= 60;
					this.leftPortraitY *= 60;

					// The same speaker needs no slide, so the script moves on at once; id 255
					// removes the portrait and also moves on.
					if (this.leftSpeakerId == whoTalks) {
						processEvent(draw);
					} else if (whoTalks == 255) {
						this.leftPortrait = null;
						processEvent(draw);
					} else {
						// A new speaker slides in from 60 pixels off the left edge, and paint
						// continues the script when the slide ends.
						this.leftSpeakerId = whoTalks;
						setUpSprite = true;
						this.leftSlideX = -60;
						this.leftSlideTimer = slideTimer;
						this.leftBox.setItem(0,"");
					}
				} else {
					this.rightPortraitX = (where >> 8);
					this.rightPortraitY = (where & 0xFF);
					this.rightPortraitX *= 60;
					this.rightPortraitY *= 60;

					whoTalks &= 255;
					if (this.rightSpeakerId == whoTalks) {
						processEvent(draw);
					} else if (whoTalks == 255) {
						this.rightPortrait = null;
						processEvent(draw);
					} else {
						this.rightSpeakerId = whoTalks;
						setUpSprite = true;
						// The right portrait starts at the screen's right edge and moves left to x
						// 176.
						this.rightSlideX = this.screenWidth;
						this.rightSlideTimer = -slideTimer;
						this.rightBox.setItem(0, "");
					}
				}
				if (setUpSprite) {
					// Id 127 slides in with no portrait.
					if (whoTalks == 127) {
						if (this.useLeftBox) {
							this.leftPortrait = null;
						} else {
							this.rightPortrait = null;
						}
						break;
					}

					Image temp = null;

					// recently used portraits are kept in a small cache
					findRecent: {
						boolean findRescent = true;
						// A cache hit clears setUpSprite so the entry is not stored twice.
						initialLoad: for (i = 0; i < iconCount; i++) {
							if (whoTalks == iconIds[i]) {
								temp = icons[i];

								findRescent = false;
								setUpSprite = false;

								break initialLoad;
							}
						}
						if ((findRescent)) {
							// Ids 4 and 3 use the battle's banner images when those are present;
							// otherwise the portrait is loaded through imageLoader.
							if (whoTalks == 4) {
								temp = GameMidlet.instance.battle.bannerB;
							} else {
								if (whoTalks == 3) {
									temp = GameMidlet.instance.battle.bannerA;
								}
							}
							if (temp != null) {
								findRescent = false;
							}
							if (findRescent) {
								temp = this.imageLoader.loadImage(whoTalks);
							}
							if ((setUpSprite)) {
								// When all four slots are full, the oldest entry is dropped by
								// shifting the rest down.
								if (iconCount == 4) {
									for (i = 0; i < 3; i++) {
										icons[i] = icons[(i + 1)];
										iconIds[i] = iconIds[(i + 1)];
									}
									iconCount -= 1;
								}
								icons[iconCount] = temp;
								iconIds[iconCount] = whoTalks;
								iconCount += 1;
							}
							if (this.useLeftBox) {
								this.leftPortrait = temp;
								break findRecent;
							}
							this.rightPortrait = temp;
							break findRecent;
						}
						if (this.useLeftBox) {
							this.leftPortrait = temp;
							break findRecent;
						}
						this.rightPortrait = temp;
					}
					return doing;
				}
				return doing;
			}
			return doing;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// the script could not be read
		return -1;
	}
	/**
	 * True once every event is consumed. A script ending in narration also waits until pausedFor
	 * has been set to pausePeriod.
	 */
	public final boolean isFinished() {
		if (this.eventIndex == this.commandTypes.length) {
			if ((this.commandTypes[(this.eventIndex - 2)] != 9) || (this.pausedFor == this.pausePeriod)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Draws one frame and advances the timed parts: the title fade, automatic box scrolling and
	 * the portrait slides. The end of the title fade or of a slide steps the script through
	 * processEvent.
	 */
	public final void paint(Graphics graphics) {
		if ((this.bgImage != null)&&(!this.showingTitle)) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
			graphics.drawImage(this.bgImage, this.screenWidth >> 1, this.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		}
		if (this.blackScreen || this.showingTitle) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		}
		// Centres the 60-pixel portrait within the box height; top 0 and listBottom 56 give (68 -
		// 60) >> 1 = 4.
		int portraitY = this.leftBox.listBottom + 12 - this.leftBox.top - 60 >> 1;

		if (this.showingTitle) {
			graphics.setColor(this.titleColor);
			graphics.setFont(titleFont);
			graphics.drawString(this.titleChar, this.screenWidth >> 1, (this.screenHeight >> 1) - titleFont.getHeight() - 1, Graphics.HCENTER | Graphics.TOP);
			graphics.drawString(this.subTitleChar, this.screenWidth >> 1, (this.screenHeight >> 1) + 1, Graphics.HCENTER | Graphics.TOP);
			// fade in up to titleFadeLoop, then back out to black
			this.titleColor += this.titleFadeSpeed;
			// The equality test works only because titleFadeLoop is a whole number of fade steps.
			// On the way down the colour returns exactly to 0, which ends the title and resumes
			// the script.
			if(this.titleColor == this.titleFadeLoop){
				this.titleFadeSpeed = -fadeSpeed;
			}
			if (this.titleColor == 0) {
				this.showingTitle = false;
				processEvent(true);
			}
		} else {
			int next;
			graphics.setColor(16777215);
			graphics.setFont(this.textFont);
			if ((this.leftBox.items[0] != null)&&(this.leftBox.items[0] != "")){
				this.leftBox.paint(graphics, false);
			}
			// Automatic scrolling: after pausePeriod frames the box moves one line, as long as
			// more than the last two lines remain.
			if (this.leftBox.items[1] != "") {
				int oneAhead = this.leftBox.firstVisible + 2;
				if (this.leftBox.items.length - 2 < oneAhead) {
					oneAhead = this.leftBox.items.length - 2;
				}
				if (oneAhead < this.leftBox.items.length - 2) {
					if (this.pausedFor == this.pausePeriod) {
						this.leftBox.firstVisible += 1;
						this.pausedFor = 0;
					} else {
						this.pausedFor += 1;
					}
				}
			}
			if (this.leftPortrait != null) {
				// The clip shows one 60 by 60 cell of the portrait sheet at the slide position;
				// the image is shifted by the cell offset so that cell falls in the window.
				graphics.setClip(this.leftSlideX, this.leftBox.top + portraitY, 60, 60);
				graphics.drawImage(this.leftPortrait, this.leftSlideX - this.leftPortraitX, this.leftBox.top + portraitY - this.leftPortraitY, Graphics.TOP | Graphics.LEFT);//left
				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			}
			if ((this.rightBox.items[0] != null)&&(this.rightBox.items[0] != "")) {
				this.rightBox.paint(graphics, false);
			}
			if (this.rightBox.items[1] != "") {
				next = this.rightBox.firstVisible + 2;
				if (this.rightBox.items.length - 2 < next) {
					next = this.rightBox.items.length - 2;
				}
				if (next < this.rightBox.items.length - 2) {
					if (this.pausedFor == this.pausePeriod) {
						this.rightBox.firstVisible += 1;
						this.pausedFor = 0;
					} else {
						this.pausedFor += 1;
					}
				}
			}
			if (this.rightPortrait != null) {
				graphics.setClip(this.rightSlideX, this.rightBox.top + portraitY, 60, 60);
				graphics.drawImage(this.rightPortrait, this.rightSlideX - this.rightPortraitX, this.rightBox.top + portraitY - this.rightPortraitY, Graphics.TOP | Graphics.LEFT);//right
				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			}
			// Once a slide reaches its end it is clamped and stopped, and the next event is run.
			this.leftSlideX += this.leftSlideTimer;
			if ((this.leftSlideX >= 4)&&(this.leftSlideTimer != 0)) {				
				this.leftSlideX = 4;
				this.leftSlideTimer = 0;
				processEvent(true);
			}

			this.rightSlideX += this.rightSlideTimer;
			if (this.rightSlideX <= 176 && this.rightSlideTimer != 0) {
				this.rightSlideX = 176;
				this.rightSlideTimer = 0;
				processEvent(true);
			}

			if (this.words != null) {
				// Centres the narration block vertically; screenHeight 208, three lines and a
				// 14-pixel font give (208 - 48 + 1) >> 1 = 80.
				int y = this.screenHeight - this.words.length * (this.textFont.getHeight() + 2) + 1 >> 1;
				int n = 0;
				while (n < this.words.length) {
					// Four black copies offset one pixel diagonally form an outline, so the white
					// text stays readable over any background.
					graphics.setColor(0);
					graphics.drawString(this.words[n], (this.screenWidth >> 1) + 1, y + 1, Graphics.HCENTER | Graphics.TOP);
					graphics.drawString(this.words[n], (this.screenWidth >> 1) + 1, y - 1, Graphics.HCENTER | Graphics.TOP);
					graphics.drawString(this.words[n], (this.screenWidth >> 1) - 1, y + 1, Graphics.HCENTER | Graphics.TOP);
					graphics.drawString(this.words[n], (this.screenWidth >> 1) - 1, y - 1, Graphics.HCENTER | Graphics.TOP);
					graphics.setColor(0xffffff);
					graphics.drawString(this.words[n], this.screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
					y += this.textFont.getHeight() + 2;
					n++;
				}
			}
			graphics.drawImage(bottomLeftImage, 0, this.screenHeight - bottomLeftImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			if (!this.autoMode) {
				graphics.drawImage(bottomRightImage, this.screenWidth - bottomRightImage.getWidth(), this.screenHeight - bottomRightImage.getHeight(), Graphics.TOP | Graphics.LEFT);//right				
			}
		}
	}

	/**
	 * Breaks the string wherever it holds a backslash followed by n (two characters, not a
	 * newline), wraps each piece with wrapLine and joins all the resulting lines in order.
	 */
	static final String[] wrapText(String s, Font font, int size) {
		Vector pieces = new Vector();
		int index;
		index = s.indexOf("\\n");
		while(index != -1){
			pieces.addElement(s.substring(0,index));
			s = s.substring(index + 2, s.length());
			index = s.indexOf("\\n");
		}
		pieces.addElement(s);
		final Vector lines = new Vector();
		for (int i = 0; i < pieces.size(); i++) {
			final String[] wrapped = wrapLine((String) pieces.elementAt(i), font, size, Conversation.wordWrap);
			for (int j = 0; j < wrapped.length; j++) {
				lines.addElement(wrapped[j]);
			}
		}
		final String[] result = new String[lines.size()];
		for (int k = 0; k < result.length; k++) {
			result[k] = (String) lines.elementAt(k);
		}
		return result;
	}

	/**
	 * Splits the given String into lines no more than <i>width</i> wide.
	 * 
	 * @param line     The String to be split up
	 * @param font     The Font that will be used when drawing the String
	 * @param width    The available width in pixels
	 * @param wordWrap If <i>true</i>, lines are broken at spaces, and a word too
	 *                 long for a line is hyphenated. If <i>false</i>, the String
	 *                 will be split at the point where it exceeds <i>width</i>,
	 *                 regardless of where that is.
	 * @return An array of Strings that can be drawn with <i>font</i> in a
	 *         section <i>width</i> pixels wide.
	 */
	private static String[] wrapLine(final String line, final Font font, final int width, final boolean wordWrap) {
		final Vector parts = new Vector();
		int offset = 0;
		// Line wrapping in a nutshell:
		// We scan the string from start to finish, keeping an eye out for word
		// breaks.
		// When there's no more room to draw a word, we draw the previous
		// words, and then restart the process, just after the point where we
		// stopped last time.
		if (wordWrap) {
			// Width left for a hyphenated piece of a long word.
			final int pixelAllowance = width - font.stringWidth("-");
			// Where the search for the next space starts.
			int prevSpace = 0;
			// Index of the space found.
			int iSpace = 0;
			// Words seen on the current line.
			int wordCount = 0;
			while ((iSpace = line.indexOf(" ", prevSpace)) > -1) {
				// Width of the current line if it ran up to this space.
				final int lineWidth = font.substringWidth(line, offset, iSpace - offset);
				wordCount++;
				if (lineWidth > width) {
					if (wordCount == 1) {
						// in this case, not only is a word too long
						// for a single line, it's the only word on this one.
						// Draw as much as we could fit on the line.
						int ik = offset + 1;
						while (font.substringWidth(line, offset, ik - offset) < pixelAllowance) {
							ik++;
						}
						ik--;
						// Keeps the longest prefix narrower than the width less a hyphen, then
						// resumes scanning at the cut.
						parts.addElement(line.substring(offset, ik) + "-");
						prevSpace = ik;
					} else {
						// Emits the words that fitted. prevSpace is just past the last space, so
						// the line keeps that trailing space, and scanning restarts at the word
						// that overflowed.
						parts.addElement(line.substring(offset, prevSpace));
					}
					wordCount = 0;
					offset = prevSpace;
					iSpace = prevSpace;
				}
				prevSpace = iSpace + 1;
			}
			// When the remainder is too wide, it is split once at the last space.
			if (font.substringWidth(line, offset, line.length() - offset) <= width) {
				parts.addElement(line.substring(offset, line.length()));
			} else {
				parts.addElement(line.substring(offset, prevSpace));
				parts.addElement(line.substring(prevSpace, line.length()));
			}
		} else {
			final int max = line.length();
			for (int i = 0; i < max; i++) {
				// Without word wrap, the line is cut before the first character that would
				// overflow.
				if (font.substringWidth(line, offset, (i + 1) - offset) > width) {
					parts.addElement(line.substring(offset, i));
					offset = i;
				}
			}
			parts.addElement(line.substring(offset, max));
		}
		final String[] result = new String[parts.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (String) parts.elementAt(i);
		}
		return result;
	}

	/**
	 * The first key group advances: it dismisses a title card, steps the script, or at the end
	 * marks the pause complete so isFinished can succeed. -49588 skips ahead with runUntilWait.
	 * keyPressed 1 scrolls the active box back one line, never above the first wrapped line.
	 */
	public final void onKey(int keyPressed, int scanCode) {
		if (keyPressed == -49587
				||keyPressed == 8
				||scanCode == 53) {
			
			if (this.showingTitle) {
				this.showingTitle = false;
				processEvent(true);
				return;
			}
			System.out.println(this.eventIndex + "/" + this.commandTypes.length);
			if (this.eventIndex != this.commandTypes.length) {
				processEvent(true);
				return;
			} else {
				this.pausedFor = this.pausePeriod;
				return;
			}
		} else if (keyPressed == -49588) {
			this.runUntilWait();
			if (this.eventIndex == this.commandTypes.length) {
				this.pausedFor = this.pausePeriod;
			}
			return;
		} else if (keyPressed == 1){
			if (this.useLeftBox) {
				if (this.leftBox.firstVisible > 1) {
					this.leftBox.firstVisible -= 1;
				}
			} else if (this.rightBox.firstVisible > 1) {
				this.rightBox.firstVisible -= 1;
			}
			return;
		}
	}
}
