/*
 * Handles the buttons of the user-switch dialog, chosen by action code. Actions 0 and 1 set the
 * source-user selector and reload the receipt list: either to the user who last changed the
 * primary receipt, with selector and info hidden, or to the current user, with both shown. Action
 * 2 requires a valid target user, a non-empty list and no receipt in closing. It then switches the
 * receipts' users at once, or, when sync has pending work and some open receipt is unlocked, shows
 * a cancellable busy dialog and registers the secondary callback for the end of sync. Other codes
 * cancel with a toast and dismiss.
 */
package app.cashbox.dialog;

import android.view.View;
import android.widget.TextView;

import app.async.ReceiptStatus;
import app.pelsavio.CallbackDispatcher;
import app.group.User;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.model.tse.AlertDialog;
import app.model.tse.SimpleAlertDialog;
import app.receipt.Receipt;
import app.sync.ServiceSyncManager;
import app.ui.helpers.AppUtils;
import com.brideto.cashbox.model.devices.customerdisplay.DialogDismissListener;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;
import java.util.Iterator;

public final class SwitchUserClickListener implements View.OnClickListener {
    public final int action;
    public final ConfigurableDialog holder;

    public SwitchUserClickListener(ConfigurableDialog commandDialog, int i) {
        this.action = i;
        this.holder = commandDialog;
    }

    @Override
    public final void onClick(View view) {
        int i = this.action;
        ConfigurableDialog commandDialog = this.holder;
        switch (i) {
            // Visibility 8 is View.GONE and 0 is View.VISIBLE, so this case fixes the source user
            // to the receipt's last changing user and hides the choice, while the next case shows
            // the selector again.
            case 0:
                ((SelectionButtonWithLabel) commandDialog.userFrom).selectEntity(User.findById(((Receipt) commandDialog.primary).changedUserId));
                ((SelectionButtonWithLabel) commandDialog.userFrom).setVisibility(8);
                ((TextView) commandDialog.infoView).setVisibility(8);
                commandDialog.loadReceipts();
                return;
            case 1:
                ((SelectionButtonWithLabel) commandDialog.userFrom).selectEntity(User.currentUser());
                ((SelectionButtonWithLabel) commandDialog.userFrom).setVisibility(0);
                ((TextView) commandDialog.infoView).setVisibility(0);
                commandDialog.loadReceipts();
                return;
            case 2:
                ArrayList receipts = (ArrayList) commandDialog.listOrSales;
                boolean z = false;
                // A target counts as valid only when an entity is selected and its id is not -1;
                // both calls read the first selection without changing it.
                boolean z2 = ((SelectionButtonWithLabel) commandDialog.cityOrTo).getFirstSelectedEntity(false) != null && ((SelectionButtonWithLabel) commandDialog.cityOrTo).getFirstSelectedEntity(false).getId() != -1;
                if (!z2) {
                    AppLogger.wtf("Command_ReceiptSwitchUser.performUserSwitch: no valid target user! Do nothing!");
                    return;
                }
                // With nothing to switch, the dialog is dismissed with a cancel toast instead of
                // staying open.
                if (receipts.size() == 0) {
                    AppLogger.warn("Command_ReceiptSwitchUser.performUserSwitch: no receipts! Do nothing!");
                    AppUtils.showToastWithDuration(commandDialog.getContext(), R.string.lbl_canceled, 900);
                    commandDialog.dismiss();
                    return;
                }
                // z becomes true only if the loop runs out without meeting a receipt whose
                // closingStatus is set. On a hit, closingReceipt keeps that receipt for the toast
                // below. For example, with receipts A, B (closing), C, the loop stops at B and z
                // stays false.
                Iterator it = receipts.iterator();
                Receipt closingReceipt = null;
                while (true) {
                    if (!it.hasNext()) {
                        z = true;
                        break;
                    }
                    closingReceipt = (Receipt) it.next();
                    if (closingReceipt.closingStatus) {
                        break;
                    }
                }
                if (z) {
                    // Every receipt in the list is flagged for a UI update before the switch is
                    // done or put off.
                    Iterator it2 = receipts.iterator();
                    while (it2.hasNext()) {
                        ((Receipt) it2.next()).requestUiUpdate(true);
                    }
                    // Lock states are checked only while the sync manager has pending work;
                    // without it the switch happens at once.
                    if (ServiceSyncManager.hasPendingWork()) {
                        AppLogger.warn("Command_ReceiptSwitchUser.performUserSwitch: server sync is configured. Check receipt locks ....");
                        Iterator it3 = receipts.iterator();
                        Receipt unlockedReceipt = null;
                        while (true) {
                            if (!it3.hasNext()) {
                                break;
                            }
                            Receipt receipt = (Receipt) it3.next();
                            // A receipt holds back the switch when it is open and its "req_ui"
                            // device status is not 3. The first such receipt is kept for the log
                            // and z turns false.
                            if (receipt.status == ReceiptStatus.OPEN && receipt.getDeviceStatus("req_ui") != 3) {
                                z = false;
                                unlockedReceipt = receipt;
                                break;
                            }
                        }
                        if (z) {
                            AppLogger.warn("Command_ReceiptSwitchUser.performUserSwitch: no need to wait for server round trip. Switch user...");
                            commandDialog.switchReceiptUsers();
                            return;
                        }
                        AppLogger.warn("Command_ReceiptSwitchUser.performUserSwitch: open receipt " + unlockedReceipt.getReceiptNumber() + " is not locked yet. Wait for server sync...");
                        // When the sync tracker is overloaded, a toast is shown and the method
                        // returns, leaving the dialog open and the users unchanged.
                        if (ServiceSyncManager.getTracker().isOverloaded()) {
                            AppUtils.showToastWithDuration(commandDialog.getContext(), R.string.txt_servicesSyncOverload, 2500);
                            return;
                        } else {
                            // Show a busy dialog until the server has locked all open receipts.
                            AppLogger.warn("Command_ReceiptSwitchUser.performUserSwitch: wait for server sync...");
                            AlertDialog dialog = new SimpleAlertDialog(commandDialog.getContext());
                            // The busy dialog is kept in the holder's item field, where later
                            // calls on the holder and the dismiss listener made with action 6 can
                            // reach it.
                            commandDialog.item = dialog;
                            dialog.setIndeterminateVisible(true);
                            ((SimpleAlertDialog) commandDialog.item).setMessageResource(R.string.lbl_lockRequested);
                            AlertDialog alertDialog = (SimpleAlertDialog) commandDialog.item;
                            // It is marked busy and gets only a cancel button, and it is shown
                            // before its dismiss listener is attached.
                            alertDialog.busy = true;
                            alertDialog.setNegativeButtonResource(R.string.lbl_cancel);
                            ((SimpleAlertDialog) commandDialog.item).show();
                            ((SimpleAlertDialog) commandDialog.item).setOnDismissListener(new DialogDismissListener(6, commandDialog));
                            // The method returns without switching; the dialog's secondary
                            // callback is registered with the sync manager for when the sync
                            // finishes.
                            ServiceSyncManager.setOnSyncFinishedListener(commandDialog.getOwnerActivity2(), (CallbackDispatcher) commandDialog.secondary);
                            return;
                        }
                    } else {
                        AppLogger.warn("Command_ReceiptSwitchUser.performUserSwitch: no need to wait for server round trip. Switch user...");
                        commandDialog.switchReceiptUsers();
                        return;
                    }
                } else {
                    // $1 in the message is replaced by the number of the first receipt found in
                    // closing, and the dialog is then dismissed.
                    AppUtils.showToastNoIcon(commandDialog.getContext(), DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receiptActionNotPossible).replace("$1", closingReceipt.getReceiptNumber()), 900);
                    commandDialog.dismiss();
                    return;
                }
            default:
                // Any action code not handled above cancels the dialog.
                AppUtils.showToastWithDuration(commandDialog.getContext(), R.string.lbl_canceled, 900);
                commandDialog.dismiss();
                return;
        }
    }
}
