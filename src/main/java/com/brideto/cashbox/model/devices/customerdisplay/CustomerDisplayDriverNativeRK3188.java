/*
 * Sends welcome, exit, item, total and test texts to a customer display on a serial port with
 * 16-character lines. Each output method first calls clearDisplay, which sends the init-and-clear
 * byte sequence, and then builds text for writeToDevice(String). That method turns "\n" into
 * "\r\n", encodes the text in CP1252 and passes the bytes to writeToDevice(byte[]). The byte
 * writer calls connect and writes in one try block, so any Throwable from connecting or writing is
 * logged and swallowed. connect opens the port once, records the outcome in the inherited
 * deviceStatus and sets isConnected only on success.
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
import java.io.UnsupportedEncodingException;

/**
 * Treiber für RK3188 Kundendisplays an der seriellen Schnittstelle
 */
public class CustomerDisplayDriverNativeRK3188 extends DeviceDriver implements CustomerDisplay {
	private static final String COM_PORT = "/dev/ttySAC3";
	private static final int COM_BAUD_RATE = 9600;
	private static final String CODEPAGE="CP1252";
	private static int DISPLAY_LINE_SIZE=16;
	private static String NEW_LINE="\n";
	/**
	 * Sent before each screen so that the country setting, the code page and the cursor position
	 * are reset before any text arrives.
	 */
	private static final byte[] INIT_AND_CLEAR_DISPLAY = new byte[] {
        0x1b, 0x52, 0x02, 			// <ESC> + R + Länderflag = Deutschland => (ASCII 27+82+02)
        0x1b, 0x74, 0x09, 			// <Esc> + t + Code Page 9 (ASCII 27+116+9) =>  Codepage 1252
        0x0c 						// Ctrl+L: Form feed (ASCII 12) =>  löscht den Bildschirm und setzt den Cursor an Position (0,0). 
	};
	
    /**
     * Stays false after a failed attempt, so each later write tries to open the port again.
     */
    private boolean isConnected = false;
    private SerialPort serialPort = null;
    private OutputStream serialOutStream = null;

	public CustomerDisplayDriverNativeRK3188(String address) {
		super(address);
	}
	
	private void connect() {
		if(isConnected) {
			return;
		}
		AppLogger.debugSpeedy("CustomerDisplayDriverNativeRK3188: connect...");
        try {
	        serialPort = new SerialPort(new File(COM_PORT), COM_BAUD_RATE, 0, false);
	        serialOutStream = serialPort.getOutputStream();
        } catch(Throwable e) {
        	AppLogger.wtfTagged("Speedy", "CustomerDisplayDriverNativeRK3188: error when connecting. " + e.getClass().toString() + ". " + e.getMessage());
        	Message2 status = Message2.newError();
        	status.appendText("Fehler beim Verbinden mit Kundendisplay: " + e.getMessage() + ". ");
        	// The error status is recorded here, but writeToDevice(byte[]) does not read it, so
        	// callers see the failure only through getDeviceStatus.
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

	/**
	 * Only encoding errors are caught here, so s must not be null: s.replace would throw to the
	 * caller.
	 */
	private void writeToDevice(String s) {
		// Zeilenumbrüche anpassen und in der Codepage des Displays kodieren
		byte[] data;
		try {
			s = s.replace("\n", "\r\n");
			data = s.getBytes(CODEPAGE);
			writeToDevice(data);
		} catch (UnsupportedEncodingException e) {
			AppLogger.wtfTagged("Speedy", "CustomerDisplayDriverNativeRK3188: UnsupportedEncodingException");
		} 
	}

	@Override
	public void clearDisplay() {
		writeToDevice(INIT_AND_CLEAR_DISPLAY);
	}

	@Override
	public void setScaleDisplayEnabled(boolean enable, float fontSize, float scaleHeightRatio, int priorityMode) {
	}

	@Override
	public void showExitScreen() {
		clearDisplay();
		String s = SettingKey.CUSTOMER_DISPLAY_TEXT_EXIT.getValue();
		if(s == null || s.length() == 0) {
			s = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_thanks);
		}
		writeToDevice(s);
	}

	@Override
	public void showReceiptTotal(Receipt receipt) {
		clearDisplay();
		if(receipt.status != ReceiptStatus.PAYED_READONLY) {
			//Zu zahlender Betrag
			String text = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receiptCashAmountTotal) + NEW_LINE + 
							ColumnFormatter.formatLine("", Utility.formatRounded(receipt.getAmountSumGross(), 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getValue(), DISPLAY_LINE_SIZE, 1, true, false); 
			
			writeToDevice(text);
		} else {
			//Gegebener Betrag
			String amountGivenText = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receiptCashAmountGiven);
	
			amountGivenText = ColumnFormatter.formatLine(amountGivenText, " " + Utility.formatRounded(receipt.getAmountGiven(), 2, Utility.twoDecimalFormat) + 
					" " + SettingKey.CURRENCY.getValue(), DISPLAY_LINE_SIZE, 1, true, false); 
			
			//Gegebener Rückgabebetrag
			String amountDrawbackText = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receiptCashAmountDrawbackShort);
	
			amountDrawbackText = ColumnFormatter.formatLine(amountDrawbackText, " " + Utility.formatRounded(receipt.amountChange, 2, Utility.twoDecimalFormat) + 
					" " + SettingKey.CURRENCY.getValue(), DISPLAY_LINE_SIZE, 1, true, false);
			
			// The two formatted lines are joined without NEW_LINE, unlike the unpaid branch.
			String s = amountGivenText + amountDrawbackText;
			
			writeToDevice(s);
		}
	}

	@Override
	public void showWelcomeScreen() {
		clearDisplay();
		String s = SettingKey.CUSTOMER_DISPLAY_TEXT_WELCOME.getValue();
		if(s == null || s.length() == 0) {
			s = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_welcome);
		}
		writeToDevice(s);
	}

	public void write(String text) {
		clearDisplay();
		String s = text;
		writeToDevice(s);
	}

	@Override
	public void writeReceiptPosition(ReceiptPosition pos) {
		clearDisplay();
		String text;
		Product product = Product.getById(pos.productId);
		String quantityPrefix = "";
		// The quantity is compared exactly with 1, so 0.5 with unit "kg" gives the prefix "0.5 kg
		// " and 1.0 gives none.
		if(pos.quantity != 1) {
			quantityPrefix = Utility.formatRounded(pos.quantity, product.getDecimalPlaces(pos.quantity), product.getNumberFormat()) + 
				" " + pos.getQuantityUnit() + " ";
		}
		text = quantityPrefix + pos.getPosTextShort();

		// The prefix counts toward the 16-character limit, e.g. a 20-character text keeps only its
		// first 16 characters.
		if(text.length() > DISPLAY_LINE_SIZE) {
			text = text.substring(0,DISPLAY_LINE_SIZE);
		}

		// Newlines are replaced after truncation so that the item stays on the first line and the
		// amount fills the second.
		text = text.replace("\n", " ");
		
		text += NEW_LINE + 
				ColumnFormatter.formatLine("", Utility.formatRounded(pos.getSalesTotalGross(), 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getValue(), DISPLAY_LINE_SIZE, 1, true, false); 
		
		writeToDevice(text);
	}

	@Override
	public void writeTestMessage() {
		clearDisplay();
		String text;
		// The cashbox name is cut to one 16-character line and followed by the date and time in
		// minutes, not seconds.
		if(SettingKey.CASHBOX_NAME.getValue().length() > DISPLAY_LINE_SIZE) {
			text = SettingKey.CASHBOX_NAME.getValue().substring(0,DISPLAY_LINE_SIZE);
		} else {
			text = SettingKey.CASHBOX_NAME.getValue();
		}
		
		text += NEW_LINE + 
			Utility.formatDateTimeOrNull(SystemClock2.getCurrentTime(), Utility.dotDateTimeMinutes, false); 

        // write calls clearDisplay again, so the init sequence is sent twice before the test text.
        write(text);
	}
	
	//Master method to output to serial interface
	private void writeToDevice(byte[] bytesToSend) {
		try {
			// connect runs inside the try, so any failure while opening the port or writing is
			// only logged.
			connect();
		    serialOutStream.write(bytesToSend);
		} catch(Throwable e) {
			AppLogger.wtfTagged("Speedy", getClass().getSimpleName() + " " + e.getMessage() + " ");
		}
	}


}
