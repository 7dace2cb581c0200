package app.receipt.layout;

/**
 * Something identified by an id, with an optional display name.
 */
public interface Keyed {
    String getId();

    String getName();
}
