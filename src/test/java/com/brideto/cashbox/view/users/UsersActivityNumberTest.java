package com.brideto.cashbox.view.users;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.settings3.SettingKey;

import com.brideto.cashbox.view.UserTouch;
import com.brideto.cashbox.view.main.AppStarter;

/** The users screen: a second user given a number another user has is warned, as products are. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class UsersActivityNumberTest {

    @After
    public void leaveTheSettingsAsAFreshInstall() {
        SettingKey.CASHBOX_STARTED.setBoolean(false);
    }

    @Test
    public void aSecondUserWithTheSameNumberShowsNumberDuplicate() throws Exception {
        AppStarter.start();
        UsersActivity users = Robolectric.buildActivity(UsersActivity.class).setup().get();
        UserTouch.click(users.newBtn);
        UserTouch.type(users.nameInput, "Anna");
        UserTouch.type(users.numberInput, "4711");
        UserTouch.click(users.newBtn);
        UserTouch.type(users.numberInput, "4711");
        // The number is checked once the user moves on to the name.
        UserTouch.type(users.nameInput, "Ben");
        assertEquals("Number duplicate.: 4711", users.numberErrorText.getText().toString());
        UserTouch.assertReachable(users.numberErrorText);
    }
}
