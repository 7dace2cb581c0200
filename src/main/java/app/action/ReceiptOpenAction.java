package app.action;

import android.content.Context;
import android.content.Intent;

import com.brideto.cashbox.view.main.MainActivity;

import app.log.ContextAction;

/**
 * A receipt id with the outcome that produced it (a Message2, or the external id of an order).
 * As the action of a notification it shows that receipt on the main screen.
 */
public final class ReceiptOpenAction implements ContextAction {

    public final long receiptId;
    public final Object result;

    public ReceiptOpenAction(long receiptId, Object result) {
        this.receiptId = receiptId;
        this.result = result;
    }

    @Override
    public void apply(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("receiptID", receiptId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }
}
