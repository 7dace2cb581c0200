/*
 * A sequence of its source without the first count elements; each iterator gets its own skip count
 * from DropIterator.
 */
package app.sequence;

import support.types.ObjectUtils;
import java.util.Iterator;

public final class DropSequence implements EventListener {
    public final EventListener source;
    public final int count;

    public DropSequence(EventListener eventListener, int i) {
        ObjectUtils.requireNonNull(eventListener, "sequence");
        this.source = eventListener;
        this.count = i;
        // Negative counts are rejected after the fields are set; a count of 0 skips nothing.
        if (i < 0) {
            throw new IllegalArgumentException(("count must be non-negative, but was " + i + ".").toString());
        }
    }

    @Override // app.sequence.EventListener
    public Iterator iterator() {
        return new DropIterator(this);
    }
}
