import javax.microedition.lcdui.Graphics;

/**
 * A map object that can walk from tile to tile: the units and the map cursor. It may carry extra
 * animators drawn over its own two tracks.
 */
class Cursor extends MapObject {
	byte cursorSlot;
	byte[] extKinds;
	ImageSet[] extAnimators;
	short[][][] extFrames;
	int[][][] extPositions;
	boolean flagA;
	boolean flagB;
	// the engine draws its player cursor only while this is set
	boolean visible = true;
	// ticks left of the move started by moveTo; the object is moving while this is above 0
	int busyCount;
	// 0 to 3, the side the object faces
	byte facing;

	private short targetX;
	private short targetY;
	private int moveTicks;

	/**
	 * Walks to the tile over the given number of updates. On arrival the object is placed on the
	 * new tile and queued as completed with kind 2.
	 */
	final void moveTo(int tileX, int tileY, int ticks) {
		targetX = (short) tileX;
		targetY = (short) tileY;
		// At least one tick, so a move always takes effect through advanceFrame, and draw never
		// divides by a zero moveTicks.
		moveTicks = busyCount = ticks > 0 ? ticks : 1;
		engine.map.addUpdateObject(this);
	}

	/** Starts animation group aniState; kind is queued when it ends unless it restarts. */
	final void setAnimation(byte aniState, byte kind, boolean restart) {
		this.aniState = aniState;
		this.aniFrame = this.aniTwoFrame = 0;
		this.tick = 0;
		this.mode = kind;
		this.restartOnEnd = restart;
	}

	public int advanceFrame(final boolean drawing) {
		int ended = super.advanceFrame(drawing);
		// Counts down once per frame advance. Only the step that reaches 0 lands the move, so a
		// busyCount already at 0 is left alone.
		if (busyCount > 0 && --busyCount == 0) {
			// The object leaves its old tile before it is placed on the target. Only then is it
			// queued with mode 2.
			engine.map.removeObject(this, false);
			engine.map.placeObject(this, targetX, targetY);
			mode = 2;
			engine.addCompleted(this);
		}
		return ended;
	}

	public void draw(final Graphics graphics, int originX, int originY) {
		if (busyCount > 0) {
			// the walked part of the way, projected like IsoEngine.tileToPixel
			int done = moveTicks - busyCount;
			int dx = targetX - this.originX;
			int dy = targetY - this.originY;
			originX += (dx - dy) * engine.halfTileWidth * done / moveTicks;
			originY += (dx + dy) * engine.halfTileHeight * done / moveTicks;
		}
		drawTracks(graphics, originX, originY);
	}

	void drawTracks(final Graphics graphics, final int originX, final int originY) {
		super.draw(graphics, originX, originY);
		if (extAnimators != null) {
			for (int ext = 0; ext < extAnimators.length; ext++) {
				drawFrame(graphics, extAnimators[ext], extPositions[ext][aniState][frameAt(extFrames[ext][aniState])], originX, originY);
			}
		}
	}

	/** The frame of a track whose time table lists when each frame starts. */
	final int frameAt(final short[] times) {
		int frame = 0;
		// times[i] is the tick at which frame i starts, and times[0] is never read. With times {0,
		// 3, 7} and tick 5 the result is frame 1. An empty or one-entry table gives frame 0.
		while (frame < times.length - 1 && times[frame + 1] <= tick) {
			frame++;
		}
		return frame;
	}

	/** Draws one packed position entry, laid out as in MapObject.aniOnePosition. */
	static void drawFrame(final Graphics graphics, final ImageSet sprite, final int pos, final int originX, final int originY) {
		// Packing: bits 24 to 31 are a signed x offset, kept signed by the arithmetic shift. Bits
		// 16 to 23 are the y offset, sign-extended by hand, so 0xF0 gives -16. Bits 8 to 15 are
		// the row and 0 to 7 the column.
		int y = (pos >> 16) & 0xFF;
		if ((y & 0x80) > 0) {
			y |= 0xFFFFFF00;
		}
		sprite.draw(graphics, originX + (pos >> 24), originY + y, pos >>> 8 & 0xFF, pos & 0xFF, 0);
	}

	public MapObject copy() {
		return copyTo(new Cursor());
	}

	MapObject copyTo(final MapObject result) {
		super.copyTo(result);
		final Cursor cursor = (Cursor) result;
		// The copy shares these arrays; only the flags and facing are copied by value.
		cursor.extKinds = this.extKinds;
		cursor.extAnimators = this.extAnimators;
		cursor.extFrames = this.extFrames;
		cursor.extPositions = this.extPositions;
		cursor.flagA = this.flagA;
		cursor.flagB = this.flagB;
		cursor.facing = this.facing;
		return result;
	}
}
