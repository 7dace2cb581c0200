/*
 * Mutable holder of a receipt, a copy receipt, and fields named for a print form and two printers.
 */
package app.cashbox.ui;

import app.group.User;
import app.product.ProductGroup;
import app.receipt.Receipt;

public final class ReceiptPrintState {
    public User printForm;
    public Receipt receipt;
    public ProductGroup printer;
    public ProductGroup backupPrinter;
    public Receipt copyReceipt;
}
