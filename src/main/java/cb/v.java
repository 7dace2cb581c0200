package cb;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Map helpers. */
public final class v {

    private v() {
    }

    /** The initial capacity of a hash map that holds expectedSize entries without growing. */
    public static int W(int expectedSize) {
        if (expectedSize < 0) {
            return expectedSize;
        }
        if (expectedSize < 3) {
            return expectedSize + 1;
        }
        if (expectedSize < (1 << 30)) {
            return (int) (expectedSize / 0.75f + 1.0f);
        }
        return Integer.MAX_VALUE;
    }

    /** A map of the pairs (first value as key, second as value), in their order; later keys win. */
    public static Map X(util.pair.Pair[] pairs) {
        if (pairs.length == 0) {
            return Collections.emptyMap();
        }
        LinkedHashMap map = new LinkedHashMap(W(pairs.length));
        for (util.pair.Pair pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
