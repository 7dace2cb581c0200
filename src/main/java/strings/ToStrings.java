package strings;

/** Builds the toString() texts of objects from their field values. */
public final class ToStrings {

    private ToStrings() {
    }

    /**
     * The name followed by the values in parentheses, e.g. "Readiness(true, idle, 12)". With
     * skipNulls, null values are left out.
     */
    public static String formatNamed(Object owner, String name, Object[] values, boolean skipNulls) {
        return name + '(' + join(values, skipNulls) + ')';
    }

    /**
     * The simple class name and identity hash of the owner, followed by the values in brackets,
     * e.g. "LooperHandler@1b6d3586[12, true]". With skipNulls, null values are left out.
     */
    public static String formatSigned(Object owner, Object[] values, boolean skipNulls) {
        return owner.getClass().getSimpleName() + '@' + Integer.toHexString(System.identityHashCode(owner))
                + '[' + join(values, skipNulls) + ']';
    }

    private static String join(Object[] values, boolean skipNulls) {
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            if (value == null && skipNulls) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(value);
        }
        return sb.toString();
    }
}
