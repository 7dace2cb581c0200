/*
 * Implements SyncCallback with almost no behaviour. onReset registers this instance as
 * Receipt.eventListener. The two state queries share Message2.frozenInstance, and listing and
 * formatting return null and an empty string. resolve is the only method with a side effect.
 */
package app.settings2;

import com.brideto.cashbox.view.eximport.ExImportActivity;

import app.async.ReceiptStatus;

import app.files2.Message2;

import java.util.List;

import app.helper.DbUtility;

import app.receipt.SyncCallback;
import app.receipt.Receipt;
import app.settings3.SettingKey;

public final class NoOpExportHandler extends DbUtility implements SyncCallback {
    @Override
    public final void onReset() {
        Receipt.eventListener = this;
    }

    @Override
    public final List listImports(ExImportActivity context) {
        // Returns null, not an empty list, so any caller iterating the result needs a null check.
        return null;
    }

    @Override
    public final Message2 getCurrentState() {
        return Message2.frozenInstance;
    }

    @Override
    public final void onRequest(Receipt receipt) {
    }

    @Override
    public final String formatRange(long l, long l2, int i, String str) {
        return "";
    }

    @Override
    public final void onCancel(Receipt str) {
    }

    @Override
    public final Message2 resolve(Receipt receipt, ReceiptStatus status) {
        // Clears the stored last-signature setting on every resolve, whatever the receipt or
        // status passed in.
        SettingKey.RECEIPT_LAST_SIGNATURE.setValue("", true);
        return Message2.newInfo();
    }

    @Override
    public final Message2 getDefaultState() {
        return Message2.frozenInstance;
    }

    public NoOpExportHandler() {
        super(0);
    }
}
