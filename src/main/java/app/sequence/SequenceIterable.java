/*
 * Lets an AppController be used as a Java Iterable, as in for-each loops; each iterator() call
 * makes a new ItemIterator over it.
 */
package app.sequence;

import app.core.AppController;
import java.util.Iterator;
import text.search.ItemIterator;

public final class SequenceIterable implements Iterable {
    public final AppController sequence;

    public SequenceIterable(AppController appController) {
        this.sequence = appController;
    }

    @Override // java.lang.Iterable
    public Iterator iterator() {
        return new ItemIterator(this.sequence);
    }
}
