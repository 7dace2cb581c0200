/*
 * Models the output part of an OPI device request for Simple XML: the target device, a result
 * string, the text lines, a QR code and a digital receipt expiry value, all optional.
 * OpiOutputStateMachine reads the text lines to fill the cashier or customer display.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.opi.core.terminal.DeviceTarget;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

import java.util.ArrayList;
import java.util.List;

public class Output {
    @Attribute(name = "OutDeviceTarget", required = false)
    private DeviceTarget deviceTarget;

    @Attribute(name = "OutResult", required = false)
    private String result;

    /**
     * TextLine elements sit directly under the output element with no wrapping list element; the
     * list starts empty for the no-argument constructor.
     */
    @ElementList(inline = true, required = false, entry = "TextLine")
    private List<String> textLines = new ArrayList<>();

    @Element(name = "QRCode", required = false)
    private String qrCode;

    @Element(name = "DigitalReceiptURLExpirationDate", required = false)
    private String digitalReceiptUrlExpirationDate;

    public Output() {
    }

    public Output(DeviceTarget deviceTarget, String result, List<String> textLines, String qrCode, String digitalReceiptUrlExpirationDate) {
        this.deviceTarget = deviceTarget;
        this.result = result;
        // The list is stored as given, null included, so textLines() can return null for an object
        // built this way.
        this.textLines = textLines;
        this.qrCode = qrCode;
        this.digitalReceiptUrlExpirationDate = digitalReceiptUrlExpirationDate;
    }

    public DeviceTarget deviceTarget() {
        return deviceTarget;
    }

    public String digitalReceiptUrlExpirationDate() {
        return digitalReceiptUrlExpirationDate;
    }

    public String qrCode() {
        return qrCode;
    }

    public String result() {
        return result;
    }

    public List<String> textLines() {
        return textLines;
    }

    @Override
    public String toString() {
        // Only the text lines and device target are printed; result, QR code and expiry are left
        // out.
        return "Output{" +
                "textLines=" + textLines +
                ", deviceTarget='" + deviceTarget + '\'' +
                '}';
    }
}
