/*
 * Shows an invoice like its parent, but with the button bar and its shadow hidden. It turns on the
 * rotation sensor when resumed and closes itself once the screen mode leaves 4.
 */
package com.brideto.cashbox.view.main;

import android.os.Bundle;
import android.view.View;

import com.pepperm.cashbox.demo.R;

public class ReceiptDisplayInvoiceAutoActivity extends ReceiptDisplayInvoiceActivity {

  @Override
  public final void onScreenModeChanged(int screenMode){
    // Any mode other than 4 unregisters the rotation sensor and then closes this view.
    if(screenMode!=4) {
      unregisterRotationSensor();
      finish();
    }
  }
  
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Button-Leiste und Schatten ausblenden
    findViewById(R.id.buttonBar).setVisibility(View.GONE);
    findViewById(R.id.shadow).setVisibility(View.GONE);    
  }

  @Override
  public final void onResume() {
    super.onResume();
    enableScreenRotationSensor(false);
  }
}
