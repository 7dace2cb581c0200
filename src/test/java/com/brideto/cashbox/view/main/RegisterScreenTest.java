package com.brideto.cashbox.view.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.async.ReceiptStatus;
import app.product.Product;
import app.product.ProductGroup;
import app.product.ProductType;
import app.receipt.Receipt;
import app.settings3.SettingKey;

import com.brideto.cashbox.view.general.ReceiptDisplay;
import com.brideto.cashbox.view.settings.SettingsActivity;
import com.pepperm.cashbox.demo.R;

/**
 * The register as a new user sees it on a landscape tablet: group and product tiles book onto the
 * receipt, whose rows and sum are shown; the command buttons and the header buttons work.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class RegisterScreenTest {

    private ActivityController<MainActivity> register;
    private MainActivity main;

    @Before
    public void startTheRegisterWithTwoGroups() throws Exception {
        // TEMP until AppStarter binds the sync service (issue 16).
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        com.brideto.cashbox.model.network.ServiceSync_Service sync = Robolectric.buildService(com.brideto.cashbox.model.network.ServiceSync_Service.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, com.brideto.cashbox.model.network.ServiceSync_Service.class), sync.onBind(null));
        Intent next = AppStarter.start();
        ProductGroup drinks = group("Drinks");
        ProductGroup food = group("Food");
        product("Cola", drinks, 2.50);
        product("Bread", food, 3.20);
        register = Robolectric.buildActivity(MainActivity.class, next).setup();
        main = register.get();
        idle();
    }

    @After
    public void leaveTheSettingsAsAFreshInstall() {
        SettingKey.CASHBOX_STARTED.setBoolean(false);
    }

    private static ProductGroup group(String name) {
        ProductGroup group = ProductGroup.createNew();
        group.setText(name);
        return group;
    }

    private static void product(String name, ProductGroup group, double price) {
        Product product = Product.createNew();
        product.setProductType(ProductType.PRODUCT_STANDARD);
        product.setTextShort(name);
        product.setGroup(group.groupId);
        product.setSalesPrice(price);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        View root = main.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 800);
    }

    /** Taps the tile whose text contains the given text, as a user's tap reaches the grid. */
    private void tap(GridView grid, String text) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            if (texts(tile).contains(text)) {
                int position = grid.getFirstVisiblePosition() + i;
                grid.performItemClick(tile, position, grid.getItemIdAtPosition(position));
                idle();
                return;
            }
        }
        throw new AssertionError("no tile " + text + " in " + texts(grid));
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i).getVisibility() == View.VISIBLE) {
                    String text = texts(group.getChildAt(i)).trim();
                    if (!text.isEmpty()) {
                        all.append(all.length() > 0 ? " " : "").append(text);
                    }
                }
            }
        }
        return all.toString();
    }

    private static List<String> positionRows(ReceiptDisplay display) {
        List<String> rows = new ArrayList<>();
        // Row 0 is the receipt head.
        for (int i = 1; i < display.listView.getChildCount(); i++) {
            rows.add(texts(display.listView.getChildAt(i)));
        }
        return rows;
    }

    private void bookBreadAndTwoCola() {
        tap(main.productGroupsGrid, "Food");
        assertEquals("Food", main.productGroupText.getText().toString());
        tap(main.productsGrid, "Bread");
        tap(main.productGroupsGrid, "Drinks");
        assertEquals("Drinks", main.productGroupText.getText().toString());
        tap(main.productsGrid, "Cola");
        tap(main.productsGrid, "Cola");
    }

    @Test
    public void groupAndProductTilesBookTheReceiptWhoseRowsAndSumAreShown() {
        assertTrue(main.productGroupsGrid.getHeight() > 0);
        assertTrue(main.productsGrid.getHeight() > 0);
        assertTrue(main.commandList1GridView.getHeight() > 0);
        assertTrue(main.receiptDisplay.listView.getHeight() > 0);
        assertTrue(main.commandList1GridView.getChildCount() > 0);

        bookBreadAndTwoCola();

        List<String> rows = positionRows(main.receiptDisplay);
        assertEquals(2, rows.size());
        assertTrue(rows.get(0), rows.get(0).matches("1 .*Bread.* 3\\.20"));
        assertTrue(rows.get(1), rows.get(1).matches("2 .*Cola.* 5\\.00"));
        assertEquals("Sum 8.20", main.receiptDisplay.sumText.getText().toString());
    }

    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View command(String label) {
        for (int i = 0; i < main.commandList1GridView.getChildCount(); i++) {
            if (texts(main.commandList1GridView.getChildAt(i)).equals(label)) {
                return main.commandList1GridView.getChildAt(i);
            }
        }
        throw new AssertionError("no command " + label + " in " + texts(main.commandList1GridView));
    }

    @Test
    public void cashCommandOpensTheCashScreenWhichRefusesTooLittleAndPaysWithChange() throws Exception {
        SettingKey.DISABLE_AUTO_CASH_PAYMENT.setBoolean(true);
        bookBreadAndTwoCola();
        Receipt receipt = main.receiptDisplay.getReceipt();
        View cashCommand = null;
        for (int i = 0; i < main.commandList1GridView.getChildCount(); i++) {
            if (texts(main.commandList1GridView.getChildAt(i)).equals(main.getString(R.string.lbl_cmdReceiptCash))) {
                cashCommand = main.commandList1GridView.getChildAt(i);
            }
        }
        click(cashCommand);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CashActivity.class.getName(), intent.getComponent().getClassName());
        // The window gains focus as on a device; the screen then focuses the given amount.
        CashActivity cash = Robolectric.buildActivity(CashActivity.class, intent).setup().windowFocusChanged(true).get();
        shadowOf(Looper.getMainLooper()).idle();

        click(cash.number5Button);
        click(cash.cashButton);
        assertEquals(ReceiptStatus.OPEN, Receipt.getById(receipt.receiptId).status);
        assertFalse(cash.isFinishing());

        // The user taps the given amount again and corrects it.
        cash.givenAmountPicker.requestFocus();
        click(cash.backspaceButton);
        click(cash.number2Button);
        click(cash.number0Button);
        click(cash.cashButton);
        for (int i = 0; i < 40 && receipt.status != ReceiptStatus.PAYED_READONLY; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(ReceiptStatus.PAYED_READONLY, Receipt.getById(receipt.receiptId).status);
        assertEquals(20.0, receipt.getAmountGiven(), 1e-9);
        assertEquals(11.80, receipt.getAmountChange(), 1e-9);
        assertTrue(cash.isFinishing());
    }

    @Test
    public void theMoreCommandShowsTheOtherCommandsUntilClosed() {
        assertEquals(View.GONE, main.commandListMoreBackground.getVisibility());
        click(command(main.getString(R.string.lbl_cmdMore)));
        idle();
        assertEquals(View.VISIBLE, main.commandListMoreBackground.getVisibility());
        assertTrue(main.commandListMoreGrid.getHeight() > 0);
        String others = texts(main.commandListMoreGrid);
        assertTrue(others, main.commandListMoreGrid.getChildCount() > 0 && !others.isEmpty());

        View closeBtn = ((ViewGroup) main.commandListMoreBox).getChildAt(1);
        assertEquals(main.getString(R.string.lbl_close), texts(closeBtn));
        click(closeBtn);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(View.GONE, main.commandListMoreBackground.getVisibility());
    }

    @Test
    public void headerButtonsOpenSettingsAndStatisticsAndShowTheSearchField() {
        main.settingsBtn.performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.statisticsBtn.performClick();
        Intent statistics = shadowOf(main).getNextStartedActivity();
        assertNotNull(statistics);
        assertTrue(statistics.getComponent().getClassName().endsWith("StatisticsActivity"));
        assertEquals(0, main.searchEdit.getLayoutParams().width);
        main.keyboardBtn.performClick();
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, main.searchEdit.getLayoutParams().width);
    }
}
