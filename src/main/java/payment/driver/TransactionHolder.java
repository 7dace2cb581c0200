/*
 * Holds a receipt and a reference string in public mutable fields.
 */
package payment.driver;

import app.receipt.Receipt;

public final class TransactionHolder {
    public String referenceId;
    public Receipt receipt;

}
