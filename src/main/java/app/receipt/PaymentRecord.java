package app.receipt;

/**
 * Mutable holder with no initialisers, so strings start null and amounts zero.
 */
public final class PaymentRecord {
    public long paymentId;
    public String paymentType;
    public String paymentNote;
    public double paymentAmount;
    public String paymentCurrency;
    public double paymentChange;
    public double paymentTip;
}
