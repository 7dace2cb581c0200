package app.exchange;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.brideto.cashbox.view.main.ApplicationStartActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.settings3.SettingKey;

/** Starts the app the way ApplicationStartActivityTest does, for the export tests of this package. */
final class AppStart {

    static void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0d2b7e4a61");
        // Settings outlive a test in this JVM; a first start does not warn of an unclean shutdown.
        SettingKey.CASHBOX_STARTED.setBoolean(false);
        ActivityController<ApplicationStartActivity> c = Robolectric.buildActivity(ApplicationStartActivity.class).setup();
        for (int i = 0; i < 100 && shadowOf(c.get()).getNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
