/*
 * Click handler shared by the info button and the three toggles of OpenReceiptsPrereqFragment; the
 * action number given at construction decides what a click does.
 */
package app.daldafen;

import android.view.View;

import app.helper.CashboxUtils;
import com.pepperm.cashbox.demo.R;

public final class OpenReceiptsClickListener implements View.OnClickListener {
    public final OpenReceiptsPrereqFragment fragment;
    public final int action;

    public OpenReceiptsClickListener(OpenReceiptsPrereqFragment openReceiptsPrereqFragment, int action) {
        this.action = action;
        this.fragment = openReceiptsPrereqFragment;
    }

    @Override
    public final void onClick(View view) {
        // Action 0 shows help text. Actions 1 and 2 check their own toggle and clear the other
        // two, so only one stays checked, then report the choice with no cancel reason. Any other
        // action, used by the cancel toggle, goes through applyDefaultAction, which may first ask
        // for a cancel reason.
        switch (this.action) {
            case 0:
                CashboxUtils.showHelpResource(fragment.H(), R.string.txt_closingOpenReceiptsHelp);
                return;
            case 1:
                fragment.cancelAndReopenToggle.setChecked(true);
                fragment.setCashPaidToggle.setChecked(false);
                fragment.cancelToggle.setChecked(false);
                fragment.returnResult(OpenReceiptsAction.CANCEL_AND_REOPEN, null);
                return;
            case 2:
                fragment.cancelAndReopenToggle.setChecked(false);
                fragment.setCashPaidToggle.setChecked(true);
                fragment.cancelToggle.setChecked(false);
                fragment.returnResult(OpenReceiptsAction.SET_CASH_PAID, null);
                return;
            default:
                fragment.applyDefaultAction();
                return;
        }
    }
}
