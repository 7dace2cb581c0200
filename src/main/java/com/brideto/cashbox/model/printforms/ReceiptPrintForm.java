/*
 * Builds and fills the main receipt printout. getTemplate assembles a default layout. Its position
 * block depends on the style given to the constructor, and its tax, net-sum and advertising lines
 * depend on the tax handling mode and licence state read at build time. print splits a template
 * into header, positions and footer sections. It renders the positions block once for each
 * position that is neither deleted nor canceled, with that position placed in the shared data map,
 * then resolves the whole text once more with no position set. Unlike the deposit voucher form,
 * header and footer appear only once.
 */
package com.brideto.cashbox.model.printforms;

import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;
import java.util.regex.Matcher;

import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.brideto.devicedriverlib.printer.PrintDataKey;
import app.ui.helpers.AppUtils;
import app.cashbox.data.Printer2;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.settings3.BrandConfig;
import app.settings3.LicenseManager;
import app.async.ReceiptStatus;
import app.helper.DbUtility;

public final class ReceiptPrintForm extends PrintForm {

	/**
	 * Chooses the position layout in getTemplate: 1, 2 or 3. Any other value leaves only the
	 * deposit and coupon lines in the positions block.
	 */
	public final int style;

	public ReceiptPrintForm(int style) {
		this.style = style;
	}

    @Override
    public String getTemplate(){
        StringBuilder sb = new StringBuilder();
        sb.append("<opt><center><size22>\n");
        sb.append("$DigitalReceiptHint$<br>\n");
        sb.append("</size22></center></opt>");

        sb.append("<opt><center>\n");
        sb.append("<qrcode>$DigitalReceiptURL$</qrcode>\n");
        sb.append("<hr><br>\n");
        sb.append("</center></opt>\n");

        sb.append("<center>\n");
        sb.append("<opt>$Logo$<br></opt>\n");
        sb.append("<opt>$HeaderText$<br></opt>\n");
        sb.append("<br>");
        sb.append("<bold>\n");
        sb.append("<opt><size22>$ReceiptType$</size22><br></opt>\n");
        sb.append("<opt>$IsCopyPrint$<br></opt>\n");
        sb.append("</bold>\n");
        sb.append("</center>\n");
        sb.append("<br>\n");
	    sb.append("<opt>$ReceiptRemark$<br></opt>\n");
	    sb.append("<opt>$ReceiptMemoText$<br></opt>\n");
        // The receipt and date labels both go through alignLeft with the same width argument 9.
        sb.append(PrintForm.alignLeft(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receipt), 9)).append("$ReceiptNumber$<br>\n");
        sb.append(PrintForm.alignLeft(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_date), 9)).append("$ReceiptDateTime$<br>\n");
        sb.append("$CashboxName$<opt> (ID: $CashboxID$)</opt><br>\n");
        sb.append("<opt>").append(PrintForm.alignLeft(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_taxPercentageShort), 9)).append("$ReceiptTaxMode$<br></opt>\n");
        sb.append("<opt>$ReceiptUserName$<br></opt>\n");
        sb.append("<opt><br>$CustomerName$<br></opt>\n");
        sb.append("<opt>$CustomerAddress$<br></opt>\n");
        sb.append("<opt><br>$CustomerInvoiceText$<br></opt>\n");
        sb.append("<hr>\n");

        sb.append("<right>$Currency$");
        // Two spaces follow the currency heading under the same condition that appends a tax
        // character after each position price.
        if (AppUtils.getTaxHandlingMode() != 0) {
            sb.append("  ");
        }
        sb.append("</right><br>\n");

        sb.append("<positions>\n");
        // Style 1 puts quantity, single-line text and sum on one justified line. Style 2 puts the
        // text on one line and the unit price with the sum on a right-aligned line. Style 3 adds a
        // quantity-times-unit-price line and an optional tare line.
        if (this.style == 1) {
            sb.append("<justify>\n");
            sb.append("$ReceiptPosQuantity$ $ReceiptPosQuantityUnit$ ");
            sb.append("$ReceiptPosTextSingleLine$");
            sb.append("<|> ");
            sb.append("$ReceiptPosPriceSumWithoutDiscount$");
            if (AppUtils.getTaxHandlingMode() != 0) {
                sb.append(" $ReceiptPosTaxChar$");
            }
            sb.append("\n</justify><br>\n");
            sb.append("<opt>$ReceiptPosDiscountInfoWithPrice$<br></opt>\n");
            sb.append("<opt>$ReceiptPosPriceLevelName$<br></opt>\n");
        } else if (this.style == 2) {
            sb.append("$ReceiptPosQuantity$ $ReceiptPosQuantityUnit$ ");
            sb.append("$ReceiptPosText$<br>\n");
            sb.append("<right>\n");
            sb.append("$ReceiptPosPriceSingleWithoutDiscount$ $Currency$/$ReceiptPosQuantityUnit$   $ReceiptPosPriceSumWithoutDiscount$\n");

            if (AppUtils.getTaxHandlingMode() != 0) {
                sb.append(" $ReceiptPosTaxChar$");
            }
            sb.append("</right><br>\n");
            sb.append("<opt>$ReceiptPosDiscountInfoWithPrice$<br></opt>\n");
            sb.append("<opt>$ReceiptPosPriceLevelName$<br></opt>\n");
        } else if (this.style == 3) {
            sb.append("<justify>");
            sb.append("$ReceiptPosText$<|>");
            sb.append("$ReceiptPosPriceSumWithoutDiscount$");
            if (AppUtils.getTaxHandlingMode() != 0) {
                sb.append(" $ReceiptPosTaxChar$");
            }
            sb.append("</justify><br>\n");
            sb.append("<justify>$ReceiptPosQuantity$ $ReceiptPosQuantityUnit$ x<|>$ReceiptPosPriceSingleWithoutDiscount$ $Currency$/$ReceiptPosQuantityUnit$<opt> $ReceiptPosScaleQuantType$</opt></justify><br>\n");
            sb.append("<opt><justify>").append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_tare)).append(" $ReceiptPosScaleWeightTare$ $ReceiptPosQuantityUnit$<|>$ReceiptPosScaleTareType$</justify><br>\n</opt>");
            sb.append("<opt>$ReceiptPosDiscountInfoWithPrice$<br></opt>\n");
            sb.append("<opt>$ReceiptPosPriceLevelName$<br></opt>\n");
        }

        // The deposit and coupon lines sit inside the positions block, so they repeat for each
        // printed position.
        sb.append("<opt><justify>").append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_deposit)).append("<|> $ReceiptPosDepositPriceSum$");
        if (AppUtils.getTaxHandlingMode() != 0) {
            sb.append(" $ReceiptPosTaxChar$");
        }
	    sb.append("</justify><br></opt>\n");
	    sb.append("<opt>   ").append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_couponNumber)).append(" $CouponNumber$<br></opt>\n");
	    sb.append("<opt>   ").append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_couponCurrentValue)).append(" $CouponValue$ $Currency$<br></opt>\n");
	    sb.append("<opt>   ").append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_valid)).append(" ").append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_dateTo)).append(" $CouponValidity$<br></opt>\n");
	    sb.append("<opt>   $CouponText$<br></opt>\n");
        sb.append("</positions>\n");

        // Tax mode 2 prints the net sum and tax info before the total, and mode 1 prints tax info
        // after the payment lines. Mode 0 prints neither.
        if (AppUtils.getTaxHandlingMode() == 2){
            sb.append("<hr>\n");
            sb.append("<justify>").append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_cashNet));
            sb.append("<|> $ReceiptSumNet$</justify><br>\n");
            sb.append("$ReceiptTaxInfo$\n");
        }
        sb.append("<hr>\n");
        sb.append("<bold>\n");
        sb.append("<size21>\n");
        sb.append("<justify>").append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_sum)).append(" $Currency$<|> $ReceiptSumGross$</justify><br>\n");
        sb.append("</size21>\n");
        sb.append("</bold>\n");
        sb.append("<br>\n");
        sb.append("<opt><justify>").append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_depositSum)).append("<|> $ReceiptSumDeposit$</justify><br></opt>\n");
	    sb.append("<opt><justify>").append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receiptGivenDiscounts)).append("<|> $ReceiptSumDiscounts$</justify><br></opt>\n");
	    sb.append("<opt><justify>").append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_tip)).append(" $ReceiptPaymentMethod$<|> $ReceiptSumTip$</justify><br></opt>\n");
	    sb.append("<justify>").append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receiptCashAmountGiven)).append(" $ReceiptPaymentMethod$<|> $ReceiptSumGiven$</justify><br>\n");
        sb.append("<justify>").append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receiptCashAmountDrawback)).append("<|> $ReceiptSumChange$</justify><br>\n");
        sb.append("<opt><br><bold>$CustomerCreditInfo$</bold><br></opt>\n");

        if (AppUtils.getTaxHandlingMode() == 1){
            sb.append("<br>\n");
            sb.append("$ReceiptTaxInfo$\n");
        }
        sb.append("<br>\n");
        sb.append("<opt>$ReceiptPaymentTransactionData$<br></opt>\n");

        // The advertising line is added only with a licensed count of 0 or an active demo, decided
        // when the template is built.
        if (LicenseManager.getLicensedCount() == 0 || LicenseManager.isDemoActive()){
            sb.append("<center>").append(DbUtility.resolveResourceString(DbUtility.resources, BrandConfig.ADVERTISING_RES)).append("<br></center>\n");
        }
        sb.append("<opt><center>$SignatureStatus$<br></center></opt>\n");
        sb.append("<opt><center><qrcode>$SignatureForQRCode$</qrcode></center></opt>\n");
        sb.append("<opt>$SignatureAsText$<br><br></opt>\n");
        sb.append("$AddonText1$\n");
        sb.append("<opt><center>$FooterText$<br></center></opt>\n");
	    sb.append("<cut>\n");
	    return sb.toString();
    }

	@Override
    public String print(Printer2 printer, ByteArrayMap printerExternalData, String template){
        Object receiptObject = printerExternalData.get(PrintDataKey.OBJECT_RECEIPT);
        // Anything under this key that is not a Receipt, including a missing entry, falls back to
        // Receipt.getById(-1L).
        Receipt receipt = receiptObject instanceof Receipt ? (Receipt) receiptObject : Receipt.getById(-1L);

        // Each section stays empty when its pattern does not match or its group is null.
        Matcher headerMatcher = PrintForm.headerPattern.matcher(template);
        String headerTemplate = "", footerTemplate = "", positionTemplate = "";
        if (headerMatcher.find()) {
            headerTemplate = headerMatcher.group(1);
            if (headerTemplate == null) {
                headerTemplate = "";
            }
        }

        Matcher positionsMatcher = PrintForm.positionsPattern.matcher(template);
        if (positionsMatcher.find()) {
            positionTemplate = positionsMatcher.group(1);
            if (positionTemplate == null) {
                positionTemplate = "";
            }
        }

        Matcher footerMatcher = PrintForm.footerPattern.matcher(template);
        if (footerMatcher.find()) {
            footerTemplate = footerMatcher.group(1);
            if (footerTemplate == null) {
                footerTemplate = "";
            }
        }

        // Sorting a copy leaves the order of the receipt's own position list unchanged.
        ArrayList<ReceiptPosition> positions = new ArrayList<ReceiptPosition>(receipt.getPositions());
        positions.sort(printer.invoicePrintSorting.comparator);
        // replaceVariablesInit runs once, before the first replaceVariables call of this print.
        replaceVariablesInit();
        for (ReceiptPosition position : positions) {
            // Deleted and canceled positions are left out completely.
            if (position.status == ReceiptStatus.DELETED || position.status == ReceiptStatus.CANCELED) {
                continue;
            }
            printerExternalData.put(PrintDataKey.OBJECT_RECEIPT_POSITION, position);
            // Each position is resolved right away while it is the current position in the data
            // map. The result is appended to headerTemplate, which serves as the output buffer.
            String printedPositionText = replaceVariables(printer, printerExternalData, positionTemplate);
            headerTemplate += printedPositionText;
        }
        // The footer is appended once, after all positions.
        headerTemplate += footerTemplate;
        // Clearing the position means the final pass over the whole text, header and footer
        // included, runs with no current position.
        printerExternalData.put(PrintDataKey.OBJECT_RECEIPT_POSITION, null);

        return replaceVariables(printer, printerExternalData, headerTemplate);
    }

}
