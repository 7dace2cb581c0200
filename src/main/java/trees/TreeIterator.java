/*
 * Yields tree items in preorder using a stack of child iterators: hasNext pulls the next item into
 * pending, and next hands it out and, when it is a Node with children, pushes their iterator so
 * they come before the siblings still waiting lower on the stack.
 */
package trees;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks a tree depth first from its root: the root, then each child followed by its own
 * descendants.
 */
public final class TreeIterator implements Iterator {
    private final ArrayDeque<Iterator> stack = new ArrayDeque<>();
    private Object pending;
    /**
     * A separate flag is needed because pending may hold null, so a null root is still returned
     * once as an item.
     */
    private boolean hasPending;

    public TreeIterator(Node root) {
        this.pending = root;
        this.hasPending = true;
    }

    @Override
    public boolean hasNext() {
        if (hasPending) {
            return true;
        }
        while (!stack.isEmpty()) {
            Iterator top = stack.peek();
            if (top.hasNext()) {
                pending = top.next();
                hasPending = true;
                return true;
            }
            stack.pop();
        }
        return false;
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Object item = pending;
        pending = null;
        hasPending = false;
        if (item instanceof Node) {
            Iterator children = ((Node) item).children();
            if (children != null) {
                stack.push(children);
            }
        }
        return item;
    }
}
