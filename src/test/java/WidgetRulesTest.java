import java.util.Arrays;
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The rules the drawn widgets rest on: list selection, text wrapping and scrolling, dates */
public class WidgetRulesTest {
	/**
	 * Widths in the tests below are measured with this renderer, so each layout width sits exactly
	 * at, or one pixel past, a chosen piece of text.
	 */
	private static TextRenderer font;

	@BeforeClass
	public static void start() throws Exception {
		// The canvas gives MenuItem its renderer
		TestHost.app();
		font = TextRenderer.getInstance();
	}

	/**
	 * Each row's gridMode takes disabled[i]; the tests treat a true entry as a row the selection
	 * skips.
	 */
	private static ItemList list(boolean[] disabled) {
		MenuItem[] items = new MenuItem[disabled.length];
		for (int i = 0; i < items.length; i++) {
			items[i] = new MenuItem();
			items[i].text = "Строка " + i;
			items[i].gridMode = disabled[i];
			items[i].computeHeight();
		}
		ItemList list = new ItemList();
		list.setItems(items);
		list.layout(MainCanvas.screenWidth, 200);
		return list;
	}

	@Test
	public void selectionSkipsDisabledRows() {
		ItemList list = list(new boolean[] {false, false, true, false, false});
		// Starting at row 0, next gives 1, then 3 past disabled row 2, and previous comes back to
		// 1.
		list.selectNext();
		assertEquals(1, list.getSelectedIndex());
		list.selectNext();
		assertEquals(3, list.getSelectedIndex());
		list.selectPrevious();
		assertEquals(1, list.getSelectedIndex());

		// A disabled first row sends the selection back to row 1, or clears it with selectNone
		list = list(new boolean[] {true, false, false});
		list.setSelectedIndex(1);
		list.selectPrevious();
		assertEquals(1, list.getSelectedIndex());
		list.selectNone = true;
		list.selectPrevious();
		assertEquals(-1, list.getSelectedIndex());
		// From no selection, next skips disabled row 0.
		list.selectNext();
		assertEquals(1, list.getSelectedIndex());

		// Nothing selectable: the selection stays
		list = list(new boolean[] {true, true});
		list.selectNext();
		// The list starts on row 0 even though that row is disabled, and it stays there.
		assertEquals(0, list.getSelectedIndex());

		// From no selection without selectNone, the next press picks the first selectable row
		list = list(new boolean[] {true, false, false});
		list.clearSelection();
		list.selectNext();
		assertEquals(1, list.getSelectedIndex());
	}

	@Test
	public void widgetsPaintAndAnswerWithPartsMissing() {
		// An offscreen image lets paint run without a display; these checks pass as long as
		// nothing throws.
		Graphics g = Image.createImage(MainCanvas.screenWidth, 100).getGraphics();
		// A paged list without an image has no panel to draw
		ItemList list = list(new boolean[] {false});
		list.paged = true;
		list.visible = true;
		list.setPosition(0, 50);
		list.paintSelectedItem(g);
		// The one-space caption of a list placed past the screen's width is cut to "..."
		list.paged = false;
		list.setPosition(MainCanvas.screenWidth, 50);
		list.paintSelectedItem(g);

		// A wrap-around panel with no items draws only its footer
		ItemListPanel panel = new ItemListPanel();
		panel.setWrapAround(true);
		panel.paint(g);

		// clearAtTop clears the menu's selection when moving up from the first item
		ScrollableMenu menu = new ScrollableMenu();
		menu.setItems(new String[] {"а", "б"});
		menu.layout(100, 100);
		menu.clearAtTop = true;
		menu.selectPrevious();
		assertNull(menu.getSelectedItem());
	}

	@Test
	public void panelWrapsWordsAndLineBreaks() {
		TextPanel panel = new TextPanel();
		panel.setText("слово слово слово слово слово слово");
		// Two words fit on each line, so the six words take 3 lines.
		panel.layout(font.stringWidth("слово слово"), 100);
		assertEquals(3, panel.getLineCount());

		// The \n forces a break, and the spaces around it must not add an empty line: 2 lines.
		panel.setText("слово \n слово");
		panel.layout(MainCanvas.screenWidth, 100);
		assertEquals(2, panel.getLineCount());

		// A word with no space is cut by characters; its last character must not be lost
		String word = "абвгдежзиклм";
		panel.setText(word);
		// The width is one character short of the word, so the last character goes to a second
		// line.
		panel.layout(font.stringWidth(word.substring(0, word.length() - 1)), 100);
		assertEquals(2, panel.getLineCount());
	}

	@Test
	public void panelScrollsUntilLastLineShows() {
		TextPanel panel = new TextPanel();
		panel.setText("слово слово слово слово слово слово");
		// Two of the three lines fit: 2 lines of 14 px and 2 px padding above and below
		panel.layout(font.stringWidth("слово слово"), 2 * font.getLineHeight() + 4);
		assertTrue(panel.scrollable);
		panel.scrollDown();
		assertTrue(panel.atEnd);
		// A scroll down at the end must not move further; otherwise the next scrollUp would still
		// show the last line and atEnd would stay true.
		panel.scrollDown();
		panel.scrollUp();
		assertFalse(panel.atEnd);
		// Back at the top, a single scrollDown reaches the end again.
		panel.scrollUp();
		panel.scrollDown();
		assertTrue(panel.atEnd);
	}

	@Test
	public void panelDrawsItsFooterWithoutHighlight() {
		TextPanel panel = new TextPanel();
		panel.setText("слово");
		panel.layout(MainCanvas.screenWidth, 60);
		// The same panel drawn with a footer text and with an empty one must differ
		String[] footers = {"Итог", ""};
		int[][] rgb = new int[2][MainCanvas.screenWidth * 60];
		for (int k = 0; k < 2; k++) {
			Image drawn = Image.createImage(MainCanvas.screenWidth, 60);
			panel.footerText = footers[k];
			panel.paintAll(drawn.getGraphics());
			drawn.getRGB(rgb[k], 0, MainCanvas.screenWidth, 0, 0, MainCanvas.screenWidth, 60);
		}
		// Differing pixels show that the footer text is drawn.
		assertFalse(Arrays.equals(rgb[0], rgb[1]));
	}

	@Test
	public void serverDatesAreParsed() {
		String date = "Wed Apr 10 23:02:15 GMT 2013";
		// Calendar.set leaves the milliseconds of "now" in place, so both sides are compared in
		// whole seconds.
		Calendar c = Calendar.getInstance();
		c.set(2013, Calendar.APRIL, 10, 23, 2, 15);
		assertEquals(c.getTime().getTime() / 1000, TextUtils.parseDateToMillis(date) / 1000);
		// The sort key reads as yyyyMMddHHmmss: 2013 04 10 23 02 15.
		assertEquals(20130410230215L, TextUtils.dateToSortKey(date));
		assertEquals(11, TextUtils.monthIndexZeroBased("Dec"));

		String[] parts = new String[3];
		TextUtils.splitDateParts("Fri Jan 05 08:00:00 GMT 2001", parts);
		// The day loses its leading zero ("05" gives "5"), and the month is counted from 1.
		assertArrayEquals(new String[] {"5", "1", "2001"}, parts);

		// Shifts of up to 15 minutes leave the date as it is; larger ones move it
		assertSame(date, TextUtils.addTimeToDate(date, 15 * 60 * 1000));
		String later = TextUtils.addTimeToDate(date, 3600 * 1000);
		// A one-hour shift moves the parsed time by exactly 3600 seconds.
		assertEquals(3600, (TextUtils.parseDateToMillis(later) - TextUtils.parseDateToMillis(date)) / 1000);
	}

	@Test
	public void textIsSplitIntoTwoShortLines() {
		String text = "Мы встретились вчера возле большого фонтана в парке";
		int width = 100;
		TextUtils.splitShortLines(text, width, font);
		String first = TextUtils.shortTexts[0];
		String second = TextUtils.shortTexts[1];
		assertTrue(text.startsWith(first + " "));
		assertTrue(font.stringWidth(first) < width);
		assertTrue(second.endsWith("..."));
		assertTrue(text.startsWith(first + " " + second.substring(0, second.length() - 3)));
		assertTrue(font.stringWidth(second) < width);

		TextUtils.splitShortLines("Привет", width, font);
		assertEquals("Привет", TextUtils.shortTexts[0]);
		// A short text leaves the second line as an empty string, not null.
		assertEquals("", TextUtils.shortTexts[1]);

		// The first line may be narrower than the next one
		TextUtils.wrapText("Мы встретились вчера", font.stringWidth("Мы"), 120, font);
		assertEquals("Мы", TextUtils.shortTexts[0]);
		assertEquals("встретились вчера", TextUtils.shortTexts[1]);

		// A word with no space is cut by characters, keeping its last character
		String word = "абвгдежзиклм";
		int cut = font.stringWidth(word.substring(0, word.length() - 1));
		TextUtils.wrapText(word, cut, cut, font);
		// A width one character short of the word moves only "м" to the next line.
		assertEquals(word.substring(0, word.length() - 1), TextUtils.shortTexts[0]);
		assertEquals("м", TextUtils.shortTexts[1]);
		// The same cut in splitShortLines keeps every character
		TextUtils.splitShortLines("Встретились", font.stringWidth("Встретил") + 1, font);
		assertEquals("Встретились", (TextUtils.shortTexts[0] + TextUtils.shortTexts[1]).trim());

		// wrapTwoLines keeps a last word with no space after it, a second line wider than its
		// width, and the last character of a third line that fits
		TextUtils.wrapTwoLines("Мы встретились", font.stringWidth("Мы в"), 200, font);
		assertEquals("встретились", TextUtils.wrappedLines[1]);
		TextUtils.wrapTwoLines("Мы встретились вчера", font.stringWidth("Мы в"), font.stringWidth("встр"), font);
		assertEquals("Мы", TextUtils.wrappedLines[0]);
		assertEquals("встретились", TextUtils.wrappedLines[1]);
		TextUtils.wrapTwoLines("Мы встретились вчера", font.stringWidth("Мы в"), font.stringWidth("встретились") + 1, font);
		assertEquals("вчера", TextUtils.wrappedLines[2]);
	}

	@Test
	public void rowsOfEachTypePaintTheirParts() {
		int w = MainCanvas.screenWidth;
		// A type 4 row paints, also with a value wrapped beside its arrow
		MenuItem row = new MenuItem();
		row.itemType = 4;
		row.width = w;
		row.text = "Строка";
		row.wrapEnabled = true;
		row.setValue("слово слово слово слово слово слово слово слово слово слово");
		row.paint(Image.createImage(w, 100).getGraphics(), 0);

		// The tail of a type 14 title follows the centred title (the left third looks as without it);
		// the second label of a type 16 row goes below the first (the first line looks as without it)
		int[][] px = new int[4][];
		int lineHeight = 0;
		for (int i = 0; i < 4; i++) {
			row = new MenuItem();
			row.itemType = i < 2 ? 14 : 16;
			row.width = w;
			row.text = i < 2 ? "Имя" : null;
			row.tailText = i == 1 ? "ещё" : null;
			row.items[0] = i < 2 ? null : "Имя";
			row.items[1] = i == 3 ? "Значение" : null;
			Image image = Image.createImage(w, 60);
			row.paint(image.getGraphics(), 0);
			if (i == 2)
				lineHeight = row.height;
			// Title rows compare the left third over all 60 px; label rows compare the full width
			// over one line.
			int pw = i < 2 ? w / 3 : w, ph = i < 2 ? 60 : lineHeight;
			px[i] = new int[pw * ph];
			image.getRGB(px[i], 0, pw, 0, 0, pw, ph);
		}
		assertArrayEquals(px[0], px[1]);
		assertArrayEquals(px[2], px[3]);
	}
}
