/*
 * Mutable holder for the amounts, flags and print options of one payment run. The booking code in
 * ReceiptPayCallback reads it and may replace receipt with a paid copy.
 */
package app.receipt.position;

import app.receipt.Receipt;

public final class PaymentState {
    public Receipt receipt;
    public Double amountGiven;
    public Double amountSum;
    public double amountPaid;
    public double amountChange;
    public Double tipAmount;
    public Double cashAmount;
    public Double roundingAmount;
    public boolean printReceipt;
    public String customerReference;
    /**
     * -1 means no user. After booking, a value other than -1 is copied onto a receipt whose
     * changedUserId is -1.
     */
    public long userId;
    public boolean printInvoice;
    public boolean printVoucher;
    public boolean sendDigitally;
    public String note;
    public Double amountTotal;
    public Double discountAmount;
    public double initialAmountGiven;
    public double initialAmountChange;
    public double initialAmountTip;
    public double minAmountChange;
    public double minTipAmount;
    public boolean amountEntered;
    public boolean tipStripEnabled;
    public long oldUserId;
    public String paymentMethodName;
    public boolean paymentStarted;
    public boolean paymentFinished;
    public boolean paymentCanceled;
    // the hint on the payment screen, filled while the amounts are worked out
    public String hintText = "";
}
