/*
 * Pending task for one receipt position that writes each progress indicator into that position's
 * IsChangedLocally column in ReceiptPositions.
 */
package app.sync;

import app.db.CashboxDbHelper;
import app.settings3.EntityType;
import app.settings3.PendingTask;

public final class ReceiptPositionSyncEntity extends PendingTask {
    public final long receiptId;
    public final long receiptPosId;


    public ReceiptPositionSyncEntity(final long receiptId, final long receiptPosId) {
        this.receiptId = receiptId;
        this.receiptPosId = receiptPosId;
    }

    @Override
    public EntityType getKind() {
        return EntityType.RECEIPT;
    }

    /**
     * The task id is the position id; the receipt id only narrows the update.
     */
    @Override
    public long getId() {
        return receiptPosId;
    }

    @Override
    public String getLabel() {
        return "";
    }

    @Override
    public void onProgress(final int indicator) {
        // Receipt and position ids together select the row, e.g. indicator -1 for ids 5 and 2
        // updates only position 2 of receipt 5.
        final String whereClause =
                "ReceiptID=" + receiptId +
                        " AND ReceiptPosID=" + receiptPosId;
        CashboxDbHelper.getCheckedDatabase(false).execSQL(
                "UPDATE ReceiptPositions SET IsChangedLocally=" + indicator +
                        "  WHERE " + whereClause);
    }

    @Override
    public void execute() {
    }
}
