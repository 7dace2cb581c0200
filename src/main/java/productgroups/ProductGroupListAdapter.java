/*
 * Adapter over every product group, loaded once and sorted by ProductGroup.pool in the
 * constructor, showing each group as an indented, colour-styled list row. Indentation grows by 20
 * dp per ancestor, found by following parentId up to -1. A chain that reaches 99 steps is logged,
 * marked with "!!! " and drawn without indentation. Status and cashbox membership decide the text
 * alpha and whether the diagonal stroke shows.
 */
package productgroups;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.db.CommonUtils;
import app.log.AppLogger;
import app.model.tse.UIUtility;
import app.product.ProductGroup;

import text.util.StringUtils;

import com.brideto.cashbox.view.productgroups.ProductGroupsActivity;
import com.pepperm.cashbox.demo.R;

import java.util.List;

public final class ProductGroupListAdapter extends BaseAdapter {
    /**
     * Pixel width added per ancestor level, converted from 20 dp.
     */
    public final int indent;
    public final List groups;
    public final int margin;

    public ProductGroupListAdapter(ProductGroupsActivity activity) {
        this.margin = UIUtility.getThemeDimensionPixelSize(activity, R.attr.listviewDetailScreenDistance);
        this.indent = UIUtility.dpToPxWithContext(activity, 20);
        List all = ProductGroup.getAll();
        this.groups = all;
        // The list is sorted in place once, so rows keep this order for the adapter's lifetime.
        all.sort(ProductGroup.pool);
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
        View view;
        // A recycled row is reused as is; every property set below is reset on each call, so
        // nothing from its previous position survives.
        if (convertView == null) {
            view = StringUtils.inflate(parent, R.layout.fragment_simplelistitem_small, parent, false);
        } else {
            view = convertView;
        }
        TextView textView = (TextView) view.findViewById(R.id.simpleListItemText);
        View viewById = view.findViewById(R.id.diagonalStrokeView);
        ProductGroup productGroup = (ProductGroup) this.groups.get(position);
        view.setBackground(UIUtility.createStateDrawable(parent.getContext(), productGroup.getBgColor(), 255, 0, true, this.margin));
        textView.setTextColor(productGroup.getTextColor());
        int i = 0;
        int i2 = 0;
        String str = "";
        ProductGroup productGroup2 = productGroup;
        // Example: a group whose parent has a root parent (parentId -1) takes two steps, giving a
        // margin of 2 * indent, while a top-level group keeps margin 0.
        while (true) {
            if (i < 100) {
                // Reaching 99 ancestors is reported as a loop in the parent links, and the row is
                // prefixed and drawn flush left.
                if (i == 99) {
                    AppLogger.errorTagged("Speedy", "ProductGroupListViewAdapter.getView: endless hierarchy loop for product group " + productGroup2.text);
                    str = "!!! ";
                    i2 = 0;
                    break;
                } else if (productGroup2.parentId != -1) {
                    i2 += this.indent;
                    productGroup2 = ProductGroup.getById(productGroup2.parentId);
                    i++;
                } else {
                    break;
                }
            } else {
                break;
            }
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();
        layoutParams.leftMargin = i2;
        textView.setLayoutParams(layoutParams);
        textView.setText(str + productGroup.getText());
        textView.setMaxLines(3);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        // Ordinal 1 keeps full alpha with the stroke visible, ordinal 2 dims to alpha 100 with the
        // stroke visible, and any other status shows full alpha with the stroke gone (8).
        int ordinal = productGroup.getStatus().ordinal();
        if (ordinal != 1) {
            if (ordinal != 2) {
                CommonUtils.applyEnabledStyle(textView, 255, viewById, 8);
            } else {
                CommonUtils.applyEnabledStyle(textView, 100, viewById, 0);
            }
        } else {
            CommonUtils.applyEnabledStyle(textView, 255, viewById, 0);
        }
        // This runs after the status branch, so a group outside the cashbox is dimmed and struck
        // whatever its status.
        if (!productGroup.isInCashbox()) {
            CommonUtils.applyEnabledStyle(textView, 100, viewById, 0);
        }
        return view;
    }
}
