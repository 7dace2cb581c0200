/*
 * Immutable bundle of an order configuration with print, send, confirmation-required and
 * auto-confirm flags; the constructor stores orderConfirmRequired as confirmRequired and
 * autoConfirm as autoMode.
 */
package app.sync;

import app.externalorder.ExternalOrderData;

public final class ReceiptOptions {
    public final ExternalOrderData config;
    public final boolean allowPrint;
    public final boolean allowSend;
    public final boolean confirmRequired;
    public final boolean autoMode;

    public ReceiptOptions(final ExternalOrderData config, boolean allowPrint, boolean allowSend, boolean orderConfirmRequired, boolean autoConfirm) {
        this.config = config;
        this.allowPrint = allowPrint;
        this.allowSend = allowSend;
        this.confirmRequired = orderConfirmRequired;
        this.autoMode = autoConfirm;
    }
}
