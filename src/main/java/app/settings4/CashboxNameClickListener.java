/*
 * Serves clicks for a ConfigurableDialog according to a fixed id, and any id other than 0
 * dismisses that dialog. Id 0 first saves the cashbox location, then opens an AlertDialog for the
 * cashbox name. Its input field is filled from the CASHBOX_NAME setting and limited to 20
 * characters. When the input dialog closes, a DismissHandler takes over, given both dialogs and
 * the code 29.
 */
package app.settings4;

import android.text.InputFilter;
import android.view.View;

import com.pepperm.cashbox.demo.R;

import app.cashbox.dialog.ConfigurableDialog;
import app.model.tse.AlertDialog;
import app.pelsavio.DismissHandler;
import app.settings3.SettingKey;

public final class CashboxNameClickListener implements View.OnClickListener {
    public final ConfigurableDialog dialog;
    public final int id;

    public CashboxNameClickListener(ConfigurableDialog configurableDialog, int i) {
        this.id = i;
        this.dialog = configurableDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        ConfigurableDialog configurableDialog = this.dialog;
        switch (this.id) {
            case 0:
                configurableDialog.saveCashboxLocation();
                AlertDialog alertDialog = new AlertDialog(configurableDialog.getContext());
                alertDialog.setInputLabel(R.string.lbl_cashboxName);
                alertDialog.setInputHelp(R.string.helpTxt_cashboxName);
                // The 20-character limit is installed before the current name is put into the
                // field.
                alertDialog.inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
                alertDialog.setInputText(SettingKey.CASHBOX_NAME.getValue());
                alertDialog.showInput();
                alertDialog.setMessageResource(R.string.txt_cashboxNameHint);
                alertDialog.setPositiveButtonResource(R.string.lbl_OK);
                alertDialog.setNegativeButtonResource(R.string.lbl_cancel);
                // With the close button hidden, OK and Cancel are the only buttons the name dialog
                // shows.
                alertDialog.setCloseButtonVisible(false);
                // The handler gets the outer dialog, the input dialog and the code 29, so the
                // entered text is dealt with there after dismissal, not in this listener.
                alertDialog.setOnDismissListener(new DismissHandler(configurableDialog, alertDialog, 29));
                alertDialog.show();
                return;
            default:
                configurableDialog.dismiss();
                return;
        }
    }
}
