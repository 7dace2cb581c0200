/*
 * Models the root DeviceRequest element with optional Output and Input children, and reports
 * whether the output carries customer display text.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
@Root(name = "DeviceRequest")
public class DeviceRequest extends AbstractMessage {

    @Element(name = "Output", required = false)
    private Output output;

    @Element(name = "Input", required = false)
    private Input input;


    /**
     * True only when output exists and its main text or sub text is non-null; a missing output, or
     * one with neither, yields false.
     */
    public boolean hasCustomerDisplayOutput() {
        if (output != null) {
            return output.mainText() != null || output.subText() != null;
        }
        return false;
    }

    public Input input() {
        return input;
    }

    public Output output() {
        return output;
    }

}
