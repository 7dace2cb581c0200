/*
 * Focus handler for fields on the product detail screen, with its behavior chosen by kind. For
 * kind 0, gaining focus stops the quantity watcher and any weighing, then selects the field's text
 * after 600 ms; losing focus saves and refreshes the fields and reposts the watcher after 500 ms.
 * Other kinds enable the number pad only while an enabled, non-read-only NumberPickerWithLabel has
 * focus. Kind 1 also posts a TaskDispatcher for weighable positions.
 */
package app.cashbox.ui;

import android.os.Handler;
import android.view.View;

import app.pelsavio.TaskDispatcher;
import com.brideto.cashbox.view.main.PosDetailProductActivity;
import com.brideto.commonslib.view.NumberPickerWithLabel;

public final class PosDetailFocusListener implements View.OnFocusChangeListener {
	public final PosDetailProductActivity activity;
	public final int kind;

	public PosDetailFocusListener(PosDetailProductActivity activity, int id) {
		this.kind = id;
		this.activity = activity;
	}

	@Override
	public void onFocusChange(View view, boolean arg1) {
		switch (this.kind) {
			case 0: {
				final PosDetailProductActivity activity = this.activity;
				PosDetailRunnable quantityWatcher = activity.quantityWatcher;
				final Handler uiHandler = activity.uiHandler;
				// Kind 0 always disables the number pad, whichever way focus moves.
				activity.numberPad.setEnabled(false);
				final PosReceiptItem state = activity.receiptPosState;
				if (arg1) {
					// Removing the callback first keeps the watcher from running while the field
					// is edited.
					uiHandler.removeCallbacks(quantityWatcher);
					activity.finishOrStopWeighing(true, true);
                    view.postDelayed(new FocusKeyboardRunnable(view, 0), 600);
				}
				else {
					activity.saveEditedFields(state);
					activity.refreshFieldViews(state);
					uiHandler.postDelayed(quantityWatcher, 500);
				}
				break;
			}
			case 1: {
                if (view instanceof NumberPickerWithLabel) {
                    this.activity.numberPad.setEnabled(arg1 && view.isEnabled() && !(((NumberPickerWithLabel)view)).readonly);
	                if (arg1 && this.activity.receiptPosState.weighable) {
		                view.postDelayed(new TaskDispatcher(20, (NumberPickerWithLabel) view), 600);
	                }
                }
                break;
			}
			default: {
                if (view instanceof NumberPickerWithLabel) {
                    this.activity.numberPad.setEnabled(arg1 && view.isEnabled() && !(((NumberPickerWithLabel)view)).readonly);
                }
			}
		}
	}
}
