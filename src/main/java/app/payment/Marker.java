package app.payment;

/**
 * Marks a client that has a service handler configured; it carries no data.
 */
public final class Marker {
}
