/*
 * Adapter over all product groups except the given one, sorted by ProductGroup.pool, with the
 * group for id -1 placed first. Each row shows the group's name, or the no-value label for id -1,
 * struck through unless the status is ACTIVE. getView indents names by ten spaces per ancestor and
 * pads the view. getUnpaddedView draws a fresh row without indentation or padding.
 */
package productgroups;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.async.ItemStatus;
import app.helper.DbUtility;
import app.model.tse.UIUtility;
import app.notification.ZeroPaddingAdapter;
import app.product.ProductGroup;

import text.util.StringUtils;

import com.brideto.cashbox.view.productgroups.ProductGroupsActivity;
import com.pepperm.cashbox.demo.R;

import java.util.Iterator;
import java.util.List;

public final class ProductGroupParentAdapter extends ZeroPaddingAdapter {
    public final ProductGroupsActivity activity;
    public final int padding;
    public final int textSize;
    public final int textColor;
    public final List groups;

    public ProductGroupParentAdapter(ProductGroupsActivity activity, ProductGroup productGroup) {
        this.activity = activity;
        this.padding = UIUtility.dpToPxWithContext(activity, 10);
        this.textSize = UIUtility.getThemeDimensionPixelSize(activity, R.attr.controlTextSize);
        this.textColor = UIUtility.getThemeColor(activity, R.attr.controlTextColor);
        List all = ProductGroup.getAll();
        this.groups = all;
        all.sort(ProductGroup.pool);
        // The insertion happens after sorting, so the id -1 entry stays at position 0.
        all.add(0, ProductGroup.getById(-1L));
        Iterator it = all.iterator();
        while (it.hasNext()) {
            // Removing through the iterator avoids ConcurrentModificationException. Every match is
            // dropped, and if the given group's id is -1 the prepended entry goes too.
            if (((ProductGroup) it.next()).groupId == productGroup.groupId) {
                it.remove();
            }
        }
    }

    @Override // app.notification.ZeroPaddingAdapter
    public final View getUnpaddedView(int position, ViewGroup viewGroup) {
        // No convertView is passed, so each call builds a new TextView.
        return createItemView(position, null, false);
    }

    public final TextView createItemView(int position, View convertView, boolean indented) {
        ProductGroup productGroup;
        String concat;
        TextView textView;
        ProductGroupsActivity activity2 = this.activity;
        // New views get a pixel text size (unit 0), the theme colour and a single line; recycled
        // views are not reconfigured.
        if (convertView == null) {
            textView = new TextView(activity2);
            textView.setTextSize(0, this.textSize);
            textView.setTextColor(this.textColor);
            textView.setSingleLine();
            textView.setMaxLines(1);
        } else {
            textView = (TextView) convertView;
        }
        ProductGroup productGroup2 = (ProductGroup) this.groups.get(position);
        if (indented) {
            productGroup = productGroup2;
            concat = "";
            int i = 0;
            // Example: a group two levels below a root gets twenty spaces. At 99 steps the prefix
            // is cleared instead of growing further.
            while (true) {
                if (i < 100) {
                    if (i == 99) {
                        concat = "";
                        break;
                    } else if (productGroup.parentId != -1) {
                        concat = StringUtils.concat(concat, "          ");
                        productGroup = ProductGroup.getById(productGroup.parentId);
                        i++;
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            }
        } else {
            concat = "";
            productGroup = productGroup2;
        }
        // The id -1 entry shows the no-value label whatever the indentation.
        textView.setText(productGroup2.groupId == -1 ? DbUtility.getResourceStringFor(activity2, R.string.lbl_noValue) : StringUtils.newBuilder(concat).append(productGroup2.getText()).toString());
        // Paint flag 16 is Paint.STRIKE_THRU_TEXT_FLAG, and masking with -17 (~16) clears only
        // that bit. Non-ACTIVE groups are therefore struck through, and recycled views lose a
        // stale strike.
        if (productGroup2.getStatus() == ItemStatus.ACTIVE) {
            textView.setPaintFlags(textView.getPaintFlags() & (-17));
        } else {
            textView.setPaintFlags(textView.getPaintFlags() | 16);
        }
        return textView;
    }

    @Override // android.widget.Adapter
    public final int getCount() {
        return this.groups.size();
    }

    @Override // android.widget.Adapter
    public final Object getItem(int i) {
        return this.groups.get(i);
    }

    @Override // android.widget.Adapter
    public final long getItemId(int i) {
        return ((ProductGroup) this.groups.get(i)).groupId;
    }

    @Override // android.widget.Adapter
    public final View getView(int position, View convertView, ViewGroup parent) {
        View createItemView = createItemView(position, convertView, true);
        // Padding is set on every call, recycled views included.
        int i = this.padding;
        createItemView.setPadding(i, i, i, i);
        return createItemView;
    }
}
