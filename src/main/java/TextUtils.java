import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

/*
 Text, date, image and file helpers: text wrapping, date parsing,
 file filtering, image loading and scaling, Russian word forms and transliteration.
*/
public final class TextUtils {

    // Configuration values
    public static boolean debugMode = false;
    public static boolean loggingEnabled = false;
    public static int fontScale = 1;
    public static boolean cacheEnabled = false;
    public static int maxItems = 64;
    public static int padding = 4;
    public static boolean verboseMode = false;
    public static boolean strictMode = false;
    public static int marginX = 3;
    public static int marginY = 3;
    public static int lineSpacing = 4;
    public static int borderWidth = 5;
    public static int panelWidth = 220;
    public static int panelHeight = 200;
    public static int indentX = 3;
    public static int indentY = 3;
    public static int gapX = 3;
    public static int gapY = 5;
    public static int buttonWidth = 220;
    public static int buttonHeight = 200;
    public static int headerHeight = 15;
    public static int footerHeight = 74;
    public static int scrollOffset = -4;
    public static int scrollBarColor = 0x37945D;
    public static final Object lock = new Object();
    public static int frameFillColor = 0xFDFAA5;
    public static int cursorSize = 0x22;
    public static int cursorColor = 0xAC;
    public static int shadowSize = 0x54;
    public static int buttonTopColor = 0xEFE457;
    public static int buttonBottomColor = 0xF6CA45;
    public static int disabledButtonTopColor = 0xFFC58E;
    public static int disabledButtonBottomColor = 0xFF830E;
    public static int disabledButtonBorderColor = 0xCF7015;
    public static int accentColor = 0x2200CC;

    // UI text constants (kept in Russian for display purposes)
    public static String noUserDataMessage = "Пользователь с введенными \n данными не найден! \n Попробуйте еще раз!   ";
    public static String noDataMessage = "Пользователь с введенными \n данными не найден! ";
    public static String networkOverloadedMessage = "Сеть перегружена! \n Попробуйте еще раз! ";
    public static String searchHintMessage = "Для поиска заполните \n хотя бы одно поле. ";

    // Runtime flags
    public static boolean loadingFlag = false;
    public static boolean readyFlag = false;
    public static boolean dirtyFlag = false;

    // Text buffers and arrays
    public static String[] shortTexts = null;          // Two short lines
    public static String[] wrappedLines = null;        // Wrapped line buffer
    public static String[] dateParts = null;
    public static String[] tokenBuffers = null;

    // Time-related constants and objects
    private static Calendar calendar = null;     // Calendar instance
    private static int secondsPerDay;            // 86400 seconds
    private static int secondsPerHour;           // 3600 seconds
    public static String sizeSuffix;             // Appended after the formatted size

    // Line wrapping state
    private static Vector pendingLines;          // Wrapped lines buffer
    private static int tokenStart;                // Token start position
    private static int tokenEnd;                  // Token end (or -2 when done)
    private static int textLength;                // Cached text length
    private static int lastTokenIndex;            // Index of the last character
    private static String tokenText;              // Current text for token parsing
    public static Image image;                    // Last loaded image
    public static byte[] imageBytes;              // Bytes of the last loaded image
    private static StringBuffer transliterationBuffer; // Transliteration buffer

    static {
        shortTexts = new String[2];
        for (int i = 0; i < shortTexts.length; i++) {
            shortTexts[i] = "";
        }

        wrappedLines = new String[3];
        for (int i = 0; i < wrappedLines.length; i++) {
            wrappedLines[i] = "";
        }

        dateParts = new String[7];
        for (int i = 0; i < dateParts.length; i++) {
            dateParts[i] = "";
        }

        tokenBuffers = new String[15];
        for (int i = 0, n = tokenBuffers.length; i < n; i++) {
            tokenBuffers[i] = "";
        }

        // Time constants
        calendar = Calendar.getInstance();
        // These are used only by dateToSeconds. At most 24 days of seconds fit an int multiply,
        // but the sums are done in long.
        secondsPerDay = 24 * 60 * 60;
        secondsPerHour = 60 * 60;

        sizeSuffix = "";

        pendingLines = new Vector(20, 20);
        tokenStart = 0;
        tokenEnd = 0;
        textLength = 0;
        lastTokenIndex = 0;
        tokenText = "";

        // Image fields
        image = null;
        imageBytes = null;

        // Transliteration buffer
        transliterationBuffer = new StringBuffer();
    }

    /**
     * Whitelist check for supported image extensions.
     * Only names ending in "jpg", "jpeg" and "gif" are treated as images.
     */
    public static final boolean isImageFile(String filename) {
        // The check is case-sensitive and matches any ending, with or without a dot. "IMG.JPG" is
        // rejected, while "xjpg" is accepted.
        if (filename.endsWith("jpeg")) {
            return true;
        } else if (filename.endsWith("jpg")) {
            return true;
        } else if (filename.endsWith("gif")) {
            return true;
        }
        return false;
    }

    /**
     * Filters enumeration of file names and returns a new enumeration containing
     * only image files. Names without a dot are also included.
     */
    public static final Enumeration filterFiles(Enumeration files) {
        String fileName = null;
        int dotIndex = -1;
        Vector result = new Vector();

        while (files.hasMoreElements()) {
            fileName = (String) files.nextElement();
            // Names without a dot, such as directory entries, are kept so they can be browsed.
            dotIndex = fileName.indexOf(".");
            if (dotIndex != -1) {
                if (isImageFile(fileName)) {
                    result.addElement(fileName);
                }
            } else {
                result.addElement(fileName);
            }
        }
        return result.elements();
    }

    /**
     * Parses a date string in the format "Week Month dd HH:mm:ss ... Year"
     * and returns time in milliseconds since epoch.
     * Month names are expected like "Jan", "Feb", ..., "Dec".
     */
    public static final long parseDateToMillis(String dateStr) {
        long result = 0;
        try {
            String mon, day, year, h, m, s;

            // Extract year from the tail after the last space
            int spaceIndex = dateStr.lastIndexOf(' ');
            int yearIndex = spaceIndex + 1;
            year = dateStr.substring(yearIndex);
            int y = Integer.parseInt(year);
            // The calendar is shared and static, so fields not set here keep earlier values.
            // Concurrent callers would overwrite each other.
            calendar.set(Calendar.YEAR, y);

            mon = dateStr.substring(4, 7);
            int month = monthIndexZeroBased(mon);
            calendar.set(Calendar.MONTH, month);

            day = dateStr.substring(8, 10);
            int d = Integer.parseInt(day);
            calendar.set(Calendar.DAY_OF_MONTH, d);

            // Time
            h = dateStr.substring(11, 13);
            m = dateStr.substring(14, 16);
            s = dateStr.substring(17, 19);
            int hour = Integer.parseInt(h);
            int minute = Integer.parseInt(m);
            int second = Integer.parseInt(s);

            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, second);

            // Milliseconds are not set, so they carry over from the calendar's last state. On a
            // bad number the result is 0.
            result = calendar.getTime().getTime();
        } catch (NumberFormatException numberformatexception) {
        }
        return result;
    }

    /**
     * Re-formats a date string by adding a delta (ms) when the delta exceeds 15 minutes
     * in either direction. The input string uses the same format as above.
     */
    public static final String addTimeToDate(String dateStr, long deltaMs) {
        String mon, day, year, h, m, s;
        String result = dateStr;

        long absDelta = deltaMs < 0 ? -deltaMs : deltaMs;
        // Shifts within plus or minus 15 minutes leave the string as is. Larger ones re-parse it
        // and re-render it with Date.toString in the device's default time zone.
        if (absDelta <= (long) (15 * 60 * 1000)) {
            return result;
        }

        try {
            // Year
            int lastSpace = dateStr.lastIndexOf(' ');
            year = dateStr.substring(lastSpace + 1);
            int y = Integer.parseInt(year);
            calendar.set(Calendar.YEAR, y);

            // Month
            mon = dateStr.substring(4, 7);
            int month = monthIndexZeroBased(mon);
            calendar.set(Calendar.MONTH, month);

            // Day
            day = dateStr.substring(8, 10);
            int d = Integer.parseInt(day);
            calendar.set(Calendar.DAY_OF_MONTH, d);

            // Time
            h = dateStr.substring(11, 13);
            m = dateStr.substring(14, 16);
            s = dateStr.substring(17, 19);

            int hour = Integer.parseInt(h);
            int minute = Integer.parseInt(m);
            int second = Integer.parseInt(s);

            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, second);

            // Apply delta
            long timeMs = calendar.getTime().getTime();
            Date date = new Date(timeMs + deltaMs);
            result = date.toString();
        } catch (NumberFormatException numberformatexception) {
        }
        return result;
    }

    /**
     * True if string consists of digits only.
     */
    public static final boolean isNumeric(String value) {
        if (value == null) {
            return false;
        }
        int len = value.length();
        for (int i = 0; i < len; i++) {
            if (!Character.isDigit(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Parses date and writes [day, monthNumberString, yearString] into destination array.
     * The input string format follows the same convention used by parseDateToMillis().
     */
    public static final void splitDateParts(String dateStr, String[] parts) {
        if (parts == null) {
            return;
        }
        if (parts.length < 3) {
            return;
        }

        parts[0] = "";
        parts[1] = "";
        parts[2] = "";

        String day;
        String month;
        String year;

        // Parts
        int lastSpace = dateStr.lastIndexOf(' ');
        year = dateStr.substring(lastSpace + 1);

        // Month
        month = dateStr.substring(4, 7);
        day = dateStr.substring(8, 10);

        // monthNumber gives 1..12, or 0 for an unknown name.
        month = String.valueOf(monthNumber(month));

        parts[0] = stripLeadingZeros(day);
        parts[1] = stripLeadingZeros(month);
        parts[2] = stripLeadingZeros(year);
    }

    /**
     * Removes leading zeros from a string. Leading '0' characters are stripped from the front.
     * If the string does not start with '0', the original string is returned unchanged.
     */
    public static final String stripLeadingZeros(String value) {
        // If string does not start with '0', return as is
        if (!value.startsWith("0")) {
            return value;
        }

        // Find the first non-zero character
        int i = 0;
        // For an all-zero value such as "00" the input is returned unchanged rather than being cut
        // to an empty string.
        while (value.charAt(i) == '0') {
            i++;
            // If all characters are zeros, return original string
            if (i >= value.length()) {
                return value;
            }
        }
        // Return substring starting from first non-zero char
        return value.substring(i, value.length());
    }

    /**
     * Converts "Week Month dd HH:mm:ss ... Year" into a pseudo total seconds value
     * since 1970, counting 365-day years and 31-day months.
     */
    public static final long dateToSeconds(String dateStr) {
        long seconds = 0;
        long years = 0;
        long month = 0;
        long day = 0;
        long hour = 0;
        long minutes = 0;
        long sec = 0;
        String day_s = null;
        String month_s = null;
        String hour_s = null;
        String minutes_s = null;
        String sec_s = null;
        String year = null;

        int lastSpace = dateStr.lastIndexOf(' ');
        year = dateStr.substring(lastSpace + 1);
        month_s = dateStr.substring(4, 7);
        day_s = dateStr.substring(8, 10);
        hour_s = dateStr.substring(11, 13);
        minutes_s = dateStr.substring(14, 16);
        sec_s = dateStr.substring(17, 19);

        try {
            // If a field fails to parse, the fields before it keep their values and the rest stay
            // 0.
            years = Integer.parseInt(year);
            month = monthNumber(month_s);
            day = Integer.parseInt(day_s);
            hour = Integer.parseInt(hour_s);
            minutes = Integer.parseInt(minutes_s);
            sec = Integer.parseInt(sec_s);
        } catch (NumberFormatException numberformatexception) {
        }

        // This is an approximation, not a real epoch offset: every year counts as 365 days and
        // every month as 31, and the month count is 1-based. Years before 1970 are clamped to 0.
        years -= 1970;
        if (years < 0) {
            years = 0;
        }
        seconds = (years * 365 * secondsPerDay) + (month * 31 * secondsPerDay) +
                (day * secondsPerDay) + (hour * secondsPerHour) + (minutes * 60) + sec;

        System.out.println(year);
        System.out.println(month_s);
        System.out.println(day_s);
        System.out.println(hour_s);
        System.out.println(minutes_s);
        System.out.println(sec_s);
        return seconds;
    }

    /**
     * Converts date into a monotonic sort key (yyyyMMddHHmmss).
     */
    public static final long dateToSortKey(String dateStr) {
        long seconds = 0;
        long years = 0;
        long month = 0;
        long day = 0;
        long hour = 0;
        long minutes = 0;
        long sec = 0;
        String day_s = null;
        String month_s = null;
        String hour_s = null;
        String minutes_s = null;
        String sec_s = null;
        String year = null;

        int lastSpace = dateStr.lastIndexOf(' ');
        year = dateStr.substring(lastSpace + 1);
        month_s = dateStr.substring(4, 7);
        day_s = dateStr.substring(8, 10);
        hour_s = dateStr.substring(11, 13);
        minutes_s = dateStr.substring(14, 16);
        sec_s = dateStr.substring(17, 19);

        try {
            years = Integer.parseInt(year);
            month = monthNumber(month_s);
            day = Integer.parseInt(day_s);
            hour = Integer.parseInt(hour_s);
            minutes = Integer.parseInt(minutes_s);
            sec = Integer.parseInt(sec_s);
        } catch (NumberFormatException ex) {
            // defaults remain
        }

        // Combine one by one
        seconds = (years * 10000000000L) +
                  (month * 100000000L) +
                  (day * 1000000L) +
                  (hour * 10000L) +
                  (minutes * 100) +
                  sec;

        return seconds;
    }

    /**
     * Converts date into total seconds via a simple multiplication chain based on (360,31,24).
     */
    public static final long dateToTotalSeconds(String dateStr) {
        long seconds = 0;
        long years = 0;
        long month = 0;
        long day = 0;
        long hour = 0;
        long minutes = 0;
        long sec = 0;
        String day_s = null;
        String month_s = null;
        String hour_s = null;
        String minutes_s = null;
        String sec_s = null;
        String year = null;

        int lastSpace = dateStr.lastIndexOf(' ');
        year = dateStr.substring(lastSpace + 1);
        month_s = dateStr.substring(4, 7);
        day_s = dateStr.substring(8, 10);
        hour_s = dateStr.substring(11, 13);
        minutes_s = dateStr.substring(14, 16);
        sec_s = dateStr.substring(17, 19);

        try {
            years = Integer.parseInt(year);
            month = monthNumber(month_s);
            day = Integer.parseInt(day_s);
            hour = Integer.parseInt(hour_s);
            minutes = Integer.parseInt(minutes_s);
            sec = Integer.parseInt(sec_s);
        } catch (NumberFormatException ex) {
            // defaults remain
        }

        // This uses 360-month years and 31-day months. It is only good for ordering, not for real
        // elapsed time. The year is taken as is, not offset from 1970.
        seconds = (years * 360 * 31 * 24 * 60 * 60) +
                  (month * 31 * 24 * 60 * 60) +
                  (day * 24 * 60 * 60) +
                  (hour * 60 * 60) +
                  (minutes * 60) +
                  sec;
        return seconds;
    }

    /**
     * Cuts the string and appends an ellipsis if it exceeds maxWidth.
     */
    public static final String ellipsizeStart(String text, int maxWidth, TextRenderer textRenderer) {
        String suffix = "...";
        String result = text;
        int measured = textRenderer.stringWidth(result);

        if (maxWidth - measured < 0) {
            // Cutting starts from 3 characters and grows one character at a time until prefix plus
            // "..." no longer fits, then backs off by one. The text must have more than 3
            // characters, or substring throws.
            int start = 3;
            for (; maxWidth >= textRenderer.stringWidth(result.substring(0, start) + suffix); start++) {
            }
            start--;
            return result.substring(0, start) + suffix;
        }
        return result;
    }

    /**
     * Appends an ellipsis to the string, cutting the text if the result exceeds maxWidth.
     */
    public static final String ellipsizeEnd(String text, int maxWidth, TextRenderer textRenderer) {
        String suffix = "...";
        String result = text + suffix;
        int measured = textRenderer.stringWidth(result);

        // The width checked includes the ellipsis, so even text that is short enough still gets
        // "..." added at the end.
        if (maxWidth - measured < 0) {
            int end = 3;
            String base = result.substring(0, result.length() - suffix.length());
            // The loop has no upper bound on end. If every prefix fits, substring throws once end
            // passes the text length.
            while (maxWidth >= textRenderer.stringWidth(base.substring(0, end) + suffix)) {
                end++;
            }
            end--;
            return base.substring(0, end) + suffix;
        }
        return result;
    }

    /**
     * Zero-based month index (Jan = 0) of a month abbreviation; 0 if unknown.
     */
    public static final int monthIndexZeroBased(String mon) {
        int ind = 0;
        if (mon.equals("Jan")) {
            ind = 0;
        } else if (mon.equals("Feb")) {
            ind = 1;
        } else if (mon.equals("Mar")) {
            ind = 2;
        } else if (mon.equals("Apr")) {
            ind = 3;
        } else if (mon.equals("May")) {
            ind = 4;
        } else if (mon.equals("Jun")) {
            ind = 5;
        } else if (mon.equals("Jul")) {
            ind = 6;
        } else if (mon.equals("Aug")) {
            ind = 7;
        } else if (mon.equals("Sep")) {
            ind = 8;
        } else if (mon.equals("Oct")) {
            ind = 9;
        } else if (mon.equals("Nov")) {
            ind = 10;
        } else if (mon.equals("Dec")) {
            ind = 11;
        }
        return ind;
    }

    /**
     * Month number (1..12) of a month abbreviation; 0 if unknown.
     */
    public static final int monthNumber(String mon) {
        int ind = 0;
        if (mon.equals("Jan")) {
            ind = 1;
        } else if (mon.equals("Feb")) {
            ind = 2;
        } else if (mon.equals("Mar")) {
            ind = 3;
        } else if (mon.equals("Apr")) {
            ind = 4;
        } else if (mon.equals("May")) {
            ind = 5;
        } else if (mon.equals("Jun")) {
            ind = 6;
        } else if (mon.equals("Jul")) {
            ind = 7;
        } else if (mon.equals("Aug")) {
            ind = 8;
        } else if (mon.equals("Sep")) {
            ind = 9;
        } else if (mon.equals("Oct")) {
            ind = 10;
        } else if (mon.equals("Nov")) {
            ind = 11;
        } else if (mon.equals("Dec")) {
            ind = 12;
        }
        return ind;
    }

    /**
     * Returns a localized past-tense word based on gender.
     */
    public static final String pastTenseSuffix(String gender) {
        if (gender.equals("m")) {
            return "Был";
        }
        return "Была";
    }

    /**
     * Formats file size in kB/B and appends sizeSuffix.
     */
    public static final String formatSize(long size) {
        String result;
        int dot;
        double resultDouble;

        // Exactly 1024 is still shown in bytes. Above that, the value is cut (not rounded) to one
        // decimal: 1536 gives "1.5kB".
        if (size > 1024) {
            resultDouble = size / 1024.0;
            result = String.valueOf(resultDouble);

            dot = result.indexOf(".");
            if (dot != -1) {
                result = result.substring(0, dot + 1 + 1);
            }
            return result + "kB" + sizeSuffix;
        }
        return String.valueOf(size) + "B" + sizeSuffix;
    }

    /**
     * Wraps text into up to three lines in wrappedLines: the first within maxWidth1,
     * the second within maxWidth2 and the rest cut with an ellipsis.
     */
    public static final void wrapTwoLines(String text, int maxWidth1, int maxWidth2, TextRenderer textRenderer) {
        try {
            int textWidth = textRenderer.stringWidth(text);
            int lastPos, spacePos, stringWidth;

            wrappedLines[0] = "";
            wrappedLines[1] = "";
            wrappedLines[2] = "";

            // Single-line case
            if (maxWidth1 >= textWidth) {
                wrappedLines[0] = text;
                return;
            }

            spacePos = 0;
            lastPos = 0;
            stringWidth = 0;

            spacePos = text.indexOf(" ", 0);
            if (spacePos == -1) {
                // A word break is forced at the end, so single-word text can be measured up to a
                // space.
                text += " ";
                spacePos = text.indexOf(" ", 0);
            }

            stringWidth = textRenderer.stringWidth(text.substring(0, spacePos));
            spacePos += 1;

            // The first line grows word by word while its measured width stays below maxWidth1.
            // lastPos is left one past the space after the last word that fit.
            while (stringWidth < maxWidth1) {
                lastPos = spacePos;
                spacePos = text.indexOf(" ", spacePos);
                if (spacePos == -1) {
                    break;
                }
                stringWidth = textRenderer.stringWidth(text.substring(0, spacePos));
                spacePos += 1;
            }

            // First line
            if (lastPos == 0) {
                lastPos = text.indexOf(" ", spacePos) + 1;
                if (lastPos == 0) {
                    wrappedLines[0] = " ";
                    wrappedLines[1] = text;
                    return;
                }
            }
            // lastPos points just past a space, so lastPos - 1 cuts the line off before that
            // space.
            wrappedLines[0] = text.substring(0, lastPos - 1);

            // Second line
            spacePos = lastPos;
            int lineStart = lastPos;

            spacePos = text.indexOf(" ", spacePos);
            if (spacePos == -1) {
                // A last word with no space after it is measured up to a space added at the end,
                // as for the first line.
                text += " ";
                spacePos = text.indexOf(" ", lineStart);
            }
            stringWidth = textRenderer.stringWidth(text.substring(lineStart, spacePos));
            spacePos += 1;

            // The second line is built the same way, against maxWidth2 and starting at lineStart.
            while (stringWidth < maxWidth2) {
                lastPos = spacePos;
                spacePos = text.indexOf(" ", spacePos);
                if (spacePos == -1) {
                    break;
                }
                stringWidth = textRenderer.stringWidth(text.substring(lineStart, spacePos));
                spacePos += 1;
            }
            // A first word wider than maxWidth2 still goes on the second line whole.
            if (lastPos == lineStart) {
                lastPos = spacePos;
            }
            wrappedLines[1] = text.substring(lineStart, lastPos - 1);

            // Third line with ellipsis
            int len = text.length();
            int lastIndex = 0;
            // The tail is cut one character at a time until the text plus "..." reaches maxWidth2.
            // The ellipsis is left off when the whole tail fits.
            for (int i = lastPos + 1; i <= len; i++) {
                stringWidth = textRenderer.stringWidth(text.substring(lastPos, i) + "...");
                if (stringWidth >= maxWidth2) {
                    break;
                }
                lastIndex = i;
            }
            if (lastIndex == 0) {
                return;
            }

            if (lastIndex < text.length()) {
                wrappedLines[2] = text.substring(lastPos, lastIndex) + "...";
            } else {
                wrappedLines[2] = text.substring(lastPos, lastIndex);
            }
            return;
        } catch (Exception exception) {
            // The marker "*b*" is shown on line 0 if wrapping throws, for example on a bad
            // substring range.
            wrappedLines[0] = "*b*";
            wrappedLines[1] = "";
            wrappedLines[2] = "";
            return;
        }
    }

    /**
     * Trims the last word from a string if the width exceeds maxWidth.
     */
    public static final String trimLastWord(String value, int maxWidth, TextRenderer textRenderer) {
        int spacePos;
        if (maxWidth < textRenderer.stringWidth(value)) {
            if ((spacePos = value.lastIndexOf(' ')) != -1) {
                value = value.substring(0, spacePos);
            }
        }
        return value;
    }

    /**
     * Splits text into two short lines within given width, adding ellipsis if needed.
     */
    public static final void splitShortLines(String text, int maxWidth, TextRenderer textRenderer) {
        try {
            int firstPos = 0;
            int lastPos = 0;

            int stringWidth = 0;
            shortTexts[0] = "";
            shortTexts[1] = "";

            if (maxWidth < textRenderer.stringWidth(text)) {
                firstPos = text.indexOf(" ", 0);
                // A missing space is added at the end so the indexOf below finds a word end.
                // Without it, substring would fail on -1.
                if (firstPos == -1) {
                    text += " ";
                }

                firstPos = text.indexOf(" ", firstPos);

                stringWidth = textRenderer.stringWidth(text.substring(0, firstPos));
                lastPos = 0;
                firstPos += 1;

                while (stringWidth < maxWidth) {
                    lastPos = firstPos;
                    firstPos = text.indexOf(" ", firstPos);
                    if (firstPos == -1) {
                        break;
                    }
                    stringWidth = textRenderer.stringWidth(text.substring(0, firstPos));
                    firstPos += 1;
                }

                int len = text.length();
                // If not even the first word fits, the first line is cut by characters instead.
                if (lastPos == 0) {
                    for (int i = lastPos + 1; i < len; i++) {
                        stringWidth = textRenderer.stringWidth(text.substring(0, i));
                        if (stringWidth >= maxWidth) {
                            break;
                        }
                        // One past the cut, as lastPos is one past a space after a word
                        lastPos = i + 1;
                    }
                }

                // The fallback to 1 keeps the lastPos - 1 cut below from going negative. Line 0 is
                // then empty.
                if (lastPos == 0) {
                    lastPos = 1;
                }

                shortTexts[0] = text.substring(0, lastPos - 1);
                shortTexts[0] = text.substring(0, lastPos - 1);
                // After a cut by characters there is no space to skip, so line 1 starts at the
                // first character left off line 0.
                if (text.charAt(lastPos - 1) != ' ') {
                    lastPos--;
                }

                firstPos = lastPos;
                int lastIndex = lastPos;

                for (int i = lastPos + 1; i < len; i++) {
                    stringWidth = textRenderer.stringWidth(text.substring(lastPos, i) + "...");
                    if (stringWidth >= maxWidth) {
                        break;
                    }
                    lastIndex = i;
                }

                // The ellipsis is added only when some text is left beyond lastIndex. Otherwise
                // the whole rest goes on line 1.
                if (lastIndex < text.length() - 1) {
                    shortTexts[1] = text.substring(lastPos, lastIndex) + "...";
                } else {
                    shortTexts[1] = text.substring(lastPos);
                }
            } else {
                shortTexts[0] = text;
                shortTexts[1] = "";
            }
            return;
        } catch (Exception exception) {
            shortTexts[0] = "*b*";
            shortTexts[1] = "";
            return;
        }
    }

    // Reset tokenizer cursor
    private static void resetTokenCursor() {
        tokenStart = 0;
        tokenEnd = 0;
    }

    // Set input text, reset cursor and cache useful length info
    private static void setTokenText(String value) {
        resetTokenCursor();
        if (value != null) {
            tokenText = value;
            textLength = tokenText.length();
            lastTokenIndex = textLength - 1;
        } else {
            // A null input marks the cursor exhausted at once, so nextToken returns null without
            // reading tokenText.
            tokenEnd = -2;
        }
    }

    // Returns next token (word/tail) or null when no more tokens
    private static String nextToken() {
        String retVal = null;

        if (tokenEnd == -2) {
            return null;
        }

        if (textLength > 2) {
            // A space at index 0 is skipped, so text that starts with a blank still yields a first
            // token that contains that space.
            tokenEnd = tokenText.indexOf(" ", tokenStart);
            if (tokenEnd == 0) {
                tokenEnd = tokenText.indexOf(" ", tokenStart + 1);
            }
        } else if (textLength > 1) {
            if (textLength <= 2) {
                tokenEnd = -2;
                if (tokenText.endsWith(" ")) {
                    retVal = tokenText.substring(0, textLength - 1);
                } else {
                    retVal = tokenText;
                }
            } else {
                tokenEnd = -2;
                retVal = "";
            }
            return retVal;
        } else {
            tokenEnd = -2;
            retVal = tokenText;
            return retVal;
        }

        // When the next space is the last character, the token ends just before it, and the
        // trailing space is never returned as an empty token.
        if (tokenEnd == lastTokenIndex) {
            tokenEnd = -2;
            // Equivalent to tokenEnd at this point. It yields the final word without the trailing
            // space.
            retVal = tokenText.substring(tokenStart, lastTokenIndex);
            return retVal;
        }

        // No further space was found, so the rest of the text becomes the last token. Setting -2
        // makes the next call return null.
        if (tokenEnd == -1) {
            tokenEnd = -2;
            retVal = tokenText.substring(tokenStart, textLength);
            return retVal;
        }

        retVal = tokenText.substring(tokenStart, tokenEnd);
        tokenStart = tokenEnd + 1;
        // A space at the very end would otherwise start an empty token on the next call.
        if (tokenStart >= textLength) {
            tokenEnd = -2;
        }

        return retVal;
    }

    // Flushes up to two collected lines into the output array
    private static void flushLines() {
        // At most two lines are copied. Slots beyond the queue size keep the empty strings set at
        // the start of wrapText.
        int count = pendingLines.size();
        if (count > 2) {
            count = 2;
        }

        for (int i = 0; i < count; i++) {
            // Only the first two queued lines reach shortTexts. A third line, if queued, is
            // dropped.
            shortTexts[i] = (String) pendingLines.elementAt(i);
            System.out.println(shortTexts[i]);
        }
    }

    /**
     * Splits a long string into up to two lines, respecting widths and embedded line breaks.
     * The first line is limited by maxWidth1, the following ones by maxWidth2.
     * Output goes into shortTexts[0..1].
     */
    public static final void wrapText(String str, int maxWidth1, int maxWidth2, TextRenderer textRenderer) {
        System.out.println("=======str======");
        System.out.println(str);
        try {
            shortTexts[0] = "";
            shortTexts[1] = "";

            if (str == null) {
                return;
            }

            pendingLines.removeAllElements();

            // Fast path for short strings
            int testLen = 10;

            if (str.length() <= testLen) {
                boolean simpleText = true;
                // The fast path is skipped only when both a space and a line break are present.
                // Text of 10 characters or fewer that fits maxWidth1 is copied as is.
                if ((str.indexOf(" ") != -1) && (str.indexOf("\n") != -1)) {
                    simpleText = false;
                }

                if (simpleText) {
                    int stringWidth = textRenderer.stringWidth(str);
                    if (stringWidth <= maxWidth1) {
                        shortTexts[0] = str;
                        return;
                    }
                }
            }

            // General wrapping
            int len = str.length();
            int lastPos = 0;
            int endPos = 0;
            int countLines = 0;
            int fieldWidth = maxWidth1;
            boolean onlyTrailingSpace = false;
            int firstSpace;

            // Short text that reaches this point is wrapped by characters. The value -2 here just
            // keeps the word-based branch from being chosen for such text.
            if (len <= testLen) {
                onlyTrailingSpace = false;
                firstSpace = -2;
            } else {
                firstSpace = str.indexOf(" ");
                // A single space at the very end does not count as a word break. Such text is
                // wrapped by characters, and that trailing space is dropped from the last line.
                if (firstSpace == len - 1) {
                    onlyTrailingSpace = true;
                }
            }

            if ((firstSpace != -1) && !onlyTrailingSpace) {
                // Word-based wrapping
                int crossIteration = 0;
                setTokenText(str);

                // The first call only probes for a token. The cursor is reset afterwards so the
                // same first word is read again.
                if (nextToken() == null) {
                    return;
                }
                resetTokenCursor();
                String firstWord = nextToken();

                boolean breakImmediately = false;
                if (textRenderer.stringWidth(firstWord) > maxWidth1) {
                    // The first word does not fit: leave the first line empty
                    breakImmediately = true;
                    // A first word wider than maxWidth1 leaves line 0 blank. Counting that as one
                    // line switches all later lines to maxWidth2.
                    countLines = 1;
                    if (pendingLines.size() >= 3) {
                        flushLines();
                        return;
                    }
                    pendingLines.addElement("");
                }

                resetTokenCursor();
                String line = nextToken();
                if (breakImmediately && line.length() > 1 && line.startsWith(" ")) {
                    line = line.substring(1);
                }

                do {
                    // A guard against a loop that never ends: after 3000 steps across both loops,
                    // whatever lines are gathered so far are emitted.
                    if (++crossIteration > 3000) {
                        flushLines();
                        return;
                    }

                    int stringWidth = textRenderer.stringWidth(line);
                    if (countLines >= 1) {
                        fieldWidth = maxWidth2;
                    } else {
                        fieldWidth = maxWidth1;
                    }

                    int newlinePos = line.indexOf("\n");
                    int blankLines = 0;
                    if (newlinePos != -1) {
                        // A double line break becomes one blank line. Any extra leading breaks are
                        // counted in blankLines and emitted as blank lines when the line is
                        // flushed.
                        if (line.equals("\n\n")) {
                            line = " ";
                        } else if (line.startsWith("\n\n")) {
                            blankLines = line.length() - 2;
                            line = " ";
                        } else if (line.equals("\n")) {
                            line = "";
                        } else {
                            // Only the first line break in a token is removed. The break then
                            // forces the line to be flushed below, because newlinePos is not -1.
                            line = line.substring(0, newlinePos) + line.substring(newlinePos + 1);
                        }
                    }

                    if ((stringWidth < fieldWidth) && (newlinePos == -1)) {
                        // Inner loop appending words
                        boolean continueWrapLine = true;
                        do {
                            if (++crossIteration > 3000) {
                                flushLines();
                                return;
                            }

                            String word = nextToken();
                            int lineLen = line.length();
                            // End of input: the line being built is queued only if it is not
                            // empty, then up to two lines are written out.
                            if (word == null) {
                                if (lineLen > 0) {
                                    // The queue never grows past 3 entries. Only the first two are
                                    // copied out by flushLines.
                                    if (pendingLines.size() >= 3) {
                                        flushLines();
                                        return;
                                    }
                                    pendingLines.addElement(line);
                                }
                                flushLines();
                                return;
                            }

                            String candidate;
                            if (lineLen > 0) {
                                candidate = line + " " + word;
                            } else {
                                candidate = word;
                            }

                            stringWidth = textRenderer.stringWidth(candidate);
                            if (countLines >= 1) {
                                fieldWidth = maxWidth2;
                            } else {
                                fieldWidth = maxWidth1;
                            }

                            int lineBreakPos = candidate.indexOf("\n");
                            if ((lineBreakPos != -1) && !word.equals("\n\n") && !word.startsWith("\n\n")) {
                                if (word.equals("\n")) {
                                    word = "";
                                    candidate = line;
                                } else {
                                    int wordBreakPos = word.indexOf("\n");
                                    if (wordBreakPos != -1) {
                                        word = word.substring(0, wordBreakPos) + word.substring(wordBreakPos + 1);
                                    }
                                }
                            }

                            // The word fits only if the joined width is within the limit and there
                            // is no line break. Otherwise the current line is closed and the word
                            // starts the next one.
                            if ((stringWidth <= fieldWidth) && (lineBreakPos == -1)) {
                                line = candidate;
                            } else {
                                if (line.length() > 0) {
                                    if (pendingLines.size() >= 3) {
                                        flushLines();
                                        return;
                                    }
                                    pendingLines.addElement(line);
                                }
                                countLines++;
                                line = word;
                                continueWrapLine = false;
                            }
                        } while (continueWrapLine);
                    } else {
                        if (line.length() > 0) {
                            if (pendingLines.size() >= 3) {
                                flushLines();
                                return;
                            }
                            pendingLines.addElement(line);
                        }

                        // One blank line for each extra leading line break
                        while (blankLines > 0) {
                            blankLines--;
                            if (pendingLines.size() >= 3) {
                                flushLines();
                                return;
                            }
                            pendingLines.addElement(" ");
                        }
                        line = nextToken();
                        countLines++;
                    }
                } while (line != null);
            } else {
                // Character-based wrapping for text without inner spaces
                while (lastPos <= len) {
                    if (++countLines > 1) {
                        fieldWidth = maxWidth2;
                    }

                    // First position where the text no longer fits, or one past the end of the
                    // text when all the rest fits
                    for (int i = lastPos; ; i++) {
                        if (textRenderer.stringWidth(str.substring(lastPos, i)) > fieldWidth) {
                            endPos = i;
                            break;
                        }
                        if (i == len) {
                            endPos = len + 1;
                            break;
                        }
                    }

                    String line;
                    if (onlyTrailingSpace && (endPos >= len)) {
                        line = str.substring(lastPos, len - 1);
                    } else {
                        // The character at endPos-1 is the one that overflowed, so the line stops
                        // before it.
                        line = str.substring(lastPos, endPos - 1);
                    }

                    if (pendingLines.size() >= 3) {
                        flushLines();
                        return;
                    }

                    pendingLines.addElement(line);
                    // The next line starts at the character that did not fit, so no character is
                    // lost.
                    lastPos = endPos - 1;

                    // When the end of the text is reached, the line just added is the last one.
                    // A trailing space left alone is dropped.
                    if (lastPos >= (onlyTrailingSpace ? len - 1 : len)) {
                        flushLines();
                        return;
                    }
                }
            }

            flushLines();
            return;
        } catch (Exception exception) {
            // Any failure during wrapping, for example on a single character wider than the field,
            // leaves shortTexts with whatever was already written.
            System.out.println(exception.toString());
            return;
        }
    }

    /**
     * Splits a '|'-separated string into the first 15 entries of fields.
     */
    public static final void splitPipeFields15(String value, String[] fields) {
        int lastPos = 0;
        int nextPos = -1;
        String field = null;

        fields[0] = "";
        fields[1] = "";
        fields[2] = "";
        fields[3] = "";
        fields[4] = "";
        fields[5] = "";
        fields[6] = "";
        fields[7] = "";
        fields[8] = "";
        fields[9] = "";
        fields[10] = "";
        fields[11] = "";
        fields[12] = "";
        fields[13] = "";
        fields[14] = "";
        lastPos = 0;
        nextPos = 0;

        // Text without a '|' fills field 0 only. The other fields are set to "" above.
        if ((nextPos = value.indexOf("|")) == -1) {
            fields[0] = value;
            return;
        }

        fields[0] = value.substring(0, nextPos);

        lastPos = nextPos + 1;
        nextPos = value.indexOf("|", lastPos);
        // An empty field between two adjacent '|' is left as "". Text after the 15th separator is
        // ignored. The buffer must hold at least 15 entries.
        if ((lastPos != nextPos)) {
            if (nextPos == -1) {
                fields[1] = value.substring(lastPos, value.length());
                return;
            }
            field = value.substring(lastPos, nextPos);
            fields[1] = field;
        }

        // Remaining fields follow same pattern
        lastPos = nextPos + 1;
        nextPos = value.indexOf("|", lastPos);
        if ((lastPos != nextPos)) {
            if (nextPos == -1) {
                field = value.substring(lastPos, value.length());
                fields[2] = field;
                return;
            }
            field = value.substring(lastPos, nextPos);
            fields[2] = field;
        }

        lastPos = nextPos + 1;
        nextPos = value.indexOf("|", lastPos);
        if (lastPos != nextPos) {
            if (nextPos == -1) {
                field = value.substring(lastPos, value.length());
                fields[3] = field;
                return;
            }
            field = value.substring(lastPos, nextPos);
            fields[3] = field;
        }

        lastPos = nextPos + 1;
        nextPos = value.indexOf("|", lastPos);
        if (lastPos != nextPos) {
            if (nextPos == -1) {
                field = value.substring(lastPos, value.length());
                fields[4] = field;
                return;
            }
            field = value.substring(lastPos, nextPos);
            fields[4] = field;
        }

        lastPos = nextPos + 1;
        nextPos = value.indexOf("|", lastPos);
        if (lastPos != nextPos) {
            if (nextPos == -1) {
                field = value.substring(lastPos, value.length());
                fields[5] = field;
                return;
            }
            field = value.substring(lastPos, nextPos);
            fields[5] = field;
        }

        lastPos = nextPos + 1;
        nextPos = value.indexOf("|", lastPos);
        if (lastPos != nextPos) {
            if (nextPos == -1) {
                field = value.substring(lastPos, value.length());
                fields[6] = field;
                return;
            }
            field = value.substring(lastPos, nextPos);
            fields[6] = field;
        }

        lastPos = nextPos + 1;
        nextPos = value.indexOf("|", lastPos);
        if (lastPos != nextPos) {
            if (nextPos == -1) {
                field = value.substring(lastPos, value.length());
                fields[7] = field;
                return;
            }
            field = value.substring(lastPos, nextPos);
            fields[7] = field;
        }

        lastPos = nextPos + 1;
        nextPos = value.indexOf("|", lastPos);
        if (lastPos != nextPos) {
            if (nextPos == -1) {
                field = value.substring(lastPos, value.length());
                fields[8] = field;
                return;
            }
            field = value.substring(lastPos, nextPos);
            fields[8] = field;
        }

        lastPos = nextPos + 1;
        nextPos = value.indexOf("|", lastPos);
        if (lastPos != nextPos) {
            if (nextPos == -1) {
                field = value.substring(lastPos, value.length());
                fields[9] = field;
                return;
            }
            field = value.substring(lastPos, nextPos);
            fields[9] = field;
        }

        lastPos = nextPos + 1;
        nextPos = value.indexOf("|", lastPos);
        if (lastPos != nextPos) {
            if (nextPos == -1) {
                field = value.substring(lastPos, value.length());
                fields[10] = field;
                return;
            }
            field = value.substring(lastPos, nextPos);
            fields[10] = field;
        }

        lastPos = nextPos + 1;
        nextPos = value.indexOf("|", lastPos);
        if (lastPos != nextPos) {
            if (nextPos == -1) {
                field = value.substring(lastPos, value.length());
                fields[11] = field;
                return;
            }
            field = value.substring(lastPos, nextPos);
            fields[11] = field;
        }

        lastPos = nextPos + 1;
        nextPos = value.indexOf("|", lastPos);
        if (lastPos != nextPos) {
            if (nextPos == -1) {
                field = value.substring(lastPos, value.length());
                fields[12] = field;
                return;
            }
            field = value.substring(lastPos, nextPos);
            fields[12] = field;
        }

        lastPos = nextPos + 1;
        nextPos = value.indexOf("|", lastPos);
        if (lastPos != nextPos) {
            if (nextPos == -1) {
                field = value.substring(lastPos, value.length());
                fields[13] = field;
                return;
            }
            field = value.substring(lastPos, nextPos);
            fields[13] = field;
        }

        lastPos = nextPos + 1;
        nextPos = value.indexOf("|", lastPos);
        if (lastPos != nextPos) {
            if (nextPos == -1) {
                field = value.substring(lastPos, value.length());
                fields[14] = field;
                return;
            }
            field = value.substring(lastPos, nextPos);
            fields[14] = field;
        }
    }

    /**
     * Same as splitPipeFields15 but for the first 20 fields.
     */
    public static final void splitPipeFields20(String value, String[] fields) {
        int lastPos = 0;
        int nextPos = -1;
        String field = null;

        fields[0] = "";
        fields[1] = "";
        fields[2] = "";
        fields[3] = "";
        fields[4] = "";
        fields[5] = "";
        fields[6] = "";
        fields[7] = "";
        fields[8] = "";
        fields[9] = "";
        fields[10] = "";
        fields[11] = "";
        fields[12] = "";
        fields[13] = "";
        fields[14] = "";
        fields[15] = "";
        fields[16] = "";
        fields[17] = "";
        fields[18] = "";
        fields[19] = "";
        lastPos = 0;
        nextPos = 0;

        if ((nextPos = value.indexOf("|")) == -1) {
            fields[0] = value;
            return;
        }
        fields[0] = value.substring(0, nextPos);
        lastPos = nextPos + 1;
        nextPos = value.indexOf("|", lastPos);
        // Same field rules as splitPipeFields15. The buffer must hold at least 20 entries.
        if (lastPos != nextPos) {
            field = null;
            if (nextPos == -1) {
                field = value.substring(lastPos, value.length());
                fields[1] = field;
                return;
            }
            field = value.substring(lastPos, nextPos);
            fields[1] = field;
        }
        lastPos = nextPos + 1;
        nextPos = value.indexOf("|", lastPos);
        if ((lastPos != nextPos)) {
            field = null;
            if (nextPos == -1) {
                field = value.substring(lastPos, value.length());
                fields[2] = field;
                return;
            }
            field = value.substring(lastPos, nextPos);
            fields[2] = field;
        }
        lastPos = nextPos + 1;
        nextPos = value.indexOf("|", lastPos);
        if (lastPos != nextPos) {
            field = null;
            if (nextPos == -1) {
                field = value.substring(lastPos, value.length());
                fields[3] = field;
                return;
            }
            field = value.substring(lastPos, nextPos);
            fields[3] = field;
        }
        lastPos = nextPos + 1;
        nextPos = value.indexOf("|", lastPos);
        if (lastPos != nextPos) {
            field = null;
            if (nextPos == -1) {
                field = value.substring(lastPos, value.length());
                fields[4] = field;
                return;
            }
            field = value.substring(lastPos, nextPos);
            fields[4] = field;
        }
        lastPos = nextPos + 1;
        nextPos = value.indexOf("|", lastPos);
        if (lastPos != nextPos) {
            field = null;
            if (nextPos == -1) {
                field = value.substring(lastPos, value.length());
                fields[5] = field;
                return;
            }
            field = value.substring(lastPos, nextPos);
            fields[5] = field;
        }
        lastPos = nextPos + 1;
        nextPos = value.indexOf("|", lastPos);
        if (lastPos != nextPos) {
            field = null;
            if (nextPos == -1) {
                field = value.substring(lastPos, value.length());
                fields[6] = field;
                return;
            }
            field = value.substring(lastPos, nextPos);
            fields[6] = field;
        }
        lastPos = nextPos + 1;
        nextPos = value.indexOf("|", lastPos);
        if (lastPos != nextPos) {
            field = null;
            if (nextPos == -1) {
                field = value.substring(lastPos, value.length());
                fields[7] = field;
                return;
            }
            field = value.substring(lastPos, nextPos);
            fields[7] = field;
        }
        lastPos = nextPos + 1;
        nextPos = value.indexOf("|", lastPos);
        if (lastPos != nextPos) {
            field = null;
            if (nextPos == -1) {
                field = value.substring(lastPos, value.length());
                fields[8] = field;
                return;
            }
            field = value.substring(lastPos, nextPos);
            fields[8] = field;
        }
        lastPos = nextPos + 1;
        nextPos = value.indexOf("|", lastPos);
        if (lastPos != nextPos) {
            field = null;
            if (nextPos == -1) {
                field = value.substring(lastPos, value.length());
                fields[9] = field;
                return;
            }
            field = value.substring(lastPos, nextPos);
            fields[9] = field;
        }
        lastPos = nextPos + 1;
        nextPos = value.indexOf("|", lastPos);
        if (lastPos != nextPos) {
            field = null;
            if (nextPos == -1) {
                field = value.substring(lastPos, value.length());
                fields[10] = field;
                return;
            }
            field = value.substring(lastPos, nextPos);
            fields[10] = field;
        }
        lastPos = nextPos + 1;
        nextPos = value.indexOf("|", lastPos);
        if (lastPos != nextPos) {
            field = null;
            if (nextPos == -1) {
                field = value.substring(lastPos, value.length());
                fields[11] = field;
                return;
            }
            field = value.substring(lastPos, nextPos);
            fields[11] = field;
        }
        lastPos = nextPos + 1;
        nextPos = value.indexOf("|", lastPos);
        if (lastPos != nextPos) {
            field = null;
            if (nextPos == -1) {
                field = value.substring(lastPos, value.length());
                fields[12] = field;
                return;
            }
            field = value.substring(lastPos, nextPos);
            fields[12] = field;
        }
        lastPos = nextPos + 1;
        nextPos = value.indexOf("|", lastPos);
        if (lastPos != nextPos) {
            field = null;
            if (nextPos == -1) {
                field = value.substring(lastPos, value.length());
                fields[13] = field;
                return;
            }
            field = value.substring(lastPos, nextPos);
            fields[13] = field;
        }
        lastPos = nextPos + 1;
        nextPos = value.indexOf("|", lastPos);
        if (lastPos != nextPos) {
            field = null;
            if (nextPos == -1) {
                field = value.substring(lastPos, value.length());
                fields[14] = field;
                return;
            }
            field = value.substring(lastPos, nextPos);
            fields[14] = field;
        }
        lastPos = nextPos + 1;
        nextPos = value.indexOf("|", lastPos);
        if (lastPos != nextPos) {
            field = null;
            if (nextPos == -1) {
                field = value.substring(lastPos, value.length());
                fields[15] = field;
                return;
            }
            field = value.substring(lastPos, nextPos);
            fields[15] = field;
        }
        lastPos = nextPos + 1;
        nextPos = value.indexOf("|", lastPos);
        if (lastPos != nextPos) {
            field = null;
            if (nextPos == -1) {
                field = value.substring(lastPos, value.length());
                fields[16] = field;
                return;
            }
            field = value.substring(lastPos, nextPos);
            fields[16] = field;
        }
        lastPos = nextPos + 1;
        nextPos = value.indexOf("|", lastPos);
        if (lastPos != nextPos) {
            field = null;
            if (nextPos == -1) {
                field = value.substring(lastPos, value.length());
                fields[17] = field;
                return;
            }
            field = value.substring(lastPos, nextPos);
            fields[17] = field;
        }
        lastPos = nextPos + 1;
        nextPos = value.indexOf("|", lastPos);
        if (lastPos != nextPos) {
            field = null;
            if (nextPos == -1) {
                field = value.substring(lastPos, value.length());
                fields[18] = field;
                return;
            }
            field = value.substring(lastPos, nextPos);
            fields[18] = field;
        }
        lastPos = nextPos + 1;
        nextPos = value.indexOf("|", lastPos);
        if (lastPos != nextPos) {
            field = null;
            if (nextPos == -1) {
                field = value.substring(lastPos, value.length());
                fields[19] = field;
                return;
            }
            field = value.substring(lastPos, nextPos);
            fields[19] = field;
        }
    }

    /**
     * Дополняет строку возраста префиксом ", " и словом "год", "года" или "лет"
     * по правилам русского языка.
     * 
     * Правила:
     * - Для возраста от 12 до 70 добавляется префикс и слово
     * - Для возраста > 70 очищает строку (пусто)
     * - Для возраста < 12 очищает строку (пусто)
     * - Если строка не является числом, она очищается
     * 
     * @param strings массив строк, где хранятся данные
     * @param ageIndex индекс элемента с возрастом
     */
    public static final void addYearSuffix(String[] strings, int ageIndex) {
        try {
            // Try to parse age as integer
            int ageInt = 0;
            ageInt = Integer.parseInt(strings[ageIndex]);

            // If age is greater than 70, just clear string
            if (ageInt > 70) {
                strings[ageIndex] = "";
            }
            // If age is less than 12, just clear string
            else if (ageInt < 12) {
                strings[ageIndex] = "";
            }
            // For ages up to 10, handle differently
            else if (ageInt <= 10) {
                // If age is exactly 1, use "год"
                if (ageInt == 1) {
                    strings[ageIndex] = ", " + strings[ageIndex] + " год";
                }
                // If age is 2-4, use "года"
                else if (ageInt >= 2 && ageInt <= 4) {
                    strings[ageIndex] = ", " + strings[ageIndex] + " года";
                }
                // For other ages use "лет"
                else {
                    strings[ageIndex] = ", " + strings[ageIndex] + " лет";
                }
            }
            // For ages up to 20, always use "лет"
            else if (ageInt <= 20) {
                strings[ageIndex] = ", " + strings[ageIndex] + " лет";
            }
            // Standard Russian age agreement for other ages
            // Check last digit
            else if (strings[ageIndex].endsWith("1")) {
                strings[ageIndex] = ", " + strings[ageIndex] + " год";
            }
            // If ends with 2, 3, 4 use "года"
            else if (strings[ageIndex].endsWith("2") || strings[ageIndex].endsWith("3") || strings[ageIndex].endsWith("4")) {
                strings[ageIndex] = ", " + strings[ageIndex] + " года";
            }
            // For all other cases use "лет"
            else {
                strings[ageIndex] = ", " + strings[ageIndex] + " лет";
            }
        } catch (NumberFormatException exception) {
            // If parsing fails, just clear the string
            strings[ageIndex] = "";
        }
    }

    /**
     * Simplified version that adds year prefix (", ") without any word.
     * Handles the same age limits (12-70) as the strict version.
     * 
     * @param strings array of strings
     * @param ageIndex array index where age data is stored
     */
    public static final void addYearPrefix(String[] strings, int ageIndex) {
        try {
            // Try to parse age as integer
            int ageInt = 0;
            ageInt = Integer.parseInt(strings[ageIndex]);

            // If age is greater than 70, just clear string
            if (ageInt > 70) {
                strings[ageIndex] = "";
            }
            // If age is less than 12, just clear string
            else if (ageInt < 12) {
                strings[ageIndex] = "";
            }
            // For valid ages (12-70), add simple prefix
            else {
                strings[ageIndex] = ", " + strings[ageIndex];
            }
        } catch (NumberFormatException exception) {
            // If parsing fails, just clear the string
            strings[ageIndex] = "";
        }
    }

    /**
     * Возвращает только суффикс года (с префиксом) без изменения строки.
     * "", если возраст < 12 или > 70 или не парсится.
     */
    public static final String yearSuffix(String ageText) {
        try {
            int ageInt = 0;
            ageInt = Integer.parseInt(ageText);

            if (ageInt > 70) {
                return "";
            }
            if (ageInt < 12) {
                return "";
            }
            // Unreachable for the same reason as in addYearSuffix: ages under 12 have already
            // returned "".
            if (ageInt <= 10) {
                if (ageInt == 1) {
                    return ", " + ageText + " год";
                }
                if (ageInt >= 2 && ageInt <= 4) {
                    return ", " + ageText + " года";
                }
                return ", " + ageText + " лет";
            }
            if (ageInt <= 20) {
                return ", " + ageText + " лет";
            }
            if (ageText.endsWith("1")) {
                return ", " + ageText + " год";
            }
            if (ageText.endsWith("2") || ageText.endsWith("3") || ageText.endsWith("4")) {
                return ", " + ageText + " года";
            }
            return ", " + ageText + " лет";
        } catch (NumberFormatException ex) {
            return "";
        }
    }

    /**
     * Масштабирует изображение до размеров newWidth x newHeight методом
     * ближайшего соседа. Если параметр cropFlag равен true, сначала из центра
     * исходного изображения вырезается квадрат со стороной, равной меньшей
     * из его сторон.
     * 
     * @param image исходное изображение
     * @param newWidth ширина возвращаемого изображения
     * @param newHeight высота возвращаемого изображения
     * @param cropFlag нужно ли обрезать исходное изображение до квадрата
     * 
     * @return RGB-изображение заданного размера
     */
    public static final Image scaleImage(Image image, int newWidth, int newHeight, boolean cropFlag) {
        int startX = 0;
        int startY = 0;

        // Получение доступа к исходным пикселям.
        int width = image.getWidth();
        int height = image.getHeight();

        int oldWidth = width;
        int oldHeight = height;

        if (cropFlag) {
            if (width < height) {
                height = width;
            } else {
                width = height;
            }
            // Half the cut-off length on each side centers the square. For 300x200 this gives
            // startX 50 and startY 0.
            startX = (oldWidth - width) / 2;
            startY = (oldHeight - height) / 2;
        }

        // When cropFlag is set, width and height are both the shorter side by now, so only that
        // centered square is read from the source.
        int length = width * height;

        int[] rgbSrc = new int[length];
        // The scanlength equals the crop width, so rgbSrc holds the cropped region row by row with
        // no padding. The stepping below relies on that layout.
        image.getRGB(rgbSrc, 0, width, startX, startY, width, height);

        // Уменьшаем до новых размеров.
        int[] rgbDest = new int[newWidth * newHeight];

        int yd = 0;
        int ys = 0;
        int xd = 0;
        int xs = 0;

        // Source rows are skipped by whole multiples of width: after a destination row srcIndex has
        // advanced about one source row, so this adds (height/newHeight - 1) further rows. For
        // height 200 and newHeight 50 that is 3 rows, giving a vertical step of 4.
        int xskip = (height / newHeight - 1) * width;
        // The remainder of height/newHeight is spread Bresenham-style: ys collects it each row,
        // and an extra source row is taken whenever ys reaches newHeight. For height 210 and
        // newHeight 50, ys grows by 10 per row, so every fifth destination row skips one extra
        // source row.
        int yskip = height % newHeight;
        // Horizontal step in whole pixels. For width 150 and newWidth 40, xinc is 3 and xmod is
        // 30, so an extra pixel is added on three of every four columns, for an average step of
        // 3.75.
        int xinc = width / newWidth;
        int xmod = width % newWidth;

        int destIndex = 0;
        int srcIndex = 0;

        for (yd = newHeight; yd > 0; yd--)
        {
            // выборка по оси Y
            xs = 0;
            for (xd = newWidth; xd > 0; xd--)
            {
                // выборка по оси X
                rgbDest[destIndex++] = rgbSrc[srcIndex];
                srcIndex += xinc; // перейти к следующему пикселю в ряду

                xs += xmod;
                if (xs >= newWidth)
                {
                    // обработка целой части прироста
                    xs -= newWidth;
                    srcIndex++; // выполнить дополнительный шаг, вызванный остатком
                }
            }

            srcIndex += xskip; // перейти к следующей строке
            ys += yskip; // обработка остатка по оси Y
            if (ys >= newHeight)
            {
                ys -= newHeight;
                srcIndex += width; // дополнительная строка, вызванная остатком
            }
        }

        // The alpha flag is false, so any transparency in the source is dropped from the scaled
        // image.
        return Image.createRGBImage(rgbDest, newWidth, newHeight, false);
    }

    /**
     * Загружает изображение из заданного файла в image (байты файла — в imageBytes)
     * и возвращает код результата. Если размер файла превышает 400 КБ,
     * загрузка отменяется.
     *
     * @param path путь к файлу
     * @return код результата: 0 - изображение загружено успешно
     *  1 - файл не существует
     *  2 - слишком большое
     *  3 - ошибка ввода-вывода или неверные данные изображения
     */
    public static final int loadImageFromFile(String path) {
        int result = 0;
        FileConnection file = null;
        InputStream is = null;
        int fileSize = 0;
        // The image is cleared first, so any result code other than 0 leaves image null.
        // imageBytes keeps whatever the last successful load stored.
        TextUtils.image = null;
        try {
            // Открываем файл только для чтения
            file = (FileConnection) Connector.open(path, Connector.READ);
            if (!file.exists()) {
                result = 1;
            } else {
                // The size is narrowed to int before the 400 KB check. The whole file below has
                // to fit into one array of that size.
                fileSize = (int) file.fileSize();
                if (fileSize > 400 * 1024) {
                    result = 2; // файл изображения слишком большой
                } else {
                    // открываем поток чтения файла
                    is = file.openInputStream();
                    imageBytes = new byte[fileSize];
                    // The buffer is read in full; a file that ends early is an I/O error.
                    new DataInputStream(is).readFully(imageBytes, 0, fileSize);
                    TextUtils.image = Image.createImage(imageBytes, 0, fileSize);
                    result = 0;
                }
            }
        } catch (IOException e) {
            // An IllegalArgumentException from createImage with undecodable bytes is reported with
            // the same code 3 as an I/O error.
            result = 3;
        } catch (IllegalArgumentException e) {
            result = 3;
        } finally {
            // The stream and the connection are closed in separate try blocks, so a failure
            // closing the stream still lets the file connection be closed.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
            }

            try {
                if (file != null) {
                    file.close();
                }
            } catch (IOException e) {
            }
        }
        return result;
    }

    /**
     * Возвращает закешированное изображение, соответствующее id.
     * 
     * @param id идентификатор ключа
     * @return изображение, соответствующее идентификатору, или null
     */
    public static final Image getCachedImage(String id) {
        Object entry = null;
        Image image = null;

        // The entry found is cast to Image, so every value stored in this table must be an Image,
        // or the cast throws.
        entry = SyncThread.loadedImages.get(id);
        image = (Image) entry;
        return image;
    }

    /**
     * Возвращает аватар пользователя с идентификатором id.
     * Если аватар не закеширован, возвращается аватар по умолчанию для пола.
     * 
     * @param gender пол пользователя
     * @param id идентификатор пользователя
     * @return аватар пользователя
     */
    public static final Image getAvatar(String gender, String id) {
        Image image = null;
        boolean male = false;

        // Any gender value other than "f" gets the male default avatar.
        if (gender.equals("m")) {
            male = true;
        } else if (gender.equals("f")) {
            male = false;
        } else {
            male = true;
        }

        image = getCachedImage(id);
        if (image != null) {
            return image;
        }

        if (male) {
            return MainCanvas.maleAvatar;
        }

        return MainCanvas.femaleAvatar;
    }

    /**
     * Returns true if userStatuses has a key for the given id
     * @param id the key
     * @return true if has the key
     */
    public static final boolean hasKey(String id) {
        boolean hasKey = true;
        String currentStatus = null;
        currentStatus = (String) SyncThread.userStatuses.get(id);
        if (currentStatus == null) {
            hasKey = false;
        } // endif
        return hasKey;
    }

    /**
     * Устанавливает цвет элемента списка по статусу пользователя.
     * 
     * @param id идентификатор пользователя
     * @param menuItem элемент списка, цвет
     * которого должен быть изменен
     * 
     * @return true, если статус равен "1" или "0"
     */
    public static final boolean applyFlagSetting(String id, MenuItem menuItem) {
        String status = null;
        boolean known = true;

        status = (String) SyncThread.userStatuses.get(id);

        // An id with no status, as well as any status other than "1" or "0", gets the unknown
        // color and returns false.
        if (status == null) {
            status = "";
        } // endif

        if (status.equals("1")) {
            menuItem.titleColor = Colors.colorYes;
        } else if (status.equals("0")) {
            menuItem.titleColor = Colors.colorNo;
        } else // по умолчанию
        {
            menuItem.titleColor = Colors.colorUnknown;
            known = false;
        } // endif

        return known;
    }
    /**
     * Изменяет цвет шрифта в зависимости от значения.
     * 
     * @param value значение {"", "0", "1"}
     * @param fontRend renderer шрифта, у которого нужно изменить цвет.
     */
    public static final void applyCountSetting(String value, TextRenderer fontRend) {
        // Only the empty value sets bold. Any value other than "", "1" or "0" leaves the
        // color unchanged.
        if (value.equals("")) {
            fontRend.style = 1;
            fontRend.setColor(Colors.colorUnknown);
        } // endif
        else if (value.equals("1")) {
            fontRend.setColor(Colors.colorYes);
        } // endif
        else if (value.equals("0")) {
            fontRend.setColor(Colors.colorNo);
        } // endif
        return;
    }
    /**
     * Returns the Russian word "meeting" in the form matching the given count.
     * @param sCnt meetings count as a string.
     * @return the matching word form
     */
    public static final String meetingWord(String sCnt) {
        String meetingWord = "встреч";
        // The endings 11..14 come first so that 11 and 112 give "встреч" rather than the singular
        // or the "встречи" form.
        if (sCnt.endsWith("11")) {
            return meetingWord;
        } // endif
        else if (sCnt.endsWith("12")) {
            return meetingWord;
        } // endif
        else if (sCnt.endsWith("13")) {
            return meetingWord;
        } // endif
        else if (sCnt.endsWith("14")) {
            return meetingWord;
        } // endif
        else if (sCnt.endsWith("1")) {
            return "встреча";
        } // endif
        else if (sCnt.endsWith("2")) {
            return "встречи";
        } // endif
        else if (sCnt.endsWith("3")) {
            return "встречи";
        }
        else if (sCnt.endsWith("4")) {
            return "встречи";
        } else {
            return meetingWord;
        } // endif
    } // endmeetings
   /**
     * Возвращает пол и возраст в виде "(м, N лет)" или "(ж, N лет)",
     * либо только суффикс возраста, если пол не задан.
     * @param gender значение флага gender ("m", "f" или иное)
     * @param ageText строка, содержащая возраст пользователя
     * @return строка с полом и возрастом
     */
    public static final String genderYears(String gender, String ageText) {
        String ageSuffix = null;
        ageSuffix = yearSuffix(ageText);

        if (gender.equals("m")) {
            return "(м" + ageSuffix + ")";
        } // endif
        else if (gender.equals("f")) {
            return "(ж" + ageSuffix + ")";
        } else {
            return ageSuffix;
        } // endif
    } // endgenderYears
 /**
     * Проверяет, является ли строка номером телефона.
     * Критерии:
     *   - Длина >= 10 символов
     *   - Содержит только цифры и необязательный ведущий символ '+'
     */
    public static final boolean isPhoneNumber(String s) {
        if (s == null) {
            return false;
        }

        int n = s.length();
        if (n < 10) {
            return false;
        }

        char[] chars = s.toCharArray();
        if (chars.length == 0) {
            return false;
        }

        int start = 0;
        // A leading '+' is allowed, but it still counts toward the 10-character minimum.
        if (chars[0] == '+') {
            start = 1; // ведущий плюс допускается
        }

        for (int i = start; i < chars.length; i++) {
            char c = chars[i];
            if (!Character.isDigit(c)) {
                return false;
            }
        }

        return true;
    }
     /**
     * Транслитерация кириллицы латиницей (символы ASCII).
     * Поддерживает нижний и верхний регистр.
     */
    public static final String transliterate(String text) {
        // Общий буфер для результата
        transliterationBuffer.setLength(0);
        StringBuffer sb = transliterationBuffer;

        // Строка исходных русских символов
        String cyrillic = "абвгдезийклмнопрстуфыэАБВГДЕЗИЙКЛМНОПРСТУФЫЭ";
        
        // Латинские соответствия в том же порядке
        String latin = "abvgdeziyklmnoprstufieABVGDEZIYKLMNOPRSTUFIE";

        // Обрабатывает символы по одному.
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Letters in the single-character table are mapped by position, so the two strings
            // must stay the same length and in the same order. Letters not found there go to
            // transliterateChar.
            int pos = cyrillic.indexOf(ch);
            
            if (pos >= 0) {
                sb.append(latin.charAt(pos));
            } else {
                // Символы, заменяемые несколькими буквами или пустой строкой
                String replacement = transliterateChar(ch);
                if (replacement != null) {
                    sb.append(replacement);
                } else {
                    sb.append(ch); // Остальные символы сохраняются
                }
            }
        }

        return sb.toString();
    }

    private static String transliterateChar(char c) {
        switch (c) {
            case 'ё': return "yo";
            case 'ж': return "zh";
            case 'х': return "h";
            case 'ц': return "ts";
            case 'ч': return "ch";
            case 'ш': return "sh";
            case 'щ': return "shch";
            case 'ъ': return "";
            case 'ь': return "";
            case 'ю': return "yu";
            case 'я': return "ya";
            case 'Ё': return "YO";
            case 'Ж': return "ZH";
            case 'Х': return "H";
            case 'Ц': return "TS";
            case 'Ч': return "CH";
            case 'Ш': return "SH";
            case 'Щ': return "SHCH";
            case 'Ъ': return "";
            case 'Ь': return "";
            case 'Ю': return "YU";
            case 'Я': return "YA";
            default: return null;
        }
    }
}
