package com.brideto.cashbox.model.devices.customerdisplay;

import android.os.Handler;

import com.pepperm.cashbox.demo.R;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import app.helper.CashboxUtils;
import app.helper.DbUtility;
import app.async.SystemClock2;
import app.files2.Utility;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.settings3.SettingKey;
import app.ui.helpers.AppUtils;
import com.brideto.devicedriverlib.drivers.DeviceDriver;

/**
 * Device Driver Class CustomerDisplayDriverAndroidBluetooth.
 *
 */
public class CustomerDisplayDriverAndroidBluetooth  extends DeviceDriver implements CustomerDisplay {
    private static final String BLUETOOTH_SERVICE_UUID = "4c01cbe0-50cb-402e-8720-298c03e82876";
    private static final String HTTP_PATH = "/display";
    /**
     * Guards the init frame so that it is sent at most once. Only shutdown and writeTestMessage
     * reset it to false.
     */
    private boolean isInitialized=false;
    private Handler promotionImageHandler=null;
    private final int PROMOTION_CYCLE_CHECK_RATE = 1000;
    private int currPromotionImageIndex = 0;
    private long lastPromotionCycleTimeMillis = 0L;
    protected Runnable promotionImageHandlerRunnable;

    /**
     * Constructor of CustomerDisplayDriverAndroidBluetooth.
     * @param deviceAddress the Bluetooth address of the device.
     */
    public CustomerDisplayDriverAndroidBluetooth(String deviceAddress) {
        super(deviceAddress);
        // The same runnable instance is posted in initScreen and removed in shutdown.
        // removeCallbacks only matches this exact object, so it must not be replaced while a cycle
        // is running.
        promotionImageHandlerRunnable =new CustomerDisplayTask(0,this);
    }

    // Accessors used by the promotion image task.
    public static int getCurrPromotionImageIndex(CustomerDisplayDriverAndroidBluetooth driver) {
        return driver.currPromotionImageIndex;
    }

    public static long getLastPromotionCycleTimeMillis(CustomerDisplayDriverAndroidBluetooth driver) {
        return driver.lastPromotionCycleTimeMillis;
    }

    public static Handler getPromotionImageHandler(CustomerDisplayDriverAndroidBluetooth driver) {
        return driver.promotionImageHandler;
    }

    public static void setCurrPromotionImageIndex(CustomerDisplayDriverAndroidBluetooth driver, int currPromotionImageIndex) {
        driver.currPromotionImageIndex = currPromotionImageIndex;
    }

    public static void setLastPromotionCycleTimeMillis(CustomerDisplayDriverAndroidBluetooth driver, long lastPromotionCycleTimeMillis) {
        driver.lastPromotionCycleTimeMillis = lastPromotionCycleTimeMillis;
    }

    public static void writePromoImageOf(CustomerDisplayDriverAndroidBluetooth driver, String imageFilepath) {
        driver.writePromoImage(imageFilepath);
    }

    /**
     * initScreen runs first so that the init frame goes out before the first promotion image after
     * a start or a reset.
     */
    private void writePromoImage(String imageFilepath) {
        initScreen();
        JSONObject jsonObject = CashboxUtils.buildPromotionFrame(imageFilepath);
        if (jsonObject != null) {
            // The JSON text is encoded as UTF-8 so that non-ASCII characters reach the display
            // unchanged. A null frame sends nothing.
            byte[] bytesToSend = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
            super.writeReadData(bytesToSend, 0, true);
        }
    }

    public void writeTextInternal(String textToWrite) {
        initScreen();
        JSONObject jsonObject = CashboxUtils.buildTextFrame(textToWrite);
        if (jsonObject != null) {
            byte[] bytesToSend = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
            super.writeReadData(bytesToSend, 0, true);
        }
    }

    /**
     * Clear the display content.
     */
    @Override
    public void clearDisplay(){
        // An empty text frame clears the screen. Because it goes through writeTextInternal, it
        // also sends the init frame on first use.
        writeTextInternal("");
    }

    /**
     * Disconnect from the device.
     */
    @Override
    public void disconnect() {
        super.disconnect();
    }

    // Sends the init frame once and starts the promotion image cycle
    // if a promotion image directory is configured.
    public void initScreen(){
        if (isInitialized) {
            return;
        }
        JSONObject jsonObject = CashboxUtils.buildInitScreen();
        // The init frame goes straight to the device address through AppUtils, not through
        // writeReadData like the text and image frames.
        AppUtils.sendBluetoothData( getDeviceAddress(),jsonObject.toString());

        // The promotion cycle starts only when no handler exists yet and the directory setting is
        // longer than 2 characters. The no-argument Handler binds to the calling thread's Looper.
        if (promotionImageHandler==null && SettingKey.CUSTOMER_DISPLAY_PROMOTION_IMAGE_DIRPATH.getStringValue()!=null && SettingKey.CUSTOMER_DISPLAY_PROMOTION_IMAGE_DIRPATH.getStringValue().length()>2) {
            promotionImageHandler=new Handler();
            promotionImageHandler.post(promotionImageHandlerRunnable);
        }
        isInitialized = true;
    }

    /**
     * Enable or disable the display to show the scale weight.
     * @param enabled true to enable and false to disable the display of the scale weight.
     */
    @Override
    public void setScaleDisplayEnabled(boolean enabled, float grossWeightKg, float netWeightKg, int grossWeightStateFlags){
    }


    @Override
    public void showExitScreen(){
        // A null or empty setting falls back to the localized thanks string.
        String exitScreenText= SettingKey.CUSTOMER_DISPLAY_TEXT_EXIT.getStringValue();
        if (exitScreenText==null || exitScreenText.length()==0) {
            exitScreenText= DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_thanks);
        }
        writeTextInternal(exitScreenText);
    }


    /**
     * Show the total of the given receipt on the display.
     *
     * @param receipt the receipt to show the total of
     */
    @Override
    public void showReceiptTotal(Receipt receipt) {

    }


    @Override
    public void showWelcomeScreen(){
        String welcomeText= SettingKey.CUSTOMER_DISPLAY_TEXT_WELCOME.getStringValue();
        if (welcomeText==null || welcomeText.length()==0) {
            welcomeText=DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_welcome);
        }
        writeTextInternal(welcomeText);
    }


    /**
     * Shut down the device driver, i.e. drop pending write operations, disconnect and clean up.
     */
    @Override
    public void shutdown() {
        // Pending cycle callbacks are removed and the handler is dropped. The next initScreen then
        // creates a new handler and starts a fresh cycle along with the init frame.
        super.shutdown();
        if (promotionImageHandler!=null) {
            promotionImageHandler.removeCallbacks(promotionImageHandlerRunnable);
        }
        promotionImageHandler=null;
        isInitialized = false;
    }

    /**
     * Write a text to the display.
     *
     * @param text the text to write
     */
    public void write(String text) {
        writeTextInternal(text);
    }

    /**
     * Write the given receipt position to the display.
     *
     * @param receiptPosition the receipt position to show
     */
    @Override
    public void writeReceiptPosition(ReceiptPosition receiptPosition) {
        initScreen();
        // The receipt is looked up by the position's receiptId before the frame is built.
        JSONObject jsonObject = CashboxUtils.buildReceiptFrame(DbUtility.requireContext(), Receipt.getById(receiptPosition.receiptId),receiptPosition);
        if (jsonObject != null) {
            AppUtils.sendBluetoothData(getDeviceAddress(), jsonObject.toString());
        }
    }

    /**
     * Write a test message (cashbox name and current time) to the display.
     */
    @Override
    public void writeTestMessage() {
        // Clearing the flag forces the init frame to be resent before the test text. A running
        // promotion cycle is kept, because the handler is still non-null and no second one starts.
        isInitialized = false;
        writeTextInternal(SettingKey.CASHBOX_NAME.getStringValue() + "<br>" + Utility.formatDateTimeOrNull(SystemClock2.getCurrentTime(), Utility.dotDateTimeSeconds, false));
    }

    @Override
    public boolean isLocalAccess() {
        return true;
    }
}
