/*
 * Handles the buttons of the coupon create screen, picked by a fixed action number: clear number,
 * scan barcode, save, or close without a result. Saving checks the entered number, creates a type
 * 2 balance with number, text and validity date, advances the next-coupon-number setting and hands
 * the new balance id back as the activity result.
 */
package app.coupon.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.database.DBManager;
import app.receipt.Balance;
import app.settings3.SettingKey;
import app.ui.helpers.AppUtils;
import com.brideto.cashbox.view.coupons.CouponCreateActivity;
import com.pepperm.cashbox.demo.R;

public final class CouponCreateClickListener implements View.OnClickListener
{
  public final CouponCreateActivity activity;
  public final int action;

  public CouponCreateClickListener(CouponCreateActivity activity, int action)
  {
    this.action = action;
    this.activity = activity;
  }

  @Override
  public void onClick(View view)
  {
    switch (this.action)
    {
      case 0:
        activity.onClearNumberBtnClick(view);
        break;

      case 1:
        activity.onBarcodeScanBtnClick(view);
        break;

      case 2:
        // Stays -1 unless a balance was created, so the result and finish below run only after a
        // successful save; an empty or duplicate number leaves the screen open.
        long balanceId = -1;
        String number = activity.numberEditText.getText().toString().trim();
        String text = activity.descriptionEditText.getText().toString();

        // The number was trimmed first, so input of only spaces counts as empty.
        if (number.isEmpty())
        {
          AppUtils.showToastWithDuration(activity, R.string.lbl_couponNumberPleaseEnter, 900);
        }
        else if (activity.isNumberUnique(number))
        {
          Balance balance = Balance.create(2);
          balance.setNumber(number);
          balance.setText(text);
          balance.setValidTo(activity.validTo);

          // Raised only after a unique number is accepted, so rejected attempts do not use up a
          // number.
          SettingKey.COUPON_NUMBER_NEXT.setValue(SettingKey.COUPON_NUMBER_NEXT.getIntValue() + 1);

          DBManager.cleanupCaches();
          balanceId = balance.id;
        }
        else
        {
          AppUtils.showToastShort(activity, activity.numberWarningText.getText().toString());
        }

        if (balanceId != -1)
        {
          Intent returnIntent = new Intent();
          returnIntent.putExtra("balanceID", balanceId);
          activity.setResult(Activity.RESULT_OK, returnIntent);
          activity.finish();
        }
        break;

      default:
        int DEFAULT_CODE = CouponCreateActivity.DEFAULT_CODE;
        activity.finish();
        break;
    }
  }
}
