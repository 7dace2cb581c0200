/*
 * Forwards a tap on a receipt row to the adapter's listener as an item selection, looking up the
 * item id for the stored position when the click happens.
 */
package app.notification;

import android.view.View;

import app.pos.proxy.LegacyClipData;

public final class ItemClickListener implements View.OnClickListener {

    public final ReceiptListAdapter adapter;
    public final int position;
    public ItemClickListener(ReceiptListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final void onClick(View v) {
        long itemId = adapter.getItemId(position);
        // An id of -1 means the row has no item, and nothing is selected.
        if (itemId != -1L && adapter.listener != null) {
            ((LegacyClipData) adapter.listener).selectItem(adapter.receiptId, itemId);
        }
    }
}
