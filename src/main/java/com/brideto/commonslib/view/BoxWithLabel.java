/*
 * A LinearLayout container that draws a text label in its top-left corner and, when help text is
 * set, a help icon in its top-right corner that shows that text when pressed. The constructor
 * reads label and help text from XML, takes paint values from the theme and reserves 25dp of top
 * padding so the children sit below the label. onDraw paints both decorations and sets the icon
 * bounds, and onTouchEvent hit-tests those same bounds.
 */
package com.brideto.commonslib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.pepperm.cashbox.demo.R;

import app.helper.CashboxUtils;
import app.log.StyleableAttrs;
import app.model.tse.UIUtility;

public class BoxWithLabel extends LinearLayout {

    /**
     * Can become null when the label attribute is absent, because TypedArray.getString returns
     * null then; onDraw checks for null and empty.
     */
    public String labelText = "";

    public final int helpIconSize;
    public final int helpIconMargin;
    public final int labelOffsetX;
    public final int labelOffsetY;

    public final Paint labelPaint = new Paint();
    public final Drawable helpIcon;
    /**
     * Non-empty text turns on both the icon drawing in onDraw and the press handling in
     * onTouchEvent.
     */
    public CharSequence helpText = "";


    public BoxWithLabel(Context context, AttributeSet attrs) {
        super(context, attrs);

        final int paddingTop = UIUtility.dpToPxWithContext(getContext(), 25);
        final int paddingBottom = UIUtility.dpToPxWithContext(getContext(), 2);
        final int paddingLeft = UIUtility.dpToPxWithContext(getContext(), 10);
        final int paddingRight = UIUtility.dpToPxWithContext(getContext(), 10);

        helpIconSize = UIUtility.getThemeDimensionPixelSize(getContext(), R.attr.helpIconSize);
        helpIconMargin = UIUtility.dpToPxWithContext(getContext(), 2);
        labelOffsetX = UIUtility.dpToPxWithContext(getContext(), 10);
        labelOffsetY = UIUtility.dpToPxWithContext(getContext(), 5);

        // Without attrs the label and help text keep their empty defaults.
        if (attrs != null) {
            TypedArray attributeArray = getContext().obtainStyledAttributes(attrs, StyleableAttrs.boxWithLabel);
            labelText = attributeArray.getString(1);
            helpText = attributeArray.getText(0);
            // The TypedArray goes back to the framework pool and must not be read after this.
            attributeArray.recycle();
        }

        labelPaint.setColor(UIUtility.getThemeColor(getContext(), R.attr.labelTextColor));
        labelPaint.setTextSize(UIUtility.getThemeDimensionPixelSize(getContext(), R.attr.labelTextSize));
        labelPaint.setAntiAlias(true);
        setMinimumHeight(UIUtility.getThemeDimensionPixelSize(getContext(), R.attr.fieldMinimumHeight));


        helpIcon = UIUtility.getDrawableSafe(getContext(), R.drawable.help);
        setBackgroundResource(R.drawable.background_edittext_editable);
        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();
        canvas.translate(0, 0);

        if (labelText != null && labelText.length() > 0) {
            // The label baseline is text size plus offset; for example a 14px text size with a 5px
            // offset puts the baseline at y=19.
            int labelAscent = (int) labelPaint.getTextSize() + labelOffsetY;
            canvas.drawText(labelText, labelOffsetX, labelAscent, labelPaint);
        }

        if (helpText != null && helpText.length() > 0) {
            // The icon is a square of helpIconSize inset by helpIconMargin from the top and right;
            // a 300px width, 24px size and 2px margin give bounds (274,2) to (298,26).
            int x1 = canvas.getWidth() - helpIconSize - helpIconMargin;
            int y1 = helpIconMargin;
            int x2 = canvas.getWidth() - helpIconMargin;
            int y2 = helpIconMargin + helpIconSize;
            helpIcon.setBounds(x1, y1, x2, y2);
            helpIcon.draw(canvas);
        }

        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (helpText != null && helpText.length() > 0) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Uses the bounds set by the most recent onDraw.
                Rect helpIconBounds = helpIcon.getBounds();
                if (helpIconBounds.contains((int) event.getX(), (int) event.getY())) {
                    CashboxUtils.showHelpText(this.getContext(), helpText);
                    // Consuming ACTION_DOWN keeps the press from reaching LinearLayout's own touch
                    // handling.
                    return true;
                }
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * Unlike setLabelText this does not call invalidate, so the icon appears or disappears only on
     * the next redraw.
     */
    public void setHelpText(CharSequence helpText) {
        this.helpText = helpText;
    }

    public void setLabelText(String labelText) {
        this.labelText = labelText;
        invalidate();
    }
}
