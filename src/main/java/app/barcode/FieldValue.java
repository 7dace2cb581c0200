/*
 * Holds one field either as display text (keyed) or as raw key and value objects waiting to be
 * formatted, as FieldMap.formatField decides. For keyed values, string values are trimmed of
 * spaces. The public text getters return "" in place of N/A, and equality and hashing use the
 * getter results plus the keyed flag.
 */
package app.barcode;

import java.util.Objects;

public final class FieldValue {

    // keyed == true: key and value are kept as text; otherwise the raw key and value are kept for later formatting
    public final boolean keyed;
    public final Object rawKey;
    public final Object rawValue;
    public final String keyText;
    public final String valueText;

    public FieldValue(
            Object rawKey,
            Object rawValue,
            boolean keyed
    ) {
        this.keyed = keyed;
        this.rawKey = keyed ? null : rawKey;
        this.rawValue = keyed ? null : rawValue;
        // Only keyed values keep text. A non-keyed value has null keyText and empty valueText, so
        // FieldValue("id", 7, false) keeps 7 in rawValue and "" as its text.
        this.keyText = (keyed && rawKey != null) ? rawKey.toString() : null;

        // For keyed values, a String is space-trimmed, other objects go through toString, and null
        // stays null.
        this.valueText =
                keyed
                        ? ((rawValue instanceof String)
                        ? trimSpaces((String) rawValue)
                        : ((rawValue != null) ? rawValue.toString() : null)
                )
                        : "";
    }

    // Removes leading and trailing space characters only.
    private static String trimSpaces(String text) {
        // Unlike String.trim, this removes only the space character, so tabs and newlines stay. "
        // 12 " gives "12", and "   " gives "" because start passes end before the second loop
        // runs.
        int start = 0;
        int end = text.length() - 1;
        while (start <= end && text.charAt(start) == ' ') {
            start++;
        }
        while (end >= start && text.charAt(end) == ' ') {
            end--;
        }
        return text.substring(start, end + 1);
    }

    public final String getKeyText() {
        final String text = this.keyText;
        // "N/A" in any case counts as no text
        if (rb.m_2.I(text, "N/A", true)) {
            return "";
        } else {
            return text;
        }
    }

    public final String getValueText() {
        final String text = this.valueText;
        // "N/A" in any case counts as no text
        if (rb.m_2.I(text, "N/A", true)) {
            return "";
        } else {
            return text;
        }
    }

    public final String getName() {
        return getKeyText();
    }

    public final String getValue() {
        return getValueText();
    }

    public final String value() {
        return getValueText();
    }

    public final String getText() {
        return getValueText();
    }

    public final String getRawValue() {
        // Returns valueText without the N/A mapping that the other text getters apply.
        return valueText;
    }

    @Override
    public final String toString() {
        // Non-keyed values print with "?=" so they can be told apart from keyed ones.
        return keyed
                ? getKeyText() + "=" + getValueText()
                : rawKey + "?=" + rawValue;
    }

    @Override
    public final boolean equals(final Object other) {
        // Raw key and value are not compared, so two non-keyed values that differ only in their
        // raw contents are equal.
        return (other instanceof FieldValue)
                && ((other == this)
                ||
                (
                        kb.c_2.a(this.getKeyText(), ((FieldValue) other).getKeyText())
                                && kb.c_2.a(getValueText(), ((FieldValue) other).getValueText())
                                && (this.keyed == ((FieldValue) other).keyed)
                )
        );
    }

    @Override
    public final int hashCode() {
        return Objects.hash(getKeyText(), getValueText(), keyed);
    }

}
