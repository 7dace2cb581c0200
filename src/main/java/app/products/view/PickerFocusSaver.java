/*
 * When a number picker loses focus, its parsed value becomes the price of the line item kept in
 * its tag; other views and focus gains are ignored.
 */
package app.products.view;

import android.view.View;

import com.brideto.commonslib.view.NumberPickerWithLabel;

import app.product.LineItem;

public final class PickerFocusSaver implements View.OnFocusChangeListener {
  @Override
  public final void onFocusChange(final View v, final boolean hasFocus) {
    if(v instanceof NumberPickerWithLabel && !hasFocus) {
      final NumberPickerWithLabel picker = (NumberPickerWithLabel) v;
      final LineItem lineItem = (LineItem) picker.getTag();
      lineItem.setPrice(picker.parseValue(false));
    }
  }
}
