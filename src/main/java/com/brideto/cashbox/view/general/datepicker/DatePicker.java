/*
 * Provides a compound date and time picker made of five label number pickers: day, month, year,
 * hour and minute. The current value is held in one DateTime. Each picker's listener builds a new
 * DateTime with the changed field, then calls updatePickers, which writes every field back into
 * the pickers. This shows clamped or rejected values right away. The listeners use date without a
 * null check, so setDate must be called before the user changes a picker. The two visibility flags
 * control which pickers and separators are shown.
 */
package com.brideto.cashbox.view.general.datepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;

import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.pepperm.cashbox.demo.R;

import ac.DateTimeFormat;
import ac.DateTimeFormatter;
import app.model.tse.ValueChangeListener;

import app.files2.Utility;

import time.DateTime;

public class DatePicker  extends RelativeLayout {
    private NumberPickerWithLabel dayPicker;
	private NumberPickerWithLabel monthPicker;
	private NumberPickerWithLabel yearPicker;
	private NumberPickerWithLabel hourPicker;
	private NumberPickerWithLabel minutePicker;

	private TextView firstDateDot;
	private TextView secondDateDot;
	private TextView timeDots;

	private boolean timeVisible = false;
	private boolean dateVisible = true;

    private DateTime date = null;

    private static final DateTimeFormatter dateFormat = DateTimeFormat.a("E dd.MM.yyyy");
    private static final DateTimeFormatter dateTimeFormat = DateTimeFormat.a("E dd. MMMM yyyy  HH:mm");

	public DatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.fragment_datepicker, this);

		// In layout editor previews the child lookups and listeners are skipped, so the picker
		// fields stay null.
		if(!isInEditMode()) {
			dayPicker = (NumberPickerWithLabel) findViewById(R.id.dayPicker);
			monthPicker = (NumberPickerWithLabel) findViewById(R.id.monthPicker);
			yearPicker = (NumberPickerWithLabel) findViewById(R.id.yearPicker);

			hourPicker = (NumberPickerWithLabel) findViewById(R.id.hourPicker);
			minutePicker = (NumberPickerWithLabel) findViewById(R.id.minutePicker);

			firstDateDot = (TextView) findViewById(R.id.firstDateDot);
			secondDateDot = (TextView) findViewById(R.id.secondDateDot);
			timeDots = (TextView) findViewById(R.id.timeDots);

			// Manual input is turned off on every picker, so values change only through the
			// pickers' own controls.
			dayPicker.setAllowManualInput(false);
			monthPicker.setAllowManualInput(false);
			yearPicker.setAllowManualInput(false);
			hourPicker.setAllowManualInput(false);
			minutePicker.setAllowManualInput(false);

			dayPicker.setOnValueChangedListener(new ValueChangeListener() {
                @Override
                public void onValueChanged(View picker, double newValue) {
                    try {
                        date = date.A(date.i.dayOfMonth().B((int) newValue, date.e));
                    }
                    catch (IllegalArgumentException ex) {
                        // day does not exist in this month: clamp to the last or first day
                        Calendar calendar = Calendar.getInstance(date.zone.toTimeZone());
                        calendar.setTimeInMillis(date.e);
                        if(newValue > 27 && date.getDayOfMonth() > 27 && newValue > date.getDayOfMonth())
                            date = date.A(date.i.dayOfMonth().B(calendar.getActualMaximum(Calendar.DAY_OF_MONTH), date.e));
                        else
                            date = date.A(date.i.dayOfMonth().B(calendar.getActualMinimum(Calendar.DAY_OF_MONTH), date.e));
                    }
                    updatePickers();
                }
            });
            monthPicker.setOnValueChangedListener(new ValueChangeListener() {
                @Override
                public void onValueChanged(View picker, double newValue) {
                    try {
                        date = date.A(date.i.monthOfYear().B((int) newValue, date.e));
                    }
                    catch (IllegalArgumentException ex) {
                    }
                    updatePickers();
                }
            });
            yearPicker.setOnValueChangedListener(new ValueChangeListener() {
                @Override
                public void onValueChanged(View picker, double newValue) {
                    try {
                        date = date.A(date.i.year().B((int) newValue, date.e));
                    }
                    catch (IllegalArgumentException ex) {
                    }
                    updatePickers();
                }
            });
            hourPicker.setOnValueChangedListener(new ValueChangeListener() {
                @Override
                public void onValueChanged(View picker, double newValue) {
                    // The hour goes through Utility.setHourOfDay and has no exception handler,
                    // unlike the other pickers.
                    date = Utility.setHourOfDay((int)newValue, date);
                    updatePickers();
                }
            });
            minutePicker.setOnValueChangedListener(new ValueChangeListener() {
                @Override
                public void onValueChanged(View picker, double newValue) {
                    try {
                        date = date.A(date.i.minuteOfHour().B((int) newValue, date.e));
                    }
                    catch (IllegalArgumentException ex) {
                    }
                    updatePickers();
                }
            });
		}
	}
	
	/**
	 * Pushes all five fields of date into the pickers. It does nothing while no date is set, so
	 * setVisibility and the setters can run before setDate.
	 */
	private void updatePickers() {
        if(date == null)
            return;

		dayPicker.setValue(date.getDayOfMonth(), false, true);
		monthPicker.setValue(date.getMonthOfYear(), false, true);
		yearPicker.setValue(date.getYear(), false, true);

		hourPicker.setValue(date.getHourOfDay(), false, true);
		minutePicker.setValue(date.getMinuteOfHour(), false, true);
	}

	public  void updateVisibility() {
        // GONE, unlike INVISIBLE, also frees the layout space, so the date pickers close up when
        // time is hidden. The same holds the other way round.
        if (timeVisible) {
            hourPicker.setVisibility(View.VISIBLE);
            minutePicker.setVisibility(View.VISIBLE);
            timeDots.setVisibility(View.VISIBLE);
        }
        else {
            hourPicker.setVisibility(View.GONE);
            minutePicker.setVisibility(View.GONE);
            timeDots.setVisibility(View.GONE);
        }

		if (dateVisible) {
            dayPicker.setVisibility(View.VISIBLE);
            monthPicker.setVisibility(View.VISIBLE);
            yearPicker.setVisibility(View.VISIBLE);
            firstDateDot.setVisibility(View.VISIBLE);
            secondDateDot.setVisibility(View.VISIBLE);
        }
        else {
            dayPicker.setVisibility(View.GONE);
            monthPicker.setVisibility(View.GONE);
            yearPicker.setVisibility(View.GONE);
            firstDateDot.setVisibility(View.GONE);
            secondDateDot.setVisibility(View.GONE);
        }
	}
	
	public void setTimeVisible(boolean timeVisible) {
		this.timeVisible = timeVisible;
		updateVisibility();
	}

	public DateTime getDate() {
	    return date;
    }

    /**
     * Setting the date refreshes every picker at once.
     */
    public void setDate(DateTime date) {
		this.date = date;
		updatePickers();
	}

	/**
	 * The date pickers are only hidden here. The date value itself stays in place and is still
	 * returned by getDate.
	 */
	public void setEnableDateSelection(boolean dateVisible) {
		this.dateVisible = dateVisible;
		updateVisibility();
	}
}
