/*
 * Long-press handler for receipt-level views, keyed by mode. Mode 0 removes the receipt's customer
 * when the current user may change receipts. Any other mode changes the receipt status according
 * to the enum ordinal: 1 runs RECEIPT_CANCEL, 2 runs RECEIPT_REOPEN, and any other value only logs
 * a warning. Commands come from static Command2 constants, are bound to the main activity and
 * given the receipt id before their state is checked, and execute only in state 0.
 */
package app.notification;

import android.view.View;

import app.cashbox.dialog.ActionCommand;
import app.cashbox.dialog.Command2;
import app.group.PermissionAction;
import app.group.PermissionKey;
import app.group.User;
import app.log.AppLogger;
import app.pos.proxy.LegacyClipData;
import app.receipt.Receipt;
import app.timerecord.CommandListener;

import com.brideto.cashbox.view.main.MainActivity;

public final class ReceiptStatusLongClickListener implements View.OnLongClickListener {

    public final int mode;
    public final ReceiptListAdapter adapter;

    public ReceiptStatusLongClickListener(ReceiptListAdapter adapter, int mode) {
        this.mode = mode;
        this.adapter = adapter;
    }

    @Override
    public final boolean onLongClick(View v) {
        switch (mode) {
            case 0:
                if (adapter.listener != null) {
                    long receiptId = adapter.receiptId;
                    ActionTarget listener = adapter.listener;
                    LegacyClipData clipData = (LegacyClipData) listener;
                    // Without change permission, the press is consumed silently, with no toast and
                    // no log.
                    if (User.currentUser().hasPermission(PermissionKey.RECEIPTS, PermissionAction.CHANGE)) {
                        Command2 removeCommand = Command2.RECEIPT_CUSTOMERREMOVE;
                        ActionCommand command = removeCommand.command;
                        MainActivity mainActivity = (MainActivity) clipData.activity;
                        // The command object is shared across calls, so it is rebound here, before
                        // its receipt id is set and its state is read.
                        command.bind(mainActivity, mainActivity.commandListener);
                        command.setReceiptId(receiptId);
                        if (command.getState() == 0) {
                            command.execute();
                        }
                    }
                }
                break;
            default:
                if (adapter.listener != null) {
                    long receiptId = adapter.receiptId;
                    ActionTarget listener = adapter.listener;
                    LegacyClipData clipData = (LegacyClipData) listener;
                    MainActivity mainActivity = (MainActivity) clipData.activity;
                    CommandListener commandListener = mainActivity.commandListener;
                    Receipt receipt = Receipt.getById(receiptId);
                    long id = receipt.receiptId;
                    // An id of -1 ends the handler without logging.
                    if (id != -1L) {
                        ActionCommand command;
                        // This depends on the declaration order of the status enum; the log texts
                        // treat ordinal 1 as open and 2 as paid. Reordering the constants changes
                        // which command runs.
                        switch (receipt.status.ordinal()) {
                            case 1:
                                AppLogger.warnTagged("Speedy", "ReceiptPosListViewAdapter.changeReceiptStatus: receipt '" + id + "' was open, try to cancel it.");
                                Command2 cancelCommand = Command2.RECEIPT_CANCEL;
                                command = cancelCommand.command;
                                command.bind(mainActivity, commandListener);
                                command.setReceiptId(receiptId);
                                // Only state 0 runs the command; any other state just logs that
                                // the command is inactive.
                                if (command.getState() == 0) {
                                    AppLogger.warnTagged("Speedy", "ReceiptPosListViewAdapter.changeReceiptStatus: call command '" + command.getClass() + "' with receiptId '" + receiptId + "'.");
                                    command.execute();
                                } else {
                                    AppLogger.warnTagged("Speedy", "ReceiptPosListViewAdapter.changeReceiptStatus: command '" + command.getClass() + "' cannot be called, is inactive.");
                                }
                                break;
                            case 2:
                                AppLogger.warnTagged("Speedy", "ReceiptPosListViewAdapter.changeReceiptStatus: receipt '" + id + "' was paid, try to re-open it.");
                                Command2 reopenCommand = Command2.RECEIPT_REOPEN;
                                command = reopenCommand.command;
                                command.bind(mainActivity, commandListener);
                                command.setReceiptId(receiptId);
                                if (command.getState() == 0) {
                                    AppLogger.warnTagged("Speedy", "ReceiptPosListViewAdapter.changeReceiptStatus: call command '" + command.getClass() + "' with receiptId '" + receiptId + "'.");
                                    command.execute();
                                } else {
                                    AppLogger.warnTagged("Speedy", "ReceiptPosListViewAdapter.changeReceiptStatus: command '" + command.getClass() + "' cannot be called, is inactive.");
                                }
                                break;
                            default:
                                // Other statuses, including ordinal 0, are left unchanged.
                                AppLogger.warnTagged("Speedy", "ReceiptPosListViewAdapter.changeReceiptStatus: current receipt status does not allow changes.");
                        }
                    }
                }
        }

        // True consumes the long press in every mode and outcome, so no click follows.
        return true;
    }
}
