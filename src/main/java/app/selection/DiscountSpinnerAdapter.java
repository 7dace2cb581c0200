/*
 * Feeds a spinner with two placeholder rows followed by the discounts that pass the usage mask and
 * are not INVISIBLE. Rows are plain single-line TextViews styled from the theme, and discounts
 * that are not ACTIVE are drawn struck through. positionOfId maps a stored id back to a row, so a
 * spinner can be preselected.
 */
package app.selection;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pepperm.cashbox.demo.R;

import app.async.ItemStatus;
import app.cashbox.data.Discount;
import app.model.tse.UIUtility;
import app.notification.ZeroPaddingAdapter;
import app.settings3.SelectableItem;

import java.util.ArrayList;
import java.util.Iterator;

public final class DiscountSpinnerAdapter extends ZeroPaddingAdapter {
    public final Context context;
    public final ArrayList items;
    /**
     * These are static, so every new adapter overwrites the padding, text size and color that all
     * instances use when they create rows.
     */
    public static int padding;
    public static int textSize;
    public static int textColor;

    public DiscountSpinnerAdapter(Context context, int i) {
        this.context = context;
        padding = UIUtility.dpToPx(10);
        textSize = UIUtility.getThemeDimensionPixelSize(context, R.attr.controlTextSize);
        textColor = UIUtility.getThemeColor(context, R.attr.controlTextColor);
        ArrayList arrayList = new ArrayList(Discount.getAll());
        this.items = arrayList;
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            Discount discount = (Discount) it.next();
            // Same rule as DiscountFilter: a discount stays when usage and the mask share a bit
            // and it is not INVISIBLE; all others are removed through the iterator.
            if ((discount.usage & i) > 0 && discount.status != ItemStatus.INVISIBLE) {
                continue;
            }
            it.remove();
        }
        // Both inserts go to index 0, so the final order is "---" (id -1) at 0, the not-allowed
        // option (id -2) at 1, then the discounts.
        this.items.add(0, new DiscountOption(-2L, context.getString(R.string.lbl_discountNotAllowed)));
        this.items.add(0, new DiscountOption(-1L, "---"));
    }

    @Override // android.widget.Adapter
    public final int getCount() {
        return this.items.size();
    }

    @Override // android.widget.Adapter
    public final Object getItem(int i) {
        return this.items.get(i);
    }

    @Override // android.widget.Adapter
    public final long getItemId(int i) {
        return ((SelectableItem) this.items.get(i)).getId();
    }

    @Override // android.widget.Adapter
    public final View getView(int i, View view, ViewGroup viewGroup) {
        TextView textView;
        if (view == null) {
            TextView textView2 = new TextView(this.context);
            textView2.setTextSize(0, textSize);
            textView2.setTextColor(textColor);
            int i2 = padding;
            textView2.setPadding(i2, i2, i2, i2);
            textView2.setSingleLine();
            textView = textView2;
        } else {
            textView = (TextView) view;
        }
        SelectableItem selectableItem = (SelectableItem) this.items.get(i);
        textView.setText(selectableItem.getLabel());
        // Placeholders and ACTIVE discounts clear flag 16, the strike-through paint flag, with
        // mask -17; the clear is needed because a recycled TextView may still carry the flag.
        if (!(selectableItem instanceof Discount) || ((Discount) selectableItem).status == ItemStatus.ACTIVE) {
            textView.setPaintFlags(textView.getPaintFlags() & (-17));
        } else {
            textView.setPaintFlags(textView.getPaintFlags() | 16);
        }
        return textView;
    }

    /**
     * Returns the index of the first entry with a matching id, or -1; for example, id -2 gives 1.
     */
    public final int positionOfId(long j) {
        Iterator it = this.items.iterator();
        int i = -1;
        while (it.hasNext()) {
            i++;
            SelectableItem selectableItem = (SelectableItem) it.next();
            if (selectableItem.getId() == j) {
                return i;
            }
        }
        return -1;
    }
}
