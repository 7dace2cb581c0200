/*
 * Shows user groups as single-line text views and strikes through each group whose status is not
 * ACTIVE. Text size, color and padding are static fields shared by all instances, read when a new
 * view is built. The public activity and entries fields must be set before use. positionOfId maps
 * a group id back to its position in the list.
 */
package app.users.ui;

import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brideto.cashbox.view.users.UsersActivity;

import app.async.ItemStatus;

import app.group.UserGroup;

import app.notification.ZeroPaddingAdapter;

import java.util.List;

public final class EntryNameAdapter extends ZeroPaddingAdapter {
    public static int padding;
    public static int textSize;
    public static int textColor;

    public UsersActivity activity;

    public List<UserGroup> entries;

    /**
     * Scans the list in order and returns the index of the first group with this id. It returns -1
     * if no group matches or the list is empty. pos starts at -1, so the first element is index 0.
     */
    public final int positionOfId(long usersGroupId) {
        int pos = -1;
        for (UserGroup userGroup : entries) {
            pos++;
            if (userGroup.id == usersGroupId) {
                return pos;
            }
        }
        return -1;
    }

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
        if(view == null) {
            textView = new TextView(activity);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) textSize);
            textView.setTextColor(textColor);
            textView.setPadding(padding, padding, padding, padding);
            textView.setSingleLine();
            textView.setMaxLines(1);
        } else {
            // A recycled view keeps its styling, so the text and strike-through flag are set again
            // for each position.
            textView = (TextView)view;
        }

        UserGroup userGroup = entries.get(position);
        textView.setText(userGroup.text);
        if(userGroup.status == ItemStatus.ACTIVE) {
            textView.setPaintFlags(textView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        } else {
            textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        return textView;
    }

}
