/*
 * Callers get a fresh builder from builder(), chain setters that each store one field and return
 * self(), then call build(), which hands the builder to the protected constructor. The constructor
 * copies every builder field one to one, so a Payment never changes after construction except
 * through the list references it shares with the builder. Unset fields stay at Java defaults: null
 * for references, false for supportOfPartialApproval. No check across fields runs while building;
 * checkAmountNotNullAndPositive is the only method with logic and must be called separately.
 */
package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.request.AgeVerification;
import eu.elnerex.mapi.core.api.request.CardCircuitCollectionRequest;
import eu.elnerex.mapi.core.api.request.CardInformation;
import eu.elnerex.mapi.core.payment.eReceipt.EReceiptAdditionalTextRequest;
import eu.elnerex.mapi.core.payment.receipt.AdditionalReceiptTextRequest;

import java.math.BigDecimal;
import java.util.List;

/**
 * A payment as the POS hands it to a protocol: the type of transaction, its amounts and the
 * optional data that the protocols forward to the terminal. Built only through a builder; the
 * builder's type parameters let a subclass's builder keep its own type through the setters.
 */
public class Payment {
    /**
     * Stored as given; neither null nor duplicate ids are rejected here.
     */
    private final String requestId;
    /**
     * Null when the builder never set it; the constructor accepts that.
     */
    private final Type type;
    /**
     * May be null or non-positive after build; only checkAmountNotNullAndPositive detects either
     * case.
     */
    private final Money amount;
    /**
     * The tip and cash-back amounts are kept apart from amount; nothing here adds them to it or
     * checks their signs.
     */
    private final Money tipAmount;
    private final Money cashBackAmount;
    private final String approvalCode;
    private final String transactionId;
    private final RequestType originalTransactionRequestType;
    private final String posTimestamp;
    private final String merchantReference;
    private final String merchantReferenceIdentifier;
    private final String additionalHostData;
    private final String voiceReferralAID;
    private final String lastReceiptNumber;
    private final String paymentCorrelationId;
    /**
     * Both lists are the very references the builder held, so changing a list after build changes
     * what this payment returns.
     */
    private final List<AdditionalReceiptTextRequest> additionalReceiptTextRequestList;
    private final List<EReceiptAdditionalTextRequest> eReceiptAdditionalTextRequests;
    private final GermanEichrecht germanEichrecht;
    /**
     * Boxed Boolean, so null (not set) is distinct from false, unlike supportOfPartialApproval.
     */
    private final Boolean sendDigitalReceiptURL;
    private final ReceiptMode receiptMode;
    private final AgeVerification ageVerification;
    private final HashAlgorithm hashAlgorithm;
    private final String hashData;
    private final String account;
    private final String token;
    private final String acquirerDiscretionaryData;
    /**
     * Boxed Integer, null when the builder never set it.
     */
    private final Integer referenceNumber;
    /**
     * Primitive, so it can never be null; an unset builder gives false.
     */
    private final boolean supportOfPartialApproval;
    private final CardCircuit cardCircuit;
    private final CardCircuitCollectionRequest cardCircuitCollectionRequest;
    private final CardInformation cardInformation;
    private final SocketMode socketMode;

    /**
     * Protected so that instances come from a builder's build(); every field must be copied here,
     * and a field added to the builder but not to this list would be silently dropped from the
     * Payment.
     */
    protected Payment(PaymentBuilder<?, ?> b) {
        this.requestId = b.requestId;
        this.type = b.type;
        this.amount = b.amount;
        this.tipAmount = b.tipAmount;
        this.cashBackAmount = b.cashBackAmount;
        this.approvalCode = b.approvalCode;
        this.transactionId = b.transactionId;
        this.originalTransactionRequestType = b.originalTransactionRequestType;
        this.posTimestamp = b.posTimestamp;
        this.merchantReference = b.merchantReference;
        this.merchantReferenceIdentifier = b.merchantReferenceIdentifier;
        this.additionalHostData = b.additionalHostData;
        this.voiceReferralAID = b.voiceReferralAID;
        this.lastReceiptNumber = b.lastReceiptNumber;
        this.paymentCorrelationId = b.paymentCorrelationId;
        this.additionalReceiptTextRequestList = b.additionalReceiptTextRequestList;
        this.eReceiptAdditionalTextRequests = b.eReceiptAdditionalTextRequests;
        this.germanEichrecht = b.germanEichrecht;
        this.sendDigitalReceiptURL = b.sendDigitalReceiptURL;
        this.receiptMode = b.receiptMode;
        this.ageVerification = b.ageVerification;
        this.hashAlgorithm = b.hashAlgorithm;
        this.hashData = b.hashData;
        this.account = b.account;
        this.token = b.token;
        this.acquirerDiscretionaryData = b.acquirerDiscretionaryData;
        this.referenceNumber = b.referenceNumber;
        this.supportOfPartialApproval = b.supportOfPartialApproval;
        this.cardCircuit = b.cardCircuit;
        this.cardCircuitCollectionRequest = b.cardCircuitCollectionRequest;
        this.cardInformation = b.cardInformation;
        this.socketMode = b.socketMode;
    }

    /**
     * Each call returns a new PaymentBuilderImpl with all fields unset; the wildcard types hide
     * the concrete builder class from callers.
     */
    public static PaymentBuilder<?, ?> builder() {
        return new PaymentBuilderImpl();
    }

    /**
     * This and the following accessors return the stored values unchanged, including nulls.
     */
    public String requestId() {
        return requestId;
    }

    public Type type() {
        return type;
    }

    public Money amount() {
        return amount;
    }

    public Money tipAmount() {
        return tipAmount;
    }

    public Money cashBackAmount() {
        return cashBackAmount;
    }

    public String approvalCode() {
        return approvalCode;
    }

    public String transactionId() {
        return transactionId;
    }

    public RequestType originalTransactionRequestType() {
        return originalTransactionRequestType;
    }

    public String posTimestamp() {
        return posTimestamp;
    }

    public String merchantReference() {
        return merchantReference;
    }

    public String merchantReferenceIdentifier() {
        return merchantReferenceIdentifier;
    }

    public String additionalHostData() {
        return additionalHostData;
    }

    public String voiceReferralAID() {
        return voiceReferralAID;
    }

    public String lastReceiptNumber() {
        return lastReceiptNumber;
    }

    public String paymentCorrelationId() {
        return paymentCorrelationId;
    }

    /**
     * Returns the stored list reference, so a caller can alter this payment's list through it.
     */
    public List<AdditionalReceiptTextRequest> additionalReceiptTextRequestList() {
        return additionalReceiptTextRequestList;
    }

    public List<EReceiptAdditionalTextRequest> eReceiptAdditionalTextRequests() {
        return eReceiptAdditionalTextRequests;
    }

    public GermanEichrecht germanEichrecht() {
        return germanEichrecht;
    }

    public Boolean sendDigitalReceiptURL() {
        return sendDigitalReceiptURL;
    }

    public ReceiptMode receiptMode() {
        return receiptMode;
    }

    public AgeVerification ageVerification() {
        return ageVerification;
    }

    public HashAlgorithm hashAlgorithm() {
        return hashAlgorithm;
    }

    public String hashData() {
        return hashData;
    }

    public String account() {
        return account;
    }

    public String token() {
        return token;
    }

    public String acquirerDiscretionaryData() {
        return acquirerDiscretionaryData;
    }

    public Integer referenceNumber() {
        return referenceNumber;
    }

    /**
     * False unless the builder's supportOfPartialApproval(true) was called.
     */
    public boolean supportOfPartialApproval() {
        return supportOfPartialApproval;
    }

    public CardCircuit cardCircuit() {
        return cardCircuit;
    }

    public CardCircuitCollectionRequest cardCircuitCollectionRequest() {
        return cardCircuitCollectionRequest;
    }

    public CardInformation cardInformation() {
        return cardInformation;
    }

    public SocketMode socketMode() {
        return socketMode;
    }

    /**
     * True when the amount is missing, zero or negative, so the payment must be refused with
     * AMOUNT_REQUIRED.
     */
    public boolean checkAmountNotNullAndPositive() {
        // A missing amount counts as invalid, so the method answers true.
        if (amount == null) {
            return true;
        }
        // The Money object can exist with a null value; that is treated the same as a missing
        // amount.
        BigDecimal value = amount.value();
        // signum ignores scale: 12.50 gives 1, so false (valid); 0.00 gives 0 and -5 gives -1,
        // both true (refuse).
        return value == null || value.signum() <= 0;
    }

    @Override
    public String toString() {
        // Lists every field in declaration order, nulls printed as "null" and lists and nested
        // objects through their own toString.
        return "Payment(" + "requestId=" + this.requestId + ", " + "type=" + this.type + ", " + "amount=" + this.amount + ", " + "tipAmount=" + this.tipAmount + ", " + "cashBackAmount=" + this.cashBackAmount + ", " + "approvalCode=" + this.approvalCode + ", " + "transactionId=" + this.transactionId + ", " + "originalTransactionRequestType=" + this.originalTransactionRequestType + ", " + "posTimestamp=" + this.posTimestamp + ", " + "merchantReference=" + this.merchantReference + ", " + "merchantReferenceIdentifier=" + this.merchantReferenceIdentifier + ", " + "additionalHostData=" + this.additionalHostData + ", " + "voiceReferralAID=" + this.voiceReferralAID + ", " + "lastReceiptNumber=" + this.lastReceiptNumber + ", " + "paymentCorrelationId=" + this.paymentCorrelationId + ", " + "additionalReceiptTextRequestList=" + this.additionalReceiptTextRequestList + ", " + "eReceiptAdditionalTextRequests=" + this.eReceiptAdditionalTextRequests + ", " + "germanEichrecht=" + this.germanEichrecht + ", " + "sendDigitalReceiptURL=" + this.sendDigitalReceiptURL + ", " + "receiptMode=" + this.receiptMode + ", " + "ageVerification=" + this.ageVerification + ", " + "hashAlgorithm=" + this.hashAlgorithm + ", " + "hashData=" + this.hashData + ", " + "account=" + this.account + ", " + "token=" + this.token + ", " + "acquirerDiscretionaryData=" + this.acquirerDiscretionaryData + ", " + "referenceNumber=" + this.referenceNumber + ", " + "supportOfPartialApproval=" + this.supportOfPartialApproval + ", " + "cardCircuit=" + this.cardCircuit + ", " + "cardCircuitCollectionRequest=" + this.cardCircuitCollectionRequest + ", " + "cardInformation=" + this.cardInformation + ", " + "socketMode=" + this.socketMode + ")";
    }

    /**
     * No field is checked against the Type here; for example a REFUND built without transactionId
     * or approvalCode still builds.
     */
    public enum Type {
        SALE,
        REFUND,
        VOID,
        PREAUTHORIZATION,
        EXTENDED_PREAUTHORIZATION,
        FINANCIAL_ADVICE,
        EXTENDED_FINANCIAL_ADVICE,
        CARD_CIRCUIT,
        AUTHORISATION_BY_VOICE,
        GIFT_CARD_BALANCE,
        ACTIVATE_RECHARGE_GIFT_CARD
    }

    /**
     * Self-typed builder: C is the product and B the concrete builder, so each setter returns B
     * and a subclass's chain keeps its own setters; with PaymentBuilderImpl, B is
     * PaymentBuilderImpl and build() yields a Payment.
     */
    public static abstract class PaymentBuilder<C extends Payment, B extends PaymentBuilder<C, B>> {
        /**
         * These fields mirror Payment's one to one and start at Java defaults until a setter runs.
         */
        private String requestId;
        private Type type;
        private Money amount;
        private Money tipAmount;
        private Money cashBackAmount;
        private String approvalCode;
        private String transactionId;
        private RequestType originalTransactionRequestType;
        private String posTimestamp;
        private String merchantReference;
        private String merchantReferenceIdentifier;
        private String additionalHostData;
        private String voiceReferralAID;
        private String lastReceiptNumber;
        private String paymentCorrelationId;
        private List<AdditionalReceiptTextRequest> additionalReceiptTextRequestList;
        private List<EReceiptAdditionalTextRequest> eReceiptAdditionalTextRequests;
        private GermanEichrecht germanEichrecht;
        private Boolean sendDigitalReceiptURL;
        private ReceiptMode receiptMode;
        private AgeVerification ageVerification;
        private HashAlgorithm hashAlgorithm;
        private String hashData;
        private String account;
        private String token;
        private String acquirerDiscretionaryData;
        private Integer referenceNumber;
        private boolean supportOfPartialApproval;
        private CardCircuit cardCircuit;
        private CardCircuitCollectionRequest cardCircuitCollectionRequest;
        private CardInformation cardInformation;
        private SocketMode socketMode;

        /**
         * Each setter overwrites its field, so the last call wins when one is called twice;
         * returning self() instead of this keeps the return type B.
         */
        public B requestId(String requestId) {
            this.requestId = requestId;
            return self();
        }

        public B type(Type type) {
            this.type = type;
            return self();
        }

        /**
         * Not validated here; a zero or negative amount builds fine.
         */
        public B amount(Money amount) {
            this.amount = amount;
            return self();
        }

        public B tipAmount(Money tipAmount) {
            this.tipAmount = tipAmount;
            return self();
        }

        public B cashBackAmount(Money cashBackAmount) {
            this.cashBackAmount = cashBackAmount;
            return self();
        }

        public B approvalCode(String approvalCode) {
            this.approvalCode = approvalCode;
            return self();
        }

        public B transactionId(String transactionId) {
            this.transactionId = transactionId;
            return self();
        }

        public B originalTransactionRequestType(RequestType originalTransactionRequestType) {
            this.originalTransactionRequestType = originalTransactionRequestType;
            return self();
        }

        public B posTimestamp(String posTimestamp) {
            this.posTimestamp = posTimestamp;
            return self();
        }

        public B merchantReference(String merchantReference) {
            this.merchantReference = merchantReference;
            return self();
        }

        public B merchantReferenceIdentifier(String merchantReferenceIdentifier) {
            this.merchantReferenceIdentifier = merchantReferenceIdentifier;
            return self();
        }

        public B additionalHostData(String additionalHostData) {
            this.additionalHostData = additionalHostData;
            return self();
        }

        public B voiceReferralAID(String voiceReferralAID) {
            this.voiceReferralAID = voiceReferralAID;
            return self();
        }

        public B lastReceiptNumber(String lastReceiptNumber) {
            this.lastReceiptNumber = lastReceiptNumber;
            return self();
        }

        public B paymentCorrelationId(String paymentCorrelationId) {
            this.paymentCorrelationId = paymentCorrelationId;
            return self();
        }

        /**
         * Stores the caller's list reference, not a copy, and build() passes that same reference
         * on.
         */
        public B additionalReceiptTextRequestList(List<AdditionalReceiptTextRequest> additionalReceiptTextRequestList) {
            this.additionalReceiptTextRequestList = additionalReceiptTextRequestList;
            return self();
        }

        public B eReceiptAdditionalTextRequests(List<EReceiptAdditionalTextRequest> eReceiptAdditionalTextRequests) {
            this.eReceiptAdditionalTextRequests = eReceiptAdditionalTextRequests;
            return self();
        }

        public B germanEichrecht(GermanEichrecht germanEichrecht) {
            this.germanEichrecht = germanEichrecht;
            return self();
        }

        public B sendDigitalReceiptURL(Boolean sendDigitalReceiptURL) {
            this.sendDigitalReceiptURL = sendDigitalReceiptURL;
            return self();
        }

        public B receiptMode(ReceiptMode receiptMode) {
            this.receiptMode = receiptMode;
            return self();
        }

        public B ageVerification(AgeVerification ageVerification) {
            this.ageVerification = ageVerification;
            return self();
        }

        public B hashAlgorithm(HashAlgorithm hashAlgorithm) {
            this.hashAlgorithm = hashAlgorithm;
            return self();
        }

        public B hashData(String hashData) {
            this.hashData = hashData;
            return self();
        }

        public B account(String account) {
            this.account = account;
            return self();
        }

        public B token(String token) {
            this.token = token;
            return self();
        }

        public B acquirerDiscretionaryData(String acquirerDiscretionaryData) {
            this.acquirerDiscretionaryData = acquirerDiscretionaryData;
            return self();
        }

        public B referenceNumber(Integer referenceNumber) {
            this.referenceNumber = referenceNumber;
            return self();
        }

        /**
         * Primitive parameter, so this setter cannot clear the flag to null, only to false.
         */
        public B supportOfPartialApproval(boolean supportOfPartialApproval) {
            this.supportOfPartialApproval = supportOfPartialApproval;
            return self();
        }

        public B cardCircuit(CardCircuit cardCircuit) {
            this.cardCircuit = cardCircuit;
            return self();
        }

        public B cardCircuitCollectionRequest(CardCircuitCollectionRequest cardCircuitCollectionRequest) {
            this.cardCircuitCollectionRequest = cardCircuitCollectionRequest;
            return self();
        }

        public B cardInformation(CardInformation cardInformation) {
            this.cardInformation = cardInformation;
            return self();
        }

        public B socketMode(SocketMode socketMode) {
            this.socketMode = socketMode;
            return self();
        }

        /**
         * Must return this builder itself; returning another instance would make chained setters
         * write to a different builder than the one build() reads.
         */
        protected abstract B self();

        /**
         * The subclass picks the concrete Payment type; it can be called more than once, each call
         * making a new Payment from the builder's current fields.
         */
        public abstract C build();

        /**
         * Same layout as Payment's toString with a builder prefix, so a half-built request can be
         * logged before build().
         */
        @Override
        public String toString() {
            return "Payment.PaymentBuilder(" + "requestId=" + this.requestId + ", " + "type=" + this.type + ", " + "amount=" + this.amount + ", " + "tipAmount=" + this.tipAmount + ", " + "cashBackAmount=" + this.cashBackAmount + ", " + "approvalCode=" + this.approvalCode + ", " + "transactionId=" + this.transactionId + ", " + "originalTransactionRequestType=" + this.originalTransactionRequestType + ", " + "posTimestamp=" + this.posTimestamp + ", " + "merchantReference=" + this.merchantReference + ", " + "merchantReferenceIdentifier=" + this.merchantReferenceIdentifier + ", " + "additionalHostData=" + this.additionalHostData + ", " + "voiceReferralAID=" + this.voiceReferralAID + ", " + "lastReceiptNumber=" + this.lastReceiptNumber + ", " + "paymentCorrelationId=" + this.paymentCorrelationId + ", " + "additionalReceiptTextRequestList=" + this.additionalReceiptTextRequestList + ", " + "eReceiptAdditionalTextRequests=" + this.eReceiptAdditionalTextRequests + ", " + "germanEichrecht=" + this.germanEichrecht + ", " + "sendDigitalReceiptURL=" + this.sendDigitalReceiptURL + ", " + "receiptMode=" + this.receiptMode + ", " + "ageVerification=" + this.ageVerification + ", " + "hashAlgorithm=" + this.hashAlgorithm + ", " + "hashData=" + this.hashData + ", " + "account=" + this.account + ", " + "token=" + this.token + ", " + "acquirerDiscretionaryData=" + this.acquirerDiscretionaryData + ", " + "referenceNumber=" + this.referenceNumber + ", " + "supportOfPartialApproval=" + this.supportOfPartialApproval + ", " + "cardCircuit=" + this.cardCircuit + ", " + "cardCircuitCollectionRequest=" + this.cardCircuitCollectionRequest + ", " + "cardInformation=" + this.cardInformation + ", " + "socketMode=" + this.socketMode + ")";
        }
    }

    /**
     * Private, so only builder() creates it; it fixes C to Payment and B to itself.
     */
    private static final class PaymentBuilderImpl extends PaymentBuilder<Payment, PaymentBuilderImpl> {
        private PaymentBuilderImpl() {
        }

        @Override
        protected PaymentBuilderImpl self() {
            // Returning this is what keeps every chained setter working on one builder.
            return this;
        }

        @Override
        public Payment build() {
            // Fields are copied at this moment, so later setter calls on the builder do not change
            // a Payment already built, except through the shared lists.
            return new Payment(this);
        }
    }
}
