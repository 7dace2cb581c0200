package billing;

import app.barcode.TransactionStatus;

/**
 * Switch table over the entry status of a receipt (TransactionHandler): COMPLETED is case 1,
 * DECLINED 2, REJECTED 3, CANCELLED 4 and PROCESSING 5; every other status is 0, the default
 * branch.
 */
public final class WhenMappings {
    public static final int[] $EnumSwitchMapping$0;

    static {
        int[] mapping = new int[TransactionStatus.values().length];
        mapping[TransactionStatus.COMPLETED.ordinal()] = 1;
        mapping[TransactionStatus.DECLINED.ordinal()] = 2;
        mapping[TransactionStatus.REJECTED.ordinal()] = 3;
        mapping[TransactionStatus.CANCELLED.ordinal()] = 4;
        mapping[TransactionStatus.PROCESSING.ordinal()] = 5;
        $EnumSwitchMapping$0 = mapping;
    }

    private WhenMappings() {
    }
}
