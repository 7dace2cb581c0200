/*
 * Abstract activity base that keeps a process-wide pointer to the current activity, styles the
 * window after every setContentView, routes activity and permission results to one listener per
 * activity class, and handles the soft keyboard and an optional accelerometer listener.
 * setContentView calls applyStatusBarStyle, which builds insetsHelper. onStart and onResume reuse
 * that helper, so before the first setContentView they skip their fullscreen step. Resources pass
 * through a LocalizedResources wrapper created on first use. A receiver is registered in onCreate
 * and unregistered in onDestroy, and the rotation listener is dropped in every onPause.
 */
package app.model.tse;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.InputMethodManager;

import com.brideto.cashbox.view.main.LockscreenActivity;
import com.pepperm.cashbox.demo.R;

import java.util.HashMap;
import java.util.WeakHashMap;

import app.dispatch3.DisplayDispatcher;
import app.files2.Utility;
import app.log.AppContextHolder;
import app.log.AppLogger;
import app.log.LocalizedResources;
import app.timerecord.AppBroadcastReceiver;

public abstract class BaseActivity extends k.h {
    /**
     * Holds one pending listener per activity class, shared by all instances of that class. A new
     * registration replaces the old one, and dispatchActivityResult removes it before calling it,
     * so each registration fires at most once.
     */
    public static final HashMap resultListeners = new HashMap();
    /**
     * Registered in onCreate for a single intent action and unregistered in onDestroy.
     */
    public final AppBroadcastReceiver themeReceiver = new AppBroadcastReceiver(this);
    public OrientationListener rotationListener = null;
    public InputMethodManager inputMethodManager = null;
    public r3.a_2 insetsHelper = null;
    public boolean useLocalTheme = false;
    /**
     * True after any user interaction, and false again once onUserLeaveHint runs.
     */
    public boolean userInteracted = false;
    public LocalizedResources wrappedResources = null;
    /**
     * Set by dispatchActivityResult: true when a registered listener received the last result,
     * false when none was waiting.
     */
    public boolean resultHandled = false;
    public Boolean tabletCache = null;
    public Boolean sizeFlagCache = null;
    public Boolean landscapeCache = null;
    public Rect screenRect = null;

    /**
     * Walks down ContextWrapper base contexts until it reaches an Activity, and returns null once
     * a context is neither. A theme wrapper around an activity yields that activity.
     */
    public static Activity findActivity(Context context) {
        while (!(context instanceof Activity)) {
            if (!(context instanceof ContextWrapper)) {
                return null;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }

    /**
     * Runs after every setContentView overload and creates a new insetsHelper each time from the
     * window and the content view.
     */
    public final void applyStatusBarStyle() {
        TypedValue typedValue = new TypedValue();
        // lightTheme is true only when isLightTheme resolves, has the expected value type and
        // holds a nonzero value; a theme without the attribute counts as not light.
        boolean lightTheme = getTheme().resolveAttribute(R.attr.isLightTheme, typedValue, true) && typedValue.type == 18 && typedValue.data != 0;
        View contentView = findViewById(android.R.id.content);
        Window window = getWindow();
        this.insetsHelper = new r3.a_2(window, contentView);
        ((p2.l) this.insetsHelper.i).j0(lightTheme);
        ((p2.l) this.insetsHelper.i).k0(lightTheme);
        r3.a_2 controller = this.insetsHelper;
        // These are the same two calls that onStart and onResume repeat for fullscreen layouts.
        if (isFullscreenLayout() && controller != null) {
            ((p2.l) controller.i).l0();
            ((p2.l) controller.i).K();
        }
        // Every activity except LockscreenActivity gets the DisplayDispatcher attached to its
        // content view.
        if (this.isEdgeToEdgeAllowed()) {
            DisplayDispatcher insetsListener = new DisplayDispatcher(12);
            WeakHashMap weakHashMap = v0.j0_2.a;
            v0.c0_2.h(contentView, insetsListener);
        }
    }

    /**
     * Shared by onActivityResult and onRequestPermissionsResult. The listener is removed and
     * resultHandled is set before the call, so if the listener throws, the exception is logged
     * here, the listener stays removed and resultHandled stays true.
     */
    public final void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            ActivityResultListener arl = (ActivityResultListener) resultListeners.get(this.getClass());
            if (arl != null) {
                AppLogger.warn("MyBaseActivity.onActivityResult: call listener " + arl + "...");
                resultListeners.remove(this.getClass());
                this.resultHandled = true;
                arl.onActivityResult(requestCode, resultCode, data);
            } else {
                this.resultHandled = false;
            }
        } catch (Exception e) {
            AppLogger.wtfException("MyBaseActivity.onActivityResult: failed.", e);
        }

    }

    /**
     * Built once on the first call from the base resources' assets, display metrics and
     * configuration; every later call returns the same wrapper.
     */
    @Override
    public final Resources getResources() {
        if (wrappedResources == null) {
            Resources resources = super.getResources();
            wrappedResources = new LocalizedResources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration());
        }
        return wrappedResources;
    }

    /**
     * Computed once per instance: landscape means the screen bounds are wider than tall, so 1920
     * wide by 1080 high gives true and a square screen gives false. Because the result is cached,
     * a later rotation does not change the answer for this instance.
     */
    public final boolean isLandscapeMode() {
        if (landscapeCache == null) {
            Rect displayRect = UIUtility.getScreenBounds(this);
            landscapeCache = displayRect.height() < displayRect.width();
        }
        return landscapeCache;
    }

    /**
     * Caches whatever UIUtility.isSmallScreen returns on the first call.
     */
    public final boolean isTablet() {
        if (tabletCache == null) {
            tabletCache = UIUtility.isSmallScreen(this);
        }
        return tabletCache;
    }

    /**
     * Defaults to false. When a subclass returns true, applyStatusBarStyle, onStart, onResume and
     * FullscreenDialog all make their fullscreen calls.
     */
    public boolean isFullscreenLayout() {
        return false;
    }

    /**
     * Defaults to false. When true, FullscreenDialog copies this activity's window gravity, width
     * and height onto its own window.
     */
    public boolean isCustomSizeDialog() {
        return false;
    }

    public boolean isEdgeToEdgeAllowed() {
        return !(this instanceof LockscreenActivity);
    }

    /**
     * Logs the result with the intent written as a URI, lets the superclass handle it, then hands
     * it to the registered listener.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.warn("MyBaseActivity.onActivityResult called on activity class " + getClass().getName() +
                ": requestCode '" + requestCode + "', resultCode '" + resultCode + "', data '" + (data != null ? data.toUri(0) : "") + "'");
        super.onActivityResult(requestCode, resultCode, data);
        dispatchActivityResult(requestCode, resultCode, data);
    }

    /**
     * registerCurrentActivity comes first so the holder points here during creation. The local
     * dialog style is applied before super.onCreate, so useLocalTheme must already be set when
     * this runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.registerCurrentActivity();

        if (this.useLocalTheme) {
            this.getTheme().applyStyle(R.style.Local_Theme_Dialog, true);
        }

        // Kept for hideKeyboard below API 34, which returns false while this is still null.
        this.inputMethodManager = (InputMethodManager) this.getSystemService("input_method");

        super.onCreate(savedInstanceState);
        o0.b_2.a(this.getWindow());

        IntentFilter filter = new IntentFilter("com.brideto.THEME_CHANGED_BROADCAST");
        Utility.registerPrivateReceiver(this, this.themeReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that case is ignored here.
            this.unregisterReceiver(this.themeReceiver);
        } catch (IllegalArgumentException ignored) {
        }
    }

    @Override
    public void onPause() {
        // Drops the accelerometer listener on each pause, so a screen that wants it must call
        // enableScreenRotationSensor again after resuming.
        super.onPause();
        this.unregisterRotationSensor();
    }

    /**
     * Reuses the activity-result path. The requestCode is kept, the resultCode is 0, and the
     * permissions and grant results travel as extras named "permissions" and "grantResults".
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Intent data = new Intent();
        data.putExtra("permissions", permissions);
        data.putExtra("grantResults", grantResults);
        dispatchActivityResult(requestCode, 0, data);
    }


    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Do Nothing
    }

    /**
     * Registers this activity again and reapplies the fullscreen calls before super.onResume; the
     * null check skips them until setContentView has built insetsHelper.
     */
    @Override
    public void onResume() {
        this.registerCurrentActivity();
        if (this.isFullscreenLayout()) {
            r3.a_2 controller = this.insetsHelper;
            if (controller != null) {
                ((p2.l) controller.i).l0();
                ((p2.l) this.insetsHelper.i).K();
            }
        }
        super.onResume();
    }

    /**
     * Does the same as onResume, but runs before super.onStart.
     */
    @Override
    public void onStart() {
        this.registerCurrentActivity();
        if (this.isFullscreenLayout()) {
            r3.a_2 controller = this.insetsHelper;
            if (controller != null) {
                ((p2.l) controller.i).l0();
                ((p2.l) this.insetsHelper.i).K();
            }
        }
        super.onStart();
    }

    @Override
    public final void onUserInteraction() {
        super.onUserInteraction();
        this.userInteracted = true;
    }

    @Override
    public final void onUserLeaveHint() {
        super.onUserLeaveHint();
        this.userInteracted = false;
    }

    /**
     * Unregisters the listener and forgets it, so a second call does nothing.
     */
    public final void unregisterRotationSensor() {
        SensorManager sensorService = (SensorManager) this.getSystemService("sensor");
        if (sensorService != null) {
            OrientationListener rotationListener = this.rotationListener;
            if (rotationListener != null) {
                sensorService.unregisterListener(rotationListener);
                this.rotationListener = null;
            }
        }
    }

    /**
     * Stores this activity in the holder's context field; whichever activity last ran onCreate,
     * onStart or onResume is the one stored.
     */
    public void registerCurrentActivity() {
        AppContextHolder storage = AppContextHolder.INSTANCE;
        storage.context = this;
    }

    /**
     * Replaces any listener already waiting for this activity class.
     */
    public final void registerResultListener(ActivityResultListener listener) {
        resultListeners.put(this.getClass(), listener);
    }

    /**
     * This method and addActivityResultListener both call registerResultListener, so neither keeps
     * more than one listener per class.
     */
    public final void setActivityResultListener(ActivityResultListener listener) {
        registerResultListener(listener);
    }

    public final void addActivityResultListener(ActivityResultListener listener) {
        registerResultListener(listener);
    }

    /**
     * Asked before a dialog of this activity closes with its result. True holds the dialog back:
     * that is the case once the activity is finishing, as the result would reach no screen.
     */
    public boolean confirmClose(boolean withResult) {
        return withResult && isFinishing();
    }


    /**
     * Each overload applies the status bar style after the view is set, because
     * applyStatusBarStyle looks up the content view.
     */
    @Override
    public final void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        this.applyStatusBarStyle();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        this.applyStatusBarStyle();
    }

    @Override
    public final void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        this.applyStatusBarStyle();
    }

    /**
     * Replaces any previous listener with a new OrientationListener on the default sensor of type
     * 1, sampled every 500000 microseconds (about two events a second). Failures are logged, not
     * thrown.
     */
    public final void enableScreenRotationSensor(boolean respectUserOverride) {
        try {
            SensorManager sensorManager = (SensorManager) this.getSystemService("sensor");
            if (sensorManager != null) {
                OrientationListener rotationListener = this.rotationListener;
                if (rotationListener != null) {
                    sensorManager.unregisterListener(rotationListener);
                }

                this.rotationListener = new OrientationListener(this, respectUserOverride);
                Sensor accelerometer = sensorManager.getDefaultSensor(1);
                sensorManager.registerListener(this.rotationListener, accelerometer, 500000);
            }

        } catch (Exception e) {
            AppLogger.wtfException("MyBaseActivity.enableScreenRotationSensor: failed.", e);
        }

    }

    public void onScreenModeChanged(int mode) {
    }

    /**
     * Returns whether a hide was issued. From API 34 this goes through the window's insets
     * controller, and only when the keyboard is visible; below that it goes through
     * InputMethodManager with the root view's window token. With clearFocus, focus moves to the
     * focused view's parent, or is cleared when there is no parent.
     */
    public final boolean hideKeyboard(boolean clearFocus) {
        Window window = this.getWindow();
        View decorView = window.getDecorView();
        boolean keyboardHidden = false;
        if (Build.VERSION.SDK_INT >= 34) {
            WindowInsets rootInsets = decorView.getRootWindowInsets();
            if (rootInsets != null && rootInsets.isVisible(WindowInsets.Type.ime())) {
                WindowInsetsController imeController = window.getInsetsController();
                if (imeController != null) {
                    imeController.hide(WindowInsets.Type.ime());
                    keyboardHidden = true;
                }
            }
        } else {
            InputMethodManager inputManager = inputMethodManager;
            if (inputManager == null) {
                // Without the manager, returns before any focus handling.
                return false;
            }

            View rootView = decorView.getRootView();
            IBinder windowToken = rootView.getWindowToken();
            keyboardHidden = inputManager.hideSoftInputFromWindow(windowToken, 0);
        }

        if (clearFocus) {
            View focusedView = this.getCurrentFocus();
            if (focusedView != null) {
                if (focusedView.getParent() != null) {
                    // The parent is cast to ViewGroup, so the focused view's parent must be one.
                    ViewGroup parentViewGroup = (ViewGroup) focusedView.getParent();
                    parentViewGroup.requestFocus();
                } else {
                    focusedView.clearFocus();
                }
            }
        }
        return keyboardHidden;
    }

}
