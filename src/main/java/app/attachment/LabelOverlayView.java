/*
 * Draws an attachment image, then stacks its text labels over it as filled bands, starting at the
 * adapter's startY. All sizes, paddings, paints and the measuring rectangle come from the owning
 * AttachmentAdapter, which fills labels in getView before the view draws.
 */
package app.attachment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

import widget.BaseImageView;

public final class LabelOverlayView extends BaseImageView {

    public final AttachmentAdapter adapter;

    /**
     * Lines to overlay, drawn top-down in list order. An empty list leaves only the image.
     */
    public final ArrayList<String> labels;

    public LabelOverlayView(AttachmentAdapter attachmentAdapter, Context context) {
        super(context);
        this.labels = new ArrayList<>();
        this.adapter = attachmentAdapter;
    }

    @Override // android.widget.ImageView, android.view.View
    public final void onDraw(Canvas canvas) {
        AttachmentAdapter attachmentAdapter = this.adapter;
        int i = attachmentAdapter.paddingLeft;
        int i2 = attachmentAdapter.paddingBottom;
        Paint paint = attachmentAdapter.textPaint;
        Rect rect = attachmentAdapter.textBounds;
        super.onDraw(canvas);
        ArrayList<String> arrayList = this.labels;
        if (arrayList.isEmpty()) {
            return;
        }
        // All label bands share the size of the longest label.
        String str = (String) arrayList.stream().max(Comparator.comparingInt(new ValueToIntFunction(0))).get();
        // The band width and height come from this one measurement. Example: text 10 px high with
        // paddings of 2 px top and 4 px bottom gives bands 16 px tall, each starting 16 px below
        // the one before.
        paint.getTextBounds(str, 0, str.length(), rect);
        int height = rect.height();
        int i3 = attachmentAdapter.paddingTop;
        int i4 = height + i3 + i2;
        int i5 = rect.width() + i + attachmentAdapter.paddingRight;
        Iterator<String> it = arrayList.iterator();
        int i6 = attachmentAdapter.startY;
        while (it.hasNext()) {
            String next = it.next();
            float f = i6;
            int i7 = i6 + i4;
            canvas.drawRect(0, f, i5, i7, attachmentAdapter.fillPaint);
            // The text baseline sits paddingBottom above the band's bottom edge and paddingLeft in
            // from the left.
            canvas.drawText(next, i, i7 - i2, paint);
            i6 = i3 + height + i2 + i6;
        }
    }
}
