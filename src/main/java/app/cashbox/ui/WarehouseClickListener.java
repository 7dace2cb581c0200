package app.cashbox.ui;

import android.view.View;

import app.group.User;
import app.receipt.position.ConfirmationListener;
import app.receipt.position.ReceiptPositionProcedures;
import com.brideto.cashbox.view.main.PosDetailWarehouseActivity;

/**
 * The buttons of the warehouse booking screen: 0 books out, 1 books in (the toggles act as a radio
 * group and give the quantity its sign), 2 accepts, 3 cancels the position after the confirmation
 * (with a reason when one is required), 4 discards the changes.
 */
public final class WarehouseClickListener implements View.OnClickListener, ConfirmationListener {

    public final PosDetailWarehouseActivity activity;
    public final int kind;

    public WarehouseClickListener(PosDetailWarehouseActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        switch (this.kind) {
            case 0:
                activity.warehouseOutButton.setChecked(true);
                activity.warehouseInButton.setChecked(false);
                // The direction changes the sign of the stored quantity.
                activity.quantityPicker.dirty = true;
                break;
            case 1:
                activity.warehouseOutButton.setChecked(false);
                activity.warehouseInButton.setChecked(true);
                activity.quantityPicker.dirty = true;
                break;
            case 2:
                activity.acceptPos(activity.currentPos);
                break;
            case 3:
                if (ReceiptPositionProcedures.isCancelReasonRequired()) {
                    ReceiptPositionProcedures.showCancelReasonDialog(activity, this, true);
                } else {
                    ReceiptPositionProcedures.showCancelConfirmDialog(activity, this);
                }
                break;
            default:
                activity.cancelPosDetail();
        }
    }

    /** The position is cancelled only when the user confirmed; the reason goes with it. */
    @Override
    public void onUserConfirmation(String input, boolean confirmed) {
        if (!confirmed) {
            return;
        }
        ReceiptPositionProcedures.cancelPositionWithReason(activity, User.currentUser(), activity.currentPos.position, input);
        activity.setResult(-1);
        activity.finish();
    }
}
