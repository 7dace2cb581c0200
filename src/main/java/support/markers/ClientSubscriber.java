package support.markers;

/**
 * Marks a collection type as read-only: Casts refuses to hand it out as a mutable collection.
 */
public interface ClientSubscriber {
}
