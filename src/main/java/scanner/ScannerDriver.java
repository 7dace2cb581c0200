/*
 * Lists three barcode scanner driver choices for the DriverType contract. Each pairs a driver id,
 * a label string resource, a driver class and a FileSettings handler that decides usability. NONE
 * and BLUETOOTH_USB both use the dummy driver class and the shared directoryFilters handler, while
 * NATIVE_CAMERA uses the camera driver and its own handler. Every constant reports being port
 * based, needing no address, and having no service, settings or config class.
 */
package scanner;

import com.brideto.cashbox.model.devices.barcodescanner.BarcodeScannerDriverCamera;
import com.brideto.cashbox.model.devices.barcodescanner.BarcodeScannerDriverDummy;
import com.brideto.devicedriverlib.drivers.DriverType;
import com.pepperm.cashbox.demo.R;

import app.files2.FileSettings;
import app.helper.DbUtility;

public enum ScannerDriver implements DriverType {
    NONE("", R.string.lbl_noValue,
            BarcodeScannerDriverDummy.class,
            FileSettings.directoryFilters
    ),
    NATIVE_CAMERA("BarcodeScannerCamera", R.string.lbl_barcodescannerDriverCamera,
            BarcodeScannerDriverCamera.class,
            BarcodeScannerDriverCamera.AVAILABILITY_HANDLER
    ),
    BLUETOOTH_USB("BarcodeScannerBTUSB", R.string.lbl_barcodescannerDriverBTUSB,
            BarcodeScannerDriverDummy.class,
            FileSettings.directoryFilters
    );


    public final String driverName;
    public final int labelRes;
    public final Class driverClass;
    public final FileSettings availabilityHandler;

    ScannerDriver(String driverName, int labelRes, Class driverClass, FileSettings availabilityHandler) {
        this.driverName = driverName;
        this.labelRes = labelRes;
        this.driverClass = driverClass;
        this.availabilityHandler = availabilityHandler;
    }

    @Override
    public final boolean isUsable() {
        // Delegates to the handler's check, so the handler must be non-null.
        return availabilityHandler.check();
    }

    @Override
    public final String getLabel() {
        // getLabel is always empty; the readable name comes from getDescription through the label
        // resource.
        return "";
    }


    @Override
    public final String getDescription() {
        return DbUtility.resolveResourceString(DbUtility.resources, labelRes);
    }

    @Override
    public final String getDriverId() {
        return driverName;
    }

    @Override
    public final Class getDriverClass() {
        return driverClass;
    }

    @Override
    public final Class getServiceClass() {
        // Callers must handle null from this getter and from the settings and config getters.
        return null;
    }

    @Override
    public final Object getSettings() {
        return null;
    }


    @Override
    public final boolean isPortBased() {
        return true;
    }

    @Override
    public final boolean requiresAddress() {
        return false;
    }

    @Override
    public final Class getConfigClass() {
        return null;
    }
}
