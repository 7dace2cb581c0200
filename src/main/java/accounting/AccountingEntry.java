package accounting;

import time.DateTime;

/**
 * One booking of a closing run: amount from account to contra account. A negative amount is a
 * credit ("H"), zero or positive a debit ("S").
 */
public final class AccountingEntry {
    public final long daldaFenId;
    public final long positionId;
    public final DateTime dateTime;
    public final double amount;
    public final int account;
    public final int contraAccount;
    public final String receiptNumber;
    public final String bookingText;
    public final String infoContent;

    public AccountingEntry(long daldaFenId, long positionId, DateTime dateTime, double amount, int account,
            int contraAccount, String receiptNumber, String bookingText, String infoContent) {
        this.daldaFenId = daldaFenId;
        this.positionId = positionId;
        this.dateTime = dateTime;
        this.amount = amount;
        this.account = account;
        this.contraAccount = contraAccount;
        this.receiptNumber = receiptNumber;
        this.bookingText = bookingText;
        this.infoContent = infoContent;
    }
}
