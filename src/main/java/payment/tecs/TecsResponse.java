package payment.tecs;

import java.util.Date;

import payment.terminal.TransactionType;

/**
 * Stand-in for the answer of the TECS payment host. The answer text is kept as it came, but it is
 * not decoded: every response is taken as not approved and not successful, with response code
 * "-1" and the raw answer as the message, so no payment is ever booked from it.
 */
public final class TecsResponse {

    public final String raw;
    public boolean success = false;
    public boolean approved = false;
    public String code = "";
    public TransactionType type = TransactionType.UNKNOWN;
    public TransactionType transactionType = TransactionType.UNKNOWN;
    public Date date = new Date();
    public double amount;
    public double originalAmount;
    public double tip;
    public String transactionId = "";
    public String receiptNumber = "";
    public String terminalId = "";
    public String routingCode = "";
    public String receiptText = "";
    public String responseCode = "-1";
    public String responseMessage;
    public String brand = "";
    public String pan = "";
    public String maskedPan = "";
    public String cardType = "";
    public String signature = "";
    public String clientId = "";

    public TecsResponse(String responseString) {
        this.raw = responseString;
        this.responseMessage = "Response not decoded: " + responseString;
    }

    public double getAmount() {
        return amount;
    }

    public double getOriginalAmount() {
        return originalAmount;
    }

    public double getTip() {
        return tip;
    }

    public String getTransactionId() {
        return transactionId;
    }
}
