package sources;

/**
 * The source of a timed value that was taken from a parent (mode 0 of transactions.Receipt).
 */
public final class ParentSource implements Source {
}
