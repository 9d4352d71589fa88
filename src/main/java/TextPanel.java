/*
 * Lays out and paints a block of text inside a rectangle. layout wraps the stored text into the
 * lines array, sizes and positions the panel, and works out how many rows are visible and how the
 * scroll bar is scaled. The paint methods then draw background, rows, icon, footer, border and
 * label from that state. setText only stores text, so setText, setPosition and the setters that
 * change lineHeight must come before layout. drawStyledText is static, shares its segment buffers
 * across all panels, swaps smiley codes for icons and draws emphasized runs.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextPanel implements Sized {

	public int width, height;
	private int x, y;
	private int indent = 0;
	private int padding = 0;
	/**
	 * Wrapped rows to paint, including blank placeholder rows reserved for the icon; holds two
	 * single-space rows until the first layout call replaces it.
	 */
	private String[] lines = {" ", " "};
	private String text = "";
	/**
	 * lineHeight starts equal to the font's line height and is the row pitch for layout and
	 * painting; setHighlightOffset can shrink it by lineHeightOffset while fontHeight keeps the
	 * first value.
	 */
	private int fontHeight;
	private int lineHeight;
	/**
	 * Index of the first row shown; advanceScroll and retreatScroll keep it between 0 and
	 * lines.length - visibleLineCount, and setText resets it to 0.
	 */
	private int scrollOffset = 0;
	private int innerHeight;
	private int scrollBarLength;
	/**
	 * Pixels of bar track per text row, innerHeight / lines.length; multiplied by scrollOffset for
	 * the bar position and by visibleLineCount for its length.
	 */
	private float scrollRatio;
	private int visibleLineCount;
	public boolean scrollable = false;
	private int barX;
	private int barY;

	private int paintLineIndex;
	private int contentWidth;
	private TextRenderer font = null;
	/**
	 * Static, so shared by every panel: subtracted from width to get contentWidth in layout.
	 */
	public static int rightInset = 0;
	/**
	 * Scratch list that wrapText fills; layout copies it into lines and then empties it.
	 */
	private Vector lineBuffer = new Vector (30, 30);
	public boolean fitHeight = true;
	public boolean autoSize = false;
	/**
	 * With gradientFill off, gradientStart alone is the flat fill colour.
	 */
	public int gradientStart = 0;
	private int foregroundColor = 0;
	public int gradientEnd = 0xffffff;
	public boolean filled = false;

	public boolean hasIcon = false;
	public boolean imageAtIndex = false;
	public Image icon = null;
	public boolean hasScrollbar = false;
	public boolean centerVertically = false;
	/**
	 * Static horizontal shift added to x for the text of every panel.
	 */
	public static int textOffsetX = 0;
	/**
	 * Copy of text with newlines turned into spaces, drawn in single-line mode.
	 */
	private String flatText = "";
	public boolean outlined = true;
	public boolean gradientFill = true;
	public boolean showCheck = false;
	/**
	 * Static extra shift applied only to vertically centred rows.
	 */
	private static int leftPad = 0;
	private boolean fontColorSet = false;
	private int fontColor = 0;
	public int anchorY = 0;
	/**
	 * With anchorBottom set, layout places the panel so its bottom edge sits at anchorY.
	 */
	public boolean anchorBottom = false;
	public String label = "";
	private int labelColor = Colors.selectedText;
	private int labelBackground = 2978633;
	private int labelStyle = 0;
	private boolean hasSecondLabel = false;
	private String secondLabel = null;
	private int labelOffset;
	/**
	 * Height of the label band that drawLabel paints above y; the panel's own y and height do not
	 * include it.
	 */
	public int labelHeight;
	public boolean hasFooter = false;
	private static int pendingY = -1;
	private boolean scrollAnimate = true;
	private boolean fitWidth = false;
	/**
	 * Static width that fitWidth narrows the panel to when every row fits in it.
	 */
	private static int maxWidth = 5;
	/**
	 * While false, the next paint of the first row stores the focus point and sets this back to
	 * true.
	 */
	public boolean measured = true;
	/**
	 * Counts from the end of the wrapped text: the icon rows go before the last insertIndex rows.
	 */
	public int insertIndex = -1;
	/**
	 * Extra space above the first row; layout sets it to 5 for bottom-anchored panels.
	 */
	private int topGap = 0;
	public boolean trimLines = false;
	/**
	 * Row index from which the hanging-indent width and left shift apply.
	 */
	private int hangingStartLine = 1;
	public boolean hasSeparator = false;
	public int indentOffset = 0;
	public boolean firstLineIndent = false;
	private boolean hangingIndent = false;
	private boolean singleLineMode = false;
	private boolean twoColumn = false;
	public boolean multiline = false;
	/** Flags MenuItem copies from its own row; the panel is drawn the same either way */
	public boolean truncated, animating, disabled, bordered, selectable, underlined, singleLine, autoHeight;
	public int borderColor = 13092548;
	public boolean borderless = false;
	public boolean customBackground = false;
	public int highlightColor = 0xffffff;
	public boolean useHighlight = false;
	public boolean alignLeft = false;
	public boolean selected = false;
	public boolean highlightText = false;
	public boolean centered = false;
	public boolean centeredAlt = false;
	public static int lineHeightOffset = -2;
	/**
	 * -1 means no limit beyond visibleLineCount.
	 */
	public int maxVisible = -1;
	public String footerText = null;
	public boolean centerText = false;
	private int imageStart = 0;
	private static int focusX;
	private static int focusY;
	public boolean highlightFlag = false;
	/**
	 * Static buffers for drawStyledText: the smiley code index and text position of up to 40
	 * matches from the latest call, so each call overwrites the previous one's data.
	 */
	private static int[] segmentIndex = new int[40];
	private static int[] segmentPos = new int[40];
	private static int segmentCount = 0;
	public boolean atEnd = false;
	public int borderColorDark = 13816272;
	public int separatorColor = 3642461;
	/**
	 * Cursor for nextToken over tokenSource: tokenPos is where the next token starts, tokenNext
	 * the space found after it, or -2 once the text is used up.
	 */
	private int tokenPos = 0;
	private int tokenNext = 0;
	private int tokenLen = 0;
	private int tokenLast = 0;
	private String tokenSource = "";

	/**
	 * Static, so it changes the offset for the centred rows of every panel.
	 */
	public static final void setLeftPad(int padding) {
		leftPad = padding;
	}

	/**
	 * Defaults are plain style, Colors.text, a 4 px indent and 2 px padding; padding is the space
	 * above the first row and below the last.
	 */
	public TextPanel() {
		font  = TextRenderer.create();
		font.style = 0;
		font.setColor(Colors.text);
		lineHeight = fontHeight = font.getLineHeight();
		scrollOffset = 0;
		indent = 4;
		padding = 2;
	}

	/**
	 * The colour is applied to the renderer on each drawLines call and is not put back afterwards.
	 */
	public final void setFontColor(int fontColor) {
		fontColorSet = true;
		this.fontColor = fontColor;
	}

	/**
	 * Uses the font's own line height rather than lineHeight, so setHighlightOffset does not
	 * change the result.
	 */
	public final int getContentHeight() {
		return lines.length * font.getLineHeight();
	}

	/**
	 * Does not rewrap; lines keep the old text until layout runs again.
	 */
	public final void setText(String text) {
		this.text = text;
		flatText = text.replace('\n', ' ');
		scrollOffset = 0;
	}

	/**
	 * Fills a band from y - labelHeight down to y + padding across the full width and draws the
	 * label at x 23, not relative to x. With a second label, the first is bold and the second sits
	 * labelOffset further right. Font style, font colour and graphics colour are put back so later
	 * drawing is unaffected.
	 */
	public final void drawLabel(Graphics g) {
		int prevColor = g.getColor();
		int prevFontColor = font.getColor();
		int prevFontStyle = font.style;
		g.setColor(labelBackground);
		g.fillRect(x, y - labelHeight, width, labelHeight + padding);
		if (hasSecondLabel) {
			font.style = 1;
			font.setColor(Colors.selectedText);
			font.drawString(g, label, 23, y - labelHeight, Graphics.TOP | Graphics.LEFT);
			font.style = 0;
			font.setColor(Colors.selectedText);
			font.drawString(g, secondLabel, 23 + labelOffset, y - labelHeight, Graphics.TOP | Graphics.LEFT);
		} else {
			font.style = labelStyle;
			font.setColor(labelColor);
			font.drawString(g, label, 23, y - labelHeight, Graphics.TOP | Graphics.LEFT);
		}
		font.style = prevFontStyle;
		font.setColor(prevFontColor);
		g.setColor(prevColor);
	}

	/**
	 * No row of the panel can be selected, so the Sized index is always -1.
	 */
	@Override
	public final int getSelectedIndex() {
		return -1;
	}

	/**
	 * Clears scrollAnimate whatever the argument, so layout no longer moves a short autoSize panel
	 * down by a third of the spare height.
	 */
	public final void stopScrollAnimation(boolean stop) {
		scrollAnimate = false;
	}

	public static final void setMaxWidth(int width) {
		maxWidth = width;
	}

	/**
	 * Makes the next paint record the focus point again.
	 */
	public final void invalidateMeasure() {
		measured = false;
	}

	/**
	 * Rewraps the text for the new width, inserts icon rows, then chooses height and position and
	 * derives the scroll values. It may move x (fitWidth) and y (autoSize, anchorBottom), so a
	 * later setPosition would undo those moves.
	 */
	@Override
	public final void layout(int newWidth, int newHeight) {
		width = newWidth;
		pendingY = -1;
		contentWidth = width - rightInset;
		// First-line indent: row 0 is narrower by indentOffset and later rows use the full content
		// width.
		if (firstLineIndent) {
			int firstWidth = contentWidth - indentOffset;
			lineBuffer.removeAllElements();
			wrapText(text, firstWidth, contentWidth, font, 1);
		} else if (hangingIndent) {
			int firstWidth = contentWidth;
			int wrapWidth = firstWidth + indentOffset;
			lineBuffer.removeAllElements();
			wrapText(text, firstWidth, wrapWidth, font, hangingStartLine);
		} else {
			lineBuffer.removeAllElements();
			wrapText(text, contentWidth, contentWidth, font, 0);
		}
		if (hasIcon) {
			// Reserves (icon height + 20) / lineHeight blank rows, plus one if that still falls
			// short of the icon itself: a 40 px icon with 14 px rows gives 60 / 14 = 4 rows, and 4
			// * 14 = 56 already covers 40.
			int lineCount = (icon.getHeight() + 20) / lineHeight;
			if (lineCount * lineHeight < icon.getHeight()) {
				lineCount++;
			}
			lines = new String[lineBuffer.size() + lineCount];
			if (imageAtIndex) {
				int bufSize = lineBuffer.size();
				// insertIndex counts from the end: with 5 wrapped rows and insertIndex 2,
				// imageStart is 3, so rows 0 to 2 come first, then the blank icon rows, then
				// wrapped rows 3 and 4.
				if (insertIndex >= 0 && insertIndex <= bufSize) {
					imageStart = bufSize - insertIndex;
					for (int i = 0; i < imageStart; i++) {
						lines[i] = (String)lineBuffer.elementAt(i);
					}
					int end = imageStart + lineCount;
					for (int i = imageStart; i < end; i++) {
						lines[i] = " ";
					}
					for (int i = imageStart + lineCount; i < lines.length; i++) {
						lines[i] = (String)lineBuffer.elementAt(i - lineCount);
					}
				} else {
					// Index out of range: the icon rows go just before the last wrapped row, which
					// is copied into the final slot.
					int insertAt = bufSize - 1;
					imageStart = insertAt;
					for (int i = 0; i < insertAt; i++) {
						lines[i] = (String)lineBuffer.elementAt(i);
					}
					int imgEnd = lines.length - 1;
					for (int i = insertAt; i < imgEnd; i++) {
						lines[i] = " ";
					}
					lines[imgEnd] = (String)lineBuffer.lastElement();
				}
			} else {
				// Icon at the top: the first lineCount rows are blank and the text follows.
				for (int i = 0; i < lines.length; i++) {
					if (i < lineCount) {
						lines[i] = " ";
					} else {
						lines[i] = (String)lineBuffer.elementAt(i - lineCount);
					}
				}
			}
		} else {
			lines = new String[lineBuffer.size()];
			for (int i = 0; i < lines.length; i++) {
				lines[i] = (String)lineBuffer.elementAt(i);
			}
		}
		// Newlines left in a row are turned into spaces; linesFit drops to 0 as soon as one row is
		// wider than maxWidth.
		int linesFit = 1;
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].indexOf('\n') != -1) {
				lines[i] = lines[i].replace('\n', ' ');
			}
			if (trimLines) {
				lines[i] = lines[i].trim();
			}
			if (fitWidth && font.stringWidth(lines[i]) > maxWidth) {
				linesFit = 0;
			}
		}
		// Every row fits, so the panel shrinks to maxWidth and x moves right by half the freed
		// width to stay centred; contentWidth keeps its earlier value.
		if (fitWidth && linesFit != 0) {
			x += (width - maxWidth) / 2;
			width = maxWidth;
		}
		int footerExtra = 0;
		if (footerText != null) {
			footerExtra = 1;
		}
		// Auto size adds three quarters of a row to the rows: 4 rows of 16 px and no footer give
		// 12 + 64 = 76.
		if (autoSize) {
			height = lineHeight * 3 / 4 + lineHeight * (lines.length + footerExtra);
			// Too tall: with a separator, a panel whose bottom would pass 17 px above the screen
			// bottom moves to y = 17 and gets at most screenHeight2 - 34; without one it is
			// clamped to newHeight.
			if (height >= newHeight) {
				int fullHeight = height;
				if (hasSeparator) {
					if (y + height > MainCanvas.screenHeight2 - 17) {
						y = 17;
						height = MainCanvas.screenHeight2 - 34;
						if (fullHeight < height) {
							height = fullHeight;
						}
					}
				} else {
					height = newHeight;
				}
			} else if (scrollAnimate) {
				y += (newHeight - height) / 3;
			}
			pendingY = y;
		} else if (fitHeight) {
			height = newHeight;
		} else {
			height = lineHeight * (lines.length + footerExtra) + padding * 2;
		}
		// Grows upward from anchorY; the 12 px added for a scroll bar is counted before y is
		// derived.
		if (anchorBottom) {
			topGap = 5;
			if (hasScrollbar) {
				height += 12;
			}
			y = anchorY - height;
		}
		// Rows that fit inside the padding; the panel scrolls only when that is fewer than the
		// rows. Once set here, hasScrollbar is not cleared by layout, and drawLines then centres
		// each row in contentWidth.
		visibleLineCount = (height - 2 * padding) / lineHeight;
		if (visibleLineCount >= lines.length) {
			scrollable = false;
		} else {
			scrollable = true;
			hasScrollbar = true;
		}
		// Example: height 100, 20 rows of 16 px and padding 2 give 96 / 16 = 6 visible rows, ratio
		// 96 / 20 = 4.8 and a bar of 28 px; the bar never gets shorter than 5 px.
		innerHeight = height - 4;
		scrollRatio = (float)innerHeight / lines.length;
		scrollBarLength = (int)(scrollRatio * visibleLineCount);
		if (scrollBarLength < 5) {
			scrollBarLength = 5;
		}
		lineBuffer.removeAllElements();
	}

	public final int getLineCount() {
		// Returns 0 when lines is null.
		if (lines == null) {
			return 0;
		}
		return lines.length;
	}

	/**
	 * Sets height from the current rows, so it belongs after layout: one row plus padding, or
	 * every row. In this mode drawLines draws the whole text on one row, ellipsized when too wide.
	 */
	public final void setSingleLine(boolean singleLine) {
		singleLineMode = singleLine;
		if (singleLineMode) {
			height = lineHeight + padding * 2;
		} else {
			height = lineHeight * lines.length + padding * 2;
		}
	}

	/**
	 * Two-column mode shows at most two rows of height, fewer only when multiline and the text has
	 * fewer rows; otherwise multiline uses every row and the rest at least two, so a one-row text
	 * that is not multiline still gets two rows of height.
	 */
	public final void setTwoColumn(boolean twoColumn) {
		int lineCount = 2;
		int lineCap = 2;
		if (multiline) {
			lineCap = lineCount = lines.length;
			if (lineCap > 2) {
				lineCap = 2;
			}
		} else if (lines.length > 2) {
			lineCount = lines.length;
		}
		this.twoColumn = twoColumn;
		if (this.twoColumn) {
			height = lineHeight * lineCap + padding * 2;
		} else {
			height = lineHeight * lineCount + padding * 2;
		}
	}

	/**
	 * layout may still shift these for fitWidth, autoSize and anchorBottom.
	 */
	@Override
	public final void setPosition(int newX, int newY) {
		x = newX;
		y = newY;
	}

	/**
	 * Only loads the image; layout reserves rows for it only when hasIcon is also set.
	 */
	public final void setIcon(String path) {
		icon = AppStart.loadImage(path);
	}

	/**
	 * Draws a 1 px frame, a second one 1 px inside unless borderless, then the scroll bar when
	 * scrollable.
	 */
	private void drawBorder(Graphics g) {
		int prev = g.getColor();
		g.setColor(borderColor);
		g.drawRect(x, y, width - 1, height - 1);
		if (!borderless) {
			g.drawRect(x + 1, y + 1, width - 3, height - 3);
		}
		g.setColor(prev);
		if (scrollable) {
			drawScrollBar(g);
		}
	}

	/**
	 * Paint order is background (rounded frame, gradient or flat fill, only when filled), then
	 * text, then scroll bar and border. The scroll bar is drawn once whichever branch runs, since
	 * drawBorder draws it itself.
	 */
	private void paintContent(Graphics g) {
		if (filled) {
			if (customBackground) {
				drawFrame(g);
			} else if (gradientFill) {
				ShapeDraw.fillGradient(g, gradientStart, gradientEnd, x, y, width - 1, height, 0);
			} else {
				g.setColor(gradientStart);
				g.fillRect(x, y, width, height);
			}
		}
		drawLines(g);
		if (customBackground) {
			if (scrollable) {
				drawScrollBar(g);
			}
		} else if (!outlined) {
			if (scrollable) {
				drawScrollBar(g);
			}
		} else {
			drawBorder(g);
		}
	}

	/**
	 * Changes the row pitch; call it before layout, which uses lineHeight for heights and
	 * visibleLineCount.
	 */
	public final void setHighlightOffset(boolean highlight) {
		if (highlight) {
			lineHeight = font.getLineHeight() + lineHeightOffset;
		} else {
			lineHeight = font.getLineHeight();
		}
	}

	/**
	 * Static focus point shared by all panels: horizontal centre and y + 2 rows - 2 of the last
	 * panel that painted with measured false.
	 */
	public static final int getFocusX() {
		return focusX;
	}

	public static final int getFocusY() {
		return focusY;
	}

	/**
	 * Draws the visible rows from scrollOffset, picking one alignment per row in fixed priority:
	 * vertical centring, screen centring, scroll-bar centring, two-column, indents, then plain
	 * left. The clip is saved first because icon drawing replaces it, and it is restored at the
	 * end.
	 */
	private void drawLines(Graphics g) {
		int prevColor = g.getColor();
		int left = x + textOffsetX;
		int curY = y + padding + topGap;
		// Selected panels draw their text in style 1.
		if (selected) {
			font.style = 1;
		} else {
			font.style = 0;
		}
		if (fontColorSet) {
			font.setColor(fontColor);
		}
		// Without an outline, alignLeft drops the textOffsetX shift.
		if (alignLeft && !outlined) {
			left = x;
		}
		int prevClipX = g.getClipX();
		int prevClipY = g.getClipY();
		int prevClipW = g.getClipWidth();
		int prevClipH = g.getClipHeight();
		paintLineIndex = scrollOffset;
		int i = 0;
		boolean imagePending = true;
		if (useHighlight) {
			g.setColor(highlightColor);
		} else {
			g.setColor(foregroundColor);
		}
		// Single-line mode ignores lines and scrolling and draws flatText on the first row, then
		// returns.
		if (singleLineMode) {
			if (!measured) {
				measured = true;
				focusX = x + width / 2;
				focusY = -2 + y + lineHeight + lineHeight;
			}
			int right = left + contentWidth;
			int textWidth = font.stringWidth(text);
			// The fit test measures text, but centring and drawing use flatText.
			if (textWidth <= contentWidth) {
				int offset = 0;
				if (centerText) {
					textWidth = font.stringWidth(flatText);
					offset = (contentWidth - textWidth) / 2;
					left += offset;
				}
				if (highlightText) {
					drawStyledText(g, flatText, left, curY, font, highlightFlag);
				} else {
					font.drawString(g, flatText, left, curY, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				// longest prefix that still fits together with the ellipsis
				int charactersToShow = 3;
				// Starting at 3 characters, the prefix grows while prefix plus the ellipsis fits,
				// then steps back one: if 10 characters fit with the ellipsis and 11 do not, 10
				// are drawn.
				while (true) {
					if (contentWidth >= font.stringWidth(flatText.substring(0, charactersToShow) + "...")) {
						charactersToShow++;
					} else {
						charactersToShow--;
						if (highlightText) {
							drawStyledText(g, flatText.substring(0, charactersToShow) + "...", left, curY, font, highlightFlag);
						} else {
							font.drawString(g, flatText.substring(0, charactersToShow) + "...", left, curY, Graphics.TOP | Graphics.LEFT);
						}
						break;
					}
				}
			}
			// The check icon sits 4 px in from the right of the content area, vertically centred
			// on the panel.
			if (showCheck) {
				int checkX = right - MainCanvas.checkIcon.getWidth() - 4;
				int checkY = curY - 2 + (height - MainCanvas.checkIcon.getHeight()) / 2;
				g.drawImage(MainCanvas.checkIcon, checkX, checkY, Graphics.TOP | Graphics.LEFT);
			}
			g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
			return;
		}
		// Stops at the visible row count, at maxVisible when set, or at the last row; row i is
		// drawn at curY + i * lineHeight.
		while (i < visibleLineCount && (maxVisible == -1 || i < maxVisible) && paintLineIndex < lines.length) {
			if (paintLineIndex == 0 && !measured) {
				measured = true;
				focusX = x + width / 2;
				focusY = -2 + y + lineHeight + lineHeight;
			}
			if (hasIcon) {
				if (imageAtIndex) {
					// remaining equals imageStart - scrollOffset, the icon row's offset from the
					// first visible row. Once scrolled past imageStart it is negative and the icon
					// slides up off the top. The clip set here also holds for the rows that
					// follow, until the end of the method.
					if (imagePending && paintLineIndex >= imageStart) {
						int remaining = i + imageStart - paintLineIndex;
						g.setClip(left, curY, width - left * 2, height - (curY - y) * 2);
						int iconX = (width - icon.getWidth()) / 2;
						g.drawImage(icon, iconX, curY + remaining * lineHeight, Graphics.TOP | Graphics.LEFT);
						imagePending = false;
					}
				} else if (imagePending) {
					// An icon at the top moves up one row for each scrolled row.
					g.setClip(left, curY, width - left * 2, height - (curY - y) * 2);
					int iconX = (width - icon.getWidth()) / 2;
					g.drawImage(icon, iconX, curY - paintLineIndex * lineHeight, Graphics.TOP | Graphics.LEFT);
					imagePending = false;
				}
			}
			// The block is centred vertically when it is shorter than the panel: height 80 and 2
			// rows of 16 px give vTop 24, so rows land at y + 24 and y + 40; otherwise rows start
			// at curY.
			if (centerVertically) {
				int textWidth = font.stringWidth(lines[paintLineIndex]);
				int centeredX = leftPad + x + (width - textWidth) / 2;
				int lineCount = visibleLineCount;
				if (lines.length < lineCount) {
					lineCount = lines.length;
				}
				int vTop = (height - lineHeight * lineCount) / 2;
				int drawY = curY;
				if (vTop > 0) {
					drawY = y + vTop;
				}
				if (highlightText) {
					drawStyledText(g, lines[paintLineIndex], centeredX, drawY + i * lineHeight, font, highlightFlag);
				} else {
					font.drawString(g, lines[paintLineIndex], centeredX, drawY + i * lineHeight, Graphics.TOP | Graphics.LEFT);
				}
			} else if (centered) {
				int textWidth = font.stringWidth(lines[paintLineIndex]);
				int cx = (MainCanvas.screenWidth - textWidth) / 2;
				if (highlightText) {
					drawStyledText(g, lines[paintLineIndex], cx, curY + i * lineHeight, font, highlightFlag);
				} else {
					font.drawString(g, lines[paintLineIndex], cx, curY + i * lineHeight, Graphics.TOP | Graphics.LEFT);
				}
			} else if (centeredAlt) {
				int textWidth = font.stringWidth(lines[paintLineIndex]);
				int cx = (MainCanvas.screenWidth - textWidth) / 2;
				if (highlightText) {
					drawStyledText(g, lines[paintLineIndex], cx, curY + i * lineHeight, font, highlightFlag);
				} else {
					font.drawString(g, lines[paintLineIndex], cx, curY + i * lineHeight, Graphics.TOP | Graphics.LEFT);
				}
			} else if (hasScrollbar) {
				int textWidth = font.stringWidth(lines[paintLineIndex]);
				int cx = left + (contentWidth - textWidth) / 2;
				if (highlightText) {
					drawStyledText(g, lines[paintLineIndex], cx, curY + i * lineHeight, font, highlightFlag);
				} else {
					font.drawString(g, lines[paintLineIndex], cx, curY + i * lineHeight, Graphics.TOP | Graphics.LEFT);
				}
			} else if (twoColumn) {
				if (i == 1) {
					if (lines.length <= 2) {
						if (highlightText) {
							drawStyledText(g, lines[paintLineIndex], left, curY + i * lineHeight, font, highlightFlag);
						} else {
							font.drawString(g, lines[paintLineIndex], left, curY + i * lineHeight, Graphics.TOP | Graphics.LEFT);
						}
						break;
					}
					String truncated = TextUtils.ellipsizeEnd(lines[paintLineIndex], contentWidth, font);
					if (highlightText) {
						drawStyledText(g, truncated, left, curY + i * lineHeight, font, highlightFlag);
					} else {
						font.drawString(g, truncated, left, curY + i * lineHeight, Graphics.TOP | Graphics.LEFT);
					}
					break;
				}
				if (highlightText) {
					drawStyledText(g, lines[paintLineIndex], left, curY + i * lineHeight, font, highlightFlag);
				} else {
					font.drawString(g, lines[paintLineIndex], left, curY + i * lineHeight, Graphics.TOP | Graphics.LEFT);
				}
			} else if (firstLineIndent || hangingIndent) {
				// First-line indent moves row 0 right by indentOffset; left is put back for the
				// next row.
				int savedLeft = left;
				if (firstLineIndent) {
					if (paintLineIndex == 0) {
						left += indentOffset;
					}
				} else if (hangingIndent && paintLineIndex >= hangingStartLine) {
					// Lines from hangingStartLine on are shifted left by indentOffset - 4; left is
					// restored after drawing.
					left -= indentOffset - 4;
				}
				if (highlightText) {
					drawStyledText(g, lines[paintLineIndex], left, curY + i * lineHeight, font, highlightFlag);
				} else {
					font.drawString(g, lines[paintLineIndex], left, curY + i * lineHeight, Graphics.TOP | Graphics.LEFT);
				}
				left = savedLeft;
			} else if (highlightText) {
				drawStyledText(g, lines[paintLineIndex], left, curY + i * lineHeight, font, highlightFlag);
			} else {
				font.drawString(g, lines[paintLineIndex], left, curY + i * lineHeight, Graphics.TOP | Graphics.LEFT);
			}
			paintLineIndex++;
			i++;
		}
		if (footerText != null) {
			// The footer is drawn in the small font (size 8) and the previous size is restored after.
			int prevFont = font.getFont();
			font.setFont(8);
			int footerWidth = font.stringWidth(footerText);
			int footerX = (MainCanvas.screenWidth - footerWidth) / 2;
			g.setColor(separatorColor);
			// The footer goes one row above the bottom, under a separator line across the inner
			// width, and is centred on the screen width; with highlightText it always gets
			// emphasis parsing.
			int footerY = y + height - 3 - lineHeight;
			g.drawLine(x + 1, footerY, x + width - 2, footerY);
			if (highlightText) {
				drawStyledText(g, footerText, footerX, footerY + 1, font, true);
			} else {
				font.drawString(g, footerText, footerX, footerY + 1, Graphics.TOP | Graphics.LEFT);
			}
			font.setFont(prevFont);
		}
		g.setColor(prevColor);
		g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
	}

	/**
	 * Draws one row in four phases: find each smiley code and where it sits, sort the finds by
	 * position, draw each icon over the spacer string that replaces its code, then draw the text
	 * with up to two emphasized runs.
	 */
	public static final void drawStyledText(Graphics g, String text, int x, int y, TextRenderer renderer, boolean useHighlightColor) {
		segmentCount = 0;
		boolean replaced = true;
		String remaining = text;
		// Each pass tries every code once and swaps its first occurrence for its spacer, so later
		// passes catch further occurrences. It ends after a pass with no match or once 40 segments
		// are recorded; positions are taken in the partly replaced string.
		while (replaced) {
			replaced = false;
			for (int i = 0; i < MainCanvas.smileyCodes.length; i++) {
				int matchPos = remaining.indexOf(MainCanvas.smileyCodes[i]);
				if (matchPos != -1) {
					replaced = true;
					if (segmentCount == segmentIndex.length) {
						replaced = false;
						break;
					}
					segmentIndex[segmentCount] = i;
					segmentPos[segmentCount] = matchPos;
					segmentCount++;
					remaining = remaining.substring(0, matchPos) + MainCanvas.smileySpaces[i] + remaining.substring(matchPos + MainCanvas.smileyCodes[i].length());
				}
			}
		}
		// order the found segments by their position in the text
		if (segmentCount > 1) {
			boolean swapped = true;
			int swapCount = 0;
			// Bubble sort of positions with the code indices kept in step, capped at 10000 passes.
			while (swapped && ++swapCount <= 10000) {
				swapped = false;
				int count = segmentCount - 1;
				for (int i = 0; i < count; i++) {
					if (segmentPos[i] > segmentPos[i + 1]) {
						swapped = true;
						int j = i + 1;
						int swapIndex = 0;
						int swapPos = segmentPos[i];
						segmentPos[i] = segmentPos[j];
						segmentPos[j] = swapPos;
						swapIndex = segmentIndex[i];
						segmentIndex[i] = segmentIndex[j];
						segmentIndex[j] = swapIndex;
					}
				}
			}
		}
		if (segmentCount > 0) {
			// Replays the replacements from the original text in position order, so each measured
			// prefix already has earlier codes turned into spacers. The icon goes 2 px past that
			// prefix and 1 px down, and codes without an icon of their own use icon 0.
			remaining = text;
			for (int i = 0; i < segmentCount; i++) {
				int segIndex = segmentIndex[i];
				int matchPos = remaining.indexOf(MainCanvas.smileyCodes[segIndex]);
				if (matchPos != -1) {
					String before = remaining.substring(0, matchPos);
					int iconOffset = renderer.stringWidth(before) + 2;
					remaining = before + MainCanvas.smileySpaces[segIndex] + remaining.substring(matchPos + MainCanvas.smileyCodes[segIndex].length());
					if (segIndex < MainCanvas.smileyIcons.length) {
						g.drawImage(MainCanvas.smileyIcons[segIndex], x + iconOffset, y + 1, Graphics.TOP | Graphics.LEFT);
					} else {
						g.drawImage(MainCanvas.smileyIcons[0], x + iconOffset, y + 1, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}
		// Without highlight, or without a complete start and end pair, remaining is drawn in one
		// call with any markers left in.
		if (useHighlightColor) {
			int emphasisColor = Colors.text;
			// U+FFFC or U+FFFD opens an emphasized run (U+FFFD in the accent color), U+FFFF closes it
			String emphasisStart = "\ufffc";
			String accentStart = "\ufffd";
			String emphasisEnd = "\uffff";
			int segment0Start = remaining.indexOf(emphasisStart, 0);
			// U+FFFD is only looked for when no U+FFFC is found, and the colour chosen is used for
			// both runs.
			if (segment0Start == -1 && (segment0Start = remaining.indexOf(accentStart, 0)) != -1) {
				emphasisColor = TextUtils.accentColor;
			}
			int segment0End = remaining.indexOf(emphasisEnd, 0);
			if (segment0Start != -1 && segment0End != -1) {
				int searchStart2 = segment0End + 1;
				int segment1Start = remaining.indexOf(emphasisStart, searchStart2);
				if (segment1Start == -1 && (segment1Start = remaining.indexOf(accentStart, searchStart2)) != -1) {
					emphasisColor = TextUtils.accentColor;
				}
				int segment1End = remaining.indexOf(emphasisEnd, searchStart2);
				// One closed run gives plain, bold coloured, plain: for a, U+FFFC, b, U+FFFF, c it
				// draws a, then b in bold, then c, each starting where the previous width ends.
				if (segment0Start > -1 && segment0End > -1 && segment1Start == -1) {
					String plain0 = remaining.substring(0, segment0Start);
					String emphasis1 = remaining.substring(segment0Start + 1, segment0End);
					String plain2 = remaining.substring(segment0End + 1);
					int drawX = x + renderer.stringWidth(plain0);
					int savedColor = renderer.getColor();
					int savedStyle = renderer.style;
					renderer.drawString(g, plain0, x, y, Graphics.TOP | Graphics.LEFT);
					renderer.style = 1;
					renderer.setColor(emphasisColor);
					int drawX2 = drawX + renderer.stringWidth(emphasis1);
					renderer.drawString(g, emphasis1, drawX, y, Graphics.TOP | Graphics.LEFT);
					renderer.style = savedStyle;
					renderer.setColor(savedColor);
					renderer.drawString(g, plain2, drawX2, y, Graphics.TOP | Graphics.LEFT);
				} else if (segment0Start > -1 && segment0End > -1 && segment1Start > -1 && segment1End > -1) {
					String plain0 = remaining.substring(0, segment0Start);
					String emphasis1 = remaining.substring(segment0Start + 1, segment0End);
					String plain2 = remaining.substring(segment0End + 1, segment1Start);
					String emphasis2 = remaining.substring(segment1Start + 1, segment1End);
					String plain3 = remaining.substring(segment1End + 1);
					int drawX = x + renderer.stringWidth(plain0);
					int savedColor = renderer.getColor();
					int savedStyle = renderer.style;
					renderer.drawString(g, plain0, x, y, Graphics.TOP | Graphics.LEFT);
					renderer.style = 1;
					renderer.setColor(emphasisColor);
					int drawX2 = drawX + renderer.stringWidth(emphasis1);
					renderer.drawString(g, emphasis1, drawX, y, Graphics.TOP | Graphics.LEFT);
					renderer.style = savedStyle;
					renderer.setColor(savedColor);
					renderer.drawString(g, plain2, drawX2, y, Graphics.TOP | Graphics.LEFT);
					drawX2 += renderer.stringWidth(plain2);
					renderer.style = 1;
					renderer.setColor(emphasisColor);
					renderer.drawString(g, emphasis2, drawX2, y, Graphics.TOP | Graphics.LEFT);
					drawX2 += renderer.stringWidth(emphasis2);
					renderer.style = savedStyle;
					renderer.setColor(savedColor);
					renderer.drawString(g, plain3, drawX2, y, Graphics.TOP | Graphics.LEFT);
				} else {
					renderer.drawString(g, remaining, x, y, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				renderer.drawString(g, remaining, x, y, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			renderer.drawString(g, remaining, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * The bar is 2 px wide at the right edge, starts 2 px below y and moves down scrollRatio px
	 * per scrolled row: ratio 4.8 and offset 5 give y + 26. The graphics colour is left set to the
	 * bar colour.
	 */
	private void drawScrollBar(Graphics g) {
		barX = x + width - 2;
		barY = y + 2 + (int)(scrollRatio * (float)scrollOffset);
		g.setColor(TextUtils.scrollBarColor);
		g.fillRect(barX, barY, 2, scrollBarLength);
	}

	public final void scrollDown() {
		advanceScroll();
	}

	public final void scrollUp() {
		retreatScroll();
	}

	/**
	 * Advances only while rows past the visible window remain, so with 20 rows and 6 visible
	 * scrollOffset stops at 14; atEnd is true once the last row is visible.
	 */
	public final void advanceScroll() {
		if (lines.length - scrollOffset > visibleLineCount) {
			scrollOffset++;
		}
		if (lines.length - scrollOffset <= visibleLineCount) {
			atEnd = true;
		} else {
			atEnd = false;
		}
	}

	/**
	 * Stops at 0 and recomputes atEnd the same way.
	 */
	public final void retreatScroll() {
		if (scrollOffset > 0) {
			scrollOffset--;
		}
		if (lines.length - scrollOffset <= visibleLineCount) {
			atEnd = true;
		} else {
			atEnd = false;
		}
	}

	/**
	 * Rounded background in the frame fill colour, with a dark outline and a second outline 1 px
	 * inside in separatorColor.
	 */
	public final void drawFrame(Graphics g) {
		int fillColor = TextUtils.frameFillColor;
		int fx = x;
		int fy = y;
		int fw = width;
		int fh = height;
		ShapeDraw.fillRounded(g, fillColor, fillColor, fx, fy, fw, fh);
		g.setColor(borderColorDark);
		ShapeDraw.drawRoundedOutline(g, fx, fy, fw, fh);
		g.setColor(separatorColor);
		ShapeDraw.drawRoundedOutline(g, fx + 1, fy + 1, fw - 2, fh - 2);
	}

	/**
	 * The label is drawn after the content and sits above y.
	 */
	public final void paintAll(Graphics g) {
		paintContent(g);
		if (hasFooter) {
			drawLabel(g);
		}
	}

	/**
	 * Rewinds the cursor without changing the source.
	 */
	private void resetTokens() {
		tokenPos = 0;
		tokenNext = 0;
	}

	/**
	 * A null source marks the tokens as used up, so nextToken returns null.
	 */
	private void startTokens(String source) {
		resetTokens();
		if (source != null) {
			tokenSource = source;
			tokenLen = tokenSource.length();
			tokenLast = tokenLen - 1;
		} else {
			tokenNext = -2;
		}
	}

	/**
	 * Returns the next space-separated token, or null when done. Newlines are not separators and
	 * stay inside tokens for wrapText. Consecutive spaces give empty tokens, a leading space stays
	 * on the first token because a space at index 0 is skipped, and a trailing space is dropped:
	 * ab cd ef yields ab, cd, ef, then null. Text of one or two characters comes back whole as one
	 * token, a two-character one without a trailing space.
	 */
	private String nextToken() {
		if (tokenNext == -2) {
			return null;
		}
		if (tokenLen > 2) {
			tokenNext = tokenSource.indexOf(" ", tokenPos);
			if (tokenNext == 0) {
				tokenNext = tokenSource.indexOf(" ", tokenPos + 1);
			}
			if (tokenNext == tokenLast) {
				tokenNext = -2;
				return tokenSource.substring(tokenPos, tokenLast);
			}
			if (tokenNext == -1) {
				tokenNext = -2;
				return tokenSource.substring(tokenPos, tokenLen);
			}
			String result = tokenSource.substring(tokenPos, tokenNext);
			tokenPos = tokenNext + 1;
			if (tokenPos >= tokenLen) {
				tokenNext = -2;
			}
			return result;
		}
		if (tokenLen <= 1) {
			tokenNext = -2;
			return tokenSource;
		}
		if (tokenLen <= 2) {
			tokenNext = -2;
			if (tokenSource.endsWith(" ")) {
				return tokenSource.substring(0, tokenLen - 1);
			}
			return tokenSource;
		}
		tokenNext = -2;
		return "";
	}

	/**
	 * Wraps text into lineBuffer: rows before wrapStart fit firstWidth and later ones wrapWidth.
	 * Text with a usable space is wrapped word by word; longer text with no space, or whose only
	 * space is at the end, is broken between characters. An exception stops wrapping and is
	 * printed, leaving the rows collected so far.
	 */
	public final void wrapText(String text, int firstWidth, int wrapWidth, TextRenderer font, int wrapStart) {
		int delimiterIndex;
		try {
			if (text == null) {
				return;
			}
			boolean useTokenWrap = false;
			lineBuffer.removeAllElements();
			int textLen = 0;
			boolean hasSpaceAtEnd = false;
			// Text of up to 10 characters that fits firstWidth is one row, unless it holds both a
			// space and a newline.
			if (text.length() <= 10) {
				boolean isSingleLine = true;
				if (text.indexOf(" ") != -1 && text.indexOf("\n") != -1) {
					isSingleLine = false;
				}
				if (isSingleLine && font.stringWidth(text) <= firstWidth) {
					lineBuffer.addElement(text);
					return;
				}
			}
			textLen = text.length();
			int startOffset = 0;
			int endOffset = 0;
			int lineNumber = 0;
			int lineWidth = firstWidth;
			if (textLen > 10 && text.indexOf(" ") == textLen - 1) {
				hasSpaceAtEnd = true;
			}
			// Text of 10 characters or less gets -2, which is not -1, so it always takes the word
			// path.
			if (textLen > 10) {
				delimiterIndex = text.indexOf(" ");
			} else {
				delimiterIndex = -2;
			}
			if (delimiterIndex != -1 && !hasSpaceAtEnd) {
				useTokenWrap = true;
			} else {
				useTokenWrap = false;
			}
			if (useTokenWrap) {
				startTokens(text);
				int wrapLoop = 0;
				if (nextToken() == null) {
					return;
				}
				resetTokens();
				String token = nextToken();
				boolean indentFirst = false;
				// a first word too wide for the first line starts the text below the reserved lines
				if (wrapStart > 0 && font.stringWidth(token) > firstWidth) {
					indentFirst = true;
					lineNumber = wrapStart;
					for (int i = 0; i < wrapStart; i++) {
						lineBuffer.addElement("");
					}
				}
				// Rewinds and reads the first token again as the start of the current row; after
				// reserved rows a leading space is dropped.
				resetTokens();
				String curTok = nextToken();
				if (indentFirst && curTok.length() > 1 && curTok.startsWith(" ")) {
					curTok = curTok.substring(1);
				}
				String currentLine = curTok;
				do {
					// One count shared by both loops stops wrapping after 3000 steps.
					if (++wrapLoop > 3000) {
						return;
					}
					int curWidth = font.stringWidth(currentLine);
					if (lineNumber >= wrapStart) {
						lineWidth = wrapWidth;
					} else {
						lineWidth = firstWidth;
					}
					// Newlines in the current token: exactly two give a blank row, a token
					// starting with two gives that blank row plus one more per further character
					// (three newlines give one more), a lone newline gives an empty row, otherwise
					// the first newline is removed. curWidth was measured before this rewrite.
					int newlinePos = currentLine.indexOf("\n");
					int extraNewlines = 0;
					if (newlinePos != -1) {
						if (currentLine.equals("\n\n")) {
							currentLine = " ";
						} else if (currentLine.startsWith("\n\n")) {
							extraNewlines = currentLine.length() - 2;
							currentLine = " ";
						} else if (currentLine.equals("\n")) {
							currentLine = "";
						} else {
							currentLine = currentLine.substring(0, newlinePos) + currentLine.substring(newlinePos + 1);
						}
					}
					// The token fits with room to spare, so following tokens are appended with a
					// space while the result fits the row width; a token that does not fit, or
					// brings a newline, ends the row and starts the next one.
					if (curWidth < lineWidth && newlinePos == -1) {
						boolean wrapping = true;
						do {
							if (++wrapLoop > 3000) {
								return;
							}
							String nextTok = nextToken();
							int lineLen = currentLine.length();
							if (nextTok == null) {
								if (lineLen > 0) {
									lineBuffer.addElement(currentLine);
								}
								return;
							}
							String next;
							if (lineLen > 0) {
								next = currentLine + " " + nextTok;
							} else {
								next = nextTok;
							}
							int nextWidth = font.stringWidth(next);
							if (lineNumber >= wrapStart) {
								lineWidth = wrapWidth;
							} else {
								lineWidth = firstWidth;
							}
							int nextNewline = next.indexOf("\n");
							// A lone newline token ends the row without adding text; any other
							// token has its newline removed and starts the next row.
							if (nextNewline != -1 && !nextTok.equals("\n\n") && !nextTok.startsWith("\n\n")) {
								if (nextTok.equals("\n")) {
									nextTok = "";
									next = currentLine;
								} else {
									int tokenNewline = nextTok.indexOf("\n");
									if (tokenNewline != -1) {
										nextTok = nextTok.substring(0, tokenNewline) + nextTok.substring(tokenNewline + 1);
									}
								}
							}
							if (nextWidth <= lineWidth && nextNewline == -1) {
								currentLine = next;
							} else {
								if (currentLine.length() > 0) {
									lineBuffer.addElement(currentLine);
								}
								lineNumber++;
								currentLine = nextTok;
								wrapping = false;
							}
						} while (wrapping);
					} else {
						// The token alone fills or overflows the row, or held a newline: it is
						// stored as its own row even when too wide, followed by any extra blank
						// rows.
						if (currentLine.length() > 0) {
							lineBuffer.addElement(currentLine);
						}
						while (extraNewlines > 0) {
							extraNewlines--;
							lineBuffer.addElement(" ");
						}
						currentLine = nextToken();
						lineNumber++;
					}
				} while (currentLine != null);
				return;
			}
			// Character wrap: each pass scans for the first prefix wider than the row and keeps
			// the one before it. If 5 characters fit, abcdefghijkl overflows at 6, so abcde is
			// stored and the next row starts at f.
			int lineCount = 0;
			while (startOffset <= textLen) {
				lineCount++;
				if (lineCount > wrapStart) {
					lineWidth = wrapWidth;
				}
				for (int i = startOffset; i <= textLen; i++) {
					String substr = text.substring(startOffset, i);
					int measureWidth = font.stringWidth(substr);
					if (measureWidth > lineWidth) {
						endOffset = i;
						break;
					}
					// Ends the scan at the string end when everything fits, so endOffset is
					// textLen + 1 for the final line, which then keeps its last character.
					if (i == textLen) {
						endOffset = i + 1;
						break;
					}
				}
				int endIndex;
				// With a trailing space the final row stops before it.
				if (hasSpaceAtEnd && endOffset >= textLen) {
					endIndex = textLen - 1;
					delimiterIndex = endIndex;
				} else {
					endIndex = endOffset - 1;
					delimiterIndex = endIndex;
				}
				String lineText = text.substring(startOffset, delimiterIndex);
				lineBuffer.addElement(lineText);
				startOffset = endOffset - 1;
				// Done once the text, less a trailing space, is used up.
				if (startOffset < (hasSpaceAtEnd ? textLen - 1 : textLen)) {
					continue;
				}
				break;
			}
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}
}
