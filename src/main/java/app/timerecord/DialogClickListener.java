/*
 * Handles clicks for a ScannerDialog, with behaviour fixed by mode: 0 dismisses the dialog, and
 * any other value resets it by setting its content, cast to DateIntervalPicker, to TODAY and
 * selecting the current user in its target. Both casts fail if those fields hold other types.
 */
package app.timerecord;

import android.view.View;

import app.async.DateIntervalEnum;
import app.group.User;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.general.dateintervalpicker.DateIntervalPicker;

public final class DialogClickListener  implements View.OnClickListener {

    public final int mode;
    public final ScannerDialog dialog;

    public DialogClickListener(ScannerDialog dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                this.dialog.dismiss();
                return;
            default:
                ScannerDialog dialog = this.dialog;
                ((DateIntervalPicker) dialog.content).setDateInterval(DateIntervalEnum.TODAY);
                ((SelectionButtonWithLabel) dialog.target).selectEntity(User.currentUser());
                return;
        }
    }
}
