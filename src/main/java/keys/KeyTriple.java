/*
 * Immutable three-part value key whose equality, hash and text form cover both parts and the
 * index, with only the second part allowed to be null.
 */
package keys;

import keyparts.KeyIndex;
import keyparts.KeyPart;

public final class KeyTriple {
    public final KeyPart first;
    public final KeyPart second;
    public final KeyIndex index;

    public KeyTriple(KeyPart first, KeyPart second, KeyIndex index) {
        this.first = first;
        this.second = second;
        this.index = index;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof KeyTriple) {
            KeyTriple other = (KeyTriple) obj;
            // first and index are compared with equals directly, so both must be non-null; second
            // is matched null-safely, with two nulls counting as equal.
            return this.first.equals(other.first)
                    && (this.second == null ? other.second == null : this.second.equals(other.second))
                    && this.index.equals(other.index);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // XOR of the three hashes, with a null second contributing 0, so keys that are equal under
        // equals always share a hash.
        return first.hashCode()
                ^ (second == null ? 0 : second.hashCode())
                ^ index.hashCode();
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("[ ")
                .append(first).append(" , ").append(second).append(" : ");
        builder.append(index == null ? "null" : Integer.valueOf(index.value));
        builder.append(" ]");
        return builder.toString();
    }
}
