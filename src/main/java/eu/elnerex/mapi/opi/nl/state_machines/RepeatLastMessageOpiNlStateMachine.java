/*
 * Asks the terminal to repeat its last message and returns that earlier transaction to the
 * delegate. When the reply's overall result is MANAGEMENT or DEVICE_UNAVAILABLE,
 * handleReturningResult shows a retry notice, closes the socket and schedules a reconnect on a
 * timer. Every scheduled run counts down a latch that is shared across attempts. Any other reply,
 * or the latch reaching zero, is converted and handed to the delegate, after which the machine
 * moves to the stopping state. A success reply becomes an administration result that wraps a
 * payment result built from the repeated transaction's fields.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import text.util.StringUtils;
import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.response.result.TrackingToken;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.payment.TextLine;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.opi.nl.domain.PaymentCard;
import eu.elnerex.mapi.opi.nl.domain.PaymentDetails;
import eu.elnerex.mapi.opi.nl.domain.Result;
import eu.elnerex.mapi.opi.nl.property_resolver.PropertyResolver;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.OverallResultType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

public class RepeatLastMessageOpiNlStateMachine extends AbstractOpiNlStateMachine<RepeatLastMessageOpiNlStateMachine, CardServiceResponse> {
    /**
     * Copies single fields from the response into the card and payment details builders.
     */
    private final PaymentCardHelper paymentCardHelper = new PaymentCardHelper();

    /**
     * These three read the flags straight from the tender's authorisation response. The request
     * overrides below call them inside PropertyResolver and default to false when no value comes
     * back.
     */
    public static Boolean isCustomerIdentificationRequired(CardServiceResponse serviceResponse) {
        return serviceResponse.tender().authorisationResponse().requestCustomerIdentification();
    }

    public static Boolean isCustomerSignatureRequired(CardServiceResponse serviceResponse) {
        return serviceResponse.tender().authorisationResponse().requestCustomerSignature();
    }

    public static Boolean isMerchantSignatureRequired(CardServiceResponse serviceResponse) {
        return serviceResponse.tender().authorisationResponse().requestMerchantSignature();
    }

    /**
     * The same retry message reaches the delegate twice, once as a list of plain strings and once
     * as a one-element unmodifiable TextLine list.
     */
    private void notifyAboutRetry() {
        final List<String> terminalOutputLines = new ArrayList<>();
        terminalOutputLines.add(MAPIError.RETRY_REPEAT_LAST_MESSAGE.description());
        context().delegate().showTerminalOutput(terminalOutputLines);
        context().delegate().showTerminalOutputLines((Collections.unmodifiableList(new ArrayList<TextLine>(1) {{
            add(new TextLine(MAPIError.RETRY_REPEAT_LAST_MESSAGE.description()));
        }})));
    }

    // Reconnects after 10 seconds; once the latch runs out the last response is returned as is
    private void retryRepeatLastMessage() {
        socketManager.close();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Counting down before the check means the latch of 31 allows 30 reconnects: the
                // first retry leaves 30 and reconnects, and the 31st leaves 0 and returns the last
                // stored response instead.
                countDownLatch.countDown();
                if (countDownLatch.getCount() == 0) {
                    returnResult();
                } else {
                    startStateMachine();
                }
            }
        }, 10000);
    }

    /**
     * Uses the response currently stored in the context. SUCCESS goes through the success
     * conversion; any other result, including a MANAGEMENT reply still left after the retries,
     * goes through the failure one.
     */
    private void returnResult() {
        final CardServiceResponse serviceResponse = context().serviceResponse();
        final Result result = OverallResultType.SUCCESS.equals(serviceResponse.overallResultType()) ? convertServiceResponseToSuccessResult(serviceResponse) : convertServiceResponseToFailureResult(serviceResponse);
        context().delegate().onResult(result);
        nextState(OpiNlStateMachineStateType.STOPPING_STATE_MACHINE);
    }

    private void startStateMachine() {
        try {
            // The socket is connected and listening before the machine is started again.
            socketManager.connect();
            socketManager.startListeningForMessages();
            this.start();
        } catch (IOException e) {
            // An IOException ends the retries: the error is reported to the delegate once as the
            // MAPIError and once wrapped in an Error, and no further attempt is scheduled.
            MPALogging.log("Failed to connect to the terminal: " + e, e);
            MAPIError connectionError = MAPIError.FAILED_TO_CONNECT_TO_TERMINAL;
            context().delegate().onError(connectionError);
            context().delegate().onError(new eu.elnerex.mapi.core.api.response.result.Error(connectionError));
        }
    }

    @Override
    public AbstractServiceRequest getServiceRequest(OpiNlStateMachineContext context) {
        // The request carries only the type, workstation id and POS data, with no amount or
        // payment fields.
        return CardServiceRequest.builder()
                .requestType(RequestType.REPEAT_LAST_MESSAGE.value())
                .workstationId(context().workstationId())
                .posData(context().posData())
                .build();
    }

    @Override
    public Class<CardServiceResponse> getServiceResponseClass() {
        return CardServiceResponse.class;
    }

    @Override
    public void handleReturningResult() {
        final CardServiceResponse serviceResponse = context().serviceResponse();
        // Only these two results trigger a retry; every other result, success or failure, is final
        // and returned at once.
        if (OverallResultType.MANAGEMENT.equals(serviceResponse.overallResultType()) || OverallResultType.DEVICE_UNAVAILABLE.equals(serviceResponse.overallResultType())) {
            notifyAboutRetry();
            retryRepeatLastMessage();
        } else {
            returnResult();
        }
    }

    /**
     * Private, so instances come only from the nested Builder.
     */
    private RepeatLastMessageOpiNlStateMachine() {
    }

    @Override
    public Result convertServiceResponseToFailureResult(final CardServiceResponse serviceResponse) {
        ElkLogger logger = ElkLogger.instance();
        LogRequest.LogRequestBuilder logRequestBuilder = LogRequest.builder()
            .terminal_action_type("repeat last message");
        // The failure result carries only the overall result as its state, with no payment
        // details; the action is still logged as completed.
        return StringUtils.logResult(
            StringUtils.addContext(context(), logRequestBuilder)
                .terminal_action_result(serviceResponse.overallResultType().value())
                .terminal_action_status(LogStatus.COMPLETED), LogType.TERMINAL_ACTION, logger)
            .withState(serviceResponse.overallResultType().value())
            .build();
    }

    @Override
    public Result convertServiceResponseToSuccessResult(final CardServiceResponse serviceResponse) {
        ElkLogger logger = ElkLogger.instance();
        LogRequest.LogRequestBuilder logRequestBuilder = LogRequest.builder()
            .terminal_action_type("repeat last message");
        logger.log(StringUtils.addContext(context(), logRequestBuilder)
            .terminal_action_result(serviceResponse.overallResultType().value())
            .terminal_action_status(LogStatus.COMPLETED)
            .type(LogType.TERMINAL_ACTION).build());
        // Each helper copies one field of the repeated transaction. The card is built first so it
        // can be set on the details builder before the remaining fields are added.
        PaymentCard.PaymentCardBuilder paymentCardBuilder = PaymentCard.builder();
        paymentCardHelper.convertCardCircuit(serviceResponse, paymentCardBuilder);
        paymentCardHelper.convertMaskedCardNumber(serviceResponse, paymentCardBuilder);
        final PaymentDetails.PaymentDetailsBuilder paymentDetailsBuilder = PaymentDetails.builder().paymentCard(paymentCardBuilder.build());
        paymentCardHelper.convertOriginalHeaderRequestId(serviceResponse, paymentDetailsBuilder);
        paymentCardHelper.convertStan(serviceResponse, paymentDetailsBuilder);
        paymentCardHelper.convertTerminalId(serviceResponse, paymentDetailsBuilder);
        paymentCardHelper.convertCurrency(serviceResponse, paymentDetailsBuilder);
        paymentCardHelper.convertAmount(serviceResponse, paymentDetailsBuilder);
        paymentCardHelper.convertTimeStamp(serviceResponse, paymentDetailsBuilder);
        paymentCardHelper.convertApprovalCode(serviceResponse, paymentDetailsBuilder);
        paymentCardHelper.convertAcquirerBatch(serviceResponse, paymentDetailsBuilder);
        paymentCardHelper.convertOriginalHeaderWorkstationId(serviceResponse, paymentDetailsBuilder);
        paymentCardHelper.convertCardToken(serviceResponse, paymentDetailsBuilder);
        TrackingToken trackingToken = null;
        // A tracking token is attached only when both the private data and its token item exist;
        // otherwise it stays null.
        if (serviceResponse.privateData() != null && serviceResponse.privateData().tokenItem() != null) {
            trackingToken = TrackingToken.builder().tokenPurpose(serviceResponse.privateData().tokenItem().tokenPurpose()).token(serviceResponse.privateData().tokenItem().token()).build();
        }

        // The inner payment result takes its state from the original header, which is the outcome
        // of the repeated transaction. The outer administration result takes the repeat request's
        // own overall result.
        Result result = Result.builder()
            .initialiseAsPaymentResult(paymentDetailsBuilder.build())
            .withState(serviceResponse.originalHeader().overallResult().value())
            .trackingToken(trackingToken).build();
        return Result.builder().initialiseAsAdministrationResult(result)
            .withState(serviceResponse.overallResultType().value()).build();
    }

    /**
     * One timer and one latch per instance, so all retry attempts of this machine share a single
     * countdown.
     */
    private final Timer timer = new Timer();
    private final CountDownLatch countDownLatch = new CountDownLatch(31);

    @Override
    public boolean requestCustomerIdentification(final CardServiceResponse serviceResponse) {
        return PropertyResolver.resolve(() -> isCustomerIdentificationRequired(serviceResponse)).orElse(false);
    }

    @Override
    public boolean requestCustomerSignature(final CardServiceResponse serviceResponse) {
        return PropertyResolver.resolve(() -> isCustomerSignatureRequired(serviceResponse)).orElse(false);
    }

    @Override
    public boolean requestMerchantSignature(final CardServiceResponse serviceResponse) {
        return PropertyResolver.resolve(() -> isMerchantSignatureRequired(serviceResponse)).orElse(false);
    }

    /**
     * Uses the administration flow builder, and createConstruction is the only caller of the
     * private constructor.
     */
    public static class Builder extends AbstractAdministrationFlowBuilder<RepeatLastMessageOpiNlStateMachine, RepeatLastMessageOpiNlStateMachine.Builder, CardServiceResponse> {
        @Override
        public RepeatLastMessageOpiNlStateMachine createConstruction() {
            return new RepeatLastMessageOpiNlStateMachine();
        }
    }

}
