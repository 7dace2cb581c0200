/*
 * Click handler for the buttons of one payment-method list row. The action code fixed at
 * construction decides what a click does, and the PaymentMethod to act on comes from the clicked
 * view's tag. Edit opens PaymentMethodEditDialog, up and down reorder the list, and any other code
 * asks for confirmation before deleting.
 */
package app.settings4;

import android.view.View;

import app.model.tse.AlertDialog;
import app.settings3.PaymentMethod;
import app.timerecord.DismissHandler;

import com.pepperm.cashbox.demo.R;

public final class PaymentMethodActionListener implements View.OnClickListener {

    /**
     * 0 edits, 1 moves up and 2 moves down; any other value falls through to the delete branch.
     */
    public final int action;
    public final PaymentMethodAdapter adapter;

    public PaymentMethodActionListener(PaymentMethodAdapter adapter, int action) {
        this.action = action;
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View view) {
        PaymentMethodAdapter adapterCapture = adapter;
        switch (action) {
            case 0 -> { // edit
                // The row must store its PaymentMethod as the view tag; a tag of another type
                // makes this cast throw ClassCastException.
                PaymentMethod paymentMethod = (PaymentMethod) view.getTag();
                PaymentMethodEditDialog dialog = new PaymentMethodEditDialog(view.getContext(), paymentMethod);
                dialog.setOnDismissListener(new TipDialogDismissListener(adapterCapture, 1));
                dialog.show();
            }

            case 1 -> { // up
                PaymentMethod paymentMethod = (PaymentMethod) view.getTag();
                paymentMethod.moveUp();
                // Runs PaymentMethod's pending work after the move, before the adapter is told to
                // redraw the rows in their new order.
                PaymentMethod.runAllPending();
                adapterCapture.notifyDataSetChanged();
            }

            case 2 -> { // down
                PaymentMethod paymentMethod = (PaymentMethod) view.getTag();
                paymentMethod.moveDown();
                PaymentMethod.runAllPending();
                adapterCapture.notifyDataSetChanged();
            }

            default -> { // delete
                AlertDialog dialog = new AlertDialog(view.getContext());
                dialog.setMessageResource(R.string.txt_dataDeleteWarning);
                dialog.setPositiveButtonResource(R.string.lbl_deleteExclamation);
                dialog.setNegativeButtonResource(R.string.lbl_cancel);
                // The result of the user's answer is left to the dismiss handler, which is given
                // the adapter, this dialog and the clicked view.
                dialog.setOnDismissListener(new DismissHandler(11, adapter, dialog, view));
                dialog.show();
            }
        }
    }
}
