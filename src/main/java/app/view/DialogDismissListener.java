/*
 * When a print-form edit dialog closes, stores the edited text as the current printer's custom
 * invoice form for kind 0, or its custom voucher form for any other kind. It then saves the form
 * to the printer.
 */
package app.view;

import android.content.DialogInterface;
import android.widget.EditText;

import com.brideto.cashbox.view.printers.PrintersActivity;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final PrintersActivity activity;
    public final String originalValue;
    public final PrintFormEditDialog holder;

    public DialogDismissListener(PrintersActivity activity, String originalValue, PrintFormEditDialog holder, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.originalValue = originalValue;
        this.holder = holder;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        switch (this.kind) {
            case 0:
                EditText tv0 = this.holder.editText;
                // Text equal to originalValue clears the custom form to an empty string, so
                // closing with 'X' left unchanged from 'X' stores ''; any edit stores the new
                // text. originalValue must not be null.
                if (this.originalValue.equals(tv0.getText().toString())) {
                    this.activity.currentPrinter.setInvoicePrintFormCustom("");
                } else {
                    this.activity.currentPrinter.setInvoicePrintFormCustom(tv0.getText().toString());
                }
                int defaultIndex0 = PrintersActivity.DEFAULT_INDEX;
                // The save runs after the custom value is set, so it includes the edit.
                this.activity.saveFormToPrinter();
                break;
            default:
                EditText tv1 = this.holder.editText;
                if (this.originalValue.equals(tv1.getText().toString())) {
                    this.activity.currentPrinter.setVoucherPrintFormCustom("");
                } else {
                    this.activity.currentPrinter.setVoucherPrintFormCustom(tv1.getText().toString());
                }
                int defaultIndex1 = PrintersActivity.DEFAULT_INDEX;
                this.activity.saveFormToPrinter();
                break;
        }
    }
}
