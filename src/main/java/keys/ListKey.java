/*
 * Value key over a snapshot of a list. Equality and hash use only the items, so two keys with
 * equal lists but different version numbers are equal.
 */
package keys;

import java.util.ArrayList;

public final class ListKey {
    public final ArrayList items;
    public final int version;

    public ListKey(ArrayList list, int version) {
        // Copies the list so later changes to the caller's list cannot change this key's equals or
        // hashCode.
        this.items = new ArrayList(list);
        this.version = version;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof ListKey) {
            ListKey other = (ListKey) obj;
            return items.equals(other.items);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return items.hashCode() ^ Boolean.valueOf(false).hashCode();
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("{ ");
        builder.append(items);
        builder.append(" }");
        return builder.toString();
    }
}
