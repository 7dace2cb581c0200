/*
 * Immutable pair of two values, compared by both components and hashed from both.
 */
package util.pair;

import java.io.Serializable;

import support.types.ObjectUtils;

public final class Pair<A, B> implements Serializable {
    public final A first;
    public final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof Pair)) {
            return false;
        } else if (!ObjectUtils.equal(this.first, ((Pair)other).first)) {
            return false;
        } else {
            return ObjectUtils.equal(this.second, ((Pair)other).second);
        }
    }

    @Override
    public final int hashCode() {
        // Uses 31 times the first hash plus the second, with null as 0, so Pair(null, null) hashes
        // to 0.
        return (this.first == null ? 0 : this.first.hashCode()) * 31 + (this.second != null ? this.second.hashCode() : 0);
    }

    @Override
    public final String toString() {
        // Renders as "(a, b)" through each component's string form, with null shown as "null".
        return "(" + this.first + ", " + this.second + ')';
    }
}
