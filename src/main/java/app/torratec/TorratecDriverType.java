/*
 * Lists the selectable Torratec drivers as DriverType constants, each bundling a stored id string,
 * description and message string resources, a driver class and an asset image URL. The interface
 * methods return these values or fixed answers. Every type is usable and port based, needs no
 * address, and has an empty label and no config class, service class or settings.
 */
package app.torratec;

import app.helper.DbUtility;

import com.brideto.cashbox.model.devices.torratec.TorratecDriverAddimat;
import com.brideto.cashbox.model.devices.torratec.TorratecDriverDummy;
import com.brideto.cashbox.model.devices.torratec.TorratecDriverHIDStandard;
import com.brideto.cashbox.model.devices.torratec.TorratecDriverHPEngage;
import com.brideto.cashbox.model.devices.torratec.TorratecDriverNativeCHD6800;
import com.brideto.devicedriverlib.drivers.DriverType;
import com.pepperm.cashbox.demo.R;

public enum TorratecDriverType implements DriverType {
    /**
     * NONE has an empty driver id and an empty image path, and maps to TorratecDriverDummy.
     */
    NONE("", R.string.lbl_noValue, R.string.lbl_emptyDummyString, TorratecDriverDummy.class, ""),
    HID_STANDARD("TorratecHIDStandard", R.string.lbl_torratecDriverHIDStandard, R.string.lbl_torratecDriverHIDStandardMessage, TorratecDriverHIDStandard.class, "file:///android_asset/misc/torratecTMR901.jpg"),
    /**
     * HID_STANDARD, HID_STANDARD2 and SAP6600 share the HID standard driver class and differ only
     * in id, description, message and image.
     */
    HID_STANDARD2("DallaskeyHIDStandard2", R.string.lbl_torratecDriverHIDStandard2, R.string.lbl_torratecDriverHIDStandardMessage, TorratecDriverHIDStandard.class, "file:///android_asset/misc/torratecGlancetronJB1300.jpg"),
    HP_ENGAGE("TorratecHPEngage", R.string.lbl_torratecDriverHPEngage, R.string.lbl_emptyDummyString, TorratecDriverHPEngage.class, "file:///android_asset/misc/torratecHPiButton.jpg"),
    CHD6800("DallaskeyCHD6800", R.string.lbl_torratecDriverCHD6800, R.string.lbl_emptyDummyString, TorratecDriverNativeCHD6800.class, "file:///android_asset/misc/torratecCHD6800.jpg"),
    SAP6600("DallaskeySAP6600", R.string.lbl_torratecDriverSAP6600, R.string.lbl_torratecDriverHIDStandardMessage, TorratecDriverHIDStandard.class, "file:///android_asset/misc/torratecSAP6600.jpg"),
    Addimat("TorratecAddimat", R.string.lbl_torratecDriverAddimat, R.string.lbl_torratecDriverAddimatMessage, TorratecDriverAddimat.class, "file:///android_asset/misc/torratecAddimatPenLock.jpg");

    public final String driverId;
    public final int descriptionId;
    public final int messageId;
    public final Class driverClass;
    public final String imageUrl;

    TorratecDriverType(final String driverId, final int descriptionId, final int messageId, final Class driverClass, final String imageUrl) {
        this.driverId = driverId;
        this.descriptionId = descriptionId;
        this.messageId = messageId;
        this.driverClass = driverClass;
        this.imageUrl = imageUrl;
    }

    @Override
    public String getLabel() {
        // The label is always empty; readable text comes from getDescription, which resolves
        // descriptionId through the app's resources on each call.
        return "";
    }

    @Override
    public String getDescription() {
        return DbUtility.resolveResourceString(DbUtility.resources, descriptionId);
    }

    @Override
    public String getDriverId() {
        return driverId;
    }

    @Override
    public boolean isUsable() {
        return true;
    }

    @Override
    public Class getDriverClass() {
        return driverClass;
    }

    @Override
    public Class getConfigClass() {
        // No config class, service class or settings object exists for these drivers, so all three
        // return null and callers must accept that.
        return null;
    }

    @Override
    public Class getServiceClass() {
        return null;
    }

    @Override
    public Object getSettings() {
        return null;
    }

    @Override
    public boolean isPortBased() {
        return true;
    }

    @Override
    public boolean requiresAddress() {
        return false;
    }

}
