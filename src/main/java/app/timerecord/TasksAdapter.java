/*
 * Lists the active time-recording tasks for the tasks screen, sorted and optionally filtered by a
 * search string. Each row shows the task name on its own background color, with a status style and
 * an optional image sized against the parent width. Black-and-white images are inverted pixel by
 * pixel and tinted with the row's text color, while other images are center-cropped.
 */
package app.timerecord;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brideto.cashbox.view.timeRecording.TasksActivity;
import com.pepperm.cashbox.demo.R;

import text.util.StringUtils;

import app.async.ItemStatus;
import app.db.CommonUtils;
import app.files2.ImageHelper;
import app.files2.Utility;
import app.group.SortComparator;
import app.group.TimeRecordTask;
import app.model.tse.UIUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public final class TasksAdapter extends BaseAdapter {
    public final int defaultBackgroundColor;
    public final int imageSize;
    public final int margin;
    public final int textColor;
    public final ArrayList items;

    public TasksAdapter(TasksActivity tasksActivity, String str) {
        this.imageSize = UIUtility.dpToPxWithContext(tasksActivity, 70);
        this.margin = UIUtility.getThemeDimensionPixelSize(tasksActivity, R.attr.listviewDetailScreenDistance);
        this.defaultBackgroundColor = UIUtility.getThemeColor(tasksActivity, R.attr.listItemBackgroundColor);
        this.textColor = UIUtility.getThemeColor(tasksActivity, R.attr.controlTextColor);
        ArrayList active = TimeRecordTask.getActive();
        this.items = active;
        Collections.sort(active, new SortComparator(0));
        // A null or empty filter keeps every active task.
        if (str == null || str.length() <= 0) {
            return;
        }
        // Matching ignores case through default-locale toLowerCase: a task stays if its lowercased
        // name contains the filter or matchesPrefix accepts the lowercased filter.
        String lowerCase = str.toLowerCase();
        Iterator it = this.items.iterator();
        while (it.hasNext()) {
            TimeRecordTask timeRecordTask = (TimeRecordTask) it.next();
            if (!timeRecordTask.name.toLowerCase().contains(lowerCase) && !timeRecordTask.matchesPrefix(lowerCase)) {
                it.remove();
            }
        }
    }

    @Override // android.widget.Adapter
    public final int getCount() {
        return this.items.size();
    }

    @Override // android.widget.Adapter
    public final Object getItem(int i) {
        return this.items.get(i);
    }

    @Override // android.widget.Adapter
    public final long getItemId(int i) {
        return ((TimeRecordTask) this.items.get(i)).id;
    }

    /**
     * Returns the index of the first task with that id, or -1 when the filter removed it or no
     * such task is listed.
     */
    public final int positionOfId(long j) {
        Iterator it = this.items.iterator();
        int i = -1;
        while (it.hasNext()) {
            i++;
            TimeRecordTask timeRecordTask = (TimeRecordTask) it.next();
            if (timeRecordTask.id == j) {
                return i;
            }
        }
        return -1;
    }

    @Override // android.widget.Adapter
    public final View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = StringUtils.inflate(viewGroup, R.layout.fragment_task_listitem, viewGroup, false);
        }
        TextView textView = (TextView) view.findViewById(R.id.itemText);
        View findViewById = view.findViewById(R.id.diagonalStrokeView);
        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
        TimeRecordTask timeRecordTask = (TimeRecordTask) this.items.get(i);
        textView.setText(timeRecordTask.name);
        Context context = viewGroup.getContext();
        // The parsed color is cached on the task, so bgColor is parsed once per task object; a
        // value of 0, the default passed to parseColorOrDefault, falls back to the theme
        // background.
        if (timeRecordTask.colorValue == null) {
            timeRecordTask.colorValue = Integer.valueOf(Utility.parseColorOrDefault(0, timeRecordTask.bgColor));
        }
        int intValue = timeRecordTask.colorValue.intValue();
        if (intValue == 0) {
            intValue = this.defaultBackgroundColor;
        }
        view.setBackground(UIUtility.createStateDrawable(context, intValue, 255, 0, true, this.margin));
        textView.setTextColor(timeRecordTask.resolveColor(this.textColor));
        ItemStatus itemStatus = timeRecordTask.status;
        // Invisible tasks and tasks not in the cashbox are dimmed to alpha 100 and pass 0 for the
        // stroke view; inactive ones keep full alpha and also pass 0; all others pass 8 (the
        // View.GONE value) for the stroke.
        if (itemStatus == ItemStatus.INVISIBLE || !timeRecordTask.isInCashbox()) {
            CommonUtils.applyEnabledStyle(textView, 100, findViewById, 0);
        } else if (itemStatus == ItemStatus.INACTIVE) {
            CommonUtils.applyEnabledStyle(textView, 255, findViewById, 0);
        } else {
            CommonUtils.applyEnabledStyle(textView, 255, findViewById, 8);
        }
        String imagePath = timeRecordTask.getImagePath();
        // Empty paths and paths starting with "#" show no image.
        if (imagePath.length() <= 0 || imagePath.startsWith("#")) {
            imageView.setVisibility(8);
        } else {
            Bitmap loadImage = ImageHelper.loadImage(viewGroup.getContext(), imagePath, this.imageSize, this.imageSize, true);
            // Red, green and blue are flipped and alpha is kept, so opaque black (255,0,0,0)
            // becomes opaque white (255,255,255,255); each pixel is read and written, so the cost
            // grows with width times height.
            if (ImageHelper.isBlackAndWhite(loadImage)) {
                if (loadImage == null) {
                    loadImage = null;
                } else {
                    Bitmap createBitmap = Bitmap.createBitmap(loadImage.getWidth(), loadImage.getHeight(), loadImage.getConfig());
                    int height = loadImage.getHeight();
                    int width = loadImage.getWidth();
                    for (int i2 = 0; i2 < height; i2++) {
                        for (int i3 = 0; i3 < width; i3++) {
                            int pixel = loadImage.getPixel(i3, i2);
                            createBitmap.setPixel(i3, i2, Color.argb(Color.alpha(pixel), 255 - Color.red(pixel), 255 - Color.green(pixel), 255 - Color.blue(pixel)));
                        }
                    }
                    loadImage = createBitmap;
                }
            }
            imageView.setImageBitmap(loadImage);
            imageView.setVisibility(0);
            // The image takes at most a quarter of the parent: with imageSize 210 px and a parent
            // 600 px wide, 600 < 840, so the width is 150; a parent not yet measured reports a
            // width of 0.
            if (viewGroup.getMeasuredWidth() < this.imageSize * 4) {
                imageView.getLayoutParams().width = viewGroup.getMeasuredWidth() / 4;
            } else {
                imageView.getLayoutParams().width = this.imageSize;
            }
            // This test runs on the inverted bitmap; a black-and-white result is tinted with the
            // row's text color and kept whole, while other images are center-cropped.
            if (ImageHelper.isBlackAndWhite(loadImage)) {
                imageView.getDrawable().setTint(textView.getCurrentTextColor());
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            } else {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        }
        return view;
    }
}
