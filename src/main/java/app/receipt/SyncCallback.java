/*
 * Callbacks for receipts: notified on request and cancel, asked to resolve a status into a
 * Message2, and to format a range.
 */
package app.receipt;

import app.async.ReceiptStatus;
import app.files2.Message2;

/**
 * Callbacks invoked for receipts.
 */
public interface SyncCallback
{
   void onRequest(Receipt cid);

   void onCancel(Receipt cid);

    Message2 resolve(Receipt cid, ReceiptStatus status);	

    String formatRange(final long prod, final long cust, final int firstDate, final String per);
 
    
}
