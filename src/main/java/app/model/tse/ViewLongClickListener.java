/*
 * Long-click handler whose target type depends on kind. Kind 0 selects all text of a
 * NumberPickerWithLabel, kind 1 asks before removing the image of an ImageViewWithLabel, kind 2
 * opens PasswordActivity from the LockscreenActivity, and any other kind starts an update on a
 * SoftwareUpdateButton. The target is cast without checks, so it must match its kind. Kinds 0 and
 * 1 return true and consume the long click; the others return false.
 */
package app.model.tse;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.brideto.cashbox.view.general.PasswordActivity;
import com.brideto.cashbox.view.general.imagepicker.ImageViewWithLabel;
import com.brideto.cashbox.view.main.LockscreenActivity;
import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.brideto.devicedriverlib.softwareupdates.SoftwareUpdateButton;
import com.pepperm.cashbox.demo.R;

import app.pelsavio.DismissHandler;

public final class ViewLongClickListener implements View.OnLongClickListener {
    public final int kind;
    public final KeyEvent.Callback target;

    public ViewLongClickListener(KeyEvent.Callback callback, int kind) {
        this.kind = kind;
        this.target = callback;
    }

    @Override
    public final boolean onLongClick(View view) {
        switch (this.kind) {
            case 0:
                NumberPickerWithLabel.NumberPickerEditText pickerEditText = ((NumberPickerWithLabel) target).valueEditText;
                pickerEditText.setSelection(0, pickerEditText.length());
                return true;
            case 1:
                ImageViewWithLabel imageViewWithLabel = (ImageViewWithLabel) target;
                int defaultValue = ImageViewWithLabel.DEFAULT_VALUE;
                // The confirmation dialog has no close button, shows cancel and remove buttons,
                // and uses message text size 18. The DismissHandler set after show receives the
                // view and the dialog.
                AlertDialog dialog = new AlertDialog(imageViewWithLabel.getContext());
                dialog.setCloseButtonVisible(false);
                dialog.setNegativeButtonResource(R.string.lbl_cancel);
                dialog.setPositiveButtonResource(R.string.lbl_remove);
                dialog.setMessageResource(R.string.txt_removeImage);
                dialog.setMessageTextSize(18);
                dialog.show();
                DismissHandler dismissHandler = new DismissHandler(imageViewWithLabel, dialog, 9);
                dialog.setOnDismissListener(dismissHandler);
                return true;
            case 2:
                LockscreenActivity lockscreenActivity = (LockscreenActivity) target;
                dateformat.DateFormatter formatter = LockscreenActivity.dateFormat;
                // Started for a result with request code 1. The extras configure the password
                // screen, including that exit is allowed and the background is not dimmed.
                Intent intent = new Intent(lockscreenActivity, PasswordActivity.class);
                intent.putExtra("message", R.string.txt_passwordLockscreen);
                intent.putExtra("pwcompare", "secretServiceLogin");
                intent.putExtra("pwEncode", true);
                intent.putExtra("pwhint", 0);
                intent.putExtra("dimBackground", false);
                intent.putExtra("allowExit", true);
                intent.putExtra("payloadLong", -1L);
                lockscreenActivity.startActivityForResult(intent, 1);
                break;
            default:
                SoftwareUpdateButton softwareUpdateButton = (SoftwareUpdateButton) target;
                int transition = SoftwareUpdateButton.TRANSITION_FROM_ENABLED;
                softwareUpdateButton.startUpdate(true);
                break;
        }

        return false;
    }
}
