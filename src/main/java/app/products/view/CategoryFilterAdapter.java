/*
 * Lists the sorted product groups as filter choices, with one extra entry at position 0 that
 * stands for all groups. Rows are built in createItemView like the plain category list, but
 * position 0 always shows the "show all entries" label and is never struck through. getView uses
 * indented rows. getUnpaddedView builds a new row without indent, strips its padding and sets a
 * fixed text size.
 */
package app.products.view;

import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brideto.cashbox.view.products.ProductsActivity;
import com.pepperm.cashbox.demo.R;

import app.async.ItemStatus;
import app.model.tse.UIUtility;
import app.notification.ZeroPaddingAdapter;
import app.product.ProductGroup;

import java.util.List;

public final class CategoryFilterAdapter extends ZeroPaddingAdapter {
    public final int padding;
    public final int textSize;
    public final int textColor;

    public final List items;

    public CategoryFilterAdapter(ProductsActivity context) {
        super();

        this.padding = UIUtility.dpToPxWithContext(context, 10);
        this.textSize = UIUtility.getThemeDimensionPixelSize(context, R.attr.controlTextSize);
        this.textColor = UIUtility.getThemeColor(context, R.attr.controlTextColor);
        List allItems = ProductGroup.getAll();
        allItems.sort(ProductGroup.pool);
        // Inserting at index 0 shifts every sorted group down by one, so list positions here are
        // one higher than in the plain category list.
        allItems.add(0, ProductGroup.getById(-1)); // this member represents "from all groups"
        this.items = allItems;
    }


    /**
     * Lädt den Eintrag einer Warengruppe in ein View.
     */
    public final TextView createItemView(int position, View convertView, ViewGroup parent, boolean withIndentation) {
        TextView retVal;

        if ((convertView instanceof TextView)) {
            retVal = (TextView) convertView;
        } else {
            retVal = new TextView(parent.getContext());
            retVal.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            retVal.setTextColor(textColor);
            // Padding is applied only when the view is first created; a recycled view keeps
            // whatever padding it already has.
            retVal.setPadding(padding, padding, padding, padding);
            retVal.setMaxLines(1);
        }

        final ProductGroup item = (ProductGroup) items.get(position);

        StringBuilder prefix = new StringBuilder();
        if (withIndentation) {
            ProductGroup parentItem = item;
            // Same ancestor walk as the plain category list: ten spaces per level, and the indent
            // is dropped if the chain reaches 99 steps without ending at parentId -1.
            for (int i=0; i<100; i++) {
                if (i == 99) {
                    prefix.setLength(0);
                    break;
                } else {
                    if (parentItem.parentId == -1) {
                        break;
                    } else {
                        prefix.append("          ");
                        parentItem = ProductGroup.getById(parentItem.parentId);
                    }
                }
            }
        }

        // Row 0 is chosen by position, not by the item, so the computed prefix and the item's own
        // text and status are ignored for it.
        if(position == 0) {
            retVal.setText(R.string.lbl_showAllEntries);
            retVal.setPaintFlags(retVal.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG );
        } else {
            retVal.setText(prefix + item.getText());
            if (item.getStatus() == ItemStatus.ACTIVE) {
                retVal.setPaintFlags(retVal.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG );
            } else {
                retVal.setPaintFlags(retVal.getPaintFlags() |  Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }

        return retVal;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public final int getCount() {
        return items.size();
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public final long getItemId(int position) {
        // For row 0 this returns the id of the group fetched with getById(-1).
        return ((ProductGroup) items.get(position)).id;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // No padding is set here, so new rows rely on the padding set in createItemView.
        TextView retVal = createItemView(position, convertView, parent, true);

        return retVal;
    }

    @Override
    public final View getUnpaddedView(int position, ViewGroup parent) {
        TextView retVal = createItemView(position, null, parent, false);

        // setTextSize with a bare number uses scaled pixels, unlike the pixel size from the theme
        // used in createItemView.
        retVal.setPadding(0,0,0,0);
        retVal.setTextSize(14);

        return retVal;
    }
}
