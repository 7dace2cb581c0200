/*
 * Parks a booked receipt by starting a new one, finds it in the open-receipts list, reopens it on
 * the register and pays it in cash. Each screen is an activity built from the intent the previous
 * one started. The register's own controller receives the list's intent, so the same MainActivity
 * shows the reopened receipt.
 */
package com.brideto.cashbox.view.main;

import static com.brideto.cashbox.view.main.RegisterScreen.click;
import static com.brideto.cashbox.view.main.RegisterScreen.idle;
import static com.brideto.cashbox.view.main.RegisterScreen.positionRows;
import static com.brideto.cashbox.view.main.RegisterScreen.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.async.ReceiptStatus;
import app.receipt.Receipt;
import app.settings3.SettingKey;

import com.pepperm.cashbox.demo.R;

/** The register's list of open receipts: a parked receipt is listed, reopened and paid. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class ReceiptsSelectionActivityTest {

    /**
     * Clears the started flag after each test, so the next register starts as on a fresh install.
     */
    @After
    public void leaveTheSettingsAsAFreshInstall() {
        SettingKey.CASHBOX_STARTED.setBoolean(false);
    }

    @Test
    public void theOpenReceiptsListReopensAParkedReceipt() throws Exception {
        RegisterScreen register = new RegisterScreen();
        MainActivity main = register.main;
        register.bookBreadAndTwoCola();
        // The receipt holding Bread and two Cola (8.20) is kept to compare ids later.
        Receipt parked = main.receiptDisplay.getReceipt();
        // The new-receipt command replaces the shown receipt with an empty one, which the two
        // asserts after idle check.
        click(register.command(main.getString(R.string.lbl_cmdReceiptNew)));
        idle(main);
        assertNotEquals(parked.receiptId, main.receiptDisplay.getReceipt().receiptId);
        assertTrue(positionRows(main.receiptDisplay).isEmpty());

        click(main.findViewById(R.id.receiptSelectionOpenBtn));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ReceiptsSelectionActivity.class.getName(), intent.getComponent().getClassName());
        ReceiptsSelectionActivity list = Robolectric.buildActivity(ReceiptsSelectionActivity.class, intent).setup().get();
        // The list is filled asynchronously. This polls for up to 40 rounds of 50 ms (about 2 s)
        // until the adapter exists and has a row, then lays the list out.
        for (int i = 0; i < 40 && (list.receiptsListView.getAdapter() == null || list.receiptsListView.getAdapter().getCount() == 0); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        idle(list);
        // The row is found by its sum, 3.20 + 2 x 2.50 = 8.20.
        View item = RegisterScreen.item(list.receiptsListView, "8.20");
        int row = list.receiptsListView.getPositionForView(item);
        // The row's item id must be the parked receipt's id, and the row's texts are shown if it
        // is not.
        assertEquals(texts(item), parked.receiptId, list.receiptsListView.getItemIdAtPosition(row));
        register.tap(list.receiptsListView, "8.20");

        // The list starts the register again, and delivering that intent to the existing
        // controller makes the same MainActivity show the parked receipt.
        register.controller.newIntent(shadowOf(list).getNextStartedActivity());
        idle(main);
        assertEquals(parked.receiptId, main.receiptDisplay.getReceipt().receiptId);
        assertEquals(2, positionRows(main.receiptDisplay).size());
        assertEquals("Sum 8.20", main.receiptDisplay.sumText.getText().toString());

        // The reopened receipt is paid in cash at the cash screen.
        SettingKey.DISABLE_AUTO_CASH_PAYMENT.setBoolean(true);
        click(register.command(main.getString(R.string.lbl_cmdReceiptCash)));
        // The cash screen is built from the intent the Cash command started.
        CashActivity cash = Robolectric.buildActivity(CashActivity.class, shadowOf(main).getNextStartedActivity()).setup().windowFocusChanged(true).get();
        click(cash.cashButton);
        // The status is read through Receipt.getById, so the check sees the stored receipt rather
        // than the object held since parking.
        RegisterSales.waitFor(() -> Receipt.getById(parked.receiptId).status == ReceiptStatus.PAYED_READONLY);
    }
}
