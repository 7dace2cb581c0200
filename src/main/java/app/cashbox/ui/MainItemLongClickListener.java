/*
 * Handles long presses by the mode given at construction: 0 adds a product from the products grid,
 * 1 passes a user to handleUserLogin, and any other value asks to delete an attachment. Modes 0
 * and 1 cast the owner to MainActivity and the other modes cast it to AttachmentsDialog, so the
 * owner's type must match the mode. Every branch except mode 1 returns true and so consumes the
 * press.
 */
package app.cashbox.ui;

import android.view.View;
import android.widget.AdapterView;

import com.brideto.cashbox.view.general.attachment.AttachmentsDialog;
import com.brideto.cashbox.view.main.MainActivity;
import com.pepperm.cashbox.demo.R;

import app.group.User;
import app.model.tse.AlertDialog;
import app.notification.ThemedActivity;
import app.attachment.AttachmentsDismissListener;

public final class MainItemLongClickListener implements AdapterView.OnItemLongClickListener {
    public final int mode;
    public final ThemedActivity owner;

    public MainItemLongClickListener(ThemedActivity owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        switch (mode) {
            case 0:
                MainActivity activity = (MainActivity) owner;
                if (activity.productSearchState.customer != null && !activity.productSearchState.customer.isEmpty()) {
                    activity.findCustomerByText(activity.productSearchState.customer);
                }
                // Makes the same call as a plain tap except that both flags are true. The quantity
                // still defaults to 1.0 when unset.
                activity.addPositionWithStockCheck(activity.productsGrid.getAdapter().getItemId(position),
                        activity.productSearchState.quantity == null ? 1.0 : activity.productSearchState.quantity,
                        activity.productSearchState.price,
                        activity.productSearchState.discount,
                        activity.productSearchState.bookingText,
                        true,
                        true,
                        activity.productSearchState.hasQuantity,
                        activity.productSearchState.hasPrice);

                if (activity.searchEdit.length() > 0) {
                    activity.searchEdit.setText("");
                }
                break;
            case 1:
                activity = (MainActivity) owner;
                User user = (User) activity.userListView.getAdapter().getItem(position);
                // Here the result of handleUserLogin decides whether the press counts as consumed.
                return activity.handleUserLogin(user);
            default:
                AttachmentsDialog attachmentsDialog = (AttachmentsDialog) owner;
                // Only a warning dialog is shown here. Acting on the answer is left to the dismiss
                // listener, which receives the attachments dialog, this dialog and the pressed
                // position.
                AlertDialog dialog = new AlertDialog(attachmentsDialog);
                dialog.setMessageResource(R.string.txt_dataDeleteWarning);
                dialog.setMessageTextSize(18);
                dialog.setPositiveButtonResource(R.string.lbl_delete);
                dialog.setNegativeButtonResource(R.string.lbl_cancel);
                dialog.show();
                // The listener is set right after show, before the user can answer, so it still
                // sees how the dialog is closed.
                dialog.setOnDismissListener(new AttachmentsDismissListener(attachmentsDialog, dialog, position, 0)
                );
        }
        return true;
    }
}
