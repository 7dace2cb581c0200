package function;

import util.pair.Pair;

/**
 * Finds the next match in an input from a start index: a pair of its index and length, or null.
 */
public interface Finder {
    Pair findNext(Object input, Integer from);
}
