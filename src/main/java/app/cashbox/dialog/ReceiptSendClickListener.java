/*
 * Handles the clicks of the receipt-send screen, with one listener per button told apart by the
 * action code given at construction. Actions 0 to 4 store send target type 1 to 5 in a static
 * field of the screen, then move the view's entries into the send config and rebuild the view from
 * it. Action 5 prints the receipt to PDF with the current config, reports the print status, saves
 * the config and closes the screen. Any other code closes the screen the same way the close button
 * does.
 */
package app.cashbox.dialog;

import android.view.View;

import app.async.ReceiptStatus;
import app.customer.Customer;
import app.receipt.Receipt;
import app.ui.helpers.AppUtils;
import com.brideto.cashbox.controller.commands.Command_ReceiptSendActivity;
import com.brideto.cashbox.model.devices.printer.PrintManager2;

public final class ReceiptSendClickListener implements View.OnClickListener {
    public final int action;
    public final Command_ReceiptSendActivity activity;

    public ReceiptSendClickListener(Command_ReceiptSendActivity activity2, int action2) {
        this.action = action2;
        this.activity = activity2;
    }

    @Override
    public final void onClick(View view) {
        int i = this.action;
        boolean z = true;
        Command_ReceiptSendActivity activity2 = this.activity;
        switch (i) {
            case 0:
                // The view is read into the config before the view is rebuilt from it, so the
                // entries already on screen are kept in the config when the layout changes for the
                // new target.
                Command_ReceiptSendActivity.sendTargetType = 1;
                activity2.readViewIntoConfig();
                activity2.updateViewFromConfig();
                return;
            case 1:
                Command_ReceiptSendActivity.sendTargetType = 2;
                activity2.readViewIntoConfig();
                // For the email target, the recipient is set to the email of the receipt's
                // customer after the view has been read, so it replaces any recipient that was
                // typed.
                activity2.sendConfig.recipient = Customer.getById(activity2.receipt.customerId).email;
                activity2.updateViewFromConfig();
                return;
            case 2:
                Command_ReceiptSendActivity.sendTargetType = 3;
                activity2.readViewIntoConfig();
                activity2.updateViewFromConfig();
                return;
            case 3:
                Command_ReceiptSendActivity.sendTargetType = 4;
                activity2.readViewIntoConfig();
                activity2.updateViewFromConfig();
                return;
            case 4:
                Command_ReceiptSendActivity.sendTargetType = 5;
                activity2.readViewIntoConfig();
                activity2.updateViewFromConfig();
                return;
            default:
                Command_ReceiptSendActivity.onCloseBtnClickStatic(activity2, view);
                return;
            case 5:
                int i2 = Command_ReceiptSendActivity.sendTargetType;
                activity2.readViewIntoConfig();
                Receipt receipt = activity2.receipt;
                // The flag passed to printToPdf is true only while the receipt is still open.
                if (receipt.status != ReceiptStatus.OPEN) {
                    z = false;
                }
                PrintManager2.printToPdf(receipt, z, activity2.sendConfig, activity2.printAddonText);
                // An error status gives a short toast, a non-error status with text gives a 900 ms
                // toast, and empty text gives no toast at all.
                if (PrintManager2.lastStatus.isError()) {
                    AppUtils.showToastShort(activity2, PrintManager2.lastStatus.text);
                } else if (PrintManager2.lastStatus.text.length() > 0) {
                    AppUtils.showToastNoIcon(activity2, PrintManager2.lastStatus.text, 900);
                }
                // The config is saved and the screen is closed whatever the print status was.
                activity2.saveSendConfig();
                activity2.finish();
                return;
        }
    }
}
