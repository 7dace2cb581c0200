/*
 * Drives one OAM server applications request to a payment terminal as a series of states
 * dispatched by runState. oamServerApplications(delegate) registers this object for Channel0Client
 * callbacks and starts at CONNECT_TO_TERMINAL. connected() then builds and sends the request, and
 * sendToTerminal blocks until received() has handled the reply. handleMessageReceived picks the
 * success or failure state from the reply's overall result, while a failed or lost connection, an
 * unknown reply or the T2 timeout sets error and leads to the error state. Each of the three
 * reporting states then moves to FINALISING.
 */
package eu.elnerex.mapi.opi.de.payment.administration.oamServerApplications;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.payment.SocketMode;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.opi.ch.OpiChHelpers;
import eu.elnerex.mapi.opi.core.OpiService;
import eu.elnerex.mapi.opi.core.terminal.client.Channel0Client;
import eu.elnerex.mapi.opi.de.payment.ServiceRequest;
import eu.elnerex.mapi.opi.de.payment.ServiceResponse;
import eu.elnerex.mapi.opi.de.payment.XmlSerializer;
import eu.elnerex.mapi.opi.de.payment.administration.PaymentAdministrationStateMachine;

import java.util.concurrent.CountDownLatch;

import static eu.elnerex.mapi.core.MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL;
import static eu.elnerex.mapi.core.MAPIError.RESPONSE_TIMEOUT;
import static eu.elnerex.mapi.core.MAPIError.TERMINAL_CONNECTION_LOST;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.COMMUNICATE_ERROR_STATE;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.COMMUNICATE_FAILURE_STATE;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.COMMUNICATE_SUCCESS_STATE;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.CONNECT_TO_TERMINAL;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.FINALISING;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.OAM_SERVER_APPLICATIONS;

public class OAMServerApplicationsStateMachine extends PaymentAdministrationStateMachine<TerminalDelegate, PaymentResult, Void> implements Channel0Client.Delegate {

    /**
     * Set by received() only when the reply is a service response; handleMessageReceived and the
     * success and failure states read it, so they depend on a parsed reply having arrived.
     */
    private ServiceResponse serviceResponse;

    public OAMServerApplicationsStateMachine(XmlSerializer xmlSerializer, OpiService opiService, ExternalTerminal terminal) {
        super(xmlSerializer, opiService, terminal);
    }

    /**
     * Logs the recorded error, then reports it on the main loop through both onError overloads,
     * one with the raw MAPIError and one wrapped in Error, before finalising.
     */
    private void communicateErrorState() {
        var elkLogger = ElkLogger.instance();
        var logRequestBuilderPrepared = LogRequest.builder().terminal_action_type("oam server applications");
        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, logRequestBuilderPrepared)
                .terminal_action_result(error.description())
                .terminal_action_status(LogStatus.COMPLETED), LogType.TERMINAL_ACTION, elkLogger);

        androidMainLoopSchedulerInstance.execute(() -> {
            delegate.onError(error);
            delegate.onError(new Error(error));
        });
        moveTo(FINALISING);
    }

    /**
     * The same failure detail built from the overall result goes both to
     * onPaymentAdministrationError and, wrapped with FAILED_TO_CONNECT_TO_TERMINAL, to onError,
     * all on the main loop scheduler.
     */
    private void communicateFailureState() {
        androidMainLoopSchedulerInstance.execute(() -> {
            var errorDetail = PaymentAdministrationResult.failure(serviceResponse.overallResult());
            delegate.onPaymentAdministrationError(errorDetail);
            delegate.onError(new Error(MAPIError.FAILED_TO_CONNECT_TO_TERMINAL, errorDetail));
        });
        moveTo(FINALISING);
    }

    /**
     * Unlike the other reporting states, success goes through the inherited successCallback with
     * the whole parsed response.
     */
    private void communicateSuccessState() {
        successCallback(PaymentAdministrationResult.success(serviceResponse));
        moveTo(FINALISING);
    }

    /**
     * Closes the terminal connection and undoes the addDelegate call made when the run started.
     */
    private void finalising() {
        opiService.disconnect();
        opiService.removeDelegate(this);
    }

    /**
     * Sends the message, then waits on a fresh one-count latch that received() counts down; after
     * that a null error means a parsed service response, and any set error, such as an unknown
     * message, is reported instead.
     */
    private void sendToTerminal(String message) {
        opiService.sendToTerminal(message);
        // Blocks until received() counts the latch down
        latch = new CountDownLatch(1);
        try {
            latch.await();
        } catch (InterruptedException e) {
            MPALogging.log("Unable to await on CountDownLatch "+e);
            error = TERMINAL_CONNECTION_LOST;
            moveTo(COMMUNICATE_ERROR_STATE);
        }
        if (error == null) {
            handleMessageReceived();
        } else {
            moveTo(COMMUNICATE_ERROR_STATE);
        }
    }

    @Override
    public void connected() {
        moveTo(OAM_SERVER_APPLICATIONS);
    }

    @Override
    public void connectionFailed() {
        error = MAPIError.FAILED_TO_CONNECT_TO_TERMINAL;
        moveTo(COMMUNICATE_ERROR_STATE);
    }

    @Override
    public void connectionLost() {
        // A timeout already recorded by t2Timeout stays RESPONSE_TIMEOUT, so a later drop neither
        // overwrites it nor causes a second error transition.
        if (!RESPONSE_TIMEOUT.equals(error)) {
            error = TERMINAL_CONNECTION_LOST;
            moveTo(COMMUNICATE_ERROR_STATE);
        }
    }

    @Override
    public void handleMessageReceived() {
        var elkLogger = ElkLogger.instance();
        var logRequestBuilderPrepared = LogRequest.builder().terminal_action_type("oam server applications");
        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, logRequestBuilderPrepared)
                .terminal_action_result(serviceResponse.overallResult().toString())
                .terminal_action_status(LogStatus.COMPLETED), LogType.TERMINAL_ACTION, elkLogger);

        // Any overall result other than SUCCESS, including null, goes to the failure state.
        if (ResultState.SUCCESS.equals(serviceResponse.overallResult())) {
            moveTo(COMMUNICATE_SUCCESS_STATE);
        } else {
            moveTo(COMMUNICATE_FAILURE_STATE);
        }
    }

    /**
     * Stores the delegate that receives every result and registers for terminal callbacks before
     * connecting, so connected() reaches this machine.
     */
    public void oamServerApplications(TerminalDelegate delegate) {
        MPALogging.log("Repeat last payment started");
        this.delegate = delegate;
        opiService.addDelegate(this);
        moveTo(CONNECT_TO_TERMINAL);
    }

    @Override
    public void received(String response) {
        this.response = response;
        if (isServiceResponse(response)) {
            serviceResponse = fromXml(response, ServiceResponse.class);
        } else {
            error = RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL;
        }
        latchCountdown();
    }

    @Override
    public void runState() {
        MPALogging.log("Handling state: " + state);
        switch (state) {
            case CONNECT_TO_TERMINAL -> connectToTerminal();
            case OAM_SERVER_APPLICATIONS -> oamServerApplications();
            case COMMUNICATE_SUCCESS_STATE -> communicateSuccessState();
            case COMMUNICATE_ERROR_STATE -> communicateErrorState();
            case COMMUNICATE_FAILURE_STATE -> communicateFailureState();
            case FINALISING -> finalising();
        }
    }

    @Override
    public void t2Timeout() {
        error = RESPONSE_TIMEOUT;
        moveTo(COMMUNICATE_ERROR_STATE);
    }

    /**
     * Builds the request for this workstation in single socket mode; its outcome is handled inside
     * sendToTerminal.
     */
    private void oamServerApplications() {
        var message = toXml(ServiceRequest.oamServerApplications(workstationId, SocketMode.SINGLE, terminal));
        sendToTerminal(message);
    }
}
