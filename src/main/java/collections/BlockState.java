package collections;

/**
 * Whether a connection is blocked; UNSET before anything was decided.
 */
public enum BlockState {
    UNSET
}
