package payments;

import app.dispatch2.PaymentResultCode;

/**
 * The result that the VR pay me terminal app hands back for a payment or refund. The amount is in
 * minor units (cents).
 */
public final class PaymentResult {
    public final PaymentResultCode statusCode;
    public final int amount;
    public final String terminalTransactionId;
    public final String pan;
    public final String cardType;
    public final String cardBrand;
    public final String userReference;

    public PaymentResult(PaymentResultCode statusCode, int amount, String terminalTransactionId, String pan, String cardType,
            String cardBrand, String userReference) {
        this.statusCode = statusCode;
        this.amount = amount;
        this.terminalTransactionId = terminalTransactionId;
        this.pan = pan;
        this.cardType = cardType;
        this.cardBrand = cardBrand;
        this.userReference = userReference;
    }
}
