/*
 * Builds the XML reply to a DeviceRequest. The from method copies the request ID and workstation
 * ID, then picks one of four shapes: a failure result when the reply is invalid, an Input element
 * holding the entered value when a response string is given, a bare success result for a dispenser
 * request, or an Output element that echoes the request's device target with a success result.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.opi.core.terminal.DeviceTarget;
import eu.elnerex.mapi.opi.nl.transfer_objects.OverallResultType;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

@Root(name = "DeviceResponse")
@NamespaceList({
        @Namespace(reference = "http://www.nrf-arts.org/IXRetail/namespace")
})
public class DeviceResponse {

    @Attribute(name = "RequestID") private String requestId;
    // The from method never sets requestType, and it sets overallResult only on the failure and
    // dispenser paths. The empty settings give the text that Simple writes while these fields are
    // null.
    @Attribute(name = "RequestType", empty = "Output") private RequestType requestType;
    @Attribute(name = "OverallResult", empty = "Success") private String overallResult;
    @Attribute(name = "WorkStationID", required = false) protected String workStationID;
    @Element(name = "Output", required = false) private Output output;
    @Element(name = "Input", required = false) private Input input;

    public static DeviceResponse from(DeviceRequest deviceRequest,
                                      String response,
                                      boolean replyInvalid,
                                      String commandName, String workStationID) {

        final DeviceResponse deviceResponse = new DeviceResponse();

        deviceResponse.requestId = deviceRequest.requestId();
        deviceResponse.workStationID = workStationID;

        // An invalid reply returns early, carrying only the IDs and a failure result, with no
        // Input or Output element.
        if (replyInvalid) {
            deviceResponse.overallResult = OverallResultType.FAILURE.value();
            return deviceResponse;
        }

        // A non-null response means input was requested. The reply reports a successful Ok key on
        // the cashier keyboard.
        if (response != null) { // Input
            deviceResponse.input = new Input();
            deviceResponse.input.result(OverallResultType.SUCCESS.value());
            deviceResponse.input.key("Ok");
            deviceResponse.input.deviceTarget(DeviceTarget.CASHIER_KEYBOARD);
            // This empty value is a placeholder that the switch below always replaces.
            deviceResponse.input.inputValue(new InputValue());

            // GetDecimals and GetMenu answers go into InNumber, while every other name, including
            // unknown ones, goes into InString. A switch on a null String throws
            // NullPointerException, so commandName must be non-null whenever response is non-null.
            switch (commandName) {
                case "GetDecimals":
                case "GetMenu":
                    deviceResponse.input.inputValue(InputValue.builder().inNumber(response).build());
                    break;
                case "GetConfirmation":
                case "GetChar":
                default:
                    deviceResponse.input.inputValue(InputValue.builder().inString(response).build());
                    break;
            }
        } else { // Output
            // Dispenser requests get only a success result. Any other request reads
            // deviceRequest.output() without a guard, so a non-dispenser request with no Output
            // element throws NullPointerException here.
            if (deviceRequest.isDispenser()) {
                deviceResponse.overallResult = OverallResultType.SUCCESS.value();
            } else {
                deviceResponse.output = new Output(deviceRequest.output().deviceTarget(),
                        OverallResultType.SUCCESS.value(), null, null, null);
            }
        }

        return deviceResponse;
    }

    public static DeviceResponse from(DeviceRequest deviceRequest,
                                      String response,
                                      boolean replyInvalid,
                                      String workStationID) {
        // Delegates with a null command name.
        return from(deviceRequest, response, replyInvalid, null, workStationID);
    }
}
