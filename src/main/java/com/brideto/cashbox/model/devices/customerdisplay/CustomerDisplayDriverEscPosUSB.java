/*
 * Drives a 20-character-per-line ESC/POS customer display over USB and offers the same screens as
 * the Bluetooth driver: each clears the display, builds its text and sends it through
 * writeDataViaUSB. Before every byte write, initCustomerDisplay uses the device address prefix to
 * choose an init sequence, a codepage and byte replacements. Some devices also get a connect and
 * baud-rate setup, or a one-time mode switch. The string overload encodes with the chosen
 * codepage; the byte overload applies the replacements and hands the data to a BackgroundTask.
 * findEndpoint fixes the endpoints for one device id, and shutdown re-arms the one-time switch.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;

import com.brideto.devicedriverlib.drivers.DeviceDriverUSB;
import com.pepperm.cashbox.demo.R;

import app.async.ReceiptStatus;
import app.async.SystemClock2;
import app.files2.Utility;
import app.helper.DbUtility;
import app.product.Product;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.settings3.SettingKey;
import text.util.StringUtils;
import logging.ExceptionLogger;
import format.ColumnFormatter;

public class CustomerDisplayDriverEscPosUSB extends DeviceDriverUSB implements CustomerDisplay {
    private static final int DISPLAY_LINE_SIZE = 20;
    private static final String NEW_LINE = "\r\n";

    private static final byte[] INIT_DISPLAY_WITH_CP1252 = { 0x1B, 0x74, 0x10, 0x1F, 0x43, 0x00 }; // codepage 16=CP1252
    private static final byte[] INIT_DISPLAY_WITH_CP437 = { 0x1B, 0x74, 0x00, 0x1F, 0x43, 0x00 }; // codepage 00=CP437
    private static final byte[] CLEAR_DISPLAY = { 0x0C };
    private static final byte[] PARTNERTECH_SWITCH_TO_ESCPOS = { 0x02, 0x05, 0x43, 0x31, 0x03 };
    private static final byte[] PASSTHROUGH_SWITCH_TO_CUSTOMERDISPLAY = { 0x1B, 0x3D, 0x02 }; // ESC/POS command
    private static final byte[] PASSTHROUGH_SWITCH_TO_PRINTER = { 0x1B, 0x3D, 0x01 }; // ESC/POS command

    /**
     * Pairs of {from, to} bytes swapped in outgoing data. Only the CP437 branch for the second
     * device group sets a pair; every other branch sets null.
     */
    private byte[][] codepageReplacements = null;
    private boolean isPrinterPassThrough = false;
    /**
     * Charset name used to encode strings; it is static, so all instances of this class share it.
     */
    private static String codepage = "CP1252";

    /**
     * Guards only against re-entry. It is cleared at the end of initCustomerDisplay, so
     * initialization runs again before every write, while the nested init writes return at once.
     */
    private boolean isInitializing = false;
    /**
     * Records that the mode switch and init bytes were sent to the device with the ID/1900/
     * prefix; shutdown clears it so the next session sends them again.
     */
    private boolean isEepromWritten = false;


    public CustomerDisplayDriverEscPosUSB(String deviceAddress) {
        super(deviceAddress);
    }

    public static boolean isPrinterPassThrough(CustomerDisplayDriverEscPosUSB customerDisplayDriverEscPosUsb) {
        return customerDisplayDriverEscPosUsb.isPrinterPassThrough;
    }

    public static byte[] getPassthroughSwitchToCustomerDisplay() {
        return PASSTHROUGH_SWITCH_TO_CUSTOMERDISPLAY;
    }

    public static byte[] getPassthroughSwitchToPrinter() {
        return PASSTHROUGH_SWITCH_TO_PRINTER;
    }

    /**
     * Prefixes are tested in order with startsWith, and only the first matching branch runs; an
     * address with no match gets the default CP1252 setup.
     */
    private void initCustomerDisplay() {
        if (!isInitializing) {
            isInitializing = true;

            // For this prefix the switch and init bytes go out only while isEepromWritten is
            // false, so later writes send no init sequence at all.
            if (deviceAddress.startsWith("ID/1900/")) { // switched to ESC/POS once per session

                if (!isEepromWritten) {
                    writeDataViaUSB(PARTNERTECH_SWITCH_TO_ESCPOS);
                    writeDataViaUSB(INIT_DISPLAY_WITH_CP1252);
                    codepage = "CP1252";
                    codepageReplacements = null;

                    isEepromWritten = true;
                }
            }
            else if (deviceAddress.startsWith("ID/4292/60000") || deviceAddress.startsWith("ID/4070/33054")) {
                // This group uses the CP437 init sequence and encoding, plus one byte replacement
                // that applies to every later write.
                writeDataViaUSB(INIT_DISPLAY_WITH_CP437);
                codepage = "CP437";
                codepageReplacements = new byte[][] {
                    new byte[] { (byte)225, (byte)224 } // byte 0xE1 is sent as 0xE0
                };
            }
            else if (deviceAddress.startsWith("ID/4616/1920")) {
                // Connects and sets the FTDI baud rate before the init bytes. A failure is logged,
                // and the init sequence is still sent.
                try {
                    connect(true);
                    setBaudRateFTDI(usbConnection);
                }
                catch (Throwable t) {
                    StringUtils.logException(t, new StringBuilder("CustomerDisplayDriverEscPosUSB "), " ", "Speedy");
                }
                writeDataViaUSB(INIT_DISPLAY_WITH_CP1252);
                codepage = "CP1252";
                codepageReplacements = null;
            }
            else if (deviceAddress.startsWith("ID/1208/514")) {
                writeDataViaUSB(INIT_DISPLAY_WITH_CP1252);
                codepage = "CP1252";
                codepageReplacements = null;
            }
            else if (deviceAddress.startsWith("ID/1208/3616")) { // display data is passed through the printer
                // Callers can read this flag through isPrinterPassThrough.
                isPrinterPassThrough = true;
                writeDataViaUSB(INIT_DISPLAY_WITH_CP1252);
                codepage = "CP1252";
                codepageReplacements = null;
            }
            else if (deviceAddress.startsWith("ID/5380/140")) {
                // The same connect and baud-rate setup as above, followed by the CP437 init
                // sequence with no replacements.
                try {
                    connect(true);
                    setBaudRateFTDI(usbConnection);
                }
                catch (Throwable t) {
                    StringUtils.logException(t, new StringBuilder("CustomerDisplayDriverEscPosUSB "), " ", "Speedy");
                }
                writeDataViaUSB(INIT_DISPLAY_WITH_CP437);
                codepage = "CP437";
                codepageReplacements = null;
            }
            else { // default ESC/POS
                writeDataViaUSB(INIT_DISPLAY_WITH_CP1252);
                codepage = "CP1252";
                codepageReplacements = null;
            }

            isInitializing = false;
        }
    }

    private void writeDataViaUSB(String dataString) {
        try {
            // Encoding failures are logged and the text is dropped rather than thrown to the
            // caller.
            byte[] dataBytes = dataString.getBytes(codepage);
            writeDataViaUSB(dataBytes);
        }
        catch (Exception exception) {
            ExceptionLogger.log(exception, new StringBuilder("CustomerDisplayDriverEscPosUSB: "), " ", "Speedy");
        }
    }

    @Override
    public void clearDisplay() {
        writeDataViaUSB(CLEAR_DISPLAY);
    }

    @Override
    public UsbEndpoint findEndpoint(UsbDevice usbDevice, int usbEndpointTypeBulk, int usbDirectionOut) {
        // For this device id, bulk OUT uses endpoint index 2 and bulk IN uses index 3 on interface
        // 0. Any other type or direction, and every other device, falls back to the base lookup.
        if (deviceAddress.startsWith("ID/1208/514")) { // fixed endpoints on interface 0
            if (usbEndpointTypeBulk == UsbConstants.USB_ENDPOINT_XFER_BULK && usbDirectionOut == UsbConstants.USB_DIR_OUT) {
                return usbDevice.getInterface(0).getEndpoint(2);
            }
            else if (usbEndpointTypeBulk == UsbConstants.USB_ENDPOINT_XFER_BULK && usbDirectionOut == UsbConstants.USB_DIR_IN) {
                return usbDevice.getInterface(0).getEndpoint(3);
            }
            else {
                return super.findEndpoint(usbDevice, usbEndpointTypeBulk, usbDirectionOut);
            }
        }
        else {
            return super.findEndpoint(usbDevice, usbEndpointTypeBulk, usbDirectionOut);
        }
    }

    @Override
    public void setScaleDisplayEnabled(boolean scaleDisplayEnabled, float maxScaleWeight, float minScaleWeight, int scaleTolerance) {
        // not supported
    }

    @Override
    public void showExitScreen() {
        clearDisplay();
        String exitText = SettingKey.CUSTOMER_DISPLAY_TEXT_EXIT.getStringValue();
        // A null or empty configured exit text falls back to the localized thanks label.
        if (exitText == null || exitText.length() == 0) {
            exitText = DbUtility.resolveResourceString(DbUtility.context, R.string.lbl_thanks);
        }
        writeDataViaUSB(exitText);
    }

    @Override
    public void showReceiptTotal(Receipt currentReceipt) {
        clearDisplay();
        // An unpaid receipt shows the total label, a break and the gross sum rounded to 2 decimals
        // with the currency label. A paid, read-only receipt shows the given amount with its
        // payment method, then the change.
        if (currentReceipt.status != ReceiptStatus.PAYED_READONLY) {
            String sumString =
                DbUtility.resolveResourceString(DbUtility.context, R.string.lbl_receiptCashAmountTotal) + NEW_LINE +
                ColumnFormatter.formatColumn("",
                    ExceptionLogger.formatCurrencyLabel(SettingKey.CURRENCY,
                        new StringBuilder().append(Utility.formatRounded(currentReceipt.getAmountSumGross(), 2, Utility.threeDecimalFormat)).append(" ")
                    ),
                    DISPLAY_LINE_SIZE, 1, true, false);
            writeDataViaUSB(sumString);
        }
        else {
            StringBuilder givenLabel = new StringBuilder();
            ExceptionLogger.appendResource(DbUtility.context, R.string.lbl_receiptCashAmountGiven, givenLabel, " ");
            String sumString =
                ColumnFormatter.formatColumn(
                    givenLabel.append(currentReceipt.getPaymentMethod(true)).toString(), StringUtils.formatAndAppend(currentReceipt.getAmountGiven(), 2, Utility.threeDecimalFormat, new StringBuilder(" ")), DISPLAY_LINE_SIZE, 1, true, false) +
                ColumnFormatter.formatColumn(
                    DbUtility.resolveResourceString(DbUtility.context, R.string.lbl_receiptCashAmountDrawback), StringUtils.formatAndAppend(currentReceipt.amountChange, 2, Utility.threeDecimalFormat, new StringBuilder(" ")), DISPLAY_LINE_SIZE, 1, true, false);
            writeDataViaUSB(sumString);
        }
    }

    @Override
    public void showWelcomeScreen() {
        clearDisplay();
        String welcomeText = SettingKey.CUSTOMER_DISPLAY_TEXT_WELCOME.getStringValue();
        // A null or empty configured welcome text falls back to the localized welcome label.
        if (welcomeText == null || welcomeText.length() == 0) {
            welcomeText = DbUtility.resolveResourceString(DbUtility.context, R.string.lbl_welcome);
        }
        writeDataViaUSB(welcomeText);
    }

    @Override
    public void shutdown() {
        super.shutdown();
        clearDisplay();
        // Reset only after the clear. If it were reset earlier, the clear's own initialization
        // would send the mode switch again during shutdown.
        isEepromWritten = false;
    }

    public void write(String string) {
        // Each LF becomes CR LF, the line break this driver uses, before the display is cleared
        // and written.
        string = string.replace("\n", NEW_LINE);
        clearDisplay();
        writeDataViaUSB(string);
    }

    @Override
    public void writeReceiptPosition(ReceiptPosition receiptPosition) {
        clearDisplay();
        Product product = Product.getById(receiptPosition.productId);
        // The quantity and unit come before the text only when the quantity is not exactly 1,
        // formatted with the product's decimal places and number format.
        String posTextComplete = ((receiptPosition.quantity != 1.0d) ? (Utility.formatRounded(receiptPosition.quantity, product.getDecimalPlaces(receiptPosition.quantity), product.getNumberFormat()) + receiptPosition.getQuantityUnit() + " ") : "") + receiptPosition.getPosTextShort();

        // The text is cut to 20 characters with newlines turned to spaces, and a break is added
        // only when it is shorter than 20. For example, a 12-character text gets a CR LF, while a
        // 20-character one fills the line and gets none. The gross total with the currency label
        // follows.
        String string = (posTextComplete.length() > DISPLAY_LINE_SIZE ? posTextComplete.substring(0, DISPLAY_LINE_SIZE).replace("\n", " ") : posTextComplete.replace("\n", " ")) +
                ( (posTextComplete.length() < DISPLAY_LINE_SIZE) ? NEW_LINE : "" ) +
                ColumnFormatter.formatColumn("",
                    ExceptionLogger.formatCurrencyLabel(SettingKey.CURRENCY,
                        new StringBuilder().append(Utility.formatRounded(receiptPosition.getSalesTotalGross(), 2, Utility.threeDecimalFormat)).append(" ")),
                    DISPLAY_LINE_SIZE, 1, true, false);
        writeDataViaUSB(string);
    }

    @Override
    public void writeTestMessage() {
        // Shows the cashbox name and the current date and time, each as a 20-wide column; going
        // through write clears the screen first.
        write(ColumnFormatter.formatColumn(SettingKey.CASHBOX_NAME.getStringValue(), "", DISPLAY_LINE_SIZE, 1, true, false) +
              ColumnFormatter.formatColumn(Utility.formatDateTimeOrNull(SystemClock2.getCurrentTime(), Utility.dotDateTimeSeconds, false), "", DISPLAY_LINE_SIZE, 1, true, false));
    }

    private void writeDataViaUSB(byte[] data) {
        // Runs before every payload. For most devices it re-sends the init sequence each time; for
        // the ID/1900/ device it sends nothing after the first time.
        initCustomerDisplay();
        // Each byte is compared with every pair and rewritten in place in the passed array.
        if (codepageReplacements != null) {
            for (int i=0; i<data.length; i++) {
                for (int j=0; j<codepageReplacements.length; j++) {
                    if (data[i] == codepageReplacements[j][0]) {
                        data[i] = codepageReplacements[j][1];
                    }
                }
            }
        }
        // task type 1: USB
        BackgroundTask task = new BackgroundTask(1, CustomerDisplayDriverEscPosUSB.this);
        task.execute(new byte[][] { data });
    }

}
