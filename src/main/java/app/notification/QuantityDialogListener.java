/*
 * Handles the buttons of the quantity picker dialog for one receipt position. Only the positive
 * button does anything: it sends the picked value to the adapter's listener as the new quantity
 * for that position on the adapter's receipt. A missing listener also ends in no action.
 */
package app.notification;

import android.content.DialogInterface;

import app.pos.proxy.LegacyClipData;
import app.receipt.ReceiptPosition;
import app.model.tse.NumberPickerDialog;

public final class QuantityDialogListener implements DialogInterface.OnClickListener {

    public final ReceiptListAdapter adapter;
    public final ReceiptPosition receiptPosition;
    public final NumberPickerDialog quantityDialog;

    public QuantityDialogListener(ReceiptListAdapter adapter, ReceiptPosition receiptPosition, NumberPickerDialog quantityDialog) {
        this.adapter = adapter;
        this.receiptPosition = receiptPosition;
        this.quantityDialog = quantityDialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (adapter.listener != null) {
                ((LegacyClipData) adapter.listener).setQuantity(adapter.receiptId, receiptPosition.receiptPosId, true, quantityDialog.getValue());
            }
        }
    }
}
