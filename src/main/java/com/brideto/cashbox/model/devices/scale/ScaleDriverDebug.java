/*
 * Simulates a scale for debugging without hardware. weighProduct stores the unit, the unit price
 * and the callback, marks the driver running, picks a random target weight, resets the
 * WeightAnimator's progress and posts the animator to a main-thread Handler. finishWeighing only
 * raises a flag, and stopWeighing, disableScale and shutdown only clear the running flag. Public
 * static getters expose each private field of a given instance. isScaleRunning reports true
 * whatever the flags hold.
 */
package com.brideto.cashbox.model.devices.scale;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.scale.ScaleCallback;
import app.scale.ScaleService;
import app.scale.WeightAnimator;

import com.brideto.devicedriverlib.drivers.DeviceDriver;

import java.util.concurrent.ThreadLocalRandom;

public class ScaleDriverDebug extends DeviceDriver implements ScaleService {
    /**
     * Bound to the main looper, so the posted animator runs on the UI thread, whichever thread
     * calls weighProduct.
     */
    private final Handler weightingHandler = new Handler(Looper.getMainLooper());
    /**
     * One animator instance is built with this driver and reused for every weighing. Each call
     * resets its fields instead of creating a new one.
     */
    private final WeightAnimator weightingRunnable = new WeightAnimator(this);
    private String quantityUnit = "";
    private double productPrice = 0;
    private ScaleCallback listener = null;
    private boolean finishWeighing = false;
    private boolean isRunning = false;

    public ScaleDriverDebug(String deviceId) {
        super(deviceId);
    }

    public static boolean getFinishWeighing(ScaleDriverDebug debug) {
        return debug.finishWeighing;
    }

    public static boolean getIsRunning(ScaleDriverDebug debug) {
        return debug.isRunning;
    }

    public static ScaleCallback getListener(ScaleDriverDebug debug) {
        return debug.listener;
    }

    public static double getProductPrice(ScaleDriverDebug debug) {
        return debug.productPrice;
    }

    public static String getQuantityUnit(ScaleDriverDebug debug) {
        return debug.quantityUnit;
    }

    public static Handler getWeightingHandler(ScaleDriverDebug debug) {
        return debug.weightingHandler;
    }

    public static WeightAnimator getWeightingRunnable(ScaleDriverDebug debug) {
        return debug.weightingRunnable;
    }

    @Override
    public void enableScale(Context context, String currencyCode) {
    }

    @Override
    public void disableScale(Context context, boolean useFinalWeight) {
        isRunning = false;
    }

    @Override
    public void init(Context context) {
    }

    @Override
    public void shutdown() {
        isRunning = false;
    }

    @Override
    public boolean isScaleRunning() {
        // Constant true, independent of isRunning, so callers always see this driver as running.
        return true;
    }

    @Override
    public void updateProductData(Context context, String currencyCode, String quantityUnitText, String productText, String productTare, double singlePrice, double vatPercentage, int vatMode) {
        quantityUnit = quantityUnitText;
        // Stores only unit and price. The other product data is ignored.
        productPrice = singlePrice;
    }

    @Override
    public void weighProduct(Context context, ScaleCallback listener, String currencyCode, String quantityUnitText, String productText, String productTare, double singlePrice, double vatPercentage, int vatMode) {
        // The flags are reset before the animator is posted, so a finish request from an earlier
        // weighing does not carry over.
        isRunning = true;
        finishWeighing = false;
        quantityUnit = quantityUnitText;
        productPrice = singlePrice;
        this.listener = listener;

        // nextInt(2000) yields a whole number from 0 to 1999 inclusive.
        weightingRunnable.targetWeight = ThreadLocalRandom.current().nextInt(2000);
        weightingRunnable.progress = 0;
        // Handler.post queues the runnable on the main thread's message queue and returns at once.
        weightingHandler.post(weightingRunnable);
    }

    @Override
    public void finishWeighing(Context context, boolean useFinalWeight) {
        // Only sets the flag. No callback is made from here.
        finishWeighing = true;
    }

    @Override
    public void stopWeighing(Context context, boolean useLastKnownResult) {
        isRunning = false;
    }
}
