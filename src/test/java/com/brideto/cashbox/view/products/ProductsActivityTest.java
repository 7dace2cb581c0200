package com.brideto.cashbox.view.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.product.Product;
import com.brideto.cashbox.view.main.AppStarter;
import com.pepperm.cashbox.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The product screen's New and Copy buttons. */
@RunWith(RobolectricTestRunner.class)
public class ProductsActivityTest {

    @Test
    public void newAndCopyButtonsCreateAndCopyProducts() {
        // The screen binds to the sync service.
        AppStarter.host();
        ProductsActivity activity = Robolectric.buildActivity(ProductsActivity.class).setup().get();
        activity.newBtn.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Product original = activity.selectedProduct;
        assertNotEquals(-1L, original.productId);
        original.setTextShort("Tea");
        original.setSalesPrice(2.5);
        original.setSalesPrices(3, "1.9");

        activity.copyBtn.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Product copy = activity.selectedProduct;
        assertNotEquals(original.productId, copy.productId);
        assertEquals("Tea " + activity.getString(R.string.lbl_copy), copy.textShort);
        assertEquals(original.sortIndex + 1, copy.sortIndex);

        Product.resetCache(); // written to the database and read back
        Product loaded = Product.getById(copy.productId);
        assertEquals(copy.textShort, loaded.textShort);
        assertEquals(2.5, loaded.salesPrice, 0);
        assertEquals(1.9, loaded.getPrice(3, 1, false), 0);
        assertEquals("Tea", Product.getById(original.productId).textShort);
    }
}
