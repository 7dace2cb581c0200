/*
 * Drives a 20-character-per-line ESC/POS customer display over Bluetooth and provides the
 * CustomerDisplay screens: welcome, exit, current receipt position, receipt total and test
 * message. Each screen sends a clear command first, then builds its text from settings, resources
 * and receipt data and sends it through writeDataViaBT. The string overload encodes the text with
 * the current codepage. The byte overload initializes the display on its first call, applies any
 * byte replacements and hands the bytes to a BackgroundTask. That one-time initialization also
 * records whether display data passes through a printer.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import com.brideto.devicedriverlib.drivers.DeviceDriverBluetooth;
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

public class CustomerDisplayDriverEscPosBluetooth extends DeviceDriverBluetooth implements CustomerDisplay {
    /**
     * Characters per display line; position text is cut to this width and every column is
     * formatted to it.
     */
    private static final int DISPLAY_LINE_SIZE = 20;
    private static final String NEW_LINE = "\r\n";

    private static final byte[] INIT_DISPLAY_WITH_CP1252 = { 0x1B, 0x74, 0x10, 0x1F, 0x43, 0x00 }; // codepage 16=CP1252
    private static final byte[] INIT_DISPLAY_WITH_CP437 = { 0x1B, 0x74, 0x00, 0x1F, 0x43, 0x00 }; // codepage 0=CP437
    private static final byte[] CLEAR_DISPLAY = { 0x0C };
    private static final byte[] PASSTHROUGH_SWITCH_TO_CUSTOMERDISPLAY = { 0x1B, 0x3D, 0x02 }; // ESC/POS command
    private static final byte[] PASSTHROUGH_SWITCH_TO_PRINTER = { 0x1B, 0x3D, 0x01 }; // ESC/POS command

    /**
     * Pairs of {from, to} bytes swapped in outgoing data; null means no replacement, and both
     * branches of initCustomerDisplay leave it null.
     */
    private byte[][] codepageReplacements = null;
    private boolean isPrinterPassThrough = false;
    /**
     * Charset name used to encode strings; it is static, so all instances of this class share it.
     */
    private static String codepage = "CP1252";

    /**
     * Set before the init bytes are written, so the nested writeDataViaBT call made by
     * initCustomerDisplay returns without initializing again.
     */
    private boolean isInitialized = false;


    public CustomerDisplayDriverEscPosBluetooth(String deviceAddress) {
        super(deviceAddress);
    }

    /**
     * Stays false until the first write has run initCustomerDisplay and matched the pass-through
     * model name.
     */
    public static boolean isPrinterPassThrough(CustomerDisplayDriverEscPosBluetooth customerDisplayDriverEscPosBluetooth) {
        return customerDisplayDriverEscPosBluetooth.isPrinterPassThrough;
    }

    /**
     * Both getters return the constant array itself rather than a copy, so callers must not modify
     * it.
     */
    public static byte[] getPassthroughSwitchToCustomerDisplay() {
        return PASSTHROUGH_SWITCH_TO_CUSTOMERDISPLAY;
    }

    public static byte[] getPassthroughSwitchToPrinter() {
        return PASSTHROUGH_SWITCH_TO_PRINTER;
    }

    /**
     * On the first write of this instance it sends the CP1252 init sequence and selects CP1252
     * with no replacements. The two branches differ only in the pass-through flag, which is set
     * when the device address contains the model name below in any letter case.
     */
    private void initCustomerDisplay() {
        if (!isInitialized) {
            isInitialized = true;

            if (deviceAddress.toLowerCase().contains("tm-m30")) { // TM-m30: display data is passed through the printer
                isPrinterPassThrough = true;
                writeDataViaBT(INIT_DISPLAY_WITH_CP1252);
                codepage = "CP1252";
                codepageReplacements = null;
            }
            else {
                writeDataViaBT(INIT_DISPLAY_WITH_CP1252);
                codepage = "CP1252";
                codepageReplacements = null;
            }
        }
    }

    private void writeDataViaBT(String dataString) {
        try {
            // Encoding failures, such as an unsupported charset name, are logged and the text is
            // dropped rather than thrown to the caller.
            byte[] dataBytes = dataString.getBytes(codepage);
            writeDataViaBT(dataBytes);
        }
        catch (Exception exception) {
            ExceptionLogger.log(exception, new StringBuilder("CustomerDisplayDriverEscPosBluetooth: "), " ", "Speedy");
        }
    }

    @Override
    public void clearDisplay() {
        writeDataViaBT(CLEAR_DISPLAY);
    }

    @Override
    public void setScaleDisplayEnabled(boolean scaleDisplayEnabled, float maxScaleWeight, float minScaleWeight, int scaleTolerance) {
        // not supported
    }

    @Override
    public void showExitScreen() {
        clearDisplay();
        // A null or empty configured exit text falls back to the localized thanks label.
        String exitText = SettingKey.CUSTOMER_DISPLAY_TEXT_EXIT.getStringValue();
        if (exitText == null || exitText.length() == 0) {
            exitText = DbUtility.resolveResourceString(DbUtility.context, R.string.lbl_thanks);
        }
        writeDataViaBT(exitText);
    }

    @Override
    public void showReceiptTotal(Receipt currentReceipt) {
        clearDisplay();
        // An unpaid receipt shows the total label, a line break and the gross sum rounded to 2
        // decimals with the currency label. A paid, read-only receipt instead shows the given
        // amount with its payment method and then the change.
        if (currentReceipt.status != ReceiptStatus.PAYED_READONLY) {
            String sumString =
                    DbUtility.resolveResourceString(DbUtility.context, R.string.lbl_receiptCashAmountTotal) + NEW_LINE +
                    ColumnFormatter.formatColumn("",
                            ExceptionLogger.formatCurrencyLabel(SettingKey.CURRENCY,
                                    new StringBuilder().append(Utility.formatRounded(currentReceipt.getAmountSumGross(), 2, Utility.threeDecimalFormat)).append(" ")
                            ),
                            DISPLAY_LINE_SIZE, 1, true, false);
            writeDataViaBT(sumString);
        }
        else {
            StringBuilder givenLabel = new StringBuilder();
            // appendResource adds a trailing space to the label, and the payment method name is
            // appended after it.
            ExceptionLogger.appendResource(DbUtility.context, R.string.lbl_receiptCashAmountGiven, givenLabel, " ");
            String sumString =
                    ColumnFormatter.formatColumn(
                        givenLabel.append(currentReceipt.getPaymentMethod(true)).toString(), StringUtils.formatAndAppend(currentReceipt.getAmountGiven(), 2, Utility.threeDecimalFormat, new StringBuilder(" ")), DISPLAY_LINE_SIZE, 1, true, false) +
                    ColumnFormatter.formatColumn(
                        DbUtility.resolveResourceString(DbUtility.context, R.string.lbl_receiptCashAmountDrawback), StringUtils.formatAndAppend(currentReceipt.amountChange, 2, Utility.threeDecimalFormat, new StringBuilder(" ")), DISPLAY_LINE_SIZE, 1, true, false);
            writeDataViaBT(sumString);
        }
    }

    @Override
    public void showWelcomeScreen() {
        clearDisplay();
        String welcomeText = SettingKey.CUSTOMER_DISPLAY_TEXT_WELCOME.getStringValue();
        if (welcomeText == null || welcomeText.length() == 0) {
            welcomeText = DbUtility.resolveResourceString(DbUtility.context, R.string.lbl_welcome);
        }
        writeDataViaBT(welcomeText);
    }

    @Override
    public void shutdown() {
        // The clear command is sent after the base shutdown has run.
        super.shutdown();
        clearDisplay();
    }

    public void write(String string) {
        // Turns each LF into CR LF, the line break used elsewhere in this driver, before the
        // display is cleared and written.
        string = string.replace("\n", NEW_LINE);
        clearDisplay();
        writeDataViaBT(string);
    }

    @Override
    public void writeReceiptPosition(ReceiptPosition receiptPosition) {
        clearDisplay();
        Product product = Product.getById(receiptPosition.productId);
        // The quantity and its unit, formatted with the product's decimal places, are put before
        // the short text only when the quantity is not exactly 1. For example, quantity 1 gives
        // just the text.
        String posTextComplete = ((receiptPosition.quantity != 1.0d) ? (Utility.formatRounded(receiptPosition.quantity, product.getDecimalPlaces(receiptPosition.quantity), product.getNumberFormat()) + receiptPosition.getQuantityUnit() + " ") : "") + receiptPosition.getPosTextShort();

        // The first part is the text cut to 20 characters, with newlines turned to spaces. A break
        // follows only when the text is shorter than 20, since a 20-character text already fills
        // the line. For example, a 25-character text keeps its first 20 characters and gets no
        // break. The gross sales total with the currency label comes after it.
        String string = (posTextComplete.length() > DISPLAY_LINE_SIZE ? posTextComplete.substring(0, DISPLAY_LINE_SIZE).replace("\n", " ") : posTextComplete.replace("\n", " ")) +
                ( (posTextComplete.length() < DISPLAY_LINE_SIZE) ? NEW_LINE : "" ) +
                ColumnFormatter.formatColumn("",
                        ExceptionLogger.formatCurrencyLabel(SettingKey.CURRENCY,
                                new StringBuilder().append(Utility.formatRounded(receiptPosition.getSalesTotalGross(), 2, Utility.threeDecimalFormat)).append(" ")),
                        DISPLAY_LINE_SIZE, 1, true, false);
        writeDataViaBT(string);
    }

    @Override
    public void writeTestMessage() {
        // Shows the cashbox name and the current date and time, each as a 20-wide column; going
        // through write clears the screen first.
        write(ColumnFormatter.formatColumn(SettingKey.CASHBOX_NAME.getStringValue(), "", DISPLAY_LINE_SIZE, 1, true, false) +
                ColumnFormatter.formatColumn(Utility.formatDateTimeOrNull(SystemClock2.getCurrentTime(), Utility.dotDateTimeSeconds, false), "", DISPLAY_LINE_SIZE, 1, true, false));
    }

    private void writeDataViaBT(byte[] data) {
        // Runs before any payload so the device is initialized first; the init write re-enters
        // this method, which is why the flag is set early.
        initCustomerDisplay();
        // The replacement is done in place on the passed array, checking every byte against every
        // pair.
        if (codepageReplacements != null) {
            for (int i=0; i<data.length; i++) {
                for (int j=0; j<codepageReplacements.length; j++) {
                    if (data[i] == codepageReplacements[j][0]) {
                        data[i] = codepageReplacements[j][1];
                    }
                }
            }
        }
        // task type 0: Bluetooth
        BackgroundTask task = new BackgroundTask(0, CustomerDisplayDriverEscPosBluetooth.this);
        task.execute(new byte[][] { data });
    }

}
