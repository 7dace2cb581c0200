/*
 * Pairs a text with a negation flag; equal terms need the same text and the same flag.
 */
package rules;

import eu.elnerex.mapi.opi.ch.OpiChHelpers;
import support.types.ObjectUtils;

/**
 * A term is a string with an optional negation.
 */
public final class Term implements Negatable {

    public final String text;

    public final boolean negated;

    public Term(String text, boolean negated) {
        this.text = text;
        this.negated = negated;
    }

    @Override
    public boolean isNegated() {
        return negated;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Term)) {
            return false;
        }
        if (!ObjectUtils.equal(text, ((Term) other).text)) {
            return false;
        }
        return negated == ((Term) other).negated;
    }

    @Override
    public int hashCode() {
        // text must not be null here. Example: text x, negated gives 31 × 120 + 1 = 3721.
        int result = 31 * text.hashCode();
        return result + (negated ? 1 : 0);
    }

    @Override
    public String toString() {
        // A negated term prints through concatStrings with "!" before the text.
        return negated ? OpiChHelpers.concatStrings("!",text) : text;
    }
}
