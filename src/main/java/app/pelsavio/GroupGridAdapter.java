/*
 * Supplies the customer group tiles. refresh keeps groups that are not invisible and belong to the
 * current cashbox, sorts them, puts the favourites pseudo-group first when a kept group has a
 * rated customer in the cashbox, and sums per-group receipt counts from the statistics. getView
 * draws each tile with the group's colors and text, a favourites icon, a receipt-count badge and a
 * diagonal stroke for inactive groups.
 */
package app.pelsavio;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.async.ItemStatus;
import app.customer.Customer;
import app.customer.CustomerGroup;
import app.customer.CustomerGroupComparator;
import app.model.tse.UIUtility;
import com.brideto.cashbox.view.pelsavio.PelsaVioActivity;
import com.brideto.commonslib.view.TextViewWithScaledImage;
import com.pepperm.cashbox.demo.R;
import app.settings3.SettingKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class GroupGridAdapter extends BaseAdapter {

    /**
     * Font and cell sizes are read from the settings once, at construction.
     */
    public final int textSize;
    public final int cellHeight;
    public final FavoritesGroup favoritesItem;
    public ArrayList groups;
    public HashMap receiptCounts;

    public GroupGridAdapter(PelsaVioActivity activity, ArrayList customerGroupsParam, CustomerStatistics stats) {
        this.favoritesItem = new FavoritesGroup(activity);
        this.cellHeight = SettingKey.COMMAND_BTN_HEIGHT.getIntValue();
        this.textSize = SettingKey.RECEIPT_FONT_SIZE.getIntValue();
        this.refresh(customerGroupsParam, stats);
    }

    public final void refresh(List customerGroups, CustomerStatistics stats) {
        boolean favoriteCustomerFound = false;
        ArrayList groups = new ArrayList<>();
        Iterator<CustomerGroup> it = customerGroups.iterator();
        while (it.hasNext()) {
            CustomerGroup group = it.next();
            if (group.getStatus() != ItemStatus.INVISIBLE && group.isInCurrentCashbox()) {
                groups.add(group);
                // The inner loop stops at the first rated customer in the cashbox; later groups
                // are still scanned for collection, and the flag only ever turns true.
                Iterator<Customer> cit = group.getActiveItems().iterator();
                while (true) {
                    if (!cit.hasNext()) {
                        break;
                    }
                    Customer customer = cit.next();
                    if (customer.rating > 0 && customer.isInCashbox()) {
                        favoriteCustomerFound = true;
                        break;
                    }
                }
            }
        }
        // Sorting happens before the favourites item is inserted at index 0, so favourites stays
        // first whatever the comparator does.
        Collections.sort(groups, new CustomerGroupComparator(0));
        if (favoriteCustomerFound) {
            groups.add(0, this.favoritesItem);
        }
        this.groups = groups;
        // sums the receipts with positions per customer group
        HashMap<Long, Integer> counts = new HashMap<>();
        // Sums nonEmptyReceiptCount per group id. For example, two customers of group 7 with 2 and
        // 3 such receipts give 7 → 5. statsById must hold the HashMap from createFromDatabase.
        for (CustomerStats customerStats : (Collection<CustomerStats>) ((HashMap) stats.statsById).values()) {
            Integer count = counts.getOrDefault(customerStats.customerGroupId, 0) + customerStats.nonEmptyReceiptCount;
            counts.put(customerStats.customerGroupId, count);
        }
        this.receiptCounts = counts;
        this.notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        return this.groups.size();
    }

    @Override
    public final Object getItem(int groupIndex) {
        return this.groups.get(groupIndex);
    }

    @Override
    public final long getItemId(int position) {
        return ((CustomerGroup) this.groups.get(position)).groupId;
    }

    @Override
    public final View getView(int groupIndex, View convertView, ViewGroup parent) {
        // A view is inflated only when the grid has none to reuse; the fields below are set on
        // each call because a reused view may have shown another group.
        if (convertView == null) {
            convertView = aavax.xml.stream.a_2.b(parent, R.layout.fragment_customer_overview_groups_griditem, parent, false);
        }

        TextViewWithScaledImage groupLabel = (TextViewWithScaledImage) convertView.findViewById(R.id.customerGroupGridItemText);
        ImageView strokeView = (ImageView) convertView.findViewById(R.id.diagonalStrokeView);
        TextView countTextView = (TextView) convertView.findViewById(R.id.receiptCountTextView);
        CustomerGroup group = (CustomerGroup) this.groups.get(groupIndex);
        // The height from the settings is applied on every bind.
        convertView.getLayoutParams().height = this.cellHeight;

        if (group instanceof FavoritesGroup) {
            Drawable favoriteDrawable = UIUtility.getDrawableSafe(parent.getContext(), R.drawable.favorite);
            groupLabel.setCompoundDrawables(favoriteDrawable, null, null, null);
            // The icon is scaled to 70% of the cell height, so a 100 px cell gives a 70 px square.
            int drawableSize = (int) ((double) this.cellHeight * 0.7);
            groupLabel.setScaledSize(drawableSize, drawableSize);
        }

        convertView.setBackground(UIUtility.createRippleDrawable(parent.getContext(), group.getBgColorValue(), 255));
        groupLabel.setText(group.getText());
        groupLabel.setTextSize(this.textSize);
        groupLabel.setTextColor(group.getTextColorValue());
        Integer activeItemCount = (Integer) receiptCounts.get(group.groupId);

        // Groups with no entry or a zero sum hide the badge entirely (GONE).
        if (activeItemCount != null && activeItemCount > 0) {
            countTextView.setVisibility(View.VISIBLE);
            countTextView.setText(Integer.toString(activeItemCount));
        } else {
            countTextView.setVisibility(View.GONE);
        }

        // Inactive groups stay in the grid but show the stroke; for other statuses the stroke is
        // hidden while still taking its space.
        if (group.getStatus() == ItemStatus.INACTIVE) {
            strokeView.setVisibility(View.VISIBLE);
        } else {
            strokeView.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }
}
