/*
 * Deferred focus helper that is posted to a view. Kind 0 selects all text of an EditTextWithLabel,
 * and any other kind asks the input method manager to show the soft keyboard for the view.
 */
package app.cashbox.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.brideto.commonslib.view.EditTextWithLabel;

public final class FocusKeyboardRunnable implements Runnable {
	public final int kind;
	public final View view;

	public FocusKeyboardRunnable(View view, int kind) {
		this.kind = kind;
		this.view = view;
	}

	@Override
	public void run() {
		switch (kind) {
			case 0:
				((EditTextWithLabel) view).selectAll();
				break;

			default:
                InputMethodManager inputManager = (InputMethodManager) this.view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(this.view, 0);
		}
	}

}
