/*
 * Handles the coupon settings buttons: actions 0 and 1 ask for confirmation before deleting
 * redeemed or expired coupons, and any other action passes the click to the activity's shared
 * handler. Each warning is a yes/no dialog whose dismiss listener starts the delete when
 * confirmed.
 */
package app.coupon.ui;

import android.view.View;

import app.async.SystemClock2;
import app.files2.Utility;
import app.model.tse.AlertDialog;
import app.settings3.SettingKey;
import com.brideto.cashbox.view.coupons.CouponSettingsActivity;
import com.pepperm.cashbox.demo.R;

public final class CouponSettingsClickListener implements View.OnClickListener
{
  public final CouponSettingsActivity activity;
  public final int action;

  public CouponSettingsClickListener(CouponSettingsActivity activity, int action)
  {
    this.action = action;
    this.activity = activity;
  }

  @Override
  public void onClick(View view)
  {
    switch (this.action)
    {
      case 0: // Delete redeemed coupons button click
        int DEFAULT_CODE = activity.DEFAULT_CODE;
        // The redeemed-coupons warning gets the configured currency in place of "$1".
        String text = activity.getString(R.string.txt_deleteRedeemedCouponsWarning).replace("$1", SettingKey.CURRENCY.getStringValue());

        AlertDialog dialog = new AlertDialog(activity);
        dialog.setTitleIcon(R.drawable.warning);
        dialog.setTitle(R.string.lbl_warning);
        dialog.setMessage(text);
        dialog.setPositiveButtonResource(R.string.lbl_yes);
        dialog.setNegativeButtonResource(R.string.lbl_no);
        // Listener action 1 selects the redeemed delete; its numbering differs from this
        // listener's, where 0 is redeemed.
        dialog.setOnDismissListener(new DeleteConfirmDismissListener(activity, dialog, 1));
        dialog.show();
        break;

      case 1: // Delete expired coupons button click
        int DEFAULT_CODE1 = activity.DEFAULT_CODE;
        String currentTime = SystemClock2.now().format(Utility.TimeZoneId);
        // The expired warning shows the current time, formatted in the app's time zone, in place
        // of "$1".
        text = activity.getString(R.string.txt_deleteExpiredCouponsWarning).replace("$1", currentTime);

        dialog = new AlertDialog(activity);
        dialog.setTitleIcon(R.drawable.warning);
        dialog.setTitle(R.string.lbl_warning);
        dialog.setMessage(text);
        dialog.setPositiveButtonResource(R.string.lbl_yes);
        dialog.setNegativeButtonResource(R.string.lbl_no);
        // Listener action 0 selects the expired delete.
        dialog.setOnDismissListener(new DeleteConfirmDismissListener(activity, dialog, 0));
        dialog.show();
        break;

      default:
        CouponSettingsActivity.handleButtonClick(activity, view);
        break;
    }
  }
}
