/*
 * Builds the markup template for an e-invoice print form as one string of layout tags and $Name$
 * placeholders. getTemplate resolves label texts from app resources and reads the tax handling
 * mode once. It then appends blocks in print order: digital receipt hint, header, seller and
 * receipt details, buyer, a positions block, totals and payments, tax and sum overviews, bank
 * data, e-invoice standard lines, signature and footer. The tax handling mode decides which price
 * and tax columns appear. The license state decides whether an advertising line is added.
 * createInstance always builds the E_INVOICE_DINA4 type.
 */
package com.brideto.cashbox.model.printforms;

import android.content.Context;

import app.helper.DbUtility;
import app.settings3.BrandConfig;
import app.settings3.LicenseManager;
import app.ui.helpers.AppUtils;

import com.pepperm.cashbox.demo.R;

public class PrintForm_EInvoice extends PrintForm {
    /**
     * Set from DbUtility.requireContext in the constructor; getTemplate does not read it.
     */
    protected Context context;
    protected PrintFormType printFormType;


    /**
     * This is fixed to E_INVOICE_DINA4, and the public constructor is the way to use another
     * PrintFormType.
     */
    public static PrintForm_EInvoice createInstance() {
        return new PrintForm_EInvoice(PrintFormType.E_INVOICE_DINA4);
    }


    public PrintForm_EInvoice(PrintFormType printFormType) {
        this.context = DbUtility.requireContext();
        this.printFormType = printFormType;
    }




    @Override
    public String getTemplate() {
        String result = "";
        // The mode is read once per call, so a template reflects the mode at the time it is built.
        // The value 0, the value 1 and any other value lead to the three column layouts below.
        int taxHandlingMode = AppUtils.getTaxHandlingMode();
        result += "<opt><center><size22>\n$DigitalReceiptHint$<br>\n</size22></center></opt><opt><center>\n<qrcode>$DigitalReceiptURL$</qrcode>\n<hr><br>\n</center></opt>\n";
        result += "<center>\n";
        result += "<opt>$Logo$<br></opt>\n";

        result += "<opt>$HeaderText$<br></opt>\n";
        result += "<br>";
        result += "<bold>\n";
        result += "<opt><size22>$ReceiptType$</size22><br></opt>\n";
        result += "<opt>$IsCopyPrint$<br></opt>\n";
        result += "</bold>\n";
        result += "</center>\n";
        result += "<opt>$ReceiptMemoText$<br></opt>\n";
        result += "<opt><br><justify><|>$CompanyName$</justify><br></opt>\n";
        result += "<opt><justify><|>$CompanyStreet$</justify><br></opt>\n";
        result += "<opt><justify><|>$CompanyPostal$ $CompanyCity$</justify><br></opt>\n";
        result += "<opt><justify><|>$CompanyCountry$</justify><br></opt>\n";
        result += "<opt><justify><|>$CompanyVAT$</justify><br></opt>\n";
        result += "<opt><justify><|>$CashboxLocationPhone$</justify><br></opt>\n";
        result += "<opt><justify><|>$CashboxLocationEmail$</justify><br></opt>\n";
        result += "<br>\n";
        result += "<opt>$EInvoiceReceiptType$</opt><br>\n";
        // Each of these labels is passed through alignLeft with width 9, so the receipt, date and
        // tax mode lines are all built the same way.
        result += alignLeft(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receipt), 9) + "$ReceiptNumber$ (ID: $ReceiptID$)<br>\n";
        result += alignLeft(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_date), 9) + "$ReceiptDateTime$<br>\n";
        result += "$CashboxName$<opt> (ID: $CashboxID$)</opt><br>\n";
        result += "<opt>" + alignLeft(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_taxPercentageShort), 9) + "$ReceiptTaxMode$<br></opt>\n";
        result += "<opt>$ReceiptUserName$<br></opt>\n";
        result += "<opt>";
        // The label is resolved from resources, and the remark placeholder follows it inside the
        // same opt block.
        result += DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_belnoviaBuyerReference);
        result += ": $ReceiptRemark$<br></opt>\n";
        result += "<opt><br>$CustomerName$<br></opt>\n";
        result += "<opt>$CustomerNumber$<br></opt>\n";
        result += "<opt>$CustomerAddress$<br></opt>\n";
        result += "<opt><br>$CustomerInvoiceText$<br></opt>\n";
        result += "<hr>\n";
        result += "<right>$Currency$";
        result += "<br>\n";
        result += "$EInvoicePositionHeaderLine$";
        result += "</right><br>\n";
        // Everything between the positions tags makes up the part written for each receipt
        // position, including its deposit and coupon sub-lines.
        result += "<positions>\n";
        result += "<justify>\n";
        result += "$ReceiptPosQuantity$ $ReceiptPosQuantityUnit$ ";
        result += "<opt>($ReceiptPosScaleWeightTare$ $ReceiptPosQuantityUnit$ $ReceiptPosScaleTareType$) </opt>";
        result += "$ReceiptPosTextSingleLine$";
        result += "<|> ";
        result += "$EInvoicePosPriceSingleNetWidth$ ";
        result += "$EInvoicePosPriceSumNetWithoutDiscountWidth$";
        // Worked case: with mode 1 the position line ends in single net, sum net, sum gross and
        // tax char. With mode 2 the gross column is dropped but the tax char stays. With mode 0
        // only the two net columns remain.
        if (taxHandlingMode == 1) {
            result += " $EInvoicePosPriceSumGrossWithoutDiscountWidth$";
        }
        if (taxHandlingMode != 0) {
            result += " $ReceiptPosTaxChar$";
        }
        result += "\n</justify><br>\n";
        result += "<opt>$ReceiptPosDiscountInfoWithPrice$<br></opt>\n";
        result += "<opt>$ReceiptPosPriceLevelName$<br></opt>\n";
        result += "<opt><justify>";
        result += DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_deposit);
        result += "<|> $ReceiptPosDepositPriceSum$";
        // The deposit line follows the same rule as the position line: the tax char follows the
        // deposit sum for any non-zero mode.
        if (taxHandlingMode != 0) {
            result += " $ReceiptPosTaxChar$";
        }
        result += "</justify><br></opt>\n";
        result += "<opt>";
        result += "   ";
        // The three leading spaces indent each coupon line under its position.
        result += DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_couponNumber);
        result += " $CouponNumber$<br></opt>\n";
        result += "<opt>";
        result += "   ";
        result += DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_couponCurrentValue);
        result += " $CouponValue$ $Currency$<br></opt>\n";
        result += "<opt>";
        result += "   ";
        result += DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_valid);
        result += " ";
        result += DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_dateTo);
        result += " $CouponValidity$<br></opt>\n";
        result += "<opt>";
        result += "   $CouponText$<br></opt>\n";
        result += "</positions>\n";

        result += "<hr>\n";
        result += "<bold>\n";
        result += "<size11>\n";
        // The sum line follows the same split: only mode 1 adds the gross sum after the net sum.
        if (taxHandlingMode == 1) {
            result += "<justify>";
            result += DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_sum);
            result += " $Currency$<|> $ReceiptSumNet$ $ReceiptSumGrossWidth$</justify><br>\n";
        } else {
            result += "<justify>";
            result += DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_sum);
            result += " $Currency$<|> $ReceiptSumNet$</justify><br>\n";
        }
        result += "</size11>\n";
        result += "</bold>\n";

        result += "<br>\n";
        result += "<opt><justify>";
        result += DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_depositSum);
        result += "<|> $ReceiptSumDeposit$</justify><br></opt>\n";
        result += "<opt>$ReceiptSumDiscountsOverview$<br></opt>\n";
        result += "<opt><justify>";
        result += DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_tip);
        result += " $ReceiptPaymentMethod$<|> $ReceiptSumTip$</justify><br></opt>\n";
        // Unlike the tip line above, the given and change lines are not wrapped in opt and are
        // always part of the template.
        result += "<justify>";
        result += DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receiptCashAmountGiven);
        result += " $ReceiptPaymentMethod$<|> $ReceiptSumGiven$</justify><br>\n";
        result += "<justify>";
        result += DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receiptCashAmountDrawback);
        result += "<|> $ReceiptSumChange$</justify><br>\n";

        result += "<br>\n";
        result += "$ReceiptTaxInfo$\n";

        result += "<br>\n";
        result += "$EInvoiceSumOverview$\n";


        result += "<opt>$ReceiptPaymentReference$<br></opt>\n";
        result += "<opt>$ReceiptDueDate$<br></opt>\n";
        result += "<opt>$ReceiptPaymentTerms$</opt><br>\n";
        result += "<opt>$ReceiptPaymentType$</opt><br>\n";

        result += "<br><br><br>\n";
        result += "<br>\n";
        result += "<opt><br><justify><|>";
        result += DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_fieldValueCompanyIBAN);
        result += ": $CompanyIBAN$</justify><br></opt>\n";
        result += "<opt><justify><|>";
        result += DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_fieldValueCompanyBIC);
        result += ": $CompanyBIC$</justify><br></opt>\n";
        result += "<opt><justify><|>";
        result += DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_fieldValueCompanyBankAccountHolder);
        result += ": $CompanyBankAccountHolder$</justify><br></opt>\n";
        result += "<opt><justify><|>$CompanyBankName$</justify><br></opt>\n";
        result += "<br>\n";

        result += "<opt><br><justify><|>$EInvoiceBelnoViaStandard$</justify><br></opt>\n";
        result += "<opt><justify><|>$EInvoiceZUGFeRDURNID$</justify><br></opt>\n";

        result += "<br>\n";
        result += "<opt>$ReceiptPaymentTransactionData$<br></opt>\n";
        // The branding advertising text is added when the licensed count is 0 or demo mode is
        // active. A licensed install that is not in demo mode omits it.
        if (LicenseManager.getLicensedCount() == 0 || LicenseManager.isDemoActive()) {
            result += "<center>";
            result += DbUtility.resolveResourceString(DbUtility.resources, BrandConfig.ADVERTISING_RES);
            result += "<br></center>\n";
        }

        result += "<opt><center>$SignatureStatus$<br></center></opt>\n";
        result += "<opt><center><qrcode>$SignatureForQRCode$</qrcode></center></opt>\n";
        result += "<opt>$SignatureAsText$<br><br></opt>\n";
        result += "$AddonText1$\n";
        result += "<opt><center>$FooterText$<br></center></opt>\n";
        // The template ends with a cut tag after the footer.
        result += "<cut>\n";
        return result;
    }



}
