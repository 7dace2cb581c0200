/*
 * Runs a factory reset on an external terminal as a state machine. factoryReset(delegate)
 * registers and moves to CONNECT_TO_TERMINAL, and connected() moves to REQUEST_FACTORY_RESET. That
 * state sends the request and blocks on a latch until received() stores the raw reply and counts
 * the latch down. In DEVICE_REQUEST_RECEIVED, display-output requests go to DISPLAY_OUTPUT and all
 * other requests stop the run with an error. In SERVICE_RESPONSE_RECEIVED, the overall result
 * picks success or failure. Error and failure callbacks run on the main loop through
 * FactoryResetTask, and each of the three reporting states ends in FINALISING.
 */
package eu.elnerex.mapi.opi.de.payment.administration.factoryReset;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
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
import eu.elnerex.mapi.opi.de.payment.CardServiceRequest;
import eu.elnerex.mapi.opi.de.payment.DeviceResponse;
import eu.elnerex.mapi.opi.de.payment.OpiStateMachine;
import eu.elnerex.mapi.opi.de.payment.ServiceRequest;
import eu.elnerex.mapi.opi.de.payment.XmlSerializer;
import eu.elnerex.mapi.opi.de.payment.administration.PaymentAdministrationStateMachine;

import java.util.concurrent.CountDownLatch;

@Deprecated
public class FactoryResetStateMachine extends PaymentAdministrationStateMachine<TerminalDelegate, Void, Void>
		implements Channel0Client.Delegate {

	private CardServiceRequest request;

	public FactoryResetStateMachine(XmlSerializer xmlSerializer, OpiService opiService, ExternalTerminal terminal) {
		super(xmlSerializer, opiService, terminal);
	}

	/**
	 * Logs the error description as a completed "factory reset" action, then posts code 0 so
	 * FactoryResetTask runs the error callback.
	 */
	private void communicateErrorState() {
		ElkLogger elkLogger = ElkLogger.instance();
		LogRequest.LogRequestBuilder builder = OpiChHelpers.addTerminalProtocol(terminal,
				LogRequest.builder().terminal_action_type("factory reset"));

		OpiChHelpers.logTerminalAction(builder
				.terminal_action_result(error.description())
				.terminal_action_status(LogStatus.COMPLETED), LogType.TERMINAL_ACTION,  elkLogger);

		androidMainLoopSchedulerInstance.execute(new FactoryResetTask(this, 0));
		moveTo(OpiStateMachine.State.FINALISING);
	}

	/**
	 * Code 1 makes FactoryResetTask run runFailureCallback on the main loop.
	 */
	private void communicateFailureState() {
		androidMainLoopSchedulerInstance.execute(new FactoryResetTask(this, 1));
		moveTo(OpiStateMachine.State.FINALISING);
	}

	/**
	 * Passes only the overall result, not the whole response.
	 */
	private void communicateSuccessState() {
		successCallback(PaymentAdministrationResult.success(serviceResponse.overallResult()));
		moveTo(OpiStateMachine.State.FINALISING);
	}

	public static void runFailureCallback(FactoryResetStateMachine factoryResetStateMachine) {
		factoryResetStateMachine.failureCallback();
	}

	public static void runErrorCallback(FactoryResetStateMachine factoryResetStateMachine) {
		factoryResetStateMachine.errorCallback();
	}

	/**
	 * Only display-output device requests are handled. Any other request ends the run with
	 * RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL through the error state.
	 */
	private void deviceRequestReceived() {
		if (deviceRequest.isDisplayOut()) {
			moveTo(OpiStateMachine.State.DISPLAY_OUTPUT);
		} else {
			stopMachineWithError(MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL);
		}
	}

	/**
	 * Closes the terminal connection and unregisters this machine from the OPI service.
	 */
	private void finalising() {
		opiService.disconnect();
		opiService.removeDelegate(this);
	}

	/**
	 * Reports the stored error to the delegate, first as the raw MAPIError and then wrapped in an
	 * Error.
	 */
	private void errorCallback() {
		delegate.onError(error);

		delegate.onError(new Error(error));
	}

	/**
	 * Reports the failure through onPaymentAdministrationError, then through onError under
	 * REQUEST_TERMINAL_STATUS_FAILED.
	 */
	private void failureCallback() {
		PaymentAdministrationResult paymentAdministrationResult = (PaymentAdministrationResult.failure(serviceResponse));
		delegate.onPaymentAdministrationError(paymentAdministrationResult);

		delegate.onError(new Error(MAPIError.REQUEST_TERMINAL_STATUS_FAILED, paymentAdministrationResult));
	}

	private void requestFactoryReset() {
		sendToTerminal(toXml(ServiceRequest.factoryReset(workstationId, SocketMode.SINGLE, terminal)));
	}

	/**
	 * Answers the stored device request through the same blocking send, so the next terminal
	 * message is awaited before the machine moves on.
	 */
	private void sendDeviceResponse() {
		sendToTerminal(toXml(DeviceResponse.from(deviceRequest, null, false, workstationId)));
	}

	/**
	 * Example: an overall result of SUCCESS leads to COMMUNICATE_SUCCESS_STATE, and any other
	 * result leads to COMMUNICATE_FAILURE_STATE.
	 */
	private void serviceResponseReceived() {
		ElkLogger elkLogger = ElkLogger.instance();
		LogRequest.LogRequestBuilder builder = OpiChHelpers.addTerminalProtocol(terminal,
				LogRequest.builder().terminal_action_type("factory reset"));
		OpiChHelpers.logTerminalAction(builder
				.terminal_action_result(serviceResponse.overallResult().toString())
				.terminal_action_status(LogStatus.COMPLETED), LogType.TERMINAL_ACTION,  elkLogger);

		if (ResultState.SUCCESS.equals(serviceResponse.overallResult())) {
			moveTo(OpiStateMachine.State.COMMUNICATE_SUCCESS_STATE);
		} else {
			moveTo(OpiStateMachine.State.COMMUNICATE_FAILURE_STATE);
		}
	}

	/**
	 * The parameter shadows the field, so the field must be assigned through this.error.
	 */
	private void stopMachineWithError(MAPIError error) {
		this.error = error;
		moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
	}

	@Override
	public void connected() {
		moveTo(OpiStateMachine.State.REQUEST_FACTORY_RESET);
	}

	@Override
	public void connectionFailed() {
		error = MAPIError.FAILED_TO_CONNECT_TO_TERMINAL;
		moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
	}

	@Override
	public void connectionLost() {

		// A RESPONSE_TIMEOUT set by t2Timeout is kept, so a connection lost after the timeout does
		// not replace it or move to the error state again.
		if (!MAPIError.RESPONSE_TIMEOUT.equals(error)) {
			error = MAPIError.TERMINAL_CONNECTION_LOST;
			moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
		}
	}

	/**
	 * Registers before connecting, so connected() and connectionFailed() reach this machine.
	 */
	public void factoryReset(TerminalDelegate factoryResetDelegate) {
		MPALogging.log("FactoryReset started");
		this.delegate = factoryResetDelegate;
		opiService.addDelegate(this);
		moveTo(OpiStateMachine.State.CONNECT_TO_TERMINAL);
	}

	/**
	 * Only stores the raw XML and wakes sendToTerminal, which then calls handleMessageReceived
	 * when no error is set.
	 */
	@Override
	public void received(String xml) {
		this.response = xml;

		latchCountdown();
	}

	@Override
	public void runState() {
		MPALogging.log("Handling state: " + state);
		switch (state) {
			case CONNECT_TO_TERMINAL:
				connectToTerminal();
				break;
			case REQUEST_FACTORY_RESET:
				requestFactoryReset();
				break;
			case SERVICE_RESPONSE_RECEIVED:
				serviceResponseReceived();
				break;
			case COMMUNICATE_SUCCESS_STATE:
				communicateSuccessState();
				break;
			case SEND_DEVICE_RESPONSE:
				sendDeviceResponse();
				break;
			case DISPLAY_OUTPUT:
				displayOutput();
				break;
			case COMMUNICATE_FAILURE_STATE:
				communicateFailureState();
				break;
			case COMMUNICATE_ERROR_STATE:
				communicateErrorState();
				break;
			case DEVICE_REQUEST_RECEIVED:
				deviceRequestReceived();
				break;
			case FINALISING:
				finalising();
				break;
			default:
		}
	}

	/**
	 * Blocks the calling thread until received() counts down the latch; a set error leads to the
	 * error state instead of handling the message.
	 */
	public void sendToTerminal(String xml) {

		opiService.sendToTerminal(xml);
		latch = new CountDownLatch(1);
		try {
			latch.await();
		} catch (InterruptedException e) {
			MPALogging.log("Unable to await on CountDownLatch " + e);
			error = MAPIError.TERMINAL_CONNECTION_LOST;
			moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);

		}
		if (error == null) {
			handleMessageReceived();
		} else {
			moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
		}
	}

	/**
	 * Sets RESPONSE_TIMEOUT, which connectionLost then leaves unchanged.
	 */
	@Override
	public void t2Timeout() {
		error = MAPIError.RESPONSE_TIMEOUT;
		moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
	}
}
