/*
 * Shows prices on a digits-only customer LCD through the Sunmi PrinterX SDK. Each display call
 * first runs connect, which asks PrinterSdk for a printer at most once while a request is pending.
 * It then fetches the LcdApi of the printer held in currentPrinter and sends either a formatted
 * price or a clear command. When no printer is stored yet, the call does nothing. SDK failures are
 * turned into an error Message2 by handleException and stored in the inherited deviceStatus, not
 * thrown.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import android.content.Context;

import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.pepperm.cashbox.demo.R;
import com.sunmi.printerx.PrinterSdk;
import com.sunmi.printerx.SdkException;
import com.sunmi.printerx.api.LcdApi;
import com.sunmi.printerx.enums.Command;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.ui.helpers.AppUtils;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.files2.Message2;
import app.files2.Utility;

public class CustomerDisplayDriverNativeSunmiD3Mini extends DeviceDriver implements CustomerDisplay {
    private final Context context;
    private final DecimalFormat priceFormatter;

    /**
     * Within this class currentPrinter is only read, and reset to null on disconnect;
     * getCurrentPrinter returns the AtomicReference itself, so other code can store a printer in
     * it.
     */
    private final AtomicReference<PrinterSdk.Printer> currentPrinter = new AtomicReference<>(null);
    /**
     * Lets connect issue only one getPrinter request while the flag is true; this class sets it
     * but never clears it, so another request needs the flag cleared through getIsBinding.
     */
    private final AtomicBoolean isBinding = new AtomicBoolean(false);

    /**
     * Built with a reference to this driver and passed to every getPrinter request.
     */
    private final PrinterSdk.PrinterListen printerListener = new PrinterReadyListener(this);

    public CustomerDisplayDriverNativeSunmiD3Mini(String id) {
        super(id);
        this.context = DbUtility.appContext;
        // Forces '.' as the decimal separator whatever the device locale, so 12.5 always formats
        // as "12.50" and never as "12,50".
        DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
        dfs.setDecimalSeparator('.');
        priceFormatter = new DecimalFormat("0.00", dfs);
    }

    public static AtomicReference<PrinterSdk.Printer> getCurrentPrinter(CustomerDisplayDriverNativeSunmiD3Mini driver) {
        return driver.currentPrinter;
    }

    public static AtomicBoolean getIsBinding(CustomerDisplayDriverNativeSunmiD3Mini driver) {
        return driver.isBinding;
    }

    public static LcdApi getApiOf(CustomerDisplayDriverNativeSunmiD3Mini driver) throws SdkException {
        return driver.getApi();
    }

    /**
     * Requests a printer only when none is stored or force is true, and only if compareAndSet
     * flips isBinding from false to true; a call made while the flag is set skips the request. A
     * synchronous exception from getPrinter goes to deviceStatus and leaves isBinding true.
     */
    private void connect(boolean force) {
        if (currentPrinter.get() == null || force) {
            if (isBinding.compareAndSet(false, true)) {
                try {
                    PrinterSdk.getInstance().getPrinter(context, printerListener);
                } catch (Exception e) {
                    deviceStatus = handleException("connect", e);
                }
            }
        }
    }

    /**
     * Wraps handleException with the place name "printerListener" so code outside the class can
     * build the same logged error Message2.
     */
    public static Message2 createPrinterError(SdkException err) {
        return handleException("printerListener", err);
    }

    /**
     * Returns null instead of throwing when no printer is stored, which is why every caller checks
     * for null before using the API.
     */
    private LcdApi getApi() throws SdkException {
        PrinterSdk.Printer p = currentPrinter.get();
        return p != null ? p.lcdApi() : null;
    }

    /**
     * Uses the net sum unless tax handling mode is 1, in which case it uses the gross sum.
     * Example: 1234.5 formats as "1234.50", seven characters, which padString fills with spaces to
     * a width of 8 for showDigital.
     */
    private String getPriceString(Receipt receipt) {
        double nettoAmount = receipt.amountSumNet;
        if (AppUtils.getTaxHandlingMode() == 1) {
            nettoAmount = receipt.getAmountSumGross();
        }
        return Utility.padString(priceFormatter.format(nettoAmount), ' ', 8, false, true);
    }

    /**
     * Logs under "CustomerDisplayDriverNativeSunmiD3Mini.<place>:" and returns an error message
     * built from the internal-error resource plus the exception text; callers store it in
     * deviceStatus instead of rethrowing.
     */
    private static Message2 handleException(String place, Exception e) {
        AppLogger.wtfException("CustomerDisplayDriverNativeSunmiD3Mini." + place + ":", e);
        Message2 message2 = Message2.newError();
        message2.setResource(R.string.txt_internalError);
        message2.appendText(e.getMessage());
        return message2;
    }

    @Override
    public void clearDisplay() {
        connect(false);
        try {
            LcdApi api = getApi();
            if (api != null) {
                api.config(Command.CLEAR);
            }
        } catch (SdkException e) {
            deviceStatus = handleException("clearDisplay", e);
        }
    }

    @Override
    public void disconnect() {
        try {
            // destroy acts on the shared PrinterSdk singleton; if it throws, the reset below is
            // skipped and the old printer stays stored.
            PrinterSdk.getInstance().destroy();
            currentPrinter.set(null);
        } catch (Exception e) {
            deviceStatus = handleException("disconnect", e);
        }
    }

    @Override
    public void setScaleDisplayEnabled(boolean enable, float posX, float posY, int width) {

    }

    @Override
    public void showExitScreen() {
        clearDisplay();
    }

    @Override
    public void showReceiptTotal(Receipt receipt) {
        connect(false);
        try {
            LcdApi api = getApi();
            if (api != null) {
                api.showDigital(getPriceString(receipt));
            }
        } catch (SdkException e) {
            deviceStatus = handleException("showReceiptTotal", e);
        }
    }

    @Override
    public void showWelcomeScreen() {
        clearDisplay();
    }

    @Override
    public void shutdown() {
        disconnect();
    }

    public void write(String s) {
        clearDisplay();
    }

    @Override
    public void writeReceiptPosition(ReceiptPosition receiptPosition) {
        connect(false);
        try {
            LcdApi api = getApi();
            if (api != null) {
                // Shows the running total of the receipt this position belongs to, looked up by
                // receiptId, not the position's own price.
                Receipt r = Receipt.getById(receiptPosition.receiptId);
                api.showDigital(getPriceString(r));
            }
        } catch (SdkException e) {
            deviceStatus = handleException("writeReceiptPosition", e);
        }
    }

    @Override
    public void writeTestMessage() {
        connect(false);
        try {
            LcdApi api = getApi();
            if (api != null) {
                api.showDigital("1234567");
                // The test digits stay visible for 2000 ms before the clear, and the calling
                // thread waits that long.
                Utility.sleepMillis(2000L);
                api.config(Command.CLEAR);
            }
        } catch (SdkException e) {
            deviceStatus = handleException("writeTestMessage", e);
        }
    }

}
