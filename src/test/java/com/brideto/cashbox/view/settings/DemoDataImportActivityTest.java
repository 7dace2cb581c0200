/*
 * Runs the demo data import for several sectors in turn under Robolectric and checks the master
 * data after each import. The @Before starts the app through AppStarter. The @After sets
 * CASHBOX_STARTED back to false, so the next test does not inherit a started register.
 * importSector drives the screen the way a user would: open the sector spinner, tap a row in its
 * selection dialog, type the confirmation phrase and press import. The test then counts products,
 * groups, customers and users. productTexts gathers the short product texts for the check that the
 * sector's typical product arrived.
 */
package com.brideto.cashbox.view.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.brideto.cashbox.view.UserTouch;
import com.brideto.cashbox.view.main.AppStarter;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.customer.Customer;
import app.group.User;
import app.product.Product;
import app.product.ProductGroup;
import app.settings3.SettingKey;

/** The demo data import: for each sector the screen offers, the user picks it, confirms and gets its master data. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class DemoDataImportActivityTest {

    @Before
    public void startApp() throws Exception {
        AppStarter.start();
    }

    @After
    public void leaveNoUnfinishedStart() {
        SettingKey.CASHBOX_STARTED.setBoolean(false);
    }

    /**
     * Position is the row's index in the sector list. The phrase must match what the chosen sector
     * expects; the test expects the screen to be finishing once the import runs.
     */
    private static DemoDataImportActivity importSector(int position, String phrase) {
        DemoDataImportActivity screen = Robolectric.buildActivity(DemoDataImportActivity.class).setup().get();
        UserTouch.click(screen.sectorSpinner);
        ListView sectors = screen.sectorSpinner.selectionDialog.selectionListView;
        UserTouch.idle(sectors);
        // getChildAt indexes only the rows that exist on screen, so the absolute position is
        // shifted by the first visible one; for example, position 4 with first visible 2 is child
        // 2.
        View row = sectors.getChildAt(position - sectors.getFirstVisiblePosition());
        UserTouch.assertReachable(row);
        // Passes the row, its position and its adapter id, as a real tap on the list would.
        sectors.performItemClick(row, position, sectors.getItemIdAtPosition(position));
        UserTouch.type(screen.confirmationEditText, phrase);
        UserTouch.click(screen.findViewById(R.id.importBtn));
        return screen;
    }

    private static List<String> productTexts() {
        List<String> texts = new ArrayList<>();
        for (Product product : (List<Product>) Product.getAll()) {
            texts.add(product.textShort);
        }
        return texts;
    }

    @Test
    public void everySectorImportsProductsGroupsCustomersAndUsers() {
        String phrase = "Import demo";
        // Each entry holds a spinner position, the confirmation phrase and a product text expected
        // after the import. Position 4 appears twice, and only the phrase tells its two variants
        // apart: one yields "Latte", the other "Fruit waffle".
        String[][] sectors = {
                {"1", phrase, "Schnitzel"}, {"2", phrase, "Haircut"}, {"3", phrase, "Cappuccino"},
                {"4", "Sector franchise password coffee bike.", "Latte"},
                {"4", "Sector franchise password waffle bike.", "Fruit waffle"}};
        for (String[] sector : sectors) {
            DemoDataImportActivity screen = importSector(Integer.parseInt(sector[0]), sector[1]);
            assertTrue(sector[2], screen.isFinishing());
            // The counts are exact, so each import must leave only the chosen sector's data; if
            // imports added up, the second pass would already see 8 products.
            assertEquals(4, Product.getAll().size());
            assertTrue(productTexts().toString(), productTexts().contains(sector[2]));
            assertEquals(2, ProductGroup.getAll().size());
            assertEquals(2, Customer.getAllCustomers().size());
            List<String> users = new ArrayList<>();
            for (User user : (List<User>) User.getAll(false)) {
                users.add(user.userName);
            }
            assertTrue(users.toString(), users.contains("Manager") && users.contains("Cashier"));
            // The logo path serves as the failure message. File.length gives 0 for a missing file,
            // so this requires an existing, non-empty logo after every sector.
            assertTrue(SettingKey.PRINTER_LOGO_FILEPATH.getValue(), new java.io.File(SettingKey.PRINTER_LOGO_FILEPATH.getValue()).length() > 0);
        }
        // The horizontal banner is checked once, after all sectors have been imported.
        assertTrue(new java.io.File(SettingKey.BANNER_HOR_FILEPATH.getValue()).length() > 0);
    }
}
