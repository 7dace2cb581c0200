/*
 * One Robolectric test adds a variant to a new product through the variant dialog. Variants need
 * the Pro edition, so the licence screen's Pro switch is flipped first. The test then creates a
 * product, opens the dialog and types Large. It toggles the internal switch and closes the dialog.
 * Finally it reads the product's first variant from the list adapter. Setup starts the app;
 * teardown clears the started flag.
 */
package com.brideto.cashbox.view.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import com.brideto.commonslib.view.ListViewWithoutScrolling;
import android.widget.EditText;

import app.product.ProductVariant;
import app.products.view.ProductVariantAdapter;
import app.settings3.SettingKey;
import com.brideto.cashbox.view.UserTouch;
import com.brideto.cashbox.view.basicsettings.LicenseActivity;
import com.brideto.cashbox.view.main.AppStarter;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.pepperm.cashbox.demo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A new product's variant is added through the variant dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ProductVariantDialogTest {

    @Before
    public void startApp() throws Exception {
        AppStarter.start();
    }

    @After
    public void leaveNoUnfinishedStart() {
        SettingKey.CASHBOX_STARTED.setBoolean(false);
    }

    @Test
    public void variantDialogAddsTheTypedVariant() {
        // variants come with the Pro edition: its demo period, as the licence screen starts it
        LicenseActivity licence = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        // Flipping the switch on the licence screen applies to screens built afterwards, so the
        // products screen is built only after it.
        UserTouch.click(((SwitchWithLabel) licence.findViewById(R.id.featureSwitch_Pro)).switchView);
        ProductsActivity screen = Robolectric.buildActivity(ProductsActivity.class).setup().get();
        // New creates the product before the variants section's Add button is used.
        UserTouch.click(screen.newBtn);
        UserTouch.click(screen.findViewById(R.id.productVariantsAddBtn));

        // The variant dialog is the latest dialog shown and must be open before it is filled in.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        UserTouch.type((EditText) dialog.findViewById(R.id.descriptionEditText), "Large");
        // Toggling the internal switch is what the assertion below reads back as the variant's
        // special flag.
        UserTouch.click(((SwitchWithLabel) dialog.findViewById(R.id.isInternalSwitch)).switchView);
        UserTouch.click(dialog.findViewById(R.id.closeButton));

        assertFalse(dialog.isShowing());
        ListViewWithoutScrolling list = screen.findViewById(R.id.productVariantsListView);
        // The new variant is the first entry in the adapter's variants list.
        ProductVariant variant = ((ProductVariantAdapter) list.getAdapter()).variants.get(0);
        assertEquals("Large", variant.getName());
        assertTrue(variant.special);
    }
}
