/*
 * Lets the user pick a printer for a receipt whose id comes from the intent. The invoice printers
 * for the receipt's payment method are filtered down to those with invoicePrintEnabled, and the
 * filtered list is shown through an OptionListAdapter. A tap is handled by
 * PrinterSelectionItemListener, which receives the list view, the full printer list, the print
 * flags, the receipt and the preview flag. The close button goes through a ViewActionListener
 * tagged 23.
 */
package com.brideto.cashbox.view.main;

import app.pelsavio.ViewActionListener;
import app.notification.ThemedActivity;
import app.cashbox.data.Printer2;
import app.receipt.Receipt;
import app.cashbox.ui.PrinterSelectionItemListener;
import app.model.tse.OptionListAdapter;
import app.model.tse.UIUtility;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.brideto.cashbox.model.devices.printer.PrintManager2;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;

/**
 * Activity zur Auswahl eines Druckers für einen Beleg
 */
 
public class PrinterSelectionActivity extends ThemedActivity {
  public static final int RESULT_NONE = RESULT_CANCELED;
  
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    useLocalTheme=true;
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_printerselection);
    
    ArrayList<Printer2> printerSelectionList;
    // Missing extras fall back to receipt id -1, no preview, invoice printing on, and add-on text
    // off.
    Receipt receipt = Receipt.getById(getIntent().getLongExtra("receiptID", -1));
    boolean isPreview = getIntent().getBooleanExtra("isPreview", false);
    boolean printInvoice = getIntent().getBooleanExtra("printInvoice", true);
    boolean printAddonText = getIntent().getBooleanExtra("printAddonText", false);

    TextView titleView=(TextView)findViewById(R.id.titleTextView);
    ListView selectionListView = (ListView)findViewById(R.id.selectionListView);
    ButtonWithScaledImage closeBtn = (ButtonWithScaledImage)findViewById(R.id.closeBtn);
    
    // Nur Drucker mit invoicePrintEnabled anzeigen
    ArrayList<Printer2> printerListAll=PrintManager2.getInvoicePrinters(receipt.getPaymentMethod(false));
    printerSelectionList = new ArrayList<Printer2>();
    // Printers whose invoicePrintEnabled is false are left out; with none left, the list is empty
    // and only cancel remains.
    for(Printer2 printer : printerListAll){
      if(printer.invoicePrintEnabled){
        printerSelectionList.add(printer);
      }
    }
        
    // Layout anpassen
    titleView.setText(getString(R.string.lbl_selectSomething).replace("$1", getString(R.string.lbl_printer)));
    // The printer icon is set as the title's left compound drawable.
    titleView.setCompoundDrawablesWithIntrinsicBounds(UIUtility.getDrawableSafe(this, R.drawable.printer), null, null, null);  
    closeBtn.setText(R.string.lbl_cancel);

    // Liste mit Druckerauswahl vorbereiten
    OptionListAdapter l = new OptionListAdapter(this, printerSelectionList, 1);
    selectionListView.setAdapter(l);

    // Listener setzen
    closeBtn.setOnClickListener(new ViewActionListener(23, this));
    // The listener gets printerListAll, the unfiltered list, together with the list view it is
    // attached to.
    selectionListView.setOnItemClickListener(new PrinterSelectionItemListener(this, selectionListView, printerListAll, printInvoice, printAddonText, receipt, isPreview));
  }
}
