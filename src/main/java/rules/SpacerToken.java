package rules;

import support.types.ObjectUtils;

import java.util.Arrays;
import java.util.Objects;

/**
 * A literal text of a template, with its attributes (for example whether it is required).
 */
public final class SpacerToken extends Annotated {

    public final String text;

    public SpacerToken(String text, Attribute2... attrs) {
        super(Arrays.copyOf(attrs, attrs.length));
        this.text = text;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SpacerToken)) {
            return false;
        }
        return ObjectUtils.equal(text, ((SpacerToken) o).text)
                && ObjectUtils.equal(attributes, ((SpacerToken) o).attributes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, attributes);
    }

    @Override
    public String toString() {
        // For example "'-'", or "'-'+[mandatory]" when attributes are present.
        return attributes.isEmpty() ? "'" + text + "'" : "'" + text + "'+" + attributes.keySet();
    }
}
