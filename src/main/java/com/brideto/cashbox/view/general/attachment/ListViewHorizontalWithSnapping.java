/*
 * A horizontal list view that keeps snapping settings, namely a centring flag and an interval that
 * defaults to 400 dp in pixels. Its touch events go to a listener that holds this view, and it
 * owns a gesture detector built with NoFlingGestureListener.
 */
package com.brideto.cashbox.view.general.attachment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;

import com.brideto.commonslib.view.ListViewHorizontal;

import app.notification.TouchListener;

import app.attachment.NoFlingGestureListener;

import app.model.tse.UIUtility;

public class ListViewHorizontalWithSnapping extends ListViewHorizontal{

    public boolean snapCentered = true;
    public int snapInterval;
    public final GestureDetector gestureDetector;

    public ListViewHorizontalWithSnapping(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Converted from dp once at construction; setSnapInterval takes an already-converted pixel
        // value.
        snapInterval = UIUtility.dpToPxWithContext(context, 400);

        gestureDetector = new GestureDetector(new NoFlingGestureListener());

        setOnTouchListener(new TouchListener(1, this));
    }

    public void setSnapCentered(boolean snapCentered) {
        this.snapCentered = snapCentered;
    }

    public void setSnapInterval(int snapInterval) {
        this.snapInterval = snapInterval;
    }
}
