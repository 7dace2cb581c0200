package com.brideto.cashbox.view.main;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.settings3.SettingKey;

/** Starts the app as its launcher does, for the tests that need a started app. */
public final class AppStarter {

    private AppStarter() {
    }

    /** Runs the start-up as on a fresh install and returns the intent it opens next (the register). */
    public static Intent start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A device always has an Android ID; Robolectric's settings start without one.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0d2b7e4a61");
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
