package app.receipts;

/**
 * Data of a receipt push to the digital receipt provider.
 */
public final class PushRequest {

    public final long timestamp;
    public final int type;
    public final boolean opened;
    public final ResultCallback callback;

    /**
     * Type comes before timestamp here, unlike the field order.
     */
    public PushRequest(int type, long timestamp, boolean opened, ResultCallback callback) {
        this.type = type;
        this.timestamp = timestamp;
        this.opened = opened;
        this.callback = callback;
    }
}
