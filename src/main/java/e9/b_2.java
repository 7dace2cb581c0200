package e9;

import java.util.Locale;

/**
 * Small HTTP helpers used by DbUtility's header checks and Cache-Control parsing.
 */
public final class b_2 {
    public static final byte[] a = new byte[0];

    /** The string as a non-negative int, capped at Integer.MAX_VALUE; defaultValue when it is null or no number. */
    public static int w(int defaultValue, String s) {
        if (s == null) {
            return defaultValue;
        }
        try {
            long value = Long.parseLong(s);
            if (value > Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            }
            if (value < 0) {
                return 0;
            }
            return (int) value;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** String.format in the US locale. */
    public static String h(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    /** Whether the header carries credentials, so its value is kept out of messages. */
    public static boolean p(String name) {
        return name.equalsIgnoreCase("Authorization") || name.equalsIgnoreCase("Cookie")
                || name.equalsIgnoreCase("Proxy-Authorization") || name.equalsIgnoreCase("Set-Cookie");
    }
}
