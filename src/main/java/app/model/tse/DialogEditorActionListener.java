/*
 * Handles editor actions from the AlertDialog's input field. Mode 0, which the dialog installs,
 * turns done, go and next (ids 6, 2, 5) into a click of the visible button buttonMode selects,
 * matching the enter key in dispatchKeyEvent. Any other mode dismisses on done or next.
 */
package app.model.tse;

import android.view.KeyEvent;
import android.widget.TextView;

import com.brideto.commonslib.view.ButtonWithScaledImage;

public final class DialogEditorActionListener implements TextView.OnEditorActionListener {
    public final AlertDialog dialog;
    public final int mode;

    public DialogEditorActionListener(AlertDialog dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (this.mode) {
            case 0:
                ButtonWithScaledImage bPositive = this.dialog.positiveButton;
                ButtonWithScaledImage bNegative = this.dialog.negativeButton;
                ButtonWithScaledImage bClose = this.dialog.closeButton;
                if (actionId == 6 || actionId == 2 || actionId == 5) {
                    if (bClose.getVisibility() == 0 && this.dialog.buttonMode == 1) {
                        bClose.callOnClick();
                        return true;
                    } else if (bPositive.getVisibility() == 0 && this.dialog.buttonMode == 2) {
                        bPositive.callOnClick();
                        return true;
                    } else if (bNegative.getVisibility() != 0 || this.dialog.buttonMode != 3) {
                        return false;
                    } else {
                        bNegative.callOnClick();
                        return true;
                    }
                }
                // Other action ids are left to the field.
                return false;
            default:
                if (actionId == 6 || actionId == 5) {
                    this.dialog.dismiss();
                }
                // Returns false even after dismissing, so the field still runs its default
                // handling.
                return false;
        }
    }
}
