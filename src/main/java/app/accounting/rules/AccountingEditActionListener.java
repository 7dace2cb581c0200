/*
 * Handles clicks on the accounting edit screen, choosing behavior from the action code fixed at
 * construction. Code 0 asks for confirmation before a reset and hands the answer to a dismiss
 * handler bound to the activity. Any other code clears database caches and opens an export
 * simulation dialog built around a DatevBookingExport. That dialog's views are stored on its
 * fields, and its buttons and date picker are wired to listeners that receive only the dialog.
 */
package app.accounting.rules;

import app.pelsavio.DismissHandler;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brideto.cashbox.view.accounting.AccountingEditActivity;
import com.brideto.cashbox.view.general.dateintervalpicker.DateIntervalPicker;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

import app.dialogs2.EditDialog;
import app.dialogs2.TextSizeClickListener;
import app.exchange.DatevBookingExport;
import app.exchange.DatevClosingExport;
import app.misc.TaggedAdapter;
import app.model.tse.AlertDialog;
import app.database.DBManager;

public final class AccountingEditActionListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick: 0 means reset, and every other value means export simulation.
     */
    public final int action;
    public final AccountingEditActivity activity;

    public AccountingEditActionListener(AccountingEditActivity activity, int action) {
        super();
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(final View v) {
        switch (action) {
            case 0: {
                final AlertDialog dialog = new AlertDialog(this.activity);
                dialog.setTitle(R.string.lbl_reset);
                dialog.setMessageResource(R.string.txt_resetQuestion);
                dialog.setPositiveButtonResource(R.string.lbl_reset);
                dialog.setNegativeButtonResource(R.string.lbl_cancel);
                dialog.show();
                // The dismiss handler receives both the activity and this dialog, so what happens
                // after the user answers is decided there, not in this listener.
                dialog.setOnDismissListener(new DismissHandler(this.activity, dialog, 24));
                break;
            }
            default: {
                DBManager.cleanupCaches();
                final DatevClosingExport export = new DatevBookingExport(v.getContext());
                final EditDialog dialog4 = new EditDialog(this.activity, 0);
                // These three fields are cleared first; imageOrNameView is filled with the export
                // only at the end, after all views are wired.
                dialog4.imageOrNameView = null;
                dialog4.listOrDefaultSwitch = null;
                dialog4.valueOrPrintSwitch = null;
                dialog4.requestWindowFeature(1);
                dialog4.setContentView(R.layout.activity_export_simulation);
                final TextView titleTextView = (TextView) dialog4.findViewById(R.id.titleTextView);
                final DateIntervalPicker dateIntervalPicker = (DateIntervalPicker) dialog4.findViewById(R.id.dateIntervalPicker);
                // Views are kept on dialog fields, because the listeners attached below receive
                // only the dialog and not these locals.
                dialog4.textOrPriceLevel = dateIntervalPicker;
                final TextView textView = (TextView) dialog4.findViewById(R.id.infoText);
                dialog4.primaryView = (TextView) dialog4.findViewById(R.id.noDataMessage);
                final ButtonWithScaledImage buttonWithScaledImage = (ButtonWithScaledImage) dialog4.findViewById(R.id.zoomInBtn);
                final ButtonWithScaledImage buttonWithScaledImage2 = (ButtonWithScaledImage) dialog4.findViewById(R.id.zoomOutBtn);
                dialog4.inactiveOrColorView = (ListView) dialog4.findViewById(R.id.resultListView);
                final View progressBox = dialog4.findViewById(R.id.progressBox);
                dialog4.hiddenOrShortcutView = progressBox;
                final ButtonWithScaledImage buttonWithScaledImage3 = (ButtonWithScaledImage) dialog4.findViewById(R.id.closeBtn);
                final TextView textView2 = (TextView) dialog4.findViewById(R.id.accountingSystemHintTextView);
                // The dialog starts with the progress box hidden and the info text collapsed to
                // zero height and emptied, so neither takes space until it is filled.
                progressBox.setVisibility(View.GONE);
                textView.getLayoutParams().height = 0;
                textView.setText((CharSequence) "");
                // The hint is the basic accounting-system hint, then a newline, then the
                // simulation-specific hint.
                textView2.setText((CharSequence) new StringBuilder().append(this.activity.getString(R.string.helpTxt_basicSettingsAccountingSystemHintText)).append("\n").append(this.activity.getString(R.string.helpTxt_basicSettingsAccountingSystemHintTextSimulation)).toString());
                dateIntervalPicker.setOnDateSelectionChangeListener(new TaggedAdapter(2, dialog4));
                // Zoom in, zoom out and close share one listener class, told apart by codes 0, 1
                // and 2.
                buttonWithScaledImage.setOnClickListener(new TextSizeClickListener(dialog4, 0));
                buttonWithScaledImage2.setOnClickListener(new TextSizeClickListener(dialog4, 1));
                buttonWithScaledImage3.setOnClickListener(new TextSizeClickListener(dialog4, 2));
                titleTextView.setText(export.title);
                dialog4.imageOrNameView = export;
                dialog4.show();
                break;
            }
        }
    }
}
