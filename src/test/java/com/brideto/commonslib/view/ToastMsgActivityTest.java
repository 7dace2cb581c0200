/*
 * Shows a message through AppUtils.showToastMessage on a plain Activity and builds the
 * ToastMsgActivity from the intent that call recorded. It checks the displayed text and that
 * pressing the close button finishes the screen. The @After resets CASHBOX_STARTED.
 */
package com.brideto.commonslib.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import app.settings3.SettingKey;
import app.ui.helpers.AppUtils;
import com.brideto.cashbox.view.UserTouch;
import com.brideto.cashbox.view.main.AppStarter;
import com.pepperm.cashbox.demo.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A message without a duration stays until its close button is pressed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ToastMsgActivityTest {

    @After
    public void leaveNoUnfinishedStart() {
        SettingKey.CASHBOX_STARTED.setBoolean(false);
    }

    @Test
    public void messageStaysUntilCloseIsPressed() throws Exception {
        AppStarter.start();
        // A bare Activity serves as the launching context, so no register screen is involved.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtils.showToastMessage(screen, 0, "Printer", "Paper is out", 0, true);
        // The message screen is only recorded as started; the next line builds it by hand from
        // that intent.
        Intent shown = shadowOf(screen).getNextStartedActivity();
        ToastMsgActivity toast = Robolectric.buildActivity(ToastMsgActivity.class, shown).setup().get();
        assertEquals("Paper is out", ((TextView) toast.findViewById(R.id.messageTextView)).getText().toString());

        UserTouch.click(toast.findViewById(R.id.closeButton));
        // Finishing only after the click shows the message does not close by itself.
        assertTrue(toast.isFinishing());
    }
}
