/*
 * Holds five terminal values that are set once in the constructor and cannot change afterwards,
 * since every field is final.
 */
package payment.driver;

import time.DateTime;

/**
 * Immutable terminal data.
 */
public final class TerminalInfo {
    public final String token;

    public final DateTime config;

    public final long timestamp;

    public final String merchantId;

    public final String description;

    /**
     * Values are stored exactly as passed, with no checks, so any of the references may be null.
     */
    public TerminalInfo(String token, DateTime config, long timestamp, String merchantId, String description) {
        this.token = token;
        this.config = config;
        this.timestamp = timestamp;
        this.merchantId = merchantId;
        this.description = description;
    }
}
