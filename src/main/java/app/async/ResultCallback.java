/*
 * Receives a task's result object together with a flag that tells whether the task succeeded.
 */
package app.async;

public interface ResultCallback {
    void onResult(Object result, boolean success);
}
