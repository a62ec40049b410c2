/*
 * Holds one image plus a source rectangle per index. drawSprite copies the rectangle at that
 * index, untransformed, with its top-left corner at (x, y). load reads each definition row as
 * {width, height, srcX, srcY}.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteSheet {
	public Image image;
	public int[] srcX;
	public int[] srcY;
	public int[] widths;
	public int[] heights;

	public final int getWidth(final int index) {
		return this.widths[index];
	}

	public final int getHeight(final int index) {
		return this.heights[index];
	}

	public final void drawSprite(final Graphics g, final int index, final int x, final int y) {
		g.drawRegion(this.image, this.srcX[index], this.srcY[index], this.widths[index], this.heights[index], Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static SpriteSheet load(final String filename, final short[][] defs, final SpinnerScreen spinner) throws IOException {
		final SpriteSheet sheet = new SpriteSheet();
		sheet.image = SaveStore.loadImage(filename);
		sheet.srcX = new int[defs.length];
		sheet.srcY = new int[defs.length];
		sheet.widths = new int[defs.length];
		sheet.heights = new int[defs.length];
		for (int i = 0; i < defs.length; ++i) {
			sheet.srcX[i] = defs[i][2];
			sheet.srcY[i] = defs[i][3];
			sheet.widths[i] = defs[i][0];
			sheet.heights[i] = defs[i][1];
		}
		// If a spinner is passed, it advances one bar step per loaded sheet.
		if (spinner != null) {
			spinner.update();
		}
		return sheet;
	}
}
