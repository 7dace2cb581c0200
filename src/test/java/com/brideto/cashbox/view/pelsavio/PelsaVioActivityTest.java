/*
 * Robolectric tests for the customer picker and its layout editor on a 1280 by 800 landscape
 * screen. Setup starts the app, creates a group named Regulars and two customers in it, then runs
 * the pending tasks so both screens find the data saved. The picker test clicks the group's tile
 * and checks that the customer grid has exactly those two tiles, all visible and still active. The
 * editor test opens the editor on the group's id and counts the customer tiles on its canvas.
 * After each test the started flag is cleared.
 */
package com.brideto.cashbox.view.pelsavio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.brideto.cashbox.view.main.AppStarter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.async.ItemStatus;
import app.customer.Customer;
import app.customer.CustomerGroup;
import app.settings3.SettingKey;
import com.brideto.cashbox.view.UserTouch;
import org.robolectric.annotation.Config;

/** The customer picker and its layout editor show a group's customers and leave them visible. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class PelsaVioActivityTest {

    /**
     * The group and its two customers are created fresh in setup; the tests compare against these
     * objects and their ids.
     */
    private CustomerGroup regulars;
    private Customer anna;
    private Customer ben;

    @Before
    public void startWithAGroupOfTwo() throws Exception {
        AppStarter.start();
        regulars = CustomerGroup.createNew();
        regulars.setText("Regulars");
        anna = customer("Anna");
        ben = customer("Ben");
        // the pending changes are saved, as on leaving the customer screen
        app.settings3.PendingTask.runAllPending();
    }

    @After
    public void leaveNoUnfinishedStart() {
        SettingKey.CASHBOX_STARTED.setBoolean(false);
    }

    private Customer customer(String name) {
        // The helper needs regulars to exist already, because each new customer takes the group's
        // id.
        Customer customer = Customer.createNext();
        customer.setName(name);
        customer.setGroupId(regulars.groupId);
        return customer;
    }

    @Test
    public void pickerShowsTheGroupsCustomersAndKeepsThemVisible() {
        PelsaVioActivity screen = Robolectric.buildActivity(PelsaVioActivity.class).setup().get();
        GridView groups = screen.customerGroupsGridView;
        UserTouch.assertReachable(groups);
        for (int i = 0; i < groups.getAdapter().getCount(); i++) {
            // The group is matched by object identity, so only the instance made in setup counts;
            // its position also serves as the item id for the click.
            if (groups.getAdapter().getItem(i) == regulars) {
                groups.performItemClick(groups.getAdapter().getView(i, null, groups), i, i);
            }
        }
        UserTouch.assertReachable(screen.customerGridView);
        ListAdapter tiles = screen.customerGridView.getAdapter();
        // Two tiles means exactly Anna and Ben, and no other customer, shows for the group.
        assertEquals(2, tiles.getCount());
        for (int i = 0; i < 2; i++) {
            // the grid draws each tile
            assertEquals(View.VISIBLE, tiles.getView(i, null, screen.customerGridView).getVisibility());
        }
        // Both customers are read back by id and must still be ACTIVE after the picker has shown
        // them.
        assertEquals(ItemStatus.ACTIVE, Customer.getById(anna.customerId).status);
        assertEquals(ItemStatus.ACTIVE, Customer.getById(ben.customerId).status);
    }

    @Test
    public void editorPlacesTheGroupsCustomers() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PelsaVioEditorActivity.class)
                .putExtra("customerGroupID", regulars.groupId);
        PelsaVioEditorActivity editor = Robolectric.buildActivity(PelsaVioEditorActivity.class, intent).setup().get();
        // The editor places its tiles in posted work, so the looper is idled before the canvas is
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();
        PelsaVioDisplayView display = editor.displayView;
        UserTouch.assertReachable(display.canvasContainer);
        int tiles = 0;
        // Only CustomerGridItemView children are counted; any other view on the canvas is ignored.
        for (int i = 0; i < display.canvasContainer.getChildCount(); i++) {
            if (display.canvasContainer.getChildAt(i) instanceof app.pelsavio.CustomerGridItemView) {
                tiles++;
            }
        }
        assertEquals(2, tiles);
    }
}
