package transactions;

/**
 * A timed value read from a source: when it was taken and where from.
 */
public abstract class BackCallback {

    public abstract long getTime();

    public abstract sources.Source getSource();
}
