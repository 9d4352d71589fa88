import javax.microedition.lcdui.Graphics;

/**
 * Menu with colored lines, highlighting and scrolling
 * 
 * Note: we draw central focus item by {centered} flag
 * If it's set - central item is drawn in center
 * Otherwise - it's drawn at left edge
 */
public final class ScrollableMenu implements Sized {
	private int width;
	private int height;
	private int x;
	private int y;
	private int itemHeight;
	private int lineHeight;
	private int topIndex = 0;
	private int visibleRows;
	private boolean scrollable = false;
	public int selected = 0;
	private boolean moveSelection = true;
	private static TextRenderer renderer = null;
	private String[] items = new String[] { " ", " " };
	private int textWidth;
	public boolean centered = false;
	/**
	 * Vertical center choices if items are fewer than lines
	 */
	public boolean verticalCenter = false;
	public boolean highlight = false;
	/**
	 * Moving up from the first item clears the selection instead of jumping to the last one
	 */
	public boolean clearAtTop = false;
	public int offsetX = 0;
	public int markerOffsetX = 0;
	public int markerPadding = 0;
	public int firstMark = -1;
	public int secondMark = -1;
	public int thirdMark = -1;
	private int topPadding;
	private int ellipsisWidth;
	public static int frameStyle = 0;

	public static int fillColor = 0xffffff;
	public static int borderDarkColor = 0x37945d;
	public static int borderLightColor = 0xd2d1d0;

	public int normalTextColor = 0x000000;
	public int selectedTextColor = 0xffffff;
			
	/**
	 * Create sliding list
	 * 
	 */
	public ScrollableMenu() {
		renderer = TextRenderer.getInstance();
		renderer.style = 0;
		itemHeight = renderer.getLineHeight();
		lineHeight = itemHeight;
		topIndex = 0;
		ellipsisWidth = renderer.stringWidth("...");
	}

	/**
	 * Load items
	 * 
	 * @param lines
	 */
	public final void setItems(String[] lines) {
		if (lines != null) {
			items = lines;
		} else {
			items = new String[] { " " };
		}
		topIndex = 0;
		selected = 0;
	}
	/**
	 * @return the selected line, or null when clearAtTop has cleared the selection
	 */
	public final String getSelectedItem() {
		if (selected < 0) {
			return null;
		}
		return items[selected];
	}
	/**
	 * Set field size. Compute line heights here
	 * 
	 * @param w
	 * @param h
	 */
	public final void layout(int w, int h) {
		width = w;
		height = h;
		// Integer division drops a partial last row; a 50 px field with 12 px lines shows 4 rows.
		visibleRows = height / lineHeight;
		if (visibleRows >= items.length) {
			scrollable = false;
		} else {
			scrollable = true;
		}
		if (scrollable) {
			textWidth = width;
			topPadding = 0;
		} else {
			if (verticalCenter) {
				// topPadding is only set when centering; otherwise it keeps an earlier value.
				topPadding = (height - items.length * lineHeight) / 2; 
			}
			textWidth = width;
		}
	}
	/**
	 * Set field position
	 * 
	 * @param left
	 * @param top
	 */
	public final void setPosition(int left, int top) {
		x = left;
		y = top;
	}

	/**
	 * Draw items according to their colors and offsets
	 * 
	 */
	private void drawItems(Graphics g) {
		int cx = x + offsetX;
		int cy = y + topPadding;
		// Stops at visibleRows or the end of items, whichever comes first.
		for (int i = topIndex, c = 0; c < visibleRows && i < items.length; i++, c++) {
			int str_width = renderer.stringWidth(items[i]);
			// If selected
			if (selected == i) {
				// The narrow highlight covers only the text; text as wide as the field gets the
				// full-width bar.
				if (highlight && str_width < textWidth) {
					int extra = 0;
					int hx;
					if (centered) {
						hx = x + (textWidth - str_width) / 2;
					} else {
						if (frameStyle == 1) {
							extra = markerPadding;
							hx = cx + markerOffsetX;
						} else {
							extra = 8;
							hx = x - 4;
						}
					}
					ShapeDraw.drawButton(g, 16762254, 16745230, hx, cy + c * lineHeight, str_width + extra, lineHeight, 0, 0);
				} else {
					ShapeDraw.drawButton(g, 16762254, 16745230, cx + markerOffsetX, cy + c * lineHeight, textWidth + markerPadding, lineHeight, 0, 0);
				}
			}
			// Pick text color
			if (selected == i) {
				renderer.setColor(Colors.selectedText);
				g.setColor(selectedTextColor);
			} else {
				renderer.setColor(Colors.text);
				g.setColor(normalTextColor);
			}
			// Draw a small triangle marker for marked items
			if (firstMark == i || secondMark == i || thirdMark == i) {
				int mark_size = 5;
				int margin = 8;
				// The marker sits 8 px inside the right edge.
				int mx = x + width - margin;
				int my = cy + c * lineHeight + (lineHeight - mark_size) / 2;
				int slope = mark_size - 1;
				// Three vertical lines of length 4, 2 and 0, each one pixel right and down, form a
				// small right-pointing triangle.
				for (int j = 0; j < 3; j++) {
					g.drawLine(mx, my, mx, my + slope);
					mx += 1;
					my += 1;
					slope -= 2;
				}
			}
			// Draw string		
			if (str_width <= textWidth) {
				if (centered) {
					int text_x = x + (textWidth - str_width) / 2;
					renderer.drawString(g, items[i], text_x, cy + c * lineHeight , Graphics.LEFT | Graphics.TOP);
				} else {
					renderer.drawString(g, items[i], cx, cy + c * lineHeight, Graphics.LEFT | Graphics.TOP);
				}
			} else {
				// Starts from 3 characters (fewer in a shorter item) and grows until the prefix plus
				// "..." no longer fits, then steps back one.
				int bound = Math.min(3, items[i].length());
				while (textWidth >= renderer.stringWidth(new StringBuffer().append(items[i].substring(0, bound)).append("...").toString())) {
					bound++;
				}
				bound -= 1;
				renderer.drawString(g, items[i].substring(0, bound), cx, cy + c * lineHeight, Graphics.LEFT | Graphics.TOP);
				// The ellipsis is placed flush against the right edge of the text area.
				renderer.drawString(g, "...", cx + textWidth - ellipsisWidth, cy + c * lineHeight,
										Graphics.LEFT | Graphics.TOP);
			}
		}
	}
	/**
	 * Handle scrolling and cursor movement in unified way
	 */
	public final void next() {
		if (moveSelection) {
			selectNext();
		} else {
			scrollDown();
		}
	}
	
	public final void previous() {
		if (moveSelection) {
			selectPrevious();
		} else {
			scrollUp();
		}
	}
	/**
	 * Unconditional scroll down without selection
	 */
	public final void scrollDown() {
		// Stops once the last item is in the last visible row.
		if (items.length - topIndex > visibleRows) {
			topIndex++;			
		}
	}
	/**
	 * Unconditional scroll up without selection
	 */
	public final void scrollUp() {
		topIndex--;
		// Returning to the top selects item 1; going past it clamps topIndex to 0 and selects item
		// 0.
		if (topIndex == 0) {
			selected = 1;
		} else if (topIndex == -1) {
			topIndex = 0;
			selected = 0;
		}		
	}
	/**
	 * Conditionally move selection down
	 */
	public final void selectNext() {
		// Moving past the last item wraps to the first and scrolls back to the top.
		if (selected + 1 >= items.length) {
			selected = 0;
			topIndex = 0;
		} else if (selected < items.length - 1) {
			selected ++;
			// Scrolls one row early so the selection stays above the bottom visible row.
			if (selected >= topIndex + visibleRows - 1) {
				scrollDown();
			}
		}
	}
	/**
	 * Conditionally move selection up
	 */
	public final void selectPrevious() {
		if (selected == 0 && topIndex == 0) {
			if (clearAtTop) {
				// With clearAtTop set the selection becomes -1, which leaves no item selected.
				selected--;
				if (selected <= -1) {
					selected = -1;
					topIndex = 0;
				}
			} else {
				selected = items.length - 1;
				// Jumps to the last item and shows the final page; a list shorter than a page
				// keeps topIndex 0.
				topIndex = items.length - visibleRows;
				if (topIndex < 0) {
					topIndex = 0;
				}
			}
		} else {
			if (selected >= 0) {
				selected--;
			}
			if (selected <= topIndex) {
				scrollUp();
			}
		}
	}
	
	public final void paint(Graphics g) {
		if (frameStyle == 1) {
			ShapeDraw.fillRounded(g, fillColor, fillColor, x, y, width, height);
			g.setColor(borderLightColor);
			ShapeDraw.drawRoundedOutline(g, x, y, width, height);
			g.setColor(borderDarkColor);
			ShapeDraw.drawRoundedOutline(g, x + 1, y + 1, width - 2, height - 2);
		}
		drawItems(g);
	}
	/**
	 * Gets selected index
	 * @return int
	 */
	public final int getSelectedIndex() {
		return selected;
	}
	/**
	 * Scroll to desired position directly
	 * @param index
	 */
	public final void setSelectedIndex(int index) {
		// The index is not range-checked and the view is not scrolled to it.
		topIndex = 0;
		selected = index;
	}
	/**
	 * Return total item count
	 * @return
	 */
	public final int getItemCount() {
		return items.length;
	}
}
