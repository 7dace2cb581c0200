package textutil;

/**
 * Replaces with regular expressions.
 */
public final class Replacements {

    private Replacements() {
    }

    /** text with every match of regex replaced by replacement. */
    public static String replace(String text, String regex, String replacement) {
        return text.replaceAll(regex, replacement);
    }
}
