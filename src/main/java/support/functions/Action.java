package support.functions;

/**
 * A task run for its result.
 */
public interface Action {

    Object run();
}
