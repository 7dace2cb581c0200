/*
 * Fills text print templates for a cashbox printer: symbols written as $Name$ are replaced with
 * receipt, position, product, customer, company, report and printer data, and tags such as <hr>,
 * <opt>, <hidden> and <webdata> are expanded or stripped. print splits a template into a header, a
 * <positions> block repeated once per live receipt position, and a footer. It resolves each
 * position copy with replaceVariables, then resolves the joined text once more with no position
 * set. The position passes fill shared instance state (tax groups lettered from 'A', the
 * not-printed subtotal and the discount total), which the final pass prints, so
 * replaceVariablesInit must reset that state before each run. The static helpers format columns,
 * coupons, discounts, tax tables and an EPC payment QR code payload.
 */
package com.brideto.cashbox.model.printforms;

import com.brideto.cashbox.model.devices.printer.PrinterDriverBelnoViaFacturX;
import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.brideto.devicedriverlib.printer.PrintDataKey;
import com.pepperm.cashbox.demo.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.async.ReceiptStatus;
import app.async.SystemClock2;
import appcontext.AppContext;
import app.customer.Customer;
import app.helper.DbUtility;
import app.receipts.DigitalReceiptDriverManager;
import enums.BarcodeTypes;
import app.externalorder.ExternalOrderData;
import format.ColumnFormatter;
import app.ui.helpers.AppUtils;
import time.Clock;
import time.DateTime;
import logging.ExceptionLogger;
import app.log.AppLogger;
import app.network.NetworkHttpRequest;
import app.network.NetworkManager;
import payment.driver.PaymentProvider;
import paymenttypes.PaymentTypeResolver;
import app.cashbox.data.Printer2;
import app.product.PriceLevel;
import app.product.Product;
import app.product.ProductType;
import app.product.ProductVariant;
import app.receipt.Balance;
import app.receipt.BalancePosition;
import app.receipt.DaldaFen;
import app.receipt.Receipt;
import app.receipt.ReceiptConfirmation;
import app.receipt.ReceiptPosition;
import app.receipt.ReceiptPositionDiscount;
import app.report.timerecords.ReportDefinition;
import app.settings3.EntityType;
import app.settings3.LicenseManager;
import app.settings3.SelectableItem;
import app.settings3.SettingKey;
import app.startup2.AppStartup;
import text.util.StringUtils;
import app.group.User;
import app.files2.Utility;

import org.json.JSONObject;

/**
 * One instance holds the running tax groups and totals of a print run in plain fields. Sharing an
 * instance between concurrent runs would therefore mix their totals.
 */
public abstract class PrintForm {

    /**
     * Symbols are matched literally with String.replace, so the dollar signs carry no regex
     * meaning. A template symbol that no branch of replaceVariables handles stays in the printed
     * text unchanged.
     */
    protected static final String VAR_CURR_DATETIME = "$CurrentDateTime$";
    protected static final String VAR_CURR_DATE = "$CurrentDate$";
    protected static final String VAR_RECEIPT_DATETIME = "$ReceiptDateTime$";
    protected static final String VAR_RECEIPT_DATE = "$ReceiptDate$";
    protected static final String VAR_RECEIPT_DISCOUNTS_OVERVIEW = "$ReceiptSumDiscountsOverview$";
    protected static final String VAR_RECEIPT_MEMOTEXT = "$ReceiptMemoText$";
    protected static final String VAR_RECEIPT_REMARK = "$ReceiptRemark$";
    protected static final String VAR_RECEIPT_POS_COUNT = "$ReceiptPosCount$";
    protected static final String VAR_RECEIPT_POS_KEYWORD_HEADLINE = "$ReceiptPosKeywordHeadline$";
    protected static final String VAR_RECEIPT_POS_TEXT = "$ReceiptPosText$";
    protected static final String VAR_RECEIPT_POS_TEXT_SINGLELINE = "$ReceiptPosTextSingleLine$";
    protected static final String VAR_RECEIPT_POS_MEMOTEXT = "$ReceiptPosMemoText$";
    protected static final String VAR_RECEIPT_POS_USERNAME = "$ReceiptPosUserName$";
    protected static final String VAR_RECEIPT_POS_USERNUMBER = "$ReceiptPosUserNumber$";
    protected static final String VAR_RECEIPT_POS_QUANTITY = "$ReceiptPosQuantity$";
    protected static final String VAR_RECEIPT_POS_QUANTITY_EAN13 = "$ReceiptPosQuantityEAN13$";
    protected static final String VAR_RECEIPT_POS_QUANTITY_UNIT = "$ReceiptPosQuantityUnit$";
    protected static final String VAR_RECEIPT_POS_QUANTITY_NOTPRINTED = "$ReceiptPosQuantityNotPrinted$";
    protected static final String VAR_RECEIPT_POS_QUANTITY_NOTPRINTED_EAN13 = "$ReceiptPosQuantityNotPrintedEAN13$";
    protected static final String VAR_RECEIPT_POS_PRICE_SINGLE = "$ReceiptPosPriceSingle$";
    protected static final String VAR_RECEIPT_POS_PRICE_SINGLE_NET = "$ReceiptPosPriceSingleNet$";
    protected static final String VAR_RECEIPT_POS_PRICE_SINGLE_EAN13 = "$ReceiptPosPriceSingleEAN13$";
    protected static final String VAR_RECEIPT_POS_PRICE_SINGLE_WITHOUT_DISCOUNT = "$ReceiptPosPriceSingleWithoutDiscount$";
    protected static final String VAR_RECEIPT_POS_PRICE_SUM = "$ReceiptPosPriceSum$";
    protected static final String VAR_RECEIPT_POS_PRICE_SUM_NET = "$ReceiptPosPriceSumNet$";
    protected static final String VAR_RECEIPT_POS_PRICE_SUM_EAN13 = "$ReceiptPosPriceSumEAN13$";
    protected static final String VAR_RECEIPT_POS_PRICE_SUM_WITHOUT_DISCOUNT = "$ReceiptPosPriceSumWithoutDiscount$";
    protected static final String VAR_RECEIPT_POS_DEPOSIT_QUANTITY_NOTPRINTED = "$ReceiptPosDepositQuantityNotPrinted$";
    protected static final String VAR_RECEIPT_POS_PRICE_SUM_NOTPRINTED = "$ReceiptPosPriceSumNotPrinted$";
    protected static final String VAR_RECEIPT_POS_DEPOSIT_PRICE_SINGLE = "$ReceiptPosDepositPriceSingle$";
    protected static final String VAR_RECEIPT_POS_DEPOSIT_PRICE_SUM = "$ReceiptPosDepositPriceSum$";
    protected static final String VAR_RECEIPT_POS_DEPOSIT_PRICE_SUM_NOTPRINTED = "$ReceiptPosDepositPriceSumNotPrinted$";
    protected static final String VAR_RECEIPT_POS_QUANTITY_SUM = "$ReceiptPosQuantitySum$";

    protected static final String VAR_RECEIPT_POS_DISCOUNTINFO = "$ReceiptPosDiscountInfo$";
    protected static final String VAR_RECEIPT_POS_DISCOUNTINFO_WITH_PRICE = "$ReceiptPosDiscountInfoWithPrice$";
    protected static final String VAR_RECEIPT_POS_TAX_CHAR = "$ReceiptPosTaxChar$";
    protected static final String VAR_RECEIPT_POS_PRICE_LEVEL_NAME = "$ReceiptPosPriceLevelName$";

    protected static final String VAR_RECEIPT_ID = "$ReceiptID$";
    protected static final String VAR_RECEIPT_NUMBER = "$ReceiptNumber$";
    protected static final String VAR_RECEIPT_TYPE = "$ReceiptType$";
    protected static final String VAR_RECEIPT_TAXINFO = "$ReceiptTaxInfo$";
    protected static final String VAR_RECEIPT_TAXINFO2 = "$ReceiptTaxInfo2$";
    protected static final String VAR_RECEIPT_TAXINFO3 = "$ReceiptTaxInfo3$";
    protected static final String VAR_RECEIPT_TAXMODE = "$ReceiptTaxMode$";
    protected static final String VAR_RECEIPT_PAYMENTMETHOD = "$ReceiptPaymentMethod$";
    protected static final String VAR_RECEIPT_PAYMENTTRANSACTIONDATA = "$ReceiptPaymentTransactionData$";
    protected static final String VAR_RECEIPT_SUM_NET = "$ReceiptSumNet$";
    protected static final String VAR_RECEIPT_SUM_GROSS = "$ReceiptSumGross$";
    protected static final String VAR_RECEIPT_SUM_GROSS_WIDTH = "$ReceiptSumGrossWidth$";
    protected static final String VAR_RECEIPT_SUM_GROSS_EAN13 = "$ReceiptSumGrossEAN13$";
    protected static final String VAR_RECEIPT_SUBTOTAL_NOTPRINTED = "$ReceiptSubTotalNotPrinted$";
    protected static final String VAR_RECEIPT_SUM_GIVEN = "$ReceiptSumGiven$";
    protected static final String VAR_RECEIPT_SUM_CHANGE = "$ReceiptSumChange$";
    protected static final String VAR_RECEIPT_SUM_DEPOSIT = "$ReceiptSumDeposit$";
    protected static final String VAR_RECEIPT_SUM_DISCOUNTS = "$ReceiptSumDiscounts$";
    protected static final String VAR_RECEIPT_SUM_TAXES = "$ReceiptSumTaxes$";
    protected static final String VAR_RECEIPT_SUM_TIP = "$ReceiptSumTip$";
    protected static final String VAR_RECEIPT_POS_SCALE_WEIGHT_GROSS = "$ReceiptPosScaleWeightGross$";
    protected static final String VAR_RECEIPT_POS_SCALE_WEIGHT_TARE = "$ReceiptPosScaleWeightTare$";
    protected static final String VAR_RECEIPT_POS_SCALE_TARE_TYPE = "$ReceiptPosScaleTareType$";
    protected static final String VAR_RECEIPT_POS_SCALE_QUANT_TYPE = "$ReceiptPosScaleQuantType$";
    protected static final String VAR_RECEIPT_USERNAME = "$ReceiptUserName$";
    protected static final String VAR_RECEIPT_USERNUMBER = "$ReceiptUserNumber$";
    protected static final String VAR_RECEIPT_DIGITAL_RECEIPT_HINT = "$DigitalReceiptHint$";
    protected static final String VAR_RECEIPT_DIGITAL_RECEIPT_URL = "$DigitalReceiptURL$";

    protected static final String VAR_PRODUCT_NUMBER = "$ProductNumber$";
    protected static final String VAR_PRODUCT_NUMBER_EAN13 = "$ProductNumberEAN13$";
    protected static final String VAR_PRODUCT_GROUP_TEXT = "$ProductGroupText$";
    protected static final String VAR_PRODUCT_TEXT_SHORT = "$ProductTextShort$";
    protected static final String VAR_PRODUCT_TEXT_LONG = "$ProductTextLong$";
    protected static final String VAR_PRODUCT_MEMO_TEXT = "$ProductMemoText$";
    protected static final String VAR_PRODUCT_SALESPRICE = "$ProductSalesPrice$";
    protected static final String VAR_PRODUCT_DEPOSITPRICE = "$ProductDepositPrice$";
    protected static final String VAR_PRODUCT_QUANTITY_UNIT = "$ProductQuantityUnit$";
    protected static final String VAR_PRODUCT_VARIANTS = "$ProductVariants$";

    protected static final String VAR_COUPON_NUMBER = "$CouponNumber$";
    protected static final String VAR_COUPON_TEXT = "$CouponText$";
    protected static final String VAR_COUPON_VALUE = "$CouponValue$";
    protected static final String VAR_COUPON_VALIDITY = "$CouponValidity$";
    protected static final String VAR_WAREHOUSE_NUMBER = "$WarehouseNumber$";
    protected static final String VAR_WAREHOUSE_TEXT = "$WarehouseText$";

    protected static final String VAR_CASHBOXNAME = "$CashboxName$";
    protected static final String VAR_CASHBOX_LOCATION_PHONE = "$CashboxLocationPhone$";
    protected static final String VAR_CASHBOX_LOCATION_EMAIL = "$CashboxLocationEmail$";
    protected static final String VAR_COMPANY_NAME = "$CompanyName$";
    protected static final String VAR_COMPANY_STREET = "$CompanyStreet$";
    protected static final String VAR_COMPANY_POSTAL = "$CompanyPostal$";
    protected static final String VAR_COMPANY_CITY = "$CompanyCity$";
    protected static final String VAR_COMPANY_COUNTRY = "$CompanyCountry$";
    protected static final String VAR_COMPANY_VAT = "$CompanyVAT$";
    protected static final String VAR_COMPANY_IBAN = "$CompanyIBAN$";
    protected static final String VAR_COMPANY_BIC = "$CompanyBIC$";
    protected static final String VAR_COMPANY_BANK_NAME = "$CompanyBankName$";
    protected static final String VAR_COMPANY_BANK_ACCOUNT_HOLDER = "$CompanyBankAccountHolder$";

    protected static final String VAR_CUSTOMER_NAME = "$CustomerName$";
    protected static final String VAR_CUSTOMER_ADDRESS = "$CustomerAddress$";
    protected static final String VAR_CUSTOMER_STREET = "$CustomerStreet$";
    protected static final String VAR_CUSTOMER_CITY = "$CustomerCity$";
    protected static final String VAR_CUSTOMER_COUNTRY = "$CustomerCountry$";
    protected static final String VAR_CUSTOMER_NUMBER = "$CustomerNumber$";
    protected static final String VAR_CUSTOMER_GROUP = "$CustomerGroup$";
    protected static final String VAR_CUSTOMER_PHONE_PRIVAT = "$CustomerPhonePrivate$";
    protected static final String VAR_CUSTOMER_PHONE_OFFICE = "$CustomerPhoneOffice$";
    protected static final String VAR_CUSTOMER_PHONE_MOBILE = "$CustomerPhoneMobile$";
    protected static final String VAR_CUSTOMER_EMAIL = "$CustomerEmail$";
    protected static final String VAR_CUSTOMER_HOMEPAGE = "$CustomerHomepage$";
    protected static final String VAR_CUSTOMER_MEMOTEXT = "$CustomerMemoText$";
    protected static final String VAR_CUSTOMER_INVOICETEXT = "$CustomerInvoiceText$";
    protected static final String VAR_CUSTOMER_CREDIT_INFO = "$CustomerCreditInfo$";

    protected static final String VAR_ADDONTEXT1 = "$AddonText1$";
    protected static final String VAR_HEADERTEXT = "$HeaderText$";
    protected static final String VAR_FOOTERTEXT = "$FooterText$";

    protected static final String VAR_CASHBOXID = "$CashboxID$";
    public static final String VAR_LOGO = "$Logo$";
    /**
     * VAR_ISCOPYPRINT is replaced twice in replaceVariables. Inside the receipt branch it gets the
     * copy label. Near the end it is replaced with an empty string, which only takes effect when
     * no receipt was given.
     */
    public static final String VAR_ISCOPYPRINT = "$IsCopyPrint$";
    protected static final String VAR_PRINTER_NAME = "$PrinterName$";
    protected static final String VAR_CURRENCY = "$Currency$";
    protected static final String VAR_EINVOICE_BELNOVIA_STANDARD = "$EInvoiceBelnoViaStandard$";
    protected static final String VAR_EINVOICE_BELNOVIA_URN_ID = "$EInvoiceZUGFeRDURNID$";
    protected static final String VAR_REPORT_DATE_INTERVAL = "$ReportDateInterval$";
    protected static final String VAR_REPORT_FILTER = "$ReportFilter$";

    protected static final String VAR_SIGNATURE_FOR_QRCODE = "$SignatureForQRCode$";
    protected static final String VAR_SIGNATURE_STATUS = "$SignatureStatus$";
    protected static final String VAR_DALDAFEN_NUMBER = "$DaldaFenNumber$";
    protected static final String VAR_DALDAFEN_DATETIME = "$DaldaFenDateTime$";
    protected static final String VAR_SIGNATURE_TEXT = "$SignatureAsText$";

    protected static final String VAR_EINVOICE_POS_PRICE_SINGLE_NET_WIDTH = "$EInvoicePosPriceSingleNetWidth$";
    protected static final String VAR_EINVOICE_POS_PRICE_SUM_NET_WITHOUT_DISCOUNT_WIDTH = "$EInvoicePosPriceSumNetWithoutDiscountWidth$";
    protected static final String VAR_EINVOICE_POS_PRICE_SUM_GROSS_WITHOUT_DISCOUNT_WIDTH = "$EInvoicePosPriceSumGrossWithoutDiscountWidth$";
    protected static final String VAR_E_INVOICE_POSITION_HEADER_LINE = "$EInvoicePositionHeaderLine$";

    /**
     * Expanded into a <qrcode> block by generateEPCQRCode, which runs only when the symbol occurs
     * in the text.
     */
    protected static final String VAR_EPC_QRCODE = "$EPCQRCode$";
    protected static final String VAR_EINVOICE_SUM_OVERVIEW = "$EInvoiceSumOverview$";
    protected static final String VAR_EINVOICE_RECEIPT_TYPE = "$EInvoiceReceiptType$";
    protected static final String VAR_RECEIPT_TEXTPOS_SUMMARY = "$ReceiptTextPosSummary$";
    protected static final String VAR_RECEIPT_ORDER_ID_EXT = "$ReceiptOrderIdExt$";
    protected static final String VAR_RECEIPT_ORDER_TYPE = "$ReceiptOrderType$";
    protected static final String VAR_RECEIPT_ORDER_PAYMENT_METHOD = "$ReceiptOrderPaymentMethod$";
    protected static final String VAR_RECEIPT_ORDER_PAYMENT_INFO = "$ReceiptOrderPaymentInfo$";
    protected static final String VAR_RECEIPT_ORDER_PAYMENT_AMOUNT = "$ReceiptOrderPaymentAmount$";
    protected static final String VAR_RECEIPT_ORDER_FULFILLMENT_TIME_REQUESTED = "$ReceiptOrderFulfillmentTimeRequested$";
    protected static final String VAR_RECEIPT_ORDER_FULFILLMENT_TIME_CONFIRMED = "$ReceiptOrderFulfillmentTimeConfirmed$";
    protected static final String VAR_RECEIPT_ORIGIN = "$ReceiptOrigin$";
    protected static final String VAR_RECEIPT_PAYMENT_TERMS = "$ReceiptPaymentTerms$";
    protected static final String VAR_RECEIPT_PAYMENT_TYPE = "$ReceiptPaymentType$";
    protected static final String VAR_RECEIPT_PAYMENT_REFERENCE = "$ReceiptPaymentReference$";
    protected static final String VAR_RECEIPT_DUE_DATE = "$ReceiptDueDate$";

    // optionale Blöcke <opt>...</opt> entfallen, wenn ein enthaltenes Symbol leer ist
    private static final Pattern optionalGroupRegEx = Pattern.compile("<opt>(.*?)</opt>", Pattern.DOTALL);
    /**
     * Both block patterns use a lazy group with DOTALL, so a block may span lines and runs from
     * its opening tag to the nearest closing tag. removeOptionalBlock drops an <opt> block when a
     * symbol inside it resolves empty or zero. removeHiddenBlocks drops every <hidden> block.
     */
    private static final Pattern hiddenGroupRegEx = Pattern.compile("<hidden>(.*?)</hidden>", Pattern.DOTALL);
    /**
     * Matches $ReceiptSumGrossSplit#N$, where N is made of digits only; replaceAmountSplit prints
     * the gross sum divided into N parts in its place.
     */
    private static final Pattern REGEX_AMOUNT_SPLIT = Pattern.compile("\\$ReceiptSumGrossSplit#([0-9]+)\\$", Pattern.DOTALL);
    /**
     * The form is <webdata>URL<|>fallback</webdata>. The inner text is split at the literal <|>,
     * which is quoted so the pipe is not read as an alternation; the first part is the URL and the
     * optional second part the text used when the fetch fails.
     */
    private static final Pattern webdataPattern = Pattern.compile("<webdata>(.*?)</webdata>", Pattern.DOTALL);
    private static final Pattern webdataSeparatorPattern = Pattern.compile(Pattern.quote("<|>"));

    /**
     * These characters are repeated to the printer's paper width when <hr>, <hr2> and <hr3> are
     * expanded, followed by <br>; width 32 gives 32 dashes for <hr>.
     */
    protected static final String HR_CHAR = "-";
    protected static final String HR2_CHAR = "=";
    protected static final String HR3_CHAR = "_";

    /**
     * headerPattern takes everything up to the first <positions> tag, or the whole template when
     * there is none, because \Z ends the match. positionsPattern is greedy and runs to the last
     * </positions>. footerPattern takes everything after the first </positions>. The tags
     * themselves are dropped.
     */
    protected static final Pattern headerPattern = Pattern.compile("(.*?)(<positions>|\\Z)", Pattern.DOTALL);
    protected static final Pattern positionsPattern = Pattern.compile("<positions>(.*)</positions>", Pattern.DOTALL);
    protected static final Pattern footerPattern = Pattern.compile("</positions>(.*)", Pattern.DOTALL);

    /**
     * Holds one entry per distinct tax rate met during the current run, in first-seen order.
     * PrintFormAmounts fields are reused here as kind = letter, quantity = rate in percent, amount
     * = taxable base and total = tax. addToTaxList fills it, the three printTaxInfo methods read
     * it and initTaxInfo clears it.
     */
    private final List<PrintFormAmounts> taxList = new ArrayList<>();
    /**
     * Letter given to the next new tax rate. It starts at 'A' after initTaxInfo and advances by
     * one for each new rate.
     */
    private char currTaxPlaceholder;

    /**
     * Running sum of not-yet-voucher-printed amounts (sales plus deposit) over the positions
     * resolved in this run. It is printed as $ReceiptSubTotalNotPrinted$, and only in the pass
     * without a position.
     */
    private double subTotalNotPrinted = 0d;
    /**
     * Running sum of type-0 discounts, each taken as discounted amount × quantity rounded to 2
     * decimals; printed as $ReceiptSumDiscounts$.
     */
    private double discountPriceGrossTotal = 0d;

    protected PrintForm() {
    }

    /**
     * Forms built for a PrintFormType keep the type themselves.
     */
    protected PrintForm(PrintFormType printFormType) {
    }


    /**
     * Builds the text of an EPC payment QR code with one field per line, wrapped in <qrcode> tags.
     * Bank fields come from company settings. An editable receipt uses its gross sum as the
     * amount; otherwise the amount given is used. Any exception is logged and "" is returned, so
     * the symbol resolves empty and removes an <opt> block around it.
     */
    public static String generateEPCQRCode(Receipt currReceipt) {
        try {
            StringBuilder epcQrCode = new StringBuilder();
            epcQrCode.append("<qrcode>");

            epcQrCode.append("BCD");       // Service-Tag
            epcQrCode.append("\n");
            epcQrCode.append("002");     // Version
            epcQrCode.append("\n");
            epcQrCode.append("1");     // Zeichensatz
            epcQrCode.append("\n");
            epcQrCode.append("INST");  // Identifikation
            epcQrCode.append("\n");

            // BIC, account holder and IBAN are taken as stored in the settings, in this order,
            // each on its own line.
            epcQrCode.append(SettingKey.COMPANY_BIC.getValue());
            epcQrCode.append("\n");

            epcQrCode.append(SettingKey.COMPANY_BANK_ACCOUNT_HOLDER.getValue());
            epcQrCode.append("\n");

            epcQrCode.append(SettingKey.COMPANY_IBAN.getValue());
            epcQrCode.append("\n");

            // Currency code and amount share one line with no separator between them. The amount
            // is rounded to 2 decimals with a decimal point, so a gross sum of 12.5 appears as
            // 12.50 right after the code.
            epcQrCode.append(AppStartup.normalizeCurrencyCode(SettingKey.CURRENCY.getValue(), true));
            if (currReceipt.isEditable(true)) {
                epcQrCode.append(Utility.formatRounded(currReceipt.getAmountSumGross(), 2, Utility.decimalPointFormat));  //Betragstring xxxx.xx
            }
            else {
                epcQrCode.append(Utility.formatRounded(currReceipt.getAmountGiven(), 2, Utility.decimalPointFormat));  //Betragstring xxxx.xx
            }

            epcQrCode.append("\n");
            // GDDS fills the purpose field, and the empty line after it leaves the structured
            // reference blank, so the free-text reference below lands in the remittance field.
            epcQrCode.append("GDDS");
            epcQrCode.append("\n");
            epcQrCode.append("");
            epcQrCode.append("\n");

            // Verwendungszweck (unstrukturiert)
            StringBuilder reference = new StringBuilder();
            // The reference reads like "ReNr 17, ReDatum <date>". When the receipt has a customer
            // (an id other than -1), the customer label and display name are appended, plus the
            // customer number when it is not empty.
            reference.append("ReNr " + currReceipt.getReceiptNumber() + ", ");
            reference.append("ReDatum " + Utility.formatDateTimeOrNull(currReceipt.receiptDateTime, Utility.dotDate, false));

            if (Customer.getById(currReceipt.customerId).id != -1L) {
                reference.append(", " + DbUtility.requireContext().getString(R.string.lbl_customer) + " " + Customer.getById(currReceipt.customerId).getDisplayName());

                if (!currReceipt.getCustomerNumber().isEmpty()) {
                    reference.append(", " + "KuNr " + currReceipt.getCustomerNumber());
                }
            }

            epcQrCode.append(reference.toString());
            epcQrCode.append("\n");
            epcQrCode.append("</qrcode>");

            return epcQrCode.toString();
        } catch (Exception e) {
            AppLogger.wtf("PrintForm.generateEPCQRCode: " + e.getClass() + " " + e.getMessage());
            return "";
        }
    }

    /**
     * Returns no template in this class.
     */
    public String getTemplate() {
        return "";
    }

    /**
     * Forgets all tax groups and restarts lettering at 'A'. replaceVariablesInit calls it at the
     * start of each print run, and it is also needed before any direct use of addToTaxList, since
     * currTaxPlaceholder otherwise holds the char default.
     */
    public void initTaxInfo() {
        taxList.clear();
        currTaxPlaceholder = 'A';
    }

    /**
     * The taxable base is net sales plus deposit and the tax is the position's tax total, so the
     * deposit falls into the same group as the position's rate.
     */
    public char addToTaxList(ReceiptPosition currReceiptPos) {
        return addToTaxList(currReceiptPos.taxPercentage, currReceiptPos.getSalesTotalNet() + currReceiptPos.getDepositTotal(), currReceiptPos.getTaxTotal());
    }

    /**
     * Finds the group by exact double equality of the rate, adds base and tax to it and returns
     * its letter; an unseen rate opens a new group with the next letter. Example: rates 19, 7, 19
     * return A, B, A, and group A then holds both 19% bases. Each call adds again, so resolving
     * the same position twice in one run counts it twice.
     */
    public char addToTaxList(double taxPercentage, double taxBase, double taxAmount) {
        for (PrintFormAmounts taxInfo : taxList) {
            if (taxInfo.quantity == taxPercentage) {
                taxInfo.amount += taxBase;
                taxInfo.total += taxAmount;
                return taxInfo.kind;
            }
        }

        PrintFormAmounts taxInfo = new PrintFormAmounts();
        taxInfo.kind = currTaxPlaceholder;
        taxInfo.quantity = taxPercentage;
        taxInfo.amount = taxBase; // zu versteuernder Preis
        taxInfo.total = taxAmount; // enthaltene Mwst
        taxList.add(taxInfo);

        currTaxPlaceholder++;
        return taxInfo.kind;
    }

    /**
     * Pads with spaces or cuts to exactly len characters. A longer string keeps its first len-1
     * characters plus a trailing space, so alignLeft("abcdefghij", 8) gives "abcdefg " and
     * adjacent columns stay separated.
     */
    public static String alignLeft(String str, int len) {
        if (str.length() == len) {
            return str;
        }
        else if (str.length() < len) {
            return StringUtils.newBuilder(str).append(ColumnFormatter.repeat(len - str.length(), " ")).toString();
        }
        else {
            return str.substring(0, len - 1) + " ";
        }
    }

    public static String alignRight(String str, int len) {
        return alignRight(str, len, 1);
    }

    /**
     * Aligns str to the right in a field of len / div characters (integer division), padding with
     * spaces on the left. A longer string loses characters from its start and keeps its end.
     * Example: len 9 and div 2 give width 4, so "12.50" becomes "2.50" and "7%" becomes "  7%".
     */
    public static String alignRight(String str, int len, int div) {
        len = len < 1 ? 1 : len; // div by zero
        div = div < 1 ? 1 : div; // div by zero
        int n = len / div - str.length();
        if (n < 0) {
            return str.substring(-n);
        }
        else if (n > 0) {
            return ColumnFormatter.repeat(n, " ") + str;
        }
        else {
            return str;
        }
    }

    // Balance-Typ 2: Gutschein
    public static String getCouponNumber(final ReceiptPosition receiptPos) {
        // Type 2 selects coupon balances, and an id of -1 means the position's balance was not
        // found. Every other case yields "", which lets replaceSymbol drop the <opt> block around
        // the coupon symbol. The other coupon and warehouse getters follow the same pattern, each
        // with its own Balance.findById lookup.
        Balance balance = Balance.findById(receiptPos.balanceId);
        if (balance.id != -1L && balance.type == 2) {
            return balance.number;
        }
        else {
            return "";
        }
    }

    public static String getCouponText(final ReceiptPosition receiptPos) {
        Balance balance = Balance.findById(receiptPos.balanceId);
        if (balance.id != -1L && balance.type == 2) {
            return balance.text;
        }
        else {
            return "";
        }
    }

    public static String getCouponValidity(final ReceiptPosition receiptPos) {
        Balance balance = Balance.findById(receiptPos.balanceId);
        if (balance.id != -1L && balance.type == 2) {
            // A validTo that is missing or lies before year 2000 gives an empty text, which
            // removes the validity line's <opt> block; otherwise the date is formatted with the
            // dot-date pattern.
            if (balance.validTo != null && balance.validTo.getYear() >= 2000) {
                return Utility.formatDateTimeOrNull(balance.validTo, Utility.dotDate, false);
            }
            else {
                return "";
            }
        }
        else {
            return "";
        }
    }

    public static String getCouponValue(final ReceiptPosition receiptPos) {
        Balance balance = Balance.findById(receiptPos.balanceId);
        if (balance.id != -1L && balance.type == 2) {
            // The value is rounded to 2 decimals with the plain amount format, not the currency
            // format used for receipt sums.
            return Utility.formatRounded(balance.getTotalValue(), 2, Utility.amountFormat);
        }
        else {
            return "";
        }
    }

    /**
     * Null is treated as empty. An empty value first removes every <opt> block containing the
     * symbol; this must happen before the replace, because afterwards the symbol is gone and the
     * block can no longer be found. Example: "<opt>Tip: $ReceiptSumTip$<br></opt>" disappears
     * entirely for an empty value. For a non-empty value it keeps its <opt> tags until
     * replaceVariables strips the markers.
     */
    public static String replaceSymbol(final String text, final String symbol, final String replaceText) {
        String result = text;

        String replText = replaceText != null ? replaceText : "";
        if (replText.isEmpty()) {
            result = removeOptionalBlock(result, symbol);
        }
        result = result.replace(symbol, replText);

        return result;
    }

    /**
     * Drops every <hidden>...</hidden> block with its content, whatever it holds. Text between
     * blocks is copied by appendReplacement and the rest by appendTail.
     */
    public static String removeHiddenBlocks(final String text) {
        final StringBuffer textBuffer = new StringBuffer(text.length());

        final Matcher matcher = hiddenGroupRegEx.matcher(text);
        while (matcher.find()) {
            final String group = matcher.group(1);
            if (group != null) {
                matcher.appendReplacement(textBuffer, "");
            }
        }
        matcher.appendTail(textBuffer);
        return textBuffer.toString();
    }

    /**
     * Löscht aus dem Text alle optionalen Blöcke, in denen das Symbol enthalten ist.
     */
    public static String removeOptionalBlock(final String text, final String symbol) {
        // Only blocks containing the symbol get appendReplacement. For a skipped block nothing is
        // appended yet, so the next appendReplacement or the final appendTail copies it unchanged
        // along with the text around it. Example with symbol $X$: "<opt>a $X$</opt><opt>b</opt>"
        // becomes "<opt>b</opt>".
        final StringBuffer textBuffer = new StringBuffer(text.length());

        final Matcher matcher = optionalGroupRegEx.matcher(text);
        while (matcher.find()) {
            final String group = matcher.group(1);
            if (group != null && group.contains(symbol)) {
                matcher.appendReplacement(textBuffer, "");
            }
        }
        matcher.appendTail(textBuffer);
        return textBuffer.toString();
    }

    /**
     * Only an exact 0 counts as empty and removes the symbol's <opt> blocks; occurrences outside
     * such blocks still receive the formatted zero. Values go through Utility.formatRounded with
     * the given decimals and format, so a negative value prints with its sign and keeps its
     * blocks.
     */
    public static String replaceSymbol(final String text, final String symbol, final double value, final int defaultDecimals, final DecimalFormat fmt) {
        String result = text;

        if (value == 0d) {
            result = removeOptionalBlock(result, symbol);
        }
        result = result.replace(symbol, Utility.formatRounded(value, defaultDecimals, fmt));

        return result;
    }

    /**
     * Texts without <webdata> are returned untouched, with no network check. Each block is
     * replaced by the body fetched from its URL; the URL must start with http, which also admits
     * https. Without a connection, or when the response code is not 200, the fallback text after
     * <|> is printed if present, else an error line such as "Error 404: ...".
     */
    public static String resolveWebdata(String text) {
        if (!text.contains("<webdata>")) {
            return text;
        }

        StringBuffer strBuffer = new StringBuffer(text.length());
        Matcher m = webdataPattern.matcher(text);
        while (m.find()) {
            String[] webdata = webdataSeparatorPattern.split(m.group(1));

            String newValue;
            // An empty or non-http first part gives this message even when a fallback text is
            // present, because the fallback is only read in the other branch.
            if (webdata[0] == null || !webdata[0].startsWith("http")) {
                newValue = "Error: invalid webdata URL!";
            }
            else {
                String alternativeText = null;
                if (webdata.length > 1) {
                    alternativeText = webdata[1];
                }

                if (!NetworkManager.getInstance().isConnected()) {
                    newValue = "Error: no network!";
                    if (alternativeText != null && !alternativeText.isEmpty()) {
                        newValue = alternativeText;
                    }
                }
                else {
                    NetworkManager networkManager = NetworkManager.getInstance();
                    // https URLs get TLS enabled on the shared NetworkManager instance before the
                    // request is made.
                    if (webdata[0].startsWith("https")) {
                        networkManager.enableTLS(webdata[0], null, false);
                    }

                    NetworkHttpRequest request = new NetworkHttpRequest();
                    // The request returns its body directly, so resolving the template waits for
                    // it. The body is kept only when the response code is exactly 200.
                    newValue = request.request(webdata[0], null, null);
                    if (request.lastResponseCode != 200) {
                        newValue = "Error " + request.lastResponseCode + ": " + request.getLastResponseMessage();
                        if (alternativeText != null && !alternativeText.isEmpty()) {
                            newValue = alternativeText;
                        }
                    }
                }
            }

            // quoteReplacement keeps $ and \ in fetched text from being read as group references
            // by appendReplacement.
            m.appendReplacement(strBuffer, Matcher.quoteReplacement(newValue));
        }
        m.appendTail(strBuffer);

        return strBuffer.toString();
    }

    // Balance-Typ 1: Lager
    public static String getWarehouseNumber(final ReceiptPosition receiptPos) {
        Balance balance = Balance.findById(receiptPos.balanceId);
        if (balance.id != -1L && balance.type == 1) {
            return balance.number;
        }
        else {
            return "";
        }
    }

    public static String getWarehouseText(final ReceiptPosition receiptPos) {
        Balance balance = Balance.findById(receiptPos.balanceId);
        if (balance.id != -1L && balance.type == 1) {
            return balance.text;
        }
        else {
            return "";
        }
    }

    /**
     * Replaces each $ReceiptSumGrossSplit#N$ with the gross sum divided by N at 2 decimals.
     * RoundingMode.UP rounds away from zero, so for a positive sum the N parts never add up to
     * less than the total. Example: gross 10.00 and N 3 give 3.34; N 0 is raised to 1 and prints
     * the full sum. When a symbol cannot be processed the error is logged and nothing is appended
     * for it, so that symbol stays in the text as written.
     */
    public static String replaceAmountSplit(String currText, Receipt currReceipt) {
        Matcher m = REGEX_AMOUNT_SPLIT.matcher(currText);

        StringBuffer strBuffer = new StringBuffer(currText.length());

        while (m.find()) {
            String match = m.group(1);

            if (match != null) {
                try {
                    BigDecimal splitAmount = new BigDecimal(match);
                    if (splitAmount.compareTo(BigDecimal.ONE) < 0) { // Teilen durch 0 verhindern
                        splitAmount = BigDecimal.ONE;
                    }
                    BigDecimal splitAmountTotal = BigDecimal.valueOf(currReceipt.getAmountSumGross());
                    double currPartAmount = splitAmountTotal.divide(splitAmount, 2, RoundingMode.UP).doubleValue();

                    m.appendReplacement(strBuffer, Utility.currencyFormat.format(currPartAmount));
                } catch (Exception e) {
                    StringUtils.logException(e, new StringBuilder("PrintForm.replaceVariables: Error parsing symbol 'ReceiptSumGrossSplit' "), " ", "Speedy");
                }
            }
        }

        m.appendTail(strBuffer);

        return strBuffer.toString();
    }

    /**
     * Builds one <justify> line. Left of <|> is the discount text; after it come the percentage,
     * the "on" label, the base amount with the net label, the tax rate in parentheses with the VAT
     * label, and the net discount sum. Tax mode 1 adds the gross discount sum as an extra column.
     * Amounts are rounded to 2 decimals with the amount format.
     */
    public static String buildDiscountLine(ReceiptPositionDiscount currDiscount, double currAmountGrossSum, double currDiscountSum, double currDiscountSumGross) {
        StringBuilder discountLine = new StringBuilder();
        discountLine.append("<justify>");
        discountLine.append(currDiscount.text).append("<|> ").append(Utility.percentFormat.format(currDiscount.percentage)).append("% ");
        ExceptionLogger.appendLabel(DbUtility.resources, R.string.lbl_on, discountLine, " ");
        discountLine.append(Utility.formatRounded(currAmountGrossSum, 2, Utility.amountFormat)).append(" ");
        discountLine.append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_cashNet));
        discountLine.append(" (").append(Utility.percentFormat.format(currDiscount.getPosition().taxPercentage)).append("% ");
        ExceptionLogger.appendLabel(DbUtility.resources, R.string.lbl_VAT, discountLine, ") ");
        discountLine.append(Utility.formatRounded(currDiscountSum, 2, Utility.amountFormat));

        // Steuermodus 1: Bruttospalte zusätzlich
        if (AppUtils.getTaxHandlingMode() == 1) {
            discountLine.append(StringUtils.formatAppend(currDiscountSumGross, 2, Utility.amountFormat, new StringBuilder(" ")));
        }
        discountLine.append("</justify>\n");
        return discountLine.toString();
    }


    /**
     * Works from getPositionsByTax, a map keyed by rate, and skips entries with a null or empty
     * list. Within a list, consecutive discounts with the current group's rate add to its base,
     * net and gross sums. A discount with another rate writes the current group's line and starts
     * a new group. The list's last discount writes the line when it matches the current group.
     * Totals over every discount go into the closing sum line.
     */
    public static String buildDiscountsOverview(Receipt currReceipt) {
        StringBuilder discounts = new StringBuilder();

        HashMap<Double, List<ReceiptPositionDiscount>> discountInfoByTaxList = currReceipt.getPositionsByTax();
        // An empty map returns "" before any heading, so the overview symbol resolves empty and
        // its <opt> block is removed.
        if (discountInfoByTaxList.isEmpty()) {
            return discounts.toString();
        }

        // Überschrift
        if (AppUtils.getTaxHandlingMode() == 1) {
            // Tax mode 1 prints a net and a gross column, so a heading names both; other modes
            // print a single amount column without a heading.
            discounts.append("<justify> <|> ");
            ExceptionLogger.appendLabel(DbUtility.resources, R.string.lbl_cashNet, discounts, " ");
            ExceptionLogger.appendLabel(DbUtility.resources, R.string.lbl_cashGross, discounts, "</justify>\n");
        }

        // Rabatte nach MWSt. aufbereiten
        double discountSumTotal = 0d;
        double discountSumGrossTotal = 0d;
        for (Map.Entry<Double, List<ReceiptPositionDiscount>> receiptPerDiscount : discountInfoByTaxList.entrySet()) {
            if (receiptPerDiscount.getValue() == null || receiptPerDiscount.getValue().isEmpty()) {
                continue;
            }

            ReceiptPositionDiscount currDiscount = receiptPerDiscount.getValue().get(0);
            Iterator<ReceiptPositionDiscount> iterator = receiptPerDiscount.getValue().iterator();
            double currAmountGrossSum = 0d;
            double discountSum = 0d;
            double discountSumGross = 0d;

            while (iterator.hasNext()) {
                ReceiptPositionDiscount discount = iterator.next();
                // The base is the position's price before this discount. Per-unit discount amounts
                // are scaled by the position's quantity, so 0.50 off per unit on quantity 4 gives
                // 2.00.
                double discountAmountGrossSum = discount.getPosition().getDiscountedBasePriceBefore(discount);
                double discountAmount = discount.getDiscountAmount() * discount.getPosition().quantity;
                double discountGrossAmount = discount.getDiscountedAmount() * discount.getPosition().quantity;

                discountSumTotal += discountAmount;
                discountSumGrossTotal += discountGrossAmount;

                if (discount.getPosition().taxPercentage == currDiscount.getPosition().taxPercentage) {
                    currAmountGrossSum += discountAmountGrossSum;
                    discountSum += discountAmount;
                    discountSumGross += discountGrossAmount;
                    if (!iterator.hasNext()) {
                        // letzte, Rabatt drucken
                        discounts.append(buildDiscountLine(currDiscount, currAmountGrossSum, discountSum, discountSumGross));
                    }
                }
                else {
                    // neue MWSt
                    discounts.append(buildDiscountLine(currDiscount, currAmountGrossSum, discountSum, discountSumGross));

                    currDiscount = discount;
                    currAmountGrossSum = discountAmountGrossSum;
                    discountSum = discountAmount;
                    discountSumGross = discountGrossAmount;
                }
            }
        }

        discounts.append("<justify>");
        // The sum line keeps the literal $Currency$. It gets resolved because replaceVariables
        // inserts this overview before it replaces VAR_CURRENCY.
        ExceptionLogger.appendLabel(DbUtility.resources, R.string.lbl_sum, discounts, " $Currency$<|> ");
        discounts.append(Utility.formatRounded(discountSumTotal, 2, Utility.amountFormat));
        if (AppUtils.getTaxHandlingMode() == 1) {
            discounts.append(" ").append(Utility.formatRounded(discountSumGrossTotal, 2, Utility.amountFormat));
        }
        discounts.append("</justify>\n");
        return discounts.toString();
    }


    /**
     * An id of -1 means no customer and yields "". Otherwise each line of the customer's balance
     * gets one <justify> row, with the product's long text on the left and the line total, rounded
     * to 2 decimals, on the right. Rows are separated by <br>, with none before the first or after
     * the last.
     */
    public static String getCustomerCreditInfo(Customer customer) {
        if (customer.id == -1L) {
            return "";
        }

        StringBuilder creditsInfo = new StringBuilder();
        for (BalancePosition pos : (ArrayList<BalancePosition>) Balance.findByCustomer(customer.id, false).getLines()) {
            if (creditsInfo.length() > 0) {
                creditsInfo.append("<br>");
            }
            creditsInfo.append("<justify>");
            creditsInfo.append(Product.getById(pos.productId).textLong);
            creditsInfo.append("<|>");
            creditsInfo.append(Utility.formatRounded(pos.getTotalAmount(), 2, Utility.amountFormat));
            creditsInfo.append("</justify>");
        }
        return creditsInfo.toString();
    }

    /**
     * Column heading for e-invoice position lines. It has two columns by default, a third for tax
     * mode 1, and two trailing spaces whenever the tax mode is not 0.
     */
    public static String getPositionHeaderLine() {
        String headerLine = "EP N.  GP N.";

        if (AppUtils.getTaxHandlingMode() == 1) {
            headerLine = "EP N.  GP N.  GP B.";
        }

        // Spalte für Kennzeichen der MWSt
        if (AppUtils.getTaxHandlingMode() != 0) {
            headerLine = headerLine + "  ";
        }
        return headerLine;
    }

    /**
     * Empty here; as public non-final methods, commitPrinting and rollbackPrinting can be
     * overridden.
     */
    public void commitPrinting() {
    }

    public void rollbackPrinting() {
    }

    /**
     * Splits the template with the three patterns and resets run state. For each position that is
     * neither deleted nor canceled, it stores the position under OBJECT_RECEIPT_POSITION and
     * appends the positions block resolved for it. The footer is then appended and the whole text
     * resolved again with the position key set to null, so receipt-level symbols in header and
     * footer see the tax groups, subtotal and discount total of all positions. paramData is
     * changed as a side effect.
     */
    public String print(Printer2 currPrinter, ByteArrayMap paramData, String receiptTemplateNotTrimmed) {
        Object receiptObj = paramData.get(PrintDataKey.OBJECT_RECEIPT);
        // A missing or wrongly typed receipt object falls back to the entry from
        // Receipt.getById(-1L), whose positions are iterated like any other receipt's.
        Receipt currReceipt = receiptObj instanceof Receipt ? (Receipt) receiptObj : Receipt.getById(-1L);

        Matcher header = headerPattern.matcher(receiptTemplateNotTrimmed);
        // A template without <positions> matches entirely as header here, while the positions and
        // footer parts come out empty.
        String headerStr = header.find() ? header.group(1) : "";
        if (headerStr == null) {
            headerStr = "";
        }

        Matcher positions = positionsPattern.matcher(receiptTemplateNotTrimmed);
        String positionsStr = positions.find() ? positions.group(1) : "";
        if (positionsStr == null) {
            positionsStr = "";
        }

        Matcher footer = footerPattern.matcher(receiptTemplateNotTrimmed);
        String footerStr = footer.find() ? footer.group(1) : "";
        if (footerStr == null) {
            footerStr = "";
        }

        replaceVariablesInit();

        String receiptTxt = headerStr;
        for (final Iterator<ReceiptPosition> iter = currReceipt.getPositions().iterator(); iter.hasNext(); ) {

            ReceiptPosition currReceiptPos = iter.next();
            if (currReceiptPos.status == ReceiptStatus.DELETED || currReceiptPos.status == ReceiptStatus.CANCELED) {
                continue;
            }

            paramData.put(PrintDataKey.OBJECT_RECEIPT_POSITION, currReceiptPos);

            // Each resolved copy already has its position, product and receipt symbols filled in;
            // any symbols left in it are resolved in the final pass below.
            receiptTxt += replaceVariables(currPrinter, paramData, positionsStr);
        }
        receiptTxt += footerStr;

        // Clearing the position switches replaceVariables to receipt level, which is the only
        // level where the not-printed subtotal symbol is filled.
        paramData.put(PrintDataKey.OBJECT_RECEIPT_POSITION, null);

        receiptTxt = replaceVariables(currPrinter, paramData, receiptTxt);
        return receiptTxt;
    }

    /**
     * Builds the totals block of an e-invoice as bold, size-11 <justify> lines; null yields "". A
     * non-zero gross sum first adds two lines: the net before discounts (net sum plus discounted
     * net) and the net discount itself. Then follow net, VAT as gross minus net, gross, tip, the
     * amount already paid and the open amount. The currency heading keeps the literal $Currency$,
     * which replaceVariables fills later.
     */
    public String printEInvoiceSumOverview(Receipt currReceipt) {
        if (currReceipt != null) {
            StringBuilder result;
            if (currReceipt.getSumGrossAmount() != 0d) {
                result = new StringBuilder("<hr><bold><size11><justify>");
                result.append("<|>").append("$Currency$").append("</justify>\n");

                result.append("<justify>");
                ExceptionLogger.appendLabel(DbUtility.resources, R.string.lbl_sum, result, " ");
                ExceptionLogger.appendLabel(DbUtility.resources, R.string.lbl_cashNet, result, " ");
                ExceptionLogger.appendLabel(DbUtility.resources, R.string.lbl_without, result, " ");
                ExceptionLogger.appendLabel(DbUtility.resources, R.string.lbl_discount, result, "<|> ");
                double sumAmountNetWithoutDiscount = currReceipt.amountSumNet + currReceipt.getSumDiscountedNet();
                result.append(Utility.formatRounded(sumAmountNetWithoutDiscount, 2, Utility.amountFormat)).append("</justify>\n");

                result.append("<justify>");
                ExceptionLogger.appendLabel(DbUtility.resources, R.string.lbl_sum, result, " ");
                ExceptionLogger.appendLabel(DbUtility.resources, R.string.lbl_cashNet, result, " ");
                result.append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_discount)).append("<|> ");
                result.append(Utility.formatRounded(currReceipt.getSumDiscountedNet(), 2, Utility.amountFormat)).append("</justify>\n");
            }
            else {
                result = new StringBuilder("<hr><bold><size11><justify>");
                result.append("<|>").append("$Currency$").append("</justify>\n");
            }

            // Summe Netto
            result.append("<justify>");
            ExceptionLogger.appendLabel(DbUtility.resources, R.string.lbl_sum, result, " ");
            ExceptionLogger.appendLabel(DbUtility.resources, R.string.lbl_cashNet, result, "<|> ");
            result.append(Utility.formatRounded(currReceipt.amountSumNet, 2, Utility.amountFormat)).append("</justify>\n");

            // Summe MWSt
            result.append("<justify>");
            ExceptionLogger.appendLabel(DbUtility.resources, R.string.lbl_sum, result, " ");
            ExceptionLogger.appendLabel(DbUtility.resources, R.string.lbl_VAT, result, "<|> ");

            double sumTaxes = currReceipt.amountSumGross - currReceipt.amountSumNet;
            result.append(Utility.formatRounded(sumTaxes, 2, Utility.amountFormat)).append("</justify>\n");

            // Summe Brutto
            result.append("<justify>");
            ExceptionLogger.appendLabel(DbUtility.resources, R.string.lbl_sum, result, " ");
            result.append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_cashGross)).append("<|> ");
            result.append(Utility.formatRounded(currReceipt.getAmountSumGross(), 2, Utility.amountFormat)).append("</justify>\n");

            // optional Trinkgeld
            result.append("<opt>");
            result.append("<justify>");
            result.append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_tip)).append("<|> ");
            result.append(Utility.formatRounded(currReceipt.getAmountTip(), 2, Utility.amountFormat)).append("</justify>\n");
            result.append("</opt>");

            // bereits bezahlt
            result.append("<justify>");
            result.append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_belnoviaPrepaiedAmountTotal)).append("<|> ");
            result.append(Utility.formatRounded(currReceipt.getAmountGiven(), 2, Utility.amountFormat)).append("</justify>\n");

            // offener Betrag
            result.append("<justify>");
            result.append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_belnoviaOpenCashAmountTotal)).append("<|> ");

            final double openDueAmount = currReceipt.getAmountSumGross();

            // The open amount is tip + gross − amount given, never below 0: gross 100, tip 5 and
            // 60 given leave 45.00, while 120 given leaves 0.00.
            double currAmountToDue = Math.max(currReceipt.getAmountTip() + openDueAmount - currReceipt.getAmountGiven(), 0d);
            result.append(Utility.formatRounded(currAmountToDue, 2, Utility.amountFormat)).append("</justify>\n");

            result.append("</size11></bold><br>\n");
            return result.toString();
        }
        return "";
    }

    /**
     * Prints one <justify> line per tax group, and nothing in tax mode 0. The long form names the
     * mode: inclusive for mode 1, additional otherwise. The taxable base "on <amount>" is added
     * only when the paper is at least 38 characters wide for the long form or 32 for the short
     * one, so a 32-wide printer gets it in the short form but not in the long form. The group's
     * tax amount follows <|>.
     */
    public String printTaxInfo(Printer2 currPrinter, boolean isLong) {
        StringBuilder result = new StringBuilder();
        if (AppUtils.getTaxHandlingMode() == 0) {
            return "";
        }
        else {
            for (PrintFormAmounts taxInfo : taxList) {
                result.append("<justify>");
                result.append(taxInfo.kind);

                if (isLong) {
                    result.append(" ");
                    int taxModeResId = AppUtils.getTaxHandlingMode() == 1 ? R.string.lbl_inclusive : R.string.lbl_additionally;
                    result.append(DbUtility.resolveResourceString(DbUtility.resources, taxModeResId));
                }

                result.append(" ").append(Utility.formatRounded(taxInfo.quantity, 1, Utility.taxRateFormat)).append("% ");
                result.append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_VAT));
                if (currPrinter.paperWidth >= (isLong ? 38 : 32)) {
                    result.append(" ");
                    ExceptionLogger.appendLabel(DbUtility.resources, R.string.lbl_on, result, " ");
                    result.append(Utility.formatRounded(taxInfo.amount, 2, Utility.amountFormat));
                }
                result.append("<|>").append(" ");
                result.append(Utility.formatRounded(taxInfo.total, 2, Utility.amountFormat));
                result.append("</justify><br>");
            }
        }
        return result.toString();
    }


    /**
     * Prints a fixed-width table: a header of right-aligned labels (VAT in 8 characters, the
     * others in 9) and one row per tax group. The net column needs a paper width of 26 or more and
     * the gross column 35 or more, so a 24-wide printer shows only rate and tax. Each row starts
     * with the group letter followed by the rate right-aligned in 7, matching the 8-character
     * header cell. Gross is base plus tax.
     */
    public String printTaxInfo2(Printer2 currPrinter) {
        if (AppUtils.getTaxHandlingMode() == 0) {
            return "";
        }
        StringBuilder receipt = new StringBuilder();
        receipt.append(alignRight(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_VAT), 8));
        if (currPrinter.paperWidth >= 26) {
            receipt.append(alignRight(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_cashNet), 9));
        }
        receipt.append(alignRight(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_tax), 9));
        if (currPrinter.paperWidth >= 35) {
            receipt.append(alignRight(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_cashGross), 9));
        }
        receipt.append("<br>");

        for (PrintFormAmounts taxInfo : taxList) {
            receipt.append(taxInfo.kind);
            receipt.append(alignRight(Utility.formatRounded(taxInfo.quantity, 1, Utility.taxRateFormat) + "%", 7));
            if (currPrinter.paperWidth >= 26) {
                receipt.append(alignRight(Utility.formatRounded(taxInfo.amount, 2, Utility.amountFormat), 9));
            }
            receipt.append(alignRight(Utility.formatRounded(taxInfo.total, 2, Utility.amountFormat), 9));
            if (currPrinter.paperWidth >= 35) {
                receipt.append(alignRight(Utility.formatRounded(taxInfo.amount + taxInfo.total, 2, Utility.amountFormat), 9));
            }
            receipt.append("<br>");
        }
        return receipt.toString();
    }

    /**
     * Prints one block per tax group: a heading with letter, mode word and rate, then net, tax and
     * gross lines. Each of these lines has its label left-aligned in 8, its amount right-aligned
     * in 8 and then the raw currency setting. A blank line follows each block, and tax mode 0
     * yields "".
     */
    public String printTaxInfo3() {
        StringBuilder receipt = new StringBuilder();
        if (AppUtils.getTaxHandlingMode() == 0) {
            return "";
        }

        for (PrintFormAmounts taxInfo : taxList) {
            String currencySymbol = SettingKey.CURRENCY.getValue();
            receipt.append(taxInfo.kind);
            receipt.append(" ");

            int taxModeResId = AppUtils.getTaxHandlingMode() == 1 ? R.string.lbl_inclusive : R.string.lbl_additionally;
            receipt.append(DbUtility.resolveResourceString(DbUtility.resources, taxModeResId));
            receipt.append(" ");

            receipt.append(Utility.formatRounded(taxInfo.quantity, 1, Utility.taxRateFormat)).append("% ");
            receipt.append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_VAT)).append("<br>");

            receipt.append(alignLeft(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_cashNet), 8)).append(" ");
            receipt.append(alignRight(Utility.formatRounded(taxInfo.amount, 2, Utility.amountFormat), 8)).append(" ").append(currencySymbol).append("<br>");
            receipt.append(alignLeft(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_tax), 8)).append(" ");
            receipt.append(alignRight(Utility.formatRounded(taxInfo.total, 2, Utility.amountFormat), 8)).append(" ").append(currencySymbol).append("<br>");
            receipt.append(alignLeft(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_cashGross), 8)).append(" ");
            receipt.append(alignRight(Utility.formatRounded(taxInfo.amount + taxInfo.total, 2, Utility.amountFormat), 8)).append(" ").append(currencySymbol).append("<br>");
            receipt.append("<br>");
        }
        return receipt.toString();
    }

    /**
     * Resolves every supported symbol in str for the objects in paramData, in a fixed order:
     * add-on, header and footer texts, product, position, receipt, DaldaFen data, report, general
     * markers, webdata, then removal of <opt> markers, <hidden> blocks and zero-width spaces.
     * Texts inserted early can carry symbols that later steps fill, so reordering steps can leave
     * raw symbols in print. A position pass also adds to the tax groups, subtotal and discount
     * total.
     */
    public String replaceVariables(Printer2 currPrinter, ByteArrayMap paramData, String str) {
        String retString = str;
        // The licensed count is read once up front and only used for the logo decision below.
        int licCounter = LicenseManager.getLicensedCount();

        try {
            Product currProduct = null;
            Receipt currReceipt = null;
            ReceiptPosition currReceiptPos = null;
            DaldaFen currDaldaFen = null;
            ReportDefinition currReport = null;

            if (paramData != null) {
                // Objects are cast from paramData without type checks. A value of another type
                // throws ClassCastException, which the outer catch logs before returning str
                // unchanged.
                currProduct = (Product) paramData.get(PrintDataKey.OBJECT_PRODUCT);
                currReceipt = (Receipt) paramData.get(PrintDataKey.OBJECT_RECEIPT);
                currReceiptPos = (ReceiptPosition) paramData.get(PrintDataKey.OBJECT_RECEIPT_POSITION);
                currDaldaFen = (DaldaFen) paramData.get(PrintDataKey.OBJECT_CLOSING_RUN);
                currReport = (ReportDefinition) paramData.get(PrintDataKey.OBJECT_REPORT);

                // A position with an id other than -1 replaces any product given under
                // OBJECT_PRODUCT with the position's own product.
                if (currReceiptPos != null && currReceiptPos.getId() != -1L) {
                    currProduct = Product.getById(currReceiptPos.productId);
                }
            }

            // The flag is compared by identity with Boolean.TRUE, so only that canonical boxed
            // value enables the add-on text. Absent or false values blank the symbol and remove
            // its <opt> blocks.
            if (paramData != null && paramData.get(PrintDataKey.BOOL_PRINT_ADDONTEXT1) == Boolean.TRUE) {
                String addonText = SettingKey.ADDON_TEXT.getValue();
                if (addonText == null) {
                    addonText = "";
                }
                else if ("<default>".equals(addonText)) {
                    addonText = DbUtility.requireContext().getString(R.string.txt_addonText1Default);
                }
                addonText = addonText.replace("\n", "");
                retString = replaceSymbol(retString, VAR_ADDONTEXT1, addonText);
            }
            else {
                // Symbole rauswerfen
                retString = replaceSymbol(retString, VAR_ADDONTEXT1, "");
            }

            // Header and footer texts follow the printer's switches; a disabled one resolves empty
            // and removes its <opt> blocks.
            retString = replaceSymbol(retString, VAR_HEADERTEXT, currPrinter.isHeaderTextPrintEnabled() ? SettingKey.HEADER_TEXT.getValue() : "");
            retString = replaceSymbol(retString, VAR_FOOTERTEXT, currPrinter.isFooterTextPrintEnabled() ? SettingKey.FOOTER_TEXT.getValue() : "");

            if (currProduct != null && currProduct.getId() != -1L) {
                retString = replaceSymbol(retString, VAR_PRODUCT_NUMBER, currProduct.getNumber());
                String productNumberEAN13 = currProduct.getNumber().split("\n", 2)[0]; // nur erste Zeile
                // Utility.padString pads that first line with '0' towards 7 characters for the
                // EAN-13 variant.
                productNumberEAN13 = Utility.padString(productNumberEAN13, '0', 7, true, false);
                retString = replaceSymbol(retString, VAR_PRODUCT_NUMBER_EAN13, productNumberEAN13);

                retString = replaceSymbol(retString, VAR_PRODUCT_GROUP_TEXT, currProduct.getGroupEntity().getDisplayText());
                retString = replaceSymbol(retString, VAR_PRODUCT_TEXT_SHORT, currProduct.textShort);
                // The long text falls back to the short text when empty. Prices go through the
                // numeric replaceSymbol, so a zero sales or deposit price removes its <opt> block.
                retString = replaceSymbol(retString, VAR_PRODUCT_TEXT_LONG, !currProduct.textLong.isEmpty() ? currProduct.textLong : currProduct.textShort);
                retString = replaceSymbol(retString, VAR_PRODUCT_MEMO_TEXT, currProduct.getMemoText());

                final DecimalFormat nf = Utility.currencyFormat;
                retString = replaceSymbol(retString, VAR_PRODUCT_SALESPRICE, currProduct.getSalesPriceValue(), 2, nf);
                retString = replaceSymbol(retString, VAR_PRODUCT_DEPOSITPRICE, currProduct.getDepositPrice(), 2, nf);
                retString = replaceSymbol(retString, VAR_PRODUCT_QUANTITY_UNIT, currProduct.getQuantityUnitOrDefault());

                String productVariants = buildProductVariants(currProduct, currPrinter);
                retString = replaceSymbol(retString, VAR_PRODUCT_VARIANTS, productVariants);
            }
            else {
                // Without a valid product every product symbol is blanked, so none are left for
                // later passes.
                retString = replaceSymbol(retString, VAR_PRODUCT_NUMBER, "");
                retString = replaceSymbol(retString, VAR_PRODUCT_NUMBER_EAN13, "");
                retString = replaceSymbol(retString, VAR_PRODUCT_GROUP_TEXT, "");
                retString = replaceSymbol(retString, VAR_PRODUCT_TEXT_SHORT, "");
                retString = replaceSymbol(retString, VAR_PRODUCT_TEXT_LONG, "");
                retString = replaceSymbol(retString, VAR_PRODUCT_MEMO_TEXT, "");
                retString = replaceSymbol(retString, VAR_PRODUCT_SALESPRICE, "");
                retString = replaceSymbol(retString, VAR_PRODUCT_DEPOSITPRICE, "");
                retString = replaceSymbol(retString, VAR_PRODUCT_QUANTITY_UNIT, "");
                retString = replaceSymbol(retString, VAR_PRODUCT_VARIANTS, "");
            }

            // ReceiptPosition
            if (currReceiptPos != null) {
                // Deleted positions are skipped here; print already filters them out. currReceipt
                // is dereferenced for its status, so a position must always come with
                // OBJECT_RECEIPT.
                if (currReceiptPos.status != ReceiptStatus.DELETED) {
                    currProduct = Product.getById(currReceiptPos.productId);
                    String cancelString = "";
                    // A canceled position, or any position of a canceled receipt, gets the
                    // upper-case cancel label in front of both text symbols.
                    if (currReceiptPos.status == ReceiptStatus.CANCELED || currReceipt.status == ReceiptStatus.CANCELED) {
                        cancelString = DbUtility.getLocalizedString(R.string.lbl_receiptCancelUpperCase) + " ";
                    }

                    retString = replaceSymbol(retString, VAR_RECEIPT_POS_TEXT_SINGLELINE, cancelString + currReceiptPos.getPosTextShort().split("\n", 2)[0]); // nur erste Zeile
                    retString = replaceSymbol(retString, VAR_RECEIPT_POS_TEXT, cancelString + currReceiptPos.getPosTextShort());
                    retString = replaceSymbol(retString, VAR_RECEIPT_POS_MEMOTEXT, currReceiptPos.getMemoText());
                    // A null value resolves as empty, so the keyword headline and every <opt>
                    // block containing it are always removed here.
                    retString = replaceSymbol(retString, VAR_RECEIPT_POS_KEYWORD_HEADLINE, null);

                    retString = replaceSymbol(retString, VAR_COUPON_NUMBER, getCouponNumber(currReceiptPos));
                    retString = replaceSymbol(retString, VAR_COUPON_TEXT, getCouponText(currReceiptPos));
                    retString = replaceSymbol(retString, VAR_COUPON_VALUE, getCouponValue(currReceiptPos));
                    retString = replaceSymbol(retString, VAR_COUPON_VALIDITY, getCouponValidity(currReceiptPos));
                    retString = replaceSymbol(retString, VAR_WAREHOUSE_NUMBER, getWarehouseNumber(currReceiptPos));
                    retString = replaceSymbol(retString, VAR_WAREHOUSE_TEXT, getWarehouseText(currReceiptPos));

                    retString = replaceSymbol(retString, VAR_RECEIPT_POS_USERNAME, User.getById(currReceiptPos.changedUserId).getName());
                    retString = replaceSymbol(retString, VAR_RECEIPT_POS_USERNUMBER, User.getById(currReceiptPos.changedUserId).getUserNumber());

                    // Waagen-Kontextdaten
                    JSONObject posContextData = currReceiptPos.getContextJson();
                    if (posContextData == null) {
                        retString = replaceSymbol(retString, VAR_RECEIPT_POS_SCALE_WEIGHT_GROSS, "");
                        retString = replaceSymbol(retString, VAR_RECEIPT_POS_SCALE_WEIGHT_TARE, "");
                        retString = replaceSymbol(retString, VAR_RECEIPT_POS_SCALE_TARE_TYPE, "");
                        retString = replaceSymbol(retString, VAR_RECEIPT_POS_SCALE_QUANT_TYPE, "");
                    }
                    else {
                        // Scale data must sit under "scaleData". A missing key or a non-numeric
                        // weight throws and is logged, and the gross, tare and tare-type symbols
                        // are then left unreplaced in this pass. The quantity type is still set to
                        // "N", because that step comes after the try.
                        try {
                            JSONObject scaleData = posContextData.getJSONObject("scaleData");

                            // TareType, 5 = keine Tara
                            int tareType;
                            // The tare-type string is converted by eu.elnerex.mapi.opi.ch.a_2.v; a
                            // string it rejects with IllegalArgumentException falls back to 5.
                            String tareTypeStr = scaleData.getString("tareType");
                            if (tareTypeStr != null) {
                                try {
                                    tareType = eu.elnerex.mapi.opi.ch.a_2.v(tareTypeStr);
                                } catch (IllegalArgumentException e) {
                                    tareType = 5;
                                }
                            }
                            else {
                                tareType = 5;
                            }

                            if (tareType == 5) {
                                retString = replaceSymbol(retString, VAR_RECEIPT_POS_SCALE_WEIGHT_GROSS, "");
                                retString = replaceSymbol(retString, VAR_RECEIPT_POS_SCALE_WEIGHT_TARE, "");
                                retString = replaceSymbol(retString, VAR_RECEIPT_POS_SCALE_TARE_TYPE, "");
                            }
                            else {
                                double weightGross = scaleData.getDouble("weightGross");
                                double weightTare = scaleData.getDouble("weightTare");

                                String tareTypeName = "";
                                // BarcodeTypes.ordinal maps the tare type to a case: 0 and 1 print
                                // "T", 2 and 3 print "PT". Any other case leaves the name empty,
                                // which removes the tare-type symbol's <opt> blocks.
                                switch (BarcodeTypes.ordinal(tareType)) {
                                    case 0:
                                    case 1:
                                        tareTypeName = "T";
                                        break;
                                    case 2:
                                    case 3:
                                        tareTypeName = "PT";
                                        break;
                                }

                                // Weights use the product's decimal places and number format; a
                                // weight of exactly 0 removes the <opt> block around its symbol.
                                retString = replaceSymbol(retString, VAR_RECEIPT_POS_SCALE_WEIGHT_GROSS, weightGross, currProduct.getDecimalPlaces(weightGross), currProduct.getNumberFormat());
                                retString = replaceSymbol(retString, VAR_RECEIPT_POS_SCALE_WEIGHT_TARE, weightTare, currProduct.getDecimalPlaces(weightTare), currProduct.getNumberFormat());
                                retString = replaceSymbol(retString, VAR_RECEIPT_POS_SCALE_TARE_TYPE, tareTypeName);
                            }
                        } catch (Exception e) {
                            AppLogger.wtfException("PrintForm.replaceVariables: could not read receipt position scale context data.", e);
                        }
                        retString = replaceSymbol(retString, VAR_RECEIPT_POS_SCALE_QUANT_TYPE, "N");
                    }

                    PriceLevel currPriceLevel = PriceLevel.getByLevel(currReceiptPos.getPriceLevel());
                    // The price-level name is printed only for an enabled level; otherwise it
                    // resolves empty.
                    if (currPriceLevel.isEnabled()) {
                        retString = replaceSymbol(retString, VAR_RECEIPT_POS_PRICE_LEVEL_NAME, currPriceLevel.getName());
                    }
                    else {
                        retString = replaceSymbol(retString, VAR_RECEIPT_POS_PRICE_LEVEL_NAME, "");
                    }

                    // Textpositionen haben keine Menge und keinen Preis
                    if (currReceiptPos.getProductType() == ProductType.TEXT_ONLY) {
                        // Because every quantity, price, discount and tax-letter symbol is
                        // blanked, text positions also skip addToTaxList, so they never appear in
                        // the tax groups or in the not-printed subtotal.
                        retString = replaceSymbol(retString, VAR_RECEIPT_POS_QUANTITY, "");
                        retString = replaceSymbol(retString, VAR_RECEIPT_POS_QUANTITY_EAN13, "");
                        retString = replaceSymbol(retString, VAR_RECEIPT_POS_QUANTITY_UNIT, "");
                        retString = replaceSymbol(retString, VAR_RECEIPT_POS_PRICE_SINGLE, "");
                        retString = replaceSymbol(retString, VAR_RECEIPT_POS_PRICE_SINGLE_NET, "");
                        retString = replaceSymbol(retString, VAR_RECEIPT_POS_PRICE_SINGLE_EAN13, "");
                        retString = replaceSymbol(retString, VAR_RECEIPT_POS_PRICE_SINGLE_WITHOUT_DISCOUNT, "");
                        retString = replaceSymbol(retString, VAR_RECEIPT_POS_PRICE_SUM, "");
                        retString = replaceSymbol(retString, VAR_RECEIPT_POS_PRICE_SUM_NET, "");
                        retString = replaceSymbol(retString, VAR_RECEIPT_POS_PRICE_SUM_EAN13, "");
                        retString = replaceSymbol(retString, VAR_RECEIPT_POS_PRICE_SUM_WITHOUT_DISCOUNT, "");
                        retString = replaceSymbol(retString, VAR_RECEIPT_POS_DEPOSIT_PRICE_SINGLE, "");
                        retString = replaceSymbol(retString, VAR_RECEIPT_POS_DEPOSIT_PRICE_SUM, "");
                        retString = replaceSymbol(retString, VAR_RECEIPT_POS_QUANTITY_NOTPRINTED, "");
                        retString = replaceSymbol(retString, VAR_RECEIPT_POS_QUANTITY_NOTPRINTED_EAN13, "");
                        retString = replaceSymbol(retString, VAR_RECEIPT_POS_PRICE_SUM_NOTPRINTED, "");
                        retString = replaceSymbol(retString, VAR_RECEIPT_POS_DEPOSIT_QUANTITY_NOTPRINTED, "");
                        retString = replaceSymbol(retString, VAR_RECEIPT_POS_DEPOSIT_PRICE_SUM_NOTPRINTED, "");
                        retString = replaceSymbol(retString, VAR_RECEIPT_POS_DISCOUNTINFO, "");
                        retString = replaceSymbol(retString, VAR_RECEIPT_POS_DISCOUNTINFO_WITH_PRICE, "");
                        retString = replaceSymbol(retString, VAR_RECEIPT_POS_TAX_CHAR, "");
                    }
                    else {
                        retString = replaceSymbol(retString, VAR_RECEIPT_POS_QUANTITY, currReceiptPos.getQuantity(), currProduct.getDecimalPlaces(currReceiptPos.getQuantity()), currProduct.getNumberFormat());
                        // EAN-13 quantities are whole numbers without sign. Quantities in kg are
                        // multiplied by 100, so -1.25 kg prints as 125 and 3 pieces as 3,
                        // formatted by Utility.fiveDigitFormat.
                        double quantityFooBar = Math.abs(currReceiptPos.getQuantity() * (currProduct.getQuantityUnitOrDefault().equals("kg") ? 100 : 1));
                        retString = replaceSymbol(retString, VAR_RECEIPT_POS_QUANTITY_EAN13, quantityFooBar, 0, Utility.fiveDigitFormat);
                        retString = replaceSymbol(retString, VAR_RECEIPT_POS_QUANTITY_UNIT, currReceiptPos.getQuantityUnit());

                        double priceFooBarGross;
                        double priceFooBar;
                        double priceFooBarWithoutDiscount;
                        double posSumFooBarGross;
                        double posSumFooBar;
                        double posSumFooBarWithoutDiscount;
                        double depositPricePerUnitFooBar;
                        double depositPricePerPositionFooBar;

                        // In tax mode 2 the symbols named for gross prices receive net values, so
                        // the template prints net prices throughout; every other mode prints gross
                        // unit, sum and deposit prices. The "without discount" sum is quantity
                        // times the undiscounted unit price in both cases.
                        if (AppUtils.getTaxHandlingMode() != 2) {
                            // Bruttopreise
                            priceFooBarGross = currReceiptPos.getSalesPriceGross();
                            priceFooBar = currReceiptPos.salesPricePerUnit;
                            priceFooBarWithoutDiscount = currReceiptPos.getBasePriceGross(true);
                            posSumFooBarGross = currReceiptPos.getSalesTotalGross();
                            posSumFooBar = currReceiptPos.getSalesTotalNet();
                            posSumFooBarWithoutDiscount = currReceiptPos.getQuantity() * priceFooBarWithoutDiscount;
                            depositPricePerUnitFooBar = currReceiptPos.getDepositPriceGross();
                            depositPricePerPositionFooBar = currReceiptPos.getDepositTotalGross();
                        }
                        else {
                            // Steuermodus 2: Nettopreise
                            priceFooBarGross = currReceiptPos.salesPricePerUnit;
                            priceFooBar = currReceiptPos.salesPricePerUnit;
                            priceFooBarWithoutDiscount = currReceiptPos.getBasePriceAfterDiscounts(true);
                            posSumFooBarGross = currReceiptPos.getSalesTotalNet();
                            posSumFooBar = currReceiptPos.getSalesTotalNet();
                            posSumFooBarWithoutDiscount = currReceiptPos.getQuantity() * priceFooBarWithoutDiscount;
                            depositPricePerUnitFooBar = currReceiptPos.getDepositPricePerUnit();
                            depositPricePerPositionFooBar = currReceiptPos.getDepositTotal();
                        }

                        retString = replaceSymbol(retString, VAR_RECEIPT_POS_PRICE_SINGLE, priceFooBarGross, 2, Utility.currencyFormat);
                        retString = replaceSymbol(retString, VAR_RECEIPT_POS_PRICE_SINGLE_NET, priceFooBar, 2, Utility.currencyFormat);
                        // EAN-13 prices are cents without sign: a unit price of 3.49 gives 349.
                        retString = replaceSymbol(retString, VAR_RECEIPT_POS_PRICE_SINGLE_EAN13, Math.abs(priceFooBarGross * 100), 0, Utility.fiveDigitFormat);
                        retString = replaceSymbol(retString, VAR_RECEIPT_POS_PRICE_SINGLE_WITHOUT_DISCOUNT, priceFooBarWithoutDiscount, 2, Utility.currencyFormat);
                        retString = replaceSymbol(retString, VAR_RECEIPT_POS_PRICE_SUM, posSumFooBarGross, 2, Utility.currencyFormat);
                        retString = replaceSymbol(retString, VAR_RECEIPT_POS_PRICE_SUM_NET, posSumFooBar, 2, Utility.currencyFormat);
                        retString = replaceSymbol(retString, VAR_RECEIPT_POS_PRICE_SUM_EAN13, Math.abs(posSumFooBarGross * 100), 0, Utility.fiveDigitFormat);
                        retString = replaceSymbol(retString, VAR_RECEIPT_POS_PRICE_SUM_WITHOUT_DISCOUNT, posSumFooBarWithoutDiscount, 2, Utility.currencyFormat);
                        retString = replaceSymbol(retString, VAR_RECEIPT_POS_DEPOSIT_PRICE_SINGLE, depositPricePerUnitFooBar, 2, Utility.currencyFormat);
                        retString = replaceSymbol(retString, VAR_RECEIPT_POS_DEPOSIT_PRICE_SUM, depositPricePerPositionFooBar, 2, Utility.currencyFormat);

                        // For a live position on a live receipt, the not-printed symbols show
                        // quantity minus the voucher-printed quantity and its price, and both the
                        // sales and the deposit parts are added to subTotalNotPrinted. Example:
                        // quantity 3 with 1 already printed at gross 2.50 gives 2 and 5.00, plus
                        // the deposit for 3 minus depositVoucherPrintedQuantity units.
                        if (currReceiptPos.status != ReceiptStatus.CANCELED && currReceipt.status != ReceiptStatus.CANCELED) {
                            retString = replaceSymbol(retString, VAR_RECEIPT_POS_QUANTITY_NOTPRINTED, currReceiptPos.getQuantity() - currReceiptPos.getVoucherPrintedQuantity(), currProduct.getDecimalPlaces(currReceiptPos.getQuantity()), currProduct.getNumberFormat());
                            double qunatNotPostEAN13 = currReceiptPos.getQuantity() - currReceiptPos.getVoucherPrintedQuantity();
                            qunatNotPostEAN13 = Math.abs(qunatNotPostEAN13 * (currProduct.getQuantityUnitOrDefault().equals("kg") ? 100 : 1));
                            retString = replaceSymbol(retString, VAR_RECEIPT_POS_QUANTITY_NOTPRINTED_EAN13, qunatNotPostEAN13, 0, Utility.fiveDigitFormat);
                            double foo = (currReceiptPos.getQuantity() - currReceiptPos.getVoucherPrintedQuantity()) * priceFooBarGross;
                            subTotalNotPrinted += foo;
                            retString = replaceSymbol(retString, VAR_RECEIPT_POS_PRICE_SUM_NOTPRINTED, foo, 2, Utility.currencyFormat);
                            retString = replaceSymbol(retString, VAR_RECEIPT_POS_DEPOSIT_QUANTITY_NOTPRINTED, (currReceiptPos.getQuantity() - currReceiptPos.depositVoucherPrintedQuantity), 6, Utility.upToSixDecimalsFormat);
                            foo = (currReceiptPos.getQuantity() - currReceiptPos.depositVoucherPrintedQuantity) * depositPricePerUnitFooBar;
                            subTotalNotPrinted += foo;
                            retString = replaceSymbol(retString, VAR_RECEIPT_POS_DEPOSIT_PRICE_SUM_NOTPRINTED, foo, 2, Utility.currencyFormat);
                        }
                        else {
                            // For a canceled position or receipt the already printed quantities
                            // are shown instead, priced the same way, and nothing is added to
                            // subTotalNotPrinted.
                            retString = replaceSymbol(retString, VAR_RECEIPT_POS_QUANTITY_NOTPRINTED, currReceiptPos.getVoucherPrintedQuantity(), 6, Utility.upToSixDecimalsFormat);
                            double qunatNotPostEAN13 = currReceiptPos.getVoucherPrintedQuantity();
                            qunatNotPostEAN13 = Math.abs(qunatNotPostEAN13 * (currProduct.getQuantityUnitOrDefault().equals("kg") ? 100 : 1));
                            retString = replaceSymbol(retString, VAR_RECEIPT_POS_QUANTITY_NOTPRINTED_EAN13, qunatNotPostEAN13, 0, Utility.fiveDigitFormat);
                            retString = replaceSymbol(retString, VAR_RECEIPT_POS_PRICE_SUM_NOTPRINTED, priceFooBarGross * currReceiptPos.getVoucherPrintedQuantity(), 2, Utility.currencyFormat);
                            retString = replaceSymbol(retString, VAR_RECEIPT_POS_DEPOSIT_QUANTITY_NOTPRINTED, currReceiptPos.depositVoucherPrintedQuantity, 6, Utility.upToSixDecimalsFormat);
                            retString = replaceSymbol(retString, VAR_RECEIPT_POS_DEPOSIT_PRICE_SUM_NOTPRINTED, depositPricePerUnitFooBar * currReceiptPos.depositVoucherPrintedQuantity, 2, Utility.currencyFormat);
                        }

                        // Aufbereiten der Rabatte (Rabatttyp 0)
                        String discountInfo = "";
                        // Only discounts of type 0 are listed, with their texts joined by ". ".
                        // Each priced line shows minus the per-unit discount times quantity: the
                        // discounted amount outside tax mode 2 and the discount amount in mode 2.
                        // discountPriceGrossTotal always adds the discounted amount × quantity,
                        // rounded to 2 decimals, whatever the mode.
                        String discountInfoWithPrice = "";
                        for (Iterator<ReceiptPositionDiscount> iter2 = currReceiptPos.getSubPositions().iterator(); iter2.hasNext(); ) {
                            ReceiptPositionDiscount discount = iter2.next();
                            if (discount.getDiscountType() == 0) {
                                discountInfo += (discountInfo.isEmpty() ? "" : ". ") + discount.text;

                                double discountPricePerUnit = AppUtils.getTaxHandlingMode() != 2 ? discount.getDiscountedAmount() : discount.getDiscountAmount();
                                discountPriceGrossTotal += Utility.roundTo(discount.getDiscountedAmount() * currReceiptPos.getQuantity(), 2);
                                // The literal $ReceiptPosTaxChar$ appended outside tax mode 0 is
                                // filled by the tax-letter replacement below, which must stay
                                // after the discount symbols are inserted.
                                discountInfoWithPrice = discountInfoWithPrice + (discountInfoWithPrice.isEmpty() ? "" : "<br>") + "<justify>" + discount.text + "<|>" +
                                        Utility.formatRounded(-discountPricePerUnit * currReceiptPos.getQuantity(), 2, Utility.currencyFormat) + (AppUtils.getTaxHandlingMode() != 0 ? " $ReceiptPosTaxChar$" : "") + "</justify>";
                            }
                        }

                        retString = replaceSymbol(retString, VAR_RECEIPT_POS_DISCOUNTINFO, discountInfo);
                        retString = replaceSymbol(retString, VAR_RECEIPT_POS_DISCOUNTINFO_WITH_PRICE, discountInfoWithPrice);

                        // Registering the position here, once per position pass, fills the tax
                        // groups that the receipt-level tax info symbols print; the same letter is
                        // printed next to the position.
                        char ch = addToTaxList(currReceiptPos);
                        retString = replaceSymbol(retString, VAR_RECEIPT_POS_TAX_CHAR, String.valueOf(ch));
                    }
                }
            }

            // <subtotal>
            if (currReceipt != null && currReceiptPos == null) {
                // Filled only in the receipt-level pass, after all positions have added to
                // subTotalNotPrinted; in a position pass the symbol is left for the final pass.
                retString = replaceSymbol(retString, VAR_RECEIPT_SUBTOTAL_NOTPRINTED, subTotalNotPrinted, 2, Utility.currencyFormat);
            }

            // Beleg-Text
            if (currReceipt != null) {
                // Receipt types 0 and 2 print the localized invoice label; any other type prints
                // its name from Receipt.getTypeName.
                if (currReceipt.receiptType == 0 || currReceipt.receiptType == 2) {
                    retString = replaceSymbol(retString, VAR_RECEIPT_TYPE, DbUtility.getLocalizedString(R.string.lbl_invoiceUpper));
                }
                else {
                    retString = replaceSymbol(retString, VAR_RECEIPT_TYPE, Receipt.getTypeName(currReceipt.receiptType));
                }

                // While demo mode is active, the receipt number carries the localized demo label
                // in parentheses.
                retString = replaceSymbol(retString, VAR_RECEIPT_NUMBER, currReceipt.getReceiptNumber() + (LicenseManager.isDemoActive() ? " (" + DbUtility.getLocalizedString(R.string.lbl_demo) + ")" : ""));
                retString = replaceSymbol(retString, VAR_RECEIPT_ID, String.valueOf(currReceipt.getId()));

                // A receipt whose invoice has been printed before gets the copy label; the first
                // print leaves the symbol empty.
                retString = replaceSymbol(retString, VAR_ISCOPYPRINT, currReceipt.getInvoicePrintedQuantity() == 0 ? "" : DbUtility.getLocalizedString(R.string.lbl_printCopy));

                retString = replaceSymbol(retString, VAR_RECEIPT_USERNAME, User.getById(currReceipt.changedUserId).getName());
                retString = replaceSymbol(retString, VAR_RECEIPT_USERNUMBER, User.getById(currReceipt.changedUserId).getUserNumber());

                retString = replaceSymbol(retString, VAR_RECEIPT_DATETIME, currReceipt.receiptDateTime.format(Utility.dotDateTimeMinutes));
                retString = replaceSymbol(retString, VAR_RECEIPT_DATE, currReceipt.receiptDateTime.format(Utility.dotDate));

                retString = replaceSymbol(retString, VAR_RECEIPT_MEMOTEXT, currReceipt.getMemoText());
                retString = replaceSymbol(retString, VAR_RECEIPT_REMARK, currReceipt.getRemark());

                // With alternative tax handling on, receipt tax mode 2 prints the second label
                // setting and any other mode the first; with it off, the symbol is blanked.
                if (AppUtils.getTaxAlternativeHandling() != 0) {
                    final String taxModeRemark = currReceipt.getTaxMode() == 2 ? SettingKey.TAX_ALTERNATIVE_LABEL2.getValue() : SettingKey.TAX_ALTERNATIVE_LABEL1.getValue();
                    retString = replaceSymbol(retString, VAR_RECEIPT_TAXMODE, taxModeRemark);
                }
                else {
                    retString = replaceSymbol(retString, VAR_RECEIPT_TAXMODE, "");
                }

                // The tax tables and the e-invoice overview are only built when their symbol
                // occurs. They read taxList as filled so far, which in the final pass covers every
                // position.
                if (retString.contains(VAR_RECEIPT_TAXINFO)) {
                    String receiptTaxInfo = printTaxInfo(currPrinter, true);
                    retString = replaceSymbol(retString, VAR_RECEIPT_TAXINFO, receiptTaxInfo);
                }
                if (retString.contains(VAR_RECEIPT_TAXINFO2)) {
                    retString = replaceSymbol(retString, VAR_RECEIPT_TAXINFO2, printTaxInfo2(currPrinter));
                }
                if (retString.contains(VAR_RECEIPT_TAXINFO3)) {
                    String receiptTaxInfo = printTaxInfo3();
                    retString = replaceSymbol(retString, VAR_RECEIPT_TAXINFO3, receiptTaxInfo);
                }
                if (retString.contains(VAR_EINVOICE_SUM_OVERVIEW)) {
                    String receiptEInvoiceSumOverview = printEInvoiceSumOverview(currReceipt);
                    retString = replaceSymbol(retString, VAR_EINVOICE_SUM_OVERVIEW, receiptEInvoiceSumOverview);
                }

                // Zahlungsart des Beleges lesen
                retString = replaceSymbol(retString, VAR_RECEIPT_PAYMENTMETHOD, currReceipt.getPaymentMethod(true));
                // The payment provider is chosen from the receipt's transaction data, and its
                // driver turns the same data into printable text.
                retString = replaceSymbol(retString, VAR_RECEIPT_PAYMENTTRANSACTIONDATA, PaymentProvider.fromTransactionData(currReceipt.getPaymentTransactionData()).driver.getPrintableText(currReceipt.getPaymentTransactionData()));


                retString = replaceSymbol(retString, VAR_RECEIPT_SUM_NET, currReceipt.getAmountSumNet(), 2, Utility.currencyFormat);
                retString = replaceSymbol(retString, VAR_RECEIPT_SUM_GROSS, currReceipt.getAmountSumGross(), 2, Utility.currencyFormat);

                retString = replaceSymbol(retString, VAR_RECEIPT_SUM_GROSS_EAN13, Math.abs(currReceipt.getAmountSumGross() * 100), 0, Utility.fiveDigitFormat);

                // The gross sum, formatted with the currency format, is passed through
                // Utility.padString with spaces and width 6 for fixed-width layouts.
                String amount = Utility.padString(Utility.formatRounded(currReceipt.getAmountSumGross(), 2, Utility.currencyFormat), ' ', 6, false, true);
                retString = replaceSymbol(retString, VAR_RECEIPT_SUM_GROSS_WIDTH, amount);
                // Taxes are derived as gross minus net from the stored sums, not from taxList.
                retString = replaceSymbol(retString, VAR_RECEIPT_SUM_TAXES, currReceipt.amountSumGross - currReceipt.amountSumNet, 2, Utility.currencyFormat);
                retString = replaceSymbol(retString, VAR_RECEIPT_SUM_DEPOSIT, currReceipt.getAmountSumDeposit(), 2, Utility.currencyFormat);
                retString = replaceSymbol(retString, VAR_RECEIPT_SUM_GIVEN, currReceipt.getAmountGiven(), 2, Utility.currencyFormat);
                retString = replaceSymbol(retString, VAR_RECEIPT_SUM_CHANGE, currReceipt.getAmountChange(), 2, Utility.currencyFormat);

                retString = replaceSymbol(retString, VAR_RECEIPT_POS_COUNT, Integer.toString(currReceipt.getPosCount()));
                retString = replaceSymbol(retString, VAR_RECEIPT_POS_QUANTITY_SUM, currReceipt.sumQuantity(), 6, Utility.upToSixDecimalsFormat);

                // Trinkgeld
                retString = replaceSymbol(retString, VAR_RECEIPT_SUM_TIP, currReceipt.getAmountTip(), 2, Utility.currencyFormat);

                // In the final pass this is the discount total of all positions; in a position
                // pass it is the running total up to and including that position.
                retString = replaceSymbol(retString, VAR_RECEIPT_SUM_DISCOUNTS, discountPriceGrossTotal, 2, Utility.currencyFormat);
                if (retString.contains(VAR_RECEIPT_DISCOUNTS_OVERVIEW)) {
                    String discountsOverview = buildDiscountsOverview(currReceipt);
                    retString = replaceSymbol(retString, VAR_RECEIPT_DISCOUNTS_OVERVIEW, discountsOverview);
                }


                String digitalReceiptURL = "";
                String digitalReceiptHintText = "";
                // The digital-receipt URL and hint are filled only when the setting is on and a
                // driver is available. An empty hint setting falls back to the localized default
                // text.
                if (SettingKey.DIGITAL_RECEIPT_SHOW_ON_PRINTOUT.getBooleanValue() && DigitalReceiptDriverManager.isDriverAvailable()) {
                    digitalReceiptURL = DigitalReceiptDriverManager.getInstance().getReceiptUrl(currReceipt);
                    digitalReceiptHintText = SettingKey.DIGITAL_RECEIPT_HINT_TEXT.getValue();
                    if (digitalReceiptHintText.isEmpty()) {
                        digitalReceiptHintText = DbUtility.getLocalizedString(R.string.lbl_digitalReceiptsHintTextDefault);
                    }
                }
                retString = replaceSymbol(retString, VAR_RECEIPT_DIGITAL_RECEIPT_URL, digitalReceiptURL);
                retString = replaceSymbol(retString, VAR_RECEIPT_DIGITAL_RECEIPT_HINT, digitalReceiptHintText);

                // Order data parsed from the receipt's context data fills the external order
                // symbols; without it all five are blanked. The payment info falls back to the raw
                // payment method. If that is null as well, requireNonNull throws and the outer
                // catch returns the text replaced so far.
                ExternalOrderData orderData = ExternalOrderData.fromContextData(currReceipt.getContextData());
                if (orderData != null) {
                    retString = replaceSymbol(retString, VAR_RECEIPT_ORDER_ID_EXT, orderData.srcIdExt);
                    retString = replaceSymbol(retString, VAR_RECEIPT_ORDER_TYPE, orderData.getDeliveryTypeLabel(DbUtility.requireContext()));
                    retString = replaceSymbol(retString, VAR_RECEIPT_ORDER_PAYMENT_METHOD, orderData.getPaymentMethodTypeLabel(DbUtility.requireContext()));
                    String paymentInfo = orderData.getPaymentMethodLabel(DbUtility.requireContext());
                    if (paymentInfo == null) {
                        paymentInfo = Objects.requireNonNull(orderData.paymentMethod, "defaultObj");
                    }
                    retString = replaceSymbol(retString, VAR_RECEIPT_ORDER_PAYMENT_INFO, paymentInfo);
                    retString = replaceSymbol(retString, VAR_RECEIPT_ORDER_PAYMENT_AMOUNT, orderData.getPaymentAmountText(DbUtility.requireContext()));
                }
                else {
                    retString = replaceSymbol(retString, VAR_RECEIPT_ORDER_ID_EXT, "");
                    retString = replaceSymbol(retString, VAR_RECEIPT_ORDER_TYPE, "");
                    retString = replaceSymbol(retString, VAR_RECEIPT_ORDER_PAYMENT_METHOD, "");
                    retString = replaceSymbol(retString, VAR_RECEIPT_ORDER_PAYMENT_INFO, "");
                    retString = replaceSymbol(retString, VAR_RECEIPT_ORDER_PAYMENT_AMOUNT, "");
                }

                ReceiptConfirmation cache = currReceipt.getCacheEntry();
                // A cache entry with id -1 means there are no fulfillment times. An overdue
                // request prints the localized ASAP label instead of the requested time. The
                // confirmed time is printed only when the entry is confirmed and has a date; both
                // times are converted with the default clock and formatted to minutes.
                if (cache.getId() == -1L) {
                    retString = replaceSymbol(retString, VAR_RECEIPT_ORDER_FULFILLMENT_TIME_REQUESTED, "");
                    retString = replaceSymbol(retString, VAR_RECEIPT_ORDER_FULFILLMENT_TIME_CONFIRMED, "");
                }
                else {
                    if (cache.isOverdue()) {
                        retString = replaceSymbol(retString, VAR_RECEIPT_ORDER_FULFILLMENT_TIME_REQUESTED, DbUtility.getLocalizedString(R.string.lbl_ASAP));
                    }
                    else {
                        retString = replaceSymbol(retString, VAR_RECEIPT_ORDER_FULFILLMENT_TIME_REQUESTED, cache.getRequestedDate().toDateTimeValue(Clock.getDefault()).format(Utility.dotDateTimeMinutes));
                    }

                    DateTime confirmedTime = cache.getConfirmedDate();
                    if (cache.isConfirmed() && confirmedTime != null) {
                        retString =
                                replaceSymbol(retString, VAR_RECEIPT_ORDER_FULFILLMENT_TIME_CONFIRMED, confirmedTime.toDateTimeValue(Clock.getDefault()).format(Utility.dotDateTimeMinutes));
                    }
                    else {
                        retString = replaceSymbol(retString, VAR_RECEIPT_ORDER_FULFILLMENT_TIME_CONFIRMED, "");
                    }
                }

                // Texte und Memos der Positionen vom Typ 3
                StringBuilder receiptPaymentTextSummary = new StringBuilder();
                // Collects the short texts and memo texts of live positions with position type 3,
                // each non-empty one followed by a newline. An empty result removes the summary
                // symbol's <opt> blocks.
                for (Iterator<ReceiptPosition> iter = currReceipt.getPositions().iterator(); iter.hasNext(); ) {
                    final ReceiptPosition currPos = iter.next();
                    if (currPos.status != ReceiptStatus.CANCELED && currPos.status != ReceiptStatus.DELETED && currPos.getPosType() == 3) {
                        if (!currPos.getPosTextShort().isEmpty()) {
                            receiptPaymentTextSummary.append(currPos.getPosTextShort()).append("\n");
                        }
                        if (!currPos.getMemoText().isEmpty()) {
                            receiptPaymentTextSummary.append(currPos.getMemoText()).append("\n");
                        }
                    }
                }
                retString = replaceSymbol(retString, VAR_RECEIPT_TEXTPOS_SUMMARY, receiptPaymentTextSummary.toString());

                retString = replaceSymbol(retString, VAR_RECEIPT_ORIGIN, currReceipt.getReceiptOrigin());

                retString = replaceSymbol(retString, VAR_COMPANY_NAME, SettingKey.COMPANY_NAME.getValue());
                retString = replaceSymbol(retString, VAR_COMPANY_STREET, SettingKey.COMPANY_STREET.getValue());
                retString = replaceSymbol(retString, VAR_COMPANY_POSTAL, SettingKey.COMPANY_POSTALCODE.getValue());
                retString = replaceSymbol(retString, VAR_COMPANY_CITY, SettingKey.COMPANY_CITY.getValue());
                retString = replaceSymbol(retString, VAR_COMPANY_COUNTRY, SettingKey.COUNTRY.getValue());
                retString = replaceSymbol(retString, VAR_COMPANY_VAT, SettingKey.COMPANY_VATNUMBER.getValue());

                // der ausgewählte Kunde
                Customer currCust = Customer.getById(currReceipt.customerId);
                // The name is built from title, academic title, name and name2, adding a single
                // space only next to the optional parts that are set. With an empty title and an
                // empty name2, only "academicTitle name" remains.
                String customerName = currCust.title.isEmpty() ? "" : currCust.title + " ";
                customerName += currCust.academicTitle.isEmpty() ? "" : currCust.academicTitle + " ";
                customerName += currCust.getName();
                customerName += currCust.name2.isEmpty() ? "" : " " + currCust.name2;
                retString = replaceSymbol(retString, VAR_CUSTOMER_NAME, currPrinter.isCustomerPrintEnabled() ? customerName : "");
                // The address adds a line with postal code and city when either is set, and a line
                // with the country when it is set. Every customer symbol resolves empty when the
                // printer has customer printing disabled.
                retString = replaceSymbol(retString, VAR_CUSTOMER_ADDRESS, currPrinter.isCustomerPrintEnabled() ? (currCust.address +
                        (currCust.postalCode.isEmpty() && currCust.city.isEmpty() ? "" : "\n" + currCust.postalCode + " " + currCust.city) +
                        (currCust.country.isEmpty() ? "" : "\n" + currCust.country)) : "");
                retString = replaceSymbol(retString, VAR_CUSTOMER_STREET, currPrinter.isCustomerPrintEnabled() ? currCust.address : "");
                retString = replaceSymbol(retString, VAR_CUSTOMER_CITY, currPrinter.isCustomerPrintEnabled() ? currCust.postalCode + " " + currCust.city : "");
                retString = replaceSymbol(retString, VAR_CUSTOMER_COUNTRY, currPrinter.isCustomerPrintEnabled() ? currCust.country : "");
                retString = replaceSymbol(retString, VAR_CUSTOMER_NUMBER, currPrinter.isCustomerPrintEnabled() ? currReceipt.getCustomerNumber() : "");
                retString = replaceSymbol(retString, VAR_CUSTOMER_GROUP, currPrinter.isCustomerPrintEnabled() ? currCust.getGroup().getName() : "");
                retString = replaceSymbol(retString, VAR_CUSTOMER_PHONE_PRIVAT, currPrinter.isCustomerPrintEnabled() ? currCust.getPhonePrivate() : "");
                retString = replaceSymbol(retString, VAR_CUSTOMER_PHONE_OFFICE, currPrinter.isCustomerPrintEnabled() ? currCust.getPhoneOffice() : "");
                retString = replaceSymbol(retString, VAR_CUSTOMER_PHONE_MOBILE, currPrinter.isCustomerPrintEnabled() ? currCust.getPhoneMobile() : "");
                retString = replaceSymbol(retString, VAR_CUSTOMER_EMAIL, currPrinter.isCustomerPrintEnabled() ? currCust.getEmail() : "");
                retString = replaceSymbol(retString, VAR_CUSTOMER_HOMEPAGE, currPrinter.isCustomerPrintEnabled() ? currCust.getHomepage() : "");
                retString = replaceSymbol(retString, VAR_CUSTOMER_MEMOTEXT, currPrinter.isCustomerPrintEnabled() ? currCust.getMemoText() : "");
                retString = replaceSymbol(retString, VAR_CUSTOMER_INVOICETEXT, currPrinter.isCustomerPrintEnabled() ? currCust.getInvoiceText() : "");
                retString = replaceSymbol(retString, VAR_CUSTOMER_CREDIT_INFO, currPrinter.isCustomerPrintEnabled() ? getCustomerCreditInfo(currCust) : "");


                // Signatur: 1 = QR-Code, 5 = Text
                retString = replaceSymbol(retString, VAR_SIGNATURE_FOR_QRCODE, currPrinter.qrCodeEnabled ? currReceipt.getSignatureText(1) : "");
                // Signature type 1 feeds the QR symbol and type 5 the text symbol. The printer's
                // QR setting fills exactly one of them and blanks the other.
                retString = replaceSymbol(retString, VAR_SIGNATURE_TEXT, currPrinter.qrCodeEnabled ? "" : currReceipt.getSignatureText(5));

                // Signature status 101 prints the localized smartcard error; any other status
                // blanks the symbol.
                if (currReceipt.getSignatureStatus() == 101) {
                    retString = replaceSymbol(retString, VAR_SIGNATURE_STATUS, DbUtility.getLocalizedString(R.string.txt_smartcardError));
                }
                else {
                    retString = replaceSymbol(retString, VAR_SIGNATURE_STATUS, "");
                }

                // Split amounts and the EPC code are computed from the receipt's current gross
                // sum; the EPC code is only built when its symbol occurs.
                retString = replaceAmountSplit(retString, currReceipt);

                if (retString.contains(VAR_EPC_QRCODE)) {
                    String epcCode = generateEPCQRCode(currReceipt);
                    retString = replaceSymbol(retString, VAR_EPC_QRCODE, epcCode);
                }

                // The e-invoice width symbols are filled only in a position pass; in the
                // receipt-level pass they are left as they are. Each amount is formatted with the
                // currency format and padded with spaces to width 6.
                if (currReceiptPos != null) {
                    // Ausgabe für BELNOVIA
                    double einzelpreisNET = currReceiptPos.salesPricePerUnit;
                    retString = replaceSymbol(retString, VAR_EINVOICE_POS_PRICE_SINGLE_NET_WIDTH, Utility.padString(Utility.currencyFormat.format(einzelpreisNET), ' ', 6, false, true));

                    retString = replaceSymbol(retString, VAR_EINVOICE_POS_PRICE_SUM_NET_WITHOUT_DISCOUNT_WIDTH, Utility.padString(Utility.currencyFormat.format(currReceiptPos.getQuantity() *
                                                                                                                                                               currReceiptPos.getBasePriceAfterDiscounts(true)), ' ', 6, false, true));
                    retString = replaceSymbol(retString, VAR_EINVOICE_POS_PRICE_SUM_GROSS_WITHOUT_DISCOUNT_WIDTH, Utility.padString(Utility.currencyFormat.format(currReceiptPos.getQuantity() *
                                                                                                                                                                 currReceiptPos.getBasePriceGross(true)), ' ', 6, false, true));
                }
            }

            // DaldaFen data prints its number and its currentDay formatted to minutes.
            if (currDaldaFen != null) {
                retString = replaceSymbol(retString, VAR_DALDAFEN_NUMBER, currDaldaFen.number);
                retString = replaceSymbol(retString, VAR_DALDAFEN_DATETIME, currDaldaFen.currentDay.format(Utility.dotDateTimeMinutes));
            }

            if (currReport != null) {
                // Period-based reports print the period label, or the localized all-dates label
                // when that label is empty.
                if (currReport.isPeriodBased()) {
                    String periodLabel = currReport.getPeriod().getLabel();
                    if (periodLabel.isEmpty()) {
                        retString = replaceSymbol(retString, VAR_REPORT_DATE_INTERVAL, DbUtility.getLocalizedString(R.string.lbl_dateAll));
                    }
                    else {
                        retString = replaceSymbol(retString, VAR_REPORT_DATE_INTERVAL, periodLabel);
                    }
                }

                // The filter text lists the search term first. Then, for each EntityType in
                // declaration order, it lists the labels of selected items of that kind joined by
                // ", ", each group ending in <br>. Items of kind NONE are never listed, because
                // lastKind keeps the value EntityType.NONE.
                StringBuilder reportFilter = new StringBuilder();
                String searchTerm = currReport.getName();
                if (searchTerm != null && !searchTerm.isEmpty()) {
                    reportFilter.append(DbUtility.getLocalizedString(R.string.lbl_searchTerm)).append(": ");
                    reportFilter.append(searchTerm);
                    reportFilter.append("<br>");
                }
                Collection<SelectableItem> selectedItems = currReport.getItems();
                if (selectedItems != null && !selectedItems.isEmpty()) {
                    EntityType lastKind = EntityType.NONE;
                    for (EntityType kind : EntityType.values()) {
                        StringBuilder kindItemList = new StringBuilder();
                        for (SelectableItem currItem : selectedItems) {
                            if (currItem.getKind() == kind) {
                                if (kindItemList.length() > 0) {
                                    kindItemList.append(", ");
                                }
                                kindItemList.append(currItem.getLabel());
                            }
                        }
                        if (kind != lastKind && kindItemList.length() > 0) {
                            reportFilter.append(DbUtility.resolveResourceString(DbUtility.resources, kind.labelResId)).append(": ");
                            reportFilter.append(kindItemList);
                            reportFilter.append("<br>");
                        }
                    }
                }
                retString = replaceSymbol(retString, VAR_REPORT_FILTER, reportFilter.toString());
            }

            // normale Marker ersetzen
            retString = replaceSymbol(retString, VAR_CURR_DATETIME, SystemClock2.getCurrentTime().format(Utility.dotDateTimeSeconds));
            // Current date and time come from SystemClock2, which is read separately for each
            // symbol.
            retString = replaceSymbol(retString, VAR_CURR_DATE, SystemClock2.getCurrentTime().format(Utility.dotDate));
            // Each rule marker becomes the paper width in repeated characters plus <br>; the value
            // is never empty, so no <opt> block is touched.
            retString = replaceSymbol(retString, "<hr>", ColumnFormatter.repeat(currPrinter.paperWidth, HR_CHAR) + "<br>");
            retString = replaceSymbol(retString, "<hr2>", ColumnFormatter.repeat(currPrinter.paperWidth, HR2_CHAR) + "<br>");
            retString = replaceSymbol(retString, "<hr3>", ColumnFormatter.repeat(currPrinter.paperWidth, HR3_CHAR) + "<br>");

            SettingKey logoFilePathKey = SettingKey.PRINTER_LOGO_FILEPATH;
            String logoFilePath = logoFilePathKey.getValue();
            // The logo path is wrapped in <imagepath> tags only when the printer prints logos, a
            // path is set and the licensed count is 2 or 3; otherwise the symbol resolves empty.
            if (currPrinter.isLogoPrintEnabled() && logoFilePath.length() != 0 && (licCounter == 2 || licCounter == 3)) {
                logoFilePath = "<imagepath>" + logoFilePath + "</imagepath>";
                retString = replaceSymbol(retString, VAR_LOGO, logoFilePath);
            }
            else {
                retString = replaceSymbol(retString, VAR_LOGO, "");
            }

            // Cut and drawer tags are removed for printers without those features; for the others
            // they remain in the text.
            if (!currPrinter.isCutterEnabled()) {
                retString = replaceSymbol(retString, "<cut>", "");
            }
            if (!currPrinter.isDrawerEnabled()) {
                retString = replaceSymbol(retString, "<kickdrawer>", "");
            }

            // Blanks the copy symbol where no receipt branch replaced it, for example in report
            // prints.
            retString = replaceSymbol(retString, VAR_ISCOPYPRINT, "");
            // Currency is replaced after the discount and e-invoice overviews have been inserted,
            // so the literal $Currency$ they carry is resolved here.
            retString = replaceSymbol(retString, VAR_CURRENCY, SettingKey.CURRENCY.getValue());
            retString = replaceSymbol(retString, VAR_PRINTER_NAME, currPrinter.getPrinterName());

            retString = replaceSymbol(retString, VAR_E_INVOICE_POSITION_HEADER_LINE, getPositionHeaderLine());

            // Cashbox name and id come from the receipt when there is one, otherwise from the
            // local settings.
            if (currReceipt != null) {
                retString = replaceSymbol(retString, VAR_CASHBOXNAME, currReceipt.getCashboxName());
                retString = replaceSymbol(retString, VAR_CASHBOXID, Long.toString(currReceipt.getCashboxId()));
            }
            else {
                retString = replaceSymbol(retString, VAR_CASHBOXNAME, SettingKey.CASHBOX_NAME.getValue());
                retString = replaceSymbol(retString, VAR_CASHBOXID, Long.toString(SettingKey.CASHBOX_ID.getLongValue()));
            }

            if (currReceipt != null) {
                // Exact class comparison: a subclass of PrinterDriverBelnoViaFacturX does not
                // match.
                if (currPrinter.getDriverType().getClass().equals(PrinterDriverBelnoViaFacturX.class)) {
                    String eInvoceReceiptType;
                    // A gross sum of 0 or more prints the commercial-invoice label with code 380;
                    // a negative sum prints the card-refund label with code 381.
                    if (currReceipt.getAmountSumGross() >= 0) {
                        final String commercialInvoiceStr = DbUtility.getLocalizedString(R.string.lbl_payment_commercialInvoice);
                        eInvoceReceiptType = commercialInvoiceStr + " (Code 380)";
                    }
                    else {
                        final String commercialInvoiceStr = DbUtility.getLocalizedString(R.string.lbl_payment_cardRefund);
                        eInvoceReceiptType = commercialInvoiceStr + " (Code 381)";
                    }
                    retString = replaceSymbol(retString, VAR_EINVOICE_RECEIPT_TYPE, eInvoceReceiptType);
                }
                else {
                    retString = replaceSymbol(retString, VAR_EINVOICE_RECEIPT_TYPE, "");
                }
                // The payment reference reads like "ReNr 17, ReDatum <date>", with ",KuNr
                // <number>" appended when the receipt's customer exists and has a customer number.
                // It is printed in quotes after the localized purpose label.
                String referenceInfo = "ReNr " + currReceipt.getReceiptNumber() + ", " + "ReDatum " + Utility.formatDateTimeOrNull(currReceipt.receiptDateTime, Utility.dotDate, false);
                if (Customer.getById(currReceipt.customerId).getId() != -1L && !Objects.equals(Customer.getById(currReceipt.customerId).getCustomerNumber(), "")) {
                    referenceInfo = referenceInfo + ",KuNr " + currReceipt.getCustomerNumber();
                }
                if (retString.contains(VAR_RECEIPT_PAYMENT_REFERENCE)) {
                    String paymentReference = DbUtility.getLocalizedString(R.string.lbl_belnoviaInvoicePurpose) + ": " + "\"" + referenceInfo + "\"";
                    retString = replaceSymbol(retString, VAR_RECEIPT_PAYMENT_REFERENCE, paymentReference);
                }
                if (retString.contains(VAR_RECEIPT_DUE_DATE)) {
                    DateTime innerAmountDueDate = currReceipt.getDueDate();
                    // Without a stored due date the text shows "-". Otherwise the date is moved
                    // forward by the configured due-date days, so day 1 plus 14 gives day 15, and
                    // formatted as a dot date.
                    final String amountDueDateStr = innerAmountDueDate == null ? "-" : Utility.formatDateTimeOrNull(innerAmountDueDate.toDateTimeValue(Clock.getDefault()).plusDays(SettingKey.COMPANY_RECEIPT_DUEDATE.getIntValue()), Utility.dotDate, false);
                    final String dueDate = DbUtility.getLocalizedString(R.string.txt_dueDate) + ": " + amountDueDateStr;
                    retString = replaceSymbol(retString, VAR_RECEIPT_DUE_DATE, dueDate);
                }
                if (retString.contains(VAR_RECEIPT_PAYMENT_TERMS)) {
                    String terms = DbUtility.getLocalizedString(R.string.lbl_companyEInvoicePaymentTermsDescription) + ": " + SettingKey.COMPANY_RECEIPT_PAYMENT_TERMS_DESCRIPTION.getValue();
                    retString = replaceSymbol(retString, VAR_RECEIPT_PAYMENT_TERMS, terms);
                }
                if (retString.contains(VAR_RECEIPT_PAYMENT_TYPE)) {
                    String paymentCode;
                    String paymentType;
                    new PaymentTypeResolver(1);
                    // With no transfer methods listed, the payment type is cash with code 10;
                    // otherwise it is bank transfer with code 42. Both labels come from the app
                    // context's resources.
                    if (PaymentTypeResolver.listTransferMethods().isEmpty()) {
                        paymentCode = " (Code 10)";
                        paymentType = AppContext.instance.getContext().getString(R.string.txt_paymentTypeCash) + paymentCode;
                    }
                    else {
                        paymentCode = " (Code 42)";
                        paymentType = AppContext.instance.getContext().getString(R.string.txt_paymentTypeBankTransfer) + paymentCode;
                    }

                    String paymentReferenceResult = DbUtility.getLocalizedString(R.string.txt_paymentType) + ": " + paymentType;
                    retString = replaceSymbol(retString, VAR_RECEIPT_PAYMENT_TYPE, paymentReferenceResult);
                }

                // Location contact and bank details are copied from the settings only when their
                // symbol occurs; an empty setting removes the symbol's <opt> blocks.
                if (retString.contains(VAR_CASHBOX_LOCATION_PHONE)) {
                    final String phone = SettingKey.CASHBOX_LOCATION_PHONE_NUMBER.getValue();
                    retString = replaceSymbol(retString, VAR_CASHBOX_LOCATION_PHONE, phone);
                }
                if (retString.contains(VAR_CASHBOX_LOCATION_EMAIL)) {
                    final String email = SettingKey.CASHBOX_LOCATION_EMAIL.getValue();
                    retString = replaceSymbol(retString, VAR_CASHBOX_LOCATION_EMAIL, email);
                }

                if (retString.contains(VAR_COMPANY_IBAN)) {
                    final String val = SettingKey.COMPANY_IBAN.getValue();
                    retString = replaceSymbol(retString, VAR_COMPANY_IBAN, val);
                }
                if (retString.contains(VAR_COMPANY_BIC)) {
                    final String val = SettingKey.COMPANY_BIC.getValue();
                    retString = replaceSymbol(retString, VAR_COMPANY_BIC, val);
                }
                if (retString.contains(VAR_COMPANY_BANK_ACCOUNT_HOLDER)) {
                    final String val = SettingKey.COMPANY_BANK_ACCOUNT_HOLDER.getValue();
                    retString = replaceSymbol(retString, VAR_COMPANY_BANK_ACCOUNT_HOLDER, val);
                }
                if (retString.contains(VAR_COMPANY_BANK_NAME)) {
                    final String val = SettingKey.COMPANY_BANK_NAME.getValue();
                    retString = replaceSymbol(retString, VAR_COMPANY_BANK_NAME, val);
                }

                // For the e-invoice driver class itself, the standard and URN texts are printed;
                // for any other driver both symbols are blanked.
                if (currPrinter.getDriverType().getClass().equals(PrinterDriverBelnoViaFacturX.class)) {
                    if (retString.contains(VAR_EINVOICE_BELNOVIA_STANDARD)) {
                        String belnovia = DbUtility.getLocalizedString(R.string.warning_belnoviaStandard) + ": " + "BelnoVia 2.3 Profil EN16931";
                        retString = replaceSymbol(retString, VAR_EINVOICE_BELNOVIA_STANDARD, belnovia);
                    }
                    if (retString.contains(VAR_EINVOICE_BELNOVIA_URN_ID)) {
                        String belnovia = "URN-ID: " + "urn:cen.eu:en16931:2017";
                        retString = replaceSymbol(retString, VAR_EINVOICE_BELNOVIA_URN_ID, belnovia);
                    }
                }
                else {
                    if (retString.contains(VAR_EINVOICE_BELNOVIA_STANDARD)) {
                        retString = replaceSymbol(retString, VAR_EINVOICE_BELNOVIA_STANDARD, "");
                    }
                    if (retString.contains(VAR_EINVOICE_BELNOVIA_URN_ID)) {
                        retString = replaceSymbol(retString, VAR_EINVOICE_BELNOVIA_URN_ID, "");
                    }
                }
            }

            // Webdata runs after every symbol replacement, so resolved values can be part of a
            // URL, and before the <opt> markers are stripped.
            retString = resolveWebdata(retString);

            // trim optional-markers
            retString = retString.replace("<opt>", "");
            // Blocks that survived keep their content and lose only the markers. <hidden> blocks
            // are then removed entirely, whatever symbols they held, and any zero-width space
            // U+200B is deleted last.
            retString = retString.replace("</opt>", "");
            retString = removeHiddenBlocks(retString);

            // Zero-Width-Spaces entfernen
            retString = retString.replace("\u200b", "");

        } catch (Exception e) {
            // Errors are printed and logged but not thrown. The caller receives retString as far
            // as it was replaced, possibly with raw symbols left in it.
            e.printStackTrace();
            StringUtils.logException(e, new StringBuilder("PrintForm.replaceVariables: catched "), " ", "Speedy");
        }

        return retString;
    }

    /**
     * Each variant becomes one line, and lines are joined by newlines. The variant name, with line
     * breaks turned into spaces, goes on the left; for a non-zero price, the price rounded to 2
     * decimals plus the currency setting goes on the right. ColumnFormatter.formatColumn lays the
     * line out to the printer's paper width. A product without variants gives "".
     */
    public static String buildProductVariants(Product product, Printer2 printer) {
        String result = "";
        for (ProductVariant productVariant : product.getVariantList()) {
            result += result.length() > 0 ? "\n" : "";
            String variant = productVariant.getName().replace("\n", " ");
            String variantPrice = productVariant.price != 0d ? (Utility.formatRounded(productVariant.price, 2, Utility.amountFormat) + " " + SettingKey.CURRENCY.getValue()) : "";
            result = StringUtils.newBuilder(result).append(ColumnFormatter.formatColumn(variant, variantPrice, printer.paperWidth, 1, true, false)).toString();
        }
        return result;
    }


    // globale Variablen rücksetzen
    public void replaceVariablesInit() {
        // Must run before each print run, as print does. It clears the tax groups, the not-printed
        // subtotal and the discount total, which would otherwise carry over from the previous run
        // on the same instance.
        initTaxInfo();
        subTotalNotPrinted = 0d;
        discountPriceGrossTotal = 0d;
    }
}
