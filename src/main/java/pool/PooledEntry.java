package pool;

/**
 * An entry of a reuse pool. state 0 is free, 1 taken by the one who claimed it.
 */
public final class PooledEntry {
    public int state;
}
