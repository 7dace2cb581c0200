/*
 * Click listener for many dialog and screen buttons: the action id picks a branch, and the untyped
 * target is cast to the type that branch needs. Branches start a software update, close the
 * protocol screen, add and edit a new accounting rule, or ask for the service server address.
 * Others close the company data dialog, warn before a receipt number reset, or open a money-count
 * dialog for two fragments. The target must have the type that goes with its id, or the cast
 * throws ClassCastException.
 */
package app.softwareupdate;

import android.view.View;
import android.widget.ListAdapter;

import accounting.AccountingRule;

import app.accounting.rules.AccountingRuleEditDialog;
import app.accounting.rules.AccountingRuleListAdapter;
import app.accounting.rules.AccountingRulesFragment;
import app.daldafen.DaldaFenCountCashFragment;
import app.daldafen.DaldaFenPaymentFragment;
import app.pelsavio.DismissHandler;
import app.model.tse.AlertDialog;
import app.moneycount.MoneyCountActivity;
import app.services.account.ServicesInfoFragment;
import app.settings3.SettingKey;
import app.settings4.CompanyDataDialog;
import app.settings4.DialogDismissListener2;
import app.settings4.ReceiptSettingsFragment;

import com.brideto.cashbox.model.devices.customerdisplay.DialogDismissListener;
import com.brideto.cashbox.view.customergroups.CustomerGroupsActivity;
import com.brideto.cashbox.view.protocol.ProtocolActivity;
import com.brideto.devicedriverlib.softwareupdates.SoftwareUpdateButton;
import com.pepperm.cashbox.demo.R;

public final class DialogClickListener implements View.OnClickListener {
    public final int actionId;
    /**
     * The target is held as Object so one class can serve every branch; each case casts it to its
     * own type.
     */
    public final Object target;

    public DialogClickListener(int actionId, Object target) {
        this.actionId = actionId;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (actionId) {
            case 0: {
                SoftwareUpdateButton softwareUpdateButton = (SoftwareUpdateButton) target;
                // The update starts only when the button's update state has a deadline; otherwise
                // the click does nothing.
                if (softwareUpdateButton.updateState.hasDeadline) {
                    softwareUpdateButton.startUpdate(false);
                    return;
                }
                return;
            }
            case 1: {
                ProtocolActivity protocolActivity = (ProtocolActivity) target;
                protocolActivity.finish();
                return;
            }
            case 2: {
                AccountingRulesFragment accountingRulesFragment = (AccountingRulesFragment) target;
                int i2 = accountingRulesFragment.accountType;
                // The shared rule list is loaded once, before the new rule is appended to it.
                if (!AccountingRule.loaded) {
                    AccountingRule.loadRules();
                }
                // The new rule takes the fragment's account type as its category. It joins the
                // shared list before any edit dialog opens.
                AccountingRule accountingRule = new AccountingRule();
                accountingRule.category = i2;
                AccountingRule.rules.add(accountingRule);
                accountingRule.invert = true;
                ListAdapter adapter = accountingRulesFragment.ruleListView.getAdapter();
                // The edit dialog opens only when the list view uses the rule list adapter. In
                // that case the selection is cleared and the list redrawn first; otherwise the
                // rule stays in the list and no dialog appears.
                if (adapter instanceof AccountingRuleListAdapter) {
                    AccountingRuleListAdapter accountingRuleListAdapter = (AccountingRuleListAdapter) adapter;
                    accountingRuleListAdapter.selectedRule = null;
                    accountingRuleListAdapter.notifyDataSetChanged();
                    AccountingRuleEditDialog accountingRuleEditDialog = new AccountingRuleEditDialog(accountingRulesFragment.H(), accountingRulesFragment.accountType, accountingRule);
                    // The dialog's dismissal is reported to the fragment through a listener
                    // created with code 11.
                    accountingRuleEditDialog.setOnDismissListener(new DialogDismissListener(11, accountingRulesFragment));
                    accountingRuleEditDialog.show();
                }
                return;
            }
            case 3: {
                ServicesInfoFragment servicesInfoFragment = (ServicesInfoFragment) target;
                AlertDialog alertDialog = new AlertDialog(view.getContext());
                alertDialog.setMessage(view.getContext().getString(R.string.txt_servicesServerURLEdit));
                alertDialog.showInput();
                alertDialog.setInputLabel(0);
                // The input starts out filled with the stored service server base URL. The dismiss
                // handler with code 27 gets the dialog so it can read the entered value.
                alertDialog.setInputText(SettingKey.SERVICE_SERVER_BASEURL.getValue());
                alertDialog.setNegativeButtonResource(R.string.lbl_cancel);
                alertDialog.setPositiveButtonResource(R.string.lbl_OK);
                alertDialog.setOnDismissListener(new DismissHandler(servicesInfoFragment, alertDialog, 27));
                alertDialog.show();
                return;
            }
            case 4: {
                ((CompanyDataDialog) target).dismiss();
                return;
            }
            case 5: {
                ReceiptSettingsFragment receiptSettingsFragment = (ReceiptSettingsFragment) target;
                // The receipt number reset is first confirmed in a dialog with a warning icon; the
                // dismiss listener with code 2 handles the answer.
                AlertDialog alertDialog2 = new AlertDialog(receiptSettingsFragment.e());
                alertDialog2.setTitleIcon(R.drawable.warning);
                alertDialog2.setTitle(R.string.lbl_warning);
                alertDialog2.setMessageResource(R.string.txt_receiptNumberResetWarning);
                alertDialog2.setNegativeButtonResource(R.string.lbl_cancel);
                alertDialog2.setPositiveButtonResource(R.string.lbl_receiptNumberReset);
                alertDialog2.setOnDismissListener(new DialogDismissListener2(receiptSettingsFragment, alertDialog2, 2));
                alertDialog2.show();
                return;
            }
            case 6: {
                DaldaFenCountCashFragment daldaFenCountCashFragment = (DaldaFenCountCashFragment) target;
                // Both money-count cases build the same dialog from the fragment's H() value. This
                // one passes the receipt cart, the payment case passes the fragment's result
                // listener, and they use dismiss codes 8 and 11.
                MoneyCountActivity moneyCountActivity = new MoneyCountActivity(daldaFenCountCashFragment.H(), daldaFenCountCashFragment.daldaFen.receiptCart);
                moneyCountActivity.setOnDismissListener(new DialogDismissListener2(daldaFenCountCashFragment, moneyCountActivity, 8));
                moneyCountActivity.show();
                return;
            }
            case 7: {
                DaldaFenPaymentFragment daldaFenPaymentFragment = (DaldaFenPaymentFragment) target;
                MoneyCountActivity moneyCountActivity2 = new MoneyCountActivity(daldaFenPaymentFragment.H(), daldaFenPaymentFragment.resultListener);
                moneyCountActivity2.setOnDismissListener(new DialogDismissListener2(daldaFenPaymentFragment, moneyCountActivity2, 11));
                moneyCountActivity2.show();
                return;
            }
            default:
                // Every id above 7 or below 0 goes to the customer groups copy handler, so the
                // target must then be a CustomerGroupsActivity.
                CustomerGroupsActivity.handleCopyClick((CustomerGroupsActivity) target, view);
                return;
        }
    }
}
