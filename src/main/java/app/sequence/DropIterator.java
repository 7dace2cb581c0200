/*
 * Iterates in one of two modes set by the constructor: skipping a sequence's first elements, or
 * walking an array. The skip happens lazily in whichever of hasNext or next runs first, and the
 * field left serves both modes. Neither mode allows remove.
 */
package app.sequence;

import support.types.ObjectUtils;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class DropIterator implements Iterator {
    // 0: skips the first elements of a sequence, 1: walks an array
    public final int mode;
    public final Object source;
    /**
     * In mode 0 the count still to skip, in mode 1 the index of the next array element, starting
     * at 0.
     */
    public int left;

    public DropIterator(DropSequence dropSequence) {
        this.mode = 0;
        this.source = dropSequence.source.iterator();
        this.left = dropSequence.count;
    }

    public DropIterator(Object[] array) {
        this.mode = 1;
        ObjectUtils.requireNonNull(array, "array");
        this.source = array;
    }

    @Override // java.util.Iterator
    public boolean hasNext() {
        int i;
        switch (this.mode) {
            case 0: {
                Iterator iterator = (Iterator) this.source;
                while (true) {
                    int i2 = this.left;
                    // Stops skipping early when the source runs out, so count 3 over two elements
                    // consumes both and reports no next.
                    if (i2 <= 0 || !iterator.hasNext()) {
                        break;
                    }
                    iterator.next();
                    this.left--;
                }
                return iterator.hasNext();
            }
            default:
                i = this.left;
                return i < ((Object[]) this.source).length;
        }
    }

    @Override // java.util.Iterator
    public Object next() {
        switch (this.mode) {
            case 0: {
                Iterator iterator = (Iterator) this.source;
                while (true) {
                    int i = this.left;
                    if (i <= 0 || !iterator.hasNext()) {
                        break;
                    }
                    iterator.next();
                    this.left--;
                }
                // After the skip this defers to the source, so an exhausted source throws whatever
                // its own next throws.
                return iterator.next();
            }
            default:
                try {
                    Object[] array = (Object[]) this.source;
                    int i2 = this.left;
                    this.left = i2 + 1;
                    return array[i2];
                } catch (ArrayIndexOutOfBoundsException e) {
                    // Undoes the increment so left stays at the array length, e.g. 2 for two
                    // elements, and repeated calls keep failing the same way.
                    this.left--;
                    throw new NoSuchElementException(e.getMessage());
                }
        }
    }

    @Override // java.util.Iterator
    public void remove() {
        switch (this.mode) {
            case 0:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            default:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        }
    }
}
