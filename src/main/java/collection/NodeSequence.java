/*
 * Pairs an element source with a filter function. Iteration is handed to a SequenceIterator, which
 * receives this object and so can read both fields.
 */
package collection;

import app.sequence.EventListener;
import elements.ElementSource;

import predicates.FilterFunction;

import java.util.Iterator;

public final class NodeSequence implements EventListener {
    public final ElementSource source;
    public final FilterFunction filter;

    public NodeSequence(ElementSource source, FilterFunction filter) {
        this.source = source;
        this.filter = filter;
    }

    @Override
    public final Iterator iterator() {
        return new SequenceIterator(this);
    }
}
