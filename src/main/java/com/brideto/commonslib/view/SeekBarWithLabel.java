/*
 * A seek bar that draws a text label in its top-left area and reserves top padding for it. The
 * constructor registers an internal SeekBarListener with the base class, and the overridden
 * setOnSeekBarChangeListener only stores the caller's listener in a field. The
 * programmaticProgress flag is cleared by the progress accessors.
 */
package com.brideto.commonslib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.pepperm.cashbox.demo.R;

import app.log.StyleableAttrs;

import app.model.tse.SeekBarListener;
import app.model.tse.UIUtility;

public class SeekBarWithLabel extends AppCompatSeekBar {
    public final Paint labelPaint = new Paint();
    public CharSequence label;
    public SeekBar.OnSeekBarChangeListener seekBarChangeListener = null;
    public boolean programmaticProgress = false;

    public SeekBarWithLabel(final Context context, AttributeSet attributeSet) {
        super(context, attributeSet, R.attr.seekBarWithLabelStyle);

        // The TypedArray is closed automatically by try-with-resources. The label is read from the
        // first entry of StyleableAttrs.seekBarAttrs.
        try(TypedArray a = getContext().obtainStyledAttributes(attributeSet, StyleableAttrs.seekBarAttrs, R.attr.seekBarWithLabelStyle, 0)) {
            this.label = a.getString(0);
        }

        labelPaint.setColor(UIUtility.getThemeColor(context, R.attr.labelTextColor));
        labelPaint.setTextSize(UIUtility.getThemeDimensionPixelSize(context, R.attr.labelTextSize));
        labelPaint.setAntiAlias(true);
        // 20dp of top padding is added only when none was set, leaving room for the label above
        // the bar.
        if(getPaddingTop() == 0) {
            setPadding(getPaddingLeft(), UIUtility.dpToPxWithContext(getContext(), 20), getPaddingRight(), getPaddingBottom());
        }
        
        // The base-class listener is set here once. The override below stores later listeners in
        // seekBarChangeListener, so this internal listener stays registered.
        super.setOnSeekBarChangeListener(new SeekBarListener(0, this));
    }

    public final int getProgressValue() {
        programmaticProgress = false;
        return super.getProgress();
    }

    public final void setProgressValue(int progress) {
        super.setProgress(progress);
        programmaticProgress = false;
    }

    public final void setValue(int progress, boolean resetDirtyFlag) {
        super.setProgress(progress);
        if (resetDirtyFlag) {
            programmaticProgress = false;
        }
    }

    @Override
    public final synchronized void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.translate(0, 0);
        // draw the label above the bar
        if(label != null) {
            // The baseline sits at half the bottom padding plus the text size, at the left
            // padding. Example: bottom padding 10 and text size 30 give y = 35.
            int cursorY = getPaddingBottom() / 2 + (int) labelPaint.getTextSize();
            canvas.drawText(label, 0, label.length(), getPaddingLeft(), cursorY, labelPaint);
        }
        canvas.restore();
    }

    public void setLabel(CharSequence label) {
        this.label = label;
        invalidate();
    }

    @Override
    public void setOnSeekBarChangeListener(@Nullable SeekBar.OnSeekBarChangeListener onSeekBarChangeListener) {
        this.seekBarChangeListener = onSeekBarChangeListener;
    }
}
