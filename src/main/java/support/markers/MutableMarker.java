package support.markers;

/**
 * Marks a collection that may be changed through; a collection without it is read-only.
 */
public interface MutableMarker {
}
