package app.dispatch;

/**
 * The kind of fault a check raised before it throws.
 */
public enum ErrorKind {
    INVALID_ARGUMENT
}
