package com.brideto.cashbox.model.devices.scale;

import android.content.Context;

import app.scale.ScaleCallback;
import app.scale.ScaleDriverProxy;
import app.scale.ScaleServiceHolder;

/**
 * Access to the configured scale for screens that weigh without a receipt position (the scale
 * command and the function test). It hands on to the shared scale proxy.
 */
public final class ScaleManager {

    private static final ScaleManager INSTANCE = new ScaleManager(ScaleServiceHolder.INSTANCE);

    private final ScaleDriverProxy scale;

    private ScaleManager(ScaleDriverProxy scale) {
        this.scale = scale;
    }

    public static ScaleManager getInstance() {
        return INSTANCE;
    }

    /** Whether a scale is licensed and configured. */
    public boolean isAvailable() {
        return ScaleDriverProxy.isConfigured();
    }

    /**
     * Starts weighing an item with the given unit, text and price per unit (no tare, no tax);
     * the readings go to callback, if one is given.
     */
    public void startWeighing(Context context, String unit, String productText, double singlePrice, String currencyCode, ScaleCallback callback) {
        scale.weighProduct(context, callback, currencyCode, unit, productText, "", singlePrice, 0.0d, 0);
    }

    public void stopWeighing(Context context, boolean stopMeasuring) {
        scale.stopWeighing(context, stopMeasuring);
    }
}
