/*
 * Walks the receipt ids in the order given and, for each source receipt, tries to move every
 * position whose status is OPEN onto the target. The first failed move in a receipt adds that
 * receipt's number to a comma-separated list and skips the rest of its positions. Progress is
 * published once per id, and the result is built from the list at the end.
 */
package app.cashbox.dialog;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.async.BaseAsyncTask;
import app.async.ReceiptStatus;
import app.files2.Message2;
import app.group.User;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.receipt.position.ReceiptPositionProcedures;

/**
 * Moves the open positions of the given receipts onto the target receipt, in the background. The
 * progress is the number of receipts done; the result a Message2, an error naming the receipts
 * whose positions could not all be moved.
 */
public final class ReceiptMergeTask extends BaseAsyncTask {

    public final Context context;
    public final User user;
    public final Receipt target;
    public final List receiptIds;

    public ReceiptMergeTask(Context context, User user, Receipt target, List receiptIds) {
        this.context = context;
        this.user = user;
        this.target = target;
        // Copies the ids, so the loop runs over the list as it was at construction.
        this.receiptIds = new ArrayList(receiptIds);
    }

    @Override
    public Object doInBackground() {
        StringBuilder failed = new StringBuilder();
        int done = 0;
        for (Object id : receiptIds) {
            // Cancellation is checked only between receipts, so a receipt already being moved is
            // finished first.
            if (this.task.isCancelled()) {
                break;
            }
            Receipt source = Receipt.findById((Long) id);
            // Receipts without an id (-1) and the target itself are skipped, but still counted in
            // the progress.
            if (source.receiptId != -1L && source.receiptId != target.receiptId) {
                for (ReceiptPosition position : new ArrayList<ReceiptPosition>((List<ReceiptPosition>) source.getPositions())) {
                    if (position.status != ReceiptStatus.OPEN) {
                        continue;
                    }
                    // A null result counts as a failed move; for example, receipts 12 and 15
                    // failing give the text "12, 15".
                    if (ReceiptPositionProcedures.movePosition(context, user, source, target, position.receiptPosId, false, 0.0d) == null) {
                        if (failed.length() > 0) {
                            failed.append(", ");
                        }
                        failed.append(source.getReceiptNumber());
                        break;
                    }
                }
            }
            // With three ids the progress goes 1, 2, 3, skipped receipts included.
            publishProgress(++done);
        }
        if (failed.length() > 0) {
            Message2 error = Message2.newError();
            error.setText(failed.toString());
            return error;
        }
        return Message2.newInfo();
    }
}
