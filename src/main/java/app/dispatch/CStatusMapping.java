package app.dispatch;

import app.payment.ProcessingStatus;

/**
 * Maps a request's status (by ordinal) to the abort case that handles it: 1 for a request not
 * sent yet (CREATED), 3 for one in flight (PROCESSING), 0 for every status that cannot be aborted.
 */
public final class CStatusMapping {
    public static final int[] statusMap = new int[ProcessingStatus.values().length];

    static {
        statusMap[ProcessingStatus.CREATED.ordinal()] = 1;
        statusMap[ProcessingStatus.PROCESSING.ordinal()] = 3;
    }

    private CStatusMapping() {
    }
}
