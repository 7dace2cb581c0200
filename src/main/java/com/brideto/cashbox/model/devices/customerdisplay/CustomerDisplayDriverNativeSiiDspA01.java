/*
 * Sets up a customer display that runs on the shared printer base class. The constructor builds a
 * fixed SiiPrinterConfig, passes it through PrinterDriverNativeSiiBase.writeConfiguration and
 * hands the result to the superclass, ignoring its own address argument.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import com.brideto.cashbox.model.devices.printer.PrinterDriverNativeSiiBase;
import com.brideto.cashbox.model.devices.printer.SiiPrinterConfig;

/**
 * Treiber für das Sii Kundendisplay DSP-A01
 */
public class CustomerDisplayDriverNativeSiiDspA01 extends CustomerDisplayDriverNativeSiiPrinterBase {
	/**
	 * Returned by getDriverType and also used as the first value of CONFIG.
	 */
	public static final String DRIVER_TYPE = "sii_dspa01_usb";
    private static final SiiPrinterConfig CONFIG = new SiiPrinterConfig(DRIVER_TYPE, "DSP-A01", "%%SII_USB%%");
    
	public CustomerDisplayDriverNativeSiiDspA01(String address) {
		super(PrinterDriverNativeSiiBase.writeConfiguration(CONFIG));
	}

	@Override
	public String getDriverType() {
		return DRIVER_TYPE;
	}

	@Override
	public void setScaleDisplayEnabled(boolean enable, float fontSize, float scaleHeightRatio, int priorityMode) {
	}

	@Override
	public String trimAddress(String address) {
		return address;
	}


}
