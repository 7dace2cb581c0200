/*
 * Builds the rows of a list of ProductType entries, each a single-line TextView showing the type's
 * resolved name with its icon on the left. The static style fields are read only when getView
 * creates a new TextView, so they must be set before the first rows are built; a recycled view
 * keeps the style it was created with.
 */
package app.products.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import app.helper.DbUtility;
import app.model.tse.UIUtility;
import app.notification.ZeroPaddingAdapter;
import app.product.ProductType;

/**
 * The product types offered for a product, each with its name and icon. The static text size
 * (pixels), colour, padding, icon size and icon gap are shared by every instance and read when a
 * row is built.
 */
public final class ProductTypeAdapter extends ZeroPaddingAdapter {
    public Context context;
    public ArrayList items;

    public static int textSize;
    public static int textColor;
    public static int padding;
    public static int drawablePadding;
    public static int iconSize;

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows cannot be told apart by id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        if (convertView == null) {
            textView = new TextView(parent.getContext());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            textView.setTextColor(textColor);
            textView.setPadding(padding, padding, padding, padding);
            textView.setCompoundDrawablePadding(drawablePadding);
            textView.setSingleLine();
        } else {
            textView = (TextView) convertView;
        }
        // Text and icon are set on every call, also for a recycled view, so it never keeps the
        // previous row's type; an entry that is not a ProductType fails this cast.
        ProductType productType = (ProductType) items.get(position);
        textView.setText(DbUtility.resolveResourceString(DbUtility.resources, productType.nameResId));
        Drawable icon = UIUtility.getDrawableSafe(parent.getContext(), productType.iconResId);
        if (icon != null) {
            icon.setBounds(0, 0, iconSize, iconSize);
        }
        // A null icon clears any icon left on a recycled row.
        textView.setCompoundDrawables(icon, null, null, null);
        return textView;
    }
}
