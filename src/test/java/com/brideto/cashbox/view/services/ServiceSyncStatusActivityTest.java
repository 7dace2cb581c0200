package com.brideto.cashbox.view.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.brideto.cashbox.view.UserTouch;
import com.brideto.cashbox.view.main.AppStarter;
import com.pepperm.cashbox.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The sync status screen opens on a fresh install and closes with its close button. Its only way in,
 * the register's network traffic image, shows only while a sync has work (licensed network feature,
 * a service account and sync on), which a fresh install has no switch for: the licence screen hides
 * the network feature's demo switch until that feature is licensed. So the screen is opened directly.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ServiceSyncStatusActivityTest {

    @Test
    public void statusOpensOnAFreshInstallAndTheCloseButtonClosesIt() throws Exception {
        AppStarter.start();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ServiceSyncStatusActivity.class);
        ServiceSyncStatusActivity status = Robolectric.buildActivity(ServiceSyncStatusActivity.class, open).setup().get();
        assertFalse(status.isFinishing());
        UserTouch.click(status.findViewById(R.id.closeBtn));
        assertTrue(status.isFinishing());
    }
}
