package app.cashbox.ui;

import app.files2.Message2;
import app.pos.proxy.LegacyClipData;
import app.receipt.position.ConfirmCallback;
import app.receipt.position.ReceiptPositionProcedures;
import app.ui.helpers.AppUtils;

import com.brideto.cashbox.view.main.MainActivity;

/**
 * Runs after the receipt edit password was asked for. When the password was confirmed, it opens the
 * position given by receiptId and positionId. Otherwise it does nothing.
 */
public final class EditPasswordCallback implements ConfirmCallback {
    public final LegacyClipData owner;
    public final long receiptId;
    public final long positionId;

    public EditPasswordCallback(LegacyClipData owner, long receiptId, long positionId) {
        this.owner = owner;
        this.receiptId = receiptId;
        this.positionId = positionId;
    }

    @Override
    public final void onConfirm(boolean success) {
        // owner.activity must be a MainActivity, or the cast throws ClassCastException.
        MainActivity activity = (MainActivity) this.owner.activity;
        if (success) {
            Message2 msg = ReceiptPositionProcedures.openPositionById(activity, this.receiptId, this.positionId);
            // Only warnings and errors are toasted, for 2500 ms. Any other message is dropped
            // silently.
            if (msg.isWarningOrError()) {
                AppUtils.showMessageToast(activity, msg, 2500);
            }
        }
    }
}
