/*
 * Builds and draws a horizontal row of icon buttons with a speech bubble above it that shows the
 * label of the selected option. setMenu takes an integer menu type and an optional flag. It fills
 * three parallel arrays for the chosen menu: icons picked from a pool loaded in the constructor,
 * labels that mostly end with targetName, and action codes. It also sets how many slots are live
 * and which one is selected. selectPrevious and selectNext move the selection inside that count,
 * and getSelectedAction returns the code of the selected slot. paint draws an optional background
 * panel and then the bubble and buttons, placed from setPosition and the public width and height.
 * Callers assign targetName before setMenu, and width and position before painting.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The three arrays icons, labels and actionCodes are indexed by the same option slot. Only slots
 * below optionCount are drawn or can be selected; higher slots keep whatever an earlier menu or
 * the constructor left there.
 */
public final class ActionMenu {
    /**
     * Picks the vertical layout in paintButtons and paintBubble: 1 and 2 give different offsets
     * from the bottom of the panel. Any other value leaves the button row and bubble at y 0, the
     * top of the canvas.
     */
    public int alignment = 1;

    /**
     * Inner fill of the selected button's highlight box and of the bubble; borderColor draws the
     * one-pixel frame around the highlight box.
     */
    private int fillColor = 15794136;
    private int borderColor = 14149831;

    /**
     * Layout sizes in pixels shared by both paint helpers. paintButtons advances buttonWidth +
     * buttonGap = 27 pixels per slot with the defaults.
     */
    private int bubbleHeight = 15;
    private int buttonWidth = 24;
    private int buttonHeight = 24;
    private int buttonGap = 3;
    private int padding = 3;
    /**
     * Overwritten from the measured label at the start of each paintBubble before it is used, so
     * the initial 60 never reaches the drawing calls.
     */
    private int bubbleWidth = 60;
    /**
     * Slot of the current option. setMenu and the select methods keep it within 0..optionCount-1,
     * and getSelectedAction and both paint helpers use it directly as an array index.
     */
    private int selectedIndex = 0;
    /**
     * Top-left corner of the panel, set by setPosition; the bubble and buttons are placed relative
     * to it.
     */
    private int posX;
    private int posY;
    /**
     * Has no initializer, so it is 0 until a caller assigns it. The buttons and bubble centre on
     * posX + width / 2, so with 0 they centre on posX.
     */
    public int width;
    /**
     * Panel height. The button row and the bubble are measured upward from posY + height.
     */
    public int height = 42;
    private int backgroundColor = 757219;
    /**
     * Number of live slots. It starts at 15, so before any setMenu call all fifteen placeholder
     * entries can be selected. Each setMenu branch sets it to the length of the chosen menu.
     */
    private int optionCount = 15;
    /**
     * Text shown in the bubble for each slot. The constructor fills placeholders, and setMenu
     * rewrites the entries its branch uses, leaving the rest unchanged.
     */
    private String[] labels = null;
    /**
     * Code returned by getSelectedAction for each slot. All start at 0, the int default.
     */
    private int[] actionCodes = null;
    // icons of the current menu, in display order
    private Image[] icons = null;
    // all loaded icons, the source the menus pick from
    private Image[] iconPool = null;
    /**
     * Shared instance from TextRenderer.getInstance(). paintBubble changes its font and colour and
     * puts both back before returning, so other users of the same instance are not affected.
     */
    private TextRenderer textPainter;

    /**
     * When false, paint skips the panel fill and the top line but still draws the bubble and
     * buttons.
     */
    public boolean drawBackground = true;
    /**
     * Name appended to most labels. setMenu reads it at call time, so it must be assigned before
     * the call to appear in the labels. It must not be null, because setMenu calls length() on it.
     */
    public String targetName = "";
    /**
     * Last type passed to setMenu. paint returns without drawing for 12, -1 and -2, and
     * paintButtons draws the arrow sprite instead of an icon for 12.
     */
    public int menuType = 0;
    /**
     * Set back to true at the start of every setMenu call. Type 12 and the fallback for unmatched
     * types clear it, and then paint draws neither the bubble nor the buttons.
     */
    private boolean showBubble = true;
    /**
     * Both flags are read only when menuType is 12. layerVisible decides whether the arrow sprite
     * is drawn, and layerFlipped picks its mirror rotation.
     */
    public boolean layerVisible = true;
    public boolean layerFlipped = false;

    /**
     * Static, so assigning it changes the bubble outline of every ActionMenu instance at their
     * next paint.
     */
    public static int bubbleBorderColor = 6923137;
    /**
     * Start and end colours passed to ShapeDraw.fillGradient for the panel background in paint.
     */
    private int gradientStart = 15721559;
    private int gradientEnd = 16690737;

    /**
     * Fills all fifteen slots so the menu can be drawn and navigated before any setMenu call. It
     * also builds iconPool, which every setMenu branch reads, so the pool is complete before
     * setMenu can be called.
     */
    public ActionMenu() {
        textPainter = TextRenderer.getInstance();

        actionCodes = new int[15];
        labels = new String[15];
        // Placeholder labels alternate by parity of the slot: i = 0 gives "Action 1", i = 1 gives
        // "Action button 2", i = 2 gives "Action 3".
        for (int i = 0; i < labels.length; i++) {
            String prefix = "Action ";
            if (i % 2 == 1) {
                prefix = "Action button ";
            }
            labels[i] = new StringBuffer().append(prefix).append(String.valueOf(i + 1)).toString();
        }

        // Images come from static MainCanvas fields or are loaded through AppStart.loadImage. The
        // static fields are read once here, so later reassignments of those fields are not seen by
        // this menu. Several slots reuse an earlier image: slots 5, 7 and 8 hold the same
        // reference as slot 0, and slot 9 the same as slot 6.
        icons = new Image[15];
        icons[0] = MainCanvas.addFriendImage;
        icons[1] = MainCanvas.removeFriendImage;
        icons[2] = AppStart.loadImage("/encounter.png");
        icons[3] = AppStart.loadImage("/mail.png");
        icons[4] = MainCanvas.profileImage;
        icons[5] = icons[0];
        icons[6] = AppStart.loadImage("/welcome.png");
        icons[7] = icons[0];
        icons[8] = icons[0];
        icons[9] = icons[6];
        icons[10] = AppStart.loadImage("/mails__minus.png");
        icons[11] = MainCanvas.mailsHistoryImage;
        icons[12] = MainCanvas.mailsHistoryAlias;
        icons[13] = MainCanvas.smsImage;
        icons[14] = MainCanvas.smsButtonImage;

        // Copying each reference into a second array lets setMenu overwrite icon slots freely. For
        // example, after icons[0] becomes iconPool[11], iconPool[0] still holds the image first
        // loaded into slot 0, so every later menu can still pick it.
        iconPool = new Image[15];
        iconPool[0] = icons[0];
        iconPool[1] = icons[1];
        iconPool[2] = icons[2];
        iconPool[3] = icons[3];
        iconPool[4] = icons[4];
        iconPool[5] = icons[5];
        iconPool[6] = icons[6];
        iconPool[7] = icons[7];
        iconPool[8] = icons[8];
        iconPool[9] = icons[9];
        iconPool[10] = icons[10];
        iconPool[11] = icons[11];
        iconPool[12] = icons[12];
        iconPool[13] = icons[13];
        iconPool[14] = icons[14];
    }

    /**
     * Fills the six slots shared by menu types 32 and 1; the caller has already set optionCount
     * and selectedIndex. Unlike the inline branches of setMenu, these labels append the full
     * targetName, not the 15-character shortened name.
     */
    private void buildAddFriendMenu() {
        icons[0] = iconPool[11];
        icons[1] = iconPool[14];
        icons[2] = iconPool[3];
        icons[3] = iconPool[4];
        icons[4] = iconPool[12];
        icons[5] = iconPool[0];

        labels[0] = new StringBuffer().append("сделать подарок").append(" ").append(targetName).toString();
        labels[1] = new StringBuffer().append("написать sms").append(" ").append(targetName).toString();
        labels[2] = new StringBuffer().append("написать сообщение").append(" ").append(targetName).toString();
        labels[3] = new StringBuffer().append("анкета").append(" ").append(targetName).toString();
        labels[4] = new StringBuffer().append("переписка с").append(" ").append(targetName).toString();
        labels[5] = new StringBuffer().append("добавить в друзья").append(" ").append(targetName).toString();

        // Each code matches the slot with the same index above. Only slot 5's code differs from
        // buildRemoveFriendMenu: here it is 5, there 22.
        actionCodes[0] = 14;
        actionCodes[1] = 25;
        actionCodes[2] = 4;
        actionCodes[3] = 2;
        actionCodes[4] = 13;
        actionCodes[5] = 5;
    }

    /**
     * Uses the same first five slots as buildAddFriendMenu; only slot 5 differs, with iconPool[1],
     * a different label and code 22. Types 33 and 2 call it, and their flag "1" lowers optionCount
     * to 5, which hides that slot.
     */
    private void buildRemoveFriendMenu() {
        icons[0] = iconPool[11];
        icons[1] = iconPool[14];
        icons[2] = iconPool[3];
        icons[3] = iconPool[4];
        icons[4] = iconPool[12];
        icons[5] = iconPool[1];

        labels[0] = new StringBuffer().append("сделать подарок").append(" ").append(targetName).toString();
        labels[1] = new StringBuffer().append("написать sms").append(" ").append(targetName).toString();
        labels[2] = new StringBuffer().append("написать сообщение").append(" ").append(targetName).toString();
        labels[3] = new StringBuffer().append("анкета").append(" ").append(targetName).toString();
        labels[4] = new StringBuffer().append("переписка с").append(" ").append(targetName).toString();
        labels[5] = new StringBuffer().append("удалить из друзей").append(" ").append(targetName).toString();

        actionCodes[0] = 14;
        actionCodes[1] = 25;
        actionCodes[2] = 4;
        actionCodes[3] = 2;
        actionCodes[4] = 13;
        actionCodes[5] = 22;
    }

    /**
     * Chooses the menu by type and rewrites the first slots of icons, labels and actionCodes. With
     * reset true, the selection moves to a default slot fixed per type. Otherwise the old
     * selection is kept while it still fits the new count and set to 0 when it does not; for
     * example, index 5 survives a switch to a 6-option menu but becomes 0 for a 3-option one. In
     * branches that test it, a flag of "1" removes the last option. Types not matched fall through
     * to a single blank slot with no bubble.
     */
    public final void setMenu(int type, boolean reset, String flag) {
        // A null flag becomes empty, so the flag.equals calls below cannot throw, and no branch
        // takes the "1" path.
        if (flag == null) {
            flag = "";
        }

        showBubble = true;
        // Names longer than 15 characters are cut to the first 15 followed by "...", so a
        // 20-character name becomes 18 characters long. The inline branches below append this
        // shortened form.
        String shortName = targetName;
        if (shortName.length() > 15) {
            shortName = new StringBuffer().append(shortName.substring(0, 15)).append("...").toString();
        }

        // Two options; with reset the selection goes to slot 0.
        if (type == 0) {
            menuType = type;
            optionCount = 2;
            if (reset) {
                selectedIndex = 0;
            } else if (selectedIndex >= optionCount) {
                selectedIndex = 0;
            }

            icons[0] = iconPool[2];
            icons[1] = iconPool[6];

            labels[0] = new StringBuffer().append("встречи с").append(" ").append(shortName).toString();
            labels[1] = new StringBuffer().append("пригласить в сеть").append(" ").append(shortName).toString();

            actionCodes[0] = 24;
            actionCodes[1] = 3;
            return;
        }

        // Types 32 and 1 build identical six-slot menus through buildAddFriendMenu; with reset the
        // selection goes to slot 3.
        if (type == 32) {
            menuType = type;
            optionCount = 6;
            if (reset) {
                selectedIndex = 3;
            } else if (selectedIndex >= optionCount) {
                selectedIndex = 0;
            }
            buildAddFriendMenu();
            return;
        }

        if (type == 1) {
            menuType = type;
            optionCount = 6;
            if (reset) {
                selectedIndex = 3;
            } else if (selectedIndex >= optionCount) {
                selectedIndex = 0;
            }
            buildAddFriendMenu();
            return;
        }

        // Types 33 and 2 match 32 and 1 but use the remove variant, and reset selects slot 2. With
        // flag "1" there are 5 options, so slot 5 is filled but neither shown nor selectable.
        if (type == 33) {
            menuType = type;
            optionCount = 6;
            if (flag.equals("1")) {
                optionCount = 5;
            }
            if (reset) {
                selectedIndex = 2;
            } else if (selectedIndex >= optionCount) {
                selectedIndex = 0;
            }
            buildRemoveFriendMenu();
            return;
        }

        if (type == 2) {
            menuType = type;
            optionCount = 6;
            if (flag.equals("1")) {
                optionCount = 5;
            }
            if (reset) {
                selectedIndex = 2;
            } else if (selectedIndex >= optionCount) {
                selectedIndex = 0;
            }
            buildRemoveFriendMenu();
            return;
        }

        // Five slots in an order of their own; with reset the selection goes to slot 2, the
        // centre.
        if (type == 4) {
            menuType = type;
            optionCount = 5;
            if (reset) {
                selectedIndex = 2;
            } else if (selectedIndex >= optionCount) {
                selectedIndex = 0;
            }

            icons[0] = iconPool[12];
            icons[1] = iconPool[9];
            icons[2] = iconPool[3];
            icons[3] = iconPool[8];
            icons[4] = iconPool[0];

            labels[0] = new StringBuffer().append("история сообщений с").append(" ").append(shortName).toString();
            labels[1] = new StringBuffer().append("друзья").append(" ").append(shortName).toString();
            labels[2] = new StringBuffer().append("написать сообщение").append(" ").append(shortName).toString();
            labels[3] = new StringBuffer().append("узнать больше о").append(" ").append(shortName).toString();
            labels[4] = new StringBuffer().append("добавить в друзья").append(" ").append(shortName).toString();

            actionCodes[0] = 13;
            actionCodes[1] = 6;
            actionCodes[2] = 7;
            actionCodes[3] = 8;
            actionCodes[4] = 5;
            return;
        }

        // Labels here are fixed texts with no name appended; with reset the selection goes to slot
        // 1 of three.
        if (type == 5) {
            menuType = type;
            optionCount = 3;
            if (reset) {
                selectedIndex = 1;
            } else if (selectedIndex >= optionCount) {
                selectedIndex = 0;
            }

            icons[0] = iconPool[2];
            icons[1] = iconPool[4];
            icons[2] = iconPool[7];

            labels[0] = "показать пересечения";
            labels[1] = "просмотреть профайл первооткрывателя";
            labels[2] = "написать на устройстве";

            actionCodes[0] = 1;
            actionCodes[1] = 9;
            actionCodes[2] = 10;
            return;
        }

        // One-option menus ignore reset and always select slot 0, the only valid index.
        if (type == 13) {
            menuType = type;
            optionCount = 1;
            selectedIndex = 0;

            icons[0] = iconPool[3];
            labels[0] = new StringBuffer().append("подписать и подарить").append(" ").append(shortName).toString();
            actionCodes[0] = 11;
            return;
        }

        // The single label ends in a space and carries no name.
        if (type == 6) {
            menuType = type;
            optionCount = 1;
            selectedIndex = 0;

            icons[0] = iconPool[3];
            labels[0] = "написать ";
            actionCodes[0] = 12;
            return;
        }

        // Types 27 and 28 share one menu. Flag "1" drops slot 2 and leaves two options, and with
        // reset the selection goes to slot 1 in both cases.
        if (type == 27 || type == 28) {
            menuType = type;
            optionCount = 3;
            if (flag.equals("1")) {
                optionCount = 2;
            }

            if (reset) {
                selectedIndex = 1;
            } else if (selectedIndex >= optionCount) {
                selectedIndex = 0;
            }

            icons[0] = iconPool[4];
            icons[1] = iconPool[0];
            icons[2] = iconPool[1];

            labels[0] = new StringBuffer().append("анкета").append(" ").append(shortName).toString();
            labels[1] = new StringBuffer().append("Дружить с").append(" ").append(shortName).toString();
            labels[2] = new StringBuffer().append("Отклонить предложение").append(" ").append(shortName).toString();

            actionCodes[0] = 2;
            actionCodes[1] = 5;
            actionCodes[2] = 22;
            return;
        }

        // Has two layouts. Without flag "1" there are seven slots, including the remove slot at
        // index 5. With the flag there are six slots, and that slot is left out entirely.
        if (type == 29 || type == 30) {
            menuType = type;
            if (!flag.equals("1")) {
                menuType = type;
                optionCount = 7;
                if (reset) {
                    selectedIndex = 2;
                } else if (selectedIndex >= optionCount) {
                    selectedIndex = 0;
                }

                icons[0] = iconPool[11];
                icons[1] = iconPool[14];
                icons[2] = iconPool[3];
                icons[3] = iconPool[4];
                icons[4] = iconPool[12];
                icons[5] = iconPool[1];
                icons[6] = iconPool[10];

                labels[0] = new StringBuffer().append("сделать подарок").append(" ").append(shortName).toString();
                labels[1] = new StringBuffer().append("написать sms").append(" ").append(shortName).toString();
                labels[2] = new StringBuffer().append("написать сообщение").append(" ").append(shortName).toString();
                labels[3] = new StringBuffer().append("анкета").append(" ").append(shortName).toString();
                labels[4] = new StringBuffer().append("переписка с").append(" ").append(shortName).toString();
                labels[5] = new StringBuffer().append("удалить из друзей").append(" ").append(shortName).toString();
                labels[6] = new StringBuffer().append("удалить сообщение").append(" ").append(shortName).toString();

                actionCodes[0] = 14;
                actionCodes[1] = 25;
                actionCodes[2] = 15;
                actionCodes[3] = 2;
                actionCodes[4] = 13;
                actionCodes[5] = 22;
                actionCodes[6] = 16;
                return;
            }

            // In this layout the entry that was at index 6 moves up to index 5, with iconPool[10]
            // and code 16. Other flagged branches only lower the count instead.
            menuType = type;
            optionCount = 6;
            if (reset) {
                selectedIndex = 2;
            } else if (selectedIndex >= optionCount) {
                selectedIndex = 0;
            }

            icons[0] = iconPool[11];
            icons[1] = iconPool[14];
            icons[2] = iconPool[3];
            icons[3] = iconPool[4];
            icons[4] = iconPool[12];
            icons[5] = iconPool[10];

            labels[0] = new StringBuffer().append("сделать подарок").append(" ").append(shortName).toString();
            labels[1] = new StringBuffer().append("написать sms").append(" ").append(shortName).toString();
            labels[2] = new StringBuffer().append("написать сообщение").append(" ").append(shortName).toString();
            labels[3] = new StringBuffer().append("анкета").append(" ").append(shortName).toString();
            labels[4] = new StringBuffer().append("переписка с").append(" ").append(shortName).toString();
            labels[5] = new StringBuffer().append("удалить сообщение").append(" ").append(shortName).toString();

            actionCodes[0] = 14;
            actionCodes[1] = 25;
            actionCodes[2] = 15;
            actionCodes[3] = 2;
            actionCodes[4] = 13;
            actionCodes[5] = 16;
            return;
        }

        // Types 7 and 9 use the unflagged seven-slot layout of 29 and 30, except that slot 5 adds
        // instead of removes: iconPool[0] and code 5 in place of iconPool[1] and code 22.
        if (type == 7 || type == 9) {
            menuType = type;
            optionCount = 7;
            if (reset) {
                selectedIndex = 2;
            } else if (selectedIndex >= optionCount) {
                selectedIndex = 0;
            }

            icons[0] = iconPool[11];
            icons[1] = iconPool[14];
            icons[2] = iconPool[3];
            icons[3] = iconPool[4];
            icons[4] = iconPool[12];
            icons[5] = iconPool[0];
            icons[6] = iconPool[10];

            labels[0] = new StringBuffer().append("сделать подарок").append(" ").append(shortName).toString();
            labels[1] = new StringBuffer().append("написать sms").append(" ").append(shortName).toString();
            labels[2] = new StringBuffer().append("написать сообщение").append(" ").append(shortName).toString();
            labels[3] = new StringBuffer().append("анкета").append(" ").append(shortName).toString();
            labels[4] = new StringBuffer().append("переписка с").append(" ").append(shortName).toString();
            labels[5] = new StringBuffer().append("добавить в друзья").append(" ").append(shortName).toString();
            labels[6] = new StringBuffer().append("удалить сообщение").append(" ").append(shortName).toString();

            actionCodes[0] = 14;
            actionCodes[1] = 25;
            actionCodes[2] = 15;
            actionCodes[3] = 2;
            actionCodes[4] = 13;
            actionCodes[5] = 5;
            actionCodes[6] = 16;
            return;
        }

        // Four slots with no sms or history entries. Flag "1" lowers the count to 3, hiding the
        // remove slot at index 3.
        if (type == 31) {
            menuType = type;
            optionCount = 4;
            if (flag.equals("1")) {
                optionCount = 3;
            }

            if (reset) {
                selectedIndex = 1;
            } else if (selectedIndex >= optionCount) {
                selectedIndex = 0;
            }

            icons[0] = iconPool[11];
            icons[1] = iconPool[3];
            icons[2] = iconPool[4];
            icons[3] = iconPool[1];

            labels[0] = new StringBuffer().append("сделать подарок").append(" ").append(shortName).toString();
            labels[1] = new StringBuffer().append("написать сообщение").append(" ").append(shortName).toString();
            labels[2] = new StringBuffer().append("анкета").append(" ").append(shortName).toString();
            labels[3] = new StringBuffer().append("удалить из друзей").append(" ").append(shortName).toString();

            actionCodes[0] = 14;
            actionCodes[1] = 15;
            actionCodes[2] = 2;
            actionCodes[3] = 22;
            return;
        }

        // Same as type 31 except that slot 3 adds rather than removes (iconPool[0], code 5), and
        // the flag is not tested.
        if (type == 8) {
            menuType = type;
            optionCount = 4;
            if (reset) {
                selectedIndex = 1;
            } else if (selectedIndex >= optionCount) {
                selectedIndex = 0;
            }

            icons[0] = iconPool[11];
            icons[1] = iconPool[3];
            icons[2] = iconPool[4];
            icons[3] = iconPool[0];

            labels[0] = new StringBuffer().append("сделать подарок").append(" ").append(shortName).toString();
            labels[1] = new StringBuffer().append("написать сообщение").append(" ").append(shortName).toString();
            labels[2] = new StringBuffer().append("анкета").append(" ").append(shortName).toString();
            labels[3] = new StringBuffer().append("добавить в друзья").append(" ").append(shortName).toString();

            actionCodes[0] = 14;
            actionCodes[1] = 15;
            actionCodes[2] = 2;
            actionCodes[3] = 5;
            return;
        }

        // Only slot 2's label has the shortened name appended; the other two are fixed texts.
        if (type == 10) {
            menuType = type;
            optionCount = 3;
            if (reset) {
                selectedIndex = 1;
            } else if (selectedIndex >= optionCount) {
                selectedIndex = 0;
            }

            icons[0] = iconPool[11];
            icons[1] = iconPool[3];
            icons[2] = iconPool[4];

            labels[0] = "сделать подарок";
            labels[1] = "ответить";
            labels[2] = new StringBuffer().append("просмотреть профайл").append(" ").append(shortName).toString();

            actionCodes[0] = 14;
            actionCodes[1] = 15;
            actionCodes[2] = 18;
            return;
        }

        // Same icons, codes and reset slot 3 as buildAddFriendMenu, but written inline and using
        // shortName.
        if (type == 25) {
            menuType = type;
            optionCount = 6;
            if (reset) {
                selectedIndex = 3;
            } else if (selectedIndex >= optionCount) {
                selectedIndex = 0;
            }

            icons[0] = iconPool[11];
            icons[1] = iconPool[14];
            icons[2] = iconPool[3];
            icons[3] = iconPool[4];
            icons[4] = iconPool[12];
            icons[5] = iconPool[0];

            labels[0] = new StringBuffer().append("сделать подарок").append(" ").append(shortName).toString();
            labels[1] = new StringBuffer().append("написать sms").append(" ").append(shortName).toString();
            labels[2] = new StringBuffer().append("написать сообщение").append(" ").append(shortName).toString();
            labels[3] = new StringBuffer().append("анкета").append(" ").append(shortName).toString();
            labels[4] = new StringBuffer().append("переписка с").append(" ").append(shortName).toString();
            labels[5] = new StringBuffer().append("добавить в друзья").append(" ").append(shortName).toString();

            actionCodes[0] = 14;
            actionCodes[1] = 25;
            actionCodes[2] = 4;
            actionCodes[3] = 2;
            actionCodes[4] = 13;
            actionCodes[5] = 5;
            return;
        }

        // Inline copy of the remove layout used by types 33 and 2, with shortName and the same
        // handling of flag "1".
        if (type == 26) {
            menuType = type;
            optionCount = 6;
            if (flag.equals("1")) {
                optionCount = 5;
            }
            if (reset) {
                selectedIndex = 2;
            } else if (selectedIndex >= optionCount) {
                selectedIndex = 0;
            }

            icons[0] = iconPool[11];
            icons[1] = iconPool[14];
            icons[2] = iconPool[3];
            icons[3] = iconPool[4];
            icons[4] = iconPool[12];
            icons[5] = iconPool[1];

            labels[0] = new StringBuffer().append("сделать подарок").append(" ").append(shortName).toString();
            labels[1] = new StringBuffer().append("написать sms").append(" ").append(shortName).toString();
            labels[2] = new StringBuffer().append("написать сообщение").append(" ").append(shortName).toString();
            labels[3] = new StringBuffer().append("анкета").append(" ").append(shortName).toString();
            labels[4] = new StringBuffer().append("переписка с").append(" ").append(shortName).toString();
            labels[5] = new StringBuffer().append("удалить из друзей").append(" ").append(shortName).toString();

            actionCodes[0] = 14;
            actionCodes[1] = 25;
            actionCodes[2] = 4;
            actionCodes[3] = 2;
            actionCodes[4] = 13;
            actionCodes[5] = 22;
            return;
        }

        // Same slots, codes and reset index as type 25.
        if (type == 22) {
            menuType = type;
            optionCount = 6;
            if (reset) {
                selectedIndex = 3;
            } else if (selectedIndex >= optionCount) {
                selectedIndex = 0;
            }

            icons[0] = iconPool[11];
            icons[1] = iconPool[14];
            icons[2] = iconPool[3];
            icons[3] = iconPool[4];
            icons[4] = iconPool[12];
            icons[5] = iconPool[0];

            labels[0] = new StringBuffer().append("сделать подарок").append(" ").append(shortName).toString();
            labels[1] = new StringBuffer().append("написать sms").append(" ").append(shortName).toString();
            labels[2] = new StringBuffer().append("написать сообщение").append(" ").append(shortName).toString();
            labels[3] = new StringBuffer().append("анкета").append(" ").append(shortName).toString();
            labels[4] = new StringBuffer().append("переписка с").append(" ").append(shortName).toString();
            labels[5] = new StringBuffer().append("добавить в друзья").append(" ").append(shortName).toString();

            actionCodes[0] = 14;
            actionCodes[1] = 25;
            actionCodes[2] = 4;
            actionCodes[3] = 2;
            actionCodes[4] = 13;
            actionCodes[5] = 5;
            return;
        }

        // Same slots, codes, flag handling and reset index as type 26.
        if (type == 23) {
            menuType = type;
            optionCount = 6;
            if (flag.equals("1")) {
                optionCount = 5;
            }
            if (reset) {
                selectedIndex = 2;
            } else if (selectedIndex >= optionCount) {
                selectedIndex = 0;
            }

            icons[0] = iconPool[11];
            icons[1] = iconPool[14];
            icons[2] = iconPool[3];
            icons[3] = iconPool[4];
            icons[4] = iconPool[12];
            icons[5] = iconPool[1];

            labels[0] = new StringBuffer().append("сделать подарок").append(" ").append(shortName).toString();
            labels[1] = new StringBuffer().append("написать sms").append(" ").append(shortName).toString();
            labels[2] = new StringBuffer().append("написать сообщение").append(" ").append(shortName).toString();
            labels[3] = new StringBuffer().append("анкета").append(" ").append(shortName).toString();
            labels[4] = new StringBuffer().append("переписка с").append(" ").append(shortName).toString();
            labels[5] = new StringBuffer().append("удалить из друзей").append(" ").append(shortName).toString();

            actionCodes[0] = 14;
            actionCodes[1] = 25;
            actionCodes[2] = 4;
            actionCodes[3] = 2;
            actionCodes[4] = 13;
            actionCodes[5] = 22;
            return;
        }

        // One fixed slot with no name appended; the selection is always 0.
        if (type == 24) {
            menuType = type;
            optionCount = 1;
            selectedIndex = 0;

            icons[0] = iconPool[4];
            labels[0] = "моя анкета";
            actionCodes[0] = 2;
            return;
        }

        // Same slots and codes as type 25, but with reset the selection goes to slot 2 rather than
        // 3.
        if (type == 20) {
            menuType = type;
            optionCount = 6;
            if (reset) {
                selectedIndex = 2;
            } else if (selectedIndex >= optionCount) {
                selectedIndex = 0;
            }

            icons[0] = iconPool[11];
            icons[1] = iconPool[14];
            icons[2] = iconPool[3];
            icons[3] = iconPool[4];
            icons[4] = iconPool[12];
            icons[5] = iconPool[0];

            labels[0] = new StringBuffer().append("сделать подарок").append(" ").append(shortName).toString();
            labels[1] = new StringBuffer().append("написать sms").append(" ").append(shortName).toString();
            labels[2] = new StringBuffer().append("написать сообщение").append(" ").append(shortName).toString();
            labels[3] = new StringBuffer().append("анкета").append(" ").append(shortName).toString();
            labels[4] = new StringBuffer().append("переписка с").append(" ").append(shortName).toString();
            labels[5] = new StringBuffer().append("добавить в друзья").append(" ").append(shortName).toString();

            actionCodes[0] = 14;
            actionCodes[1] = 25;
            actionCodes[2] = 4;
            actionCodes[3] = 2;
            actionCodes[4] = 13;
            actionCodes[5] = 5;
            return;
        }

        // Same slots, codes and flag handling as type 23.
        if (type == 21) {
            menuType = type;
            optionCount = 6;
            if (flag.equals("1")) {
                optionCount = 5;
            }
            if (reset) {
                selectedIndex = 2;
            } else if (selectedIndex >= optionCount) {
                selectedIndex = 0;
            }

            icons[0] = iconPool[11];
            icons[1] = iconPool[14];
            icons[2] = iconPool[3];
            icons[3] = iconPool[4];
            icons[4] = iconPool[12];
            icons[5] = iconPool[1];

            labels[0] = new StringBuffer().append("сделать подарок").append(" ").append(shortName).toString();
            labels[1] = new StringBuffer().append("написать sms").append(" ").append(shortName).toString();
            labels[2] = new StringBuffer().append("написать сообщение").append(" ").append(shortName).toString();
            labels[3] = new StringBuffer().append("анкета").append(" ").append(shortName).toString();
            labels[4] = new StringBuffer().append("переписка с").append(" ").append(shortName).toString();
            labels[5] = new StringBuffer().append("удалить из друзей").append(" ").append(shortName).toString();

            actionCodes[0] = 14;
            actionCodes[1] = 25;
            actionCodes[2] = 4;
            actionCodes[3] = 2;
            actionCodes[4] = 13;
            actionCodes[5] = 22;
            return;
        }

        // Same icons and labels as type 21, but slots 2 and 3 return codes 20 and 21 instead of 4
        // and 2.
        if (type == 11) {
            menuType = type;
            optionCount = 6;
            if (flag.equals("1")) {
                optionCount = 5;
            }
            if (reset) {
                selectedIndex = 2;
            } else if (selectedIndex >= optionCount) {
                selectedIndex = 0;
            }

            icons[0] = iconPool[11];
            icons[1] = iconPool[14];
            icons[2] = iconPool[3];
            icons[3] = iconPool[4];
            icons[4] = iconPool[12];
            icons[5] = iconPool[1];

            labels[0] = new StringBuffer().append("сделать подарок").append(" ").append(shortName).toString();
            labels[1] = new StringBuffer().append("написать sms").append(" ").append(shortName).toString();
            labels[2] = new StringBuffer().append("написать сообщение").append(" ").append(shortName).toString();
            labels[3] = new StringBuffer().append("анкета").append(" ").append(shortName).toString();
            labels[4] = new StringBuffer().append("переписка с").append(" ").append(shortName).toString();
            labels[5] = new StringBuffer().append("удалить из друзей").append(" ").append(shortName).toString();

            actionCodes[0] = 14;
            actionCodes[1] = 25;
            actionCodes[2] = 20;
            actionCodes[3] = 21;
            actionCodes[4] = 13;
            actionCodes[5] = 22;
            return;
        }

        // paint returns at once for this type, and showBubble is cleared as well. The single slot
        // returns code 0.
        if (type == 12) {
            showBubble = false;
            menuType = type;
            optionCount = 1;
            if (reset) {
                selectedIndex = 0;
            } else if (selectedIndex >= optionCount) {
                selectedIndex = 0;
            }

            icons[0] = iconPool[1];
            labels[0] = "ответить";
            actionCodes[0] = 0;
            return;
        }

        // Five slots with history first and profile in the middle; with reset the selection goes
        // to slot 2.
        if (type == 14) {
            menuType = type;
            optionCount = 5;
            if (reset) {
                selectedIndex = 2;
            } else if (selectedIndex >= optionCount) {
                selectedIndex = 0;
            }

            icons[0] = iconPool[12];
            icons[1] = iconPool[11];
            icons[2] = iconPool[4];
            icons[3] = iconPool[3];
            icons[4] = iconPool[0];

            labels[0] = new StringBuffer().append("история сообщений с").append(" ").append(shortName).toString();
            labels[1] = new StringBuffer().append("сделать подарок").append(" ").append(shortName).toString();
            labels[2] = new StringBuffer().append("профайл").append(" ").append(shortName).toString();
            labels[3] = new StringBuffer().append("написать сообщение").append(" ").append(shortName).toString();
            labels[4] = new StringBuffer().append("добавить в друзья").append(" ").append(shortName).toString();

            actionCodes[0] = 13;
            actionCodes[1] = 14;
            actionCodes[2] = 21;
            actionCodes[3] = 7;
            actionCodes[4] = 5;
            return;
        }

        // Each slot's icon, label and code are assigned together. Four options; with reset the
        // selection goes to slot 1.
        if (type == 15) {
            menuType = type;
            optionCount = 4;
            if (reset) {
                selectedIndex = 1;
            } else if (selectedIndex >= optionCount) {
                selectedIndex = 0;
            }

            icons[0] = iconPool[11];
            labels[0] = new StringBuffer().append("сделать подарок").append(" ").append(shortName).toString();
            actionCodes[0] = 14;

            icons[1] = iconPool[4];
            labels[1] = new StringBuffer().append("просмотр профайла").append(" ").append(shortName).toString();
            actionCodes[1] = 2;

            icons[2] = iconPool[3];
            labels[2] = new StringBuffer().append("написать сообщение").append(" ").append(shortName).toString();
            actionCodes[2] = 7;

            icons[3] = iconPool[0];
            labels[3] = new StringBuffer().append("добавить в друзья").append(" ").append(shortName).toString();
            actionCodes[3] = 5;
            return;
        }

        // Two options, message first; with reset the selection goes to slot 0.
        if (type == 16) {
            menuType = type;
            optionCount = 2;
            if (reset) {
                selectedIndex = 0;
            } else if (selectedIndex >= optionCount) {
                selectedIndex = 0;
            }

            icons[0] = iconPool[3];
            labels[0] = new StringBuffer().append("написать сообщение").append(" ").append(shortName).toString();
            actionCodes[0] = 7;

            icons[1] = iconPool[4];
            labels[1] = new StringBuffer().append("просмотр профайла").append(" ").append(shortName).toString();
            actionCodes[1] = 2;
            return;
        }

        // One option; the selection is always 0.
        if (type == 17) {
            menuType = type;
            optionCount = 1;
            selectedIndex = 0;

            icons[0] = iconPool[4];
            labels[0] = new StringBuffer().append("просмотр профайла").append(" ").append(shortName).toString();
            actionCodes[0] = 2;
            return;
        }

        // Three options without sms; with reset the selection goes to slot 1, the message entry.
        if (type == 34) {
            menuType = type;
            optionCount = 3;
            if (reset) {
                selectedIndex = 1;
            } else if (selectedIndex >= optionCount) {
                selectedIndex = 0;
            }

            icons[0] = iconPool[11];
            icons[1] = iconPool[3];
            icons[2] = iconPool[12];

            labels[0] = new StringBuffer().append("сделать подарок").append(" ").append(shortName).toString();
            labels[1] = new StringBuffer().append("написать сообщение").append(" ").append(shortName).toString();
            labels[2] = new StringBuffer().append("переписка с").append(" ").append(shortName).toString();

            actionCodes[0] = 14;
            actionCodes[1] = 4;
            actionCodes[2] = 13;
            return;
        }

        // Add-style layout without the profile slot: five options, and with reset the selection
        // goes to slot 2.
        if (type == 18) {
            menuType = type;
            optionCount = 5;
            if (reset) {
                selectedIndex = 2;
            } else if (selectedIndex >= optionCount) {
                selectedIndex = 0;
            }

            icons[0] = iconPool[11];
            icons[1] = iconPool[14];
            icons[2] = iconPool[3];
            icons[3] = iconPool[12];
            icons[4] = iconPool[0];

            labels[0] = new StringBuffer().append("сделать подарок").append(" ").append(shortName).toString();
            labels[1] = new StringBuffer().append("написать sms").append(" ").append(shortName).toString();
            labels[2] = new StringBuffer().append("написать сообщение").append(" ").append(shortName).toString();
            labels[3] = new StringBuffer().append("переписка с").append(" ").append(shortName).toString();
            labels[4] = new StringBuffer().append("добавить в друзья").append(" ").append(shortName).toString();

            actionCodes[0] = 14;
            actionCodes[1] = 25;
            actionCodes[2] = 4;
            actionCodes[3] = 13;
            actionCodes[4] = 5;
            return;
        }

        // Remove counterpart of type 18. Flag "1" lowers the count to 4, which hides the remove
        // slot at index 4.
        if (type == 19) {
            menuType = type;
            optionCount = 5;
            if (flag.equals("1")) {
                optionCount = 4;
            }
            if (reset) {
                selectedIndex = 2;
            } else if (selectedIndex >= optionCount) {
                selectedIndex = 0;
            }

            icons[0] = iconPool[11];
            icons[1] = iconPool[14];
            icons[2] = iconPool[3];
            icons[3] = iconPool[12];
            icons[4] = iconPool[1];

            labels[0] = new StringBuffer().append("сделать подарок").append(" ").append(shortName).toString();
            labels[1] = new StringBuffer().append("написать sms").append(" ").append(shortName).toString();
            labels[2] = new StringBuffer().append("написать сообщение").append(" ").append(shortName).toString();
            labels[3] = new StringBuffer().append("переписка с").append(" ").append(shortName).toString();
            labels[4] = new StringBuffer().append("удалить из друзей").append(" ").append(shortName).toString();

            actionCodes[0] = 14;
            actionCodes[1] = 25;
            actionCodes[2] = 4;
            actionCodes[3] = 13;
            actionCodes[4] = 22;
            return;
        }

        // One blank slot with code 0. showBubble stays true, but paint returns before drawing
        // anything for -2.
        if (type == -2) {
            menuType = type;
            optionCount = 1;
            selectedIndex = 0;

            icons[0] = iconPool[3];
            labels[0] = " ";
            actionCodes[0] = 0;
            return;
        }

        // Any other type gets one blank slot with code 0 and no bubble. menuType ends up equal to
        // the given type, so for any type other than -1, paint still draws the background panel
        // when drawBackground is set.
        menuType = -1;
        showBubble = false;
        menuType = type;
        optionCount = 1;
        selectedIndex = 0;

        icons[0] = iconPool[3];
        labels[0] = " ";
        actionCodes[0] = 0;
    }

    /**
     * Stores the panel's top-left corner; nothing is redrawn here, and the new position is used at
     * the next paint.
     */
    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    /**
     * Moves one slot left and stops at 0 instead of wrapping to the end.
     */
    public final void selectPrevious() {
        selectedIndex--;
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
    }

    /**
     * Moves one slot right and stops at optionCount - 1, so with a single option the selection
     * stays at 0.
     */
    public final void selectNext() {
        selectedIndex++;
        if (selectedIndex >= optionCount) {
            selectedIndex = optionCount - 1;
        }
    }

    /**
     * Returns the code stored for the selected slot. Before any setMenu call this is 0, the
     * array's default.
     */
    public final int getSelectedAction() {
        return actionCodes[selectedIndex];
    }

    /**
     * Draws up to seven cells centred on the selection: three slots to its left, the selected slot
     * inside a framed highlight box, and three to its right. Slots below 0 or at or above
     * optionCount are not drawn but still take up their cell, so the selection always stays in the
     * centre. The graphics colour is restored at the end.
     */
    private void paintButtons(Graphics graphics) {
        int savedColor = graphics.getColor();
        // Starts three slots before the selection. With selectedIndex 1, the left cells are slots
        // -2, -1 and 0, and only slot 0 is drawn.
        int startIndex = selectedIndex - 3;
        int centerX = posX + width / 2;
        int buttonY = 0;
        // With the defaults (height 42, padding 3, buttonHeight 24), alignment 1 puts the top of
        // the row at posY + 12 and alignment 2 at posY + 18.
        if (alignment == 1) {
            buttonY = posY + height - padding - buttonHeight - padding;
        } else if (alignment == 2) {
            buttonY = 3 + posY + height - buttonHeight - padding;
        }

        // the selected button is centred, with up to three neighbours on each side
        int buttonX = centerX - buttonWidth * 3 - buttonGap * 3 - buttonWidth / 2;

        // The start x centres the middle cell: centerX - 93 plus three steps of 27 gives centerX -
        // 12, which is half the 24-pixel width left of centre.
        for (int col = 0; col < 3; col++) {
            if (startIndex >= 0) {
                // Each icon is centred in its 24x24 cell. An icon larger than the cell gets a
                // negative inset and overhangs the cell evenly on both sides.
                int insetX = (buttonWidth - icons[startIndex].getWidth()) / 2;
                int insetY = (buttonHeight - icons[startIndex].getHeight()) / 2;
                // The anchor Graphics.TOP | Graphics.LEFT makes the given point the top-left
                // corner of the image.
                graphics.drawImage(icons[startIndex], buttonX + insetX, buttonY + insetY, Graphics.TOP | Graphics.LEFT);
            }
            buttonX += buttonWidth + buttonGap;
            startIndex++;
        }

        // After the left loop startIndex equals selectedIndex, which setMenu and the select
        // methods keep below optionCount.
        int iconInsetX = (buttonWidth - icons[startIndex].getWidth()) / 2;
        int iconInsetY = (buttonHeight - icons[startIndex].getHeight()) / 2;
        // For type 12 with the layer visible, the arrow sprite takes the icon's place, so its size
        // sets the insets.
        if (menuType == 12 && layerVisible) {
            iconInsetX = (buttonWidth - MainCanvas.arrowSprite.getWidth()) / 2;
            iconInsetY = (buttonHeight - MainCanvas.arrowSprite.getHeight()) / 2;
        }

        // Alignment 2 makes the highlight box 2 pixels shorter; every other alignment keeps the
        // full 24x24.
        int highlightBoxWidth = buttonWidth;
        int highlightBoxHeight = buttonHeight;
        if (alignment == 1) {
            highlightBoxWidth = buttonWidth;
            highlightBoxHeight = buttonHeight;
        } else if (alignment == 2) {
            highlightBoxWidth = buttonWidth;
            highlightBoxHeight = buttonHeight - 2;
        }

        // The frame is a full box in borderColor with a box one pixel smaller on each side drawn
        // over it in fillColor, which leaves a one-pixel border.
        ShapeDraw.fillGradient(graphics, borderColor, borderColor, buttonX, buttonY, highlightBoxWidth, highlightBoxHeight);
        ShapeDraw.fillGradient(graphics, fillColor, fillColor, buttonX + 1, buttonY + 1, highlightBoxWidth - 2, highlightBoxHeight - 2);

        // For type 12 the transform sets the arrow's facing: TRANS_MIRROR_ROT270 when
        // layerFlipped, otherwise TRANS_MIRROR_ROT90. When layerVisible is false, the highlight
        // box is left empty.
        if (menuType == 12) {
            if (layerVisible) {
                if (layerFlipped) {
                    MainCanvas.arrowSprite.setTransform(Sprite.TRANS_MIRROR_ROT270);
                } else {
                    MainCanvas.arrowSprite.setTransform(Sprite.TRANS_MIRROR_ROT90);
                }
                MainCanvas.arrowSprite.setPosition(buttonX + iconInsetX, buttonY + iconInsetY);
                MainCanvas.arrowSprite.paint(graphics);
            }
        } else {
            graphics.drawImage(icons[startIndex], buttonX + iconInsetX, buttonY + iconInsetY, Graphics.TOP | Graphics.LEFT);
        }

        // Moves past the selected cell so the right-hand loop starts at selectedIndex + 1.
        buttonX += buttonWidth + buttonGap;
        startIndex++;

        // Drawing stops once startIndex reaches optionCount, so when the last option is selected
        // all three right cells stay blank.
        for (int col2 = 0; col2 < 3; col2++) {
            if (startIndex < optionCount) {
                int insetX = (buttonWidth - icons[startIndex].getWidth()) / 2;
                int insetY = (buttonHeight - icons[startIndex].getHeight()) / 2;
                graphics.drawImage(icons[startIndex], buttonX + insetX, buttonY + insetY, Graphics.TOP | Graphics.LEFT);
            }
            buttonX += buttonWidth + buttonGap;
            startIndex++;
        }

        graphics.setColor(savedColor);
    }

    /**
     * Draws the speech bubble holding the label of the selected option, with a small triangle
     * pointing down at the middle button. The painter's font and colour and the graphics colour are
     * saved and restored, so callers see no change.
     */
    public final void paintBubble(Graphics graphics) {

        int prevColor = textPainter.getColor();
        int prevFont = textPainter.getFont();
        int savedColor = graphics.getColor();
        // bubbleX is the same horizontal centre the buttons use, so the triangle points at the
        // selected button.
        int bubbleX = posX + width / 2;
        int bubbleY = 0;
        int bubbleOffset = 1;
        int bubbleTriW = 1;
        int bubbleTriH = 0;
        // With the defaults, alignment 1 gives bubbleY = posY + 11. The bubble then spans posY - 6
        // to posY + 9, and a 3-pixel triangle reaches down to posY + 12, the top of the button
        // row. Alignment 2 gives bubbleY = posY + 18: the bubble spans posY + 2 to posY + 17, and
        // a 1-pixel triangle points at posY + 18.
        if (alignment == 1) {
            bubbleY = -1 + posY + height - padding - buttonHeight - padding;
            bubbleOffset = 2;
            bubbleTriW = 3;
            bubbleTriH = 1;
        } else if (alignment == 2) {
            bubbleY = 3 + posY + height - buttonHeight - padding;
            bubbleOffset = 1;
            bubbleTriW = 1;
            bubbleTriH = 0;
        }

        // Font 8 and Colors.text are set before measuring, so the width is measured in the same
        // font the label is drawn in.
        textPainter.setFont(8);
        textPainter.setColor(Colors.text);
        // The extra 12 pixels are 6 of margin on each side, matching the +6 text offset used when
        // drawing.
        bubbleWidth = 12 + textPainter.stringWidth(labels[selectedIndex]);
        String displayText = labels[selectedIndex];
        // shorten the label until the bubble fits the screen
        if (bubbleWidth > MainCanvas.screenWidth) {
            // Each pass drops one more character and appends "...", until the bubble is no wider
            // than the screen or truncLen runs out. The first pass keeps the label's length minus
            // 4 characters.
            int truncLen = labels[selectedIndex].length();
            do {
                displayText = new StringBuffer().append(labels[selectedIndex].substring(0, truncLen - 4)).append("...").toString();
                bubbleWidth = 12 + textPainter.stringWidth(displayText);
            } while (--truncLen > 0 && bubbleWidth > MainCanvas.screenWidth);
        }

        graphics.setColor(fillColor);
        // The outline rectangle is centred one pixel left of bubbleX and ends bubbleOffset pixels
        // above bubbleY. The triangle below it has its tip at bubbleY + bubbleTriH.
        ShapeDraw.fillGradient(graphics, bubbleBorderColor, bubbleBorderColor, bubbleX - 1 - bubbleWidth / 2, bubbleY - bubbleOffset - bubbleHeight, bubbleWidth, bubbleHeight);
        graphics.fillTriangle(bubbleX, bubbleY + bubbleTriH, bubbleX - bubbleTriW, bubbleY - bubbleTriW + bubbleTriH, bubbleX + bubbleTriW, bubbleY - bubbleTriW + bubbleTriH);
        // The inner fill is inset one pixel on every side, so the outline rectangle shows as a
        // one-pixel edge. The second triangle is drawn one pixel higher, over the first.
        ShapeDraw.fillGradient(graphics, fillColor, fillColor, 1 + bubbleX - 1 - bubbleWidth / 2, 1 + bubbleY - bubbleOffset - bubbleHeight, bubbleWidth - 2, bubbleHeight - 2);
        graphics.fillTriangle(bubbleX, bubbleY - 1 + bubbleTriH, bubbleX - bubbleTriW, bubbleY - bubbleTriW - 1 + bubbleTriH, bubbleX + bubbleTriW, bubbleY - bubbleTriW - 1 + bubbleTriH);

        // For type 12 the bubble shape is drawn without text.
        if (menuType != 12) {
            // The text starts 6 pixels inside the bubble's left edge and is anchored at the
            // bubble's top.
            textPainter.drawString(graphics, displayText, bubbleX - 1 - bubbleWidth / 2 + 6, bubbleY - bubbleOffset - bubbleHeight, Graphics.TOP | Graphics.LEFT);
        }

        graphics.setColor(savedColor);
        textPainter.setFont(prevFont);
        textPainter.setColor(prevColor);
    }

    /**
     * Draws the panel, then the bubble, then the buttons, so the buttons cover any overlap with
     * the bubble's triangle. Types 12, -1 and -2 return before anything is drawn.
     */
    public final void paint(Graphics graphics) {
        if (menuType == 12) {
            return;
        }

        if (menuType == -1) {
            return;
        }

        if (menuType == -2) {
            return;
        }

        int savedColor = graphics.getColor();
        if (drawBackground) {
            if (menuType == 12) {
                graphics.setColor(backgroundColor);
            } else {
                graphics.setColor(backgroundColor);
            }

            // The panel is first filled with a solid colour, then covered by the gradient over all
            // but its last row, which keeps the solid fill. A line is then drawn one pixel above
            // posY across the full width.
            graphics.setColor(15859673);
            graphics.fillRect(posX, posY, width, height);
            ShapeDraw.fillGradient(graphics, gradientStart, gradientEnd, posX, posY, width, height - 1, 0);
            graphics.setColor(16777215);
            graphics.drawLine(posX, posY - 1, posX + width, posY - 1);
        }

        // The bubble and buttons are drawn only when showBubble is set, which setMenu clears for
        // type 12 and for unmatched types.
        if (showBubble) {
            paintBubble(graphics);
            paintButtons(graphics);
        }

        // Puts back the caller's colour, which the background drawing changed.
        graphics.setColor(savedColor);
    }
}
