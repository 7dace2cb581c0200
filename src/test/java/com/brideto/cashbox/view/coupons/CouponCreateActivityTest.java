/*
 * Tests coupon creation through CouponCreateActivity. Each test starts the app, fills the number
 * and description fields, taps create, and checks two things: what the screen did and how many
 * Balance records of type 2 exist before and after. A created coupon finishes the screen with
 * RESULT_OK and puts its Balance id in the result intent. A repeated or blank number keeps the
 * screen open and stores nothing.
 */
package com.brideto.cashbox.view.coupons;

import com.brideto.cashbox.view.UserTouch;
import com.brideto.cashbox.view.main.AppStarter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import app.receipt.Balance;
import app.settings3.SettingKey;
import com.brideto.cashbox.view.main.ApplicationStartActivity;
import com.pepperm.cashbox.demo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The coupon screen creates a coupon under a number and refuses a number that is already in use. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class CouponCreateActivityTest {

    /**
     * Runs the launcher's start-up before each test so every screen here works on a started app.
     */
    @Before
    public void startApp() throws Exception {
        AppStarter.start();
    }

    /**
     * Builds and fully sets up a fresh screen, then types and taps as a user would; callers
     * inspect the returned screen to see whether it finished.
     */
    private static CouponCreateActivity createCoupon(String number, String text) {
        CouponCreateActivity screen = Robolectric.buildActivity(CouponCreateActivity.class).setup().get();
        UserTouch.type(screen.numberEditText, number);
        UserTouch.type(screen.descriptionEditText, text);
        UserTouch.click(screen.findViewById(R.id.createBtn));
        return screen;
    }

    @After
    public void leaveNoUnfinishedStart() {
        // the settings outlive the test: leave no unfinished start for the next one
        SettingKey.CASHBOX_STARTED.setBoolean(false);
    }

    @Test
    public void createsACouponAndRefusesItsNumberTwice() {
        // The count is taken first and compared relatively, so the test does not depend on how
        // many type 2 balances already exist.
        int coupons = Balance.findByType(2).size();
        CouponCreateActivity first = createCoupon("GV-1001", "Birthday");
        assertTrue(first.isFinishing());
        ShadowActivity shadow = shadowOf(first);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The new Balance id comes back under "balanceID"; -1 is only the fallback when that extra
        // is missing.
        Balance coupon = Balance.findById(shadow.getResultIntent().getLongExtra("balanceID", -1L));
        assertEquals(2, coupon.type);
        assertEquals("GV-1001", coupon.number);
        assertEquals("Birthday", coupon.text);

        // Same number with another text: this second screen must refuse it.
        CouponCreateActivity second = createCoupon("GV-1001", "Copy");
        assertFalse(second.isFinishing());
        assertEquals(View.VISIBLE, second.numberWarningText.getVisibility());
        // Exactly one more than at the start: only the first creation was stored.
        assertEquals(coupons + 1, Balance.findByType(2).size());
    }

    @Test
    public void anEmptyNumberCreatesNoCoupon() {
        int coupons = Balance.findByType(2).size();
        // A number of two blanks is expected to count as empty: the screen stays open and no
        // balance is added.
        CouponCreateActivity screen = createCoupon("  ", "None");
        assertFalse(screen.isFinishing());
        assertEquals(coupons, Balance.findByType(2).size());
    }
}
