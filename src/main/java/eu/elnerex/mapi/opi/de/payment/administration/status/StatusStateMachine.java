/*
 * Asks an OPI terminal for its overall status and reports the result to a TerminalDelegate, using
 * fields and helpers inherited from PaymentAdministrationStateMachine. status() registers this
 * object and moves to CONNECT_TO_TERMINAL. connected() moves to REQUEST_STATUS, whose send()
 * blocks until received() hands the reply to latchCountdown(). The inherited
 * handleMessageReceived() then continues. The states handled here send service responses to
 * success or failure, and device requests either to DISPLAY_OUTPUT or to an error. Each outcome
 * state delivers delegate callbacks and then moves to FINALISING, which disconnects and
 * unregisters.
 */
package eu.elnerex.mapi.opi.de.payment.administration.status;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;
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

public class StatusStateMachine
    extends PaymentAdministrationStateMachine<TerminalDelegate, Void, Void>
    implements Channel0Client.Delegate {

  private CardServiceRequest request;

  public StatusStateMachine(
      XmlSerializer xmlSerializer, OpiService opiService, ExternalTerminal terminal) {
    super(xmlSerializer, opiService, terminal);
  }

  /**
   * error must be set before this state runs, as stopMachineWithError(), connectionFailed(),
   * connectionLost(), t2Timeout() and the interrupt path in send() do; both onError variants go
   * out in one posted task.
   */
  private void communicateErrorState() {
    ElkLogger log = ElkLogger.instance();
    LogRequest.LogRequestBuilder terminalAction = LogRequest.builder().terminal_action_type("status");
    OpiChHelpers.logTerminalAction(
        OpiChHelpers.addTerminalProtocol(terminal, terminalAction)
            .terminal_action_result(error.description())
            .terminal_action_status(LogStatus.COMPLETED),
        LogType.TERMINAL_ACTION,
        log);
    androidMainLoopSchedulerInstance.execute(
        new AndroidMainLoopScheduler.Executable() {
          @Override
          public void execute() {
            delegate.onError(error);
            delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(error));
          }
        });
    moveTo(OpiStateMachine.State.FINALISING);
  }

  /**
   * One result instance is built inside the task and given to onPaymentAdministrationError first,
   * then wrapped with REQUEST_TERMINAL_STATUS_FAILED for onError, so both calls see the same
   * object.
   */
  private void communicateFailureState() {
    androidMainLoopSchedulerInstance.execute(
        new AndroidMainLoopScheduler.Executable() {
          @Override
          public void execute() {
            PaymentAdministrationResult result = PaymentAdministrationResult.failure(serviceResponse);
            delegate.onPaymentAdministrationError(result);
            delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.REQUEST_TERMINAL_STATUS_FAILED, result));
          }
        });
    moveTo(OpiStateMachine.State.FINALISING);
  }

  private void communicateSuccessState() {
    // Delivery goes through the inherited successCallback() instead of a scheduler task written
    // here.
    successCallback(PaymentAdministrationResult.success(serviceResponse));
    moveTo(OpiStateMachine.State.FINALISING);
  }

  /**
   * Only display-output requests are accepted; any other device request ends the run with
   * RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL instead of being answered.
   */
  private void deviceRequestReceived() {
    if(deviceRequest.isDisplayOut()) {
      moveTo(OpiStateMachine.State.DISPLAY_OUTPUT);
    } else {
      stopMachineWithError(MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL);
    }
  }

  private void finalising() {
    opiService.disconnect();
    opiService.removeDelegate(this);
  }

  private void requestStatus() {
    ServiceRequest serviceRequest = ServiceRequest.status(workstationId, SocketMode.SINGLE, terminal);
    send(toXml(serviceRequest));
  }

  private void sendDeviceResponse() {
    DeviceResponse deviceResponse = DeviceResponse.from(deviceRequest, null, false, workstationId);
    send(toXml(deviceResponse));
  }

  /**
   * The overall result is logged as text; any value other than SUCCESS leads to the failure state.
   */
  private void serviceResponseReceived() {
    ElkLogger log = ElkLogger.instance();
    LogRequest.LogRequestBuilder terminalAction = LogRequest.builder().terminal_action_type("status");
    OpiChHelpers.logTerminalAction(
        OpiChHelpers.addTerminalProtocol(terminal, terminalAction)
            .terminal_action_result(serviceResponse.overallResult().toString())
            .terminal_action_status(LogStatus.COMPLETED),
        LogType.TERMINAL_ACTION,
        log);
    if (ResultState.SUCCESS.equals(serviceResponse.overallResult())) {
      moveTo(OpiStateMachine.State.COMMUNICATE_SUCCESS_STATE);
    } else {
      moveTo(OpiStateMachine.State.COMMUNICATE_FAILURE_STATE);
    }
  }

  /**
   * Sets error before moving so communicateErrorState() has a value to log and report.
   */
  private void stopMachineWithError(MAPIError mapiError) {
    error = mapiError;
    moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
  }

  @Override
  public void connected() {
    moveTo(OpiStateMachine.State.REQUEST_STATUS);
  }

  @Override
  public void connectionFailed() {
    error = MAPIError.FAILED_TO_CONNECT_TO_TERMINAL;
    moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
  }

  @Override
  public void connectionLost() {
    // Keeps a timeout as the reported error when the connection drops afterwards, and avoids
    // entering the error state a second time.
    if(!MAPIError.RESPONSE_TIMEOUT.equals(error)) {
      error = MAPIError.TERMINAL_CONNECTION_LOST;
      moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
    }
  }

  @Override
  public void received(String xml) {
    // Only the raw text is stored here; latchCountdown() releases the send() waiting for this
    // reply.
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
      case COMMUNICATE_ERROR_STATE:
        communicateErrorState();
        break;
      case COMMUNICATE_FAILURE_STATE:
        communicateFailureState();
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
      case DEVICE_REQUEST_RECEIVED:
        deviceRequestReceived();
        break;
      case REQUEST_STATUS:
        requestStatus();
        break;
      case SERVICE_RESPONSE_RECEIVED:
        serviceResponseReceived();
        break;
      case FINALISING:
        finalising();
        break;
      default:
        break;
    }
  }

  // Blocks until received() counts down the latch; a response timeout is already handled by t2Timeout().
  public void send(String xml) {
    opiService.sendToTerminal(xml);
    latch = new CountDownLatch(1);
    try {
      latch.await();
    } catch (InterruptedException e) {
      MPALogging.log("Unable to await on CountDownLatch " + e);
      error = MAPIError.TERMINAL_CONNECTION_LOST;
      moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
    }
    // A null error continues into the inherited handleMessageReceived(); any other error except
    // RESPONSE_TIMEOUT, such as TERMINAL_CONNECTION_LOST from the interrupt handler above, moves
    // to the error state here.
    if (error == null) {
      handleMessageReceived();
    } else if (!MAPIError.RESPONSE_TIMEOUT.equals(error)) {
      moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
    }
  }

  /**
   * Stores the delegate that every outcome state calls, then registers with the OpiService before
   * connecting.
   */
  public void status(final TerminalDelegate delegate) {
    MPALogging.log("Status started");
    this.delegate = delegate;
    opiService.addDelegate(this);
    moveTo(OpiStateMachine.State.CONNECT_TO_TERMINAL);
  }

  @Override
  public void t2Timeout() {
    // Set before moving so connectionLost() and send() recognise the timeout and do not report it
    // again.
    error = MAPIError.RESPONSE_TIMEOUT;
    moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
  }

}
