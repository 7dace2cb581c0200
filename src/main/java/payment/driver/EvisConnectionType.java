/*
 * Lists the connection choices for the EVIS terminal and exposes each one to the device driver
 * library through DriverType. Each constant carries its driver id, label resource, device driver
 * class, whether an address is needed, the dialog class used to pick that address, and a
 * FileSettings check that decides usability. The interface methods either return these values or
 * give fixed answers that are the same for every constant.
 */
package payment.driver;

import com.brideto.devicedriverlib.drivers.AddressSelectionDialog_BleDeviceList;
import com.brideto.devicedriverlib.drivers.AddressSelectionDialog_UsbDeviceList;
import com.brideto.devicedriverlib.drivers.DeviceDriverBluetooth;
import com.brideto.devicedriverlib.drivers.DeviceDriverDummy;
import com.brideto.devicedriverlib.drivers.DeviceDriverUSB;
import com.brideto.devicedriverlib.drivers.DriverType;
import com.pepperm.cashbox.demo.R;

import app.files2.FileSettings;
import app.helper.DbUtility;

public enum EvisConnectionType implements DriverType {
	/**
	 * NONE has an empty driver id and the dummy driver, needs no address and has no selection
	 * dialog.
	 */
	NONE("", R.string.lbl_noValue, DeviceDriverDummy.class, false, null, FileSettings.directoryFilters),
	EVIS_USB("EvisUSB", R.string.txt_paymentMethodDriver_evis_driverUsb, DeviceDriverUSB.class, true, AddressSelectionDialog_UsbDeviceList.class, FileSettings.directoryFilters),
	EVIS_BLUETOOTH("EvisBluetooth",
			R.string.txt_paymentMethodDriver_evis_driverBluetooth, DeviceDriverBluetooth.class, true, AddressSelectionDialog_BleDeviceList.class,
			FileSettings.scanFilters);

	public final String driverId;
	public final int descriptionResId;
	public final Class<?> driverClass;
	public final boolean requiresAddress;
	public final Class<?> addressSelectionClass;
	/**
	 * Its check() result is what isUsable returns; NONE and EVIS_USB share one filter set, while
	 * EVIS_BLUETOOTH uses another.
	 */
	public final FileSettings availabilityCheck;

	EvisConnectionType(
			String driverId,
			int descriptionResId,
			Class<?> driverClass,
			boolean requiresAddress,
			Class<?> addressSelectionClass,
			FileSettings availabilityCheck) {
		this.driverId = driverId;
		this.descriptionResId = descriptionResId;
		this.driverClass = driverClass;
		this.requiresAddress = requiresAddress;
		this.addressSelectionClass = addressSelectionClass;
		this.availabilityCheck = availabilityCheck;
	}

	@Override
	public final String getDescription() {
		return DbUtility.resolveResourceString(DbUtility.appContext, descriptionResId);
	}

	@Override
	public final String getDriverId() {
		return driverId;
	}

	@Override
	public final String getLabel() {
		// Every constant returns an empty label; the readable name comes from getDescription.
		return "";
	}

	@Override
	public final boolean isPortBased() {
		// True for every constant, including NONE.
		return true;
	}

	@Override
	public final boolean requiresAddress() {
		return requiresAddress;
	}

	/**
	 * Reports the address selection dialog class, which is null for NONE.
	 */
	@Override
	public final Class<?> getServiceClass() {
		return addressSelectionClass;
	}
	/**
	 * No constant has a config class or a settings object, so both getters return null.
	 */
	@Override
	public final Class<?> getConfigClass() {
		return null;
	}

	@Override
	public final Class<?> getDriverClass() {
		return driverClass;
	}

	@Override
	public final Object getSettings() {
		return null;
	}

	@Override
	public final boolean isUsable() {
		return availabilityCheck.check();	}
}
