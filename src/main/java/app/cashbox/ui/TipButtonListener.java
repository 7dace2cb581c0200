/*
 * Handles link clicks on the tip screen according to its mode. Mode 1 reacts only to
 * "enterFlexTip" and opens TipFlexibleActivity for a result. Any other mode reacts only to
 * "noThanks" and ends the payment without a flexible tip. Other link names do nothing.
 */
package app.cashbox.ui;

import android.content.Intent;

import analytics.Sounds;
import app.model.tse.LinkCallback;

import com.brideto.cashbox.view.main.TipActivity;
import com.brideto.cashbox.view.main.TipFlexibleActivity;

public final class TipButtonListener implements LinkCallback {
  public final int mode;
  public final TipActivity activity;

  public TipButtonListener(TipActivity tipActivity, int i) {
    this.mode = i;
    this.activity = tipActivity;
  }

  @Override
  public void onLinkClicked(String str) {
    int i = this.mode;
    TipActivity tipActivity = this.activity;
    switch (i) {
      case 1:
        int resultNone = TipActivity.RESULT_NONE;
        if ("enterFlexTip".equals(str)) {
          Intent intent = new Intent(tipActivity.activity, TipFlexibleActivity.class);
          intent.putExtra("amountSumGross", tipActivity.grossAmount);
          intent.putExtra("paymentMethod", tipActivity.paymentMethod.getId());
          intent.putExtra("showToastOnAbort", false);
          // TipResultListener is registered on the hosting activity before startActivityForResult
          // is called with request code 0.
          tipActivity.activity.setActivityResultListener(new TipResultListener(0, tipActivity));
          tipActivity.activity.startActivityForResult(intent, 0);
          return;
        }
        return;
      default:
        int resultNone2 = TipActivity.RESULT_NONE;
        if ("noThanks".equals(str)) {
          Sounds.soundPlayer.playSuccessSound();
          Intent intent2 = new Intent();
          intent2.putExtra("amountGiven", tipActivity.grossAmount);
          // Result -1 is Activity.RESULT_OK; amountGiven is the unchanged gross amount.
          tipActivity.setResult(-1, intent2);
          tipActivity.confirmPaymentFinished();
          return;
        }
        return;
    }
  }
}
