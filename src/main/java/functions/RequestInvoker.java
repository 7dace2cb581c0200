package functions;

/**
 * Handles a request for a target with its state, a store or a service descriptor, and returns a
 * result code.
 */
public interface RequestInvoker {
    Integer invokeWithRequest(Object request, Object target, Object state, Object store, Object descriptor, Object extra, Boolean flag);
}
