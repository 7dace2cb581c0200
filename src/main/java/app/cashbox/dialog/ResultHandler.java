/*
 * Dismisses the wait dialog before anything else. Only an error Message2 is shown, as a toast for
 * 2500 ms; any other result is not shown. The receipt is opened through the command after every
 * result, including an error or an unsuccessful run.
 */
package app.cashbox.dialog;

import app.async.ResultCallback;
import app.files2.Message2;
import app.model.tse.SimpleAlertDialog;
import app.receipt.Receipt;
import app.ui.helpers.AppUtils;

/**
 * Ends a receipt merge: closes the wait dialog, shows an error, and opens the merged receipt.
 */
public final class ResultHandler implements ResultCallback {

    public final ReceiptCommand command;
    public final Receipt receipt;
    public final SimpleAlertDialog waitDialog;

    public ResultHandler(ReceiptCommand command, Receipt receipt, SimpleAlertDialog waitDialog) {
        this.command = command;
        this.receipt = receipt;
        this.waitDialog = waitDialog;
    }

    @Override
    public void onResult(Object result, boolean success) {
        waitDialog.dismiss();
        if (result instanceof Message2 && ((Message2) result).isError()) {
            AppUtils.showMessageToast(command.context, (Message2) result, 2500);
        }
        command.openReceipt(receipt);
    }
}
