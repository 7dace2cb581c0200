/*
 * Completes the delete flows started from the settings screen when their confirmation dialog
 * closes. Data is touched only when the dialog's result is 3 and the typed word, upper-cased and
 * trimmed, equals the expected confirmation word upper-cased; a wrong word gives a toast. Action 0
 * wipes transactional data, sets result 900 and closes the screen. Every other action wipes all
 * data and shows an OK dialog, which hands off to a DialogDismissListener with code 13.
 */
package app.settings5;

import android.content.DialogInterface;

import com.brideto.cashbox.model.devices.customerdisplay.DialogDismissListener;
import com.brideto.cashbox.view.settings.SettingsActivity;
import com.pepperm.cashbox.demo.R;

import app.database.DBManager;
import app.model.tse.AlertDialog;
import app.ui.helpers.AppUtils;

public final class SettingsDismissListener implements DialogInterface.OnDismissListener {
    public final int action;
    
    public final AlertDialog dialog;
    
    public final SettingsActivity activity;
    
    public SettingsDismissListener(SettingsActivity activity, AlertDialog dialog, int action) {
        this.action = action;
        this.activity = activity;
        this.dialog = dialog;
    }
    
    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        int k;
        switch (this.action) {
            default:
                k = this.activity.DEFAULT_VALUE;
                // Any result other than 3 leaves the data untouched and shows nothing.
                if (this.dialog.result == 3) {
                    // Typed "  abc " becomes "ABC" and must equal the whole resource text once
                    // upper-cased. A partial match or extra inner spaces fail.
                    if (this.dialog.getInputText().toUpperCase().trim().equals(this.activity.getString(R.string.lbl_deleteAllDataConfirmASCII).toUpperCase())) {
                        DBManager.wipeAllData();
                        AlertDialog alertDialog = new AlertDialog(this.activity);
                        alertDialog.setMessageResource(R.string.txt_deleteAllDataSuccess);
                        alertDialog.setPositiveButtonResource(R.string.lbl_OK);
                        alertDialog.show();
                        // The listener is attached just after show(), which still comes before the
                        // user can close the dialog.
                        alertDialog.setOnDismissListener(new DialogDismissListener(13, this.activity));
                    } else {
                        AppUtils.showToast(this.activity, R.string.txt_wrongPhrase);
                    } 
                }
                return;
            case 0:
                break;
        } 
        k = this.activity.DEFAULT_VALUE;
        if (this.dialog.result == 3) {
            if (this.dialog.getInputText().toUpperCase().trim().equals(this.activity.getString(R.string.lbl_deleteReceiptsConfirmASCII).toUpperCase())) {
                DBManager.wipeTransactionalData();
                AppUtils.showToast(this.activity, R.string.txt_deleteReceiptsSuccess);
                // Result 900 is set before closing, so it travels back to the caller with the
                // finished activity.
                this.activity.setResult(900);
                this.activity.closeWithTransition();
            } else {
                AppUtils.showToast(this.activity, R.string.txt_wrongPhrase);
            } 
        }
    }
}
