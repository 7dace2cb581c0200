/*
 * Binds the terminal's reply for a window: the Name and Result attributes, plus optional
 * ButtonPressed and BottomLineButtonPressed elements, both of type ButtonPressed.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

import lombok.Builder;

/*
    <Window Name="Bonnetje" Result="Timeout"/>
 */
public class WindowResponse {

    @Attribute(name = "Name", required = false)
    private String name;
    @Attribute(name = "Result", required = false)
    private String result;
    @Element(name = "ButtonPressed", required = false)
    private ButtonPressed buttonPressed;
    @Element(name = "BottomLineButtonPressed", required = false)
    private ButtonPressed bottomLineButtonPressed;

    /**
     * Generates WindowResponse.builder(). The two button fields share the ButtonPressed type, so
     * only the setter name decides which element a value lands in.
     */
    @Builder
    public WindowResponse(String name, String result, ButtonPressed buttonPressed, ButtonPressed bottomLineButtonPressed) {
        this.name = name;
        this.result = result;
        this.buttonPressed = buttonPressed;
        this.bottomLineButtonPressed = bottomLineButtonPressed;
    }

    public ButtonPressed bottomLineButtonPressed() {
        return this.bottomLineButtonPressed;
    }

    public ButtonPressed buttonPressed() {
        return this.buttonPressed;
    }

    public String name() {
        return this.name;
    }

    public String result() {
        return this.result;
    }

    /**
     * No-arg constructor for Simple XML parsing. A reply like the sample, with Result="Timeout"
     * and no child elements, leaves both button fields null.
     */
    public WindowResponse() {

    }
}
