package functions;

import app.PersistableState;

/**
 * Handles one value of a request for a target and returns a result code.
 */
public interface Invoker {
    Integer invoke(Object request, Object target, PersistableState state, Object value, Object extra, Boolean flag);
}
