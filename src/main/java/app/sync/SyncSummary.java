package app.sync;

/**
 * All counts are in batches of 100 records, set by SyncTracker.getSummary.
 */
public final class SyncSummary {
	public int capacity;
	public int used;
	public int percentFree;
	public int free;

	/** The block parameters that the card decoder reads from a protocol header. */
	public int blockSize;
	public int charWaitIndex;
	public int blockWaitIndex;
	public int checksumMode;
}
