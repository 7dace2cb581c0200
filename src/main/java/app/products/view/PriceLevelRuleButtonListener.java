/*
 * Handles the four row buttons of the price level rule list, choosing the action by the mode given
 * at construction and taking the rule from the clicked view's tag. Mode 0 opens the rule editor, 1
 * and 2 move the rule one place within the shared ProductPricingRule.CACHE, and any other mode
 * asks for confirmation before deleting. The move actions swap list positions under
 * ProductPricingRule.LOCK, then exchange the two rules' sortIndex values and refresh the adapter
 * so it reloads the rules.
 */
package app.products.view;

import android.view.View;

import androidx.fragment.app.r_2;

import com.pepperm.cashbox.demo.R;

import app.pelsavio.DialogDismissHandler;
import app.model.tse.AlertDialog;
import app.product.ProductPricingRule;

import java.util.ArrayList;
import java.util.Collections;

public final class PriceLevelRuleButtonListener implements View.OnClickListener {

    public final int mode;
    public final PriceLevelRuleAdapter adapter;

    public PriceLevelRuleButtonListener(PriceLevelRuleAdapter ownerFragment, int mode) {
        this.mode = mode;
        this.adapter = ownerFragment;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0: {
                // edit rule:
                RuleEditDialog dialog = new RuleEditDialog(adapter.activity);
                // The form is filled from the tagged rule before the dialog is shown, so the
                // editor opens with that rule's values.
                dialog.dataObject = (ProductPricingRule) v.getTag();
                dialog.fillForm();
                dialog.setOnDismissListener(new r_2(2, this));
                dialog.show();
                break;
            }
            case 1: {
                // move rule up

                ProductPricingRule rule = (ProductPricingRule) v.getTag();
                ProductPricingRule swapRule = null;
                boolean moved = false;
                // The lock is held only while the cache is read and reordered, not while the sort
                // indexes are written.
                synchronized (ProductPricingRule.LOCK) {
                    ArrayList rules = ProductPricingRule.CACHE;
                    int index = rules.indexOf(rule);
                    // Only a rule that is not first can move up. For example, with [A (sortIndex
                    // 1), B (sortIndex 2)], moving B up gives [B, A], and B gets 1 while A gets 2.
                    if (index > 0) {
                        swapRule = (ProductPricingRule) rules.get(index - 1);
                        Collections.swap(rules, index - 1, index);
                        moved = true;
                    }
                }
                if (moved) {
                    // exchange the sort order of both rules
                    int sortOrder = rule.sortIndex;
                    rule.setSortIndex(swapRule.sortIndex);
                    swapRule.setSortIndex(sortOrder);
                }
                // The adapter is refreshed even when nothing moved; this reloads the rule list
                // either way.
                adapter.notifyDataSetChanged();
                break;
            }
            case 2: {
                // move rule down

                ProductPricingRule rule = (ProductPricingRule) v.getTag();
                ProductPricingRule swapRule = null;
                boolean moved = false;
                synchronized (ProductPricingRule.LOCK) {
                    ArrayList rules = ProductPricingRule.CACHE;
                    int index = rules.indexOf(rule);
                    // The last rule cannot move down; otherwise it trades places and sortIndex
                    // values with the next rule, the same way as in the move-up branch.
                    if (index < rules.size() - 1) {
                        swapRule = (ProductPricingRule) rules.get(index + 1);
                        Collections.swap(rules, index + 1, index);
                        moved = true;
                    }
                }
                if (moved) {
                    // exchange the sort order of both rules
                    int sortOrder = rule.sortIndex;
                    rule.setSortIndex(swapRule.sortIndex);
                    swapRule.setSortIndex(sortOrder);
                }
                adapter.notifyDataSetChanged();
                break;
            }
            default:
                // delete rule

                final AlertDialog dialog2 = new AlertDialog(adapter.activity);
                dialog2.setMessageResource(R.string.txt_dataDeleteWarning);
                dialog2.setMessageTextSize(18);
                dialog2.setPositiveButtonResource(R.string.lbl_deleteExclamation);
                dialog2.setNegativeButtonResource(R.string.lbl_cancel);
                // Nothing is deleted here; after the confirmation dialog closes, the
                // DialogDismissHandler gets the dialog and the clicked view, whose tag holds the
                // rule.
                dialog2.setOnDismissListener(new DialogDismissHandler(this, dialog2, v, 4));

                dialog2.show();

                break;
        }
    }
}
