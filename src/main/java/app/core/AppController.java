package app.core;

import java.util.Iterator;

/**
 * A lazily produced sequence of values; SequenceIterable lets it be used in a for-each loop.
 */
public interface AppController {

    Iterator iterator();
}
