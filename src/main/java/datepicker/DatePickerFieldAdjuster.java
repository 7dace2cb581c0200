package datepicker;

import com.brideto.commonslib.view.date.DatePicker;

import app.files2.Utility;

import app.model.tse.IntCallback;

import time.DateTime;
import vb.d_2;
import vb.o_2;

/**
 * Writes a changed value into one field of picker.date, chosen by fieldType: 0 day, 3 hour of day,
 * and 1, 2 or any other number their own fields. The views are then refreshed.
 */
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
          picker.date = date.A( date.i.q().B(value, date.e) );
        }
        catch (IllegalArgumentException e) {
          // den Tag gibt es in diesem Monat nicht: auf einen Grenzwert des Tagesfelds ausweichen
          if(value > 27 && picker.date.k() > 27 && value > picker.date.k()) {
            DateTime date = picker.date;
            d_2 dayField = date.i.q();
            try {
              date = date.A( dayField.B(dayField.s(date.e), date.e) );
            }
            catch (RuntimeException e1) {
              // der Zeitpunkt fällt in eine Zeitumstellung
              if(!o_2.a(e1)) {
                throw e1;
              }
              // 86400000 ms is one day (24 × 60 × 60 × 1000). This branch steps a day back, and
              // the else branch steps a day forward.
              long millis = date.i.H().p(date.e - 86400000L);
              date = new DateTime(millis, date.i);
            }
            picker.date = date;
          }
          else {
            DateTime date = picker.date;
            d_2 dayField = date.i.q();
            try {
              date = date.A( dayField.B(dayField.p(date.e), date.e) );
            }
            catch (RuntimeException e1) {
              // der Zeitpunkt fällt in eine Zeitumstellung
              if(!o_2.a(e1)) {
                throw e1;
              }
              long millis = date.i.H().q(date.e + 86400000L);
              date = new DateTime(millis, date.i);
            }
            picker.date = date;
          }
        }
        picker.updateViews();
        break;
      }
      case 1: {
        try {
          DateTime date = picker.date;
          picker.date = date.A( date.i.X().B(value, date.e) );
        }
        catch (IllegalArgumentException ignore) {
        }
        picker.updateViews();
        break;
      }
      case 2: {
        try {
          DateTime date = picker.date;
          picker.date = date.A( date.i.A0().B(value, date.e) );
        }
        catch (IllegalArgumentException ignore) {
        }
        picker.updateViews();
        break;
      }
      case 3: {
        picker.date = Utility.setHourOfDay(value, picker.date);
        picker.updateViews();
        break;
      }
      default: {
        try {
          DateTime date = picker.date;
          picker.date = date.A( date.i.V().B(value, date.e) );
        }
        catch (IllegalArgumentException ignore) {
        }
        picker.updateViews();
        break;
      }
    }
  }
}
