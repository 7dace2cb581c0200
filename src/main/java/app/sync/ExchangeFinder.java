package app.sync;

/**
 * Hands a sync status code to the registered status listener on the UI thread; nothing happens
 * when none is registered any more.
 */
public final class ExchangeFinder implements Runnable {

    public final int status;

    public ExchangeFinder(int status) {
        this.status = status;
    }

    @Override
    public void run() {
        SyncListener listener = ServiceSyncManager.syncListener;
        if (listener != null) {
            listener.onSyncEvent(status);
        }
    }
}
