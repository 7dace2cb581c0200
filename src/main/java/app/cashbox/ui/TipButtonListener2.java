/*
 * Click handler for the tip screen's two buttons: kind 0 confirms with the gross amount plus the
 * selected tip, and any other kind cancels. Both set the result first and then call
 * confirmPaymentFinished.
 */
package app.cashbox.ui;

import android.content.Intent;
import android.view.View;

import analytics.Sounds;
import com.brideto.cashbox.view.main.TipActivity;

public final class TipButtonListener2 implements View.OnClickListener {
	public final int kind;
	public final TipActivity activity;

	public TipButtonListener2(TipActivity activity, int id) {
		this.kind = id;
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		switch (this.kind) {
			case 0: {
				Sounds.soundPlayer.playSuccess();
				// Example: a gross amount of 20.00 with a selected tip of 2.00 returns amountGiven
				// 22.00 and amountTip 2.00.
				double givenAmount = activity.grossAmount + ((TipListAdapter) activity.tipBtnGridView.getAdapter()).getSelectedTipAmount(); 
				Intent result = new Intent();
				result.putExtra("amountGiven", givenAmount);
				result.putExtra("amountTip", ((TipListAdapter) activity.tipBtnGridView.getAdapter()).getSelectedTipAmount());
				activity.setResult(-1, result);
				activity.confirmPaymentFinished();
				break;
			}
			default: {
				Sounds.soundPlayer.playError();
				// 0 is Activity.RESULT_CANCELED, and no amounts are returned.
				activity.setResult(0);
				activity.confirmPaymentFinished();
			}
		}
	}

}
