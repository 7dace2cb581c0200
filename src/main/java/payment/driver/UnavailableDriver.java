package payment.driver;

import app.accounting.PaymentDriverBase;

/**
 * Payment driver that is never available.
 */
public final class UnavailableDriver extends PaymentDriverBase {
    @Override
    public final boolean isAvailable() {
        return false;
    }

    /**
     * Built with type 0. isAvailable always reports false.
     */
    public UnavailableDriver() {
        super(0);
    }
}
