/*
 * Models the root DeviceResponse element, whose Output child is required and whose Input child is
 * optional. Static factories build these parts, and buildInput starts from a successful cashier
 * keyboard input before setting one typed field chosen by the action name.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.opi.core.terminal.DeviceTarget;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
@Root(name = "DeviceResponse")
public class DeviceResponse extends AbstractResponse {

    @Element(name = "Output")
    private Output output;

    @Element(name = "Input", required = false)
    private Input input;



    /**
     * Marks the input as aborted, taking the device target text from DeviceTarget's toString.
     */
    public static Input buildAbortInput() {
        return Input.builder()
                .inDeviceTarget(DeviceTarget.CASHIER_KEYBOARD.toString())
                .inResult(ResultState.ABORTED.toString())
                .build();
    }

    /**
     * Returns an unfinished builder preset to success, so buildInput can add the typed value
     * before building.
     */
    private static Input.InputBuilder buildBaseInput() {
      return Input.builder()
                .inDeviceTarget("CashierKeyboard")
                .inResult(ResultState.SUCCESS.toString());

    }

    public static Output buildOutput(OutDeviceTargetType deviceTargetType, OutResultType resultType) {
        return Output.builder().outDeviceTarget(deviceTargetType).outResult(resultType).build();
    }

    /**
     * The action picks the field to fill. For example, action GetAmount with value 1250 sets
     * inNumber to 1250. A value of the wrong type makes the cast throw ClassCastException, and an
     * unknown action only prints a message and returns the base input.
     */
    public static <T> Input buildInput(T value, String action) {
        Input.InputBuilder inputBuilder = buildBaseInput();
        switch (action) {
            case "GetMenu", "GetAmount", "GetDecimals" ->
                    inputBuilder.inNumber(Integer.class.cast(value));
            case "GetConfirmation" ->
                    inputBuilder.inBoolean(Boolean.class.cast(value));
            case "GetChar" -> inputBuilder.inString(String.class.cast(value));
            default -> System.out.println("Input value not supported");
        }
        return inputBuilder.build();

    }

    public Input input() {
        return input;
    }

    public Output output() {
        return output;
    }

}
