/*
 * Handles the row buttons of the variant list and finds the variant through the clicked button's
 * tag. Action 0 opens the variant in a configurable dialog, and 1 and 2 move it one place up or
 * down in the adapter's list. Any other action asks for delete confirmation and passes the clicked
 * view to the dismiss handler.
 */
package app.products.view;

import android.view.View;

import androidx.fragment.app.DismissAction;

import com.pepperm.cashbox.demo.R;

import app.cashbox.dialog.ConfigurableDialog;
import app.pelsavio.DialogDismissHandler;
import app.model.tse.AlertDialog;
import app.product.ProductVariant;

public final class RowActionClickListener implements View.OnClickListener {
  public final ProductVariantAdapter adapter;
  public final int action;

  public RowActionClickListener(final ProductVariantAdapter adapter, final int action) {
    this.action = action;
    this.adapter = adapter;
  }

  @Override
  public final void onClick(final View v) {
    switch(action) {
      default:
        final AlertDialog warningDialog = new AlertDialog(adapter.context);
        warningDialog.setMessageResource(R.string.txt_dataDeleteWarning);
        warningDialog.setPositiveButtonResource(R.string.lbl_deleteExclamation);
        warningDialog.setNegativeButtonResource(R.string.lbl_cancel);
        warningDialog.setOnDismissListener(new DialogDismissHandler(this, warningDialog, v, 6));
        warningDialog.show();
        break;

      case 2:
        final ProductVariant movedownVariant = (ProductVariant) v.getTag();
        final int oldIndex = adapter.variants.indexOf(movedownVariant);
        // The last entry stays put. Moving B down in [A, B, C]: its index is 1, removing gives [A,
        // C], and inserting at 2 gives [A, C, B].
        if(oldIndex != adapter.variants.size() - 1) {
          adapter.variants.remove(movedownVariant);
          adapter.variants.add(oldIndex + 1, movedownVariant);
        }
        adapter.notifyDataSetChanged();
        break;

      case 1:
        final ProductVariant moveupVariant = (ProductVariant) v.getTag();
        final int oldIndex2 = adapter.variants.indexOf(moveupVariant);
        // The first entry stays put.
        if(oldIndex2 != 0) {
          adapter.variants.remove(moveupVariant);
          adapter.variants.add(oldIndex2 - 1, moveupVariant);
        }
        adapter.notifyDataSetChanged();
        break;

      case 0:
        // The dialog gets the whole list as well as the variant, and its fields are loaded before
        // visibility is worked out.
        final ConfigurableDialog variantDialog = new ConfigurableDialog(adapter.context, 1);
        variantDialog.item = (ProductVariant) v.getTag();
        variantDialog.secondary = adapter.variants;
        variantDialog.loadVariantFields();
        variantDialog.updateFieldVisibility();
        variantDialog.setOnDismissListener(new DismissAction(4, this));
        variantDialog.show();
        break;
    }
  }
}
