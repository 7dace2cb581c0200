/*
 * Logs the outcome of pushing a receipt to the digital receipt service. It writes a log line with
 * the result type and text, then adds a protocol entry for the receipt. The entry comes from a
 * string resource whose placeholders take the receipt number, the label of the configured driver,
 * and either the receipt URL on success or the error text on failure.
 */
package app.receipt.position;

import com.pepperm.cashbox.demo.R;

import app.files2.Message2;

import app.cashbox.data.ProtocolEntry;

import app.database.DBManager;

import eu.elnerex.mapi.opi.ch.OpiChHelpers;

import app.helper.DbUtility;

import app.log.AppLogger;

import app.receipt.Receipt;

import app.receipts.DigitalReceiptDriverManager;
import app.receipts.DigitalReceiptService;
import app.receipts.ResultCallback;

import app.settings3.EntityType;

public final class DigitalReceiptPushCallback implements ResultCallback {
    /**
     * Stored separately from receipt and used as the key of the protocol entry.
     */
    public final long receiptId;
    public final Receipt receipt;

    public DigitalReceiptPushCallback(Receipt receipt, long receiptId) {
        this.receipt = receipt;
        this.receiptId = receiptId;
    }

    @Override
    public final void onResult(Message2 result, String tag) {
        AppLogger.infoTagged("Speedy", OpiChHelpers.concatThreeStrings("Receipt.setStatus: digital receipt push of '", tag, "' finished. Result: ")
                .append(OpiChHelpers.resultName(result.type)).append(" ").append(result.text).toString());

        int resId;
        String message;

        if (!result.isError()) {
            resId = R.string.lbl_digitalReceiptCreatedSuccessLog;
            // String.replace swaps every occurrence, so $1, $2 and $3 are each filled wherever
            // they appear in the template.
            message = DbUtility.resolveResourceString(DbUtility.resources, resId)
                    .replace("$1", this.receipt.getReceiptNumber())
                    .replace("$2", DbUtility.resolveResourceString(DbUtility.resources, DigitalReceiptDriverManager.getConfiguredDriverType().labelResId))
                    .replace("$3", DigitalReceiptService.instance.getReceiptUrl(this.receipt));

            ProtocolEntry.log(this.receiptId, tag, message, EntityType.RECEIPT);
            // Caches are cleared only after a successful push; the error path just logs.
            DBManager.cleanupCaches();
            return;
        }

        resId = R.string.lbl_digitalReceiptCreatedErrorLog;
        message = DbUtility.resolveResourceString(DbUtility.resources, resId)
                .replace("$1", this.receipt.getReceiptNumber())
                .replace("$2", DbUtility.resolveResourceString(DbUtility.resources, DigitalReceiptDriverManager.getConfiguredDriverType().labelResId))
                .replace("$3", result.text);

        ProtocolEntry.log(this.receiptId, tag, message, EntityType.RECEIPT);
    }
}
