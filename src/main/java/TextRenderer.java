import javax.microedition.lcdui.Graphics;

/**
 * Text drawer the widgets share: draws Strings in one colour with one of the three bitmap
 * fonts, picked by size (0 medium, 8 small) and style (0 plain, 1 bold).
 * There is no small bold font, so size 8 always draws Arial_11.
 */
public final class TextRenderer {
	/** The instance shared by the widgets */
	private static TextRenderer instance = null;
	/** The three fonts, built once */
	private static BitmapFont smallFont = null;
	private static BitmapFont plainFont = null;
	private static BitmapFont boldFont = null;
	
	/** 0 - plain, 1 - bold */
	public int style = 0;
	/** 0 - medium, 8 - small */
	private int size = 0;
	private int color = 0x000000;
	
	private TextRenderer() {
		// The fonts are static and are loaded on the first constructor call only. Every renderer,
		// whether shared or from create(), draws with the same three font objects.
		if (plainFont == null) {
			smallFont = BitmapFont.getFont("/Arial_11", 0, 0);
			plainFont = BitmapFont.getFont("/Arial_12", 0, 0);
			boldFont = BitmapFont.getFont("/Arial_12_bold", 0, 0);
		}
	}
	
	/** The shared renderer */
	public static TextRenderer getInstance() {
		if (instance == null) {
			instance = new TextRenderer();
		}
		return instance;
	}
	
	/** A renderer of its own, for a widget that keeps its own colour and style */
	public static TextRenderer create() {
		return new TextRenderer();
	}
	
	/**
	 * Size 8 is checked first, so style is ignored for small text. Any size other than 8 uses the
	 * 12-point fonts.
	 */
	private BitmapFont face() {
		if (size == 8) {
			return smallFont;
		}
		if (style == 1) {
			return boldFont;
		}
		return plainFont;
	}
	
	public int getLineHeight() {
		return face().height;
	}
	
	public int stringWidth(String s) {
		return face().stringWidth(s.toCharArray(), 0, s.length());
	}
	
	public void drawString(Graphics g, String s, int x, int y, int anchor) {
		// The colour lives on the shared font object, so it is set again before every draw.
		BitmapFont f = face();
		f.color = color;
		f.drawString(g, s.toCharArray(), 0, s.length(), x, y, anchor);
	}
	
	public void setColor(int c) {
		color = c;
	}
	
	public int getColor() {
		return color;
	}
	
	public void setFont(int fontSize) {
		size = fontSize;
	}
	
	public int getFont() {
		return size;
	}
}
