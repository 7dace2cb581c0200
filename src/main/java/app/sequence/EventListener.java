package app.sequence;

import java.util.Iterator;

/**
 * A sequence of values that can be iterated (lazily, e.g. dropping its first elements).
 */
public interface EventListener {

    Iterator iterator();
}
