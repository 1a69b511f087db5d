import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of equal cells in rows and columns. The frame tables and timing are kept as the
 * definitions give them.
 */
final class ImageSet {
	Image image;
	short frameWidth;
	short frameHeight;
	byte[] leftFrames;
	byte[] topFrames;
	byte frameCount;
	byte delay;
	boolean loopable;

	/**
	 * Draws the cell in the given row and column with its top-left corner at x, y. The caller's
	 * clip is restored afterwards.
	 */
	final void draw(Graphics g, int x, int y, int row, int column, int transform) {
		// clipRect only narrows the clip, so the caller's clip is saved here and set back after
		// the draw.
		int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
		g.clipRect(x, y, frameWidth, frameHeight);
		// Shifts the whole sheet so the cell lands at x, y. With 16 by 16 cells, row 1 column 2
		// draws the image at x - 32, y - 16.
		g.drawImage(image, x - column * frameWidth, y - row * frameHeight, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
