/*
 * Lets plugin JavaScript show toasts, a choice dialog with up to two buttons, and the plugin's own
 * WebView in a sized dialog. Toasts are shown on the calling thread; dialog work is posted to a
 * main-looper handler created in startup. The WebView dialog's host, root layout and pixel size
 * live in fields that a separate runnable and the static accessors read and write. showWebView
 * closes any open dialog and posts that runnable one second later, hideWebView posts the close,
 * and setWebViewSize converts size strings to pixels and resizes an open dialog.
 */
package com.brideto.cashbox.model.plugins;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;

import androidx.fragment.app.p_2;

import display.DisplayProvider;
import app.helper.DbUtility;
import app.ui.helpers.AppUtils;
import app.log.AppLogger;
import app.model.tse.AlertDialog;
import android.content.DialogInterface;
import app.model.tse.UIUtility;
import app.files2.Utility;

import com.brideto.cashbox.view.main.MainActivity;

import plugin.PluginBase;
import plugin.PluginHost;
import plugin.PluginRuntime;

public class PluginApiDialog extends PluginBase {
    /**
     * Fallback in dp for the startup size and for dp or px strings whose number cannot be parsed.
     */
    private static final int DEFAULT_SIZE_DP = 400;

    private Handler uiThreadHandler = null;

    /**
     * Non-null only while a WebView dialog is open; closeWebViewDialog and shutdown set it back to
     * null.
     */
    private PluginHost webViewDialog = null;
    private LinearLayout webViewDialogRootChild = null;
    /**
     * Stored in pixels; startup sets both to 400 dp converted for the current density.
     */
    private int webViewDialogWidth = 0;
    private int webViewDialogHeight = 0;

    /**
     * All four showMessage overloads call the toast helpers directly on the calling thread instead
     * of posting to the handler; this one passes both the title and the display seconds.
     */
    @JavascriptInterface
    public void showMessage(final String message, String title, int lengthSeconds) {
        AppLogger.warn("PluginApiDialog.showMessage...");
        AppUtils.showToastMessage(DbUtility.requireContext(), 0, message, title, lengthSeconds, false);
    }

    @JavascriptInterface
    public void showMessage(final String message, String title) {
        AppLogger.warn("PluginApiDialog.showMessage...");
        AppUtils.showToastMessage(DbUtility.requireContext(), 0, message, title, 0, false);
    }

    @JavascriptInterface
    public void showMessage(final String message, int lengthSeconds) {
        AppLogger.warn("PluginApiDialog.showMessage...");
        AppUtils.showToastNoIcon(DbUtility.requireContext(), message, lengthSeconds);
    }

    @JavascriptInterface
    public void showMessage(final String message) {
        AppLogger.warn("PluginApiDialog.showMessage...");
        AppUtils.showToastShort(DbUtility.requireContext(), message);
    }

    /**
     * Returns before the dialog appears; the choice is reported later by running one of the three
     * given scripts from the dismiss listener.
     */
    @JavascriptInterface
    public void showMessageChooser(final String title, final String message, boolean showCloseButton,
                                   String positiveButtonText, String negativeButtonText,
                                   final String customJavascriptOnDialogClose, final String customJavascriptOnPositiveButtonClick,
                                   final String customJavascriptOnNegativeButtonClick) {
        AppLogger.warn("PluginApiDialog.showAlert...");
        uiThreadHandler.post(() -> {
            AlertDialog alertDialog = new AlertDialog(DbUtility.requireContext());
            // A null title is not applied. Each button is added only when its text has a
            // non-whitespace code point, so null or blank text leaves that button out.
            if (title != null) {
                alertDialog.setTitleText(title);
            }
            alertDialog.setMessage(message);
            alertDialog.setCloseButtonVisible(false);
            if (positiveButtonText != null) {
                boolean isEmpty = true;
                for (int i = 0, len = positiveButtonText.length(); i < len; i += Character.charCount(positiveButtonText.codePointAt(i))) {
                    if (!Character.isWhitespace(positiveButtonText.codePointAt(i))) {
                        isEmpty = false;
                        break;
                    }
                }
                if (!isEmpty) {
                    alertDialog.setPositiveButton(positiveButtonText);
                }
            }
            if (negativeButtonText != null) {
                boolean isEmpty = true;
                for (int i = 0, len = negativeButtonText.length(); i < len; i += Character.charCount(negativeButtonText.codePointAt(i))) {
                    if (!Character.isWhitespace(negativeButtonText.codePointAt(i))) {
                        isEmpty = false;
                        break;
                    }
                }
                if (!isEmpty) {
                    alertDialog.setNegativeButton(negativeButtonText);
                }
            }
            // Every way of closing the dialog goes through the dismiss listener, which picks the
            // script from the dialog's result.
            alertDialog.setOnDismissListener(dialogInterface -> onMessageChooserDismissed(alertDialog, customJavascriptOnDialogClose, customJavascriptOnPositiveButtonClick, customJavascriptOnNegativeButtonClick));
            alertDialog.show();
        });
    }

    /**
     * Converts a size string to pixels along the screen width (type 0) or height (type 1), never
     * larger than that side. 'Ndp' is converted from dp, 'Npx' and a bare number are taken as
     * pixels, and 'N%' is a share of the side clamped to 0..100. Unparseable numbers fall back to
     * 400 dp, or to 100 for percentages. On a 1080 px wide screen, '50%' gives 540, '150%' gives
     * 1080, and '2000px' is cut to 1080. The argument must be non-null.
     */
    private int computePxFromString(String pixelOrDpOrDimen, final int type /* 0=width, 1=height */) {
        Context context = DbUtility.requireContext();
        Point size = new Point();
        DisplayProvider.getDisplay(context).getSize(size);
        int screenWidthHeight = type == 1 ? size.y : size.x;

        if(pixelOrDpOrDimen.endsWith("dp")) {
            // convert to px
            int dp = Utility.parseIntOrDefault(pixelOrDpOrDimen.substring(0, pixelOrDpOrDimen.length() - 2), false, DEFAULT_SIZE_DP);
            int px = UIUtility.dpToPxWithContext(context, dp);
            // "adjust" the given value according to the screen's width and height
            return Math.min(px, screenWidthHeight);
        } else if(pixelOrDpOrDimen.endsWith("px")) {
            int px = Utility.parseIntOrDefault(pixelOrDpOrDimen.substring(0, pixelOrDpOrDimen.length() - 2), false, UIUtility.dpToPxWithContext(context, DEFAULT_SIZE_DP));
            // "adjust" the given value according to the screen's width and height
            return Math.min(px, screenWidthHeight);
        } else if(pixelOrDpOrDimen.endsWith("%")) {
            int percentage = Utility.parseIntOrDefault(pixelOrDpOrDimen.substring(0, pixelOrDpOrDimen.length() - 1), false, 100);
            percentage = Math.max(Math.min(percentage, 100), 0);
            // The float product is truncated: 33% of 1080 is 356.4, returned as 356.
            return (int)(percentage/100.0f * screenWidthHeight);
        } else {
            int px = Utility.parseIntOrDefault(pixelOrDpOrDimen, false, UIUtility.dpToPxWithContext(context, DEFAULT_SIZE_DP));
            // "adjust" the given value according to the screen's width and height
            return Math.min(px, screenWidthHeight);
        }
    }


    @JavascriptInterface
    public void setWebViewSize(String widthPxOrDp, String heightPxOrDp) {
        // The converted sizes are stored whether or not a dialog is open; only an open dialog with
        // a root layout is resized now.
        webViewDialogWidth = computePxFromString(widthPxOrDp, 0);
        webViewDialogHeight = computePxFromString(heightPxOrDp, 1);

        AppLogger.warn("PluginApiDialog.setWebViewSize: given width '" + widthPxOrDp + "', height '" + heightPxOrDp + "', computed width="
                +webViewDialogWidth + "px, height=" + webViewDialogHeight + "px (might be limited to screen size!)");
        if(webViewDialog != null && webViewDialogRootChild != null) {
            uiThreadHandler.post(this::applyWebViewSize);
        }
    }

    /**
     * One runnable object is reused for every showWebView call.
     */
    private final Runnable runnable = new p_2(17, this);

    @JavascriptInterface
    public void showWebView() {
        if(webViewDialog != null) {
            AppLogger.warn("PluginApiDialog.showWebView: close and re-open dialog...");
            // hideWebView posts the close at once, and the runnable is posted with a 1000 ms delay
            // on the same handler, so the old dialog is queued to close before the new one is
            // shown.
            hideWebView();
        }
        else {
            AppLogger.warn("PluginApiDialog.showWebView...");
        }
        uiThreadHandler.postDelayed(runnable, 1000);
    }

    @JavascriptInterface
    public void hideWebView() {
        AppLogger.warn("PluginApiDialog.hideWebView...");
        // Checks for an open dialog when called, but the close itself runs later on the main
        // thread.
        if(webViewDialog != null) {
            uiThreadHandler.post(this::closeWebViewDialog);
        }
    }

    @Override
    public void shutdown() {
        AppLogger.warn("PluginApiDialog.shutdown");
        super.shutdown();

        uiThreadHandler = null;
        webViewDialog = null;
    }

    @Override
    public void startup(PluginRuntime pluginRuntime) {
        AppLogger.warn("PluginApiDialog.startup");
        super.startup(pluginRuntime);

        uiThreadHandler = new Handler(DbUtility.requireContext().getMainLooper());

        webViewDialogWidth = UIUtility.dpToPxWithContext(DbUtility.requireContext(), DEFAULT_SIZE_DP);
        webViewDialogHeight = UIUtility.dpToPxWithContext(DbUtility.requireContext(), DEFAULT_SIZE_DP);
    }

    /**
     * These static forwarders give code outside the class access to the private dismiss handling,
     * close and resize steps.
     */
    public static void handleDialogDismiss(PluginApiDialog pluginApiDialog, AlertDialog alertDialog, String customJavascriptOnDialogClose, String customJavascriptOnPositiveButtonClick, String customJavascriptOnNegativeButtonClick, DialogInterface dialog) {
        pluginApiDialog.onMessageChooserDismissed(alertDialog, customJavascriptOnDialogClose, customJavascriptOnPositiveButtonClick, customJavascriptOnNegativeButtonClick);
    }

    public static void hideWebViewInternal(PluginApiDialog pluginApiDialog) {
        pluginApiDialog.closeWebViewDialog();
    }

    public static void applyWebViewSize(PluginApiDialog pluginApiDialog) {
        pluginApiDialog.applyWebViewSize();
    }

    /**
     * Runs on the main thread from the dismiss listener; any result code other than the three
     * listed runs no script.
     */
    private void onMessageChooserDismissed(AlertDialog alertDialog, String customJavascriptOnDialogClose, String customJavascriptOnPositiveButtonClick, String customJavascriptOnNegativeButtonClick) {
        // 1 = closed, 3 = positive button, 4 = negative button
        if(alertDialog.result == 1) {
            getPluginRuntime().runJavascript(customJavascriptOnDialogClose);
        } else if(alertDialog.result == 3) {
            getPluginRuntime().runJavascript(customJavascriptOnPositiveButtonClick);
        } else if(alertDialog.result == 4) {
            getPluginRuntime().runJavascript(customJavascriptOnNegativeButtonClick);
        }
    }

    /**
     * Dismisses the dialog, clears the command adapters, detaches the WebView, then forgets the
     * dialog and its root layout so later calls see no open dialog.
     */
    private void closeWebViewDialog() {
        if(webViewDialog != null) {
            webViewDialog.dismiss();
        }
        if(DbUtility.requireContext() instanceof MainActivity) {
            ((MainActivity)DbUtility.requireContext()).clearCommandAdapters();
        }
        // A view that still has a parent cannot be added to another layout, so the plugin's
        // WebView is detached here to let it be shown again.
        View webView = getPluginRuntime().webView;
        if(webView != null && webView.getParent() instanceof ViewGroup) {
            ((ViewGroup)webView.getParent()).removeView(webView);
        }
        webViewDialog = null;
        webViewDialogRootChild = null;
    }

    private void applyWebViewSize() {
        // Needs webViewDialogRootChild set; setWebViewSize only posts this when both dialog fields
        // are non-null. Setting the changed params back makes the view lay out again at the new
        // size.
        ViewGroup.LayoutParams layoutParams = webViewDialogRootChild.getLayoutParams();
        layoutParams.width = webViewDialogWidth;
        layoutParams.height = webViewDialogHeight;
        webViewDialogRootChild.setLayoutParams(layoutParams);
    }

    // static accessors for the web view dialog state
    public static Runnable getRunnable(PluginApiDialog pluginApiDialog) {
        // These accessors read and write the live fields, so outside code can change the dialog
        // state that this class checks.
        return pluginApiDialog.runnable;
    }

    public static Handler getUiThreadHandler(PluginApiDialog pluginApiDialog) {
        return pluginApiDialog.uiThreadHandler;
    }

    public static PluginHost getWebViewDialog(PluginApiDialog pluginApiDialog) {
        return pluginApiDialog.webViewDialog;
    }

    public static int getWebViewDialogHeight(PluginApiDialog pluginApiDialog) {
        return pluginApiDialog.webViewDialogHeight;
    }

    public static LinearLayout getWebViewDialogRootChild(PluginApiDialog pluginApiDialog) {
        return pluginApiDialog.webViewDialogRootChild;
    }

    public static int getWebViewDialogWidth(PluginApiDialog pluginApiDialog) {
        return pluginApiDialog.webViewDialogWidth;
    }

    public static void setWebViewDialog(PluginApiDialog pluginApiDialog, PluginHost webViewDialog) {
        pluginApiDialog.webViewDialog = webViewDialog;
    }

    public static void setWebViewDialogRootChild(PluginApiDialog pluginApiDialog, LinearLayout webViewDialogRootChild) {
        pluginApiDialog.webViewDialogRootChild = webViewDialogRootChild;
    }
}
