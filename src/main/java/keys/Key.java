package keys;

import java.util.Objects;

/**
 * The key of a request: its name, optional decorations and the range it covers (null when it
 * covers no range).
 */
public final class Key {
    public final String name;
    public final Object decorations;
    public final KeyRange range;

    public Key(String name, Object decorations, KeyRange range) {
        this.name = name;
        this.decorations = decorations;
        this.range = range;
    }

    /** The same key with the given decorations. */
    public final Key decorate(Object decorations) {
        return new Key(name, decorations, range);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Key)) {
            return false;
        }
        Key other = (Key) obj;
        return Objects.equals(name, other.name) && Objects.equals(decorations, other.decorations)
                && Objects.equals(range, other.range);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, decorations, range);
    }

    @Override
    public String toString() {
        return decorations == null ? name + range : name + "(" + decorations + ")" + range;
    }
}
