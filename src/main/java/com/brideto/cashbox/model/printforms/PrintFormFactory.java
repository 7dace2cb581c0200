/*
 * Supplies an object chosen by a kind code that is fixed at construction, so each factory instance
 * yields the same type of object on every get() call. Most codes produce print forms: receipt
 * forms built with 1, 2 or 3, voucher forms in booked, condensed or single mode, or an e-invoice
 * form. The other codes give plain containers: an empty HashMap, 8192-element byte or char
 * buffers, or a holder of currency denominations built from the CURRENCY setting.
 */
package com.brideto.cashbox.model.printforms;

import java.util.HashMap;
import java.util.function.Supplier;

import app.settings3.SettingKey;
import app.core.TypedHolder;
import app.cashbox.data.ProtocolEntry;
import app.pricing.PriceLine;

public final class PrintFormFactory implements Supplier {
   public final int kind;

   public PrintFormFactory(int kind) {
      this.kind = kind;
   }

   @Override
   public final Object get() {
      // Several codes share a result: 0, 4 and 9 build ReceiptPrintForm(2), codes 3, 5, 7 and 8
      // build ReceiptPrintForm(1), and 6 and 10 build ReceiptPrintForm(3).
      switch(this.kind) {
      case 0:
         return new ReceiptPrintForm(2);
      case 1:
         return PrintForm_Voucher.createAsBookedInstance();
      case 2:
         return PrintForm_Voucher.createCondensedInstance();
      case 3:
         return new ReceiptPrintForm(1);
      case 4:
         return new ReceiptPrintForm(2);
      case 5:
         return new ReceiptPrintForm(1);
      case 6:
         return new ReceiptPrintForm(3);
      case 7:
         return new ReceiptPrintForm(1);
      case 8:
         return new ReceiptPrintForm(1);
      case 9:
         return new ReceiptPrintForm(2);
      case 10:
         return new ReceiptPrintForm(3);
      case 11:
         return PrintForm_EInvoice.createInstance();
      case 12:
         return PrintForm_Voucher.createSingleInstance();
      case 13:
         return new HashMap<>();
      case 14: {
         String currency = SettingKey.CURRENCY.getString();
         TypedHolder holder = new TypedHolder(15);
         // Surrounding spaces are dropped before matching, so a setting of " SFR " still selects
         // the SFR case.
         currency = currency.trim();
         switch(currency) {
         case "SFR":
            // no denominations for SFR
            return holder;
         case "EUR":
         case "EU":
         case "\u20ac":
         case "EURO":
         // Any currency other than SFR, including unknown ones, gets the euro denominations; each
         // entry receives the holder, the face value, a second number and an image asset path.
         default:
            holder.addEntry(new PriceLine(holder, 0.01D, 2.3D, "file:///android_asset/currency/euro/euro_0_01.png"));
            holder.addEntry(new PriceLine(holder, 0.02D, 3.06D, "file:///android_asset/currency/euro/euro_0_02.png"));
            holder.addEntry(new PriceLine(holder, 0.05D, 3.92D, "file:///android_asset/currency/euro/euro_0_05.png"));
            holder.addEntry(new PriceLine(holder, 0.1D, 4.1D, "file:///android_asset/currency/euro/euro_0_10.png"));
            holder.addEntry(new PriceLine(holder, 0.2D, 5.74D, "file:///android_asset/currency/euro/euro_0_20.png"));
            holder.addEntry(new PriceLine(holder, 0.5D, 7.8D, "file:///android_asset/currency/euro/euro_0_50.png"));
            holder.addEntry(new PriceLine(holder, 1.0D, 7.5D, "file:///android_asset/currency/euro/euro_1.png"));
            holder.addEntry(new PriceLine(holder, 2.0D, 8.5D, "file:///android_asset/currency/euro/euro_2.png"));
            // From 5 upward the entries use -1.0 as the second number and JPEG images, while the
            // coins above use positive numbers and PNG images.
            holder.addEntry(new PriceLine(holder, 5.0D, -1.0D, "file:///android_asset/currency/euro/euro_5.jpg"));
            holder.addEntry(new PriceLine(holder, 10.0D, -1.0D, "file:///android_asset/currency/euro/euro_10.jpg"));
            holder.addEntry(new PriceLine(holder, 20.0D, -1.0D, "file:///android_asset/currency/euro/euro_20.jpg"));
            holder.addEntry(new PriceLine(holder, 50.0D, -1.0D, "file:///android_asset/currency/euro/euro_50.jpg"));
            holder.addEntry(new PriceLine(holder, 100.0D, -1.0D, "file:///android_asset/currency/euro/euro_100.jpg"));
            holder.addEntry(new PriceLine(holder, 200.0D, -1.0D, "file:///android_asset/currency/euro/euro_200.jpg"));
            holder.addEntry(new PriceLine(holder, 500.0D, -1.0D, "file:///android_asset/currency/euro/euro_500.jpg"));
            return holder;
         }
      }
      // A new buffer is created on each call, so two callers never share one.
      case 15:
         return new byte[8192];
      case 16:
         return new char[8192];
      // Every code outside 0 to 16 lands here and yields Boolean.TRUE.
      default: {
         // reading the field makes sure ProtocolEntry is initialised
         String[] fieldNames = ProtocolEntry.COLUMN_NAMES;
         return Boolean.TRUE;
      }
      }
   }
}
