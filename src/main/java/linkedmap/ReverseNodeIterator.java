/*
 * Walks a LinkedMap from head along next links, reading the map's head only on the first step.
 * When the current node is removed it steps back one node, so the following call lands on the
 * removed node's successor.
 */
package linkedmap;

import java.util.Iterator;

public final class ReverseNodeIterator extends DocumentInfo implements Iterator {
    public final LinkedMap map;
    public Node2 current;
    public boolean started;

    public ReverseNodeIterator(LinkedMap map) {
        this.map = map;
        this.started = true;
    }

    @Override
    public final void onNodeRemoved(Node2 node) {
        if (node == current) {
            // A removed head has no previous node, so started resets and the next call reads the
            // map's new head.
            current = current.previous;
            started = (current == null);
        }
    }

    @Override
    public final boolean hasNext() {
        if (started) return map.head != null;
        return current != null && current.next != null;
    }

    @Override
    public final Object next() {
        if (started) {
            started = false;
            current = map.head;
        } else {
            current = (current != null) ? current.next : null;
        }
        return current;
    }
}
