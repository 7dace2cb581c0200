/*
 * Checks the register as a new user sees it at 1280 x 800. Tiles book onto the receipt, whose rows
 * and sum are shown, and the more-menu opens and closes. The header buttons start the settings and
 * statistics screens and show the search field. A fresh RegisterScreen is built before each test
 * and the started flag is cleared after it.
 */
package com.brideto.cashbox.view.main;

import static com.brideto.cashbox.view.main.RegisterScreen.click;
import static com.brideto.cashbox.view.main.RegisterScreen.idle;
import static com.brideto.cashbox.view.main.RegisterScreen.positionRows;
import static com.brideto.cashbox.view.main.RegisterScreen.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

import app.settings3.SettingKey;

import com.brideto.cashbox.view.settings.SettingsActivity;
import com.brideto.cashbox.view.statistics.StatisticsActivity;
import com.pepperm.cashbox.demo.R;

/**
 * The register as a new user sees it on a landscape tablet: group and product tiles book onto the
 * receipt, whose rows and sum are shown; the header buttons and the more-menu work.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class RegisterScreenTest {

    private RegisterScreen register;
    private MainActivity main;

    /**
     * A new register with Drinks, Food, Cola 2.50 and Bread 3.20 is built and laid out before each
     * test.
     */
    @Before
    public void startTheRegister() throws Exception {
        register = new RegisterScreen();
        main = register.main;
    }

    /**
     * Clears the started flag, so the next test's register starts as on a fresh install.
     */
    @After
    public void leaveTheSettingsAsAFreshInstall() {
        SettingKey.CASHBOX_STARTED.setBoolean(false);
    }

    @Test
    public void groupAndProductTilesBookTheReceiptWhoseRowsAndSumAreShown() {
        // Non-zero heights show that idle's layout pass has sized the grids and the receipt list.
        assertTrue(main.productGroupsGrid.getHeight() > 0);
        assertTrue(main.productsGrid.getHeight() > 0);
        assertTrue(main.commandList1GridView.getHeight() > 0);
        assertTrue(main.commandList1GridView.getChildCount() > 0);
        assertTrue(main.receiptDisplay.listView.getHeight() > 0);

        register.tap(main.productGroupsGrid, "Food");
        // The group title follows the group tile tapped last.
        assertEquals("Food", main.productGroupText.getText().toString());
        register.tap(main.productsGrid, "Bread");
        register.tap(main.productGroupsGrid, "Drinks");
        assertEquals("Drinks", main.productGroupText.getText().toString());
        register.tap(main.productsGrid, "Cola");
        register.tap(main.productsGrid, "Cola");

        List<String> rows = positionRows(main.receiptDisplay);
        assertEquals(2, rows.size());
        // The patterns allow other text between the quantity and the name: 1 x 3.20 gives 3.20 for
        // Bread, 2 x 2.50 gives 5.00 for Cola, and together they give 8.20.
        assertTrue(rows.get(0), rows.get(0).matches("1 .*Bread.* 3\\.20"));
        assertTrue(rows.get(1), rows.get(1).matches("2 .*Cola.* 5\\.00"));
        assertEquals("Sum 8.20", main.receiptDisplay.sumText.getText().toString());
    }

    @Test
    public void theMoreCommandShowsTheOtherCommandsUntilClosed() {
        // The more-menu starts hidden, and the More command shows it with a laid-out, non-empty
        // grid.
        assertEquals(View.GONE, main.commandListMoreBackground.getVisibility());
        click(register.command(main.getString(R.string.lbl_cmdMore)));
        idle(main);
        assertEquals(View.VISIBLE, main.commandListMoreBackground.getVisibility());
        assertTrue(main.commandListMoreGrid.getHeight() > 0);
        assertTrue(texts(main.commandListMoreGrid), main.commandListMoreGrid.getChildCount() > 0);

        // Child 1 of the more-menu box is taken as the close button, and the next assert confirms
        // this by its label.
        View closeBtn = ((ViewGroup) main.commandListMoreBox).getChildAt(1);
        assertEquals(main.getString(R.string.lbl_close), texts(closeBtn));
        click(closeBtn);
        // The menu hides only after delayed work has run, so 2 s of looper time passes before the
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, main.commandListMoreBackground.getVisibility());
    }

    @Test
    public void headerButtonsOpenSettingsAndStatisticsAndShowTheSearchField() {
        assertTrue(main.settingsBtn.isShown() && main.settingsBtn.getHeight() > 0 && main.statisticsBtn.getWidth() > 0);
        click(main.settingsBtn);
        // getNextStartedActivity removes the intent it returns, so the statistics intent is read
        // on its own after the second click.
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        click(main.statisticsBtn);
        Intent statistics = shadowOf(main).getNextStartedActivity();
        assertEquals(StatisticsActivity.class.getName(), statistics.getComponent().getClassName());
        // The search field starts at zero width, and the keyboard button widens it to wrap its
        // content.
        assertEquals(0, main.searchEdit.getLayoutParams().width);
        click(main.keyboardBtn);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, main.searchEdit.getLayoutParams().width);
        // The network traffic icon shows only while the service sync has work (none on a fresh install).
        assertEquals(View.GONE, main.networkTrafficImage.getVisibility());
    }
}
