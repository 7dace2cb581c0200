/*
 * Click handler for the quick product-creation dialog. Action 0 builds the product from the form,
 * opens the products screen on it and registers a result listener with code 4. Any other action
 * first checks price and tax. If either is missing, it asks for confirmation in an alert whose
 * dismissal goes to a listener with code 13. Otherwise it builds the product, sets result code 1
 * and closes the dialog.
 */
package app.products.view;

import android.content.Intent;
import android.view.View;

import com.brideto.cashbox.view.main.MainActivity;
import com.brideto.cashbox.view.products.ProductsActivity;
import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.pepperm.cashbox.demo.R;

import app.dialogs.DialogDismissListener;
import app.helper.DbUtility;
import app.model.tse.AlertDialog;
import app.product.Product;
import app.ui.payment.ActivityResultListener;
import logging.ExceptionLogger;
import text.util.StringUtils;

public final class NewProductClickListener implements View.OnClickListener {
  public final MainActivity activity;
  public final ProductCreateDialog dialogOwner;
  public final int action;

  public NewProductClickListener(final ProductCreateDialog dialogOwnerIn, final MainActivity activityIn, final int action) {
    this.action = action;
    dialogOwner = dialogOwnerIn;
    activity = activityIn;
  }

  @Override
  public final void onClick(final View v) {

    switch(action) {
      case 0:
        final Product product = ProductCreateDialog.buildProduct(dialogOwner);

        final Intent intent = new Intent(activity, ProductsActivity.class);
        intent.putExtra("productID", product.id);
        activity.startActivityForResult(intent, 999900010);
        activity.registerResultListener(new ActivityResultListener(4, this));
        break;

      default:

        final NumberPickerWithLabel txtUstAdd = dialogOwner.taxPercentAltPicker;
        
        final NumberPickerWithLabel txtUst = dialogOwner.taxPercentPicker;
        
        double price = dialogOwner.priceInput.parseValue(false);

        String message = "";
        // A price of exactly zero counts as missing.
        if(price==0) {
          message = ExceptionLogger.format(DbUtility.appContext, R.string.txt_productCreatePriceMissing, new StringBuilder(""));
        }

        // Because && binds tighter than ||, a zero tax only counts when its picker is visible, and
        // either picker alone triggers the message.
        if(txtUst.getVisibility()==View.VISIBLE && txtUst.parseValue(false)==0 || txtUstAdd.getVisibility()==View.VISIBLE && txtUstAdd.parseValue(false)==0) {
          // The builder holds the earlier message, plus a newline only if there is one. With price
          // and tax both missing, the text becomes the price note, a line break and the tax note,
          // and the next step appends the question.
          message = ExceptionLogger.format(DbUtility.appContext, R.string.txt_productCreateTaxPercentageMissing, StringUtils.newBuilder(message).append(message.length()>0?"\n":""));
        }

        if(message.length()>0) {
          message = ExceptionLogger.format(DbUtility.appContext, R.string.txt_productCreateContinue, StringUtils.newBuilder(message).append("\n"));
          final AlertDialog messageDialog = new AlertDialog(activity);
          messageDialog.setMessage(message);
          messageDialog.setPositiveButtonResource(R.string.lbl_productCreate);
          messageDialog.setNegativeButtonResource(R.string.lbl_cancel);
          messageDialog.setOnDismissListener(new DialogDismissListener(this, messageDialog, 13));
          messageDialog.show();
        }
        else {
          ProductCreateDialog.buildProduct(dialogOwner);
          // The result code is set before dismiss, so it is in place once dismissal runs.
          dialogOwner.resultCode = 1;
          dialogOwner.dismiss();
        }

        break;
    }

  }
}
