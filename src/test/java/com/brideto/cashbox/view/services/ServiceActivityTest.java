/*
 * Robolectric tests for the services screen at 1280 by 800 landscape, opened directly after
 * starting the app. The first test checks that without an account only the login and
 * account-creation buttons are reachable, while sync and delete are hidden. The second test opens
 * the info tab, sets the server address through an input dialog, and checks both the stored
 * setting and the text shown.
 */
package com.brideto.cashbox.view.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import app.model.tse.AlertDialog;
import app.settings3.SettingKey;
import com.brideto.cashbox.view.UserTouch;
import com.brideto.cashbox.view.main.AppStarter;
import com.pepperm.cashbox.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The services screen without a service account (the settings offer it once the network feature is
 * licensed, so it is opened directly): its sync tab offers logging in, its info tab sets the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ServiceActivityTest {

    /**
     * Each test gets a fresh app start and screen; the looper is idled through the close button's
     * view so the screen's posted setup has run.
     */
    private static ServiceActivity open() throws Exception {
        AppStarter.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServiceActivity.class);
        ServiceActivity screen = Robolectric.buildActivity(ServiceActivity.class, intent).setup().get();
        UserTouch.idle(screen.closeButton);
        return screen;
    }

    @Test
    public void withoutAnAccountOnlyLoginAndAccountCreationAreOffered() throws Exception {
        ServiceActivity screen = open();
        UserTouch.assertReachable(screen.findViewById(R.id.accountLoginBtn));
        UserTouch.assertReachable(screen.findViewById(R.id.accountCreateBtn));
        assertFalse(screen.findViewById(R.id.serviceSyncNowBtn).isShown());
        assertFalse(screen.findViewById(R.id.accountDeleteBtn).isShown());
    }

    @Test
    public void infoTabSetsTheServerAddress() throws Exception {
        ServiceActivity screen = open();
        // The third tab, index 2, is the info tab.
        UserTouch.click(screen.tabContainer.getChildAt(2));
        UserTouch.click(screen.findViewById(R.id.serverURLEditBtn));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        UserTouch.type(dialog.inputField, "http://127.0.0.1:9");
        UserTouch.click(dialog.positiveButton);
        // Confirming the dialog both saves the setting and updates the displayed address.
        assertEquals("http://127.0.0.1:9", SettingKey.SERVICE_SERVER_BASEURL.getValue());
        String shown = ((TextView) screen.findViewById(R.id.serverUrlText)).getText().toString();
        assertTrue(shown, shown.contains("http://127.0.0.1:9"));
    }
}
