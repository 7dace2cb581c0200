package app.dispatch;

import app.data.Version;

/**
 * Versions of the payment app from which a request type is validated in full.
 */
public final class DefaultKeys {
    public static final Version CODE_8_0 = new Version(8, 0, 0, "0");
    public static final Version CODE_9_12 = new Version(9, 12, 0, "0");
    public static final Version CODE_9_13 = new Version(9, 13, 0, "0");
    // The text option checks of TransactionHandler are nested (each inner check runs only below
    // the outer version), so full text validation >= extra texts >= card texts.
    public static final Version TEXT_VALIDATION_VERSION = CODE_9_13;
    public static final Version EXTRA_TEXT_VERSION = CODE_9_12;
    public static final Version CARD_TEXT_VERSION = CODE_8_0;
    /** From here on the payment app reports the languages it supports. */
    public static final Version LOCALE_VERSION = CODE_9_13;

    private DefaultKeys() {
    }
}
