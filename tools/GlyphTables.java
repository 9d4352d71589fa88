/*
 * Generator of BitmapFont's glyph tables (ByteLookupTables, PointTables, OutlinePointTables,
 * GlyphPathData in src/main/java) from Liberation Sans (Debian fonts-liberation,
 * metric-compatible with Arial), rendered 1-bit with Java AWT. Plain Java SE, run from the
 * project root: java tools/GlyphTables.java
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class GlyphTables {
	static final String FONT_DIR = "/usr/share/fonts/truetype/liberation/";
	static final String OUT_DIR = "src/main/java/";
	// BitmapFont's name, font file, pixel size, BitmapFont's line height
	static final Object[][] FONTS = {
		{"/Arial_11", "LiberationSans-Regular.ttf", 11, 12},
		{"/Arial_12", "LiberationSans-Regular.ttf", 12, 14},
		{"/Arial_12_bold", "LiberationSans-Bold.ttf", 12, 14}};

	/** BitmapFont's five rows, in its column order (stringWidth, drawChar); 0 = unused slot. */
	static String[] rows() {
		StringBuilder basic = new StringBuilder();
		for (char c = '!'; c <= '?'; c++) basic.append(c);       // 0..30
		basic.append(" \0\u00A9@");                               // 31 space, 32 unused, 33 ©, 34 @
		StringBuilder upper = new StringBuilder(), lower = new StringBuilder();
		for (char c = 'A'; c <= 'Z'; c++) upper.append(c);
		for (char c = 'a'; c <= 'z'; c++) lower.append(c);
		StringBuilder ruUpper = new StringBuilder(), ruLower = new StringBuilder();
		for (char c = '\u0410'; c <= '\u042F'; c++) ruUpper.append(c);
		for (char c = '\u0430'; c <= '\u044F'; c++) ruLower.append(c);
		ruUpper.insert(6, '\u0401');                              // Ё at 6
		ruLower.insert(6, '\u0451');                              // ё at 6
		return new String[] {basic.toString(), upper.toString(), lower.toString(),
				ruUpper.toString(), ruLower.toString()};
	}

	static String[] rows = rows();
	static byte[][][] widths = new byte[3][5][];
	static byte[][][][] strokes = new byte[3][5][][];

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		for (int f = 0; f < 3; f++) render(f);
		write("ByteLookupTables", new String[] {"arial11Widths0", "arial11Widths1",
				"arial11Widths2", "arial11Widths3", "arial11Widths4", "arial12Widths0", "arial12Widths1",
				"arial12Widths2", "arial12Widths3", "arial12Widths4", "arial12BoldWidths0",
				"arial12BoldWidths1", "arial12BoldWidths2", "arial12BoldWidths3", "arial12BoldWidths4",
				"arial12BoldStrokes0", "arial12BoldStrokes1", "arial12BoldStrokes2"},
				new int[] {0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2},
				new int[] {0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 0, 1, 2}, 15);
		write("PointTables", new String[] {"arial11Strokes0", "arial11Strokes1", "arial11Strokes2",
				"arial11Strokes3", "arial11Strokes4"}, new int[] {0, 0, 0, 0, 0},
				new int[] {0, 1, 2, 3, 4}, 0);
		write("OutlinePointTables", new String[] {"arial12Strokes0", "arial12Strokes1",
				"arial12Strokes2", "arial12Strokes3", "arial12Strokes4"}, new int[] {1, 1, 1, 1, 1},
				new int[] {0, 1, 2, 3, 4}, 0);
		write("GlyphPathData", new String[] {"arial12BoldStrokes3", "arial12BoldStrokes4"},
				new int[] {2, 2}, new int[] {3, 4}, 0);
	}

	/** Widths from the hinted advances; strokes as one x1,y,x2,y segment per run of set pixels. */
	static void render(int f) throws Exception {
		int size = (Integer) FONTS[f][2], height = (Integer) FONTS[f][3];
		Font font = Font.createFont(Font.TRUETYPE_FONT, new File(FONT_DIR + FONTS[f][1]))
				.deriveFont((float) size);
		int box = 4 * size, x0 = size, base = 2 * size;
		BufferedImage img = new BufferedImage(box, box, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
		g.setFont(font);
		FontMetrics fm = g.getFontMetrics();
		boolean[][][][] bits = new boolean[5][][][];
		int bottom = 0;
		for (int r = 0; r < 5; r++) {
			widths[f][r] = new byte[rows[r].length()];
			bits[r] = new boolean[rows[r].length()][][];
			for (int i = 0; i < rows[r].length(); i++) {
				char c = rows[r].charAt(i);
				if (c == 0) continue;
				widths[f][r][i] = (byte) fm.charWidth(c);
				g.setColor(Color.BLACK);
				g.fillRect(0, 0, box, box);
				g.setColor(Color.WHITE);
				g.drawString(String.valueOf(c), x0, base);
				bits[r][i] = new boolean[box][box];
				for (int y = 0; y < box; y++) {
					for (int x = 0; x < box; x++) {
						if ((img.getRGB(x, y) & 0xFFFFFF) != 0) {
							bits[r][i][y][x] = true;
							bottom = Math.max(bottom, y);
						}
					}
				}
			}
		}
		// Row 0 is the top of the font's ascent, as for a TOP anchor; marks that rise higher (Й at
		// these sizes) get negative y offsets and are listed below.
		int top = base - fm.getAscent();
		if (bottom - top >= height) throw new IllegalStateException(FONTS[f][0] + " overflows its line");
		String above = "";
		for (int r = 0; r < 5; r++) {
			strokes[f][r] = new byte[rows[r].length()][];
			for (int i = 0; i < rows[r].length(); i++) {
				java.io.ByteArrayOutputStream seg = new java.io.ByteArrayOutputStream();
				for (int y = 0; bits[r][i] != null && y < box; y++) {
					for (int x = 0; x < box; x++) {
						if (!bits[r][i][y][x]) continue;
						int x2 = x;
						while (x2 + 1 < box && bits[r][i][y][x2 + 1]) x2++;
						seg.write(x - x0); seg.write(y - top); seg.write(x2 - x0); seg.write(y - top);
						x = x2;
					}
				}
				strokes[f][r][i] = seg.toByteArray();
				if (seg.size() > 0 && strokes[f][r][i][1] < 0) above += rows[r].charAt(i);
			}
		}
		System.out.println(FONTS[f][0] + ": " + FONTS[f][1] + " " + size + " px, line height "
				+ height + ", baseline at row " + (base - top) + ", last row " + (bottom - top)
				+ ", above row 0: " + above);
	}

	/** Writes one class; fields before firstStroke are width rows, the rest stroke rows. */
	static void write(String cls, String[] names, int[] font, int[] row, int firstStroke) throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append("/*\n * Glyph tables of BitmapFont. Generated by tools/GlyphTables.java from Liberation Sans\n")
				.append(" * (fonts-liberation), rendered 1-bit; do not edit, run the generator again.\n")
				.append(" * Widths are advances in pixels; strokes are x1, y1, x2, y2 offsets from the TOP|LEFT\n")
				.append(" * point of the glyph, drawn with drawLine. Rows: 0 = '!'..'?', space, (unused), ©, @;\n")
				.append(" * 1 = A..Z; 2 = a..z; 3 = А..Е, Ё, Ж..Я; 4 = а..е, ё, ж..я.\n */\n")
				.append("public final class ").append(cls).append(" {\n");
		for (int n = 0; n < names.length; n++) {
			String what = FONTS[font[n]][0] + " (" + FONTS[font[n]][1] + ", " + FONTS[font[n]][2]
					+ " px), row " + row[n];
			sb.append("\n\t// ").append(what).append('\n');
			if (n < firstStroke) {
				sb.append("\tpublic static byte[] ").append(names[n]).append(" = {")
						.append(list(widths[font[n]][row[n]])).append("};\n");
				continue;
			}
			sb.append("\tpublic static byte[][] ").append(names[n]).append(" = {\n");
			byte[][] glyphs = strokes[font[n]][row[n]];
			for (int i = 0; i < glyphs.length; i++) {
				char c = rows[row[n]].charAt(i);
				sb.append("\t\t{").append(list(glyphs[i])).append("},\t// ")
						.append(c == 0 ? "unused" : c == ' ' ? "space" : String.valueOf(c)).append('\n');
			}
			sb.append("\t};\n");
		}
		sb.append("}\n");
		Files.write(Paths.get(OUT_DIR + cls + ".java"), sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	static String list(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) sb.append(i == 0 ? "" : ",").append(b[i]);
		return sb.toString();
	}
}
