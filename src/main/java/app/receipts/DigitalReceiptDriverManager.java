/*
 * Forwards each digital receipt interface call to a driver resolved from settings and license
 * state on every call. getDriver re-reads the configured type and driver data, fetches a buffered
 * instance and swaps it into a shared atomic reference, shutting down the previous instance when
 * it changes. Errors fall back to the NONE driver.
 */
package app.receipts;

import java.util.concurrent.atomic.AtomicReference;

import app.log.AppLogger;
import app.receipt.Receipt;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;

import com.brideto.devicedriverlib.drivers.DeviceDriver;

/**
 * The DigitalReceiptDriverManager forwards all calls of the DigitalReceiptDriver interface
 * to the currently configured digital receipt driver.
 */
public final class DigitalReceiptDriverManager implements DigitalReceiptDriver {

    /**
     * Last driver handed out, compared with the next one so that a replaced driver gets shut down.
     */
    public final AtomicReference<DeviceDriver> driverInstance = new AtomicReference<>(null);

    public static boolean isDriverAvailable() {
        DigitalReceiptDriverType type = getConfiguredDriverType();
        // NONE never counts as available, even if its availability check passes.
        return ((type != DigitalReceiptDriverType.NONE) && (type.isUsable()));
    }

    public static DigitalReceiptDriverType getConfiguredDriverType() {
        String digitalReceiptDriverKey = SettingKey.DIGITAL_RECEIPT_DRIVER_TYPE.getValue();
        DigitalReceiptDriverType driverType = DigitalReceiptDriverType.NONE;
        // Any type other than NONE needs both a stored key and a licensed count of exactly 2. For
        // example, key digitalReceiptAnybill with that count yields ANYBILL, while an unmatched
        // key stays NONE.
        if ((digitalReceiptDriverKey != null) && (LicenseManager.getLicensedCount() == 2)) {
            for (DigitalReceiptDriverType type : DigitalReceiptDriverType.values()) {
                if (type.getDriverId().equals(digitalReceiptDriverKey)) {
                    driverType = type;
                    break;
                }
            }
        }
        return driverType;
    }

    public static DigitalReceiptDriverManager getInstance() {
        return DigitalReceiptService.instance;
    }

    public DigitalReceiptDriver getDriver() {
        DigitalReceiptDriverType type = getConfiguredDriverType();
        try {
            String driverData = SettingKey.DIGITAL_RECEIPT_DRIVER_DATA.getValue();
            DeviceDriver instance = DeviceDriver.getBufferedInstance(type, driverData);
            // getAndSet stores the new driver and returns the previous one in a single atomic
            // step.
            DeviceDriver old = driverInstance.getAndSet(instance);
            if (!instance.equals(old) && (old != null)) {
                old.shutdown();
            }
            return (DigitalReceiptDriver) instance;
        } catch(Exception e) {
            AppLogger.wtfTagged("Speedy", "Error getting digital receipt driver '" + type.getDriverId() + "'. " + e.getClass() + " " + e.getMessage());
            return (DigitalReceiptDriver) DeviceDriver.getBufferedInstance(DigitalReceiptDriverType.NONE,"");
        }
    }

    @Override public void performSelfTest(ResultCallback callback) {
        getDriver().performSelfTest(callback);
    }
    @Override public void pushReceipt(Receipt receipt, boolean printOpen, ResultCallback callback) {
        getDriver().pushReceipt(receipt, printOpen, callback);
    }
    @Override public String getReceiptUrl(Receipt receipt) {
        return getDriver().getReceiptUrl(receipt);
    }
    @Override public void markPushedReceiptAsPrinted(Receipt receipt) {
        getDriver().markPushedReceiptAsPrinted(receipt);
    }
    @Override public void markReceiptAsCanceled(Receipt receipt) {
        getDriver().markReceiptAsCanceled(receipt);
    }
}
