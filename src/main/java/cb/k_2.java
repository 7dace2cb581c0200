package cb;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Iterable helpers: copies and joining. */
public final class k_2 {

    private k_2() {
    }

    /** The elements in a new list. */
    public static List A0(Iterable items) {
        if (items instanceof Collection) {
            return new ArrayList((Collection) items);
        }
        ArrayList list = new ArrayList();
        for (Object item : items) {
            list.add(item);
        }
        return list;
    }

    /** The distinct elements in a new set, in their first order. */
    public static Set D0(Iterable items) {
        LinkedHashSet set = new LinkedHashSet();
        for (Object item : items) {
            set.add(item);
        }
        return set;
    }

    /**
     * The elements joined into one text: prefix (none when null), each element as the transform
     * gives it (its text when the transform is null), the separator between them, then postfix.
     * The last argument holds the options left at their defaults.
     */
    public static String v0(Iterable items, CharSequence separator, CharSequence prefix, CharSequence postfix, jb.l transform, int defaults) {
        StringBuilder sb = new StringBuilder();
        if (prefix != null) {
            sb.append(prefix);
        }
        int count = 0;
        for (Object item : items) {
            if (++count > 1) {
                sb.append(separator);
            }
            Object text = transform != null ? transform.e(item) : item;
            if (text == null || text instanceof CharSequence) {
                sb.append((CharSequence) text);
            } else if (text instanceof Character) {
                sb.append(((Character) text).charValue());
            } else {
                sb.append(text);
            }
        }
        if (postfix != null) {
            sb.append(postfix);
        }
        return sb.toString();
    }
}
