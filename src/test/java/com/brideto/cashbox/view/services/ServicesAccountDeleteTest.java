/*
 * One Robolectric test logs in an account by setting its name and password, opens the services
 * screen and presses Delete. The warning dialog's message must name the word a user types to
 * confirm the deletion. Teardown clears the started flag.
 */
package com.brideto.cashbox.view.services;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.model.tse.AlertDialog;
import app.settings3.SettingKey;

import com.brideto.cashbox.view.UserTouch;
import com.brideto.cashbox.view.main.AppStarter;
import com.pepperm.cashbox.demo.R;

/** The services screen's account Delete warns with the word that confirms a deletion. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ServicesAccountDeleteTest {

    @After
    public void leaveTheSettingsAsAFreshInstall() {
        SettingKey.CASHBOX_STARTED.setBoolean(false);
    }

    @Test
    public void deleteNamesTheWordToType() throws Exception {
        AppStarter.start();
        // Delete is offered once an account is logged in
        SettingKey.SERVICE_ACCOUNT_NAME.setValue("shop", true);
        SettingKey.SERVICE_ACCOUNT_PASSWD.setValue("secret", true);
        ServiceActivity services = Robolectric.buildActivity(ServiceActivity.class).setup().get();
        UserTouch.click(services.findViewById(R.id.accountDeleteBtn));
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        // The exact message is the warning text, a colon and the confirming word.
        assertEquals("Services account delete warning: Services account delete ASCII", warning.messageView.getText().toString());
    }
}
