package app.dispatch;

import app.data.Version;

/**
 * Versions of the payment app from which a request type is validated in full.
 */
public final class DefaultKeys {
    public static final Version CODE_8_0 = new Version(8, 0, 0, "0");
    public static final Version CODE_9_12 = new Version(9, 12, 0, "0");
    public static final Version CODE_9_13 = new Version(9, 13, 0, "0");

    private DefaultKeys() {
    }
}
