/*
 * Receives a new spinner value and writes it into one field of a DatePicker's date, then calls
 * updateSpinners. fieldType chooses the field: 0 is the day, 1 the month, 2 the year, 3 the hour,
 * and any other value the minute. A day that the current month does not allow falls back to the
 * month's actual maximum or minimum. An invalid month, year or minute leaves the date as it was.
 */
package datepicker;

import com.brideto.commonslib.view.date.DatePicker;

import app.files2.Utility;

import app.model.tse.IntCallback;

import time.DateTime;
import datetime.DateTimeField;

import java.util.Calendar;

public final class DatePickerFieldAdjuster implements IntCallback {

  public final DatePicker picker;
  public final int fieldType;
  
  
  public DatePickerFieldAdjuster(final DatePicker picker, final int fieldType) {
    super();
    this.fieldType = fieldType;
    this.picker = picker;
  }
  
  
  @Override
  public void onValueChanged(final int value) {
    switch (fieldType) {
      case 0: {
        // den Tag ändern
        try {
          DateTime date = picker.date;
          picker.date = date.A( date.i.dayOfMonth().B(value, date.e) );
        }
        catch (IllegalArgumentException e) {
          // den Tag gibt es in diesem Monat nicht: auf einen Grenzwert des Tagesfelds ausweichen
          DateTime date = picker.date;
          DateTimeField dayField = date.i.dayOfMonth();
          // The Calendar uses the day field's time zone and date.e as milliseconds, so its actual
          // minimum and maximum refer to the same month as the date.
          Calendar calendar = Calendar.getInstance(dayField.timeZone);
          calendar.setTimeInMillis(date.e);
          // For example, value 31 with k() returning 29 picks getActualMaximum, such as 30 in a
          // 30-day month. Values of 27 or less, or a k() of 27 or less, pick the minimum.
          if(value > 27 && picker.date.k() > 27 && value > picker.date.k()) {
            date = date.A( dayField.B(calendar.getActualMaximum(Calendar.DAY_OF_MONTH), date.e) );
          }
          else {
            date = date.A( dayField.B(calendar.getActualMinimum(Calendar.DAY_OF_MONTH), date.e) );
          }
          picker.date = date;
        }
        picker.updateSpinners();
        break;
      }
      case 1: {
        try {
          DateTime date = picker.date;
          picker.date = date.A( date.i.monthOfYear().B(value, date.e) );
        }
        catch (IllegalArgumentException ignore) {
        }
        // updateSpinners is called even when the month was rejected, and picker.date is then
        // unchanged.
        picker.updateSpinners();
        break;
      }
      case 2: {
        try {
          DateTime date = picker.date;
          picker.date = date.A( date.i.year().B(value, date.e) );
        }
        catch (IllegalArgumentException ignore) {
        }
        picker.updateSpinners();
        break;
      }
      case 3: {
        // The hour goes through Utility.setHourOfDay without a catch, so any exception from it
        // reaches the caller.
        picker.date = Utility.setHourOfDay(value, picker.date);
        picker.updateSpinners();
        break;
      }
      // Every fieldType other than 0 to 3, including negative ones, sets the minute.
      default: {
        try {
          DateTime date = picker.date;
          picker.date = date.A( date.i.minuteOfHour().B(value, date.e) );
        }
        catch (IllegalArgumentException ignore) {
        }
        picker.updateSpinners();
        break;
      }
    }
  }
}
