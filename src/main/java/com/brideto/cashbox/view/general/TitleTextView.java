/*
 * A title text view that pads itself to a fixed height taken from a style dimension and, unless
 * the screen is small, draws a brand icon at its right edge. The icon is chosen from the theme: a
 * light theme gets the dark variant, any other theme gets the light one, and an id of 0 means no
 * icon.
 */
package com.brideto.cashbox.view.general;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.brideto.commonslib.view.TextViewWithScaledImage;
import com.pepperm.cashbox.demo.R;

import app.log.StyleableAttrs;

import app.model.tse.UIUtility;

import app.settings3.BrandConfig;

public class TitleTextView extends TextViewWithScaledImage {
    public final Drawable icon;
    public final int iconTopMargin;
    public final int iconRightMargin;
    public final boolean rightToLeft;

    public TitleTextView(Context context, AttributeSet attrs) throws Exception {
        super(context, attrs, R.attr.titleTextViewStyle);

        int heightPx;
        // Closing the array through try-with-resources releases it; a missing dimension gives a
        // height of 0.
        try (TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableAttrs.titleTextViewAttrs, R.attr.titleTextViewStyle, 0)) {
            heightPx = a.getDimensionPixelSize(0, 0);
        }

        final int iconId;

        TypedValue isLightThemeValue = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.isLightTheme, isLightThemeValue, true)
            && isLightThemeValue.type == TypedValue.TYPE_INT_BOOLEAN
            && isLightThemeValue.data != 0) {
            iconId = BrandConfig.APP_ICON_TITLEBAR_DARK;
        } else {
            iconId = BrandConfig.APP_ICON_TITLEBAR_LIGHT;
        }

        if (iconId == 0) {
            this.icon = null;
        } else {
            this.icon = UIUtility.getDrawableSafe(context, iconId);
            this.icon.setBounds(0, 0, this.icon.getIntrinsicWidth(), this.icon.getIntrinsicHeight());
        }

        this.iconTopMargin = UIUtility.dpToPxWithContext(context, 10);
        this.iconRightMargin = UIUtility.dpToPxWithContext(context, 10);

        this.rightToLeft = UIUtility.isSmallScreen(context);

        int left = UIUtility.dpToPxWithContext(context, 10);
        // Room for the icon and its margin is reserved only when the icon is drawn, that is, when
        // one exists and the screen is not small.
        int right = UIUtility.dpToPxWithContext(getContext(), 10)
            + (this.icon == null || this.rightToLeft ? 0 : this.icon.getIntrinsicWidth() + this.iconRightMargin);
        int top = UIUtility.dpToPxWithContext(context, 3);
        // The bottom padding makes the view heightPx tall: heightPx 48, text size 20 and top 3
        // give a bottom padding of 25 pixels.
        setPadding(left, top, right, heightPx - (int) getTextSize() - top);

        setCompoundDrawableTintList(getTextColors());
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.icon != null && !rightToLeft) {
            // The icon is placed against the right edge minus its margin; getTop is the view's
            // offset in its parent, so the vertical position includes that offset plus
            // iconTopMargin.
            int left = getRight() - getLeft() - this.iconRightMargin - this.icon.getIntrinsicWidth();
            int top = getTop() + iconTopMargin;
            canvas.save();
            canvas.translate(left, top);
            icon.draw(canvas);
            canvas.restore();
        }
    }
}
