import javax.microedition.lcdui.Graphics;

/**
 * Drawing routines the widgets share: gradient and rounded boxes, buttons, outlines and the
 * corners of avatars. Fills leave the Graphics colour at the last colour drawn.
 */
public final class ShapeDraw {
	
	/** Colour i of n+1 steps from c1 to c2 */
	private static int mix(int c1, int c2, int i, int n) {
		// A single-row fill passes n = 0 and gets c1.
		if (n <= 0) {
			return c1;
		}
		// Each channel moves linearly and truncates; from 0x000000 to 0x0000ff, step 1 of 2 gives
		// blue 127. The top byte is dropped.
		int r = ((c1 >> 16) & 0xff) + (((c2 >> 16) & 0xff) - ((c1 >> 16) & 0xff)) * i / n;
		int g = ((c1 >> 8) & 0xff) + (((c2 >> 8) & 0xff) - ((c1 >> 8) & 0xff)) * i / n;
		int b = (c1 & 0xff) + ((c2 & 0xff) - (c1 & 0xff)) * i / n;
		return (r << 16) | (g << 8) | b;
	}
	
	/**
	 * Fills w x h line by line from c1 at the top to c2 at the bottom. The top rows are cut by
	 * radius - row pixels on the left and/or right side, the bottom rows too when bottom is set.
	 */
	private static void fillRows(Graphics g, int c1, int c2, int x, int y, int w, int h, int radius, boolean left, boolean right, boolean bottom) {
		for (int i = 0; i < h; i++) {
			int cut = 0;
			if (i < radius) {
				cut = radius - i;
			} else if (bottom && i >= h - radius) {
				// Mirrors the top cut; with radius 1 and h 10, rows 0 and 9 both lose 1 px on each
				// cut side.
				cut = radius - (h - 1 - i);
			}
			g.setColor(mix(c1, c2, i, h - 1));
			g.drawLine(x + (left ? cut : 0), y + i, x + w - 1 - (right ? cut : 0), y + i);
		}
	}
	
	/** Gradient box, top to bottom; flat when c1 == c2 */
	public static void fillGradient(Graphics g, int c1, int c2, int x, int y, int w, int h) {
		fillGradient(g, c1, c2, x, y, w, h, 0);
	}
	
	/** Gradient box; mode 0 runs from top to bottom, the one direction used */
	public static void fillGradient(Graphics g, int c1, int c2, int x, int y, int w, int h, int mode) {
		fillRows(g, c1, c2, x, y, w, h, 0, false, false, false);
	}
	
	/** Gradient box with its four corner pixels left out */
	public static void fillRounded(Graphics g, int c1, int c2, int x, int y, int w, int h) {
		fillRows(g, c1, c2, x, y, w, h, 1, true, true, true);
	}
	
	/**
	 * Gradient button. Shape 0 rounds all corners by one pixel; 1 and 2 are the right and left
	 * softkeys, which round only the upper inner corner, by three pixels.
	 */
	public static void drawButton(Graphics g, int c1, int c2, int x, int y, int w, int h, int mode, int shape) {
		// Shape 1 cuts only the left end of the top rows, shape 2 only the right; neither rounds
		// the bottom.
		if (shape == 1) {
			fillRows(g, c1, c2, x, y, w, h, 3, true, false, false);
		} else if (shape == 2) {
			fillRows(g, c1, c2, x, y, w, h, 3, false, true, false);
		} else {
			fillRows(g, c1, c2, x, y, w, h, 1, true, true, true);
		}
	}
	
	/** One-pixel outline of the box in the current colour */
	public static void drawOutline(Graphics g, int x, int y, int w, int h) {
		// drawRect spans one pixel more than its size, so w - 1 gives exactly w pixels.
		g.drawRect(x, y, w - 1, h - 1);
	}
	
	/** One-pixel outline of the box without its corner pixels, in the current colour */
	public static void drawRoundedOutline(Graphics g, int x, int y, int w, int h) {
		// Each edge stops 1 px short of the corners, the same pixels fillRounded leaves out.
		g.drawLine(x + 1, y, x + w - 2, y);
		g.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1);
		g.drawLine(x, y + 1, x, y + h - 2);
		g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2);
	}
	
	/** Outline of a button drawn by drawButton with shape 0 */
	public static void drawButtonBorder(Graphics g, int color, int x, int y, int w, int h) {
		g.setColor(color);
		drawRoundedOutline(g, x, y, w, h);
	}
	
	/** One-pixel frame in the given colour over the edge of an image */
	public static void drawFrame(Graphics g, int color, int x, int y, int w, int h) {
		g.setColor(color);
		g.drawRect(x, y, w - 1, h - 1);
	}
	
	/**
	 * Rounds the corners of an image just drawn at x, y by painting them in the colour around it:
	 * one pixel per corner, or three when big is set.
	 */
	public static void drawImageFrame(Graphics g, int color, int x, int y, int w, int h, boolean big) {
		int radius = big ? 2 : 1;
		g.setColor(color);
		// Radius 2 paints 2 px on row 0 and 1 px on row 1 of each corner, three in all.
		for (int i = 0; i < radius; i++) {
			int len = radius - i - 1;
			g.drawLine(x, y + i, x + len, y + i);
			g.drawLine(x + w - 1 - len, y + i, x + w - 1, y + i);
			g.drawLine(x, y + h - 1 - i, x + len, y + h - 1 - i);
			g.drawLine(x + w - 1 - len, y + h - 1 - i, x + w - 1, y + h - 1 - i);
		}
	}
	
	/** Draws s at top left, cut to maxWidth with "..." added when ellipsis is set */
	public static void drawClippedText(TextRenderer r, Graphics g, String s, int x, int y, int maxWidth, boolean ellipsis) {
		if (ellipsis) {
			s = TextUtils.ellipsizeStart(s, maxWidth, r);
		}
		r.drawString(g, s, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
