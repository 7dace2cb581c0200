package app.moneycount;

import app.pelsavio.DismissHandler;

import android.view.View;

import com.pepperm.cashbox.demo.R;

import app.model.tse.AlertDialog;

/**
 * Handles both buttons of the money-count dialog, chosen by mode: mode 0 sets the dialog's result
 * to 0 and dismisses it, and any other mode opens a confirmation AlertDialog whose dismissal goes
 * to a DismissHandler holding both dialogs.
 */
public final class MoneyCountClickListener implements View.OnClickListener {

	public final MoneyCountActivity activity;
	public final int mode;

	public MoneyCountClickListener(MoneyCountActivity activity, int mode) {
		this.mode = mode;
		this.activity = activity;
	}

	@Override
	public void onClick(View buttonView) {
		// Only 0 is tested, so the delete button's mode 1, and any other value, takes the default
		// branch.
		switch (mode) {
			case 0: {
				activity.result = 0;
				activity.dismiss();
				break;
			}
			default: {
				AlertDialog dialog = new AlertDialog(activity.getContext());

				dialog.setMessageResource(R.string.txt_moneyCounterDeleteData);
				dialog.setPositiveButtonResource(R.string.lbl_OK);
				dialog.setNegativeButtonResource(R.string.lbl_cancel);
				// The confirmation does nothing by itself; what happens after it closes is left to
				// the DismissHandler.
				dialog.setOnDismissListener(new DismissHandler(activity, dialog, 17));
				dialog.show();
				break;
			}
		}
	}
}
