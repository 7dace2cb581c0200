/*
 * Opens the time record overview after AppStarter.start and checks that every command in its grid
 * renders as a TextView carrying an icon. The @After resets CASHBOX_STARTED.
 */
package com.brideto.cashbox.view.timeRecording;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings3.SettingKey;
import com.brideto.cashbox.view.main.AppStarter;
import com.brideto.cashbox.view.UserTouch;
import org.robolectric.annotation.Config;

/** The time record overview's command buttons (back, lock screen, ...) show their icons. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class TimeRecordOverviewActivityTest {

    @After
    public void leaveTheSettingsAsAFreshInstall() {
        SettingKey.CASHBOX_STARTED.setBoolean(false);
    }

    @Test
    public void commandButtonsShowTheirIcons() throws Exception {
        AppStarter.start();
        TimeRecordOverviewActivity overview = Robolectric.buildActivity(TimeRecordOverviewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TimeRecordOverviewActivity.class)).setup().get();
        UserTouch.assertReachable(overview.commandListGridView);
        ListAdapter commands = overview.commandListGridView.getAdapter();
        // Without this guard, an empty grid would pass the loop untested.
        assertTrue(commands.getCount() > 0);
        for (int i = 0; i < commands.getCount(); i++) {
            TextView button = (TextView) commands.getView(i, null, overview.commandListGridView);
            Drawable icon = null;
            // getCompoundDrawables returns four slots: left, top, right and bottom. The loop keeps
            // the last non-null slot, so an icon on any side passes.
            for (Drawable d : button.getCompoundDrawables()) {
                icon = d != null ? d : icon;
            }
            // The button text is the failure message, naming the command that has no icon.
            assertNotNull(button.getText().toString(), icon);
        }
    }
}
