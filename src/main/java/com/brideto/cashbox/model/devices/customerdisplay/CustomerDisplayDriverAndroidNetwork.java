package com.brideto.cashbox.model.devices.customerdisplay;

import android.os.Handler;

import com.pepperm.cashbox.demo.R;

import org.json.JSONObject;

import app.helper.CashboxUtils;
import app.helper.DbUtility;
import app.async.SystemClock2;
import app.files2.Utility;
import app.log.AppLogger;
import app.network.NetworkHttpRequest;
import app.network.NetworkManager;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.settings3.SettingKey;
import com.brideto.devicedriverlib.drivers.DeviceDriver;

/**
 * Device Driver Class CustomerDisplayDriverAndroidNetwork.
 *
 */
public class CustomerDisplayDriverAndroidNetwork extends DeviceDriver implements CustomerDisplay{
    private static final int PORT_NUMBER_HTTP = 8081;
    private static final int PORT_NUMBER_HTTPS = 8181;
    private static final String HTTP_PATH = "/display";
    private static final boolean FORCE_HTTPS=false;
    private boolean isInitialized=false;
    private Handler promotionImageHandler=null;
    private final int PROMOTION_CYCLE_CHECK_RATE = 1000;
    private int currPromotionImageIndex = 0;
    private long lastPromotionCycleTimeMillis = 0L;
    protected Runnable promotionImageHandlerRunnable;

    /**
     * Constructor of CustomerDisplayDriverAndroidNetwork.
     * @param deviceAddress the IP address of the device.
     */
    public CustomerDisplayDriverAndroidNetwork(String deviceAddress) {
        super(deviceAddress);
        promotionImageHandlerRunnable =new CustomerDisplayTask(1,this);
    }

    // Accessors used by the promotion image task.
    public static int getCurrPromotionImageIndex(CustomerDisplayDriverAndroidNetwork driver) {
        return driver.currPromotionImageIndex;
    }

    public static long getLastPromotionCycleTimeMillis(CustomerDisplayDriverAndroidNetwork driver) {
        return driver.lastPromotionCycleTimeMillis;
    }

    public static Handler getPromotionImageHandler(CustomerDisplayDriverAndroidNetwork driver) {
        return driver.promotionImageHandler;
    }

    public static void setCurrPromotionImageIndex(CustomerDisplayDriverAndroidNetwork driver, int currPromotionImageIndex) {
        driver.currPromotionImageIndex = currPromotionImageIndex;
    }

    public static void setLastPromotionCycleTimeMillis(CustomerDisplayDriverAndroidNetwork driver, long lastPromotionCycleTimeMillis) {
        driver.lastPromotionCycleTimeMillis = lastPromotionCycleTimeMillis;
    }

    public static void writePromoImageOf(CustomerDisplayDriverAndroidNetwork driver, String imageFilepath) {
        driver.writePromoImage(imageFilepath);
    }

    private String getUrl() {
        return "http://" + getDeviceAddress() + ":" + PORT_NUMBER_HTTP + HTTP_PATH;
    }

    /**
     * Unlike the text path, this does not call initScreen, so no init frame is sent before a
     * promotion image.
     */
    private void writePromoImage(String imageFilepath) {
        JSONObject jsonObject = CashboxUtils.buildPromotionFrame(imageFilepath);
        if (jsonObject != null) {
            NetworkHttpRequest networkHttpRequest = new NetworkHttpRequest();
            String url = getUrl();
            // Each frame uses a new request object and is sent asynchronously. No result is
            // checked here, and a null frame sends nothing.
            networkHttpRequest.sendAsync(url, NetworkManager.UTF8_CHARSET, jsonObject.toString());
        }
    }

    /**
     * initScreen runs first, so the first text after a start or a reset is preceded by the init
     * frame.
     */
    public void writeTextInternal(String textToWrite) {
        initScreen();
        JSONObject jsonObject = CashboxUtils.buildTextFrame(textToWrite);
        if (jsonObject != null) {
            NetworkHttpRequest networkHttpRequest = new NetworkHttpRequest();
            String url = getUrl();
            networkHttpRequest.sendAsync(url, NetworkManager.UTF8_CHARSET, jsonObject.toString());
        }
    }

    /**
     * Clear the display content.
     */
    @Override
    public void clearDisplay(){
        AppLogger.warn( "CustomerDisplayDriverAndroidNetwork.clearDisplay...");
        // An empty text frame clears the screen, and the init frame is sent on first use.
        writeTextInternal("");
    }

    /**
     * Disconnect from the device.
     */
    @Override
    public void disconnect() {
        // no permanent connections in network-approach
    }

    // Sends the init frame once and starts the promotion image cycle
    // if a promotion image directory is configured.
    public void initScreen(){
        if (isInitialized) {
            return;
        }
        JSONObject jsonObject = CashboxUtils.buildInitScreen();
        NetworkHttpRequest networkHttpRequest = new NetworkHttpRequest();
        // Only the init request gets a 10 s connect timeout. The other requests keep
        // NetworkHttpRequest's default.
        networkHttpRequest.connectTimeout = 10000;
        String url = getUrl();
        networkHttpRequest.sendAsync(url, NetworkManager.UTF8_CHARSET, jsonObject.toString());

        // The cycle starts only when no handler exists yet and the directory setting is longer
        // than 2 characters. The no-argument Handler binds to the calling thread's Looper.
        if (promotionImageHandler==null && SettingKey.CUSTOMER_DISPLAY_PROMOTION_IMAGE_DIRPATH.getStringValue()!=null && SettingKey.CUSTOMER_DISPLAY_PROMOTION_IMAGE_DIRPATH.getStringValue().length()>2) {
            promotionImageHandler=new Handler();
            promotionImageHandler.post(promotionImageHandlerRunnable);
        }
        // Set even when the cycle is not started. A later change of the directory setting takes
        // effect only after shutdown or writeTestMessage resets the flag.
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
        AppLogger.warn( "CustomerDisplayDriverAndroidNetwork.showExitScreen...");
        String exitScreenText= SettingKey.CUSTOMER_DISPLAY_TEXT_EXIT.getStringValue();
        // A null or empty setting falls back to the localized thanks string.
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
        AppLogger.warn( "CustomerDisplayDriverAndroidNetwork.showWelcomeScreen...");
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
        // The handler is dropped and the flag is reset, so the next write sends the init frame
        // again and may restart the cycle.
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
        AppLogger.warn( "CustomerDisplayDriverAndroidNetwork.write text...");
        writeTextInternal(text);
    }

    /**
     * Write the given receipt position to the display.
     *
     * @param receiptPosition the receipt position to show
     */
    @Override
    public void writeReceiptPosition(ReceiptPosition receiptPosition) {
        AppLogger.warn( "CustomerDisplayDriverAndroidNetwork.writeReceiptPosition...");

        // Unlike the Bluetooth driver, no initScreen call comes first. A receipt frame can
        // therefore reach the display before any init frame.
        JSONObject jsonObject = CashboxUtils.buildReceiptFrame(DbUtility.requireContext(), Receipt.getById(receiptPosition.receiptId),receiptPosition);
        if (jsonObject != null) {
            NetworkHttpRequest networkHttpRequest = new NetworkHttpRequest();
            String url = getUrl();
            networkHttpRequest.sendAsync(url, NetworkManager.UTF8_CHARSET, jsonObject.toString());
        }
    }

    /**
     * Write a test message (cashbox name and current time) to the display.
     */
    @Override
    public void writeTestMessage() {
        // Forces the init frame to be resent before the test text. A running cycle keeps going and
        // no second one starts.
        isInitialized = false;
        writeTextInternal(SettingKey.CASHBOX_NAME.getStringValue() + "<br>" + Utility.formatDateTimeOrNull(SystemClock2.getCurrentTime(), Utility.dotDateTimeSeconds, false));
    }

}
