package app.option;

/**
 * The priority an option value is stored under; where an option holds values under several
 * priorities, the lowest one is used.
 */
public enum TypeKeyPriority {
    OPTIONAL
}
