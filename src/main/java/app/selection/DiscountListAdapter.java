/*
 * Lists every stored discount for the discounts screen, including invisible ones, sorted once in
 * the constructor with SortComparator(25). Theme padding and background color are read once and
 * reused for each row. Rows are recycled, so getView sets the background, text and stroke style
 * again for every position.
 */
package app.selection;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brideto.cashbox.view.discounts.DiscountsActivity;
import com.pepperm.cashbox.demo.R;

import app.cashbox.data.Discount;
import app.db.CommonUtils;
import app.group.SortComparator;
import app.model.tse.UIUtility;

import text.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;

public final class DiscountListAdapter extends BaseAdapter {
    public final int backgroundColor;
    /**
     * Holds the list from Discount.getAll(), sorted in place; positions and ids in the adapter
     * methods refer to this order.
     */
    public final ArrayList items;
    public final int padding;

    public DiscountListAdapter(DiscountsActivity discountsActivity) {
        this.padding = UIUtility.getThemeDimensionPixelSize(discountsActivity, R.attr.listviewDetailScreenDistance);
        this.backgroundColor = UIUtility.getThemeColor(discountsActivity, R.attr.listItemBackgroundColor);
        ArrayList all = Discount.getAll();
        this.items = all;
        Collections.sort(all, new SortComparator(25));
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
        View inflate = view == null ? StringUtils.inflate(viewGroup, R.layout.fragment_simplelistitem_small, viewGroup, false) : view;
        Discount discount = (Discount) this.items.get(i);
        TextView findViewById = inflate.findViewById(R.id.simpleListItemText);
        View findViewById2 = inflate.findViewById(R.id.diagonalStrokeView);
        Context context = viewGroup.getContext();
        int i2 = this.padding;
        inflate.setBackground(UIUtility.createStateDrawable(context, this.backgroundColor, 255, 0, true, i2));
        findViewById.setText(discount.text);
        // The branch goes by ordinal, not by constant: ordinal 1 keeps full alpha and passes 0 for
        // the stroke view, ordinal 2 dims to alpha 100 and passes 0, and any other ordinal passes
        // 8 (the View.GONE value) for the stroke.
        int ordinal = discount.status.ordinal();
        if (ordinal == 1) {
            CommonUtils.applyEnabledStyle(findViewById, 255, findViewById2, 0);
        } else if (ordinal != 2) {
            CommonUtils.applyEnabledStyle(findViewById, 255, findViewById2, 8);
        } else {
            CommonUtils.applyEnabledStyle(findViewById, 100, findViewById2, 0);
        }
        return inflate;
    }
}
