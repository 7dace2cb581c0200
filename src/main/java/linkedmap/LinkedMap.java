/*
 * Keeps key/value entries in a doubly linked Node2 chain tracked by head, tail and size, with
 * lookups done by a linear scan from head. Every iterator it hands out is registered in a weak
 * map, and remove notifies each registered iterator before unlinking so it can move past the node.
 * equals compares entries in order, while hashCode sums the entry hashes.
 */
package linkedmap;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class LinkedMap implements Iterable {
    public Node2 head;
    public Node2 tail;
    public int size = 0;
    // live iterators, told about every removed node
    public final WeakHashMap iterators = new WeakHashMap();

    /**
     * Returns the first node whose key equals the argument, or null; node keys must be non-null
     * because equals is called on them.
     */
    public Node2 findNode(Object key) {
        Node2 node = head;
        while (node != null && !node.key.equals(key)) node = node.next;
        return node;
    }

    public Object remove(Object key) {
        Node2 node = findNode(key);
        if (node == null) return null;
        size--;

        // Notification comes before unlinking so that iterators still see the removed node's next
        // and previous links when they reposition.
        if (!iterators.isEmpty()) {
            WeakHashMap iteratorMap = iterators;
            for (DocumentInfo document : (Set<DocumentInfo>) iteratorMap.keySet()) {
                document.onNodeRemoved(node);
            }
        }

        Node2 prev = node.previous;
        if (prev != null) prev.next = node.next;
        else head = node.next;

        Node2 next = node.next;
        if (next != null) next.previous = prev;
        else tail = prev;

        node.next = node.previous = null;
        return node.value;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof LinkedMap)) return false;

        LinkedMap other = (LinkedMap) obj;
        if (this.size != other.size) return false;

        Iterator first = this.iterator();
        Iterator second = other.iterator();

        while (first.hasNext() && second.hasNext()) {
            Map.Entry entry1 = (Map.Entry) first.next();
            Object entry2 = second.next();
            if ((entry1 == null && entry2 != null) || (entry1 != null && !entry1.equals(entry2))) {
                return false;
            }
        }

        return !first.hasNext() && !second.hasNext();
    }

    @Override
    public final int hashCode() {
        int hash = 0;
        Iterator iterator = iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            hash += entry.hashCode();
        }
        return hash;
    }

    @Override
    public final Iterator iterator() {
        // Walks forward from head to tail. Iterators created inside equals, hashCode and toString
        // are registered too, and stay in the weak map until garbage collected.
        NodeIterator iterator = new NodeIterator(head, tail, 0);
        iterators.put(iterator, Boolean.FALSE);
        return iterator;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("[");
        Iterator iterator = iterator();

        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            builder.append(entry.toString());
            if (iterator.hasNext()) builder.append(", ");
        }

        return builder.append("]").toString();
    }
}
