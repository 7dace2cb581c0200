/*
 * Fragment showing the accounting accounts for one accountType. It holds a list of editable
 * standard account numbers and, unless accountType is 5, a rule list with an add button and a
 * hint. t inflates the layout and caches the four views, C attaches the item-click and add
 * listeners and fills the lists, and u drops the cached views. updateViews builds fresh adapters
 * each time, so changing accountType and calling it again refreshes both lists.
 */
package app.accounting.rules;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.b0_2;

import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.ListViewWithoutScrolling;
import com.pepperm.cashbox.demo.R;

import app.softwareupdate.DialogClickListener;
import ui.peripherals.DispatchCallback;

public class AccountingRulesFragment extends b0_2 {
    public ListViewWithoutScrolling ruleListView, standardAccountsListView;
    public ButtonWithScaledImage addRuleButton;
    public TextView hintText;
    /**
     * Starts at 3; updateViews reads it on every call.
     */
    public int accountType = 3;

    @Override
    public final View t(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_accounting_edit, container, false);
        this.ruleListView = (ListViewWithoutScrolling)view.findViewById(R.id.accountingRulesListView);
        this.addRuleButton = (ButtonWithScaledImage)view.findViewById(R.id.accountingRulesAddBtn);
        this.hintText = (TextView)view.findViewById(R.id.accountingHint);
        this.standardAccountsListView = (ListViewWithoutScrolling)view.findViewById(R.id.accountingStandardAccountsListBox);
        return view;
    }

    @Override
    public final void u() {
        this.a0 = true;
        // The cached views are nulled so the fragment keeps no references to them after this call.
        this.ruleListView = null;
        this.addRuleButton = null;
        this.hintText = null;
        this.standardAccountsListView = null;
    }

    @Override
    public final void C(View view, Bundle savedInstanceState) {
        this.ruleListView.setOnItemClickListener(new DispatchCallback(8, this));
        this.addRuleButton.setOnClickListener(new DialogClickListener(2, this));
        this.updateViews();
    }

    public final void updateViews() {
        // Nothing happens unless m() returns true; the result of H() is passed as the Context for
        // the account number adapter.
        if (this.m()) {
            this.standardAccountsListView.setAdapter(new PaymentMethodAccountNumberAdapter(H(), this.accountType));
            this.ruleListView.setAdapter(new AccountingRuleListAdapter(this.accountType));
            // Account type 5 shows only the standard accounts, hiding the rule list, the add
            // button and the hint.
            if (this.accountType == 5) {
                this.ruleListView.setVisibility(View.GONE);
                this.addRuleButton.setVisibility(View.GONE);
                this.hintText.setVisibility(View.GONE);
            } else {
                this.ruleListView.setVisibility(View.VISIBLE);
                this.addRuleButton.setVisibility(View.VISIBLE);
                this.hintText.setVisibility(View.VISIBLE);
            }
        }
    }
}
