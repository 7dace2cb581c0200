/*
 * Per-table send and receive counters that the sync adapters fill and SyncTracker aggregates; each
 * reset method clears one direction.
 */
package app.sync;

public final class SyncState {
	public int transmitted ;

	public int remainingToSend;

	public boolean sendLimitReached;	// sent at least 100 items
	
	public int remainingToReceive;

	public boolean receiveLimitReached; // received at least 100 items
	



	public final void resetReceiveState() {
		remainingToReceive = 0;
		receiveLimitReached = false;
	}

	public final void resetSendState() {
		transmitted = 0;
		remainingToSend = 0;
		sendLimitReached = false;
	}
}
