/*
 * Lists every customer group as a colored item whose styling follows the group's status. The
 * groups are loaded and sorted once in the constructor, so the list stays fixed for the adapter's
 * lifetime. Groups that are not in the current cashbox are drawn dimmed whatever their status.
 */
package customergroups;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.customer.CustomerGroup;
import app.customer.CustomerGroupComparator;
import app.db.CommonUtils;
import app.model.tse.UIUtility;

import com.brideto.cashbox.view.customergroups.CustomerGroupsActivity;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;
import java.util.Collections;

public final class CustomerGroupListAdapter extends BaseAdapter {

    public final ArrayList customerGroups;
    public final int distancePx;

    public CustomerGroupListAdapter(CustomerGroupsActivity activity) {
        this.distancePx = UIUtility.getThemeDimensionPixelSize(activity, R.attr.listviewDetailScreenDistance);
        // The groups load with getAll(false) and are sorted with comparator mode 0 before any view
        // is built.
        this.customerGroups = CustomerGroup.getAll(false);
        Collections.sort(this.customerGroups, new CustomerGroupComparator(0));
    }

    @Override
    public final int getCount() {
        return this.customerGroups.size();
    }

    @Override
    public final Object getItem(int position) {
        return this.customerGroups.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // A group's ID serves as the row ID.
        return ((CustomerGroup)this.customerGroups.get(position)).groupId;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_simplelistitem_small, parent, false);
        }

        TextView textView = (TextView)convertView.findViewById(R.id.simpleListItemText);
        View strokeView = convertView.findViewById(R.id.diagonalStrokeView);
        CustomerGroup customerGroup = (CustomerGroup)this.customerGroups.get(position);
        // The background is rebuilt on every bind from the group's background color and the
        // theme's distancePx, so recycled views take the new group's color.
        convertView.setBackground(UIUtility.createStateDrawable(parent.getContext(), customerGroup.getBgColorValue(), 255, 0, true, this.distancePx));

        textView.setTextColor(customerGroup.getTextColorValue());
        textView.setText(customerGroup.getText());
        // The branch follows the status enum's declaration order, so reordering that enum changes
        // the styling. Ordinal 2 uses 100 instead of 255, and any ordinal other than 1 or 2 passes
        // 8 instead of 0 as the last argument.
        switch(customerGroup.getStatus().ordinal()) {
            case 1:
                CommonUtils.applyEnabledStyle(textView, 255, strokeView, 0);
                break;
            case 2:
                CommonUtils.applyEnabledStyle(textView, 100, strokeView, 0);
                break;
            default:
                CommonUtils.applyEnabledStyle(textView, 255, strokeView, 8);
        }

        // This runs after the status switch, so it overrides the status styling for groups outside
        // the current cashbox.
        if (!customerGroup.isInCurrentCashbox()) {
            CommonUtils.applyEnabledStyle(textView, 100, strokeView, 0);
        }

        return convertView;
    }
}
