package com.brideto.devicedriverlib.printform;

import com.brideto.cashbox.model.printforms.PrintForm;

import format.ColumnFormatter;

/**
 * Text helpers for building fixed-width print form lines.
 */
public final class PrintFormUtils {
    private PrintFormUtils() {
    }

    /**
     * Pads with spaces to len; a longer text is cut so the column still ends in a blank.
     */
    public static String alignLeft(String text, int len) {
        return PrintForm.alignLeft(text, len);
    }

    /**
     * The text count times in a row; a count of 0 or less gives "".
     */
    public static String repeat(String text, int count) {
        return ColumnFormatter.repeat(count, text);
    }

    /**
     * One line of exactly width characters with left at the start and right at the end, filled
     * with blanks. When both do not fit, left is cut (cutLeft) or right is (otherwise); with
     * keepSeparator at least one blank stays between them.
     */
    public static String justify(String left, String right, int width, boolean cutLeft, boolean keepSeparator) {
        int minGap = keepSeparator ? 1 : 0;
        int free = width - left.length() - right.length();
        if (free < minGap) {
            int excess = minGap - free;
            if (cutLeft) {
                left = left.substring(0, Math.max(0, left.length() - excess));
            } else {
                right = right.substring(Math.min(right.length(), excess));
            }
            free = Math.max(minGap, width - left.length() - right.length());
        }
        return left + ColumnFormatter.repeat(free, " ") + right;
    }
}
