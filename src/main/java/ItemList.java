/*
 * Keeps an array of MenuItem rows, lays them out inside a rectangle, paints the run of rows that
 * fits, and moves either a selection or a pixel scroll offset when selectNext and selectPrevious
 * are called. setItems or setItemsWithCount must supply the rows first, since layout and every
 * accessor index into that array. Those setters and layout add up the row heights to decide
 * whether the list scrolls and how tall the scroll thumb is. paint draws the rows through
 * paintItems and then, if paintItems left clipping on, draws a caption or panel above posY whose
 * kind depends on the titlePanel, paged, showHint, readOnly and centered flags. The TextRenderer
 * font is static and shared by every instance, so each panel painter saves its style and color and
 * restores them afterwards.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ItemList implements Sized
{
    public int    width;
    public int      height;
    /**
     * Screen width captured at construction; only the left-to-right caption layout measures its
     * free space against it.
     */
    private int   maxWidth;
    /**
     * Top-left corner of the list area. Rows are drawn downward from here, and the caption panels
     * are drawn above posY.
     */
    private int     posX, posY;
    /**
     * paintItems overwrites padding on every paint (2 when scrollable, 0 otherwise), so
     * getInnerWidth and textWidth reflect the most recent paint. margin is the top inset of the
     * rows and is also taken off the usable height in the scroll checks.
     */
    private int     padding, margin;
    private int   lineHeight;
    /**
     * Starts as the font line height with a floor, and layout replaces it with the first row's
     * height to count how many rows fit.
     */
    private int   itemHeight;
    /**
     * Index of the first row drawn. In paged mode it is instead the row that the pixel scroll
     * position falls inside.
     */
    public int firstVisible=0;
    /**
     * Length of the scroll track: the list height minus 6 pixels.
     */
    private int   textAreaHeight;
    private int   scrollBarHeight;
    private float scrollRatio;
    private int   visibleCount;
    public boolean scrollable=false;
    private int   scrollBarX, scrollBarY;
    private int   drawIndex,yOffset;
    /**
     * -1 means no selection; clearSelection, the selectNone paths and every paged paint set it to
     * -1, and the selected-row accessors must not be called then.
     */
    public int     selectedIndex  = 0;

    public String caption=" ";

    public boolean visible=false;
    private int   textWidth;
    private int   availWidth;
    private int   labelWidth      = 22;
    /**
     * Static, so all lists share one renderer and its current style; each constructor fetches it
     * again and resets its style to 0.
     */
    private static TextRenderer font             = null;
    private int   textColor=4222660;
    /**
     * When true, the setters and layout leave textWidth at its last value instead of recomputing
     * it from the width.
     */
    private static boolean compact = false;

    private boolean hasFooter    = false;
    /**
     * Extra vertical gap that paintItems inserts before rows 1, 5 and 6 when hasFooter is set.
     */
    public static int   extraSpacing = 0;
    /**
     * Height reserved at the bottom by layout when hasFooter is set, e.g. height 200, footerHeight
     * 30, margin 4, rows of 20 give 8 visible rows instead of 9.
     */
    public static int   footerHeight = 0;
    private Sprite  icon           = null;
    public boolean leftToRight=false ;
    public int panelHeight   =20;
    public int   captionStyle ;
    public static int    baseline       = 3;
    public static int iconOffsetY   = 0;
    public static int     textOffsetX    = 3;
    public static int     iconOffsetX    = 8;
    public static int     iconGap        = 4;
    public static int     textX          = 3;
    public static int     textY          = 1;
    public static int     leftIconY      = 0;
    public static int     leftIconX      = 1;
    public static int     leftGap        = 4;
    public static int     leftPadding    = 1;
    private MenuItem[] items      = null;
    public boolean       active        = true;
    /**
     * Row indexes before which extraItems[0] (header) and extraItems[1] (footer) are drawn; -10
     * matches no row, so no extra is drawn.
     */
    public int     headerIndex   = -10;
    public int footerIndex   = -10;
    private MenuItem[] extraItems = null;
    public boolean     showHint      = false;
    public int  itemCount = 0;
    public boolean editable   = true;
    public boolean allDisabled  = false;
    public int centerOffset =0;
    /**
     * Switches the list from row selection to pixel scrolling, driven by scrollPixels, scrollStep
     * and scrollRemainder.
     */
    public boolean paged  = false;
    public int backgroundColor   = 0xffffff;
    public boolean drawBackground = false;
    public int extraRowGap=0;
    public boolean lastItemClipped = false;
    /**
     * Set by paintItems and read by paint: when false, the caption panel is not painted on top of
     * the rows.
     */
    private boolean clipEnabled=true;
    /**
     * Shared vertical shift applied to rows only on three screen states, see paintItems.
     */
    public static int offsetY=0;
    public boolean      showScrollBar = true;
    private boolean   looping    = false;
    private int     loopStart   = 0;
    /**
     * Paged scroll position in pixels, moved by scrollStep per call; scrollRemainder is the
     * non-positive shift applied to firstVisible so that row starts partly above the top.
     */
    public int     scrollPixels = 0;
    public int scrollStep = 10;
    public int      scrollRemainder = 0;
    /**
     * Lets selectNext and selectPrevious move to or from -1, meaning nothing is selected.
     */
    public boolean selectNone    = false;
    public boolean wide  = false;
    public static int     headerPadding = 6;
    public int     selectedColor =0xffffff;
    public boolean  centered    = false;
    public boolean readOnly    = false;
    /**
     * Rewritten from caption on every paint and sometimes replaced by hintText; the caption panels
     * draw this text.
     */
    public String        displayText             ="";
    private int           labelColor               = Colors.selectedText;
    private int           panelColor               = 2978633;
    private int           fontStyle                = 0;
    private boolean       hasTitle                = false;
    private String        title                    = null;
    private int           titleWidth;
    public Image     image                    = null;
    public String        label                    =" ";
    public String        secondaryLabel = "fds dsf";
    public String detailText = "10.04 в 23.02";
    /**
     * Set at the scroll limits in paged mode; paintDetailPanel covers the matching arrow with
     * arrowOffImage when a flag is true.
     */
    public boolean showTop = true;
    public boolean    showBottom = false;
    public static int imageX = 3;
    public static int     imageGap       = 4;
    public static int     imageY         = 3;
    public String    hintText = "Были рядом";
    /**
     * When set, paintSelectedItem draws only the marked panel and getPreferredHeight sizes the
     * panel from the line height.
     */
    public boolean    titlePanel           = false;
    /**
     * Takes its row height from the shared font with a floor: a line height below 16 becomes 17
     * (0x11), e.g. 12 gives 17, while 16 stays 16.
     */
    public ItemList()
    {
        maxWidth=MainCanvas.screenWidth;
        font = TextRenderer.getInstance();
        font.style = 0;
        lineHeight  = font.getLineHeight();
        itemHeight  = lineHeight;
        if (itemHeight < 16) {
            itemHeight  = 0x11;
        }
        firstVisible    = 0;
        padding = 4;
        margin       = 4;
    }
    /**
     * Width minus padding on both sides; since paintItems resets padding, e.g. width 240 gives 236
     * after painting a scrollable list and 240 otherwise.
     */
    public final int getInnerWidth()
    {
        return width - padding * 2;
    }
    /**
     * Stores the row in the current array and recounts heights and scroll state with count; the
     * array must already exist and index must fit it.
     */
    public final void replaceItem(MenuItem item, int index,int count)
    {
        items[index] = item;    setItemsWithCount(items,count);
    }

    /**
     * Same work as setItems, but only the first count rows are measured, so count must not exceed
     * the array length. A null array is ignored and the old rows stay. Unlike setItems, a
     * non-editable list never scrolls.
     */
    public final void setItemsWithCount(MenuItem[] newItems,int count)
    {
        if(newItems==null) return;
        items = newItems;    itemCount = count ;
        System.out.println("length");
        System.out.println(count);
        // Uses the current width and height, so a later layout call is needed for these values to
        // match a new size.
        textAreaHeight = this.height - 6;
        if (!compact) {
            // e.g. width 240, labelWidth 22, padding 4 gives 240 - 6 - 22 - 8 = 204 pixels for
            // text.
            textWidth = this.width - 6 - labelWidth - padding * 2;
        }
        System.out.println("widthForTex");
        System.out.println(textWidth);
        int totalHeight = 0;
        for (int i=0;i<count;i++){
            totalHeight=totalHeight+ items[i].height;
        }
        // Scrolling depends on total content height, e.g. five rows of 20 (100 pixels) in a
        // 90-pixel list scroll.
        if (totalHeight > height) {
            scrollable = true;
        } else {
            scrollable = false;
        }
        if(!editable){    scrollable=false;    }
        // Centering only applies when everything fits, e.g. height 120 and content 80 give a
        // 20-pixel top offset.
        if(centered&&!scrollable){
            centerOffset=(height-totalHeight)/2;
        }
        // An empty list never scrolls, whatever the height test above decided.
        if (count>0){
            count--;
            if (count <= 1) {}
        }else{
            scrollable=false;
        }
        // The share of the content the panel shows; e.g. textAreaHeight 100 and content 250 give
        // a 40-pixel bar, never below 5.
        scrollRatio     = (float)textAreaHeight / totalHeight;
        scrollBarHeight = (int) (textAreaHeight * scrollRatio);
        if (scrollBarHeight < 5) {
            scrollBarHeight = 5;
        }
        font.stringWidth("...");
    }
    /**
     * Measures every row in the array and recomputes textWidth, scrollability, the centering
     * offset and the scroll thumb size; a null array is ignored.
     */
    public final void setItems(MenuItem[] newItems)
    {
        if(newItems==null) return;
        items = newItems;
        itemCount = items.length;
        textAreaHeight = this.height - 6;
        if (!compact) {
            textWidth = this.width - 6 - labelWidth - padding * 2;
        }
        int totalHeight = 0;
        for (int i=0;i<itemCount;i++){
            totalHeight=totalHeight+ items[i].height;
        }
        if (totalHeight > height) {
            scrollable = true;
        } else {
            scrollable = false;
        }
        if(centered&&!scrollable){
            centerOffset=(height-totalHeight)/2;
        }
        if (itemCount>0){
            int last = itemCount - 1;
            if (last <= 1) {}
        }else{
            scrollable=false;
        }
        scrollRatio     = (float)textAreaHeight / totalHeight;
        scrollBarHeight = (int) (textAreaHeight * scrollRatio);
        if (scrollBarHeight < 5) {
            scrollBarHeight = 5;
        }
        font.stringWidth("...");
    }
    /**
     * Looks up a cached image by each row's caption and sets it as that row's icon; rows with no
     * cached image keep their current icon.
     */
    public final void loadItemImages()
    {
        for (int i=0;i<itemCount;i++)
        {
            Image cached;
            if((cached=TextUtils.getCachedImage(items[i].caption))!=null)
            {
                items[i].setIcon(cached);
            }
        }
    }
    /**
     * Sets each row's mode from the flag TextUtils.applyFlagSetting reports for its caption. A
     * true flag moves a mode to its paired value (1 to 2, 7 to 29, 9 to 30, 20 to 21, 22 to 23, 25
     * to 26), a false flag moves it back, and other modes are left alone. Since the pairs are
     * inverses, running this again with unchanged flags changes nothing.
     */
    public final void updateItemStates()
    {
        for (int i=0;i<itemCount;i++)
        {
            boolean flagSet;
            if((flagSet=TextUtils.applyFlagSetting(items[i].caption,items[i]))==true)
            {
                switch (items[i].mode)
                {
                    case 1:
                        items[i].mode=2;
                        break;

                    case 7:
                        items[i].mode=29;
                        break;
                    case 9:
                        items[i].mode=30;
                        break;
                    case 20:
                        items[i].mode=21;
                        break;
                    case 22:
                        items[i].mode=23;
                        break;
                    case 25:
                        items[i].mode=26;
                        break;
                    default:
                        break;
                }
            }
            else
            {
                switch(items[i].mode)
                {
                    case 2:
                        items[i].mode=1;
                        break;
                    case 21:
                        items[i].mode=20;
                        break;
                    case 23:
                        items[i].mode=22;
                        break;
                    case 26:
                        items[i].mode=25;
                        break;
                    case 29:
                        items[i].mode=7;
                        break;
                    case 30:
                        items[i].mode=9;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Slot 0 is the header row and slot 1 the footer row; painting a headerIndex or footerIndex
     * that matches a row needs the matching slot. A null array is ignored.
     */
    public final void setExtraItems(MenuItem[] newExtraItems)
    {
        if(newExtraItems==null) return;
        extraItems = newExtraItems;
    }
    /**
     * Static, so it affects the textWidth computation of every list.
     */
    public static final void setCompact(boolean value)
    {
        compact = value;
    }

    /**
     * Does nothing unless selectedIndex names an existing row.
     */
    public final void setSelectedText(String text)
    {
        if (selectedIndex< 0) {            return;
        }
        if (selectedIndex>= itemCount) {            return;
        }
        items[selectedIndex].setValue(text);
    }
    /**
     * Reads items[0], so rows must be set and non-empty before this is called. It stores the new
     * size, computes visibleCount from the first row's height (e.g. height 200, margin 4, rows of
     * 20 give 9), and then recomputes the scroll state from the real total height.
     */
    public final void layout(int newWidth,int newHeight)
    {
        width     = newWidth;
        itemHeight = items[0].height;
        height    = newHeight;
        if (hasFooter) {
            visibleCount = (this.height - footerHeight - 2 * margin) / itemHeight;
        } else {
            visibleCount = (this.height - 2 * margin) / itemHeight;
        }
        if (visibleCount >= itemCount) {
            scrollable = false;
        } else {
            scrollable = true;
        }
        textAreaHeight = this.height - 6;
        if (!compact) {
            textWidth = this.width - 6 - labelWidth - padding * 2;
        }
        int totalHeight = 0;
        for (int i=0;i<itemCount;i++){
            totalHeight=totalHeight+ items[i].height;
        }
        // This total-height test replaces the row-count test above as the deciding value of
        // scrollable.
        if (totalHeight> height) {
            scrollable = true;
        }else{ scrollable = false; }
        if(!editable){    scrollable=false;    }
        if (itemCount > 0)    {
            int last = itemCount - 1;
            if (last <= 1) {}
        }else{
            scrollable = false;
        }
        scrollRatio     = (float)textAreaHeight / totalHeight;
        scrollBarHeight = (int) (textAreaHeight * scrollRatio);
        if (scrollBarHeight < 5) {
            scrollBarHeight = 5;
        }
        font.stringWidth("...");
    }
    /**
     * Sets the top-left corner used by the next paint, both for the rows and for the panels drawn
     * above posY.
     */
    public final void setPosition(int x,int y)
    {    posX = x;    posY = y; }

    private void paintScrollBarIfNeeded(Graphics graphics)
    {
        if (scrollable ) {    paintScrollBar(graphics);    }
    }
    /**
     * Paged lists get no scroll bar; their scroll position is shown by the arrows in the detail
     * panel.
     */
    private void paintContent(Graphics graphics)
    {
        paintItems(graphics);
        if(!paged){paintScrollBarIfNeeded(graphics);}
    }
    /**
     * Like the other selected-row accessors, this needs a selectedIndex inside the array; with -1
     * Java throws ArrayIndexOutOfBoundsException.
     */
    public final String getSelectedDetail()
    {
        return items[selectedIndex].valueText;
    }
    /**
     * Returns -1 for an inactive list instead of reading the selected row.
     */
    public final int getSelectedState()
    {
        if (active) {
            return items[selectedIndex].mode;
        }
        return -1;
    }

    /**
     * Stacks rows downward from firstVisible, puts the header or footer extra before the row whose
     * index matches, marks the selected row, and stops once the drawn height fills the list. The
     * caller's clip is saved, replaced by the list rectangle, and restored at the end.
     */
    private void paintItems(Graphics graphics)
    {
        // Resetting this on every paint means a hint set on an earlier paint does not carry over;
        // paintSelectedItem reads it after this method returns.
        displayText=caption;

        // An inactive list still updates displayText but draws nothing.
        if(active==false)
        {
            return;
        }
        if(drawBackground==true)
        {
            int color = graphics.getColor();
            graphics.setColor(backgroundColor);
            graphics.fillRect(posX, posY, width, height);
            graphics.setColor(color);
        }
        int top = margin;
        if(paged==true)
        {
            top=0;
        }
        if(paged&&drawBackground)
        {
            int color = graphics.getColor();
            graphics.setColor(0xffffff);
            graphics.fillRect(posX, posY, width, height);
            graphics.setColor(color);
        }
        // Saved so the clip can be put back after the rows, which are drawn with their own clip.
        int clipX=graphics.getClipX();
        int clipY=graphics.getClipY();
        int clipWidth=graphics.getClipWidth();
        int clipHeight=graphics.getClipHeight();
        if(centered)
        {
            graphics.setColor(0xffffff);graphics.fillRect(posX, posY, width, height);
        }
        int inset=0;
        // A scrollable list leaves room for the 2-pixel bar 3 pixels in from the right edge, e.g.
        // width 240 gives rows 236 wide; otherwise rows are 239 wide.
        if(scrollable)
        {
            padding=2;
        }
        else
        {
            padding=0;
            inset=1;
        }

        int x = posX;
        int y=posY+top;
        y+=yOffset;
        // A centered list ignores the margin and yOffset and starts at the offset computed by the
        // setters.
        if(centered)
        {
            y = posY + centerOffset;
        }
        graphics.setColor(textColor);
        drawIndex = firstVisible;
        int offset = 0;
        // Only on the NEARBY, FRIENDS and INBOX screen states does the static offsetY shift the
        // rows.
        if (MainCanvas.screenState == MainCanvas.NEARBY || MainCanvas.screenState == MainCanvas.FRIENDS || MainCanvas.screenState == MainCanvas.INBOX){offset = offsetY;}
        int drawnHeight=0;
        // Inserts an extra gap when the list is scrolled by exactly one row.
        if(firstVisible ==1) { y+=extraRowGap;}
        // With lastItemClipped and the second-to-last row at the top, drawing starts 16 pixels
        // higher and the clip grows by 16 to include that band; clipEnabled becomes false, which
        // also stops paint from drawing the caption panel over it.
        if(lastItemClipped)
        {
            if(firstVisible==itemCount-2)
            {
                y-=16;
                clipEnabled=false;
                graphics.setClip(posX, y, width, height+16);
            }
            else
            {
                clipEnabled=true;
                graphics.setClip(posX, posY, width, height);
            }
        }
        else
        {
            clipEnabled=true;
            graphics.setClip(posX, posY, width, height);
        }
        // n counts passes up to itemCount, while drawIndex only advances while it is inside the
        // array, so the loop ends after itemCount passes or when the height is filled.
        for(int n=0;n<itemCount;)
        {
            if(drawIndex <itemCount)
            {

                // With a footer, rows 1, 5 and 6 each get extraSpacing above them.
                if(hasFooter)
                {
                    if(drawIndex ==1)
                    {
                        y+=extraSpacing;
                    }
                    else if(drawIndex ==5)
                    {
                        y+=extraSpacing;
                    }
                    else if(drawIndex ==6)
                    {
                        y+=extraSpacing;
                    }
                }
                // The header sits at the current position, takes the full width when clipping is
                // off, pushes the rows below it down by its height, and is painted with index 0.
                if(headerIndex ==drawIndex)
                {
                    extraItems[0].setPosition(x, y+offset);
                    if(clipEnabled==true)
                    {
                        extraItems[0].width= width-2*padding-inset;
                    }
                    else
                    {
                        extraItems[0].width=width;
                    }
                    y += extraItems[0].height;
                    extraItems[0].paint(graphics, 0);
                }
                // When showHint is set and the footer is the first row drawn, the panel text
                // becomes hintText and the footer row itself is not drawn; once scrolled past the
                // footer, the hint text is used as well.
                if(footerIndex ==drawIndex)
                {
                    if(showHint&&n==0)
                    {
                        displayText=hintText;
                    }
                    else
                    {
                        extraItems[1].setPosition(x, y+offset);
                        if(clipEnabled==true)
                        {
                            extraItems[1].width= width-2*padding-inset;
                        }
                        else
                        {
                            extraItems[1].width=width;
                        }
                        y += extraItems[1].height;
                        extraItems[1].paint(graphics, 0);
                    }
                }
                else if(showHint&&footerIndex != -10&&firstVisible >footerIndex)
                {
                    displayText=hintText;
                }
                // The selected row is marked by clearing its enabled flag, so each drawn row is
                // first set back to enabled. When every row is in grid mode (allDisabled) no row
                // is marked.
                items[drawIndex].enabled=true;
                // Paged lists have no selection, so each paint clears it.
                if(paged)
                {
                    selectedIndex = -1;
                }
                if(readOnly)
                {
                    items[drawIndex].fillSelected=true;
                }
                else
                {
                    if(selectedIndex == drawIndex&&!allDisabled)
                    {
                        items[drawIndex].enabled=false;
                    }
                }
                // The non-positive scrollRemainder lifts the first row partly above the top edge
                // in paged mode.
                if(paged)
                {
                    items[drawIndex].setPosition(x, y+offset+scrollRemainder);
                }
                else
                {
                    items[drawIndex].setPosition(x, y+offset);
                }
                items[drawIndex].width=width-2*padding-inset;

                items[drawIndex].paint(graphics,drawIndex);
                // A row's position is y plus offset: y only moves for extras and spacing, while
                // offset collects the heights of rows already drawn.
                offset+=items[drawIndex].height;
                drawnHeight+=items[drawIndex].height;
                // Paged rows overlap by 10 pixels, e.g. rows of 50 put each next row 40 pixels
                // below the previous one.
                if(paged)
                {
                    offset-=10;
                    drawnHeight-=10;
                }
                // scrollRemainder is negative, so this counts only the visible pixels, e.g. height
                // 100, remainder -30 and rows of 50: totals 40, 80, 120, 160 give 10, 50, 90, 130,
                // and drawing stops after the fourth row.
                if(paged)
                {
                    if(drawnHeight+scrollRemainder >= height ) {
                        break;
                    }
                }
                else
                {
                    if(drawnHeight>= height) {
                        break;
                    }
                }
                drawIndex++;
            }
            n++;
        }
        // Puts back the clip saved on entry.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    /**
     * The order matters: paintItems sets clipEnabled and displayText, which the caption painting
     * then reads.
     */
    public final void paint(Graphics graphics)
    {
        paintContent(graphics);
        if(clipEnabled==true)
        {
            paintSelectedItem(graphics);
        }
    }
    public final String getSelectedText()
    {
        return items[selectedIndex].getDisplayText();
    }

    /**
     * hasTitle follows whether newTitle is null. The width stored is that of displayText in bold,
     * measured now, so paintMarkedPanel can place the title right after it.
     */
    public final void setTitle(String newTitle)
    {
        title = newTitle;
        if (title != null) {
            hasTitle = true;
        } else {
            hasTitle = false;
        }
        if(displayText!=null)
        {
            font.style=1;
            titleWidth=font.stringWidth(displayText);
        }
        else
        {
            titleWidth=0;
        }
    }
    /**
     * Moves forward by one step. In paged mode that means scrollStep pixels; otherwise it selects
     * the next non-grid row and moves firstVisible down so the selection stays in view.
     */
    public final void selectNext()
    {
        // From no selection this selects row 0, or row 1 when row 0 is in grid mode; a one-row
        // list whose only row is in grid mode stays unselected.
        if(selectNone&&selectedIndex<=-1)
        {
            selectedIndex=0;
            if(items[selectedIndex].gridMode)
            {
                if(itemCount>=2)
                {
                    selectedIndex=1;
                }
                else
                {
                    selectedIndex=-1;
                }
            }
            firstVisible    = 0;
            return;
        }
        // e.g. rows of 50, scrollPixels becoming 60: the total is 41 after row 0 (below 60) and 82
        // after row 1, so firstVisible is 1 and scrollRemainder is -(50 - 22) = -28.
        if(paged)
        {
            // At the bottom, the position stays where it is.
            if(showBottom)
            {
                return;
            }
            showTop=false;
            selectedIndex=0;
            int sum=0;
            scrollPixels  += scrollStep;
            int l = 0;
            while(l<itemCount)
            {
                // items overlap by 9 pixels, so the running total loses 9 per item
                sum= sum+ items[l].height - 9;
                if (sum < scrollPixels)
                {
                    l++;
                }
                else
                {
                    scrollRemainder = -(items[l].height - (sum - scrollPixels));
                    firstVisible=l;
                    // For the last row, the bottom is reached once more of it is hidden than its
                    // height minus the list height.
                    if(this.firstVisible ==itemCount-1&&-this.scrollRemainder >items[l].height-height)
                    {
                        this.showBottom=true;
                    }
                    if(showBottom)
                    {
                        return;
                    }
                    // Adds up the rows from firstVisible to the end, with the same 9-pixel
                    // overlap, and flags the bottom once the hidden part passes that total minus
                    // the list height.
                    int tailHeight = 0;
                    for (int k = this.firstVisible; k < itemCount;k++)
                    {
                        tailHeight+= items[k].height;
                        tailHeight -= 9;
                    }
                    if (-scrollRemainder > (tailHeight - height))
                    {
                        showBottom=true;
                        return;
                    }
                    break;
                }
            }
            return;
        }
        // A read-only list does not move its selection.
        if(readOnly)
        {
            return;
        }
        // True when every row is in grid mode, including an empty list; paintItems also reads this
        // flag when marking the selection.
        allDisabled=true;
        for (int i=0;i<itemCount;i++){
            if(items[i].gridMode==false)
            {
                allDisabled = false;break;
            }
        }
        if(allDisabled)
        {
            return;
        }
        int onDisabled=0;
        // Steps forward past gridMode items, which cannot be selected; gives up if the last item
        // is one, leaving the selection at the end. With no selection the search starts at item 0.
        for (int i=selectedIndex<0?0:selectedIndex;i<itemCount;)
        {
            // The stepping loop only starts once a non-grid row is found at or after the current
            // selection; if none remains, the selection stays.
            onDisabled=1;
            if(items[i].gridMode ==false)
            {
                onDisabled=0;
            }
            i++;
            if(onDisabled==0)
            {
                onDisabled=1;
                do
                {
                    selectedIndex++;
                    // A looping list stops after a single step: past the end it goes back to
                    // loopStart and scrolls to the top, and grid-mode rows are not skipped.
                    if (looping) {
                        if(selectedIndex >= itemCount){selectedIndex = loopStart;}
                        firstVisible = 0;
                        return;
                    }
                    // Past the end, a centered list wraps to row 0 and any other list stays on the
                    // last row.
                    if (centered) {
                        if(selectedIndex >= itemCount){selectedIndex = 0;}
                    } else {
                        if(selectedIndex >= itemCount){selectedIndex = itemCount - 1;}
                    }

                    // Height from firstVisible through the selected row, including header and
                    // footer extras. When it reaches the usable height the list scrolls one row,
                    // e.g. height 100, margin 4, rows of 20, selection 4 gives 100 >= 92, so
                    // firstVisible becomes 1.
                    int beforeHeight=0;
                    for(int m=firstVisible;m<itemCount;)
                    {
                        beforeHeight+=items[m].height;
                        if(headerIndex ==m)
                        {
                            if(extraItems[0] != null)
                            {
                                beforeHeight+=extraItems[0].height;
                            }
                        }
                        if(footerIndex ==m)
                        {
                            if(extraItems[1] != null)
                            {
                                beforeHeight+=extraItems[1].height;
                            }
                        }
                        if(m==selectedIndex)
                        {
                            break;
                        }
                        m++;
                    }
                    if(beforeHeight>= height-margin*2)
                    {
                        firstVisible++;
                    }
                    // A second check from the updated firstVisible can scroll one more row, so one
                    // step scrolls by at most two rows.
                    int afterHeight=0;
                    for(int k=firstVisible;k<itemCount;)
                    {
                        afterHeight+=items[k].height;
                        if(headerIndex ==k)
                        {
                            if(extraItems[0] != null)
                            {
                                afterHeight+=extraItems[0].height;
                            }
                        }
                        if(footerIndex ==k)
                        {
                            if(extraItems[1] != null)
                            {
                                afterHeight+=extraItems[1].height;
                            }
                        }
                        if(k==selectedIndex)
                        {
                            break;
                        }
                        k++;
                    }
                    if(afterHeight>= height-margin*2)
                    {
                        firstVisible++;
                    }
                    if(items[selectedIndex].gridMode)
                    {
                        if(selectedIndex==itemCount-1)
                        {
                            onDisabled = 0;
                        }
                    }
                    else{ onDisabled=0;  }
                    if(onDisabled!=0);
                    else return;
                }while(1!=0);
            }
        }
    }
    /**
     * Returns a paged list to the top; the selection is left unchanged.
     */
    public final void reset()
    {
        scrollPixels  = 0;
        scrollRemainder = 0;
        firstVisible    = 0;
        showTop = true;
    }
    /**
     * Also makes the chosen row the first visible one; indexes at or past itemCount are ignored.
     */
    public final void setSelectedIndex(int index)
    {
        if(index < itemCount)
        {
            selectedIndex = index;
            firstVisible = index;
        }
    }

    public final void setSelectedSliderValue(int value)
    {    items[selectedIndex].sliderValue = value;    }
    public final void clearSelection()
    {    selectedIndex = -1;    firstVisible = 0; }

    /**
     * Moves back by one step: scrollStep pixels up in paged mode, otherwise to the previous
     * non-grid row, scrolling up when the selection goes above firstVisible.
     */
    public final void selectPrevious()
    {
        if(paged)
        {
            // Moving up always leaves the bottom; reaching 0 or less snaps back to the top and
            // sets showTop.
            showBottom=false;
            showTop=false;
            selectedIndex=0;
            int sum=0;
            scrollPixels  -= scrollStep;
            if(scrollPixels <= 0)
            {
                scrollPixels  = 0;
                scrollRemainder = 0;
                firstVisible    = 0;
                showTop=true;
                return;
            }
            int l = 0;
            while(l<itemCount)
            {
                // items overlap by 9 pixels, so the running total loses 9 per item
                sum = sum + items[l].height - 9;
                if (sum < scrollPixels)
                {
                    l++;
                }
                else
                {
                    scrollRemainder = -(items[l].height - (sum - scrollPixels));
                    firstVisible=l;
                    if(this.firstVisible <0){this.firstVisible=0;return;}
                    break;
                }
            }
            return;
        }
        if(readOnly)
        {
            return;
        }
        // As in selectNext, nothing moves when every row, or an empty list, is in grid mode.
        allDisabled=true;
        for(int i=0;i<itemCount;i++){
            if(items[i].gridMode==false)
            {allDisabled = false;break;
            }
        }
        if(allDisabled)
        {
            return;
        }
        int onDisabled=1;
        do
        {
            // Stepping below the range clears the selection with selectNone, wraps to the last row
            // when looping (below loopStart, e.g. loopStart 2 and row 2 give the last row) or
            // centered, and otherwise stays at 0.
            selectedIndex--;
            if (selectNone) {
                if(selectedIndex <= -1){
                    selectedIndex = -1;firstVisible = 0;
                    return;
                }
            }
            if (looping) {
                if(selectedIndex < loopStart){selectedIndex = itemCount - 1;}
            } else {
                if (centered) {
                    if(selectedIndex < 0){selectedIndex = itemCount - 1;}
                }
                else {
                    if(selectedIndex < 0){selectedIndex = 0;}
                }
            }
            // Scrolls up just enough for the selection to become the first visible row.
            if(selectedIndex <firstVisible)
            {
                firstVisible=selectedIndex;
            }
            // A grid row at index 0 either clears the selection (selectNone) or moves the
            // selection down to row 1 and stops; grid rows elsewhere are stepped over, and a
            // non-grid row ends the search.
            if(items[selectedIndex].gridMode )
            {
                if(selectedIndex ==0)
                {
                    if (selectNone) {
                        selectedIndex = -1;firstVisible    = 0;
                        return;
                    } else {
                        selectedIndex = 1;
                        if(this.selectedIndex <this.firstVisible)
                        {
                            this.firstVisible=this.selectedIndex;
                        }
                        onDisabled=0;
                    }
                }
            }
            else
            {
                onDisabled=0;
            }
            if(onDisabled!=0);
            else return;
        }while(1!=0);
    }
    /**
     * These frame and field accessors all index items by selectedIndex, so a selection must exist.
     */
    public final void nextSelectedFrame()
    {
        items[selectedIndex].nextFrame();
    }
    public final void previousSelectedFrame()
    {
        items[selectedIndex].previousFrame();
    }
    public final int getSelectedValue()
    {    return items[selectedIndex].currentFrame;    }
    public final String getSelectedLabel()
    {    return items[selectedIndex].subText;    }


    public final String getSelectedHint()
    {    return items[selectedIndex].tailText;    }

    public final String getSelectedSubtitle()
    {    return items[selectedIndex].pendingValue;    }

    public final Image getSelectedIcon()
    {    return items[selectedIndex].icon;    }

    public final String getSelectedTitle()
    {    return items[selectedIndex].description;    }
    public final String getSelectedName()
    {    return items[selectedIndex].caption;    }
    public final String getSelectedKey()
    {    return items[selectedIndex].hint;    }

    public final String getSelectedDescription()
    {    return items[selectedIndex].summary;    }
    public final boolean isSelectedEnabled()
    {    return items[selectedIndex].highlighted;    }
    public final void setSelectedMarked(boolean marked)
    {    items[selectedIndex].checkedFlag = marked;    }
    /**
     * The index is not range-checked here, unlike setItemValue.
     */
    public final void setItemImage(Image itemImage, int index)
    {    items[index].setIcon(itemImage);    }
    public final void setItemSprite(Sprite sprite, int index, int frame)
    {    items[index].setIconSprite(sprite, frame);    }
    public final boolean isSelectedMarked()
    {    return items[selectedIndex].checkedFlag;    }
    /**
     * Returns the selected index.
     */
    public final int getSelectedIndex()
    {    return selectedIndex;    }
    /**
     * Turns on wrap-around stepping; going back below start wraps to the last row, and going
     * forward past the end returns to start.
     */
    public final void setLooping(boolean enabled, int start)
    {
        looping    = enabled;
        loopStart   = start;
    }
    /**
     * Draws a 2-pixel thumb of the height computed in the setters, 3 pixels in from the right
     * edge; showScrollBar false hides it.
     */
    public final void paintScrollBar(Graphics graphics)
    {
        if(showScrollBar==false)
        {
            return;
        }
        scrollBarX = posX + width - 3;
        // The thumb is offset by the height of the items scrolled off, scaled like its height.
        int hidden = 0;
        for (int i=0;i<firstVisible&&i<itemCount;i++){    hidden += items[i].height;    }
        // The thumb is clamped so it ends inside the track, e.g. 60 hidden pixels at ratio 0.4
        // give 24, below the limit of 100 - 40 = 60, so it starts 29 pixels below posY.
        scrollBarY = posY + 5 + Math.min((int) (hidden * scrollRatio), textAreaHeight - scrollBarHeight);
        graphics.setColor(TextUtils.scrollBarColor);
        graphics.fillRect(scrollBarX, scrollBarY, 2, scrollBarHeight);
    }
    /**
     * Height of the panel drawn above the list, also stored in panelHeight for the painters.
     * Hidden title or read-only panels give 0; a paged panel takes its image height plus
     * headerPadding, or 0 without an image; title, hint and centered panels take the line height
     * minus margin (e.g. 18 - 4 = 14).
     */
    public final int getPreferredHeight()
    {
        if(titlePanel)
        {
            if(!this.visible)
            {
                return 0;
            }
            panelHeight=font.getLineHeight()-margin;
            return panelHeight;
        }
        if(paged)
        {
            panelHeight=0;
            if(this.image!=null)
            {
                panelHeight=this.image.getHeight()+headerPadding;
            }
            return panelHeight;
        }
        if(readOnly&&!this.visible)
        {
            return 0;
        }
        if(showHint)
        {
            panelHeight=font.getLineHeight()-margin;
        }
        else if(centered)
        {
            panelHeight=font.getLineHeight()-margin;
        }
        // -1 asks for a height from the icon, at least one line tall; any other value is kept as
        // last set.
        if(panelHeight==-1)
        {
            if(this.icon!=null)
            {
                panelHeight=icon.getHeight();
                if(panelHeight<font.getLineHeight())
                {
                    panelHeight=font.getLineHeight();
                }
            }
            else
            {
                panelHeight=font.getLineHeight();
            }
        }
        return panelHeight;
    }
    /**
     * Fills from posY - panelHeight down through the top margin, then draws displayText at x 23:
     * bold followed by the title in regular style, clipped to the rest of the screen width, when a
     * title is set, and otherwise in the color and style chosen by paintSelectedItem.
     */
    public final void paintMarkedPanel(Graphics graphics)
    {
        int savedColor     = graphics.getColor();
        int savedFontColor = font.getColor();
        int savedStyle     = font.style;
        graphics.setColor(this.panelColor);
        graphics.fillRect(posX, posY-panelHeight, width , panelHeight+margin);
        if(hasTitle)
        {
            font.style = 1;font.setColor(Colors.selectedText);
            font.drawString(graphics, displayText, 23, (posY-panelHeight),Graphics.TOP | Graphics.LEFT);
            font.style = 0;font.setColor(Colors.selectedText);
            int titleX=(23+titleWidth);
            ShapeDraw.drawClippedText(font, graphics, title, titleX, (posY-panelHeight), MainCanvas.screenWidth-titleX, true);
        }
        else
        {
            font.style = fontStyle;font.setColor(labelColor);
            font.drawString(graphics, displayText, 23, (posY-panelHeight),Graphics.TOP | Graphics.LEFT);
        }
        font.style = savedStyle;font.setColor(savedFontColor);
        graphics.setColor(savedColor);
    }

    public final void paintDetailPanel(Graphics graphics)
    {
        // Without an image getPreferredHeight gives the panel no height, so there is nothing to draw.
        if(image==null)
        {
            return;
        }
        // The font and graphics state is saved here and restored at the end, so callers see no
        // change.
        int savedColor     = graphics.getColor();
        int savedFontColor = font.getColor();
        int savedStyle     = font.style;
        graphics.setColor(panelColor);
        graphics.fillRect(posX, posY-panelHeight, width , panelHeight );
        graphics.drawImage(image, posX+imageX, posY+imageY-panelHeight,Graphics.TOP | Graphics.LEFT);
        ShapeDraw.drawImageFrame(graphics, MenuItem.fillColor, posX+imageX, posY+imageY-panelHeight, image.getWidth(), image.getHeight(), true);
        int panelTop = posY-panelHeight;
        int textLeft = posX+imageX+image.getWidth() + imageGap;
        font.style = 1;
        // Centers two text lines in the panel, e.g. panelHeight 50 and line height 17 give -1 +
        // (50 - 32) / 2 = 8.
        int lineOffset = -1 + (panelHeight - (font.getLineHeight()-1) * 2) / 2;
        font.setColor(Colors.selectedText);
        font.drawString(graphics, label, textLeft, panelTop+lineOffset,Graphics.TOP | Graphics.LEFT);
        int labelTextWidth = font.stringWidth(label);
        font.style = 0;
        font.setColor(Colors.selectedText);
        // The secondary label starts 5 pixels after the bold label and is clipped at the screen
        // edge.
        int secondaryX = textLeft + labelTextWidth + 5;
        ShapeDraw.drawClippedText(font, graphics, secondaryLabel, secondaryX, panelTop+lineOffset, MainCanvas.screenWidth-secondaryX, true);
        int detailY = panelTop + (font.getLineHeight()-1);
        font.style = 0;
        // The detail line is shortened from its start to fit the width left after the image, the
        // gaps and the arrow.
        String detail=TextUtils.ellipsizeStart(detailText, this.width-imageX-imageGap-image.getWidth()-4-MainCanvas.arrowSprite.getWidth(), font);
        TextPanel.drawStyledText(graphics, detail, textLeft-1, detailY+lineOffset, font, false);
        font.getLineHeight();
        // With unread messages, a marker is drawn with its bottom-right corner just left of the
        // text column, at the panel's bottom.
        if(MainCanvas.newMessageCount>0)
        {
            graphics.drawImage(MainCanvas.mailUnreadImage, textLeft-2, posY-2,Graphics.BOTTOM | Graphics.RIGHT);
        }
        // The up arrow ends at the panel's vertical middle at the right edge, and the down arrow,
        // the same sprite rotated 180 degrees, sits right below it.
        int iconX=posX+this.width-MainCanvas.arrowSprite.getWidth();
        int iconY=posY-panelHeight+(panelHeight/2-MainCanvas.arrowSprite.getHeight());
        MainCanvas.arrowSprite.setTransform(Sprite.TRANS_NONE);
        MainCanvas.arrowSprite.setPosition(iconX, iconY);
        MainCanvas.arrowSprite.paint(graphics);
        // At a scroll limit, arrowOffImage is drawn over the arrow for that direction.
        if(showTop)
        {
            graphics.drawImage(MainCanvas.arrowOffImage, iconX, iconY, Graphics.TOP | Graphics.LEFT);
        }
        iconY+=MainCanvas.arrowSprite.getHeight();
        MainCanvas.arrowSprite.setTransform(Sprite.TRANS_ROT180);
        MainCanvas.arrowSprite.setPosition(iconX, iconY);
        MainCanvas.arrowSprite.paint(graphics);
        if(showBottom)
        {
            graphics.drawImage(MainCanvas.arrowOffImage, iconX, iconY, Graphics.TOP | Graphics.LEFT);
        }

        // A white line marks the boundary between the panel and the list.
        graphics.setColor(0xffffff);
        graphics.drawLine(posX, posY, posX+width, posY);
        font.style = savedStyle;
        font.setColor(savedFontColor);
        graphics.setColor(savedColor);
    }
    /**
     * Out-of-range indexes are ignored.
     */
    public final void setItemValue(int index, int value)
    {
        if(index>=0&&index<itemCount)
        {
            items[index].currentFrame = value;
        }
    }
    public final void setSelectedValue(int value)
    {    if (selectedIndex>= 0 && selectedIndex < itemCount)    {    items[selectedIndex].currentFrame = value;    }  }
    /**
     * Sets both values as given, with no range check.
     */
    public final void setSelection(int index, int first)
    {
        selectedIndex = index;    firstVisible = first;  }
    /**
     * Draws the caption area above posY. The first flag that matches picks the style: titlePanel,
     * paged, showHint, readOnly (bold, readOnlyText color) or centered; otherwise the caption is
     * drawn with an optional icon.
     */
    public final void paintSelectedItem(Graphics graphics)
    {

        if(visible==false)
        {
            return;
        }
        if(titlePanel){
            labelColor               = Colors.selectedText;
            fontStyle                = 0;
            paintMarkedPanel(graphics);
            return;
        }
        if(paged){
            paintDetailPanel(graphics);
            return;
        }
        if(showHint){
            labelColor               = Colors.selectedText;
            fontStyle                = 0;
            paintMarkedPanel(graphics);
            return;
        }
        if(readOnly){
            labelColor               = Colors.readOnlyText;
            fontStyle                = 1;
            paintMarkedPanel(graphics);
            return;
        }
        if(centered){
            labelColor               = Colors.selectedText;
            fontStyle                = 0;
            paintMarkedPanel(graphics);
            return;
        }

        // Default caption: the graphics color and the font style and color are saved before
        // drawing and restored at the end.
        int savedColor = graphics.getColor();
        graphics.setColor(selectedColor);
        int savedStyle = font.style;
        int savedFontColor = font.getColor();

        font.style = captionStyle;
        font.setColor(Colors.selectedText);

        if(icon==null)
        {
            if(leftToRight)
            {
                // Left-to-right mode draws at fixed screen coordinates and measures against
                // maxWidth, which holds the screen width.
                availWidth = maxWidth-(textX+leftPadding);
            }
            else
            {
                // e.g. width 240, posX 0, textOffsetX 3 gives 236 pixels.
                availWidth =width-(posX+textOffsetX+1);
            }
            // A caption that fits is drawn whole, either at fixed screen coordinates (left to
            // right) or with its bottom at posY - baseline.
            if(font.stringWidth(caption)<=availWidth)
            {
                if(leftToRight)
                {
                    font.drawString(graphics, caption, textX, textY, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    font.drawString(graphics, caption, posX+textOffsetX, posY-baseline, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
            else
            {
                String shortened;
                // longest prefix that still fits with the ellipsis
                int j=Math.min(3, caption.length());
                // Grows j until the prefix plus "..." no longer fits, then steps back one; a caption
                // that fits entirely never reaches here because of the width check above, so j never
                // passes the caption's end.
                for(;availWidth >=font.stringWidth(caption.substring(0, j)+"...");j++);
                // e.g. availWidth 60, "..." 9 pixels wide and 8-pixel characters: prefixes fit up
                // to 6 characters, the loop stops at 7, and this brings j back to 6.
                j--;
                if(leftToRight)
                {
                    shortened=caption.substring(0, j)+"...";
                    font.drawString(graphics,shortened,textX, textY,Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    shortened=caption.substring(0, j)+"...";
                    font.drawString(graphics,shortened,posX+textOffsetX, posY-baseline,Graphics.BOTTOM | Graphics.LEFT);
                }
            }
        }
        else
        {
            // With an icon, the text space shrinks by the icon width and gaps, e.g. width 240,
            // posX 0, iconOffsetX 8, icon 16, iconGap 4 give 211.
            int iconWidth = icon.getWidth();
            int iconHeight = icon.getHeight();
            if(leftToRight)
            {
                availWidth =maxWidth-(leftIconX+iconWidth+leftGap+leftPadding);
            }
            else
            {
                availWidth =width-(posX+iconOffsetX+iconWidth+iconGap+1);
            }
            if(font.stringWidth(caption)<=availWidth)
            {
                if(leftToRight)
                {
                    icon.setPosition(leftIconX, leftIconY);
                    icon.paint(graphics);
                    font.drawString(graphics, this.caption, (leftIconX+iconWidth+leftGap), textY, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    // The icon's bottom rests iconOffsetY above posY, and the text starts iconGap
                    // pixels after it.
                    icon.setPosition(posX+iconOffsetX, posY-iconHeight-iconOffsetY);
                    icon.paint(graphics);
                    font.drawString(graphics, this.caption, (posX+iconOffsetX+iconWidth+iconGap), posY-baseline, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
            else
            {
                String shortened;
                // longest prefix that still fits with the ellipsis
                int j=Math.min(3, caption.length());
                // Same search as the iconless branch: j ends at the longest prefix whose
                // ellipsized width is within availWidth.
                for(;availWidth >=font.stringWidth(caption.substring(0, j)+"...");j++);
                j--;
                if(leftToRight)
                {
                    icon.setPosition(leftIconX, leftIconY);
                    icon.paint(graphics);
                    shortened=caption.substring(0, j)+"...";
                    font.drawString(graphics,shortened,(leftIconX+iconWidth+leftGap), textY, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    icon.setPosition(posX+iconOffsetX, posY-iconHeight-iconOffsetY);
                    icon.paint(graphics);
                    shortened=caption.substring(0, j)+"...";
                    font.drawString(graphics,shortened,(posX+iconOffsetX+iconWidth+iconGap), posY-baseline, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
        }

        // Restores the shared font's color and style and the caller's graphics color.
        font.setColor(savedFontColor);

        font.style = savedStyle;
        graphics.setColor(savedColor);
    }
}
