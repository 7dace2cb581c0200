/*
 * Robolectric test of the coupon import on the import screen. Without a feature demo the screen
 * lists no coupon import; after the licence screen starts a demo of feature 5, it does. Rows are
 * written as a semicolon CSV file under the import's own column labels and file name, imported
 * through update, and then looked up among balances of type 2. The After method ends the demo and
 * clears the started flag because settings outlive a test.
 */
package app.exchange;

import com.brideto.cashbox.view.main.AppStarter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import app.receipt.Balance;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import com.brideto.cashbox.view.basicsettings.LicenseActivity;
import com.brideto.cashbox.view.eximport.ExImportActivity;
import com.brideto.cashbox.view.main.ApplicationStartActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** The coupon import of the import screen: offered with the balance feature only, it creates coupons and books their value. */
@RunWith(RobolectricTestRunner.class)
public class CouponExImportTest {

    @Before
    public void startApp() throws Exception {
        AppStarter.start();
    }

    @After
    public void endDemo() {
        LicenseManager.onDemoEnded();
        // the settings outlive the test: leave no unfinished start for the next one
        SettingKey.CASHBOX_STARTED.setBoolean(false);
    }

    /**
     * Opens the import screen in mode 2 and returns its coupon task, or null when the task list
     * holds none; the test reads that null as the feature not being offered.
     */
    private static CouponExImport couponImport() {
        // a device has shared storage; Robolectric's environment starts without one
        ShadowEnvironment.addExternalDir("sdcard");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExImportActivity.class).putExtra("mode", 2);
        ExImportActivity screen = Robolectric.buildActivity(ExImportActivity.class, intent).setup().get();
        for (AbstractHolder holder : screen.taskList) {
            if (holder instanceof CouponExImport) {
                return (CouponExImport) holder;
            }
        }
        return null;
    }

    /**
     * Writes a header of the three labels and the given rows, with CRLF line ends, into a fresh
     * temporary directory under the name format(1, null) gives. It then sets the task active and
     * imports that directory, failing with the state text if the import reports an error.
     */
    private static void importRows(CouponExImport coupons, String... rows) throws Exception {
        File dir = Files.createTempDirectory("coupons").toFile();
        StringBuilder csv = new StringBuilder(coupons.couponNumberLabel + ";" + coupons.couponTextLabel + ";" + coupons.currentValueLabel + "\r\n");
        for (String row : rows) {
            csv.append(row).append("\r\n");
        }
        Files.write(new File(dir, coupons.format(1, null)).toPath(), csv.toString().getBytes(StandardCharsets.UTF_8));
        coupons.active = true;
        coupons.update(dir.getAbsolutePath(), 1, false);
        assertFalse(coupons.getState().text, coupons.getState().isError());
    }

    private static Balance couponNumbered(String number) {
        // Scans every balance of type 2 for the coupon number and returns null when none has it.
        for (Balance coupon : (Iterable<Balance>) Balance.findByType(2)) {
            if (coupon.number.equals(number)) {
                return coupon;
            }
        }
        return null;
    }

    @Test
    public void importCreatesCouponsWithTheirValueAndBooksLaterValues() throws Exception {
        // Without the feature demo the import screen offers no coupon import.
        assertEquals(null, couponImport());

        LicenseActivity licenseScreen = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        // Starts the licence screen's demo for feature 5, the same call the licence manager test
        // uses; the coupon import is offered afterwards.
        licenseScreen.setFeatureDemoPeriod(5, 1, true);
        CouponExImport coupons = couponImport();
        assertNotNull(coupons);

        // A comma decimal "25,00" and a whole number "40" both read as values, 25 and 40.
        importRows(coupons, "GV-7;Gift;25,00", "GV-8;Party;40");
        Balance gift = couponNumbered("GV-7");
        assertEquals("Gift", gift.text);
        assertEquals(25.0, gift.totalValue(), 1e-9);
        assertEquals(40.0, couponNumbered("GV-8").totalValue(), 1e-9);

        // 15.00 of it redeemed elsewhere: the new value is booked as the difference
        importRows(coupons, "GV-7;;10");
        // The value was 25.00 and the file says 10, so a booking of -15.00 brings the total to 10.
        assertEquals(10.0, couponNumbered("GV-7").totalValue(), 1e-9);
        // An empty text column keeps the old text "Gift".
        assertEquals("Gift", couponNumbered("GV-7").text);
    }
}
