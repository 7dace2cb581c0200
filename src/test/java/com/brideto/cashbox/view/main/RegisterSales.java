package com.brideto.cashbox.view.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.async.ReceiptStatus;
import app.product.Product;
import app.product.ProductType;
import app.receipt.Receipt;

import com.brideto.cashbox.view.UserTouch;

/**
 * Sales at the register as the statistics tests need them: the app started, products as the
 * product dialog creates them, booked on the current receipt and paid in cash.
 */
public final class RegisterSales {

    public final MainActivity main;

    public RegisterSales() throws Exception {
        Intent next = AppStarter.start();
        // Not resumed: onResume loads the brand banner, an asset the tree does not hold.
        main = Robolectric.buildActivity(MainActivity.class, next).create().start().postCreate(null).get();
    }

    public static Product product(String text, double price, double purchasePrice) {
        Product product = Product.createNew();
        product.setProductType(ProductType.PRODUCT_STANDARD);
        product.setTextShort(text);
        product.setGroup(-1L);
        product.setSalesPrice(price);
        product.setPurchasePrice(purchasePrice);
        return product;
    }

    public Receipt book(Product product, double quantity) {
        main.addReceiptPosition(product.productId, quantity, null, null, null, false, false, false, false);
        shadowOf(Looper.getMainLooper()).idle();
        return main.receiptDisplay.getReceipt();
    }

    public void payInCash(Receipt receipt, double given) throws Exception {
        Intent intent = new Intent(main, CashActivity.class).putExtra("receiptID", receipt.receiptId);
        CashActivity cash = Robolectric.buildActivity(CashActivity.class, intent).setup().get();
        cash.paymentState.amountGiven = given;
        // The cash button books a cash payment (payment method "").
        UserTouch.click(cash.cashButton);
        waitFor(() -> receipt.status == ReceiptStatus.PAYED_READONLY);
    }

    /** Two receipts paid in cash: Coffee 3.50 x2 + Cake 2.80, and Cake 2.80 x2 (15.40 in all). */
    public Product[] sellCoffeeAndCake() throws Exception {
        Product coffee = product("Coffee", 3.50, 1.20);
        Product cake = product("Cake", 2.80, 1.00);
        book(coffee, 2.0);
        payInCash(book(cake, 1.0), 10.0);
        payInCash(book(cake, 2.0), 10.0);
        return new Product[] {coffee, cake};
    }

    /**
     * Runs the main looper until the condition holds (background tasks post their results there,
     * dialogs close after a delay).
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }
}
