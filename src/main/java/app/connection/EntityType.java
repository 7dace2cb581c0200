package app.connection;

/**
 * The kind of entity an error conversion refers to; the converter only takes the default.
 */
public enum EntityType {
    DEFAULT
}
