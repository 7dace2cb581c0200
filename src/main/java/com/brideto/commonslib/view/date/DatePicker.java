/*
 * A horizontal compound view that inflates a layout of day, month and year spinners plus hour and
 * minute spinners with separator text views, and mirrors one DateTime into them. setDate stores
 * the date and pushes its fields into the spinners. Changes in each spinner go to a
 * DatePickerFieldAdjuster built with this picker and its own field index. Two public flags choose
 * which groups are shown. They reach the screen only when updateVisibility runs, which
 * setEnableDateSelection and updateTimeSelection both call.
 */
package com.brideto.commonslib.view.date;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brideto.commonslib.view.NumberSpinner;
import com.pepperm.cashbox.demo.R;

import datepicker.DatePickerFieldAdjuster;

import time.DateTime;

public class DatePicker extends LinearLayout {
    public final static int HORIZONTAL = LinearLayout.HORIZONTAL;
    public final NumberSpinner dayPicker;
    public final TextView firstDateDot;
    public final NumberSpinner monthPicker;
    public final TextView secondDateDot;
    public final NumberSpinner yearPicker;
    public final NumberSpinner hourPicker;
    public final TextView timeDots;
    public final NumberSpinner minutePicker;
    /**
     * Read only by updateVisibility, so assigning it directly changes nothing on screen until
     * updateVisibility or updateTimeSelection runs. The constructor never applies it, so at first
     * the layout's own visibility holds.
     */
    public boolean timeSelectionEnabled = false;
    /**
     * Same rule as timeSelectionEnabled: it is applied only through updateVisibility, for example
     * via setEnableDateSelection.
     */
    public boolean dateSelectionEnabled = true;
    /**
     * Null until setDate is called; while it is null, updateSpinners leaves every spinner as it
     * was.
     */
    public DateTime date = null;

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs, 0, 0);
        setOrientation(HORIZONTAL);
        // Inflating with this as root attaches the children directly to this layout, so the
        // findViewById calls below can find them; the lookups must come after this step.
        LayoutInflater.from(context)

                .inflate(R.layout.fragment_datepicker, this);

        dayPicker = findViewById(R.id.dayPicker);
        firstDateDot = findViewById(R.id.firstDateDot);
        monthPicker = findViewById(R.id.monthPicker);
        secondDateDot = findViewById(R.id.secondDateDot);
        yearPicker = findViewById(R.id.yearPicker);
        hourPicker = findViewById(R.id.hourPicker);
        timeDots = findViewById(R.id.timeDots);
        minutePicker = findViewById(R.id.minutePicker);
        // The index tells each adjuster which field it serves: day 0, month 1, year 2, hour 3,
        // minute 4.
        dayPicker.setOnValueChangedListener(new DatePickerFieldAdjuster(this, 0));
        monthPicker.setOnValueChangedListener(new DatePickerFieldAdjuster(this, 1));
        yearPicker.setOnValueChangedListener(new DatePickerFieldAdjuster(this, 2));
        hourPicker.setOnValueChangedListener(new DatePickerFieldAdjuster(this, 3));
        minutePicker.setOnValueChangedListener(new DatePickerFieldAdjuster(this, 4));
    }

    public final void updateVisibility() {
        View timeDots = this.timeDots;
        View minutePicker = this.minutePicker;
        View hourPicker = this.hourPicker;
        // GONE rather than INVISIBLE, so a hidden group takes no room in the horizontal row. The
        // two groups are independent, so with both flags false nothing is shown.
        if (timeSelectionEnabled) {
            hourPicker.setVisibility(VISIBLE);
            minutePicker.setVisibility(VISIBLE);
            timeDots.setVisibility(VISIBLE);
        } else {
            hourPicker.setVisibility(GONE);
            minutePicker.setVisibility(GONE);
            timeDots.setVisibility(GONE);
        }

        View firstDateDot = this.firstDateDot;
        View secondDateDot = this.secondDateDot;
        View dayPicker = this.dayPicker;
        View monthPicker = this.monthPicker;
        View yearPicker = this.yearPicker;
        if (dateSelectionEnabled) {
            dayPicker.setVisibility(VISIBLE);
            monthPicker.setVisibility(VISIBLE);
            yearPicker.setVisibility(VISIBLE);
            firstDateDot.setVisibility(VISIBLE);
            secondDateDot.setVisibility(VISIBLE);
        } else {
            dayPicker.setVisibility(GONE);
            monthPicker.setVisibility(GONE);
            yearPicker.setVisibility(GONE);
            firstDateDot.setVisibility(GONE);
            secondDateDot.setVisibility(GONE);
        }
    }

    public final void updateSpinners() {
        if (date == null) {
            return;
        }
        // Values pass through unchanged, so each spinner's range has to cover the numbers DateTime
        // returns for that field.
        dayPicker.setValue(date.getDayOfMonth(), false);
        monthPicker.setValue(date.getMonthOfYear(), false);
        yearPicker.setValue(date.getYear(), false);
        // Hour and minute are read by applying the chronology's fields to the raw millis instead
        // of through DateTime getters.
        hourPicker.setValue(date.chronology.hourOfDay().get(date.millis), false);
        minutePicker.setValue(date.chronology.minuteOfHour().get(date.millis), false);
    }

    public DateTime getDate() {
        return date;
    }

    public void setDate(DateTime date) {
        this.date = date;
        // Passing null stores null and leaves the spinners showing the previous values.
        updateSpinners();
    }

    public void setEnableDateSelection(boolean enableDateSelection) {
        dateSelectionEnabled = enableDateSelection;
        updateVisibility();
    }

    /**
     * Only reapplies visibility, so set timeSelectionEnabled before calling it.
     */
    public final void updateTimeSelection() {
        updateVisibility();
    }

    /**
     * Refreshes the spinner values only; visibility is not touched.
     */
    public final void updateViews() {
        updateSpinners();
    }
}
