/*
 * Shows an integer in a text view with step buttons, limited to a range and optionally zero-padded
 * to the width of the maximum. setValue clamps, formats and writes the text, then notifies the
 * listener with the value read back through getValue. getValue parses the text and clamps it
 * again. Both step buttons get a NumberSpinnerStepper that holds this spinner. padWithZeros and
 * readonly are fixed from XML at construction.
 */
package com.brideto.commonslib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pepperm.cashbox.demo.R;

import app.log.StyleableAttrs;

import app.files2.Utility;

import app.model.tse.NumberSpinnerStepper;
import app.model.tse.IntCallback;

public class NumberSpinner extends LinearLayout {
    public static final int DEFAULT_INDEX;

    static {
        DEFAULT_INDEX = 0;
    }

    public final TextView valueView;
    public int maxValue, minValue;
    /**
     * Character count of Integer.toString(maxValue), which setValue uses as the zero-padding
     * width.
     */
    public int maxValueLength;
    public int stepSize;
    public final boolean padWithZeros;
    public final boolean readonly;
    public IntCallback valueChangedListener;

    public NumberSpinner(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, R.attr.numberSpinnerStyle, 0);
        this.setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.fragment_numberspinner, this, true);

        this.valueView = findViewById(R.id.valueTextView);
        final ButtonAutoRepeat incrementBtn = findViewById(R.id.incrementBtn);
        final ButtonAutoRepeat decrementBtn = findViewById(R.id.decrementBtn);

        // read own attributes & configure
        TypedArray a = getContext().obtainStyledAttributes(attributeSet, StyleableAttrs.numberSpinnerAttrs);
        // Attributes are read by index into StyleableAttrs.numberSpinnerAttrs. The maximum
        // defaults to Integer.MAX_VALUE and the minimum to 0.
        setMaxValue(a.getInt(0, Integer.MAX_VALUE));
        setMinValue(a.getInt(1, 0));
        setStepSize(a.getInt(4, 1));
        this.padWithZeros = a.getBoolean(3, false);
        this.readonly = a.getBoolean(5, false);
        a.recycle();

        incrementBtn.setOnAutoRepeatClickListener(new NumberSpinnerStepper(this, 0));
        decrementBtn.setOnAutoRepeatClickListener(new NumberSpinnerStepper(this, 1));
    }
    public int getMaxValue() {
        return maxValue;
    }
    public int getMinValue() {
        return minValue;
    }
    public int getStepSize() {
        return stepSize;
    }

    /**
     * The listener is set aside while the text is written and restored before notification. The
     * value passed to it is read back from the text, so it matches what the view shows.
     */
    public final void setValue(int value, boolean notifyValueChangedListener) {
        // ignore value-changes of valueView during setText as we do notify listeners on our own!
        final IntCallback tempValueChangeListener = this.valueChangedListener;
        this.valueChangedListener = null;

        // If minValue is greater than maxValue, the result is always maxValue.
        value = Math.min(Math.max(value, minValue), maxValue);
        // Example: with maxValue 59, maxValueLength is 2, so 5 is shown as "05". Values as long as
        // the maximum or longer get no padding.
        if(padWithZeros) {
            final StringBuilder sb = new StringBuilder(Integer.toString(value));
            int lengthDiff = maxValueLength - sb.length();
            if(lengthDiff > 0) {
                for(int i = 0; i < lengthDiff; i++) {
                    sb.insert(0, "0");
                }
            }
            valueView.setText(sb.toString());
        }
        else {
            valueView.setText(Integer.toString(value));
        }

        this.valueChangedListener = tempValueChangeListener;
        if(notifyValueChangedListener && tempValueChangeListener != null) {
            tempValueChangeListener.onValueChanged(getValue());
        }
    }

    public final int getValue() {
        // The text is parsed, forced positive when the range has no negatives, then clamped.
        // Example: "-7" with range 0..10 becomes 7, not 0.
        int value = Utility.parseIntOrDefault(valueView.getText().toString(), false, 0);
        if(minValue >= 0) {
            value = Math.abs(value);
        }
        return Math.min(Math.max(value, minValue), maxValue);
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        this.maxValueLength = Integer.toString(maxValue).length();
    }
    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }
    public void setOnValueChangedListener(IntCallback listener) {
        this.valueChangedListener = listener;
    }

    public void setStepSize(int stepSize) {
        this.stepSize = stepSize;
    }
    public void setTextSize(float size) {
        valueView.setTextSize(size);
    }
}
