/*
 * Robolectric tests for the product screen at 1280 by 800 landscape. The first test creates a
 * product with New and sets its short name and two prices on the model. It then copies the
 * product, clears the product cache and checks that the copy was stored with the same values. The
 * second test flips the Pro demo switch on the licence screen, which the number field needs. It
 * then enters two products with the same number and checks the duplicate warning.
 */
package com.brideto.cashbox.view.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import app.product.Product;
import com.brideto.cashbox.view.UserTouch;
import com.brideto.cashbox.view.basicsettings.LicenseActivity;
import com.brideto.cashbox.view.main.AppStarter;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.pepperm.cashbox.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The product screen's New and Copy buttons, and the warning on a product number that is taken. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ProductsActivityTest {

    @Test
    public void newAndCopyButtonsCreateAndCopyProducts() {
        // The screen binds to the sync service.
        AppStarter.host();
        ProductsActivity activity = Robolectric.buildActivity(ProductsActivity.class).setup().get();
        UserTouch.click(activity.newBtn);
        Product original = activity.selectedProduct;
        // An id other than -1 shows that New produced a stored product.
        assertNotEquals(-1L, original.productId);
        original.setTextShort("Tea");
        original.setSalesPrice(2.5);
        // A second price is set for price level 3 as a string; the copy must carry it along with
        // the base price.
        original.setSalesPrices(3, "1.9");

        UserTouch.click(activity.copyBtn);
        Product copy = activity.selectedProduct;
        assertNotEquals(original.productId, copy.productId);
        assertEquals("Tea " + activity.getString(R.string.lbl_copy), copy.textShort);
        // The copy is placed right after the original in the sort order.
        assertEquals(original.sortIndex + 1, copy.sortIndex);

        Product.resetCache(); // written to the database and read back
        Product loaded = Product.getById(copy.productId);
        assertEquals(copy.textShort, loaded.textShort);
        assertEquals(2.5, loaded.salesPrice, 0);
        // The level-3 price, set as "1.9", is read back as 1.9 from the reloaded copy.
        assertEquals(1.9, loaded.getPrice(3, 1, false), 0);
        assertEquals("Tea", Product.getById(original.productId).textShort);
    }

    @Test
    public void aNumberThatAnotherProductHasIsWarnedOfWhenTheFieldIsLeft() throws Exception {
        AppStarter.start();
        // the number field comes with the Pro edition: its demo period, as the licence screen starts it
        LicenseActivity licence = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        UserTouch.click(((SwitchWithLabel) licence.findViewById(R.id.featureSwitch_Pro)).switchView);
        ProductsActivity activity = Robolectric.buildActivity(ProductsActivity.class).setup().get();
        // Two products both get number 4711; typing the short name after the number leaves the
        // number field, which is when the warning appears.
        for (int i = 0; i < 2; i++) {
            UserTouch.click(activity.newBtn);
            UserTouch.type(activity.findViewById(R.id.productNumberEditText), "4711");
            UserTouch.type((EditText) activity.findViewById(R.id.productTextShortEditText), "Tea " + i);
        }
        TextView warning = activity.findViewById(R.id.numberErrorText);
        UserTouch.assertReachable(warning);
        // Only the start of the warning is compared, as the duplicate message may be followed by
        // more text.
        assertTrue(warning.getText().toString(),
                warning.getText().toString().startsWith(activity.getString(R.string.txt_numberDuplicate)));
    }
}
