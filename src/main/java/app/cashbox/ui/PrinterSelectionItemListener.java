package app.cashbox.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brideto.cashbox.model.devices.printer.PrintManager2;
import com.brideto.cashbox.view.main.PrinterSelectionActivity;

import java.util.ArrayList;
import java.util.List;

import app.cashbox.data.Printer2;
import app.receipt.Receipt;
import app.ui.helpers.AppUtils;

/**
 * Prints the receipt on the printer chosen in the printer selection: the invoice and/or the
 * add-on text, as the caller asked, then closes the selection. The chosen row is read from the
 * list's adapter, which shows the printers that print invoices.
 */
public final class PrinterSelectionItemListener implements AdapterView.OnItemClickListener {
    public final PrinterSelectionActivity activity;
    public final ListView listView;
    public final List<Printer2> printers;
    public final boolean printInvoice;
    public final boolean printAddonText;
    public final Receipt receipt;
    public final boolean isPreview;

    public PrinterSelectionItemListener(PrinterSelectionActivity activity, ListView listView, List<Printer2> printers,
            boolean printInvoice, boolean printAddonText, Receipt receipt, boolean isPreview) {
        this.activity = activity;
        this.listView = listView;
        this.printers = printers;
        this.printInvoice = printInvoice;
        this.printAddonText = printAddonText;
        this.receipt = receipt;
        this.isPreview = isPreview;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Printer2 printer = (Printer2) listView.getAdapter().getItem(position);
        ArrayList<Printer2> chosen = new ArrayList<>();
        chosen.add(printer);
        if (printInvoice) {
            PrintManager2.printInvoice(receipt, "PrinterSelection", isPreview, printAddonText, chosen, false);
        } else if (printAddonText) {
            PrintManager2.printAddonText(receipt, chosen);
        }
        if (PrintManager2.lastStatus.isError()) {
            AppUtils.showToastShort(activity, PrintManager2.lastStatus.text);
        }
        activity.finish();
    }
}
