/*
 * Click listener for the rule edit dialog's buttons. Code 0 asks for delete confirmation and hands
 * the answer to a dismiss handler bound to the edit dialog. Any other code closes the dialog, but
 * only when the account number picker holds a value above zero; otherwise it shows a toast asking
 * for one.
 */
package app.accounting.rules;

import app.pelsavio.DismissHandler;

import android.view.View;

import com.pepperm.cashbox.demo.R;

import app.model.tse.AlertDialog;
import app.ui.helpers.AppUtils;

public final class RuleEditDialogActionListener implements View.OnClickListener {
    public final int action;
    public final AccountingRuleEditDialog dialog;

    public RuleEditDialogActionListener(AccountingRuleEditDialog dialog, int action) {
        super();
        this.action = action;
        this.dialog = dialog;
    }

    @Override public final void onClick(View view) {
        switch (this.action) {
            case 0: {
                final AlertDialog dialog = new AlertDialog(view.getContext());
                dialog.setMessageResource(R.string.txt_dataDeleteWarning);
                dialog.setMessageTextSize(18);
                dialog.setPositiveButtonResource(R.string.lbl_deleteExclamation);
                dialog.setNegativeButtonResource(R.string.lbl_cancel);
                // The handler receives both the edit dialog and this confirmation dialog.
                dialog.setOnDismissListener(new DismissHandler(this.dialog, dialog, 25));
                dialog.show();
                break;
            }
            default: {
                // Zero, which the picker's minimum of 0 allows, is rejected here. Dismissing
                // triggers onStop, which writes the widgets into the rule.
                if (this.dialog.accountNumberPicker.parseValue(false) <= 0d) {
                    AppUtils.showToastWithDuration(this.dialog.getContext(), R.string.txt_accountingEnterAccountNumber, 900);
                } else {
                    this.dialog.dismiss();
                }
            }
        }
    }
}
