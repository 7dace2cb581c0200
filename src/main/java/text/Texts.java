package text;

/** Repeated texts. */
public final class Texts {

    private Texts() {
    }

    /** The text count times in a row, e.g. join(3, "~") gives "~~~". */
    public static String join(int count, String text) {
        if (count < 0) {
            throw new IllegalArgumentException("Count 'n' must be non-negative, but was " + count + '.');
        }
        StringBuilder sb = new StringBuilder(text.length() * count);
        for (int i = 0; i < count; i++) {
            sb.append(text);
        }
        return sb.toString();
    }
}
