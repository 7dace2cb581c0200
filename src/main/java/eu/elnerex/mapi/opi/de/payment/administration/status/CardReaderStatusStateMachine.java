/*
 * Asks an OPI terminal for its card reader status and reports the outcome to a
 * CardReaderStatusDelegate. cardReaderStatus() registers this object with the OpiService and moves
 * to CONNECT_TO_TERMINAL. runState() dispatches each state to its handler, and connected() starts
 * the status request. Replies arrive through received(), which parses them into the shared fields
 * and releases the latch that send() waits on; handleMessageReceived() then picks success, failure
 * or another device response round. Each outcome state posts delegate callbacks to the
 * AndroidMainLoopScheduler and moves to FINALISING, which disconnects and unregisters.
 */
package eu.elnerex.mapi.opi.de.payment.administration.status;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;
import eu.elnerex.mapi.core.payment.CardReaderResult;
import eu.elnerex.mapi.core.payment.CardReaderStatusDelegate;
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
import eu.elnerex.mapi.opi.de.payment.DeviceRequest;
import eu.elnerex.mapi.opi.de.payment.DeviceResponse;
import eu.elnerex.mapi.opi.de.payment.OpiStateMachine;
import eu.elnerex.mapi.opi.de.payment.ServiceRequest;
import eu.elnerex.mapi.opi.de.payment.ServiceResponse;
import eu.elnerex.mapi.opi.de.payment.XmlSerializer;

import java.util.concurrent.CountDownLatch;

public class CardReaderStatusStateMachine extends OpiStateMachine
    implements Channel0Client.Delegate {

  private final AndroidMainLoopScheduler androidMainLoopSchedulerInstance =
      AndroidMainLoopScheduler.instance();

  private CountDownLatch latch;
  private CardReaderStatusDelegate delegate;
  private String response;
  /**
   * Null while nothing has gone wrong; send() reads it once the latch opens, and connectionLost()
   * checks it for RESPONSE_TIMEOUT so a timeout is not overwritten.
   */
  private MAPIError error;
  /**
   * deviceRequest and serviceResponse are only assigned in received(), so each keeps the last
   * parsed message of its kind until another one arrives.
   */
  private DeviceRequest deviceRequest;
  private ServiceResponse serviceResponse;

  public CardReaderStatusStateMachine(
      XmlSerializer xmlSerializer, OpiService opiService, ExternalTerminal terminal) {
    super(xmlSerializer, opiService, terminal);
  }

  /**
   * error must be non-null here because its description() is logged; the posted task calls onError
   * twice, first with the raw MAPIError and then wrapped in an Error result.
   */
  private void communicateErrorState() {
    ElkLogger logger = ElkLogger.instance();
    LogRequest.LogRequestBuilder terminalAction =
        LogRequest.builder().terminal_action_type("card reader status");
    OpiChHelpers.logTerminalAction(
        OpiChHelpers.addTerminalProtocol(terminal, terminalAction)
            .terminal_action_result(error.description())
            .terminal_action_status(LogStatus.COMPLETED),
        LogType.TERMINAL_ACTION,
        logger);
    androidMainLoopSchedulerInstance.execute(
        new AndroidMainLoopScheduler.Executable() {
          @Override
          public void execute() {
            delegate.onError(error);
            delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(error));
          }
        });
    moveTo(State.FINALISING);
  }

  /**
   * Two separate tasks are posted, each building its own failure result from the same
   * serviceResponse: onError with CARD_READER_STATUS_FAILED first, then onFailure.
   */
  private void communicateFailureState() {
    androidMainLoopSchedulerInstance.execute(
        new AndroidMainLoopScheduler.Executable() {
          @Override
          public void execute() {
            delegate.onError(
                new eu.elnerex.mapi.core.api.response.result.Error(
                    MAPIError.CARD_READER_STATUS_FAILED, CardReaderResult.failure(serviceResponse)));
          }
        });
    androidMainLoopSchedulerInstance.execute(
        new AndroidMainLoopScheduler.Executable() {
          @Override
          public void execute() {
            delegate.onFailure(CardReaderResult.failure(serviceResponse));
          }
        });
    moveTo(State.FINALISING);
  }

  private void communicateSuccessState() {
    androidMainLoopSchedulerInstance.execute(
        new AndroidMainLoopScheduler.Executable() {
          @Override
          public void execute() {
            delegate.onSuccess(CardReaderResult.success(serviceResponse));
          }
        });
    moveTo(State.FINALISING);
  }

  private void finalising() {
    opiService.disconnect();
    opiService.removeDelegate(this);
  }

  private void requestCardReaderStatus() {
    ServiceRequest request =
        ServiceRequest.cardReaderStatus(workstationId, SocketMode.SINGLE, terminal);
    send(toXml(request));
  }

  // Blocks until received() counts down the latch with the terminal's reply.
  private void send(String xml) {
    opiService.sendToTerminal(xml);
    latch = new CountDownLatch(1);
    try {
      latch.await();
    } catch (InterruptedException e) {
      MPALogging.log("Unable to await on CountDownLatch " + e);
      error = MAPIError.TERMINAL_CONNECTION_LOST;
      moveTo(State.COMMUNICATE_ERROR_STATE);
    }
    // error may have been set by received() for an unrecognised message or by the interrupt
    // handler above; only a null error lets the reply be interpreted.
    if (error == null) {
      handleMessageReceived();
    } else {
      moveTo(State.COMMUNICATE_ERROR_STATE);
    }
  }

  private void sendDeviceResposne() {
    // Answers the last parsed device request and waits again, so the machine keeps looping through
    // device requests until a service response or an error arrives.
    DeviceResponse deviceResponse = DeviceResponse.from(deviceRequest, null, false, workstationId);
    send(toXml(deviceResponse));
  }

  public void cardReaderStatus(final CardReaderStatusDelegate delegate) {
    MPALogging.log("Card reader status started");
    this.delegate = delegate;
    opiService.addDelegate(this);
    moveTo(State.CONNECT_TO_TERMINAL);
  }

  @Override
  public void connected() {
    moveTo(State.REQUEST_CARD_READER_STATUS);
  }

  @Override
  public void connectionFailed() {
    error = MAPIError.FAILED_TO_CONNECT_TO_TERMINAL;
    moveTo(State.COMMUNICATE_ERROR_STATE);
  }

  @Override
  public void connectionLost() {
    // After a timeout the error state has already been entered; skipping here keeps
    // RESPONSE_TIMEOUT as the reported error and avoids a second error report.
    if (!MAPIError.RESPONSE_TIMEOUT.equals(error)) {
      error = MAPIError.TERMINAL_CONNECTION_LOST;
      moveTo(State.COMMUNICATE_ERROR_STATE);
    }
  }

  @Override
  public void handleMessageReceived() {
    // Decides from the raw text, not the parsed fields; anything not a service response is treated
    // as a device request, because unknown messages were already diverted to the error state by
    // send().
    if (isServiceResponse(response)) {
      ElkLogger log = ElkLogger.instance();
      LogRequest.LogRequestBuilder terminalAction =
          LogRequest.builder().terminal_action_type("card reader status");
      OpiChHelpers.logTerminalAction(
          OpiChHelpers.addTerminalProtocol(terminal, terminalAction)
              .terminal_action_result(serviceResponse.overallResult().toString())
              .terminal_action_status(LogStatus.COMPLETED),
          LogType.TERMINAL_ACTION,
          log);
      if (ResultState.SUCCESS.equals(serviceResponse.overallResult())) {
        moveTo(State.COMMUNICATE_SUCCESS_STATE);
      } else {
        moveTo(State.COMMUNICATE_FAILURE_STATE);
      }
    } else {
      moveTo(State.SEND_DEVICE_RESPONSE);
    }
  }

  @Override
  public void received(String xml) {
    // Each message fills exactly one of serviceResponse or deviceRequest, or sets error; the latch
    // is counted down in every case so send() is not left blocked on a message it cannot read.
    response = xml;
    if (isServiceResponse(xml)) {
      serviceResponse = fromXml(xml, ServiceResponse.class);
    } else if (isDeviceRequest(xml)) {
      deviceRequest = fromXml(xml, DeviceRequest.class);
    } else {
      error = MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL;
    }
    latch.countDown();
  }

  @Override
  public void runState() {
    MPALogging.log("Handling state: " + state);
    switch (state) {
      case CONNECT_TO_TERMINAL:
        connectToTerminal();
        break;
      case REQUEST_CARD_READER_STATUS:
        requestCardReaderStatus();
        break;
      case COMMUNICATE_ERROR_STATE:
        communicateErrorState();
        break;
      case COMMUNICATE_SUCCESS_STATE:
        communicateSuccessState();
        break;
      case COMMUNICATE_FAILURE_STATE:
        communicateFailureState();
        break;
      case SEND_DEVICE_RESPONSE:
        sendDeviceResposne();
        break;
      case FINALISING:
        finalising();
        break;
      default:
        break;
    }
  }

  @Override
  public void t2Timeout() {
    error = MAPIError.RESPONSE_TIMEOUT;
    moveTo(State.COMMUNICATE_ERROR_STATE);
  }

}
