package app.report.timerecords;

import time.DateTime;

/**
 * One row of the receipt list (see ReceiptQuery): the receipt's head with its customer, last user
 * and a preview of its positions. Texts are never null, missing ids are -1.
 */
public final class ReceiptListItem {

    public final long id;
    public final DateTime receiptDateTime;
    public final int posCount;
    public final double amountSum;
    public final long customerId;
    public final String customerFirstName;
    public final String customerMemo;
    public final String customerImagePath;
    /** ReceiptStatusID. */
    public final int status;
    /** ClosingStatus: nonzero once the receipt belongs to a closing run. */
    public final int locked;
    public final String paymentMethod;
    public final String receiptNumber;
    public final long userId;
    public final String userName;
    public final String posPreview;
    public final String cashboxName;
    /** SignatureStatus, shown as the state of the receipt's QR code. */
    public final int qrcodeState;
    public final String customerLastName;
    public final String receiptMemoText;
    /** The receipt's customer number, shown after the customer's name. */
    public final String customerCity;
    public final int receiptType;
    public final String remark;

    public ReceiptListItem(long id, DateTime receiptDateTime, int posCount, double amountSum, long customerId,
                           String customerFirstName, String customerMemo, String customerImagePath, int status,
                           int locked, String paymentMethod, String receiptNumber, long userId, String userName,
                           String posPreview, String cashboxName, int qrcodeState, String customerLastName,
                           String receiptMemoText, String customerCity, int receiptType, String remark) {
        this.id = id;
        this.receiptDateTime = receiptDateTime;
        this.posCount = posCount;
        this.amountSum = amountSum;
        this.customerId = customerId;
        this.customerFirstName = customerFirstName;
        this.customerMemo = customerMemo;
        this.customerImagePath = customerImagePath;
        this.status = status;
        this.locked = locked;
        this.paymentMethod = paymentMethod;
        this.receiptNumber = receiptNumber;
        this.userId = userId;
        this.userName = userName;
        this.posPreview = posPreview;
        this.cashboxName = cashboxName;
        this.qrcodeState = qrcodeState;
        this.customerLastName = customerLastName;
        this.receiptMemoText = receiptMemoText;
        this.customerCity = customerCity;
        this.receiptType = receiptType;
        this.remark = remark;
    }
}
