package elements;

import java.util.Iterator;

/**
 * A source of elements that can be iterated, e.g. by a filtering NodeSequence.
 */
public interface ElementSource {
    Iterator iterator();
}
