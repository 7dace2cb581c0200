/*
 * An image view that draws a paperclip icon and, when the count is above zero, a rounded badge in
 * its top-end corner holding the number of attachments for the owner set in its public fields.
 * updateCount counts non-deleted rows in the Documents table and matching entries in the in-memory
 * document cache, keeps the larger count, and measures its text. It then calls updateVisibility
 * and requests a redraw, and onDraw paints the badge from the measured size. A recount happens at
 * construction, on every window focus change and after setTextSize, so changing the owner fields
 * takes effect at the next of these.
 */
package com.brideto.cashbox.view.general.attachment;

import app.pelsavio.ViewActionListener;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.pepperm.cashbox.demo.R;

import app.model.tse.UIUtility;

import app.settings3.EntityType;

import androidx.appcompat.widget.AppCompatImageView;

import app.db.CommonUtils;

import app.cashbox.data.MappingFunction;
import app.cashbox.data.Document2;
import app.cashbox.data.DiscountFilter;

import app.async.ItemStatus;

import app.db.CashboxDbHelper;

public class AttachmentsSymbolView extends AppCompatImageView {

    public EntityType ownerEntityType = EntityType.NONE;
    /**
     * 0 drops the document type condition from the count query; any other value is turned into a
     * type name for it.
     */
    public int documentType = 3;
    /**
     * -1 means no owner; the queries still run and match rows with that id.
     */
    public long ownerEntityId = -1;
    /**
     * Whether attachments may be added (AttachmentsDialog's Add); when false, the icon is hidden
     * and clicks are disabled while the count is 0.
     */
    public boolean alwaysVisible = true;
    /** Whether attachments may be deleted in AttachmentsDialog. */
    public boolean enabled = true;
    public final Drawable icon;
    public final Paint backgroundPaint;
    public final Paint textPaint;

    /**
     * Pixel size used by textPaint; 40 until setTextSize converts a scaled value.
     */
    public int textSize = 40;
    public int textHeight = 0;
    public int textWidth = 0;
    public int count = 0;
    public String countText = "";

    public final int verticalPadding;
    public final int horizontalPadding;
    public final int endMargin;


    public AttachmentsSymbolView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        // FIT_END scales the icon to fit and aligns it to the end and bottom, leaving the top-end
        // corner for the badge.
        this.setScaleType(ScaleType.FIT_END);
        this.icon = UIUtility.getDrawableSafe(context, R.drawable.paperclip_light_modif);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(UIUtility.getThemeColor(context, R.attr.colorAccent));
        backgroundPaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        // The badge text is whichever of white or black pickTextColor returns for the accent fill
        // colour.
        textPaint.setColor(UIUtility.pickTextColor(backgroundPaint.getColor(), Color.WHITE, Color.BLACK));
        textPaint.setTextSize(textSize);

        verticalPadding = UIUtility.dpToPxWithContext(context, 3);
        horizontalPadding = UIUtility.dpToPxWithContext(context, 5);
        endMargin = UIUtility.dpToPxWithContext(context, 5);

        setOnClickListener(new ViewActionListener(15, this));

        // initial call to get correct size for updateVisibility()
        updateCount();
    }

    public void updateCount() {
        // The condition is built by concatenation. For example, type code 2, documentType 3 and
        // owner 17 give "OwnerEntityType=2 AND OwnerEntityDocType='…' AND OwnerEntityID=17 AND
        // Status<>" followed by the DELETED value, and documentType 0 leaves out the middle part.
        String where = "OwnerEntityType=" + ownerEntityType.code
                + (documentType == 0 ? "" : " AND OwnerEntityDocType='" + CommonUtils.attachmentTypeName(documentType) + "'")
                + " AND OwnerEntityID=" + ownerEntityId
                + " AND Status<>" + ItemStatus.DELETED;

        // documents already stored in the database
        int storedCount;
        try (Cursor cursor = CashboxDbHelper.getDatabase(false).rawQuery("SELECT count(*) FROM Documents WHERE " + where, null)) {
            // count(*) yields exactly one row; a null value is treated as 0.
            cursor.moveToNext();
            storedCount = cursor.isNull(0) ? 0 : cursor.getInt(0);
        }

        // documents held in memory
        int cachedCount;
        // The cache is streamed while holding Document2.LOCK, so other code that takes the same
        // lock cannot change it during the count; entries are mapped and then filtered by the same
        // owner triple.
        synchronized (Document2.LOCK) {
            cachedCount = (int) Document2.byIdCache.values().stream()
                    .map(new MappingFunction(0))
                    .filter(new DiscountFilter(ownerEntityType, documentType, ownerEntityId))
                    .count();
        }

        // The larger count is kept rather than the sum, so a document that is both stored and
        // cached is not counted twice; stored 2 and cached 3 give 3.
        this.count = Math.max(storedCount, cachedCount);
        this.countText = Integer.toString(this.count);

        // The text bounds are measured here so onDraw can size the badge without measuring on
        // every frame.
        Rect r = new Rect();
        textPaint.getTextBounds(countText, 0, countText.length(), r);
        textHeight = r.height();
        textWidth = r.width();

        updateVisibility();
        invalidate();
    }

    public void updateVisibility() {
        // Shown and clickable when alwaysVisible is true or at least one attachment exists;
        // otherwise the icon, background and clicks are removed, while the view keeps its place in
        // the layout.
        if (alwaysVisible || count > 0) {
            setClickable(true);
            setImageDrawable(icon);
            setBackgroundResource(R.drawable.background_button_transparent);
        }
        else {
            setClickable(false);
            setImageDrawable(null);
            setBackground(null);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // For example, textWidth 20, textHeight 28, horizontal padding 10 and vertical padding 6
        // give a 40 by 40 badge whose left edge lies 40 plus endMargin pixels from the right;
        // corner radii equal to the height fully round its ends.
        if (count > 0) {
            float width = textWidth + 2 * horizontalPadding;
            float height = textHeight + 2 * verticalPadding;
            float x0 = getWidth() - width - endMargin;
            float y0 = 0;

            canvas.drawRoundRect(x0, y0, x0 + width, y0 + height, height, height, backgroundPaint);

            float textShiftX = 0 + horizontalPadding - 2;         // shift the text 2px to the left
            // The baseline sits textHeight plus the vertical padding below the badge top, so the
            // glyphs fill the space between the paddings.
            float textShiftY = textHeight + verticalPadding;
            canvas.drawText(countText, x0 + textShiftX, y0 + textShiftY, textPaint);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean b) {
        super.onWindowFocusChanged(b);
        // Recounting whenever window focus changes, such as when a dialog over this view closes,
        // keeps the badge current after attachments are added or deleted.
        updateCount();
    }

    public void setTextSize(int dp) {
        // The value is converted as sp, despite the parameter name; for example 12 becomes 12
        // times the display's scaled density in pixels, then the count text is measured again.
        this.textSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, dp, this.getContext().getResources().getDisplayMetrics());
        textPaint.setTextSize(this.textSize);
        updateCount();
    }
}
