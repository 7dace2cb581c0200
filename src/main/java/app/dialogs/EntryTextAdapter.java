package app.dialogs;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import app.async.ItemStatus;
import app.customer.CustomerGroup;
import app.notification.ZeroPaddingAdapter;

/**
 * Adapter listing customer groups by name. Inactive groups are drawn struck through. The static
 * padding, text size and color must be set before the first row is built, because they are applied
 * only to newly created views.
 */
public final class EntryTextAdapter extends ZeroPaddingAdapter {
    public static int padding;
    public static int textSize;
    public static int textColor;

    public Context context;

    public ArrayList items = new ArrayList();

    /**
     * Returns the list index of the group with this id, or -1 when no entry matches.
     */
    public final int findPositionById(long groupId) {
        for (int i = 0; i < items.size(); i++) {
            if (((CustomerGroup) items.get(i)).groupId == groupId) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return ((CustomerGroup) items.get(position)).groupId;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        TextView textView;
        if (view == null) {
            textView = new TextView(context);
            // The size is given in pixels, not scaled sp.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) textSize);
            textView.setTextColor(textColor);
            textView.setPadding(padding, padding, padding, padding);
            textView.setSingleLine();
            textView.setMaxLines(1);
        } else {
            textView = (TextView) view;
        }
        CustomerGroup group = (CustomerGroup) items.get(position);
        textView.setText(group.getText());
        if (group.getStatus() == ItemStatus.ACTIVE) {
            textView.setPaintFlags(textView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        } else {
            textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        return textView;
    }
}
