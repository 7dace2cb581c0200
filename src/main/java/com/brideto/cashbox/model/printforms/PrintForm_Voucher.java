/*
 * Renders vouchers for receipt positions and remembers which positions it rendered, so their
 * printed quantities can be stored afterwards. A position qualifies through canPrintPosition,
 * which combines the product's voucher flag, the remaining or already printed quantity, the
 * printer's product group filter and the keyword rules of textFitsToPrinterKeywords. getTemplate
 * builds a markup template whose layout follows the mode picked by a factory method. print splits
 * a template into header, position and footer parts and fills them for each qualifying position.
 * commitPrinting then turns the list that print filled into stored quantities, or rollbackPrinting
 * discards it.
 */
package com.brideto.cashbox.model.printforms;

import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.brideto.devicedriverlib.printer.PrintDataKey;
import com.pepperm.cashbox.demo.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

import aavax.xml.stream.a_2;
import app.settings3.BrandConfig;
import app.settings3.EntityType;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import app.customer.Customer;
import app.cashbox.data.Printer2;
import app.cashbox.data.ProtocolEntry;
import app.database.DBManager;
import app.helper.DbUtility;
import app.log.AppLogger;
import logging.ExceptionLogger;
import app.product.Product;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.async.ReceiptStatus;
import app.ui.helpers.AppUtils;
import app.files2.Utility;

public final class PrintForm_Voucher extends PrintForm {
   /**
    * Positions rendered by the latest print call, each added only once; commitPrinting and
    * rollbackPrinting work from this list.
    */
   private final List<ReceiptPosition> printedReceiptPositionList = new ArrayList();
   /**
    * Layout mode chosen by the factory method; it decides both the shape of the template and how
    * print repeats blocks.
    */
   private final PositionPrintMode type;

   private PrintForm_Voucher(PositionPrintMode type) {
      this.type = type;
   }

   /**
    * Decides whether a position still needs a voucher on this printer. Example: a non-canceled
    * position with quantity 3 and voucherPrintedQuantity 1 passes the quantity test, while one
    * with 3 and 3 does not.
    */
   public static boolean canPrintPosition(Printer2 printer, ReceiptPosition position, Receipt receipt) {
      String taxLabel;
      // The alternative tax label joins the keyword texts, so receipts in tax mode 1 or 2 can be
      // matched by their label.
      if(receipt.taxMode == 1) {
         taxLabel = SettingKey.TAX_ALTERNATIVE_LABEL1.getString();
      } else if(receipt.taxMode == 2) {
         taxLabel = SettingKey.TAX_ALTERNATIVE_LABEL2.getString();
      } else {
         taxLabel = "";
      }

      List productGroupIds;
      // The printer's product group filter and cancellation vouchers take effect only when the
      // licensed count is 2. Otherwise the group list is empty, which lets every group through.
      if(LicenseManager.getLicensedCount() == 2) {
         productGroupIds = printer.getVoucherProductGroupIds();
      } else {
         productGroupIds = new ArrayList();
      }

      boolean cancelationPrintEnabled;
      if(printer.voucherCancelationPrintEnabled && LicenseManager.getLicensedCount() == 2) {
         cancelationPrintEnabled = true;
      } else {
         cancelationPrintEnabled = false;
      }

      ReceiptStatus positionStatus = position.status;
      ReceiptStatus canceled = ReceiptStatus.CANCELED;
      boolean notCanceled;
      // Canceling either the position or the whole receipt counts as canceled.
      if(positionStatus != canceled && receipt.status != canceled) {
         notCanceled = true;
      } else {
         notCanceled = false;
      }

      // open positions need quantity left to print, canceled ones need an already printed voucher
      boolean printable;
      // All three conditions must hold: the product has its voucher flag set, the quantity rule
      // fits the cancel state, and the group filter is empty or holds the position's group.
      if(Product.getById(position.productId).printVoucher && (notCanceled?position.quantity > position.voucherPrintedQuantity:cancelationPrintEnabled && position.voucherPrintedQuantity > 0.0D) && (productGroupIds.isEmpty() || productGroupIds.contains(position.productGroupId))) {
         printable = true;
      } else {
         printable = false;
      }

      boolean result;
      // The keyword check runs on the short text, memo, tax label, customer name, cashbox name and
      // receipt origin.
      if(printable && textFitsToPrinterKeywords(printer, position.getPosTextShort(), position.getMemoText(), taxLabel, Customer.getById(receipt.customerId).getName(), receipt.getCashboxName(), receipt.receiptOrigin)) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public static PrintForm_Voucher createAsBookedInstance() {
      return new PrintForm_Voucher(PositionPrintMode.AS_BOOKED);
   }

   public static PrintForm_Voucher createCondensedInstance() {
      return new PrintForm_Voucher(PositionPrintMode.CONDENSED);
   }

   public static PrintForm_Voucher createSingleInstance() {
      return new PrintForm_Voucher(PositionPrintMode.SINGLE);
   }

   /**
    * Applies the printer's exclusion and inclusion keywords to the texts. Example: keyword
    * "pizza", exclusion "extra" and text "Pizza Extra" give false, because the lowercased text
    * contains the exclusion, and exclusions are checked before the inclusion.
    */
   public static boolean textFitsToPrinterKeywords(Printer2 printer, String... texts) {
      List<String> keywords = printer.getVoucherKeywords(true);
      // Parses the printer's keyword lines on first use, so the lowercased exclusion list exists
      // below.
      if(printer.excludedLines == null || printer.excludedLinesLower == null) {
         printer.parseKeywords();
      }

      ArrayList<String> excludedLower = printer.excludedLinesLower;
      if(keywords.isEmpty() && excludedLower.isEmpty()) {
         return true;
      }

      // With no texts, only a printer without inclusion keywords accepts; exclusions alone cannot
      // reject here.
      if(texts == null || texts.length == 0) {
         return keywords.isEmpty();
      }

      for(int i = 0; i < texts.length; ++i) {
         // The array is lowercased in place, so a caller that passes its own array sees the
         // changed strings; keywords are compared unchanged.
         texts[i] = texts[i].toLowerCase();
      }

      // an excluded keyword rules the texts out before any included keyword is checked
      for(String excluded : excludedLower) {
         for(String text : texts) {
            if(text.contains(excluded)) {
               return false;
            }
         }
      }

      if(keywords.isEmpty()) {
         return true;
      }

      for(String keyword : keywords) {
         // A "*" keyword accepts any texts that survived the exclusion check.
         if(keyword.equals("*")) {
            return true;
         }

         for(String text : texts) {
            if(text.contains(keyword)) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * For each position from the last print, non-canceled ones get voucherPrintedQuantity set to
    * their full quantity, so the same units are not printed again. Canceled ones get a protocol
    * entry naming the receipt and position, and their printed quantity returns to 0, so
    * canPrintPosition will not offer the cancellation voucher a second time.
    */
   @Override
   public void commitPrinting() {
      for(ReceiptPosition position : this.printedReceiptPositionList) {
         ReceiptStatus status = position.status;
         long receiptPosId = position.receiptPosId;
         long receiptId = position.receiptId;
         ReceiptStatus canceled = ReceiptStatus.CANCELED;
         double printedQuantity;
         if(status != canceled && Receipt.getById(receiptId).status != canceled) {
            printedQuantity = position.quantity;
         } else {
            StringBuilder entryText = new StringBuilder();
            ExceptionLogger.appendResourceString(DbUtility.resources, R.string.lbl_receipt, entryText, " ");
            entryText.append(Receipt.getById(receiptId).getReceiptNumber());
            entryText.append(" ");
            ExceptionLogger.appendResourceString(DbUtility.resources, R.string.lbl_receiptPosShortAbbr, entryText, " ");
            ProtocolEntry.log(receiptId, entryText.append(receiptPosId).toString(), DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_voucherCancelationPrinted), EntityType.RECEIPT);
            printedQuantity = 0.0D;
         }

         // Each update is also written to the warning log with the receipt, the position and the
         // new quantity.
         position.setVoucherPrintedQuantity(printedQuantity);
         StringBuilder logText = new StringBuilder("PrintForm_Voucher.commitPrinting: receipt ");
         logText.append(receiptId);
         ExceptionLogger.appendWithLong(logText, ", pos ", receiptPosId, " set voucherPrintedQuantity to ");
         logText.append(printedQuantity);
         logText.append(".");
         AppLogger.warn(logText.toString());
      }

      DBManager.cleanupCaches();
   }

   /**
    * Builds markup with $Name$ placeholders and <opt> blocks: the customer and order header comes
    * first, then the per-position part between <positions> tags, then the footer.
    */
   @Override
   public String getTemplate() {
      String template = "<center>\n<opt>$Logo$<br></opt>\n<opt>$HeaderText$<br></opt>\n<opt><bold>$CustomerName$</bold><br></opt>\n<opt>$CustomerAddress$<br></opt>\n<opt>$CustomerPhoneMobile$<br></opt>\n";
      template = a_2.h(template, "<opt>$CustomerPhonePrivate$<br></opt>\n");
      template = a_2.h(template, "<opt>$CustomerPhoneOffice$<br></opt>\n");
      template = a_2.h(template, "<opt>$CustomerMemoText$<br></opt>\n");
      template = a_2.h(template, "<br>");
      template = a_2.h(template, "<opt>Bestellung $ReceiptOrderIdExt$ ($ReceiptOrigin$)<br></opt>\n");
      template = a_2.h(template, "<opt>Bestelltyp: $ReceiptOrderType$<br></opt>\n");
      template = a_2.h(template, "<opt>Gew. Zeit: $ReceiptOrderFulfillmentTimeRequested$<br></opt>\n");
      template = a_2.h(template, "<opt>$ReceiptOrderPaymentAmount$<br></opt>\n");
      template = a_2.h(template, "<opt>Zahlart: $ReceiptOrderPaymentMethod$<br></opt>\n");
      template = a_2.h(template, "<opt><hr>$ReceiptMemoText$<br></opt>\n");
      template = a_2.h(template, "<br>");
      template = a_2.h(template, "<opt><bold>$IsCopyPrint$</bold><br></opt>\n");
      template = a_2.h(template, "<hr>\n");
      template = a_2.h(template, "</center>\n\n");
      template = a_2.h(template, "<positions>\n\n");

      PositionPrintMode type = this.type;
      // CONDENSED lists all positions together under keyword headlines; the other two modes give
      // each position its own centered block inside bold and size21 tags.
      if(type != PositionPrintMode.SINGLE && type != PositionPrintMode.AS_BOOKED) {
         if(type == PositionPrintMode.CONDENSED) {
            String condensed = a_2.h(template, "<opt><center><size22>$ReceiptPosKeywordHeadline$</size22><br><hr></center></opt>\n");
            condensed = a_2.h(condensed, "$ReceiptPosQuantityNotPrinted$ $ReceiptPosQuantityUnit$ $ReceiptPosText$<br>\n");
            condensed = a_2.h(condensed, "<opt>$ReceiptPosMemoText$<br></opt>\n");
            // The condensed layout includes the price line only when the licensed count is 3.
            if(LicenseManager.getLicensedCount() == 3) {
               condensed = a_2.h(condensed, "<right>\n");
               condensed = a_2.h(condensed, "$ReceiptPosPriceSumNotPrinted$ $Currency$\n");
               condensed = a_2.h(condensed, "</right><br>\n");
            }

            template = a_2.h(condensed, "<br>\n");
         }
      } else {
         String position = a_2.h(a_2.h(template, "<center>\n"), "<bold><size21>\n");
         // SINGLE leaves out the quantity line, because each of its blocks stands for one unit.
         if(this.type != PositionPrintMode.SINGLE) {
            position = a_2.h(position, "$ReceiptPosQuantityNotPrinted$ $ReceiptPosQuantityUnit$<br>\n");
         }

         position = a_2.h(position, "$ReceiptPosText$<br>\n");
         position = a_2.h(position, "<opt>$ReceiptPosMemoText$<br></opt>\n");
         position = a_2.h(position, "</size21></bold>\n");
         position = a_2.h(position, "<opt>$ReceiptPosPriceSumNotPrinted$ $Currency$</opt>");
         // With deposit handling on, an optional deposit amount line follows the price.
         if(SettingKey.ENABLE_DEPOSIT_HANDLING.getBoolean()) {
            StringBuilder deposit = a_2.o(position, "<opt> ");
            ExceptionLogger.appendResourceString(DbUtility.resources, R.string.lbl_additionally, deposit, "$ReceiptPosDepositPriceSumNotPrinted$ $Currency$ ");
            position = ExceptionLogger.appendResourceStringAndGet(DbUtility.resources, R.string.lbl_deposit, deposit, "</opt>");
         }

         template = a_2.h(a_2.h(a_2.h(position, "<br>\n"), "<opt>$ReceiptPosDiscountInfo$<br></opt>"), "</center>\n");
      }

      String footerPart = a_2.h(template, "\n</positions>\n\n");
      footerPart = a_2.h(footerPart, "<center>\n");
      footerPart = a_2.h(footerPart, "<hr>\n");
      footerPart = a_2.h(footerPart, "$CashboxName$<opt> - $ReceiptUserName$</opt><br>\n");
      StringBuilder footer = a_2.o(footerPart, "$ReceiptDateTime$ ");
      String result = ExceptionLogger.appendResourceStringAndGet(DbUtility.resources, R.string.lbl_receipt, footer, " $ReceiptNumber$<br>\n");
      // Unlicensed or demo use adds the brand's advertising text before the footer text.
      if(LicenseManager.getLicensedCount() == 0 || LicenseManager.isDemoActive()) {
         StringBuilder advertising = a_2.n(result);
         int advertisingResId = BrandConfig.ADVERTISING_RES;
         result = ExceptionLogger.appendResourceStringAndGet(DbUtility.resources, advertisingResId, advertising, "<br>\n");
      }

      return a_2.h(a_2.h(a_2.h(result, "<opt>$FooterText$<br></opt>\n"), "</center>\n"), "<cut>");
   }

   @Override
   public String print(Printer2 printer, ByteArrayMap data, String template) {
      // Clearing first keeps commit and rollback limited to the positions of this call.
      this.printedReceiptPositionList.clear();
      Receipt receipt = (Receipt)data.get(PrintDataKey.OBJECT_RECEIPT);
      if(receipt != null) {
         Matcher headerMatcher = headerPattern.matcher(template);
         String header;
         if(!headerMatcher.find() || (header = headerMatcher.group(1)) == null) {
            header = "";
         }

         Matcher positionsMatcher = positionsPattern.matcher(template);
         String positionTemplate;
         if(!positionsMatcher.find() || (positionTemplate = positionsMatcher.group(1)) == null) {
            positionTemplate = "";
         }

         Matcher footerMatcher = footerPattern.matcher(template);
         String footer;
         if(!footerMatcher.find() || (footer = footerMatcher.group(1)) == null) {
            footer = "";
         }

         ArrayList<ReceiptPosition> positions = receipt.getPositions();
         replaceVariablesInit();
         // Sorts the receipt's position list in place with the comparator picked by the printer's
         // voucher sorting.
         Collections.sort(positions, printer.voucherPrintSorting.getSortedComparator(printer));
         StringBuilder output = new StringBuilder();
         PrintDataKey positionKey = PrintDataKey.OBJECT_RECEIPT_POSITION;
         int printedCount = 0;
         // SINGLE repeats header, position and footer once for each whole remaining unit.
         if(this.type == PositionPrintMode.SINGLE) {
            int taxHandlingMode = AppUtils.getTaxHandlingMode();
            for(ReceiptPosition position : positions) {
               if(canPrintPosition(printer, position, receipt)) {
                  ++printedCount;
                  if(!this.printedReceiptPositionList.contains(position)) {
                     this.printedReceiptPositionList.add(position);
                  }

                  double quantityToPrint;
                  // For canceled positions the count is what was printed before, so each earlier
                  // voucher gets a cancellation copy.
                  if(position.status != ReceiptStatus.CANCELED && Receipt.getById(position.receiptId).status != ReceiptStatus.CANCELED) {
                     quantityToPrint = position.quantity - position.voucherPrintedQuantity;
                  } else {
                     quantityToPrint = position.voucherPrintedQuantity;
                  }

                  // The cast drops fractions: 2.5 remaining units give two vouchers.
                  int voucherCount = (int)quantityToPrint;
                  // one voucher per unit
                  for(int i = 1; i <= voucherCount; ++i) {
                     output.append(header);
                     data.put(positionKey, position);
                     // Each block shows quantity 1, and the price placeholders are filled here
                     // before replaceVariables runs.
                     String positionText = replaceSymbol(removeOptionalBlock(positionTemplate, "$ReceiptPosQuantityNotPrinted$"), "$ReceiptPosQuantityNotPrinted$", "1");
                     // Tax handling mode 2 fills the prices from the per-unit sales and deposit
                     // fields, and the other modes use the position's gross getters; both round to
                     // two places.
                     if(taxHandlingMode != 2) {
                        double salesPriceGross = position.getSalesPriceGross();
                        DecimalFormat format = Utility.decimalFormat;
                        positionText = replaceSymbol(positionText, "$ReceiptPosPriceSumNotPrinted$", Utility.formatRounded(salesPriceGross, 2, format));
                        positionText = replaceSymbol(positionText, "$ReceiptPosDepositPriceSumNotPrinted$", Utility.formatRounded(position.getDepositPriceGross(), 2, format));
                     } else {
                        double salesPricePerUnit = position.salesPricePerUnit;
                        DecimalFormat format = Utility.decimalFormat;
                        positionText = replaceSymbol(positionText, "$ReceiptPosPriceSumNotPrinted$", Utility.formatRounded(salesPricePerUnit, 2, format));
                        positionText = replaceSymbol(positionText, "$ReceiptPosDepositPriceSumNotPrinted$", Utility.formatRounded(position.depositPricePerUnit, 2, format));
                     }

                     output.append(replaceVariables(printer, data, positionText));
                     output.append(footer);
                  }
               }
            }
         } else if(this.type == PositionPrintMode.AS_BOOKED) {
            // AS_BOOKED prints one header, position and footer block for each qualifying position.
            for(ReceiptPosition position : positions) {
               if(canPrintPosition(printer, position, receipt)) {
                  ++printedCount;
                  if(!this.printedReceiptPositionList.contains(position)) {
                     this.printedReceiptPositionList.add(position);
                  }

                  output.append(header);
                  data.put(positionKey, position);
                  // When exactly one unit remains, the optional quantity block is removed from the
                  // position text.
                  if(Utility.compareDoubles(position.quantity - position.voucherPrintedQuantity, 1.0D) == 0) {
                     output.append(replaceVariables(printer, data, removeOptionalBlock(positionTemplate, "$ReceiptPosQuantityNotPrinted$")));
                  } else {
                     output.append(replaceVariables(printer, data, positionTemplate));
                  }

                  output.append(footer);
               }
            }
         } else if(this.type == PositionPrintMode.CONDENSED) {
            // CONDENSED writes one header, then all qualifying positions, then one footer.
            output.append(header);
            // Headlines are read by index in step with the keyword list, so the list returned for
            // false must hold at least as many entries as the one for true.
            List<String> keywordHeadlines = printer.getVoucherKeywords(false);
            List<String> keywords = printer.getVoucherKeywords(true);
            int condensedCount = 0;
            String lastHeadline = null;

            for(ReceiptPosition position : positions) {
               if(canPrintPosition(printer, position, receipt)) {
                  ++condensedCount;
                  if(!this.printedReceiptPositionList.contains(position)) {
                     this.printedReceiptPositionList.add(position);
                  }

                  String positionText;
                  if(keywordHeadlines != null && !keywordHeadlines.isEmpty()) {
                     String headline = null;
                     boolean found = false;

                     // Uses the headline of the first keyword, other than "*", that is found in
                     // the lowercased short text or memo.
                     for(int i = 0; i < keywords.size(); ++i) {
                        String keyword = keywords.get(i);
                        headline = keywordHeadlines.get(i);
                        if(!keyword.equals("*") && (position.getPosTextShort().toLowerCase().contains(keyword) || position.getMemoText().toLowerCase().contains(keyword))) {
                           found = true;
                           break;
                        }
                     }

                     // a "*" keyword takes all positions that match no other keyword
                     if(!found && keywords.contains("*")) {
                        headline = " ";
                        found = true;
                     }

                     if(found) {
                        // the headline is printed only when it changes
                        if(lastHeadline != null && lastHeadline.equals(headline)) {
                           // Example: sorted positions matching drink, drink, food show the drink
                           // headline before the first position only and the food headline before
                           // the third.
                           positionText = replaceSymbol(positionTemplate, "$ReceiptPosKeywordHeadline$", "");
                        } else {
                           positionText = replaceSymbol(positionTemplate, "$ReceiptPosKeywordHeadline$", headline);
                        }

                        lastHeadline = headline;
                     } else {
                        // Without a matching keyword the placeholder stays in the text for
                        // replaceVariables to handle.
                        positionText = positionTemplate;
                     }
                  } else {
                     positionText = positionTemplate;
                  }

                  data.put(positionKey, position);
                  output.append(replaceVariables(printer, data, positionText));
               }
            }

            output.append(footer);
            printedCount = condensedCount;
         } else {
            printedCount = 0;
         }

         // The position key is cleared before the final pass, so receipt-level placeholders across
         // the whole output are filled with no position set.
         if(printedCount != 0) {
            data.put(positionKey, null);
            return replaceVariables(printer, data, output.toString());
         }
      }

      return "";
   }

   /**
    * Drops the positions from the last print without touching their printed quantities, so a later
    * print offers the same units again.
    */
   @Override
   public void rollbackPrinting() {
      StringBuilder logText = new StringBuilder("PrintForm_Voucher.rollbackPrinting: for ");
      logText.append(this.printedReceiptPositionList.size());
      logText.append(" positions.");
      AppLogger.warn(logText.toString());
      this.printedReceiptPositionList.clear();
   }
}
