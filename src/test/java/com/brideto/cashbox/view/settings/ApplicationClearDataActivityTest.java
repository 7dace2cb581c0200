/*
 * One Robolectric test opens the clear-data screen through the application's manage-space activity
 * name, as the system's app settings do. A product named Bread is created first. Confirming with
 * the wrong phrase must leave the product stored and the screen open. Confirming with the
 * lbl_deleteAllDataConfirmASCII phrase must delete it and close the screen. Each result message is
 * read from the activity that the screen starts to show it.
 */
package com.brideto.cashbox.view.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.model.tse.AlertDialog;
import app.product.Product;
import app.settings3.SettingKey;

import com.brideto.cashbox.view.UserTouch;
import com.brideto.cashbox.view.main.AppStarter;
import com.pepperm.cashbox.demo.R;

/**
 * The clear-data screen, opened as the system's app settings open it (the application's manage
 * space activity): a wrong phrase is refused, the right one deletes all data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ApplicationClearDataActivityTest {

    @After
    public void leaveTheSettingsAsAFreshInstall() {
        SettingKey.CASHBOX_STARTED.setBoolean(false);
    }

    @Test
    public void manageSpaceRefusesAWrongPhraseAndClearsWithTheRightOne() throws Exception {
        AppStarter.start();
        Product bread = Product.createNew();
        bread.setTextShort("Bread");
        Context app = RuntimeEnvironment.getApplication();
        // The activity is named by the manifest's manageSpaceActivity entry, not by the class, so
        // the test follows the same route as the system.
        Intent manageSpace = new Intent().setClassName(app,
                app.getPackageManager().getApplicationInfo(app.getPackageName(), 0).manageSpaceActivityName);

        // "delete" is a phrase that does not match, so nothing may be removed.
        ApplicationClearDataActivity screen = confirm(manageSpace, "delete");
        assertEquals("Wrong phrase.", toast(screen));
        assertFalse(screen.isFinishing());
        assertEquals("Bread", Product.getById(bread.productId).textShort);

        screen = confirm(manageSpace, app.getString(R.string.lbl_deleteAllDataConfirmASCII));
        assertEquals("Delete all data success.", toast(screen));
        assertTrue(screen.isFinishing());
        // A product that is no longer found comes back with id -1, which shows it was deleted.
        assertEquals(-1L, Product.getById(bread.productId).productId);
    }

    private static ApplicationClearDataActivity confirm(Intent manageSpace, String phrase) {
        // Each attempt builds a new screen from the same intent; its phrase dialog is the latest
        // dialog once setup has run.
        ApplicationClearDataActivity screen = Robolectric.buildActivity(ApplicationClearDataActivity.class, manageSpace).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        UserTouch.type(dialog.inputField, phrase);
        UserTouch.click(dialog.positiveButton);
        return screen;
    }

    private static String toast(ApplicationClearDataActivity screen) {
        // The message is read from the "message" extra of the next activity the screen started.
        return shadowOf(screen).getNextStartedActivity().getCharSequenceExtra("message").toString();
    }
}
