package app.timerecord;

import android.view.View;

import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.general.dateintervalpicker.DateIntervalPicker;

import app.async.DateIntervalEnum;
import app.group.User;

/**
 * Buttons of the time record selection dialog: kind 0 closes it (its dismiss listener applies the
 * selection), kind 1 resets the selection to today and the current user.
 */
public final class SelectionDialogButtonHandler implements View.OnClickListener {

    public final ScannerDialog dialog;
    public final int kind;

    public SelectionDialogButtonHandler(ScannerDialog dialog, int kind) {
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        if (kind == 0) {
            dialog.dismiss();
        } else {
            ((DateIntervalPicker) dialog.content).setDateInterval(DateIntervalEnum.TODAY);
            ((SelectionButtonWithLabel) dialog.target).setSelectedItem(User.currentUser());
        }
    }
}
