/*
 * Shows customer-facing content on a second screen by creating a presentation dialog on the
 * display of the selected live-video media route, drawn as an overlay. Each public display call
 * first runs initDisplay, which lazily builds and shows the dialog. The call is then posted to the
 * dialog's root view, so the view work runs on that view's UI thread. Setting listeners registered
 * while showing reapply font, background and fullscreen settings, and shutdown unregisters them.
 * The customerDisplayDialog field is the shared state: dismissal or shutdown clears it, and the
 * next call builds a new dialog.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.media.MediaRouter;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import app.async.SystemClock2;
import app.files2.Utility;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.settings3.Action;
import app.settings3.SettingKey;

import com.brideto.devicedriverlib.drivers.DeviceDriverUSB;
import com.pepperm.cashbox.demo.R;

public class CustomerDisplayDriverHdmi extends DeviceDriverUSB implements CustomerDisplay {
    private static final String LOG_TAG = "Speedy";

    /**
     * Listeners are kept in fields so that shutdown can pass removeListener the same instances
     * that initDisplay registered. This one is also registered for the transparency setting,
     * because setFontAttributes passes transparency along.
     */
    private final Action fontSettingsChangedListener = () -> setFontAttributes();

    private final Action backgroundSettingsChangedListener = () -> setBackground();

    private final Action fullscreenSettingsChangedListener = () -> setFullscreen();

    /**
     * Set during dialog creation and read by writeTestMessage for the pixel size. Nothing resets
     * it, so it keeps its last value after the dialog is dismissed.
     */
    private Display presentationDisplay = null;
    /**
     * Null until initDisplay succeeds, and null again after dismissal or shutdown. The methods
     * that use it check for null first.
     */
    private CustomerDisplayPresentation customerDisplayDialog = null;

    /**
     * Static entry points that forward to the private setters, for callers that hold a driver
     * instance.
     */
    public static void applyFontAttributes(CustomerDisplayDriverHdmi driver) {
        driver.setFontAttributes();
    }

    public static void applyBackground(CustomerDisplayDriverHdmi driver) {
        driver.setBackground();
    }

    public static void applyFullscreen(CustomerDisplayDriverHdmi driver) {
        driver.setFullscreen();
    }

    /**
     * Forwards a dismissal to the same handler that the nested DialogDismissListener uses.
     */
    public static void onDialogDismissed(CustomerDisplayDriverHdmi driver, DialogInterface dialogInterface) {
        driver.handleDialogDismissed(dialogInterface);
    }

    public CustomerDisplayDriverHdmi(String deviceAddress) {
        super(deviceAddress);
    }

    /**
     * The color setting is parsed with 0xff000000, opaque black in ARGB, passed as the default
     * value.
     */
    private static int getTextColor() {
        String colorString = SettingKey.CUSTOMER_DISPLAY_FONT_COLOR.getString();
        return Utility.parseColorOrDefault(0xff000000, colorString);
    }

    /**
     * Large and small sizes sit 4 above and 4 below the configured font size, so a setting of 20
     * gives 24 and 16.
     */
    private static int getTextSizeLarge() {
        return SettingKey.CUSTOMER_DISPLAY_FONT_SIZE.getInt() + 4;
    }

    private static int getTextSizeSmall() {
        return SettingKey.CUSTOMER_DISPLAY_FONT_SIZE.getInt() - 4;
    }

    /**
     * Builds the presentation dialog or returns null. It checks each prerequisite in turn: overlay
     * permission, application context, media router, the selected live-video route and that
     * route's presentation display. The first one missing logs an error and stops. Any throwable
     * is also logged and yields null, so callers only need a null check.
     */
    private CustomerDisplayPresentation initCustomerDisplayDialog() {
        try {
            int sdkVersion = Build.VERSION.SDK_INT;
            // Overlay permission is checked first; when it is not granted, nothing else is looked
            // up.
            if (!Settings.canDrawOverlays(DbUtility.requireContext())) {
                AppLogger.errorTagged(LOG_TAG, "CustomerDisplayDriverNativeHdmi.init: user has revoked overlay permission!");
                return null;
            }

            Context applicationContext = DbUtility.appContext;

            if (applicationContext == null) {
                AppLogger.errorTagged(LOG_TAG, "CustomerDisplayDriverNativeHdmi.init: could not get application context!");
                return null;
            }

            MediaRouter mediaRouter = (MediaRouter) applicationContext.getSystemService(Context.MEDIA_ROUTER_SERVICE);
            if (mediaRouter == null) {
                AppLogger.errorTagged(LOG_TAG, "CustomerDisplayDriverNativeHdmi.init: could not get a mediaRouter!");
                return null;
            }

            MediaRouter.RouteInfo mediaRouteInfo = mediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
            if (mediaRouteInfo == null) {
                AppLogger.errorTagged(LOG_TAG, "CustomerDisplayDriverNativeHdmi.init: could not get a presentation route!");
                return null;
            }

            // Assigned to the field before the remaining checks, so it stays set even if a later
            // step returns null.
            presentationDisplay = mediaRouteInfo.getPresentationDisplay();
            if (presentationDisplay == null) {
                AppLogger.errorTagged(LOG_TAG, "CustomerDisplayDriverNativeHdmi.init: could not get a presentation display! Must stop here.");
                return null;
            }

            CustomerDisplayPresentation customerDisplayDialog = new CustomerDisplayPresentation(applicationContext, presentationDisplay);

            // below Android 12 the window type must be set to an overlay type
            if (sdkVersion < Build.VERSION_CODES.S) {
                Window dialogWindow = customerDisplayDialog.getWindow();
                if (dialogWindow != null) {
                    // TYPE_APPLICATION_OVERLAY is used from API 26 on, and TYPE_SYSTEM_ALERT on
                    // older levels.
                    if (sdkVersion >= Build.VERSION_CODES.O) {
                        dialogWindow.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                    } else {
                        dialogWindow.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    }
                } else {
                    // Without a window the type cannot be set, so the dialog is discarded instead
                    // of being returned.
                    AppLogger.errorTagged(LOG_TAG, "CustomerDisplayDriverNativeHdmi.init: could not get window instance.");
                    return null;
                }
            }

            return customerDisplayDialog;
        } catch (Throwable t) {
            AppLogger.wtfException("CustomerDisplayDriverNativeHdmi.init: error.", t);
        }
        return null;
    }

    /**
     * Lazily creates the dialog and shows it when it is not already showing. The dismiss listener,
     * the initial font and background, and the setting listeners are all set up only in the branch
     * that calls show, right after show. When creation fails, the method does nothing and callers
     * see a null field.
     */
    private void initDisplay() {
        if (customerDisplayDialog == null) {
            customerDisplayDialog = initCustomerDisplayDialog();
        }

        if (customerDisplayDialog != null && !customerDisplayDialog.isShowing()) {
            customerDisplayDialog.show();
            customerDisplayDialog.setOnDismissListener(new DialogDismissListener(this));
            setFontAttributes();
            setBackground();

            SettingKey.CUSTOMER_DISPLAY_FONT_SIZE.addListener(fontSettingsChangedListener);
            SettingKey.CUSTOMER_DISPLAY_FONT_COLOR.addListener(fontSettingsChangedListener);
            SettingKey.CUSTOMER_DISPLAY_TRANSPARENCY.addListener(fontSettingsChangedListener);
            SettingKey.CUSTOMER_DISPLAY_BACKGROUND.addListener(backgroundSettingsChangedListener);
            SettingKey.ENABLE_FULLSCREEN.addListener(fullscreenSettingsChangedListener);
        }
    }

    /**
     * Clearing the reference makes the next display call build and show a new dialog. The setting
     * listeners are left registered here.
     */
    private void handleDialogDismissed(DialogInterface dialogInterface) {
        customerDisplayDialog = null;
        AppLogger.errorTagged(LOG_TAG, "CustomerDisplayDriverNativeHdmi: customerDisplayDialog dismissed!");
    }

    /**
     * Reads the background setting on the calling thread and posts the change to the root view.
     * The dialog is captured in a local, so the posted task uses that instance even if the field
     * is cleared before it runs.
     */
    private void setBackground() {
        if (customerDisplayDialog == null) {
            return;
        }
        try {
            String backgroundUrl = SettingKey.CUSTOMER_DISPLAY_BACKGROUND.getString();
            CustomerDisplayPresentation dialog = customerDisplayDialog;
            View rootView = dialog.rootView;
            if (rootView != null) {
                rootView.post(() -> dialog.setBackground(backgroundUrl));
            }
        } catch (Throwable t) {
            AppLogger.wtfSpeedy("CustomerDisplayDriverNativeHdmi.setBackground: error.", t);
        }
    }

    /**
     * All values are read here and captured in the lambda. A setting change made after posting is
     * picked up only by the next listener call.
     */
    private void setFontAttributes() {
        CustomerDisplayPresentation dialog = customerDisplayDialog;
        if (dialog == null) {
            return;
        }
        try {
            float textSizeLarge = getTextSizeLarge();
            float textSizeSmall = getTextSizeSmall();
            int textColor = getTextColor();
            int transparency = SettingKey.CUSTOMER_DISPLAY_TRANSPARENCY.getInt();
            View rootView = dialog.rootView;
            if (rootView != null) {
                rootView.post(() -> dialog.setFontAttributes(textSizeLarge, textSizeSmall, textColor, transparency));
            }
        } catch (Throwable t) {
            AppLogger.wtfSpeedy("CustomerDisplayDriverNativeHdmi.setFontAttributes: error.", t);
        }
    }

    /**
     * Unlike the other setters, this calls the dialog directly instead of posting to the root
     * view.
     */
    private void setFullscreen() {
        if (customerDisplayDialog == null) {
            return;
        }
        customerDisplayDialog.updateSystemUiVisibility();
    }

    /**
     * Ensures the dialog exists, then posts the clear to its root view. If there is no dialog or
     * no root view, the call is dropped without error.
     */
    @Override
    public void clearDisplay() {
        initDisplay();

        CustomerDisplayPresentation dialog = customerDisplayDialog;
        if (dialog != null) {
            try {
                View rootView = dialog.rootView;
                if (rootView != null) {
                    rootView.post(() -> dialog.clearDisplay());
                }
            } catch (Throwable t) {
                AppLogger.wtfException("CustomerDisplayDriverNativeHdmi.clearDisplay: error.", t);
            }
        }
    }

    /**
     * Resizes the dialog window to a fraction of the pixel size from the dialog context's display
     * metrics. For example, 1920 x 1080 with widthRatio 0.5 and heightRatio 0.25 gives a 960 x 270
     * window placed by gravity; the int casts truncate any fraction. Disabling restores
     * MATCH_PARENT in both directions, centered.
     */
    @Override
    public void setScaleDisplayEnabled(boolean enable, float heightRatio, float widthRatio, int gravity) {
        initDisplay();

        if (customerDisplayDialog == null) {
            return;
        }
        try {
            if (enable) {
                DisplayMetrics metrics = customerDisplayDialog.getContext().getResources().getDisplayMetrics();
                int deviceWidth = metrics.widthPixels;
                int deviceHeight = metrics.heightPixels;

                int width = (int) (deviceWidth * widthRatio);
                int height = (int) (deviceHeight * heightRatio);

                Window window = customerDisplayDialog.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams params = window.getAttributes();
                    params.width = width;
                    params.height = height;
                    params.gravity = gravity;
                    window.setAttributes(params);
                }
            } else {
                Window window = customerDisplayDialog.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams params = window.getAttributes();
                    params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    params.height = LinearLayout.LayoutParams.MATCH_PARENT;
                    params.gravity = Gravity.CENTER;
                    window.setAttributes(params);
                }
            }
        } catch (Throwable t) {
            AppLogger.wtfException("CustomerDisplayDriverNativeHdmi.shutdown: error.", t);
        }
    }

    /**
     * Writes the configured exit text, or the lbl_thanks string when the setting is null or empty.
     * The clear and the text are posted to the same root view, so the clear runs first.
     */
    @Override
    public void showExitScreen() {
        try {
            clearDisplay();
            String text = SettingKey.CUSTOMER_DISPLAY_TEXT_EXIT.getString();
            if (text == null || text.isEmpty()) {
                text = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_thanks);
            }
            write(text);
        } catch (Throwable t) {
            AppLogger.wtfException("CustomerDisplayDriverNativeHdmi.showExitScreen: error.", t);
        }
    }

    /**
     * Hands the receipt unchanged to the dialog on its UI thread, in the same way as clearDisplay.
     */
    @Override
    public void showReceiptTotal(Receipt receipt) {
        initDisplay();

        CustomerDisplayPresentation dialog = customerDisplayDialog;
        if (dialog != null) {
            try {
                View rootView = dialog.rootView;
                if (rootView != null) {
                    rootView.post(() -> dialog.showReceiptTotal(receipt));
                }
            } catch (Throwable t) {
                AppLogger.wtfException("CustomerDisplayDriverNativeHdmi.showReceiptTotal: error.", t);
            }
        }
    }

    /**
     * Same flow as showExitScreen, using the welcome setting with lbl_welcome as the fallback.
     */
    @Override
    public void showWelcomeScreen() {
        try {
            clearDisplay();
            String text = SettingKey.CUSTOMER_DISPLAY_TEXT_WELCOME.getString();
            if (text == null || text.isEmpty()) {
                text = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_welcome);
            }
            write(text);
        } catch (Throwable t) {
            AppLogger.wtfException("CustomerDisplayDriverNativeHdmi.showWelcomeScreen: error.", t);
        }
    }

    /**
     * Calls initDisplay first, so a missing dialog is created and shown before being torn down.
     * Listeners are removed before dismissing, so setting changes stop reaching this dialog. The
     * clear is posted, then the dialog is dismissed; dismiss also fires the dismiss listener,
     * which nulls the field too.
     */
    @Override
    public void shutdown() {
        initDisplay();

        if (customerDisplayDialog == null) {
            return;
        }
        try {
            AppLogger.warnTagged(LOG_TAG, "CustomerDisplayDriverNativeHdmi.shutdown...");
            SettingKey.CUSTOMER_DISPLAY_FONT_SIZE.removeListener(fontSettingsChangedListener);
            SettingKey.CUSTOMER_DISPLAY_FONT_COLOR.removeListener(fontSettingsChangedListener);
            SettingKey.CUSTOMER_DISPLAY_TRANSPARENCY.removeListener(fontSettingsChangedListener);
            SettingKey.CUSTOMER_DISPLAY_BACKGROUND.removeListener(backgroundSettingsChangedListener);
            SettingKey.ENABLE_FULLSCREEN.removeListener(fullscreenSettingsChangedListener);

            CustomerDisplayPresentation dialog = customerDisplayDialog;
            View rootView = dialog.rootView;
            if (rootView != null) {
                rootView.post(() -> dialog.clearDisplay());
            }
            customerDisplayDialog.dismiss();
            customerDisplayDialog = null;
        } catch (Throwable t) {
            AppLogger.wtfSpeedy("CustomerDisplayDriverNativeHdmi.shutdown: error.", t);
        }
    }

    /**
     * Low level method to display text
     */
    public void write(final String text) {
        initDisplay();

        CustomerDisplayPresentation dialog = customerDisplayDialog;
        if (dialog != null) {
            try {
                View rootView = dialog.rootView;
                if (rootView != null) {
                    rootView.post(() -> dialog.write(text));
                }
            } catch (Throwable t) {
                AppLogger.wtfException("CustomerDisplayDriverNativeHdmi.write: error.", t);
            }
        }
    }

    /**
     * Posts a single position to the dialog without clearing it first.
     */
    @Override
    public void writeReceiptPosition(ReceiptPosition receiptPosition) {
        initDisplay();

        CustomerDisplayPresentation dialog = customerDisplayDialog;
        if (dialog != null) {
            try {
                View rootView = dialog.rootView;
                if (rootView != null) {
                    rootView.post(() -> dialog.showReceiptPosition(receiptPosition));
                }
            } catch (Throwable t) {
                AppLogger.wtfException("CustomerDisplayDriverNativeHdmi.writeReceiptPosition: error.", t);
            }
        }
    }

    /**
     * Writes three lines: the cashbox name, the current time with seconds, and the presentation
     * display's size in pixels. If no display was ever found, the Point stays at 0 x 0.
     */
    @Override
    public void writeTestMessage() {
        Point displaySize = new Point();
        if (presentationDisplay != null) {
            presentationDisplay.getSize(displaySize);
        }
        write(SettingKey.CASHBOX_NAME.getString() +
                "\n" + Utility.formatDateTimeOrNull(SystemClock2.getCurrentTime(), Utility.dotDateTimeSeconds, false) +
                "\n" + displaySize.x + " x " + displaySize.y + " px");
    }

    /**
     * A static nested class holding an explicit driver reference. On dismiss it clears that
     * driver's dialog field.
     */
    private static class DialogDismissListener implements DialogInterface.OnDismissListener {
        private final CustomerDisplayDriverHdmi driver;

        public DialogDismissListener(CustomerDisplayDriverHdmi driver) {
            this.driver = driver;
        }

        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            driver.handleDialogDismissed(dialogInterface);
        }
    }
}
