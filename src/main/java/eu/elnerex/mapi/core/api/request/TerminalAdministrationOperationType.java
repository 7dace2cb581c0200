/*
 * Pairs each terminal administration operation with the name that description returns; CONFIG_DATA
 * is the only constant.
 */
package eu.elnerex.mapi.core.api.request;

public enum TerminalAdministrationOperationType {
    /**
     * Gets the config data of the terminal.
     */
    CONFIG_DATA("GetConfigData");

    private String description;

    TerminalAdministrationOperationType(String description) {
        this.description = description;
    }

    public String description() {
        return description;
    }
}
