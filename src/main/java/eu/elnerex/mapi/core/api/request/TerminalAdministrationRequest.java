/*
 * Holds the inputs for a terminal administration request: a terminal id, local network settings
 * and a display orientation. Values enter through the three-argument constructor, which
 * TerminalAdministrationRequestBuilder.build calls, and are read back through the accessors. No
 * method changes them afterwards. The no-argument constructor leaves all three fields null.
 */
package eu.elnerex.mapi.core.api.request;

import eu.elnerex.mapi.core.terminal.DisplayOrientation;

public class TerminalAdministrationRequest {

    private String terminalID;

    private TerminalLocalNetworkSettings terminalLocalNetworkSettings;

    private DisplayOrientation displayOrientation;

    public TerminalAdministrationRequest() {
    }

    /**
     * Each call returns a new builder with every field null.
     */
    public static TerminalAdministrationRequestBuilder builder() {
        return new TerminalAdministrationRequestBuilder();
    }

    public DisplayOrientation displayOrientation() {
        return displayOrientation;
    }

    public String terminalID() {
        return terminalID;
    }

    public TerminalLocalNetworkSettings terminalLocalNetworkSettings() {
        return terminalLocalNetworkSettings;
    }

    /**
     * Stores the three values without checks; nulls are kept as given, and the settings object is
     * held by reference.
     */
    public TerminalAdministrationRequest(String terminalID, TerminalLocalNetworkSettings terminalLocalNetworkSettings, DisplayOrientation displayOrientation) {
        this.terminalID = terminalID;
        this.terminalLocalNetworkSettings = terminalLocalNetworkSettings;
        this.displayOrientation = displayOrientation;
    }

    /**
     * Setters overwrite and chain in any order. build can be called repeatedly, and each call
     * yields a new request that shares the same settings and orientation objects.
     */
    public static class TerminalAdministrationRequestBuilder {
        private String terminalID;
        private TerminalLocalNetworkSettings terminalLocalNetworkSettings;
        private DisplayOrientation displayOrientation;

        public TerminalAdministrationRequestBuilder() {
        }

        public TerminalAdministrationRequest build() {
            return new TerminalAdministrationRequest(this.terminalID, this.terminalLocalNetworkSettings, this.displayOrientation);
        }

        public TerminalAdministrationRequestBuilder displayOrientation(DisplayOrientation displayOrientation) {
            this.displayOrientation = displayOrientation;
            return this;
        }

        public TerminalAdministrationRequestBuilder terminalID(String terminalID) {
            this.terminalID = terminalID;
            return this;
        }

        public TerminalAdministrationRequestBuilder terminalLocalNetworkSettings(TerminalLocalNetworkSettings terminalLocalNetworkSettings) {
            this.terminalLocalNetworkSettings = terminalLocalNetworkSettings;
            return this;
        }

        /**
         * Lists the three collected values for logging; unset ones appear as null.
         */
        @Override
        public String toString() {
            return "TerminalAdministrationRequest.TerminalAdministrationRequestBuilder(terminalID=" + this.terminalID + ", terminalLocalNetworkSettings=" + this.terminalLocalNetworkSettings + ", displayOrientation=" + this.displayOrientation + ")";
        }
    }
}
