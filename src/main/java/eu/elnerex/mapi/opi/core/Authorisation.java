/*
 * Holds the authorisation details of a terminal result as XML attributes. These are filled either
 * by the XML framework, through the empty constructor and the field annotations, or in code
 * through the nested builder. The builder collects the same fourteen values in its own fields, and
 * build() hands them by position to the all-argument constructor. Every attribute is optional, so
 * absent string attributes stay null and absent flags stay false. Readers use the accessor
 * methods, and receiptCopies() is the only one that converts its value rather than returning the
 * field as stored.
 */
package eu.elnerex.mapi.opi.core;

import eu.elnerex.mapi.opi.core.util.UsefulMethods;

import org.simpleframework.xml.Attribute;

public class Authorisation {

    /**
     * Kept as the raw attribute string; no parsing or format check is done on it here.
     */
    @Attribute(name = "TimeStamp", required = false)
    private String timestamp;
    @Attribute(name = "ApprovalCode", required = false)
    private String approvalCode;
    @Attribute(name = "Token", required = false)
    private String token;
    @Attribute(name = "CardToken", required = false)
    private String cardToken;
    @Attribute(name = "MaskedCardNumber", required = false)
    private String maskedCardNumber;
    @Attribute(name = "AcquirerBatch", required = false)
    private String acquirerBatch;
    @Attribute(name = "CardCircuit", required = false)
    private String cardCircuit;
    /**
     * Stored as text rather than a number so a missing attribute stays null; receiptCopies()
     * converts it only when read.
     */
    @Attribute(name = "ReceiptCopies", required = false)
    private String receiptCopies;
    /**
     * The XML attribute is named RequestSignature while the field and accessor say
     * requestCustomerSignature, so anything matching on the attribute name must use the shorter
     * form.
     */
    @Attribute(name = "RequestSignature", required = false)
    private boolean requestCustomerSignature;
    @Attribute(name = "RequestMerchantSignature", required = false)
    private boolean requestMerchantSignature;
    /**
     * Likewise mapped from the attribute RequestIdentification, not from a name containing
     * Customer.
     */
    @Attribute(name = "RequestIdentification", required = false)
    private boolean requestCustomerIdentification;
    @Attribute(name = "SuppressPrintVat", required = false)
    private boolean suppressPrintVat;
    @Attribute(name = "SuppressPrintAmount", required = false)
    private boolean suppressPrintAmount;
    @Attribute(name = "TrxReferenceNumber", required = false)
    private String trxReferenceNumber;

    /**
     * Empty constructor the XML framework uses to create an instance before setting the annotated
     * fields; every field keeps its default here.
     */
    public Authorisation() {
    }

    /**
     * Each call returns a fresh builder whose flags start false and whose strings start null.
     */
    public static AuthorisationBuilder builder() {
        return new AuthorisationBuilder();
    }

    public String acquirerBatch() {
        return acquirerBatch;
    }

    public String approvalCode() {
        return approvalCode;
    }

    public String cardCircuit() {
        return cardCircuit;
    }

    public String cardToken() {
        return cardToken;
    }

    public String maskedCardNumber() {
        return maskedCardNumber;
    }

    /**
     * Returns the copy count parsed from the attribute text, or -1 when
     * UsefulMethods.notAnEmptyString rejects it, so callers can tell a missing value apart from
     * zero. For example "2" gives 2 and an absent attribute gives -1. Text that is not a decimal
     * integer, such as "two", makes Integer.parseInt throw NumberFormatException to the caller.
     */
    public  int receiptCopies() {
        if (UsefulMethods.notAnEmptyString(receiptCopies)) {
            return Integer.parseInt(receiptCopies);
        }
        return -1;
    }

    public boolean requestCustomerIdentification() {
        return requestCustomerIdentification;
    }

    public boolean requestCustomerSignature() {
        return requestCustomerSignature;
    }

    public boolean requestMerchantSignature() {
        return requestMerchantSignature;
    }

    public boolean suppressPrintAmount() {
        return suppressPrintAmount;
    }

    public boolean suppressPrintVat() {
        return suppressPrintVat;
    }

    public String timestamp() {
        return timestamp;
    }

    public String token() {
        return token;
    }

    public String trxReferenceNumber() {
        return trxReferenceNumber;
    }

    /**
     * Assigns each argument to the field of the same name. The parameter order is the order
     * build() must pass them in, and neighbouring parameters often share a type, so swapping two
     * strings or two flags still compiles.
     */
    public Authorisation(
            String timestamp,
            String approvalCode,
            String token,
            String cardToken,
            String maskedCardNumber,
            String acquirerBatch,
            String cardCircuit,
            String receiptCopies,
            boolean requestCustomerSignature,
            boolean requestMerchantSignature,
            boolean requestCustomerIdentification,
            boolean suppressPrintVat,
            boolean suppressPrintAmount,
            String trxReferenceNumber) {
        this.timestamp = timestamp;
        this.approvalCode = approvalCode;
        this.token = token;
        this.cardToken = cardToken;
        this.maskedCardNumber = maskedCardNumber;
        this.acquirerBatch = acquirerBatch;
        this.cardCircuit = cardCircuit;
        this.receiptCopies = receiptCopies;
        this.requestCustomerSignature = requestCustomerSignature;
        this.requestMerchantSignature = requestMerchantSignature;
        this.requestCustomerIdentification = requestCustomerIdentification;
        this.suppressPrintVat = suppressPrintVat;
        this.suppressPrintAmount = suppressPrintAmount;
        this.trxReferenceNumber = trxReferenceNumber;
    }

    /**
     * Mutable collector with one chained setter per field. Each setter overwrites any earlier
     * value and returns the same builder. build() does not reset the fields, so a builder can be
     * reused to produce several instances that share its current values.
     */
    public static class AuthorisationBuilder {
        private String timestamp;
        private String approvalCode;
        private String token;
        private String cardToken;
        private String maskedCardNumber;
        private String acquirerBatch;
        private String cardCircuit;
        private String receiptCopies;
        private boolean requestCustomerSignature;
        private boolean requestMerchantSignature;
        private boolean requestCustomerIdentification;
        private boolean suppressPrintVat;
        private boolean suppressPrintAmount;
        private String trxReferenceNumber;

        public AuthorisationBuilder() {
        }

        public AuthorisationBuilder acquirerBatch(String acquirerBatch) {
            this.acquirerBatch = acquirerBatch;
            return this;
        }

        public AuthorisationBuilder approvalCode(String approvalCode) {
            this.approvalCode = approvalCode;
            return this;
        }

        /**
         * Passes the fields in constructor order, from timestamp first to trxReferenceNumber last;
         * values never set arrive as null or false.
         */
        public Authorisation build() {
            return new Authorisation(timestamp, approvalCode, token, cardToken, maskedCardNumber, acquirerBatch,
                    cardCircuit, receiptCopies, requestCustomerSignature, requestMerchantSignature,
                    requestCustomerIdentification, suppressPrintVat, suppressPrintAmount, trxReferenceNumber);
        }

        public AuthorisationBuilder cardCircuit(String cardCircuit) {
            this.cardCircuit = cardCircuit;
            return this;
        }

        public AuthorisationBuilder cardToken(String cardToken) {
            this.cardToken = cardToken;
            return this;
        }

        public AuthorisationBuilder maskedCardNumber(String maskedCardNumber) {
            this.maskedCardNumber = maskedCardNumber;
            return this;
        }

        public AuthorisationBuilder receiptCopies(String receiptCopies) {
            this.receiptCopies = receiptCopies;
            return this;
        }

        public AuthorisationBuilder requestCustomerIdentification(boolean requestCustomerIdentification) {
            this.requestCustomerIdentification = requestCustomerIdentification;
            return this;
        }

        public AuthorisationBuilder requestCustomerSignature(boolean requestCustomerSignature) {
            this.requestCustomerSignature = requestCustomerSignature;
            return this;
        }

        public AuthorisationBuilder requestMerchantSignature(boolean requestMerchantSignature) {
            this.requestMerchantSignature = requestMerchantSignature;
            return this;
        }

        public AuthorisationBuilder suppressPrintAmount(boolean suppressPrintAmount) {
            this.suppressPrintAmount = suppressPrintAmount;
            return this;
        }

        public AuthorisationBuilder suppressPrintVat(boolean suppressPrintVat) {
            this.suppressPrintVat = suppressPrintVat;
            return this;
        }

        public AuthorisationBuilder timestamp(String timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        /**
         * Lists all fourteen pending values in declaration order, for inspecting a builder before
         * build() is called.
         */
        @Override
        public String toString() {
            return "Authorisation.AuthorisationBuilder(timestamp=" + this.timestamp + ", approvalCode=" + this.approvalCode + ", token=" + this.token + ", cardToken=" + this.cardToken + ", maskedCardNumber=" + this.maskedCardNumber + ", acquirerBatch=" + this.acquirerBatch + ", cardCircuit=" + this.cardCircuit + ", receiptCopies=" + this.receiptCopies + ", requestCustomerSignature=" + this.requestCustomerSignature + ", requestMerchantSignature=" + this.requestMerchantSignature + ", requestCustomerIdentification=" + this.requestCustomerIdentification + ", suppressPrintVat=" + this.suppressPrintVat + ", suppressPrintAmount=" + this.suppressPrintAmount + ", trxReferenceNumber=" + this.trxReferenceNumber + ")";
        }

        public AuthorisationBuilder token(String token) {
            this.token = token;
            return this;
        }

        public AuthorisationBuilder trxReferenceNumber(String trxReferenceNumber) {
            this.trxReferenceNumber = trxReferenceNumber;
            return this;
        }
    }

}
