package app.cashbox.ui;

import android.view.View;

import app.files2.Message2;
import app.receipt.position.ReceiptPositionProcedures;
import app.ui.helpers.AppUtils;
import com.brideto.cashbox.view.main.PosDetailTransitItemActivity;

/**
 * The buttons of the transit item screen: 0 books the edited text and amount and closes with
 * RESULT_OK, 1 discards the changes.
 */
public final class TransitItemClickListener implements View.OnClickListener {

    public final PosDetailTransitItemActivity activity;
    public final int kind;

    public TransitItemClickListener(PosDetailTransitItemActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        if (this.kind != 0) {
            activity.discard();
            return;
        }
        PosReceiptItem pri = activity.receiptPos;
        // Only fields with a pending user edit are written. A rejected text keeps the screen open.
        if (pri.editable) {
            if (activity.bookingText.pendingUserEdit) {
                Message2 m = ReceiptPositionProcedures.setPositionTextInternal(pri.position, activity.bookingText.getTextSilently(true).toString(), true);
                if (m.isError()) {
                    activity.bookingText.setTextKeepSelection(pri.position.getPosTextShort(), true);
                    AppUtils.showMessageToast(activity, m, 0);
                    return;
                }
            }
            if (activity.pricePicker.dirty) {
                // The picker shows the magnitude; the position keeps the sign it had.
                double amount = activity.pricePicker.getValue(true);
                ReceiptPositionProcedures.setGrossPrice(pri.position, pri.getAmount() < 0 ? -amount : amount);
            }
            ReceiptPositionProcedures.saveChanges(pri.position);
        }
        activity.setResult(-1);
        activity.finish();
    }
}
