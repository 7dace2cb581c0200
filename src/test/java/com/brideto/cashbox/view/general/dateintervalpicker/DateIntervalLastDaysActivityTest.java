/*
 * Opens the "last days" picker with 7 in its start intent, types 14 into the picker's text field
 * and taps close. The screen must return RESULT_OK with 14 under the same "number" extra, so the
 * typed value replaces the starting one.
 */
package com.brideto.cashbox.view.general.dateintervalpicker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.pepperm.cashbox.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import com.brideto.cashbox.view.UserTouch;
import org.robolectric.annotation.Config;

/** The "last days" picker returns the typed number of days when closed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class DateIntervalLastDaysActivityTest {

    @Test
    public void closeButtonReturnsTheTypedNumber() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), DateIntervalLastDaysActivity.class).putExtra("number", 7);
        DateIntervalLastDaysActivity screen = Robolectric.buildActivity(DateIntervalLastDaysActivity.class, start).setup().get();
        NumberPickerWithLabel picker = screen.findViewById(R.id.numberPicker);
        UserTouch.type(picker.valueEditText, "14");

        UserTouch.click(screen.findViewById(R.id.closeBtn));

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // -1 is only the fallback for a missing extra; a returned 14 shows the typed value came
        // back.
        assertEquals(14, shadowOf(screen).getResultIntent().getIntExtra("number", -1));
    }
}
