/*
 * Drives a scale through a separate addon app by Intents. Start and finish commands are sent with
 * startService to the addon's scale service class, built from getLaunchIntent with display and
 * tare settings. Configure, quit and stop commands go out as broadcasts. Weighing results come
 * back through a broadcast receiver that weighProduct registers on its caller's context.
 * receiverContext records that registration so stopWeighing, disableScale and a later weighProduct
 * can undo it. A single error notification is shown when the addon is missing, too old or cannot
 * be started, and removed after a later start passes the version check. setupCustomerDisplay
 * splits or restores the customer display on start and quit.
 */
package com.brideto.cashbox.model.devices.scale;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.Gravity;

import app.helper.DbUtility;
import app.dispatch3.ClockDispatcher;
import app.group.PermissionAction;
import app.group.PermissionKey;
import app.group.User;
import app.ui.helpers.AppUtils;
import app.log.AppLogger;
import app.log.Notification2;
import app.log.NotificationCenter;
import app.cashbox.ui.PosDetailScaleListener;
import app.timerecord.AppBroadcastReceiver;
import app.scale.ScaleCallback;
import app.scale.ScaleService;
import app.settings3.BrandConfig;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import text.StringHelper;
import time.DateTime;
import app.files2.Utility;

import com.brideto.cashbox.model.devices.customerdisplay.CustomerDisplayManagerHolder;
import com.brideto.cashbox.view.peripherals.PeripheralActivity;
import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.pepperm.cashbox.demo.R;

import java.util.UUID;

/**
 * Kommuniziert über die Addon2 App mit der Waage des Sunmi S2.
 */
public class ScaleDriverNativeSunmiS2 extends DeviceDriver implements ScaleService {
    // voll qualifizierter Klassenname für die ScaleDisplayService Klasse
    private final static String SCALE_SERVICE_CLASSNAME = "com.brideto.cashbox.addon2.scale.ScaleDisplayService";
    /**
     * Addon service that init asks to hide its display and shutdown asks to show it again.
     */
    public static final String SCALE_DISPLAY_SERVICE = "com.brideto.cashbox.addon2.scale.SunmiScaleDisplayService";

    /**
     * Non-null exactly while the result receiver is registered on it. Every unregister path clears
     * it.
     */
    private Context receiverContext = null;
    /**
     * Callback for the current weighing. It is set by weighProduct and cleared by stopWeighing and
     * disableScale.
     */
    private ScaleCallback extListener = null;
    private boolean isScaleRunning = false;

    /**
     * At most one error notification is tracked. Each new one replaces the old, so they do not
     * stack up.
     */
    private Notification2 notInstalledNotification = null;

    /**
     * One receiver instance is reused across every register and unregister cycle.
     */
    private final BroadcastReceiver scaleBroadcastReceiver = new AppBroadcastReceiver(12, this);

    public ScaleDriverNativeSunmiS2(String deviceId) {
        super(deviceId);
    }

    @Override
    public void enableScale(Context context, String currencyCode) {
        // Starts the addon with the launch settings and currency only. Unlike weighProduct, it
        // registers no result receiver and leaves extListener unchanged.
        Intent intent = getLaunchIntent(context);
        intent.setAction("com.brideto.cashbox.scale.start");
        intent.putExtra("currency", currencyCode);
        sendStartIntent(context, intent);
        setupCustomerDisplay(true);
    }

    @Override
    public void  disableScale(Context context, boolean useFinalWeight){
        Intent intent = new Intent("com.brideto.cashbox.scale.quit");
        // The flag is inverted: useFinalWeight true sends saveLastWeight false.
        intent.putExtra("saveLastWeight", !useFinalWeight);
        context.sendBroadcast(intent);
        isScaleRunning = false;
        // Unregisters only if a registration exists, then forgets the context so a second call
        // does nothing here.
        if (receiverContext != null) {
            unregisterBroadcastEvents(receiverContext);
            receiverContext = null;
        }
        extListener = null;

        setupCustomerDisplay(false);
        
    }

    @Override
    public void init(Context context) {
        // Checks the addon version only when no error is showing yet, so repeated init calls do
        // not replace an existing notification.
        if (notInstalledNotification == null) {
            checkCorrectAddonVersion(context);
        }
        Intent intent = new Intent("com.brideto.cashbox.addon2.hide_display");
        intent.setComponent(new ComponentName(BrandConfig.getAddon2Package(), SCALE_DISPLAY_SERVICE));
        context.startService(intent);

    }

    @Override
    public void shutdown() {
        super.shutdown();

        // Falls back to the application context when no receiver is registered. disableScale with
        // false sends saveLastWeight true.
        Context context = receiverContext != null ? receiverContext : DbUtility.appContext;
        disableScale(context, false);

        if (notInstalledNotification != null) {
            NotificationCenter.instance.remove(notInstalledNotification);
            notInstalledNotification = null;
        }
        
        // Reverses the hide request sent by init.
        Intent intent = new Intent("com.brideto.cashbox.addon2.show_display");
        intent.setComponent(new ComponentName(BrandConfig.getAddon2Package(), SCALE_DISPLAY_SERVICE));
        context.startService(intent);

    }

    @Override
    public boolean isScaleRunning() {
        return isScaleRunning;
    }

    @Override
    public void updateProductData(Context context, String currencyCode, String quantityUnitText, String productText, String productTare, double singlePrice, double vatPercentage, int vatMode) {
        String priceInfoText = "";
        // Mode 1 builds the inclusive label and mode 2 the additional label, each followed by the
        // percentage rounded to two decimals, "% " and the VAT label. Any other mode leaves the
        // text empty.
        switch (vatMode) {
            case 1: {
                StringBuilder builder = new StringBuilder();
                StringHelper.appendResource(context, R.string.lbl_inclusive, builder, " ");
                priceInfoText = builder.append(Utility.formatRounded(vatPercentage, 2, Utility.upToTwoDecimalsFormat)).append("% ").append(context.getString(R.string.lbl_VAT)).toString();
                break;
            }
            case 2: {
                StringBuilder builder = new StringBuilder();
                StringHelper.appendResource(context, R.string.lbl_additionally, builder, " ");
                priceInfoText = builder.append(Utility.formatRounded(vatPercentage, 2, Utility.upToTwoDecimalsFormat)).append("% ").append(context.getString(R.string.lbl_VAT)).toString();
                break;
            }
        }
        Intent intent = getLaunchIntent(context);
        // Removing the component keeps the launch extras but lets the intent go out as a broadcast
        // carrying the configure action.
        intent.setComponent(null);
        intent.setAction("com.brideto.cashbox.scale.configure");
        intent.putExtra("currency", currencyCode);
        intent.putExtra("quantityUnit", quantityUnitText);
        intent.putExtra("productText", productText);
        intent.putExtra("singlePrice", singlePrice);
        intent.putExtra("priceInfoText", priceInfoText);
        intent.putExtra("productTare", productTare);
        // Sent as a broadcast, so it does not start the service or change isScaleRunning.
        context.sendBroadcast(intent);
    }

    @Override
    public void weighProduct(Context context, ScaleCallback listener, String currencyCode, String quantityUnitText, String productText, String productTare, double singlePrice, double vatPercentage, int vatMode) {
        String priceInfoText = "";
        switch (vatMode) {
            case 1: {
                StringBuilder builder = new StringBuilder();
                StringHelper.appendResource(context, R.string.lbl_inclusive, builder, " ");
                priceInfoText = builder.append(Utility.formatRounded(vatPercentage, 2, Utility.upToTwoDecimalsFormat)).append("% ").append(context.getString(R.string.lbl_VAT)).toString();
                break;
            }
            case 2: {
                StringBuilder builder = new StringBuilder();
                StringHelper.appendResource(context, R.string.lbl_additionally, builder, " ");
                priceInfoText = builder.append(Utility.formatRounded(vatPercentage, 2, Utility.upToTwoDecimalsFormat)).append("% ").append(context.getString(R.string.lbl_VAT)).toString();
                break;
            }
        }

        // Any earlier registration is dropped first, so the receiver is never registered twice and
        // receiverContext always follows the latest caller.
        if (receiverContext != null) {
            unregisterBroadcastEvents(receiverContext);
            receiverContext = null;
        }

        registerBroadcastEvents(context);
        receiverContext = context;

        // The listener is stored before sending, so the failure branches of sendStartIntent can
        // already report to it.
        this.extListener = listener;
        Intent intent = getLaunchIntent(context);
        intent.setAction("com.brideto.cashbox.scale.start");
        // Extra that only weighProduct sends. enableScale omits it.
        intent.putExtra("stayInForegroundUntilFinal", true);
        intent.putExtra("currency", currencyCode);
        intent.putExtra("quantityUnit", quantityUnitText);
        intent.putExtra("productText", productText);
        intent.putExtra("singlePrice", singlePrice);
        intent.putExtra("priceInfoText", priceInfoText);
        intent.putExtra("productTare", productTare);
        sendStartIntent(context, intent);
        setupCustomerDisplay(true);

    }

    @Override
    public void finishWeighing(Context context, boolean useFinalWeight) {
        // Carries only the target class, action and flag, without the settings extras that
        // getLaunchIntent adds.
        Intent intent = new Intent();
        intent.setClassName(BrandConfig.getAddon2Package(), SCALE_SERVICE_CLASSNAME);
        intent.setAction("com.brideto.cashbox.scale.finishWeighing");
        // Inverted like the other saveLastWeight extras.
        intent.putExtra("saveLastWeight", !useFinalWeight);
        sendStartIntent(context, intent);
    }

    @Override
    public void stopWeighing(Context context, boolean useLastKnownResult) {
        Intent intent = new Intent("com.brideto.cashbox.scale.stopWeighing");
        // useLastKnownResult true sends saveLastWeight false.
        intent.putExtra("saveLastWeight", !useLastKnownResult);
        context.sendBroadcast(intent);

        // Results stop being received from here on. Unlike disableScale, the customer display and
        // isScaleRunning are left as they are.
        if (receiverContext != null) {
            unregisterBroadcastEvents(receiverContext);
            receiverContext = null;
        }
        extListener = null;
    }

    /* *
     * Erzeugt einen Intent, um das Scale Service im Addon2 zu starten.
     * */
    private static Intent getLaunchIntent(Context context) {
        // Each call rereads the current settings, so setting changes apply on the next start.
        Intent intent = new Intent();
        intent.setClassName(BrandConfig.getAddon2Package(), SCALE_SERVICE_CLASSNAME);

        intent.putExtra("isFullscreen", SettingKey.ENABLE_FULLSCREEN.getBoolean());

        intent.putExtra("fixTareConfig", SettingKey.SCALE_FIX_TARE_CONFIG.getString());
        intent.putExtra("setTareEnabled", SettingKey.SCALE_SET_TARE_ENABLED.getBoolean());
        intent.putExtra("resetTareEnabled", SettingKey.SCALE_RESET_TARE_ENABLED.getBoolean());
        intent.putExtra("manualTareEnabled", SettingKey.SCALE_MANUAL_TARE_ENABLED.getBoolean(   ));

        intent.putExtra("soundVolumeError", SettingKey.AUDIO_VOLUME_ERROR_SOUND.getInt());

        StringBuilder appInfoText = new StringBuilder();
        StringHelper.appendResource(context, BrandConfig.APP_NAME_RES, appInfoText, ", ");
        intent.putExtra("appInfoText", appInfoText.append(context.getString(BrandConfig.COPYRIGHT_RES)).toString());

        // The background extra is sent only when the setting is set and non-empty.
        if (SettingKey.CUSTOMER_DISPLAY_BACKGROUND.getString() != null && SettingKey.CUSTOMER_DISPLAY_BACKGROUND.getString().length() > 0) {
            if (SettingKey.CUSTOMER_DISPLAY_BACKGROUND.getString().startsWith("file:///android_asset/")) {
                String authority = context.getPackageName() + ".assetsprovider";
                intent.putExtra("customerDisplayBackground", "content://" + authority + "/" + SettingKey.CUSTOMER_DISPLAY_BACKGROUND.getString().substring(22));
            } else {
                intent.putExtra("customerDisplayBackground", SettingKey.CUSTOMER_DISPLAY_BACKGROUND.getString());
            }
        }

        // In dual mode the addon's display takes the top 40%, while setupCustomerDisplay gives the
        // bottom 60% to the customer display.
        if (dualCustomerDisplayEnabled()) {
            intent.putExtra("customerDisplayHeightPercentage", 0.4f);
            intent.putExtra("customerDisplayGravity", 49); // Gravity.TOP | Gravity.CENTER_HORIZONTAL
        } else {
            intent.putExtra("customerDisplayHeightPercentage", 1.0f);

            // With a promotion image directory and F4 above zero, the display keeps to the top
            // right at 68% width. Otherwise it is centred at full width.
            if (SettingKey.CUSTOMER_DISPLAY_PROMOTION_IMAGE_DIRPATH.getString().length() > 0 && SettingKey.F4.getInt() > 0) {
                intent.putExtra("customerDisplayGravity", 53); // Gravity.TOP | Gravity.RIGHT
                intent.putExtra("customerDisplayWidthPercentage", 0.68f);
            } else {
                intent.putExtra("customerDisplayGravity", 17); // Gravity.CENTER
                intent.putExtra("customerDisplayWidthPercentage", 1.0f);
            }
        }

        intent.putExtra("themeName", BrandConfig.findLicenseByKey(SettingKey.APP_THEME.getString()).name);
        return intent;
    }

    /* *
     * Prüft, ob eine fehlerfreies Installation des Addon2 existiert.
     * */
    private boolean checkCorrectAddonVersion(Context context) {
        boolean result = true;
        try {
            PackageManager pManager = context.getPackageManager();
            // Throws NameNotFoundException when the addon package is not installed.
            PackageInfo pInfo = pManager.getPackageInfo(BrandConfig.getAddon2Package(), 0);
            final long versionCode;
            // API 28 and later provide the long version code. Older releases only have the int
            // field.
            if (Build.VERSION.SDK_INT >= 28) {
                versionCode = pInfo.getLongVersionCode();
            } else {
                versionCode = pInfo.versionCode;
            }

            // Returns true only at or above 102011. Lower versions show the not-up-to-date error
            // and return false.
            if(versionCode >= 102011) {
            	// Addon Version OK
                return result;
            } else {
            	// zu alte Addon Version
                if (notInstalledNotification != null) {
                    // The old notification is removed before the new one is shown, keeping a
                    // single error visible.
                    NotificationCenter.instance.remove(notInstalledNotification);
                }
                notInstalledNotification = getErrorNotification(context, context.getString(R.string.lbl_connection_error) + (char) 10 + context.getString(R.string.lbl_scaleAddonNotUpToDate));
                NotificationCenter.instance.show(notInstalledNotification);
                return  false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // keine Addon2 App installiert
            if (notInstalledNotification != null) {
                NotificationCenter.instance.remove(notInstalledNotification);
            }
            // Error text: the connection error label, a line feed (char 10), then the
            // not-installed label.
            notInstalledNotification = getErrorNotification(context, context.getString(R.string.lbl_connection_error) + (char) 10 + context.getString(R.string.lbl_scaleAddonNotInstalled));
            NotificationCenter.instance.show(notInstalledNotification);
        }
        // Reached only after the not-installed branch.
        return  false;
    }

    private void registerBroadcastEvents(Context context) {
        try {
            IntentFilter scaleIntentFilter = new IntentFilter("com.brideto.cashbox.scale.resultBroadcast");
            // A registration failure is logged, not thrown, so weighProduct still goes on to start
            // the addon.
            Utility.registerPublicReceiver(context, scaleBroadcastReceiver, scaleIntentFilter);
        } catch (Exception e) {
            AppLogger.errorException("ScaleDriverNativeSunmiS2.registerBroadcastEvents: failed.", e);
        }
    }

    private void unregisterBroadcastEvents(Context context) {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException. It
            // is logged and ignored here.
            context.unregisterReceiver(scaleBroadcastReceiver);
        } catch (Exception e) {
            AppLogger.errorException("ScaleDriverNativeSunmiS2.unregisterBroadcastEvents: failed (this is probably not a problem).", e);
        }
    }

    /**
     * Sendet den Intent an das Scale Service im Addon2.
     */
    private void sendStartIntent(Context context, Intent event) {
        try {
            AppLogger.warn("ScaleDriverNativeSunmiS2.sendStartIntent: start activity '" + event.getComponent() + "' with action '" + event.getAction() + "'.");
            // The flag is added to every intent passed in, including the finish command.
            event.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startService(event);

            // Set only when startService returns without throwing. The failure branches leave the
            // previous value.
            isScaleRunning = true;

            // scale Service wurde gefunden
            if (notInstalledNotification != null && checkCorrectAddonVersion(context)) {
                NotificationCenter.instance.remove(notInstalledNotification);
                notInstalledNotification = null;
            }

        } catch (ActivityNotFoundException exception) {
            // Checks the version only when no error is showing yet, then reports the failure to
            // the listener with a fixed set of arguments.
            AppLogger.wtfException("ScaleDriverNativeSunmiS2.sendStartIntent: activity " + event.getComponent() + " not found.", exception);
            if (notInstalledNotification == null) {
                checkCorrectAddonVersion(context);
            }
            // extListener must be a PosDetailScaleListener here, or the cast throws
            // ClassCastException.
            if (extListener != null) {
                ((PosDetailScaleListener) extListener).onScaleData(0, 0, 0, 5, "", 0, false, true, true);
            }
        } catch (Exception exception) {
            AppLogger.wtfException("ScaleDriverNativeSunmiS2.sendStartIntent: failed.", exception);
            if (notInstalledNotification == null) {
                // Shows the exception class and message, but only if no error is already
                // displayed.
                notInstalledNotification = getErrorNotification(context, context.getString(R.string.lbl_connection_error) + (char) 10 +exception.getClass() + " " + exception.getMessage());
                NotificationCenter.instance.show(notInstalledNotification);
            }
            // Same fixed failure report as the branch above, with the same cast requirement.
            if (extListener != null) {
                ((PosDetailScaleListener) extListener).onScaleData(0, 0, 0, 5, "", 0, false, true, true);
            }

        }

    }

    /**
     * A random UUID is used as the id, so every call creates a distinct notification object.
     */
    private static Notification2 getErrorNotification(Context context, String displayText) {
        return new Notification2(UUID.randomUUID().toString(), 30, true, new DateTime(), R.drawable.scale,
                context.getString(R.string.lbl_scale), displayText, new ClockDispatcher(28), R.string.lbl_peripheralDevices, null);
    }

    public static void openPeripheralSettings(Context context) {
        // Needs licensed feature 2 and the allowed basic settings permission. Otherwise a toast
        // shows the no-permission text with "$1" replaced by the peripheral devices label.
        if (LicenseManager.hasLicensedFeature(2) && User.currentUser().hasPermission(PermissionKey.BASICSETTINGS, PermissionAction.ALLOWED)) {
            context.startActivity(new Intent(context, PeripheralActivity.class));
        } else {
            AppUtils.showToastShort(context, context.getString(R.string.lbl_noPermissionFor).replace("$1", context.getString(R.string.lbl_peripheralDevices)));
        }
    }

    /**
     * Enables the scale area only while the service runs in dual mode. Every other case disables
     * it with zero sizes and gravity 0.
     */
    private static void setupCustomerDisplay(boolean scaleServiceRunning) {
        if (scaleServiceRunning && dualCustomerDisplayEnabled()) {
            // Adding the two gravity constants equals OR-ing them because their bits do not
            // overlap. The values are 0.6 height and full width, matching the addon's top 40%.
            CustomerDisplayManagerHolder.INSTANCE.setScaleDisplayEnabled(true, 0.6f, 1.0f, Gravity.CENTER_HORIZONTAL + Gravity.BOTTOM);
        } else {
            CustomerDisplayManagerHolder.INSTANCE.setScaleDisplayEnabled(false, 0.0f, 0.0f, 0);
        }
    }

    private static boolean customerDisplayEnabled() {
        // True only for that exact driver type string. It throws if the setting returns null.
        return SettingKey.CUSTOMER_DISPLAY_DRIVER_TYPE.getString().equals("CustomerDisplayNativeSunmi2");
    }

    private static boolean scaleAlwaysEnabled() {
        return SettingKey.SCALE_DISPLAY_MODE.getInt() == 1;
    }

    /**
     * Dual mode needs both the native customer display driver and scale display mode 1.
     */
    private static boolean dualCustomerDisplayEnabled() {
        return customerDisplayEnabled() && scaleAlwaysEnabled();
    }

    /**
     * Static access to a driver's current callback. It is null when no weighing is active.
     */
    public static ScaleCallback getExtListener(ScaleDriverNativeSunmiS2 driver) { return driver.extListener; }
}
