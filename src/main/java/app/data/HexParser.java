/*
 * Turns one character of a char array into its hexadecimal value from 0 to 15. Digits and both
 * letter cases are accepted. Any other character raises IllegalArgumentException. Its message
 * quotes the bad character, a short window of surrounding characters built by contextAround, and
 * the index.
 */
package app.data;

import support.collections.Collections2;
import collections.ListUtil;
import java.util.Collections;

import java.util.Arrays;
import java.util.Collection;

import eu.elnerex.mapi.opi.ch.OpiChHelpers;
import support.types.ObjectUtils;
import app.helper.CashboxUtils;
import ranges.IntRange;

public abstract class HexParser {
    public static final int ZERO;

    static {
        ZERO = 0;
        "0123456789ABCDEF".toCharArray();
    }

    // Renders up to two characters on each side of the index, quoted, for error messages.
    public static String contextAround(char[] cArr, int i) {
        // This holds the last valid index, not the length, so both clamps keep the window inside
        // the array.
        int length = cArr.length - 1;
        int i2 = i - 2;
        if (i2 < 0) {
            i2 = 0;
        }
        int i3 = i + 2;
        if (i3 > length) {
            i3 = length;
        }
        // Example: for "ABCDEFG" and i=5, the start is 3 and the end is clamped from 7 to 6. The
        // window is "DEFG", and the result is "'..DEFG'": the leading ".." appears because the
        // start is above 0, and there is no trailing ".." because the end is the last index.
        IntRange intRange = new IntRange(i2, i3, 1);
        Object emptyList;
        // An empty range, e.g. an empty array whose last index is -1, yields no characters between
        // the quotes.
        if (intRange.isEmpty()) {
            emptyList = Collections.emptyList();
        } else {
            // The range end is inclusive, so one is added to get the exclusive bound for
            // copyOfRange.
            int toIndex = intRange.last + 1;
            CashboxUtils.checkToIndex(toIndex, cArr.length);
            char[] copyOfRange = Arrays.copyOfRange(cArr, i2, toIndex);
            ObjectUtils.checkExpressionValue(copyOfRange, "copyOfRange(...)");
            emptyList = ListUtil.asList(copyOfRange);
        }
        String prefix = i2 > 0 ? "'.." : "'";
        String postfix = i3 < length ? "..'" : "'";
        // The characters are joined with no separator and wrapped in the chosen prefix and
        // postfix.
        return Collections2.joinToString((Collection) emptyList, "", prefix, postfix, null, 56);
    }

    public static final int hexValue(char[] cArr, int i) {
        int i2 = cArr[i];
        // '0' to '9' have codes 48 to 57, so subtracting 48 maps them to 0 to 9.
        if (48 <= i2 && i2 < 58) {
            return i2 - 48;
        }
        // 'A' to 'F' have codes 65 to 70, so subtracting 55 gives 10 to 15. For example, 'C' (67)
        // gives 12.
        if (65 <= i2 && i2 < 71) {
            return i2 - 55;
        }
        // 'a' to 'f' have codes 97 to 102, so subtracting 87 gives 10 to 15.
        if (97 <= i2 && i2 < 103) {
            return i2 - 87;
        }
        String contextAround = contextAround(cArr, i);
        // The message is the quoted bad character, "' != ", the context window and " (", then the
        // index and ")" added by appendIntAndString.
        String message = OpiChHelpers.appendIntAndString(new StringBuilder("'").append((char) i2).append("' != ").append(contextAround).append(" ("), i, ")");
        throw new IllegalArgumentException(message);
    }
}
