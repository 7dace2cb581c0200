/*
 * Drives a serial customer display. Each public screen method clears the display, builds text from
 * settings, resource strings or receipt data, and passes it to writeToDevice. The String overload
 * converts line breaks to CRLF and encodes the text with CODEPAGE. The byte overload opens the
 * port lazily through connect on the first non-empty write. The port, its output stream and the
 * isConnected flag belong to each instance, so a failed connect leaves isConnected false and the
 * next write tries again.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import android_serialport_api.SerialPort;

import com.pepperm.cashbox.demo.R;

import java.io.File;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import app.files2.Message2;
import app.files2.Utility;
import app.async.ReceiptStatus;
import app.async.SystemClock2;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.product.Product;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.settings3.SettingKey;
import text.util.StringUtils;
import com.brideto.devicedriverlib.drivers.DeviceDriver;
import logging.ExceptionLogger;
import format.ColumnFormatter;

public class CustomerDisplayDriverNativeCHD6800 extends DeviceDriver implements CustomerDisplay {
    private static final String COM_PORT = "";
    private static final int COM_BAUD_RATE = 9600;
    private static final String CODEPAGE = "";
    /**
     * Characters per display line; position names and the cashbox name longer than this are cut,
     * and ColumnFormatter lays out amounts to this width.
     */
    private static int DISPLAY_LINE_SIZE = 20;
    private static final byte[] INIT_AND_CLEAR_DISPLAY = new byte[] {};
    /**
     * Line break used while composing text; writeToDevice(String) turns every \n into \r\n before
     * encoding.
     */
    private static String NEW_LINE = "\n";

    private boolean isConnected = false;
    private SerialPort serialPort = null;
    private OutputStream serialOutStream = null;


    public CustomerDisplayDriverNativeCHD6800(String deviceId) {
        super(deviceId);
    }

    //================================================================================   CustomerDisplayDevice

    @Override
    public void clearDisplay() {
        // Goes through the byte overload, so like every other output it opens the port on demand
        // and any failure is only logged.
        writeToDevice(INIT_AND_CLEAR_DISPLAY);
    }

    @Override
    public void setScaleDisplayEnabled(boolean enabled, float normalWeightDisplayFraction, float borNr, int i) {

    }

    @Override
    public void showExitScreen() {
        clearDisplay();

        String basicText = SettingKey.CUSTOMER_DISPLAY_TEXT_EXIT.getValue();
        // A null or empty exit text setting falls back to the localized thanks label.
        if (basicText == null || basicText.length() == 0) {
            basicText = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_thanks);
        }
        writeToDevice(basicText);
    }

    @Override
    public void showReceiptTotal(Receipt receipt) {
        clearDisplay();
        // Until the receipt is PAYED_READONLY only the running gross total is shown; after payment
        // the display switches to amount given and change.
        if (receipt.status != ReceiptStatus.PAYED_READONLY) {
            StringBuilder sb = new StringBuilder();

            sb.append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receiptCashAmountTotal));
            sb.append(NEW_LINE).append(Utility.formatRounded(receipt.getAmountSumGross(), 2, Utility.twoDecimalFormat)).append(" ");

            // The currency column is formatted from sb as built so far and then appended to sb
            // itself, so the label and the amount come before it in the output.
            String sb2 = ColumnFormatter.formatColumns("", ExceptionLogger.formatWithCurrency(SettingKey.CURRENCY, sb), DISPLAY_LINE_SIZE, 1, true, false);
            sb.append(sb2);
            writeToDevice(sb.toString());
        } else {
            String lblCashAmountGiven = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receiptCashAmountGiven);
            String lblCashAmountDrawback = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receiptCashAmountDrawbackShort);
            // Each string is laid out to DISPLAY_LINE_SIZE columns with the label on the left and
            // the amount on the right; s1 and s2 are sent back to back with no newline between
            // them.
            String s1 = ColumnFormatter.formatColumns(lblCashAmountGiven, StringUtils.formatAmount(receipt.getAmountGiven(), 2, Utility.twoDecimalFormat, new StringBuilder(" ")), DISPLAY_LINE_SIZE, 1, true, false);
            String s2 = ColumnFormatter.formatColumns(lblCashAmountDrawback, StringUtils.formatAmount(receipt.amountChange, 2, Utility.twoDecimalFormat, new StringBuilder(" ")), DISPLAY_LINE_SIZE, 1, true, false);
            writeToDevice(s1 + s2);
        }
    }

    @Override
    public void showWelcomeScreen() {
        clearDisplay();

        String basicText = SettingKey.CUSTOMER_DISPLAY_TEXT_WELCOME.getValue();
        if (basicText == null || basicText.length() == 0) {
            basicText = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_welcome);
        }
        writeToDevice(basicText);
    }

    /**
     * Clears first, so each call replaces the whole display content instead of appending to it.
     */
    public void write(String text) {
        clearDisplay();
        writeToDevice(text);
    }

    @Override
    public void writeReceiptPosition(ReceiptPosition pos) {
        clearDisplay();
        Product txn = Product.getById(pos.productId);
        StringBuilder sb = new StringBuilder();
        String posTextShort;
        // A quantity of exactly 1 gets no prefix; any other value, e.g. 2, yields "2 <unit> "
        // formatted with the product's decimal places.
        if (pos.quantity != 1) {
            posTextShort = Utility.formatRounded(pos.quantity, txn.getDecimalPlaces(pos.quantity), txn.getNumberFormat()) + " " + pos.getQuantityUnit() + " ";
        } else {
            posTextShort = "";
        }
        // Newlines inside the short text become spaces so the name stays on one display line.
        String posName = sb.append(posTextShort).append(pos.getPosTextShort().replace("\n", " ")).toString();

        StringBuilder sbTxn = new StringBuilder();
        // A name over 20 characters is cut to exactly 20 with no newline; a name of 20 or fewer
        // keeps its length and gets NEW_LINE, so the gross amount then starts on the next line.
        sbTxn.append((posName.length() > DISPLAY_LINE_SIZE ? posName.substring(0, DISPLAY_LINE_SIZE) : StringUtils.newBuilder(posName).append(NEW_LINE).toString()))
                .append(Utility.formatRounded(pos.getSalesTotalGross(), 2, Utility.twoDecimalFormat)).append(" ");

        String sb2 = ColumnFormatter.formatColumns("", ExceptionLogger.formatWithCurrency(SettingKey.CURRENCY, sbTxn), DISPLAY_LINE_SIZE, 1, true, false);
        sbTxn.append(sb2);
        writeToDevice(sbTxn.toString());
    }

    @Override
    public void writeTestMessage() {
        clearDisplay();
        StringBuilder sb = new StringBuilder();
        // Same rule for the cashbox name: over 20 characters it is cut with no newline, otherwise
        // NEW_LINE is appended before the date line.
        sb.append(SettingKey.CASHBOX_NAME.getValue().length() > DISPLAY_LINE_SIZE ? SettingKey.CASHBOX_NAME.getValue().substring(0, DISPLAY_LINE_SIZE) : SettingKey.CASHBOX_NAME.getValue() + NEW_LINE);
        sb.append(Utility.formatDateTimeOrNull(SystemClock2.getCurrentTime(), Utility.dotDateTimeSeconds, false));
        // write clears the display again before sending, on top of the clearDisplay call above.
        write(sb.toString());
    }

    //================================================================================    Helper

    private void connect() {
        // Returns at once when a stream is already open; the flag is set only after
        // getOutputStream returned non-null.
        if (isConnected) {
            return;
        }
        AppLogger.debugSpeedy("CustomerDisplayDriverNativeRK3188: connect...");
        try {
            // Any Throwable from opening the port is caught below and turned into an error
            // deviceStatus with the exception text.
            serialPort = new SerialPort(new File(COM_PORT), COM_BAUD_RATE, 0, false);
            serialOutStream = serialPort.getOutputStream();
            if (serialOutStream == null) {
                deviceStatus = Message2.newError();
                deviceStatus.setText("Fehler beim Verbinden mit Kundendisplay.");
            } else {
                deviceStatus = Message2.newInfo();
                isConnected = true;
            }
        } catch (Throwable t) {
            AppLogger.wtfTagged("Speedy", "CustomerDisplayDriverNativeRK3188: error when connecting. " + t.getClass().toString() + ". " + t.getMessage());
            deviceStatus = Message2.newError();
            StringUtils.setExceptionStatus(t, new StringBuilder("Fehler beim Verbinden mit Kundendisplay: "), ". ", deviceStatus);
            t.printStackTrace();
        }
    }


    private void writeToDevice(String textStr) {
        try {
            // If the charset is not supported, the text is dropped after logging and nothing is
            // sent.
            writeToDevice(textStr.replace("\n", "\r\n").getBytes(CODEPAGE));
        } catch (UnsupportedEncodingException ex) {
            AppLogger.wtfTagged("Speedy", "CustomerDisplayDriverNativeRK3188: UnsupportedEncodingException");
        }
    }

    private void writeToDevice(byte[] bytes) {
        try {
            // Null or empty arrays are ignored without connecting. If connect failed,
            // serialOutStream is still null, and the resulting exception is caught and logged like
            // any other write error.
            if (bytes != null && bytes.length != 0) {
                connect();
                serialOutStream.write(bytes);
            }
        } catch (Throwable t) {
            StringUtils.logException(t, new StringBuilder("CustomerDisplayDriverNativeRK3188 "), " ", "Speedy");
        }
    }
}
