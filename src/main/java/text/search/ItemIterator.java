package text.search;

import java.util.Iterator;

import app.core.AppController;

/** Walks the values of a lazily produced sequence once, from its start. */
public final class ItemIterator implements Iterator {
    private final Iterator items;

    public ItemIterator(AppController sequence) {
        this.items = sequence.iterator();
    }

    @Override
    public boolean hasNext() {
        return items.hasNext();
    }

    @Override
    public Object next() {
        return items.next();
    }
}
