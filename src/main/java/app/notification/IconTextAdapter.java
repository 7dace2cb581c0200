/*
 * List adapter that shows one themed TextView per string, with an optional icon on its left. Items
 * come either from a list of strings or from string resource ids resolved through DbUtility. Text
 * size, colour and a 10 dp padding are read from the theme once in the constructor and applied to
 * each newly created row.
 */
package app.notification;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.helper.DbUtility;
import app.model.tse.UIUtility;

import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;
import java.util.List;

public final class IconTextAdapter extends ZeroPaddingAdapter {
    public final ArrayList icons;
    public final ArrayList items;
    public final int padding;
    public final int textColor;
    public final int textSize;

    public IconTextAdapter(Context context, List arrayList) {
        ArrayList arrayList2 = new ArrayList();
        // The items list is copied, so later changes to the caller's list do not reach the
        // adapter.
        items = new ArrayList(arrayList);
        icons = new ArrayList(arrayList2);
        padding = UIUtility.dpToPxWithContext(context, 10);
        textSize = UIUtility.getThemeDimensionPixelSize(context, R.attr.controlTextSize);
        textColor = UIUtility.getThemeColor(context, R.attr.controlTextColor);
    }

    public IconTextAdapter(Context context, int[] iArr) {
        this(context, resolveResourceStrings(iArr));
    }

    private static ArrayList resolveResourceStrings(int[] iArr) {
        ArrayList arrayList = new ArrayList();
        // Ids are resolved in order, so item positions match the array's indexes.
        for (int resolveResourceString : iArr) {
            arrayList.add(DbUtility.resolveResourceString(DbUtility.resources, resolveResourceString));
        }
        return arrayList;
    }

    public final int getCount() {
        return items.size();
    }

    public final Object getItem(int i) {
        return items.get(i);
    }

    public final long getItemId(int i) {
        return 0;
    }

    public final View getView(int i, View view, ViewGroup viewGroup) {
        TextView textView;
        if (view == null) {
            textView = new TextView(viewGroup.getContext());
            // Unit 0 is TypedValue.COMPLEX_UNIT_PX, because textSize was read from the theme as a
            // pixel size.
            textView.setTextSize(0, (float) textSize);
            textView.setTextColor(textColor);
            int i2 = padding;
            textView.setPadding(i2, i2, i2, i2);
        } else {
            textView = (TextView) view;
        }
        textView.setText((CharSequence) items.get(i));
        // A row without a matching icon clears its drawable, because a recycled view may still
        // show the icon of an earlier row.
        if (icons.size() >= i + 1) {
            textView.setCompoundDrawablesWithIntrinsicBounds((Drawable) icons.get(i), null, null, null);
        } else {
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        return textView;
    }
}
