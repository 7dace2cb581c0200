package com.brideto.cashbox.view.general;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The headline of a section in a list or dialog: bold text.
 */
public class HeadlineTextView extends TextView {

    public HeadlineTextView(Context context) {
        this(context, null);
    }

    public HeadlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(getTypeface(), Typeface.BOLD);
    }
}
