/*
 * Handles clicks for the edit dialog's buttons, with one class serving all of them: the action id
 * fixed at construction selects the effect. Time buttons adjust formState's target, status buttons
 * write a new status into formState.e, and both then redraw through bindState. Cancel dismisses
 * the dialog. Save opens a wait dialog before starting the locked save.
 */
package app.externalorder2;

import android.view.View;

import app.externalorder.OrderStatus;

import com.brideto.cashbox.model.devices.customerdisplay.DialogDismissListener;
import com.pepperm.cashbox.demo.R;

import app.model.tse.SimpleAlertDialog;

public final class OrderActionListener implements View.OnClickListener
{
    public final int actionId;
    public final ExternalOrderEditDialog dialog;

    public OrderActionListener(ExternalOrderEditDialog dialog, int actionId)
    {
        this.actionId = actionId;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v)
    {
        // Any id outside 0 to 9 falls to the default branch and sets PICKED_UP; onCreate uses 10
        // for that button.
        switch (actionId) {
            case 0: {
                // refreshTarget receives -5 here and 5 for action 3. bindState then redraws the
                // field and the countdown from the new target.
                dialog.formState.refreshTarget(-5);
                dialog.bindState(dialog.formState);
                break;
            }
            case 3: {
                dialog.formState.refreshTarget(5);
                dialog.bindState(dialog.formState);
                break;
            }
            case 1:
            {
                dialog.dismiss();
                break;
            }
            case 5: {
                dialog.formState.e = OrderStatus.CANCELED;
                dialog.bindState(dialog.formState);
                break;
            }
            case 2:
            {
                // A new wait dialog replaces any earlier one on each save click.
                dialog.waitDialog = new SimpleAlertDialog(dialog.getContext());
                dialog.waitDialog.setIndeterminateVisible(true);
                dialog.waitDialog.setTitle(R.string.lbl_wait);
                dialog.waitDialog.setMessageResource(R.string.lbl_lockRequested);
                // Only a negative cancel button is set. Its listener and the positive one are
                // cleared once trySaveChanges reaches the lock-acquired branch.
                dialog.waitDialog.setNegativeButtonResource(R.string.lbl_cancel);
                dialog.waitDialog.setOnDismissListener(new DialogDismissListener(1, dialog));
                dialog.waitDialog.show();
                // Called after show() so that waitDialog is already set when trySaveChanges reads
                // it.
                dialog.trySaveChanges();
                break;
            }
            case 4: {
                dialog.formState.e = OrderStatus.CONFIRMED;
                dialog.bindState(dialog.formState);
                break;
            }
            case 6: {
                dialog.formState.e = OrderStatus.PREPARING;
                dialog.bindState(dialog.formState);
                break;
            }
            case 7: {
                dialog.formState.e = OrderStatus.READY;
                dialog.bindState(dialog.formState);
                break;
            }
            case 8: {
                dialog.formState.e = OrderStatus.IN_DELIVERY;
                dialog.bindState(dialog.formState);
                break;
            }
            case 9: {
                dialog.formState.e = OrderStatus.DELIVERED;
                dialog.bindState(dialog.formState);
                break;
            }
            default: {
                dialog.formState.e = OrderStatus.PICKED_UP;
                dialog.bindState(dialog.formState);
                break;
            }
        }
    }
}
