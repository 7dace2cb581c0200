package eu.elnerex.mapi.core.payment;

/** The height or width of a terminal text line: single or double size. */
public enum TextlineFormatting {
    SINGLE("Single"),
    DOUBLE("Double");

    private final String value;

    TextlineFormatting(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /** The formatting of the given protocol value, ignoring case; SINGLE for none or an unknown one. */
    public static TextlineFormatting findByValue(String value) {
        if (value != null) {
            for (TextlineFormatting formatting : values()) {
                if (formatting.value.equalsIgnoreCase(value.trim())) {
                    return formatting;
                }
            }
        }
        return SINGLE;
    }
}
