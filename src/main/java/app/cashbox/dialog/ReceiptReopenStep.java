/*
 * Finishes a receipt-reopen command once a nested command has run. If that command produced a new
 * open receipt, the new receipt is paid with the original receipt's payment method and printed.
 * Then, when the user may reopen receipts, a copy of the original receipt becomes the command's
 * receipt, with a memo that points back to the original. The start callback goes to the empty
 * prepare hook and the finish callback goes to performStep, which ends on both of its paths by
 * calling finish on the owning command.
 */
package app.cashbox.dialog;

import com.pepperm.cashbox.demo.R;

import app.async.ReceiptStatus;
import app.files2.Message2;
import app.files2.Utility;
import app.group.PermissionAction;
import app.group.PermissionKey;
import app.group.User;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.receipt.Receipt;
import app.ui.helpers.AppUtils;
import com.brideto.cashbox.model.devices.printer.PrintManager2;

public final class ReceiptReopenStep implements CommandStep, CommandCallback {
    public final ReceiptCommand command;
    public final Receipt receipt;

    public ReceiptReopenStep(ReceiptCommand command2, Receipt receipt2, ActionCommand mode) {
        this.command = command2;
        this.receipt = receipt2;
    }

    @Override
    public final void onPrepare(ActionCommand cmd) {
    }

    @Override
    public final void onCommandExecutionStarted(ActionCommand command) {
        onPrepare(command);
    }

    @Override
    public final void onCommandExecutionFinished(ActionCommand command) {
        performStep(command);
    }

    @Override
    public final void performStep(ActionCommand cmd) {
        ReceiptCommand o = this.command;
        // If the finished command still holds a receipt with the original id, nothing new was
        // created, so this is treated as a cancel and the command finishes without paying or
        // copying.
        if (cmd.getReceipt().receiptId == this.receipt.receiptId) {
            AppLogger.warn("Command_ReceiptReopen aborted - receipt hasn't changed likely because user canceled the command.");
            o.finish();
            return;
        }
        AppLogger.warnTagged("Speedy", "Command_ReceiptReopen.performStep1: command '" + ActionCommand.class + "' has finished, try to pay negative receipt.");
        Receipt cmdReceipt = cmd.getReceipt();
        ReceiptStatus openStatus = ReceiptStatus.OPEN;
        // Only a saved (id not -1), still open receipt is paid. The status change to
        // PAYED_READONLY returns a message that is logged below, and the change is credited to the
        // user who last changed the original receipt.
        if (cmdReceipt != null && cmdReceipt.receiptId != -1 && cmdReceipt.status == openStatus) {
            cmdReceipt.setPaymentMethod(this.receipt.getPaymentMethod(false));
            Message2 messageAfterPayment = cmdReceipt.setStatus(ReceiptStatus.PAYED_READONLY);
            cmdReceipt.setChangedUserId(this.receipt.changedUserId);
            PrintManager2.startInvoicePrint(o.context, cmdReceipt, false, false);
            AppLogger.warnTagged("Speedy", "Command_ReceiptReopen.performStep1: paying negative receipt finished with status '" + eu.elnerex.mapi.opi.ch.a_2.u(messageAfterPayment.type) + " " + messageAfterPayment.text + "'.");
        }
        // The copy is made when the current user holds RECEIPT_REOPEN, or when the original is
        // unsaved (id -1) or not open. Otherwise a toast names the read-only receipt and the
        // command's receipt is left as it is.
        if (User.currentUser().hasPermission(PermissionKey.RECEIPT_REOPEN, PermissionAction.ALLOWED) || this.receipt.receiptId == -1 || this.receipt.status != openStatus) {
            AppLogger.warnTagged("Speedy", "Command_ReceiptReopen.performStep2: create copy of paid receipt.");
            Receipt receipt2 = this.receipt.createCopy("req_ui", false);
            StringBuilder sb = new StringBuilder();
            StringBuilder sb2 = new StringBuilder();
            // The memo is the old memo plus a space, if there is one, followed by the
            // copied-receipt text with $1 set to the original's number and $2 set to its date and
            // time to the minute. For example, memo "Table 4" gives "Table 4 " followed by that
            // filled-in text.
            sb2.append(!receipt2.getMemoText().isEmpty() ? receipt2.getMemoText() + " " : "");
            sb2.append(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_receiptCopied).replace("$1", this.receipt.getReceiptNumber()).replace("$2", Utility.formatDateTimeOrNull(this.receipt.receiptDateTime, Utility.dotDateTimeMinutes, false)));
            sb.append(sb2.toString());
            receipt2.setMemoText(sb.toString());
            // From here on the owning command works with the copy instead of the original.
            o.setReceipt(receipt2);
            AppLogger.warnTagged("Speedy", "Command_ReceiptReopen.performStep2: copy of paid receipt finished.");
        } else {
            AppUtils.showToastNoIcon(o.context, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_receiptReadonly).replace("$1", this.receipt.getReceiptNumber()), 900);
        }
        o.finish();
    }
}
