/*
 * Opens the settings screen through the register's settings button and checks its first state, the
 * button that returns to the register in edit mode, and how the wipe buttons are hidden once
 * products exist. openFromTheRegister builds MainActivity from the intent that AppStarter.start
 * returns, clicks settings, and builds SettingsActivity from the intent that click recorded. Each
 * test calls AppStarter.start itself, and any data it needs is created before the settings screen
 * is set up.
 */
package com.brideto.cashbox.view.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import app.product.Product;
import com.brideto.cashbox.view.UserTouch;
import com.brideto.cashbox.view.main.AppStarter;
import com.brideto.cashbox.view.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The settings screen, opened with the register's settings button on a fresh install. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SettingsActivityTest {

    private SettingsActivity openFromTheRegister(Intent register) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, register).setup().get();
        UserTouch.click(main.settingsBtn);
        // Robolectric only records the started intent and does not launch it, so the next screen
        // is built from it by hand.
        Intent next = shadowOf(main).getNextStartedActivity();
        // onResume reads the last sync time, unset here.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        UserTouch.idle(settings.exitBtn);
        return settings;
    }

    @Test
    public void settingsButtonOpensSettingsOnAFreshInstallThatNeverSynced() throws Exception {
        SettingsActivity settings = openFromTheRegister(AppStarter.start());
        assertFalse(settings.isFinishing());
        // Unlicensed: the services status is an info, no warning shows.
        assertEquals(View.GONE, settings.servicesWarningTextView.getVisibility());
    }

    @Test
    public void adjustRegisterOpensTheRegisterInEditMode() throws Exception {
        SettingsActivity settings = openFromTheRegister(AppStarter.start());
        UserTouch.click(settings.adjustCashdeskBtn);
        Intent next = shadowOf(settings).getNextStartedActivity();
        // The flag defaults to false here, so an intent without the "editMode" extra fails as
        // well.
        assertTrue(next.getBooleanExtra("editMode", false));
        // Building the register from that intent should bring up its layout settings dialog at
        // once.
        MainActivity register = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(register.layoutSettingsDialog.isShowing());
    }

    @Test
    public void withProductsTheWipeButtonsWaitBehindMore() throws Exception {
        Intent register = AppStarter.start();
        // The product is created after the start but before the screen is set up, so the screen
        // already sees a non-empty product list when it lays out.
        Product.createNew().setTextShort("Tea");
        SettingsActivity settings = openFromTheRegister(register);
        // With products present, neither button may be shown until the more box is expanded.
        assertFalse(settings.wipeAllDataBtn.isShown());
        assertFalse(settings.importDemoBtn.isShown());
        UserTouch.click(settings.expandMoreBoxBtn);
        UserTouch.assertReachable(settings.wipeTransactionalDataBtn);
        UserTouch.assertReachable(settings.wipeAllDataBtn);
    }
}
