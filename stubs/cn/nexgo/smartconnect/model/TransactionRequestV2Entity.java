/* Stand-in for the Nexgo SmartConnect SDK of a payment terminal's service (not on this machine): called members only. */
package cn.nexgo.smartconnect.model;

/** A transaction request, sent to the terminal app as JSON; amounts in cents. */
public class TransactionRequestV2Entity {
    private String transactionID;
    private String originTransactionID;
    private int transactionType;
    private long amount;
    private String currencyCode;
    private long tipAmount;
    private boolean tipCollect;
    private int cancelMode;
    private boolean printByPaymentApp;
    private TransactionRequestRedirectInfoEntity redirectInfo;

    public void setTransactionID(String transactionID) { this.transactionID = transactionID; }
    public void setOriginTransactionID(String originTransactionID) { this.originTransactionID = originTransactionID; }
    public void setTransactionType(int transactionType) { this.transactionType = transactionType; }
    public void setAmount(long amount) { this.amount = amount; }
    public void setCurrencyCode(String currencyCode) { this.currencyCode = currencyCode; }
    public void setTipAmount(long tipAmount) { this.tipAmount = tipAmount; }
    public void setTipCollect(boolean tipCollect) { this.tipCollect = tipCollect; }
    public void setCancelMode(int cancelMode) { this.cancelMode = cancelMode; }
    public void setPrintByPaymentApp(boolean printByPaymentApp) { this.printByPaymentApp = printByPaymentApp; }
    public void setRedirectInfo(TransactionRequestRedirectInfoEntity redirectInfo) { this.redirectInfo = redirectInfo; }
}
