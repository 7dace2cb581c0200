package collection;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the elements of a NodeSequence's source that its filter accepts, looking one element
 * ahead.
 */
public final class SequenceIterator implements Iterator {
    public final NodeSequence sequence;
    public final Iterator source;
    // -1 not yet looked ahead, 0 no more elements, 1 next holds the next accepted element
    public int state = -1;
    public Object next;

    public SequenceIterator(NodeSequence sequence) {
        this.sequence = sequence;
        this.source = sequence.source.iterator();
    }

    private void advance() {
        while (source.hasNext()) {
            Object item = source.next();
            if (sequence.filter.test(item)) {
                next = item;
                state = 1;
                return;
            }
        }
        state = 0;
    }

    @Override
    public final boolean hasNext() {
        if (state == -1) {
            advance();
        }
        return state == 1;
    }

    @Override
    public final Object next() {
        if (state == -1) {
            advance();
        }
        if (state == 0) {
            throw new NoSuchElementException();
        }
        Object item = next;
        next = null;
        state = -1;
        return item;
    }
}
