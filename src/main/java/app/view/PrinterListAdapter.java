/*
 * Shows the printers as a list, one name per row. The constructor fetches the list once, and every
 * method reads that stored list. getItemId and findPositionById both use each printer's id field,
 * so a position found by id matches the id the adapter reports for that row. getView inflates the
 * row layout only when no view is recycled, then writes the printer name into simpleListItemText.
 */
package app.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brideto.cashbox.view.printers.PrintersActivity;
import com.pepperm.cashbox.demo.R;

import java.util.List;

import aavax.xml.stream.a_2;
import app.cashbox.data.Printer2;

/**
 * The printers of the printer screen, as Printer2.listPrinters gives them, one name per row.
 */
public final class PrinterListAdapter extends BaseAdapter {
    public final PrintersActivity activity;
    public final List printers;

    public PrinterListAdapter(PrintersActivity activity) {
        this.activity = activity;
        this.printers = Printer2.listPrinters();
    }

    @Override
    public int getCount() {
        return printers.size();
    }

    @Override
    public Object getItem(int position) {
        return printers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The raw List holds Object, so each entry is cast to Printer2 here and below.
        return ((Printer2) printers.get(position)).id;
    }

    /**
     * The row of the printer with the id, or -1 when it is not listed.
     */
    public int findPositionById(long id) {
        // A linear scan where the first match wins: for ids [5, 7, 5], id 5 gives 0.
        for (int i = 0; i < printers.size(); i++) {
            if (((Printer2) printers.get(i)).id == id) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused; only its text is set again.
        if (convertView == null) {
            convertView = a_2.b(parent, R.layout.fragment_simplelistitem_medium, parent, false);
        }
        TextView textView = convertView.findViewById(R.id.simpleListItemText);
        textView.setText(((Printer2) printers.get(position)).getPrinterName());
        return convertView;
    }
}
