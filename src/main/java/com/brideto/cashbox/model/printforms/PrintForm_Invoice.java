/*
 * Builds the markup template for an invoice receipt as one string of layout tags and $Name$
 * placeholders, which the PrintForm base class presumably fills in later. The layout runs from the
 * digital receipt hint and QR code, through the header, receipt and customer data, the position
 * lines and the totals, down to the signature, footer and cut. Three settings change the layout
 * while it is built: the print form type picks the position layout, TaxDisplayMode.getMode()
 * decides where tax details appear, and the app edition or demo flag adds a notice line.
 */
package com.brideto.cashbox.model.printforms;

import android.content.Context;

import com.brideto.devicedriverlib.printform.PrintFormUtils;
import com.pepperm.cashbox.demo.R;

import appconfig.BuildChannel;
import core.shared.cashbox.model.AppEnvironment;
import g2.TaxDisplayMode;

import app.helper.DbUtility;

public class PrintForm_Invoice extends PrintForm {
    /**
     * Taken from DbUtility.requireContext() in the constructor; getTemplate itself reads resources
     * through DbUtility.getResourceString instead.
     */
    protected Context context;
    /**
     * Kept here as well as passed to super, because getTemplate compares it to choose between the
     * short and long position layouts.
     */
    protected PrintFormType printFormType;

    public PrintForm_Invoice(PrintFormType printFormType) {
        super(printFormType);
        this.context = DbUtility.requireContext();
        this.printFormType = printFormType;
    }

    @Override
    public String getTemplate() {
        String result = "";
        result += "<opt><center><size22>\n";
        result += "$DigitalReceiptHint$<br>\n";
        result += "</size22></center></opt>";
        result += "<opt><center>\n";
        result += "<qrcode>$DigitalReceiptURL$</qrcode>\n";
        result += "<hr><br>\n";
        result += "</center></opt>\n";

        result += "<center>\n";
        result += "<opt>$Logo$<br></opt>\n";
        result += "<opt>$HeaderText$<br></opt>\n";
        result += "<br>";

        result += "<bold>\n";
        result += "<opt><size22>$ReceiptType$</size22><br></opt>\n";
        result += "<opt>$IsCopyPrint$<br></opt>\n";
        result += "</bold>\n";

        result += "</center>\n";
        result += "<opt>$ReceiptRemark$<br></opt>\n";
        result += "<opt>$ReceiptMemoText$<br></opt>\n";

        result += "<br>\n";
        // Each label goes through alignLeft with the same width of 9, so the receipt number, date
        // and tax mode values start in the same column.
        result += PrintFormUtils.alignLeft(DbUtility.getResourceString(R.string.lbl_receipt), 9) + "$ReceiptNumber$<br>\n";
        result += PrintFormUtils.alignLeft(DbUtility.getResourceString(R.string.lbl_date), 9) + "$ReceiptDateTime$<br>\n";
        result += "$CashboxName$<opt> (ID: $CashboxID$)</opt><br>\n";
        result += "<opt>" + PrintFormUtils.alignLeft(DbUtility.getResourceString(R.string.lbl_taxPercentageShort), 9) + "$ReceiptTaxMode$<br></opt>\n";
        result += "<opt>$ReceiptUserName$<br></opt>\n";
        result += "<opt><br>$CustomerName$<br></opt>\n";
        result += "<opt>$CustomerAddress$<br></opt>\n";
        result += "<opt><br>$CustomerInvoiceText$<br></opt>\n";

        result += "<hr>\n";
        result += "<right>$Currency$";
        // When the tax mode is not 0, the price lines end with a space and a tax marker. The two
        // extra spaces make the currency header line up with the price column.
        if (TaxDisplayMode.getMode() != 0) {
            result += "  ";
        }
        result += "</right><br>\n";
        result += "<positions>\n";
        // Only INVOICE_SHORT_TEXTS and INVOICE_LONG_TEXTS add a position line. With any other type
        // the positions block holds just the deposit and coupon lines.
        if (this.printFormType == PrintFormType.INVOICE_SHORT_TEXTS) {
            // The short layout fits quantity, unit and single-line text on one justified row, with
            // the summed price after the <|> split marker.
            result += "<justify>\n";
            result += "$ReceiptPosQuantity$ $ReceiptPosQuantityUnit$ $ReceiptPosTextSingleLine$";
            result += "<|> ";
            result += "$ReceiptPosPriceSumWithoutDiscount$";
            if (TaxDisplayMode.getMode() != 0) {
                result += " $ReceiptPosTaxChar$";
            }
            result += "\n</justify><br>\n";
            result += "<opt>$ReceiptPosDiscountInfoWithPrice$<br></opt>\n";
            result += "<opt>$ReceiptPosPriceLevelName$<br></opt>\n";
        } else if (this.printFormType == PrintFormType.INVOICE_LONG_TEXTS) {
            // The long layout prints the full position text on its own row. A right-aligned second
            // row follows with the unit price per quantity unit and the summed price.
            result += "$ReceiptPosQuantity$ $ReceiptPosQuantityUnit$ $ReceiptPosText$<br>\n";
            result += "<right>\n";
            result += "$ReceiptPosPriceSingleWithoutDiscout$ $Currency$/$ReceiptPosQuantityUnit$   $ReceiptPosPriceSumWithoutDiscount$\n";
            if (TaxDisplayMode.getMode() != 0) {
                result += " $ReceiptPosTaxChar$";
            }
            result += "</right><br>\n";
            result += "<opt>$ReceiptPosDiscountInfoWithPrice$<br></opt>\n";
            result += "<opt>$ReceiptPosPriceLevelName$<br></opt>\n";
        }

        result += "<opt><justify>";
        // The deposit line sits inside the positions block and carries the same optional tax
        // marker as the position prices.
        result += DbUtility.getResourceString(R.string.lbl_deposit) + "<|> $ReceiptPosDepositPriceSum$";
        if (TaxDisplayMode.getMode() != 0) {
            result += " $ReceiptPosTaxChar$";
        }
        result += "</justify><br></opt>\n";
        result += "<opt>   " + DbUtility.getResourceString(R.string.lbl_couponNumber) + " $CouponNumber$<br></opt>\n";
        result += "<opt>   " + DbUtility.getResourceString(R.string.lbl_couponCurrentValue) + " $CouponValue$ $Currency$<br></opt>\n";
        result += "<opt>   " + DbUtility.getResourceString(R.string.lbl_valid) + " " + DbUtility.getResourceString(R.string.lbl_dateTo) + " $CouponValidity$<br></opt>\n";
        result += "<opt>   $CouponText$<br></opt>\n";
        result += "</positions>\n";

        // Summenbereich
        if (TaxDisplayMode.getMode() == 2) {
            result += "<hr>\n";
            result += "<justify>" + DbUtility.getResourceString(R.string.lbl_cashNet) + "<|> $ReceiptSumNet$</justify><br>\n";
            result += "$ReceiptTaxInfo$\n";
        }

        result += "<hr>\n";
        result += "<bold>\n";
        result += "<size21>\n";
        // The gross total is the only line set in size21 and bold.
        result += "<justify>" + DbUtility.getResourceString(R.string.lbl_sum) + " $Currency$<|> $ReceiptSumGross$</justify><br>\n";
        result += "</size21>\n";
        result += "</bold>\n";
        result += "<br>\n";
        result += "<opt><justify>" + DbUtility.getResourceString(R.string.lbl_depositSum) + "<|> $ReceiptSumDeposit$</justify><br></opt>\n";
        result += "<opt><justify>" + DbUtility.getResourceString(R.string.lbl_receiptGivenDiscounts) + "<|> $ReceiptSumDiscounts$</justify><br></opt>\n";
        result += "<opt><justify>" + DbUtility.getResourceString(R.string.lbl_tip) + " $ReceiptPaymentMethod$<|> $ReceiptSumTip$</justify><br></opt>\n";
        // The given and change lines have no <opt> wrapper, unlike tip, deposit and discount sums,
        // so they are always part of the template.
        result += "<justify>" + DbUtility.getResourceString(R.string.lbl_receiptCashAmountGiven) + " $ReceiptPaymentMethod$<|> $ReceiptSumGiven$</justify><br>\n";
        result += "<justify>" + DbUtility.getResourceString(R.string.lbl_receiptCashAmountDrawback) + "<|> $ReceiptSumChange$</justify><br>\n";
        result += "<opt><br><bold>$CustomerCreditInfo$</bold><br></opt>\n";

        if (TaxDisplayMode.getMode() == 1) {
            result += "<br>\n";
            result += "$ReceiptTaxInfo$\n";
        }

        result += "<br>\n";
        result += "<opt>$ReceiptPaymentTransactionData$<br></opt>\n";

        // The notice text resource comes from BuildChannel and is added when the CASHBOX edition
        // is 0 or the app runs as a demo.
        if (AppEnvironment.getEdition(AppEnvironment.Edition.CASHBOX) == 0
                || AppEnvironment.isDemo()) {
            result += "<center>" + DbUtility.getResourceString(BuildChannel.getNoticeTextResId()) + "<br></center>\n";
        }

        result += "<opt><center>$SignatureStatus$<br></center></opt>\n";
        result += "<opt><center><qrcode>$SignatureForQRCode$</qrcode></center></opt>\n";
        result += "<opt>$SignatureAsText$<br><br></opt>\n";
        result += "$AddonText1$\n";
        result += "<opt><center>$FooterText$<br></center></opt>\n";
        // <cut> closes the template, after the footer.
        result += "<cut>\n";
        return result;
    }
}
