/*
 * Wraps a List together with the ServiceDescriptor it came from and a creation time, and presents
 * it as a list whose add, addAll, remove, removeAll, retainAll, set, sort, replaceAll and clear
 * methods each throw UnsupportedOperationException. Query methods delegate to the backing items
 * list. The same object also renders itself as an Outcome: resolveInternal picks a representation
 * from the unwrapped sink, and its JSON, CSV and bundle outputs are filled by
 * CommonHelper.addListFields, the helper writeTo also uses. A PriorityKey for the object is set up
 * lazily at construction.
 */
package app.dispatch;

import android.os.PersistableBundle;

import app.ServiceDescriptor;
import app.helper.CashboxUtils;
import app.helper.DbUtility;
import app.payment.Outcome;
import app.payment.OutcomeSink;
import app.report.CommonHelper;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.function.UnaryOperator;

public final class ReadOnlyList implements List, Writer2, lb.a_2, Outcome {
    /**
     * Taken from the descriptor's getName at construction and included in hashCode.
     */
    public final String name;
    /**
     * Backing list; every read method delegates to it, and nothing in this class modifies it.
     */
    public final List items;
    /**
     * Lazy holder for the PriorityKey, created with PUBLICATION mode and read through
     * getDescriptor.
     */
    public final Object descriptor;
    public final Long createdAt;
    public final ServiceDescriptor source;

    public ReadOnlyList(ServiceDescriptor serviceDescriptor, Long l, List list) {
        this.source = serviceDescriptor;
        this.createdAt = l;
        this.items = list;
        this.name = serviceDescriptor.getName();
        this.descriptor = t.a_2.J(base.LazyMode.PUBLICATION, new androidx.lifecycle.k0_2(6, this));
    }

    /**
     * Reads the key from the lazy holder; the cast expects the holder to yield a PriorityKey.
     */
    public final PriorityKey getDescriptor() {
        return (PriorityKey) ((base.LazyValue) this.descriptor).getValue();
    }

    public final PriorityKey toPriorityKey() {
        return getDescriptor();
    }

    public final void add(int n, Object element) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    public final boolean add(Object element) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    public final boolean addAll(int n, Collection collection) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    public final boolean addAll(Collection collection) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final void clear() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final boolean contains(Object o) {
        return this.items.contains(o);
    }

    @Override
    public final boolean containsAll(Collection collection) {
        return this.items.containsAll(collection);
    }

    /**
     * Any non-List is unequal; any other list, ReadOnlyList or not, is compared with items through
     * kb.c_2.a, so name and source do not take part.
     */
    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof List)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (obj instanceof ReadOnlyList) {
            final ReadOnlyList list = (ReadOnlyList) obj;
        }
        return kb.c_2.a(this.items, obj);
    }

    @Override
    public final Object get(int i) {
        return this.items.get(i);
    }

    @Override
    public final int hashCode() {
        // Combines the name with the items through Objects.hash.
        return Objects.hash(this.name, this.items);
    }

    @Override
    public final Object resolveInternal(final OutcomeSink sink, final boolean detail, final Integer depth, final Integer depth2, final String suffix) {
        final OutcomeSink resolved = CashboxUtils.unwrapType((OutcomeSink) sink);
        if (kb.c_2.a((Object) resolved, (Object) DbUtility.pool4)) {
            // For pool4, detail yields the bare items text, and without detail the text is
            // prefixed with the source's delivery and "=", the same form as toString.
            if (!detail) {
                return this.source.delivery + "=" + this.items;
            }
            return this.items.toString();
        }
        // The negated test sends pool3 to the final line, which returns the bare items text
        // whatever detail is.
        if (!kb.c_2.a((Object) resolved, (Object) DbUtility.pool3)) {
            if (kb.c_2.a((Object) resolved, (Object) DbUtility.pool2)) {
                // pool2 and pool0 both use JsonWriter with 2 as the second argument but differ in
                // the third, and only pool0's result is cast to PersistableBundle.
                FormatBuilder builder = new JsonWriter(sink, 2, 1);
                CommonHelper.addListFields(builder, this, detail);
                return (String) builder.build();
            }
            if (kb.c_2.a((Object) resolved, (Object) DbUtility.pool1)) {
                // Only the CSV writer receives depth; depth2 and suffix reach only the fallback
                // call.
                FormatBuilder builder = new CsvWriter(sink, depth, 12);
                CommonHelper.addListFields(builder, this, detail);
                return (String) builder.build();
            }
            if (kb.c_2.a((Object) resolved, (Object) DbUtility.pool0)) {
                FormatBuilder builder = new JsonWriter(sink, 2, 0);
                CommonHelper.addListFields(builder, this, detail);
                return (PersistableBundle) builder.build();
            }
            return CashboxUtils.invokeWithErrorCapture(sink, (Object) this, detail, depth, depth2, suffix);
        }
        return this.items.toString();
    }

    @Override
    public final FormatBuilder writeTo(FormatBuilder formatBuilder, boolean detail, Integer count) {
        CommonHelper.addListFields(formatBuilder, this, detail);
        return formatBuilder;
    }

    @Override
    public final int indexOf(Object o) {
        return this.items.indexOf(o);
    }

    @Override
    public final boolean isEmpty() {
        return this.items.isEmpty();
    }

    @Override
    public final Iterator iterator() {
        return this.items.iterator();
    }

    @Override
    public final int lastIndexOf(Object o) {
        return this.items.lastIndexOf(o);
    }

    @Override
    public final ListIterator listIterator() {
        return this.items.listIterator();
    }

    @Override
    public final ListIterator listIterator(int n) {
        return this.items.listIterator(n);
    }

    public final Object remove(int i) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final boolean remove(Object o) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final boolean removeAll(Collection collection) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    public final void replaceAll(UnaryOperator unaryOperator) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final boolean retainAll(Collection collection) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    public final Object set(int i, Object element) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final int size() {
        return this.items.size();
    }

    public final void sort(Comparator cmp) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    /**
     * Delegates directly, so the result is the backing list's own sub-list, not a ReadOnlyList.
     */
    public final List subList(int i, int i1) {
        return this.items.subList(i, i1);
    }

    @Override
    public final Object[] toArray() {
        return kb.c_2.g(this);
    }

    @Override
    public final Object[] toArray(Object[] objectArr) {
        return kb.c_2.h(this, objectArr);
    }

    /**
     * Example: a source whose delivery is "push" over items [1, 2] prints "push=[1, 2]".
     */
    public final String toString() {
        return this.source.delivery + "=" + this.items;
    }
}
