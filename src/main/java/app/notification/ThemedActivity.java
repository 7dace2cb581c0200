/*
 * Base for activities that register themselves as the current context, initialise the database
 * helper on create, start and resume, apply the configured theme and can shrink their window for a
 * scale display. onCreate first checks the application state. If the app never started, it shows a
 * toast with device details and finishes; if it started but is not initialised yet, it redirects
 * to ApplicationStartActivity. On both paths the rest of onCreate still runs, because finish only
 * schedules the close.
 */
package app.notification;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import app.helper.DbUtility;
import app.log.AppContextHolder;
import app.log.AppLogger;
import app.model.tse.BaseActivity;
import app.model.tse.UIUtility;
import app.scale.ScaleDriverProxy;
import app.settings3.BrandConfig;
import app.settings3.SettingKey;
import app.ui.helpers.AppUtils;

import com.brideto.cashbox.view.main.ApplicationStartActivity;
import com.brideto.cashbox.view.main.MyApplication;
import com.pepperm.cashbox.demo.R;

public abstract class ThemedActivity extends BaseActivity {

    /**
     * Set once in onCreate, before super.onCreate, and read by onStart and isCustomSizeDialog.
     */
    public boolean scaledDisplay = false;

    @Override
    public final void registerCurrentActivity() {
        (AppContextHolder.INSTANCE).context = this;
        // This runs on create, start and resume, so the holder follows the activity brought
        // forward most recently.
        DbUtility.init(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Application application = getApplication();
        // Only a MyApplication instance is checked; any other Application type skips the start
        // checks.
        if (application instanceof MyApplication) {
            MyApplication myApplication = (MyApplication)application;
            if (myApplication.appStarted) {
                if (!myApplication.initialized.get()) {
                    AppLogger.debug("MyActivity.onCreate: App not initialized yet, switch to ApplicationStartActivity.");
                    Intent intent = new Intent(this, ApplicationStartActivity.class);
                    startActivity(intent);
                    finish();
                }
            } else {
                AppLogger.debug("MyActivity.onCreate: Hardware not supported, exiting.");
                // Brand, manufacturer, model, hardware and product fill the $1 placeholder of the
                // message.
                String versionInfo = Build.BRAND + ", " + Build.MANUFACTURER + ", " + Build.MODEL + ", " + Build.HARDWARE + ", " + Build.PRODUCT;
                AppUtils.showToastShort(this, this.getString(R.string.txt_hardwareNotSupported).replace("$1", versionInfo));
                finish();
            }
        }

        registerCurrentActivity();

        String themeId = SettingKey.APP_THEME.getKey();
        int id = BrandConfig.findLicenseByKey(themeId).themeResId.getAsInt();

        // setTheme must come before super.onCreate so that the views created there pick up the
        // theme.
        this.setTheme(id);
        // Scaled mode needs both a configured scale and display mode 1.
        this.scaledDisplay = ScaleDriverProxy.isConfigured() && SettingKey.SCALE_DISPLAY_MODE.getInt() == 1;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerCurrentActivity();
    }

    @Override
    public void onStart() {
        super.onStart();
        registerCurrentActivity();

        if (scaledDisplay) {
            Window window = getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();

            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(displaymetrics);
            // The window is pinned to the bottom, fills the width and is 170 dp shorter than the
            // real screen. For example, 1920 px at density 2 gives 1920 - 340 = 1580 px.
            lp.gravity = Gravity.BOTTOM | Gravity.FILL_HORIZONTAL;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = displaymetrics.heightPixels -  UIUtility.dpToPxWithContext(this, 170);
            window.setAttributes(lp);
        }
    }

    @Override
    public final boolean isFullscreenLayout() {
        // The setting is read on every call, so a change applies the next time it is asked.
        return SettingKey.ENABLE_FULLSCREEN.getBoolean();
    }

    @Override
    public final boolean isCustomSizeDialog() {
        return this.scaledDisplay;
    }
}
