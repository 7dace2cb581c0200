package app.cashbox.ui;

import app.files2.Message2;
import app.pos.proxy.LegacyClipData;
import app.receipt.position.BooleanCallback;
import app.receipt.position.ReceiptPositionProcedures;
import app.ui.helpers.AppUtils;

import com.brideto.cashbox.view.main.MainActivity;

/**
 * Runs after a print attempt. On success it reopens the position given by receiptId and printerId.
 * On failure it does nothing.
 */
public final class PrintResultCallback implements BooleanCallback {
    public final LegacyClipData owner;
    public final long receiptId;
    public final long printerId;

    public PrintResultCallback(LegacyClipData owner, long receiptId, long printerId) {
        this.owner = owner;
        this.receiptId = receiptId;
        this.printerId = printerId;
    }

    @Override
    public final void onResult(boolean success) {
        // owner.activity must be a MainActivity, or the cast throws ClassCastException.
        MainActivity activity = (MainActivity) this.owner.activity;
        if (success) {
            Message2 msg = ReceiptPositionProcedures.openPositionById(activity, this.receiptId, this.printerId);
            // Only warnings and errors are toasted, for 2500 ms. Any other message is dropped
            // silently.
            if (msg.isWarningOrError()) {
                AppUtils.showMessageToast(activity, msg, 2500);
            }
        }
    }
}
