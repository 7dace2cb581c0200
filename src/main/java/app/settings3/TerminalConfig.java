package app.settings3;

import payment.driver.PaymentProvider;

/**
 * What the payment terminal behind a payment method supports, as the rule editor asks it.
 */
public final class TerminalConfig {
    /**
     * Whether the terminal can ask for the tip itself. Only the ZVT and GP tom drivers read the
     * method's "isTerminalTipEnabled" option.
     */
    public final boolean supportsTerminalTip;

    public TerminalConfig(PaymentProvider provider) {
        this.supportsTerminalTip = provider == PaymentProvider.ZVT || provider == PaymentProvider.GPTOM;
    }
}
