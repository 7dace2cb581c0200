/*
 * Full-screen dialog for creating a product quickly from name, description, group, price and two
 * tax inputs. buildProduct turns the current inputs into a new product and stores it in the
 * product field. updateTaxPickers prefills the tax pickers from the visible products of the chosen
 * group.
 */
package app.products.view;

import android.content.Context;

import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.NumberPickerWithLabel;

import app.database.DBManager;
import app.model.tse.FullscreenDialog;
import app.product.Product;
import app.product.ProductGroup;
import app.product.ProductType;

public final class ProductCreateDialog extends FullscreenDialog {
  public Product product;

  public NumberPickerWithLabel priceInput;

  public NumberPickerWithLabel taxPercentPicker;
  public NumberPickerWithLabel taxPercentAltPicker;

  public EditTextWithLabel nameInput;
  public EditTextWithLabel descriptionInput;

  public SelectionButtonWithLabel taxSelection;

  public int resultCode;

  public ProductCreateDialog(Context context) {
    super(context);
  }
  
  /**
   * Each call creates a fresh product and replaces the previous one in the product field; when no
   * group is selected, -1 is stored as the group.
   */
  public static Product buildProduct(ProductCreateDialog thiz) {

    thiz.product = Product.createNew();
    thiz.product.setProductType(ProductType.PRODUCT_STANDARD);
    thiz.product.setProductNumber(thiz.nameInput.getText().toString());
    thiz.product.setTextShort(thiz.descriptionInput.getText().toString());
    final ProductGroup selectedGroup = (ProductGroup) thiz.taxSelection.getFirstSelectedEntity(true);
    if(selectedGroup == null) {
      thiz.product.setGroup(-1L);
    }
    else {
      thiz.product.setGroup(selectedGroup.id);
    }
    thiz.product.setSalesPrice(thiz.priceInput.parseValue(true));
    thiz.product.setTaxPercentage(thiz.taxPercentPicker.parseValue(true));
    thiz.product.setTaxPercentage2(thiz.taxPercentAltPicker.parseValue(true));

    // Caches are cleared after all fields are set and before the product is returned.
    DBManager.cleanupCaches();
    return thiz.product;

  }

  ///
  /// UI Dependent updates
  ///
  public final void updateTaxPickers() {
    final ProductGroup selectedGroup = (ProductGroup) taxSelection.getFirstSelectedEntity(false);
    if(selectedGroup != null) {
      // a tax value is only taken over if all products of the group share it
      double newTax1 = -1.0D;
      double newTax2 = -1.0D;
      for(Product tmpProduct : (java.util.List<Product>) Product.getVisibleByGroup(selectedGroup)) {
        if(newTax1 < 0.0D) {
          newTax1 = tmpProduct.taxPercentage;
        }
        else if(newTax1 != tmpProduct.taxPercentage) {
          newTax1 = -1.0D;
        }
        if(newTax2 < 0.0D) {
          newTax2 = tmpProduct.taxPercentage2;
        }
        else if(newTax2 != tmpProduct.taxPercentage2) {
          newTax2 = -1.0D;
        }
      }

      // An empty group leaves both values at -1, so neither picker changes.
      if(newTax1 >= 0.0D) {
        taxPercentPicker.setValue(newTax1, false, true);
      }
      if(newTax2 >= 0.0D) {
        taxPercentAltPicker.setValue(newTax2, false, true);
      }
    }
  }
}
