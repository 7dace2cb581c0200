package com.brideto.cashbox.view.productgroups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.product.ProductGroup;
import com.brideto.cashbox.view.main.AppStarter;
import com.pepperm.cashbox.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The product group screen's New and Copy buttons. */
@RunWith(RobolectricTestRunner.class)
public class ProductGroupsActivityTest {

    @Test
    public void newAndCopyButtonsCreateAndCopyGroups() {
        // The screen binds to the sync service.
        AppStarter.host();
        ProductGroupsActivity activity = Robolectric.buildActivity(ProductGroupsActivity.class).setup().get();
        activity.newButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ProductGroup parent = ProductGroup.createNew();
        ProductGroup original = activity.currentGroup;
        assertNotEquals(-1L, original.groupId);
        original.setText("Drinks");
        original.setParentId(parent.groupId);

        activity.copyButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ProductGroup copy = activity.currentGroup;
        assertNotEquals(original.groupId, copy.groupId);
        String copyName = "Drinks " + activity.getString(R.string.lbl_copy);
        assertEquals(copyName, copy.getText());

        ProductGroup.reset(); // written to the database and read back
        ProductGroup loaded = ProductGroup.getById(copy.groupId);
        assertEquals(copyName, loaded.getText());
        assertEquals(parent.groupId, loaded.parentId);
        assertEquals(0xFF333333, loaded.getBgColor());
        assertEquals("Drinks", ProductGroup.getById(original.groupId).getText());
    }
}
