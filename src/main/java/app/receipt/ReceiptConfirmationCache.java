/*
 * LRU cache of ReceiptConfirmation objects keyed by receipt id. create loads a missing entry
 * through ReceiptConfirmation.load, using EMPTY_RECEIPT when no row exists, and entryRemoved
 * writes each leaving entry to the database.
 */
package app.receipt;

import android.util.LruCache;

import app.settings3.PendingTask;

public final class ReceiptConfirmationCache extends LruCache
{

    
    public ReceiptConfirmationCache(int size)
    {
        super(size);
    }
    

    @Override
    public Object create(Object key)
    {
        ReceiptConfirmation receiptConfirmation = ReceiptConfirmation.load((Long) key, null);
        
        return receiptConfirmation == null ? ReceiptConfirmation.EMPTY_RECEIPT : receiptConfirmation;
    }
    
    @Override
    public void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue)
    {
        // LruCache also calls this when an entry is removed explicitly or replaced by put, not
        // only when it is evicted.
        ReceiptConfirmation receiptConfirmation = (ReceiptConfirmation) oldValue;
        // take the entry out of the pending tasks and write it out directly
        synchronized (PendingTask.PENDING_LOCK)
        {
            PendingTask.PENDING_TASKS.remove(receiptConfirmation);
        }
        receiptConfirmation.execute();
    }

}
