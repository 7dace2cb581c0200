/*
 * Shows the discounts picked by a DiscountFilter usage mask, sorted by SortComparator(25). Each
 * row holds the discount text, an optional memo line and a diagonal stroke over entries that are
 * not ACTIVE. The list is fixed at construction, so later changes to discounts need a new adapter.
 */
package app.selection;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pepperm.cashbox.demo.R;

import app.async.ItemStatus;
import app.cashbox.data.Discount;
import app.group.SortComparator;
import app.model.tse.UIUtility;

import text.util.StringUtils;

import java.util.List;
import java.util.stream.Collectors;

public final class DiscountSelectionAdapter extends BaseAdapter {
    public final List items;

    public DiscountSelectionAdapter(int i) {
        this.items = (List) Discount.getAll().stream().filter(new DiscountFilter(i)).sorted(new SortComparator(25)).collect(Collectors.toList());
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
        return ((Discount) this.items.get(i)).id;
    }

    @Override // android.widget.Adapter
    public final View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = StringUtils.inflate(viewGroup, R.layout.fragment_discount_selection_listviewitem, viewGroup, false);
        }
        TextView textView = (TextView) view.findViewById(R.id.discountText);
        TextView textView2 = (TextView) view.findViewById(R.id.discountMemoText);
        Discount discount = (Discount) this.items.get(i);
        textView.setText(discount.text);
        // Both branches set the foreground, so a recycled view never keeps the stroke from an
        // earlier row.
        if (discount.status == ItemStatus.ACTIVE) {
            view.setForeground(null);
        } else {
            view.setForeground(UIUtility.getDrawableSafe(viewGroup.getContext(), R.drawable.diagonalstroke));
        }
        // An empty memo clears its text and hides its line (8 is View.GONE); memoText must not be
        // null.
        if (discount.memoText.length() > 0) {
            textView2.setText(discount.memoText);
            textView2.setVisibility(0);
        } else {
            textView2.setText("");
            textView2.setVisibility(8);
        }
        return view;
    }
}
