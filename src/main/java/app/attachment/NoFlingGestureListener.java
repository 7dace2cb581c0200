/*
 * Gesture listener that reports every fling as unhandled by returning false. All other gestures
 * keep the default handling.
 */
package app.attachment;

import android.view.GestureDetector;
import android.view.MotionEvent;

public final class NoFlingGestureListener extends GestureDetector.SimpleOnGestureListener {
    @Override // android.view.GestureDetector.SimpleOnGestureListener, android.view.GestureDetector.OnGestureListener
    public final boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float f, float f2) {
        return false;
    }
}
