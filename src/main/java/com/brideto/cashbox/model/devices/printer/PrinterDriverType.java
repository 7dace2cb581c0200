/*
 * Lists the printer drivers a printer can be set to, each constant fixed at enum initialization
 * with its stored key, label resource, driver class, address flag and address dialog class. The
 * DriverType methods read these fields back: getDriverId returns the key, isPortBased and
 * requiresAddress share one flag, and getServiceClass hands out the dialog class. getDescription
 * resolves the label only when called, and getSettings asks the driver class itself by reflection.
 * getConfigClass and isUsable ignore the entry, so they answer alike for every constant.
 */
package com.brideto.cashbox.model.devices.printer;

import com.brideto.devicedriverlib.drivers.AddressSelectionDialog_BluetoothDeviceList;
import com.brideto.devicedriverlib.drivers.AddressSelectionDialog_UsbDeviceList;
import com.brideto.devicedriverlib.printer.PrinterDriverBluetoothEpson;
import com.brideto.devicedriverlib.printer.PrinterDriverBluetoothStar;
import com.brideto.devicedriverlib.printer.PrinterDriverDummy;
import com.brideto.devicedriverlib.printer.PrinterDriverNativeJPos;
import com.brideto.devicedriverlib.printer.PrinterDriverNetworkEpson;
import com.brideto.devicedriverlib.printer.PrinterDriverNetworkPCL;
import com.brideto.devicedriverlib.printer.PrinterDriverNetworkPlainText;
import com.brideto.devicedriverlib.printer.PrinterDriverNetworkPrintServer;
import com.brideto.devicedriverlib.printer.PrinterDriverNetworkPrintServerStar;
import com.brideto.devicedriverlib.printer.PrinterDriverNetworkPrintServer_AddressFinderDialog;
import com.brideto.devicedriverlib.printer.PrinterDriverNetworkStar;
import com.brideto.devicedriverlib.printer.PrinterDriverUSBEpson;
import com.brideto.devicedriverlib.printer.PrinterDriverUSBStar;
import com.brideto.devicedriverlib.drivers.DriverType;
import com.pepperm.cashbox.demo.R;

import app.async.ProcessingConstants;
import app.helper.DbUtility;
import app.log.AppLogger;

/**
 * One entry per printer driver a printer can be set to: the key stored with the printer, the
 * label, the driver class, whether it needs an address and the dialog that finds one. NONE is the
 * fallback when no stored key matches.
 */
public enum PrinterDriverType implements DriverType {
    /**
     * Empty key and no address; its driver class is the dummy one.
     */
    NONE("", R.string.lbl_noValue, PrinterDriverDummy.class, false, null),
    EPSON_USB("PrinterEpsonTMUSB", R.string.lbl_printerDriver_epsonUsb, PrinterDriverUSBEpson.class, true, AddressSelectionDialog_UsbDeviceList.class),
    EPSON_BLUETOOTH("PrinterEpsonTMBluetooth", R.string.lbl_printerDriver_epsonBluetooth, PrinterDriverBluetoothEpson.class, true, AddressSelectionDialog_BluetoothDeviceList.class),
    /**
     * Needs an address yet has no dialog class, so getServiceClass returns null while
     * requiresAddress is true; the same holds for the other network entries below whose last
     * argument is null.
     */
    EPSON_NETWORK("PrinterEpsonTMNetwork", R.string.lbl_printerDriver_epsonNetwork, PrinterDriverNetworkEpson.class, true, null),
    STAR_USB("PrinterStarUSB", R.string.lbl_printerDriver_starUsb, PrinterDriverUSBStar.class, true, AddressSelectionDialog_UsbDeviceList.class),
    STAR_BLUETOOTH("PrinterStarBluetooth", R.string.lbl_printerDriver_starBluetooth, PrinterDriverBluetoothStar.class, true, AddressSelectionDialog_BluetoothDeviceList.class),
    STAR_NETWORK("PrinterStarNetwork", R.string.lbl_printerDriver_starNetwork, PrinterDriverNetworkStar.class, true, null),
    NETWORK_PLAINTEXT("PrinterNetworkPlainText", R.string.lbl_printerDriver_networkPlaintext, PrinterDriverNetworkPlainText.class, true, null),
    NETWORK_PCL("PrinterNetworkPCL", R.string.lbl_printerDriver_networkPcl, PrinterDriverNetworkPCL.class, true, null),
    NETWORK_PRINTSERVER("PrinterNetworkPrintServer", R.string.lbl_printerDriver_networkPrintserver, PrinterDriverNetworkPrintServer.class, true, PrinterDriverNetworkPrintServer_AddressFinderDialog.class),
    NETWORK_PRINTSERVER_STAR("PrinterNetworkPrintServerStar", R.string.lbl_printerDriver_networkPrintserverStar, PrinterDriverNetworkPrintServerStar.class, true, PrinterDriverNetworkPrintServer_AddressFinderDialog.class),
    NETWORK_KITCHEN_DISPLAY("PrinterNetworkKitchenDisplay", R.string.lbl_printerDriver_networkKitchenDisplay, PrinterDriverNetworkKitchenDisplay.class, true, null),
    KITCHEN_MONITOR("PrinterKitchenMonitor", R.string.lbl_printerDriver_kitchenMonitor, PrinterDriverKitchenMonitor.class, true, PrinterDriverKitchenMonitor_AddressSelectionDialog.class),
    /**
     * Takes no address and no dialog, like the native entries from NATIVE_JPOS on, except the last
     * three.
     */
    ANDROID_API("PrinterAndroidAPI", R.string.lbl_printerDriver_androidApi, PrinterDriverAndroidAPI.class, false, null),
    PDF("PrinterPDF", R.string.lbl_printerDriver_pdf, PrinterDriverPDF.class, true, PrinterDriverPDF_AddressFinderDialog.class),
    /**
     * Needs an address like PDF, but its dialog class differs from the one shared by PDF and the
     * entry after this one.
     */
    XRECHNUNG("PrinterXRechnung", R.string.lbl_printerDriver_xrechnung, PrinterDriverXRechnung.class, true, AddressSelectionDialog_PrinterPdf.class),
    BELNOVIA_FACTURX("PrinterBelnoViaFacturX", R.string.lbl_printerDriver_belnoviaFacturx, PrinterDriverBelnoViaFacturX.class, true, PrinterDriverPDF_AddressFinderDialog.class),
    HPENGAGE_USB("PrinterHPEngageUSB", R.string.lbl_printerDriver_hpengageUsb, PrinterDriverHPEngageUSB.class, true, AddressSelectionDialog_UsbDeviceList.class),
    NATIVE_BLUETOOTH("PrinterNativeBluetooth", R.string.lbl_printerDriver_nativeBluetooth, PrinterDriverNativeBluetooth.class, true, AddressSelectionDialog_BluetoothDeviceList.class),
    NATIVE_JPOS("PrinterNativeJPos", R.string.lbl_printerDriver_nativeJpos, PrinterDriverNativeJPos.class, false, null),
    NATIVE_A920("PrinterNativeA920", R.string.lbl_printerDriver_nativeA920, PrinterDriverNativeA920.class, false, null),
    NATIVE_A1088("PrinterNativeA1088", R.string.lbl_printerDriver_nativeA1088, PrinterDriverNativeA1088.class, false, null),
    NATIVE_CHD6800("PrinterNativeCHD6800", R.string.lbl_printerDriver_nativeChd6800, PrinterDriverNativeCHD6800.class, false, null),
    NATIVE_H14("PrinterNativeH14", R.string.lbl_printerDriver_nativeH14, PrinterDriverNativeH14.class, false, null),
    NATIVE_IMIN("PrinterNativeImin", R.string.lbl_printerDriver_nativeImin, PrinterDriverNativeImin.class, false, null),
    NATIVE_IMIN_V2("PrinterNativeIminV2", R.string.lbl_printerDriver_nativeIminV2, PrinterDriverNativeIminV2.class, false, null),
    NATIVE_PAT110("PrinterNativePAT110", R.string.lbl_printerDriver_nativePat110, PrinterDriverNativePAT110.class, false, null),
    NATIVE_RK3188("PrinterNativeRK3188", R.string.lbl_printerDriver_nativeRk3188, PrinterDriverNativeRK3188.class, false, null),
    NATIVE_TS7002("PrinterNativeTS7002", R.string.lbl_printerDriver_nativeTs7002, PrinterDriverNativeTS7002.class, false, null),
    NATIVE_SUNMI("PrinterNativeSunmi", R.string.lbl_printerDriver_nativeSunmi, PrinterDriverNativeSunmiGeneric.class, false, null),
    NATIVE_SUNMI_K2("PrinterNativeSunmiK2", R.string.lbl_printerDriver_nativeSunmiK2, PrinterDriverNativeSunmiK2.class, false, null),
    /**
     * The last three entries each need an address and bring a dialog class of their own.
     */
    NATIVE_SII_USB("PrinterNativeSiiUsb", R.string.lbl_printerDriver_nativeSiiUsb, PrinterDriverNativeSiiUsb.class, true, AddressSelectionDialog_PrinterSiiUsb.class),
    NATIVE_SII_BLUETOOTH("PrinterNativeSiiBluetooth", R.string.lbl_printerDriver_nativeSiiBluetooth, PrinterDriverNativeSiiBluetooth.class, true, AddressSelectionDialog_PrinterSiiBluetooth.class),
    NATIVE_SII_NETWORK("PrinterNativeSiiNetwork", R.string.lbl_printerDriver_nativeSiiNetwork, PrinterDriverNativeSiiNetwork.class, true, AddressSelectionDialog_PrinterSiiNetwork.class);

    /**
     * Printer2.getDriverType compares the stored driver name against this key.
     */
    public final String key;
    /**
     * A resource id, turned into text only by getDescription, on each call.
     */
    public final int labelResId;
    /**
     * Returned by getDriverClass and also searched by getSettings for a public
     * getAvailableFeatureHandler method.
     */
    public final Class driverClass;
    /**
     * One flag behind both isPortBased and requiresAddress, so those two always agree.
     */
    public final boolean requiresAddress;
    /**
     * May be null, both for entries that need no address and for several that do.
     */
    public final Class addressDialogClass;

    /**
     * Stores the arguments as given, without checks.
     */
    PrinterDriverType(String key, int labelResId, Class driverClass, boolean requiresAddress, Class addressDialogClass) {
        this.key = key;
        this.labelResId = labelResId;
        this.driverClass = driverClass;
        this.requiresAddress = requiresAddress;
        this.addressDialogClass = addressDialogClass;
    }

    @Override
    public final String getDriverId() {
        // The stored key; the empty string for NONE.
        return this.key;
    }

    @Override
    public final String getLabel() {
        // The empty string for every entry; the readable name comes from getDescription.
        return "";
    }

    @Override
    public final String getDescription() {
        // Resolves the label resource through DbUtility's shared resources on each call, so
        // nothing is cached in the enum.
        return DbUtility.resolveResourceString(DbUtility.resources, this.labelResId);
    }

    /**
     * The settings the driver suggests for a printer (its static getAvailableFeatureHandler), or
     * null for a driver that declares none.
     */
    @Override
    public final Object getSettings() {
        try {
            // getMethod finds only a public method of that name with no parameters, inherited ones
            // included; invoke gets null as receiver, which a static method ignores.
            return this.driverClass.getMethod("getAvailableFeatureHandler").invoke(null);
        } catch (NoSuchMethodException e) {
            return null;
        } catch (ReflectiveOperationException e) {
            // Other reflective failures, such as denied access or an exception thrown inside the
            // method and wrapped in InvocationTargetException, are logged with the class name and
            // also answer null, so callers cannot tell them from an absent method.
            AppLogger.wtfException("PrinterDriverType.getSettings: " + this.driverClass.getName(), e);
            return null;
        }
    }

    @Override
    public final Class getDriverClass() {
        return this.driverClass;
    }

    @Override
    public final boolean isPortBased() {
        return this.requiresAddress;
    }

    @Override
    public final Class getConfigClass() {
        // Null for every entry.
        return null;
    }

    @Override
    public final Class getServiceClass() {
        // The address dialog class, which may be null even when requiresAddress is true.
        return this.addressDialogClass;
    }

    @Override
    public final boolean requiresAddress() {
        return this.requiresAddress;
    }

    @Override
    public final boolean isUsable() {
        // Does not look at the entry, so every driver type gives the same answer at a given
        // moment.
        return ProcessingConstants.DEFAULT.check();
    }
}
