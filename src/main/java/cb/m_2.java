package cb;

import java.util.Collection;

/** Collection size helpers. */
public final class m_2 {

    private m_2() {
    }

    /** The size of a collection, or 10 for any other iterable. */
    public static int o0(Iterable items) {
        return items instanceof Collection ? ((Collection) items).size() : 10;
    }
}
