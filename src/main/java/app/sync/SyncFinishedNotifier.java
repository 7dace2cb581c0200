/*
 * Delivers its event code to the listener registered at run time, doing nothing when none is set.
 */
package app.sync;

public final class SyncFinishedNotifier implements Runnable {
	public final int eventCode;

	public SyncFinishedNotifier(int i) {
		eventCode = i;
	}

	@Override
	public final void run() {
		SyncListener listener = ServiceSyncManager.syncListener;
		if(listener != null) {
			listener.onSyncEvent(eventCode);
		}
	}
}
