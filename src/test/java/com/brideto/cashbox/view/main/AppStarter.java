package com.brideto.cashbox.view.main;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.brideto.cashbox.model.network.ServiceSync_Service;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import app.settings3.SettingKey;

/** Starts the app as its launcher does, for the tests that need a started app. */
public final class AppStarter {

    private AppStarter() {
    }

    /**
     * The host's part that Robolectric lacks: a device has an Android ID and external storage, and a
     * bind to the app's own sync service reaches that service.
     */
    public static void host() {
        Context app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0d2b7e4a61");
        ShadowEnvironment.addExternalDir("external");
        Intent sync = new Intent(app, ServiceSync_Service.class);
        ServiceController<ServiceSync_Service> service = Robolectric.buildService(ServiceSync_Service.class, sync).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, ServiceSync_Service.class), service.get().onBind(sync));
    }

    /** Runs the start-up as on a fresh install and returns the intent it opens next (the register). */
    public static Intent start() throws Exception {
        host();
        // Settings outlive a test in this JVM; a fresh install has no unfinished earlier start.
        SettingKey.CASHBOX_STARTED.setBoolean(false);
        ActivityController<ApplicationStartActivity> start = Robolectric.buildActivity(ApplicationStartActivity.class).setup();
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(start.get()).getNextStartedActivity();
            if (next == null) {
                Thread.sleep(50);
            }
        }
        return next;
    }
}
