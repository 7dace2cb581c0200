/*
 * Cancels the settings activity's current cancellation signal when the wait dialog closes, so a
 * running coupon delete loop stops before its next coupon.
 */
package app.coupon.ui;

import android.content.DialogInterface;

import com.brideto.cashbox.view.coupons.CouponSettingsActivity;

public final class CancelWaitDismissListener implements DialogInterface.OnDismissListener
{
  public final CouponSettingsActivity activity;
  public final int action;

  public CancelWaitDismissListener(CouponSettingsActivity activity, int action)
  {
    this.action = action;
    this.activity = activity;
  }

  @Override
  public void onDismiss(DialogInterface dialogInterface)
  {
    // Action 0 and any other value lead to the same cancel call.
    switch (action)
    {
      case 0: // Delete Redeemed
        activity.cancelSignal.cancel();
        break;

      default: // Delete Expired
        activity.cancelSignal.cancel();
        break;
    }
  }
}
