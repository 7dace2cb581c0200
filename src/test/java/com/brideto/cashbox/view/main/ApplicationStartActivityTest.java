/*
 * Checks the launcher's start-up. The application object must already report itself started before
 * any activity exists. Then, with the host prepared, ApplicationStartActivity is set up and polled
 * until it starts the next activity, which must be MainActivity. This class carries no device
 * qualifiers, so it runs on Robolectric's default configuration.
 */
package com.brideto.cashbox.view.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.model.tse.AlertDialog;

/** The app's start: the application opens the database, the launcher runs the start-up and opens the register. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationStartActivityTest {

    @Test
    public void startRunsTheStartUpAndOpensTheRegister() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // appStarted is already set by the application itself, with no activity built yet.
        assertTrue(app.appStarted);
        // Only host() is called, not start(), so CASHBOX_STARTED stays as earlier tests left it;
        // this is why the loop below may have to confirm a dialog.
        AppStarter.host();
        ActivityController<ApplicationStartActivity> controller = Robolectric.buildActivity(ApplicationStartActivity.class).setup();
        Intent next = null;
        // Up to 100 rounds of 50 ms, about five seconds; each round runs the main looper's queued
        // work, then looks for a started activity.
        for (int i = 0; i < 100 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(controller.get()).getNextStartedActivity();
            // After an earlier run the start warns that the app was not closed; the user confirms.
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Confirms only while nothing has started yet and the latest dialog is the app's
            // AlertDialog and still showing.
            if (next == null && dialog instanceof AlertDialog && dialog.isShowing()) {
                ((AlertDialog) dialog).positiveButton.performClick();
            }
            if (next == null) {
                Thread.sleep(50);
            }
        }
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
