/**
 * Text colours the widgets share (0xRRGGBB)
 */
public final class Colors {
	/** Text on light rows and panels */
	public static int text = 0x000000;
	/** Text on the green selection and on dark green panels */
	public static int selectedText = 0xffffff;
	/** Accent text: titles of unselected rows, rows with an arrow */
	public static int highlight = 0x286b43;
	/** Sub-text that is not accented */
	public static int alternate = 0x5e5e5e;
	/** Bold caption of an unselected row */
	public static int caption = 0x286b43;
	/** Bold label of a read-only list, on its dark green panel */
	public static int readOnlyText = 0xfdfaa5;
	/** User status: "1", "0", and unknown */
	public static int colorYes = 0x339900;
	public static int colorNo = 0xc52020;
	/**
	 * Same grey as alternate, so an unknown status looks like ordinary sub-text.
	 */
	public static int colorUnknown = 0x5e5e5e;
}
