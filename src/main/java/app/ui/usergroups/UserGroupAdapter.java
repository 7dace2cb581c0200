/*
 * Lists every user group in the order of SortComparator(2), loaded once when the adapter is built,
 * with theme colour and spacing also read once. Each row shows the group's text. The text alpha
 * and the diagonal stroke come from the group's status, and a group that is not in the cashbox is
 * always dimmed.
 */
package app.ui.usergroups;

import app.db.CommonUtils;
import app.group.SortComparator;
import app.group.UserGroup;
import app.model.tse.UIUtility;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brideto.cashbox.view.usergroups.UserGroupsActivity;
import com.pepperm.cashbox.demo.R;

import java.util.List;

public final class UserGroupAdapter extends BaseAdapter {
    /**
     * getCount, getItem, getItemId and getView all read this list directly; it stays as loaded
     * unless it is reassigned.
     */
    public List items;
    public final int itemBackgroundColor;
    public final int detailScreenDistance;

    public UserGroupAdapter(UserGroupsActivity activity) {
        // Theme values are resolved once here and reused for every row background.
        detailScreenDistance = UIUtility.getThemeDimensionPixelSize(activity, R.attr.listviewDetailScreenDistance);
        itemBackgroundColor = UIUtility.getThemeColor(activity, R.attr.listItemBackgroundColor);
        items = UserGroup.getAll();
        items.sort(new SortComparator(2));
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int index) {
        return items.get(index);
    }

    @Override
    public final long getItemId(int index) {
        // An index out of range returns -1 instead of throwing.
        try {
            return ((UserGroup) items.get(index)).groupId;
        } catch (IndexOutOfBoundsException e) {
            return -1;
        }
    }

    @Override
    public final View getView(final int index, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = aavax.xml.stream.a_2.b(viewGroup, R.layout.fragment_simplelistitem_small, viewGroup, false);
            // The state background is applied only to newly inflated views; recycled views already
            // have it.
            view.setBackground(UIUtility.createStateDrawable(viewGroup.getContext(), itemBackgroundColor, 0xFF, 0, true, detailScreenDistance));
        }
        TextView headerTextView = view.findViewById(R.id.simpleListItemText);
        View diagonalStrokeView = view.findViewById(R.id.diagonalStrokeView);
        final UserGroup userGroup = (UserGroup) items.get(index);
        headerTextView.setText(userGroup.text);
        // the status ordinal decides the text alpha and whether the stroke is shown
        switch (userGroup.status.ordinal()) {
            // Ordinal 1 gives full alpha 255 with the stroke, ordinal 2 gives alpha 100 with the
            // stroke, and every other ordinal gives full alpha with the stroke hidden.
            case 1:
                CommonUtils.applyEnabledStyle(headerTextView, 255, diagonalStrokeView, View.VISIBLE);
                break;
            case 2:
                CommonUtils.applyEnabledStyle(headerTextView, 100, diagonalStrokeView, View.VISIBLE);
                break;
            default:
                CommonUtils.applyEnabledStyle(headerTextView, 255, diagonalStrokeView, View.GONE);
                break;
        }
        // This runs after the switch, so a group outside the cashbox is shown at alpha 100 with
        // the stroke whatever its status is.
        if (!userGroup.isInCashbox()) {
            CommonUtils.applyEnabledStyle(headerTextView, 100, diagonalStrokeView, View.VISIBLE);
        }
        return view;
    }
}
