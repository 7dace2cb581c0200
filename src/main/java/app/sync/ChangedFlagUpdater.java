/*
 * Pending task that writes a progress value into the IsChangedLocally column of one database row.
 * The constructor fixes type and entityId. getKind and getId report the entity to the PendingTask
 * machinery. onProgress performs the write through CashboxDbHelper, choosing the table and key
 * column from type: 0 is ClosingRuns by DaldaFenID, 1 is Receipts by ReceiptID, and any other
 * value is TimeRecords by RecordID.
 */
package app.sync;

import app.db.CashboxDbHelper;
import app.settings3.EntityType;
import app.settings3.PendingTask;

/**
 * Writes the IsChangedLocally flag of a closing run, receipt or time record.
 */
public final class ChangedFlagUpdater extends PendingTask {
    /**
     * Only 0 and 1 have their own branches; every other value takes the default branch of each
     * switch.
     */
    public final int type;
    public final long entityId;

    /**
     * Arguments come as entityId then type, the reverse of the field order, so callers must not
     * swap them.
     */
    public ChangedFlagUpdater(final long entityId, final int type) {
        this.type = type;
        this.entityId = entityId;
    }

    @Override
    public String getLabel() {
        switch (type) {
            case 0: return "";
            case 1: return "";
            default: return "";
        }
    }

    @Override
    public EntityType getKind() {
        // Type 0 reports DALDAFEN, type 1 RECEIPT, and any other value, including the TimeRecords
        // case, reports NONE.
        switch (type) {
            case 0: return EntityType.DALDAFEN;
            case 1: return EntityType.RECEIPT;
            default: return EntityType.NONE;
        }
    }

    @Override
    public long getId() {
        // Every branch returns entityId, so the id does not depend on type.
        switch (type) {
            case 0: return entityId;
            case 1: return entityId;
            default: return entityId;
        }
    }

    @Override
    public void onProgress(final int progress) {
        // The progress value is written verbatim as the flag; e.g. type 1, entityId 42 and
        // onProgress(1) set IsChangedLocally=1 on the Receipts row whose ReceiptID is 42, and the
        // UPDATE changes nothing if that row is absent.
        switch (type) {
            case 0: {
                CashboxDbHelper.getCheckedDatabase(false)
                        .execSQL("UPDATE ClosingRuns SET IsChangedLocally=" +
                                progress + "  WHERE DaldaFenID=" + entityId);
                break;
            }
            case 1: {
                CashboxDbHelper.getCheckedDatabase(false)
                        .execSQL("UPDATE Receipts SET IsChangedLocally=" +
                                progress + "  WHERE ReceiptID=" + entityId);
                break;
            }
            default: {
                CashboxDbHelper.getCheckedDatabase(false)
                        .execSQL("UPDATE TimeRecords SET IsChangedLocally=" +
                                progress + " WHERE RecordID=" + entityId);
                break;
            }
        }
    }

    private void clear() {
        switch (type) {
            case 0:
                break;
            case 1:
                break;
            default:
                break;
        }
    }

    private void reset() {
        switch (type) {
            case 0:
                break;
            case 1:
                break;
            default:
                break;
        }
    }

    private void release() {
        switch (type) {
            case 0:
                break;
            case 1:
                break;
            default:
                break;
        }
    }

    @Override
    public void execute() {
        switch (type) {
            case 0:
                break;
            case 1:
                break;
            default:
                break;
        }
    }
}
