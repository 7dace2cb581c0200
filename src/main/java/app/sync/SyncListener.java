/*
 * Callback that receives sync events as integer codes.
 */
package app.sync;

public interface SyncListener {
	void onSyncEvent(int event);
}
