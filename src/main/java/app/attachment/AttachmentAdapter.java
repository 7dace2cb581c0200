/*
 * Collects the images of one owner record's attachments and shows them in a list view as
 * LabelOverlayView items. Each non-null bitmap a stored document yields becomes its own entry. The
 * constructor sets up the paints, measuring rectangle and pixel paddings that every
 * LabelOverlayView reads in onDraw, then loads the entries. getView fills each view's label list
 * with a position caption, the document's description, and its local timestamp followed by the
 * changing user's name. notifyDataSetChanged reloads from storage before notifying the list, so
 * callers that change documents only need to call it.
 */
package app.attachment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pepperm.cashbox.demo.R;

import app.cashbox.data.Document2;

import app.files2.Utility;

import app.group.User;

import app.model.tse.UIUtility;

import app.settings3.EntityType;

import java.util.ArrayList;

import time.Clock;
import time.DateTime;

public final class AttachmentAdapter extends BaseAdapter {

    public final EntityType source;
    public final int itemType;
    public final long ownerId;

    public final Context context;
    public final Paint textPaint;
    public final Paint fillPaint;
    public final int startY;
    public final int paddingTop;
    public final int paddingRight;
    public final int paddingBottom;
    public final int paddingLeft;

    /**
     * One document can add several entries, one per bitmap, and each of them points back to the
     * same document. Positions in this list are the adapter positions.
     */
    public final ArrayList<AttachmentEntry> entries = new ArrayList<>();

    /**
     * Scratch rectangle that every LabelOverlayView overwrites when it measures text in onDraw.
     */
    public final Rect textBounds;
    /**
     * Width in pixels given to each item view. Its height is set to match the parent.
     */
    public final int width;

    public AttachmentAdapter(Context context, EntityType entityType, int i, long j, int i2) {
        this.context = context;
        this.source = entityType;
        this.itemType = i;
        this.ownerId = j;
        this.width = i2;
        this.textBounds = new Rect();
        Paint paint = new Paint();
        this.fillPaint = paint;
        // The fill colour comes from the theme's dialog background. The text colour is then picked
        // against it, so this colour has to be set before the text paint's.
        paint.setColor(UIUtility.getThemeColor(context, R.attr.dialogBackgroundColor));
        paint.setStyle(Paint.Style.FILL);
        Paint paint2 = new Paint();
        this.textPaint = paint2;
        paint2.setAntiAlias(true);
        paint2.setColor(UIUtility.pickTextColor(paint.getColor(), -1, -16777216));
        // The text size is 14 sp, converted to pixels with the current display metrics.
        paint2.setTextSize((int) TypedValue.applyDimension(2, 14, context.getResources().getDisplayMetrics()));
        this.paddingLeft = UIUtility.dpToPxWithContext(context, 20);
        this.paddingTop = UIUtility.dpToPxWithContext(context, 2);
        this.paddingRight = UIUtility.dpToPxWithContext(context, 7);
        this.paddingBottom = UIUtility.dpToPxWithContext(context, 4);
        // Top edge of the first label band inside each item view.
        this.startY = UIUtility.dpToPxWithContext(context, 15);
        loadEntries();
    }

    /**
     * Rebuilds entries from scratch on every call. Documents for this source, item type and owner
     * are sorted with Document2.CODEC, and each non-null bitmap becomes its own entry. A document
     * whose bitmap array is null adds nothing.
     */
    public final void loadEntries() {
        this.entries.clear();
        ArrayList<Document2> listForOwner = Document2.listForOwner(this.source, this.itemType, Long.valueOf(this.ownerId));
        listForOwner.sort(Document2.CODEC);
        for (Document2 document2 : listForOwner) {
            Bitmap[] contentAsBitmaps = document2.getContentAsBitmaps(this.context);
            if (contentAsBitmaps != null) {
                for (Bitmap bitmap : contentAsBitmaps) {
                    if (bitmap != null) {
                        AttachmentEntry attachmentEntry = new AttachmentEntry();
                        attachmentEntry.bitmap = bitmap;
                        attachmentEntry.attachment = document2;
                        this.entries.add(attachmentEntry);
                    }
                }
            }
        }
    }

    @Override // android.widget.Adapter
    public final int getCount() {
        return this.entries.size();
    }

    @Override // android.widget.Adapter
    public final Object getItem(int i) {
        return this.entries.get(i);
    }

    @Override // android.widget.Adapter
    public final long getItemId(int i) {
        // Ids are just positions, so they shift whenever the entries reload.
        return i;
    }

    @Override // android.widget.Adapter
    public final View getView(int i, View view, ViewGroup viewGroup) {
        // Reuses the recycled view when one is given. The cast assumes every convertView was
        // created by this adapter.
        LabelOverlayView labelOverlayView = (LabelOverlayView) view;
        Context context = this.context;
        if (labelOverlayView == null) {
            labelOverlayView = new LabelOverlayView(this, context);
            labelOverlayView.setLayoutParams(new ViewGroup.LayoutParams(this.width, -1));
            labelOverlayView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        ArrayList<String> arrayList = labelOverlayView.labels;
        AttachmentEntry attachmentEntry = this.entries.get(i);
        labelOverlayView.setImageBitmap(attachmentEntry.bitmap);
        // The labels are cleared before refilling because a recycled view still holds another
        // position's labels.
        arrayList.clear();
        StringBuilder sb = new StringBuilder();
        int i2 = R.string.lbl_attachment;
        sb.append(context.getString(i2));
        sb.append(" ");
        // The caption is 1-based: position 0 of 3 entries reads as the attachment label, then 1,
        // the "of" label, then 3.
        sb.append(i + 1);
        sb.append(" ");
        sb.append(context.getString(R.string.lbl_of));
        sb.append(" ");
        sb.append(this.entries.size());
        arrayList.add(sb.toString());
        arrayList.add(attachmentEntry.attachment.description);
        DateTime localTime = attachmentEntry.attachment.getStamp().withZone(Clock.getDefault());
        Document2 document2 = attachmentEntry.attachment;
        // When changedUserId is -1, only the formatted time is shown. Otherwise ", " and that
        // user's name follow it.
        arrayList.add(localTime.format(Utility.dotDateTimeMinutes) + (document2.changedUserId != -1 ? ", " + User.findById(document2.changedUserId).getName() : ""));
        return labelOverlayView;
    }

    @Override // android.widget.BaseAdapter
    public final void notifyDataSetChanged() {
        // Reloads first so the list view sees the new count when super notifies it.
        loadEntries();
        super.notifyDataSetChanged();
    }
}
