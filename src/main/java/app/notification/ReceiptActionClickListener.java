/*
 * Click handler for the quantity controls of one receipt row, chosen by kind. Kind 0 passes the
 * row to the listener's onQuantityClick. Kind 1 moves the quantity one unit away from zero. Any
 * other kind moves it one unit toward zero, but only while the magnitude is above 1. After a step,
 * the target display is refreshed and any error message is shown as a toast. Nothing happens when
 * the adapter has no listener.
 */
package app.notification;

import android.view.View;

import app.pos.proxy.LegacyClipData;
import app.receipt.ReceiptPosition;
import app.receipt.position.ReceiptPositionProcedures;
import app.files2.Message2;
import app.files2.Utility;
import app.ui.helpers.AppUtils;

import com.brideto.cashbox.view.general.ReceiptDisplay;
import com.brideto.cashbox.view.main.MainActivity;

public final class ReceiptActionClickListener implements View.OnClickListener {
    public final int kind;
    public final ReceiptListAdapter receiptHolder;
    public final ReceiptPosition receiptRow;

    public ReceiptActionClickListener(ReceiptListAdapter receiptListAdapter, ReceiptPosition receiptPosition, int i) {
        this.kind = i;
        this.receiptHolder = receiptListAdapter;
        this.receiptRow = receiptPosition;
    }

    public final void onClick(View view) {
        Message2 changeQuantity;
        switch (kind) {
            case 0:
                ReceiptListAdapter receiptListAdapter = receiptHolder;
                ActionTarget actionTarget = receiptListAdapter.listener;
                if (actionTarget != null) {
                    // Kind 0 takes the receipt id from the adapter, while the other kinds take it
                    // from the row.
                    long receiptId = receiptListAdapter.receiptId;
                    long receiptPositionCount = receiptRow.receiptPosId;
                    ((LegacyClipData) actionTarget).onQuantityClick(receiptId, receiptPositionCount, false, 0.0d);
                    return;
                }
                return;
            case 1:
                ActionTarget actionTarget2 = receiptHolder.listener;
                if (actionTarget2 != null) {
                    ReceiptPosition receiptPosition = receiptRow;
                    long receiptId2 = receiptPosition.receiptId;
                    long receiptPositionCount2 = receiptPosition.receiptPosId;
                    LegacyClipData legacyClipData2 = (LegacyClipData) actionTarget2;
                    // The step starts from the quantity of the position that find returns, not
                    // from the row object this listener holds.
                    ReceiptPosition find = ReceiptPosition.find(receiptId2, receiptPositionCount2, false);
                    double d = find.quantity;
                    // Negative quantities are kept negative: -2 becomes -3 and 2 becomes 3; signum
                    // of 0 is 0, so 0 counts as positive and becomes 1.
                    if (Math.signum(d) < 0.0d) {
                        changeQuantity = ReceiptPositionProcedures.changeQuantity(find, d - 1.0d, true);
                    } else {
                        changeQuantity = ReceiptPositionProcedures.changeQuantity(find, d + 1.0d, true);
                    }
                    ((ReceiptDisplay) legacyClipData2.targetDisplay).refresh();
                    if (changeQuantity.isError()) {
                        AppUtils.showMessageToast((MainActivity) legacyClipData2.activity, changeQuantity, 2500);
                    }
                    return;
                }
                return;
            default:
                ActionTarget actionTarget3 = receiptHolder.listener;
                if (actionTarget3 != null) {
                    ReceiptPosition receiptPosition2 = receiptRow;
                    long receiptId3 = receiptPosition2.receiptId;
                    long receiptPositionCount3 = receiptPosition2.receiptPosId;
                    LegacyClipData legacyClipData3 = (LegacyClipData) actionTarget3;
                    ReceiptPosition find2 = ReceiptPosition.find(receiptId3, receiptPositionCount3, false);
                    double d2 = find2.quantity;
                    Message2 message2 = Message2.frozenInstance;
                    if (Math.signum(d2) < 0.0d) {
                        // A step toward zero is taken only while the magnitude exceeds 1: -3
                        // becomes -2, but -1 stays and message2 is used as the result instead of a
                        // change.
                        if (Utility.compareDoubles(d2, -1.0d) < 0) {
                            changeQuantity = ReceiptPositionProcedures.changeQuantity(find2, d2 + 1.0d, true);
                        } else {
                            changeQuantity = message2;
                        }
                    } else if (Utility.compareDoubles(d2, 1.0d) > 0) {
                        changeQuantity = ReceiptPositionProcedures.changeQuantity(find2, d2 - 1.0d, true);
                    } else {
                        changeQuantity = message2;
                    }
                    ((ReceiptDisplay) legacyClipData3.targetDisplay).refresh();
                    if (changeQuantity.isError()) {
                        AppUtils.showMessageToast((MainActivity) legacyClipData3.activity, changeQuantity, 2500);
                    }
                    return;
                }
                return;
        }
    }
}
