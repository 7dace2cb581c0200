package sources;

/**
 * The source of a timed value that was taken from a child (any mode but 0 of
 * transactions.Receipt).
 */
public final class ChildSource implements Source {
}
