/*
 * Mutable holder for a kind code plus total, quantity and amount, which all start at zero.
 */
package com.brideto.cashbox.model.printforms;

public final class PrintFormAmounts {
   public char kind;
   public double total = 0.0D;
   public double quantity = 0.0D;
   public double amount = 0.0D;

   public PrintFormAmounts() {
   }
}
