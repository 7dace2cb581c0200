/*
 * Robolectric tests of ReceiptPositionProcedures.updateBookingBalance: the first books a warehouse
 * product's quantities on a type 1 balance, the second a coupon's value on a type 2 balance. Each
 * call passes the old and new quantity, price and a third pair, then the old and new receipt
 * status. The tests check the running stock or value, that it survives finalizeReceiptSave and
 * reset, and that a cancellation or a standard product leaves stock at zero.
 */
package app.receipt.position;

import com.brideto.cashbox.view.main.AppStarter;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import app.async.ReceiptStatus;
import app.product.Product;
import app.product.ProductType;
import app.receipt.Balance;
import app.receipt.BalancePosition;
import app.settings3.SettingKey;
import com.brideto.cashbox.view.main.ApplicationStartActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Receipt positions book stock on a warehouse and value on a coupon, as the register does. */
@RunWith(RobolectricTestRunner.class)
public class BalanceBookingTest {

    private static final ReceiptStatus OPEN = ReceiptStatus.OPEN;

    @Before
    public void startApp() throws Exception {
        AppStarter.start();
    }

    /**
     * A new product of the given type, which decides whether a booking applies.
     */
    private static Product product(ProductType type) {
        Product product = Product.createNew();
        product.setProductType(type);
        return product;
    }

    /**
     * Total quantity of the product's position on that balance, found with an empty first key.
     */
    private static double stock(Balance warehouse, Product product) {
        return BalancePosition.find("", warehouse.id, product.productId).getTotalQuantity();
    }

    @After
    public void leaveNoUnfinishedStart() {
        // the settings outlive the test: leave no unfinished start for the next one
        SettingKey.CASHBOX_STARTED.setBoolean(false);
    }

    @Test
    public void soldQuantityLeavesTheWarehouseAndIsKeptAfterTheReceiptIsSaved() {
        Balance warehouse = Balance.create(1);
        Product product = product(ProductType.PRODUCT_WITH_WAREHOUSE);

        // Quantity 0 to 3 takes the warehouse to -3; then 3 to 5 books only the 2 more, giving -5.
        ReceiptPositionProcedures.updateBookingBalance(product, warehouse, 0, 3, 0, 2.5, 0, 20, OPEN, OPEN);
        assertEquals(-3.0, stock(warehouse, product), 1e-9);
        ReceiptPositionProcedures.updateBookingBalance(product, warehouse, 3, 5, 2.5, 2.5, 20, 20, OPEN, OPEN);
        assertEquals(-5.0, stock(warehouse, product), 1e-9);

        // Writes the bookings and drops the cached positions, so the next stock look-up reads
        // stored data.
        BalancePosition.finalizeReceiptSave();
        BalancePosition.reset();
        assertEquals(-5.0, stock(warehouse, product), 1e-9);

        // The status goes from open to cancelled with the quantity unchanged, which takes all 5
        // back: stock 0.
        ReceiptPositionProcedures.updateBookingBalance(product, warehouse, 5, 5, 2.5, 2.5, 20, 20, OPEN, ReceiptStatus.CANCELED);
        assertEquals(0.0, stock(warehouse, product), 1e-9);
        // a standard product keeps no stock
        Product standard = product(ProductType.PRODUCT_STANDARD);
        ReceiptPositionProcedures.updateBookingBalance(standard, warehouse, 0, 2, 0, 1, 0, 0, OPEN, OPEN);
        assertEquals(0.0, stock(warehouse, standard), 1e-9);
    }

    @Test
    public void couponValueIsChargedBySaleAndLoweredByRedemption() {
        Balance coupon = Balance.create(2);
        Product voucher = product(ProductType.COUPON);

        // sold for 50.00 gross (no tax)
        ReceiptPositionProcedures.updateBookingBalance(voucher, coupon, 0, 1, 0, 50, 0, 0, OPEN, OPEN);
        assertEquals(50.0, coupon.totalValue(), 1e-9);
        // redeemed: 20.00 paid with it
        ReceiptPositionProcedures.updateBookingBalance(voucher, coupon, 0, -1, 0, 20, 0, 0, OPEN, OPEN);
        // Quantity -1 at 20 lowers the value: 50 - 20 = 30.
        assertEquals(30.0, coupon.totalValue(), 1e-9);

        BalancePosition.finalizeReceiptSave();
        BalancePosition.reset();
        // Read back by id after the reset, the coupon still holds 30.
        assertEquals(30.0, Balance.findById(coupon.id).totalValue(), 1e-9);
    }
}
