/*
 * Holds everything needed for one terminal display: a name, a timeout, a screen beep, text lines,
 * buttons, a delayed-response flag, a bottom-line button and an eReceipt URL. Callers usually fill
 * a DisplayRequestBuilder with chained setters and then call build, which passes all eight
 * collected values to the all-arguments constructor. Unset values are passed as null. The
 * accessors, named after the fields, read the values back. No method in the class changes a field
 * after construction.
 */
package eu.elnerex.mapi.core.api.request;

import eu.elnerex.mapi.core.api.request.type.Button;
import eu.elnerex.mapi.core.api.request.type.ScreenBeep;

import java.util.List;

/**
 * Contains information to display something on the terminal: display lines, buttons and a screen beep.
 */
public class DisplayRequest {

    private String name;

    private Integer timeout;

    private ScreenBeep screenBeep;

    private List<String> displayLines;

    private List<Button> buttons;

    private Boolean delayedResponse;

    private String bottomLineButton;

    /**
     * The eReceipt URL to present to the customer.
     */
    private String eReceiptUrl;

    /**
     * Assigns each argument as given, with no checks. Both lists are kept by reference rather than
     * copied, so a caller that later changes its list also changes what displayLines() or
     * buttons() return.
     */
    public DisplayRequest(String name, Integer timeout, ScreenBeep screenBeep, List<String> displayLines,
            List<Button> buttons, Boolean delayedResponse, String bottomLineButton, String eReceiptUrl) {
        this.name = name;
        this.timeout = timeout;
        this.screenBeep = screenBeep;
        this.displayLines = displayLines;
        this.buttons = buttons;
        this.delayedResponse = delayedResponse;
        this.bottomLineButton = bottomLineButton;
        this.eReceiptUrl = eReceiptUrl;
    }

    /**
     * Leaves every field null, and nothing in this class fills them later, so every accessor on
     * such an instance returns null.
     */
    public DisplayRequest() {
    }

    /**
     * Each call returns a new builder with all fields null, so separate requests never share
     * builder state.
     */
    public static DisplayRequestBuilder builder() {
        return new DisplayRequestBuilder();
    }

    public String bottomLineButton() {
        return bottomLineButton;
    }

    public List<Button> buttons() {
        return buttons;
    }

    /**
     * Boxed Boolean, so this is null when no value was given; unboxing it directly would throw
     * NullPointerException.
     */
    public Boolean delayedResponse() {
        return delayedResponse;
    }

    public List<String> displayLines() {
        return displayLines;
    }

    public String eReceiptUrl() {
        return eReceiptUrl;
    }

    public String name() {
        return name;
    }

    public ScreenBeep screenBeep() {
        return screenBeep;
    }

    /**
     * Boxed Integer, so this is null when the builder never received a timeout.
     */
    public Integer timeout() {
        return timeout;
    }

    /**
     * Collects values one field at a time. Each setter overwrites any earlier value and returns
     * this builder, so calls chain in any order.
     */
    public static class DisplayRequestBuilder {
        private String name;
        private Integer timeout;
        private ScreenBeep screenBeep;
        private List<String> displayLines;
        private List<Button> buttons;
        private Boolean delayedResponse;
        private String bottomLineButton;
        private String eReceiptUrl;

        public DisplayRequestBuilder() {
        }

        public DisplayRequestBuilder bottomLineButton(String bottomLineButton) {
            this.bottomLineButton = bottomLineButton;
            return this;
        }

        /**
         * Can be called repeatedly. Each call makes a new DisplayRequest from the current values,
         * and requests built from one builder share the same list objects.
         */
        public DisplayRequest build() {
            return new DisplayRequest(this.name, this.timeout, this.screenBeep, this.displayLines, this.buttons,
                    this.delayedResponse, this.bottomLineButton, this.eReceiptUrl);
        }

        public DisplayRequestBuilder buttons(List<Button> buttons) {
            this.buttons = buttons;
            return this;
        }

        public DisplayRequestBuilder delayedResponse(Boolean delayedResponse) {
            this.delayedResponse = delayedResponse;
            return this;
        }

        public DisplayRequestBuilder displayLines(List<String> displayLines) {
            this.displayLines = displayLines;
            return this;
        }

        public DisplayRequestBuilder eReceiptUrl(String eReceiptUrl) {
            this.eReceiptUrl = eReceiptUrl;
            return this;
        }

        public DisplayRequestBuilder name(String name) {
            this.name = name;
            return this;
        }

        public DisplayRequestBuilder screenBeep(ScreenBeep screenBeep) {
            this.screenBeep = screenBeep;
            return this;
        }

        public DisplayRequestBuilder timeout(Integer timeout) {
            this.timeout = timeout;
            return this;
        }

        /**
         * Prints the eight collected values in field order for logging; an unset field appears as
         * the text null.
         */
        @Override
        public String toString() {
            return "DisplayRequest.DisplayRequestBuilder(name=" + this.name + ", timeout=" + this.timeout + ", screenBeep=" + this.screenBeep + ", displayLines=" + this.displayLines + ", buttons=" + this.buttons + ", delayedResponse=" + this.delayedResponse + ", bottomLineButton=" + this.bottomLineButton + ", eReceiptUrl=" + this.eReceiptUrl + ")";
        }
    }
}
