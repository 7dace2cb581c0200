/*
 * Tests three receipt commands on a register started with the Pro demo switched on. Customer puts
 * a customer on the receipt, and Cancel cancels the receipt after a confirmation. Receipt split
 * moves an amount onto a receipt of its own. Each test books Bread 3.20 and two Cola 2.50 through
 * RegisterScreen, then works the command through its dialogs and reads the result from the receipt
 * display.
 */
package com.brideto.cashbox.view.main;

import static com.brideto.cashbox.view.main.RegisterScreen.click;
import static com.brideto.cashbox.view.main.RegisterScreen.positionRows;
import static com.brideto.cashbox.view.main.RegisterScreen.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import app.async.ReceiptStatus;
import app.customer.Customer;
import app.model.tse.AlertDialog;
import app.model.tse.NumberPickerDialog;
import app.receipt.Receipt;
import app.settings3.PendingTask;
import app.settings3.SettingKey;

import com.brideto.cashbox.view.UserTouch;
import com.pepperm.cashbox.demo.R;

/**
 * The register's receipt commands with the Pro demo switched on: Customer puts the chosen customer
 * on the receipt, Cancel cancels the receipt once confirmed, Receipt split moves parts of the receipt
 * to receipts of their own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class RegisterCommandsTest {

    /**
     * A fresh register and its main activity are created before each test.
     */
    private RegisterScreen register;
    private MainActivity main;

    /**
     * switchOnDemos goes through Settings, Basic settings and Licence, then resumes and lays out
     * the register, so each test starts on a resumed main screen.
     */
    @Before
    public void startTheRegisterWithTheProDemo() throws Exception {
        register = new RegisterScreen();
        main = register.main;
        register.switchOnDemos(R.id.featureSwitch_Pro);
    }

    @After
    public void leaveTheSettingsAsAFreshInstall() {
        SettingKey.CASHBOX_STARTED.setBoolean(false);
    }

    @Test
    public void customerCommandPutsTheChosenCustomerOnTheReceipt() {
        Customer.createNext().setName("Anna");
        // saved as on leaving the customer screen; customers optional, as the receipts settings offer
        PendingTask.runAllPending();
        SettingKey.CUSTOMER_HANDLING.setInt(1);
        register.bookBreadAndTwoCola();
        // Taps Customer, picks Anna on the customer screen and delivers that screen's result back
        // to the register.
        register.chooseCustomer("Anna");
        // Row 0 of the receipt list is the receipt head, where the chosen customer is shown.
        String head = texts(main.receiptDisplay.listView.getChildAt(0));
        assertTrue(head, head.contains("Anna"));
    }

    @Test
    public void cancelAsksAndLeavesTheReceiptCancelled() {
        register.bookBreadAndTwoCola();
        Receipt receipt = main.receiptDisplay.getReceipt();
        // Cancel asks first, and the asserts check the question's text before confirming it.
        click(register.command(main.getString(R.string.lbl_cmdReceiptCancel)));
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.txt_receiptCancelWarning), question.messageView.getText().toString());
        click(question.positiveButton);
        // The receipt object was taken before cancelling, so the status is checked on that same
        // receipt.
        assertEquals(ReceiptStatus.CANCELED, receipt.status);
    }

    @Test
    public void splitMovesEachPartToAnOpenReceiptOfItsOwn() throws Exception {
        register.bookBreadAndTwoCola();
        // Receipt split lives in the more-menu, which moreCommand opens before the label is looked
        // up.
        click(register.moreCommand(main.getString(R.string.lbl_receiptSplit)));
        // Splitting off 3.20 leaves Bread 3.20 on the shown receipt and the two Cola (2 x 2.50 =
        // 5.00) on the split display.
        splitOff("3.20");
        assertEquals(Collections.singletonList("1 pcs Bread 3.20"), positionRows(main.receiptDisplay));
        assertEquals("Sum 5.00", main.splitReceiptDisplay.sumText.getText().toString());
        Receipt paid = main.receiptDisplay.getReceipt();
        // Pays the 3.20 receipt through the cash screen and returns to the register.
        register.payInCash();
        // the next part goes to a new receipt, not to the paid one
        splitOff("2.50");
        // Splitting 2.50 off the remaining 5.00 opens a new receipt, so each display shows 2.50.
        assertNotEquals(paid.receiptId, main.receiptDisplay.getReceipt().receiptId);
        assertEquals("Sum 2.50", main.receiptDisplay.sumText.getText().toString());
        assertEquals("Sum 2.50", main.splitReceiptDisplay.sumText.getText().toString());
    }

    /**
     * Taps the split amount button, types the amount into the number picker of the latest dialog
     * and confirms it with OK.
     */
    private void splitOff(String amount) {
        click(main.splitAmountButton);
        NumberPickerDialog dialog = (NumberPickerDialog) ShadowDialog.getLatestDialog();
        UserTouch.type(dialog.numberPicker.valueEditText, amount);
        click(dialog.findViewById(R.id.okBtn));
    }
}
