/*
 * List adapter for one user's time records within a date interval, with a header row first.
 * Position 0 is the header with the user's name and image and the interval's labels; every later
 * position p shows items at p - 1. loadRecords fills items from the TimeRecords table, newest
 * first. It runs on construction and again on each notifyDataSetChanged, so every refresh rereads
 * the database.
 */
package app.timerecord;

import android.content.Context;
import android.database.Cursor;
import org.sqlite.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.async.DateIntervalEnum;
import app.db.CashboxDbHelper;
import app.files2.ImageHelper;
import app.files2.Utility;
import app.group.TimeRecord;
import app.group.TimeRecordTask;
import app.group.User;
import app.model.tse.UIUtility;
import app.settings3.PendingTask;
import app.settings3.SettingKey;
import com.brideto.cashbox.view.timeRecording.TimeRecordOverviewActivity;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;

public final class TimeRecordAdapter extends BaseAdapter {

    public final int backgroundColor;
    /**
     * Fixed for the adapter's life together with dateInterval; both filter the query and fill the
     * header, so a different user or interval needs a new adapter.
     */
    public final User user;
    public final DateIntervalEnum dateInterval;
    /**
     * Read once from the receipt font size setting; sizes derive from it, e.g. 16 gives 19 for the
     * title, 18 for the user name and 13 for a row's time text.
     */
    public final int fontSize;
    public final int imageSize;
    public ArrayList items = new ArrayList();
    public final int textColor;

    public TimeRecordAdapter(TimeRecordOverviewActivity parent, User user, DateIntervalEnum interval) {
        super();
        this.imageSize = UIUtility.dpToPxWithContext(parent, 70);
        this.fontSize = SettingKey.RECEIPT_FONT_SIZE.getIntValue();
        this.backgroundColor = UIUtility.getThemeColor(parent, R.attr.receiptBoxBackgroundColor);
        this.textColor = UIUtility.getThemeColor(parent, R.attr.controlTextColor);
        this.user = user;
        this.dateInterval = interval;
        // Runs last, after user and dateInterval are assigned, because the query reads both.
        loadRecords();
    }

    @Override
    public final int getCount() {
        // The extra row is the header, so an empty result still shows one row.
        return items.size() + (1);
    }

    @Override
    public final Object getItem(int position) {
        if (position == 0) {
            return null;
        }
        // Example: position 3 maps to items index 2.
        return items.get(position + (-1));
    }

    @Override
    public final long getItemId(int position) {
        if (position == 0) {
            // The header has no record, so it reports -1.
            return (-1);
        }
        return ((TimeRecord)items.get(position + (-1))).recordId;
    }

    @Override
    public final int getItemViewType(int position) {
        // Separate types keep header and record rows from being recycled into each other;
        // getViewTypeCount must stay 2 to match.
        return position == 0 ? 0 : 1;
    }

    @Override
    public final int getViewTypeCount() {
        return 2;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (position == 0) {
            if (view == null) {
                view = aavax.xml.stream.a_2.b(parent, R.layout.fragment_timerecord_head_listitem, parent, false);
            }
            TextView titleTextView = (TextView)view.findViewById(R.id.titleTextView);
            ImageView userImageView = (ImageView)view.findViewById(R.id.userImageView);
            TextView userNameTextView = (TextView)view.findViewById(R.id.userNameTextView);
            TextView timeIntervaltTextView = (TextView)view.findViewById(R.id.timeIntervaltTextView);
            titleTextView.setTextSize((float)(fontSize + 3));
            userNameTextView.setText(user.getName());
            userNameTextView.setTextSize((float)(fontSize + 2));
            // Example: a short label "A - B" is shown as "A" and "- B" on two lines below the long
            // label.
            timeIntervaltTextView.setText(dateInterval.getLabel() + "\n" + dateInterval.getShortLabel().replace(" - ", "\n- "));
            timeIntervaltTextView.setTextSize((float)fontSize);
            String imagePath = user.getImagePath();
            // A null or empty path hides the image and clears any bitmap left on a recycled
            // header.
            if (imagePath != null && imagePath.length() > 0) {
                Bitmap bitmap = ImageHelper.loadImage(parent.getContext(), imagePath, 50, 50, true);
                // Black-and-white user images take the name's text colour and are centred inside;
                // colour images are cropped.
                if (ImageHelper.isBlackAndWhite(bitmap)) {
                    userImageView.getDrawable().setTint(userNameTextView.getCurrentTextColor());
                    userImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                } else {
                    userImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                userImageView.setImageBitmap(bitmap);
                userImageView.setVisibility(0);
            } else {
                userImageView.setImageBitmap(null);
                userImageView.setVisibility(8);
            }
            return view;
        }
        if (view == null) {
            view = aavax.xml.stream.a_2.b(parent, R.layout.fragment_timerecord_listitem, parent, false);
        }
        TimeRecord record = (TimeRecord)items.get(position + (-1));
        TimeRecordTask timeRecordTask = record.task;
        ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
        TextView textView = (TextView)view.findViewById(R.id.itemText);
        TextView textView1 = (TextView)view.findViewById(R.id.timeText);
        int j = backgroundColor;
        // the parsed task color is cached on the task
        if (timeRecordTask.colorValue == null) {
            timeRecordTask.colorValue = Utility.parseColorOrDefault(0, timeRecordTask.bgColor);
        }
        int i = timeRecordTask.colorValue;
        // A task colour of 0 falls back to the theme's receipt box colour.
        if (i == 0)
            i = j;
        // Both texts take the colour from resolveColor, given the theme's control text colour.
        int cc = timeRecordTask.resolveColor(textColor);
        textView.setTextColor(cc);
        textView1.setTextColor(cc);
        textView1.setTextSize(fontSize - 3);
        view.setBackground(UIUtility.createRippleDrawable(parent.getContext(), i, 255));
        String timeRecordTaskPath = timeRecordTask.getImagePath();
        // An empty path, or one starting with "#", is not loaded as an image and hides the image
        // view.
        if (timeRecordTaskPath.length() > 0 && !timeRecordTaskPath.startsWith("#")) {
            Context context = parent.getContext();
            Bitmap bitmap = ImageHelper.loadImage(context, timeRecordTaskPath, imageSize, imageSize, true);
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(0);

            // Example: with imageSize 140 and a parent 400 wide, 400 < 560 so the image is 100
            // wide; on a parent of 560 or more it stays 140.
            if (parent.getMeasuredWidth() < (imageSize * 4))
                imageView.getLayoutParams().width = (int) (parent.getMeasuredWidth() / 4);
            else
                imageView.getLayoutParams().width = (int) imageSize;

            if (ImageHelper.isBlackAndWhite(bitmap)) {
                imageView.getDrawable().setTint(textView.getCurrentTextColor());
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            } else {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        } else {
            imageView.setVisibility(8);
        }
        textView.setText(record.task.name);
        textView.setTextSize((float) fontSize);
        String datetime = Utility.formatDateTimeOrNull(record.timeZoneTime, Utility.dotDateTimeSeconds, false);
        // append the zone name when the record was taken in another time zone
        if (!record.timeZoneTime.d().equals(time.Clock.f()))
            datetime = eu.elnerex.mapi.opi.ch.a_2.i(aavax.xml.stream.a_2.o(datetime, " ("), record.timeZoneTime.d().m(record.timeZoneTime.e, null), ")");
        // An empty cashbox name leaves the time text alone; otherwise the name goes on a second
        // line below it.
        if (record.cashboxName.isEmpty())
            textView1.setText(datetime);
        else
            textView1.setText(aavax.xml.stream.a_2.o(datetime, "\n").append(record.cashboxName).toString());
        return view;
    }

    public final void loadRecords() {
        // The order of these four values matches the four placeholders in the selection below.
        String[] queryparams = new String[4];
        app.time.ReceiptFilter interval = dateInterval.getInterval();
        ArrayList entities = new ArrayList();
        // Called before the query, so whatever the pending tasks write is already in place when
        // the records are read.
        PendingTask.runAllPending();
        queryparams[0] = Long.toString(user.userId);
        // Records whose Status equals 3 are left out.
        queryparams[1] = Integer.toString(3);
        // interval.b() fills the lower bound and interval.a() the upper bound, both formatted as
        // UTC; both comparisons are inclusive, so records on either edge are kept.
        queryparams[2] = Utility.formatDateTimeMillisUtc(interval.b());
        queryparams[3] = Utility.formatDateTimeMillisUtc(interval.a());
        String appendTwoStrings = "TimeRecords";
        SQLiteDatabase db = (CashboxDbHelper.getCheckedDatabase(false));
        String appendFourStrings = "UserID=? AND Status!=? AND RecordTimeStampUTC>=? AND RecordTimeStampUTC<=?";
        String sortExpression = "RecordTimeStampUTC DESC";
        String[] columns = TimeRecord.COLUMNS;
        Cursor cur = db.query(appendTwoStrings, columns, appendFourStrings, queryparams, null, null, sortExpression);
        while(cur.moveToNext()) {
            entities.add(TimeRecord.fromCursor(cur));
        }
        cur.close();
        // The list is replaced in one assignment after reading ends, so getView never sees a
        // half-filled list.
        this.items = entities;
    }

    @Override
    public final void notifyDataSetChanged() {
        // Reloads from the database before the superclass notifies, so each redraw shows the
        // current rows.
        loadRecords();
        super.notifyDataSetChanged();
    }
}
