import javax.microedition.lcdui.Graphics;

/**
 * A Cursor drawn from several tracks (its two own tracks and its extra animators), with one set
 * of position tables and one drawing order for each of the four facings.
 */
final class ComplexDynamicObject extends Cursor {
	// [facing][table][group][frame]; table 0 is the base track, 1 the overlay, 2 on the extras
	int[][][][] frameTables;
	// [facing][n]: the table drawn n-th
	int[][] tableOrder;

	/**
	 * Draws the tracks in the order listed for the current facing, in place of Cursor's fixed
	 * order. Each entry is a table index, and each table picks its own frame counter.
	 */
	void drawTracks(final Graphics graphics, final int originX, final int originY) {
		final int[][][] tables = frameTables[facing];
		final int[] order = tableOrder[facing];
		for (int i = 0; i < order.length; i++) {
			final int table = order[i];
			if (table == 0) {
				drawFrame(graphics, frameSprite, tables[0][aniState][aniFrame], originX, originY);
			} else if (table == 1) {
				drawFrame(graphics, overlaySprite, tables[1][aniState][aniTwoFrame], originX, originY);
			} else {
				// Table n from 2 up belongs to extra animator n - 2. Its position comes from
				// frameTables, not extPositions, but its frame still comes from that extra's time
				// table.
				drawFrame(graphics, extAnimators[table - 2], tables[table][aniState][frameAt(extFrames[table - 2][aniState])], originX, originY);
			}
		}
	}

	public MapObject copy() {
		return copyTo(new ComplexDynamicObject());
	}

	MapObject copyTo(final MapObject result) {
		// The copy shares the same tables and order arrays with this object.
		super.copyTo(result);
		((ComplexDynamicObject) result).frameTables = this.frameTables;
		((ComplexDynamicObject) result).tableOrder = this.tableOrder;
		return result;
	}
}
