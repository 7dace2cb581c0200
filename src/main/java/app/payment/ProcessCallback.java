/*
 * Called with a typed result together with its ActionResult record.
 */
package app.payment;

import app.dispatch.ActionResult;

public interface ProcessCallback<T> {
    void process(T result, ActionResult record);
}
