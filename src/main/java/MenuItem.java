/*
 * Models one row of an on-screen list, and measures and draws it with the MIDP lcdui Graphics API.
 * The public fields hold the row's content and flags. setValue, setSecondValue, setSpriteImage and
 * computeHeight turn that content into a pixel height, and paint(graphics, rowIndex) then draws
 * the row in a layout chosen by itemType, with rowIndex parity choosing between two background
 * colors. Value text lives in TextPanel objects, which setValue and setSecondValue build and lay
 * out and which paint positions and draws. All measuring and drawing go through one static
 * TextRenderer that setFontHelper must install first; paint changes its font, color and style and
 * the Graphics color, and its layout branches write saved values back before returning. paint
 * advances posY, and posX when it draws frame labels, so setPosition has to run again before the
 * next paint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One instance per row. Instance fields hold content, flags and layout results, while the static
 * fields (the renderer, colors, padding, spacing and indentLevel) are shared by every row.
 */
public final class MenuItem {
    public boolean highlighted = false;
    /**
     * Sub-layout selector. In type 5, values 1 and 2 draw a bold title with the value panel under
     * it, 0 draws subText and wrappedText, and 11 draws only the panel below the title. In type 12
     * and on the shared path, 11 and 15 draw the title with drawTextFit plus tailText instead of
     * the fit-or-ellipsis path.
     */
    public int mode = 0;
    /**
     * Left edge of the row, written by setPosition; paint also moves it while drawing frame
     * labels.
     */
    private int posX;
    /**
     * Top of the row as stored by setPosition (y plus one); most paint branches advance it line by
     * line as they draw.
     */
    private int posY;
    /**
     * Row width in pixels; setValue derives the value panel's wrap width from it, and paint uses
     * it for fills and text limits.
     */
    public int width;
    /**
     * Row height in pixels. computeHeight, setValue and setSpriteImage rebuild it from zero,
     * setHeight sets it to a floor, and paint calls computeHeight again in most branches before
     * filling.
     */
    public int height;
    /**
     * Background color the last paint chose for this row; unselected icon and badge frames are
     * drawn in it so they match the row fill.
     */
    private int bgColor = 44799;
    /**
     * Gradient start given to the value panel when the row is drawn in the selected style, that is
     * when enabled is false.
     */
    private int selectedBgColor = 9743800;
    /**
     * Fill color for stripe 0 rows; on the shared path, hasArrow also copies it into altBgColor.
     */
    public int normalBgColor = 15859673;
    /**
     * Fill color for stripe 1 rows. The shared paint path overwrites it with normalBgColor
     * whenever hasArrow is set, so from then on both stripes of this row share one color.
     */
    private int altBgColor = 0xFFFFFF;
    /**
     * Current stripe, 0 or 1, normally rowIndex % 2 and replaced by forcedState in the branches
     * that check it; type 18 reuses whatever value an earlier paint left.
     */
    private int stripeIndex= 1;
    /**
     * When false, paint draws the row in the selected style: a fillColor box with a borderColor
     * outline, a selected value panel and, in most branches, Colors.selectedText for the text.
     * Types 9 and 12 may set it from forceEnabled, and type 12 also from forceDisabled.
     */
    public boolean enabled= true;
    /**
     * Whether the icon is drawn and reserves room. It is set through setShowImage, which keeps it
     * false on fontScale 5 for every type except 13 and 16.
     */
    private boolean showImage= false;
    /**
     * Font id selected for title lines while measuring and painting.
     */
    private int textFont= 0;
    /**
     * Font id selected for the lines below the title, such as subText and the value panel.
     */
    private int labelFont= 0;
    public String text= null;
    public String subText= null;
    /**
     * Renderer shared by every MenuItem for measuring and drawing text. Install it with
     * setFontHelper before any height or paint call, because those methods call it without a null
     * check.
     */
    private static TextRenderer fontHelper= null;
    public boolean underlined= false;
    /**
     * Panel that wraps and draws the value text. setValue creates or reuses it, and a null value
     * drops it. Its height feeds computeHeight, and paint switches its single-line, two-column and
     * selected modes before drawing.
     */
    private TextPanel valueView= null;
    public Image icon= null;
    /**
     * Frame strip built by setSpriteImage. Without isStatic the frames form two rows, frame i in
     * the top row and frame i + frameCount in the bottom row, and paint takes the current frame
     * from the bottom row.
     */
    private Sprite sprite= null;
    /**
     * Frame left on the sprite after paint draws a strip: frameCount, which is the first frame of
     * the bottom row.
     */
    private int restFrame;
    /**
     * Index of the frame taken from the bottom row, stepped with wrap-around by nextFrame and
     * previousFrame; for isStatic sprites it is the one frame drawn.
     */
    public int currentFrame;
    /**
     * Frames per row of the strip; setSpriteImage forces it to 2 for isStatic sprites.
     */
    private int frameCount;
    /**
     * Frame size cut from the strip image by setSpriteImage; paint advances along the strip by
     * frameWidth.
     */
    private int frameWidth;
    private int frameHeight;
    /**
     * Gates nextFrame, previousFrame and the drawing of the sprite strip in paint.
     */
    public boolean animated= false;
    /**
     * When already true as setSpriteImage runs, frameLabels gets one slot per requested frame, and
     * paint centers each label under its frame.
     */
    private boolean hasFrameLabels= false;
    private String[] frameLabels= null;
    /**
     * Draws frame 1 of the sprite centered in the row instead of the strip.
     */
    private boolean showSpriteSelected= false;
    /**
     * Draws the row as a centered button. Types 12, 15 and 17 draw a button box, and types 12 and
     * 15 also move down 5 pixels when showFrame is set; on the shared path it centers the title in
     * the text area.
     */
    public boolean checkable= false;
    /**
     * Type 16 only: draws items[0] and items[1] at the two ends of a slider track instead of as
     * two stacked lines.
     */
    public boolean compact= false;
    /**
     * Slider position; paint clamps it into sliderMin..sliderMax and writes the clamped value
     * back.
     */
    public int sliderValue= 0;
    public int sliderMin= 0;
    public int sliderMax= 10;
    /**
     * Color of the top line of the three-line slider track; midColor and shadowColor draw the two
     * lines below it.
     */
    public static int highlightColor= 10331793;
    public static int midColor= 14936292;
    public static int shadowColor= 13489600;
    /**
     * Layout selector for computeHeight and paint. paint has its own branch for each of types 4 to
     * 19, and every other value takes the shared path, where 1 and 2 add sub-lines and 3 draws
     * only a fill.
     */
    public int itemType= 1;
    /**
     * Copied to the value panels' highlightText field when setValue or setSecondValue configures
     * them.
     */
    public boolean centered= true;
    /**
     * On the shared path, fills an enabled row with focusColor on either stripe. In types 12 and
     * 15 together with showItems, draws only the centered items and stops.
     */
    public boolean gridMode= false;
    public int focusColor= 6652133;
    /**
     * Renderer style used for the title on the non-scrolled paths of types 12 and 15 and of the
     * shared path.
     */
    public int fontMode= 0;
    /**
     * Renderer style for subText and wrappedText on types 1 and 2.
     */
    private int labelStyle= 0;
    public String hint= "";
    public String summary= "";
    public String valueText= null;
    public String description= "";
    public String caption= "";
    /**
     * Type 16 only: sprite drawn in place of the icon when icon is null, at frame spriteFrame and
     * vertically centered.
     */
    private Sprite iconSprite= null;
    private int spriteFrame= 0;
    /**
     * Taken from MainCanvas.arrowImage when the item is created. Type 4 draws it at the right
     * edge, and setValue subtracts its width from the wrap width.
     */
    private Image arrowImage= MainCanvas.arrowImage;
    /**
     * Selects the two-frame sprite mode. setSpriteImage keeps the full image height and two
     * frames, and paint draws the single frame currentFrame instead of a strip.
     */
    public boolean isStatic= false;
    /**
     * Copied to the value panel by setValue, as are animating, valueDisabled, bordered, multiline,
     * underlined and selectable.
     */
    public boolean truncated= false;
    public boolean selectable= false;
    /**
     * For types 7, 9 and 10, makes computeHeight set textOffset so the text block is centered when
     * the icon or a fixed height makes the row taller than its text.
     */
    public boolean autoCenter= false;
    /**
     * Added to textOffset by computeHeight for types 7, 9 and 10.
     */
    public int extraIndent= 0;
    /**
     * Vertical shift computeHeight works out for the text of types 7, 9 and 10; paint adds it to
     * each text line's y in types 9 and 10.
     */
    private int textOffset= 0;
    /**
     * Pixels added to the icon height to get the minimum row height when the icon is shown.
     */
    public static int padding= 6;
    /**
     * Extra pixels added to the bottom of type 15 rows.
     */
    public int extraBottom= 0;
    /**
     * Extra pixels added to type 12 rows after the icon floor is applied.
     */
    public int addedHeight= 0;
    /**
     * Set by computeHeight on fontScale 2 and 5 when the title is long. paint then moves tailText
     * to its own line in types 5, 7 and 10, and splits the tail in type 9.
     */
    private boolean wideText= false;
    /**
     * Type 11's counterpart of wideText: paint draws the tail on a second line with two characters
     * cut from each end.
     */
    private boolean tailWrapped= false;
    /**
     * Added to the height of types 7, 9 and 10 unless the icon floor decided the height.
     */
    public static int bottomPadding= 0;
    /**
     * Type 5 mode 0 only: an extra line under wrappedText on fontScale 2 and 5.
     */
    public String secondaryLine= null;
    /**
     * Type 13: line drawn below items[5] when itemSubs[5] is also set.
     */
    public String noteText= null;
    /**
     * Type 9 with hasCaption: fixed row height; -1 means 24 pixels.
     */
    private int forcedHeight= -1;
    /**
     * Type 9: lets a taller value panel raise the row height, and draws the panel vertically
     * centered beside the badge instead of under the title.
     */
    private boolean hasValueHeight= false;
    /**
     * Type 9 with hasValueHeight: showCheck value given to the value panel when the row is drawn
     * selected; valueCheckedNormal is used otherwise.
     */
    private boolean valueCheckedSelected= false;
    private boolean valueCheckedNormal= false;
    /**
     * Set by computeHeight when a shared-path arrow row must put titleHint on a second line; paint
     * reads it.
     */
    private boolean hintWrapped= false;
    /**
     * Text drawn right after the title on the shared path and in types 12 and 15.
     */
    public String titleHint= null;
    /**
     * Label that getDisplayText returns in preference to text.
     */
    public String altText= null;
    /**
     * Extra line of text. setValue with wrapEnabled fills it with the first part of the value;
     * type 9 draws it as a label right-aligned at the left edge, and other types draw it as a line
     * under the title or subText.
     */
    public String wrappedText= null;
    /**
     * Drawn after subText in the separator band of types 13 and 14; footerHint plays the same role
     * after footer.
     */
    public String subTextHint= null;
    /**
     * Plain lines under wrappedText in types 13 and 14, detailLine2 after detailLine1.
     */
    public String detailLine1= null;
    public String detailLine2= null;
    /**
     * Type 14: line drawn in a separator band like subText, with footerHint after it.
     */
    public String footer= null;
    public String footerHint= null;
    /**
     * Makes setValue split the value: the leading words that fit go to wrappedText, and the rest
     * stays in the panel.
     */
    public boolean wrapEnabled= false;
    /**
     * Value last passed to setValue, minus the part moved into wrappedText.
     */
    public String pendingValue;
    /**
     * Width setValue keeps free for the arrow when hasArrow is set and no image is shown.
     */
    public static int checkWidth= 25;
    public boolean mirrored= false;
    public boolean multiline= false;
    public boolean shadowed= false;
    /**
     * Widens the value area of types 12 and 15 and the selected frames and bars of types 12 and
     * 15.
     */
    public boolean fullWidth=false;
    /**
     * Vertical offset added to the centered item lines of type 12 in gridMode.
     */
    public int scrollY= 0;
    /**
     * Vertical offset added to the button and title of a checkable type 12 row.
     */
    public int valueY= 0;
    /**
     * Type 13: second value panel drawn after items[2], built by setSecondValue.
     */
    private TextPanel secondView= null;
    public boolean bordered= false;
    public boolean animating= false;
    /**
     * Type 13: only its length is used. paint draws that many copies of MainCanvas.gridIcon in
     * 66-pixel cells, and computeHeight adds a flat 120 pixels.
     */
    private int[] gridIcons= null;
    /**
     * Title drawn in the band above the type 13 icon grid.
     */
    public String gridTitle= "\u041f\u043e\u0434\u0430\u0440\u043a\u0438";
    /**
     * Types 9 and 12: paint sets enabled to true before drawing.
     */
    public boolean forceEnabled= false;
    /**
     * Graphics color set when a row is drawn in the selected style; textColorSelected is the
     * counterpart for scrolled rows.
     */
    public int textColorNormal= 16777215;
    public int textColorSelected= 16777215;
    /**
     * When set, paint draws every type except 16 and 19 as a plain fill with the title at x 23,
     * and returns.
     */
    public boolean scrolled= false;
    /**
     * Shared path: puts the value panel in its selected, multi-line mode even on an enabled row.
     */
    public boolean fillSelected= false;
    /**
     * Shared path: draws the row as an inset rounded box with an arrow sprite, adds 18 pixels of
     * height, and may move titleHint to a second line.
     */
    public boolean hasArrow= false;
    /**
     * With hasArrow, keeps the box at the left with the arrow at its right end; when false, the
     * box shifts right and a mirrored arrow sits at its left end.
     */
    public boolean arrowLeft= true;
    /**
     * Puts the value panel into two-column mode instead of single-line mode on the shared path.
     */
    public boolean iconLeft= false;
    /**
     * Copied to the value panel's showCheck at the start of every paint.
     */
    public boolean checkedFlag= false;
    /**
     * In the selected style of types 12 and 15 and of the shared path, chooses Colors.selectedText
     * for the text instead of Colors.text.
     */
    public boolean dim= false;
    /**
     * Text drawn right after the title, or on its own line when a wrap flag is set; it is usually
     * skipped when the title itself had to be cut.
     */
    public String tailText= null;
    /**
     * Title color for unselected rows of types 5 and 7 to 11 and of shared-path arrow rows.
     */
    public int titleColor = Colors.text;
    /**
     * borderColor outlines the selected-style box, fillColor fills it through fillGradient with
     * the same color at both ends, and accentColor outlines pictures in types 13 and 14.
     */
    public static int borderColor= 3109959;
    public static int fillColor= 3707997;
    public static int accentColor= 13816272;
    /**
     * Negative line-step adjustments that tighten the spacing between the stacked text lines of
     * types 5, 7, 8 and 10.
     */
    public static int spacingSmall= -2;
    public static int spacingLarge= -3;

    /**
     * Type 13: style and color choices for itemSubs[3], and whether items[4] is bold.
     */
    public boolean boldItemSub3= false;
    public boolean highlightItemSub3= false;
    public boolean boldItem4= true;
    /**
     * Six label slots. Each type gives them its own meaning, and null slots are skipped in both
     * measuring and drawing.
     */
    public String[] items= new String[6];
    /**
     * Text drawn right after the matching items entry in types 13 and 14.
     */
    public String[] itemSubs= new String[6];
    /**
     * Types 12 and 15: counts the item lines in the height; with gridMode, they are the only
     * content drawn.
     */
    public boolean showItems= false;
    /**
     * Types 12 and 15: draws all items centered above the title, and in the selected style a bar
     * fills the space below them.
     */
    public boolean showItemsLarge= false;
    /**
     * For checkable rows, takes the stripe from rowIndex - 1 instead of using stripe 0 (types 12
     * and 15) or rowIndex (type 17).
     */
    public boolean flipItems= false;
    /**
     * Type 14: outlines the picture in accentColor; when false, drawFrame frames it in
     * MainCanvas.frameColor instead.
     */
    public boolean showBorder= true;
    /**
     * With checkable in types 12 and 15, moves the row down 5 pixels before drawing.
     */
    public boolean showFrame= true;
    /**
     * Height of the button boxes drawn by types 12, 15, 17 and 18.
     */
    public int rowHeight= 15;
    public boolean underline= false;
    /**
     * Fill color of the 15-pixel bands behind subText, footer and the grid title in types 13 and
     * 14.
     */
    private int separatorColor= 2978633;
    /**
     * Type 9 picture: next to a vertically centered value with hasValueHeight, right-aligned
     * before the text otherwise. setValue narrows the type 9 wrap width by its width plus one.
     */
    private Image badge= null;
    private int badgeWidth;
    private int badgeHeight;
    /**
     * Shared vertical offset added to the text of types 5, 7, 8, 10 and 11.
     */
    public static int indentLevel= 0;
    /**
     * Draws the centered grid-mode items of types 12 and 15 one pixel closer together.
     */
    public boolean tightItemSpacing= false;
    /**
     * When not -1, replaces the rowIndex parity as the stripe in the branches that check it.
     */
    public int forcedState= -1;
    /**
     * Type 9: uses the fixed-height layout in computeHeight and a normal-weight title in paint.
     */
    public boolean hasCaption= false;
    /**
     * Type 9 title color when not -1.
     */
    public int titleColorOverride= -1;
    /**
     * Type 15: gives the value panel TextUtils.headerHeight as its height and places the title 4
     * pixels below the top.
     */
    public boolean compactMode= false;
    /**
     * Extra pixels added to the type 15 background fill.
     */
    public int extraHeight= 0;
    /**
     * Type 12: paint sets enabled to false before drawing.
     */
    public boolean forceDisabled= false;
    /**
     * Copied to the value panel's disabled field by setValue.
     */
    public boolean valueDisabled= false;
    /**
     * Type 12 without fullWidth: makes the selected frame and bar one pixel narrower than the
     * screen.
     */
    public boolean squareMode= false;
    /**
     * Type 11: draws MainCanvas.hiddenImage in place of the value panel.
     */
    private boolean hideImage= false;

    /**
     * Stores the sprite and frame for the icon slot of type 16; the frame is applied on each
     * paint, and the sprite is drawn only while icon is null.
     */
    public final void setIconSprite(Sprite sprite, int frame) {
        iconSprite= sprite;
        spriteFrame= frame;
    }

    /**
     * On fontScale 5, every type except 13 and 16 gets a null icon, so such rows neither draw an
     * icon nor reserve space for one; otherwise the image is stored as given.
     */
    public final void setIcon(Image image) {
        if(itemType != 13 && itemType != 16) {
            if(TextUtils.fontScale == 5)
                icon= null;
            else
                icon= image;
        } else {
            icon= image;
        }
    }

    /**
     * Cuts image into equal frames and rebuilds height as a title line plus a label line plus the
     * frame height plus 2, replacing any earlier height. Example: a 120 by 40 image with frames 4
     * and isStatic off gives 30 by 20 frames, 0 to 3 in the top row and 4 to 7 below, with frame 4
     * at rest. frames must be positive unless isStatic, since the width is divided by frameCount.
     */
    public final void setSpriteImage(Image image, int frames) {
        // A static strip is a single row, so each frame takes the whole image height; otherwise
        // the image holds two rows.
        if(isStatic)
            frameHeight= image.getHeight();
        else
            frameHeight= image.getHeight() / 2;

        frameCount= frames;
        // frameLabels is sized from the requested count, before isStatic narrows frameCount to 2.
        if(hasFrameLabels)
            frameLabels= new String[frames];

        if(isStatic)
            frameCount= 2;

        // Integer division: pixels left over at the right edge belong to no frame.
        frameWidth= image.getWidth() / frameCount;
        sprite= new Sprite(image, frameWidth, frameHeight);
        // frameCount is the index of the first frame in the bottom row, and serves as the resting
        // frame.
        restFrame= frameCount;
        currentFrame= 0;

        if(isStatic)
            sprite.setFrame(0);
        else
            sprite.setFrame(restFrame);

        // Saves the renderer font so the line heights can be measured in the item's own fonts and
        // the caller's font comes back at the end.
        int savedFont= fontHelper.getFont();
        fontHelper.setFont(textFont);
        height= 0;
        if(text != null)
            height += fontHelper.getLineHeight();

        fontHelper.setFont(labelFont);
        if(subText != null)
            height += fontHelper.getLineHeight();

        // The sprite height counts once, plus a 2-pixel margin.
        height += sprite.getHeight() + 2;
        fontHelper.setFont(savedFont);
        // An icon at least as tall as the content sets the height to the icon height plus 4.
        if(showImage && icon != null && height <= icon.getHeight())
            height = icon.getHeight() + 4;
    }

    /**
     * Steps currentFrame forward, wrapping from the last frame to 0 (with frameCount 4, 3 goes to
     * 0); nothing changes unless animated.
     */
    public final void nextFrame() {
        if(!animated)
            return;

        currentFrame++;
        if(currentFrame >= frameCount)
            currentFrame= 0;
    }

    /**
     * Steps currentFrame back, wrapping from 0 to frameCount - 1; nothing changes unless animated.
     */
    public final void previousFrame() {
        if(!animated)
            return;

        currentFrame--;
        if(currentFrame < 0)
            currentFrame= frameCount - 1;
    }

    /**
     * Stores the top-left corner, one pixel lower than given. paint moves posY, and posX when
     * frame labels are drawn, so this has to run again before each paint.
     */
    public final void setPosition(int x, int y) {
        posX= x;
        posY= y + 1;
    }

    /**
     * Rebuilds height from zero for the current itemType. It adds one renderer line height per
     * non-null text field, the value panels' heights and fixed margins, then raises the total to
     * the icon floor where the branch applies one. For types 7, 9 and 10 it also sets textOffset,
     * and on fontScale 2 and 5 it may set wideText, tailWrapped or hintWrapped, which paint reads.
     * The value panels must already be laid out by setValue or setSecondValue.
     */
    public final void computeHeight() {
        // Line heights below are taken in textFont until a branch switches to labelFont.
        int savedFont= fontHelper.getFont();
        fontHelper.setFont(textFont);
        height= 0;
        // Type 19 has no height, and paint draws nothing for it.
        if (itemType == 19) {
            return;
        } else if (itemType == 18) {
            if (valueView != null) {
                height += valueView.height;
            }
            height += 4;
            return;
        } else if (itemType == 17) {
            if (text != null) {
                height += fontHelper.getLineHeight();
            }
            height += 4;
        } else if (itemType == 16) {
            if (compact) {
                if (items[0] != null || items[1] != null) {
                    height += fontHelper.getLineHeight();
                    return;
                }
            } else {
                if (items[0] != null) {
                    height += fontHelper.getLineHeight();
                }
                if (items[1] != null) {
                    height += fontHelper.getLineHeight();
                }
                if (items[2] != null) {
                    height += fontHelper.getLineHeight();
                    return;
                }
            }
        } else if (itemType == 9 && hasCaption) {
            if (text != null) {
                height += fontHelper.getLineHeight();
            }
            // startHeight keeps the text height so the centering offset can be worked out after
            // the fixed height replaces it.
            int startHeight = height;
            if (forcedHeight != -1) {
                height = forcedHeight;
            } else {
                height = 24;
            }
            int valueHeight;
            // The value panel can only raise the fixed height, and only with hasValueHeight.
            if (hasValueHeight && valueView != null && (valueHeight = valueView.height) > height) {
                height = valueHeight;
            }
            if (!autoCenter) {
                textOffset = 0;
                return;
            } else {
                // Example: a 14-pixel title in a 24-pixel row gives (24 - 14 - 2) / 2 = 4, so the
                // text starts 4 pixels lower; a negative result is clamped to 0.
                textOffset = (height - startHeight - 2) / 2;
                if (textOffset < 0) {
                    textOffset = 0;
                    return;
                }
            }
        } else if (itemType == 13) {
            int imgH;
            if (showImage && icon != null) {
                imgH = icon.getHeight() + padding;
                // height is still 0 here, so a shown icon adds its height plus padding whenever
                // that sum is positive.
                if (height < imgH) {
                    height += imgH;
                }
            }
            if (text != null) {
                height += fontHelper.getLineHeight();
            }
            if (items[0] != null) {
                height += fontHelper.getLineHeight();
            }
            if (valueView != null) {
                height += valueView.height;
            }
            if (secondView != null) {
                height += secondView.height;
            }
            if (items[3] != null) {
                height += fontHelper.getLineHeight();
            }
            if (items[4] != null) {
                height += fontHelper.getLineHeight();
            }
            if (items[5] != null) {
                height += fontHelper.getLineHeight();
            }
            if (noteText != null) {
                height += fontHelper.getLineHeight();
            }
            if (subText != null) {
                height += fontHelper.getLineHeight();
            }
            if (wrappedText != null) {
                height += fontHelper.getLineHeight();
            }
            if (detailLine1 != null) {
                height += fontHelper.getLineHeight();
            }
            if (detailLine2 != null) {
                height += fontHelper.getLineHeight();
            }
            if (footer != null) {
                height += fontHelper.getLineHeight();
            }
            // Fixed bottom margin; an icon grid adds 120 more.
            height += 20;
            if (gridIcons != null) {
                height += 120;
                return;
            }
        } else if (itemType == 14) {
            int imgH;
            if (showImage && icon != null) {
                imgH = icon.getHeight() + padding;
                if (height < imgH) {
                    height += imgH;
                }
            }
            if (text != null) {
                height += fontHelper.getLineHeight();
            }
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null) {
                    height += fontHelper.getLineHeight();
                }
            }
            if (subText != null) {
                height += fontHelper.getLineHeight();
            }
            if (wrappedText != null) {
                height += fontHelper.getLineHeight();
            }
            if (detailLine1 != null) {
                height += fontHelper.getLineHeight();
            }
            if (detailLine2 != null) {
                height += fontHelper.getLineHeight();
            }
            if (footer != null) {
                height += fontHelper.getLineHeight();
            }
            if (valueView != null) {
                height += valueView.height;
            }
            if (itemType == 14) {
                height += 15;
                return;
            } else {
                height += 20;
                return;
            }
        } else if (itemType == 15) {
            if (showItems || showItemsLarge) {
                for (int i = 0; i < items.length; i++) {
                    if (items[i] != null) {
                        height += fontHelper.getLineHeight();
                    }
                }
            }
            if (compactMode) {
                if (valueView != null) {
                    height += valueView.height;
                }
                height += 4;
            } else {
                if (text != null) {
                    height += fontHelper.getLineHeight();
                }
                height += 12;
            }
            if (showImage && icon != null) {
                int imgH = icon.getHeight() + padding;
                // The icon floor replaces the running total rather than adding to it, unlike in
                // types 13 and 14.
                if (height < imgH) {
                    height = imgH;
                }
            }
            height += extraBottom;
            fontHelper.getLineHeight();

        } else if (itemType == 12) {
            if (showItems || showItemsLarge) {
                for (int i = 0; i < items.length; i++) {
                    if (items[i] != null) {
                        height += fontHelper.getLineHeight();
                    }
                }
            }

            if (text != null) {
                height += fontHelper.getLineHeight();
            }

            if (valueView != null) {
                height += valueView.height;
            }

            height += 4;
            if (showImage && icon != null) {
                int imgH = icon.getHeight() + padding;
                if (height < imgH) {
                    height = imgH;
                }
            }

            height += addedHeight;
        } else if (itemType == 11) {
            if (text != null) {
                height = fontHelper.getLineHeight();
            }

            // On platforms 2 and 5, a long title with a tail is drawn with the tail on a second
            // line. This branch marks that layout through tailWrapped and adds a line for it
            // only when the value panel wraps.
            if ((TextUtils.fontScale == 2 || TextUtils.fontScale == 5) &&
                    text != null && text.length() > 5 && tailText != null) {
                tailWrapped = true;
                if (valueView != null && valueView.getLineCount() > 1) {
                    height += fontHelper.getLineHeight();
                }
            }

            if (valueView != null) {
                height += valueView.height;
                height += 1;
            }

            if (showImage && icon != null) {
                int imgH = icon.getHeight() + padding;
                if (height < imgH) {
                    height = imgH;
                }
            }
        } else if (itemType == 8) {
            if (subText != null) {
                height += fontHelper.getLineHeight();
            }

            if (valueView != null) {
                height += valueView.height + 1;
            }

            if (showImage && icon != null) {
                int imgH = icon.getHeight() + padding;
                if (height < imgH) {
                    height = imgH;
                }
            }
        } else if (itemType == 7 || itemType == 9 || itemType == 10) {
            if (text != null) {
                height += fontHelper.getLineHeight();
                if (itemType != 10 && itemType != 7) {
                    // Type 9 adds the line for any title longer than 4 characters; types 7 and 10
                    // add it only for titles longer than 9 characters that have a tail.
                    if (itemType == 9 && (TextUtils.fontScale == 5 || TextUtils.fontScale == 2) && text.length() > 4) {
                        height += fontHelper.getLineHeight();
                        wideText = true;
                    }
                } else if ((TextUtils.fontScale == 2 || TextUtils.fontScale == 5) &&
                        text.length() > 9 && tailText != null) {
                    height += fontHelper.getLineHeight();
                    wideText = true;
                }
            }

            fontHelper.setFont(labelFont);
            if (subText != null) {
                height += fontHelper.getLineHeight();
            }

            // Gap between the panel and the content above it: 2 for type 9, -1 for type 10, and
            // for type 7 1 without subText or -1 with it.
            int gap = 2;
            if (itemType == 10) {
                gap = -1;
            } else if (itemType == 7) {
                if (subText == null) {
                    gap = 1;
                } else {
                    gap = -1;
                }
            }

            if (valueView != null) {
                height += valueView.height + gap;
            }

            // minTop records the floor only when the icon raised the height, so bottomPadding is
            // skipped in exactly that case. Example: content 30 with a 40-pixel icon and padding 6
            // gives height 46 and minTop 46, so no padding is added; with content 50 the icon does
            // not matter and bottomPadding is added.
            int startHeight = height;
            int minTop = 0;
            if (showImage && icon != null) {
                int imgH = icon.getHeight() + padding;
                if (height < imgH) {
                    minTop = imgH;
                    height = imgH;
                }
            }

            if (height > minTop) {
                height += bottomPadding;
            }

            // autoCenter centers the text block in the extra height the icon floor added.
            if (autoCenter) {
                textOffset = (height - startHeight - 2) / 2;
                if (textOffset < 0) {
                    textOffset = 0;
                }
            } else {
                textOffset = 0;
            }

            // extraIndent moves the text further down, on top of any centering.
            textOffset += extraIndent;
            // A wrapped type 9 title on fontScale 2 and 5 starts 8 pixels down, replacing both the
            // centered offset and extraIndent.
            if (itemType == 9 && wideText &&
                    (TextUtils.fontScale == 5 || TextUtils.fontScale == 2)) {
                textOffset = 8;
                return;
            }
        } else if (itemType == 5) {
            if (mode != 1 && mode != 2) {
                if (text != null) {
                    height += fontHelper.getLineHeight();
                }

                fontHelper.setFont(labelFont);
                if (subText != null) {
                    height += fontHelper.getLineHeight();
                }

                if (wrappedText != null) {
                    height += fontHelper.getLineHeight();
                }

                if ((TextUtils.fontScale == 5 || TextUtils.fontScale == 2) && secondaryLine != null) {
                    height += fontHelper.getLineHeight();
                }
            } else {
                if (text != null) {
                    height += fontHelper.getLineHeight();
                    if ((TextUtils.fontScale == 2 || TextUtils.fontScale == 5) && text.length() > 9 && tailText != null) {
                        height += fontHelper.getLineHeight();
                        wideText = true;
                    }
                }

                fontHelper.setFont(labelFont);
                if (valueView != null) {
                    height += valueView.height - 1;
                }

                if (enabled == false) {
                    if (subText != null) {
                        height += fontHelper.getLineHeight();
                    }

                    if (wrappedText != null) {
                        height += fontHelper.getLineHeight();
                    }
                }
            }

            // The icon floor applies to both modes, and the caller's font is restored before
            // returning.
            if (showImage && icon != null) {
                int imgH = icon.getHeight() + padding;
                if (height < imgH) {
                    height = imgH;
                }
            }

            fontHelper.setFont(savedFont);
            return;
        } else {
            // This is the shared layout for the remaining types. On platforms 2 and 5, an arrow
            // row whose text is longer than 8 or 2 characters puts its titleHint on a second
            // line.
            if (text != null) {
                height += fontHelper.getLineHeight();
                if (hasArrow) {
                    int limit = -1;
                    if (TextUtils.fontScale == 2) {
                        limit = 8;
                    } else if (TextUtils.fontScale == 5) {
                        limit = 2;
                    }
                    if (limit != -1 && text.length() > limit && titleHint != null) {
                        hintWrapped = true;
                        height += fontHelper.getLineHeight();
                    }
                }
            }

            fontHelper.setFont(labelFont);
            if (subText != null) {
                height += fontHelper.getLineHeight();
            }

            if (wrappedText != null) {
                height += fontHelper.getLineHeight();
            }

            // The value panel gets 2 pixels of spacing; the title and hint lines come first, then
            // subText and wrappedText in labelFont.
            if (valueView != null) {
                height += valueView.height + 2;
            }

            fontHelper.setFont(savedFont);
            if (showImage && icon != null) {
                int imgH = icon.getHeight() + padding;
                if (height < imgH) {
                    height = imgH;
                }
            }

            // paint insets the arrow box 7 pixels at top and bottom and moves its text 12 pixels
            // down, and an arrow row gets 18 extra pixels here.
            if (hasArrow) {
                height += 18;
            }
        }
    }

    /**
     * Sets height to minimum, raised to the icon height plus padding when the icon is shown;
     * example: minimum 20 with a 40-pixel icon and padding 6 gives 46. paint recomputes the height
     * for most types, so this value lasts only where paint skips computeHeight, such as type 3,
     * types 17 and 18, or shared-path rows without a value panel.
     */
    public final void setHeight(int minimum) {
        if(showImage && icon != null) {
            int imgH= icon.getHeight() + padding;
            if(minimum < imgH)
                minimum= imgH;
        }

        height= minimum;
    }

    /**
     * Same fontScale 5 rule as setIcon: types other than 13 and 16 keep showImage false there, so
     * icon space and icon floors drop out of their layout.
     */
    public final void setShowImage(boolean show) {
        if(itemType != 13 && itemType != 16) {
            if(TextUtils.fontScale == 5)
                showImage= false;
            else
                showImage= show;
        } else {
            showImage= show;
        }
    }

    /**
     * Returns altText when it is set, else text, which may be null.
     */
    public final String getDisplayText() {
        if(altText != null)
            return altText;
        else
            return text;
    }

    /**
     * Builds the second value panel for type 13 only; a null value or any other type drops it. The
     * panel's first line is indented by the bold width of items[2], so the value continues on that
     * label's line, and it is laid out to the screen width less 20. The indent is read from
     * items[2], so set that slot first.
     */
    public final void setSecondValue(String value) {
        if(value != null && itemType == 13) {
            if(secondView == null)
                secondView= new TextPanel();
            secondView.setHighlightOffset(shadowed);
            secondView.highlightText= centered;
            secondView.highlightFlag= mirrored;
            secondView.setText(value);
            secondView.fitHeight= false;
            secondView.outlined= false;
            secondView.setPosition(posX, posY);
            // paint draws the label bold, so its width is measured with style 1, and afterwards
            // the caller's style is put back.
            int savedStyle= fontHelper.style;
            fontHelper.style= 1;
            secondView.indentOffset= fontHelper.stringWidth(items[2]);
            fontHelper.style= 0;
            secondView.firstLineIndent= true;
            secondView.layout(MainCanvas.screenWidth-20, 1);
            fontHelper.style= savedStyle;
        } else {
            secondView= null;
        }
    }

    /**
     * Stores value in pendingValue and rebuilds the value panel for the current type. For type 14
     * no panel is kept; type 13 gets a label-indented panel like setSecondValue; every other type
     * wraps to a width derived from width, the image, the arrow and the type, may split off a
     * wrappedText line, and gets a height of title line, subText line and panel height plus 2. A
     * null value drops the panel without touching height.
     */
    public final void setValue(String value) {
        pendingValue= value;
        // Type 14 has no value panel: a non-null value only clears it, while pendingValue still
        // keeps the text.
        if(pendingValue != null && itemType == 14) {
            valueView= null;
            return;
        }
        // Type 13: the first line is indented by the bold width of items[1], so the value
        // continues after that label; paint draws the panel 2 pixels above the label line.
        if(pendingValue != null && itemType == 13) {
            if(valueView == null)
                valueView= new TextPanel();
            valueView.setHighlightOffset(shadowed);
            valueView.highlightText= centered;
            valueView.highlightFlag= mirrored;
            valueView.setText(pendingValue);
            valueView.fitHeight= false;
            valueView.outlined= false;
            valueView.setPosition(posX, posY);
            int savedStyle= fontHelper.style;
            fontHelper.style= 1;
            valueView.indentOffset= fontHelper.stringWidth(items[1]);
            fontHelper.style= 0;
            valueView.firstLineIndent= true;
            valueView.layout(MainCanvas.screenWidth-20, 1);
            fontHelper.style= savedStyle;
            return;
        }
        // Wrap width: the row width less margins and the icon when an image is shown, less
        // checkWidth for an arrow, or less 6 otherwise. Example: width 240 with a 40-pixel icon
        // gives 240 - 2 - 2 - 40 - 2 = 194; with hasArrow and no image, 240 - 6 - 25 = 209.
        // showImage with a null icon keeps the full width.
        if(pendingValue != null) {
            int textWidth= width;
            if(showImage)
            {
                if(icon != null)
                    textWidth= (width - 2) - 2 - icon.getWidth() - 2;
            } else
            if(hasArrow)
                textWidth= (width - 2) - 2 - checkWidth - 2;
            else
                textWidth= (width - 2) - 2 - 2;
            // Type 12 replaces the width above: the screen width less 20 with fullWidth, else a
            // third of the screen plus 10; on a 240-pixel screen that is 240 - 160 + 10 = 90.
            if(itemType == 12)
                if(fullWidth)
                    textWidth= MainCanvas.screenWidth - 20;
                else
                    textWidth= (MainCanvas.screenWidth - 2*MainCanvas.screenWidth/3) + 10;
            // Type 6 spans the screen, type 9 loses the badge width plus 1, and type 15 uses half
            // the screen beside a title or the screen width less 20 without one.
            if(itemType == 6)
                textWidth= MainCanvas.screenWidth;
            else if(itemType == 9)
            {
                if(badge != null)
                    textWidth -= badgeWidth + 1;
            } else if(itemType == 15)
            {
                if(text != null)
                    textWidth= MainCanvas.screenWidth / 2;
                else
                    textWidth= MainCanvas.screenWidth - 20;
            }
            // Only when wrapEnabled is set, the first part that fits goes into wrappedText. The
            // rest, starting after the space where the text was cut, stays as the panel text.
            if(wrapEnabled)
            {
                wrappedText= wrapText(textWidth-arrowImage.getWidth(), pendingValue);
                // Example: "aa bb cc" wrapped to "aa bb" leaves "cc" for the panel; when wrapText
                // returns the whole value, pendingValue stays as it is.
                if(wrappedText.length() < pendingValue.length())
                    pendingValue= pendingValue.substring(wrappedText.length() + 1);
            }
            // Reusing the panel keeps any panel state not set below, such as the modes paint chose
            // earlier.
            if(valueView == null)
                valueView= new TextPanel();
            valueView.truncated= truncated;
            valueView.animating= animating;
            valueView.disabled= valueDisabled;
            valueView.bordered= bordered;
            valueView.setHighlightOffset(shadowed);
            valueView.multiline= multiline;
            valueView.underlined= underlined;
            valueView.firstLineIndent= false;
            valueView.selectable= selectable;
            valueView.highlightFlag= mirrored;
            valueView.setText(pendingValue);
            valueView.fitHeight= false;
            valueView.outlined= false;
            valueView.setPosition(posX, posY);
            valueView.highlightText= centered;
            valueView.trimLines= true;
            // Types other than 8, 9 and 10 start in two-column mode with iconLeft, or single-line
            // mode otherwise; paint may switch the mode again before drawing.
            if(itemType != 8 && itemType != 9 && itemType != 10 && itemType != 13 && itemType != 14)
                if(iconLeft)
                    valueView.setTwoColumn(true);
                else
                    valueView.setSingleLine(true);
            // Height is rebuilt here instead of by computeHeight: the title line in textFont,
            // then, in labelFont, the laid-out panel and subText.
            int savedFont= fontHelper.getFont();
            fontHelper.setFont(textFont);
            height= 0;
            if(text != null)
            {
                height += fontHelper.getLineHeight();
                // Type 8 draws its title on the panel's first line, so that line is indented by
                // the bold title width.
                if(itemType == 8)
                {
                    int savedStyle= fontHelper.style;
                    fontHelper.style= 1;
                    valueView.indentOffset= fontHelper.stringWidth(text);
                    fontHelper.style= savedStyle;
                    valueView.firstLineIndent= true;
                }
            }
            fontHelper.setFont(labelFont);
            // Layout has to run before the panel height is read below, and it uses the wrap width
            // worked out above.
            valueView.layout(textWidth, 1);
            if(subText != null)
                height += fontHelper.getLineHeight();
            height += valueView.height + 2;
            fontHelper.setFont(savedFont);
            // As in setSpriteImage, an icon at least as tall as the content sets the height to the
            // icon height plus 4.
            if(showImage && icon != null && height <= icon.getHeight())
                height= icon.getHeight() + 4;
        } else {
            valueView= null;
        }
    }

    /**
     * Installs the renderer shared by all items; every measuring and drawing method here reads it.
     */
    public static final void setFontHelper(TextRenderer textRenderer) {
        fontHelper = textRenderer;
    }

    /**
     * Nulls all six item slots; computeHeight and paint skip null slots, so the item lines
     * disappear at the next measure.
     */
    public final void clearItems() {
        for (int i = 0; i < items.length; i++) {
            items[i] = null;
        }
    }

    /**
     * Nulls all six item suffixes; the items stay and are drawn without trailing text.
     */
    public final void clearItemSubs() {
        for (int i = 0; i < itemSubs.length; i++) {
            itemSubs[i] = null;
        }
    }

    /**
     * Stores the badge and caches its size, or zeroes the size for null.
     */
    public final void setBadge(Image image) {
        badge= image;
        if(badge != null)
        {
            badgeWidth= badge.getWidth();
            badgeHeight= badge.getHeight();
        } else
        {
            badgeWidth= 0;
            badgeHeight= 0;
        }
    }

    /**
     * Draws the row at posX and posY. Each itemType has its own branch that picks the stripe fill
     * from rowIndex parity or forcedState, recomputes the height where needed, draws pictures,
     * text lines and the value panel from top to bottom while advancing posY, and writes the saved
     * renderer and Graphics state back. enabled false selects the selected style: a fillColor box,
     * a borderColor outline, selected text colors and a selected value panel.
     */
    public final void paint(Graphics graphics, int rowIndex) {
        // Type 19 draws nothing, matching its zero height in computeHeight.
        if(itemType == 19)
            return;
        // Saved so that each branch can write back the caller's Graphics color and renderer font,
        // color and style before returning.
        int savedColor= graphics.getColor();
        int savedFont= fontHelper.getFont();
        int savedTextColor= fontHelper.getColor();
        int savedStyle= fontHelper.style;
        // Refreshes the panel's check mark from checkedFlag on every paint.
        if(valueView != null)
            valueView.showCheck= checkedFlag;
        // Type 16: one or two label lines or a slider, with an optional picture at the left.
        if(itemType == 16)
        {
            // With an image, the text starts at 5 + image width + 4; example: a 40-pixel icon puts
            // it at x 49.
            int labelX= 4;
            int textX= 4 + 1;
            if(showImage)
                if(icon != null)
                {
                    int imageWidth= icon.getWidth();
                    labelX= 4 + 1;
                    textX= ((4 + 1) + imageWidth) + 4;
                } else
                if(iconSprite != null)
                {
                    int imageWidth= iconSprite.getWidth();
                    labelX= 4 + 1;
                    textX= ((4 + 1) + imageWidth) + 4;
                }
            int selected = 0;
            if(enabled)
            {
                // Stripe from row parity unless forcedState pins it.
                stripeIndex= rowIndex % 2;
                if(forcedState != -1)
                    stripeIndex= forcedState;
                if(stripeIndex == 0)
                {
                    bgColor= normalBgColor;
                    graphics.setColor(normalBgColor);
                    if(valueView != null)
                        valueView.gradientStart= normalBgColor;
                } else
                if(stripeIndex == 1)
                {
                    bgColor= altBgColor;
                    graphics.setColor(altBgColor);
                }
                // Height is recomputed before the fill so the background matches the current
                // content; the fill spans the full screen width and is one pixel taller than the
                // row.
                computeHeight();
                graphics.fillRect(0, posY, MainCanvas.screenWidth, height+1);
            } else
            {
                int prevColor= graphics.getColor();
                selected = 1;
                computeHeight();
                // Selected style: fillGradient with fillColor at both ends, inset 1 pixel at each
                // side, then a borderColor outline.
                ShapeDraw.fillGradient(graphics, fillColor, fillColor, posX+1, posY, width-2, height);
                graphics.setColor(borderColor);
                ShapeDraw.drawOutline(graphics, posX + 1, posY, width - 2, height);
                graphics.setColor(prevColor);
            }
            int savedStyle2= fontHelper.style;
            int savedTextColor2= fontHelper.getColor();
            // Slider: items[0] at the left and items[1] right-aligned at the right, with the track
            // between them; lineStart and lineEnd stay at the margins when a label is missing.
            if(compact)
            {
                int rightEdge= (MainCanvas.screenWidth - 4) - 1;
                int lineStart= 4 + 1;
                int lineEnd = rightEdge;
                if(items[0] != null)
                {
                    fontHelper.style= 0;
                    if(selected != 0)
                        fontHelper.setColor(Colors.selectedText);
                    else
                        fontHelper.setColor(Colors.text);
                    fontHelper.drawString(graphics, items[0], 5, posY + 0, Graphics.TOP | Graphics.LEFT);
                    // The track starts 3 pixels past the left label, since 5 + width + 3 = 8 +
                    // width.
                    lineStart= 8 + fontHelper.stringWidth(items[0]);
                }
                if(items[1] != null)
                {
                    fontHelper.style= 0;
                    if(selected != 0)
                        fontHelper.setColor(Colors.selectedText);
                    else
                        fontHelper.setColor(Colors.text);
                    int itemX= rightEdge - fontHelper.stringWidth(items[1]);
                    fontHelper.drawString(graphics, items[1], itemX, posY + 0, Graphics.TOP | Graphics.LEFT);
                    // The track ends 3 pixels before the right label.
                    lineEnd= itemX - 3;
                }
                // The track is three 1-pixel lines, the first one pixel above the middle of the
                // text line, in highlightColor, midColor and shadowColor.
                int lineY= (posY - 1) + fontHelper.getLineHeight() / 2;
                graphics.setColor(highlightColor);
                graphics.drawLine(lineStart, lineY, lineEnd, lineY);
                lineY++;
                graphics.setColor(midColor);
                graphics.drawLine(lineStart, lineY, lineEnd, lineY);
                lineY++;
                graphics.setColor(shadowColor);
                graphics.drawLine(lineStart, lineY, lineEnd, lineY);
                if(MainCanvas.sliderKnob != null)
                {
                    // The knob is centered on the bottom track line.
                    int knobY= lineY - MainCanvas.sliderKnob.getHeight() / 2;
                    // Clamping writes back to sliderValue. If sliderMin equals sliderMax, the
                    // value ends equal to sliderMin, so the proportional formula and its zero
                    // divisor are never reached.
                    if(sliderValue < sliderMin)
                        sliderValue= sliderMin;
                    if(sliderValue > sliderMax)
                        sliderValue= sliderMax;
                    int knobX;
                    // The ends pin the knob inside the track; in between, the knob's center
                    // follows the value. Example: lineStart 50, lineEnd 190, range 0 to 10, value
                    // 5 and a 10-pixel knob give 50 - 5 + 5 * 140 / 10 = 115.
                    if(sliderValue == sliderMin)
                        knobX= lineStart;
                    else
                    if(sliderValue == sliderMax)
                        knobX= (lineEnd - MainCanvas.sliderKnob.getWidth());
                    else
                        knobX= (lineStart - MainCanvas.sliderKnob.getWidth() / 2) + ((sliderValue - sliderMin) * (lineEnd - lineStart)) / (sliderMax - sliderMin);
                    graphics.drawImage(MainCanvas.sliderKnob, knobX, knobY, Graphics.TOP | Graphics.LEFT);
                }
            } else
            {
                // Stacked labels: items[0] bold, and items[1] on the next line, or on the first
                // line when items[0] is null.
                if(items[0] != null)
                {
                    fontHelper.style= 1;
                    fontHelper.setColor(Colors.text);
                    fontHelper.drawString(graphics, items[0], textX, posY + 0, Graphics.TOP | Graphics.LEFT);
                }
                if(items[1] != null)
                {
                    fontHelper.style= 0;
                    if(selected != 0)
                        fontHelper.setColor(Colors.selectedText);
                    else
                        fontHelper.setColor(Colors.text);
                    fontHelper.drawString(graphics, items[1], textX, items[0] != null ? posY + fontHelper.getLineHeight() : posY, Graphics.TOP | Graphics.LEFT);
                }
                // icon takes precedence over iconSprite; both are drawn at labelX, the icon at the
                // row top.
                if(icon != null)
                    graphics.drawImage(icon, labelX, posY + 0, Graphics.TOP | Graphics.LEFT);
                else
                if(iconSprite != null)
                {
                    // Centers the sprite vertically, rounding up on an odd remainder. Example: row
                    // 30 and sprite 15 leave 15; 2 * 7 + 15 = 29 < 30, so the offset is 8.
                    int spriteOffsetY= height - iconSprite.getHeight();
                    if(2*(spriteOffsetY / 2) + iconSprite.getHeight() < height)
                        spriteOffsetY= spriteOffsetY / 2 + 1;
                    else
                        spriteOffsetY /= 2;
                    iconSprite.setFrame(spriteFrame);
                    iconSprite.setRefPixelPosition(labelX, posY + spriteOffsetY);
                    iconSprite.paint(graphics);
                }
            }
            // Type 16 writes back the style and color read after its fill rather than those read
            // on entry.
            fontHelper.style= savedStyle2;
            fontHelper.setColor(savedTextColor2);
            fontHelper.setFont(savedFont);
            graphics.setColor(savedColor);
            return;
        }
        // Scrolled rows of every type other than 16 and 19 end here: a fill 1 pixel inside the top
        // and the bottom, and the title in normal style at x 23.
        if(scrolled)
        {
            graphics.setColor(normalBgColor);
            graphics.fillRect(posX, posY + 1, width, height - 2);
            if(text != null)
            {
                if(scrolled)
                {
                    fontHelper.style= 0;
                    fontHelper.setColor(Colors.selectedText);
                    fontHelper.drawString(graphics, text, 23, posY + 1, Graphics.TOP | Graphics.LEFT);
                }
            }
            fontHelper.setColor(savedTextColor);
            fontHelper.setFont(savedFont);
            fontHelper.style= savedStyle;
            graphics.setColor(savedColor);
            return;
        }
        // Type 14: a centered card with the picture, a centered title with tail, centered item
        // lines with suffixes, separator bands for subText and footer, plain lines between them,
        // and the value panel. Every line is drawn 12 pixels below the advancing posY.
        if(itemType == 14)
        {
            int iconX= 4;
            int iconY= posY + 12;
            // showImage only decides whether the picture is centered; any non-null icon is drawn,
            // at x 4 when not centered.
            if(showImage && icon != null)
            {
                int imageWidth= icon.getWidth();
                iconX= (MainCanvas.screenWidth - imageWidth) / 2;
            }
            int rightLimit= MainCanvas.screenWidth - 5;
            if(enabled)
            {
                stripeIndex= rowIndex % 2;
                if(forcedState != -1)
                    stripeIndex= forcedState;
                if(stripeIndex == 0)
                {
                    bgColor= normalBgColor;
                    graphics.setColor(normalBgColor);
                    if(valueView != null)
                        valueView.gradientStart= normalBgColor;
                } else
                if(stripeIndex == 1)
                {
                    bgColor= altBgColor;
                    graphics.setColor(altBgColor);
                    if(valueView != null)
                        valueView.gradientStart= altBgColor;
                }
                computeHeight();
                // Full-width fill, one pixel taller than the row, after the height is recomputed.
                graphics.fillRect(0, posY, MainCanvas.screenWidth, height+1);
            } else
            {
                int prevColor= graphics.getColor();
                computeHeight();
                ShapeDraw.fillGradient(graphics, fillColor, fillColor, posX + 1, posY, width - 2, height);
                graphics.setColor(borderColor);
                ShapeDraw.drawOutline(graphics, posX + 1, posY, width - 2, height);
                graphics.setColor(prevColor);
            }
            if(icon != null)
            {
                graphics.drawImage(icon, iconX, iconY, Graphics.TOP | Graphics.LEFT);
                // showBorder chooses an accentColor outline around the picture; otherwise
                // drawFrame frames it in MainCanvas.frameColor.
                if(showBorder)
                {
                    graphics.setColor(accentColor);
                    ShapeDraw.drawOutline(graphics, iconX - 1, iconY - 1, icon.getWidth() + 1, icon.getHeight() + 2);
                } else
                {
                    ShapeDraw.drawFrame(graphics, MainCanvas.frameColor, iconX, iconY, icon.getWidth(), icon.getHeight());
                }
                // posY moves below the picture with a 4-pixel gap, and since posY is a field, the
                // row's stored top changes too.
                posY += icon.getHeight() + 4;
            }
            if(text != null)
            {
                fontHelper.style= 0;
                fontHelper.setColor(Colors.text);
                // The title is centered on the full width; the tail follows 3 pixels after it and
                // is limited to the space left before rightLimit.
                int titleX= (MainCanvas.screenWidth - fontHelper.stringWidth(text)) / 2;
                int usedWidth= drawTextFit(graphics, text, titleX, posY+12, rightLimit);
                // drawTextFit returns -1 when it had to cut the title, and the tail is then
                // skipped.
                if(tailText != null && usedWidth != -1)
                {
                    fontHelper.style= 0;
                    fontHelper.setColor(Colors.text);
                    drawTextFit(graphics, tailText, titleX + usedWidth + 3, posY+12, (rightLimit - titleX - usedWidth) - 3);
                }
                posY += fontHelper.getLineHeight();
            }
            fontHelper.style= 0;
            fontHelper.setColor(Colors.text);
            int lineH= fontHelper.getLineHeight();
            int itemY= posY;
            // Only set slots take a line, so gaps in items close up; each suffix follows its item
            // 3 pixels to the right.
            for(int i= 0; i < items.length; i++)
                if(items[i] != null)
                {
                    int itemX= (MainCanvas.screenWidth - fontHelper.stringWidth(items[i])) / 2;
                    fontHelper.drawString(graphics, items[i], itemX, itemY+12, Graphics.TOP | Graphics.LEFT);
                    if(itemSubs[i] != null)
                    {
                        int itemWidth= fontHelper.stringWidth(items[i]);
                        fontHelper.drawString(graphics, itemSubs[i], itemX + itemWidth + 3, itemY+12, Graphics.TOP | Graphics.LEFT);
                    }
                    itemY += lineH;
                }

            // A 4-pixel gap separates the items from what follows.
            posY= itemY + 4;
            fontHelper.style= 0;
            fontHelper.setColor(Colors.selectedText);
            if(subText != null)
            {
                // The band is 15 pixels tall and extends past the screen width by
                // TextUtils.marginX; subText starts at x 23 in Colors.selectedText, with
                // subTextHint 3 pixels after it.
                graphics.setColor(separatorColor);
                graphics.fillRect(0, posY + 12, MainCanvas.screenWidth + TextUtils.marginX, 15);
                int subWidth= drawTextFit(graphics, subText, 23, posY+12, MainCanvas.screenWidth - 23);
                if(subTextHint != null && subWidth != -1)
                    drawTextFit(graphics, subTextHint, 23 + subWidth + 3, posY+12, (rightLimit - subWidth) - 3);
                posY += fontHelper.getLineHeight();
            }
            fontHelper.style= 0;
            fontHelper.setColor(Colors.text);
            if(wrappedText != null)
            {
                // Plain lines in Colors.text at x 5.
                fontHelper.drawString(graphics, wrappedText, 4 + 1, posY+12, Graphics.TOP | Graphics.LEFT);
                posY += fontHelper.getLineHeight();
            }
            if(detailLine1 != null)
            {
                fontHelper.drawString(graphics, detailLine1, 4 + 1, posY+12, Graphics.TOP | Graphics.LEFT);
                posY += fontHelper.getLineHeight();
            }
            if(detailLine2 != null)
            {
                fontHelper.drawString(graphics, detailLine2, 4 + 1, posY+12, Graphics.TOP | Graphics.LEFT);
                posY += fontHelper.getLineHeight();
            }
            fontHelper.style= 0;
            fontHelper.setColor(Colors.selectedText);
            if(footer != null)
            {
                // footer is drawn in a band like subText, with footerHint after it.
                graphics.setColor(separatorColor);
                graphics.fillRect(0, posY + 12, MainCanvas.screenWidth + TextUtils.marginX, 15);
                int footWidth= drawTextFit(graphics, footer, 23, posY+12, MainCanvas.screenWidth - 23);
                if(footerHint != null && footWidth != -1)
                    drawTextFit(graphics, footerHint, 23 + footWidth + 3, posY+12, (rightLimit - footWidth) - 3);
                posY += fontHelper.getLineHeight();
            }
            fontHelper.style= 0;
            fontHelper.setColor(Colors.text);
            if(valueView != null)
            {
                // The value panel is drawn last, 2 pixels left of the screen edge.
                valueView.setPosition(-2, posY+12);
                valueView.paintAll(graphics);
            }
            fontHelper.setColor(savedTextColor);
            fontHelper.setFont(savedFont);
            fontHelper.style= savedStyle;
            graphics.setColor(savedColor);
            return;
        }
        if(itemType == 13)
        {
            int iconX= 4;
            int iconY= posY + 12;
            if(showImage && icon != null)
            {
                int imageWidth= icon.getWidth();
                iconX= (MainCanvas.screenWidth - imageWidth) / 2;
            }
            int textLimit= MainCanvas.screenWidth - 8;
            // Unlike type 14, the stripe here ignores forcedState, and the fill is 15 pixels
            // taller than the row.
            if(enabled)
            {
                stripeIndex= rowIndex % 2;
                if(stripeIndex == 0)
                {
                    bgColor= normalBgColor;
                    graphics.setColor(normalBgColor);
                    if(valueView != null)
                        valueView.gradientStart= normalBgColor;
                } else
                if(stripeIndex == 1)
                {
                    bgColor= altBgColor;
                    graphics.setColor(altBgColor);
                    if(valueView != null)
                        valueView.gradientStart= altBgColor;
                }
                computeHeight();
                graphics.fillRect(0, posY, MainCanvas.screenWidth, height+15);
            } else
            {
                int prevColor= graphics.getColor();
                computeHeight();
                ShapeDraw.fillGradient(graphics, fillColor, fillColor, posX + 1, posY, width - 2, height);
                graphics.setColor(borderColor);
                ShapeDraw.drawOutline(graphics, posX + 1, posY, width - 2, height);
                graphics.setColor(prevColor);
            }
            if(icon != null)
            {
                int imgW;
                // A picture wider than the screen is clipped to x 7 through the screen width less
                // 7 and outlined at a fixed width; the caller's clip is saved and restored around
                // the draw.
                if((imgW=icon.getWidth() + 1) > MainCanvas.screenWidth)
                {
                    int clipX= graphics.getClipX();
                    int clipY= graphics.getClipY();
                    int clipWidth= graphics.getClipWidth();
                    int clipHeight= graphics.getClipHeight();
                    graphics.setClip(7, clipY, MainCanvas.screenWidth - 14, clipHeight);
                    graphics.drawImage(icon, iconX, iconY, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    int frameW= MainCanvas.screenWidth - 13;
                    graphics.setColor(accentColor);
                    ShapeDraw.drawOutline(graphics, 6, iconY - 1, frameW, icon.getHeight() + 2);
                } else
                {
                    // Narrower pictures are outlined starting one pixel above and left of them.
                    graphics.drawImage(icon, iconX, iconY, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(accentColor);
                    ShapeDraw.drawOutline(graphics, iconX - 1, iconY - 1, imgW, icon.getHeight() + 2);
                }
                posY += icon.getHeight() + 4;
            }
            if(text != null)
            {
                fontHelper.style= 1;
                fontHelper.setColor(Colors.text);
                // Bold title at x 8; the normal-weight tail follows directly, without the 3-pixel
                // gap that other rows use.
                int usedWidth= drawTextFit(graphics, text, 8, posY+12, textLimit);
                if(tailText != null && usedWidth != -1)
                {
                    fontHelper.style= 0;
                    fontHelper.setColor(Colors.text);
                    drawTextFit(graphics, tailText, 8 + usedWidth, posY+12, (textLimit - usedWidth) - 3);
                }
                posY += fontHelper.getLineHeight();
            }
            // items[0] to items[5] are bold label lines; their itemSubs entries follow directly in
            // normal weight, except where noted below.
            if(items[0] != null)
            {
                fontHelper.style= 1;
                fontHelper.setColor(Colors.text);
                int usedWidth= drawTextFit(graphics, items[0], 8, posY+12, textLimit);
                if(itemSubs[0] != null && usedWidth != -1)
                {
                    fontHelper.style= 0;
                    fontHelper.setColor(Colors.text);
                    drawTextFit(graphics, itemSubs[0], 8 + usedWidth, posY+12, (textLimit - usedWidth) - 3);
                }
                posY += fontHelper.getLineHeight();
            }
            int valueShift;
            // Value panels are shifted left by 7 pixels on fontScale 1 and by 3 otherwise.
            if(TextUtils.fontScale == 1)
                valueShift= -7;
            else
                valueShift= -3;
            if(items[1] != null)
            {
                fontHelper.style= 1;
                fontHelper.setColor(Colors.text);
                fontHelper.drawString(graphics, items[1], 8, posY+12, Graphics.TOP | Graphics.LEFT);
                // The panel starts 2 pixels above the label line, and its first line is indented
                // by the label's bold width (see setValue), so the value continues beside the
                // label; posY then moves by the panel height less those 2 pixels.
                if(valueView != null)
                {
                    valueView.setPosition(8 + valueShift, (posY - 2)+12);
                    valueView.paintAll(graphics);
                    posY += valueView.height;
                    posY -= 2;
                }
            }
            if(items[2] != null)
            {
                fontHelper.style= 1;
                fontHelper.setColor(Colors.text);
                fontHelper.drawString(graphics, items[2], 8, posY+12, Graphics.TOP | Graphics.LEFT);
                // secondView is placed the same way for items[2].
                if(secondView != null)
                {
                    secondView.setPosition(8 + valueShift, (posY - 2)+12);
                    secondView.paintAll(graphics);
                    posY += secondView.height;
                    posY -= 2;
                }
            }
            if(items[3] != null)
            {
                fontHelper.style= 1;
                fontHelper.setColor(Colors.text);
                int usedWidth= drawTextFit(graphics, items[3], 8, posY+12, textLimit);
                if(itemSubs[3] != null && usedWidth != -1)
                {
                    // itemSubs[3] can be bold, and can use Colors.highlight instead of
                    // Colors.alternate.
                    if(boldItemSub3)
                        fontHelper.style= 1;
                    else
                        fontHelper.style= 0;
                    if(highlightItemSub3)
                        fontHelper.setColor(Colors.highlight);
                    else
                        fontHelper.setColor(Colors.alternate);
                    drawTextFit(graphics, itemSubs[3], 8 + usedWidth, posY+12, (textLimit - usedWidth) - 3);
                }
                posY += fontHelper.getLineHeight();
            }
            if(items[4] != null)
            {
                // items[4] is bold unless boldItem4 is cleared.
                if(boldItem4)
                    fontHelper.style= 1;
                else
                    fontHelper.style= 0;
                fontHelper.setColor(Colors.text);
                int usedWidth= drawTextFit(graphics, items[4], 8, posY + 12, textLimit);
                if(itemSubs[4] != null && usedWidth != -1)
                {
                    fontHelper.style= 0;
                    fontHelper.setColor(Colors.text);
                    drawTextFit(graphics, itemSubs[4], 8 + usedWidth, posY+12, (textLimit - usedWidth) - 3);
                }
                posY += fontHelper.getLineHeight();
            }
            if(items[5] != null)
            {
                fontHelper.style= 1;
                fontHelper.setColor(Colors.text);
                int usedWidth= drawTextFit(graphics, items[5], 8, posY + 12, textLimit);
                if(itemSubs[5] != null && usedWidth != -1)
                {
                    fontHelper.style= 0;
                    fontHelper.setColor(Colors.text);
                    drawTextFit(graphics, itemSubs[5], 8 + usedWidth, posY+12, (textLimit - usedWidth) - 3);
                    // noteText goes on its own line, one pixel closer than a full line step, and
                    // only when itemSubs[5] was drawn.
                    if(noteText != null)
                    {
                        posY += (-1 + fontHelper.getLineHeight());
                        fontHelper.drawString(graphics, noteText, 8, posY+12, Graphics.TOP | Graphics.LEFT);
                    }
                }
                posY += fontHelper.getLineHeight();
            }
            if(subText != null)
            {
                // subText band: 2 pixels of space, a 15-pixel band across the screen, and the text
                // at x 23 with subTextHint 3 pixels after it.
                posY += 2;
                graphics.setColor(separatorColor);
                graphics.fillRect(0, posY + 12, MainCanvas.screenWidth, 15);
                fontHelper.style= 0;
                fontHelper.setColor(Colors.selectedText);
                int subLimit= MainCanvas.screenWidth - 23;
                int subWidth= drawTextFit(graphics, subText, 23, posY + 12, subLimit);
                if(subTextHint != null && subWidth != -1)
                    drawTextFit(graphics, subTextHint, 23 + subWidth + 3, posY+12, subLimit - (subWidth + 3));
                posY += fontHelper.getLineHeight();
            }
            fontHelper.style= 0;
            fontHelper.setColor(Colors.text);
            if(wrappedText != null)
            {
                fontHelper.drawString(graphics, wrappedText, 8, posY+12, Graphics.TOP | Graphics.LEFT);
                posY += fontHelper.getLineHeight();
            }
            if(detailLine1 != null)
            {
                fontHelper.drawString(graphics, detailLine1, 8, posY+12, Graphics.TOP | Graphics.LEFT);
                posY += fontHelper.getLineHeight();
            }
            if(detailLine2 != null)
            {
                fontHelper.drawString(graphics, detailLine2, 8, posY+12, Graphics.TOP | Graphics.LEFT);
                posY += fontHelper.getLineHeight();
            }
            // Icon grid: a band holding gridTitle, then one blank line, then rows of 66-pixel
            // cells.
            if(gridIcons != null)
            {
                graphics.setColor(separatorColor);
                graphics.fillRect(0, posY + 12, MainCanvas.screenWidth, 15);
                fontHelper.style= 0;
                fontHelper.setColor(Colors.selectedText);
                drawTextFit(graphics, gridTitle, 23, posY+12, MainCanvas.screenWidth - 23);
                posY += fontHelper.getLineHeight();
                posY += fontHelper.getLineHeight();
                int length= gridIcons.length;
                // Columns hold whole 66-pixel cells and rows round up. Example: a 240-pixel screen
                // gives 3 columns with (240 - 198) / 4 = 10 pixels before, between and after them,
                // and 7 icons need 3 rows, the last holding one.
                int cols= MainCanvas.screenWidth / 66;
                int rows;
                int perRow= cols;
                if((rows = length / perRow) * perRow < length)
                    rows++;
                int gridGap= (MainCanvas.screenWidth - 66 * cols) / (cols + 1);
                MainCanvas.gridIcon.getWidth();
                int cellY= (66 - MainCanvas.gridIcon.getHeight()) / 2;
                for(int r= 0; r < rows; r++)
                {
                    int rowY= posY + cellY + 66 * r;
                    for(int c= 0; c < cols; c++)
                    {
                        // Stops the last row once every icon has a cell.
                        int index= r * cols + c;
                        if(length <= index)
                            break;
                        if(length <= index)
                            break;
                        int cellX= (66 - MainCanvas.gridIcon.getWidth()) / 2;
                        cellY= (66 - MainCanvas.gridIcon.getHeight()) / 2;
                        // x is 1 plus the gaps to the left, plus the whole cells to the left, plus
                        // the icon's centering in its cell; example: column 1 with gap 10 and a
                        // 40-pixel icon gives 1 + 20 + 66 + 13 = 100.
                        int drawX= ((1 + gridGap * (c + 1)) + 66 * c) + cellX;
                        graphics.drawImage(MainCanvas.gridIcon, drawX, rowY, Graphics.TOP | Graphics.LEFT);
                    }

                }

            }
            fontHelper.setColor(savedTextColor);
            fontHelper.setFont(savedFont);
            fontHelper.style= savedStyle;
            graphics.setColor(savedColor);
            return;
        }
        // Type 15: a two-part row with the title right-aligned in the left half and the value
        // panel starting near the center, or a centered button when checkable, plus item lines, a
        // picture and a sprite strip.
        if(itemType == 15)
        {
            int checkOffset= 0;
            // Checkable rows draw their button 4 pixels below the top and, with showFrame, start 5
            // pixels lower.
            if(checkable)
            {
                checkOffset = 4;
                if(showFrame)
                    posY += 5;
            }
            int iconY= posY + 2;
            int iconW= 0;
            int selected= 0;
            if(showImage && icon != null)
                iconW= icon.getWidth();
            // Text starts 3 pixels past the picture.
            int textX= ((posX + iconW) + 2) + 1;
            int iconX= posX + 2;
            int rowStartY= posY;
            fontHelper.setFont(textFont);
            // In compact mode, the value panel uses the compact height from TextUtils. The
            // panel is forced to a single line with automatic height before the row height is
            // recomputed.
            if(valueView != null)
            {
                if(compactMode)
                {
                    valueView.setSingleLine(false);
                    valueView.setTwoColumn(false);
                    valueView.height= TextUtils.headerHeight;
                } else
                {
                    valueView.setSingleLine(true);
                }
                // In both modes the panel measures its own height and is marked unselected before
                // computeHeight picks up its new height.
                valueView.autoHeight= true;
                valueView.singleLine= true;
                valueView.selected= false;
                computeHeight();
            }
            if(enabled)
            {
                int prevColor= graphics.getColor();
                // Checkable rows use stripe 0, or the parity of rowIndex - 1 with flipItems; other
                // rows use the parity of rowIndex.
                if(checkable)
                {
                    if(flipItems)
                        stripeIndex= (rowIndex - 1) % 2;
                    else
                        stripeIndex= 0;
                } else
                {
                    stripeIndex= rowIndex % 2;
                }
                if(forcedState != -1)
                    stripeIndex= forcedState;
                if(stripeIndex == 0)
                {
                    bgColor= normalBgColor;
                    graphics.setColor(normalBgColor);
                    // On this branch the panel's gradient start is the fixed value 16777215 on
                    // either stripe.
                    if(valueView != null)
                        valueView.gradientStart= 16777215;
                } else
                if(stripeIndex == 1)
                {
                    bgColor= altBgColor;
                    graphics.setColor(altBgColor);
                    if(valueView != null)
                        valueView.gradientStart= 16777215;
                }
                if(scrolled)
                    graphics.fillRect(posX + 0, (posY + 0) + 1, width - 0, ((height+1) - 0 - 0) - 3+extraHeight);
                else
                {
                    graphics.fillRect(posX + 0, posY + 0, width - 0, ((height+1) - 0 - 0)+extraHeight);
                    int prevColor2= graphics.getColor();
                    if(underline)
                    {
                        graphics.setColor(fillColor);
                        graphics.drawLine(posX, posY + height - 2, posX + width, posY + height - 2);
                    }
                    graphics.setColor(prevColor2);
                }
                // Grid mode draws only the centered items, items[0] bold and the rest in normal
                // weight on the following lines, then returns without title, value or picture.
                if(gridMode && showItems)
                {
                    int rowY;
                    if(items[0] != null)
                    {
                        fontHelper.style= 1;
                        fontHelper.setColor(Colors.text);
                        int titleX= 1 + (MainCanvas.screenWidth - fontHelper.stringWidth(items[0])) / 2;
                        TextPanel.drawStyledText(graphics, items[0], titleX, posY, fontHelper, false);
                        int lineHeight= fontHelper.getLineHeight();
                        // tightItemSpacing steps one pixel less per line.
                        if(tightItemSpacing)
                            lineHeight--;
                        rowY= posY + lineHeight;
                    } else
                    {
                        rowY= posY;
                    }
                    fontHelper.style= 0;
                    fontHelper.setColor(Colors.text);
                    int lineHeight= fontHelper.getLineHeight();
                    if(tightItemSpacing)
                        lineHeight--;
                    for(int i= 1; i < items.length; i++)
                        if(items[i] != null)
                        {
                            int itemX= 1 + (MainCanvas.screenWidth - fontHelper.stringWidth(items[i])) / 2;
                            TextPanel.drawStyledText(graphics, items[i], itemX, rowY, fontHelper, false);
                            rowY += lineHeight;
                        }

                    fontHelper.setColor(savedTextColor);
                    fontHelper.setFont(savedFont);
                    fontHelper.style= savedStyle;
                    graphics.setColor(savedColor);
                    return;
                }
                if(checkable)
                {
                    // Button width is a third of the screen plus 10, widened to the label plus 20
                    // when the label is wider. Example: a 240-pixel screen gives 90, and a
                    // 100-pixel label gives 120. The button is centered and rowHeight tall.
                    int labelW= fontHelper.stringWidth(text);
                    int cardW= (MainCanvas.screenWidth - 2 * MainCanvas.screenWidth / 3) + 10;
                    if(labelW > cardW)
                        cardW= labelW + 20;
                    int cardH= rowHeight;
                    int cardX= (MainCanvas.screenWidth - cardW) / 2;
                    int cardY= posY + checkOffset;
                    ShapeDraw.drawButton(graphics, TextUtils.buttonTopColor, TextUtils.buttonBottomColor, cardX, cardY, cardW, cardH, 0, 0);
                }
                graphics.setColor(prevColor);
                fontHelper.setColor(Colors.text);
            } else
            {
                int prevColor= graphics.getColor();
                // dim picks Colors.selectedText for the text, otherwise Colors.text.
                if(dim)
                {
                    fontHelper.setColor(Colors.selectedText);
                } else
                {
                    fontHelper.setColor(Colors.text);
                }
                selected= 1;
                if(checkable)
                {
                    if(flipItems)
                        stripeIndex= (rowIndex - 1) % 2;
                    else
                        stripeIndex= 0;
                } else
                {
                    stripeIndex= rowIndex % 2;
                }
                if(forcedState != -1)
                    stripeIndex= forcedState;
                if(stripeIndex == 0)
                    graphics.setColor(normalBgColor);
                else if(stripeIndex == 1)
                    graphics.setColor(altBgColor);
                if(scrolled)
                    graphics.fillRect(posX + 0, (posY + 0) + 1, width - 0, ((height+1) - 0 - 0) - 3+extraHeight);
                else
                {
                    graphics.fillRect(posX + 0, posY + 0, width - 0, ((height+1) - 0 - 0)+extraHeight);
                    int prevColor2= graphics.getColor();
                    if(underline)
                    {
                        graphics.setColor(fillColor);
                        graphics.drawLine(posX, posY + height - 2, posX + width, posY + height - 2);
                    }
                    graphics.setColor(prevColor2);
                }
                // The panel switches to its selected look and the height is measured again before
                // the frame is drawn.
                if(valueView != null)
                {
                    valueView.gradientStart= 16777215;
                    valueView.selected= true;
                    computeHeight();
                }
                if(checkable)
                {
                    int labelW= fontHelper.stringWidth(text);
                    int cardW= (MainCanvas.screenWidth - 2 * MainCanvas.screenWidth / 3) + 10;
                    if(labelW > cardW)
                        cardW= labelW + 20;
                    int cardH= rowHeight;
                    int cardX= (MainCanvas.screenWidth - cardW) / 2;
                    int cardY= posY + checkOffset;
                    // Disabled button colors, plus a border.
                    ShapeDraw.drawButton(graphics, TextUtils.disabledButtonTopColor, TextUtils.disabledButtonBottomColor, cardX, cardY, cardW, cardH, 0, 0);
                    ShapeDraw.drawButtonBorder(graphics, TextUtils.disabledButtonBorderColor, cardX, cardY, cardW, cardH);
                    graphics.setColor(prevColor);
                } else
                if(itemType == 15 && !showItemsLarge)
                {
                    // Other selected rows get a fillColor frame one pixel narrower than the
                    // screen, unless showItemsLarge draws its own bar below.
                    int frameW;
                    if(fullWidth)
                        frameW= MainCanvas.screenWidth - 1;
                    else
                        frameW= MainCanvas.screenWidth - 1;
                    int frameX= (MainCanvas.screenWidth - frameW) / 2;
                    ShapeDraw.fillGradient(graphics, fillColor, fillColor, frameX + 1, posY, frameW - 2, height);
                    graphics.setColor(borderColor);
                    ShapeDraw.drawOutline(graphics, frameX + 1, posY, frameW - 2, height);
                    graphics.setColor(prevColor);
                }
            }
            if(scrolled)
                graphics.setColor(textColorSelected);
            int spriteX= 0;
            int spriteOffsetX= 0;
            int spriteY= 0;
            // Large item mode draws every set item centered, moves posY below them, and in the
            // selected style fills the space left under them with a bar.
            if(showItemsLarge)
            {
                int lineH= fontHelper.getLineHeight();
                int itemY= posY;
                int itemsHeight= 0;
                for(int i= 0; i < items.length; i++)
                    if(items[i] != null)
                    {
                        int itemX= 1 + (MainCanvas.screenWidth - fontHelper.stringWidth(items[i])) / 2;
                        fontHelper.drawString(graphics, items[i], itemX, itemY, Graphics.TOP | Graphics.LEFT);
                        itemY += lineH;
                        itemsHeight += lineH;
                    }
                posY= itemY;
                if(selected != 0)
                {
                    // availH is the row height less the item lines; the bar is the screen width
                    // less 10 with fullWidth, or about two thirds of the screen otherwise.
                    int availH= height - itemsHeight;
                    int barW;
                    if(fullWidth)
                        barW= MainCanvas.screenWidth - 10;
                    else
                        barW= MainCanvas.screenWidth - 2 * MainCanvas.screenWidth / 6;
                    int barX= (MainCanvas.screenWidth - barW) / 2;
                    ShapeDraw.fillGradient(graphics, fillColor, fillColor, barX + 1, posY, barW - 2, availH);
                    graphics.setColor(borderColor);
                    ShapeDraw.drawOutline(graphics, barX + 1, posY, barW - 2, availH);
                }
            }
            // From here the selected style draws text in Colors.selectedText, with textColorNormal
            // as the Graphics color.
            if(selected != 0)
            {
                graphics.setColor(textColorNormal);
                fontHelper.setColor(Colors.selectedText);
            }
            int rowBaseY= posY;
            if(text != null)
            {
                int scrollShift= 0;
                savedStyle= fontHelper.style;
                if(scrolled)
                {
                    scrollShift= -textX + 23;
                    fontHelper.style= 0;
                    fontHelper.setColor(Colors.selectedText);
                } else
                {
                    fontHelper.style= fontMode;
                    if(hasArrow)
                        fontHelper.setColor(Colors.highlight);
                }
                int textW;
                // Titles wider than 1000 pixels are not drawn.
                if((textW = fontHelper.stringWidth(text)) <= 1000)
                {
                    if(checkable)
                    {
                        int textY= posY + checkOffset;
                        int shift;
                        // A selected button label is bold and shifted 2 pixels right; an
                        // unselected one is shifted 1 pixel.
                        if(selected != 0)
                        {
                            fontHelper.style= 1;
                            fontHelper.setColor(Colors.text);
                            shift= 2;
                        } else
                        {
                            shift= 1;
                        }
                        int titleX= shift + (MainCanvas.screenWidth - fontHelper.stringWidth(text)) / 2;
                        fontHelper.drawString(graphics, text, titleX, textY, Graphics.TOP | Graphics.LEFT);
                    } else
                    {
                        if(itemType == 15)
                        {
                            int textY;
                            // compactMode puts the title 4 pixels down; otherwise it is centered
                            // vertically, and with isStatic the sprite sits beside it, also
                            // centered.
                            if(compactMode)
                            {
                                textY= posY + 4;
                                spriteY= posY + 0 + 4;
                            } else
                            if(isStatic)
                            {
                                spriteOffsetX= sprite.getWidth() + 5;
                                textY= posY + (height - fontHelper.getLineHeight()) / 2;
                                spriteY= posY + 1 + (height - sprite.getHeight()) / 2;
                            } else
                            {
                                textY= posY + (height - fontHelper.getLineHeight()) / 2;
                                spriteY= posY + 0 + 4;
                            }
                            // rowBaseY follows the title's top so the value panel and the sprite
                            // strip line up with it.
                            rowBaseY= textY;
                            int centerX;
                            // centerX is 5 pixels left of the screen middle; the title ends 3
                            // pixels before centerX plus the sprite space, and the sprite starts
                            // at centerX. Example: a 240-pixel screen, a 50-pixel title and no
                            // static sprite put the title at 115 - 3 - 50 = 62.
                            spriteX= centerX= MainCanvas.screenWidth / 2 - 5;
                            fontHelper.drawString(graphics, text, (centerX + spriteOffsetX) - 3 - textW, textY, Graphics.TOP | Graphics.LEFT);
                        } else
                        {
                            fontHelper.drawString(graphics, text, textX + scrollShift, posY + 0, Graphics.TOP | Graphics.LEFT);
                        }
                        // titleHint follows the title in normal weight, measured from textX.
                        if(titleHint != null)
                        {
                            int hintShift= fontHelper.stringWidth(text) + 2;
                            fontHelper.style= 0;
                            fontHelper.drawString(graphics, titleHint, textX + scrollShift + hintShift, posY + 0, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                fontHelper.style= savedStyle;
                fontHelper.setColor(Colors.text);
            } else
            {
                // Without a title the value starts 4 pixels down, 2 after the shift below.
                rowBaseY= posY + 4;
            }
            fontHelper.setFont(labelFont);
            // Everything aligned to the title is drawn 2 pixels higher.
            rowBaseY -= 2;
            if(valueView != null)
            {
                fontHelper.setColor(Colors.text);
                int valueX;
                // With a title, the value starts at centerX, 5 pixels left of the screen middle
                // and just right of the title's end; without one it starts at x 10.
                if(text != null)
                    valueX= MainCanvas.screenWidth / 2 - 5;
                else
                    valueX= 10;
                valueView.setPosition(valueX, rowBaseY);
                valueView.paintAll(graphics);
                posY += valueView.height;
            }
            if(showImage && icon != null)
            {
                graphics.drawImage(icon, iconX, iconY, Graphics.TOP | Graphics.LEFT);
                if(selected != 0)
                {
                    // Pictures are framed at a fixed 40 by 40, in fillColor when selected or in
                    // bgColor otherwise.
                    ShapeDraw.drawImageFrame(graphics, fillColor, iconX, iconY, 40, 40, true);
                } else
                {
                    ShapeDraw.drawImageFrame(graphics, bgColor, iconX, iconY, 40, 40, true);
                }
            }
            // showSpriteSelected draws frame 1 centered in the row, measured from the text start
            // and the row top.
            if(showSpriteSelected)
            {
                int frameX= (width - frameWidth) / 2;
                int frameY= (height - frameHeight) / 2;
                sprite.setFrame(1);
                sprite.setPosition(textX + frameX, rowStartY + frameY);
                sprite.paint(graphics);
            } else
            if(animated)
            {
                // A static sprite draws only currentFrame at spriteX and spriteY; otherwise the
                // whole strip is drawn from 7 pixels left of center, the current frame taken from
                // the bottom row and the rest from the top row.
                if(isStatic)
                {
                    sprite.setFrame(currentFrame);
                    sprite.setPosition(spriteX, spriteY);
                    sprite.paint(graphics);
                } else
                {
                    int frameX= MainCanvas.screenWidth / 2 - 7;
                    for(int i= 0; i < frameCount; i++)
                    {
                        if(i == currentFrame)
                            sprite.setFrame(i + frameCount);
                        else
                            sprite.setFrame(i);
                        sprite.setPosition(frameX, rowBaseY);
                        sprite.paint(graphics);
                        frameX += frameWidth;
                    }

                    // The sprite is left on restFrame.
                    sprite.setFrame(restFrame);
                }
                if(hasFrameLabels)
                {
                    // Labels use posX as their cursor, so the row's stored x changes; each label
                    // is centered in its frame's width, 3 pixels below rowBaseY.
                    posX= MainCanvas.screenWidth / 2 - 7;
                    for(int i= 0; i < frameCount; i++)
                    {
                        int labelX= (frameWidth - fontHelper.stringWidth(frameLabels[i])) / 2;
                        fontHelper.drawString(graphics, frameLabels[i], posX + labelX, rowBaseY + 3, Graphics.TOP | Graphics.LEFT);
                        posX += frameWidth;
                    }

                }
            }
            fontHelper.setColor(savedTextColor);
            fontHelper.setFont(savedFont);
            fontHelper.style= savedStyle;
            graphics.setColor(savedColor);
            return;
        }
        // Type 18: a centered button box with its title. Without forcedState the stripe keeps the
        // value an earlier paint left. The box is a third of the screen plus 20 wide, 100 on a
        // 240-pixel screen, and rowHeight tall.
        if(itemType == 18)
        {
            if(forcedState != -1)
                stripeIndex= forcedState;
            if(stripeIndex == 0)
            {
                bgColor= normalBgColor;
                graphics.setColor(normalBgColor);
            } else
            if(stripeIndex == 1)
            {
                bgColor= altBgColor;
                graphics.setColor(altBgColor);
            }
            int boxW= (MainCanvas.screenWidth - 2 * MainCanvas.screenWidth / 3) + 20;
            int boxH= rowHeight;
            int boxX= (MainCanvas.screenWidth - boxW) / 2;
            int boxY= posY;
            if(enabled)
                ShapeDraw.drawButton(graphics, TextUtils.buttonTopColor, TextUtils.buttonBottomColor, boxX, boxY, boxW, boxH, 0, 0);
            else
            {
                ShapeDraw.drawButton(graphics, TextUtils.disabledButtonTopColor, TextUtils.disabledButtonBottomColor, boxX, boxY, boxW, boxH, 0, 0);
                ShapeDraw.drawButtonBorder(graphics, TextUtils.disabledButtonBorderColor, boxX, boxY, boxW, boxH);
            }
            if(text != null)
            {
                int textY= posY;
                // A disabled button's title is bold.
                if(!enabled)
                {
                    fontHelper.style= 1;
                    fontHelper.setColor(Colors.text);
                } else
                {
                    fontHelper.style= 0;
                    fontHelper.setColor(Colors.text);
                }
                int titleX= 0 + (MainCanvas.screenWidth - fontHelper.stringWidth(text)) / 2;
                fontHelper.drawString(graphics, text, titleX, textY, Graphics.TOP | Graphics.LEFT);
            }
            fontHelper.setColor(savedTextColor);
            fontHelper.setFont(savedFont);
            fontHelper.style= savedStyle;
            graphics.setColor(savedColor);
            return;
        }
        // Type 17 draws a button only when checkable, and otherwise nothing. The box is a third of
        // the screen plus 20 wide, 16 wider on fontScale 2, and a fixed 100 on fontScale 5.
        if(itemType == 17)
        {
            if(checkable)
            {
                // flipItems takes the stripe from rowIndex - 1 instead of rowIndex.
                if(flipItems)
                    stripeIndex= (rowIndex - 1) % 2;
                else
                    stripeIndex= rowIndex % 2;
                if(forcedState != -1)
                    stripeIndex= forcedState;
                if(stripeIndex == 0)
                {
                    bgColor= normalBgColor;
                    graphics.setColor(normalBgColor);
                } else
                if(stripeIndex == 1)
                {
                    bgColor= altBgColor;
                    graphics.setColor(altBgColor);
                }
                int boxW= (MainCanvas.screenWidth - 2 * MainCanvas.screenWidth / 3) + 20;
                if(TextUtils.fontScale == 2)
                    boxW += 16;
                else
                if(TextUtils.fontScale == 5)
                    boxW = 100;
                int boxH= rowHeight;
                int boxX= (MainCanvas.screenWidth - boxW) / 2;
                int boxY= posY;
                if(enabled)
                    ShapeDraw.drawButton(graphics, TextUtils.buttonTopColor, TextUtils.buttonBottomColor, boxX, boxY, boxW, boxH, 0, 0);
                else
                {
                    ShapeDraw.drawButton(graphics, TextUtils.disabledButtonTopColor, TextUtils.disabledButtonBottomColor, boxX, boxY, boxW, boxH, 0, 0);
                    ShapeDraw.drawButtonBorder(graphics, TextUtils.disabledButtonBorderColor, boxX, boxY, boxW, boxH);
                }
                if(text != null)
                {
                    int textY= posY;
                    if(!enabled)
                    {
                        fontHelper.style= 1;
                        fontHelper.setColor(Colors.text);
                    } else
                    {
                        fontHelper.style= 0;
                        fontHelper.setColor(Colors.text);
                    }
                    int titleX= 0 + (MainCanvas.screenWidth - fontHelper.stringWidth(text)) / 2;
                    fontHelper.drawString(graphics, text, titleX, textY, Graphics.TOP | Graphics.LEFT);
                }
            }
            fontHelper.setColor(savedTextColor);
            fontHelper.setFont(savedFont);
            fontHelper.style= savedStyle;
            graphics.setColor(savedColor);
            return;
        }
        // Type 12: a centered column with optional item lines, a title centered together with an
        // optional static sprite, the value panel centered below, and then a picture, a
        // selected-frame sprite or a centered frame strip; checkable rows draw a centered button
        // under the title.
        if(itemType == 12)
        {
            if(checkable && showFrame)
                posY += 5;
            int iconY= posY + 2;
            int iconW= 0;
            int selected= 0;
            if(showImage && icon != null)
                iconW= icon.getWidth();
            int textX= (posX + iconW + 2) + 1;
            // textRight is the width available to the title: the row width less margins and the
            // picture.
            int textRight= ((width - 2) - 2 - iconW) - 2;
            int iconX= posX + 2;
            int rowStartY= posY;
            fontHelper.setFont(textFont);
            if(valueView != null)
            {
                valueView.setSingleLine(true);
                valueView.autoHeight= true;
                valueView.singleLine= true;
                valueView.selected= false;
                // Height is measured after the panel is set to single-line, auto-height,
                // unselected mode.
                computeHeight();
            }
            // forceEnabled is applied first, so forceDisabled wins when both are set. Both write to
            // the enabled field itself.
            if(forceEnabled)
                enabled= true;
            if(forceDisabled)
                enabled= false;
            if(enabled)
            {
                int prevColor= graphics.getColor();
                if(checkable)
                {
                    if(flipItems)
                        stripeIndex= (rowIndex - 1) % 2;
                    else
                        stripeIndex= 0;
                } else
                {
                    stripeIndex= rowIndex % 2;
                }
                if(forcedState != -1)
                    stripeIndex= forcedState;
                if(stripeIndex == 0)
                {
                    bgColor= normalBgColor;
                    graphics.setColor(normalBgColor);
                    if(valueView != null)
                        valueView.gradientStart= 16777215;
                } else
                if(stripeIndex == 1)
                {
                    bgColor= altBgColor;
                    graphics.setColor(altBgColor);
                    if(valueView != null)
                        valueView.gradientStart= 16777215;
                }
                if(scrolled)
                    graphics.fillRect(posX + 0, (posY + 0) + 1, width - 0, (height+1) - 0 - 0 - 3);
                else
                {
                    graphics.fillRect(posX + 0, posY + 0, width - 0, (height+1) - 0 - 0);
                    int prevColor2= graphics.getColor();
                    if(underline)
                    {
                        graphics.setColor(fillColor);
                        graphics.drawLine(posX, posY + height - 2, posX + width, posY + height - 2);
                    }
                    graphics.setColor(prevColor2);
                }
                if(gridMode && showItems)
                {
                    int rowY;
                    if(items[0] != null)
                    {
                        fontHelper.style= 1;
                        fontHelper.setColor(Colors.text);
                        int titleX= 1 + (MainCanvas.screenWidth - fontHelper.stringWidth(items[0])) / 2;
                        // Grid-mode items move down by scrollY.
                        TextPanel.drawStyledText(graphics, items[0], titleX, posY + scrollY, fontHelper, false);
                        int lineHeight= fontHelper.getLineHeight();
                        if(tightItemSpacing)
                            lineHeight--;
                        rowY= posY + lineHeight;
                    } else
                    {
                        rowY= posY;
                    }
                    fontHelper.style= 0;
                    fontHelper.setColor(Colors.text);
                    int lineHeight= fontHelper.getLineHeight();
                    if(tightItemSpacing)
                        lineHeight--;
                    for(int i= 1; i < items.length; i++)
                        if(items[i] != null)
                        {
                            int itemX= 1 + (MainCanvas.screenWidth - fontHelper.stringWidth(items[i])) / 2;
                            TextPanel.drawStyledText(graphics, items[i], itemX, rowY + scrollY, fontHelper, false);
                            rowY += lineHeight;
                        }

                    fontHelper.setColor(savedTextColor);
                    fontHelper.setFont(savedFont);
                    fontHelper.style= savedStyle;
                    graphics.setColor(savedColor);
                    return;
                }
                if(checkable)
                {
                    int boxW= (MainCanvas.screenWidth - 2 * MainCanvas.screenWidth / 3) + 10;
                    int boxH= rowHeight;
                    int boxX= (MainCanvas.screenWidth - boxW) / 2;
                    int boxY= posY;
                    // The button and its title move down by valueY.
                    ShapeDraw.drawButton(graphics, TextUtils.buttonTopColor, TextUtils.buttonBottomColor, boxX, boxY + valueY, boxW, boxH, 0, 0);
                }
                graphics.setColor(prevColor);
                fontHelper.setColor(Colors.text);
            } else
            {
                int prevColor= graphics.getColor();
                if(dim)
                {
                    fontHelper.setColor(Colors.selectedText);
                } else
                {
                    fontHelper.setColor(Colors.text);
                }
                selected= 1;
                if(checkable)
                {
                    if(flipItems)
                        stripeIndex= (rowIndex - 1) % 2;
                    else
                        stripeIndex= 0;
                } else
                {
                    stripeIndex= rowIndex % 2;
                }
                if(forcedState != -1)
                    stripeIndex= forcedState;
                if(stripeIndex == 0)
                    graphics.setColor(normalBgColor);
                else if(stripeIndex == 1)
                    graphics.setColor(altBgColor);
                if(scrolled)
                    graphics.fillRect(posX + 0, (posY + 0) + 1, width - 0, (height+1) - 0 - 0 - 3);
                else
                {
                    graphics.fillRect(posX + 0, posY + 0, width - 0, (height+1) - 0 - 0);
                    int prevColor2= graphics.getColor();
                    if(underline)
                    {
                        graphics.setColor(fillColor);
                        graphics.drawLine(posX, posY + height - 2, posX + width, posY + height - 2);
                    }
                    graphics.setColor(prevColor2);
                }
                if(valueView != null)
                {
                    valueView.gradientStart= 16777215;
                    valueView.selected= true;
                    computeHeight();
                }
                if(checkable)
                {
                    int boxW= (MainCanvas.screenWidth - 2 * MainCanvas.screenWidth / 3) + 10;
                    int boxH= rowHeight;
                    int boxX= (MainCanvas.screenWidth - boxW) / 2;
                    int boxY= posY;
                    ShapeDraw.drawButton(graphics, TextUtils.disabledButtonTopColor, TextUtils.disabledButtonBottomColor, boxX, boxY + valueY, boxW, boxH, 0, 0);
                    ShapeDraw.drawButtonBorder(graphics, TextUtils.disabledButtonBorderColor, boxX, boxY + valueY, boxW, boxH);
                    graphics.setColor(prevColor);
                } else
                if(itemType == 12 && !showItemsLarge)
                {
                    // Selected frame width: the screen less 10 with fullWidth, the screen less 1
                    // with squareMode, else two thirds of the screen, centered; example: a
                    // 240-pixel screen gives 160 at x 40.
                    int frameW;
                    if(fullWidth)
                        frameW= MainCanvas.screenWidth - 10;
                    else
                    if(squareMode)
                        frameW= MainCanvas.screenWidth - 1;
                    else
                        frameW= MainCanvas.screenWidth - 2 * MainCanvas.screenWidth / 6;
                    int frameX= (MainCanvas.screenWidth - frameW) / 2;
                    ShapeDraw.fillGradient(graphics, fillColor, fillColor, frameX + 1, posY, frameW - 2, height);
                    graphics.setColor(borderColor);
                    ShapeDraw.drawOutline(graphics, frameX + 1, posY, frameW - 2, height);
                    graphics.setColor(prevColor);
                }
            }
            if(scrolled)
                graphics.setColor(textColorSelected);
            int spriteX= 0;
            int spriteOffsetX= 0;
            int spriteY= 0;
            if(showItemsLarge)
            {
                int lineH= fontHelper.getLineHeight();
                int itemY= posY;
                int itemsHeight= 0;
                for(int i= 0; i < items.length; i++)
                    if(items[i] != null)
                    {
                        int itemX= 1 + (MainCanvas.screenWidth - fontHelper.stringWidth(items[i])) / 2;
                        fontHelper.drawString(graphics, items[i], itemX, itemY, Graphics.TOP | Graphics.LEFT);
                        itemY += lineH;
                        itemsHeight += lineH;
                    }
                posY= itemY;
                if(selected != 0)
                {
                    int availH= height - itemsHeight;
                    int barW;
                    if(fullWidth)
                        barW= MainCanvas.screenWidth - 10;
                    else
                    if(squareMode)
                        barW= MainCanvas.screenWidth - 1;
                    else
                        barW= MainCanvas.screenWidth - 2 * MainCanvas.screenWidth / 6;
                    int barX= (MainCanvas.screenWidth - barW) / 2;
                    ShapeDraw.fillGradient(graphics, fillColor, fillColor, barX + 1, posY, barW - 2, availH);
                    graphics.setColor(borderColor);
                    ShapeDraw.drawOutline(graphics, barX + 1, posY, barW - 2, availH);
                }
            }
            if(selected != 0)
            {
                graphics.setColor(textColorNormal);
                fontHelper.setColor(Colors.selectedText);
            }
            if(text != null)
            {
                int scrollShift= 0;
                savedStyle= fontHelper.style;
                if(scrolled)
                {
                    scrollShift= -textX + 23;
                    fontHelper.style= 0;
                    fontHelper.setColor(Colors.selectedText);
                } else
                {
                    fontHelper.style= fontMode;
                    if(hasArrow)
                        fontHelper.setColor(Colors.highlight);
                }
                // Modes 11 and 15 draw the title bold with drawTextFit and its tail; other modes
                // draw it whole or cut it with an ellipsis.
                if(mode != 11 && mode != 15)
                {
                    int textW;
                    if((textW = fontHelper.stringWidth(text)) <= textRight)
                    {
                        if(checkable)
                        {
                            int textY= posY;
                            int shift;
                            if(selected != 0)
                            {
                                fontHelper.style= 1;
                                fontHelper.setColor(Colors.text);
                                shift= 2;
                            } else
                            {
                                shift= 1;
                            }
                            int titleX= shift + (MainCanvas.screenWidth - fontHelper.stringWidth(text)) / 2;
                            fontHelper.drawString(graphics, text, titleX, textY + valueY, Graphics.TOP | Graphics.LEFT);
                        } else
                        {
                            if(itemType == 12)
                            {
                                int textY;
                                // With a static sprite, the sprite, a 5-pixel gap and the title
                                // are centered as one block and each is centered vertically.
                                // Example: a 240-pixel screen, a 60-pixel title and a 20-pixel
                                // sprite give an offset of 25 and a start of (240 - 60 - 25) / 2 =
                                // 77, so the title sits at 102.
                                if(isStatic)
                                {
                                    spriteOffsetX= sprite.getWidth() + 5;
                                    textY= posY + (height - fontHelper.getLineHeight()) / 2;
                                    spriteY= posY + 1 + (height - sprite.getHeight()) / 2;
                                } else
                                {
                                    textY= posY + 0;
                                    spriteY= posY + 0 + 4;
                                }
                                int startX;
                                spriteX= startX= (MainCanvas.screenWidth - textW - spriteOffsetX) / 2;
                                fontHelper.drawString(graphics, text, startX + spriteOffsetX, textY, Graphics.TOP | Graphics.LEFT);
                            } else
                            {
                                fontHelper.drawString(graphics, text, textX + scrollShift, posY + 0, Graphics.TOP | Graphics.LEFT);
                            }
                            if(titleHint != null)
                            {
                                int hintShift= fontHelper.stringWidth(text) + 2;
                                fontHelper.style= 0;
                                fontHelper.drawString(graphics, titleHint, textX + scrollShift + hintShift, posY + 0, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    } else
                    {
                        // Cut title: the prefix grows from 3 characters while the prefix plus
                        // "..." fits textRight, then steps back one. Example: with 6-pixel
                        // characters, a 9-pixel "..." and textRight 50, 6 characters plus "..."
                        // are drawn at textX.
                        int cut= 3;
                        fontHelper.stringWidth("...");
                        for(; textRight >= fontHelper.stringWidth((new StringBuffer()).append(text.substring(0, cut)).append("...").toString()); cut++);
                        cut--;
                        fontHelper.drawString(graphics, ((new StringBuffer()).append(text.substring(0, cut)).append("...").toString()), textX, posY, Graphics.TOP | Graphics.LEFT);
                    }
                } else
                {
                    fontHelper.style= 1;
                    if(selected != 0)
                        fontHelper.setColor(Colors.text);
                    else
                        fontHelper.setColor(Colors.highlight);
                    // drawTextFit returns -1 after cutting the title, which suppresses the tail.
                    int usedWidth= drawTextFit(graphics, text, textX, posY, textRight);
                    if(tailText != null && usedWidth != -1)
                    {
                        fontHelper.style= 0;
                        fontHelper.setColor(Colors.text);
                        drawTextFit(graphics, tailText, textX + usedWidth + 3, posY, textRight - usedWidth - 3);
                    }
                }
                fontHelper.style= savedStyle;
                fontHelper.setColor(Colors.text);
                posY += fontHelper.getLineHeight();
            }
            fontHelper.setFont(labelFont);
            if(valueView != null)
            {
                fontHelper.setColor(Colors.text);
                // The value panel is centered using its own width.
                int valueX= (MainCanvas.screenWidth - valueView.width) / 2;
                valueView.setPosition(valueX, posY);
                valueView.paintAll(graphics);
                posY += valueView.height;
            }
            if(showImage && icon != null)
            {
                graphics.drawImage(icon, iconX, iconY, Graphics.TOP | Graphics.LEFT);
                if(selected != 0)
                {
                    ShapeDraw.drawImageFrame(graphics, fillColor, iconX, iconY, 40, 40, true);
                } else
                {
                    ShapeDraw.drawImageFrame(graphics, bgColor, iconX, iconY, 40, 40, true);
                }
            }
            if(showSpriteSelected)
            {
                int frameX= (width - frameWidth) / 2;
                int frameY= (height - frameHeight) / 2;
                sprite.setFrame(1);
                sprite.setPosition(textX + frameX, rowStartY + frameY);
                sprite.paint(graphics);
            } else
            if(animated)
            {
                if(isStatic)
                {
                    sprite.setFrame(currentFrame);
                    sprite.setPosition(spriteX, spriteY);
                    sprite.paint(graphics);
                } else
                {
                    // The frame strip is centered on the screen; example: a 240-pixel screen with
                    // four 30-pixel frames starts at 60.
                    int frameX= (MainCanvas.screenWidth - sprite.getWidth() * frameCount) / 2;
                    for(int i= 0; i < frameCount; i++)
                    {
                        if(i == currentFrame)
                            sprite.setFrame(i + frameCount);
                        else
                            sprite.setFrame(i);
                        sprite.setPosition(frameX, posY);
                        sprite.paint(graphics);
                        frameX += frameWidth;
                    }

                    sprite.setFrame(restFrame);
                }
                if(hasFrameLabels)
                {
                    // Labels use posX as their cursor, centered in each frame, 3 pixels below the
                    // strip top.
                    posX= (MainCanvas.screenWidth - sprite.getWidth() * frameCount) / 2;
                    for(int i= 0; i < frameCount; i++)
                    {
                        int labelX= (frameWidth - fontHelper.stringWidth(frameLabels[i])) / 2;
                        fontHelper.drawString(graphics, frameLabels[i], posX + labelX, posY + 3, Graphics.TOP | Graphics.LEFT);
                        posX += frameWidth;
                    }

                }
            }
            fontHelper.setColor(savedTextColor);
            fontHelper.setFont(savedFont);
            fontHelper.style= savedStyle;
            graphics.setColor(savedColor);
            return;
        }
        // Type 11: the picture at the left, a bold title with a tail beside it or wrapped under
        // it, and the value panel below, or MainCanvas.hiddenImage when hideImage is set.
        if(itemType == 11)
        {
            int selectedColor= Colors.selectedText;
            int selected= 0;
            int textTop= 1 + indentLevel;
            int iconY= posY + 3;
            int iconW= 0;
            if(showImage && icon != null)
                iconW= icon.getWidth();
            // Text starts 7 pixels past posX plus the picture width when it is shown, and the
            // title may take the row width less that picture.
            int textX= posX + 4 + iconW + 3;
            int maxTextWidth= width - iconW;
            if(enabled)
            {
                stripeIndex= rowIndex % 2;
                if(stripeIndex == 0)
                {
                    bgColor= normalBgColor;
                    graphics.setColor(normalBgColor);
                    if(valueView != null)
                        valueView.gradientStart= normalBgColor;
                } else
                if(stripeIndex == 1)
                {
                    bgColor= altBgColor;
                    graphics.setColor(altBgColor);
                    if(valueView != null)
                        valueView.gradientStart= altBgColor;
                }
                // Enabled rows draw the panel in two columns; the selected style switches it back
                // to one column.
                if(valueView != null)
                    valueView.setTwoColumn(true);
                computeHeight();
                graphics.fillRect(posX, posY, width, height + 1);
            } else
            {
                int prevColor= graphics.getColor();
                selected= 1;
                if(valueView != null)
                {
                    valueView.gradientStart= selectedBgColor;
                    valueView.selected= true;
                    valueView.setTwoColumn(false);
                }
                computeHeight();
                ShapeDraw.fillGradient(graphics, fillColor, fillColor, posX + 1, posY, width - 2, height);
                graphics.setColor(borderColor);
                ShapeDraw.drawOutline(graphics, posX + 1, posY, width - 2, height);
                graphics.setColor(prevColor);
            }
            if(icon != null)
            {
                // The picture is drawn at x 4 whenever icon is set and framed 40 by 40.
                graphics.drawImage(icon, 4, iconY, Graphics.TOP | Graphics.LEFT);
                if(selected != 0)
                    ShapeDraw.drawImageFrame(graphics, fillColor, 4, iconY, 40, 40, true);
                else
                    ShapeDraw.drawImageFrame(graphics, bgColor, 4, iconY, 40, 40, true);
            }
            if(text != null)
            {
                fontHelper.style= 1;
                if(selected != 0)
                    fontHelper.setColor(selectedColor);
                else
                    fontHelper.setColor(titleColor);
                int usedWidth= drawTextFit(graphics, text, textX, posY + textTop, maxTextWidth);
                if(tailText != null && usedWidth != -1)
                {
                    fontHelper.style= 0;
                    if(selected != 0)
                        fontHelper.setColor(selectedColor);
                    else
                        fontHelper.setColor(Colors.text);
                    // With tailWrapped, the tail moves to the next line, one pixel closer than a
                    // full step, with two characters cut from each end; example: "xxABxx" becomes
                    // "AB".
                    if(tailWrapped)
                    {
                        posY += -1 + fontHelper.getLineHeight();
                        String innerTail= tailText.substring(2, tailText.length() - 2);
                        fontHelper.drawString(graphics, innerTail, textX + 1, posY + textTop, Graphics.TOP | Graphics.LEFT);
                    } else
                    {
                        drawTextFit(graphics, tailText, textX + usedWidth + 3, posY + textTop, maxTextWidth - usedWidth - 3);
                    }
                }
                // The panel starts 4 pixels closer than a full line under the title.
                posY += -4 + fontHelper.getLineHeight();
            }
            if(hideImage)
            {
                if(MainCanvas.hiddenImage != null)
                    graphics.drawImage(MainCanvas.hiddenImage, textX + 2, posY + textTop + 7, Graphics.TOP | Graphics.LEFT);
            } else
            if(valueView != null)
            {
                // Unselected rows set the renderer to Colors.text, bold when the panel shows its
                // check mark, before the panel draws.
                valueView.setPosition(textX, posY + textTop);
                if(selected == 0)
                {
                    System.out.println("!selected");
                    if(valueView.showCheck)
                        fontHelper.style= 1;
                    fontHelper.setColor(Colors.text);
                }
                valueView.paintAll(graphics);
            }
            fontHelper.setColor(savedTextColor);
            fontHelper.setFont(savedFont);
            fontHelper.style= savedStyle;
            graphics.setColor(savedColor);
            return;
        }
        // Type 10: like type 11, but the stripe honors forcedState, text lines move down by
        // textOffset, a wrapped tail loses one character at each end, and subText sits between the
        // title and the panel.
        if(itemType == 10)
        {
            int selectedColor= Colors.selectedText;
            int selected= 0;
            int textTop= 1 + indentLevel;
            int iconY= posY + 3;
            int iconW= 0;
            if(showImage && icon != null)
                iconW= icon.getWidth();
            int textX= posX + 4 + iconW + 3;
            int maxTextWidth= width - iconW;
            if(enabled)
            {
                if(forcedState != -1)
                    stripeIndex= forcedState;
                else
                    stripeIndex= rowIndex % 2;
                if(stripeIndex == 0)
                {
                    bgColor= normalBgColor;
                    graphics.setColor(normalBgColor);
                    if(valueView != null)
                        valueView.gradientStart= normalBgColor;
                } else
                if(stripeIndex == 1)
                {
                    bgColor= altBgColor;
                    graphics.setColor(altBgColor);
                    if(valueView != null)
                        valueView.gradientStart= altBgColor;
                }
                computeHeight();
                graphics.fillRect(posX, posY, width, height + 1);
            } else
            {
                int prevColor= graphics.getColor();
                selected= 1;
                if(valueView != null)
                {
                    valueView.gradientStart= selectedBgColor;
                    valueView.selected= true;
                }
                computeHeight();
                ShapeDraw.fillGradient(graphics, fillColor, fillColor, posX + 1, posY, width - 2, height);
                graphics.setColor(borderColor);
                ShapeDraw.drawOutline(graphics, posX + 1, posY, width - 2, height);
                graphics.setColor(prevColor);
            }
            if(icon != null)
            {
                graphics.drawImage(icon, 4, iconY, Graphics.TOP | Graphics.LEFT);
                if(selected != 0)
                    ShapeDraw.drawImageFrame(graphics, fillColor, 4, iconY, 40, 40, true);
                else
                    ShapeDraw.drawImageFrame(graphics, bgColor, 4, iconY, 40, 40, true);
            }
            if(text != null)
            {
                fontHelper.style= 1;
                if(selected != 0)
                    fontHelper.setColor(selectedColor);
                else
                    fontHelper.setColor(titleColor);
                int usedWidth= drawTextFit(graphics, text, textX, posY + textTop + textOffset, maxTextWidth);
                if(tailText != null && usedWidth != -1)
                {
                    fontHelper.style= 0;
                    if(selected != 0)
                        fontHelper.setColor(selectedColor);
                    else
                        fontHelper.setColor(Colors.text);
                    if(wideText)
                    {
                        posY += -1 + fontHelper.getLineHeight();
                        String innerTail= tailText.substring(1, tailText.length() - 1);
                        fontHelper.drawString(graphics, innerTail, textX + 1, posY + textTop + textOffset, Graphics.TOP | Graphics.LEFT);
                    } else
                    {
                        drawTextFit(graphics, tailText, textX + usedWidth + 3, posY + textTop + textOffset, maxTextWidth - usedWidth - 3);
                    }
                }
                // spacingSmall and spacingLarge tighten the steps after the title and after
                // subText.
                posY += spacingSmall + fontHelper.getLineHeight();
            }
            if(subText != null)
            {
                fontHelper.style= 0;
                if(selected != 0)
                    fontHelper.setColor(selectedColor);
                else
                    fontHelper.setColor(Colors.text);
                drawTextFit(graphics, subText, textX, posY + textTop + textOffset, maxTextWidth);
                posY += spacingLarge + fontHelper.getLineHeight();
            }
            if(valueView != null)
            {
                fontHelper.style= 0;
                if(selected != 0)
                    fontHelper.setColor(selectedColor);
                else
                    fontHelper.setColor(Colors.text);
                valueView.setPosition(textX, posY + textTop + textOffset);
                valueView.paintAll(graphics);
                posY += valueView.height;
            }
            fontHelper.setColor(savedTextColor);
            fontHelper.setFont(savedFont);
            fontHelper.style= savedStyle;
            graphics.setColor(savedColor);
            return;
        }
        // Type 9: a left column ending at x 19 (a badge or a right-aligned wrappedText label), a
        // picture at x 23, and the title, tail, value panel and subText starting at textX, which
        // is posX plus the picture width plus 28.
        if(itemType == 9)
        {
            int rowTop= posY;
            int selected= 0;
            int textTop= 1;
            int iconY= posY + 3;
            int iconW= 0;
            if(showImage && icon != null)
                iconW= icon.getWidth();
            int textX= posX + iconW + 5 + 23;
            int maxTextWidth= width - iconW;
            // forceEnabled sets enabled before drawing.
            if(forceEnabled)
                enabled= true;
            if(enabled)
            {
                stripeIndex= rowIndex % 2;
                if(stripeIndex == 0)
                {
                    bgColor= normalBgColor;
                    graphics.setColor(normalBgColor);
                    if(valueView != null)
                        valueView.gradientStart= normalBgColor;
                } else
                if(stripeIndex == 1)
                {
                    bgColor= altBgColor;
                    graphics.setColor(altBgColor);
                    if(valueView != null)
                        valueView.gradientStart= altBgColor;
                }
                computeHeight();
                graphics.fillRect(posX, posY, width, height + 1);
            } else
            {
                int prevColor= graphics.getColor();
                selected= 1;
                if(valueView != null)
                {
                    valueView.gradientStart= selectedBgColor;
                    valueView.selected= true;
                }
                computeHeight();
                ShapeDraw.fillGradient(graphics, fillColor, fillColor, posX + 1, posY, width - 2, height);
                graphics.setColor(borderColor);
                ShapeDraw.drawOutline(graphics, posX + 1, posY, width - 2, height);
                graphics.setColor(prevColor);
            }
            if(icon != null)
            {
                graphics.drawImage(icon, 23, iconY, Graphics.TOP | Graphics.LEFT);
                if(selected != 0)
                    ShapeDraw.drawImageFrame(graphics, fillColor, 23, iconY, 40, 40, true);
                else
                    ShapeDraw.drawImageFrame(graphics, bgColor, 23, iconY, 40, 40, true);
            }
            int valueX= 0;
            // With hasValueHeight, the badge sits at x 4, centered vertically, and the value panel
            // starts 10 pixels past it (or at x 4 without a badge); otherwise the badge is
            // right-aligned at posX + 19.
            if(hasValueHeight)
            {
                valueX= 4;
                if(badge != null)
                {
                    int badgeW= badge.getWidth();
                    int badgeH= badge.getHeight();
                    int badgeY= rowTop + (height - badgeH) / 2;
                    valueX= 4 + badgeW + 10;
                    graphics.drawImage(badge, 4, badgeY, Graphics.TOP | Graphics.LEFT);
                    if(selected != 0)
                        ShapeDraw.drawImageFrame(graphics, fillColor, 4, badgeY, badgeW, badgeH, true);
                    else
                        ShapeDraw.drawImageFrame(graphics, bgColor, 4, badgeY, badgeW, badgeH, true);
                }
            } else
            if(badge != null)
            {
                int badgeX= posX + 23 - 4;
                int badgeY= (height - badgeHeight) / 2;
                graphics.drawImage(badge, badgeX, posY + badgeY, Graphics.TOP | Graphics.RIGHT);
            }
            // wrappedText serves as a bold left label, right-aligned at posX + 19 and centered
            // vertically, in Colors.caption unless selected.
            if(wrappedText != null)
            {
                fontHelper.style= 1;
                if(selected != 0)
                    fontHelper.setColor(Colors.selectedText);
                else
                    fontHelper.setColor(Colors.caption);
                int labelX= posX + 23 - 4;
                int labelY= (height - fontHelper.getLineHeight()) / 2;
                fontHelper.drawString(graphics, wrappedText, labelX, posY + labelY, Graphics.TOP | Graphics.RIGHT);
            }
            int splitTail= 0;
            String tail= tailText;
            if(text != null && tailText != null)
            {
                if(hasCaption)
                    fontHelper.style= 0;
                else
                    fontHelper.style= 1;
                fontHelper.style= 0;
                // A wrapped title moves up half a line so that the title and the tail, one line
                // apart, stay centered; the tail loses one character at each end.
                if(wideText)
                {
                    splitTail= 1;
                    textTop= 1 - fontHelper.getLineHeight() / 2;
                    tail= tailText.substring(1, tailText.length() - 1);
                }
            }
            if(text != null)
            {
                // Caption rows draw a normal-weight title; the others draw it bold, in
                // titleColorOverride when that is not -1.
                if(hasCaption)
                {
                    fontHelper.style= 0;
                    if(selected != 0)
                        fontHelper.setColor(Colors.selectedText);
                    else
                        fontHelper.setColor(Colors.text);
                } else
                {
                    fontHelper.style= 1;
                    if(selected != 0)
                        fontHelper.setColor(Colors.selectedText);
                    else
                    if(titleColorOverride == -1)
                        fontHelper.setColor(titleColor);
                    else
                        fontHelper.setColor(titleColorOverride);
                }
                int usedWidth= drawTextFit(graphics, text, textX, posY + textTop + textOffset, maxTextWidth);
                // A split tail goes on the next line; otherwise it follows the title 3 pixels
                // after it, if the title was not cut.
                if(splitTail != 0)
                {
                    posY += -1 + fontHelper.getLineHeight();
                    fontHelper.style= 0;
                    if(selected != 0)
                        fontHelper.setColor(Colors.selectedText);
                    else
                        fontHelper.setColor(Colors.text);
                    fontHelper.drawString(graphics, tail, textX + 1, posY + textTop + textOffset, Graphics.TOP | Graphics.LEFT);
                } else
                if(tailText != null && usedWidth != -1)
                {
                    fontHelper.style= 0;
                    if(selected != 0)
                        fontHelper.setColor(Colors.selectedText);
                    else
                        fontHelper.setColor(Colors.text);
                    drawTextFit(graphics, tailText, textX + usedWidth + 3, posY + textTop + textOffset, maxTextWidth - usedWidth - 3);
                }
                posY += -1 + fontHelper.getLineHeight();
            }
            if(valueView != null)
            {
                if(hasValueHeight)
                {
                    // The panel is centered vertically in the whole row, 4 pixels higher, using
                    // its content height; its underline is turned off, its check comes from
                    // valueCheckedSelected or valueCheckedNormal, and its font color is the fixed
                    // value 16777215 when selected or 0 otherwise.
                    int valueTop= -4 + (height - valueView.getContentHeight()) / 2;
                    if(selected != 0)
                    {
                        valueView.underlined= false;
                        valueView.showCheck= valueCheckedSelected;
                        valueView.setFontColor(16777215);
                    } else
                    {
                        valueView.underlined= false;
                        valueView.showCheck= valueCheckedNormal;
                        valueView.setFontColor(0);
                    }
                    valueView.setPosition(valueX, rowTop + valueTop);
                    valueView.paintAll(graphics);
                    posY += valueView.height;
                } else
                {
                    valueView.setPosition(textX, posY + textTop + textOffset);
                    valueView.paintAll(graphics);
                    posY += valueView.height;
                }
            }
            if(subText != null)
            {
                fontHelper.style= 0;
                if(selected != 0)
                    fontHelper.setColor(Colors.selectedText);
                else
                    fontHelper.setColor(Colors.text);
                drawTextFit(graphics, subText, textX, posY + textTop + textOffset, maxTextWidth);
                posY += -1 + fontHelper.getLineHeight();
            }
            fontHelper.setColor(savedTextColor);
            fontHelper.setFont(savedFont);
            fontHelper.style= savedStyle;
            graphics.setColor(savedColor);
            return;
        }
        // Type 8: a bold title, then the value panel drawn 2 pixels higher on the same first line,
        // indented by the title width that setValue set up, then subText.
        if(itemType == 8)
        {
            int selectedColor= Colors.selectedText;
            int selected= 0;
            int textTop= 1 + indentLevel;
            int iconY= posY + 3;
            int iconW= 0;
            if(showImage && icon != null)
                iconW= icon.getWidth();
            int textX= posX + 4 + iconW + 3;
            int maxTextWidth= width - iconW;
            if(enabled)
            {
                stripeIndex= rowIndex % 2;
                if(stripeIndex == 0)
                {
                    bgColor= normalBgColor;
                    graphics.setColor(normalBgColor);
                    if(valueView != null)
                        valueView.gradientStart= normalBgColor;
                } else
                if(stripeIndex == 1)
                {
                    bgColor= altBgColor;
                    graphics.setColor(altBgColor);
                    if(valueView != null)
                        valueView.gradientStart= altBgColor;
                }
                computeHeight();
                graphics.fillRect(posX, posY, width, height + 1);
            } else
            {
                int prevColor= graphics.getColor();
                selected= 1;
                if(valueView != null)
                {
                    valueView.gradientStart= selectedBgColor;
                    valueView.selected= true;
                }
                computeHeight();
                ShapeDraw.fillGradient(graphics, fillColor, fillColor, posX + 1, posY, width - 2, height);
                graphics.setColor(borderColor);
                ShapeDraw.drawOutline(graphics, posX + 1, posY, width - 2, height);
                graphics.setColor(prevColor);
            }
            if(icon != null)
            {
                graphics.drawImage(icon, 4, iconY, Graphics.TOP | Graphics.LEFT);
                if(selected != 0)
                    ShapeDraw.drawImageFrame(graphics, fillColor, 4, iconY, 40, 40, true);
                else
                    ShapeDraw.drawImageFrame(graphics, bgColor, 4, iconY, 40, 40, true);
            }
            if(text != null)
            {
                fontHelper.style= 1;
                if(selected != 0)
                    fontHelper.setColor(selectedColor);
                else
                    fontHelper.setColor(titleColor);
                drawTextFit(graphics, text, textX, posY + textTop, maxTextWidth);
                // Stepping back 2 pixels instead of a full line puts the panel's indented first
                // line beside the title.
                posY -= 2;
            }
            if(valueView != null)
            {
                fontHelper.style= 0;
                if(selected != 0)
                    fontHelper.setColor(selectedColor);
                else
                    fontHelper.setColor(Colors.text);
                valueView.setPosition(textX, posY + textTop);
                valueView.paintAll(graphics);
                posY += spacingSmall + 1 + valueView.height;
            }
            if(subText != null)
            {
                fontHelper.style= 0;
                if(selected != 0)
                    fontHelper.setColor(selectedColor);
                else
                    fontHelper.setColor(Colors.text);
                drawTextFit(graphics, subText, textX, posY + textTop, maxTextWidth);
                posY += spacingSmall + fontHelper.getLineHeight();
            }
            fontHelper.setColor(savedTextColor);
            fontHelper.setFont(savedFont);
            fontHelper.style= savedStyle;
            graphics.setColor(savedColor);
            return;
        }
        // Type 7: like type 10 without textOffset or forcedState. The panel switches between two
        // columns and one as in type 11, subText comes before the panel, and the step after the
        // title is one pixel tighter when there is no subText.
        if(itemType == 7)
        {
            int selectedColor= Colors.selectedText;
            int selected= 0;
            int textTop= 1 + indentLevel;
            int iconY= posY + 3;
            int iconW= 0;
            if(showImage && icon != null)
                iconW= icon.getWidth();
            int textX= posX + 4 + iconW + 3;
            int maxTextWidth= width - iconW;
            if(enabled)
            {
                stripeIndex= rowIndex % 2;
                if(stripeIndex == 0)
                {
                    bgColor= normalBgColor;
                    graphics.setColor(normalBgColor);
                    if(valueView != null)
                        valueView.gradientStart= normalBgColor;
                } else
                if(stripeIndex == 1)
                {
                    bgColor= altBgColor;
                    graphics.setColor(altBgColor);
                    if(valueView != null)
                        valueView.gradientStart= altBgColor;
                }
                if(valueView != null)
                    valueView.setTwoColumn(true);
                computeHeight();
                graphics.fillRect(posX, posY, width, height + 1);
            } else
            {
                int prevColor= graphics.getColor();
                selected= 1;
                if(valueView != null)
                {
                    valueView.gradientStart= selectedBgColor;
                    valueView.selected= true;
                    valueView.setTwoColumn(false);
                }
                computeHeight();
                ShapeDraw.fillGradient(graphics, fillColor, fillColor, posX + 1, posY, width - 2, height);
                graphics.setColor(borderColor);
                ShapeDraw.drawOutline(graphics, posX + 1, posY, width - 2, height);
                graphics.setColor(prevColor);
            }
            if(icon != null)
            {
                graphics.drawImage(icon, 4, iconY, Graphics.TOP | Graphics.LEFT);
                if(selected != 0)
                    ShapeDraw.drawImageFrame(graphics, fillColor, 4, iconY, 40, 40, true);
                else
                    ShapeDraw.drawImageFrame(graphics, bgColor, 4, iconY, 40, 40, true);
            }
            if(text != null)
            {
                fontHelper.style= 1;
                if(selected != 0)
                    fontHelper.setColor(selectedColor);
                else
                    fontHelper.setColor(titleColor);
                int usedWidth= drawTextFit(graphics, text, textX, posY + textTop, maxTextWidth);
                if(tailText != null && usedWidth != -1)
                {
                    fontHelper.style= 0;
                    if(selected != 0)
                        fontHelper.setColor(Colors.selectedText);
                    else
                        fontHelper.setColor(Colors.text);
                    if(wideText)
                    {
                        posY += -1 + fontHelper.getLineHeight();
                        String innerTail= tailText.substring(1, tailText.length() - 1);
                        fontHelper.drawString(graphics, innerTail, textX + 1, posY + textTop, Graphics.TOP | Graphics.LEFT);
                    } else
                    {
                        drawTextFit(graphics, tailText, textX + usedWidth + 3, posY + textTop, maxTextWidth - usedWidth - 3);
                    }
                }
                if(subText == null)
                    posY += spacingLarge + fontHelper.getLineHeight();
                else
                    posY += spacingSmall + fontHelper.getLineHeight();
            }
            if(subText != null)
            {
                fontHelper.style= 0;
                if(selected != 0)
                    fontHelper.setColor(Colors.selectedText);
                else
                    fontHelper.setColor(Colors.text);
                drawTextFit(graphics, subText, textX, posY + textTop, maxTextWidth);
                posY += spacingLarge + fontHelper.getLineHeight();
            }
            if(valueView != null)
            {
                fontHelper.style= 0;
                if(selected != 0)
                    fontHelper.setColor(Colors.selectedText);
                else
                    fontHelper.setColor(Colors.text);
                valueView.setPosition(textX, posY + textTop);
                valueView.paintAll(graphics);
                posY += valueView.height;
            }
            fontHelper.setColor(savedTextColor);
            fontHelper.setFont(savedFont);
            fontHelper.style= savedStyle;
            graphics.setColor(savedColor);
            return;
        }
        // Type 6: only the value panel, left-aligned and multi-line, placed after the picture
        // width; no background is drawn.
        if(itemType == 6)
        {
            int iconW= 0;
            if(showImage && icon != null)
                iconW= icon.getWidth();
            int valueX= posX + iconW + 3;
            if(valueView != null)
            {
                valueView.setPosition(valueX, posY);
                valueView.alignLeft= true;
                valueView.setSingleLine(false);
                computeHeight();
                valueView.paintAll(graphics);
            }
            fontHelper.setColor(savedTextColor);
            fontHelper.setFont(savedFont);
            fontHelper.style= savedStyle;
            graphics.setColor(savedColor);
            return;
        }
        // Type 5: modes 1 and 2 draw a bold title with the value panel under it and, in the
        // selected style, subText and wrappedText; mode 0 draws subText, wrappedText and perhaps
        // secondaryLine; mode 11 draws the panel; other modes draw only the title.
        if(itemType == 5)
        {
            boolean titleMode;
            if(mode != 1 && mode != 2)
                titleMode= false;
            else
                titleMode= true;
            int selected= 0;
            int textTop= 1 + indentLevel;
            int iconY= posY + 3;
            int iconW= 0;
            if(showImage && icon != null)
                iconW= icon.getWidth();
            int rowColor= 0;
            int textX= posX + 4 + iconW + 3;
            int maxTextWidth= width - iconW;
            if(enabled)
            {
                stripeIndex= rowIndex % 2;
                if(stripeIndex == 0)
                {
                    graphics.setColor(normalBgColor);
                    rowColor= normalBgColor;
                    if(valueView != null)
                        valueView.gradientStart= normalBgColor;
                } else
                if(stripeIndex == 1)
                {
                    graphics.setColor(altBgColor);
                    rowColor= altBgColor;
                    if(valueView != null)
                        valueView.gradientStart= altBgColor;
                }
                if(valueView != null)
                    valueView.setTwoColumn(true);
                computeHeight();
                graphics.fillRect(posX, posY, width, height + 1);
            } else
            {
                int prevColor= graphics.getColor();
                selected= 1;
                if(valueView != null)
                {
                    valueView.gradientStart= selectedBgColor;
                    valueView.selected= true;
                    valueView.setTwoColumn(false);
                }
                computeHeight();
                ShapeDraw.fillGradient(graphics, fillColor, fillColor, posX + 1, posY, width - 2, height);
                graphics.setColor(borderColor);
                ShapeDraw.drawOutline(graphics, posX + 1, posY, width - 2, height);
                graphics.setColor(prevColor);
            }
            if(icon != null)
            {
                graphics.drawImage(icon, 4, iconY, Graphics.TOP | Graphics.LEFT);
                // The last frame argument is titleMode for a selected row and false for an
                // unselected one.
                if(selected != 0)
                    ShapeDraw.drawImageFrame(graphics, fillColor, 4, iconY, 40, 40, titleMode);
                else
                    ShapeDraw.drawImageFrame(graphics, rowColor, 4, iconY, 40, 40, false);
            }
            int selectedColor= Colors.selectedText;
            if(text != null)
            {
                if(mode != 1 && mode != 2)
                {
                    fontHelper.style= 0;
                    if(selected != 0)
                        fontHelper.setColor(selectedColor);
                    else
                        fontHelper.setColor(Colors.text);
                } else
                {
                    fontHelper.style= 1;
                    if(selected != 0)
                        fontHelper.setColor(selectedColor);
                    else
                        fontHelper.setColor(titleColor);
                }
                int usedWidth= drawTextFit(graphics, text, textX, posY + textTop, maxTextWidth);
                if(tailText != null && usedWidth != -1)
                {
                    fontHelper.style= 0;
                    if(selected != 0)
                        fontHelper.setColor(selectedColor);
                    else
                        fontHelper.setColor(Colors.text);
                    if(wideText)
                    {
                        posY += -1 + fontHelper.getLineHeight();
                        String innerTail= tailText.substring(1, tailText.length() - 1);
                        fontHelper.drawString(graphics, innerTail, textX + 1, posY + textTop, Graphics.TOP | Graphics.LEFT);
                    } else
                    {
                        drawTextFit(graphics, tailText, textX + usedWidth + 3, posY + textTop, maxTextWidth - usedWidth - 3);
                    }
                }
                // The step after the title is one pixel longer when there is no value panel.
                if(valueView == null)
                    posY += spacingSmall + 1 + fontHelper.getLineHeight();
                else
                    posY += spacingLarge + fontHelper.getLineHeight();
            }
            if(mode != 1 && mode != 2)
            {
                if(mode == 0)
                {
                    if(subText != null)
                    {
                        fontHelper.style= 0;
                        if(selected != 0)
                            fontHelper.setColor(selectedColor);
                        else
                            fontHelper.setColor(Colors.text);
                        drawTextFit(graphics, subText, textX, posY + textTop, maxTextWidth);
                        posY += spacingSmall + fontHelper.getLineHeight();
                    }
                    if(wrappedText != null)
                    {
                        fontHelper.style= 0;
                        if(selected != 0)
                            fontHelper.setColor(selectedColor);
                        else
                            fontHelper.setColor(Colors.text);
                        drawTextFit(graphics, wrappedText, textX, posY + textTop, maxTextWidth);
                        // On fontScale 2 and 5, secondaryLine goes one pixel closer than a full
                        // line under wrappedText.
                        if((TextUtils.fontScale == 5 || TextUtils.fontScale == 2) && secondaryLine != null)
                        {
                            posY += -1 + fontHelper.getLineHeight();
                            fontHelper.drawString(graphics, secondaryLine, textX, posY + textTop, Graphics.TOP | Graphics.LEFT);
                        }
                        posY += spacingSmall + fontHelper.getLineHeight();
                    }
                } else
                if(mode == 11 && valueView != null)
                {
                    valueView.setPosition(textX, posY + textTop);
                    valueView.paintAll(graphics);
                    posY += valueView.height;
                }
            } else
            {
                if(valueView != null)
                {
                    valueView.setPosition(textX, posY + textTop);
                    valueView.paintAll(graphics);
                    posY += spacingSmall + valueView.height;
                }
                if(selected != 0)
                {
                    if(subText != null)
                    {
                        fontHelper.style= 0;
                        fontHelper.setColor(selectedColor);
                        drawTextFit(graphics, subText, textX, posY + textTop, maxTextWidth);
                        posY += spacingSmall + fontHelper.getLineHeight();
                    }
                    if(wrappedText != null)
                    {
                        fontHelper.style= 0;
                        fontHelper.setColor(selectedColor);
                        drawTextFit(graphics, wrappedText, textX, posY + textTop, maxTextWidth);
                        posY += spacingSmall + fontHelper.getLineHeight();
                    }
                }
            }
            fontHelper.setColor(savedTextColor);
            fontHelper.setFont(savedFont);
            fontHelper.style= savedStyle;
            graphics.setColor(savedColor);
            return;
        }
        // Type 4: the picture at x 0, arrowImage right-aligned at the row's right edge, and a bold
        // title, subText, wrappedText and the value panel stacked at textX.
        if(itemType == 4)
        {
            int selected= 0;
            int iconY= posY + 2;
            int iconW= 0;
            if(showImage && icon != null)
                iconW= icon.getWidth();
            int textX= posX + iconW + 3;
            // The arrow is anchored top-right at the row's right edge.
            int maxTextWidth= width - iconW - arrowImage.getWidth();
            if(enabled)
            {
                stripeIndex= rowIndex % 2;
                if(stripeIndex == 0)
                {
                    bgColor= normalBgColor;
                    graphics.setColor(normalBgColor);
                    if(valueView != null)
                        valueView.gradientStart= normalBgColor;
                } else
                if(stripeIndex == 1)
                {
                    bgColor= altBgColor;
                    graphics.setColor(altBgColor);
                    if(valueView != null)
                        valueView.gradientStart= altBgColor;
                }
                graphics.fillRect(posX, posY, width, height + 1);
                if(valueView != null)
                {
                    valueView.setTwoColumn(true);
                    computeHeight();
                }
            } else
            {
                int prevColor= graphics.getColor();
                fontHelper.setColor(Colors.selectedText);
                selected= 1;
                if(valueView != null)
                {
                    valueView.gradientStart= selectedBgColor;
                    valueView.selected= true;
                    valueView.setTwoColumn(false);
                    computeHeight();
                }
                ShapeDraw.fillGradient(graphics, fillColor, fillColor, posX + 1, posY, width - 2, height);
                graphics.setColor(borderColor);
                ShapeDraw.drawOutline(graphics, posX + 1, posY, width - 2, height);
                graphics.setColor(prevColor);
            }
            if(icon != null)
            {
                graphics.drawImage(icon, 0, iconY, Graphics.TOP | Graphics.LEFT);
                if(selected != 0)
                    ShapeDraw.drawImageFrame(graphics, fillColor, 0, iconY, 40, 40, true);
                else
                    ShapeDraw.drawImageFrame(graphics, bgColor, 0, iconY, 40, 40, true);
            }
            if(arrowImage != null)
                graphics.drawImage(arrowImage, posX + width, iconY, Graphics.TOP | Graphics.RIGHT);
            if(text != null)
            {
                fontHelper.style= 1;
                fontHelper.setColor(Colors.text);
                drawTextFit(graphics, text, textX, posY, maxTextWidth);
                posY += fontHelper.getLineHeight();
            }
            if(subText != null)
            {
                fontHelper.style= 0;
                fontHelper.setColor(Colors.text);
                drawTextFit(graphics, subText, textX, posY, maxTextWidth);
                posY += fontHelper.getLineHeight();
            }
            if(wrappedText != null)
            {
                fontHelper.style= 0;
                fontHelper.setColor(Colors.text);
                drawTextFit(graphics, wrappedText, textX, posY, maxTextWidth);
                posY += fontHelper.getLineHeight();
            }
            if(valueView != null)
            {
                valueView.setPosition(textX, posY);
                valueView.paintAll(graphics);
                posY += valueView.height;
            }
            fontHelper.setColor(savedTextColor);
            fontHelper.setFont(savedFont);
            fontHelper.style= savedStyle;
            graphics.setColor(savedColor);
            return;
        }
        // Shared path for types 1, 2 and 3 and any type without its own branch.
        int iconY= posY + 2;
        int iconW= 0;
        int selected= 0;
        if(showImage && icon != null)
            iconW= icon.getWidth();
        int textX= posX + iconW + 3;
        int maxTextWidth= width - 2 - 2 - iconW - 2;
        int iconX= posX + 2;
        int arrowSpace= 25;
        int arrowMargin= 25;
        int arrowIndent= 0;
        int inset= 0;
        int textTop= 0;
        // On fontScale 2, 4 and 5 the arrow space and margin shrink from 25 to 12.
        if(TextUtils.fontScale == 2 || TextUtils.fontScale == 4 || TextUtils.fontScale == 5)
        {
            arrowSpace= 12;
            arrowMargin= 12;
        }
        // An arrow row uses one fill color for both stripes, indents its box by 2 with arrowLeft
        // or by arrowSpace otherwise, and moves its text 12 pixels down inside a 7-pixel inset.
        if(hasArrow)
        {
            altBgColor= normalBgColor;
            if(arrowLeft)
                arrowIndent= 2;
            else
                arrowIndent= arrowSpace;
        }
        if(hasArrow)
            textTop= 12;
        if(hasArrow)
            inset= 7;
        int rowStartY= posY;
        // Type 3 is only a striped fill on enabled rows; a disabled type 3 row draws nothing.
        if(itemType == 3)
        {
            if(enabled)
            {
                int prevColor= graphics.getColor();
                stripeIndex= rowIndex % 2;
                if(stripeIndex == 0)
                {
                    bgColor= normalBgColor;
                    graphics.setColor(normalBgColor);
                    if(valueView != null)
                        valueView.gradientStart= normalBgColor;
                } else
                if(stripeIndex == 1)
                {
                    bgColor= altBgColor;
                    graphics.setColor(altBgColor);
                    if(valueView != null)
                        valueView.gradientStart= altBgColor;
                }
                graphics.fillRect(posX, posY, width, height + 1);
                graphics.setColor(prevColor);
                fontHelper.setColor(Colors.text);
            }
            fontHelper.setColor(savedTextColor);
            fontHelper.setFont(savedFont);
            fontHelper.style= savedStyle;
            graphics.setColor(savedColor);
            return;
        }
        fontHelper.setFont(textFont);
        // Arrow rows draw the panel selected and multi-line, iconLeft rows in two columns, and
        // others single-line; the height is then measured again.
        if(valueView != null)
        {
            if(hasArrow)
            {
                valueView.selected= true;
                valueView.setSingleLine(false);
            } else
            if(iconLeft)
            {
                valueView.setTwoColumn(true);
                valueView.selected= false;
            } else
            {
                valueView.setSingleLine(true);
                valueView.selected= false;
            }
            computeHeight();
        }
        if(enabled)
        {
            int prevColor= graphics.getColor();
            stripeIndex= rowIndex % 2;
            // gridMode fills with focusColor on either stripe.
            if(gridMode)
            {
                graphics.setColor(focusColor);
                if(valueView != null)
                    valueView.gradientStart= focusColor;
            } else
            if(stripeIndex == 0)
            {
                bgColor= normalBgColor;
                graphics.setColor(normalBgColor);
                if(valueView != null)
                    valueView.gradientStart= normalBgColor;
            } else
            if(stripeIndex == 1)
            {
                bgColor= altBgColor;
                graphics.setColor(altBgColor);
                if(valueView != null)
                    valueView.gradientStart= altBgColor;
            }
            if(iconLeft && valueView != null)
            {
                valueView.setTwoColumn(true);
                computeHeight();
            }
            // fillSelected puts the panel in its selected multi-line mode on an enabled row and
            // measures the height again.
            if(fillSelected && valueView != null)
            {
                valueView.gradientStart= selectedBgColor;
                valueView.selected= true;
                valueView.setSingleLine(false);
                computeHeight();
            }
            if(hasArrow)
            {
                int rowColor= graphics.getColor();
                // The rounded box is the screen width less arrowMargin less 3, inset 7 pixels from
                // the row top and bottom, with two inner outlines and an outer one in fixed
                // colors. Example: a 240-pixel screen and a margin of 25 give a 212-pixel box.
                int boxW= MainCanvas.screenWidth - arrowMargin - 2 - 1;
                ShapeDraw.fillRounded(graphics, rowColor, rowColor, 0 + arrowIndent, posY + inset, boxW - 0, height + 1 - inset - inset);
                graphics.setColor(14155719);
                ShapeDraw.drawRoundedOutline(graphics, 0 + arrowIndent + 1, posY + inset, boxW - 0 - 2, height + 1 - inset - inset);
                graphics.setColor(14155719);
                ShapeDraw.drawRoundedOutline(graphics, 0 + arrowIndent + 1, posY + inset + 1, boxW - 0 - 2, height + 1 - inset - inset - 2);
                graphics.setColor(14149831);
                ShapeDraw.drawRoundedOutline(graphics, 0 + arrowIndent, posY + inset, boxW - 0, height + 1 - inset - inset);
                graphics.setColor(rowColor);
                // arrowLeft places the unmirrored arrow at the box's right end, 10 pixels below
                // its top; otherwise the mirrored arrow sits at the left end of the shifted box.
                if(arrowLeft)
                {
                    int arrowX= 0 + arrowIndent + boxW - 0 - 1;
                    int arrowY= posY + inset + 10;
                    MainCanvas.arrowSprite.setTransform(Sprite.TRANS_NONE);
                    MainCanvas.arrowSprite.setRefPixelPosition(arrowX, arrowY);
                    MainCanvas.arrowSprite.paint(graphics);
                } else
                {
                    int arrowX= 0 + arrowIndent + 1;
                    int arrowY= posY + inset + 10;
                    MainCanvas.arrowSprite.setTransform(Sprite.TRANS_MIRROR);
                    MainCanvas.arrowSprite.setRefPixelPosition(arrowX, arrowY);
                    MainCanvas.arrowSprite.paint(graphics);
                }
                graphics.setColor(rowColor);
            } else
            if(scrolled)
                graphics.fillRect(posX + arrowIndent, posY + inset + 1, width - 0, height + 1 - inset - inset - 3);
            else
                graphics.fillRect(posX + arrowIndent, posY + inset, width - 0, height + 1 - inset - inset);
            graphics.setColor(prevColor);
            fontHelper.setColor(Colors.text);
        } else
        {
            // Selected style: the panel turns selected and single-column or multi-line before the
            // height is measured; checkable or not, the same box is drawn.
            int prevColor= graphics.getColor();
            if(dim)
                fontHelper.setColor(Colors.selectedText);
            else
                fontHelper.setColor(Colors.text);
            selected= 1;
            if(valueView != null)
            {
                valueView.gradientStart= selectedBgColor;
                valueView.selected= true;
                if(iconLeft)
                    valueView.setTwoColumn(false);
                else
                    valueView.setSingleLine(false);
                computeHeight();
            }
            if(checkable)
            {
                fontHelper.stringWidth(text);
                ShapeDraw.fillGradient(graphics, fillColor, fillColor, posX + 1, posY, width - 2, height);
                graphics.setColor(borderColor);
                ShapeDraw.drawOutline(graphics, posX + 1, posY, width - 2, height);
                graphics.setColor(prevColor);
            } else
            {
                ShapeDraw.fillGradient(graphics, fillColor, fillColor, posX + 1, posY, width - 2, height);
                graphics.setColor(borderColor);
                ShapeDraw.drawOutline(graphics, posX + 1, posY, width - 2, height);
                graphics.setColor(prevColor);
            }
        }
        if(selected != 0)
            graphics.setColor(textColorNormal);
        if(scrolled)
            graphics.setColor(textColorSelected);
        if(text != null)
        {
            int shiftX= 0;
            savedStyle= fontHelper.style;
            if(scrolled)
            {
                shiftX= -textX + 23;
                fontHelper.style= 0;
                fontHelper.setColor(Colors.selectedText);
            } else
            {
                fontHelper.style= fontMode;
                if(hasArrow)
                    fontHelper.setColor(titleColor);
                else
                    fontHelper.setColor(Colors.text);
            }
            // Arrow rows move the title 7 pixels right with arrowLeft, or past the box indent plus
            // 5 otherwise.
            if(hasArrow)
            {
                if(arrowLeft)
                    shiftX= 7;
                else
                    shiftX= arrowIndent + 5;
            }
            if(mode != 11 && mode != 15)
            {
                // A title wider than maxTextWidth is cut with an ellipsis at textX without the
                // arrow shift, in the same way as in type 12.
                if(fontHelper.stringWidth(text) <= maxTextWidth)
                {
                    if(checkable)
                    {
                        // A checkable title is centered in the text area to the right of the
                        // picture.
                        int titleX= textX + (maxTextWidth - fontHelper.stringWidth(text)) / 2;
                        fontHelper.drawString(graphics, text, titleX, posY, Graphics.TOP | Graphics.LEFT);
                    } else
                    {
                        fontHelper.drawString(graphics, text, textX + shiftX, posY + textTop, Graphics.TOP | Graphics.LEFT);
                        if(titleHint != null)
                        {
                            int hintX= textX + shiftX + (fontHelper.stringWidth(text) + 2);
                            String hintText= titleHint;
                            // With hintWrapped set, the hint goes on the next line,
                            // left-aligned with the title, with two characters cut from each end.
                            if(hintWrapped)
                            {
                                posY += -1 + fontHelper.getLineHeight();
                                hintX= textX + shiftX;
                                hintText= titleHint.substring(2, titleHint.length() - 2);
                            }
                            fontHelper.style= 0;
                            fontHelper.drawString(graphics, hintText, hintX, posY + textTop, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                } else
                {
                    int cut= 3;
                    fontHelper.stringWidth("...");
                    for(; maxTextWidth >= fontHelper.stringWidth((new StringBuffer()).append(text.substring(0, cut)).append("...").toString()); cut++);
                    cut--;
                    fontHelper.drawString(graphics, ((new StringBuffer()).append(text.substring(0, cut)).append("...").toString()), textX, posY, Graphics.TOP | Graphics.LEFT);
                }
            } else
            {
                // Modes 11 and 15: a bold title in Colors.highlight, or Colors.text when selected,
                // cut by drawTextFit, with the tail 3 pixels after it unless the title was cut.
                fontHelper.style= 1;
                if(selected != 0)
                    fontHelper.setColor(Colors.text);
                else
                    fontHelper.setColor(Colors.highlight);
                int usedWidth= drawTextFit(graphics, text, textX, posY, maxTextWidth);
                if(tailText != null && usedWidth != -1)
                {
                    fontHelper.style= 0;
                    fontHelper.setColor(Colors.text);
                    drawTextFit(graphics, tailText, textX + usedWidth + 3, posY, maxTextWidth - usedWidth - 3);
                }
            }
            fontHelper.style= savedStyle;
            fontHelper.setColor(Colors.text);
            posY += fontHelper.getLineHeight();
        }
        fontHelper.setFont(labelFont);
        // Type 1 puts subText under the title and the panel below it; type 2 puts the panel first,
        // offset like the title on arrow rows, then subText and wrappedText; other shared-path
        // types draw no more text here.
        if(itemType == 1)
        {
            if(subText != null)
            {
                savedStyle= fontHelper.style;
                fontHelper.style= labelStyle;
                drawSubText(graphics, textX, posY, maxTextWidth);
                posY += fontHelper.getLineHeight();
                fontHelper.style= savedStyle;
            }
            if(valueView != null)
            {
                valueView.setPosition(textX, posY);
                valueView.paintAll(graphics);
                posY += valueView.height;
            }
        } else
        if(itemType == 2)
        {
            if(valueView != null)
            {
                if(hasArrow)
                {
                    // With arrowLeft the panel starts 7 pixels right of textX, otherwise past the
                    // box indent plus 5, both 12 pixels down like the title.
                    if(arrowLeft)
                        valueView.setPosition(textX + 5 + 2, posY + textTop);
                    else
                        valueView.setPosition(textX + arrowIndent + 5, posY + textTop);
                } else
                {
                    valueView.setPosition(textX, posY);
                }
                valueView.paintAll(graphics);
                posY += valueView.height;
            }
            if(subText != null)
            {
                savedStyle= fontHelper.style;
                fontHelper.style= labelStyle;
                drawSubText(graphics, textX, posY, maxTextWidth);
                posY += fontHelper.getLineHeight();
                fontHelper.style= savedStyle;
            }
            if(wrappedText != null)
            {
                savedStyle= fontHelper.style;
                fontHelper.style= labelStyle;
                fontHelper.drawString(graphics, wrappedText, textX, posY, Graphics.TOP | Graphics.LEFT);
                posY += fontHelper.getLineHeight();
                fontHelper.style= savedStyle;
            }
        }
        if(showImage && icon != null)
        {
            graphics.drawImage(icon, iconX, iconY, Graphics.TOP | Graphics.LEFT);
            if(selected != 0)
                ShapeDraw.drawImageFrame(graphics, fillColor, iconX, iconY, 40, 40, true);
            else
                ShapeDraw.drawImageFrame(graphics, bgColor, iconX, iconY, 40, 40, true);
        }
        // Sprite drawing as in types 12 and 15, except that the strip and its labels start at
        // textX and the labels sit 2 pixels below posY.
        if(showSpriteSelected)
        {
            int frameX= (width - frameWidth) / 2;
            int frameY= (height - frameHeight) / 2;
            sprite.setFrame(1);
            sprite.setPosition(textX + frameX, rowStartY + frameY);
            sprite.paint(graphics);
        } else
        if(animated)
        {
            if(isStatic)
            {
                int frameX= textX;
                sprite.setFrame(currentFrame);
                sprite.setPosition(frameX, posY);
                sprite.paint(graphics);
            } else
            {
                int frameX= textX;
                for(int i= 0; i < frameCount; i++)
                {
                    if(i == currentFrame)
                        sprite.setFrame(i + frameCount);
                    else
                        sprite.setFrame(i);
                    sprite.setPosition(frameX, posY);
                    sprite.paint(graphics);
                    frameX += frameWidth;
                }

                sprite.setFrame(restFrame);
            }
            if(hasFrameLabels)
            {
                posX= textX;
                for(int i= 0; i < frameCount; i++)
                {
                    int labelX= (frameWidth - fontHelper.stringWidth(frameLabels[i])) / 2;
                    fontHelper.drawString(graphics, frameLabels[i], posX + labelX, posY + 2, Graphics.TOP | Graphics.LEFT);
                    posX += frameWidth;
                }

            }
        }
        fontHelper.setColor(savedTextColor);
        fontHelper.setFont(savedFont);
        fontHelper.style= savedStyle;
        graphics.setColor(savedColor);
    }

    /**
     * Returns the longest leading part of text that fits maxWidth, cut at the last space inside
     * it. Text with no space, or text that already fits, is returned whole. Example: "aa bb cc",
     * where only 6 characters fit, gives "aa". When no space falls inside the part that fits, the
     * first word is returned.
     */
    private String wrapText(int maxWidth, String text) {
        int spaceIndex;
        if ((spaceIndex = text.indexOf(" ")) == -1) {
            return text;
        } else if (fontHelper.stringWidth(text) <= maxWidth) {
            return text;
        } else {
            int cut = 3;
            fontHelper.stringWidth("...");

            // The whole text is known not to fit, so the loop stops before cut passes the end of
            // the text.
            for (; maxWidth >= fontHelper.stringWidth(text.substring(0, cut)); ++cut) {
            }

            // Example: for "aa bb cc" where "aa bb " (6 characters) is the widest prefix that
            // fits, cut stops at 7 and drops to 6, and the last space, at index 5, gives "aa bb".
            --cut;
            int lastSpace = text.substring(0, cut).lastIndexOf(32);
            if (lastSpace == -1)
                lastSpace = spaceIndex;
            return text.substring(0, lastSpace);
        }
    }

    /**
     * Draws text at x and y if it fits maxWidth and returns its width. Otherwise it draws the
     * longest prefix that fits with "..." appended, keeping at least two characters, and returns
     * -1, which callers use to skip a tail. Example: 6-pixel characters, a 9-pixel "..." and
     * maxWidth 50 give 6 characters plus "...".
     */
    private int drawTextFit(Graphics graphics, String text, int x, int y, int maxWidth) {
        int result = -1;
        int textWidth;
        if ((textWidth = fontHelper.stringWidth(text)) <= maxWidth) {
            fontHelper.drawString(graphics, text, x, y, Graphics.TOP | Graphics.LEFT);
            result = textWidth;
        } else {
            int cut = 3;
            fontHelper.stringWidth("...");

            // cut grows while the prefix plus "..." still fits, so it stops one past the answer
            // and is stepped back below.
            for (; maxWidth >= fontHelper.stringWidth((new StringBuffer()).append(text.substring(0, cut)).append("...").toString()); ++cut) {
            }

            --cut;
            fontHelper.drawString(graphics, (new StringBuffer()).append(text.substring(0, cut)).append("...").toString(), x, y, Graphics.TOP | Graphics.LEFT);
        }

        return result;
    }

    /**
     * Draws subText at x and y, cut with "..." the same way as drawTextFit when it is wider than
     * maxWidth; it returns nothing, and callers step a full line either way.
     */
    private void drawSubText(Graphics graphics, int x, int y, int maxWidth) {
        if (fontHelper.stringWidth(subText) <= maxWidth) {
            fontHelper.drawString(graphics, subText, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            int cut = 3;
            fontHelper.stringWidth("...");

            for (; maxWidth >= fontHelper.stringWidth((new StringBuffer()).append(subText.substring(0, cut)).append("...").toString()); ++cut) {
            }

            --cut;
            fontHelper.drawString(graphics, (new StringBuffer()).append(subText.substring(0, cut)).append("...").toString(), x, y, Graphics.TOP | Graphics.LEFT);
        }

    }
}
