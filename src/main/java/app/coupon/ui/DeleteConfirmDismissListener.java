/*
 * Reacts to the closing of a delete confirmation dialog: a delete starts only when the dialog's
 * result is 3, and otherwise nothing happens. A start installs a fresh cancellation signal on the
 * activity, shows an indeterminate wait dialog with a cancel button and hands a CouponDeleteTask
 * to the activity's executor. Action 0 starts the expired delete and any other value starts the
 * redeemed one.
 */
package app.coupon.ui;

import android.content.DialogInterface;
import android.os.CancellationSignal;

import app.model.tse.AlertDialog;
import app.model.tse.SimpleAlertDialog;
import com.brideto.cashbox.view.coupons.CouponSettingsActivity;
import com.pepperm.cashbox.demo.R;

public final class DeleteConfirmDismissListener implements DialogInterface.OnDismissListener
{
  public final CouponSettingsActivity activity;
  public final AlertDialog dialog;
  public final int action;

  public DeleteConfirmDismissListener(CouponSettingsActivity activity, AlertDialog dialog, int action)
  {
    this.action = action;
    this.activity = activity;
    this.dialog = dialog;
  }

  @Override
  public void onDismiss(DialogInterface dialogInterface)
  {
    switch (this.action)
    {
      case 0:
        int DEFAULT_CODE = activity.DEFAULT_CODE;
        AlertDialog dialog = this.dialog;  // delete expired
        if (dialog.result == 3)
        {
          // Replaced before the task starts because the task reads the activity's signal when it
          // runs; a signal cancelled in an earlier run would end the new loop before its first
          // coupon.
          activity.cancelSignal = new CancellationSignal();
          SimpleAlertDialog waitDialog = new SimpleAlertDialog(activity);
          waitDialog.setTitle(R.string.lbl_wait);
          waitDialog.setNegativeButtonResource(R.string.lbl_cancel);
          waitDialog.setIndeterminateVisible(true);
          // The wait dialog's dismiss listener cancels this signal, so dismissing the wait dialog
          // stops the running task.
          waitDialog.setOnDismissListener(new CancelWaitDismissListener(activity, 1));
          waitDialog.show();
          activity.executor.execute(new CouponDeleteTask(activity, waitDialog, 0));
        }
        break;

      default:
        DEFAULT_CODE = activity.DEFAULT_CODE;
        dialog = this.dialog;  // delete redeemed
        if (dialog.result == 3)
        {
          activity.cancelSignal = new CancellationSignal();
          SimpleAlertDialog waitDialog = new SimpleAlertDialog(activity);
          waitDialog.setTitle(R.string.lbl_wait);
          waitDialog.setNegativeButtonResource(R.string.lbl_cancel);
          waitDialog.setIndeterminateVisible(true);
          waitDialog.setOnDismissListener(new CancelWaitDismissListener(activity, 0));
          waitDialog.show();
          activity.executor.execute(new CouponDeleteTask(activity, waitDialog, 3));
        }
        break;
    }
  }
}
