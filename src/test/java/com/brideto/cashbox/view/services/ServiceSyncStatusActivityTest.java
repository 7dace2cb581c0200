package com.brideto.cashbox.view.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.brideto.cashbox.view.main.AppStarter;
import com.brideto.cashbox.view.main.MainActivity;
import com.pepperm.cashbox.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The register's sync status screen opens on a fresh install and closes with its close button. */
@RunWith(RobolectricTestRunner.class)
public class ServiceSyncStatusActivityTest {

    @Test
    public void statusOpensOnAFreshInstallAndTheCloseButtonClosesIt() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, AppStarter.start()).setup().get();
        main.networkTrafficImage.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        ServiceSyncStatusActivity status = Robolectric.buildActivity(ServiceSyncStatusActivity.class, next).setup().get();
        assertFalse(status.isFinishing());
        status.findViewById(R.id.closeBtn).performClick();
        assertTrue(status.isFinishing());
    }
}
