/*
 * Deletes coupons in bulk, watching the activity's current cancellation signal. Action 0 cancels
 * every type 2 balance whose validity has passed, and action 3 or any other unlisted value cancels
 * those whose total value is zero. Each run then posts a new task with action 1 or 2 to the UI
 * thread, which closes the wait dialog and shows a finished toast. The loops check the signal
 * before each coupon, so a cancel stops a run part way and coupons already handled stay cancelled.
 */
package app.coupon.ui;

import android.os.CancellationSignal;

import app.async.SystemClock2;
import app.database.DBManager;
import app.model.tse.SimpleAlertDialog;
import app.receipt.Balance;
import app.files2.Utility;
import time.DateTime;
import app.ui.helpers.AppUtils;
import com.brideto.cashbox.view.coupons.CouponSettingsActivity;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;
import java.util.Iterator;

public final class CouponDeleteTask implements Runnable
{
  public final CouponSettingsActivity activity;
  public final SimpleAlertDialog progressDialog;
  public final int action;

  public CouponDeleteTask(CouponSettingsActivity activity, SimpleAlertDialog progressDialog, int action)
  {
    this.action = action;
    this.activity = activity;
    this.progressDialog = progressDialog;
  }

  @Override
  public void run()
  {
    switch (this.action)
    {
      case 0: // Clean up expired ...
        CancellationSignal cancelSignal = activity.cancelSignal;
        DateTime now = SystemClock2.now().toDateTime();
        ArrayList balances = Balance.findByType(2);
        Iterator it = balances.iterator();

        while (it.hasNext() && !cancelSignal.isCanceled())
        {
          Balance balance = (Balance) it.next();
          // Strictly earlier than now: a coupon valid exactly until this instant is kept.
          if (balance.validTo.compareTo(now) < 0)
          {
            balance.cancel();
          }
        }
        DBManager.cleanupCaches();
        // Dialog and toast work must happen on the UI thread, so the follow-up task is posted
        // there rather than run here.
        activity.runOnUiThread(new CouponDeleteTask(activity, this.progressDialog, 1));
        break;

      case 1: // Close wait dialog after clean up expired ...
        int DEFAULT_CODE = activity.DEFAULT_CODE;
        SimpleAlertDialog dialog = this.progressDialog;
        // A finishing activity, or a wait dialog that is already closed (for example after the
        // user cancelled), gets no dismiss call and no toast.
        if (!activity.isFinishing() && dialog.isShowing())
        {
          dialog.dismiss();
          String message = activity.getString(R.string.lbl_deleteExpiredCoupons) + ": " + activity.getString(R.string.lbl_finished);
          AppUtils.showToastNoIcon(activity, message, 2500);
        }
        break;

      case 2: // Close wait dialog after clean up redeemed
        DEFAULT_CODE = activity.DEFAULT_CODE;
        dialog = this.progressDialog;
        if (!activity.isFinishing() && dialog.isShowing())
        {
          dialog.dismiss();
          String message = activity.getString(R.string.lbl_deleteRedeemedCoupons) + ": " + activity.getString(R.string.lbl_finished);
          AppUtils.showToastNoIcon(activity, message, 2500);
        }
        break;


      default: // Clean up redeemed...
        cancelSignal = activity.cancelSignal;
        balances = Balance.findByType(2);
        it = balances.iterator();

        while (it.hasNext() && !cancelSignal.isCanceled())
        {
          Balance balance = (Balance) it.next();

          // The zero test goes through compareDoubles rather than ==, so it follows that helper's
          // rules for the remaining value.
          if (Utility.compareDoubles(balance.totalValue(), 0.0) == 0)
          {
            balance.cancel();
          }
        }
        DBManager.cleanupCaches();
        activity.runOnUiThread(new CouponDeleteTask(activity, this.progressDialog, 2));
        break;
    }
  }
}
