/*
 * Lists every selectable customer display driver with the data needed to pick, configure and
 * create it: the stored config key, a label resource, the driver class, whether an address is
 * needed, which dialog class picks that address, an illustration asset and a settings group that
 * decides usability. CustomerDisplayManager compares the stored driver-type setting with
 * getDriverId to pick an entry and passes that entry to DeviceDriver.getBufferedInstance. Most
 * DriverType methods return these fields directly; getLabel, getSettings and getConfigClass return
 * fixed values.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import com.brideto.cashbox.model.devices.printer.AddressSelectionDialog_PrinterSiiBluetooth;
import com.brideto.cashbox.model.devices.printer.AddressSelectionDialog_PrinterSiiNetwork;
import com.brideto.cashbox.model.devices.printer.AddressSelectionDialog_PrinterSiiUsb;
import com.brideto.devicedriverlib.drivers.AddressSelectionDialog_BluetoothDeviceList;
import com.brideto.devicedriverlib.drivers.AddressSelectionDialog_UsbDeviceList;
import com.brideto.devicedriverlib.drivers.DriverType;
import com.pepperm.cashbox.demo.R;

import app.async.ProcessingConstants;
import app.files2.FileSettings;
import app.helper.DbUtility;

public enum CustomerDisplayDriverType implements DriverType {
   /**
    * NONE has an empty config key and no address; getDriver falls back to it when the license
    * count does not allow a lookup or when driver creation fails. Constructor arguments run in
    * this order: config key, label, driver class, supportsDisplayOnly, requiresAddress, address
    * dialog class, image asset, settings group.
    */
   NONE("", R.string.lbl_noValue, CustomerDisplayDriverDummy.class, true, false, null, "", ProcessingConstants.DEFAULT),
   ESCPOS_USB("CustomerDisplayEscPosUSB", R.string.lbl_customerDisplayEscPosUSB, CustomerDisplayDriverEscPosUSB.class, true, true, AddressSelectionDialog_UsbDeviceList.class, "file:///android_asset/misc/customerDisplayEscPos.jpg", ProcessingConstants.DEFAULT),
   ESCPOS_BLUETOOTH("CustomerDisplayEscPosBluetooth", R.string.lbl_customerDisplayEscPosBluetooth, CustomerDisplayDriverEscPosBluetooth.class, true, true, AddressSelectionDialog_BluetoothDeviceList.class, "file:///android_asset/misc/customerDisplayEscPos.jpg", ProcessingConstants.DEFAULT),
   STAR_USB("CustomerDisplayStarUSB", R.string.lbl_customerDisplayStarUSB, CustomerDisplayDriverStarUSB.class, true, true, AddressSelectionDialog_UsbDeviceList.class, "file:///android_asset/misc/customerDisplayMPop.jpg", ProcessingConstants.DEFAULT),
   STAR_BLUETOOTH("CustomerDisplayStarBluetooth", R.string.lbl_customerDisplayStarBluetooth, CustomerDisplayDriverStarBluetooth.class, true, true, AddressSelectionDialog_BluetoothDeviceList.class, "file:///android_asset/misc/customerDisplayMPop.jpg", ProcessingConstants.DEFAULT),
   ANDROID_BLUETOOTH("CustomerDisplayAndroidBluetooth", R.string.lbl_customerDisplayAndroidBluetooth, CustomerDisplayDriverAndroidBluetooth.class, false, true, AddressSelectionDialog_BluetoothDeviceList.class, "", ProcessingConstants.DEFAULT),
   /**
    * Unlike the other address-based entries, the network variant picks its address with its own
    * finder dialog rather than a shared device list.
    */
   ANDROID_NETWORK("CustomerDisplayAndroidNetwork", R.string.lbl_customerDisplayAndroidNetwork, CustomerDisplayDriverAndroidNetwork.class, false, true, CustomerDisplayDriverAndroidNetwork_AddressFinderDialog.class, "", ProcessingConstants.DEFAULT),
   HDMI("CustomerDisplayHdmi", R.string.lbl_customerDisplayHdmi, CustomerDisplayDriverHdmi.class, true, false, null, "", ProcessingConstants.DEFAULT),
   TEXT2SPEECH("CustomerDisplaySpeak", R.string.lbl_customerDisplayText2Speech, CustomerDisplayDriverTextToSpeech.class, true, false, null, "", ProcessingConstants.DEFAULT),
   NATIVE_H14("CustomerDisplayNativeH14", R.string.lbl_customerDisplayNativeH14, CustomerDisplayDriverNativeH14.class, true, true, AddressSelectionDialog_UsbDeviceList.class, "file:///android_asset/misc/customerDisplayH14.jpg", ProcessingConstants.DEFAULT),
   /**
    * Requires an address yet has no address dialog class. Like NATIVE_TS7003, its usability is
    * decided by FileSettings.directoryFilters rather than ProcessingConstants.DEFAULT.
    */
   NATIVE_A1088("CustomerDisplayNativeA1088", R.string.lbl_customerDisplayNativeA1088, CustomerDisplayDriverNativeA1088.class, true, true, null, "file:///android_asset/misc/customerDisplayA1088.jpg", FileSettings.directoryFilters),
   NATIVE_CHD6800("CustomerDisplayNativeCHD6800", R.string.lbl_customerDisplayNativeCHD6800, CustomerDisplayDriverNativeCHD6800.class, true, false, null, "file:///android_asset/misc/customerDisplayCHD6800.jpg", ProcessingConstants.DEFAULT),
   NATIVE_TS7003("CustomerDisplayNativeTS7003", R.string.lbl_customerDisplayNativeTS7003, CustomerDisplayDriverNativeTS7003.class, true, false, null, "file:///android_asset/misc/customerDisplayTS7003.jpg", FileSettings.directoryFilters),
   NATIVE_POSLAB("CustomerDisplayNativePoslab", R.string.lbl_customerDisplayNativePoslab, CustomerDisplayDriverNativePoslab.class, true, false, null, "file:///android_asset/misc/customerDisplayPoslab.jpg", ProcessingConstants.DEFAULT),
   NATIVE_RK3188("CustomerDisplayNativeRK3188", R.string.lbl_customerDisplayNativeRK3188, CustomerDisplayDriverNativeRK3188.class, true, false, null, "file:///android_asset/misc/customerDisplayRK3188.jpg", ProcessingConstants.DEFAULT),
   NATIVE_SUNMI_T1("CustomerDisplayNativeSunmiT1", R.string.lbl_customerDisplayNativeSunmiT1, CustomerDisplayDriverNativeSunmiT1.class, true, false, null, "file:///android_asset/misc/customerDisplaySunmiT1.jpg", ProcessingConstants.DEFAULT),
   NATIVE_SUNMI_T1MINI("CustomerDisplayNativeSunmiT1Mini", R.string.lbl_customerDisplayNativeSunmiT1Mini, CustomerDisplayDriverNativeSunmiT1Mini.class, true, false, null, "file:///android_asset/misc/customerDisplaySunmiT1Mini.jpg", ProcessingConstants.DEFAULT),
   /**
    * NATIVE_HPENGAGE and NATIVE_SUNMI2 reuse CustomerDisplayDriverHdmi under their own config keys
    * and labels, so they differ from HDMI only in what is stored and shown.
    */
   NATIVE_HPENGAGE("CustomerDisplayNativeHdmi", R.string.lbl_customerDisplayNativeHPEngage, CustomerDisplayDriverHdmi.class, true, false, null, "file:///android_asset/misc/customerDisplayHPEngage.jpg", ProcessingConstants.DEFAULT),
   NATIVE_SUNMI2("CustomerDisplayNativeSunmi2", R.string.lbl_customerDisplayNativeSunmi2, CustomerDisplayDriverHdmi.class, true, false, null, "file:///android_asset/misc/customerDisplaySunmiS2.jpg", ProcessingConstants.DEFAULT),
   NATIVE_IMIN_D1("CustomerDisplayNativeIminD1", R.string.lbl_customerDisplayNativeIminD1, CustomerDisplayDriverNativeIminD1.class, true, false, null, "file:///android_asset/misc/customerDisplayIminD1.jpg", ProcessingConstants.DEFAULT),
   NATIVE_SIIDSPA01("CustomerDisplayNativeSiiDspA01", R.string.lbl_customerDisplayNativeSiiDspA01, CustomerDisplayDriverNativeSiiDspA01.class, true, false, null, "", ProcessingConstants.DEFAULT),
   /**
    * The three Sii printer entries select their address through dialogs from the printer package.
    */
   NATIVE_SIIPRINTER_BT("CustomerDisplayNativeSiiPrinterBt", R.string.lbl_customerDisplayNativeSiiPrinterBluetooth, CustomerDisplayDriverNativeSiiPrinterBluetooth.class, true, true, AddressSelectionDialog_PrinterSiiBluetooth.class, "", ProcessingConstants.DEFAULT),
   NATIVE_SIIPRINTER_USB("CustomerDisplayNativeSiiPrinterUsb", R.string.lbl_customerDisplayNativeSiiPrinterUsb, CustomerDisplayDriverNativeSiiPrinterUsb.class, true, true, AddressSelectionDialog_PrinterSiiUsb.class, "", ProcessingConstants.DEFAULT),
   NATIVE_SIIPRINTER_NETWORK("CustomerDisplayNativeSiiPrinterNetwork", R.string.lbl_customerDisplayNativeSiiPrinterNetwork, CustomerDisplayDriverNativeSiiPrinterNetwork.class, true, true, AddressSelectionDialog_PrinterSiiNetwork.class, "", ProcessingConstants.DEFAULT),
   NATIVE_SUNMI_D3_MINI("CustomerDisplayDriverNativeSunmiD3Mini", R.string.lbl_customerDisplayNativeSunmiD3Mini, CustomerDisplayDriverNativeSunmiD3Mini.class, true, false, null, "", ProcessingConstants.DEFAULT);

   /**
    * This value is saved in the driver-type setting. The lookup in CustomerDisplayManager keeps
    * the last entry whose key matches, so keys must stay distinct for an entry to be selectable.
    */
   public final String configKey;
   public final Class driverClass;
   public final int labelResId;
   public final FileSettings descriptionGroup;
   public final String imageAsset;
   /**
    * Returned by getServiceClass; null where no address selection dialog is offered.
    */
   public final Class addressDialogClass;
   public final boolean requiresAddress;
   /**
    * Returned by isPortBased. It is false only for ANDROID_BLUETOOTH and ANDROID_NETWORK.
    */
   public final boolean supportsDisplayOnly;

   /**
    * The parameter order differs from the field order: both flags come before the dialog class.
    * New entries must follow this signature, not the field list.
    */
   private CustomerDisplayDriverType(String configKey, int labelResId, Class driverClass, boolean supportsDisplayOnly, boolean requiresAddress, Class addressDialogClass, String imageAsset, FileSettings descriptionGroup) {
      this.configKey = configKey;
      this.labelResId = labelResId;
      this.driverClass = driverClass;
      this.supportsDisplayOnly = supportsDisplayOnly;
      this.requiresAddress = requiresAddress;
      this.addressDialogClass = addressDialogClass;
      this.imageAsset = imageAsset;
      this.descriptionGroup = descriptionGroup;
   }

   @Override
   public final String getDriverId() {
      return this.configKey;
   }

   @Override
   public final String getLabel() {
      // Always empty; the readable text comes from getDescription through labelResId.
      return "";
   }

   @Override
   public final String getDescription() {
      // Resolves the label resource through DbUtility on each call rather than caching the string.
      return DbUtility.getString(DbUtility.resources, this.labelResId);
   }

   @Override
   public final Object getSettings() {
      return null;
   }

   @Override
   public final Class getDriverClass() {
      return this.driverClass;
   }

   @Override
   public final boolean isPortBased() {
      // Reports supportsDisplayOnly, not requiresAddress.
      return this.supportsDisplayOnly;
   }

   @Override
   public final Class getConfigClass() {
      return null;
   }

   @Override
   public final Class getServiceClass() {
      // Exposes the address dialog class, which may be null.
      return this.addressDialogClass;
   }

   @Override
   public final boolean requiresAddress() {
      return this.requiresAddress;
   }

   @Override
   public final boolean isUsable() {
      // Delegates to the entry's settings group; NATIVE_A1088 and NATIVE_TS7003 use a different
      // group from all other entries.
      return this.descriptionGroup.check();
   }
}
