import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.*;

/** BitmapFont's character-to-table mapping, for its three fonts and their generated tables. */
public class BitmapFontTest {
	private static final String[] NAMES = {"/Arial_11", "/Arial_12", "/Arial_12_bold"};
	private static final byte[][][] WIDTHS = {
		{ByteLookupTables.arial11Widths0, ByteLookupTables.arial11Widths1,
			ByteLookupTables.arial11Widths2, ByteLookupTables.arial11Widths3,
			ByteLookupTables.arial11Widths4},
		{ByteLookupTables.arial12Widths0, ByteLookupTables.arial12Widths1,
			ByteLookupTables.arial12Widths2, ByteLookupTables.arial12Widths3,
			ByteLookupTables.arial12Widths4},
		{ByteLookupTables.arial12BoldWidths0, ByteLookupTables.arial12BoldWidths1,
			ByteLookupTables.arial12BoldWidths2, ByteLookupTables.arial12BoldWidths3,
			ByteLookupTables.arial12BoldWidths4}};
	private static final byte[][][][] STROKES = {
		{PointTables.arial11Strokes0, PointTables.arial11Strokes1, PointTables.arial11Strokes2,
			PointTables.arial11Strokes3, PointTables.arial11Strokes4},
		{OutlinePointTables.arial12Strokes0, OutlinePointTables.arial12Strokes1,
			OutlinePointTables.arial12Strokes2, OutlinePointTables.arial12Strokes3,
			OutlinePointTables.arial12Strokes4},
		{ByteLookupTables.arial12BoldStrokes0, ByteLookupTables.arial12BoldStrokes1,
			ByteLookupTables.arial12BoldStrokes2, GlyphPathData.arial12BoldStrokes3,
			GlyphPathData.arial12BoldStrokes4}};

	// Latin, punctuation, space, ©, @, Cyrillic around Ё/ё, and № (drawn as '-'), with their row
	// and index in the tables
	private static final String CHARS = "Az0? \u00A9@\u0415\u0401\u0416\u042F\u0435\u0451\u0436\u044F\u2116";
	/**
	 * ROW and COL give, for each position in CHARS, the table row and slot; both must stay as long
	 * as CHARS.
	 */
	private static final int[] ROW = {1, 2, 0, 0, 0, 0, 0, 3, 3, 3, 3, 4, 4, 4, 4, 0};
	private static final int[] COL = {0, 25, 15, 30, 31, 33, 34, 5, 6, 7, 32, 5, 6, 7, 32, 12};

	@Test
	public void widthsComeFromEachCharactersTableSlot() {
		for (int f = 0; f < NAMES.length; f++) {
			BitmapFont font = BitmapFont.getFont(NAMES[f], 0, 0);
			int sum = 0;
			for (int i = 0; i < CHARS.length(); i++) {
				char[] c = {CHARS.charAt(i)};
				// Expected widths come from the font's own table slot, so the test follows
				// whatever the generated tables hold.
				int expected = WIDTHS[f][ROW[i]][COL[i]];
				assertEquals(NAMES[f] + " '" + c[0] + "'", expected, font.stringWidth(c, 0, 1));
				sum += expected;
			}
			char[] all = CHARS.toCharArray();
			// The whole string must measure exactly the sum of its single-character widths, so no
			// spacing is added between characters.
			assertEquals(NAMES[f], sum, font.stringWidth(all, 0, all.length));
		}
	}

	@Test
	public void drawStringPaintsEachCharactersStrokesAtItsAdvance() throws Exception {
		TestHost.app();
		for (int f = 0; f < NAMES.length; f++) {
			BitmapFont font = BitmapFont.getFont(NAMES[f], 0, 0);
			Image drawn = Image.createImage(200, 20);
			font.drawString(drawn.getGraphics(), CHARS.toCharArray(), 0, CHARS.length(), 2, 2,
					Graphics.TOP | Graphics.LEFT);
			Image expected = Image.createImage(200, 20);
			Graphics g = expected.getGraphics();
			g.setColor(font.color);
			// The pen starts at the drawString x of 2 and moves right by each character's table
			// width after its strokes.
			for (int i = 0, x = 2; i < CHARS.length(); x += WIDTHS[f][ROW[i]][COL[i]], i++) {
				byte[] s = STROKES[f][ROW[i]][COL[i]];
				for (int k = 0; k < s.length; k += 4) {
					// Each stroke takes four bytes, two endpoints offset from the character's
					// origin at (x, 2); a table length not divisible by four would overrun.
					g.drawLine(x + s[k], 2 + s[k + 1], x + s[k + 2], 2 + s[k + 3]);
				}
			}
			int[] a = new int[200 * 20], b = new int[200 * 20];
			drawn.getRGB(a, 0, 200, 0, 0, 200, 20);
			expected.getRGB(b, 0, 200, 0, 0, 200, 20);
			// Pixel-for-pixel match: any shifted, missing or extra stroke fails.
			assertArrayEquals(NAMES[f], b, a);
		}
	}

	@Test
	public void getFontDrawsInTheColorItIsGiven() throws Exception {
		TestHost.app();
		// The last argument is the drawing colour; the tests above pass 0.
		BitmapFont font = BitmapFont.getFont("/Arial_12", 0, 0xFFFFFF);
		Image drawn = Image.createImage(20, 20);
		Graphics g = drawn.getGraphics();
		g.setColor(0);
		// A black background means any white pixel can only come from the glyph.
		g.fillRect(0, 0, 20, 20);
		font.drawString(g, "A".toCharArray(), 0, 1, 2, 2, Graphics.TOP | Graphics.LEFT);
		int[] rgb = new int[20 * 20];
		drawn.getRGB(rgb, 0, 20, 0, 0, 20, 20);
		int white = 0;
		for (int i = 0; i < rgb.length; i++) {
			if ((rgb[i] & 0xFFFFFF) == 0xFFFFFF) {
				white++;
			}
		}
		assertTrue(white > 0);
	}
}
