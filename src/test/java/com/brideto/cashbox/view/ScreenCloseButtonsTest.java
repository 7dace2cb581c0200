/*
 * Opens screens as activities and presses each one's Close button, which must finish the activity.
 * On list screens newShows also checks that the list is reachable, presses New and types a name
 * into the new entry's field. Every click and type goes through UserTouch, so a control that is
 * hidden or has no size fails the test.
 */
package com.brideto.cashbox.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import app.product.Product;
import app.settings3.SettingKey;
import com.brideto.cashbox.view.basicsettings.CatlogActivity;
import com.brideto.cashbox.view.basicsettings.austria.BasicSettingsAustriaActivity;
import com.brideto.cashbox.view.customers.CustomersActivity;
import com.brideto.cashbox.view.discounts.DiscountsActivity;
import com.brideto.cashbox.view.main.AppStarter;
import com.brideto.cashbox.view.productgroups.ProductGroupsActivity;
import com.brideto.cashbox.view.products.ProductInfoActivity;
import com.brideto.cashbox.view.timeRecording.TasksActivity;
import com.brideto.cashbox.view.timeRecording.TimeRecordUserStatusActivity;
import com.brideto.cashbox.view.usergroups.UserGroupsActivity;
import com.brideto.cashbox.view.users.UsersActivity;
import com.brideto.cashbox.view.warehouses.WarehouseActivity;
import com.pepperm.cashbox.demo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Each screen opens and its Close button closes it; on the master data screens the list, New and
 * the new entry's name field can be reached too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ScreenCloseButtonsTest {

    @Before
    public void startApp() throws Exception {
        AppStarter.start();
    }

    @After
    public void leaveNoUnfinishedStart() {
        SettingKey.CASHBOX_STARTED.setBoolean(false);
    }

    @Test
    public void closeButtonsCloseTheirScreens() {
        // Each call names the screen, its list view and the name field of its new entry.
        assertCloses(newShows(CustomersActivity.class, R.id.customerListView, R.id.customerNameInput));
        assertCloses(newShows(DiscountsActivity.class, R.id.discountListView, R.id.discountTextInput));
        assertCloses(newShows(WarehouseActivity.class, R.id.balanceListView, R.id.balanceTextInput));
        assertCloses(newShows(TasksActivity.class, R.id.timeRecordingTasksListView, R.id.timeRecordingTaskTextShortInput));
        assertCloses(newShows(UsersActivity.class, R.id.userListView, R.id.userNameInput));
        assertCloses(newShows(UserGroupsActivity.class, R.id.userGroupListView, R.id.userGroupTextInput));
        // These screens are opened and closed without the New step.
        assertCloses(open(ProductGroupsActivity.class, null));
        assertCloses(open(TimeRecordUserStatusActivity.class, null));
        Product product = Product.createNew();
        // The product info screen reads the "productid" extra; here it holds a newly created
        // product's id.
        assertCloses(open(ProductInfoActivity.class, new Intent().putExtra("productid", product.productId)));

        Activity log = open(CatlogActivity.class, null);
        UserTouch.click(log.findViewById(R.id.refreshBtn)); // reloads the log in place
        // Refresh must leave the screen open; only Close may finish it.
        assertFalse(log.isFinishing());
        assertCloses(log);

        // the Austrian settings open only for a cash box in Austria
        SettingKey.COUNTRY.setValue("AT", true);
        // Uses the country "AT" saved just above.
        assertCloses(open(BasicSettingsAustriaActivity.class, null));
    }

    private static Activity open(Class<? extends Activity> screen, Intent intent) {
        // Reuses the given intent, setting its class to the screen, or builds a new one.
        Intent start = (intent == null ? new Intent() : intent).setClass(RuntimeEnvironment.getApplication(), screen);
        Activity activity = Robolectric.buildActivity(screen, start).setup().get();
        // Runs posted main-thread work first, so a screen that finishes itself while starting
        // fails the next assert.
        shadowOf(Looper.getMainLooper()).idle();
        // The screen's simple name is the failure message.
        assertFalse(screen.getSimpleName(), activity.isFinishing());
        return activity;
    }

    /** Opens the screen, sees its list, presses New and names the new entry in its field. */
    private static Activity newShows(Class<? extends Activity> screen, int list, int field) {
        Activity activity = open(screen, null);
        // The list must be reachable before New is pressed.
        UserTouch.assertReachable(activity.findViewById(list));
        UserTouch.click(activity.findViewById(R.id.newBtn));
        UserTouch.type(activity.findViewById(field), "Anna");
        return activity;
    }

    private static void assertCloses(Activity activity) {
        // Close is clicked through UserTouch, so it must be reachable first.
        UserTouch.click(activity.findViewById(R.id.closeBtn));
        assertTrue(activity.getClass().getSimpleName(), activity.isFinishing());
    }
}
