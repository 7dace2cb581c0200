/*
 * Point-of-sale data block, serialised by Simple framework annotations as a mix of XML attributes
 * and child elements. An instance is built with the no-arg or merchant-reference constructor and
 * then filled through fluent setters, each of which returns this for chaining. The three printer
 * status fields start as the AVAILABLE string, and the timestamp starts as the creation time.
 * Getters return raw values, except that printer statuses are turned into PrinterStatusType and
 * the timestamp is parsed back into a Date.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import eu.elnerex.mapi.core.api.response.result.PrinterStatusType;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.AccessLevel;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
public class PosData {

    /**
     * Pattern with millisecond precision and no zone designator. It formats and parses in the JVM
     * default time zone, and this one formatter is shared by every instance.
     */
    private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

    @Element(name = "AcquirerDiscretionaryData", required = false)
    private String acquirerDiscretionaryData;
    @Element(name = "Adjustment", required = false)
    private Boolean adjustment;
    @Attribute(name = "ApprovalCode", required = false)
    private String approvalCode;
    @Attribute(name = "IncludeCardTunnel", required = false)
    private Boolean includeCardTunnel;
    @Attribute(name = "IncludeFlexo", required = false)
    private Boolean includeFlexo;
    @Attribute(name = "LanguageCode", required = false)
    private String languageCode;
    @Attribute(name = "RelatedRequestType", required = false)
    private String relatedRequestType;
    @Attribute(name = "RequestListOfOpenPreAuthorisations", required = false)
    private Boolean requestListOfOpenPreAuthorisations;
    @Attribute(name = "RequestToken", required = false)
    private Boolean requestToken;
    @Attribute(name = "RequestTransactionInformation", required = false)
    private Boolean requestTransactionInformation;
    @Element(name = "ShiftNumber", required = false)
    private String shiftNumber;
    /**
     * Primitive boolean, so it reads false rather than absent when never set, unlike the Boolean
     * fields.
     */
    @Element(name = "SupportOfPartialApproval", required = false)
    private boolean supportOfPartialApproval;
    @Attribute(name = "Token", required = false)
    private String token;
    /**
     * Defaults to the AVAILABLE string, so a PosData that is never told otherwise still reports
     * available printers.
     */
    @Element(name = "PrinterStatus", required = false)
    private String printerStatus = PrinterStatusType.AVAILABLE.value();
    @Element(name = "JournalPrinterStatus", required = false)
    private String journalPrinterStatus = PrinterStatusType.AVAILABLE.value();
    @Element(name = "E-JournalStatus", required = false)
    private String eJournalStatus = PrinterStatusType.AVAILABLE.value();
    /**
     * Captured once when the object is created, not when it is serialised. Call
     * posTimeStamp(String) to override it.
     */
    @Element(name = "POSTimeStamp", required = false)
    private String posTimeStamp = simpleDateFormat.format(new Date());
    @Element(name = "MerchantReference", required = false)
    private String merchantReference;

    public PosData() { }

    /**
     * Delegates to the no-arg constructor, so the same defaults apply before the merchant
     * reference is set.
     */
    public PosData(String merchantReference) {
        this();
        this.merchantReference = merchantReference;
    }

    public PosData acquirerDiscretionaryData(String acquirerDiscretionaryData) {
        this.acquirerDiscretionaryData = acquirerDiscretionaryData;
        return this;
    }
    public PosData adjustment(Boolean adjustment) {
        this.adjustment = adjustment;
        return this;
    }
    public PosData approvalCode(String approvalCode) {
        this.approvalCode = approvalCode;
        return this;
    }
    public PosData eJournalStatus(String eJournalStatus) {
        this.eJournalStatus = eJournalStatus;
        return this;
    }
    public PosData includeCardTunnel(Boolean includeCardTunnel) {
        this.includeCardTunnel = includeCardTunnel;
        return this;
    }
    public PosData includeFlexo(Boolean includeFlexo) {
        this.includeFlexo = includeFlexo;
        return this;
    }
    public PosData journalPrinterStatus(String journalPrinterStatus) {
        this.journalPrinterStatus = journalPrinterStatus;
        return this;
    }
    public PosData languageCode(String languageCode) {
        this.languageCode = languageCode;
        return this;
    }
    public PosData merchantReference(String merchantReference) {
        this.merchantReference = merchantReference;
        return this;
    }
    /**
     * Accepts any string. posTimeStamp() can only parse it back if it follows the formatter's
     * pattern.
     */
    public PosData posTimeStamp(String posTimeStamp) {
        this.posTimeStamp = posTimeStamp;
        return this;
    }
    public PosData printerStatus(String printerStatus) {
        this.printerStatus = printerStatus;
        return this;
    }
    public PosData relatedRequestType(String relatedRequestType) {
        this.relatedRequestType = relatedRequestType;
        return this;
    }
    public PosData requestListOfOpenPreAuthorisations(Boolean requestListOfOpenPreAuthorisations) {
        this.requestListOfOpenPreAuthorisations = requestListOfOpenPreAuthorisations;
        return this;
    }
    public PosData requestToken(Boolean requestToken) {
        this.requestToken = requestToken;
        return this;
    }
    public PosData requestTransactionInformation(Boolean requestTransactionInformation) {
        this.requestTransactionInformation = requestTransactionInformation;
        return this;
    }
    public PosData shiftNumber(String shiftNumber) {
        this.shiftNumber = shiftNumber;
        return this;
    }
    public PosData supportOfPartialApproval(boolean supportOfPartialApproval) {
        this.supportOfPartialApproval = supportOfPartialApproval;
        return this;
    }
    public PosData token(String token) {
        this.token = token;
        return this;
    }

    public String acquirerDiscretionaryData() { return acquirerDiscretionaryData; }
    public Boolean adjustment() { return adjustment; }
    public String approvalCode() { return approvalCode; }
    /**
     * The stored string is looked up and unwrapped with get() without a fallback. A string set
     * through eJournalStatus(String) must therefore be one PrinterStatusType recognises. The same
     * holds for the journal printer and printer status getters.
     */
    public PrinterStatusType eJournalStatus() { return PrinterStatusType.findByValue(eJournalStatus).get(); }
    public Boolean includeCardTunnel() { return includeCardTunnel; }
    public Boolean includeFlexo() { return includeFlexo; }
    public PrinterStatusType journalPrinterStatus() { return PrinterStatusType.findByValue(journalPrinterStatus).get(); }
    public String languageCode() { return languageCode; }
    public String merchantReference() { return merchantReference; }
    /**
     * Parses the stored string with the shared formatter. A value that does not fit the pattern
     * throws ParseException.
     */
    public Date posTimeStamp() throws ParseException { return simpleDateFormat.parse(posTimeStamp); }
    public PrinterStatusType printerStatus() { return PrinterStatusType.findByValue(printerStatus).get(); }
    public String relatedRequestType() { return relatedRequestType; }
    public Boolean requestListOfOpenPreAuthorisations() { return requestListOfOpenPreAuthorisations; }
    public Boolean requestToken() { return requestToken; }
    public Boolean requestTransactionInformation() { return requestTransactionInformation; }
    public String shiftNumber() { return shiftNumber; }
    public boolean supportOfPartialApproval() { return supportOfPartialApproval; }
    public String token() { return token; }
}
