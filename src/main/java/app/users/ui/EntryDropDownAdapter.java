/*
 * Shows user groups as single-line text views for a drop-down list. The entry at position 0 always
 * shows a show-all label instead of its own text. Every other group whose status is not ACTIVE is
 * struck through. Text size, color and padding come from static fields shared by all instances,
 * and they are read only when a new view is built. The public activity and entries fields must be
 * set before the adapter is used.
 */
package app.users.ui;

import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brideto.cashbox.view.users.UsersActivity;
import com.pepperm.cashbox.demo.R;

import app.async.ItemStatus;

import app.group.UserGroup;

import app.notification.ZeroPaddingAdapter;

import java.util.List;

public final class EntryDropDownAdapter extends ZeroPaddingAdapter {
    public static int padding;
    public static int textSize;
    public static int textColor;

    public UsersActivity activity;

    /**
     * Position 0 is still counted and its id is returned, but its group text is never shown.
     */
    public List<UserGroup> entries;

    @Override
    public final int getCount() {
        return entries.size();
    }

    @Override
    public final Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return entries.get(position).id;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        TextView textView;
        // A recycled view keeps its size, color and padding. Only the text and the strike-through
        // flag are reset below, which is why every branch sets that flag explicitly.
        if(view == null) {
            textView = new TextView(activity);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) textSize);
            textView.setTextColor(textColor);
            textView.setPadding(padding, padding, padding, padding);
            textView.setSingleLine();
            textView.setMaxLines(1);
        } else {
            textView = (TextView)view;
        }

        UserGroup UserGroup = entries.get(position);
        if(position == 0) {
            textView.setText(R.string.lbl_showAllEntries);
            textView.setPaintFlags(textView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        } else {
            textView.setText(UserGroup.text);
            if(UserGroup.status == ItemStatus.ACTIVE) {
                textView.setPaintFlags(textView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            } else {
                textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }

        return textView;
    }

    /**
     * Always builds a new view, then removes its padding and sets the text size to 14 sp, which
     * replaces the pixel size taken from textSize.
     */
    @Override
    public final View getUnpaddedView(final int position, final ViewGroup parent) {
        final TextView textView = (TextView)getView(position, null, parent);
        textView.setPadding(0, 0, 0, 0);
        textView.setTextSize(14f);
        return textView;
    }

}
