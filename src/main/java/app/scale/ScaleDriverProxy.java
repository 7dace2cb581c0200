/*
 * Acts as the app's ScaleService by choosing the scale driver again on every call, based on the
 * license and the scale settings. The driver instance is found through DeviceDriver's buffered
 * lookup and cached in an AtomicReference. When the lookup yields a different instance, the old
 * one is shut down. Each ScaleService method simply forwards to the driver that resolveDriver
 * returns.
 */
package app.scale;

import android.content.Context;

import com.brideto.devicedriverlib.drivers.DeviceDriver;

import app.log.AppLogger;

import java.util.concurrent.atomic.AtomicReference;

import app.settings3.LicenseManager;
import app.settings3.SettingKey;

public final class ScaleDriverProxy implements ScaleService {
    /**
     * Holds the driver returned by the last successful resolution, so a change of driver can be
     * detected and the old one shut down.
     */
    public final AtomicReference cachedDriver = new AtomicReference(null);

    public static boolean isConfigured() {
        // Feature 2 must be licensed and a driver type must be set, whether or not that type
        // matches a known driver.
        return LicenseManager.hasLicensedFeature(2) && SettingKey.SCALE_DRIVER_TYPE.getString().length() > 0;
    }

    public final ScaleService resolveDriver() {
        AtomicReference atomicReference = this.cachedDriver;
        ScaleDriverType scaleDriverType = ScaleDriverType.NONE;
        // Without feature 2 the type stays NONE. With it, a setting that matches no driver id also
        // stays NONE, and if several ids match, the last one wins.
        if (LicenseManager.hasLicensedFeature(2)) {
            for (ScaleDriverType type : ScaleDriverType.values()) {
                if (SettingKey.SCALE_DRIVER_TYPE.getString().equals(type.getDriverId())) {
                    scaleDriverType = type;
                }
            }
        }
        try {
            DeviceDriver newInstance = DeviceDriver.getBufferedInstance(scaleDriverType, SettingKey.SCALE_DRIVER_ADDRESS.getString());
            DeviceDriver previousDriver = (DeviceDriver) atomicReference.getAndSet(newInstance);
            // When the buffered lookup returns the same instance as before, nothing is shut down,
            // so repeated calls with unchanged settings keep one driver alive.
            if (newInstance != previousDriver && previousDriver != null) {
                previousDriver.shutdown();
            }
            atomicReference.set(newInstance);
            // The cast relies on every driver class listed in ScaleDriverType implementing
            // ScaleService.
            return (ScaleService) newInstance;
        } catch (Exception e) {
            // A failed lookup is logged and a NONE driver is returned, and the cached reference is
            // not updated on this path.
            AppLogger.wtfTagged("Speedy", "Error getting scale driver instance of " + SettingKey.SCALE_DRIVER_TYPE.getString() + ". " + e.getClass() + " " + e.getMessage());
            return (ScaleService) DeviceDriver.getBufferedInstance(ScaleDriverType.NONE, "");
        }
    }

    @Override
    public final void disableScale(Context context, boolean stopMeasuring) {
        // Because each call resolves again, a change in settings or license takes effect on the
        // very next scale call.
        resolveDriver().disableScale(context, stopMeasuring);
    }

    @Override
    public final void enableScale(Context context, String scaleId) {
        resolveDriver().enableScale(context, scaleId);
    }

    @Override
    public final void finishWeighing(Context context, boolean confirm) {
        resolveDriver().finishWeighing(context, confirm);
    }

    @Override
    public final void init(Context context) {
        resolveDriver().init(context);
    }

    @Override
    public final boolean isScaleRunning() {
        return resolveDriver().isScaleRunning();
    }

    @Override
    public final void stopWeighing(Context context, boolean stopMeasuring) {
        resolveDriver().stopWeighing(context, stopMeasuring);
    }

    @Override
    public final void updateProductData(Context context, String productId, String unit, String sku, String description, double quantity, double price, int imageResId) {
        resolveDriver().updateProductData(context, productId, unit, sku, description, quantity, price, imageResId);
    }

    @Override
    public final void weighProduct(Context context, ScaleCallback callback, String scaleId, String productType, String productId, String sku, double quantity, double price, int imageResId) {
        resolveDriver().weighProduct(context, callback, scaleId, productType, productId, sku, quantity, price, imageResId);
    }
}
