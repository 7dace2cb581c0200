/*
 * Iterates a LinkedMap chain from a start node up to and including an end node, following next or
 * previous according to direction. When the map reports a removal, it repositions its cursor and
 * end marker.
 */
package linkedmap;

import java.util.Iterator;

public final class NodeIterator extends DocumentInfo implements Iterator {
    // 0 walks forward along next links, any other value walks backward
    public final int direction;
    public Node2 bound;
    public Node2 cursor;

    public NodeIterator(Node2 start, Node2 end, int direction) {
        this.direction = direction;
        this.bound = end;
        this.cursor = start;
    }

    @Override
    public final void onNodeRemoved(Node2 node) {
        // Removing the one node that is both cursor and bound ends iteration.
        if (bound == node && node == cursor) {
            cursor = null;
            bound = null;
        }

        // the end marker steps back against the iteration direction
        if (bound == node) bound = (direction == 0) ? bound.previous : bound.next;
        // Example, moving forward over A-B-C with cursor B and bound C: removing B moves the
        // cursor to C; removing C instead moves bound back to B, so B is returned last.
        if (cursor == node) cursor = (cursor != bound && bound != null) ? successor(cursor) : null;
    }

    public final Node2 successor(Node2 node) {
        return (direction == 0) ? node.next : node.previous;
    }

    @Override
    public final boolean hasNext() {
        return cursor != null;
    }

    @Override
    public final Object next() {
        Node2 result = cursor;
        cursor = (cursor != bound && bound != null) ? successor(cursor) : null;
        return result;
    }
}
