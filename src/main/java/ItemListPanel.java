/*
 * Draws a panel of list rows in one of six layouts chosen by the public mode field, or only a
 * centred footer when singleLine is set. Callers fill the vectors for the chosen layout, set the
 * origin, width and footer, and normally call computeItemHeight before paint so that cellHeight
 * holds the row pitch. paint walks the chosen vectors row by row. It stops after at most four
 * rows, or two at font scales 2 and 4, and the two-column grids stop after that many rows per
 * column. Journal and message records are pipe-separated strings split into fixed field arrays,
 * and the last element is drawn first. The shared TextRenderer is borrowed for the whole paint and
 * its state is put back at the end.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* Renders a list of elements */
public final class ItemListPanel implements Widget {

    /**
     * These three are static, so changing one affects every panel. They feed only the cell and
     * column sizes worked out in computeItemHeight and in the two grid branches of paint.
     */
    public static int marginStart = 4;
    public static int spacing = 3;
    public static int padding = 1;
    /**
     * Colour of the horizontal line drawn above every row except the first, and of the vertical
     * divider between the two grid columns. It is passed straight to Graphics.setColor.
     */
    public static int separatorColor = 3707997;

    /**
     * Origin of the panel. top sets the first row's y, which is top + 4, and the footer's y, which
     * is top + 3. left moves the separators, the footer and the whole menu layout, but the other
     * layouts place icons and text at fixed x values such as 2 and 45 whatever left is.
     */
    private int left;
    private int top;
    /**
     * width sets the usable text width in the row and journal layouts, the column count, the
     * footer centring and the separator length.
     */
    private int width;
    /**
     * Written by setItemHeight and computeItemHeight; paint does not read it.
     */
    private int itemHeight;

    /**
     * When non-null, the footer is drawn centred within width at top + 3, after all rows, or on
     * its own in single-line mode.
     */
    private String footer = null;
    private int footerColor = 0x000000;

    /**
     * Static, so all panels share one renderer. The full constructor assigns it and the
     * one-argument constructor leaves it untouched.
     */
    private static TextRenderer renderer = null;

    private int focusIndex = -1;

    /**
     * Parallel vectors for mode 0, where entry i of each belongs to item i. paint reads labels,
     * titles, subtitles and altTexts at every icon index it draws, so each must hold at least that
     * many entries or elementAt throws ArrayIndexOutOfBoundsException.
     */
    private Vector icons = null;
    private Vector labels = null;
    private Vector titles = null;
    private Vector subtitles = null;
    private Vector altTexts = null;

    /**
     * Mode 2 image vector, used with gridNames, gridSubtitles and gridValues declared further
     * down. Only gridImages' size bounds the grid loops, so the other three must be at least as
     * long.
     */
    public Vector gridImages = new Vector(8);

    /**
     * Fifteen-slot buffer that splitPipeFields15 refills for each journal row in mode 3. The
     * layouts read slots 0 through 10, so values from the previous row remain in any slot the
     * current record does not reach.
     */
    private String[] journalFields = new String[15];

    /**
     * cellWidth holds the icon-based cell width after computeItemHeight, but half the screen width
     * after a grid paint. cellHeight plus rowGap is the step every layout adds after each row.
     */
    private int cellWidth = 0;
    private int cellHeight = 0;
    private int columns = 0;
    /**
     * x offset of the grid column being drawn. It is -1 for the left column, which puts icons at x
     * 2 (drawX + 3), and screenMid for the right column.
     */
    private int drawX = 0;
    private int topPadding = 0;

    /**
     * Changed only by setCursor and by the two move methods; starts at -1.
     */
    private int cursor = -1;
    /**
     * Gates both cursor movement and the mode 0 layout in paint. While it is false, the move
     * methods do nothing and mode 0 draws only the footer.
     */
    private boolean wrapAround = false;

    /**
     * Cached icons.size(), refreshed by each cursor move and at the start of paint.
     */
    private int itemCount = 0;

    /**
     * Only the width of this image is used. iconWidth sets where body text starts (2 + iconWidth +
     * 2) and how much width the row, menu, journal and message layouts leave for text.
     */
    private Image iconMain;
    private int iconWidth;

    /**
     * Drawn in front of the shortened subtitle on the third line of a mode 0 cell at font scales 1
     * and 4. arrowWidth + 2 both shifts that text and narrows its width limit.
     */
    private Image arrowIcon;
    private int arrowWidth;

    private Image dotIcon;

    /**
     * Starting capacity of the five item vectors; Vector grows past it as needed.
     */
    private int initialCapacity = 6;

    /**
     * Set only by the one-argument constructor. When it is true, every method returns at once, so
     * nothing touches the item vectors, which stay null, or the renderer, which that constructor
     * never assigns.
     */
    private boolean disposed = false;

    /**
     * Stored by setPointer and returned by the two getters; paint does not use them.
     */
    private int pointerX;
    private int pointerY;

    /**
     * Vertical gap added, together with cellHeight, after every row in every layout.
     */
    public int rowGap = 5;
    /**
     * Used only as the last term of the height that computeItemHeight returns.
     */
    public int edgeGap = 5;
    /**
     * When true, paint draws only the footer and skips every row layout.
     */
    public boolean singleLine = false;
    /**
     * In mode 0, items whose index is at or above this value get MainCanvas.markerImage at the
     * column edge. The default of 1000 lies beyond any index those grids can reach, since they
     * show at most eight items.
     */
    public int markerFrom = 1000;

    /**
     * Selects the layout: 0 is the item grid (which also needs wrapAround), 1 the message list, 2
     * the named grid, 3 the journal, 5 the row list and 6 the numbered menu. Every layout except 1
     * also needs its first vector to be non-empty. Any other value draws only the footer.
     */
    public int mode = 0;

    /**
     * Builds an inert panel whose parameter value is ignored. The item vectors stay null and
     * disposed is true, so every method returns straight away with -1, an empty string or nothing.
     */
    public ItemListPanel(boolean dummy) {
        disposed = true;
    }

    /**
     * Assigns the shared static renderer and takes icon images from MainCanvas. Those images must
     * already be loaded, because a null image makes the getWidth calls below throw
     * NullPointerException.
     */
    public ItemListPanel() {
        renderer = TextRenderer.getInstance();

        icons = new Vector(initialCapacity);
        labels = new Vector(initialCapacity);
        titles = new Vector(initialCapacity);
        subtitles = new Vector(initialCapacity);
        altTexts = new Vector(initialCapacity);
        iconMain = MainCanvas.listIcon;
        iconWidth = iconMain.getWidth();
        int iconHeight = iconMain.getHeight();

        arrowIcon = MainCanvas.arrowImage;
        arrowWidth = arrowIcon.getWidth();
        int arrowHeight = arrowIcon.getHeight();

        dotIcon = MainCanvas.dotImage;
        int dotWidth = dotIcon.getWidth();
        int dotHeight = dotIcon.getHeight();
    }

    /**
     * Returns focusIndex, or -1 once disposed. Within this class focusIndex keeps its initial -1.
     */
    public final int getFocusIndex() {
        if (disposed) {
            return -1;
        }
        return focusIndex;
    }

    /**
     * This sets colorNoFrom to 1000 rather than its initial -1, so after a clear no grid item is
     * drawn in the secondary font.
     */
    public final void clearGrid() {
        if (disposed) {
            return;
        }
        gridImages.removeAllElements();
        gridNames.removeAllElements();
        gridSubtitles.removeAllElements();
        gridValues.removeAllElements();
        colorNoFrom = 1000;
    }

    /**
     * Mode 2 parallel vectors. The name is the first, truncated line of a cell, the value is the
     * second line and the subtitle is the third, truncated and styled line.
     */
    public Vector gridNames = new Vector(8);
    public Vector gridSubtitles = new Vector(8);
    public Vector gridValues = new Vector(8);
    /**
     * First grid index drawn in Colors.colorNo; lower indices use Colors.colorYes. The initial -1
     * puts every item at or past it, so all names start out in colorNo.
     */
    public int colorNoFrom = -1;

    /**
     * Mode 5 parallel vectors. Each row shows its image, its title, a bracketed suffix after the
     * title, and its prefix wrapped into two body lines. The detail string is passed to
     * applyCountSetting before the title is drawn. rowImages' size, capped by the font-scale
     * limit, bounds the loop, so the other four must be at least that long.
     */
    public Vector rowImages = new Vector(8);
    public Vector rowTitles = new Vector(8);
    public Vector rowPrefixes = new Vector(8);
    public Vector rowSuffixes = new Vector(8);
    public Vector rowDetails = new Vector(8);

    /**
     * Empties all five row vectors together, so they stay the same length.
     */
    public final void clearRows() {
        if (disposed) {
            return;
        }
        rowImages.removeAllElements();
        rowTitles.removeAllElements();
        rowPrefixes.removeAllElements();
        rowSuffixes.removeAllElements();
        rowDetails.removeAllElements();
    }

    /**
     * Mode 6 parallel vectors. Each entry shows its image, its label as the title, its value after
     * the title and its footer as a styled line below. The note string is passed to
     * applyCountSetting before the title is measured and again before it is drawn.
     */
    public Vector menuImages = new Vector(4);
    public Vector menuLabels = new Vector(4);
    public Vector menuFooters = new Vector(4);
    public Vector menuValues = new Vector(4);
    public Vector menuNotes = new Vector(4);
    /**
     * Pipe-separated records for mode 3; slot 0 of each record picks its layout. clearMenuItems
     * does not empty this vector.
     */
    public Vector journalEntries = new Vector(4);

    public final void clearMenuItems() {
        if (disposed) {
            return;
        }
        menuImages.removeAllElements();
        menuLabels.removeAllElements();
        menuFooters.removeAllElements();
        menuValues.removeAllElements();
        menuNotes.removeAllElements();
    }

    public final void setPointer(int x, int y) {
        if (disposed) {
            return;
        }
        pointerX = x;
        pointerY = y;
    }

    public final int getPointerX() {
        if (disposed) {
            return -1;
        }
        return pointerX;
    }

    public final int getPointerY() {
        if (disposed) {
            return -1;
        }
        return pointerY;
    }

    public final void setEnabled(boolean enabled) {
        if (disposed) {
            return;
        }
    }

    /**
     * Moves the cursor back one step, wrapping from the first item to the last. With three items,
     * a cursor at 0 goes to 2. With no items, itemCount is 0, so a cursor at -1 drops to -2 and is
     * set back to -1. itemCount is refreshed even when wrapAround is off and the cursor does not
     * move.
     */
    public final void moveCursorUp() {
        if (disposed) {
            return;
        }
        itemCount = icons.size();
        if (!wrapAround) {
            return;
        }
        cursor--;
        if (cursor < 0) {
            cursor = itemCount - 1;
        }
    }

    /**
     * Moves the cursor forward one step, wrapping past the last item to 0. With three items, a
     * cursor at 2 goes to 3, which is above 2, so it becomes 0. With no items, any cursor of 0 or
     * more also ends at 0.
     */
    public final void moveCursorDown() {
        if (disposed) {
            return;
        }
        itemCount = icons.size();
        if (!wrapAround) {
            return;
        }
        cursor++;
        if (cursor > itemCount - 1) {
            cursor = 0;
        }
    }

    /**
     * Stores the index without a range check. The wrap tests in the move methods catch only values
     * that land below 0 or past the end after a step.
     */
    public final void setCursor(int index) {
        if (disposed) {
            return;
        }
        cursor = index;
    }

    /**
     * Also turns the mode 0 layout in paint on or off.
     */
    public final void setWrapAround(boolean value) {
        if (disposed) {
            return;
        }
        wrapAround = value;
    }

    /**
     * Titles live in their own vector. clearItems leaves them in place, so clearTitles must be
     * called as well to keep them aligned with the icons.
     */
    public final void addTitle(String text) {
        if (disposed) {
            return;
        }
        titles.addElement(text);
    }

    public final void clearTitles() {
        if (disposed) {
            return;
        }
        titles.removeAllElements();
    }

    /**
     * Adds the icon and its label as a pair. Titles, subtitles and alt texts are added through
     * their own methods and must keep in step with these so that index i refers to the same item
     * everywhere.
     */
    public final void addItem(Image icon, String label) {
        if (disposed) {
            return;
        }
        icons.addElement(icon);
        labels.addElement(label);
    }

    /**
     * Counts icons only, so it can differ from the sizes of the title, subtitle and alt-text
     * vectors.
     */
    public final int getItemCount() {
        if (disposed) {
            return -1;
        }
        return icons.size();
    }

    /**
     * Clears every item vector except titles.
     */
    public final void clearItems() {
        if (disposed) {
            return;
        }
        icons.removeAllElements();
        subtitles.removeAllElements();
        altTexts.removeAllElements();
        labels.removeAllElements();
    }

    /**
     * In mode 0, a subtitle whose first character is one of the two characters tested in paint is
     * drawn in full on the second line, and the alt text drops to the third line. Any other
     * subtitle is shortened onto the third line.
     */
    public final void addSubtitle(String text) {
        if (disposed) {
            return;
        }
        subtitles.addElement(text);
    }

    public final void addAltText(String text) {
        if (disposed) {
            return;
        }
        altTexts.addElement(text);
    }

    /**
     * Changes take effect on the next paint. Nothing is drawn until then.
     */
    public final void setOrigin(int x, int y) {
        if (disposed) {
            return;
        }
        left = x;
        top = y;
    }

    /**
     * Call this before computeItemHeight so that its column count uses the new width.
     */
    public final void setWidth(int widthVal) {
        if (disposed) {
            return;
        }
        width = widthVal;
    }

    public final void setItemHeight(int heightVal) {
        if (disposed) {
            return;
        }
        itemHeight = heightVal;
    }

    /**
     * Measures the first icon, falling back to 40 by 40 when there are no icons. cellWidth comes
     * from the icon's height and cellHeight from its width, so the two are swapped for a
     * non-square icon. Modes 1, 3, 5 and 6 step rows by the cellHeight set here. Modes 0 and 2 set
     * their own.
     */
    public final int computeItemHeight() {
        if (disposed) {
            return -1;
        }
        // Here 6 is only the top term of the returned height; paint later resets topPadding to top
        // + 4.
        topPadding = 6;
        if (icons.size() > 0) {
            Image firstIcon = (Image) icons.elementAt(0);
            cellWidth = firstIcon.getHeight() + padding * 2;
            cellHeight = firstIcon.getWidth() + padding * 2;
        } else {
            cellWidth = 40 + padding * 2;
            cellHeight = 40 + padding * 2;
        }
        // Columns here use cellWidth as the cell width, and the result is only stored. The
        // returned height is three icon cells plus two row gaps, an edge gap and a top pad: with a
        // 40-pixel icon and the default padding, 6 + 42 + 5 + 42 + 5 + 42 + 5 = 147.
        columns = (width - marginStart) / (cellWidth + spacing);
        itemHeight = topPadding + cellHeight + rowGap + cellHeight
                + rowGap + cellHeight + edgeGap;

        return itemHeight;
    }

    /**
     * Passing null hides the footer in both the normal and the single-line paths.
     */
    public final void setFooter(String text) {
        if (disposed) {
            return;
        }
        footer = text;
    }

    /**
     * Picks the single-line path or one of the mode branches, draws the footer last and then
     * restores the shared renderer. Each branch draws at most maxItems rows (or maxRows per grid
     * column) and moves topPadding down by rowGap + cellHeight per row.
     */
    public final void paint(Graphics g) {
        if (disposed) {
            return;
        }
        // These four values are saved before anything changes. The end of paint puts all of them
        // back, and the single-line path puts back two of them.
        int originalTextColor = renderer.getColor();
        itemCount = icons.size();
        int originalColor = g.getColor();
        int originalStyle = renderer.style;
        int originalFont = renderer.getFont();
        // x of the grid divider and of the right column's left edge; with a 240-pixel screen it is
        // 120.
        int screenMid = MainCanvas.screenWidth / 2;

        // This early return changes only the renderer style and the Graphics colour, so only those
        // two are restored here. With width 240 and a footer 100 pixels wide, footerX is 70 and
        // the text starts at left + 70.
        if (singleLine) {
            if (footer != null) {
                int footerWidth = renderer.stringWidth(footer);
                int footerX = (width - footerWidth) / 2;
                renderer.style = 0;
                g.setColor(footerColor);
                renderer.drawString(g, footer, left + footerX, top + 3, Graphics.TOP | Graphics.LEFT);
            }
            renderer.style = originalStyle;
            g.setColor(originalColor);
            return;
        }

        // From here on topPadding is the absolute y of the current row and advances by rowGap +
        // cellHeight per row. cellHeight must therefore already be set, either by computeItemHeight
        // or by the grid branches below.
        topPadding = top + 2 + 2;

        int textOffsetY = 0;
        int vShift = 0;

        // Extra downward shift for every text line: 3 pixels at font scales 2 and 4, none at scale
        // 1 or any other value. The grid branches later set it to 2 at scale 4.
        if (TextUtils.fontScale == 1) {
            textOffsetY = 0;
        } else if (TextUtils.fontScale == 2) {
            textOffsetY = 3;
        } else if (TextUtils.fontScale == 4) {
            textOffsetY = 3;
        }

        if (mode == 5 && rowImages.size() > 0) {
            Vector imgVec = rowImages;
            Vector titleVec = rowTitles;
            Vector preVec = rowPrefixes;
            Vector sufVec = rowSuffixes;

            // Panel width less 2 pixels on each side. With width 240 and a 40-pixel icon, the
            // prefix wraps at 236 - 3 - 40 - 2 = 191 pixels.
            int usableWidth = width - 2 - 2;
            int currentY = topPadding;
            int totalItems = rowImages.size();

            // Four rows at font scale 1 or any unlisted scale, and two at scales 2 and 4. shown is
            // the smaller of this limit and the number of rows.
            int maxItems = 4;
            if (TextUtils.fontScale == 1) {
                maxItems = 4;
            } else if (TextUtils.fontScale == 2) {
                maxItems = 2;
            } else if (TextUtils.fontScale == 4) {
                maxItems = 2;
            }

            int shown = maxItems;
            if (totalItems < maxItems) {
                shown = totalItems;
            }

            renderer.setFont(0);

            for (int k = 0; k < shown; k++) {
                // This wraps into TextUtils.shortTexts; the two lines are read back below as the row
                // body. The prefix text itself is never drawn directly.
                String prefixText = (String) preVec.elementAt(k) + " ";
                // Must run before the body is drawn, because it overwrites TextUtils.shortTexts,
                // which is then read as the body text.
                TextUtils.splitShortLines(prefixText, usableWidth - 3 - iconWidth - 2, renderer);

                // The image goes 3 pixels below the row top at x 2, not at left. The frame is
                // always 40 by 40 whatever the image size.
                g.drawImage((Image) imgVec.elementAt(k), 2, topPadding + 3, Graphics.TOP | Graphics.LEFT);
                ShapeDraw.drawImageFrame(g, MainCanvas.frameColor, 2, topPadding + 3, 40, 40, false);

                renderer.style = 1;
                // Style 1 is set first, and then whatever applyCountSetting changes on the
                // renderer from the detail string applies to the title drawn next.
                String detail = (String) rowDetails.elementAt(k);
                TextUtils.applyCountSetting(detail, renderer);

                String titleText = (String) titleVec.elementAt(k);
                renderer.drawString(g, titleText, 45, currentY + textOffsetY, Graphics.TOP | Graphics.LEFT);

                // The suffix starts 2 pixels after the title; with a title 80 pixels wide, it
                // starts at x 127. If it would end past screenWidth, it is left out entirely
                // rather than shortened.
                int suffixX = 45 + (renderer.stringWidth(titleText) + 2);

                renderer.style = 0;
                renderer.setColor(Colors.text);

                String suffixText = " (" + (String) sufVec.elementAt(k) + ")";
                if (suffixX + renderer.stringWidth(suffixText) <= MainCanvas.screenWidth) {
                    renderer.drawString(g, suffixText, suffixX, currentY + textOffsetY, Graphics.TOP | Graphics.LEFT);
                }

                // Body text starts 2 pixels right of the icon: 44 for a 40-pixel icon.
                int bodyX = 2 + iconWidth + 2;

                String short1 = TextUtils.shortTexts[0];
                String short2 = TextUtils.shortTexts[1];

                // Lines step by lineHeight - 1. With a line height of 16, the two body lines sit
                // 15 and 30 pixels below the row top, plus textOffsetY.
                int nextY = currentY + (-1 + renderer.getLineHeight());

                TextPanel.drawStyledText(g, short1, bodyX, nextY + textOffsetY, renderer, false);
                TextPanel.drawStyledText(g, short2, bodyX, nextY + (-1 + renderer.getLineHeight()) + textOffsetY, renderer, false);

                // topPadding still holds this row's top here, so the separator lands one pixel
                // above the row. The first row gets none.
                g.setColor(separatorColor);
                if (k != 0) {
                    g.drawLine(left, topPadding - 1, left + width, topPadding - 1);
                }

                // Moves topPadding and currentY to the next row's top. With cellHeight 42 and
                // rowGap 5, rows are 47 pixels apart.
                topPadding += rowGap + cellHeight;
                currentY = topPadding;
            }
        } else if (mode == 6 && menuImages.size() > 0) {
            // At font scale 2, shiftX moves the number, icon and text of every menu row 6 pixels
            // left.
            int shiftX = 0;
            int totalItems = menuImages.size();

            int textShift;
            // Half of the line step. With a line height of 17 it is (17 - 1) / 2 = 8, and the
            // title, value and footer line are all pushed down by textShift.
            int baseShift = textShift = (-1 + renderer.getLineHeight()) / 2;
            int lineHeight = -1 + renderer.getLineHeight();

            renderer.setFont(0);

            int maxItems = 4;
            if (TextUtils.fontScale == 1) {
                maxItems = 4;
            } else if (TextUtils.fontScale == 2) {
                maxItems = 2;
                shiftX = -6;
            } else if (TextUtils.fontScale == 4) {
                maxItems = 2;
            }

            int currentY = topPadding;
            if (totalItems > maxItems) {
                totalItems = maxItems;
            }

            for (int i = 0; i < totalItems; i++) {
                renderer.style = 1;
                renderer.setColor(Colors.highlight);

                // The number ("1.", "2.", ...) sits at left + 10 + shiftX, one line step below the
                // row top, in style 1 and Colors.highlight.
                int numberX = left + 4 + shiftX + 3 + 3;
                String number = String.valueOf(i + 1) + ".";
                renderer.drawString(g, number, numberX, currentY + lineHeight, Graphics.TOP | Graphics.LEFT);

                // With left 0 and shiftX 0, the image is drawn at x 23 and the text at 23 +
                // iconWidth + 3, which is 66 for a 40-pixel icon.
                int iconX = left + 20 + shiftX;
                int textX = iconX + 3 + iconWidth + 3;
                g.drawImage((Image) menuImages.elementAt(i), iconX + 3, topPadding + 3, Graphics.TOP | Graphics.LEFT);
                ShapeDraw.drawImageFrame(g, MainCanvas.frameColor, iconX + 3, topPadding + 3, 40, 40, false);

                String title = (String) menuLabels.elementAt(i);
                String titleNote = (String) menuNotes.elementAt(i);
                // The title is measured after style 1 and this setting are applied, so noteX
                // matches the width at which the title is later drawn.
                TextUtils.applyCountSetting(titleNote, renderer);

                int titleX = textX;
                int titleY = currentY;
                // The value is placed 2 pixels after the title. The test below measures it in
                // style 0 with the text colour, the same state it is drawn in.
                int noteX = textX + (renderer.stringWidth(title) + 2);

                renderer.style = 0;
                renderer.setColor(Colors.text);

                String priceString = (String) menuValues.elementAt(i);
                if (noteX + renderer.stringWidth(priceString) > MainCanvas.screenWidth) {
                    // Not enough room on the title line: move the value to the next line
                    noteX = iconX + 3 + iconWidth + 3;
                    currentY += -1 + renderer.getLineHeight();
                    // Drops the first and last characters of the value. A value shorter than two
                    // characters makes substring throw StringIndexOutOfBoundsException.
                    priceString = priceString.substring(1, priceString.length() - 1);
                    // textShift is set back to baseShift only when a value fits, so wrapped rows
                    // in a row keep lowering it. With baseShift 8, two consecutive wrapped rows
                    // use 4 and then 0.
                    textShift -= baseShift / 2;
                } else {
                    textShift = baseShift;
                }

                // Style 1 and the note setting are applied again because style 0 was set for
                // measuring the value.
                renderer.style = 1;
                TextUtils.applyCountSetting(titleNote, renderer);
                // The title stays on the row's first line (titleY) even when the value has moved
                // down a line.
                renderer.drawString(g, title, titleX, titleY + textShift, Graphics.TOP | Graphics.LEFT);
                renderer.style = 0;
                renderer.setColor(Colors.text);
                renderer.drawString(g, priceString, noteX, currentY + textShift, Graphics.TOP | Graphics.LEFT);

                // The footer line starts one pixel left of the title and goes one line step below
                // currentY, so it moves down with a wrapped value.
                int footerX = iconX + 3 + iconWidth + 2;
                TextPanel.drawStyledText(g, (String) menuFooters.elementAt(i), footerX,
                        currentY + (-1 + renderer.getLineHeight()) + textShift, renderer, false);
                renderer.getLineHeight();

                g.setColor(separatorColor);
                if (i != 0) {
                    g.drawLine(left, topPadding - 1, left + width, topPadding - 1);
                }
                topPadding += rowGap + cellHeight;
                currentY = topPadding;
            }
        } else if (mode == 3 && journalEntries.size() > 0) {
            int usableWidth = width - 2 - 2;
            int currentY = topPadding;

            int maxItems = 4;
            if (TextUtils.fontScale == 1) {
                maxItems = 4;
            } else if (TextUtils.fontScale == 2) {
                maxItems = 2;
            } else if (TextUtils.fontScale == 4) {
                maxItems = 2;
            }

            int totalItems = journalEntries.size();
            int shown = 0;
            // shown is incremented on every test, so the loop stops after maxItems entries. With a
            // limit of 2 and five entries, it draws entries 4 and 3, and the third test fails when
            // shown reaches 3.
            for (int index = 0; index < totalItems && ++shown <= maxItems; index++) {
                // Reads from the end of the vector, so the last-added entry is drawn at the top.
                String journalEntry = (String) journalEntries.elementAt(totalItems - 1 - index);
                System.out.println("jornal");
                System.out.println(journalEntry);
                // Slot 0 of the split record picks one of six layouts. Types "4" and "1" share
                // their field positions. "0" and "5" share theirs, and only "0" adds ": " after
                // its title. "2" and "6" differ only in which field holds the date.
                TextUtils.splitPipeFields15(journalEntry, journalFields);
                // Type "4" uses fields 7 and 2 for the avatar, field 2 for the status key, field 3
                // for the title, field 1 for the body and field 10 for the date.
                if (journalFields[0].equals("4")) {
                    int textX = 2 + iconWidth + 3;
                    g.drawImage(TextUtils.getAvatar(journalFields[7], journalFields[2]), 2, topPadding + 3,
                            Graphics.TOP | Graphics.LEFT);
                    ShapeDraw.drawImageFrame(g, MainCanvas.frameColor, 2, topPadding + 3, 40, 40, false);

                    renderer.style = 1;
                    // The status is looked up by user key, and a missing entry becomes an empty
                    // string before it is passed to applyCountSetting with style 1.
                    String status = (String) SyncThread.userStatuses.get(journalFields[2]);
                    if (status == null) {
                        status = "";
                    }
                    TextUtils.applyCountSetting(status, renderer);

                    String title = journalFields[3];
                    renderer.drawString(g, title, textX, currentY + textOffsetY, Graphics.TOP | Graphics.LEFT);
                    int titleWidth = renderer.stringWidth(title);
                    int afterTitleX = textX + titleWidth;

                    renderer.style = 0;
                    renderer.setColor(Colors.text);
                    // The first wrapped line shares its line with the title, so it gets the
                    // title's width less. With usableWidth 236, a 40-pixel icon and a 60-pixel
                    // title, the first line gets 131 pixels and the second gets 191.
                    TextUtils.wrapText(journalFields[1], usableWidth - 3 - iconWidth - 2 - titleWidth,
                            usableWidth - 3 - iconWidth - 2, renderer);

                    String firstLine = TextUtils.shortTexts[0];
                    String secondLine = TextUtils.shortTexts[1];
                    String tail = MainCanvas.formatDate(journalFields[10]);
                    // When the wrapped text fills only one line, the formatted tail takes the
                    // second line and a single space marks that no third line is needed. The space
                    // then selects plain drawString rather than drawStyledText.
                    if (secondLine.length() == 0) {
                        secondLine = tail;
                        tail = " ";
                    }

                    // The first body line continues straight after the title, on the same y.
                    TextPanel.drawStyledText(g, firstLine, afterTitleX, currentY + textOffsetY, renderer, false);

                    int bodyX = 2 + iconWidth + 2;
                    int nextY = currentY + (-1 + renderer.getLineHeight());
                    if (tail.equals(" ")) {
                        renderer.drawString(g, secondLine, bodyX, nextY + textOffsetY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        TextPanel.drawStyledText(g, secondLine, bodyX, nextY + textOffsetY, renderer, false);
                    }
                    nextY = nextY + (-1 + renderer.getLineHeight());
                    // The third line is always drawn. It holds the date, or a single space when
                    // the date has moved up to the second line.
                    renderer.drawString(g, tail, bodyX, nextY + textOffsetY, Graphics.TOP | Graphics.LEFT);

                    g.setColor(separatorColor);
                    if (index != 0) {
                        g.drawLine(left, topPadding - 1, left + width, topPadding - 1);
                    }

                    // Every journal type moves down by the same rowGap + cellHeight, so each row
                    // has the same height whatever its type.
                    topPadding += rowGap + cellHeight;
                    currentY = topPadding;
                } else if (journalFields[0].equals("0")) {
                    g.drawImage(TextUtils.getAvatar(journalFields[3], journalFields[1]), 2, topPadding + 3,
                            Graphics.TOP | Graphics.LEFT);
                    ShapeDraw.drawImageFrame(g, MainCanvas.frameColor, 2, topPadding + 3, 40, 40, false);

                    renderer.style = 1;
                    String status = (String) SyncThread.userStatuses.get(journalFields[1]);
                    if (status == null) {
                        status = "";
                    }
                    TextUtils.applyCountSetting(status, renderer);

                    String title = journalFields[2] + ": ";
                    renderer.drawString(g, title, 45, currentY + textOffsetY, Graphics.TOP | Graphics.LEFT);
                    int titleWidth = renderer.stringWidth(title);
                    int afterTitleX = 45 + titleWidth;

                    renderer.style = 0;
                    renderer.setColor(Colors.text);
                    TextUtils.wrapText(journalFields[5], usableWidth - 3 - iconWidth - 2 - titleWidth,
                            usableWidth - 3 - iconWidth - 2, renderer);

                    String firstLine = TextUtils.shortTexts[0];
                    String secondLine = TextUtils.shortTexts[1];
                    String tail = MainCanvas.formatDate(journalFields[6]);
                    if (secondLine.length() == 0) {
                        secondLine = tail;
                        tail = " ";
                    }

                    TextPanel.drawStyledText(g, firstLine, afterTitleX, currentY + textOffsetY, renderer, false);

                    int bodyX = 2 + iconWidth + 2;
                    int nextY = currentY + (-1 + renderer.getLineHeight());
                    if (tail.equals(" ")) {
                        renderer.drawString(g, secondLine, bodyX, nextY + textOffsetY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        TextPanel.drawStyledText(g, secondLine, bodyX, nextY + textOffsetY, renderer, false);
                    }
                    nextY = nextY + (-1 + renderer.getLineHeight());
                    renderer.drawString(g, tail, bodyX, nextY + textOffsetY, Graphics.TOP | Graphics.LEFT);

                    g.setColor(separatorColor);
                    if (index != 0) {
                        g.drawLine(left, topPadding - 1, left + width, topPadding - 1);
                    }

                    topPadding += rowGap + cellHeight;
                    currentY = topPadding;
                } else if (journalFields[0].equals("5")) {
                    g.drawImage(TextUtils.getAvatar(journalFields[3], journalFields[1]), 2, topPadding + 3,
                            Graphics.TOP | Graphics.LEFT);
                    ShapeDraw.drawImageFrame(g, MainCanvas.frameColor, 2, topPadding + 3, 40, 40, false);

                    renderer.style = 1;
                    String status = (String) SyncThread.userStatuses.get(journalFields[1]);
                    if (status == null) {
                        status = "";
                    }
                    TextUtils.applyCountSetting(status, renderer);

                    String title = journalFields[2];
                    renderer.drawString(g, title, 45, currentY + textOffsetY, Graphics.TOP | Graphics.LEFT);
                    int titleWidth = renderer.stringWidth(title);
                    int afterTitleX = 45 + titleWidth;

                    renderer.style = 0;
                    renderer.setColor(Colors.text);
                    TextUtils.wrapText(journalFields[5], usableWidth - 3 - iconWidth - 2 - titleWidth,
                            usableWidth - 3 - iconWidth - 2, renderer);

                    String firstLine = TextUtils.shortTexts[0];
                    String secondLine = TextUtils.shortTexts[1];
                    String tail = MainCanvas.formatDate(journalFields[6]);
                    if (secondLine.length() == 0) {
                        secondLine = tail;
                        tail = " ";
                    }

                    TextPanel.drawStyledText(g, firstLine, afterTitleX, currentY + textOffsetY, renderer, false);

                    int bodyX = 2 + iconWidth + 2;
                    int nextY = currentY + (-1 + renderer.getLineHeight());
                    if (tail.equals(" ")) {
                        renderer.drawString(g, secondLine, bodyX, nextY + textOffsetY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        TextPanel.drawStyledText(g, secondLine, bodyX, nextY + textOffsetY, renderer, false);
                    }
                    nextY = nextY + (-1 + renderer.getLineHeight());
                    renderer.drawString(g, tail, bodyX, nextY + textOffsetY, Graphics.TOP | Graphics.LEFT);

                    g.setColor(separatorColor);
                    if (index != 0) {
                        g.drawLine(left, topPadding - 1, left + width, topPadding - 1);
                    }

                    topPadding += rowGap + cellHeight;
                    currentY = topPadding;
                } else if (journalFields[0].equals("1")) {
                    int textX = 2 + iconWidth + 3;
                    g.drawImage(TextUtils.getAvatar(journalFields[7], journalFields[2]), 2, topPadding + 3,
                            Graphics.TOP | Graphics.LEFT);
                    ShapeDraw.drawImageFrame(g, MainCanvas.frameColor, 2, topPadding + 3, 40, 40, false);

                    renderer.style = 1;
                    String status = (String) SyncThread.userStatuses.get(journalFields[2]);
                    if (status == null) {
                        status = "";
                    }
                    TextUtils.applyCountSetting(status, renderer);

                    String title = journalFields[3];
                    renderer.drawString(g, title, textX, currentY + textOffsetY, Graphics.TOP | Graphics.LEFT);
                    int titleWidth = renderer.stringWidth(title);
                    int afterTitleX = textX + titleWidth;

                    renderer.style = 0;
                    renderer.setColor(Colors.text);
                    TextUtils.wrapText(journalFields[1], usableWidth - 3 - iconWidth - 2 - titleWidth,
                            usableWidth - 3 - iconWidth - 2, renderer);

                    String firstLine = TextUtils.shortTexts[0];
                    String secondLine = TextUtils.shortTexts[1];
                    String tail = MainCanvas.formatDate(journalFields[10]);
                    if (secondLine.length() == 0) {
                        secondLine = tail;
                        tail = " ";
                    }

                    TextPanel.drawStyledText(g, firstLine, afterTitleX, currentY + textOffsetY, renderer, false);

                    int bodyX = 2 + iconWidth + 2;
                    int nextY = currentY + (-1 + renderer.getLineHeight());
                    if (tail.equals(" ")) {
                        renderer.drawString(g, secondLine, bodyX, nextY + textOffsetY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        TextPanel.drawStyledText(g, secondLine, bodyX, nextY + textOffsetY, renderer, false);
                    }
                    nextY = nextY + (-1 + renderer.getLineHeight());
                    renderer.drawString(g, tail, bodyX, nextY + textOffsetY, Graphics.TOP | Graphics.LEFT);

                    g.setColor(separatorColor);
                    if (index != 0) {
                        g.drawLine(left, topPadding - 1, left + width, topPadding - 1);
                    }

                    topPadding += rowGap + cellHeight;
                    currentY = topPadding;
                } else if (journalFields[0].equals("2")) {
                    int textX = 2 + iconWidth + 3;
                    g.drawImage(TextUtils.getAvatar(journalFields[7], journalFields[5]), 2, topPadding + 3,
                            Graphics.TOP | Graphics.LEFT);
                    ShapeDraw.drawImageFrame(g, MainCanvas.frameColor, 2, topPadding + 3, 40, 40, false);

                    renderer.style = 1;
                    String status = (String) SyncThread.userStatuses.get(journalFields[5]);
                    if (status == null) {
                        status = "";
                    }
                    TextUtils.applyCountSetting(status, renderer);

                    String title = journalFields[3] + ": ";
                    renderer.drawString(g, title, textX, currentY + textOffsetY, Graphics.TOP | Graphics.LEFT);
                    int titleWidth = renderer.stringWidth(title);
                    int afterTitleX = textX + titleWidth;

                    renderer.style = 0;
                    renderer.setColor(Colors.text);
                    TextUtils.wrapText(journalFields[1], usableWidth - 3 - iconWidth - 2 - titleWidth,
                            usableWidth - 3 - iconWidth - 2, renderer);

                    String firstLine = TextUtils.shortTexts[0];
                    String secondLine = TextUtils.shortTexts[1];
                    String tail = MainCanvas.formatDate(journalFields[10]);
                    if (secondLine.length() == 0) {
                        secondLine = tail;
                        tail = " ";
                    }

                    TextPanel.drawStyledText(g, firstLine, afterTitleX, currentY + textOffsetY, renderer, false);

                    int bodyX = 2 + iconWidth + 2;
                    int nextY = currentY + (-1 + renderer.getLineHeight());
                    if (tail.equals(" ")) {
                        renderer.drawString(g, secondLine, bodyX, nextY + textOffsetY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        TextPanel.drawStyledText(g, secondLine, bodyX, nextY + textOffsetY, renderer, false);
                    }
                    nextY = nextY + (-1 + renderer.getLineHeight());
                    renderer.drawString(g, tail, bodyX, nextY + textOffsetY, Graphics.TOP | Graphics.LEFT);

                    g.setColor(separatorColor);
                    if (index != 0) {
                        g.drawLine(left, topPadding - 1, left + width, topPadding - 1);
                    }

                    topPadding += rowGap + cellHeight;
                    currentY = topPadding;
                } else if (journalFields[0].equals("6")) {
                    int textX = 2 + iconWidth + 3;
                    g.drawImage(TextUtils.getAvatar(journalFields[7], journalFields[2]), 2, topPadding + 3,
                            Graphics.TOP | Graphics.LEFT);
                    ShapeDraw.drawImageFrame(g, MainCanvas.frameColor, 2, topPadding + 3, 40, 40, false);

                    renderer.style = 1;
                    String status = (String) SyncThread.userStatuses.get(journalFields[5]);
                    if (status == null) {
                        status = "";
                    }
                    TextUtils.applyCountSetting(status, renderer);

                    String title = journalFields[3] + ": ";
                    renderer.drawString(g, title, textX, currentY + textOffsetY, Graphics.TOP | Graphics.LEFT);
                    int titleWidth = renderer.stringWidth(title);
                    int afterTitleX = textX + titleWidth;

                    renderer.style = 0;
                    renderer.setColor(Colors.text);
                    TextUtils.wrapText(journalFields[1], usableWidth - 3 - iconWidth - 2 - titleWidth,
                            usableWidth - 3 - iconWidth - 2, renderer);

                    String firstLine = TextUtils.shortTexts[0];
                    String secondLine = TextUtils.shortTexts[1];
                    String tail = MainCanvas.formatDate(journalFields[4]);
                    if (secondLine.length() == 0) {
                        secondLine = tail;
                        tail = " ";
                    }

                    TextPanel.drawStyledText(g, firstLine, afterTitleX, currentY + textOffsetY, renderer, false);

                    int bodyX = 2 + iconWidth + 2;
                    int nextY = currentY + (-1 + renderer.getLineHeight());
                    if (tail.equals(" ")) {
                        renderer.drawString(g, secondLine, bodyX, nextY + textOffsetY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        TextPanel.drawStyledText(g, secondLine, bodyX, nextY + textOffsetY, renderer, false);
                    }
                    nextY = nextY + (-1 + renderer.getLineHeight());
                    renderer.drawString(g, tail, bodyX, nextY + textOffsetY, Graphics.TOP | Graphics.LEFT);

                    g.setColor(separatorColor);
                    if (index != 0) {
                        g.drawLine(left, topPadding - 1, left + width, topPadding - 1);
                    }

                    topPadding += rowGap + cellHeight;
                    currentY = topPadding;
                } else {
                    topPadding += rowGap + cellHeight;
                    currentY = topPadding;
                }
            }
        } else if (mode == 2 && gridImages.size() > 0) {
            Vector imgVec = gridImages;
            Vector nameVec = gridNames;
            Vector subVec = gridSubtitles;
            Vector valueVec = gridValues;
            int colorNoStart = colorNoFrom;

            Image firstIcon = (Image) imgVec.elementAt(0);
            cellWidth = firstIcon.getWidth() + 6;
            // Row height comes from the first image's width plus 2: 42 for a 40-pixel icon. It
            // replaces any cellHeight left by computeItemHeight.
            cellHeight = firstIcon.getWidth() + 2;
            columns = (width - marginStart + spacing) / (cellWidth + spacing);

            int index = 0;
            // cellWidth is reused here as the half-screen column width, overwriting the value set
            // two lines above. Every maxW below is this column width minus the 40-pixel frame and
            // two 3-pixel gaps; with a 240-pixel screen that is 120 - 46 = 74.
            cellWidth = MainCanvas.screenWidth / 2;
            drawX = -1;
            int startY = topPadding;
            renderer.setFont(0);

            // At font scale 2, vShift pulls each following line up 1 pixel. At scale 4,
            // textOffsetY drops from 3 to 2.
            int maxRows = 4;
            if (TextUtils.fontScale == 1) {
                maxRows = 4;
            } else if (TextUtils.fontScale == 2) {
                maxRows = 2;
                vShift = -1;
            } else if (TextUtils.fontScale == 4) {
                maxRows = 2;
                textOffsetY = 2;
            }

            // Left column: even indices
            for (int k = 0; k < maxRows && index < imgVec.size(); index += 2, k++) {
                int primaryColor = Colors.colorYes;
                int regularColor = Colors.text;
                g.drawImage((Image) imgVec.elementAt(index), drawX + 3, topPadding + 3, Graphics.TOP | Graphics.LEFT);
                ShapeDraw.drawImageFrame(g, MainCanvas.frameColor, drawX + 3, topPadding + 3, 40, 40, false);
                int savedColor = g.getColor();
                int savedStyle = renderer.style;
                renderer.style = 1;
                // Items at or past colorNoFrom use the secondary font. clearGrid resets colorNoFrom to
                // 1000, which turns this off.
                if (colorNoStart <= index) {
                    renderer.setColor(Colors.colorNo);
                } else {
                    renderer.setColor(primaryColor);
                }
                g.setColor(4222660);
                int textX = drawX + 40 + 3 + 3;
                int rowY = topPadding;
                String name = (String) nameVec.elementAt(index);
                int nameWidth = renderer.stringWidth(name);
                int maxW;
                // A name wider than maxW is cut. The loop grows the prefix from three characters
                // while prefix + "..." still fits, and the step back keeps the last prefix that
                // fit. If even three characters plus "..." do not fit, two characters are kept and
                // the text overflows. The name must have at least three characters here.
                if ((maxW = cellWidth - 40 - 3 - 3) - nameWidth >= 0) {
                    renderer.drawString(g, name, textX, rowY + textOffsetY, Graphics.TOP | Graphics.LEFT);
                } else {
                    String ellipsis = "...";
                    int wordInd;
                    for (wordInd = 3; maxW >= renderer.stringWidth(name.substring(0, wordInd) + ellipsis); wordInd++) {
                    }
                    wordInd--;
                    String shortened = name.substring(0, wordInd) + ellipsis;
                    renderer.drawString(g, shortened, textX, rowY + textOffsetY, Graphics.TOP | Graphics.LEFT);
                }
                g.setColor(0);
                renderer.style = 0;
                renderer.setColor(regularColor);
                // The value line sits lineHeight + vShift below the name. The subtitle is one more
                // such step down.
                int line2Y = rowY + (vShift + renderer.getLineHeight());
                renderer.drawString(g, (String) valueVec.elementAt(index), textX, line2Y + textOffsetY,
                        Graphics.TOP | Graphics.LEFT);
                int line3Y = line2Y + (vShift + renderer.getLineHeight());
                String sub = (String) subVec.elementAt(index);
                int subWidth = renderer.stringWidth(sub);
                int maxSubW;
                if ((maxSubW = cellWidth - 40 - 3 - 3) - subWidth >= 0) {
                    TextPanel.drawStyledText(g, (String) subVec.elementAt(index), textX, line3Y + textOffsetY, renderer, false);
                } else {
                    String ellipsis = "...";
                    int wordInd;
                    for (wordInd = 3; maxSubW >= renderer.stringWidth(sub.substring(0, wordInd) + ellipsis); wordInd++) {
                    }
                    wordInd--;
                    TextPanel.drawStyledText(g, sub.substring(0, wordInd) + ellipsis, textX, line3Y + textOffsetY,
                            renderer, false);
                }
                // The Graphics colour and renderer style are put back after each cell, before the
                // separator colour is set.
                g.setColor(savedColor);
                renderer.style = savedStyle;
                g.setColor(separatorColor);
                if (k != 0) {
                    g.drawLine(left, topPadding - 1, left + width, topPadding - 1);
                }
                topPadding += rowGap + cellHeight;
                // After the row's advance, this vertical segment at screenMid runs up one row
                // pitch from just above the next row. The left column draws it for rows after the
                // first, and the right column draws it for its first row.
                if (k != 0) {
                    g.drawLine(screenMid, topPadding - 1, screenMid, topPadding - 1 - cellHeight - rowGap);
                }
            }

            // Right column: odd indices
            int rightIndex = 1;
            drawX = screenMid;
            topPadding = startY;
            for (int k = 0; k < maxRows && rightIndex < imgVec.size(); k++) {
                int primaryColor = Colors.colorYes;
                int regularColor = Colors.text;
                g.drawImage((Image) imgVec.elementAt(rightIndex), drawX + 3, topPadding + 3, Graphics.TOP | Graphics.LEFT);
                ShapeDraw.drawImageFrame(g, MainCanvas.frameColor, drawX + 3, topPadding + 3, 40, 40, false);
                int savedColor = g.getColor();
                int savedStyle = renderer.style;
                renderer.style = 1;
                if (colorNoStart <= rightIndex) {
                    renderer.setColor(Colors.colorNo);
                } else {
                    renderer.setColor(primaryColor);
                }
                g.setColor(4222660);
                int textX = drawX + 40 + 3 + 3;
                int rowY = topPadding;
                String name = (String) nameVec.elementAt(rightIndex);
                int nameWidth = renderer.stringWidth(name);
                int maxW;
                if ((maxW = cellWidth - 40 - 3 - 3) - nameWidth >= 0) {
                    renderer.drawString(g, name, textX, rowY + textOffsetY, Graphics.TOP | Graphics.LEFT);
                } else {
                    String ellipsis = "...";
                    int wordInd;
                    for (wordInd = 3; maxW >= renderer.stringWidth(name.substring(0, wordInd) + ellipsis); wordInd++) {
                    }
                    wordInd--;
                    String shortened = name.substring(0, wordInd) + ellipsis;
                    renderer.drawString(g, shortened, textX, rowY + textOffsetY, Graphics.TOP | Graphics.LEFT);
                }
                g.setColor(0);
                renderer.style = 0;
                renderer.setColor(regularColor);
                int line2Y = rowY + (vShift + renderer.getLineHeight());
                renderer.drawString(g, (String) valueVec.elementAt(rightIndex), textX, line2Y + textOffsetY,
                        Graphics.TOP | Graphics.LEFT);
                int line3Y = line2Y + (vShift + renderer.getLineHeight());
                String sub = (String) subVec.elementAt(rightIndex);
                int subWidth = renderer.stringWidth(sub);
                int maxSubW;
                if ((maxSubW = cellWidth - 40 - 3 - 3) - subWidth >= 0) {
                    TextPanel.drawStyledText(g, (String) subVec.elementAt(rightIndex), textX, line3Y + textOffsetY, renderer,
                            false);
                } else {
                    String ellipsis = "...";
                    int wordInd;
                    for (wordInd = 3; maxSubW >= renderer.stringWidth(sub.substring(0, wordInd) + ellipsis); wordInd++) {
                    }
                    wordInd--;
                    TextPanel.drawStyledText(g, sub.substring(0, wordInd) + ellipsis, textX, line3Y + textOffsetY,
                            renderer, false);
                }
                g.setColor(savedColor);
                renderer.style = savedStyle;
                g.setColor(separatorColor);
                topPadding += rowGap + cellHeight;
                rightIndex += 2;
                // Draws the divider for the first row only. With a single item there is no right
                // cell, so no divider appears.
                if (k == 0) {
                    g.drawLine(screenMid, topPadding - 1, screenMid, topPadding - 1 - cellHeight - rowGap);
                }
            }
        } else if (mode == 1) {
            int currentY = topPadding;
            int totalItems = SyncThread.messages.size();

            int maxItems = 4;
            if (TextUtils.fontScale == 1) {
                maxItems = 4;
            } else if (TextUtils.fontScale == 2) {
                maxItems = 2;
            } else if (TextUtils.fontScale == 4) {
                maxItems = 2;
            }

            int shown = maxItems;
            if (totalItems < maxItems) {
                shown = totalItems;
            }

            renderer.setFont(0);
            for (int k = 0; k < shown; k++) {
                // Messages are shown newest first. Each one is split into MainCanvas.entryFields, a
                // shared buffer that the next row overwrites.
                TextUtils.splitPipeFields15((String) SyncThread.messages.elementAt(totalItems - 1 - k), MainCanvas.entryFields);

                // The message record supplies field 3 for the status key, fields 1 and 3 for the
                // avatar, field 2 for the title, field 4 for the date and field 6 for the body.
                String status = (String) SyncThread.userStatuses.get(MainCanvas.entryFields[3]);
                if (status == null) {
                    status = "";
                }

                g.drawImage(TextUtils.getAvatar(MainCanvas.entryFields[1], MainCanvas.entryFields[3]), 2, topPadding + 3,
                        Graphics.TOP | Graphics.LEFT);
                ShapeDraw.drawImageFrame(g, MainCanvas.frameColor, 2, topPadding + 3, 40, 40, false);

                renderer.style = 1;
                TextUtils.applyCountSetting(status, renderer);

                String title = MainCanvas.entryFields[2];
                renderer.drawString(g, title, 45, currentY + textOffsetY, Graphics.TOP | Graphics.LEFT);
                int afterTitleX = 45 + (renderer.stringWidth(title) + 2);

                renderer.style = 0;
                renderer.setColor(Colors.text);

                // The date is bracketed with a trailing colon and placed 2 pixels after the title.
                // The test checks whether it ends past screenWidth.
                String dateText = " (" + MainCanvas.formatDate(MainCanvas.entryFields[4]) + "):";
                boolean withDate = true;
                if (afterTitleX + renderer.stringWidth(dateText) > MainCanvas.screenWidth) {
                    // Too wide: put the bracketed text on its own line and keep only one body line
                    withDate = false;
                    int wrapX = 2 + iconWidth + 2;
                    currentY += -1 + renderer.getLineHeight();
                    // Cutting two characters from each end removes " (" and "):", so only the
                    // formatted date is drawn on its own line, starting at 2 + iconWidth + 3.
                    String shortDate = dateText.substring(2, dateText.length() - 2);
                    renderer.drawString(g, shortDate, wrapX + 1, currentY + textOffsetY, Graphics.TOP | Graphics.LEFT);
                } else {
                    renderer.drawString(g, dateText, afterTitleX, currentY + textOffsetY, Graphics.TOP | Graphics.LEFT);
                }

                int bodyX = 2 + iconWidth + 2;
                int bodyY = currentY + (-1 + renderer.getLineHeight());
                boolean emphasize = true;
                int messageIndex;
                // A "t" flag at the same index as the message turns emphasis off. A missing flag,
                // from a shorter messageRead vector, leaves the body emphasized.
                if ((messageIndex = totalItems - 1 - k) >= 0 && messageIndex < SyncThread.messageRead.size()
                        && ((String) SyncThread.messageRead.elementAt(messageIndex)).equals("t")) {
                    emphasize = false;
                }
                if (emphasize) {
                    renderer.style = 1;
                    renderer.setColor(Colors.text);
                }

                // Unlike the other layouts, the body wraps against the screen width: with a
                // 240-pixel screen and a 40-pixel icon, that is 240 - 44 - 2 = 194 pixels.
                TextUtils.splitShortLines(MainCanvas.entryFields[6], MainCanvas.screenWidth - bodyX - 2, renderer);
                String firstLine = TextUtils.shortTexts[0];
                String secondLine = TextUtils.shortTexts[1];

                TextPanel.drawStyledText(g, firstLine, bodyX, bodyY + textOffsetY, renderer, false);
                // When the date took its own line, currentY has already moved down, so the second
                // body line is dropped to keep the row the same height.
                if (withDate) {
                    TextPanel.drawStyledText(g, secondLine, bodyX, bodyY + (-1 + renderer.getLineHeight()) + textOffsetY, renderer,
                            false);
                }

                g.setColor(separatorColor);
                if (k != 0) {
                    g.drawLine(left, topPadding - 1, left + width, topPadding - 1);
                }

                // cellHeight must already be set here, because nothing in this branch sets it.
                topPadding += rowGap + cellHeight;
                currentY = topPadding;
            }
        } else if (mode == 0 && wrapAround && icons.size() > 0) {
            Image firstIcon = (Image) icons.elementAt(0);
            cellWidth = firstIcon.getWidth() + 6;
            // Row height is the first icon's width plus 2, as in mode 2.
            cellHeight = firstIcon.getWidth() + 2;
            columns = (width - marginStart + spacing) / (cellWidth + spacing);

            int index = 0;
            // As in the grid branch, cellWidth now holds the column width, half the screen.
            // Titles and subtitles are truncated against that width minus 46 pixels.
            cellWidth = MainCanvas.screenWidth / 2;
            drawX = -1;
            int startY = topPadding;

            int maxRows = 4;
            if (TextUtils.fontScale == 1) {
                maxRows = 4;
            } else if (TextUtils.fontScale == 2) {
                maxRows = 2;
                vShift = -1;
            } else if (TextUtils.fontScale == 4) {
                maxRows = 2;
                textOffsetY = 2;
            }

            // Left column: even indices
            for (int k = 0; k < maxRows && index < icons.size(); k++) {
                int savedColor = g.getColor();
                int primaryColor = Colors.colorYes;
                int regularColor = Colors.text;
                Image icon = (Image) icons.elementAt(index);
                String label = (String) labels.elementAt(index);
                int labelState;
                // A label of "1" maps to 1000 and an empty label maps to 1100. Either value is
                // above any real index, so the "labelState <= index" test fails and the explicit
                // 1000/1100 checks pick the font. Any other label keeps its own index, so it
                // always takes the secondary font.
                if (label.equals("1")) {
                    labelState = 1000;
                } else if (label.equals("")) {
                    labelState = 1100;
                } else {
                    labelState = index;
                }
                g.drawImage(icon, drawX + 3, topPadding + 3, Graphics.TOP | Graphics.LEFT);
                ShapeDraw.drawImageFrame(g, MainCanvas.frameColor, drawX + 3, topPadding + 3, 40, 40, false);
                int savedStyle = renderer.style;
                renderer.style = 1;
                // Label "2" overrides the colour rules below and draws the title in style 0 with
                // the text colour.
                if (label.equals("2")) {
                    renderer.style = 0;
                    renderer.setColor(Colors.text);
                } else {
                    renderer.style = 1;
                    if (labelState <= index) {
                        renderer.setColor(Colors.colorNo);
                    } else if (labelState == 1000) {
                        renderer.setColor(Colors.colorYes);
                    } else if (labelState == 1100) {
                        renderer.setColor(Colors.colorUnknown);
                    } else {
                        renderer.setColor(primaryColor);
                    }
                }
                g.setColor(4814270);
                int textX = drawX + 40 + 3 + 3;
                int rowY = topPadding;
                String title = (String) titles.elementAt(index);
                int titleWidth = renderer.stringWidth(title);
                int maxW;
                if ((maxW = cellWidth - 40 - 3 - 3) - titleWidth >= 0) {
                    renderer.drawString(g, title, textX, rowY + textOffsetY, Graphics.TOP | Graphics.LEFT);
                } else {
                    String ellipsis = "...";
                    int wordInd;
                    for (wordInd = 3; maxW >= renderer.stringWidth(title.substring(0, wordInd) + ellipsis); wordInd++) {
                    }
                    wordInd--;
                    String shortened = title.substring(0, wordInd) + ellipsis;
                    renderer.drawString(g, shortened, textX, rowY + textOffsetY, Graphics.TOP | Graphics.LEFT);
                }
                g.setColor(0);
                renderer.style = 0;
                renderer.setColor(regularColor);
                int line2Y = rowY + (vShift + renderer.getLineHeight());
                // A subtitle that does not start with either listed character puts the alt text on
                // the second line and the shortened subtitle on the third. Otherwise the subtitle
                // takes the second line in full and the alt text moves to the third.
                if (!((String) subtitles.elementAt(index)).startsWith("\u043c")
                        && !((String) subtitles.elementAt(index)).startsWith("\u0436")) {
                    // The small icon appears only at font scales 1 and 4, and the text after it
                    // shifts right by the icon's width plus 2.
                    if (TextUtils.fontScale == 1 || TextUtils.fontScale == 4) {
                        g.drawImage(MainCanvas.smallIcon, textX, line2Y + textOffsetY, Graphics.TOP | Graphics.LEFT);
                        textX += MainCanvas.smallIcon.getWidth() + 2;
                    }
                    renderer.drawString(g, (String) altTexts.elementAt(index), textX, line2Y + textOffsetY,
                            Graphics.TOP | Graphics.LEFT);
                } else {
                    renderer.drawString(g, (String) subtitles.elementAt(index), textX, line2Y + textOffsetY,
                            Graphics.TOP | Graphics.LEFT);
                }
                int line3Y = line2Y + (vShift + renderer.getLineHeight());
                int line3X = drawX + 40 + 3 + 3;
                if (!((String) subtitles.elementAt(index)).startsWith("\u043c")
                        && !((String) subtitles.elementAt(index)).startsWith("\u0436")) {
                    // Width limit for the shortened subtitle. At scale 2 it is 2 pixels under the
                    // title limit. At scales 1 and 4 it is reduced by the arrow: with a 240-pixel
                    // screen and an 8-pixel arrow, 120 - 46 - 10 = 64. At any other scale the
                    // title limit of 74 is kept.
                    if (TextUtils.fontScale != 1 && TextUtils.fontScale != 4) {
                        if (TextUtils.fontScale == 2) {
                            maxW = cellWidth - 40 - 3 - 3 - 2;
                        }
                    } else {
                        g.drawImage(arrowIcon, line3X + 1, line3Y + 2 + textOffsetY, Graphics.TOP | Graphics.LEFT);
                        line3X += arrowWidth + 2;
                        maxW = cellWidth - 40 - 3 - 3 - (arrowWidth + 2);
                    }
                    // ellipsizeStart fits the subtitle to maxW, and the result is drawn 1 pixel
                    // right of line3X.
                    String shortened = TextUtils.ellipsizeStart((String) subtitles.elementAt(index), maxW, renderer);
                    renderer.drawString(g, shortened, line3X + 1, line3Y + textOffsetY, Graphics.TOP | Graphics.LEFT);
                } else {
                    if (TextUtils.fontScale == 1 || TextUtils.fontScale == 4) {
                        g.drawImage(MainCanvas.smallIcon, line3X, line3Y + textOffsetY, Graphics.TOP | Graphics.LEFT);
                        line3X += MainCanvas.smallIcon.getWidth() + 2;
                    }
                    renderer.drawString(g, (String) altTexts.elementAt(index), line3X, line3Y + textOffsetY,
                            Graphics.TOP | Graphics.LEFT);
                }
                // The marker is right-anchored 1 pixel left of the screen middle, so it sits at
                // the right edge of the left cell, 1 pixel above the icon's top.
                if (markerFrom <= index) {
                    g.drawImage(MainCanvas.markerImage, MainCanvas.screenWidth / 2 - 1, topPadding + 3 - 2,
                            Graphics.TOP | Graphics.RIGHT);
                }
                g.setColor(separatorColor);
                if (k != 0) {
                    g.drawLine(left, topPadding - 1, left + width, topPadding - 1);
                }
                topPadding += rowGap + cellHeight;
                // Steps to the next even index, which is the next row of the left column.
                index += 2;
                if (k != 0) {
                    g.drawLine(screenMid, topPadding - 1, screenMid, topPadding - 1 - cellHeight - rowGap);
                }
                g.setColor(savedColor);
                renderer.style = savedStyle;
            }

            // Right column: odd indices
            int rightIndex = 1;
            drawX = screenMid;
            topPadding = startY;
            for (int k = 0; k < maxRows && rightIndex < icons.size(); k++) {
                int savedColor = g.getColor();
                int primaryColor = Colors.colorYes;
                int regularColor = Colors.text;
                Image icon = (Image) icons.elementAt(rightIndex);
                String label = (String) labels.elementAt(rightIndex);
                int labelState;
                if (label.equals("1")) {
                    labelState = 1000;
                } else if (label.equals("")) {
                    labelState = 1100;
                } else {
                    labelState = rightIndex;
                }
                g.drawImage(icon, drawX + 3, topPadding + 3, Graphics.TOP | Graphics.LEFT);
                ShapeDraw.drawImageFrame(g, MainCanvas.frameColor, drawX + 3, topPadding + 3, 40, 40, false);
                int savedStyle = renderer.style;
                renderer.style = 1;
                if (label.equals("2")) {
                    renderer.style = 0;
                    renderer.setColor(Colors.text);
                } else {
                    renderer.style = 1;
                    if (labelState <= rightIndex) {
                        renderer.setColor(Colors.colorNo);
                    } else if (labelState == 1000) {
                        renderer.setColor(Colors.colorYes);
                    } else if (labelState == 1100) {
                        renderer.setColor(Colors.colorUnknown);
                    } else {
                        renderer.setColor(primaryColor);
                    }
                }
                g.setColor(4814270);
                int textX = drawX + 40 + 3 + 3;
                int rowY = topPadding;
                String title = (String) titles.elementAt(rightIndex);
                int titleWidth = renderer.stringWidth(title);
                int maxW;
                if ((maxW = cellWidth - 40 - 3 - 3) - titleWidth >= 0) {
                    renderer.drawString(g, title, textX, rowY + textOffsetY, Graphics.TOP | Graphics.LEFT);
                } else {
                    String ellipsis = "...";
                    int wordInd;
                    for (wordInd = 3; maxW >= renderer.stringWidth(title.substring(0, wordInd) + ellipsis); wordInd++) {
                    }
                    wordInd--;
                    String shortened = title.substring(0, wordInd) + ellipsis;
                    renderer.drawString(g, shortened, textX, rowY + textOffsetY, Graphics.TOP | Graphics.LEFT);
                }
                g.setColor(0);
                renderer.style = 0;
                renderer.setColor(regularColor);
                int line2Y = rowY + (vShift + renderer.getLineHeight());
                if (!((String) subtitles.elementAt(rightIndex)).startsWith("\u043c")
                        && !((String) subtitles.elementAt(rightIndex)).startsWith("\u0436")) {
                    if (TextUtils.fontScale == 1 || TextUtils.fontScale == 4) {
                        g.drawImage(MainCanvas.smallIcon, textX, line2Y + textOffsetY, Graphics.TOP | Graphics.LEFT);
                        textX += MainCanvas.smallIcon.getWidth() + 2;
                    }
                    renderer.drawString(g, (String) altTexts.elementAt(rightIndex), textX, line2Y + textOffsetY,
                            Graphics.TOP | Graphics.LEFT);
                } else {
                    renderer.drawString(g, (String) subtitles.elementAt(rightIndex), textX, line2Y + textOffsetY,
                            Graphics.TOP | Graphics.LEFT);
                }
                int line3Y = line2Y + (vShift + renderer.getLineHeight());
                int line3X = drawX + 40 + 3 + 3;
                if (!((String) subtitles.elementAt(rightIndex)).startsWith("\u043c")
                        && !((String) subtitles.elementAt(rightIndex)).startsWith("\u0436")) {
                    if (TextUtils.fontScale != 1 && TextUtils.fontScale != 4) {
                        if (TextUtils.fontScale == 2) {
                            maxW = cellWidth - 40 - 3 - 3 - 2;
                        }
                    } else {
                        g.drawImage(arrowIcon, line3X + 1, line3Y + 2 + textOffsetY, Graphics.TOP | Graphics.LEFT);
                        line3X += arrowWidth + 2;
                        maxW = cellWidth - 40 - 3 - 3 - (arrowWidth + 2);
                    }
                    String shortened = TextUtils.ellipsizeStart((String) subtitles.elementAt(rightIndex), maxW, renderer);
                    renderer.drawString(g, shortened, line3X + 1, line3Y + textOffsetY, Graphics.TOP | Graphics.LEFT);
                } else {
                    if (TextUtils.fontScale == 1 || TextUtils.fontScale == 4) {
                        g.drawImage(MainCanvas.smallIcon, line3X, line3Y + textOffsetY, Graphics.TOP | Graphics.LEFT);
                        line3X += MainCanvas.smallIcon.getWidth() + 2;
                    }
                    renderer.drawString(g, (String) altTexts.elementAt(rightIndex), line3X, line3Y + textOffsetY,
                            Graphics.TOP | Graphics.LEFT);
                }
                // The right column's marker is left-anchored 1 pixel right of the middle,
                // mirroring the left column's marker.
                if (markerFrom <= rightIndex) {
                    g.drawImage(MainCanvas.markerImage, MainCanvas.screenWidth / 2 + 1, topPadding + 3 - 2,
                            Graphics.TOP | Graphics.LEFT);
                }
                g.setColor(separatorColor);
                topPadding += rowGap + cellHeight;
                rightIndex += 2;
                if (k == 0) {
                    g.drawLine(screenMid, topPadding - 1, screenMid, topPadding - 1 - cellHeight - rowGap);
                }
                // For rows after the first, this redraws the full-width separator at the row's
                // top, the same line the left column drew there.
                if (k != 0) {
                    g.drawLine(left, topPadding - 1 - (rowGap + cellHeight), left + width,
                            topPadding - 1 - (rowGap + cellHeight));
                }
                g.setColor(savedColor);
                renderer.style = savedStyle;
            }
        }

        // Draw footer text
        if (footer != null) {
            int footerWidth = renderer.stringWidth(footer);
            int footerX = (width - footerWidth) / 2;
            renderer.style = 0;
            renderer.setColor(Colors.text);
            g.setColor(footerColor);
            renderer.drawString(g, footer, left + footerX, top + 3, Graphics.TOP | Graphics.LEFT);
        }

        // The renderer is a shared instance, so its style, size, colour and the graphics colour are
        // restored for other widgets.
        renderer.style = originalStyle;
        renderer.setFont(originalFont);
        renderer.setColor(originalTextColor);
        g.setColor(originalColor);
    }

    private String text = "";

    /**
     * Returns text, which starts empty and which no method of this class changes. A disposed panel
     * also returns an empty string.
     */
    public final String getText() {
        if (disposed) {
            return "";
        }
        return text;
    }
}
