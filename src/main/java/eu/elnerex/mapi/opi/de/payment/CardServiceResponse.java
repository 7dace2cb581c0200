/*
 * Maps a parsed card-service XML response onto the payment-result view. Simple XML fills the
 * attribute and element fields, and each accessor then digs its value out of the nested Tender
 * authorisation, CardValue, Terminal or OriginalHeader parts, returning null whenever an
 * intermediate part is missing. Values carried in the repeated PrivateData entries are found by
 * scanning the list in document order and taking the first entry that holds the wanted item, so a
 * later entry with the same item is ignored. Key-value private data is gathered into a map, which
 * answerCode and eReceiptUrl read by fixed keys.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.api.response.result.AgeVerification;
import eu.elnerex.mapi.core.payment.PaymentResultConvertible;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.NoArgsConstructor;

import static text.util.ValueChecks.isAbsent;
import static text.util.ValueChecks.isPresent;

/**
 * Every mapped field is optional in the XML, so any of them may be null after parsing; the
 * accessors below carry the null checks instead of their callers.
 */
@NoArgsConstructor
public class CardServiceResponse extends Response implements PaymentResultConvertible {

    @Attribute(name = "WorkStationID", required = false)
    protected String workstationId;
    @Element(name = "Tender", required = false)
    private Tender tender;
    @Element(name = "CardValue", required = false)
    private CardValue cardValue;
    @Element(name = "Terminal", required = false)
    private Terminal terminal;
    @Attribute(name = "ElmeErrorCode", required = false)
    private String errorCode;
    @Attribute(name = "ElmeErrorText", required = false)
    private String errorText;
    @Element(name = "OriginalHeader", required = false)
    private OriginalHeader originalHeader;
    @Attribute(name = "RequestID", required = false)
    private String requestId;
    /**
     * Inline entries sit directly under the response element with no wrapping list element. The
     * list starts empty, and the stream and loop accessors iterate it without a null check, so it
     * must stay non-null.
     */
    @ElementList(entry = "PrivateData", inline = true, type = PrivateDataResponse.class, required = false)
    private List<PrivateDataResponse> privateData = new ArrayList<>();

    /**
     * Public predicates for filtering PrivateData entries by the item they carry; each delegates
     * to the private check that the matching accessor below also uses.
     */
    public static boolean hasMerchantReceipt(PrivateDataResponse privateData) {
        return isMerchantReceiptPresent(privateData);
    }

    public static boolean hasAgeVerification(PrivateDataResponse privateData) {
        return isAgeVerificationPresent(privateData);
    }

    public static boolean hasCustomerReceipt(PrivateDataResponse privateData) {
        return isCustomerReceiptPresent(privateData);
    }

    private static boolean isAgeVerificationPresent(PrivateDataResponse privateData) {
        return privateData.ageVerification() != null;
    }

    private static boolean isCustomerReceiptPresent(PrivateDataResponse privateData) {
        return privateData.customerReceipt() != null;
    }

    private static boolean isMerchantReceiptPresent(PrivateDataResponse privateData) {
        return privateData.merchantReceipt() != null;
    }

    /**
     * Like every other authorisation-backed accessor here, this returns null when either the
     * Tender or its authorisation is absent, instead of throwing.
     */
    @Override
    public String acquirerId() {
        if (isPresent(tender) && isPresent(tender.authorisation())) {
            return tender.authorisation().acquirerId();
        }
        return null;
    }

    @Override
    public String actionCode() {
        if (isPresent(tender) && isPresent(tender.authorisation())) {
            return tender.authorisation().actionCode();
        }
        return null;
    }

    @Override
    public AgeVerification ageVerification() {
        // Takes the first PrivateData entry that carries an age verification. An empty list or no
        // matching entry gives null.
        return privateData.stream()
                .filter(CardServiceResponse::isAgeVerificationPresent)
                .findFirst()
                .map(PrivateDataResponse::ageVerification)
                .orElse(null);
    }

    @Override
    public BigDecimal amount() {
        // Returns null when the Tender or its total amount is absent. The amount inside a present
        // total may itself still be null.
        if (tender != null && tender.totalAmount() != null) {
            return tender.totalAmount().amount();
        }
        return null;
    }

    @Override
    public String answerCode() {
        // The map is null when no entry held a key-value pair, so the lookup runs only when at
        // least one pair exists. Example: an entry "answer-code=X" yields X, and a missing key
        // yields null.
        if (privateDataKeyValuePairs() != null) {
            return privateDataKeyValuePairs().get("answer-code");
        }
        return null;
    }

    @Override
    public String approvalCode() {
        if (isPresent(tender) && isPresent(tender.authorisation())) {
            return tender.authorisation().approvalCode();
        }
        return null;
    }

    @Override
    public String authorisationType() {
        if (isPresent(tender) && isPresent(tender.authorisation())) {
            return tender.authorisation().authorisationType();
        }
        return null;
    }

    @Override
    public String cardCircuit() {
        if (isPresent(cardValue)) {
            return cardValue.getCardCircuit();
        }
        return null;
    }

    @Override
    public String cardHolderAuthentication() {
        // Returns the first non-null value in list order. Later entries are not consulted once a
        // match is found.
        for (PrivateDataResponse data : privateData) {
            if (data.cardHolderAuthentication() != null) {
                return data.cardHolderAuthentication();
            }
        }
        return null;
    }

    @Override
    public String cardPAN() {
        // Prefers the PAN from the Tender authorisation and falls back to the CardValue PAN only
        // when the first is absent by isPresent. Example: authorisation PAN null and CardValue PAN
        // set gives the CardValue PAN.
        if (isPresent(tenderAuthorisationCardPan())) {
            return tenderAuthorisationCardPan();
        } else if (isPresent(cardValue) && isPresent(cardValue.getCardPAN())) {
            return cardValue.getCardPAN();
        }
        return null;
    }

    public String cardUID() {
        for (PrivateDataResponse data : privateData) {
            if (data.cardUID() != null) {
                return data.cardUID();
            }
        }
        return null;
    }

    @Override
    public Currency currency() {
        // Any missing step in Tender, total amount or currency code returns null before
        // Currency.getInstance is tried, so that call never receives null.
        if (isAbsent(tender) || isAbsent(tender.totalAmount()) || isAbsent(tender.totalAmount().currency())) {
            return null;
        }
        // Currency.getInstance throws IllegalArgumentException for a code it does not know. That
        // case is also mapped to null, so an unknown code and a missing one look the same to
        // callers.
        try {
            return Currency.getInstance(tender.totalAmount().currency());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Returns the receipt lines of the first entry that has a customer receipt, or null. Receipts
     * split across several entries are not joined.
     */
    public List<String> customerReceipt() {
        return privateData.stream()
                .filter(CardServiceResponse::isCustomerReceiptPresent)
                .findFirst()
                .map(PrivateDataResponse::customerReceipt)
                .orElse(null);
    }

    /**
     * The expiration date is passed on as raw text from the first entry that has one, without
     * parsing.
     */
    public String digitalReceiptUrlExpirationDate() {
        for (PrivateDataResponse data : privateData) {
            if (data.digitalReceiptUrlExpirationDate() != null) {
                return data.digitalReceiptUrlExpirationDate();
            }
        }
        return null;
    }

    @Override
    public String eReceiptUrl() {
        // Reads the key qr_code_as_url_string from the rebuilt key-value map, and returns null if
        // the map is null or the key is absent.
        if (privateDataKeyValuePairs() != null) {
            return privateDataKeyValuePairs().get("qr_code_as_url_string");
        }
        return null;
    }

    @Override
    public String errorCode() {
        return errorCode;
    }

    @Override
    public String errorText() {
        return errorText;
    }

    @Override
    public String expiryDate() {
        if (isPresent(cardValue)) {
            return cardValue.getExpiryDate();
        }
        return null;
    }

    @Override
    public String hashData() {
        for (PrivateDataResponse data : privateData) {
            if (data.hashData() != null) {
                return data.hashData();
            }
        }
        return null;
    }

    @Override
    public String merchantId() {
        if (isPresent(tender) && isPresent(tender.authorisation())) {
            return tender.authorisation().merchantId();
        }
        return null;
    }

    public List<String> merchantReceipt() {
        return privateData.stream()
                .filter(CardServiceResponse::isMerchantReceiptPresent)
                .findFirst()
                .map(PrivateDataResponse::merchantReceipt)
                .orElse(null);
    }

    /**
     * Raw getter. The result is null when the response has no OriginalHeader element.
     */
    public OriginalHeader originalHeader() {
        return originalHeader;
    }

    @Override
    public String originalRequestId() {
        return originalHeader.requestID();
    }

    @Override
    public String originalResult() {
        // Null-safe, unlike a direct read of the header.
        if (isPresent(originalHeader)) {
            return originalHeader.overallResult();
        }
        return null;
    }

    /**
     * Each key-value string is split at its first '=' only, so a value may itself contain '='. For
     * example, "url=a=b" maps url to "a=b". When several entries share a key, the last one wins,
     * which is the reverse of the first-match rule the other accessors follow. The map is rebuilt
     * on every call.
     */
    public Map<String, String> privateDataKeyValuePairs() {
        Map<String, String> map = new HashMap<>();
        for (PrivateDataResponse data : privateData) {
            if (data.keyValue() != null) {
                String[] pairs = data.keyValue().split("=", 2);
                map.put(pairs[0], pairs[1]);
            }
        }
        // An empty map is reported as null, and the callers above test for that null.
        if (map.entrySet().size() > 0) {
            return map;
        }
        return null;
    }

    public String qrCode() {
        for (PrivateDataResponse data : privateData) {
            if (data.qrCode() != null) {
                return data.qrCode();
            }
        }
        return null;
    }

    @Override
    public String receiptNumber() {
        if (isPresent(tender) && isPresent(tender.authorisation())) {
            return tender.authorisation().receiptNumber();
        }
        return null;
    }

    @Override
    public String requestId() {
        return requestId;
    }

    @Override
    public String returnCode() {
        if (isPresent(tender) && isPresent(tender.authorisation())) {
            return tender.authorisation().returnCode();
        }
        return null;
    }

    @Override
    public String stan() {
        // STAN and terminal ID come from the Terminal element and are null when it is absent.
        if (isPresent(terminal)) {
            return terminal.stan();
        }
        return null;
    }

    /**
     * Also public on its own. cardPAN and toString both call it, and cardPAN gives this value
     * priority over the CardValue PAN.
     */
    public String tenderAuthorisationCardPan() {
        if (isPresent(tender) && isPresent(tender.authorisation())) {
            return tender.authorisation().tenderAuthorisationCardPan();
        }
        return null;
    }

    @Override
    public String terminalId() {
        if (isPresent(terminal)) {
            return terminal.terminalID();
        }
        return null;
    }

    @Override
    public String timestamp() {
        if (isPresent(tender) && isPresent(tender.authorisation())) {
            return tender.authorisation().timestamp();
        }
        return null;
    }

    @Override
    public String toString() {
        // Values are read through the accessors rather than the raw fields, so missing nested
        // parts show as null instead of throwing. The superclass text is appended after the
        // closing brace.
        BigDecimal amount = amount();
        Currency currency = currency();
        String errorCode = errorCode();
        String errorText = errorText();
        String tenderAuthorisationCardPan = tenderAuthorisationCardPan();
        String cardPan = cardPAN();
        String cardCircuit = cardCircuit();
        String expiryDate = expiryDate();
        String stan = stan();
        String terminalId = terminalId();
        String timestamp = timestamp();
        String acquirerId = acquirerId();
        String actionCode = actionCode();
        String returnCode = returnCode();
        String receiptNumber = receiptNumber();
        String requestId = requestId();
        String workstationId = workstationId();
        OriginalHeader originalHeader = originalHeader();
        String superString = super.toString();

        return "CardServiceResponse{" +
                "amount=" + amount +
                ", currency='" + currency + '\'' +
                ", errorCode='" + errorCode + '\'' +
                ", errorText='" + errorText + '\'' +
                ", tenderAuthorisationCardPan='" + tenderAuthorisationCardPan + '\'' +
                ", cardPan='" + cardPan + '\'' +
                ", cardCircuit=" + cardCircuit +
                ", expiryDate='" + expiryDate + '\'' +
                ", stan='" + stan + '\'' +
                ", terminalId='" + terminalId + '\'' +
                ", timestamp='" + timestamp + '\'' +
                ", acquirerId='" + acquirerId + '\'' +
                ", actionCode='" + actionCode + '\'' +
                ", returnCode='" + returnCode + '\'' +
                ", receiptNumber='" + receiptNumber + '\'' +
                ", requestId='" + requestId + '\'' +
                ", workstationId='" + workstationId + '\'' +
                ", originalHeader=" + originalHeader +
                "} " + superString;
    }

    /**
     * Each track accessor returns null when no CardValue element was parsed.
     */
    public String track1() {
        if (isPresent(cardValue)) {
            return cardValue.getTrack1();
        }
        return null;
    }

    public String track2() {
        if (isPresent(cardValue)) {
            return cardValue.getTrack2();
        }
        return null;
    }

    public String track3() {
        if (isPresent(cardValue)) {
            return cardValue.getTrack3();
        }
        return null;
    }

    @Override
    public String workstationId() {
        return workstationId;
    }

    /**
     * Entry point for the merged callback classes (MappingFunction, FilterPredicate,
     * DispatchConsumer, MultiPurposeCallback, CallbackDispatcher, TaskRunner).
     */
    public static boolean a(PrivateDataResponse privateData) {
        // Delegates to the same age-verification check that hasAgeVerification uses.
        return isAgeVerificationPresent(privateData);
    }

    /**
     * Same check as hasCustomerReceipt, under another name.
     */
    public static boolean b(PrivateDataResponse privateData) {
        return isCustomerReceiptPresent(privateData);
    }

    /**
     * Same check as hasMerchantReceipt, under another name.
     */
    public static boolean c(PrivateDataResponse privateData) {
        return isMerchantReceiptPresent(privateData);
    }
}
