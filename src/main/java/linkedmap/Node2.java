/*
 * Map entry with a fixed key and value plus mutable next and previous links for LinkedMap's chain;
 * equality and hash look only at key and value, both of which must be non-null.
 */
package linkedmap;

import java.util.Map;

public final class Node2 implements Map.Entry {
    public final Object key;
    public final Object value;
    public Node2 next;
    public Node2 previous;

    public Node2(Object key, Object value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof Node2)) return false;

        Node2 node = (Node2) o;
        // Links are ignored, so nodes from different chains with equal key and value are equal.
        return key.equals(node.key) && value.equals(node.value);
    }

    @Override
    public final Object getKey() {
        return key;
    }

    @Override
    public final Object getValue() {
        return value;
    }

    @Override
    public final int hashCode() {
        return key.hashCode() ^ value.hashCode();
    }

    @Override
    public final Object setValue(Object value) {
        // Entries are read-only; setValue always throws.
        throw new UnsupportedOperationException("An entry modification is not supported");
    }

    @Override
    public final String toString() {
        return this.key + "=" + this.value;
    }
}
