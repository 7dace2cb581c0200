/*
 * Callback with a single method that takes no arguments and returns nothing.
 */
package app.notification;

public interface ActionCallback {
    void invoke();
}
