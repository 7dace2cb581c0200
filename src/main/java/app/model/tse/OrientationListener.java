/*
 * Turns accelerometer readings into one of four orientation codes and notifies a BaseActivity when
 * the code changes. The activity is held weakly, and events are ignored once it has been
 * collected. The last code is a static field shared by all instances, so a change seen by one
 * listener is not reported again by another.
 */
package app.model.tse;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import java.lang.ref.WeakReference;

import app.log.AppLogger;

import eu.elnerex.mapi.opi.ch.a_2;

public final class OrientationListener implements SensorEventListener {
    /**
     * Written only after onScreenModeChanged returns, so the callback still sees the previous code
     * here.
     */
    public static int lastOrientation = 1;

    public final WeakReference targetRef;
    public final boolean xEnabled;
    public final boolean yEnabled = true;

    public OrientationListener(BaseActivity target, boolean xEnable) {
        this.targetRef = new WeakReference(target);
        this.xEnabled = xEnable;
    }

    // Called on every sensor update
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        float  x;
        float  y;
        BaseActivity target = (BaseActivity) targetRef.get();
        if (target != null) {
            // Check which sensor event triggered the call
            if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Acceleration along the x and y axes
                x = sensorEvent.values[0];
                y = sensorEvent.values[1];

                int orientation = OrientationListener.lastOrientation;
                // With both axes enabled, only the dominant axis counts
                if (yEnabled && xEnabled) {
                    // On a tie x is zeroed, so the y axis decides. For example, x=5 and y=1 leaves
                    // only x=5.
                    if (Math.abs(x) > Math.abs(y)) {
                        y = 0;
                    } else {
                        x = 0;
                    }
                }
                // Within +/-3 the last orientation is kept
                if (xEnabled && x != 0) {
                    if (x > 3) {
                        orientation = 2;
                    } else if (x < -3) {
                        orientation = 3;
                    }
                } else if (yEnabled && y != 0) {
                    if (y > 3) {
                        orientation = 1;
                    } else if (y < -3) {
                        orientation = 4;
                    }
                }

                if (orientation != OrientationListener.lastOrientation) {
                    AppLogger.debugSpeedy("Device orientation changed from " + a_2.r(OrientationListener.lastOrientation) + " to " + a_2.r(orientation));
                    target.onScreenModeChanged(orientation);
                    OrientationListener.lastOrientation = orientation;
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // do nothing
    }
}
