/*
 * Shares one ReceiptSignatureAustria instance that checks signature format during export.
 */
package app.signature;

public abstract class DepExportHelpers {
    public static final ReceiptSignatureAustria signatureFormat = new ReceiptSignatureAustria();
}
