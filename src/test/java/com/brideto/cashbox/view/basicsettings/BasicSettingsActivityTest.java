/*
 * Opens the basic settings screen and follows two ways out of its general tab. The technical
 * details text holds one link, which starts CreditsActivity. The licence button starts
 * LicenseActivity. Each check reads the next started activity from the screen's shadow.
 */
package com.brideto.cashbox.view.basicsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.brideto.cashbox.view.UserTouch;
import com.brideto.cashbox.view.main.AppStarter;
import com.pepperm.cashbox.demo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.settings3.SettingKey;

/** The basic settings' general tab: its licence button and its technical details link. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class BasicSettingsActivityTest {

    @Before
    public void startApp() throws Exception {
        AppStarter.start();
    }

    @After
    public void leaveNoUnfinishedStart() {
        SettingKey.CASHBOX_STARTED.setBoolean(false);
    }

    @Test
    public void technicalDetailsLinkOpensTheCredits() {
        BasicSettingsActivity screen = Robolectric.buildActivity(BasicSettingsActivity.class).setup().get();
        // Runs posted main-thread work so the views hold their final text before being read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView details = screen.findViewById(R.id.appInfoTextView);
        UserTouch.assertReachable(details);
        // The text must be Spanned, or the cast fails; its whole length is searched for links.
        ClickableSpan[] links = ((Spanned) details.getText()).getSpans(0, details.getText().length(), ClickableSpan.class);
        // Exactly one link is expected.
        assertEquals(1, links.length);
        // Calls the link's onClick directly on the text view instead of simulating a touch on its
        // text.
        links[0].onClick(details);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(CreditsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void licenseButtonOpensTheLicenceScreen() {
        BasicSettingsActivity screen = Robolectric.buildActivity(BasicSettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // UserTouch.click also checks that the button can be reached.
        UserTouch.click(screen.findViewById(R.id.licenseBtn));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), next.getComponent().getClassName());
    }
}
