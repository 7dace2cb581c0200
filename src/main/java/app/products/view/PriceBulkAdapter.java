/*
 * Adapter for a product's bulk-price list, where each row edits one line item's quantity and unit
 * price and offers a delete button. Each widget carries the line item in its tag, so the listeners
 * know which entry the row belongs to. PickerFocusSaver writes the price back when focus leaves,
 * the quantity goes through a focus handler with code 3, and deletion is confirmed in an alert
 * first.
 */
package app.products.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.pepperm.cashbox.demo.R;

import app.customer.CustomerGroupComparator;
import app.pelsavio.ViewActionListener;
import app.files2.Utility;
import app.model.tse.AlertDialog;
import app.product.LineItem;
import app.product.Product;
import app.settings3.SettingKey;
import app.timerecord.DismissHandler;
import app.timerecord.FieldFocusHandler;
import text.util.StringUtils;

import java.util.List;

public final class PriceBulkAdapter extends BaseAdapter {

  public final List<LineItem> priceBulkEntries;
  // the entries under the name the focus handler reads
  public final List<LineItem> items;
  public final Product product;

  public PriceBulkAdapter(final List<LineItem> priceBulkEntries, final Product product) {
    this.items = priceBulkEntries;
    // Sorts the caller's list in place, so the caller sees the new order and both fields point at
    // this same sorted list.
    priceBulkEntries.sort(new CustomerGroupComparator(1));
    this.priceBulkEntries = priceBulkEntries;
    this.product = product;
  }

  @Override
  public final int getCount() {
    return priceBulkEntries.size();
  }

  @Override
  public final Object getItem(final int position) {
    return priceBulkEntries.get(position);
  }

  @Override
  public final long getItemId(final int position) {
    // Every row reports id 0.
    return 0;
  }

  @Override
  public final View getView(final int position, final View convertView, final ViewGroup parent) {
    View result = convertView;
    if(result == null) {
      result = StringUtils.inflate(parent, R.layout.fragment_product_pricebulk_listitem, parent, false);
    }
    final LineItem lineItem = priceBulkEntries.get(position);
    // A zero quantity hides the row, but it still counts in getCount. The VISIBLE branch is needed
    // because a recycled row may have been hidden.
    if(Utility.compareDoubles(lineItem.quantity, 0.0) == 0) {
      result.setVisibility(View.GONE);
    }
    else {
      result.setVisibility(View.VISIBLE);
    }
    final NumberPickerWithLabel quantityPicker = (NumberPickerWithLabel) result.findViewById(R.id.amountNumberPicker);
    quantityPicker.setTag(lineItem);
    // The number of allowed decimal places is asked of the product for the current quantity value.
    quantityPicker.setNumberOfAllowedDecimalPlaces(product.getDecimalPlaces(lineItem.quantity));
    quantityPicker.setSuffixText(product.getQuantityUnitOrDefault());
    quantityPicker.setValue(lineItem.quantity, false, true);
    quantityPicker.setOnFocusChangeListener(new FieldFocusHandler(3, this));

    final NumberPickerWithLabel pricePicker = (NumberPickerWithLabel) result.findViewById(R.id.priceTextView);
    pricePicker.setTag(lineItem);
    pricePicker.setOutputFormatter(Utility.trailingZeroFormat);
    // The suffix is the currency setting and the quantity unit joined by a slash.
    pricePicker.setSuffixText(SettingKey.CURRENCY.getValue() + "/" + product.getQuantityUnitOrDefault());
    pricePicker.setValue(lineItem.price, false, true);
    pricePicker.setOnFocusChangeListener(new PickerFocusSaver());

    final ButtonWithScaledImage btnDelete = (ButtonWithScaledImage) result.findViewById(R.id.deleteBtn);
    btnDelete.setTag(lineItem);
    btnDelete.setOnClickListener(new ViewActionListener(29, this));

    return result;
  }

  /**
   * The clicked button goes to the dismiss handler with code 7, so the line item stays reachable
   * through its tag.
   */
  public void onDeleteBtnClick(final View view) {
    final AlertDialog dialog = new AlertDialog(view.getContext());
    dialog.setCloseButtonVisible(false);
    dialog.setPositiveButtonResource(R.string.lbl_deleteExclamation);
    dialog.setNegativeButtonResource(R.string.lbl_cancel);
    dialog.setMessageResource(R.string.txt_priceBulk_delete);
    dialog.setMessageTextSize(18);
    dialog.setOnDismissListener(new DismissHandler(7, this, dialog, view));
    dialog.show();
  }

}
