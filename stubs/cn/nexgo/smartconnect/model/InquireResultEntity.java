/* Stand-in for the Nexgo SmartConnect SDK of a payment terminal's service (not on this machine): called members only. */
package cn.nexgo.smartconnect.model;

/** The terminal's answer to an inquiry, read from its JSON; amounts are in cents, as text. */
public class InquireResultEntity {
    private int result;
    private String responseMessage;
    private String amount;
    private String tipAmount;
    private String currencyCode;
    private String approvedCode;
    private String batchNumber;
    private String cardDataEntry;
    private String cardNumber;
    private String emvAid;
    private String emvAppLable;
    private String receiptNumber;
    private String sequenceNumber;
    private String terminalID;
    private int transacitonType;
    private boolean pinOk;

    public int getResult() { return result; }
    public String getResponseMessage() { return responseMessage; }
    public String getAmount() { return amount; }
    public String getTipAmount() { return tipAmount; }
    public String getCurrencyCode() { return currencyCode; }
    public String getApprovedCode() { return approvedCode; }
    public String getBatchNumber() { return batchNumber; }
    public String getCardDataEntry() { return cardDataEntry; }
    public String getCardNumber() { return cardNumber; }
    public String getEmvAid() { return emvAid; }
    public String getEmvAppLable() { return emvAppLable; }
    public String getReceiptNumber() { return receiptNumber; }
    public String getSequenceNumber() { return sequenceNumber; }
    public String getTerminalID() { return terminalID; }
    public int getTransacitonType() { return transacitonType; }
    public boolean isPinOk() { return pinOk; }
}
