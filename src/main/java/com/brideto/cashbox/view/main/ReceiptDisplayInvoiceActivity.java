/*
 * Shows a receipt's invoice in a WebView, with close and send buttons handled by
 * ReceiptDisplayClickListener. A ReceiptCommand tagged 25 is given the receipt, and the send
 * button is hidden when its availability is not 0. Loading does not start in onCreate: a
 * layout-change listener on the WebView starts it, with the progress bar shown until then. If
 * inflation fails or no WebView is found, a toast is shown and the activity finishes.
 */
package com.brideto.cashbox.view.main;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import app.notification.ThemedActivity;
import app.cashbox.dialog.ReceiptCommand;
import app.ui.helpers.AppUtils;
import app.receipt.Receipt;
import app.cashbox.ui.ReceiptDisplayClickListener;
import app.cashbox.ui.ReceiptLayoutChangeListener;

import com.pepperm.cashbox.demo.R;

public class ReceiptDisplayInvoiceActivity extends ThemedActivity {
  public static final int RESULT_NONE = RESULT_CANCELED;
  
  public WebView webView;
  public View progressBar;
  
  public final ReceiptCommand invoiceController = new ReceiptCommand(25);  
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The local theme is used on every API level except 26.
    if(Build.VERSION.SDK_INT!=26){
      // Lokales Theme nur, wenn nicht Android 8.0 (API 26)
      useLocalTheme=true;
    }
    super.onCreate(savedInstanceState);

    // Any exception from inflating the layout is toasted with its class and message before
    // finishing.
    try {
      setContentView(R.layout.activity_receipt_displayinvoice);
    }
    catch (Exception e) {
        AppUtils.showToastShort(this, getString(R.string.txt_noBrowserInstalled) + "\n" + e.getClass() + " " + e.getMessage());
        finish();
    }
    webView = (WebView) findViewById(R.id.webView);
    progressBar = findViewById(R.id.progressBar);

    View closeBtn = findViewById(R.id.closeBtn);
    closeBtn.setOnClickListener(new ReceiptDisplayClickListener(this, 0));
    View sendBtn = findViewById(R.id.sendBtn);
    sendBtn.setOnClickListener(new ReceiptDisplayClickListener(this, 1));

    if(webView!=null) {
      // aktiviere komfortable Zommfunktionen
      webView.getSettings().setBuiltInZoomControls(true);
      webView.getSettings().setDisplayZoomControls(false);
      webView.getSettings().setTextZoom(100);
    }
    else {
      AppUtils.showToast(this, R.string.txt_noBrowserInstalled);
      finish();
    }

    final long receiptId=getIntent().getLongExtra("receiptID", -1);
    invoiceController.init(this, null);
    invoiceController.setReceipt(Receipt.getById(receiptId));
    // Any availability other than 0 hides sending, so only the close button remains.
    if(invoiceController.getAvailability()!=0){
      findViewById(R.id.sendBtn).setVisibility(View.GONE);
    }
    
    if(webView!=null){
      // Anzeige erst starten, wenn die UI Elemente korrekt geladen sind
      progressBar.setVisibility(View.VISIBLE);      
      // The listener gets the receipt id so it can start the display once the WebView has been
      // laid out.
      webView.addOnLayoutChangeListener(new ReceiptLayoutChangeListener(this, receiptId));
    }
  }
  
}
