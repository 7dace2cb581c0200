package com.brideto.cashbox.view.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import com.brideto.commonslib.view.ListViewWithoutScrolling;
import android.widget.TextView;

import app.product.ProductVariant;
import app.products.view.ProductVariantAdapter;
import app.settings3.SettingKey;
import com.brideto.cashbox.view.main.AppStarter;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.pepperm.cashbox.demo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A new product's variant is added through the variant dialog. */
@RunWith(RobolectricTestRunner.class)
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
        ProductsActivity screen = Robolectric.buildActivity(ProductsActivity.class).setup().get();
        screen.newBtn.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.productVariantsAddBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((TextView) dialog.findViewById(R.id.descriptionEditText)).setText("Large");
        ((SwitchWithLabel) dialog.findViewById(R.id.isInternalSwitch)).switchView.performClick();
        dialog.findViewById(R.id.closeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        ListViewWithoutScrolling list = screen.findViewById(R.id.productVariantsListView);
        ProductVariant variant = ((ProductVariantAdapter) list.getAdapter()).variants.get(0);
        assertEquals("Large", variant.getName());
        assertTrue(variant.special);
    }
}
