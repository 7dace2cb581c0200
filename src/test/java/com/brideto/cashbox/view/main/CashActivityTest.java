/*
 * Drives the cash command from the register screen through to a paid receipt. RegisterScreen books
 * bread and two cola for 8.20, and the cash command's recorded intent is used to build
 * CashActivity. A given amount of 5 is refused and the receipt stays open. The amount is then
 * corrected to 20, and the test waits for the receipt to be paid with 11.80 change. Each test
 * clears the started flag afterwards.
 */
package com.brideto.cashbox.view.main;

import static com.brideto.cashbox.view.main.RegisterScreen.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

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

/** The register's cash command and the cash screen's number pad and cash button. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class CashActivityTest {

    @After
    public void leaveTheSettingsAsAFreshInstall() {
        SettingKey.CASHBOX_STARTED.setBoolean(false);
    }

    @Test
    public void cashCommandOpensTheCashScreenWhichRefusesTooLittleAndPaysWithChange() throws Exception {
        RegisterScreen register = new RegisterScreen();
        MainActivity main = register.main;
        SettingKey.DISABLE_AUTO_CASH_PAYMENT.setBoolean(true);
        register.bookBreadAndTwoCola();
        Receipt receipt = main.receiptDisplay.getReceipt();
        assertEquals(8.20, receipt.getAmountSumGross(), 1e-9);

        click(register.command(main.getString(R.string.lbl_cmdReceiptCash)));
        // Under Robolectric the command only records the activity it would start; the test reads
        // that intent and builds the cash screen itself.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CashActivity.class.getName(), intent.getComponent().getClassName());
        // The window gains focus as on a device; the screen then focuses the given amount.
        CashActivity cash = Robolectric.buildActivity(CashActivity.class, intent).setup().windowFocusChanged(true).get();
        shadowOf(Looper.getMainLooper()).idle();

        // 5 is below the 8.20 due, so pressing cash must leave the receipt open and the screen
        // running.
        click(cash.number5Button);
        click(cash.cashButton);
        assertEquals(ReceiptStatus.OPEN, Receipt.getById(receipt.receiptId).status);
        assertFalse(cash.isFinishing());

        // The user taps the given amount again and corrects it.
        cash.givenAmountPicker.requestFocus();
        // Backspace removes the 5 already typed, so the amount becomes 20.
        click(cash.backspaceButton);
        click(cash.number2Button);
        click(cash.number0Button);
        click(cash.cashButton);
        // Polls up to 40 times at 50 ms, about 2 s, for the asynchronous payment to mark the
        // receipt paid.
        for (int i = 0; i < 40 && receipt.status != ReceiptStatus.PAYED_READONLY; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(ReceiptStatus.PAYED_READONLY, Receipt.getById(receipt.receiptId).status);
        assertEquals(20.0, receipt.getAmountGiven(), 1e-9);
        // 20.00 given − 8.20 due = 11.80 change.
        assertEquals(11.80, receipt.getAmountChange(), 1e-9);
        assertTrue(cash.isFinishing());
    }
}
