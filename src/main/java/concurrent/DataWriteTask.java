package concurrent;

/**
 * A result that is set once, later; threads wait for it in a chain of ExchangeFinder nodes.
 */
public class DataWriteTask {

    public volatile Object value;
    public volatile ExchangeFinder waiters;
}
