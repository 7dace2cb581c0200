package cb;

import java.util.Collection;

/** Adding to collections. */
public final class q_2 {

    private q_2() {
    }

    /** Adds every element; true when the collection changed. */
    public static boolean p0(Collection target, Iterable items) {
        if (items instanceof Collection) {
            return target.addAll((Collection) items);
        }
        boolean changed = false;
        for (Object item : items) {
            changed |= target.add(item);
        }
        return changed;
    }
}
