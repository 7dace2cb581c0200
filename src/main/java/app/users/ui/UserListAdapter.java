/*
 * Builds the list of users shown on the users screen and draws each user as a row with name,
 * colors, status styling and an optional image. The constructor reads theme sizes and colors once,
 * loads the users, drops those that fail the search or group filter, and sorts the rest with
 * User.ORDER. getView then draws only from that entries list. positionOfId finds a user's row by
 * id.
 */
package app.users.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brideto.cashbox.view.users.UsersActivity;
import com.pepperm.cashbox.demo.R;

import app.async.ItemStatus;

import app.db.CommonUtils;

import app.files2.ImageHelper;

import app.group.User;
import app.group.UserGroup;

import app.model.tse.UIUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public final class UserListAdapter extends BaseAdapter {
    public final ArrayList<User> entries;
    /**
     * 70 dp in pixels. It is used both as the size images load at and as the default image width.
     */
    public final int imageSize;
    public final int detailDistance;
    public final int backgroundColor;
    public final int textColor;

    public UserListAdapter(final UsersActivity activity, long groupID, String searchString) {
        super();

        this.imageSize = UIUtility.dpToPxWithContext(activity, 70);
        this.detailDistance = UIUtility.getThemeDimensionPixelSize(activity, R.attr.listviewDetailScreenDistance);
        this.backgroundColor = UIUtility.getThemeColor(activity, R.attr.listItemBackgroundColor);
        this.textColor = UIUtility.getThemeColor(activity, R.attr.controlTextColor);

        this.entries = User.listUsers(false);

        // filter
        if(searchString != null && searchString.length() > 0) {
            // Both sides are lowercased, so matching ignores case. A user stays if the name
            // contains the text, the number starts with it, or any later line of the number starts
            // with it. For example, the search ab keeps the number 100 then ab7 on a new line,
            // through the line-break check.
            String filterString = searchString.toLowerCase();
            for(Iterator<User> it = this.entries.iterator(); it.hasNext();) {
                User e = it.next();
                if (!e.getName().toLowerCase().contains(filterString) && !e.getUserNumber().toLowerCase().startsWith(filterString) && !e.getUserNumber().toLowerCase().contains("\n" + filterString)) {
                    it.remove();
                }
            }
        }
        // -1 means no group filter. The search filter runs first, then the group filter, then the
        // sort.
        if(groupID != -1) {
            for (Iterator<User> it = this.entries.iterator(); it.hasNext(); ) {
                User e = it.next();
                if(e.userGroupId != groupID) {
                    it.remove();
                }
            }
        }
        Collections.sort(entries, User.ORDER);
    }

    /**
     * Returns the row index of the first user with this id, or -1 if none matches.
     */
    public final int positionOfId(long itemId) {
        int pos = -1;
        for (User entry : entries) {
            pos++;
            if (entry.id == itemId) {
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
    public final View getView(final int position, View itemView, ViewGroup parent) {
        // A row is inflated only when none is recycled. Background, text, style and image
        // visibility are set again on each call, so a reused row does not keep an earlier user's
        // look.
        if (itemView == null) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_user_listitem, parent, false);
        }
        final TextView dataTextView = itemView.findViewById(R.id.userNameTextView);
        final View diagonalStrokeView = itemView.findViewById(R.id.diagonalStrokeView);
        final ImageView imageView = itemView.findViewById(R.id.userImageView);

        final User user = entries.get(position);

        itemView.setBackground(UIUtility.createStateDrawable(parent.getContext(), user.getColorOrDefault(this.backgroundColor), 255, Color.TRANSPARENT, true, this.detailDistance));
        dataTextView.setText(user.getName());
        dataTextView.setTextColor(user.getColor(parent.getContext(), this.textColor));

        // visual indication that the user or its group is hidden, inactive or not assigned to this cashbox
        ItemStatus userStatus = user.status;
        ItemStatus userGroupStatus = UserGroup.getById(user.userGroupId).status;
        // The first branch takes priority: an INVISIBLE user or group, or a missing cashbox
        // assignment, gets the first style. For example, an inactive user in a hidden group gets
        // the value 100. INACTIVE applies only when none of those hold, and every other row gets
        // the last style.
        if(userStatus == ItemStatus.INVISIBLE || userGroupStatus == ItemStatus.INVISIBLE ||
                !user.isCashboxAssigned() || (!UserGroup.getById(user.userGroupId).isInCashbox())) {
            CommonUtils.applyEnabledStyle(dataTextView, 100, diagonalStrokeView, 0);
        } else if(userStatus == ItemStatus.INACTIVE || userGroupStatus == ItemStatus.INACTIVE) {
            CommonUtils.applyEnabledStyle(dataTextView, 255, diagonalStrokeView, 0);
        } else {
            CommonUtils.applyEnabledStyle(dataTextView, 255, diagonalStrokeView, 8);
        }

        // image
        String imageFileName = user.getImagePath();
        // An empty image path hides the image view entirely.
        if (imageFileName.length() > 0) {
            Bitmap b = ImageHelper.loadImage(parent.getContext(), imageFileName, imageSize, imageSize, true);
            imageView.setImageBitmap(b);
            imageView.setVisibility(View.VISIBLE);

            // limit image width if the container width is smaller than 4*imageSize
            if(parent.getMeasuredWidth() < 4*imageSize) {
                imageView.getLayoutParams().width = parent.getMeasuredWidth() / 4;
            } else {
                imageView.getLayoutParams().width = imageSize;
            }
            // Black-and-white images are tinted with the row's text color and shown whole. Other
            // images are cropped to fill the frame.
            if(ImageHelper.isBlackAndWhite(b)) {
                imageView.getDrawable().setTint(dataTextView.getCurrentTextColor());
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            } else {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        } else {
            imageView.setVisibility(View.GONE);
        }

        return itemView;
    }

}
