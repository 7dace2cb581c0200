/*
 * Builds an EN16931 Cross Industry Invoice as a W3C DOM document for one receipt taken from print
 * data. Profile 0 produces the XRechnung 3.0 variant and any other profile produces plain EN16931.
 * generateDocument creates the document, sets the shared decimal formats and the receipt field,
 * then calls the append methods in the order the elements must appear: document context, exchanged
 * document, line items, header agreement, delivery and settlement. Many append methods read the
 * receipt field and the static formats instead of their parameters, so they depend on
 * generateDocument having run first. Missing or invalid settings and customer data do not stop the
 * build; they are logged and collected as errors in warnings, which the caller can inspect
 * afterwards.
 */
package app.belnovia;

import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.brideto.devicedriverlib.printer.PrintDataKey;
import com.pepperm.cashbox.demo.R;

import app.network.CommonUtils;

import appcontext.AppContext;

import app.customer.Customer;

import app.log.AppLogger;

import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.receipt.ReceiptPositionDiscount;


import app.product.Product;

import app.settings3.Country;
import app.settings3.SettingKey;

import app.startup2.AppStartup;

import app.async.ReceiptStatus;

import app.files2.Message2;
import app.files2.Utility;




import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Generates EN16931 e-invoice XML (Cross Industry Invoice syntax), either as XRechnung 3.0 or as plain EN16931 (BelnoVia Comfort).
 */
public final class BelnoviaXmlGenerator {
    /**
     * Matches any two adjacent ASCII letters. appendSellerTaxRegistration uses find(), which is
     * not anchored, so the pair may sit anywhere in the VAT number: "DE123456789" and "12AB34"
     * both match, while "123456789" does not.
     */
    public static final Pattern countryCodePattern = Pattern.compile("[a-zA-Z]{2}");

    /**
     * Shared by every instance and assigned only in generateDocument, which builds a fresh "0.00"
     * pattern with '.' as the decimal separator. Every amount, percentage and quantity written
     * here goes through it, so the static appendAllowanceCharge and all other helpers need a prior
     * generateDocument call. Two generators building at the same time replace each other's
     * formats.
     */
    public static DecimalFormat amountFormat = null;
    /**
     * Four-decimal counterpart, set together with amountFormat in generateDocument and used only
     * for the net unit price of each line item.
     */
    public static DecimalFormat priceFormat = null;

    /**
     * The receipt being rendered. generateDocument assigns it, and several methods read it
     * directly: the delivery section, the exchanged-document type code, buyer e-mail, buyer
     * address, customer name and country lookup. Calling those methods on their own therefore
     * needs this field set first.
     */
    public Receipt receipt;
    /**
     * Each helper that finds missing or invalid data calls setError, adds a newline and appends a
     * localized text here. Only the company-name and seller-email messages check warnings.text
     * first and so appear at most once; the other messages can repeat when the same check runs
     * more than once.
     */
    public final Message2 warnings = new Message2();
    /**
     * Every switch in this class tests only for 0, so any other value, including a negative one,
     * takes the plain EN16931 branch.
     */
    public int profile; // 0 = XRECHNUNG, OTHERWISE PLAIN EN16931

    /**
     * Chains to the no-argument constructor first and then stores the given profile.
     */
    public BelnoviaXmlGenerator(int profile) {
        this();
        this.profile = profile;
    }

    /**
     * Selects profile 1, so every switch in this class takes its plain EN16931 branch.
     */
    public BelnoviaXmlGenerator(boolean profile) {
        this();
        this.profile = 1;
    }

    /**
     * Leaves profile at its default of 0, so a generator created this way produces the XRechnung
     * variant.
     */
    public BelnoviaXmlGenerator() {}

    // SET UP THE SKELETON FOR THE EN16931 XML:
    public static Element createRootElement(Document doc){
        // The root lives in the CII namespace. The xsi, qdt, udt, rsm and ram prefixes are
        // declared as plain attributes, so the serialized output declares every prefix that later
        // createElementNS calls use under this root.
        Element root = doc.createElementNS("urn:un:unece:uncefact:data:standard:CrossIndustryInvoice:100", "rsm:CrossIndustryInvoice");
        root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        root.setAttribute("xmlns:qdt", "urn:un:unece:uncefact:data:standard:QualifiedDataType:100");
        root.setAttribute("xmlns:udt", "urn:un:unece:uncefact:data:standard:UnqualifiedDataType:100");
        root.setAttribute("xmlns:rsm", "urn:un:unece:uncefact:data:standard:CrossIndustryInvoice:100");
        root.setAttribute("xmlns:ram", "urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100");
        // A DOM document accepts only one element child, so this method must run exactly once, on
        // an empty document.
        doc.appendChild(root);
        return root;
    }

    // CONFIGURED COMPANY IBAN
    public static String getCompanyIban(){
        return SettingKey.COMPANY_IBAN.getString();
    }

    /**
     * Appends one document-level allowance to parent, with the basis and actual amounts rounded to
     * two places. The percentage, reason and VAT category come from itemDiscount and its position.
     * The caller must therefore pass a discount whose position carries the tax rate of the amounts
     * being summed. The method is static but formats through the static amountFormat.
     */
    public static void appendAllowanceCharge(Document doc, Element parent, ReceiptPositionDiscount itemDiscount, double basisAmount, double actualAmount){
        Node allowance = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:SpecifiedTradeAllowanceCharge");
        parent.appendChild(allowance);

        Node chargeIndicator = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:ChargeIndicator");
        allowance.appendChild(chargeIndicator);

        Node chargeIndicatorValue = doc.createElementNS("urn:un:unece:uncefact:data:standard:UnqualifiedDataType:100", "udt:Indicator");
        // false marks a reduction. The tip charge in appendHeaderTradeSettlement uses true for the
        // same indicator.
        chargeIndicatorValue.setTextContent("false");
        chargeIndicator.appendChild(chargeIndicatorValue);

        Node calculationPercent = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:CalculationPercent");
        // Written with String.valueOf instead of amountFormat. A 10 percent discount therefore
        // appears as "10.0", and any fractional digits of the double are kept as they are.
        calculationPercent.setTextContent(String.valueOf(itemDiscount.percentage));
        allowance.appendChild(calculationPercent);

        Node basisAmountNode = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:BasisAmount");
        // The basis and actual amounts arrive already summed by the caller and are rounded only
        // here, once per allowance.
        basisAmountNode.setTextContent(Utility.formatRounded(basisAmount, 2, amountFormat));
        allowance.appendChild(basisAmountNode);

        Node actualAmountNode = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:ActualAmount");
        actualAmountNode.setTextContent(Utility.formatRounded(actualAmount, 2, amountFormat));
        allowance.appendChild(actualAmountNode);

        Node reasonCode = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:ReasonCode");
        reasonCode.setTextContent("95"); // SET DISCOUNT
        allowance.appendChild(reasonCode);

        Node categoryTradeTax = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:CategoryTradeTax");
        allowance.appendChild(categoryTradeTax);

        Node typeCode = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:TypeCode");
        typeCode.setTextContent("VAT");
        categoryTradeTax.appendChild(typeCode);

        Node categoryCode = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:CategoryCode");
        // A positive rate gives the standard category S, and zero or any negative rate falls to Z.
        // For example, 19.0 gives S with RateApplicablePercent 19.00, and 0.0 gives Z with 0.00.
        if(itemDiscount.getPosition().taxPercentage > 0.0) categoryCode.setTextContent("S"); // STANDARD
        else categoryCode.setTextContent("Z"); // ZERO-RATED GOOD
        categoryTradeTax.appendChild(categoryCode);

        Node rateApplicablePercen = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:RateApplicablePercent");
        rateApplicablePercen.setTextContent(Utility.formatRounded(itemDiscount.getPosition().taxPercentage, 2, amountFormat));
        categoryTradeTax.appendChild(rateApplicablePercen);
    }

    // COMBINE HEADER TRADE AGREEMENT: SELLER TRADING PARTY, BUYER TRADING PARTY, BUYER REFERENCE
    public void appendHeaderTradeAgreement(Document doc, Element root, Receipt receipt){
        // Both branches build the same structure; the profile differences live inside the called
        // helpers.
        switch(profile){
            case 0: // XRECHNUNG
                Element headerTradeAgreement = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:ApplicableHeaderTradeAgreement");
                root.appendChild(headerTradeAgreement);
                // This order (buyer reference, seller party, buyer party) fixes the child order of
                // ApplicableHeaderTradeAgreement in the output. Moving a call moves its element.
                appendBuyerReference(doc, headerTradeAgreement, receipt);
                appendSellerTradeParty(doc, headerTradeAgreement);
                appendBuyerTradeParty(doc, receipt, headerTradeAgreement);
                break;
            default:
                Element headerTradeAgreement1 = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:ApplicableHeaderTradeAgreement");
                root.appendChild(headerTradeAgreement1);
                appendBuyerReference(doc, headerTradeAgreement1, receipt);
                appendSellerTradeParty(doc, headerTradeAgreement1);
                appendBuyerTradeParty(doc, receipt, headerTradeAgreement1);
        }
    }


    // HEADER TRADE DELIVERY:
    public final void appendHeaderTradeDelivery(Document doc, Element root) {
        // Writes the customer's address as the ship-to party and the receipt date as the actual
        // delivery date. The customer comes from this.receipt, not from a parameter.
        Node headerTradeDelivery = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:ApplicableHeaderTradeDelivery");
        root.appendChild(headerTradeDelivery);
        Node shipToTradeParty = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:ShipToTradeParty");
        headerTradeDelivery.appendChild(shipToTradeParty);
        Node postalTradeAddress = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:PostalTradeAddress");
        shipToTradeParty.appendChild(postalTradeAddress);

        // Each field is looked up again through Customer.getById. An empty postal code, street or
        // city omits its element, while CountryID below is written in every case.
        if (!Customer.getById(receipt.customerId).postalCode.isEmpty()) {
            Node postcodeCode = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:PostcodeCode");
            postcodeCode.setTextContent(Customer.getById(receipt.customerId).postalCode);
            postalTradeAddress.appendChild(postcodeCode);
        }
        if (!Customer.getById(receipt.customerId).address.isEmpty()) {
            Node postcodeCode = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:LineOne");
            postcodeCode.setTextContent(Customer.getById(receipt.customerId).address);
            postalTradeAddress.appendChild(postcodeCode);
        }
        if (!Customer.getById(receipt.customerId).city.isEmpty()) {
            Node postcodeCode = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:CityName");
            postcodeCode.setTextContent(Customer.getById(receipt.customerId).city);
            postalTradeAddress.appendChild(postcodeCode);
        }

        Node countryID = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:CountryID");
        // getCustomerCountryCode normalizes the customer's country and records an error when it is
        // empty. appendBuyerPostalAddress runs the same check again, so an empty country can put
        // that warning into warnings twice.
        Country country = Country.findByCode(getCustomerCountryCode());
        countryID.setTextContent(country.isoAlpha2);
        postalTradeAddress.appendChild(countryID);

        Node actualDeliverySupplyChainEvent = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:ActualDeliverySupplyChainEvent");
        headerTradeDelivery.appendChild(actualDeliverySupplyChainEvent);
        Node actualDeliveryDeliveryDate = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:OccurrenceDateTime");
        actualDeliverySupplyChainEvent.appendChild(actualDeliveryDeliveryDate);
        Element dateTimeString = doc.createElementNS("urn:un:unece:uncefact:data:standard:UnqualifiedDataType:100", "udt:DateTimeString");
        // Format code 102 is the UN/EDIFACT qualifier for an eight-digit year-month-day date. The
        // same code is used for the issue date and the due date.
        dateTimeString.setAttribute("format", "102");
        // RECEIPT DATE CONVERTED INTO THE DEFAULT TIME ZONE
        // the receipt's local date, as it reads in the receipt's own zone
        dateTimeString.setTextContent(receipt.receiptDateTime.j(Utility.compactDate));
        actualDeliveryDeliveryDate.appendChild(dateTimeString);
    }

    // HEADER TRADE SETTLEMENT
    public final void appendHeaderTradeSettlement(Document doc, Element root, Receipt receipt){
        // Builds ApplicableHeaderTradeSettlement in this order: payment reference, currency,
        // payment means, one tax breakdown per rate plus one for a tip, allowances per rate, the
        // tip charge, payment terms and finally the monetary summation. appContext supplies the
        // localized texts that are written into the XML.
        AppContext appContext = AppContext.instance;
        Element headerTradeSettlement = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:ApplicableHeaderTradeSettlement");
        root.appendChild(headerTradeSettlement);

        Node paymentReference = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:PaymentReference");
        // For receipt number 1042 and customer number 77, the reference reads "ReNr 1042, ReDatum
        // " followed by the dotted receipt date and then ",KuNr 77".
        String paymentReferenceString = "ReNr " + receipt.getReceiptNumber() + ", ReDatum " + Utility.formatDateTimeOrNull(receipt.receiptDateTime, Utility.dotDate, false);
        // A customer id of -1 is the value this class treats as no customer assigned. In that case
        // the reference ends after the date.
        if(Customer.getById(receipt.customerId).customerId != -1L){
            paymentReferenceString = paymentReferenceString + ",KuNr " + receipt.getCustomerNumber();
        }
        paymentReference.setTextContent(paymentReferenceString);
        headerTradeSettlement.appendChild(paymentReference);

        Node invoiceCurrencyCode = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:InvoiceCurrencyCode");
        // The same normalized code is repeated below as the currencyID of TaxTotalAmount, so both
        // values come from one setting.
        invoiceCurrencyCode.setTextContent(AppStartup.normalizeCurrencyCode(SettingKey.CURRENCY.getString(), true));
        headerTradeSettlement.appendChild(invoiceCurrencyCode);

        // This node is the SpecifiedTradeSettlementPaymentMeans element. It is filled first and
        // attached to the settlement only after the bank details, which still places it before
        // every tax breakdown.
        Node specifiedTradeSettlementFinancialCard = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:SpecifiedTradeSettlementPaymentMeans");

        // PAYMENT METHOD: BY IBAN OR CASH:
        String paymentTypeText;
        Node paymentTypeCode = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:TypeCode");
        // A configured IBAN selects type code 42 with the bank-transfer text; an empty IBAN
        // selects 10 with the cash text. A BIC or account holder on its own does not change the
        // code.
        if(!SettingKey.COMPANY_IBAN.getString().isEmpty()){
            paymentTypeCode.setTextContent("42");
            paymentTypeText = appContext.getContext().getString(R.string.txt_paymentTypeBankTransfer);
        } // TYPE CODE WITHOUT IBAN IS 10: CASH
        else {
            paymentTypeCode.setTextContent("10");
            paymentTypeText = appContext.getContext().getString(R.string.txt_paymentTypeCash);
        }
        specifiedTradeSettlementFinancialCard.appendChild(paymentTypeCode);

        Node information = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:Information");
        information.setTextContent(paymentTypeText);
        specifiedTradeSettlementFinancialCard.appendChild(information);

        // COMPANY BANK ACCOUNT ELEMENT:
        if(!SettingKey.COMPANY_IBAN.getString().isEmpty() || !SettingKey.COMPANY_BIC.getString().isEmpty() || !SettingKey.COMPANY_BANK_ACCOUNT_HOLDER.getString().isEmpty()){
            Node specifiedTradeSettlementFinancialAccount = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:PayeePartyCreditorFinancialAccount");
            specifiedTradeSettlementFinancialCard.appendChild(specifiedTradeSettlementFinancialAccount);

            // Missing bank parts are reported only to the log, so the user sees no warning for
            // them.
            if(SettingKey.COMPANY_IBAN.getString().isEmpty()){
                AppLogger.warn("EN16931EInvoiceXMLGenerator.addSpecifiedTradeSettlementPaymentMeans: No company IBAN.");
            }
            else {
                Node iBANID = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:IBANID");
                iBANID.setTextContent(SettingKey.COMPANY_IBAN.getString());
                specifiedTradeSettlementFinancialAccount.appendChild(iBANID);
            }

            if(SettingKey.COMPANY_BANK_ACCOUNT_HOLDER.getString().isEmpty()){
                AppLogger.warn("EN16931EInvoiceXMLGenerator.addSpecifiedTradeSettlementPaymentMeans: No company bank name.");
            }
            else {
                Node accountName = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:AccountName");
                accountName.setTextContent(SettingKey.COMPANY_BANK_ACCOUNT_HOLDER.getString());
                specifiedTradeSettlementFinancialAccount.appendChild(accountName);
            }

            if(SettingKey.COMPANY_BIC.getString().isEmpty()){
                AppLogger.warn("EN16931EInvoiceXMLGenerator.addSpecifiedTradeSettlementPaymentMeans: No company BIC.");
            }
            else {
                Node specifiedTradeSettlementFinanceInstitution = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:PayeeSpecifiedCreditorFinancialInstitution");
                // The institution element is appended to the payment means itself, as a sibling
                // after the creditor account, not inside it.
                specifiedTradeSettlementFinancialCard.appendChild(specifiedTradeSettlementFinanceInstitution);

                Node bICID = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:BICID");
                bICID.setTextContent(SettingKey.COMPANY_BIC.getString());
                specifiedTradeSettlementFinanceInstitution.appendChild(bICID);
            }

        }
        else {
            AppLogger.warn("EN16931EInvoiceXMLGenerator.addSpecifiedTradeSettlementPaymentMeans: No company bank information found.");
        }

        // Attached here, after its children are complete, so the payment means lands directly
        // after the currency code.
        headerTradeSettlement.appendChild(specifiedTradeSettlementFinancialCard);

        // ONE APPLICABLE TRADE TAX PER TAX LEVEL
        Node applicableTradeTax;

        // GROUP BY TAX PERCENTAGE
        Double taxPercentageOfGroup;
        // Positions are grouped by their exact tax rate used as a Double key, so 19.0 and
        // 19.000001 would form separate groups.
        Map<Double, List<ReceiptPosition>> itemsByTaxRate = new HashMap<>();
        try {
            List<ReceiptPosition> positions = receipt.getPositions();
            for (ReceiptPosition position : positions) {
                // Canceled and deleted positions are left out of the tax breakdown.
                // appendLineItems, by contrast, skips only canceled positions.
                if(position.status != ReceiptStatus.CANCELED && position.status != ReceiptStatus.DELETED){
                    taxPercentageOfGroup = position.taxPercentage;
                    if(itemsByTaxRate.containsKey(taxPercentageOfGroup)){
                        List<ReceiptPosition> list = itemsByTaxRate.get(taxPercentageOfGroup);
                        Objects.requireNonNull(list).add(position);
                    }
                    else {
                        List<ReceiptPosition> list = new ArrayList<>();
                        list.add(position);
                        itemsByTaxRate.put(taxPercentageOfGroup, list);
                    }
                }
            }
        }
        catch(Exception e){
            // A failure while reading positions is logged and ends the grouping loop. Groups
            // collected up to that point are still written below.
            AppLogger.warnException("Receipt.getPositionsGroupedByTax caught error: ", e);
        }

        List<ReceiptPosition> positions;
        // One ApplicableTradeTax is written per rate group. Their order follows HashMap iteration,
        // which is not defined, so the sequence of rates can differ from the order of the
        // receipt's positions.
        for (Map.Entry<Double, List<ReceiptPosition>> entry : itemsByTaxRate.entrySet()) {
            applicableTradeTax = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:ApplicableTradeTax");
            headerTradeSettlement.appendChild(applicableTradeTax);

            Node calculatedAmount = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:CalculatedAmount");
            applicableTradeTax.appendChild(calculatedAmount);

            positions = entry.getValue();
            taxPercentageOfGroup = entry.getKey();
            // The tax amount sums each position's own getTaxTotal, while the basis is recomputed
            // from unit prices. Both are rounded only when written.
            double calculatedAmountSum = 0.0;
            double basisAmountTotal = 0.0;
            if(positions != null){
                for(ReceiptPosition position : positions){
                    calculatedAmountSum += position.getTaxTotal();
                    // The tax basis per group is (salesPricePerUnit + depositPricePerUnit) * quantity,
                    // summed and rounded only once. For example, 8.00 and 2.00 at quantity 3 give
                    // 30.00.
                    basisAmountTotal += (position.salesPricePerUnit + position.depositPricePerUnit) * position.quantity;
                }
            }
            // For two positions in the 19 percent group with tax totals 1.90 and 3.80,
            // CalculatedAmount becomes 5.70.
            calculatedAmount.setTextContent(Utility.formatRounded(calculatedAmountSum, 2, amountFormat));

            Node typeCode = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:TypeCode");
            typeCode.setTextContent("VAT");
            applicableTradeTax.appendChild(typeCode);

            Node basisAmount = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:BasisAmount");
            basisAmount.setTextContent(Utility.formatRounded(basisAmountTotal, 2, amountFormat));
            applicableTradeTax.appendChild(basisAmount);

            Node categoryCode = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:CategoryCode");
            // The same rule as in appendAllowanceCharge and the line items: a rate above zero
            // gives S, otherwise Z.
            if(taxPercentageOfGroup > 0.0) categoryCode.setTextContent("S"); // STANDARD
            else categoryCode.setTextContent("Z"); // ZERO-RATED GOOD
            applicableTradeTax.appendChild(categoryCode);

            Node rateApplicablePercent = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:RateApplicablePercent");
            rateApplicablePercent.setTextContent(Utility.formatRounded(taxPercentageOfGroup, 2, amountFormat));
            applicableTradeTax.appendChild(rateApplicablePercent);
        }

        // Running totals for the allowance loop below. They are reset after each tax group, so
        // every group starts from zero.
        double discountAmountCumulated = 0.0;
        double basisAmountCumulated = 0.0;

        // ADDING AN ADDITIONAL TAX ENTRY FOR THE TIP, BECAUSE THE TIP DOESN'T HAVE TAXES
        if(receipt.getAmountTip() != 0.00){
            Node applicableTradeTax1 = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:ApplicableTradeTax");
            headerTradeSettlement.appendChild(applicableTradeTax1);

            Node calculatedAmount = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:CalculatedAmount");
            applicableTradeTax1.appendChild(calculatedAmount);
            // The tax of this entry is a fixed 0.00, so the tip never contributes to
            // TaxTotalAmount.
            calculatedAmount.setTextContent(Utility.formatRounded(0.0, 2, amountFormat));

            Node typeCode = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:TypeCode");
            typeCode.setTextContent("VAT");
            applicableTradeTax1.appendChild(typeCode);

            Node exemptionReason = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:ExemptionReason");
            // The localized tax-free-tip text is the exemption reason. Category E expects a
            // reason, and the text sits between TypeCode and BasisAmount.
            exemptionReason.setTextContent(appContext.getContext().getString(R.string.txt_taxFreeTip));
            applicableTradeTax1.appendChild(exemptionReason);

            Node basisAmount = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:BasisAmount");
            // The basis is the tip rounded to two places, for example 5.00 for a 5 tip.
            // TaxBasisTotalAmount includes the same value.
            basisAmount.setTextContent(Utility.formatRounded(receipt.getAmountTip(), 2, amountFormat));
            applicableTradeTax1.appendChild(basisAmount);

            Node categoryCode = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:CategoryCode");
            categoryCode.setTextContent("E");
            applicableTradeTax1.appendChild(categoryCode);

            Node rateApplicablePercent = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:RateApplicablePercent");
            rateApplicablePercent.setTextContent(Utility.formatRounded(0.0, 2, amountFormat));
            applicableTradeTax1.appendChild(rateApplicablePercent);
        }

        // BILLING / DISCOUNTS FOR EVERY TAX LEVEL:
        final Map<Double, List<ReceiptPositionDiscount>> discountsGroupedByTax = receipt.groupPositionsByTax();
        // The map holds lists of ReceiptPositionDiscount under Double keys. An empty map writes no
        // allowance at all.
        if (!discountsGroupedByTax.isEmpty()){
            for (Map.Entry<Double, List<ReceiptPositionDiscount>> entry : discountsGroupedByTax.entrySet()) {
                // An entry whose list is null or empty produces no allowance.
                if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                    ReceiptPositionDiscount firstDiscount = entry.getValue().get(0);

                    // Discounts are summed while their position's rate equals that of
                    // firstDiscount. A different rate closes the current run with one allowance
                    // and starts a new run from that discount. For rates 19, 19 and 7, the first
                    // two are summed, the third flushes the 19 run and starts a 7 run, and the
                    // call after the loop writes the 7 run.
                    for (ReceiptPositionDiscount discount : entry.getValue()) {
                        if (discount.getPosition().taxPercentage == firstDiscount.getPosition().taxPercentage) {
                            basisAmountCumulated += discount.getPosition().getDiscountedBasePriceBefore(discount);
                            // The discount amount is multiplied by the position quantity, so 1.50
                            // on 4 items adds 6.00. The basis value is added as
                            // getDiscountedBasePriceBefore returns it.
                            discountAmountCumulated += discount.getDiscountAmount() * discount.getPosition().quantity;
                        } else {
                            // The closed run is written with firstDiscount, so the allowance takes
                            // its percentage and tax category from the first discount of that run.
                            appendAllowanceCharge(doc, headerTradeSettlement, firstDiscount, basisAmountCumulated, discountAmountCumulated);

                            // RESET THE AUXILIARY VARIABLES TO NEW TAX-PERCENTAGE
                            basisAmountCumulated = discount.getPosition().getDiscountedBasePriceBefore(discount);
                            discountAmountCumulated = discount.getDiscountAmount() * discount.getPosition().quantity;

                            // The new run starts from this discount, whose values already seeded
                            // the two totals above.
                            firstDiscount = discount;
                        }
                    }

                    // WRITE LAST CALCULATED AMOUNT
                    appendAllowanceCharge(doc, headerTradeSettlement, entry.getValue().get(entry.getValue().size() - 1), basisAmountCumulated, discountAmountCumulated);
                    // RESET THE AUXILIARY VARIABLES
                    basisAmountCumulated = 0.00;
                    discountAmountCumulated = 0.00;
                }
            }
        }

        // ADDING AN ADDITIONAL CHARGE FOR THE TIP, BECAUSE THE TIP IS ADDED TO THE INVOICE AS A CHARGE
        if (receipt.getAmountTip() != 0.00){
            // tip is a charge:
            Node specifiedTradeAllowanceCharge = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:SpecifiedTradeAllowanceCharge");
            // The tip is the counterpart of the exempt tax entry above. It has ChargeIndicator
            // true, the tip as ActualAmount, reason code ZZZ with the localized tip label, and
            // category E at 0.00. The tip therefore raises the tax basis without adding tax.
            headerTradeSettlement.appendChild(specifiedTradeAllowanceCharge);

            Node chargeIndicator = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:ChargeIndicator");
            specifiedTradeAllowanceCharge.appendChild(chargeIndicator);

            Node indicatorTrue = doc.createElementNS("urn:un:unece:uncefact:data:standard:UnqualifiedDataType:100", "udt:Indicator");
            indicatorTrue.setTextContent("true");
            chargeIndicator.appendChild(indicatorTrue);

            Node specifiedAmount5 = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:ActualAmount");
            specifiedAmount5.setTextContent(Utility.formatRounded(receipt.getAmountTip(), 2, amountFormat));
            specifiedTradeAllowanceCharge.appendChild(specifiedAmount5);

            Node reasonCode = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:ReasonCode");
            // ZZZ is the code for a mutually defined reason, so the human-readable Reason element
            // below carries the meaning.
            reasonCode.setTextContent("ZZZ");
            specifiedTradeAllowanceCharge.appendChild(reasonCode);

            Node reason = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:Reason");
            reason.setTextContent(appContext.getContext().getString(R.string.lbl_tip));
            specifiedTradeAllowanceCharge.appendChild(reason);

            Node categoryTradeTax = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:CategoryTradeTax");
            specifiedTradeAllowanceCharge.appendChild(categoryTradeTax);

            Node typeCode = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:TypeCode");
            typeCode.setTextContent("VAT");
            categoryTradeTax.appendChild(typeCode);

            Node categoryCode2 = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:CategoryCode");
            categoryCode2.setTextContent("E");
            categoryTradeTax.appendChild(categoryCode2);

            Node rateApplicablePercent = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:RateApplicablePercent");
            rateApplicablePercent.setTextContent(Utility.formatRounded(0.0, 2, amountFormat));
            categoryTradeTax.appendChild(rateApplicablePercent);
        }

        // PAYMENT TERMS - FOR ONCE PER INVOICE (HEADER)
        Node specifiedTradePaymentTerms = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:SpecifiedTradePaymentTerms");
        // The terms element is written in every case. When neither a description nor a due date is
        // configured, it stays empty.
        headerTradeSettlement.appendChild(specifiedTradePaymentTerms);

        if (!SettingKey.COMPANY_RECEIPT_PAYMENT_TERMS_DESCRIPTION.getString().isEmpty()) {
            Node description = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:Description");
            description.setTextContent(SettingKey.COMPANY_RECEIPT_PAYMENT_TERMS_DESCRIPTION.getString());
            specifiedTradePaymentTerms.appendChild(description);
        }

        // A due-date setting of zero or less writes no DueDateDateTime. The setting counts months,
        // so a value of 1 puts the due date one month after the receipt date.
        if(SettingKey.COMPANY_RECEIPT_DUEDATE.getInt() > 0){
                Node dueDateDateTime = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:DueDateDateTime");
                specifiedTradePaymentTerms.appendChild(dueDateDateTime);

                Element dateTimeString = doc.createElementNS("urn:un:unece:uncefact:data:standard:UnqualifiedDataType:100", "udt:DateTimeString");
                dateTimeString.setAttribute("format", "102");
            int dueMonths = SettingKey.COMPANY_RECEIPT_DUEDATE.getInt();
            // DUE DATE = RECEIPT DATE PLUS THE CONFIGURED NUMBER OF MONTHS, as a local date
                dateTimeString.setTextContent(receipt.receiptDateTime.plusMonths(dueMonths).j(Utility.compactDate));
                dueDateDateTime.appendChild(dateTimeString);
            }
        // Records an error only when receipt.isEditable(true) holds and both the terms description
        // and the due-date months are missing. If either is configured, no warning is added.
        if(receipt.isEditable(true) && SettingKey.COMPANY_RECEIPT_PAYMENT_TERMS_DESCRIPTION.getString().isEmpty() && SettingKey.COMPANY_RECEIPT_DUEDATE.getInt() <= 0){
            // Invoice without due date must have payment terms
            warnings.setError();
            warnings.appendNewline();
            warnings.appendText(appContext.getContext().getString(R.string.warning_belnoviaNoDueDateOrPaymentTerms));
            AppLogger.warn("EN16931EInvoiceXMLGenerator.addBuyerTradeParty: due date or payment terms must be given for unpayed receipts.");
        }

        // AMOUNT SUMMARY FOR ONCE PER INVOICE (HEADER)
        Node specifiedTradeSettlementHeaderMonetarySummation = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:SpecifiedTradeSettlementHeaderMonetarySummation");
        // Example with net 100.00, gross 119.00, tip 5.00, amount given 50.00 and sumDiscountedNet
        // 0. The totals become LineTotal 100.00, ChargeTotal 5.00, AllowanceTotal 0.00,
        // TaxBasisTotal 105.00, TaxTotal 19.00, GrandTotal 124.00, TotalPrepaid 50.00 and
        // DuePayable 74.00.
        headerTradeSettlement.appendChild(specifiedTradeSettlementHeaderMonetarySummation);

        Node lineTotalAmount = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:LineTotalAmount");
        // The line total adds sumDiscountedNet back onto the net sum, and the same
        // sumDiscountedNet is written as AllowanceTotalAmount. Line total minus allowance total
        // therefore equals the net sum.
        lineTotalAmount.setTextContent(Utility.formatRounded(receipt.amountSumNet + receipt.sumDiscountedNet(), 2, amountFormat));
        specifiedTradeSettlementHeaderMonetarySummation.appendChild(lineTotalAmount);

        // ChargeTotalAmount is written only for a non-zero tip, matching the condition of the tip
        // charge element above.
        if (receipt.getAmountTip() != 0.00){
                Node chargeTotalAmount = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:ChargeTotalAmount");
                chargeTotalAmount.setTextContent(Utility.formatRounded(receipt.getAmountTip(), 2, amountFormat));
                specifiedTradeSettlementHeaderMonetarySummation.appendChild(chargeTotalAmount);
            }

            Node allowanceTotalAmount = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:AllowanceTotalAmount");
            // AllowanceTotalAmount is written in every case. It is 0.00 when sumDiscountedNet is
            // zero.
            allowanceTotalAmount.setTextContent(Utility.formatRounded(receipt.sumDiscountedNet(), 2, amountFormat));
            specifiedTradeSettlementHeaderMonetarySummation.appendChild(allowanceTotalAmount);

            Node taxBasisTotalAmount = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:TaxBasisTotalAmount");
            // The tax basis is net plus tip. The tip enters the basis through its exempt entry, at
            // 0 percent.
            taxBasisTotalAmount.setTextContent(Utility.formatRounded(receipt.amountSumNet + receipt.getAmountTip(), 2, amountFormat));
            specifiedTradeSettlementHeaderMonetarySummation.appendChild(taxBasisTotalAmount);

            Element taxTotalAmount = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:TaxTotalAmount");
            taxTotalAmount.setAttribute("currencyID", AppStartup.normalizeCurrencyCode(SettingKey.CURRENCY.getString(), true));
            // The tax total is gross minus net, not the sum of the per-rate CalculatedAmount
            // values. It is the only summation amount that carries a currencyID.
            taxTotalAmount.setTextContent(Utility.formatRounded(receipt.amountSumGross - receipt.amountSumNet, 2, amountFormat));
            specifiedTradeSettlementHeaderMonetarySummation.appendChild(taxTotalAmount); // SUMME MWST

            Node grandTotalAmount = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:GrandTotalAmount");
        // TIP IS A CHARGE:
        double amountSumNetRounded = Utility.roundTo(receipt.amountSumNet, 2);
        double amountSumMwst = Utility.roundTo(receipt.amountSumGross - receipt.amountSumNet, 2);
        double receiptTipRounded = Utility.roundTo(receipt.getAmountTip(), 2);
        double grandTotalAmountNumeric = amountSumNetRounded + amountSumMwst + receiptTipRounded;
        grandTotalAmount.setTextContent(Utility.formatRounded(grandTotalAmountNumeric, 2, amountFormat));
        specifiedTradeSettlementHeaderMonetarySummation.appendChild(grandTotalAmount);

        Node totalPrepaidAmount = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:TotalPrepaidAmount");
        double receiptAmountGiven = Utility.roundTo(receipt.getAmountGiven(), 2);
        totalPrepaidAmount.setTextContent(Utility.formatRounded(receiptAmountGiven, 2, amountFormat));
        specifiedTradeSettlementHeaderMonetarySummation.appendChild(totalPrepaidAmount);

        Node duePayableAmount = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:DuePayableAmount");
        // Recomputes the same total as GrandTotalAmount from the same three rounded parts.
        double amountSumNetRounded3 = Utility.roundTo(receipt.amountSumNet, 2);
        double amountSumMwst5 = Utility.roundTo(receipt.amountSumGross - receipt.amountSumNet, 2);
        double receiptTipRounded1 = Utility.roundTo(receipt.getAmountTip(), 2);
        double totalAmount = amountSumNetRounded3 + amountSumMwst5 + receiptTipRounded1;
        // The amount given is subtracted as returned, without rounding, and the difference is then
        // formatted. A 124.00 total with 124.00 given yields 0.00, and paying more than owed
        // yields a negative due amount.
        double paidAmount = receipt.getAmountGiven();
        double duePayableAmountNumeric = totalAmount - paidAmount; // VERBLEIBENDER BETRAG
        duePayableAmount.setTextContent(Utility.formatRounded(duePayableAmountNumeric, 2, amountFormat));
        specifiedTradeSettlementHeaderMonetarySummation.appendChild(duePayableAmount);
    }

    /**
     * Profile 0 writes BuyerReference in every case, as XRechnung requires it. Other profiles
     * write it only when the receipt remark is non-empty.
     */
    public void appendBuyerReference(Document doc, Element root, Receipt receipt) {
        switch(profile) {
            case 0 -> {
                // BuyerReference in XRechnung shows the Anmerkung (Remark) of the Receipt:
                Node buyerReference = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:BuyerReference");
                // An empty remark is only logged here; the element then gets "-" as its text, and
                // no user-facing warning is added.
                if(receipt.getRemark().isEmpty()){
                    AppLogger.warn("XRechnungXMLGenerator.addBuyerReference: No reference given in remark, set reference to - ");
                }
                buyerReference.setTextContent(receipt.getRemark().isEmpty() ? "-" : receipt.getRemark());
                root.appendChild(buyerReference);
            }
            default -> {
                if(!receipt.getRemark().isEmpty()) {
                    Node buyerReference = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:BuyerReference");
                    buyerReference.setTextContent(receipt.getRemark().isEmpty() ? " " : receipt.getRemark());
                    root.appendChild(buyerReference);
                }
            }
        }
    }

    // ___________________________________________________________________
    // I. BUYER TRADE PARTY
    // BUYER = CUSTOMER;
    // ___________________________________________________________________
    public void appendBuyerTradeParty(Document doc, Receipt receipt, Element root) {
        // Both branches build the same structure and differ only in their log text. The profile
        // matters only inside appendBuyerEmail.
        switch(profile){
            case 0 -> {
                Element tradeParty = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:BuyerTradeParty");
                root.appendChild(tradeParty);
                // Customer.getById returning id -1 means no customer is assigned. BuyerTradeParty
                // is then still appended but left empty, and an error is recorded.
                if (Customer.getById(receipt.customerId).customerId == -1L) {
                    // Customer is mandatory for BelnoVia
                    warnings.setError();
                    warnings.appendNewline();
                    warnings.appendText(AppContext.instance.getContext().getString(R.string.warning_belnoviaNoCustomerSelected));
                    AppLogger.warn("XRechnungXMLGenerator.addBuyerTradeParty: The receipt must have a customer assigned.");
                } else {
                    Node id = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:ID");
                    // The children follow in the order ID, Name, PostalTradeAddress and e-mail
                    // communication. ID is written only when the customer number is non-empty.
                    if (!receipt.getCustomerNumber().isEmpty()) {
                        id.setTextContent(receipt.getCustomerNumber());
                        tradeParty.appendChild(id);
                    }

                    Node name = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:Name");
                    name.setTextContent(getCustomerName());
                    tradeParty.appendChild(name);
                    appendBuyerPostalAddress(doc, tradeParty);
                    appendBuyerEmail(doc, tradeParty);
                }
            }
            default -> {
                Element tradeParty = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:BuyerTradeParty");
                root.appendChild(tradeParty);
                if (Customer.getById(receipt.customerId).customerId == -1L) {
                    // customer is mandatory for BelnoVia
                    warnings.setError();
                    warnings.appendNewline();
                    warnings.appendText(AppContext.instance.getContext().getString(R.string.warning_belnoviaNoCustomerSelected));
                    AppLogger.warn("EN16931EInvoiceXMLGenerator.addBuyerTradeParty: The receipt must have a customer assigned.");
                } else {
                    Node id = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:ID");
                    if (!receipt.getCustomerNumber().isEmpty()) {
                        id.setTextContent(receipt.getCustomerNumber());
                        tradeParty.appendChild(id);
                    }
                    Node name = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:Name");
                    name.setTextContent(getCustomerName());
                    tradeParty.appendChild(name);
                    appendBuyerPostalAddress(doc, tradeParty);
                    appendBuyerEmail(doc, tradeParty);
                }
            }
        }
    }

    // ___________________________________________________________________
    // ONE-TIME-USE ELEMENTS:
    // BUYER TRADE PARTY ELEMENTS:
    // ___________________________________________________________________
    // 1. BUYER TRADE PARTY EMAIL
    public void appendBuyerEmail(Document doc, Element tradeParty) {

        // Profile 0 writes the customer's e-mail in every case, even an empty one. The plain
        // profile writes it only when it is non-empty. Both branches read the customer through
        // this.receipt.
        switch(profile){
            case 0 -> {
                Node uriUniversalCommunication = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:URIUniversalCommunication");
                tradeParty.appendChild(uriUniversalCommunication);

                Element uriID = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:URIID");
                uriID.setAttribute("schemeID", "EM");
                String customerEmail = Customer.getById(receipt.customerId).email;
                uriID.setTextContent(customerEmail);
                uriUniversalCommunication.appendChild(uriID);

                AppContext appContext = AppContext.instance;
                // An error is recorded unless CommonUtils.validateEmailAddress returns an
                // info-level result. An empty or malformed address therefore yields the
                // customer-email warning while the element is still written.
                if(!CommonUtils.validateEmailAddress(appContext.getContext(), customerEmail).isInfo()) {
                    warnings.setError();
                    warnings.appendNewline();
                    warnings.appendText(appContext.getContext().getString(R.string.warning_xReceiptNoCustomerEmail));
                }
            }
            default -> {
                String customerEmail = Customer.getById(receipt.customerId).email;
                // The plain profile performs no validation, so any non-empty text is written as
                // given.
                if(!customerEmail.isEmpty()) {
                    Node uriUniversalCommunication = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:URIUniversalCommunication");
                    tradeParty.appendChild(uriUniversalCommunication);

                    Element uriID = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:URIID");
                    uriID.setAttribute("schemeID", "EM");
                    uriID.setTextContent(Customer.getById(receipt.customerId).email);
                    uriUniversalCommunication.appendChild(uriID);
                }
            }
        }
    }

    // 2. BUYER TRADE PARTY POSTAL ADDRESS
    public final void appendBuyerPostalAddress(Document doc, Element tradeParty){
        // Uses the same layout as the ship-to address in appendHeaderTradeDelivery: optional
        // postal code, street line and city, then a CountryID.
        Node postalTradeAddress = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:PostalTradeAddress");
        tradeParty.appendChild(postalTradeAddress);
        if(!Customer.getById(receipt.customerId).postalCode.isEmpty()){
            Node postcodeCode = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:PostcodeCode");
            postcodeCode.setTextContent(Customer.getById(receipt.customerId).postalCode);
            postalTradeAddress.appendChild(postcodeCode);
        }
        if(!Customer.getById(receipt.customerId).address.isEmpty()){
            Node lineOne = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:LineOne");
            lineOne.setTextContent(Customer.getById(receipt.customerId).address);
            postalTradeAddress.appendChild(lineOne);
        }
        if(!Customer.getById(receipt.customerId).city.isEmpty()){
            Node cityName = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:CityName");
            cityName.setTextContent(Customer.getById(receipt.customerId).city);
            postalTradeAddress.appendChild(cityName);
        }
        // CountryID is written in every case. It holds the isoAlpha2 of the country that
        // Country.findByCode finds for the normalized customer code.
        Node countryID = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:CountryID");
        Country country = Country.findByCode(getCustomerCountryCode());
        countryID.setTextContent(country.isoAlpha2);
        postalTradeAddress.appendChild(countryID);
    }

    /**
     * Profile 0 writes a full DefinedTradeContact, with the company name as person name plus the
     * location phone and e-mail, even when some of them are empty. Other profiles add the contact
     * only if at least one of the three is set, and then include only the non-empty parts.
     */
    public void appendSellerContact(Document doc, Element sellerParty) {

        switch(profile){
            case 0: {
                Node definedTradeContact = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:DefinedTradeContact");
                sellerParty.appendChild(definedTradeContact);

                Node personName = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:PersonName");
                // getCompanyName is called several times across the seller party, but its
                // missing-name warning is added only once because of its contains check.
                personName.setTextContent(getCompanyName());
                definedTradeContact.appendChild(personName);

                Node telephoneUniversalCommunication = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:TelephoneUniversalCommunication");
                definedTradeContact.appendChild(telephoneUniversalCommunication);

                Node completeNumber = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:CompleteNumber");
                completeNumber.setTextContent(SettingKey.CASHBOX_LOCATION_PHONE_NUMBER.getString());
                telephoneUniversalCommunication.appendChild(completeNumber);

                Node emailUriUniversalCommunication = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:EmailURIUniversalCommunication");
                definedTradeContact.appendChild(emailUriUniversalCommunication);

                Node uriId = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:URIID");
                uriId.setTextContent(SettingKey.CASHBOX_LOCATION_EMAIL.getString());
                emailUriUniversalCommunication.appendChild(uriId);
                break;
            }
            default: {
                // If the company name, phone and e-mail are all empty, the plain profile writes no
                // DefinedTradeContact at all.
                if(!getCompanyName().isEmpty() || !SettingKey.CASHBOX_LOCATION_PHONE_NUMBER.getString().isEmpty() || !SettingKey.CASHBOX_LOCATION_EMAIL.getString().isEmpty()) {
                    Node definedTradeContact = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:DefinedTradeContact");
                    sellerParty.appendChild(definedTradeContact);

                    if (!getCompanyName().isEmpty()) {
                        Node personName = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:PersonName");
                        personName.setTextContent(getCompanyName());
                        definedTradeContact.appendChild(personName);
                    }

                    if (!SettingKey.CASHBOX_LOCATION_PHONE_NUMBER.getString().isEmpty()) {
                        Node telephoneUniversalCommunication = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:TelephoneUniversalCommunication");
                        definedTradeContact.appendChild(telephoneUniversalCommunication);
                        Node completeNumber = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:CompleteNumber");
                        completeNumber.setTextContent(SettingKey.CASHBOX_LOCATION_PHONE_NUMBER.getString());
                        telephoneUniversalCommunication.appendChild(completeNumber);
                    }

                    if (!SettingKey.CASHBOX_LOCATION_EMAIL.getString().isEmpty()) {
                        Node emailUriUniversalCommunication = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:EmailURIUniversalCommunication");
                        definedTradeContact.appendChild(emailUriUniversalCommunication);
                        Node uriId = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:URIID");
                        uriId.setTextContent(SettingKey.CASHBOX_LOCATION_EMAIL.getString());
                        emailUriUniversalCommunication.appendChild(uriId);
                    }
                }
            }
        }
    }

    public final void appendExchangedDocument(Document doc, Element root, Receipt receipt) {
        // The exchanged document header holds the invoice ID, the type code and the issue date, in
        // that order.
        Node exchangedDocument = doc.createElementNS("urn:un:unece:uncefact:data:standard:CrossIndustryInvoice:100", "rsm:ExchangedDocument");
        root.appendChild(exchangedDocument);

        Node id = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:ID");
        id.setTextContent(String.valueOf(receipt.receiptId));
        exchangedDocument.appendChild(id);

        // TYPE 380: Commercial Invoice, TYPE 381: Credit Note
        Node typeCode = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:TypeCode");
        // Reads the net sum of the receipt field; generateDocument passes that same receipt as the
        // parameter. A net sum of 0.00 or more gives 380, and a net of -12.50 gives 381.
        typeCode.setTextContent((this.receipt.getAmountSumNet() >= 0.0) ? "380" : "381"); // TYPECODE ESTABLISHES IF IS INVOICE OR CREDIT NOTE
        exchangedDocument.appendChild(typeCode);

        Node issueDateTime = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:IssueDateTime");
        exchangedDocument.appendChild(issueDateTime);
        Element dateTimeString = doc.createElementNS("urn:un:unece:uncefact:data:standard:UnqualifiedDataType:100", "udt:DateTimeString");
        dateTimeString.setAttribute("format", "102");
        // The issue date uses formatDateTimeOrNull with compactDate. The delivery date reaches the
        // same pattern through a different call on receiptDateTime.
        dateTimeString.setTextContent(Utility.formatDateTimeOrNull(receipt.receiptDateTime, Utility.compactDate, false));
        issueDateTime.appendChild(dateTimeString);
    }

    public void appendDocumentContext(Document doc, Element root) {
        // These identifiers tell validators which rule set applies, so changing them changes how
        // the invoice is checked.
        switch(profile) {
            case 0: {
                // I. DOCUMENT CONTEXT
                Node documentContext = doc.createElementNS("urn:un:unece:uncefact:data:standard:CrossIndustryInvoice:100", "rsm:ExchangedDocumentContext");
                root.appendChild(documentContext);

                // 1. BUSINESS PROCESS SPECIFIED DOCUMENT CONTEXT PARAMETER
                Node businessProcessSpecifiedDocumentContextParameter = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:BusinessProcessSpecifiedDocumentContextParameter");
                documentContext.appendChild(businessProcessSpecifiedDocumentContextParameter);

                Node bpId = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:ID");
                // The Peppol billing business-process parameter appears only in the XRechnung
                // profile. It precedes the guideline parameter.
                bpId.setTextContent("urn:fdc:peppol.eu:2017:poacc:billing:01:1.0");
                businessProcessSpecifiedDocumentContextParameter.appendChild(bpId);

                // 2. GUIDELINE SPECIFIED DOCUMENT CONTEXT PARAMETER
                Node guidelineSpecifiedDocumentContextParameter = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:GuidelineSpecifiedDocumentContextParameter");
                documentContext.appendChild(guidelineSpecifiedDocumentContextParameter);

                Node guidelineId = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:ID");
                guidelineId.setTextContent("urn:cen.eu:en16931:2017#compliant#urn:xeinkauf.de:kosit:xrechnung_3.0");
                guidelineSpecifiedDocumentContextParameter.appendChild(guidelineId);
                break;
            }
            default: {
                // I. DOCUMENT CONTEXT
                Node documentContext = doc.createElementNS("urn:un:unece:uncefact:data:standard:CrossIndustryInvoice:100", "rsm:ExchangedDocumentContext");
                root.appendChild(documentContext);

                // 1. GUIDELINE SPECIFIED DOCUMENT CONTEXT PARAMETER
                Node guidelineSpecifiedDocumentContextParameter = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:GuidelineSpecifiedDocumentContextParameter");
                documentContext.appendChild(guidelineSpecifiedDocumentContextParameter);

                Node guidelineId = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:ID");
                // The plain profile writes the bare EN16931 guideline identifier as its only
                // context parameter.
                guidelineId.setTextContent("urn:cen.eu:en16931:2017");
                guidelineSpecifiedDocumentContextParameter.appendChild(guidelineId);
            }
        }
    }

    public final void appendLineItems(Document doc, Element root, Receipt receipt){
        // ONE INCLUDED SUPPLY CHAIN TRADE LINE ITEM PER NOT CANCELED POSITION
        ArrayList<ReceiptPosition> items = receipt.getPositions();
        for (ReceiptPosition item : items) {
            if(item.status != ReceiptStatus.CANCELED){
                Node includedSupplyChainTradeLineItem = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:IncludedSupplyChainTradeLineItem");
                root.appendChild(includedSupplyChainTradeLineItem);

                Node associatedDocumentLineDocument = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:AssociatedDocumentLineDocument");
                includedSupplyChainTradeLineItem.appendChild(associatedDocumentLineDocument);

                // LineID
                Node lineID = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:LineID");
                lineID.setTextContent(String.valueOf(item.receiptPosId));
                associatedDocumentLineDocument.appendChild(lineID);

                // SpecifiedTradeProduct
                Node specifiedTradeProduct = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:SpecifiedTradeProduct");
                includedSupplyChainTradeLineItem.appendChild(specifiedTradeProduct);

                // The short position text becomes the line's product name.
                String productText = item.getPosTextShort();
                long productId = item.productId;

                // An empty text only records an error, which names the product by its textShort,
                // or by its id when textShort is empty too, in place of $1. The empty name is
                // still written, so the line keeps its structure.
                if(productText.isEmpty()){
                    warnings.setError();
                    warnings.appendNewline();
                    warnings.appendText(AppContext.instance.getContext().getString(R.string.warning_belnoviaNoProductText).replace("$1", Product.getById(productId).textShort.isEmpty() ? String.valueOf(Product.getById(productId).productId) : Product.getById(productId).textShort));
                    AppLogger.warn("EN16931EInvoiceXMLGenerator.addSpecifiedTradeProduct: product with id " + Product.getById(productId).productId + " has no external text.");
                }
                Node specificTradeProductName = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:Name");
                specificTradeProductName.setTextContent(item.getPosTextShort());
                specifiedTradeProduct.appendChild(specificTradeProductName);

                // SpecifiedLineTradeAgreement
                Node specifiedLineTradeAgreement = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:SpecifiedLineTradeAgreement");
                includedSupplyChainTradeLineItem.appendChild(specifiedLineTradeAgreement);

                // NetPriceProductTradePrice
                Node netPriceProductTradePrice = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:NetPriceProductTradePrice");
                specifiedLineTradeAgreement.appendChild(netPriceProductTradePrice);

                Node chargeAmount = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:ChargeAmount");
                // The net unit price is salesPricePerUnit at four places. Deposit and discounts
                // are not applied here; the line total below uses the discounted base price.
                chargeAmount.setTextContent(Utility.formatRounded(item.salesPricePerUnit, 4, priceFormat));
                netPriceProductTradePrice.appendChild(chargeAmount);

                // SpecifiedLineTradeDelivery
                Node specifiedLineTradeDelivery = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:SpecifiedLineTradeDelivery");
                includedSupplyChainTradeLineItem.appendChild(specifiedLineTradeDelivery);

                Element billedQuantity = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:BilledQuantity");
                String quantityUnitCodeValue = item.getQuantityUnit();
                // Only the switch key is lower-cased. "Kg" maps to KGM and "Stk" to H87, but an
                // unmapped unit such as "Box" passes through in its original case.
                switch(quantityUnitCodeValue.toLowerCase()){
                    case "kilogram":
                    case "kg":
                    case "kilogramm":
                        quantityUnitCodeValue = "KGM";
                        break;
                    case "st\u00fcck":
                    case "unit": // "EACH" (pc)
                    case "item":
                    case "x":
                    case "stk": quantityUnitCodeValue = "H87";
                        break;
                    case "tonne":
                    case "ton":
                        quantityUnitCodeValue = "TNE";
                        break;
                    case "gramm":
                    case "gram":
                        quantityUnitCodeValue = "GRM";
                        break;
                    case "liter":
                        quantityUnitCodeValue = "LTR";
                        break;
                    case "cubic meter":
                    case "cubic metre":
                    case "quadrat meter":
                        quantityUnitCodeValue = "MTQ";
                        break;
                    default: // OTHER UNITS ARE PASSED ON UNCHANGED
                        break;
                }
                // The mapped or unchanged unit goes into the unitCode attribute. An empty unit
                // text gives an empty attribute.
                billedQuantity.setAttribute("unitCode", quantityUnitCodeValue); // UNIT CODE
                // The quantity is written with two decimals. Quantities with more than two decimal
                // places lose precision in the output.
                billedQuantity.setTextContent(Utility.formatRounded(item.quantity, 2, amountFormat));
                specifiedLineTradeDelivery.appendChild(billedQuantity);

                // SpecifiedLineTradeSettlement
                Node specifiedLineTradeSettlement = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:SpecifiedLineTradeSettlement");
                includedSupplyChainTradeLineItem.appendChild(specifiedLineTradeSettlement);

                // Each line carries its own VAT category and rate, taken from the same
                // taxPercentage values as the header ApplicableTradeTax groups.
                Node appliedTradeTax2 = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:ApplicableTradeTax");
                specifiedLineTradeSettlement.appendChild(appliedTradeTax2);

                Node categoryCode = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:TypeCode");
                categoryCode.setTextContent("VAT");
                appliedTradeTax2.appendChild(categoryCode);

                Node categoryCode2 = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:CategoryCode");
                // The category rule matches the header groups, so a line at 7.0 falls under the
                // group whose RateApplicablePercent is 7.00.
                if(item.taxPercentage > 0.0) categoryCode2.setTextContent("S"); // STANDARD
                else categoryCode2.setTextContent("Z"); // ZERO-RATED GOOD
                appliedTradeTax2.appendChild(categoryCode2);

                Node rateApplicablePercent = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:RateApplicablePercent");
                rateApplicablePercent.setTextContent(Utility.formatRounded(item.taxPercentage, 2, amountFormat));
                appliedTradeTax2.appendChild(rateApplicablePercent);

                // AMOUNTS - FOR EVERY SINGLE POSITION:
                Node specifiedTradeSettlementLineMonetarySummation = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:SpecifiedTradeSettlementLineMonetarySummation");
                specifiedLineTradeSettlement.appendChild(specifiedTradeSettlementLineMonetarySummation);

                Node lineTotalAmount = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:LineTotalAmount");
                double quantity = item.quantity;
                double basePriceAfterDiscounts = item.getBasePriceAfterDiscounts(true);
                // The line total is the discounted unit base price times quantity, rounded once. A
                // discounted price of 9.99 at quantity 3 gives 29.97.
                double lineTotalAmountNumeric = basePriceAfterDiscounts * quantity;
                lineTotalAmount.setTextContent(Utility.formatRounded(lineTotalAmountNumeric, 2, amountFormat));
                specifiedTradeSettlementLineMonetarySummation.appendChild(lineTotalAmount);
            }
        }
    }

    /**
     * Mirrors the buyer address but reads the company settings: postal code, street and city are
     * each optional.
     */
    public final void appendSellerPostalAddress(Document doc, Element sellerParty){
        Node postalTradeAddress = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:PostalTradeAddress");
        sellerParty.appendChild(postalTradeAddress);
        if(!SettingKey.COMPANY_POSTALCODE.getString().isEmpty()){
            Node postcodeCode = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:PostcodeCode");
            postcodeCode.setTextContent(SettingKey.COMPANY_POSTALCODE.getString());
            postalTradeAddress.appendChild(postcodeCode);
        }
        if(!SettingKey.COMPANY_STREET.getString().isEmpty()){
            Node lineOne = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:LineOne");
            lineOne.setTextContent(SettingKey.COMPANY_STREET.getString());
            postalTradeAddress.appendChild(lineOne);
        }
        if(!SettingKey.COMPANY_CITY.getString().isEmpty()){
            Node cityName = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:CityName");
            cityName.setTextContent(SettingKey.COMPANY_CITY.getString());
            postalTradeAddress.appendChild(cityName);
        }
        Node countryID = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:CountryID");
        // An empty country setting records an error but does not stop the method.
        String countryCode = SettingKey.COUNTRY.getString();
        if(countryCode.isEmpty()){
            warnings.setError();
            warnings.appendNewline();
            warnings.appendText(AppContext.instance.getContext().getString(R.string.warning_belnoviaNoCountrySelected));
            AppLogger.warn("EN16931EInvoiceXMLGenerator.addPostalTradeAddress: No country configured in the basic settings.");
        }
        // Country.findByCode still runs with the configured code, empty or not, and its isoAlpha2
        // is written as CountryID.
        Country country = Country.findByCode(countryCode);
        countryID.setTextContent(country.isoAlpha2);
        postalTradeAddress.appendChild(countryID);
    }

    /**
     * Profile 0 writes the location e-mail in every case. The plain profile writes it only when it
     * is set.
     */
    public void appendSellerEmail(Document doc, Element sellerParty) {
        switch(profile) {
            case 0: {
                Node uriUniversalCommunication = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:URIUniversalCommunication");
                sellerParty.appendChild(uriUniversalCommunication);

                Element uriID = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:URIID");
                uriID.setAttribute("schemeID", "EM");
                uriID.setTextContent(SettingKey.CASHBOX_LOCATION_EMAIL.getString());
                uriUniversalCommunication.appendChild(uriID);

                if(SettingKey.CASHBOX_LOCATION_EMAIL.getString().isEmpty()){
                    AppContext appContext = AppContext.instance;
                    String addressIsEmpty = appContext.getContext().getString(R.string.warning_xReceiptNoCashboxLocationEmail);
                    // The missing-email error is added only when its text is not already in
                    // warnings, so repeated calls on one generator report it once.
                    if(!warnings.text.contains(addressIsEmpty)) {
                        warnings.setError();
                        warnings.appendNewline();
                        warnings.appendText(appContext.getContext().getString(R.string.warning_xReceiptNoCashboxLocationEmail));
                        AppLogger.warn("PrinterDriverBelnoViaFacturX.addBuyerTradeParty: Cashbox location email must not be empty.");
                    }
                }
                break;
            }
            default: {
                if (!SettingKey.CASHBOX_LOCATION_EMAIL.getString().isEmpty()) {
                    Node uriUniversalCommunication = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:URIUniversalCommunication");
                    sellerParty.appendChild(uriUniversalCommunication);

                    Element uriID = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:URIID");
                    uriID.setAttribute("schemeID", "EM");
                    uriID.setTextContent(SettingKey.CASHBOX_LOCATION_EMAIL.getString());
                    uriUniversalCommunication.appendChild(uriID);
                }
            }
        }
    }

    // ___________________________________________________________________
    // HOOK: SELLER TRADE PARTY
    // ___________________________________________________________________
    public void appendSellerTradeParty(Document doc, Element headerTradeAgreement) {
        // Both branches append Name, DefinedTradeContact, PostalTradeAddress,
        // URIUniversalCommunication and SpecifiedTaxRegistration in that order. Profile
        // differences come only from appendSellerContact and appendSellerEmail.
        Element sellerParty;
        switch(profile) {
            case 0 -> {
                sellerParty = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:SellerTradeParty");
                headerTradeAgreement.appendChild(sellerParty);
                Node name = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:Name");
                name.setTextContent(getCompanyName());
                sellerParty.appendChild(name);
                appendSellerContact(doc, sellerParty);
                appendSellerPostalAddress(doc, sellerParty);
                appendSellerEmail(doc, sellerParty);
                appendSellerTaxRegistration(doc, sellerParty);
            }
            default -> {
                sellerParty = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:SellerTradeParty");
                headerTradeAgreement.appendChild(sellerParty);
                Node name = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:Name");
                name.setTextContent(getCompanyName());
                sellerParty.appendChild(name);
                appendSellerContact(doc, sellerParty);
                appendSellerPostalAddress(doc, sellerParty);
                appendSellerEmail(doc, sellerParty);
                appendSellerTaxRegistration(doc, sellerParty);
            }

        }
    }

    // ___________________________________________________________________
    // SELLER TAX REGISTRATION (VAT ID)
    public final void appendSellerTaxRegistration(Document doc, Element sellerParty) {
        // The VA registration is written first with whatever VAT number is stored, empty or not.
        // The check that follows only decides whether an error is recorded.
        Node specifiedTaxRegistration = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:SpecifiedTaxRegistration");
        sellerParty.appendChild(specifiedTaxRegistration);
        Element taxRegistrationID = doc.createElementNS("urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", "ram:ID");
        taxRegistrationID.setAttribute("schemeID", "VA");
        taxRegistrationID.setTextContent(SettingKey.COMPANY_VATNUMBER.getString());
        specifiedTaxRegistration.appendChild(taxRegistrationID);

        String vatNumber = SettingKey.COMPANY_VATNUMBER.getString();
        // A non-empty number containing any two adjacent letters returns early. "DE123456789"
        // returns, for example, while "123456789" records the error.
        if (vatNumber != null && !vatNumber.isEmpty()) {
            Matcher countryCodeMatcher = countryCodePattern.matcher(vatNumber);
            String countryCode;

            try {
                // ACCEPT ONLY VAT NUMBERS THAT CONTAIN TWO ISO LETTERS (LIKE: AT..., DE..., IT...)
                if (countryCodeMatcher.find()) {
                    // group(0) is the matched pair itself. A successful find always yields two
                    // letters, which leads to the early return.
                    countryCode = countryCodeMatcher.group(0) == null ? "" : countryCodeMatcher.group(0);
                    if (countryCode != null && !countryCode.isEmpty()) {
                        return;
                    }
                }
            } catch (Exception e) {
                AppLogger.wtfException("EN16931EInvoiceXMLGenerator.filterUSTIDForCountryISOChars", e);
            }
        }
        // Reached when the number is empty, contains no letter pair, or the matching threw. Each
        // of these records the VAT-country warning and logs it.
        warnings.setError();
        warnings.appendNewline();
        AppContext appContext = AppContext.instance;
        warnings.appendText(appContext.getContext().getString(R.string.warning_belnoviaNoVATCountryCode));
        AppLogger.warn("EN16931EInvoiceXMLGenerator.addSpecifiedTaxRegistration: " + appContext.getContext().getString(R.string.warning_belnoviaNoVATCountryCode));
    }



    // COMPANY NAME
    public final String getCompanyName(){
        // The setting is returned even when empty, so callers write an empty name into the XML.
        String companyName = SettingKey.COMPANY_NAME.getString();
        if(companyName.isEmpty()) {
            AppContext appContext = AppContext.instance;
            String companyNameIsEmpty = appContext.getContext().getString(R.string.warning_belnoviaNoCompanyName);
            // The warning is added only once per generator, because later calls find its text
            // already in warnings.
            if(!warnings.text.contains(companyNameIsEmpty)) {
                warnings.setError();
                warnings.appendNewline();
                warnings.appendText(appContext.getContext().getString(R.string.warning_belnoviaNoCompanyName));
                AppLogger.warn("EN16931EInvoiceXMLGenerator.addSellerTradeParty: No company name configured in basic settings.");
            }
        }
        return companyName;
    }

    public final String getCustomerCountryCode() {
        // Known spellings are folded to alpha-2 codes before Country.findByCode: "DEU" and
        // "Deutschland" give "DE", "Schweiz" gives "CH", and "Österreich" gives "AT". Any other
        // value, such as "FR" or "France", passes through unchanged.
        String customerCountryCode = Customer.getById(receipt.customerId).country;
        // The match is case-sensitive, so "de" or "deutschland" are not folded.
        customerCountryCode = switch (customerCountryCode) {
            case "D", "Deutschland", "DE", "DEU" -> "DE";
            case "Schweiz", "CH", "CHE" -> "CH";
            case "\u00d6sterreich", "AT", "AUT" -> "AT";
            default -> customerCountryCode;
        };
        // An empty country records an error on every call, with no duplicate check, and the empty
        // code is still returned.
        if(customerCountryCode.isEmpty()){
            warnings.setError();
            warnings.appendNewline();
            AppContext appContext = AppContext.instance;
            warnings.appendText(appContext.getContext().getString(R.string.warning_belnoviaNoCustomerCountryCode));
            AppLogger.warn("EN16931EInvoiceXMLGenerator.addCustomerPostalTradeAddress: " + appContext.getContext().getString(R.string.warning_belnoviaNoCustomerCountryCode));
        }
        return customerCountryCode;
    }

    // 3. BUYER TRADE PARTY NAME
    public final String getCustomerName() {
        // An empty name records an error each time this runs, without the duplicate check used for
        // the company name. The empty name is still returned and written.
        String customerName = Customer.getById(receipt.customerId).getName();
        if(customerName.isEmpty()){
            warnings.setError();
            warnings.appendNewline();
            warnings.appendText(AppContext.instance.getContext().getString(R.string.warning_belnoviaNoCustomerName));
            AppLogger.warn("EN16931EInvoiceXMLGenerator.addBuyerTradeParty: Customer name must not be empty.");
        }
        return customerName;
    }

    // BUILDS THE WHOLE XML FOR THE RECEIPT IN THE PRINT DATA; RETURNS NULL ON AN UNEXPECTED ERROR
    public final Document generateDocument(ByteArrayMap data) {
        // Any exception during the build is logged and makes the result null. A missing or
        // uncached receipt instead returns the empty document without a root element, so callers
        // see an empty document rather than null.
        Document document;
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setNamespaceAware(true);
            DocumentBuilder builder = dbFactory.newDocumentBuilder();
            document = builder.newDocument();

            // The formats are rebuilt on every call with '.' forced as the decimal separator, so a
            // German default locale still writes 12.50 rather than 12,50. Being static, they are
            // shared with every other generator instance.
            DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
            dfs.setDecimalSeparator('.');
            amountFormat = new DecimalFormat("0.00", dfs);
            priceFormat = new DecimalFormat("0.0000", dfs);

            // GET RECEIPT
            Receipt receipt;
            try {
                // A value that is not a Receipt makes the cast throw. The exception is caught
                // here, and the build ends with the empty document.
                receipt = (Receipt) data.get(PrintDataKey.OBJECT_RECEIPT);
            } catch (Exception e) {
                AppLogger.warn("EN16931EInvoiceXMLGenerator.createBelnoViaProfileComfortXML: Failed because no receipt was given.");
                return document;
            }
            // A null receipt and one for which isInCache is false are treated alike: nothing is
            // built.
            if (receipt == null || !receipt.isInCache()) {
                AppLogger.warn("EN16931EInvoiceXMLGenerator.createBelnoViaProfileComfortXML: Failed because no receipt was given.");
                return document;
            }
            // Stored before any append call, because several helpers read this.receipt instead of
            // their parameters.
            this.receipt = receipt;

            // ROOT
            Element root = createRootElement(document);
            // The document context and the exchanged document come first under the root, followed
            // by the transaction element.
            appendDocumentContext(document, root);
            appendExchangedDocument(document, root, receipt);

            Element supplyChainTradeTransaction = document.createElementNS("urn:un:unece:uncefact:data:standard:CrossIndustryInvoice:100", "rsm:SupplyChainTradeTransaction");
            root.appendChild(supplyChainTradeTransaction);
            // Each call appends to the end of the transaction element, so this order fixes the
            // output: line items, agreement, delivery, settlement.
            appendLineItems(document, supplyChainTradeTransaction, receipt);
            appendHeaderTradeAgreement(document, supplyChainTradeTransaction, receipt);
            appendHeaderTradeDelivery(document, supplyChainTradeTransaction);
            appendHeaderTradeSettlement(document, supplyChainTradeTransaction, receipt);
        } catch (Exception e) {
            AppLogger.wtfException("EN16931EInvoiceXMLGenerator.createZUGFeRDXML caught error:", e);
            // A partly built document is discarded here. Warnings recorded before the failure stay
            // in warnings.
            return null;
        }

        return document;
    }
}
