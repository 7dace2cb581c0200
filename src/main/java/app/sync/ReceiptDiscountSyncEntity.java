/*
 * Pending task for one discount on one receipt position that writes each progress indicator into
 * that row's IsChangedLocally column.
 */
package app.sync;

import app.db.CashboxDbHelper;
import app.settings3.EntityType;
import app.settings3.PendingTask;

public final class ReceiptDiscountSyncEntity extends PendingTask {
    public final long receiptId;
    public final long receiptPosId;
    public final long discountId;

    public ReceiptDiscountSyncEntity(final long receiptId, final long receiptPosId, final long discountId) {
        this.receiptId = receiptId;
        this.receiptPosId = receiptPosId;
        this.discountId = discountId;
    }

    @Override
    public EntityType getKind() {
        return EntityType.RECEIPT;
    }

    /**
     * The task id is the discount id alone.
     */
    @Override
    public long getId() {
        return discountId;
    }

    @Override
    public String getLabel() {
        return "";
    }

    @Override
    public void onProgress(final int indicator) {
        // All three ids form the WHERE clause, so only this receipt, position and discount row
        // changes; e.g. indicator -1 for ids 5, 2, 9 updates just that one row.
        final String whereClause =
                "ReceiptID=" + receiptId +
                " AND ReceiptPosID=" + receiptPosId +
                " AND DiscountID=" + discountId;
        CashboxDbHelper.getCheckedDatabase(false).execSQL(
                "UPDATE ReceiptPositionDiscounts SET IsChangedLocally=" + indicator +
                "  WHERE " + whereClause);
    }

    @Override
    public void execute() {
    }

}
