/*
 * Shows product groups as coloured text cells in a list, with special navigation and shortcut
 * entries mixed in. notifyDataSetChanged rebuilds the entry list from the group tree around
 * selectedGroup. It also reads the cell height, text size and icon size from settings, and getView
 * then draws each entry with those values. These sizes stay zero until the first
 * notifyDataSetChanged, so that method must run before cells are drawn.
 */
package app.cashbox.ui;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brideto.cashbox.view.main.MainActivity;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;
import java.util.List;

import app.async.ItemStatus;
import app.group.FilterPredicate;
import app.model.tse.UIUtility;
import app.product.Product;
import app.product.ProductGroup;
import app.settings3.AndroidVersion;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import widget.AppTextView;

public final class ItemListAdapter extends BaseAdapter {
    /**
     * Special entries built once from the activity and put at the head of the list by
     * notifyDataSetChanged. getView and getItemId cast every entry to ProductGroup, these
     * included.
     */
    public final HomeCategory allEntry;
    public final BackCategory emptyEntry;
    public final FavoritesTopCategory favoritesEntry;
    public final SecondSellerCategory recentEntry;
    /**
     * Replaced as a whole on each refresh, never edited in place; empty until the first refresh.
     */
    public List items = new ArrayList();
    public final int verticalPadding;
    public final int horizontalPadding;
    public ProductGroup selectedGroup = ProductGroup.getById(-1L);
    public final MainActivity activity;
    /**
     * Cell height, text size and icon size, all zero until notifyDataSetChanged sets them.
     */
    public int itemHeight;
    public int textSize;
    public int iconSize;

    public ItemListAdapter(MainActivity mainActivity) {
        activity = mainActivity;
        allEntry = new HomeCategory(mainActivity);
        emptyEntry = new BackCategory(mainActivity);
        favoritesEntry = new FavoritesTopCategory(mainActivity);
        recentEntry = new SecondSellerCategory(mainActivity);
        verticalPadding = UIUtility.dpToPxWithContext(mainActivity, 2);
        horizontalPadding = UIUtility.dpToPxWithContext(mainActivity, 4);
    }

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
        return ((ProductGroup)items.get(position)).groupId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        // Only a recycled TextView is reused. Gravity and padding never change, so they are set
        // once when a cell is created.
        if (convertView instanceof TextView) {
            textView = (TextView) convertView;
        } else {
            textView = new AppTextView(parent.getContext(), null);
            textView.setGravity(Gravity.CENTER);
            textView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        }

        // Size values are applied again on every call, because a refresh may have changed them
        // since the view was recycled.
        textView.setTextSize(textSize);
        ViewGroup.LayoutParams para = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
        textView.setLayoutParams(para);

        ProductGroup productGroup = (ProductGroup) items.get(position);

        int bgColor = productGroup.getBgColor();
        int txtColor = productGroup.getTextColor();

        Drawable icon = productGroup.getIcon();
        if (icon != null) {
            // setCompoundDrawables draws with the drawable's own bounds, so the icon is first
            // sized to an iconSize square.
            icon.setBounds(0, 0, iconSize, iconSize);
        }

        textView.setTextColor(txtColor);
        textView.setText(productGroup.getText());
        textView.setCompoundDrawables(icon, null, null, null);
        textView.setCompoundDrawableTintList(ColorStateList.valueOf(txtColor));
        Drawable background = UIUtility.createRippleDrawable(parent.getContext(), bgColor, 255);
        textView.setBackground(background);

        // A recycled cell may still carry the stroke overlay of an inactive group, so the
        // foreground is cleared for every other status.
        if (productGroup.getStatus() == ItemStatus.INACTIVE) {
            Drawable overlay = UIUtility.getDrawableSafe(parent.getContext(), R.drawable.diagonalstroke);
            textView.setForeground(overlay);
        } else {
            textView.setForeground(null);
        }
        return textView;
    }

    public void notifyDataSetChanged() {
        List groups;
        itemHeight = SettingKey.COMMAND_BTN_HEIGHT.getInt();
        textSize = SettingKey.RECEIPT_FONT_SIZE.getInt();
        int space = UIUtility.dpToPxWithContext(activity, 20);
        // Icon size is the cell height less a 20 dp margin; for example, a 120 px height at
        // density 2 gives 120 - 40 = 80 px.
        iconSize = itemHeight - space;
        // Group -1 shows the root groups. Otherwise the selected group's children are shown. If it
        // has none, a root-level group falls back to the root list, and a deeper group shows its
        // siblings. allEntry and emptyEntry are added in the sibling and children cases.
        if (selectedGroup.groupId == -1L) {
            groups = ProductGroup.getChildren(-1L);
            groups.sort(ProductGroup.pool);
            groups.removeIf(new FilterPredicate(16));
        } else {
            groups = ProductGroup.getChildren(selectedGroup.groupId);
            groups.removeIf(new FilterPredicate(16));
            if (groups.isEmpty() && selectedGroup.parentId == -1L) {
                groups = ProductGroup.getChildren(-1L);
                groups.sort(ProductGroup.pool);
                groups.removeIf(new FilterPredicate(16));
            } else if (groups.isEmpty()) {
                groups = ProductGroup.getChildren(selectedGroup.parentId);
                groups.sort(ProductGroup.pool);
                groups.removeIf(new FilterPredicate(16));
                // Both inserts go to index 0, so allEntry ends up first and emptyEntry second.
                groups.add(0, emptyEntry);
                groups.add(0, allEntry);
            } else {
                groups.sort(ProductGroup.pool);
                groups.removeIf(new FilterPredicate(16));
                groups.add(0, emptyEntry);
                groups.add(0, allEntry);
            }
        }
        // Only for licensed count 2 on version 3.5 or later. recentEntry is added when
        // Product.getRatedLow is non-empty, and favoritesEntry when Product.getRatedHigh is. Both
        // go to index 0, so favoritesEntry comes first, then recentEntry, then the rest.
        if ((LicenseManager.getLicensedCount() == 2) && (LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_5))) {
            List highRated = Product.getRatedLow();
            if (highRated.size() > 0) {
                groups.add(0, recentEntry);
            }
            List lowRated = Product.getRatedHigh();
            if (lowRated.size() > 0) {
                groups.add(0, favoritesEntry);
            }
        }
        items = groups;
        super.notifyDataSetChanged();
    }
}
