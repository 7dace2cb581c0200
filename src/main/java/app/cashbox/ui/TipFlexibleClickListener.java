package app.cashbox.ui;

import android.content.Intent;
import android.view.View;

import analytics.Sounds;
import app.files2.Utility;
import app.ui.helpers.AppUtils;
import com.brideto.cashbox.view.main.TipFlexibleActivity;
import com.pepperm.cashbox.demo.R;

/**
 * The buttons of the flexible tip screen: 0 aborts, 1 pays the receipt amount plus the typed tip
 * ("amountGiven" and "amountTip" with RESULT_OK, as on the tip button screen).
 */
public final class TipFlexibleClickListener implements View.OnClickListener {

    public final TipFlexibleActivity activity;
    public final int kind;

    public TipFlexibleClickListener(TipFlexibleActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        switch (this.kind) {
            case 1: {
                Sounds.soundPlayer.playSuccess();
                // An empty tip field counts as no tip.
                double tipAmount = Utility.parseDoubleLocale(activity.tipAmountView.getText().toString(), 0.0);
                Intent result = new Intent();
                result.putExtra("amountGiven", activity.grossAmount + tipAmount);
                result.putExtra("amountTip", tipAmount);
                activity.setResult(-1, result);
                activity.showSignatureDialog();
                break;
            }
            default: {
                Sounds.soundPlayer.playError();
                if (activity.showToastOnAbort) {
                    AppUtils.showToastWithDuration(activity, R.string.txt_payment_result_aborted, 900);
                }
                activity.setResult(0);
                activity.finish();
            }
        }
    }
}
