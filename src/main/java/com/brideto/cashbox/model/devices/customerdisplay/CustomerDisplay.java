/*
 * Declares the operations every customer display driver offers, which CustomerDisplayManager also
 * implements so it can forward them: screens, receipt totals and lines, clearing, scale readout
 * and a test message.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import app.receipt.Receipt;
import app.receipt.ReceiptPosition;

public interface CustomerDisplay {
   void showWelcomeScreen();

   void showExitScreen();

   void showReceiptTotal(Receipt receipt);

   void clearDisplay();

   void writeReceiptPosition(ReceiptPosition position);

   void setScaleDisplayEnabled(boolean enable, float value, float tare, int receiptPrecision);

   void writeTestMessage();
}
