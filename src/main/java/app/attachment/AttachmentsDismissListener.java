/*
 * Acts when a dialog is dismissed, with the work chosen by kind. Kind 0 deletes an attachment in
 * an AttachmentsDialog after a confirming result. Kind 1 writes a MultiModeDialog's payload into a
 * row of a PreConfiguredTareAdapter. Any other kind clears a product field in a
 * ProductDetailFragment after a confirming result. The casts in onDismiss assume target and helper
 * are of the types their kind expects. The second constructor always sets kind 1.
 */
package app.attachment;

import android.content.DialogInterface;

import com.brideto.cashbox.view.general.attachment.AttachmentsDialog;

import app.async.ItemStatus;

import app.cashbox.data.Document2;

import app.files2.CodeMessage;

import app.group.User;

import app.log.AppLogger;

import app.database.DBManager;

import app.model.tse.AlertDialog;
import app.model.tse.FullscreenDialog;

import app.notification.MultiModeDialog;

import app.products.view.ProductDetailFragment;

import ui.peripherals.PreConfiguredTareAdapter;

public final class AttachmentsDismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object target;
    public final FullscreenDialog helper;

    public AttachmentsDismissListener(Object obj, AlertDialog alertDialog, int i, int i2) {
        this.kind = i2;
        this.target = obj;
        this.helper = alertDialog;
        this.index = i;
    }

    /**
     * Row position of the affected entry. For the product case it is the index of the field to
     * clear.
     */
    public final int index;

    public AttachmentsDismissListener(PreConfiguredTareAdapter preConfiguredTareAdapter, int i, MultiModeDialog multiModeDialog) {
        this.kind = 1;
        this.target = preConfiguredTareAdapter;
        this.index = i;
        this.helper = multiModeDialog;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        int i = this.kind;
        int i2 = this.index;
        FullscreenDialog obj = this.helper;
        Object obj2 = this.target;
        switch (i) {
            case 0:
                AttachmentsDialog attachmentsDialog = (AttachmentsDialog) obj2;
                AlertDialog alertDialog = (AlertDialog) obj;
                int flags = AttachmentsDialog.DEFAULT_FLAGS;
                // Only a result of 3 leads to the delete. Any other result dismisses with no
                // change.
                if (alertDialog.result == 3) {
                    AttachmentAdapter attachmentAdapter = (AttachmentAdapter) attachmentsDialog.attachmentsListView.getAdapter();
                    AttachmentEntry attachmentEntry = (AttachmentEntry) attachmentAdapter.entries.get(i2);
                    // A null entry is logged and nothing changes. An out-of-range index throws in
                    // ArrayList.get before this check is reached.
                    if (attachmentEntry == null) {
                        AppLogger.wtf("AttachmentsDialog.onItemLongClickListener.onDismissListener: listEntry is null!");
                        return;
                    }
                    Document2 document2 = attachmentEntry.attachment;
                    // The document is marked deleted and attributed to the current user, then
                    // toggleState runs on it. Caches are cleared and the adapter reloads its
                    // entries from storage.
                    document2.status = ItemStatus.DELETED;
                    document2.changedUserId = User.currentUser().userId;
                    attachmentEntry.attachment.toggleState();
                    DBManager.cleanupCaches();
                    attachmentsDialog.attachmentsListView.getAdapter().notifyDataSetChanged();
                    return;
                }
                return;
            case 1:
                PreConfiguredTareAdapter preConfiguredTareAdapter = (PreConfiguredTareAdapter) obj2;
                MultiModeDialog multiModeDialog = (MultiModeDialog) obj;
                // Replaces the row in place, and notifyDataSetChanged redraws it.
                preConfiguredTareAdapter.entries.set(i2, (CodeMessage) multiModeDialog.payload);
                preConfiguredTareAdapter.notifyDataSetChanged();
                return;
            default:
                ProductDetailFragment productDetailFragment = (ProductDetailFragment) obj2;
                // As in kind 0, only result 3 acts. The current values are saved before the field
                // at index is set to an empty string, then field visibility is updated.
                if (((AlertDialog) obj).result == 3) {
                    productDetailFragment.saveProductValues();
                    productDetailFragment.product.setFieldValue(i2, "");
                    productDetailFragment.updateFieldVisibility();
                    return;
                }
                return;
        }
    }
}
