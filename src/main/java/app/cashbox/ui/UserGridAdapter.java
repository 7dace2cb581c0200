/*
 * Backs a grid of user cells with the shared static login list. Count, item and id are read from
 * User.loggedInUsers on each call, and getView fills one reused or inflated cell per user. Theme
 * colours are read once in the constructor and serve as fallbacks for users without their own.
 */
package app.cashbox.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.group.User;
import app.group.UserGroup;
import app.model.tse.UIUtility;
import com.pepperm.cashbox.demo.R;

/**
 * The users that are logged in at the moment (User.loggedInUsers), for the user bar of the main
 * and the time recording screens. It reads the list live, so notifyDataSetChanged shows logins and
 * logoffs. The current user is shown with full opacity, the others dimmed.
 */
public final class UserGridAdapter extends BaseAdapter {

    public final Activity activity;
    public final int defaultBackgroundColor;
    public final int textColor;

    public UserGridAdapter(Activity activity) {
        this.activity = activity;
        this.defaultBackgroundColor = UIUtility.getThemeColor(activity, R.attr.listItemBackgroundColor);
        this.textColor = UIUtility.getThemeColor(activity, R.attr.controlTextColor);
    }

    @Override
    public int getCount() {
        return User.loggedInUsers.size();
    }

    @Override
    public Object getItem(int position) {
        return User.loggedInUsers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the user's userId, not the row index, so an id stays with its user when others
        // log in or off.
        return ((User) User.loggedInUsers.get(position)).userId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell keeps whatever the previous user set, so every property below must be
        // set again on each call.
        View view = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_user_griditem, parent, false);
        TextView userNameText = view.findViewById(R.id.userNameText);
        TextView userGroupText = view.findViewById(R.id.userGroupText);
        ImageView userImageView = view.findViewById(R.id.userImageView);
        View diagonalStrokeView = view.findViewById(R.id.diagonalStrokeView);

        User user = (User) getItem(position);
        userNameText.setText(user.getName());
        userGroupText.setText(UserGroup.getById(user.userGroupId).text);
        view.setBackground(UIUtility.createRippleDrawable(parent.getContext(), user.getColorOrDefault(defaultBackgroundColor), 255));
        int itemColor = user.getColor(parent.getContext(), textColor);
        userNameText.setTextColor(itemColor);
        userGroupText.setTextColor(itemColor);
        // Both views are hidden on every call, which also resets them on a recycled cell.
        userImageView.setVisibility(View.GONE);
        diagonalStrokeView.setVisibility(View.GONE);
        // With three users logged in, the current user's cell is opaque and the other two show at
        // 60 %.
        view.setAlpha(user.isCurrent() ? 1.0f : 0.6f);
        return view;
    }
}
