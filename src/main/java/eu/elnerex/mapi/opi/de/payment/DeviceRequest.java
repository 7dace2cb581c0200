/*
 * Represents a device request parsed from XML, carrying optional Input and Output elements plus
 * the request type and ID. Its predicates classify the request. isDispenser and isInput compare
 * the RequestType attribute with enum text, while the display and printer checks look at the
 * device target of the Output element. DeviceResponse.from reads requestId, isDispenser and the
 * output target to build the matching reply.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.opi.core.terminal.DeviceTarget;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

@Root(name = "DeviceRequest")
@NamespaceList({
        @Namespace(reference = "http://www.nrf-arts.org/IXRetail/namespace")
})
public class DeviceRequest {

    @Element(name = "Input", required = false) private Input input;
    @Element(name = "Output", required = false) private Output output;
    @Attribute(name = "POPID", required = false) protected String popId;
    // Unlike the other mapped members, these two attributes are required, so parsing fails when
    // either one is missing.
    @Attribute(name = "RequestType") private String requestType;
    @Attribute(name = "RequestID") private String requestId;

    private boolean printerOut;
    private boolean printerReceiptOutput;

    public Input input() {
        return input;
    }

    public boolean isDispenser() {
        // Compares against the enum constant's toString, so the attribute must match that text
        // exactly, including case. A missing type gives false rather than an exception.
        return RequestType.DISPENSER.toString().equals(requestType);
    }

    public boolean isDisplayOut() {
        // Null-safe: false without an Output element, and true for either the cashier or the
        // customer display target.
        return output() != null &&
                (DeviceTarget.CASHIER_DISPLAY.equals(output().deviceTarget()) ||
                        DeviceTarget.CUSTOMER_DISPLAY.equals(output().deviceTarget()));
    }

    public boolean isInput() {
        return RequestType.INPUT.toString().equals(requestType);
    }

    public boolean isOutDeviceTargetCashierDisplay() {
        return output() != null && DeviceTarget.CASHIER_DISPLAY.equals(output().deviceTarget());
    }

    public boolean isOutDeviceTargetCustomerDisplay() {
        return output() != null && DeviceTarget.CUSTOMER_DISPLAY.equals(output().deviceTarget());
    }

    public boolean isPrinterOut() {
        // PRINTER and PRINTER_RECEIPT are separate targets, so at most one of these two printer
        // checks is true for a given request.
        return output() != null && DeviceTarget.PRINTER.equals(output().deviceTarget());
    }

    public boolean isPrinterReceiptOutput() {
        return output() != null && DeviceTarget.PRINTER_RECEIPT.equals(output().deviceTarget());
    }

    public Output output() {
        return output;
    }

    public String requestId() {
        return requestId;
    }

    // Shows only the output and POP ID, not the request type, request ID or input.
    @Override
    public String toString() {
        return "DeviceRequest{" +
                "output=" + output +
                ", popId='" + popId + '\'' +
                '}';
    }
}
