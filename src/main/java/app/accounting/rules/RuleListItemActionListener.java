/*
 * Click listener for the buttons of a rule list row, acting on the adapter's selectedRule and
 * doing nothing when no rule is selected. Codes 0 and 1 move that rule before the previous, or
 * after the next, rule of the same category in the shared AccountingRule.rules list, skipping
 * rules of other categories, and then refresh the adapter. Any other code opens a delete
 * confirmation whose dismiss handler receives the adapter, the dialog and the rule.
 */
package app.accounting.rules;

import android.view.View;

import app.timerecord.DismissHandler;

import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;

import accounting.AccountingRule;
import app.model.tse.AlertDialog;

public final class RuleListItemActionListener implements View.OnClickListener {
    public final int action;
    public final AccountingRuleListAdapter adapter;

    public RuleListItemActionListener(AccountingRuleListAdapter adapter, int action) {
        this.action = action;
        this.adapter = adapter;
    }

    @Override public final void onClick(View v) {
        switch (this.action) {
            case 0: {
                final AccountingRuleListAdapter adapter = this.adapter;
                final AccountingRule selectedRule = adapter.selectedRule;
                if (selectedRule != null) {
                    final ArrayList<AccountingRule> rules = AccountingRule.rules;
                    // Index 0 is already first; otherwise the loop scans backward for the nearest
                    // rule of the same category. Example: with [A cat 3, B cat 4, C cat 3] and C
                    // selected, j=1 skips B and j=0 finds A, so i=0. Removing C leaves [A, B], and
                    // inserting at 0 gives [C, A, B].
                    final int index = rules.indexOf(selectedRule);
                    int i = -1;
                    if (index != 0) {
                        for (int j = index - 1; j >= 0; --j) {
                            if (rules.get(j).category == selectedRule.category) {
                                i = j;
                                break;
                            }
                        }
                        // The removed rule sits after index i, so i still marks the target after
                        // the removal. If no same-category rule comes before it, the list stays
                        // unchanged.
                        if (i > -1) {
                            rules.remove(selectedRule);
                            rules.add(i, selectedRule);
                        }
                    }
                    // The refresh reloads the adapter's list, so the new order appears.
                    adapter.notifyDataSetChanged();
                    break;
                }
                break;
            }
            case 1: {
                final AccountingRuleListAdapter adapter = this.adapter;
                final AccountingRule selectedRule = adapter.selectedRule;
                if (selectedRule != null) {
                    final ArrayList<AccountingRule> rules = AccountingRule.rules;
                    // Mirrors move up but scans forward. With [A cat 3, B cat 4, C cat 3] and A
                    // selected, j=2 finds C, so i=2. Removing A shifts C to index 1, so inserting
                    // at 2 places A after C: [B, C, A].
                    final int index = rules.indexOf(selectedRule);
                    int i = -1;
                    if (index != rules.size() - 1) {
                        for (int j = index + 1; j < rules.size(); ++j) {
                            if (rules.get(j).category == selectedRule.category) {
                                i = j;
                                break;
                            }
                        }
                        if (i > -1) {
                            rules.remove(selectedRule);
                            rules.add(i, selectedRule);
                        }
                    }
                    adapter.notifyDataSetChanged();
                    break;
                }
                break;
            }
            default: {
                final AccountingRuleListAdapter adapter = this.adapter;
                final AccountingRule rule = adapter.selectedRule;
                if (rule != null) {
                    final AlertDialog dialog = new AlertDialog(v.getContext());
                    dialog.setMessageResource(R.string.txt_dataDeleteWarning);
                    dialog.setMessageTextSize(18);
                    dialog.setPositiveButtonResource(R.string.lbl_deleteExclamation);
                    dialog.setNegativeButtonResource(R.string.lbl_cancel);
                    // The rule is captured now, so a later change of selection does not change
                    // which rule the handler receives.
                    dialog.setOnDismissListener(new DismissHandler(8, adapter, dialog, rule));
                    dialog.show();
                    break;
                }
                break;
            }
        }
    }
}
