/*
 * Implements the scale service with no effect: every command method is empty, isScaleRunning
 * always returns false, and the callback passed to weighProduct is never stored or called. A
 * caller using it sees a scale that never runs and never reports a weight.
 */
package com.brideto.cashbox.model.devices.scale;

import android.content.Context;

import app.scale.ScaleCallback;
import app.scale.ScaleService;

import com.brideto.devicedriverlib.drivers.DeviceDriver;

/**
 * DeviceDriver für Programm ohne Funktion.
 */
public class ScaleDriverDummy extends DeviceDriver implements ScaleService {

    /**
     * Only forwards the device id. The driver holds no state of its own.
     */
    public ScaleDriverDummy(String deviceId) {
        super(deviceId);
    }

    @Override
    public void enableScale(Context context, String currencyCode) {
    }

    @Override
    public void disableScale(Context context, boolean useFinalWeight) {
    }

    @Override
    public void init(Context context) {
    }

    @Override
    public boolean isScaleRunning() {
        // Always false, because nothing is ever started.
        return false;
    }

    @Override
    public void updateProductData(Context context, String currencyCode, String quantityUnitText, String productText, String productTare, double singlePrice, double vatPercentage, int vatMode) {
    }

    /**
     * The listener is dropped, so the caller never receives scale data from this driver.
     */
    @Override
    public void weighProduct(Context context, ScaleCallback listener, String currencyCode, String quantityUnitText, String productText, String productTare, double singlePrice, double vatPercentage, int vatMode) {
    }

    @Override
    public void finishWeighing(Context context, boolean useFinalWeight) {
    }

    @Override
    public void stopWeighing(Context context, boolean useLastKnownResult) {
    }
}
