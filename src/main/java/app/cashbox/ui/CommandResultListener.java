package app.cashbox.ui;

import android.content.Intent;

import com.brideto.cashbox.view.main.MainActivity;
import com.brideto.cashbox.view.main.ReceiptsSelectionActivity;

import app.cashbox.dialog.ActionCommand;
import app.cashbox.dialog.CommandCallback;
import app.receipt.Receipt;

/**
 * Kind 0: when the new-receipt command started from the receipt selection has finished, the new
 * receipt is opened in the main screen and the selection is closed with RESULT_OK.
 */
public final class CommandResultListener implements CommandCallback {
    public final int kind;
    public final ReceiptsSelectionActivity activity;

    public CommandResultListener(int kind, ReceiptsSelectionActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onCommandExecutionStarted(ActionCommand command) {
    }

    @Override
    public void onCommandExecutionFinished(ActionCommand command) {
        Receipt receipt = command.getReceipt();
        if (receipt == null || receipt.receiptId == -1L) {
            return;
        }
        Intent cashbox = new Intent(activity, MainActivity.class);
        cashbox.putExtra("receiptID", receipt.receiptId);
        activity.setResult(-1, cashbox);
        activity.startActivity(cashbox);
        activity.finish();
    }
}
