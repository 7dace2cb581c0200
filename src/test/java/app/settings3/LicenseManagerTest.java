/*
 * Robolectric tests of the licence manager in the unlicensed edition. Without licence data no
 * feature from 1 to 7 is licensed and the status code is 10, and stored licence data whose
 * checksum does not match is discarded. A demo started from the licence screen unlocks only
 * feature 5 until the main looper has run past its hour; then the features are cleared and the
 * listener is last told false. Each test starts the app and clears the started flag afterwards.
 */
package app.settings3;

import com.brideto.cashbox.view.main.AppStarter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.brideto.cashbox.view.basicsettings.LicenseActivity;
import com.brideto.cashbox.view.main.ApplicationStartActivity;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The licence check of the unlicensed (demo) edition: features stay locked, a demo unlocks one for an hour only. */
@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {

    @Before
    public void startApp() throws Exception {
        AppStarter.start();
    }

    @After
    public void leaveNoUnfinishedStart() {
        // the settings outlive the test: leave no unfinished start for the next one
        SettingKey.CASHBOX_STARTED.setBoolean(false);
    }

    @Test
    public void unlicensedEditionKeepsEveryFeatureLocked() {
        // Reloads from the stored settings, so a licence state left in memory does not count.
        LicenseManager.reloadLicense();
        assertFalse(LicenseManager.isLicensed());
        assertFalse(LicenseManager.hasLicenseKey());
        // Without a licence the status code is 10, the same code the checksum test expects.
        assertEquals(10, LicenseManager.createLicenseStatus().code);
        for (int feature = 1; feature <= 7; feature++) {
            assertFalse("feature " + feature, LicenseManager.hasLicensedFeature(feature));
        }
        assertEquals(0, LicenseManager.getLicensedCount());
        assertFalse(LicenseManager.isDemoActive());
    }

    @Test
    public void licenseDataWithoutMatchingChecksumIsDropped() {
        // The data claims a key and status 50, but the checksum does not fit, so reloadLicense
        // drops it and licenseData stays null.
        SettingKey.LICENSE_DATA.setString("{\"licenseKey\":\"ABCD\",\"licenseStatus\":50,\"contractTypeText\":\"Pro\"}", true);
        SettingKey.LICENSE_DATA_CHK.setString("0000", true);
        LicenseManager.reloadLicense();
        assertNull(LicenseManager.licenseData);
        assertFalse(LicenseManager.isLicensed());
        assertFalse(LicenseManager.hasLicensedFeature(5));
        assertEquals(10, LicenseManager.createLicenseStatus().code);
        // The stored settings outlive the test, so both are cleared again.
        SettingKey.LICENSE_DATA.setString("", true);
        SettingKey.LICENSE_DATA_CHK.setString("", true);
    }

    @Test
    public void demoUnlocksAFeatureUntilItsHourEnds() {
        LicenseActivity screen = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        // Collects every flag the manager reports to the listener, in order.
        final ArrayList<Boolean> told = new ArrayList<>();
        FlagListener listener = told::add;
        LicenseManager.addStatusListener(listener);
        try {
            // A demo of feature 5 only: feature 6 stays locked and the edition still counts as
            // unlicensed.
            screen.setFeatureDemoPeriod(5, 1, true);
            assertTrue(LicenseManager.isDemoActive());
            assertTrue(LicenseManager.hasLicensedFeature(5));
            assertFalse(LicenseManager.hasLicensedFeature(6));
            assertFalse(LicenseManager.isLicensed());

            // Lets the demo's hour pass on the main looper with one minute to spare; afterwards
            // the feature is locked again and the listener's last flag is false.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
            assertFalse(LicenseManager.isDemoActive());
            assertFalse(LicenseManager.hasLicensedFeature(5));
            assertTrue(LicenseManager.licensedFeatures.isEmpty());
            assertEquals(Boolean.FALSE, told.get(told.size() - 1));
        } finally {
            LicenseManager.removeStatusListener(listener);
            LicenseManager.onDemoEnded();
        }
    }
}
