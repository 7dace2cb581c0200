/*
 * Drives a 20-column customer display over a serial port at 9600 baud. The port is opened lazily
 * by connect on the first write and then reused, and every byte, command or text, goes through
 * writeZonerich. Screen methods clear the display first, build text with line breaks, and send it
 * through writeToDevice, which converts the breaks to CR LF and encodes the text as CP1252.
 * Connection results are reported through deviceStatus rather than by exceptions.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import android.os.Build;

import android_serialport_api.SerialPort;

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

import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.pepperm.cashbox.demo.R;

import java.io.File;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class CustomerDisplayDriverNativeA1088 extends DeviceDriver implements CustomerDisplay {
    private static final int COM_BAUD_RATE = 9600;
    private static final String CODEPAGE = "CP1252";
    private static final String NEW_LINE = "\n";
    private static final int DISPLAY_LINE_SIZE = 20;
    /**
     * Sent once, right after the port opens and before any text.
     */
    private static final byte[] INIT_DISPLAY_WITH_CP1252 = new byte[]{0x1b, 0x74, 0x10, 0x1f, 0x43, (byte) 0x00};
    /**
     * Sent by clearDisplay before each screen.
     */
    private static final byte[] CLEAR_DISPLAY = new byte[]{0x0C};

    /**
     * Set only after the output stream was obtained and the init bytes were written. While it is
     * false, each write tries to connect again.
     */
    private boolean isConnected = false;
    private SerialPort serialPort = null;
    private OutputStream serialOutStream = null;

    public CustomerDisplayDriverNativeA1088(String deviceAddress) {
        super(normalizeAddress(deviceAddress));
    }

    /**
     * Opens the com port
     */
    private void connect() {
        if (isConnected) {
            return;
        }
        AppLogger.warnTagged("Speedy", "CustomerDisplayDriverNativeA1088: connect with address '" + deviceAddress + "' ...");
        // On any failure the error is stored in deviceStatus and isConnected stays false, so the
        // next write retries the whole open.
        try {
            serialPort = new SerialPort(new File(deviceAddress), COM_BAUD_RATE, 0, false);
            serialOutStream = serialPort.getOutputStream();

            // now initConnection the display
            serialOutStream.write(INIT_DISPLAY_WITH_CP1252);
        } catch (Throwable t) {
            AppLogger.wtfTagged("Speedy", "CustomerDisplayDriverNativeA1088: error when connecting. " + t.getClass().toString() + ". " + t.getMessage());

            Message2 status = Message2.newError();
            status.setText("Fehler beim Verbinden mit Kundendisplay: " + t.getClass().toString() + ". " + t.getMessage());

            deviceStatus = status;

            t.printStackTrace();
            return;
        }
        // A successful open replaces any earlier error in deviceStatus with an info message.
        if (serialOutStream != null) {
            deviceStatus = Message2.newInfo();
            isConnected = true;
        } else {
            Message2 status = Message2.newError();
            status.setText("Fehler beim Verbinden mit Kundendisplay.");

            deviceStatus = status;
        }
    }

    /**
     * Maps blank or null input to a default serial device: ttyS4 for one specific board model and
     * ttyS2 otherwise. It prefixes /dev/ to bare names, so ttyS1 becomes /dev/ttyS1, while
     * /dev/ttyUSB0 is kept as is.
     */
    private static String normalizeAddress(String deviceAddress) {
        if (deviceAddress == null || deviceAddress.trim().isEmpty()) {
            // default values
            if (Build.MODEL.equals("rk3288")) {
                return "/dev/ttyS4";
            } else {
                return "/dev/ttyS2";
            }
        } else if (deviceAddress.startsWith("/dev/")) {
            return deviceAddress;
        } else {
            return "/dev/" + deviceAddress;
        }
    }

    /**
     * Turns each \n into \r\n, then encodes the text as CP1252. If that encoding is unsupported,
     * the error is logged and nothing is sent.
     */
    private void writeToDevice(String data) {
        try {
            writeZonerich(data.replace(NEW_LINE, "\r\n").getBytes(CODEPAGE));
        } catch (UnsupportedEncodingException e) {
            AppLogger.wtfTagged("Speedy", "CustomerDisplayDriverNativeA1088: UnsupportedEncodingException");
        }
    }

    /**
     * Connects if needed and writes the raw bytes. Any throwable, including one from a stream that
     * was never opened, is logged and swallowed, so display failures never reach the caller.
     */
    private void writeZonerich(byte[] buffer) {
        try {
            connect();

            serialOutStream.write(buffer);
        } catch (Throwable t) {
            AppLogger.wtfTagged("Speedy", "CustomerDisplayDriverNativeA1088 " + t.getClass().toString() + " " + t.getMessage());
        }
    }

    // INTERFACE METHODS
    @Override
    public void clearDisplay() {
        writeZonerich(CLEAR_DISPLAY);
    }

    @Override
    public void showExitScreen() {
        clearDisplay();
        String text = SettingKey.CUSTOMER_DISPLAY_TEXT_EXIT.getString();
        if (text == null || text.length() == 0) {
            text = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_thanks);
        }
        writeToDevice(text);
    }

    /**
     * Before payment it shows the total label on one line and, below it, the gross sum with
     * currency formatted to DISPLAY_LINE_SIZE columns. For a receipt in PAYED_READONLY status it
     * instead shows two column lines: the amount given with the payment method, and the change.
     * Amounts are rounded to two decimals.
     */
    @Override
    public void showReceiptTotal(Receipt receipt) {
        clearDisplay();
        StringBuilder data = new StringBuilder();
        String left;
        String right;
        if (receipt.status != ReceiptStatus.PAYED_READONLY) {
            left = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receiptCashAmountTotal);
            right = Utility.formatRounded(receipt.getAmountSumGross(), 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getString();
            data.append(left).append(NEW_LINE);
            data.append(ColumnFormatter.formatTextColumn("", right, DISPLAY_LINE_SIZE, 1, true, false));
        } else {
            left = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receiptCashAmountGiven) + " " + receipt.getPaymentMethod(true);
            right = " " + Utility.formatRounded(receipt.getAmountGiven(), 2, Utility.twoDecimalFormat);
            data.append(ColumnFormatter.formatTextColumn(left, right, DISPLAY_LINE_SIZE, 1, true, false));

            left = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receiptCashAmountDrawback);
            right = " " + Utility.formatRounded(receipt.amountChange, 2, Utility.twoDecimalFormat);

            data.append(ColumnFormatter.formatTextColumn(left, right, DISPLAY_LINE_SIZE, 1, true, false));
        }
        writeToDevice(data.toString());
    }

    @Override
    public void showWelcomeScreen() {
        clearDisplay();
        String text = SettingKey.CUSTOMER_DISPLAY_TEXT_WELCOME.getString();
        if (text == null || text.length() == 0) {
            text = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_welcome);
        }
        writeToDevice(text);
    }

    /**
     * Sends the text as given, with no fallback. It always clears first, even when the caller has
     * already cleared, as writeTestMessage does.
     */
    public void write(String text) {
        clearDisplay();
        writeToDevice(text);
    }

    /**
     * The first line is an optional quantity and unit followed by the short position text, cut to
     * 20 characters; the second line is the gross total with currency. Quantity appears only when
     * it is not exactly 1.0; for 2.5 the line starts with the formatted number, the unit and a
     * space. The cut happens before newlines become spaces, so a newline counts toward the 20
     * characters.
     */
    @Override
    public void writeReceiptPosition(ReceiptPosition receiptPosition) {
        clearDisplay();

        Product product = Product.getById(receiptPosition.productId);
        String quantityStr = "";
        if (receiptPosition.quantity != 1.0d) {
            quantityStr = Utility.formatRounded(receiptPosition.quantity, product.getDecimalPlaces(receiptPosition.quantity), product.getNumberFormat()) + " " + receiptPosition.getQuantityUnit() + " ";
        }
        String tmp = quantityStr + receiptPosition.getPosTextShort();
        if (tmp.length() > DISPLAY_LINE_SIZE) {
            tmp = tmp.substring(0, DISPLAY_LINE_SIZE);
        }
        tmp = tmp.replace(NEW_LINE, " ");

        String right = Utility.formatRounded(receiptPosition.getSalesTotalGross(), 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getString();
        String left = "";
        StringBuilder text = new StringBuilder();
        text.append(tmp)
                .append(NEW_LINE)
                .append(ColumnFormatter.formatTextColumn(left, right, DISPLAY_LINE_SIZE, 1, true, false));

        writeToDevice(text.toString());
    }

    /**
     * The name is cut to 20 characters but the timestamp line is not, and write clears the display
     * again before sending.
     */
    @Override
    public void writeTestMessage() {
        clearDisplay();

        String tmp;
        StringBuilder text = new StringBuilder();

        SettingKey settingKey = SettingKey.CASHBOX_NAME;
        tmp = settingKey.getString();
        if (tmp.length() > DISPLAY_LINE_SIZE)
            tmp = tmp.substring(0, DISPLAY_LINE_SIZE);
        text.append(tmp);

        text.append(NEW_LINE);
        tmp = Utility.formatDateTimeOrNull(SystemClock2.getCurrentTime(), Utility.dotDateTimeSeconds, false);
        text.append(tmp);

        write(text.toString());
    }

    @Override
    public void setScaleDisplayEnabled(boolean enable, float heightRatio, float widthRatio, int gravity) {
        // no scale abilities
    }
}
