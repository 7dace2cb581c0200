/*
 * Simulates weighing for the debug scale driver. Each run reports a weight that climbs toward
 * targetWeight along an overshoot curve to the driver's listener, then reposts itself every 500 ms
 * while the driver is running.
 */
package app.scale;

import android.view.animation.OvershootInterpolator;

import com.brideto.cashbox.model.devices.scale.ScaleDriverDebug;

import app.cashbox.ui.PosDetailScaleListener;

public final class WeightAnimator implements Runnable {
    public final ScaleDriverDebug scaleDriver;
    public final OvershootInterpolator interpolator;
    public float progress = 0.0f;
    public int targetWeight = 0;

    public WeightAnimator(ScaleDriverDebug scaleDriverDebug) {
        this.scaleDriver = scaleDriverDebug;
        this.interpolator = new OvershootInterpolator();
    }

    @Override
    public final void run() {
        float interpolation = this.interpolator.getInterpolation(this.progress);
        // The weight is the floor of targetWeight times the curve value, so progress 0 gives 0,
        // and near the end it can briefly exceed the target.
        int floor = (int) Math.floor(this.targetWeight * interpolation);
        // Progress grows by 0.1 per run, so the curve ends after about ten runs, and later runs
        // keep reporting the final weight.
        boolean z = Float.compare(this.progress, 1.0f) >= 0;
        // advance the animation until the end of the curve is reached
        if (!z) {
            this.progress += 0.1f;
        }
        ScaleDriverDebug scaleDriverDebug = this.scaleDriver;
        // The driver's finish flag is passed on only once the curve is complete, and it is false
        // on every earlier step.
        boolean z2 = !z ? false : ScaleDriverDebug.getFinishWeighing(scaleDriverDebug);
        if (ScaleDriverDebug.getListener(scaleDriverDebug) != null) {
            ScaleDriverDebug.getProductPrice(scaleDriverDebug);
            // The same weight is passed as both the first and the third value of onScaleData.
            double d = floor;
            ((PosDetailScaleListener) ScaleDriverDebug.getListener(scaleDriverDebug)).onScaleData(d, 0.0d, d, 5, ScaleDriverDebug.getQuantityUnit(scaleDriverDebug), ScaleDriverDebug.getProductPrice(scaleDriverDebug), false, false, z2);
        }
        if (ScaleDriverDebug.getIsRunning(scaleDriverDebug)) {
            // Rescheduling depends only on the driver's running flag, so clearing that flag is
            // what stops the loop.
            ScaleDriverDebug.getWeightingHandler(scaleDriverDebug).postDelayed(ScaleDriverDebug.getWeightingRunnable(scaleDriverDebug), 500);
        }
    }
}
