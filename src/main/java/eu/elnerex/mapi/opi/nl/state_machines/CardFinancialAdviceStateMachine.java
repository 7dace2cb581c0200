/*
 * Runs a card financial advice exchange with the terminal as a state machine. The builder stores
 * the FinancialAdviceRequest, and getServiceRequest turns it into a CardServiceRequest. The parsed
 * CardServiceResponse is kept in the shared context, where the receipt, display and result
 * handlers read it. handleServiceResponse picks the following state from the authorisation flags
 * in the response. handleReturningResult logs the outcome, reports success or error to the token
 * service delegate and moves to STOPPING_STATE_MACHINE. The advice request must be set through the
 * builder before getServiceRequest runs, because that method dereferences it without a null check.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import app.group.MappingFunction;

import com.brideto.devicedriverlib.drivers.DispatchConsumer;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.TransactionDeclineInformation;
import eu.elnerex.mapi.core.api.request.FinancialAdviceRequest;
import eu.elnerex.mapi.core.api.response.result.TokenResult;
import eu.elnerex.mapi.core.payment.EReceiptRequest;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.opi.core.preAuthorisation.PreAuthReference;
import eu.elnerex.mapi.opi.core.token.TokenServiceDelegate;
import eu.elnerex.mapi.opi.nl.property_resolver.PropertyExpression;
import eu.elnerex.mapi.opi.nl.property_resolver.PropertyResolver;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.EReceiptAdditionalText;
import eu.elnerex.mapi.opi.nl.transfer_objects.OverallResultType;
import eu.elnerex.mapi.opi.nl.transfer_objects.Tender;
import eu.elnerex.mapi.opi.nl.transfer_objects.TextLine;
import eu.elnerex.mapi.opi.nl.transfer_objects.TotalAmount;

import text.util.StringUtils;
import text.util.ValueChecks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

public class CardFinancialAdviceStateMachine extends AbstractOpiNlStateMachine<CardFinancialAdviceStateMachine, CardServiceResponse> {

    /**
     * Written only by setFinancialAdviceRequest, which the Builder calls on the machine under
     * construction; getServiceRequest reads it directly, so it must be set before the service
     * request is built.
     */
    private FinancialAdviceRequest financialAdviceRequest;
    private final List<EReceiptAdditionalText> additionalTextList;

    public CardFinancialAdviceStateMachine() {
        super();
        additionalTextList = new ArrayList<>();
    }

    /**
     * Wraps the single cashier line in a one-element list because the delegate's terminal output
     * call takes a list; reached through showCashierText and e.
     */
    private void showTerminalText(String cashierText) {
        context().tokenServiceDelegate().showTerminalOutput(Collections.singletonList(cashierText));
    }

    /**
     * Converts the protocol text lines with the inherited convertTextlines and wraps them in a
     * PaymentReceipt, so the customer, merchant and journal print handlers all build receipts the
     * same way.
     */
    private PaymentReceipt paymentReceipt(List<TextLine> textLineList) {
        return PaymentReceipt.builder().formattedTextLines(convertTextlines(textLineList)).build();
    }

    private void startStateMachine() {
        start();
    }

    /**
     * Builds the outgoing request from the stored advice request, reusing the context's private
     * data and POS data builders, so values written here also stay on the shared context.
     */
    @Override
    public AbstractServiceRequest getServiceRequest(OpiNlStateMachineContext context) {
        var request = CardServiceRequest.builder();
        // Environment and pre-auth reference are always copied; if preAuthReferenceRequest()
        // returns null, this chain throws NullPointerException before any request is built.
        final var privateData = context.privateData()
            .environment(financialAdviceRequest.environment().value)
            .preAuthReference(new PreAuthReference(financialAdviceRequest.preAuthReferenceRequest().version(), financialAdviceRequest.preAuthReferenceRequest().authReference()));

        // Each optional field is copied only when present, so a missing e-receipt text list,
        // Eichrecht value or cancellation reason leaves whatever the context's private data
        // builder already holds.
        if (ValueChecks.isSet(financialAdviceRequest.eReceiptAdditionalTextRequestList())) {
            privateData
                .eReceiptAdditionalText(financialAdviceRequest.eReceiptAdditionalTextRequestList());
        }
        if (ValueChecks.isSet(financialAdviceRequest.germanEichrecht())) {
            privateData.germanEichreicht(financialAdviceRequest.germanEichrecht());
        }
        if (financialAdviceRequest.financialAdviceCancellationReasonCode() != null) {
            privateData
                .reasonCode(financialAdviceRequest.financialAdviceCancellationReasonCode().reasonCode());
        }
        // A null or empty merchant reference leaves the shared posData untouched; a non-empty one
        // is written into it, and the request below then carries that posData.
        if (StringUtils.isNotEmpty(financialAdviceRequest.merchantReference())) {
            context.posData().merchantReference(financialAdviceRequest.merchantReference());
        }
        return request
            .requestId(!ValueChecks.hasValue(financialAdviceRequest.requestId()) ? financialAdviceRequest.requestId() : String.valueOf(new Random().nextInt(Integer.MAX_VALUE)))
            .requestType(RequestType.CARD_FINANCIAL_ADVICE.value())
            .totalAmount(new TotalAmount(financialAdviceRequest.totalAmount().currency().getCurrencyCode(), financialAdviceRequest.totalAmount().value()))
            .workstationId(context().workstationId())
            .posData(context.posData())
            .privateData(privateData.build())
            .build();
    }

    /**
     * Tells handleServiceResponse which class xmlMapper should parse the terminal's reply into.
     */
    @Override
    public Class<CardServiceResponse> getServiceResponseClass() {
        return CardServiceResponse.class;
    }

    @Override
    public void handleCustomerDisplay() {
        // Customer display text is sent only when the device request carries customer display
        // output; the texts come from the inherited customerDisplayMainText and
        // customerDisplaySubText.
        if (context().deviceRequest().hasCustomerDisplayOutput()) {
            context().tokenServiceDelegate().showOnCustomerDisplay(customerDisplayMainText(), customerDisplaySubText());
        }
    }

    @Override
    public void handleDisplayCashier() {
        // The nested checks stop at the first missing level, so a device request without output or
        // without text lines shows nothing here. When a generic delegate is set it gets the lines;
        // the token service delegate is used only when no generic delegate exists.
        if (ValueChecks.isSet(context().deviceRequest().output())) {
            if (ValueChecks.isSet(context().deviceRequest().output().textLines())) {
                if (ValueChecks.isSet(context().delegate())) {
                    context().delegate().showTerminalOutputLines((List) context().deviceRequest().output().textLines().stream().map(new MappingFunction(14)).collect(Collectors.toList()));
                } else if (ValueChecks.isSet(context().tokenServiceDelegate())) {
                    context().tokenServiceDelegate().showTerminalOutputLines((List) context().deviceRequest().output().textLines().stream().map(new MappingFunction(14)).collect(Collectors.toList()));
                }
            }
        }
        // Whatever the inherited cashier display processing returns is passed to a
        // DispatchConsumer bound to this machine; an empty result does nothing.
        processCashierDisplayOutputDeviceRequest().ifPresent(new DispatchConsumer(5, this));
    }

    @Override
    public void handlePrintCustomerReceipt() {
        // Each print handler casts context() to OpiNlStateMachineContext to read its receipt
        // lines, so any other context type throws ClassCastException here.
        context().tokenServiceDelegate().printCustomerReceiptAndSignature(paymentReceipt(((OpiNlStateMachineContext) context()).customerReceipt()));
    }

    @Override
    public void handlePrintJournalReceipt() {
        context().tokenServiceDelegate().printJournalReceipt(paymentReceipt(((OpiNlStateMachineContext) context()).journalReceipt()));
    }

    @Override
    public void handlePrintMerchantReceipt() {
        context().tokenServiceDelegate().printMerchantReceiptAndSignature(paymentReceipt(((OpiNlStateMachineContext) context()).merchantReceipt()));
    }

    @Override
    public void handleReturningResult() {
        // Reads the response stored by handleServiceResponse, so this handler must run after that
        // one.
        final var cardServiceResponse = context().serviceResponse();
        final var logger = ElkLogger.instance();
        // The advice is always logged as a completed transaction, with the overall result value as
        // its result, whether it succeeded or not.
        logger.log(aavax.xml.stream.a_2.c((OpiNlStateMachineContext) context(), LogRequest.builder().transaction_type("financial advice"))
            .transaction_result(cardServiceResponse.overallResultType().value())
            .transaction_status(LogStatus.COMPLETED)
            .type(LogType.TRANSACTION)
            .build());

        // Fields shared by both outcomes. Decline information is built from the diagnosis module
        // plus the host and terminal decline reasons, and stays null when the response has no
        // diagnosis.
        final var resultBuilder = TokenResult.builder()
                .state(ResultState.from(cardServiceResponse.overallResultType().value()))
                .requestID(cardServiceResponse.requestId())
                .transactionDeclineInformation(cardServiceResponse.diagnosis() != null ? new TransactionDeclineInformation(
                        cardServiceResponse.diagnosis().module(), cardServiceResponse.diagnosis().hostDeclineReason(), cardServiceResponse.diagnosis().terminalDeclineReason()) : null);
        // Only SUCCESS adds tender data such as the print suppression flags and the card language.
        // The tender and its authorisation response are read without checks, so a success response
        // must carry both.
        if (OverallResultType.SUCCESS.equals(cardServiceResponse.overallResultType())) {
            Tender tender = cardServiceResponse.tender();
            TokenResult result = resultBuilder
                    .suppressPrintVat(tender.authorisationResponse().suppressPrintVat())
                    .suppressPrintAmount(tender.authorisationResponse().suppressPrintAmount())
                    .authorisationResponse(tender.authorisationResponse())
                    .cardLanguageCode(tender.languageCode())
                    .build();
            context().tokenServiceDelegate().onTokenSuccess(result);
        } else {
            TokenResult result = resultBuilder.build();
            // A delegate of the OPI core TokenServiceDelegate type also gets onTokenError, with an
            // equivalent result built from that package's TokenResult. Every delegate then gets
            // onError with FINANCIAL_ADVICE_MESSAGES_FAILED wrapping the core result.
            if (context().tokenServiceDelegate() instanceof TokenServiceDelegate) {
                ((TokenServiceDelegate) context().tokenServiceDelegate()).onTokenError(
                        eu.elnerex.mapi.opi.core.token.TokenResult.builder()
                                .state(ResultState.from(cardServiceResponse.overallResultType().value()))
                                .requestID(cardServiceResponse.requestId())
                                .transactionDeclineInformation(cardServiceResponse.diagnosis() != null ? new TransactionDeclineInformation(
                                        cardServiceResponse.diagnosis().module(), cardServiceResponse.diagnosis().hostDeclineReason(), cardServiceResponse.diagnosis().terminalDeclineReason()) : null)
                                .build()
                );
            }
            context().tokenServiceDelegate().onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.FINANCIAL_ADVICE_MESSAGES_FAILED, result));
        }
        // Reached on both branches, so the machine stops after reporting either outcome.
        this.nextState(OpiNlStateMachineStateType.STOPPING_STATE_MACHINE);
    }

    @Override
    public void handleServiceResponse() {
        // Parses the terminal's new message text into a CardServiceResponse and stores it in the
        // OPI context, where the print and result handlers later read it.
        final var serviceResponse = xmlMapper.convertToInstance(context().newTerminalMessageText(), getServiceResponseClass());
        ((OpiNlStateMachineContext) context()).serviceResponse(serviceResponse);
        nextState(OpiNlStateMachineStateType.PRINTING_RECEIPTS_AND_STORING_E_JOURNAL);
        // When the response asks for customer identification the machine goes to
        // ASKING_CUSTOMER_IDENTIFICATION; any other case, including an unresolvable flag, goes to
        // ASKING_SIGNATURE.
        if (requestCustomerIdentification(serviceResponse)) {
            nextState(OpiNlStateMachineStateType.ASKING_CUSTOMER_IDENTIFICATION);
        } else {
            nextState(OpiNlStateMachineStateType.ASKING_SIGNATURE);
        }
    }

    @Override
    public void handleStoreEJournal() {
        // Hands the context's electronic journal to the delegate as it is.
        context().tokenServiceDelegate().storeEJournal(context().eJournal());
    }

    @Override
    public void processEReceipt() {
        // The device request must carry output with an e-receipt, or this throws
        // NullPointerException. Only the URL and status are forwarded, and the third argument is
        // always null.
        final var eReceipt = context().deviceRequest().output().eReceipt();
        context().tokenServiceDelegate().eReceipt(new EReceiptRequest(
                eReceipt.url(), eReceipt.status(), null)
        );
    }

    @Override
    public boolean requestCustomerIdentification(CardServiceResponse serviceResponse) {
        // The resolver evaluates the flag through the tender and its authorisation response; when
        // it yields no value, false is returned.
        return PropertyResolver.resolve(new PropertyExpression<Boolean>() {
            @Override
            public Boolean execute() {
                return serviceResponse.tender().authorisationResponse().requestCustomerIdentification();
            }
        }).orElse(Boolean.FALSE);
    }

    @Override
    public boolean requestCustomerSignature(CardServiceResponse serviceResponse) {
        // Same resolution as requestCustomerIdentification, applied to the customer signature
        // flag, with false as the default.
        return PropertyResolver.resolve(new PropertyExpression<Boolean>() {
            @Override
            public Boolean execute() {
                return serviceResponse.tender().authorisationResponse().requestCustomerSignature();
            }
        }).orElse(Boolean.FALSE);
    }

    @Override
    public boolean requestMerchantSignature(CardServiceResponse serviceResponse) {
        // Same resolution again, for the merchant signature flag, with false as the default.
        return PropertyResolver.resolve(new PropertyExpression<Boolean>() {
            @Override
            public Boolean execute() {
                return serviceResponse.tender().authorisationResponse().requestMerchantSignature();
            }
        }).orElse(Boolean.FALSE);
    }

    /**
     * Static setter the Builder uses to store the advice request on the machine it is building.
     */
    public static void setFinancialAdviceRequest(CardFinancialAdviceStateMachine machine, FinancialAdviceRequest financialAdviceRequest) {
        machine.financialAdviceRequest = financialAdviceRequest;
    }

    /**
     * Static route to the private showTerminalText, used by e.
     */
    public static void showCashierText(CardFinancialAdviceStateMachine machine, String cashierText) {
        machine.showTerminalText(cashierText);
    }

    /**
     * The inherited builder creates the machine through createConstruction and holds it as
     * construction; callers must supply financialAdviceRequest before the flow builds its service
     * request.
     */
    public static class Builder extends AbstractTokenFlowBuilder<CardFinancialAdviceStateMachine, CardFinancialAdviceStateMachine.Builder, CardServiceResponse> {

        public Builder financialAdviceRequest(FinancialAdviceRequest financialAdviceRequest) {
            CardFinancialAdviceStateMachine.setFinancialAdviceRequest(construction, financialAdviceRequest);
            return this;
        }

        @Override
        public CardFinancialAdviceStateMachine createConstruction() {
            return new CardFinancialAdviceStateMachine();
        }
    }

    /**
     * Entry point for the merged callback classes (MappingFunction, FilterPredicate,
     * DispatchConsumer, MultiPurposeCallback, CallbackDispatcher, TaskRunner).
     */
    public static void e(CardFinancialAdviceStateMachine machine, String cashierText) {
        // Forwards to showCashierText, so the text reaches the token service delegate as a
        // one-element list.
        showCashierText(machine, cashierText);
    }
}
