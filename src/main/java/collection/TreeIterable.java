/*
 * Adapts a tree node to Iterable for for-each loops; each iterator call starts a new TreeIterator
 * at the stored node.
 */
package collection;

import support.markers.ClientSubscriber;

import trees.Node;
import trees.TreeIterator;

import java.util.Iterator;

public final class TreeIterable implements Iterable, ClientSubscriber {
    public final Node tree;

    public TreeIterable(Node tree) {
        this.tree = tree;
    }

    @Override
    public final Iterator iterator() {
        return new TreeIterator(tree);
    }
}
