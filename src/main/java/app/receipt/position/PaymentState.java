package app.receipt.position;

import app.receipt.Receipt;

/**
 * Mutable state of one payment booking; receipt can be replaced by a paid copy while the booking
 * is finalized.
 */
public final class PaymentState {
    public Receipt receipt;
    public Double amountGiven;
    public double amountSum;
    public double amountPaid;
    public double amountChange;
    public Double tipAmount;
    public Double cashAmount;
    public double roundingAmount;
    public boolean printReceipt;
    public String customerReference;
    public long userId;
    public boolean printInvoice;
    public boolean printVoucher;
    public boolean sendDigitally;
    public String note;
}
