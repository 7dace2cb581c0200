/*
 * Groups additional e-receipt text: a device target, a type and a processing step as optional
 * child elements, plus a list of AdditionalText entries. Instances are built through the Lombok
 * builder or the all-arguments constructor.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;

@Builder
@AllArgsConstructor
public class EReceiptAdditionalText {
    @Element(name = "DeviceTarget", required = false)
    private EReceiptDeviceTarget deviceTarget;
    @Element(name = "Type", required = false)
    private String type;
    @Element(name = "ProcessingStep", required = false)
    private String processingStep;
    /**
     * Inline list, so each entry appears directly under the parent as a repeated Text element,
     * with no wrapping element.
     */
    @ElementList(entry = "Text", inline = true, required = false)
    private List<AdditionalText> text;

    public EReceiptDeviceTarget deviceTarget() {
        return deviceTarget;
    }

    public String processingStep() {
        return processingStep;
    }

    public List<AdditionalText> text() {
        return text;
    }

    public String type() {
        return type;
    }
}
