/*
 * Lists the selectable NFC sensor drivers, each with a config key, a display label resource, a
 * driver class and whether it needs an address. It also gives the address-selection dialog class
 * and a FileSettings category, and answers the DriverType queries from these fields. The
 * description is looked up from the app context's resources.
 */
package com.brideto.devicedriverlib.nfcsensor;

import com.brideto.devicedriverlib.drivers.AddressSelectionDialog_UsbDeviceList;
import com.brideto.devicedriverlib.drivers.DriverType;
import com.pepperm.cashbox.demo.R;

import appcontext.AppContext;
import app.files2.FileSettings;

public enum NfcSensorType implements DriverType {
    NONE("", R.string.lbl_noValue, NfcSensorDriver_Dummy.class, false, null, FileSettings.directoryFilters),
    /**
     * The only entry that requires an address, chosen through the USB device list dialog; it feeds
     * the address parsed by NfcSensorDriver_USBAcs.connect.
     */
    NFC_ACS_USB("NfcAcsUSB", R.string.lbl_nfcSensorDriver_USBAcs, NfcSensorDriver_USBAcs.class, true, AddressSelectionDialog_UsbDeviceList.class, FileSettings.directoryFilters),
    NFC_NATIVE("NfcNative", R.string.lbl_nfcSensorDriver_Native, NfcSensorDriver_Native.class, false, null, FileSettings.mediaFilters);

    public final String configKey;
    public final int displayNameRes;
    public final Class driverClass;
    public final boolean needsAddressSelection;
    public final Class addressDialogClass;
    public final FileSettings category;

    NfcSensorType(String configKey, int displayNameRes, Class driverClass, boolean needsAddressSelection, Class addressDialogClass, FileSettings category) {
	this.configKey = configKey;
	this.displayNameRes = displayNameRes;
	this.driverClass = driverClass;
	this.needsAddressSelection = needsAddressSelection;
	this.addressDialogClass = addressDialogClass;
	this.category = category;
    }

    @Override
    public boolean isUsable() {
	// Usability depends on the FileSettings category's check, not on the driver class.
	return category.check();
    }

    @Override
    public String getLabel() {
	// Always empty; the visible name comes from getDescription.
	return "";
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
    public String getDescription() {
	return AppContext.context.getContext().getString(displayNameRes);
    }

    @Override
    public boolean requiresAddress() {
	return needsAddressSelection;
    }

    @Override
    public String getDriverId() {
	return configKey;
    }

    @Override
    public Class getDriverClass() {
	return driverClass;
    }

    @Override
    public Class getConfigClass() {
	return null;
    }

    @Override
    public Class getServiceClass() {
	// Returns the address-selection dialog class, which is null for every entry except
	// NFC_ACS_USB.
	return addressDialogClass;
    }

}
