package app.action;

/**
 * A request's action that runs as one step once the response of its exchange is attached.
 */
public interface DispatchStep {
    void call();
}
