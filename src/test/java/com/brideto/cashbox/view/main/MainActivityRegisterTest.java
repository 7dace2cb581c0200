/*
 * Books a coffee product on MainActivity's receipt and then pays, refuses or cancels that receipt.
 * Each setup starts the app through AppStarter and creates a 3.57 coffee product. bookCoffee adds
 * it and idles the looper before reading the current receipt. payInCash opens CashActivity for the
 * receipt, sets the given amount directly and presses cash, then polls for the paid state. The
 * tests check merging and forced single lines, change, refusal of too little cash, and
 * cancellation of open and paid receipts.
 */
package com.brideto.cashbox.view.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.action.ReceiptOpenAction;
import app.async.ReceiptStatus;
import app.product.Product;
import app.product.ProductType;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.receipt.position.ReceiptPositionProcedures;
import app.settings3.PaymentMethod;
import app.settings3.SettingKey;

import com.brideto.cashbox.view.UserTouch;

/**
 * The register: after the start MainActivity shows the register, products are booked on the
 * current receipt, the receipt is paid in cash or cancelled. The app runs unlicensed (demo).
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityRegisterTest {

    private MainActivity main;
    /**
     * The one product every test books; created before MainActivity is built.
     */
    private Product coffee;

    @Before
    public void startTheRegister() throws Exception {
        Intent next = AppStarter.start();
        // As the product dialog creates one: standard product, 3.57, 19 % tax.
        coffee = Product.createNew();
        coffee.setProductType(ProductType.PRODUCT_STANDARD);
        coffee.setTextShort("Coffee");
        coffee.setGroup(-1L);
        coffee.setSalesPrice(3.57);
        coffee.setTaxPercentage(19.0);
        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    @After
    public void leaveTheSettingsAsAFreshInstall() {
        SettingKey.CASHBOX_STARTED.setBoolean(false);
    }

    /**
     * forceSingle is passed through so a booking can be kept apart from an existing coffee line
     * instead of merged into it.
     */
    private Receipt bookCoffee(double quantity, boolean forceSingle) {
        main.addReceiptPosition(coffee.productId, quantity, null, null, null, forceSingle, false, false, false);
        shadowOf(Looper.getMainLooper()).idle();
        return main.receiptDisplay.getReceipt();
    }

    @Test
    public void productButtonCreatesAReceiptAndMergesTheSameProduct() {
        // A receipt id of -1 means no receipt has been stored yet.
        assertEquals(-1L, main.receiptDisplay.getReceipt().receiptId);
        Receipt receipt = bookCoffee(2.0, false);
        assertNotEquals(-1L, receipt.receiptId);
        assertEquals(ReceiptStatus.OPEN, receipt.status);
        bookCoffee(1.0, false);
        // The second booking of the same product adds to the first line: 2 + 1 = 3 on one
        // position.
        assertEquals(1, receipt.getPositions().size());
        ReceiptPosition pos = receipt.getPositions().get(0);
        assertEquals(3.0, pos.quantity, 1e-9);
        assertEquals(3.57, pos.salesPricePerUnit, 1e-9);
        // The demo edition books without tax: net and gross are the same.
        assertEquals(0.0, pos.taxPercentage, 1e-9);
        // 3 × 3.57 = 10.71, with no tax added.
        assertEquals(10.71, receipt.getAmountSumGross(), 1e-9);
        assertEquals(10.71, receipt.getAmountSumNet(), 1e-9);
        // A forced single line is a new position.
        bookCoffee(1.0, true);
        assertEquals(2, receipt.getPositions().size());
        // The extra single coffee adds 3.57: 10.71 + 3.57 = 14.28.
        assertEquals(14.28, receipt.getAmountSumGross(), 1e-9);
    }

    /**
     * Sets the given amount on the payment state directly, bypassing the number pad. The polling
     * stops early once the receipt is paid; a refused payment runs the full 40 rounds, about 2 s.
     */
    private CashActivity payInCash(Receipt receipt, double given) throws Exception {
        Intent intent = new Intent(main, CashActivity.class).putExtra("receiptID", receipt.receiptId);
        CashActivity cash = Robolectric.buildActivity(CashActivity.class, intent).setup().get();
        cash.paymentState.amountGiven = given;
        UserTouch.click(cash.cashButton);
        for (int i = 0; i < 40 && receipt.status != ReceiptStatus.PAYED_READONLY; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return cash;
    }

    @Test
    public void cashPaymentPaysTheReceiptWithChangeAndClosesTheCashScreen() throws Exception {
        Receipt receipt = bookCoffee(3.0, false);
        CashActivity cash = payInCash(receipt, 20.0);
        assertEquals(ReceiptStatus.PAYED_READONLY, Receipt.getById(receipt.receiptId).status);
        assertEquals(20.0, receipt.getAmountGiven(), 1e-9);
        // 20.00 given − 10.71 due = 9.29 change.
        assertEquals(9.29, receipt.getAmountChange(), 1e-9);
        // The cash button books without a method name, which the receipt reads as cash.
        assertEquals(PaymentMethod.CASH.name, receipt.getPaymentMethod(true));
        assertFalse(receipt.isEditable(true));
        assertTrue(cash.isFinishing());
        // The next product goes to a new receipt.
        Receipt next = bookCoffee(1.0, false);
        assertNotEquals(receipt.receiptId, next.receiptId);
        assertEquals(ReceiptStatus.OPEN, next.status);
        assertEquals(1, receipt.getPositions().size());
    }

    @Test
    public void cashShortOfTheSumIsRefusedAndTheReceiptStaysOpen() throws Exception {
        Receipt receipt = bookCoffee(3.0, false);
        // 5.00 is short of 10.71, so the receipt is never paid and no change is set.
        CashActivity cash = payInCash(receipt, 5.0);
        assertEquals(ReceiptStatus.OPEN, receipt.status);
        assertTrue(receipt.isEditable(true));
        assertFalse(cash.isFinishing());
        assertEquals(0.0, receipt.getAmountChange(), 1e-9);
    }

    @Test
    public void cancellingAnOpenReceiptCancelsItAndItsPositions() {
        Receipt receipt = bookCoffee(2.0, false);
        // The open receipt is cancelled in place, with its positions.
        ReceiptPositionProcedures.cancelReceipt(main, "", receipt);
        assertEquals(ReceiptStatus.CANCELED, Receipt.getById(receipt.receiptId).status);
        assertEquals(ReceiptStatus.CANCELED, receipt.getPositions().get(0).status);
        assertFalse(receipt.isEditable(false));
    }

    @Test
    public void cancellingAPaidReceiptBooksAnInvertedCopy() throws Exception {
        Receipt receipt = bookCoffee(3.0, false);
        payInCash(receipt, 20.0);
        ReceiptOpenAction action = ReceiptPositionProcedures.cancelReceipt(main, "", receipt);
        // A paid receipt keeps its status; the cancellation is a new receipt that points back to
        // it.
        assertEquals(ReceiptStatus.PAYED_READONLY, receipt.status);
        Receipt copy = Receipt.getById(action.receiptId);
        assertNotEquals(receipt.receiptId, copy.receiptId);
        assertEquals(receipt.receiptId, copy.referenceReceiptId);
        // Every amount of the copy is the original's negated: quantity −3, sum −10.71, given −20.
        assertEquals(-3.0, copy.getPositions().get(0).quantity, 1e-9);
        assertEquals(-10.71, copy.getAmountSumGross(), 1e-9);
        assertEquals(-20.0, copy.getAmountGiven(), 1e-9);
    }
}
