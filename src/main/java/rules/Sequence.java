/*
 * Keeps an ordered list of template parts with its attributes. Iteration runs over that same list,
 * and equality compares items and attributes.
 */
package rules;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Objects;
import support.markers.ClientSubscriber;
import support.types.ObjectUtils;

/**
 * A sequence of parts of a template, annotated with attributes.
 */
public class Sequence extends Annotated implements Iterable<Annotated>, ClientSubscriber {

    public final LinkedList<Annotated> items;

    public Sequence(Collection<Annotated> items, Attribute2... records) {
        super(Arrays.copyOf(records, records.length));
        // Items are copied into a new list, so later changes to the passed collection don't reach
        // this sequence.
        LinkedList list = new LinkedList();
        list.addAll(items);
        this.items = list;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Sequence)) {
            return false;
        }
        if (o == this) {
            return true;
        }
        return ObjectUtils.equal(items,((Sequence) o).items) && ObjectUtils.equal(attributes, ((Sequence) o).attributes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(items,attributes);
    }

    @Override
    public Iterator<Annotated> iterator() {
        // The iterator is live: removing through it removes from items, which
        // Template.findSelector uses to drop selectors.
        return items.iterator();
    }

    @Override
    public String toString() {
        return attributes.isEmpty() ? items.toString() : items + "+" + attributes.keySet();
    }
}
