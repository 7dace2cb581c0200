package format;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lays out text for fixed-width printers and displays. A line of two columns has the left text
 * at the start and the right text ending at the given width, with at least minGap spaces between;
 * when both do not fit, the left (cutLeft) or the right (cutRight) text is shortened. Markup tags
 * such as &lt;bold&gt; take no width. In whole texts, "&lt;justify&gt;left&lt;|&gt;right&lt;/justify&gt;"
 * becomes such a line.
 */
public final class ColumnFormatter {
    private static final Pattern TAG = Pattern.compile("<[^<>]*>");
    private static final Pattern JUSTIFY = Pattern.compile("<justify>(.*?)<\\|>(.*?)</justify>", Pattern.DOTALL);

    private ColumnFormatter() {
    }

    /** The printed width of the text: markup tags take none. */
    public static int visibleLength(String text) {
        return TAG.matcher(text).replaceAll("").length();
    }

    public static String formatColumns(String left, String right, int width, int minGap, boolean cutLeft, boolean cutRight) {
        left = left == null ? "" : left;
        right = right == null ? "" : right;
        int leftLength = visibleLength(left);
        int rightLength = visibleLength(right);
        int gap = width - leftLength - rightLength;
        if (gap < minGap) {
            int excess = minGap - gap;
            if (cutLeft && leftLength == left.length()) {
                left = left.substring(0, Math.max(0, left.length() - excess));
                leftLength = left.length();
            } else if (cutRight && rightLength == right.length()) {
                right = right.substring(Math.min(right.length(), excess));
                rightLength = right.length();
            }
            gap = Math.max(minGap, width - leftLength - rightLength);
        }
        return left + repeat(gap, " ") + right;
    }

    public static String alignColumns(String left, String right, int width, int minGap, boolean cutLeft, boolean cutRight) {
        return formatColumns(left, right, width, minGap, cutLeft, cutRight);
    }

    public static String formatColumn(String left, String right, int width, int minGap, boolean cutLeft, boolean cutRight) {
        return formatColumns(left, right, width, minGap, cutLeft, cutRight);
    }

    public static String formatLine(String left, String right, int width, int minGap, boolean cutLeft, boolean cutRight) {
        return formatColumns(left, right, width, minGap, cutLeft, cutRight);
    }

    public static String formatTextColumn(String left, String right, int width, int minGap, boolean cutLeft, boolean cutRight) {
        return formatColumns(left, right, width, minGap, cutLeft, cutRight);
    }

    /** Replaces each &lt;justify&gt;left&lt;|&gt;right&lt;/justify&gt; of the text by a line of the width. */
    public static String formatColumns(int width, String text) {
        if (text == null) {
            return null;
        }
        Matcher m = JUSTIFY.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(formatColumns(m.group(1), m.group(2), width, 1, true, false)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public static String format(int width, String text) {
        return formatColumns(width, text);
    }

    public static String formatToWidth(int width, String text) {
        return formatColumns(width, text);
    }

    public static String justify(int width, String text) {
        return formatColumns(width, text);
    }

    /** Lays out the text's lines: justified lines to the width, longer plain lines broken at it. */
    public static String wrap(int width, String text) {
        if (text == null) {
            return null;
        }
        String formatted = formatColumns(width, text);
        if (width <= 0) {
            return formatted;
        }
        StringBuilder sb = new StringBuilder();
        String[] lines = formatted.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (i > 0) {
                sb.append('\n');
            }
            if (visibleLength(line) == line.length()) {
                while (line.length() > width) {
                    sb.append(line, 0, width).append('\n');
                    line = line.substring(width);
                }
            }
            sb.append(line);
        }
        return sb.toString();
    }

    public static String repeat(int count, String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(text);
        }
        return sb.toString();
    }

    public static String repeatText(int count, String text) {
        return repeat(count, text);
    }

    /** A line of the width made of the text. */
    public static String fillLine(int width, String text) {
        return repeat(width / Math.max(1, text.length()), text);
    }
}
