/*
 * Shows a number picker for a count of days and hands the chosen count back to the caller. The
 * picker starts from the "number" intent extra, or 1 when it is absent, and is kept between 1 and
 * Integer.MAX_VALUE in steps of 1. The close button returns the parsed value under the same
 * "number" key with RESULT_OK and finishes the activity, so the caller reads the result with the
 * key it sent.
 */
package com.brideto.cashbox.view.general.dateintervalpicker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.pepperm.cashbox.demo.R;

import app.notification.ThemedActivity;

public class DateIntervalLastDaysActivity extends ThemedActivity {
    public NumberPickerWithLabel numberPicker;

    public void onCloseBtnClick(View v) {
        Intent intent = new Intent();
        intent.putExtra("number", (int)numberPicker.parseValue(true));
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        this.useLocalTheme = true;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_date_interval_last_days);
        this.numberPicker = findViewById(R.id.numberPicker);

        // The starting value is set before the bounds, and the default of 1 matches the minimum
        // set on the next line.
        numberPicker.setValue(getIntent().getIntExtra("number", 1), false, true);
        numberPicker.setMinValue(1);
        numberPicker.setMaxValue(Integer.MAX_VALUE);
        numberPicker.setStepSize(1);
    }
}
