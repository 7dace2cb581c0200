/*
 * Shows welcome, exit, item, total and test texts on a customer display by turning each request
 * into four text lines and handing them to IminLcdManager. Every public output method ends in the
 * four-argument writeToDevice, which calls connect lazily on each use. connect attaches only when
 * the SPI device node can be opened for writing; otherwise lcdManager stays null and the output is
 * dropped. The manager is created once under a class lock and stored in the static
 * IminLcdManager.instance, which every driver object shares. shutdown clears the screen and drops
 * this object's reference, so the next write attaches again.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.pepperm.cashbox.demo.R;

import app.async.ReceiptStatus;
import app.async.SystemClock2;
import app.files2.Utility;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.settings3.SettingKey;
import app.threads.IminLcdManager;
import app.product.Product;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Treiber für das Kundendisplay des iMin D1
 */
public class CustomerDisplayDriverNativeIminD1 extends DeviceDriver implements CustomerDisplay {

	private static final int DISPLAY_FONT_SIZE = 35;
	/**
	 * Holds one entry for each of the four lines that writeToDevice passes to writeLines, and the
	 * same array is reused on every call.
	 */
	private static final int[] align = new int[]{0,0,0,0};
	
	/**
	 * Null before connect succeeds and again after shutdown; writeToDevice treats null as no
	 * display and skips the output.
	 */
	private IminLcdManager lcdManager = null;

	public CustomerDisplayDriverNativeIminD1(String address) {
		super(address);
	}

	private void connect() {
		// While the device node is missing, lcdManager stays null, so the availability check and
		// its error log repeat on every write.
		if(!isDisplayAvailable() || lcdManager != null) {
			return;
		}
		DbUtility.requireContext();
		// Locking on the class keeps two drivers connecting at the same time from creating two
		// managers.
		synchronized (IminLcdManager.class) {
			if (IminLcdManager.instance == null) {
				IminLcdManager.instance = new IminLcdManager();
			}
		}
		lcdManager = IminLcdManager.instance;
		// The font size is set on the shared instance, so it applies to every user of
		// IminLcdManager.instance.
		lcdManager.fontSize = DISPLAY_FONT_SIZE;
	}

	private static boolean isDisplayAvailable() {
        try {
            File f = new File("/dev/spidev1.0");
            if(f.exists()) {
                // Opening an output stream checks write access as well as existence; the stream is
                // closed at once because only the check matters.
                FileOutputStream fos = new FileOutputStream(f);
                fos.close();
                return true;
            }
        } catch(Exception e) {
            AppLogger.errorException("CustomerDisplayDriverNativeIminD1.isDisplayAvailable: exception thrown while checking display availability.", e);
        }
        AppLogger.error("CustomerDisplayDriverNativeIminD1.isDisplayAvailable: Display is unavailable, probably not running on a compatible device.");
        return false;
	}
	
	/**
	 * Puts s1 on line one and s2 on line three, with a single space on lines two and four, e.g.
	 * ("Total", "12.50 EUR") becomes ["Total", " ", "12.50 EUR", " "].
	 */
	private void writeToDevice(String s1, String s2) {
		writeToDevice(s1, " ", s2, " ");
	}

	@Override
	public void clearDisplay() {
		// No clear command is sent; the screen is overwritten with empty lines one and three and a
		// space on lines two and four.
		writeToDevice("", "");
	}

	@Override
	public void setScaleDisplayEnabled(boolean enable, float fontSize, float scaleHeightRatio, int priorityMode) {
	}

	@Override
	public void showExitScreen() {
		String s = SettingKey.CUSTOMER_DISPLAY_TEXT_EXIT.getValue();
		// An unset or empty exit text setting falls back to the localized thanks label.
		java.lang.String s1 = s != null && !s.isEmpty() ? s : DbUtility.resolveResourceString(
				DbUtility.resources, R.string.lbl_thanks);
		writeToDevice(s1,"");
	}

	@Override
	public void showReceiptTotal(Receipt receipt) {
		if(receipt == null) {
			return;
		}
		
		// Until the receipt is paid and read-only, only the total label and the gross sum are
		// shown. After that, four lines show the given-amount label with the payment method, the
		// given amount, the change label and the change amount.
		if(receipt.status != ReceiptStatus.PAYED_READONLY) {
			writeToDevice(
					DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receiptCashAmountTotal),
					Utility.formatRounded(receipt.getAmountSumGross(), 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getValue());
		} else {
			String s2 = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receiptCashAmountGiven) + " " +  
					receipt.getPaymentMethod(true);
			String s3 = Utility.formatRounded(receipt.getAmountGiven(), 2, Utility.twoDecimalFormat) +
					" " + SettingKey.CURRENCY.getValue();
			String s4 = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receiptCashAmountDrawback);
			String s5 = Utility.formatRounded(receipt.amountChange, 2, Utility.twoDecimalFormat) +
					" " + SettingKey.CURRENCY.getValue();
			writeToDevice(s2, s3, s4, s5);
		}
	}

	@Override
	public void showWelcomeScreen() {
		String s = SettingKey.CUSTOMER_DISPLAY_TEXT_WELCOME.getValue();
		java.lang.String s1 = s != null && !s.isEmpty() ? s : DbUtility.resolveResourceString(
				DbUtility.resources, R.string.lbl_welcome);
		writeToDevice(s1,"");
	}

	@Override
	public void shutdown() {
		clearDisplay();
		// Only this object's reference is dropped; the shared manager remains, and a later write
		// reuses it through connect.
		lcdManager = null;
	}

	public void write(String s) {
		// Null text is turned into an empty line so that writeLines always gets strings.
		writeToDevice((s != null) ? s : "", "");
	}

	@Override
	public void writeReceiptPosition(ReceiptPosition pos) {
		if(pos == null) {
			return;
		}
		Product product=Product.getById(pos.productId);
		// The quantity prefix is added only when compareDoubles says the quantity is not 1. It is
		// formatted with the product's decimal places and number format, e.g. 2.5 with unit kg
		// becomes "2.5 kg " in front of the short text.
		String textShort = (Utility.compareDoubles(pos.quantity, 1.0) != 0) ? (Utility.formatRounded(pos.quantity, product.getDecimalPlaces(pos.quantity),product.getNumberFormat()) + " " + pos.getQuantityUnit() + " " + pos.getPosTextShort()) :pos.getPosTextShort();
		String amountString = Utility.formatRounded(pos.getSalesTotalGross(), 2, Utility.twoDecimalFormat) +
				" " + SettingKey.CURRENCY.getValue();
		// Each array entry fills one display line, so embedded newlines in the item text are
		// flattened to spaces.
		writeToDevice(Utility.replaceNewlinesWithSpace(textShort), amountString);
	}

	@Override
	public void writeTestMessage() {
		// The test screen uses all four lines: the cashbox name, a blank line, the current date
		// and the time with seconds.
		writeToDevice(SettingKey.CASHBOX_NAME.getValue(),
				" ",
				Utility.formatDateTimeOrNull(SystemClock2.getCurrentTime(), Utility.dotDate, false),
				Utility.formatDateTimeOrNull(SystemClock2.getCurrentTime(), Utility.timeSeconds, false));
	}

	private void writeToDevice(final String s1, final String s2, final String s3, final String s4) {
		connect();
		if(lcdManager == null) {
			return;
		}
		// Any exception from the manager is logged and swallowed, so a display fault never reaches
		// the cashier workflow that called the driver.
		try {
			lcdManager.writeLines(new String[] {s1, s2, s3, s4}, align);
		} catch(Exception t) {
			AppLogger.wtfException("CustomerDisplayDriverNativeIminD1.writeToDevice: Exception when calling iMin LcdManager.", t);
		}
	}

}
