/*
 * Prints one deposit voucher for each unit of a receipt position that has no voucher yet, but only
 * for products flagged for deposit vouchers, and it remembers which positions it printed. print
 * fills depositedPositions and returns the text to print. commitPrinting then writes each listed
 * position's printed quantity, while rollbackPrinting drops the list without writing anything. One
 * of the two must follow print to settle that call. getTemplate gives the default layout, and
 * print splits a layout into header, positions and footer sections with the patterns shared from
 * PrintForm.
 */
package com.brideto.cashbox.model.printforms;

import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.brideto.devicedriverlib.printer.PrintDataKey;
import app.database.DBManager;
import app.files2.Utility;
import app.ui.helpers.AppUtils;
import app.log.AppLogger;
import app.cashbox.data.Printer2;
import app.product.Product;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.settings3.BrandConfig;
import app.settings3.LicenseManager;
import app.async.ReceiptStatus;
import app.helper.DbUtility;

public final class DepositVoucherPrintForm extends PrintForm {

    /**
     * Holds the positions picked by the latest print call, with no duplicates. commitPrinting
     * reads it; rollbackPrinting and the start of each print empty it.
     */
    public final ArrayList<ReceiptPosition> depositedPositions = new ArrayList<ReceiptPosition>();

    @Override
    public String getTemplate() {
        StringBuilder sb = new StringBuilder();
        sb.append("<center>\n");
        sb.append("<opt>$Logo$<br></opt>\n");
        sb.append("<opt>$HeaderText$<br></opt>\n");
        sb.append("<opt><bold>$CustomerName$</bold><br></opt>\n");
        sb.append("<opt>$CustomerAddress$<br></opt>\n");
        sb.append("<hr>\n");
        sb.append("</center>\n\n");
        sb.append("<positions>\n\n");
        sb.append("<center><bold>\n");
        sb.append("<size21>\n");
        sb.append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_depositVoucher));
        sb.append("<br>\n");
        sb.append("</size21>\n");
        // print swaps this placeholder for a deposit amount for each voucher before it resolves
        // the other variables.
        sb.append("$ReceiptPosDepositPriceSumNotPrinted$ $Currency$<br>\n");
        sb.append("$ReceiptPosText$<br>\n");
        sb.append("</bold></center>\n");
        sb.append("\n</positions>\n\n");
        sb.append("<center>\n");
        sb.append("<hr>\n");
        sb.append("$CashboxName$<opt> - $ReceiptUserName$</opt><br>\n");
        sb.append("$ReceiptDateTime$ ").append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receipt)).append(" $ReceiptNumber$<br>\n");
        // The advertising line is fixed into the template when the template is built, and only
        // with a licensed count of 0 or an active demo.
        if (LicenseManager.getLicensedCount() == 0 || LicenseManager.isDemoActive()){
            sb.append(DbUtility.resolveResourceString(DbUtility.resources, BrandConfig.ADVERTISING_RES)).append("<br>\n");
        }
        sb.append("<opt>$FooterText$<br></opt>\n");
        sb.append("</center>\n");
        sb.append("<cut>");
        return sb.toString();
    }

    @Override
    public void rollbackPrinting() {
        AppLogger.warn("PrintForm_DepositVoucher.rollbackPrinting: for " + depositedPositions.size() + " positions.");
        // Only the list is cleared and no printed quantity is written, so the next print picks the
        // same units again.
        depositedPositions.clear();
    }

    @Override
    public void commitPrinting() {
        for (ReceiptPosition position : depositedPositions) {
            // A position counts as fully vouchered (its whole quantity, e.g. 3 gives 3) unless it
            // or its receipt is canceled, in which case its printed quantity is reset to 0.
            double depositVoucherPrintedQuantity = (position.status != ReceiptStatus.CANCELED && Receipt.getById(position.receiptId).status != ReceiptStatus.CANCELED) ? position.quantity : 0;
            position.setDepositVoucherPrintedQuantity(depositVoucherPrintedQuantity);
            AppLogger.warn("PrintForm_DepositVoucher.commitPrinting: receipt " + position.receiptId + ", pos " + position.receiptPosId + " set depositVoucherPrintedQuantity to " + depositVoucherPrintedQuantity + ".");
        }
        DBManager.cleanupCaches();
    }

    @Override
    public String print(Printer2 printer, ByteArrayMap printerExternalData, String template) {
        // Clearing first keeps positions from an earlier print that was never committed or rolled
        // back out of this call's commit.
        depositedPositions.clear();
        Receipt receipt = (Receipt) printerExternalData.get(PrintDataKey.OBJECT_RECEIPT);
        // A missing or canceled receipt yields empty text and leaves the list empty.
        if (receipt == null || receipt.status == ReceiptStatus.CANCELED){
            return "";
        }

        Matcher headerMatcher = PrintForm.headerPattern.matcher(template);
        String headerTemplate = "", footerTemplate = "", positionTemplate = "";
        // Each section stays empty when its pattern does not match or its group is null, so a
        // missing section adds nothing.
        if (headerMatcher.find()) {
            headerTemplate = headerMatcher.group(1);
            if (headerTemplate == null)
                headerTemplate = "";
        }

        Matcher positionsMatcher = PrintForm.positionsPattern.matcher(template);
        if (positionsMatcher.find()) {
            positionTemplate = positionsMatcher.group(1);
            if (positionTemplate == null)
                positionTemplate = "";
        }

        Matcher footerMatcher = PrintForm.footerPattern.matcher(template);
        if (footerMatcher.find()) {
            footerTemplate = footerMatcher.group(1);
            if (footerTemplate == null)
                footerTemplate = "";
        }

        ArrayList<ReceiptPosition> positions = receipt.getPositions();
        // Product group filtering applies only with a licensed count of 2. An empty list, which
        // also happens when the printer lists no groups, lets every group through.
        List<Long> limitedProductGroupIds         = LicenseManager.getLicensedCount() == 2 ? printer.getVoucherProductGroupIds()        : new ArrayList<Long>();
        replaceVariablesInit();
        // Positions are sorted in place with the printer's voucher sorting, and that order is the
        // voucher order.
        Collections.sort(positions, printer.voucherPrintSorting.getSortedComparator(printer));

        StringBuilder sb = new StringBuilder();
        // Printing vouchers for canceled positions needs both the printer flag and a licensed
        // count of 2.
        boolean isCanceledPrint = (printer.voucherCancelationPrintEnabled && LicenseManager.getLicensedCount() == 2);
        int numberOfPrintedPositions = 0;
        for (ReceiptPosition position : positions) {
            // If printDeposit holds, a position qualifies only with units still unvouchered
            // (quantity 3 with 1 printed qualifies). Otherwise it qualifies only in a canceled
            // print and only if something was already vouchered.
            boolean printDeposit = (position.status != ReceiptStatus.CANCELED) && (receipt.status != ReceiptStatus.CANCELED);
            boolean isDeposit = Product.getById(position.productId).printDepositVoucher &&
                    (printDeposit
                      ? (position.quantity > position.depositVoucherPrintedQuantity)
                      : (isCanceledPrint && (position.depositVoucherPrintedQuantity > 0))
                    );
            boolean addPosition = isDeposit && ( (limitedProductGroupIds.isEmpty()) || (limitedProductGroupIds.contains(position.productGroupId)));
            if (addPosition) {
                numberOfPrintedPositions++;
                // The counter goes up once per position, not per voucher, and the list keeps one
                // entry per position.
                if (!depositedPositions.contains(position)) {
                    depositedPositions.add(position);
                }
                // One voucher per remaining unit: quantity 3 with 1 already printed runs i = 1, 2,
                // giving two vouchers. A remainder of 2.5 also gives two.
                for (int i = 1; i <= position.quantity - position.depositVoucherPrintedQuantity; i++) {
                    sb.append(headerTemplate);
                    // The current position goes into the data map so replaceVariables resolves
                    // position placeholders for it.
                    printerExternalData.put(PrintDataKey.OBJECT_RECEIPT_POSITION, position);
                    // Each voucher stands for a single unit, so the not-printed quantity is always
                    // 1.
                    String replacedTemplate = positionTemplate.replace("$ReceiptPosDepositQuantityNotPrinted$", "" + 1);
                    // Tax mode 2 uses the per-unit deposit price field and any other mode uses
                    // getDepositPriceGross, both rounded to two decimals.
                    if (AppUtils.getTaxHandlingMode() == 2) {
                        replacedTemplate = replacedTemplate.replace("$ReceiptPosDepositPriceSumNotPrinted$", Utility.formatRounded(position.depositPricePerUnit, 2, Utility.twoDecimalFormat));
                    } else {
                        replacedTemplate = replacedTemplate.replace("$ReceiptPosDepositPriceSumNotPrinted$", Utility.formatRounded(position.getDepositPriceGross(), 2, Utility.twoDecimalFormat));
                    }
                    replacedTemplate = replaceVariables(printer, printerExternalData, replacedTemplate);
                    sb.append(replacedTemplate);

                    // Header and footer wrap every voucher, but their placeholders are only
                    // resolved in the final pass.
                    sb.append(footerTemplate);
                }
            }
        }

        // If no position qualifies, nothing is printed, not even the header.
        if (numberOfPrintedPositions == 0){
            return "";
        }else{
            // The position entry is cleared before the final pass, so header, footer and remaining
            // receipt placeholders are resolved without a current position.
            printerExternalData.put(PrintDataKey.OBJECT_RECEIPT_POSITION, null);
            return replaceVariables(printer, printerExternalData, sb.toString());
        }
    }
}
