/*
 * Drives the customer group screen through its buttons. Two groups are created and named through
 * the text input, and the second is moved up and back down. It is then marked inactive and active
 * again, and the screen is closed. Row order and the strike-through are read by building each row
 * fresh from the list's adapter, so the checks follow the adapter's data rather than what is laid
 * out on screen.
 */
package com.brideto.cashbox.view.customergroups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.settings3.SettingKey;
import com.brideto.cashbox.view.UserTouch;
import com.brideto.cashbox.view.main.AppStarter;
import com.pepperm.cashbox.demo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The customer group screen's buttons: new, up, the status toggles and close. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class CustomerGroupsActivityTest {

    @Before
    public void startApp() throws Exception {
        AppStarter.start();
    }

    @After
    public void leaveNoUnfinishedStart() {
        SettingKey.CASHBOX_STARTED.setBoolean(false);
    }

    @Test
    public void buttonsCreateMoveMarkAndClose() {
        CustomerGroupsActivity screen = Robolectric.buildActivity(CustomerGroupsActivity.class).setup().get();
        // Each new group is named by typing right after it is created, so "Staff" is the group the
        // later buttons act on.
        click(screen, R.id.newBtn);
        UserTouch.type(screen.findViewById(R.id.customerGroupTextInput), "Regulars");
        click(screen, R.id.newBtn);
        UserTouch.type(screen.findViewById(R.id.customerGroupTextInput), "Staff");

        click(screen, R.id.upBtn);
        ListView list = screen.findViewById(R.id.customerGroupListView);
        // A smaller row index means higher in the list, so after the up button "Staff" stands
        // above "Regulars".
        assertTrue(row(list, "Staff") < row(list, "Regulars"));
        click(screen, R.id.downBtn);
        assertTrue(row(list, "Staff") > row(list, "Regulars"));

        // an inactive group's row is struck through, an active one's is not
        click(screen, R.id.customerGroupStatusInactiveTgBtn);
        assertEquals(View.VISIBLE, stroke(list, "Staff"));
        click(screen, R.id.customerGroupStatusActiveTgBtn);
        assertEquals(View.GONE, stroke(list, "Staff"));

        click(screen, R.id.closeBtn);
        assertTrue(screen.isFinishing());
    }

    private static void click(CustomerGroupsActivity screen, int id) {
        UserTouch.click(screen.findViewById(id));
    }

    /**
     * Passing null as the recycled view makes the adapter build a new row for that position from
     * its current data.
     */
    private static View rowView(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Linear search over the row texts; fails the test with AssertionError when no row shows that
     * text.
     */
    private static int row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(((TextView) rowView(list, i).findViewById(R.id.simpleListItemText)).getText().toString())) {
                return i;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Returns the stroke view's visibility: VISIBLE means the row is struck through, GONE that it
     * is not.
     */
    private static int stroke(ListView list, String text) {
        return rowView(list, row(list, text)).findViewById(R.id.diagonalStrokeView).getVisibility();
    }
}
