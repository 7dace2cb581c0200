/*
 * A full-screen dialog without a title that shows two DatePickers, one preset to the start date
 * and one to the end date. The constructor only stores the values, and onCreate inflates the
 * layout, finds the pickers and the close button, and applies the stored dates and flags.
 */
package datepicker;

import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.date.DatePicker;
import com.pepperm.cashbox.demo.R;

import app.model.tse.FullscreenDialog;
import time.DateTime;

import java.util.Objects;

public final class DateIntervalDialog extends FullscreenDialog {

  public DatePicker startPicker;
  public DatePicker endPicker;

  public final DateTime startDate;
  public final DateTime endDate;
  public final boolean flagStart;
  public final boolean enableSelection;
  
  
  public DateIntervalDialog(final Context context, final DateTime startDate, final DateTime endDate, final boolean flagStart, final boolean enableSelection) {
    super(context);
    this.startDate = startDate;
    this.endDate = endDate;
    this.flagStart = flagStart;
    this.enableSelection = enableSelection;
  }


  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Android requires window features to be requested before setContentView. Calling this after
    // adding content throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    this.setContentView(R.layout.fragment_date_interval_individual);
    
    // requireNonNull fails at once if the layout lacks one of these ids.
    startPicker = Objects.requireNonNull(findViewById(R.id.datePicker1));
    endPicker = Objects.requireNonNull(findViewById(R.id.datePicker2));
    final ButtonWithScaledImage closeBtn = Objects.requireNonNull(findViewById(R.id.closeBtn));
    closeBtn.setOnClickListener((view) -> dismiss());

    // das StartDate-UI updaten
    startPicker.setDate(startDate);
    startPicker.timeSelectionEnabled = flagStart;
    // Runs after the flag is assigned so that the new value is applied.
    startPicker.updateTimeSelection();
    startPicker.setEnableDateSelection(enableSelection);
    
    // das EndDate-UI updaten
    endPicker.setDate(endDate);
    // The end picker also takes flagStart, so time selection is on for both pickers or for
    // neither.
    endPicker.timeSelectionEnabled = flagStart;
    endPicker.updateTimeSelection();
    endPicker.setEnableDateSelection(enableSelection);
  }
  

}
