/*
 * Lists the smartcard driver choices. Each constant links a stored identifier and a label resource
 * to a driver class, two flags, optional address and configuration dialog classes, and a
 * FileSettings capability. The DriverType methods return these fields, mostly unchanged:
 * isPortBased() returns searchable, requiresAddress() returns addressSelectable, and isUsable()
 * asks the capability.
 */
package com.brideto.devicedriverlib.smartcards;

import com.brideto.devicedriverlib.drivers.AddressSelectionDialog_BluetoothDeviceList;
import com.brideto.devicedriverlib.drivers.AddressSelectionDialog_UsbDeviceList;
import com.brideto.devicedriverlib.drivers.DeviceDriverDummy;
import com.brideto.devicedriverlib.drivers.DriverType;
import com.brideto.devicedriverlib.printer.PrinterDriverNetworkPrintServer_AddressFinderDialog;
import com.brideto.devicedriverlib.printer.PrinterDriverNetworkPrintServer_ConfigDialog;
import com.pepperm.cashbox.demo.R;

import app.log.AppContextHolder;
import app.files2.FileSettings;

public enum SmartcardDriverType implements DriverType {
	/**
	 * NONE has an empty identifier and uses the dummy driver, with no dialogs and no address.
	 */
	NONE("", R.string.lbl_noValue, DeviceDriverDummy.class, true, false, null, null, FileSettings.directoryFilters),
	SMARTCARD_USB("SmartcardUSB", R.string.lbl_smartcardDriverUSB, SmartcardReaderDriver_USB.class, false, true, AddressSelectionDialog_UsbDeviceList.class, null, FileSettings.directoryFilters),
	SMARTCARD_USB_ACS("SmartcardUSBAcs", R.string.lbl_smartcardDriverUSBAcs, SmartcardReaderDriver_USBAcs.class, true, true, AcsUsbSmartcardReaderAddressSelectionDialog.class, null, FileSettings.directoryFilters),
	SMARTCARD_BLUETOOTH_ACS("SmartcardBluetoothAcs", R.string.lbl_smartcardDriverBluetoothAcs, SmartcardReaderDriver_BluetoothAcs.class, true, true, AcsBleSmartcardReaderAddressSelectionDialog.class, null, FileSettings.scanFilters),
	SMARTCARD_BLUETOOTH_FEITIAN("SmartcardBluetoothFeitian", R.string.lbl_smartcardDriverBluetoothFeitian, SmartcardReaderDriver_BluetoothFeitian.class, true, true, AddressSelectionDialog_BluetoothDeviceList.class, null, FileSettings.scanFilters),
	SMARTCARD_NATIVE_TS7002("SmartcardNativeTS7002", R.string.lbl_smartcardDriverNativeTS7002, SmartcardReaderDriver_NativeTS7002.class, true, false, null, null, FileSettings.directoryFilters),
	SMARTCARD_ATRUSTONLINE("SmartcardATrustOnline", R.string.lbl_smartcardDriverATrustOnline, SmartcardReaderDriver_ATrustOnline.class, true, true, null, null, FileSettings.directoryFilters),
	/**
	 * This is the only constant with a configuration dialog class. It reuses the network print
	 * server's address finder and config dialogs.
	 */
	SMARTCARD_SPEEDYSERVER("SmartcardSpeedyServer", R.string.lbl_smartcardDriverSpeedyServer, SmartcardReaderDriver_SpeedyServer.class, true, true, PrinterDriverNetworkPrintServer_AddressFinderDialog.class, PrinterDriverNetworkPrintServer_ConfigDialog.class, FileSettings.directoryFilters),
	;

	public final String identifier;
	public final int labelResId;
	public final boolean searchable;
	public final boolean addressSelectable;
	public final Class driverClass;
	public final Class addressDialogClass;
	public final Class configDialogClass;
	public final FileSettings capability;

	/**
	 * The driver class comes before the two booleans in the parameter list, unlike the field
	 * order, so new constants must follow this parameter order.
	 */
	SmartcardDriverType(String identifier, int labelResId, Class driverClass, boolean searchable, boolean addressSelectable, Class addressDialogClass, Class configDialogClass, FileSettings capability) {
		this.identifier = identifier;
		this.labelResId = labelResId;
		this.driverClass = driverClass;
		this.searchable = searchable;
		this.addressSelectable = addressSelectable;
		this.addressDialogClass = addressDialogClass;
		this.configDialogClass = configDialogClass;
		this.capability = capability;
	}

	@Override
	public final boolean isUsable() {
		// Usability is decided by the capability filter each constant was given: the Bluetooth
		// constants use scanFilters and the rest use directoryFilters.
		return this.capability.check();
	}

	@Override
	public final String getDriverId() {
		return identifier;
	}

	@Override
	public final String getLabel() {
		// The label is empty. The readable name comes from getDescription(), which looks up
		// labelResId.
		return "";
	}

	@Override
	public final String getDescription() {
		// Resolving the label needs the application context, so AppContextHolder must be set up
		// before this is called.
		return AppContextHolder.INSTANCE.getContext().getString(labelResId);
	}


	@Override
	public final Class getDriverClass() {
		return driverClass;

	}

	@Override
	public final boolean isPortBased() {
		// isPortBased() returns the searchable flag, which is the fourth constructor argument.
		return searchable;
	}

	@Override
	public final boolean requiresAddress() {
		return addressSelectable;
	}

	@Override
	public final Class getServiceClass() {
		// getServiceClass() returns the address-selection dialog class, which is null for NONE and
		// SMARTCARD_NATIVE_TS7002 and SMARTCARD_ATRUSTONLINE.
		return addressDialogClass;
	}

	@Override
	public final Class getConfigClass() {
		return configDialogClass;
	}

	@Override
	public final Object getSettings() {
		// None of these driver types carries settings, so this always returns null.
		return null;
	}
}
