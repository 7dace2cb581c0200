/*
 * Represents the outcome of a payment as a Result subclass with amount, card, codes, references
 * and tokens. The convertible factories all start from buildIt, which copies the common fields
 * from a PaymentResultConvertible, and then adjust per case. failure attaches a card only when a
 * circuit is present, while success always attaches one. The previous-payment variants replace the
 * state and request id with those of the original request. Two further failure factories build
 * results from a bare state or from an error code and text, and fluent setters paired with getters
 * give access to single fields.
 */
package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.Result;
import eu.elnerex.mapi.core.requests.ResultState;

import java.math.BigDecimal;
import java.util.Currency;

public class PaymentResult extends Result {

    /**
     * Filled from the convertible's stan() in buildIt.
     */
    private String paymentSTAN;

    /**
     * A monetary amount
     */
    private Money amount;

    private String acquirerId;

    private String requestId;

    /**
     * Card used for the payment
     */
    private PaymentCard card;

    private String receiptNumber;

    private String merchantId;

    private String cardHolderAuthentication;

    private String authorisationType;

    private String approvalCode;

    private String actionCode;

    private String returnCode;

    private String answerCode;

    private String workstationId;

    private String trxReferenceNumber;

    private String token;

    private String cardToken;

    public PaymentResult() {
    }

    /**
   	* Creates a failure result from the full payment result
   	*/
    public static PaymentResult failure(PaymentResultConvertible convertible) {
        PaymentResult res = PaymentResult.buildIt(convertible);
        res.errorCode = convertible.errorCode();
        res.errorText = convertible.errorText();
        // The card is attached only when a circuit is known; otherwise card stays null, because
        // buildIt never sets it.
        if (convertible.cardCircuit() != null) {
            // create card with values set to null if some are not present
        res.card = PaymentCard.builder()
                    .card(convertible.cardCircuit())
                    .pan(convertible.cardPAN())
                    .panHash(convertible.panHash())
                    .expiryDate(convertible.expiryDate())
                    .build();
        }
        return res;
    }

     /**
     * Creates a failure result from result received from a previously executed payment request.
     */
    public static PaymentResult previousPaymentFailure(PaymentResultConvertible convertible) {
        // Keeps everything buildIt copied but replaces the request id and state with the original
        // request's id and its result mapped through ResultState.from; no card is attached.
        PaymentResult res = PaymentResult.buildIt(convertible);
        res.errorCode = convertible.errorCode();
        res.errorText = convertible.errorText();
        res.requestId = convertible.originalRequestId();
        res.state = ResultState.from(convertible.originalResult());
        return res;
    }
    /**
    * Creates a success result from result received from a previously executed payment request.
    */
    public static PaymentResult previousPaymentSuccess(PaymentResultConvertible convertible) {
        // Starts from success, so a card is always attached, then replaces state and request id
        // with the original request's; the four code and URL fields get the same convertible
        // values buildIt already copied.
        PaymentResult res = PaymentResult.success(convertible);
        res.state = ResultState.from(convertible.originalResult());
        res.requestId = convertible.originalRequestId();
        res.returnCode = convertible.returnCode();
        res.actionCode = convertible.actionCode();
        res.answerCode = convertible.answerCode();
        res.eReceiptUrl = convertible.eReceiptUrl();
        return res;
    }

    public static PaymentResult success(PaymentResultConvertible convertible) {
        // The card is built unconditionally, so a success result has a non-null card even when all
        // four card values are null.
        PaymentCard paymentCard = PaymentCard.builder()
                .card(convertible.cardCircuit())
                .pan(convertible.cardPAN())
                .panHash(convertible.panHash())
                .expiryDate(convertible.expiryDate())
                .build();
        PaymentResult res = PaymentResult.buildIt(convertible);
                res.card = paymentCard;
        return res;
    }

    /**
  	* Creates a result and copies the common fields from the convertible.
  	*/
	private static PaymentResult buildIt(PaymentResultConvertible convertible) {
        // The setters called here that this class does not declare, such as state, terminalId and
        // timestamp, are inherited, so buildIt fills both inherited and own fields in one pass.
        PaymentResult result = new PaymentResult();
        result.receiptNumber(convertible.receiptNumber());
        result.state(convertible.overallResult());
        result.paymentSTAN(convertible.stan());
        result.terminalId(convertible.terminalId());

        BigDecimal amountVal = convertible.amount();
        Currency stdCurrency = convertible.currency();
        // An amount is stored only when both value and currency are present; for example an amount
        // of 10.00 with a null currency leaves amount null.
        if (amountVal != null && stdCurrency != null) {
            result.amount(amountVal, stdCurrency);
        }
        result.timestamp(convertible.timestamp());

        result.acquirerId(convertible.acquirerId());
        result.requestId(convertible.requestId());
        result.merchantId(convertible.merchantId());
        result.cardHolderAuthentication(convertible.cardHolderAuthentication());
        result.authorisationType(convertible.authorisationType());
        result.approvalCode(convertible.approvalCode());
        result.errorCode(convertible.errorCode());
        result.errorText(convertible.errorText());
        result.terminalConfiguration(convertible.terminalConfiguration());
        result.transactionOverview(convertible.transactionOverview());
        result.oamServerApplications(convertible.oamServerApplications());
        result.workstationId(convertible.workstationId());
        result.cardCircuits(convertible.cardCircuits());
        result.transactionDeclineInformation(convertible.transactionDeclineInformation());
        result.actionCode(convertible.actionCode());
        result.returnCode(convertible.returnCode());
        result.answerCode(convertible.answerCode());
        result.trxReferenceNumber(convertible.trxReferenceNumber());
        // The tracking token is copied separately from token and cardToken, which are set further
        // below.
        result.trackingToken(convertible.trackingToken());
        result.openPreAuthorisations(convertible.openPreAuthorisations());
        result.eReceiptUrl(convertible.eReceiptUrl());
        result.token(convertible.token());
        result.displayResponse(convertible.displayResponse());
        result.ageVerification(convertible.ageVerification());
        result.hashData(convertible.hashData());
        result.cardToken(convertible.cardToken());
        return result;
    }

    public PaymentResult acquirerId(final String acquirerId) {
        this.acquirerId = acquirerId;
        return this;
    }

    public PaymentResult actionCode(final String actionCode) {
        this.actionCode = actionCode;
        return this;
    }

    public PaymentResult amount(final Money amount) {
        this.amount = amount;
        return this;
    }

    public PaymentResult answerCode(final String answerCode) {
        this.answerCode = answerCode;
        return this;
    }

    public PaymentResult approvalCode(final String approvalCode) {
        this.approvalCode = approvalCode;
        return this;
    }

    public PaymentResult authorisationType(final String authorisationType) {
        this.authorisationType = authorisationType;
        return this;
    }

    public PaymentResult card(final PaymentCard card) {
        this.card = card;
        return this;
    }

    public PaymentResult cardHolderAuthentication(final String cardHolderAuthentication) {
        this.cardHolderAuthentication = cardHolderAuthentication;
        return this;
    }

    public PaymentResult cardToken(final String cardToken) {
        this.cardToken = cardToken;
        return this;
    }

    public String getAcquirerId() {
        return this.acquirerId;
    }

    public String getActionCode() {
        return this.actionCode;
    }

    public Money getAmount() {
        return this.amount;
    }

    public String getAnswerCode() {
        return this.answerCode;
    }

    public String getApprovalCode() {
        return this.approvalCode;
    }

    public String getAuthorisationType() {
        return this.authorisationType;
    }

    public PaymentCard getCard() {
        return this.card;
    }

    public String getCardHolderAuthentication() {
        return this.cardHolderAuthentication;
    }

    public String getMerchantId() {
        return this.merchantId;
    }

    public String getPaymentSTAN() {
        return this.paymentSTAN;
    }

    public String getReceiptNumber() {
        return this.receiptNumber;
    }

    public String getRequestId() {
        return this.requestId;
    }

    public String getReturnCode() {
        return this.returnCode;
    }

    /**
     * Returns the inherited timestamp field; this class declares no timestamp of its own.
     */
    public String getTimestamp() {
        return this.timestamp;
    }

    public String getToken() {
        return this.token;
    }

    public String getTrxReferenceNumber() {
        return this.trxReferenceNumber;
    }

    public String getWorkstationId() {
        return this.workstationId;
    }

    public PaymentResult merchantId(final String merchantId) {
        this.merchantId = merchantId;
        return this;
    }

    public PaymentResult paymentSTAN(final String paymentSTAN) {
        this.paymentSTAN = paymentSTAN;
        return this;
    }

    public PaymentResult receiptNumber(final String receiptNumber) {
        this.receiptNumber = receiptNumber;
        return this;
    }

    public PaymentResult requestId(final String requestId) {
        this.requestId = requestId;
        return this;
    }

    public PaymentResult returnCode(final String returnCode) {
        this.returnCode = returnCode;
        return this;
    }

    /**
     * Prints the superclass string first, then every own field through its plain accessor.
     */
    public String toString() {
        String superString = super.toString();
        return "PaymentResult(super=" + superString + ", paymentSTAN=" + this.paymentSTAN() + ", amount=" + this.amount() + ", acquirerId=" + this.acquirerId() + ", requestId=" + this.requestId() + ", card=" + this.card() + ", receiptNumber=" + this.receiptNumber() + ", merchantId=" + this.merchantId() + ", cardHolderAuthentication=" + this.cardHolderAuthentication() + ", authorisationType=" + this.authorisationType() + ", approvalCode=" + this.approvalCode() + ", actionCode=" + this.actionCode() + ", returnCode=" + this.returnCode() + ", answerCode=" + this.answerCode() + ", workstationId=" + this.workstationId() + ", trxReferenceNumber=" + this.trxReferenceNumber() + ", token=" + this.token() + ", cardToken=" + this.cardToken() + ")";
    }

    public PaymentResult token(final String token) {
        this.token = token;
        return this;
    }

    public PaymentResult trxReferenceNumber(final String trxReferenceNumber) {
        this.trxReferenceNumber = trxReferenceNumber;
        return this;
    }

    public PaymentResult workstationId(final String workstationId) {
        this.workstationId = workstationId;
        return this;
    }

    public String acquirerId() {
        return this.acquirerId;
    }

    public String actionCode() {
        return this.actionCode;
    }

    public Money amount() {
        return this.amount;
    }

    public String answerCode() {
        return this.answerCode;
    }

    public String approvalCode() {
        return this.approvalCode;
    }

    public String authorisationType() {
        return this.authorisationType;
    }

    public PaymentCard card() {
        return this.card;
    }

    public String cardHolderAuthentication() {
        return this.cardHolderAuthentication;
    }

    public String cardToken() {
        return this.cardToken;
    }

    public String merchantId() {
        return this.merchantId;
    }

    public String paymentSTAN() {
        return this.paymentSTAN;
    }

    public String receiptNumber() {
        return this.receiptNumber;
    }

    public String requestId() {
        return this.requestId;
    }

    public String returnCode() {
        return this.returnCode;
    }

    public String token() {
        return this.token;
    }

    public String trxReferenceNumber() {
        return this.trxReferenceNumber;
    }

    public String workstationId() {
        return this.workstationId;
    }

    /**
     * Unlike the other setters this returns void and cannot be chained; when either argument is
     * null it leaves any earlier amount unchanged instead of clearing it.
     */
    public void amount(BigDecimal amountVal, Currency stdCurrency) {
        if (amountVal != null && stdCurrency != null) {
            this.amount = new Money(amountVal, stdCurrency);
        }

    }

    /**
     * Uses the state's textual form as the error code and leaves the error text null.
     */
    public static PaymentResult failure(ResultState state) {
        PaymentResult result = new PaymentResult();
        result.errorCode = state.toString();
        result.state = state;
        return result;
    }

    /**
     * The state is always FAILURE here; the code and text are stored as given, nulls included.
     */
    public static PaymentResult failure(String errorCode, String errorText) {
        PaymentResult result = new PaymentResult();
        result.state = ResultState.FAILURE;
        result.errorCode = errorCode;
        result.errorText = errorText;
        return result;
    }

}
