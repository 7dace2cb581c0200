/*
 * Models the Input element of device messages: target device, function key, result, entered value
 * and an optional Command. Lombok provides the fluent getters and setters that DeviceResponse.from
 * uses to fill a reply.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.opi.core.terminal.DeviceTarget;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

import static text.util.ValueChecks.isPresent;

@NoArgsConstructor
@Getter
@Setter
@Accessors(fluent = true)
public class Input {

    @Attribute(name = "InDeviceTarget", required = false) private DeviceTarget deviceTarget;
    @Attribute(name = "FunctionKey", required = false) private String key;
    @Attribute(name = "InResult", required = false) private String result;
    @Element(name = "InputValue", required = false) private InputValue inputValue;
    @Element(name = "Command", required = false) private Command command;

    /**
     * Gives zero when no Command element is present, and otherwise the command's own length.
     */
    public int length() {
        if (isPresent(command)) {
            return command.length();
        }
        return 0;
    }

    /**
     * Takes the place of the Lombok getter for this field, returning the command text instead of
     * the Command object, or null.
     */
    public String command() {
        if (isPresent(command)) {
            return command.command();
        }
        return null;
    }

    @Override
    public String toString() {
        return "Input{command=" + command + ", deviceTarget='" + deviceTarget + "'}";
    }
}
