package com.brideto.cashbox.view.basicsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.brideto.cashbox.view.main.AppStarter;
import com.pepperm.cashbox.demo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.settings3.SettingKey;

/** The basic settings' general tab: its technical details link opens the credits. */
@RunWith(RobolectricTestRunner.class)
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
        shadowOf(Looper.getMainLooper()).idle();
        TextView details = screen.findViewById(R.id.appInfoTextView);
        ClickableSpan[] links = ((Spanned) details.getText()).getSpans(0, details.getText().length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(details);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(CreditsActivity.class.getName(), next.getComponent().getClassName());
    }
}
