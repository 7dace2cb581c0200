package app.notification;

/**
 * Told when the selection of a filter box changed, so that the list it filters is loaded again.
 */
public interface SelectionCallback2 extends ListRefresher {
    void refresh();
}
