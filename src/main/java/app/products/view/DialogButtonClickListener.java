/*
 * Opens the pickers of the pricing rule editor: action 0 picks weekdays, action 1 picks a date
 * interval and any other action picks a time-of-day interval. Each branch calls saveForm on the
 * owning dialog, seeds the picker from the dialog's rule, and gives the picker a dismiss listener
 * with its own code (5, 11 or 12).
 */
package app.products.view;

import android.content.Context;
import android.view.View;

import app.notification.SelectionDialog;
import app.notification.SelectableListAdapter;
import app.pelsavio.DialogDismissHandler;
import app.dialogs.DialogDismissListener;
import app.database.DBManager;
import app.files2.Utility;
import app.product.ProductPricingRule;
import time.DateTime;
import time.DateTimeCalendar;
import datepicker.DateIntervalDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class DialogButtonClickListener implements View.OnClickListener {
  public final RuleEditDialog dialogOwner;
  public final Context context;
  public final int action;

  public DialogButtonClickListener(final RuleEditDialog dialogOwnerIn, final Context context, final int action) {
    this.action = action;
    dialogOwner = dialogOwnerIn;
    this.context = context;
  }

  @Override
  public final void onClick(final View view) {
    ProductPricingRule rule;
    DateTime start;
    DateTime end;

    switch(action) {
      case 0:
        RuleEditDialog.saveForm(dialogOwner);

        final SelectionDialog selectWeekdaysDialog = new SelectionDialog(context);
        selectWeekdaysDialog.setMultiSelect(true);

        // Keeps array entries 1 to 7, because rule.days holds 1-based weekday numbers: day 3
        // becomes weekdayNames.get(2), which is entry 3 of the full array. A stored number outside
        // 1 to 7 would make get throw.
        final List<String> weekdayNames = Arrays.asList(Utility.getDayOfWeekNames()).subList(1, 8);
        final ArrayList<String> selectedItems = new ArrayList<String>();
        rule = (ProductPricingRule) dialogOwner.dataObject;
        for(final Integer index : new ArrayList<Integer>(rule.days)) {
          selectedItems.add(weekdayNames.get(index-1));
        }
        selectWeekdaysDialog.setListAdapter(new SelectableListAdapter(weekdayNames));
        selectWeekdaysDialog.setSelectedItems(selectedItems);
        // The handler receives the same name list that is used for display, along with the dialog
        // and code 5.
        selectWeekdaysDialog.setOnDismissListener(new DialogDismissHandler(this, selectWeekdaysDialog, weekdayNames, 5));
        selectWeekdaysDialog.show();

        break;

      case 1:
        RuleEditDialog.saveForm(dialogOwner);
        rule = (ProductPricingRule) dialogOwner.dataObject;

        if(rule.hasDateRange) {
          start = rule.startTime;
          end = rule.endTime;
        }
        else {
          // Without a stored date range, both ends start at the current moment.
          start = new DateTime();
          end = new DateTime();
        }

        final DateIntervalDialog selectDatesDialog = new DateIntervalDialog(context, start, end, false, true);
        selectDatesDialog.setOnDismissListener(new DialogDismissListener(this, selectDatesDialog, 11));
        selectDatesDialog.show();
        break;

      default:
        RuleEditDialog.saveForm(dialogOwner);
        rule = (ProductPricingRule) dialogOwner.dataObject;

        if(rule.hasTimeRange) {
          start = rule.startTime;
          end = rule.endTime;
        }
        else {
          // Without a stored time range, the picker defaults to the whole current day, from its
          // start to one second before midnight.
          start = new DateTime().atStartOfDay();
          // today at 23:59:59.000
          final DateTime now = new DateTime();
          final DateTimeCalendar chronology = now.chronology;
          final long endOfDayMillis = chronology.withUtc().getDateTimeMillis(now.getYear(), now.getMonthOfYear(), now.getDayOfMonth(), 23, 59, 59, 0);
          // the zone's offset at that local time (looked up near now.millis) turns it into UTC
          final java.util.TimeZone zone = chronology.getZone().toTimeZone();
          // With a zone offset of +1 hour, both lookups give 3,600,000 ms, so end is the UTC-built
          // 23:59:59 value minus one hour, which is the instant when the zone's clock reads
          // 23:59:59.
          end = now.withMillis(endOfDayMillis - zone.getOffset(endOfDayMillis - zone.getOffset(now.millis)));
        }

        final DateIntervalDialog selectTimesDialog = new DateIntervalDialog(context, start, end, true, false);
        selectTimesDialog.setOnDismissListener(new DialogDismissListener(this, selectTimesDialog, 12));
        selectTimesDialog.show();
        break;
    }
  }
}
