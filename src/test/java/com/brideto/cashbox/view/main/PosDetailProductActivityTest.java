/*
 * Opens the position editor for the cola line of a bread and two cola receipt, using the intent
 * that ReceiptPositionProcedures asks MainActivity to start. The number pad retypes the quantity
 * as 4 and OK closes the editor. The test checks that the new quantity reaches the position and
 * the stored receipt's sum.
 */
package com.brideto.cashbox.view.main;

import static com.brideto.cashbox.view.main.RegisterScreen.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.receipt.position.ReceiptPositionProcedures;
import app.settings3.SettingKey;

/** The position screen: the number pad beside the fields types a new quantity, OK keeps it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class PosDetailProductActivityTest {

    @After
    public void leaveTheSettingsAsAFreshInstall() {
        SettingKey.CASHBOX_STARTED.setBoolean(false);
    }

    @Test
    public void theNumberPadSetsTheQuantityAndOkKeepsIt() throws Exception {
        RegisterScreen register = new RegisterScreen();
        register.bookBreadAndTwoCola();
        Receipt receipt = register.main.receiptDisplay.getReceipt();
        // Bread was booked first, so index 1 is the cola line holding 2.
        ReceiptPosition cola = receipt.getPositions().get(1);
        ReceiptPositionProcedures.openPositionEditor(register.main, cola, null);
        Intent intent = shadowOf(register.main).getNextStartedActivity();
        assertEquals(PosDetailProductActivity.class.getName(), intent.getComponent().getClassName());
        PosDetailProductActivity detail = Robolectric.buildActivity(PosDetailProductActivity.class, intent).setup().get();

        // The user taps the quantity, clears it and types 4.
        detail.quantityPicker.valueEditText.requestFocus();
        // Backspace clears the 2 in the focused quantity field before the 4 is typed.
        click(detail.numberPad.backspaceButton);
        click(detail.numberPad.number4Button);
        click(detail.acceptButton);
        assertTrue(detail.isFinishing());
        assertEquals(4.0, cola.quantity, 1e-9);
        // 3.20 bread + 4 × 2.50 cola = 13.20.
        assertEquals(13.20, Receipt.getById(receipt.receiptId).getAmountSumGross(), 1e-9);
    }
}
