/*
 * Grid adapter that draws one cell per time-record task from items, coloured from the task, with
 * an optional image and the task name. When highlightSelected is set, the cell whose task matches
 * tagColor gets a blinking border and the time elapsed since that record, printed with the period
 * formatter built in the constructor. tagColor is the result of TimeRecord.findLatestForUser for
 * tagDatatype, looked up again on each notifyDataSetChanged. Callers therefore set tagDatatype and
 * items and then call it.
 */
package app.timerecord;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.async.ItemStatus;
import app.async.SystemClock2;
import app.core.TypedHolder;
import app.database.DBManager;
import app.files2.ImageHelper;
import app.files2.Utility;
import app.group.TimeRecord;
import app.group.TimeRecordTask;
import app.group.User;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.model.tse.UIUtility;
import app.settings3.SettingKey;

import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;

public final class TaskGridAdapter extends BaseAdapter {
    public final int backgroundColor;
    /**
     * One shared animation instance, started on the highlighted cell's border.
     */
    public final Animation blinkAnimation;
    /**
     * Prints three period fields, each followed by its suffix "T ", "h " or "m "; built once
     * because getView uses it on every highlighted bind.
     */
    public final formatting.PeriodFormatter periodFormatter;
    public final int imageSize;

    /**
     * The record whose task gets highlighted; null leaves every cell unhighlighted.
     */
    public TimeRecord tagColor = null;

    /**
     * Applied to each cell's layout height on every bind.
     */
    public int itemHeight = 50;
    /**
     * Base text size: the task name uses it plus 2 and the elapsed-time text uses it as is, so the
     * default 20 gives 22 and 20.
     */
    public int textSize = 20;
    public User tagDatatype = null;
    public ArrayList items;
    public boolean highlightSelected;

    public TaskGridAdapter(Context context) {
        super();
        imageSize = UIUtility.dpToPxWithContext(context, 70);
        backgroundColor = UIUtility.getThemeColor(context, R.attr.receiptBoxBackgroundColor);
        blinkAnimation = AnimationUtils.loadAnimation(context, R.anim.infinte_fade_fast);
        periodformat.PeriodFormatterBuilder builder = new periodformat.PeriodFormatterBuilder();
        builder.appendField(3);
        builder.appendSuffix("T ");
        builder.appendField(4);
        builder.appendSuffix("h ");
        builder.printZeroSetting = 4;
        builder.appendField(5);
        builder.appendSuffix("m ");
        periodFormatter = builder.toFormatter();
    }

    @Override
    public final int getCount() {
        ArrayList arraylist = items;
        // A null list counts as empty, so getView is never asked for a row in that case.
        return arraylist == null ? 0 : arraylist.size();
    }

    @Override
    public final Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // -1 means no item when the list is null.
        return items == null ? -1L : ((TimeRecordTask)items.get(position)).id;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        final View view;
        if (convertView == null)
            view = aavax.xml.stream.a_2.b(parent, R.layout.fragment_task_griditem, parent, false);
        else
            view = convertView;
        final ImageView image = (ImageView)view.findViewById(R.id.taskImage);
        final TextView text = (TextView)view.findViewById(R.id.taskText);
        final ImageView diagonal = (ImageView)view.findViewById(R.id.diagonalStrokeView);
        final TextView indicatorTextView = (TextView)view.findViewById(R.id.indicatorTextView);
        final View indicatorBorderView = view.findViewById(R.id.indicatorBorder);
        final TimeRecordTask task = (TimeRecordTask)items.get(position);
        // Set on every bind so a recycled cell also picks up a changed itemHeight.
        view.getLayoutParams().height = itemHeight;

        // Example: a transparency setting of 40 gives 255 - 102 = 153; 0 gives 255 and 100 gives
        // 0.
        final int rippleColor = (int)(255.0 - (SettingKey.BUTTON_TRANSPARENCY.getIntValue() * 2.55));
        // the parsed task color is cached on the task
        if (task.colorValue == null) {
            task.colorValue = Utility.parseColorOrDefault(0, task.bgColor);
        }
        int color = task.colorValue;
        // 0 means the task has no colour of its own, so the theme's receipt box colour is used and
        // the text colour contrasts with that instead.
        if (color == 0) {
            color = backgroundColor;
        }
        final int textColor = UIUtility.getContrastColor(color);

        // Inactive tasks with a name are drawn with the diagonal stroke; an inactive task with an
        // empty name gets colour 0 and no stroke; active tasks always use their colour without a
        // stroke.
        if (task.status == ItemStatus.INACTIVE) {
            if (task.name.length() > 0) {
                diagonal.setVisibility(View.VISIBLE);
                view.setBackground(UIUtility.createRippleDrawable(parent.getContext(), color, rippleColor));
            } else {
                diagonal.setVisibility(View.INVISIBLE);
                view.setBackground(UIUtility.createRippleDrawable(parent.getContext(), 0, rippleColor));
            }
        } else {
            diagonal.setVisibility(View.INVISIBLE);
            view.setBackground(UIUtility.createRippleDrawable(parent.getContext(), color, rippleColor));
        }

        try {
            String imageName;
            Bitmap imageBitmap;
            imageName = task.getImagePath();
            if (imageName.length() > 0) {
                image.setVisibility(View.VISIBLE);
                imageBitmap = ImageHelper.loadImage(parent.getContext(), task.getImagePath(), imageSize, imageSize, true);
                image.setImageBitmap(imageBitmap);
                // Black-and-white images are tinted with the text colour and fit whole; colour
                // images are cropped to fill the cell.
                if (ImageHelper.isBlackAndWhite(imageBitmap)) {
                    image.getDrawable().setTint(textColor);
                    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                } else {
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            } else {
                image.setVisibility(View.GONE);
                image.setImageBitmap(null);
            }
            // Example: number "12" and name "Tea" show as "12" above "Tea"; an empty number shows
            // only the name.
            if (SettingKey.SHOW_PRODUCT_NUMBER.isEnabled() && task.taskNumber.length() > 0)
                text.setText(task.taskNumber + "\n" + task.name);
            else
                text.setText(task.name);
            text.setTextSize(textSize + 2);
            indicatorTextView.setTextSize(textSize);
            text.setTextColor(textColor);
            indicatorTextView.setTextColor(textColor);
            if (highlightSelected && tagColor != null && task.id == tagColor.task.id) {
                indicatorBorderView.setVisibility(View.VISIBLE);
                // Started only when no animation runs, so rebinding the highlighted cell does not
                // restart the blink.
                if (indicatorBorderView.getAnimation() == null)
                    indicatorBorderView.startAnimation(blinkAnimation);
                try {
                    long diff;
                    time.DateTime dateTime = tagColor.timeZoneTime;
                    time.DateTime instant = SystemClock2.getCurrentTime();
                    // Reference equality of the two DateTime objects; when they are the same
                    // object the elapsed time is zero.
                    if (dateTime == instant)
                    {
                        diff = 0L;
                    }
                    else
                    {
                        long m1 = vb.f_2.c(dateTime);
                        diff = DBManager.subtractExact(instant.getMillis(), m1);
                    }
                    indicatorTextView.setText(periodFormatter.print(new vb.u_2(diff)));
                } catch (Exception e) {
                    AppLogger.warnException("TimeRecordOverviewTaskGridViewAdapter.getView: caught error while parsing period", e);
                    // Any failure while working out or printing the period shows the unknown label
                    // instead of a time.
                    indicatorTextView.setText(DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_unknown));
                }
            } else {
                // Unhighlighted cells stop the blink and clear the text, because a recycled view
                // may have been the highlighted one.
                indicatorBorderView.clearAnimation();
                indicatorBorderView.setVisibility(View.GONE);
                indicatorTextView.setText(null);
            }
        } catch (Exception e) {
            // A failure here leaves the cell partly bound but still returns it, so one bad task
            // does not break the whole grid.
            AppLogger.warnException("TimeRecordOverviewTaskGridViewAdapter.getView: caught error", e);
        }
        return view;
    }

    @Override
    public final void notifyDataSetChanged() {
        // Looked up before the superclass call so the redraw that follows uses the new record.
        tagColor = TimeRecord.findLatestForUser(tagDatatype);
        super.notifyDataSetChanged();
    }
}
