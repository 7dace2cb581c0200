package app.cashbox.dialog;

import app.pelsavio.CallbackDispatcher;
import app.receipt.Receipt;
import app.receipt.position.ReceiptPositionProcedures;

/**
 * Cancels the command's receipt. The user confirms first (with a reason where the settings ask
 * for one) unless skipConfirmation is set; the outcome goes to CallbackDispatcher's
 * handleCancelResult, which shows it and completes the command.
 */
public final class ReceiptCancelCommand extends ActionCommand {

    /** Whether a successful cancel is reported without a message. */
    public boolean silent = false;
    /** Whether the caller has already asked the user. */
    public boolean skipConfirmation = false;

    @Override
    public void execute() {
        begin();
        Receipt receipt = getReceipt();
        if (receipt == null || receipt.receiptId == -1L) {
            finish();
            return;
        }
        CallbackDispatcher dispatcher = new CallbackDispatcher(0, this);
        if (skipConfirmation) {
            dispatcher.handleCancelResult(ReceiptPositionProcedures.cancelReceipt(context, "", receipt));
        } else {
            ReceiptPositionProcedures.confirmCancelReceipt(context, receipt, dispatcher);
        }
    }

    /** Ends the command after the outcome was handled. */
    public void complete() {
        finish();
    }
}
