/*
 * A ButtonWithScaledImage whose touches go to an AutoRepeatTouchListener built with this view,
 * plus a stored click listener and a Handler it shares under two names.
 */
package com.brideto.commonslib.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import app.model.tse.AutoRepeatTouchListener;

public class ButtonAutoRepeat extends ButtonWithScaledImage {
    public View.OnClickListener autoRepeatClickListener;
    public final Handler handler = new Handler();
    /**
     * The same Handler instance as handler, not a second one.
     */
    public final Handler repeatHandler = handler;


    public ButtonAutoRepeat(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(new AutoRepeatTouchListener(this, this));
    }

    /**
     * Only stores the listener; this class does not call it itself.
     */
    public void setOnAutoRepeatClickListener(OnClickListener listener) {
        autoRepeatClickListener = listener;
    }
}
