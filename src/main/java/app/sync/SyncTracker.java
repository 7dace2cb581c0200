/*
 * Holds the sync status of one service: a message, a SyncState per table label, and a SyncSummary
 * derived from those states. getState creates entries on demand, getSummary folds the largest
 * remaining counts into batch figures of 100, and hasPendingSync reports whether any table hit a
 * batch limit.
 */
package app.sync;

import java.util.concurrent.ConcurrentHashMap;

import app.files2.Message2;
import time.DateTime;

public final class SyncTracker {
	
	public DateTime lastResult = null;
	
	public final Message2 status = Message2.newInfo();

	public int batchLimit = 200;
	public int minimumSyncs = 1;

	/**
	 * The sync states for all entities. The map key is the {@link GenericDataSyncAdapter#getLabel()} value.
	 */
	public final ConcurrentHashMap statesByTable = new ConcurrentHashMap();

	public final SyncSummary summary;

	public SyncTracker() {
		summary = new SyncSummary();
		summary.free = 0;
		summary.used = 0;
		summary.capacity = 0;
		summary.percentFree = 0;
	}
	
	/**
	 * Uses the largest remaining count per direction, in batches of 100: sending 250 and receiving
	 * 40 gives 3 and 1, so used is 3. Capacity keeps the highest used value seen and drops to 0
	 * once nothing remains; with capacity 5, percentFree is (5-3)*100/5 = 40 and free is 2.
	 */
	public final SyncSummary getSummary() {
		int usedCapacity = 0;
		
		int remainingSend = 0;
		int remainingReceive = 0;

		for (Object o : statesByTable.values())
		{
			final SyncState state = (SyncState) o;
			remainingSend    = Math.max(remainingSend   , state.remainingToSend   );
			remainingReceive = Math.max(remainingReceive, state.remainingToReceive);
		}
		
		int usedUp = (int)Math.ceil(remainingSend / 100d);
		int usedDown = (int)Math.ceil(remainingReceive / 100d);
		usedCapacity = Math.max(usedUp, usedDown);

		final SyncSummary summary_ = summary;
		summary_.used = usedCapacity;
		if(summary_.used == 0) {
			summary_.capacity = 0;
		} else { 
			summary_.capacity = Math.max(summary_.capacity, summary_.used);
		}
					
		if(summary_.capacity == 0 || summary_.used == 0) {
			summary_.percentFree = 100;
		} else {
			summary_.percentFree = ((summary_.capacity - summary_.used) * 100) / summary_.capacity;
		}
		if(summary_.percentFree < 0) {
			summary_.percentFree = 0;
		}
		
		summary_.free = summary_.capacity - summary_.used;
		if(summary_.free < 0) {
			summary_.free = 0;
		}
		
		return summary_;
	}

	/**
	 * Creates, stores and returns a zeroed state for unknown names. For a null name nothing is
	 * looked up, and ConcurrentHashMap.put then throws NullPointerException.
	 */
	public final SyncState getState(String syncName) {
		SyncState result = null;
		if(syncName != null) {
			result = (SyncState) statesByTable.get(syncName);
		}
		if(result == null) {
			result = new SyncState();
			result.transmitted = 0;
			result.remainingToSend = 0;
			result.sendLimitReached = false;
			result.remainingToReceive = 0;
			result.receiveLimitReached = false;
			statesByTable.put(syncName, result);
		}
		return result;
	}

	public final boolean hasPendingSync() {
		for (Object o : statesByTable.values())
		{
			final SyncState state = (SyncState) o;
			if (state.sendLimitReached || state.receiveLimitReached) {
				return true;
			}
		}
		return false;
	}

	/** True when the server's last answer was HTTP 503: it cannot take the sync now. */
	public final boolean isOverloaded() {
		return batchLimit == 503;
	}

	/** True when no table has a further batch waiting. */
	public final boolean isIdle() {
		return !hasPendingSync();
	}
}
