/*
 * Builds deposit voucher text for a receipt: one voucher, made of header, position block and
 * footer, for each unit not yet printed of each position whose product has printDepositVoucher
 * set. print records the positions it emitted in printedReceiptPositionList. commitPrinting then
 * marks them as printed, and rollbackPrinting only forgets them. Each print call therefore needs
 * one commit or rollback afterwards, and print clears the list again at its start.
 */
package com.brideto.cashbox.model.printforms;

import com.brideto.devicedriverlib.printer.PrintJob;
import com.pepperm.cashbox.demo.R;

import util.ThreadUtils;

import appconfig.BuildChannel;
import core.shared.cashbox.model.AppEnvironment;
import model.PrintJobData;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import model.TaxDisplayMode;

import app.settings3.PendingTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

import app.helper.DbUtility;
import app.async.ReceiptStatus;

public class PrintForm_DepositVoucher extends PrintForm {
  protected PrintFormType printFormType;
  /**
   * Holds the positions emitted by the most recent print call. These are the only positions
   * commitPrinting updates.
   */
  protected List<ReceiptPosition> printedReceiptPositionList = new ArrayList<ReceiptPosition>();
  
  public PrintForm_DepositVoucher() {
    super(PrintFormType.DEPOSIT_VOUCHER);
  }
  
  @Override
  public void commitPrinting() {
    for(ReceiptPosition pos: printedReceiptPositionList) {
      // A canceled position, or a position on a canceled receipt, has its printed quantity reset
      // to 0. All other positions are marked fully printed, so the next print skips them.
      if(pos.getState() == ReceiptStatus.CANCELED || pos.getReceipt().getState() == ReceiptStatus.CANCELED) {
        pos.setPrintedQuantity(0.0);
      } else {
        pos.setPrintedQuantity(pos.getQuantity());
      }
    }
    PendingTask.flushPending();
  }
  
  @Override
  public String getTemplate() {
    // The <positions> block is repeated once per voucher by print, and the sections before and
    // after it become the header and footer. The build-channel label is added only at edition
    // level 0 or in the demo.
    DbUtility.requireContext();
    String template = "";
    template += "<center>\n";
    template += "<opt>$Logo$<br></opt>\n";
    template += "<opt>$HeaderText$<br></opt>\n";
    template += "<opt><bold>$CustomerName$</bold><br></opt>\n";
    template += "<opt>$CustomerAddress$<br></opt>\n";
    template += "<hr>\n";
    template += "</center>\n\n";
    template += "<positions>\n\n";
    template += "<center><bold>\n";
    template += "<size21>\n";
    template += DbUtility.getResourceString(R.string.lbl_depositVoucher)+"<br>\n";
    template += "</size21>\n";
    template += "$ReceiptPosDepositPriceSumNotPrinted$ $Currency$<br>\n";
    template += "$ReceiptPosText$<br>\n";
    template += "</bold></center>\n";
    template += "\n</positions>\n\n";
    template += "<center>\n";
    template += "<hr>\n";
    template += "$CashboxName$<opt> - $ReceiptUserName$</opt><br>\n";
    template += "$ReceiptDateTime$ "+DbUtility.getResourceString(R.string.lbl_receipt)+" $ReceiptNumber$<br>\n";
    if(AppEnvironment.getEditionLevel(AppEnvironment.Edition.CASHBOX) == 0 || AppEnvironment.isDemo()) {
      template += DbUtility.getResourceString(BuildChannel.getLabelResId()) + "<br>\n";
    }
    template += "<opt>$FooterText$<br></opt>\n";
    template += "</center>\n";
    template += "<cut>";
    return template;
  }

  @Override
  public String print(PrintJobData printJobData, PrintJob printJob, String printFormTemplate) {
    // Cleared first so a later commit only touches positions from this run.
    printedReceiptPositionList.clear();
    
    Receipt receipt = (Receipt)printJob.get(PrintJob.ObjectKey.OBJECT_RECEIPT);
    // A missing or canceled receipt yields an empty string and leaves the list empty, so a commit
    // after it changes nothing.
    if(receipt == null) {
      return "";
    } else {
      if(receipt.getState() == ReceiptStatus.CANCELED) {
        return "";
      }
    }
    
    Matcher m;
    // If a section is missing from the template, it is replaced by an empty string.
    m = PrintForm.headerPattern.matcher(printFormTemplate);
    String header=m.find() ? m.group(1) : "";
    m = PrintForm.positionsPattern.matcher(printFormTemplate);
    String positionsSubTemplate=m.find() ? m.group(1) : "";
    m = PrintForm.footerPattern.matcher(printFormTemplate);
    String footer=m.find() ? m.group(1) : "";

    String result = "";
    List<ReceiptPosition> touchedReceiptPositions = receipt.getPositions();
    List<String> filterList;
    // The print job's group filter is applied only at edition level 2. Elsewhere the list is
    // empty, which means no filtering.
    if(AppEnvironment.getEditionLevel(AppEnvironment.Edition.CASHBOX) == 2) {
      filterList = printJobData.getFilterList();
    } else {
      filterList = new ArrayList<String>();
    }
    int printableItemCount = 0;
    
    // Must run before any replaceVariables call in this pass.
    replaceVariablesInit();
    
    // Positionen nach gewünschter Reihenfolge sortieren
    java.util.Collections.sort(touchedReceiptPositions, printJobData.getSorter().getComparator(printJobData));

    /* ------------------- */
    /*     P O S I T I O N E N        */
    /* ------------------- */
    for (ReceiptPosition pos : touchedReceiptPositions) {
      boolean printItem = true;
      // nicht zu druckende Artikel weglassen
      if (pos.getProduct().printDepositVoucher) {
        // auch schon vollständig als gedruckt markierte Artikel nicht drucken,
        // außer ReceiptPos wurde abgebrochen
        // oder es soll explizit eine Quittung gedruckt werden, in der gedruckte Artikel jedoch auftauchen
        if (pos.getState() == ReceiptStatus.CANCELED || pos.getReceipt().getState() == ReceiptStatus.CANCELED) {
          // A canceled position prints only when zero positions are requested and some of it has
          // already been printed.
          printItem = printJobData.shouldPrintZeroPositions() && pos.getPrintedQuantity() > 0;
        } else {
          // For example, quantity 3 with printed quantity 1 prints, while quantity 2 with printed
          // quantity 2 does not.
          printItem = pos.getQuantity() > pos.getPrintedQuantity();
        }
        // Evtl. wurden Filter definiert, dann haben nur die Positionen eine Chance, die im Filter enthalten sind 
        if(printItem) {
          // An empty filter list lets every group through. Otherwise the position's group key must
          // be in the list.
          if(filterList.size() == 0 || filterList.contains(pos.getGroupKey())) {
            printItem = true;
          } else {
            printItem = false;
          }
        }
      } else {
        printItem = false;
      }
      
      if (printItem) {
        printableItemCount++;
        // The contains check keeps each position in the list at most once.
        if(!printedReceiptPositionList.contains(pos)) {
          printedReceiptPositionList.add(pos);
        }
        // Produces one voucher for each unprinted unit. With quantity 2.5 and printed quantity 0,
        // i takes the values 1 and 2, so two vouchers are printed.
        for(int i=1; i<=pos.getQuantity()-pos.getPrintedQuantity(); i++) {
          String content = header;
          // The current position is put into the job so that replaceVariables resolves position
          // variables for this voucher.
          printJob.put(PrintJob.ObjectKey.OBJECT_RECEIPT_POSITION, pos);
  
          String positionPrintText = positionsSubTemplate;
          // ugly; da die Menge nun nicht mehr direkt auf den Bon geschrieben wird, sondern der Preis
          // pro Stück, wird die Menge statisch auf 1 gesetzt.
          positionPrintText=positionPrintText.replace("$ReceiptPosDepositQuantityNotPrinted$", "1");
          // Mode 2 prints the position's gross deposit price. Any other mode prints
          // depositPricePerUnit.
          if(TaxDisplayMode.getCurrentMode()==2) {
            positionPrintText=positionPrintText.replace("$ReceiptPosDepositPriceSumNotPrinted$", ThreadUtils.formatCurrency(pos.getDepositPriceGross()));
          } else {
            positionPrintText=positionPrintText.replace("$ReceiptPosDepositPriceSumNotPrinted$", ThreadUtils.formatCurrency(pos.depositPricePerUnit));
          }
          content += replaceVariables(printJobData, printJob, positionPrintText);
          
          content += footer;
          result += content;
        }
      }
    }
    // The position is removed before the final pass, so variables still left in the header and
    // footer are resolved without one.
    printJob.put(PrintJob.ObjectKey.OBJECT_RECEIPT_POSITION, null);
    result = replaceVariables(printJobData, printJob, result);
    
    // If nothing qualified, an empty string is returned instead of template text without
    // positions.
    if (printableItemCount == 0) {
      return "";
    }

    return result;
  }
  
  @Override
  public void rollbackPrinting() {
    // Rollback only empties the list, so a later commit marks nothing as printed.
    printedReceiptPositionList.clear();
  }
}
