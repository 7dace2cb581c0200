/*
 * Builds CardServiceRequest messages, which Simple XML serializes under the CardServiceRequest
 * root, for payments, refunds, reversals, preauthorizations, advices, gift cards, card reads,
 * aborts, ticket reprints and repeats. Most payment factories call buildPaymentRequest, which
 * fills POS data, card-read options and a static shared private-data builder from the Payment and
 * ExternalTerminal. They then add parts specific to their type, such as the original transaction,
 * card circuits or card value. Every public factory first replaces privateDataBuilder with a fresh
 * builder, then lets addPasswordLevelToPrivateData write into it, and only after that builds it
 * into the request, so this order must hold.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.request.CardReadRequest;
import eu.elnerex.mapi.core.payment.CardCircuit;
import eu.elnerex.mapi.core.payment.CardCircuitStateType;
import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.payment.SocketMode;
import eu.elnerex.mapi.core.payment.receipt.AdditionalReceiptTextRequest;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.Id;
import eu.elnerex.mapi.opi.de.payment.administration.NFCData;
import eu.elnerex.mapi.opi.de.payment.machine.AdditionalReceiptText;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import java.util.stream.Collectors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.stream.Collectors;

import text.util.StringUtils;
import text.util.ValueChecks;

@Root(name = "CardServiceRequest")
public class CardServiceRequest
extends Request
{
    /**
     * Optional XML element. Only cardCircuit and sale set it, so other request kinds leave it out
     * of the output.
     */
    @Element(name = "CardCircuitCollection", required = false)
    protected CardCircuitCollection cardCircuitCollection;


    /**
     * Optional card data element. Only sale sets it, and only when the payment carries card
     * information.
     */
    @Element(name = "CardValue", required = false)
    protected CardValue cardValue;

    /**
     * Optional element that points back to an earlier transaction. The advice, extended
     * preauthorization and reversal factories create it only when a transaction id or approval
     * code is present.
     */
    @Element(name = "OriginalTransaction", required = false)
    protected OriginalTransaction originalTransaction;

    // Shared builder, reset at the start of every factory method
    private static DefaultPrivateData.DefaultPrivateDataBuilder privateDataBuilder;

    /**
     * Defaults the type to CARD_PAYMENT. Every factory overwrites it, either through the Builder
     * or by direct assignment.
     */
    private CardServiceRequest() {
        requestType = RequestType.CARD_PAYMENT;
    }

    /**
     * Builds an ABORT_REQUEST that carries only the language code, the password level and a
     * freshly generated request id. elmeTunnelCallback is the string "true" only for
     * SocketMode.SINGLE and "false" for any other mode, including null.
     */
    public static CardServiceRequest abort(String workStationID, SocketMode socketMode, ExternalTerminal terminal) {
        POSData.POSDataBuilder posDataBuilder = POSData.builder();

        // Must run before addPasswordLevelToPrivateData. Otherwise the password level would land
        // in the builder left over from the previous request.
        CardServiceRequest.privateDataBuilder = DefaultPrivateData.builder();

        if (terminal.languageCode() != null) {
            posDataBuilder.languageCode(terminal.languageCode().value());
        }
        addPasswordLevelToPrivateData(terminal);

        return newBuilder().workStationID(workStationID).requestType(RequestType.ABORT_REQUEST).posData(posDataBuilder.build()).requestId(Id.generate()).privateData(CardServiceRequest.privateDataBuilder.build()).elmeTunnelCallback(SocketMode.SINGLE.equals(socketMode) ? "true" : "false").build();
    }

    /**
     * Adds an OriginalTransaction only when a transaction id or an approval code exists. Both
     * later checks depend on that guard, so the object is never dereferenced while null. Example:
     * transactionId "123" with no approvalCode gives an element with stan "123" and no aid.
     */
    private static void addOriginalTransactionToRequest(CardServiceRequest build, Payment source) {
        if (ValueChecks.isNotNull(source.transactionId()) || ValueChecks.isNotNull(source.approvalCode())) {
            build.originalTransaction = new OriginalTransaction();
        }
        if (ValueChecks.isNotNull(source.transactionId())) {
            build.originalTransaction.stan(source.transactionId());
        }
        if (ValueChecks.isNotNull(source.approvalCode())) {
            build.originalTransaction.aid(source.approvalCode());
        }
    }

    /**
     * Writes into the static privateDataBuilder rather than into a parameter. Callers must have
     * reset it for the current request and must build it afterwards; a null passwordLevel adds
     * nothing.
     */
    private static void addPasswordLevelToPrivateData(ExternalTerminal terminal) {
        if (terminal.passwordLevel() != null) {
            privateDataBuilder.passwordLevel(terminal.passwordLevel().value());
        }
    }

    public static CardServiceRequest authorisationByVoice(Payment payment, String workStationID, SocketMode socketMode, ExternalTerminal terminal) {
        return buildPaymentRequest(payment, workStationID, socketMode, terminal, RequestType.AUTHORISATION_BY_VOICE);
    }

    /**
     * Shared core of the payment factories. It turns Payment and terminal fields into POS data,
     * private data, merchandise data and card-read options, and copies only the fields that are
     * non-empty or non-null. Some fields apply only to certain request types. The request id comes
     * from the payment, not from Id.generate.
     */
    private static CardServiceRequest buildPaymentRequest(Payment payment, String workStationID, SocketMode socketMode, ExternalTerminal terminal, RequestType requestType) {
        POSData.POSDataBuilder posDataBuilder = POSData.builder();

        CardServiceRequest.privateDataBuilder = DefaultPrivateData.builder();

        CardRead.CardReadBuilder cardReadBuilder = CardRead.builder();

        MerchandiseDataContainer.MerchandiseDataContainerBuilder merchandiseDataBuilder = MerchandiseDataContainer.builder();

        if (StringUtils.isNotEmpty(payment.posTimestamp())) {
            posDataBuilder.timestamp(payment.posTimestamp());
        }
        if (terminal.languageCode() != null) {
            posDataBuilder.languageCode(terminal.languageCode().value());
        }

        // Copied without any check, unlike the other fields, so a null last receipt number goes
        // straight to the builder.
        CardServiceRequest.privateDataBuilder.lastReceiptNumber(payment.lastReceiptNumber());

        if (StringUtils.isNotEmpty(payment.merchantReference())) {
            merchandiseDataBuilder.merchandiseData(payment.merchantReference());
        }
        if (StringUtils.isNotEmpty(payment.merchantReferenceIdentifier())) {
            merchandiseDataBuilder.merchandiseTag(payment.merchantReferenceIdentifier());
        }
        if (StringUtils.isNotEmpty(payment.additionalHostData())) {
            CardServiceRequest.privateDataBuilder.additionalHostData(payment.additionalHostData());
        }
        if (StringUtils.isNotEmpty(payment.voiceReferralAID())) {
            CardServiceRequest.privateDataBuilder.voiceReferralAID(payment.voiceReferralAID());
        }
        if (StringUtils.isNotEmpty(terminal.merchantEmailAddress())) {
            CardServiceRequest.privateDataBuilder.merchantEmailAddress(terminal.merchantEmailAddress());
        }
        if (StringUtils.isNotEmpty(terminal.customerEmailAddress())) {
            CardServiceRequest.privateDataBuilder.customerEmailAddress(terminal.customerEmailAddress());
        }
        if (payment.additionalReceiptTextRequestList() != null && payment.additionalReceiptTextRequestList().size() != 0) {
            // Each AdditionalReceiptTextRequest becomes one AdditionalReceiptText. A null or empty
            // list adds nothing.
            CardServiceRequest.privateDataBuilder.additionalText(payment.additionalReceiptTextRequestList().stream().map((AdditionalReceiptTextRequest additionalReceiptTextDto) -> buildAdditionalReceiptText(additionalReceiptTextDto)).collect(Collectors.toList()));
        }

        if (StringUtils.isNotEmpty(payment.paymentCorrelationId())) {
            CardServiceRequest.privateDataBuilder.paymentCorrelationId(payment.paymentCorrelationId());
        }
        // Partial approval is forwarded only for SALE payments, whatever the request type.
        if (ValueChecks.isNotNull(terminal.partialApprovalAllowed()) && Payment.Type.SALE.equals(payment.type())) {
            CardServiceRequest.privateDataBuilder.partialApprovalAllowed(terminal.partialApprovalAllowed());
        }
        if (payment.sendDigitalReceiptURL() != null) {
            CardServiceRequest.privateDataBuilder.sendDigitalReceiptURL(payment.sendDigitalReceiptURL());
        }
        if (payment.receiptMode() != null) {
            CardServiceRequest.privateDataBuilder.receiptMode(payment.receiptMode().name());
        }
        // Runs after the payment's receipt mode, so when both are set the terminal's mode replaces
        // the payment's.
        if (terminal.receiptMode() != null) {
            CardServiceRequest.privateDataBuilder.receiptMode(terminal.receiptMode().name());
        }
        // Age verification goes into private data only for CARD_PAYMENT, and only when both the
        // wrapper and its value are non-null.
        if (RequestType.CARD_PAYMENT.equals(requestType) && ValueChecks.isNotNull(payment.ageVerification()) && ValueChecks.isNotNull(payment.ageVerification().value())) {
            CardServiceRequest.privateDataBuilder.ageVerification(payment.ageVerification());
        }
        // The hash algorithm is set on card read only for CARD_PAYMENT, PAYMENT_REFUND and
        // CARD_PREAUTHORIZATION. Hash data is sent only for refunds.
        if ((RequestType.CARD_PAYMENT.equals(requestType) || RequestType.PAYMENT_REFUND.equals(requestType) || RequestType.CARD_PREAUTHORIZATION.equals(requestType)) && ValueChecks.isNotNull(payment.hashAlgorithm())) {
            cardReadBuilder.hashAlgorithm(payment.hashAlgorithm().value());
        }
        if (RequestType.PAYMENT_REFUND.equals(requestType) && ValueChecks.isNotNull(payment.hashData())) {
            CardServiceRequest.privateDataBuilder.hashData(payment.hashData());
        }
        // The account is wrapped as a one-element unmodifiable list, and only for CARD_PAYMENT,
        // PAYMENT_REFUND, TIP and AUTHORISATION_BY_VOICE requests.
        if (ValueChecks.isNotNull(payment.account()) && (RequestType.CARD_PAYMENT.equals(requestType) || RequestType.PAYMENT_REFUND.equals(requestType) || RequestType.TIP.equals(requestType) || RequestType.AUTHORISATION_BY_VOICE.equals(requestType))) {
            ArrayList accounts = new ArrayList<>(1);
            Object account = payment.account();
            Objects.requireNonNull(account);
            accounts.add(account);
            privateDataBuilder.accounts(Collections.unmodifiableList(accounts));
        }
        addPasswordLevelToPrivateData(terminal);
        // The private-data builder receives the merchandise container and card-read options only
        // here, at build time. Any change to privateDataBuilder after this line does not reach the
        // request.
        return newBuilder().requestType(requestType).amount(payment.amount())
        		.workStationID(workStationID)
				.posData(posDataBuilder.build())
				.privateData(CardServiceRequest.privateDataBuilder.merchandiseDataContainer(merchandiseDataBuilder.build()).cardRead(cardReadBuilder.build()).build())
				.elmeTunnelCallback(SocketMode.SINGLE.equals(socketMode) ? "true" : "false")
				.requestId(payment.requestId()).build();
    }

    /**
     * Builds a CARD_PAYMENT and restricts it to a single card circuit. The collection holds the
     * enum name of that circuit and the state ACCEPTED.
     */
    public static CardServiceRequest cardCircuit(Payment payment, CardCircuit cardCircuit, String workStationID, SocketMode socketMode, ExternalTerminal terminal) {
        CardServiceRequest build = buildPaymentRequest(payment, workStationID, socketMode, terminal, RequestType.CARD_PAYMENT);

        build.cardCircuitCollection = new CardCircuitCollection();

        build.cardCircuitCollection.cardCircuits.add(cardCircuit.name());

        build.cardCircuitCollection.cardCircuitState = CardCircuitStateType.ACCEPTED.toString();

        return build;
    }

    /**
     * Builds a CARD_READ by setting fields directly instead of using the Builder. Contactless,
     * magnetic stripe and chip reading are always enabled. NFC data, age verification, hash
     * algorithm and customer salt index are added only when the CardReadRequest supplies them.
     */
    public static CardServiceRequest cardRead(String workStationID, SocketMode socketMode, ExternalTerminal terminal, CardReadRequest cardReadRequest) {
        CardServiceRequest build = new CardServiceRequest();

        POSData.POSDataBuilder posDataBuilder = POSData.builder();

        CardRead.CardReadBuilder cardReadBuilder = CardRead.builder();

        CardServiceRequest.privateDataBuilder = DefaultPrivateData.builder();

        if (terminal.languageCode() != null) {
            posDataBuilder.languageCode(terminal.languageCode().value());
        }
        build.requestType = RequestType.CARD_READ;
        build.elmeTunnelCallback = SocketMode.SINGLE.equals(socketMode) ? "true" : "false";
        
        cardReadBuilder.contactless(Boolean.TRUE).magneticStripe(Boolean.TRUE).chip(Boolean.TRUE);
        
        // The NFC element goes into private data only when a Mifare UID read is requested;
        // otherwise it is left out.
        if(cardReadRequest.readMifareUID())
        	CardServiceRequest.privateDataBuilder.nfcData(new NFCData(Boolean.TRUE));
        	
        if(!ValueChecks.isNull(cardReadRequest.ageVerification()) && !ValueChecks.isNull(cardReadRequest.ageVerification().value()))
            CardServiceRequest.privateDataBuilder.ageVerification(cardReadRequest.ageVerification());
        
        if(cardReadRequest.hashAlgorithm() != null)
        	cardReadBuilder.hashAlgorithm(cardReadRequest.hashAlgorithm().value());
        
        if(StringUtils.isNotEmpty(cardReadRequest.customerSaltIndex()))
    		cardReadBuilder.customerSaltIndex(cardReadRequest.customerSaltIndex());
        
        addPasswordLevelToPrivateData(terminal);
        
        // Card-read options live inside the private data, so they are attached just before the
        // private data is built.
        build.privateData = CardServiceRequest.privateDataBuilder.cardRead(cardReadBuilder.build()).build();
        
        build.workStationID = workStationID;
        
        build.posData = posDataBuilder.build();
        // Card reads get a newly generated id, because no Payment supplies one here.
        build.requestId = Id.generate();

        return build;
    }

    /**
     * Same as the payment core with type EXTENDED_FINANCIAL_ADVICE, plus the original transaction
     * reference when one exists.
     */
    public static CardServiceRequest extendedFinancialAdvice(Payment payment, String workStationID, SocketMode socketMode, ExternalTerminal terminal) {
    	CardServiceRequest build = buildPaymentRequest(payment, workStationID, socketMode, terminal, RequestType.EXTENDED_FINANCIAL_ADVICE);
    	addOriginalTransactionToRequest(build, payment);
    	return build;
    }

    /**
     * Like the advice factories, this links back to the earlier transaction through stan and aid.
     */
    public static CardServiceRequest extendedPreauthorization(Payment payment, String workStationID, SocketMode socketMode, ExternalTerminal terminal) {
        CardServiceRequest build = buildPaymentRequest(payment, workStationID, socketMode, terminal, RequestType.CARD_EXTENDED_PREAUTHORIZATION);
        addOriginalTransactionToRequest(build, payment);
        return build;
    }

    public static CardServiceRequest financialAdvice(Payment payment, String workStationID, SocketMode socketMode, ExternalTerminal terminal) {
    	CardServiceRequest build = buildPaymentRequest(payment, workStationID, socketMode, terminal, RequestType.FINANCIAL_ADVICE);
    	addOriginalTransactionToRequest(build, payment);
    	return build;
    }

    public static CardServiceRequest giftCardActivation(Payment payment, String workStationID, SocketMode socketMode, ExternalTerminal terminal) {
        return buildPaymentRequest(payment, workStationID, socketMode, terminal, RequestType.GIFT_CARD_ACTIVATION);
    }

    public static CardServiceRequest giftCardBalance(Payment payment, String workStationID, SocketMode socketMode, ExternalTerminal terminal) {
        return buildPaymentRequest(payment, workStationID, socketMode, terminal, RequestType.GIFT_CARD_BALANCE);
    }

    private static AdditionalReceiptText buildAdditionalReceiptText(AdditionalReceiptTextRequest additionalReceiptTextRequest) {
        // Joins the text lines with newlines and uses the device target's description as the
        // target. Example: lines ["Thank you", "Visit again"] become "Thank you\nVisit again".
        return AdditionalReceiptText.builder().text(additionalReceiptTextRequest.text().stream().collect(Collectors.joining("\n")).toString()).deviceTarget(additionalReceiptTextRequest.receiptDeviceTarget().description()).build();
    }

    /**
     * Each call returns a fresh Builder wrapping a new instance, and it yields one request.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    public static CardServiceRequest preauthorization(Payment payment, String workStationID, SocketMode socketMode, ExternalTerminal terminal) {
    	return buildPaymentRequest(payment, workStationID, socketMode, terminal, RequestType.CARD_PREAUTHORIZATION);
    }

    public static CardServiceRequest refund(Payment payment, String workStationID, SocketMode socketMode, ExternalTerminal terminal) {
    	return buildPaymentRequest(payment, workStationID, socketMode, terminal, RequestType.PAYMENT_REFUND);
    }

    /**
     * Builds a REPEAT_LAST_MESSAGE that carries an empty POSData, a generated id and private data
     * holding at most the password level.
     */
    public static CardServiceRequest repeatLastPayment(String workStationID, SocketMode socketMode, ExternalTerminal terminal) {
    	privateDataBuilder = DefaultPrivateData.builder();
    	
    	addPasswordLevelToPrivateData(terminal);
    	
		CardServiceRequest request = new CardServiceRequest();
		request.requestType = RequestType.REPEAT_LAST_MESSAGE;
		request.elmeTunnelCallback = SocketMode.SINGLE.equals(socketMode) ? "true" : "false";
		request.posData = new POSData();
		request.requestId = Id.generate();
		request.privateData = privateDataBuilder.build();
		
    	return request;
    }

    /**
     * Builds a TICKET_REPRINT. The merchant and customer email addresses are included only when
     * they are non-empty, so the terminal can direct the reprinted receipt.
     */
    public static CardServiceRequest retrieveLastTicket(String workStationID, SocketMode socketMode, ExternalTerminal terminal) {
    	privateDataBuilder = DefaultPrivateData.builder();
    	
		if(StringUtils.isNotEmpty(terminal.merchantEmailAddress()))
			privateDataBuilder.merchantEmailAddress(terminal.merchantEmailAddress());
		
		if(StringUtils.isNotEmpty(terminal.customerEmailAddress()))
			privateDataBuilder.customerEmailAddress(terminal.customerEmailAddress());
		
		addPasswordLevelToPrivateData(terminal);

    	return 
    			newBuilder()
    			.requestType(RequestType.TICKET_REPRINT)
    			.elmeTunnelCallback(SocketMode.SINGLE.equals(socketMode) ? "true" : "false")
    			.posData(new POSData()).requestId(Id.generate())
    			.workStationID(workStationID)
    			.privateData(privateDataBuilder.build()).build();
    }

    /**
     * Builds a PAYMENT_REVERSAL. When both an original request type and an approval code are
     * present, the approval code goes into an ExternalTransaction in private data instead of into
     * aid. The stan is still set from the transaction id.
     */
    public static CardServiceRequest reversal(Payment payment, String workStationID, SocketMode socketMode, ExternalTerminal terminal) {
        CardServiceRequest build = buildPaymentRequest(payment, workStationID, socketMode, terminal, RequestType.PAYMENT_REVERSAL);

        if (ValueChecks.isNotNull(payment.transactionId()) || ValueChecks.isNotNull(payment.approvalCode())) {
            build.originalTransaction = new OriginalTransaction();
        }
        if (ValueChecks.isNotNull(payment.transactionId())) {
            build.originalTransaction.stan(payment.transactionId());
        }
        // The cast holds because buildPaymentRequest always builds privateData from
        // DefaultPrivateData.builder.
        if (ValueChecks.isNotNull(payment.originalTransactionRequestType()) && ValueChecks.isNotNull(payment.approvalCode())) {
            ((DefaultPrivateData) build.privateData).externalTransaction = new ExternalTransaction(payment.approvalCode(), payment.originalTransactionRequestType().value());
            // Returns early so that the approval code is not also written as aid on the original
            // transaction.
            return build;
        } else if (ValueChecks.isNotNull(payment.approvalCode())) {
            build.originalTransaction.aid(payment.approvalCode());
        }
        return build;
    }

    /**
     * Builds a CARD_PAYMENT and then replaces its POS data. The new POSData keeps only the
     * timestamp and merchant reference from the first build, then adds the pre-selected card flag,
     * tip, cashback and language code.
     */
    public static CardServiceRequest sale(Payment payment, String workStationID, boolean usePreSelectedCard, SocketMode socketMode, ExternalTerminal terminal) {
        CardServiceRequest build = buildPaymentRequest(payment, workStationID, socketMode, terminal, RequestType.CARD_PAYMENT);

        // build.posData is never null here, because Builder.build fills in an empty POSData when
        // none was set.
        POSData.POSDataBuilder posDataBuilder = POSData.builder().timestamp(build.posData.getTimestamp()).merchantReference(build.posData.getMerchantReference());

        if (usePreSelectedCard) {
            posDataBuilder.usePreSelectedCard(true);
        }

        Money tipAmount = payment.tipAmount();
        if (tipAmount != null) {
            posDataBuilder.tipAmount(tipAmount.value());
        }
        Money cashBackAmount = payment.cashBackAmount();
        if (cashBackAmount != null) {
            posDataBuilder.cashBackAmount(cashBackAmount.value());
        }
        // The language code has to be set again, because the rebuilt POSData does not copy it from
        // the first build.
        if (terminal.languageCode() != null) {
            posDataBuilder.languageCode(terminal.languageCode().value());
        }

        // An explicit list of circuit enums takes precedence, and only their names are kept.
        // Otherwise a ready-made collection is used. Both branches use the requested circuit
        // state.
        if (payment.cardCircuitCollectionRequest() != null) {
            if (!ValueChecks.isNull(payment.cardCircuitCollectionRequest().cardCircuits())) {
                build.cardCircuitCollection = new CardCircuitCollection(payment.cardCircuitCollectionRequest().cardCircuits().stream().map(cardCircuit -> cardCircuit.name()).collect(Collectors.toUnmodifiableList()), payment.cardCircuitCollectionRequest().cardCircuitState().toString());
            } else if (!ValueChecks.isNull(payment.cardCircuitCollectionRequest().cardCircuitCollection())) {
                build.cardCircuitCollection = new CardCircuitCollection(payment.cardCircuitCollectionRequest().cardCircuitCollection(), payment.cardCircuitCollectionRequest().cardCircuitState().toString());

            }
        }

        if (payment.cardInformation() != null) {
            // Only the PAN, CVV2 and expiry date are passed on. The four positions in between are
            // null, and the leading flag is TRUE.
            build.cardValue = new CardValue(Boolean.TRUE, payment.cardInformation().cardPan(), payment.cardInformation().cvv2(), null, null, null, null, payment.cardInformation().expiryDate());
        }
        build.posData = posDataBuilder.build();

        return build;
    }

    public String requestId() {
        return this.requestId;
    }

    @Override
    public String toString() {
        // Output starts with "CardPaymentRequest{" whatever the request type. It reads totalAmount
        // directly, so that field must be set when this is called.
        return new StringBuilder("CardPaymentRequest{").append("posData=").append(posData).append(", requestType=").append(requestType).append(", requestId=").append(requestId).append(", value=").append(totalAmount.amount()).append(", currency=").append(totalAmount.currency() + '}').toString();
    }

    /**
     * Fills a CardServiceRequest in place through the parent builder's setters and those defined
     * here, and hands it out once.
     */
    public static class Builder
    extends Request.Builder<CardServiceRequest.Builder, CardServiceRequest>
    {
        public Builder() {
            super(new CardServiceRequest());
        }

        /**
         * Ensures posData is never null, then clears instance so the builder cannot change the
         * request after handing it out. Any later call on the same Builder would operate on null.
         */
        public CardServiceRequest build() {
            if (instance.posData == null) {
                instance.posData = new POSData();
            }
            CardServiceRequest built = instance;
            instance = null;
            return built;
        }

        public Builder requestId(String requestId) {
            instance.requestId = requestId;
            return this;
        }

        public Builder requestType(RequestType requestType) {
            instance.requestType = requestType;
            return this;
        }
    }

    /**
     * Entry point for the merged callback classes (MappingFunction, FilterPredicate,
     * DispatchConsumer, MultiPurposeCallback, CallbackDispatcher, TaskRunner).
     */
    public static AdditionalReceiptText a(AdditionalReceiptTextRequest additionalReceiptTextRequest) {
        // Delegates to buildAdditionalReceiptText with no extra logic, so it joins lines with "\n"
        // in the same way.
        return buildAdditionalReceiptText(additionalReceiptTextRequest);
    }
}
