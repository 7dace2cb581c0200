package markers;

/**
 * Marks a collection view or iterator that maps onto another collection; unless it is also a
 * MutableIteratorMarker it must not be changed through.
 */
public interface MappedMarker {
}
