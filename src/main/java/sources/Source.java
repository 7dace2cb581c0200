package sources;

/**
 * Where a timed value (transactions.Receipt) was taken from: a ParentSource or a ChildSource.
 */
public interface Source {
}
