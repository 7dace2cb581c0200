/*
 * Sends welcome, exit, item, total and test texts to a customer display on a serial port with
 * 20-character lines. Every output method, except clearDisplay which only initializes, first sends
 * the init byte sequence and then builds the text. It passes that text to
 * writeToSerialInterface(String), which turns "\n" into "\r\n", encodes the text in CP858 and
 * hands the bytes to writeToSerialInterface(byte[]). The byte writer calls connect first. connect
 * opens the port once and records success or failure in the inherited deviceStatus, and bytes are
 * dropped while that status is an error. Nothing in this class closes the port or resets
 * isConnected.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import android_serialport_api.SerialPort;

import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.pepperm.cashbox.demo.R;

import app.async.ReceiptStatus;
import app.async.SystemClock2;
import app.files2.Message2;
import app.files2.Utility;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.product.Product;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.settings3.SettingKey;
import format.ColumnFormatter;

import java.io.File;
import java.io.OutputStream;

/**
 * Treiber für Poslab-Kundendisplays an der seriellen Schnittstelle
 */
public class CustomerDisplayDriverNativePoslab extends DeviceDriver implements CustomerDisplay {
	/**
	 * The fixed port settings are handed unchanged to the SerialPort constructor in connect.
	 */
	private static final String COM_PORT = "/dev/com4";
	private static final int COM_BAUD_RATE = 9600;
	private static final int COM_FLOW_CONTROL = 0;
	private static final int COM_STOP_BITS = 1;
	private static final int COM_DATA_BITS = 8;
	private static final int COM_PARITY = 0;
	private static final String CODEPAGE="CP858";
	/**
	 * Serves both as the width passed to ColumnFormatter.formatLine and as the cut-off for item
	 * texts and the cashbox name.
	 */
	private static int DISPLAY_LINE_SIZE=20;
	private static String NEW_LINE="\n";
	/**
	 * Sent at the start of each screen so that every text begins on a freshly initialized display,
	 * using the same code page that CODEPAGE encodes with.
	 */
	private static final byte[] INIT_DISPLAY_WITH_CP1252 = new byte[] {
        0x1b, 0x40, 				// <ESC> + @ (ASCII 27+64) => Display Init.
        0x1b, 0x74, 0x07 			// <Esc> + t + Code Page 7 (ASCII 27+116+7) => Codepage=CP858
	};
	
    /**
     * Set only after a non-null output stream is obtained; while it is false, every write tries to
     * connect again.
     */
    private boolean isConnected = false;
    private SerialPort serialPort = null;
    private OutputStream serialOutStream = null;

    public CustomerDisplayDriverNativePoslab(String address) {
		super(address);
	}

	private void connect() {
		if(isConnected) {
			return;
		}
		AppLogger.debugSpeedy("CustomerDisplayDriverNativePoslab: connect...");
        try {
	        // Throwable is caught so that failures in the native port code also end up as an error
	        // status instead of escaping to the caller.
	        serialPort = new SerialPort(new File(COM_PORT), COM_BAUD_RATE, COM_DATA_BITS, COM_FLOW_CONTROL, COM_STOP_BITS, COM_PARITY);
	        serialOutStream = serialPort.getOutputStream();
        } catch(Throwable e) {
        	AppLogger.wtfTagged("Speedy", "CustomerDisplayDriverNativePoslab: error when connecting. " + e.getClass().toString() + ". " + e.getMessage());
        	Message2 status = Message2.newError();
        	status.appendText("Fehler beim Verbinden mit Kundendisplay: " + e.getMessage() + ". ");
        	// An error status here makes writeToSerialInterface(byte[]) skip the write that
        	// triggered this connect.
        	deviceStatus = status;
            e.printStackTrace();
        	return;
        }
        if(serialOutStream != null) {
			deviceStatus = Message2.newInfo();
			isConnected = true;
        } else {
			Message2 status = Message2.newError();
			status.appendText("Fehler beim Verbinden mit Kundendisplay.");
			deviceStatus = status;
        }
	}
	
	private void initAndClearDisplay() {
		writeToSerialInterface(INIT_DISPLAY_WITH_CP1252);
	}

	private void writeToSerialInterface(String s) {
		try {
			// Empty text sends nothing, while the init sequence before it has already been
			// written.
			if(s.length() > 0) {
				s = s.replace("\n", "\r\n");
				// Encoding happens after the newline change, so each "\n" reaches the device as CR
				// LF bytes in CP858.
				byte[] bytesToSend = s.getBytes(CODEPAGE); 
				writeToSerialInterface(bytesToSend);
			}
		} catch (Throwable e) {
			AppLogger.wtfTagged("Speedy", getClass().getSimpleName() + " " + e.getMessage() + " ");
			return;
		}
	}

	@Override
	public void clearDisplay() {
		initAndClearDisplay();
	}

	@Override
	public void setScaleDisplayEnabled(boolean enable, float fontSize, float scaleHeightRatio, int priorityMode) {
	}

	@Override
	public void showExitScreen() {
		initAndClearDisplay();
		String s = SettingKey.CUSTOMER_DISPLAY_TEXT_EXIT.getValue();
		// An unset or empty exit text setting falls back to the localized thanks label.
		if(s == null || s.length() == 0) {
			s = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_thanks);
		}
		writeToSerialInterface(s);
	}

	@Override
	public void showReceiptTotal(Receipt receipt) {
		initAndClearDisplay();
		// Unpaid receipts show the total label, a newline, and the gross amount formatted into a
		// 20-character line with an empty left column.
		if(receipt.status != ReceiptStatus.PAYED_READONLY) {
			//Zu zahlender Betrag

			String text = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receiptCashAmountTotal) + NEW_LINE +
						ColumnFormatter.formatLine("", Utility.formatRounded(receipt.getAmountSumGross(), 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getValue(), DISPLAY_LINE_SIZE, 1, true, false); 

			writeToSerialInterface(text);
		} else {
			//Gegebener Betrag
			String amountGivenText = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receiptCashAmountGiven) + " " +  
					receipt.getPaymentMethod(true);

			// The given-amount label carries the payment method, and the amount has a leading
			// space so that it stays apart from the label inside the 20-character line.
			amountGivenText = ColumnFormatter.formatLine(amountGivenText, " " + Utility.formatRounded(receipt.getAmountGiven(), 2, Utility.twoDecimalFormat) + 
					" " + SettingKey.CURRENCY.getValue(), DISPLAY_LINE_SIZE, 1, true, false); 
			
			//Gegebener Rückgabebetrag
			String amountDrawbackText = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receiptCashAmountDrawback);

			amountDrawbackText = ColumnFormatter.formatLine(amountDrawbackText, " " + Utility.formatRounded(receipt.amountChange, 2, Utility.twoDecimalFormat) + 
					" " + SettingKey.CURRENCY.getValue(), DISPLAY_LINE_SIZE, 1, true, false);
			
			// The two formatted lines are joined without NEW_LINE, unlike the unpaid branch.
			String s = amountGivenText + amountDrawbackText;
			writeToSerialInterface(s);
		}
	}

	@Override
	public void showWelcomeScreen() {
		initAndClearDisplay();
		String s = SettingKey.CUSTOMER_DISPLAY_TEXT_WELCOME.getValue();
		if(s == null || s.length() == 0) {
			s = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_welcome);
		}
		writeToSerialInterface(s);
	}

	public void write(String text) {
		initAndClearDisplay();
		String s = text;
		writeToSerialInterface(s);
	}

	@Override
	public void writeReceiptPosition(ReceiptPosition pos) {
		initAndClearDisplay();
		String text;
		Product product = Product.getById(pos.productId);
		String quantityPrefix = "";
		// This is an exact comparison, so quantity 3 with unit "pcs" gives the prefix "3 pcs ",
		// while 1.0 gives no prefix.
		if(pos.quantity != 1) {
			quantityPrefix = Utility.formatRounded(pos.quantity, product.getDecimalPlaces(pos.quantity), product.getNumberFormat()) + 
				" " + pos.getQuantityUnit() + " ";
		}
		text = quantityPrefix + pos.getPosTextShort();

		// The prefix counts toward the 20-character limit, e.g. a 25-character text keeps only its
		// first 20 characters.
		if(text.length() > DISPLAY_LINE_SIZE) {
			text = text.substring(0,DISPLAY_LINE_SIZE);
		}

		// Newlines are replaced after truncation so that the item stays on the first line, leaving
		// the second line for the amount.
		text = text.replace("\n", " ");
		
		text += NEW_LINE + 
				ColumnFormatter.formatLine("", Utility.formatRounded(pos.getSalesTotalGross(), 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getValue(), DISPLAY_LINE_SIZE, 1, true, false); 

		writeToSerialInterface(text);
	}

	@Override
	public void writeTestMessage() {
		initAndClearDisplay();
		String text;
		// The cashbox name setting is read without a null check and cut to one display line.
		if(SettingKey.CASHBOX_NAME.getValue().length() > DISPLAY_LINE_SIZE) {
			text = SettingKey.CASHBOX_NAME.getValue().substring(0,DISPLAY_LINE_SIZE);
		} else {
			text = SettingKey.CASHBOX_NAME.getValue();
		}
		
		text += NEW_LINE + 
			Utility.formatDateTimeOrNull(SystemClock2.getCurrentTime(), Utility.dotDateTimeSeconds, false); 

        // The text goes through write, which sends the init sequence again before the text.
        write(text);

	}
	
	//Master method to output to serial interface
	private void writeToSerialInterface(byte[] bytesToSend) {
		connect();
		// After a failed connect, deviceStatus is an error, so the bytes are dropped instead of
		// being written to a missing stream.
		if(this.getDeviceStatus().isError()) {
			return;
		}
		
		try {
			// Write errors are logged and swallowed, so the caller never sees a failure from the
			// port.
			serialOutStream.write(bytesToSend);
		} catch(Throwable e) {
			AppLogger.wtfTagged("Speedy", getClass().getSimpleName() + " " + e.getMessage() + " ");
		}
	}
	

}
