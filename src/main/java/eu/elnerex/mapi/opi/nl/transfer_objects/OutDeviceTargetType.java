/*
 * Lists output device targets with their wire strings. findByValue scans the constants and returns
 * the one whose string equals the input exactly, so "E-Journal" gives E_JOURNAL, while
 * "e-journal", null or unknown text gives empty.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import java.util.Optional;

public enum OutDeviceTargetType
{

   CASHIER_DISPLAY("CashierDisplay"),
   PRINTER("Printer"),
   JOURNAL_PRINTER("JournalPrinter"),
   E_JOURNAL("E-Journal"),
   DELIVERY_BOX("DeliveryBox"),
   CUSTOMER_DISPLAY("CustomerDisplay");

   public static Optional<OutDeviceTargetType> findByValue(String s)
   {
      for (OutDeviceTargetType odtt : OutDeviceTargetType.values())
         if (odtt.value().equals(s))
            return Optional.of(odtt);
      return Optional.empty();
   }

   private String value;

   public String value()
   {
      return value;
   }

   private OutDeviceTargetType(String value)
   {
      this.value = value;
   }

}
