/*
 * Describes a screen for the terminal to show, as in the sample above. It has Name, Timeout,
 * DelayedResponse and ScreenBeep attributes, repeated DisplayLine and Button elements, an optional
 * BottomLineButton and an E-ReceiptUrl element. Instances are made through the Lombok builder on
 * the all-field constructor, or through the no-arg constructor when Simple XML parses one.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import eu.elnerex.mapi.core.api.request.type.ScreenBeep;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

import java.util.List;

import lombok.Builder;

/*
 <Window Name="Bonnetje" Timeout="0">
       <DisplayLine>Logo</DisplayLine>
       <DisplayLine>Hier Word het bon getoont</DisplayLine>
       <DisplayLine>Bon def</DisplayLine>
       <DisplayLine>Bon ghi</DisplayLine>

       <Button>Ok</Button>
       <Button>Cancel</Button>

       <BottomLineButton>Undo</BottomLineButton>
     </Window>

 */
public class Window {
    /**
     * The Name attribute is kept as targetWindow, so builder callers set targetWindow to name the
     * window.
     */
    @Attribute(name = "Name", required = false)
    private String targetWindow;
    /**
     * Boxed Integer, so an unset timeout stays null instead of defaulting to 0. The sample sets
     * Timeout="0" explicitly.
     */
    @Attribute(name = "Timeout", required = false)
    private Integer timeout;
    @Attribute(name = "DelayedResponse", required = false)
    protected Boolean delayedResponse;
    @Attribute(name = "ScreenBeep", required = false)
    private ScreenBeep screenBeep;
    /**
     * inline = true writes each string as its own DisplayLine element directly under Window, with
     * no wrapping list element, matching the sample. Button entries follow the same rule.
     */
    @ElementList(entry = "DisplayLine", inline = true, required = false)
    private List<String> displayLines;
    @ElementList(entry = "Button", inline = true, required = false)
    private List<Button> buttons;
    @Element(name = "BottomLineButton", required = false)
    protected BottomLineButton bottomLineButton;
    @Element(name = "E-ReceiptUrl", required = false)
    private String eReceiptUrl;

    /**
     * The lists are stored as passed, not copied, so later changes the caller makes to them show
     * in this window.
     */
    @Builder
    public Window(String targetWindow,
                  Integer timeout,
                  Boolean delayedResponse,
                  ScreenBeep screenBeep,
                  List<String> displayLines,
                  List<Button> buttons,
                  BottomLineButton bottomLineButton,
                  String eReceiptUrl) {
        this.targetWindow = targetWindow;
        this.timeout = timeout;
        this.delayedResponse = delayedResponse;
        this.screenBeep = screenBeep;
        this.displayLines = displayLines;
        this.buttons = buttons;
        this.bottomLineButton = bottomLineButton;
        this.eReceiptUrl = eReceiptUrl;
    }

    public BottomLineButton bottomLineButton() {
        return this.bottomLineButton;
    }

    /**
     * Returns the held list itself, so changes made through it alter the window; it is null when
     * no buttons were set or parsed.
     */
    public List<Button> buttons() {
        return this.buttons;
    }

    public Boolean delayedResponse() {
        return this.delayedResponse;
    }

    public List<String> displayLines() {
        return this.displayLines;
    }

    public String eReceiptUrl() {
        return this.eReceiptUrl;
    }

    public ScreenBeep screenBeep() {
        return this.screenBeep;
    }

    public String targetWindow() {
        return this.targetWindow;
    }

    public Integer timeout() {
        return this.timeout;
    }

    public Window() {

    }
}
