/*
 * Reacts to the start and end of an action command for one of two screens, chosen by the
 * constructor used: the TimeRecordOverviewActivity constructor sets kind 0 and the MainActivity
 * constructor sets kind 1, and each callback switches on kind. For kind 0 a finished command only
 * refreshes the overview. For kind 1 it reselects the command's receipt and redraws the main
 * screen, and it may end a receipt split. After a receipt cancel it may also start a cash command
 * that reports back to this same listener.
 */
package app.timerecord;

import app.async.ReceiptStatus;
import app.cashbox.dialog.ActionCommand;
import app.cashbox.dialog.Command2;
import app.cashbox.dialog.CommandCallback;
import app.cashbox.dialog.ReceiptCancelCommand;
import app.log.AppLogger;
import app.receipt.Receipt;
import com.brideto.cashbox.view.main.MainActivity;
import com.brideto.cashbox.view.timeRecording.TimeRecordOverviewActivity;

import java.lang.ref.WeakReference;

public final class CommandListener implements CommandCallback  {

    /**
     * Held weakly so the listener does not keep the activity alive; get() returns null once the
     * activity is collected, and each path that uses it checks for that first.
     */
    public final WeakReference activityRef;

    public final int kind;

    public CommandListener(TimeRecordOverviewActivity activity) {
        this.kind = 0;
        this.activityRef = new WeakReference(activity);
    }

    @Override
    public final void onCommandExecutionStarted(ActionCommand command) {
        // Kind 0 does nothing on start; any other kind hides the extra command list.
        switch (this.kind) {
            case 0: 

                break;
            default: {

                MainActivity activity = (MainActivity)this.activityRef.get();
                if (activity == null) {
                    AppLogger.warn("MainActivity.CommandListener.onCommandExecutionStarted: activity reference is null.");
                    break;
                }
                activity.hideCommandListMore();
                break;
            }
        }
    }

    @Override
    public final void onCommandExecutionFinished(ActionCommand command) {
        int i = this.kind;
        WeakReference ref = this.activityRef;
        switch (i) {
            case 0: {

                TimeRecordOverviewActivity activity = (TimeRecordOverviewActivity)ref.get();
                if (activity == null) {
                    break;
                }
                activity.refreshView();
                break;
            }
            default: {

                MainActivity activity = (MainActivity)ref.get();
                if (activity == null) {
                    AppLogger.warn("MainActivity.CommandListener.onCommandExecutionFinished: activity reference is null.");
                    break;
                }
                // Read before selectReceipt, which may change what receiptView holds, so the
                // status from before the command can be compared below.
                Receipt previousReceipt = activity.receiptView.getReceipt();
                Receipt receipt = command.getReceipt();
                activity.selectReceipt(receipt.receiptId);
                activity.updateLayout();
                activity.updateProductGroupView();
                // The split ends only when the split container's visibility equals 0 and neither
                // receipt view holds a real receipt; null and id -1 both count as empty.
                if (activity.receiptSplitContainer.getVisibility() == 0
                        && (activity.receiptView.getReceipt() == null || activity.receiptView.getReceipt().receiptId == -1L)
                        && (activity.splitReceiptView.getReceipt() == null || activity.splitReceiptView.getReceipt().receiptId == -1L))
                {
                    activity.endReceiptSplit(false, true);
                }
                // Example: cancelling a receipt that was PAYED_READONLY and is now OPEN and
                // editable sends it straight into cash handling; any other combination stops here.
                if (command instanceof ReceiptCancelCommand) {
                    if (receipt.status == ReceiptStatus.OPEN) {
                        if (previousReceipt.status == ReceiptStatus.PAYED_READONLY) {
                            if (receipt.isEditable(true))
                            {
                                AppLogger.warn("MainActivity.CommandListener.onCommandExecutionFinished: Detected case to start CashActivity after Command_ReceiptCancel.");
                                command  = Command2.RECEIPT_CASH.command;
                                // Attaching this listener routes the cash command's own finish
                                // back into this method; it is not a ReceiptCancelCommand, so it
                                // cannot start another cash run.
                                command.attach(activity, this);
                                command.setReceipt(receipt);
                                command.run();
                            }
                        }
                    }
                }
                break;
            }
        }
    }
    public CommandListener(MainActivity activity) {
        this.kind = 1;
        this.activityRef = new WeakReference(activity);
    }
}
