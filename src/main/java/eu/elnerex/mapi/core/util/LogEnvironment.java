/*
 * Lists the log environments, each paired with a lowercase label that description() returns
 * unchanged.
 */
package eu.elnerex.mapi.core.util;

public enum LogEnvironment {
    DEV("dev"),
    PRODUCTION("production"),
    UNKNOWN("unknown");

    private String description;

    LogEnvironment(String description) {
        this.description = description;
    }

    public String description() {
        return this.description;
    }
}
