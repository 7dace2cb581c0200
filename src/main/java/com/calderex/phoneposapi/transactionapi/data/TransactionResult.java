/*
 * Holds the outcome of a transaction: the general result data handled by BaseResult, plus
 * seventeen payment fields such as card, amount, codes and receipt details. It is normally built
 * through the nested TransactionResultBuilder, which collects values with chained setters and
 * hands all of them to the single 35-argument constructor in createTransactionResult. The
 * constructor forwards eighteen of those values to BaseResult and stores the rest in fields that
 * have getters and no setters.
 */
package com.calderex.phoneposapi.transactionapi.data;

import eu.elnerex.mapi.core.PaymentAuthenticationDetails;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.TransactionDeclineInformation;
import eu.elnerex.mapi.core.api.PasswordCheck;
import eu.elnerex.mapi.core.api.PasswordLevel;
import eu.elnerex.mapi.core.api.response.TransactionOverview;
import eu.elnerex.mapi.core.api.response.result.ElmeVersionInfo;
import eu.elnerex.mapi.core.api.response.result.OpenPreAuthorisation;
import eu.elnerex.mapi.core.api.response.result.ReconciliationResponse;
import eu.elnerex.mapi.core.api.response.result.TerminalConfiguration;
import eu.elnerex.mapi.core.api.response.result.TrackingToken;
import eu.elnerex.mapi.core.payment.CardCircuits;
import eu.elnerex.mapi.core.payment.PaymentCard;
import eu.elnerex.mapi.core.requests.ResultState;

import java.util.List;

/**
 * The fields have no access modifier, so classes in the same package can read them directly, while
 * other code uses the getters; a value the builder never set comes back as null.
 */
public class TransactionResult extends BaseResult {
    String paymentSTAN;

    PaymentCard card;
    /**
     * Uses the fully qualified Money type, not the simple-named Money in this package that
     * TransactionRequest uses; the getter and builder use the same qualified type.
     */
    eu.elnerex.mapi.core.payment.Money amount;
    /**
     * Kept as a raw String; nothing here parses it or checks its format.
     */
    String timestamp;
    String acquirerId;
    String requestId;
    String receiptNumber;
    String merchantId;
    String cardHolderAuthentication;
    String authorisationType;
    String approvalCode;
    String actionCode;
    String returnCode;
    String answerCode;
    String workstationId;
    String trxReferenceNumber;
    String eReceiptUrl;

    /**
     * Parameters are positional and many of them are Strings, so swapping two arguments still
     * compiles but stores each value in the wrong field; the builder avoids this. The first
     * eighteen go to BaseResult and the last seventeen to this class, and card comes after
     * requestId here even though it is declared near the top.
     */
    public TransactionResult(ResultState result, String errorCode, String errorMessage, TransactionOverview transactionOverview,
                      String activeTerminalId, TerminalConfiguration terminalConfiguration,
                      List<String> applications, List<CardCircuits> cardCircuits,
                      List<RequestType> requestTypes, ReconciliationResponse reconciliationResponse,
                      TransactionDeclineInformation transactionDeclineInformation, PaymentAuthenticationDetails paymentAuthenticationDetails,
                      TrackingToken trackingToken, PasswordLevel passwordLevel,
                      PasswordCheck passwordCheck, List<OpenPreAuthorisation> openPreAuthorisations,
                      ElmeVersionInfo elmeVersionInfo, Boolean cashbackPossible, String paymentSTAN,
                      eu.elnerex.mapi.core.payment.Money amount, String timestamp, String acquirerId, String requestId,
                      PaymentCard card, String receiptNumber, String merchantId, String cardHolderAuthentication,
                      String authorisationType, String approvalCode,
                      String actionCode, String returnCode,
                      String answerCode, String workstationId,
                      String trxReferenceNumber, String eReceiptUrl) {

        // The super call must come first in a Java constructor, so the base values are handed over
        // before any field of this class is set.
        super(result, errorCode, errorMessage, transactionOverview, activeTerminalId, terminalConfiguration,
                applications, cardCircuits, requestTypes, reconciliationResponse, transactionDeclineInformation,
                paymentAuthenticationDetails, trackingToken, passwordLevel, passwordCheck,
                openPreAuthorisations, elmeVersionInfo, cashbackPossible);

        // Each value is stored exactly as passed, nulls included, with no validation.
        this.paymentSTAN = paymentSTAN;
        this.amount = amount;
        this.timestamp = timestamp;
        this.acquirerId = acquirerId;
        this.requestId = requestId;
        this.card = card;
        this.receiptNumber = receiptNumber;
        this.merchantId = merchantId;
        this.cardHolderAuthentication = cardHolderAuthentication;
        this.authorisationType = authorisationType;
        this.approvalCode = approvalCode;
        this.actionCode = actionCode;
        this.returnCode = returnCode;
        this.answerCode = answerCode;
        this.workstationId = workstationId;
        this.trxReferenceNumber = trxReferenceNumber;
        // All seventeen fields declared here are assigned, so every getter returns exactly what
        // the constructor received.
        this.eReceiptUrl = eReceiptUrl;
    }

    /**
     * @return acquirer ID
     */
    public String getAcquirerId() {
        return acquirerId;
    }

    /**
     * @return the action code
     */
    public String getActionCode() {
        return actionCode;
    }

    /**
     * @return the payment amount
     */
    public eu.elnerex.mapi.core.payment.Money getAmount() {
        // Callers need the qualified Money type to use this value; it is not the Money type of the
        // request.
        return amount;
    }

    /**
     * @return the answer code
     */
    public String getAnswerCode() {
        return answerCode;
    }

    /**
     * @return approval code
     */
    public String getApprovalCode() {
        return approvalCode;
    }

    /**
     * @return the type of authorisation
     */
    public String getAuthorisationType() {
        return authorisationType;
    }

    /**
     * @return the payment card
     */
    public PaymentCard getCard() {
        return card;
    }

    /**
     * @return the card holder authentication
     */
    public String getCardHolderAuthentication() {
        return cardHolderAuthentication;
    }

    /**
     * @return merchant id
     */
    public String getMerchantId() {
        return merchantId;
    }

    /**
     * @return the payment STAN
     */
    public String getPaymentSTAN() {
        return paymentSTAN;
    }

    /**
     * @return receipt number
     */
    public String getReceiptNumber() {
        return receiptNumber;
    }

    /**
     * @return the TRX request id
     */
    public String getRequestId() {
        return requestId;
    }

    /**
     * @return result code
     */
    public String getReturnCode() {
        return returnCode;
    }

    /**
     * @return trx timestamp
     */
    public String getTimestamp() {
        return timestamp;
    }

    /**
     * @return trx reference number
     */
    public String getTrxReferenceNumber() {
        return trxReferenceNumber;
    }

    /**
     * @return the workstation ID
     */
    public String getWorkstationId() {
        return workstationId;
    }

    /**
     * @return URL of the e-receipt
     */
    public String geteReceiptUrl() {
        // The name keeps the field's lowercase e right after get, the same spelling the builder's
        // seteReceiptUrl uses.
        return eReceiptUrl;
    }

    /**
     * Hand-written mutable builder, static so it can be created without a TransactionResult. Every
     * field starts as null, and each setter stores one value and returns this so calls can be
     * chained.
     */
    public static class TransactionResultBuilder {
        private String acquirerId;
        private String actionCode;
        private eu.elnerex.mapi.core.payment.Money amount;
        private String answerCode;
        private String approvalCode;
        private String authorisationType;
        private PaymentCard card;
        private List<CardCircuits> cardCircuits;
        private String cardHolderAuthentication;
        /**
         * Boxed Boolean, so a builder that never calls setCashbackPossible passes null, not false.
         */
        private Boolean cashbackPossible;
        private String eReceiptUrl;
        private ElmeVersionInfo elmeVersionInfo;
        private String errorCode;
        private String errorText;
        private String merchantId;
        private List<String> oamServerApplications;
        private List<OpenPreAuthorisation> openPreAuthorisations;
        private PasswordCheck passwordCheck;
        private PasswordLevel passwordLevel;
        private PaymentAuthenticationDetails paymentAuthenticationDetails;
        private String paymentSTAN;
        private String receiptNumber;
        private ReconciliationResponse reconciliationResponse;
        private String requestId;
        private List<RequestType> requestTypes;
        private String returnCode;
        private ResultState state;
        private TerminalConfiguration terminalConfiguration;
        private String terminalId;
        private String timestamp;
        private TrackingToken trackingToken;
        private TransactionDeclineInformation transactionDeclineInformation;
        private TransactionOverview transactionOverview;
        private String trxReferenceNumber;
        private String workstationId;

        /**
         * Each call builds a new TransactionResult from the values set so far, so one builder can
         * produce several results, and later setter calls do not affect results built earlier. The
         * arguments follow the constructor's positional order, so adding a field means changing
         * this call, the constructor and the super call together.
         */
        public TransactionResult createTransactionResult() {
            return new TransactionResult(state, errorCode, errorText, transactionOverview, terminalId, terminalConfiguration,
                    oamServerApplications, cardCircuits, requestTypes, reconciliationResponse,
                    transactionDeclineInformation, paymentAuthenticationDetails, trackingToken,
                    passwordLevel, passwordCheck, openPreAuthorisations,
                    elmeVersionInfo, cashbackPossible, paymentSTAN, amount, timestamp,
                    acquirerId, requestId, card, receiptNumber, merchantId, cardHolderAuthentication, authorisationType, approvalCode,
                    actionCode, returnCode, answerCode, workstationId, trxReferenceNumber, eReceiptUrl);
        }

        /**
         * Setters may be called in any order and more than once; the last value wins, and passing
         * null clears the value.
         */
        public TransactionResultBuilder setAcquirerId(String acquirerId) {
            this.acquirerId = acquirerId;
            return this;
        }

        /**
         * The action, return and answer codes are stored as separate Strings; nothing here checks
         * them against each other or maps them to a status.
         */
        public TransactionResultBuilder setActionCode(String actionCode) {
            this.actionCode = actionCode;
            return this;
        }

        public TransactionResultBuilder setAmount(eu.elnerex.mapi.core.payment.Money amount) {
            this.amount = amount;
            return this;
        }

        public TransactionResultBuilder setAnswerCode(String answerCode) {
            this.answerCode = answerCode;
            return this;
        }

        public TransactionResultBuilder setApprovalCode(String approvalCode) {
            this.approvalCode = approvalCode;
            return this;
        }

        public TransactionResultBuilder setAuthorisationType(String authorisationType) {
            this.authorisationType = authorisationType;
            return this;
        }

        public TransactionResultBuilder setCard(PaymentCard card) {
            this.card = card;
            return this;
        }

        /**
         * The builder keeps the list reference, so changes the caller makes to the list before
         * createTransactionResult are part of what is passed to the constructor.
         */
        public TransactionResultBuilder setCardCircuits(List<CardCircuits> cardCircuits) {
            this.cardCircuits = cardCircuits;
            return this;
        }

        public TransactionResultBuilder setCardHolderAuthentication(String cardHolderAuthentication) {
            this.cardHolderAuthentication = cardHolderAuthentication;
            return this;
        }

        public TransactionResultBuilder setCashbackPossible(Boolean cashbackPossible) {
            this.cashbackPossible = cashbackPossible;
            return this;
        }

        public TransactionResultBuilder setElmeVersionInfo(ElmeVersionInfo elmeVersionInfo) {
            this.elmeVersionInfo = elmeVersionInfo;
            return this;
        }

        /**
         * Goes to BaseResult together with the text from setErrorText.
         */
        public TransactionResultBuilder setErrorCode(String errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        /**
         * Passed to the constructor as its errorMessage argument.
         */
        public TransactionResultBuilder setErrorText(String errorText) {
            this.errorText = errorText;
            return this;
        }

        public TransactionResultBuilder setMerchantId(String merchantId) {
            this.merchantId = merchantId;
            return this;
        }

        /**
         * Passed to the constructor as its applications argument, which goes to BaseResult.
         */
        public TransactionResultBuilder setOamServerApplications(List<String> oamServerApplications) {
            this.oamServerApplications = oamServerApplications;
            return this;
        }

        public TransactionResultBuilder setOpenPreAuthorisations(List<OpenPreAuthorisation> openPreAuthorisations) {
            this.openPreAuthorisations = openPreAuthorisations;
            return this;
        }

        /**
         * Goes to BaseResult unchanged, as does the value from setPasswordLevel.
         */
        public TransactionResultBuilder setPasswordCheck(PasswordCheck passwordCheck) {
            this.passwordCheck = passwordCheck;
            return this;
        }

        public TransactionResultBuilder setPasswordLevel(PasswordLevel passwordLevel) {
            this.passwordLevel = passwordLevel;
            return this;
        }

        public TransactionResultBuilder setPaymentAuthenticationDetails(PaymentAuthenticationDetails paymentAuthenticationDetails) {
            this.paymentAuthenticationDetails = paymentAuthenticationDetails;
            return this;
        }

        public TransactionResultBuilder setPaymentSTAN(String paymentSTAN) {
            this.paymentSTAN = paymentSTAN;
            return this;
        }

        public TransactionResultBuilder setReceiptNumber(String receiptNumber) {
            this.receiptNumber = receiptNumber;
            return this;
        }

        public TransactionResultBuilder setReconciliationResponse(ReconciliationResponse reconciliationResponse) {
            this.reconciliationResponse = reconciliationResponse;
            return this;
        }

        public TransactionResultBuilder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public TransactionResultBuilder setRequestTypes(List<RequestType> requestTypes) {
            this.requestTypes = requestTypes;
            return this;
        }

        public TransactionResultBuilder setReturnCode(String returnCode) {
            this.returnCode = returnCode;
            return this;
        }

        /**
         * Passed to the constructor as its result argument; if this setter is never called, null
         * is passed.
         */
        public TransactionResultBuilder setState(ResultState state) {
            this.state = state;
            return this;
        }

        public TransactionResultBuilder setTerminalConfiguration(TerminalConfiguration terminalConfiguration) {
            this.terminalConfiguration = terminalConfiguration;
            return this;
        }

        /**
         * Passed to the constructor as its activeTerminalId argument.
         */
        public TransactionResultBuilder setTerminalId(String terminalId) {
            this.terminalId = terminalId;
            return this;
        }

        public TransactionResultBuilder setTimestamp(String timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public TransactionResultBuilder setTrackingToken(TrackingToken trackingToken) {
            this.trackingToken = trackingToken;
            return this;
        }

        /**
         * Goes to BaseResult; this class adds no decline handling of its own.
         */
        public TransactionResultBuilder setTransactionDeclineInformation(TransactionDeclineInformation transactionDeclineInformation) {
            this.transactionDeclineInformation = transactionDeclineInformation;
            return this;
        }

        public TransactionResultBuilder setTransactionOverview(TransactionOverview transactionOverview) {
            this.transactionOverview = transactionOverview;
            return this;
        }

        /**
         * Stored next to receiptNumber and requestId; the builder does not check that these
         * identifiers are present or that they differ.
         */
        public TransactionResultBuilder setTrxReferenceNumber(String trxReferenceNumber) {
            this.trxReferenceNumber = trxReferenceNumber;
            return this;
        }

        public TransactionResultBuilder setWorkstationId(String workstationId) {
            this.workstationId = workstationId;
            return this;
        }

        /**
         * This value is the last argument in the constructor call made by createTransactionResult.
         */
        public TransactionResultBuilder seteReceiptUrl(String eReceiptUrl) {
            this.eReceiptUrl = eReceiptUrl;
            return this;
        }
    }

}
