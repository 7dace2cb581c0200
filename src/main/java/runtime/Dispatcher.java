package runtime;

/**
 * A named place where dispatched work runs.
 */
public interface Dispatcher {
    String getName();
}
