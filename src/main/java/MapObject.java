/*
 * Runs a map object's frame animation on up to two sprite tracks: a base frameSprite and an
 * optional overlay, each with per-state frame end ticks and packed draw offsets. advanceFrame is
 * called once per tick to move both tracks forward and report when they are done. draw renders the
 * current frames at a map origin. copyTo clones the shared animation definition into another
 * object.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapObject {
	static IsoEngine engine;

	int tileFlags;
	int drawnFrame;
	int queuedFrame;
	int extraHeight;
	short type;
	short originX;
	short originY;
	short instanceId;
	short tick;
	byte mode;
	byte span;
	byte depth;
	byte aniState;
	byte loopMode;
	byte aniFrame;
	byte aniTwoFrame;

	boolean loop;
	boolean restartOnEnd;
	boolean notifyOwner;

	ImageSet frameSprite;
	ImageSet overlaySprite;

	short[][] aniOneTimes;
	// packed per frame: x offset in the top byte, signed y offset in the next byte,
	// then two bytes passed on to the sprite set
	int[][] aniOnePosition;

	short[][] aniTwoTimes;
	int[][] aniTwoPosition;

	Image image;

	/**
	 * Times are cumulative tick counts, so a frame ends when tick equals its entry. Returns how
	 * many tracks have finished (0 to 2), with a missing second track counted as finished. When
	 * drawing is true and both tracks are done, the object either restarts or is handed to the
	 * engine.
	 */
	public int advanceFrame(final boolean drawing) {
		byte ended = 0;

		if (this.tick == this.aniOneTimes[this.aniState][this.aniFrame]) {
			if (this.aniFrame == this.aniOneTimes[this.aniState].length - 1) {
				ended = 1;
			} else {
				this.aniFrame += 1;
			}
		}
		if (this.aniTwoTimes == null) {
			ended++;
		} else if (this.tick == this.aniTwoTimes[this.aniState][this.aniTwoFrame]) {
			if (this.aniTwoFrame == this.aniTwoTimes[this.aniState].length - 1) {
				ended++;
			} else {
				this.aniTwoFrame += 1;
			}
		}
		if (drawing && ended == 2) {
			if (this.restartOnEnd) {
				this.aniTwoFrame = (this.aniFrame = 0);
				this.tick = 0;
			} else {
				if (this.notifyOwner) {
					// A finished object that does not restart is removed if notifyOwner is set,
					// and is then passed to addCompleted in either case.
					this.engine.map.removeObject(this, true);
				}
				this.engine.addCompleted(this);
			}
		}
		this.tick += 1;
		return ended;
	}

	public void draw(final Graphics graphics, final int originX, final int originY) {
		if (this.aniState >= this.aniOnePosition.length) {
			throw new IllegalStateException("MapObject curAniState>=aniOnePosition.length, type=" + this.type +
					", curAniState=" + this.aniState + ", aniOnePosition.length=" + this.aniOnePosition.length);
		}
		final int aniOnePos = this.aniOnePosition[this.aniState][this.aniFrame];

		// For example, 0xFE050302 draws at x -2 and y 5 and passes 3 and 2 to the sprite set; the
		// arithmetic shift sign-extends x, while y's sign bit is copied up by hand.
		int y = (aniOnePos >> 16) & 0xFF;
		if ((y & 0x80) > 0) {
			y = y | 0xFFFFFF00;
		}
		this.frameSprite.draw(graphics, originX + (aniOnePos >> 24), originY + y, aniOnePos >>> 8 & 0xFF, aniOnePos & 0xFF, 0);
		if (this.overlaySprite != null) {
			final int aniTwoPos = this.aniTwoPosition[this.aniState][this.aniTwoFrame];
			y = (aniTwoPos >> 16) & 0xFF;
			if ((y & 0x80) > 0) {
				y |= 0xFFFFFF00;
			}
			this.overlaySprite.draw(graphics, originX + (aniTwoPos >> 24), originY + y, aniTwoPos >>> 8 & 0xFF, aniTwoPos & 0xFF, 0);
		}
	}

	public MapObject copy() {
		return copyTo(new MapObject());
	}

	/**
	 * Copies only the animation definition, sharing its arrays and sprites. Position, id, tick,
	 * mode, state and frame counters stay at their defaults in the copy.
	 */
	MapObject copyTo(final MapObject result) {
		result.tileFlags = this.tileFlags;
		result.span = this.span;
		result.extraHeight = this.extraHeight;
		result.type = this.type;
		result.depth = this.depth;
		result.loop = this.loop;
		result.restartOnEnd = this.restartOnEnd;
		result.notifyOwner = this.notifyOwner;
		result.frameSprite = this.frameSprite;
		result.overlaySprite = this.overlaySprite;
		result.aniOneTimes = this.aniOneTimes;
		result.aniOnePosition = this.aniOnePosition;
		result.aniTwoTimes = this.aniTwoTimes;
		result.aniTwoPosition = this.aniTwoPosition;
		result.image = this.image;
		result.loopMode = this.loopMode;
		return result;
	}
}
