package app.notification;

/**
 * Loads its list again.
 */
public interface ListRefresher {
    void refresh();
}
