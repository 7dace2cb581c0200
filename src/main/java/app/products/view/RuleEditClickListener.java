/*
 * Handles the buttons of the price-level rule screen. Action 1 closes the activity, and action 0
 * opens a rule edit dialog on a newly created rule. Any other action asks about a reset in an
 * alert whose dismissal is handled with code 10.
 */
package app.products.view;

import android.view.View;

import androidx.fragment.app.DismissAction;

import com.brideto.cashbox.view.products.ProductPriceLevelRuleEditActivity;
import com.pepperm.cashbox.demo.R;

import app.dialogs.DialogDismissListener;
import app.model.tse.AlertDialog;
import app.product.ProductPricingRule;

public final class RuleEditClickListener implements View.OnClickListener {
  public final ProductPriceLevelRuleEditActivity activity;
  public final int action;

  public RuleEditClickListener(final ProductPriceLevelRuleEditActivity activityIn, final int actionIn) {
    action = actionIn;
    activity = activityIn;
  }

  @Override
  public final void onClick(final View view) {
    switch(action) {
      case 1:
        activity.finish();
        break;

      case 0:
        // The list's selection is cleared before the dialog opens on the new rule, and the
        // dialog's dismissal is routed to the activity with code 3.
        final ProductPricingRule newData = ProductPricingRule.create();
        ((PriceLevelRuleAdapter) activity.ruleListView.getAdapter()).setSelectedRule(null);
        final RuleEditDialog dialog = new RuleEditDialog(activity);
        dialog.dataObject = newData;
        dialog.fillForm();
        dialog.show();
        dialog.setOnDismissListener(new DismissAction(3, activity));
        break;

      default:
        final AlertDialog alertDialog = new AlertDialog(activity);
        alertDialog.setTitle(R.string.lbl_reset);
        alertDialog.setMessageResource(R.string.txt_resetQuestion);
        alertDialog.setPositiveButtonResource(R.string.lbl_reset);
        alertDialog.setNegativeButtonResource(R.string.lbl_cancel);
        alertDialog.show();
        alertDialog.setOnDismissListener(new DialogDismissListener(activity, alertDialog, 10));
        break;
    }
  }
}
