package markers;

/**
 * Marks an iterator that may remove elements of the collection it walks.
 */
public interface MutableIteratorMarker {
}
