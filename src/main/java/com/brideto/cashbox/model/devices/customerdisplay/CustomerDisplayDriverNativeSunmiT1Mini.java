/*
 * Shows title/content text pairs on the customer LCD by binding to the Android service in package
 * woyou.aidlservice.jiuiv5. connect binds with an LcdServiceConnection that is handed this driver,
 * and the service becomes usable once it is stored through setSunmiBackgroundService. Until then
 * writeToLCD drops text and logs an entry. Each text method goes through writeToLCD, which casts
 * the service to IWoyouServiceProxy for sendStringPair. disconnect sends LCD commands and unbinds.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.pepperm.cashbox.demo.R;

import app.async.ReceiptStatus;
import app.async.SystemClock2;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.product.Product;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.settings3.SettingKey;
import logging.ExceptionLogger;
import app.files2.Utility;
import app.woyou.aidl.IWoyouService;
import app.woyou.aidl.IWoyouServiceProxy;

public class CustomerDisplayDriverNativeSunmiT1Mini extends DeviceDriver implements CustomerDisplay {
    private Context context = null;
    /**
     * Set from outside via setSunmiBackgroundService and reset to null by disconnect; connect,
     * writeToLCD and clearDisplay each check whether it is present.
     */
    private IWoyouService sunmiBackgroundService = null;
    /**
     * Kept so disconnect can unbind the same connection object that connect bound.
     */
    private ServiceConnection connService = null;

    public CustomerDisplayDriverNativeSunmiT1Mini(String settingId) {
        super(settingId);
        context = DbUtility.requireContext();
    }

    public static IWoyouService getSunmiBackgroundService(CustomerDisplayDriverNativeSunmiT1Mini driver) {
        return driver.sunmiBackgroundService;
    }

    public static void setSunmiBackgroundService(CustomerDisplayDriverNativeSunmiT1Mini driver, IWoyouService sunmiBackgroundService) {
        driver.sunmiBackgroundService = sunmiBackgroundService;
    }

    private void connect(boolean force) {
        // Binds whenever no service is stored or force is true, with a fresh connection object
        // each time. Android delivers the bound service through the connection's callback only
        // after bindService returns, so the write that triggered the bind still finds no service.
        if (sunmiBackgroundService == null || force) {
            connService = new LcdServiceConnection(this);

            Intent intent = new Intent();
            intent.setPackage("woyou.aidlservice.jiuiv5");
            intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
            context.bindService(intent, connService, Context.BIND_AUTO_CREATE);
        }

    }

    private void writeToLCD(String title, String content) {
        connect(false);
        // Null title or content become empty strings, so the service always receives two strings.
        if (title == null) {
            title = "";
        }
        if (content == null) {
            content = "";
        }
        if (sunmiBackgroundService != null) {
            try {
                // A service that is not an IWoyouServiceProxy fails this cast; the
                // ClassCastException is caught and logged like any send failure.
                IWoyouServiceProxy svc = (IWoyouServiceProxy) sunmiBackgroundService;
                svc.sendStringPair(title, content);
            } catch (Exception e) {
                ExceptionLogger.logException(e, new StringBuilder("CustomerDisplayDriverNativeSunmiV1 writeToLCD: "), " ", "Speedy");
            }
        } else {
            AppLogger.wtfTagged("Speedy", "CustomerDisplayDriverNativeSunmiV1 writeToLCD: service not connected!");
        }
    }

    @Override
    public void clearDisplay() {
        // Unlike the text methods, clearing does not call connect; with no stored service it does
        // nothing.
        if (sunmiBackgroundService != null) {
            try {
                IWoyouServiceProxy svc = (IWoyouServiceProxy) sunmiBackgroundService;
                svc.sendLCDCommand(4);
            } catch (Exception e) {
                ExceptionLogger.logException(e, new StringBuilder("CustomerDisplayDriverNativeSunmiV1 clear: "), " ", "Speedy");
            }
        }
    }

    @Override
    public void disconnect() {
        super.disconnect();
        // Sends LCD commands 4 then 3 before dropping the service. A failure is only logged, and
        // the service and connection are still released, so the next connect binds afresh.
        if (sunmiBackgroundService != null) {
            try {
                ((IWoyouServiceProxy) sunmiBackgroundService).sendLCDCommand(4);
                ((IWoyouServiceProxy) sunmiBackgroundService).sendLCDCommand(3);
            } catch (Exception e) {
                ExceptionLogger.logException(e, new StringBuilder("CustomerDisplayDriverNativeSunmiV1 disconnect: "), " ", "Speedy");
            }
            sunmiBackgroundService = null;
        }
        if (connService != null) {
            try {
                context.unbindService(connService);
            } catch (Exception e) {
                ExceptionLogger.logException(e, new StringBuilder("CustomerDisplayDriverNativeSunmiV1 disconnect: "), " ", "Speedy");
            }
            connService = null;
        }
    }

    @Override
    public void setScaleDisplayEnabled(boolean enabled, float x, float y, int size) {
        // not supported
    }

    @Override
    public void showExitScreen() {
        String s = SettingKey.CUSTOMER_DISPLAY_TEXT_EXIT.getValue();
        if (s == null || s.length() == 0) {
            s = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_thanks);
        }
        writeToLCD(s, "");
    }

    @Override
    public void showReceiptTotal(Receipt receipt) {
        // Same layout as the T1 driver, except that " " instead of "\n" is passed to
        // appendResourceText along with the change label.
        if (receipt.status != ReceiptStatus.PAYED_READONLY) {
            String s = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receiptCashAmountTotal);
            writeToLCD(s, ExceptionLogger.appendCurrency(SettingKey.CURRENCY, new StringBuilder().append(Utility.formatRounded(receipt.getAmountSumGross(), 2, Utility.twoDecimalFormat)).append(" ")));
        } else {
            // only when already payed
            String given = ExceptionLogger.appendCurrency(SettingKey.CURRENCY, 
				new StringBuilder().append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receiptCashAmountGiven)).append(" ").append(Utility.formatRounded(receipt.getAmountGiven(), 2, Utility.twoDecimalFormat)).append(" "));
            StringBuilder changeBuilder = new StringBuilder();
            ExceptionLogger.appendResourceText(DbUtility.resources, R.string.lbl_receiptCashAmountDrawbackShort, changeBuilder, " ");
            writeToLCD(given,
				changeBuilder.append(Utility.formatRounded(receipt.amountChange, 2, Utility.twoDecimalFormat)).append(" ").append(SettingKey.CURRENCY.getValue()).toString());
        }
    }

    @Override
    public void showWelcomeScreen() {
        String s = SettingKey.CUSTOMER_DISPLAY_TEXT_WELCOME.getValue();
        if (s == null || s.length() == 0) {
            s = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_welcome);
        }
        writeToLCD(s, "");
    }

    public void write(String text) {
        writeToLCD(text, "");
    }

    @Override
    public void writeReceiptPosition(ReceiptPosition receiptPos) {
        Product product = Product.getById(receiptPos.productId);
        StringBuilder sb = new StringBuilder();
        String s;
        // No space goes between quantity and unit, so a formatted quantity "2.5" with unit "kg"
        // gives "2.5kg " before the text; a quantity of exactly 1.0 gets no prefix.
        if (receiptPos.quantity != 1.0D) {
            sb.append(Utility.formatRounded(receiptPos.quantity, product.getDecimalPlaces(receiptPos.quantity), product.getNumberFormat())).append(receiptPos.getQuantityUnit()).append(" ");
        }
        sb.append(receiptPos.getPosTextShort());
        s = sb.toString();
        // The builder is emptied and reused for the content line, which holds only the position's
        // gross total and currency, not the receipt total.
        sb.setLength(0);
        sb.append(Utility.formatRounded(receiptPos.getSalesTotalGross(), 2, Utility.twoDecimalFormat)).append(" ");
        String s2 = ExceptionLogger.appendCurrency(SettingKey.CURRENCY, sb);
        writeToLCD(s, s2);
    }

    @Override
    public void writeTestMessage() {
        writeToLCD(SettingKey.CASHBOX_NAME.getValue(), Utility.formatDateTimeOrNull(SystemClock2.getCurrentTime(), Utility.dotDateTimeSeconds,false));
    }

}
