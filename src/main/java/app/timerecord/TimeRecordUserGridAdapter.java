/*
 * Backs a grid of users in one of two modes, chosen by which constructor runs. Mode 0, for the
 * time-record status screen, lists every user from User.listUsers(false) and shows each user's
 * latest time record with its task, task colors and a running elapsed time. Mode 1, for the lock
 * screen, filters the users by status, cashbox assignment and search text, sorts them, and enables
 * only items whose user and group are both ACTIVE. The searchText field is shared by both modes
 * and holds a PeriodFormatter in mode 0 and a String in mode 1. Only mode 1 rebuilds the list when
 * notifyDataSetChanged is called.
 */
package app.timerecord;

import periodformat.PeriodFormatterBuilder;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.async.ItemStatus;
import app.async.SystemClock2;
import app.db.CommonUtils;
import app.database.DBManager;
import app.files2.ImageHelper;
import app.files2.Utility;
import app.group.TimeRecord;
import app.group.User;
import app.group.UserGroup;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.model.tse.UIUtility;

import text.util.StringUtils;

import com.brideto.cashbox.view.main.LockscreenActivity;
import com.brideto.cashbox.view.timeRecording.TimeRecordUserStatusActivity;
import com.pepperm.cashbox.demo.R;

import formatting.PeriodFormatter;
import period.PeriodFormatterInput;
import time.DateTimeValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public final class TimeRecordUserGridAdapter extends BaseAdapter {

	/**
	 * Selects the layout and behaviour for every adapter method: 0 for the status grid and 1 for
	 * the lock screen grid. It is fixed by the constructor.
	 */
	public final int mode;
	/**
	 * Target width and height in pixels passed to ImageHelper.loadImage for user pictures,
	 * converted from 180 dp or 200 dp depending on the screen.
	 */
	public final int thumbnailSize;
	public final int defaultBackgroundColor;
	public final int textColor;

	// search text (mode 1) or period formatter for the running time (mode 0)
	public final Object searchText;
	/**
	 * The rows shown by the grid, indexed directly by position in getItem, getItemId, getView and
	 * isEnabled. In mode 1 it is replaced each time refreshUsers runs.
	 */
	public ArrayList<User> users;
	
	// time record user status grid
	public TimeRecordUserGridAdapter(TimeRecordUserStatusActivity timeRecordUserStatusActivity) {
		super();

		this.mode = 0;
		this.thumbnailSize = UIUtility.dpToPxWithContext(timeRecordUserStatusActivity, 180);
		this.defaultBackgroundColor = UIUtility.getThemeColor(timeRecordUserStatusActivity, R.attr.listItemBackgroundColor);
		this.textColor = UIUtility.getThemeColor(timeRecordUserStatusActivity, R.attr.controlTextColor);

		// compact duration format with day, hour, minute and second fields
		PeriodFormatterBuilder builder = new PeriodFormatterBuilder();
		builder.appendField(3);
		builder.appendSuffix("T ");
		builder.appendField(4);
		builder.appendSuffix("h ");
		builder.appendField(5);
		builder.appendSuffix("m ");
		// Set after the minute field and before the second field are appended, so it is in effect
		// when the seconds field is added.
		builder.printZeroSetting = 4;
		builder.appendField(6);
		builder.appendSuffix("s");
		// Stored in searchText, which getView casts back to PeriodFormatter when it prints the
		// elapsed time in mode 0.
		this.searchText = builder.toFormatter();

		// The mode 0 list is loaded once, unfiltered and unsorted, and is never reloaded by
		// notifyDataSetChanged.
		this.users = User.listUsers(false);
	}

	// lock screen user grid
	public TimeRecordUserGridAdapter(LockscreenActivity lockscreenActivity) {
		super();

		this.mode = 1;
		this.thumbnailSize = UIUtility.dpToPxWithContext(lockscreenActivity, 200);
		this.defaultBackgroundColor = UIUtility.getThemeColor(lockscreenActivity, R.attr.listItemBackgroundColor);
		this.textColor = UIUtility.getThemeColor(lockscreenActivity, R.attr.controlTextColor);

		// Must be set before refreshUsers runs, because refreshUsers casts this field to String.
		this.searchText = "";
		refreshUsers();
	}

	@Override
	public final int getCount() {
		// Both modes read the count from the same users list, so the count is always users.size().
		switch (mode) {
		case 1:
			return users.size();
		default:
			return users.size();
		}
	}

	@Override
	public final Object getItem(int i) {
		switch (mode) {
		case 1:
			return users.get(i);
		default:
			return users.get(i);
		}
	}

	@Override
	public final long getItemId(int i) {
		switch (mode) {
		case 1:
			return users.get(i).userId;
		default:
			return users.get(i).userId;
		}
	}

	/**
	 * Builds the mode 1 list in three passes: remove ineligible users, apply the search prefix
	 * filter, then sort with User.ORDER. It must only run when searchText holds a String, which is
	 * the case in mode 1. In mode 0 the cast would throw a ClassCastException.
	 */
	public void refreshUsers() {
		final String currentSearchText = (String) searchText;
		users = User.listUsers(false); // get a fresh user list

		// remove all users that are invisible, deleted or their group is invisible or deleted
		// also remove users that are not assigned to this cashbox or whose group is not in this cashbox
		Iterator<User> it = users.iterator();
		while (it.hasNext()) {
			User user = it.next();
			UserGroup userGroup = UserGroup.getById(user.userGroupId);
			// A user is dropped if the user or the user's group is INVISIBLE or DELETED, or if
			// either one is not assigned to this cashbox. INACTIVE users stay in the list and are
			// drawn with a strike-through stroke.
			if (user.status == ItemStatus.INVISIBLE || user.status == ItemStatus.DELETED ||
				userGroup.status == ItemStatus.INVISIBLE || userGroup.status == ItemStatus.DELETED ||
				user.isCashboxAssigned() == false || userGroup.isInCashbox() == false) {

				it.remove();
			
			}
		}

		// remove users that do not match current search string
		if (currentSearchText != null && currentSearchText.length() > 0) {
			// Both the search text and the compared fields are lowercased, so the match ignores
			// case.
			final String lowerCaseSearchString = currentSearchText.toLowerCase();
			it = users.iterator();
			while (it.hasNext()) {
				User user = it.next();
				// A user is kept if the name starts with the search text or if any line of the
				// user number does. For example, with the search text "34", a user number of
				// "12\n345" matches through "\n34".
				if (user.getName().toLowerCase().startsWith(lowerCaseSearchString) == false &&
					(user.getUserNumber().toLowerCase().startsWith(lowerCaseSearchString) ||
						user.getUserNumber().toLowerCase().contains("\n"+lowerCaseSearchString)) == false) {

					it.remove();
				}
			}
		}

		// sort the list
		Collections.sort(users, User.ORDER);
	}

	@Override
	public final View getView(int i, final View recycledView, final ViewGroup viewgroup) {
		// The default label comes first but still catches only values other than 0. Mode 1
		// therefore uses the first block and mode 0 jumps to case 0.
		switch (mode) {
		default:
		{
			View view;
			if (recycledView == null) {
				// A new view is inflated only when no recycled view is given. Every setting below
				// is applied in both directions so a reused view keeps no state from its previous
				// user.
				view = StringUtils.inflate(viewgroup, R.layout.fragment_user_griditem, viewgroup, false);
			}
			else {
				view = recycledView;
			}

			final View nameBox = view.findViewById(R.id.userNameBox);
			final TextView userNameText = (TextView) view.findViewById(R.id.userNameText);
			final TextView userGroupText = (TextView) view.findViewById(R.id.userGroupText);
			final View diagonalStrokeView = view.findViewById(R.id.diagonalStrokeView);
			final ImageView userImageView = (ImageView) view.findViewById(R.id.userImageView);
			final User user = users.get(i);

			userNameText.setText(user.getName());
			final UserGroup userGroup = UserGroup.getById(user.userGroupId);
			userGroupText.setText(userGroup.text);
			
			view.setBackground(UIUtility.createRippleDrawable(viewgroup.getContext(), user.getColorOrDefault(defaultBackgroundColor), 255));
			
			// The text color must be set before the image is loaded, because a black-and-white
			// image is tinted with the name text's current color.
			final int itemColor = user.getColor(viewgroup.getContext(), textColor);
			userNameText.setTextColor(itemColor);
			userGroupText.setTextColor(itemColor);

			// determine if item is enabled or disabled and apply style
			if (user.status == ItemStatus.INVISIBLE || userGroup.status == ItemStatus.INVISIBLE) {
				// The three cases differ only in text alpha (100 or 255) and whether the diagonal
				// stroke is visible. INVISIBLE is checked before INACTIVE, so it takes priority.
				CommonUtils.applyEnabledStyle(userNameText, 100, diagonalStrokeView, View.VISIBLE);
			}
			else if (user.status == ItemStatus.INACTIVE || userGroup.status == ItemStatus.INACTIVE) {
				CommonUtils.applyEnabledStyle(userNameText, 255, diagonalStrokeView, View.VISIBLE);
			}
			else {
				CommonUtils.applyEnabledStyle(userNameText, 255, diagonalStrokeView, View.GONE);
			}

			// add image if present
			final String imagePath = user.getImagePath();
			if (imagePath.length() > 0) {
				final Bitmap bitmap = ImageHelper.loadImage(viewgroup.getContext(), imagePath, thumbnailSize, thumbnailSize, true);
				userImageView.setImageBitmap(bitmap);
				userImageView.setVisibility(View.VISIBLE);

				if (ImageHelper.isBlackAndWhite(bitmap)) {
					userImageView.getDrawable().setTint(userNameText.getCurrentTextColor());
					userImageView.setScaleType(ScaleType.CENTER_INSIDE); // when we are using the black/white pictogram style, use proper scaling
				}
				else {
					userImageView.setScaleType(ScaleType.CENTER_CROP);
				}

				// When a picture is shown, the name is limited to one line and its box is anchored
				// to the bottom. The opposite rule is removed first because a recycled view may
				// still carry it.
				userNameText.setMaxLines(1);
				userNameText.setSingleLine(true);
				ViewGroup.LayoutParams lp = nameBox.getLayoutParams();
				((RelativeLayout.LayoutParams)lp).removeRule(RelativeLayout.CENTER_VERTICAL);
				((RelativeLayout.LayoutParams)lp).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				nameBox.setLayoutParams(lp);
			}
			else {
				userImageView.setVisibility(View.GONE);
				// Without a picture, the name may wrap to five lines and its box is centered
				// vertically.
				userNameText.setMaxLines(5);
				userNameText.setSingleLine(false);
				ViewGroup.LayoutParams lp = nameBox.getLayoutParams();
				((RelativeLayout.LayoutParams)lp).removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				((RelativeLayout.LayoutParams)lp).addRule(RelativeLayout.CENTER_VERTICAL);
				nameBox.setLayoutParams(lp);
			}
			return view;
		}
		case 0:
		{
			View view;
			if (recycledView == null) {
				view = StringUtils.inflate(viewgroup, R.layout.fragment_timerecord_userstatus_griditem, viewgroup, false);
			}
			else {
				view = recycledView;
			}

			final ImageView userImageView = (ImageView) view.findViewById(R.id.userImageView);
			final TextView userNameText = (TextView) view.findViewById(R.id.userNameText);
			final ImageView taskImageView = (ImageView) view.findViewById(R.id.taskImageView);
			final TextView timeRecordTaskText = (TextView) view.findViewById(R.id.timeRecordTaskText);
			final TextView timeRecordTimeText = (TextView) view.findViewById(R.id.timeRecordTimeText);
			final View diagonalStrokeView = view.findViewById(R.id.diagonalStrokeView);
			
			final User user = users.get(i);
			// The latest record decides the task text, elapsed time and colors. A null record or a
			// recordId of -1 is treated as having no record.
			final TimeRecord timeRecord = TimeRecord.findLatestForUser(user);
			userNameText.setText(user.getName());
			// Any exception while binding is logged by the outer catch, and the view is returned
			// as bound up to that point.
			try {
				// add image if present
				final String imagePath = user.getImagePath();
				if (imagePath.length() > 0) {
					userNameText.setMaxLines(1);
					final Bitmap bitmap = ImageHelper.loadImage(viewgroup.getContext(), imagePath, thumbnailSize, thumbnailSize, true);
					userImageView.setImageBitmap(bitmap);
					if (ImageHelper.isBlackAndWhite(bitmap)) {
						userImageView.getDrawable().setTint(userNameText.getCurrentTextColor());
						userImageView.setScaleType(ScaleType.FIT_CENTER); // when we are using the black/white pictogram style, use proper scaling
					}
					else {
						userImageView.setScaleType(ScaleType.CENTER_CROP);
					}
					userImageView.setVisibility(View.VISIBLE);
				}
				else {
					userImageView.setVisibility(View.GONE);
					// The old bitmap is cleared so a recycled view does not keep the previous
					// user's picture.
					userImageView.setImageBitmap(null);
					userNameText.setMaxLines(5);
				}
				
				// default colors, overridden by the task color of an existing time record
				int bgColor = defaultBackgroundColor;
				int textColorLocal = textColor;
				if (timeRecord != null && timeRecord.recordId != -1L) { // a time record exists for this user
					timeRecordTaskText.setVisibility(View.VISIBLE);
					timeRecordTaskText.setText(timeRecord.task.name);
					if (timeRecord.timeZoneTime != null) {
						timeRecordTimeText.setVisibility(View.VISIBLE);
						try {
							DateTimeValue now = SystemClock2.getCurrentTime();
							// Elapsed milliseconds from the record's time to now. It is set to 0
							// when both refer to the same DateTimeValue object. Any exception in
							// this block, including one from subtractExact, shows the unknown
							// label instead of a time.
							long diff = (now == timeRecord.timeZoneTime ? 0 : DBManager.subtractExact(now.getMillis(), timeRecord.timeZoneTime.getMillis()));
							PeriodFormatterInput periodFormatter = new PeriodFormatterInput(diff);
							timeRecordTimeText.setText(((PeriodFormatter) searchText).print(periodFormatter));
						}
						catch (Exception e) {
							// show an unknown time if the period cannot be formatted
							AppLogger.warnException("TimeRecordUserStatusGridViewAdapter.getView: caught error while parsing period", e);
							timeRecordTimeText.setText(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_unknown));
						}
					}
					else {
						timeRecordTimeText.setVisibility(View.GONE);
					}
					
					// The task's parsed color is cached on the task object, so the parse runs only
					// while colorValue is null. A bgColor that cannot be parsed becomes 0.
					if (timeRecord.task.colorValue == null) {
						timeRecord.task.colorValue = Utility.parseColorOrDefault(0, timeRecord.task.bgColor);
					}
					// A color value of 0 is treated as "no task color", so the theme background is
					// kept.
					if (timeRecord.task.colorValue != 0) {
						bgColor = timeRecord.task.colorValue;
					}
					view.setBackgroundColor(bgColor);
					// All three texts use the task's resolved color, with the theme text color
					// passed in as the fallback.
					userNameText.setTextColor(timeRecord.task.resolveColor(textColorLocal));
					timeRecordTaskText.setTextColor(timeRecord.task.resolveColor(textColorLocal));
					timeRecordTimeText.setTextColor(timeRecord.task.resolveColor(textColorLocal));
					
					final String taskImagePath = timeRecord.task.getImagePath();
					if (taskImagePath != null && taskImagePath.length()>0) {
						taskImageView.setVisibility(View.VISIBLE);
						final Bitmap bitmap = ImageHelper.loadImage(viewgroup.getContext(), taskImagePath, -1, -1, true);
						taskImageView.setImageBitmap(bitmap);
						// Texts are left-aligned when a task image sits beside them and centered
						// when there is none.
						timeRecordTaskText.setGravity(Gravity.LEFT);
						timeRecordTimeText.setGravity(Gravity.LEFT);
						if (ImageHelper.isBlackAndWhite(bitmap)) {
							taskImageView.getDrawable().setTint(userNameText.getCurrentTextColor());
							taskImageView.setScaleType(ScaleType.CENTER_INSIDE);
						}
						else {
							taskImageView.setScaleType(ScaleType.CENTER_CROP);
						}
					}
					else {
						taskImageView.setVisibility(View.GONE);
						timeRecordTaskText.setGravity(Gravity.CENTER_HORIZONTAL);
						timeRecordTimeText.setGravity(Gravity.CENTER_HORIZONTAL);
					}
				}
				else {
					// Without a record, the view is reset to theme colors and all task views are
					// hidden, undoing any state left in a recycled view.
					view.setBackgroundColor(bgColor);
					userNameText.setTextColor(textColorLocal);
					taskImageView.setVisibility(View.GONE);
					timeRecordTaskText.setVisibility(View.GONE);
					timeRecordTimeText.setVisibility(View.GONE);
				}

				// Status styling runs after the task colors, so the alpha is applied on top of the
				// color already set for the name.
				ItemStatus userStatus = user.status;
				ItemStatus userGroupStatus = UserGroup.getById(user.userGroupId).status;
				if (userStatus == ItemStatus.INVISIBLE || userGroupStatus == ItemStatus.INVISIBLE) {
					userNameText.setTextColor(userNameText.getTextColors().withAlpha(100));
					diagonalStrokeView.setVisibility(View.VISIBLE);
				}
				else if (userStatus == ItemStatus.INACTIVE || userGroupStatus == ItemStatus.INACTIVE) {
					userNameText.setTextColor(userNameText.getTextColors().withAlpha(255));
					diagonalStrokeView.setVisibility(View.VISIBLE);
				}
				else {
					userNameText.setTextColor(userNameText.getTextColors().withAlpha(255));
					diagonalStrokeView.setVisibility(View.GONE);
				}
			}
			catch (Exception e) {
				AppLogger.warnException("TimeRecordUserStatusGridViewAdapter.getView: caught error ", e);
			}
			return view;
		}
		}
	}

	@Override
	public boolean isEnabled(int position) {
		switch (mode) {
		case 1:
			// In mode 1, only users whose own status and group status are both ACTIVE can be
			// selected. INACTIVE users are still shown but cannot be tapped.
			return users.get(position).status == ItemStatus.ACTIVE && UserGroup.getById(users.get(position).userGroupId).status == ItemStatus.ACTIVE;
		default:
			return super.isEnabled(position);
		}
	}

	@Override
	public void notifyDataSetChanged() {
		switch (mode) {
		case 1:
			// The list is rebuilt before the superclass notifies observers, so the grid reads the
			// refreshed filtered and sorted list.
			refreshUsers();
			super.notifyDataSetChanged();
			break;
		default:
			super.notifyDataSetChanged();
			break;
		}		
	}
}
