package functions;

/**
 * A task without arguments that gives a result (null where it has none).
 */
public interface Callable {
    Object call();
}
