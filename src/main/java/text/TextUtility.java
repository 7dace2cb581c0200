package text;

/** Texts of values for the change protocol. */
public final class TextUtility {

    private TextUtility() {
    }

    /** "true" or "false". */
    public static String formatBoolean(boolean value) {
        return Boolean.toString(value);
    }
}
