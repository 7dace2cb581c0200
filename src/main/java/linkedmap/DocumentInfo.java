package linkedmap;

/**
 * An iterator over a LinkedMap that the map tells about a node it is about to remove, so the
 * iterator can step over it.
 */
public abstract class DocumentInfo {

    public abstract void onNodeRemoved(Node2 node);
}
