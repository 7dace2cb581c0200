package com.brideto.cashbox.view.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.brideto.cashbox.view.main.AppStarter;
import com.brideto.cashbox.view.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings screen opens from the started register of a fresh install. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void settingsButtonOpensSettingsOnAFreshInstallThatNeverSynced() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, AppStarter.start()).setup().get();
        main.settingsBtn.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // onResume reads the last sync time, unset here.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        assertFalse(settings.isFinishing());
        // Unlicensed: the services status is an info, no warning shows.
        assertEquals(View.GONE, settings.servicesWarningTextView.getVisibility());
    }
}
