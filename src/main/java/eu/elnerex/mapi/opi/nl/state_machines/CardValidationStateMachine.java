/*
 * Runs a card validation with the terminal as a state machine. getServiceRequest sends a
 * zero-amount EUR CardServiceRequest, adding a token item when a TokenPurpose was set. The parsed
 * CardServiceResponse in the shared context feeds the display, receipt and result handlers.
 * handleReturningResult logs the outcome as a terminal action, hands a success or error callback
 * to the AndroidMainLoopScheduler and moves to STOPPING_STATE_MACHINE. A FAILURE response that
 * carries flexo data is reported as a success. The static methods near the end forward to the
 * private helpers.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import app.group.MappingFunction;

import com.brideto.cashbox.model.devices.printer.MultiPurposeCallback;
import com.brideto.devicedriverlib.drivers.DispatchConsumer;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.TransactionDeclineInformation;
import eu.elnerex.mapi.core.api.request.TokenPurpose;
import eu.elnerex.mapi.core.api.response.result.TokenResult;
import eu.elnerex.mapi.core.api.response.result.TrackingToken;
import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.opi.core.shared_transfer_objects.PrivateData;
import eu.elnerex.mapi.opi.nl.property_resolver.PropertyResolver;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.OverallResultType;
import eu.elnerex.mapi.opi.nl.transfer_objects.Tender;
import eu.elnerex.mapi.opi.nl.transfer_objects.TextLine;
import eu.elnerex.mapi.opi.nl.transfer_objects.TokenItem;
import eu.elnerex.mapi.opi.nl.transfer_objects.TotalAmount;

import text.util.ValueChecks;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class CardValidationStateMachine extends AbstractOpiNlStateMachine<CardValidationStateMachine, CardServiceResponse> {

    /**
     * Optional: when null, no token item is sent and the request's private data stays empty.
     */
    private TokenPurpose tokenPurpose;

    public CardValidationStateMachine() {
        super();
    }

    private void showTerminalText(String cashierText) {
        context().tokenServiceDelegate().showTerminalOutput(Collections.singletonList(cashierText));
    }

    private void sendTokenSuccess(TokenResult result) {
        context().tokenServiceDelegate().onTokenSuccess(result);
    }

    /**
     * Receives the builder rather than a finished result and builds it here, reporting
     * CARD_VALIDATION_FAILED to onError.
     */
    private void sendTokenError(TokenResult.TokenResultBuilder tokenResult) {
        context().tokenServiceDelegate().onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.CARD_VALIDATION_FAILED, tokenResult.build()));
    }

    /**
     * These readers dereference the tender and its authorisation response directly, so a response
     * without them throws NullPointerException, unlike the resolver-based request methods below
     * that fall back to false.
     */
    private static Boolean readCustomerIdentification(CardServiceResponse serviceResponse) {
        return serviceResponse.tender().authorisationResponse().requestCustomerIdentification();
    }

    private static Boolean readCustomerSignature(CardServiceResponse serviceResponse) {
        return serviceResponse.tender().authorisationResponse().requestCustomerSignature();
    }

    private static Boolean readMerchantSignature(CardServiceResponse serviceResponse) {
        return serviceResponse.tender().authorisationResponse().requestMerchantSignature();
    }

    private PaymentReceipt paymentReceipt(List<TextLine> textLineList) {
        return PaymentReceipt.builder().formattedTextLines(convertTextlines(textLineList)).build();
    }

    @Override
    public AbstractServiceRequest getServiceRequest(OpiNlStateMachineContext context) {
        var request = CardServiceRequest.builder();
        // Starts a fresh PrivateData builder instead of the context's, so the only private data
        // sent is the token item, if there is one.
        final var privateData = PrivateData.builder();
        if (tokenPurpose != null) {
            // Every token item uses the fixed secret ID "Default" and the value of the configured
            // TokenPurpose.
            privateData.tokenItem(TokenItem.builder()
                .tokenPurpose(tokenPurpose.getValue())
                .secretID("Default")
                .build());
        }
        // Only attended terminals set includeFlexo to true on the shared posData; for other
        // terminals it is left as it is.
        if (context().terminal().isAttendedTerminal()) {
            context.posData().includeFlexo(Boolean.TRUE);
        }
        // The amount is fixed at EUR 0.00 for every validation, and requestTransactionInformation
        // is always set to true on the shared posData.
        return request.requestType(RequestType.CARD_VALIDATION.value())
            .totalAmount(new TotalAmount("EUR", new BigDecimal("0.00")))
            .workstationId(context().workstationId())
            .posData(context.posData().requestTransactionInformation(Boolean.TRUE))
            .privateData(privateData.build())
            .build();
    }

    @Override
    public Class<CardServiceResponse> getServiceResponseClass() {
        return CardServiceResponse.class;
    }

    @Override
    public void handleCustomerDisplay() {
        if (context().deviceRequest().hasCustomerDisplayOutput()) {
            context().tokenServiceDelegate().showOnCustomerDisplay(customerDisplayMainText(), customerDisplaySubText());
        }
    }

    @Override
    public void handleDisplayCashier() {
        // Text lines go only to the token service delegate; a device request without output or
        // without lines skips this step.
        if (ValueChecks.isSet(context().deviceRequest().output())) {
            if (ValueChecks.isSet(context().deviceRequest().output().textLines())) {
                context().tokenServiceDelegate().showTerminalOutputLines((List) context().deviceRequest().output().textLines().stream().map(new MappingFunction(14)).collect(Collectors.toList()));
            }
        }
        // Any value from the inherited cashier display processing goes to a DispatchConsumer bound
        // to this machine; an empty result does nothing.
        processCashierDisplayOutputDeviceRequest().ifPresent(new DispatchConsumer(6, this));
    }

    @Override
    public void handlePrintCustomerReceipt() {
        // The print handlers cast context() to OpiNlStateMachineContext, so any other context type
        // throws ClassCastException.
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
        final var cardServiceResponse = context().serviceResponse();
        final var logger = ElkLogger.instance();

        // Logged as a completed terminal action of type "card validation", whatever the overall
        // result is.
        logger.log(aavax.xml.stream.a_2.c((OpiNlStateMachineContext) context(), LogRequest.builder()
                .terminal_action_type("card validation"))
            .terminal_action_result(cardServiceResponse.overallResultType().value())
            .terminal_action_status(LogStatus.COMPLETED)
            .type(LogType.TERMINAL_ACTION)
            .build());

        // Shared fields for both paths. Decline information stays null when the response has no
        // diagnosis.
        final var resultBuilder = TokenResult.builder()
                .state(ResultState.from(cardServiceResponse.overallResultType().value()))
                .requestID(cardServiceResponse.requestId())
                .transactionDeclineInformation(cardServiceResponse.diagnosis() != null ? new TransactionDeclineInformation(
                        cardServiceResponse.diagnosis().module(), cardServiceResponse.diagnosis().hostDeclineReason(), cardServiceResponse.diagnosis().terminalDeclineReason()) : null);
        // The success path covers SUCCESS and also FAILURE when flexo data is present. For
        // example, a FAILURE response with flexo gets its state overridden to SUCCESS and reports
        // the card UID, while a FAILURE without flexo takes the error path.
        if (OverallResultType.SUCCESS.equals(cardServiceResponse.overallResultType()) || (OverallResultType.FAILURE.equals(cardServiceResponse.overallResultType()) && context().serviceResponse().flexo() != null)) {
            Tender tender = cardServiceResponse.tender();
            final var privateData = cardServiceResponse.privateData();
            TrackingToken trackingToken = null;
            // A tracking token is built only when the response has private data; its token item is
            // then read without a null check.
            if (privateData != null) {
                final var tokenItem = privateData.tokenItem();
                trackingToken = TrackingToken.builder()
                    .tokenPurpose(tokenItem.tokenPurpose())
                    .token(tokenItem.token())
                    .build();
            }
            // Overrides the state taken from the overall result, which only changes anything in
            // the FAILURE-with-flexo case.
            resultBuilder.state(ResultState.SUCCESS);
            TokenResult result = resultBuilder
                .authorisationResponse(tender.authorisationResponse())
                .cardLanguageCode(tender.languageCode())
                .trackingToken(trackingToken)
                .build();
            // The card UID is reported to the delegate before the success result is handed to the
            // scheduler.
            if (context().serviceResponse().flexo() != null)
                context().tokenServiceDelegate().cardUID(getCardUIDFromCardServiceResponse(cardServiceResponse));
            // Delivery goes through the main loop scheduler rather than straight to the delegate
            // from this method.
            AndroidMainLoopScheduler.instance().execute(new MultiPurposeCallback(this, result, 8));
        } else {
            // The builder is passed on unbuilt, matching the builder-typed sendTokenError and j.
            AndroidMainLoopScheduler.instance().execute(new MultiPurposeCallback(this, resultBuilder, 9));
        }
        // Reached on both paths, so the machine stops after scheduling either result.
        this.nextState(OpiNlStateMachineStateType.STOPPING_STATE_MACHINE);
    }

    @Override
    public void handleStoreEJournal() {
        context().tokenServiceDelegate().storeEJournal(context().eJournal());
    }

    @Override
    public boolean requestCustomerIdentification(CardServiceResponse serviceResponse) {
        // Resolves the flag through a CardResponseExpression over the response; false when the
        // resolver yields no value. The signature checks below follow the same pattern.
        return (Boolean) PropertyResolver.resolve(new CardResponseExpression(serviceResponse, 1)).orElse(Boolean.FALSE);
    }

    @Override
    public boolean requestCustomerSignature(CardServiceResponse serviceResponse) {
        return (Boolean) PropertyResolver.resolve(new CardResponseExpression(serviceResponse, 2)).orElse(Boolean.FALSE);
    }

    @Override
    public boolean requestMerchantSignature(CardServiceResponse serviceResponse) {
        return (Boolean) PropertyResolver.resolve(new CardResponseExpression(serviceResponse, 0)).orElse(Boolean.FALSE);
    }

    /**
     * Static setter the Builder uses to store the purpose on the machine under construction.
     */
    public static void setTokenPurpose(CardValidationStateMachine machine, TokenPurpose tokenPurpose) {
        machine.tokenPurpose = tokenPurpose;
    }

    public static void deliverTokenError(CardValidationStateMachine machine, TokenResult.TokenResultBuilder result) {
        machine.sendTokenError(result);
    }

    public static void deliverTokenSuccess(CardValidationStateMachine machine, TokenResult result) {
        machine.sendTokenSuccess(result);
    }

    public static void showCashierText(CardValidationStateMachine machine, String cashierText) {
        machine.showTerminalText(cashierText);
    }

    /**
     * These public statics return the raw flags from the read helpers, without the resolver and
     * its false default.
     */
    public static Boolean isCustomerIdentificationRequested(CardServiceResponse serviceResponse) {
        return CardValidationStateMachine.readCustomerIdentification(serviceResponse);
    }

    public static Boolean isCustomerSignatureRequested(CardServiceResponse serviceResponse) {
        return CardValidationStateMachine.readCustomerSignature(serviceResponse);
    }

    public static Boolean isMerchantSignatureRequested(CardServiceResponse serviceResponse) {
        return CardValidationStateMachine.readMerchantSignature(serviceResponse);
    }

    /**
     * Creates the machine through createConstruction; tokenPurpose is optional, and leaving it
     * unset means no token item is requested.
     */
    public static class Builder extends AbstractTokenFlowBuilder<CardValidationStateMachine, CardValidationStateMachine.Builder, CardServiceResponse> {

        public Builder tokenPurpose(TokenPurpose tokenPurpose) {
            CardValidationStateMachine.setTokenPurpose(construction, tokenPurpose);
            return this;
        }

        @Override
        public CardValidationStateMachine createConstruction() {
            return new CardValidationStateMachine();
        }
    }

    /**
     * Entry point for the merged callback classes (MappingFunction, FilterPredicate,
     * DispatchConsumer, MultiPurposeCallback, CallbackDispatcher, TaskRunner).
     */
    public static void f(CardValidationStateMachine machine, TokenResult result) {
        // Forwards to deliverTokenSuccess, which passes the built result to onTokenSuccess.
        deliverTokenSuccess(machine, result);
    }

    public static void i(CardValidationStateMachine machine, String cashierText) {
        // Forwards to showCashierText, sending the text as a one-element list.
        showCashierText(machine, cashierText);
    }

    public static void j(CardValidationStateMachine machine, TokenResult.TokenResultBuilder result) {
        // Forwards to deliverTokenError, where the builder is built and reported with
        // CARD_VALIDATION_FAILED.
        deliverTokenError(machine, result);
    }
}
