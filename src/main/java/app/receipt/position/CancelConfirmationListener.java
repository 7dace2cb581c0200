/*
 * Reacts to the user's answer on a receipt cancel dialog. When the user confirms, it cancels the
 * receipt with the entered reason through ReceiptPositionProcedures.cancelReceipt. When the user
 * aborts, it builds a ReceiptOpenAction for the same receipt with an info message. Either outcome
 * goes to the dispatcher's handleCancelResult.
 */
package app.receipt.position;

import android.content.Context;

import app.files2.Message2;

import app.pelsavio.CallbackDispatcher;

import app.log.AppLogger;

import app.receipt.Receipt;

import app.action.ReceiptOpenAction;

public final class CancelConfirmationListener implements ConfirmationListener {
    public final int variant;
    public final Context context;
    public final Receipt receipt;
    public final CallbackDispatcher dispatcher;

    public CancelConfirmationListener(Context context, Receipt receipt, CallbackDispatcher dispatcher, int variant) {
        this.variant = variant;
        this.context = context;
        this.receipt = receipt;
        this.dispatcher = dispatcher;
    }

    @Override
    public final void onUserConfirmation(String reason, boolean confirmed) {
        // Variant 0 and every other variant act alike and differ only in the log text, which
        // records whether the dialog asked for a reason. In both branches the reason string is
        // passed on exactly as received.
        switch (this.variant) {
            case 0:
                Context context = this.context;
                Receipt receipt = this.receipt;
                CallbackDispatcher callbackDispatcher = this.dispatcher;
                if (confirmed) {
                    AppLogger.warn("Procedure_ReceiptCancel.requestUserConfirmation2: Cancelation requested with reason text.");
                    callbackDispatcher.handleCancelResult(ReceiptPositionProcedures.cancelReceipt(context, reason, receipt));
                    return;
                }
                // Aborting still reports an action to the dispatcher, so the dispatcher gets a
                // result for both answers.
                AppLogger.warn("Procedure_ReceiptCancel.requestUserConfirmation2: User aborted cancel process with reason text.");
                callbackDispatcher.handleCancelResult(new ReceiptOpenAction(receipt.receiptId, Message2.newInfo()));
                return;
            default:
                Context context2 = this.context;
                Receipt receipt2 = this.receipt;
                CallbackDispatcher callbackDispatcher2 = this.dispatcher;
                if (confirmed) {
                    AppLogger.warn("Procedure_ReceiptCancel.requestUserConfirmation2: Cancelation requested without reason text.");
                    callbackDispatcher2.handleCancelResult(ReceiptPositionProcedures.cancelReceipt(context2, reason, receipt2));
                    return;
                }
                AppLogger.warn("Procedure_ReceiptCancel.requestUserConfirmation2: User aborted cancel process.");
                callbackDispatcher2.handleCancelResult(new ReceiptOpenAction(receipt2.receiptId, Message2.newInfo()));
                return;
        }
    }
}
