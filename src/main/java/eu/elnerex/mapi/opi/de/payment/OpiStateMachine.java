/*
 * Core of the OPI terminal conversations: a state machine whose subclasses define in runState what
 * each State does. moveTo records the new state and runs it at once, so transitions nest as calls.
 * handleMessageReceived classifies the text held in response by its root tag, deserializes it with
 * the shared XML serializer into serviceResponse or deviceRequest, and moves on. Any other text
 * sets error and moves to COMMUNICATE_ERROR_STATE.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.Workstation;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.core.OpiService;

public abstract class OpiStateMachine {
    protected final String workstationId;
    protected final OpiService opiService;
    protected MAPIError error;
    protected String response;
    protected State state;
    protected DeviceRequest deviceRequest;
    protected ServiceResponse serviceResponse;
    protected ExternalTerminal terminal;
    private final XmlSerializer serializer;

    public OpiStateMachine(XmlSerializer serializer, OpiService opiService, ExternalTerminal terminal) {
        this.serializer = serializer;
        this.opiService = opiService;
        // Requires a non-null terminal; its workstation ID is passed through Workstation.id once
        // and kept for the machine's lifetime.
        this.workstationId = Workstation.id(terminal.workstationId());
        this.terminal = terminal;
    }

    public void connectToTerminal() {
        opiService.connect();
    }

    public <T> T fromXml(String xml, Class<T> clazz) {
        try {
            // Any deserialization failure is swallowed and yields null, so handleMessageReceived
            // can store a null serviceResponse or deviceRequest and still change state.
            return serializer.deserialize(xml, clazz);
        } catch (Exception e) {
            return null;
        }
    }

    public void handleMessageReceived() {
        // The service response check runs first, so text containing both a ServiceResponse and a
        // DeviceRequest tag counts as a service response.
        if (isServiceResponse(response)) {
            serviceResponse = this.fromXml(response, ServiceResponse.class);
            moveTo(State.SERVICE_RESPONSE_RECEIVED);
        } else if (isDeviceRequest(response)) {
            deviceRequest = this.fromXml(response, DeviceRequest.class);
            moveTo(State.DEVICE_REQUEST_RECEIVED);
        } else {
            error = MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL;
            moveTo(State.COMMUNICATE_ERROR_STATE);
        }
    }

    public boolean isCardServiceResponse(String response) {
        // Matching is a case-insensitive substring test, so "<CardServiceResponse" matches here
        // but not in isServiceResponse, where the "<" must come right before "serviceresponse";
        // null never matches.
        return response != null && response.toLowerCase().contains("<cardserviceresponse");
    }

    public boolean isDeviceRequest(String response) {
        return response != null && response.toLowerCase().contains("<devicerequest");
    }

    public boolean isServiceResponse(String response) {
        return response != null && response.toLowerCase().contains("<serviceresponse");
    }

    public void moveTo(State newState) {
        this.state = newState;
        // runState is called synchronously, so a state handler that calls moveTo again runs the
        // next state before returning.
        runState();
    }

    public String toXml(Object object) {
        return serializer.serialize(object);
    }

    public abstract void runState();

    /**
     * The code here moves only to SERVICE_RESPONSE_RECEIVED, DEVICE_REQUEST_RECEIVED,
     * COMMUNICATE_ERROR_STATE and SEND_DEVICE_RESPONSE; every state's behaviour comes from a
     * runState implementation.
     */
    public enum State {
        CONNECT_TO_TERMINAL,
        REQUEST_FACTORY_RESET,
        SEND_DEVICE_RESPONSE,
        COMMUNICATE_ERROR_STATE,
        SERVICE_RESPONSE_RECEIVED,
        DEVICE_REQUEST_RECEIVED,
        FINALISING,
        COMMUNICATE_FAILURE_STATE,
        COMMUNICATE_SUCCESS_STATE,
        SEND_CALLTMS_MESSAGE,
        SEND_CHECK_PASSWORD_MESSAGE,
        ELME_VERSION_INFO,
        INPUT_COMMAND,
        REQUEST_INITIALISATION,
        DISPLAY_OUTPUT,
        PRINTER_OUT,
        PRINTER_RECEIPT_OUT,
        OAM_SERVER_APPLICATIONS,
        REQUEST_ONLINE_AGENT,
        REQUEST_RECONCILIATION,
        REQUEST_REPEAT_LAST_PAYMENT,
        START_MENU,
        START_SERVICE_MENU,
        SEND_STARTUP_MESSAGE,
        REQUEST_CARD_READER_STATUS,
        REQUEST_STATUS,
        REQUEST_TERMINAL_OPERATION,
        REQUEST_REPRINT_LAST_TICKET,
        PRINT_RECEIPTS,
        PRINTER_DEVICE_REQUEST_MESSAGE_RECEIVED,
        PRINTER_RECEIPT_DEVICE_REQUEST_MESSAGE_RECEIVED,
        CARD_SERVICE_RESPONSE_RECEIVED,
        START_ABORT,
        FINALIZING_ABORT,
        COMMUNICATE_ABORT_ERROR_STATE,
        COMMUNICATE_ABORT_SUCCESS_STATE,
        REQUEST_PAYMENT,
        DISPENSER,
        PRINT_MERCHANT_RECEIPT,
        DISCONNECT_FROM_TERMINAL,
        COMMUNICATE_PAYMENT_SUCCESS_STATE,
        DRAW_CUSTOMER_SIGNATURE,
        PRINT_CUSTOMER_RECEIPT,
        PRINT_E_RECEIPT,
        COMMUNICATE_PAYMENT_ERROR_STATE,
        ASK_FOR_CUSTOMER_SIGNATURE,
        REQUEST_CARD_READ
    }
}
