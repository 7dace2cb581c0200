package app.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.async.ItemStatus;
import app.settings3.SettingKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Products and product groups: created, saved and read back through the model the product screens use. */
@RunWith(RobolectricTestRunner.class)
public class ProductTest {

    @Test
    public void savedProductIsReadBackFromTheDatabase() {
        ProductGroup group = ProductGroup.createNew();
        group.setText("Drinks");
        group.save();
        Product product = Product.createNew();
        product.setProductNumber("4711");
        product.setTextShort("Tea");
        product.setGroupId(group.groupId);
        product.setSalesPrice(2.5);
        product.setSalesPrices(2, "3\n2.2;10\n"); // price level 2: 3.00, from 10 pieces 2.20
        product.setPrintDepositVoucher(true);
        product.setStatus(ItemStatus.INVISIBLE);
        product.save();

        Product.resetCache(); // runs the queued writes, then forgets every loaded product
        ProductGroup.reset();
        Product loaded = Product.getById(product.productId);
        assertNotSame(product, loaded);
        assertEquals("4711", loaded.productNumber);
        assertEquals("Tea", loaded.textShort);
        assertEquals(2.5, loaded.salesPrice, 0);
        assertEquals(3.0, loaded.getPrice(2, 9, false), 0);
        assertEquals(2.2, loaded.getPrice(2, 10, false), 0);
        assertTrue(loaded.printDepositVoucher);
        assertSame(ItemStatus.INVISIBLE, loaded.status);
        assertTrue(loaded.isChanged()); // still to be sent to the service
        assertEquals("Drinks", ProductGroup.getById(loaded.groupId).getText());
        // an invisible product is listed for editing but not in the register
        assertTrue(Product.getAllByGroup(ProductGroup.getById(group.groupId)).contains(loaded));
        assertFalse(Product.getVisible().contains(loaded));
    }

    @Test
    public void newIdsFollowTheNumberRange() {
        SettingKey.NUMBER_RANGE_MIN_ID.setLong(5000);
        SettingKey.NUMBER_RANGE_MAX_ID.setLong(5999);
        Product first;
        Product second;
        ProductGroup group;
        try {
            first = Product.createNew();
            second = Product.createNew();
            group = ProductGroup.createNew();
        } finally { // the database and the settings outlive a test
            SettingKey.NUMBER_RANGE_MIN_ID.resetValue();
            SettingKey.NUMBER_RANGE_MAX_ID.resetValue();
        }
        assertEquals(5001, first.productId);
        assertEquals(5002, second.productId);
        assertEquals(first.sortIndex + 1000, second.sortIndex);
        assertEquals(5001, group.groupId);
    }
}
