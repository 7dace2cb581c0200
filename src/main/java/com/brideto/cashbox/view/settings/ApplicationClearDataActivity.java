/*
 * Shows a warning dialog before all data is deleted, with an input field and cancel and delete
 * buttons. The "$1" placeholder in the warning text is replaced with the confirmation phrase
 * string. A DialogDismissListener built with this activity, the dialog and 16 is attached to the
 * dialog's dismissal.
 */
package com.brideto.cashbox.view.settings;

import android.os.Bundle;

import app.dialogs.DialogDismissListener;

import app.model.tse.AlertDialog;

import app.notification.ThemedActivity;

import com.pepperm.cashbox.demo.R;

public class ApplicationClearDataActivity extends ThemedActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place while the base class's
        // onCreate runs.
        useLocalTheme = true;
        super.onCreate(savedInstanceState);

        final AlertDialog dlg = new AlertDialog(this);
        dlg.setTitle(R.string.lbl_deleteAllData);
        dlg.setTitleIcon(R.drawable.stop);
        dlg.setMessage(getString(R.string.txt_deleteAllDataWarning).replace("$1", getString(R.string.lbl_deleteAllDataConfirmASCII)));
        dlg.showInput();
        dlg.setInputLabel(0);

        dlg.setNegativeButtonResource(R.string.lbl_cancel);
        dlg.setPositiveButtonResource(R.string.lbl_deleteExclamation);
        dlg.setOnDismissListener(new DialogDismissListener(this, dlg, 16));

        dlg.show();
    }
}
