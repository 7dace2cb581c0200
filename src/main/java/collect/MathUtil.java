package collect;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import support.core.KeyValuePair;
import util.pair.Pair;

/**
 * Sizing of hash tables for an expected number of entries, and map building from pairs.
 */
public final class MathUtil {
    private MathUtil() {
    }

    /**
     * The initial capacity that holds expectedSize entries without rehashing at the default load
     * factor of 0.75.
     */
    public static int capacityFor(int expectedSize) {
        if (expectedSize < 0) {
            return expectedSize;
        }
        if (expectedSize < 3) {
            return expectedSize + 1;
        }
        if (expectedSize < (1 << 30)) {
            return (int) ((expectedSize / 0.75f) + 1.0f);
        }
        return Integer.MAX_VALUE;
    }

    public static int mapCapacity(int expectedSize) {
        return capacityFor(expectedSize);
    }

    public static int tableCapacity(int expectedSize) {
        return capacityFor(expectedSize);
    }

    public static int expectedCapacity(int expectedSize) {
        return capacityFor(expectedSize);
    }

    /** Puts each pair's first as key and second as value. */
    public static void putPairs(Map map, Pair[] pairs) {
        for (Pair pair : pairs) {
            map.put(pair.first, pair.second);
        }
    }

    /** A map of the pairs, in their order. */
    public static Map mapOf(Pair[] pairs) {
        if (pairs.length == 0) {
            return new LinkedHashMap();
        }
        LinkedHashMap map = new LinkedHashMap(capacityFor(pairs.length));
        putPairs(map, pairs);
        return map;
    }

    /** A map of the pairs of the list, in their order; the empty map for none. */
    public static Map toMap(Collection<Pair> pairs) {
        if (pairs.isEmpty()) {
            return new LinkedHashMap();
        }
        LinkedHashMap map = new LinkedHashMap(capacityFor(pairs.size()));
        for (Pair pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }

    /** Puts each key-value pair of the collection into the map. */
    public static void putAll(Collection<KeyValuePair> pairs, Map map) {
        for (KeyValuePair pair : pairs) {
            map.put(pair.key, pair.value);
        }
    }
}
