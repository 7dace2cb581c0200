/*
 * Callback given a notification's id when that notification is removed.
 */
package app.log;

public interface IdCallback {
    void onRemoved(String str);
}
