/*
 * Adapter for a product's variant list in which only the row matching selectedVariant shows its
 * edit, move and delete buttons. The inflater, context, variants, selection and the four listeners
 * are public fields set from outside. The same listener instances serve every row and find their
 * variant through the button tag.
 */
package app.products.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

import java.util.List;

import app.files2.Utility;
import app.product.ProductVariant;
import app.settings3.SettingKey;

public final class ProductVariantAdapter extends BaseAdapter {
  public LayoutInflater inflater;
  public Context context;
  public List<ProductVariant> variants;
  public ProductVariant selectedVariant;
  public RowActionClickListener editListener;
  public RowActionClickListener moveUpListener;
  public RowActionClickListener moveDownListener;
  public RowActionClickListener deleteListener;

  @Override
  public final int getCount() {
    // A null list shows as empty.
    if(variants == null) {
      return 0;
    }
    return variants.size();
  }

  @Override
  public final Object getItem(final int position) {
    return variants.get(position);
  }

  @Override
  public final long getItemId(final int position) {
    // Every row reports id -1.
    return -1;
  }

  @Override
  public final View getView(final int position, final View convertView, final ViewGroup parent) {
    // A new row is inflated on each call, and convertView is not reused.
    final View result = inflater.inflate(R.layout.fragment_productvariant_listitem, parent, false);

    final TextView tvProductVariantName = (TextView) result.findViewById(R.id.descriptionTextView);
    final TextView tvProductVariantPrice = (TextView) result.findViewById(R.id.priceTextView);

    final View btnBox = result.findViewById(R.id.btnBox);
    final ButtonWithScaledImage editBtn = (ButtonWithScaledImage) result.findViewById(R.id.editBtn);
    final ButtonWithScaledImage moveupBtn = (ButtonWithScaledImage) result.findViewById(R.id.moveUpBtn);
    final ButtonWithScaledImage movedownBtn = (ButtonWithScaledImage) result.findViewById(R.id.moveDownBtn);
    final ButtonWithScaledImage deleteBtn = (ButtonWithScaledImage) result.findViewById(R.id.deleteBtn);

    final ProductVariant productVariant = variants.get(position);
    tvProductVariantName.setText(productVariant.getName().replace("\n", ""));
    // A zero price leaves the price text empty.
    if(productVariant.price != 0) {
      // The price is rounded to 6 places, formatted with the trailing-zero formatter and followed
      // by the currency setting.
      tvProductVariantPrice.setText(Utility.formatRounded(productVariant.price, 6, Utility.trailingZeroFormat) + " " + SettingKey.CURRENCY.getValue());
    }
    else {
      tvProductVariantPrice.setText("");
    }

    editBtn.setTag(productVariant);
    moveupBtn.setTag(productVariant);
    movedownBtn.setTag(productVariant);
    deleteBtn.setTag(productVariant);
    // Compared by identity, not equals.
    if(productVariant == selectedVariant) {
      btnBox.setVisibility(View.VISIBLE);
      result.setSelected(true);
      // The buttons are unselected after the row because Android passes setSelected on to child
      // views, which would otherwise draw them selected too.
      editBtn.setSelected(false);
      moveupBtn.setSelected(false);
      movedownBtn.setSelected(false);
      deleteBtn.setSelected(false);
    }
    else {
      // INVISIBLE rather than GONE, so unselected rows keep the space of the button box.
      btnBox.setVisibility(View.INVISIBLE);
      result.setSelected(false);
    }

    editBtn.setOnClickListener(editListener);
    moveupBtn.setOnClickListener(moveUpListener);
    movedownBtn.setOnClickListener(moveDownListener);
    deleteBtn.setOnClickListener(deleteListener);
    return result;
  }

}
