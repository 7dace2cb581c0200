/*
 * Runs a terminal sub-menu session. It opens with a START_MENU service request to an external
 * target, turns each cashier-display device request into a Menu for the delegate, and answers the
 * terminal's input requests with what the cashier entered. handleDisplayCashier builds the menu
 * and registers a callback. The callback acknowledges the output, aborts, or dispatches on the
 * input command to a matching sendInputDeviceResponse call. When the service response arrives it
 * is stored on the context, the flow moves to ASKING_SIGNATURE and the menu is stopped. The last
 * non-empty menu is kept and shown again when a later display request yields none.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.Menu;
import eu.elnerex.mapi.core.MenuInputCallback;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.payment.TextlineFormatting;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.opi.ch.OpiChHelpers;
import eu.elnerex.mapi.opi.nl.domain.LogLevel;
import eu.elnerex.mapi.opi.nl.domain.Result;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.DeviceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.DeviceResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.OutDeviceTargetType;
import eu.elnerex.mapi.opi.nl.transfer_objects.OutResultType;
import eu.elnerex.mapi.opi.nl.transfer_objects.OverallResultType;
import eu.elnerex.mapi.opi.nl.transfer_objects.PosData;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.TargetType;
import eu.elnerex.mapi.opi.nl.transfer_objects.TextLine;

import aavax.xml.stream.a_2;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class SubMenuStateMachine extends AbstractOpiNlStateMachine<SubMenuStateMachine, ServiceResponse> {
    /**
     * Last amount the cashier entered for a GetAmount command, already converted to int.
     */
    public int amount = 0;
    /**
     * Last value the cashier entered for a GetDecimals command; it stays null until one arrives.
     */
    public Integer decimal;
    /**
     * Name of the last input command handled by sendResponse.
     */
    private String command;
    private Integer selectedItem;
    /**
     * Last titled menu built. It starts empty, so nothing is shown until a display request yields
     * a menu with a non-empty title.
     */
    private Optional<Menu> out = Optional.empty();


    @Override
    public AbstractServiceRequest getServiceRequest(OpiNlStateMachineContext context) {
        // A new PosData with no fields set is attached; nothing from the context is copied into
        // it.
        PosData posData = new PosData();

        return ServiceRequest.builder()
                .requestType(RequestType.START_MENU.value())
                .target(TargetType.EXTERN.value())
                .workstationId(context.workstationId())
                .posData(posData)
                .build();
    }

    @Override
    public Class<ServiceResponse> getServiceResponseClass() {
        return ServiceResponse.class;
    }

    /**
     * The delegate calls this handler when the cashier leaves the menu. doNothing is checked
     * first, so a call with both flags set only acknowledges the output and never aborts.
     */
    private MenuInputCallback callback() {
        return new MenuInputCallback() {

            @Override
            public void execute(Menu menuInput, boolean doNothing, boolean isCancel) {
                if (doNothing) {
                    // The comparison is against Boolean.FALSE, so no response is sent when no
                    // device request is pending (null) or when the output goes to a non-printer
                    // device without input.
                    if (SubMenuStateMachine.isOutputToNonPrinterDevice(SubMenuStateMachine.this) == Boolean.FALSE) {
                        SubMenuStateMachine.relayEmptyResponse(SubMenuStateMachine.this);
                    }
                } else if (isCancel) {
                    nextState(OpiNlStateMachineStateType.ABORT_REQUEST);
                } else {
                    SubMenuStateMachine.relayResponse(SubMenuStateMachine.this, menuInput);
                }
            }
        };
    }

    /**
     * Static pass-throughs that the anonymous callback uses to reach this instance's private
     * methods.
     */
    public static Boolean isOutputToNonPrinterDevice(SubMenuStateMachine inst) {
        return inst.isRequestOutputToNonPrinterDevice();
    }

    public static void relayEmptyResponse(SubMenuStateMachine inst) {
        inst.sendEmptyResponse();
    }

    public static void relayResponse(SubMenuStateMachine inst, Menu menuInput) {
        inst.sendResponse(menuInput);
    }


    @Override
    public void handleDisplayCashier() {
        handleOutput();
        // Shows the stored menu, which can be the one from an earlier request if the current
        // request produced none.
        out.ifPresent(output ->
                context().delegate().showTerminalOutputMenu(callback(), output)
        );
    }

    private void handleOutput() {
        Optional<Menu> menuOptional = processCashierDisplayOutputRequest();
        if (menuOptional.isPresent()) {
            out = menuOptional;
        }
    }

    @Override
    public void handleServiceResponse() {
        // Parses the terminal's latest message text into a ServiceResponse before it is stored on
        // the context.
        ServiceResponse serviceResponse =
                xmlMapper.convertToInstance(context().newTerminalMessageText(), getServiceResponseClass());

        context().serviceResponse(serviceResponse);
        // requestCustomerIdentification always returns false here, so this branch always goes to
        // ASKING_SIGNATURE.
        if (requestCustomerIdentification(serviceResponse)) {
            nextState(OpiNlStateMachineStateType.ASKING_CUSTOMER_IDENTIFICATION);
        } else {
            nextState(OpiNlStateMachineStateType.ASKING_SIGNATURE);
        }
        context().delegate().stopMenu();
    }
    /**
     * Returns three values. It is null when no device request is pending. It is true only when the
     * request has no input and its output target isn't PRINTER. Otherwise it is false. Callers
     * compare with Boolean.TRUE or Boolean.FALSE, so null matches neither.
     */
    private Boolean isRequestOutputToNonPrinterDevice() {
        DeviceRequest deviceRequest = context().deviceRequest();
        if (deviceRequest == null) {
            return null;
        }
        return deviceRequest.input() == null && deviceRequest.output().outDeviceTarget() != OutDeviceTargetType.PRINTER;
    }


    /**
     * Builds a Menu from the pending request's text lines. The first line gives the title, and
     * each later line becomes an item keyed by its 1-based position. For example, lines Settings,
     * Language and Volume give the title Settings and the items {1=Language, 2=Volume}.
     */
    private Optional<Menu> processCashierDisplayOutputRequest() {
        Menu menuInput = new Menu();
        Map<String, String> menuItem = new HashMap<>();

        int item = 0;

        var lines = context().deviceRequest().output().textLines();
        if (context().deviceRequest().output().textLines() != null
                && context().deviceRequest().output().textLines().size() > 0) {


            // the first line is the title, the following lines are the menu items
            for (TextLine line : lines) {
                if (item == 0) {

                    if (line.text() == null) {
                        menuInput.title("Info");
                    } else {
                        menuInput.title(line.text());
                    }
                } else {
                    menuItem.put(String.valueOf(item), line.text());
                }
                item++;
            }

            // The length and the unpredictable number are set only when the command carries that
            // number, which later switches GetChar answers to hashing.
            if (context().deviceRequest().input() != null) {
                menuInput.command(context().deviceRequest().input().command().command());
                if (context().deviceRequest().input().command().unpredicatableNumber() != null) {
                    menuInput.length(context().deviceRequest().input().command().maxLength());
                    menuInput.unpredictableNumber(context().deviceRequest().input().command().unpredicatableNumber());
                }
            }

            menuInput.item(menuItem);

            // Every line, the title included, is also copied as a display text line. Text is
            // trimmed, null text becomes an empty string, and height and width are mapped through
            // TextlineFormatting.
            final var textlines = new ArrayList<eu.elnerex.mapi.core.payment.TextLine>();
            for (TextLine line : lines) {
                textlines.add(new eu.elnerex.mapi.core.payment.TextLine(line.text() != null ? line.text().trim() : "",
                        TextlineFormatting.findByValue(line.height()),
                        TextlineFormatting.findByValue(line.width()), line.menuItem()));
            }
            menuInput.textLines(textlines);

            // If the first line's text is empty, no menu is returned even though items were built.
            if (!menuInput.title().isEmpty()) {
                return Optional.of(menuInput);
            }

        } else if (context().deviceRequest().output().textLines().size() == 1) {
            sendEmptyResponse();
        }
        return Optional.empty();
    }

    /**
     * Acknowledges the pending device request with a SUCCESS output response that carries the same
     * output target and requestId. It writes the response in the configured character encoding and
     * records it on the context.
     */
    private void sendEmptyResponse() {
        DeviceResponse response = DeviceResponse
                .builder()
                .requestType(RequestType.OUTPUT.value())
                .output(DeviceResponse.buildOutput(context().deviceRequest().output().outDeviceTarget(), OutResultType.SUCCESS))
                .requestId(context().deviceRequest().requestId())
                .workstationId(context().workstationId())
                .overallResult(OverallResultType.SUCCESS.value())
                .build();

        String xml = xmlMapper.convertToString(response);
        log(LogLevel.TRACE, xml);
        communicationDelegate.write(xml.getBytes(characterEncoding));
        context().deviceResponse(response);
        // Clearing the pending request makes isRequestOutputToNonPrinterDevice return null
        // afterwards, so later callback and success checks act as if no request is pending.
        context().deviceRequest(null);
    }

    /**
     * A menu session never asks for identification or signatures, so all three checks return
     * false.
     */
    @Override
    public boolean requestCustomerIdentification(ServiceResponse serviceResponse) {
        return false;
    }

    @Override
    public boolean requestCustomerSignature(ServiceResponse serviceResponse) {
        return false;
    }

    @Override
    public boolean requestMerchantSignature(ServiceResponse serviceResponse) {
        return false;
    }

    @Override
    public void handleSuccessDeviceResponse() {
        if(isRequestOutputToNonPrinterDevice() == Boolean.TRUE ||
          (isRequestOutputToNonPrinterDevice() == Boolean.FALSE && (context().deviceRequest().output().textLines() == null ||
           context().deviceRequest().output().textLines().size() == 0))){
            super.handleSuccessDeviceResponse();
        }
    }

    /**
     * Handles GetChar. With an unpredictable number, the entry is hashed with that number and the
     * hash is sent; without one, the raw characters are sent. A missing hash algorithm is reported
     * to the delegate as SEND_PASSWORD_ERROR, and nothing is sent.
     */
    private void sendPasswordResponse(Menu menuInput) {
        if (context().deviceRequest().input() != null && context().deviceRequest().input().command().unpredicatableNumber() != null) {
            try {
                sendInputDeviceResponse(menuInput.generateHash(context().deviceRequest().input().command().unpredicatableNumber()));
            } catch (NoSuchAlgorithmException e) {
                context().delegate().onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.SEND_PASSWORD_ERROR));
            }
        } else {
            sendInputDeviceResponse(menuInput.chars());
        }
    }
    /**
     * Dispatches on the input command name and remembers it in command. Answers to GetDecimals,
     * GetAmount and GetMenu are also kept in their fields. When the request has no input, nothing
     * is sent at all.
     */
    private void sendResponse(Menu menuInput) {
        if (context().deviceRequest().input() != null)
            switch (command = context().deviceRequest().input().command().command()) {
                case "GetDecimals":
                    sendInputDeviceResponse(decimal = menuInput.decimal());
                    break;
                case "GetAmount":
                    // intValue() converts the entered amount to int, so any fractional part is
                    // dropped.
                    sendInputDeviceResponse(amount = menuInput.amount().intValue());
                    break;
                case "GetMenu":
                    sendInputDeviceResponse(selectedItem = menuInput.selectedItem());
                    break;
                case "GetConfirmation":
                    sendInputDeviceResponse(menuInput.confirmation());
                    break;
                case "GetChar":
                    sendPasswordResponse(menuInput);
                    break;
                default:
                    // Any unrecognised command receives a plain output acknowledgement instead of
                    // an input answer.
                    sendEmptyResponse();
            }
    }

    /**
     * Administration-flow builder whose construction is a new SubMenuStateMachine.
     */
    public static class Builder extends AbstractOpiNlStateMachine.AbstractAdministrationFlowBuilder<SubMenuStateMachine, Builder, ServiceResponse> {

        @Override
        public SubMenuStateMachine createConstruction() {
            return new SubMenuStateMachine();
        }
    }

    @Override
    public Result convertServiceResponseToFailureResult(ServiceResponse serviceResponse) {
        ElkLogger instance = ElkLogger.instance();
        LogRequest.LogRequestBuilder builder = LogRequest.builder();
        builder.terminal_action_type("display sub menu");
        return a_2.d(OpiChHelpers.addResponseResult(serviceResponse, a_2.c(context(), builder))
                .terminal_action_status(LogStatus.COMPLETED), LogType.TERMINAL_ACTION, instance)
                .withState(serviceResponse.overallResultType().value())
                .build();
    }

    @Override
    public Result convertServiceResponseToSuccessResult(ServiceResponse serviceResponse) {
        ElkLogger instance = ElkLogger.instance();
        LogRequest.LogRequestBuilder builder = LogRequest.builder();
        builder.terminal_action_type("display sub menu");
        return a_2.d(OpiChHelpers.addResponseResult(serviceResponse, a_2.c(context(), builder))
                .terminal_action_status(LogStatus.COMPLETED), LogType.TERMINAL_ACTION, instance)
                .withState(serviceResponse.overallResultType().value())
                .build();
    }
}
