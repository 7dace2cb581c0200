/*
 * One Robolectric test drives the product group screen's New, Copy and Delete buttons and checks
 * the results after reading them back from the database. The test creates a group, names it Drinks
 * and gives it a parent, then copies it. It clears the group cache to reload the copy, and finally
 * deletes the copy through the confirmation dialog.
 */
package com.brideto.cashbox.view.productgroups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import app.async.ItemStatus;
import app.model.tse.AlertDialog;
import app.product.ProductGroup;
import com.brideto.cashbox.view.UserTouch;
import com.brideto.cashbox.view.main.AppStarter;
import com.pepperm.cashbox.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The product group screen's New, Copy and Delete buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ProductGroupsActivityTest {

    @Test
    public void newCopyAndDeleteButtonsCreateCopyAndDeleteGroups() {
        // The screen binds to the sync service.
        AppStarter.host();
        ProductGroupsActivity activity = Robolectric.buildActivity(ProductGroupsActivity.class).setup().get();
        UserTouch.click(activity.newButton);
        ProductGroup parent = ProductGroup.createNew();
        ProductGroup original = activity.currentGroup;
        // An id other than -1 shows that New produced a stored group.
        assertNotEquals(-1L, original.groupId);
        UserTouch.type(activity.nameInput, "Drinks");
        // The parent is set on the model rather than through the screen, so the copy must take it
        // from the group itself.
        original.setParentId(parent.groupId);

        UserTouch.click(activity.copyButton);
        ProductGroup copy = activity.currentGroup;
        assertNotEquals(original.groupId, copy.groupId);
        // The copy's name is the original's name, a space and the lbl_copy text.
        String copyName = "Drinks " + activity.getString(R.string.lbl_copy);
        assertEquals(copyName, copy.getText());

        ProductGroup.reset(); // written to the database and read back
        ProductGroup loaded = ProductGroup.getById(copy.groupId);
        assertEquals(copyName, loaded.getText());
        assertEquals(parent.groupId, loaded.parentId);
        // 0xFF333333 is an opaque ARGB colour; the copy is expected to have it as its background
        // after the reload.
        assertEquals(0xFF333333, loaded.getBgColor());
        assertEquals("Drinks", ProductGroup.getById(original.groupId).getText());

        // a deleted group's fields leave the screen with it
        UserTouch.click(activity.deleteButton);
        // Delete asks for confirmation; its positive button confirms.
        UserTouch.click(((AlertDialog) ShadowDialog.getLatestDialog()).positiveButton);
        assertEquals(ItemStatus.DELETED, copy.status);
        // With its group deleted, the form's name field is no longer shown.
        assertFalse(activity.nameInput.isShown());
    }
}
