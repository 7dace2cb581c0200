/*
 * Button handler for the rule edit dialog that empties either the date range or the time range of
 * the dialog's pricing rule, then refills the form so the cleared fields show. When the dialog
 * holds no rule, the click does nothing.
 */
package app.products.view;

import android.view.View;

import app.product.ProductPricingRule;

///
/// Clears the rule's date range (action 0) or its time range
///
public final class ApplyClickListener implements View.OnClickListener {
  public final RuleEditDialog owner;
  public final int action;

  public ApplyClickListener(final RuleEditDialog dialogOwner, final int action) {
    owner = dialogOwner;
    this.action = action;
  }

  @Override
  public final void onClick(final View v) {
    switch(action) {
      case 0:
        final ProductPricingRule rule1 = (ProductPricingRule) owner.dataObject;
        if(rule1 != null) {
          rule1.setDateRange(null, null);
          owner.fillForm();
        }
        break;
      // Every action other than 0 ends up here.
      default:
        final ProductPricingRule rule2 = (ProductPricingRule) owner.dataObject;
        if(rule2 != null) {
          rule2.setTimeRange(null, null);
          owner.fillForm();
        }
        break;
    }
  }

}
