/*
 * Takes the result message of an automatic order confirmation and records it on the receipt
 * confirmation. On error it logs, posts a notification naming the order's reference, and records
 * failure along with the message text; on success it marks the confirmation confirmed with the
 * stored date. In both cases the outcome is merged under an autoConfirm key into the receipt's
 * JSON context, the context string is rewritten, the record is saved and the lock on the receipt
 * confirmation is released.
 */
package app.sync;

import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

import app.externalorder.ExternalOrderData;
import app.externalorder.OrderStatus;
import app.files2.Message2;
import app.log.AppLogger;
import app.log.Notification2;
import app.log.NotificationCenter;
import app.lock.LockManager;
import app.receipt.ReceiptConfirmation;
import app.settings3.EntityType;
import app.ui.helpers.AppUtils;
import time.DateTime;

public final class OrderConfirmationConsumer implements Consumer {
    public final DateTime source;
    public final String orderNumber;
    public final long receiptId;
    public final ReceiptConfirmation receipt;
    public final ExternalOrderHandler handler;
    public final ExternalOrderData settings;

    public OrderConfirmationConsumer(final ExternalOrderHandler handler, final String orderNumber, final long receiptId, final ExternalOrderData settings, final ReceiptConfirmation receipt, final DateTime source) {
        this.handler = handler;
        this.orderNumber = orderNumber;
        this.receiptId = receiptId;
        this.settings = settings;
        this.receipt = receipt;
        this.source = source;
    }

    @Override
    public void accept(final Object o) {
        final Message2 message = (Message2) o;
        final JSONObject autoConfirmData = new JSONObject();
        if (message.isError()) {
            AppLogger.wtf("ExternalOrderHandler.sendOrderConfirmation: auto confirmation of order '" + this.orderNumber + "' for receipt '" + this.receiptId + "' failed with message '" + message.text + "'.");
            String referenceNumber = this.settings.srcIdExt;
            boolean containsLetter = false;
            // Scans by code point, stepping by charCount so a surrogate pair counts once;
            // containsLetter becomes true for any non-whitespace character, not only letters.
            for (int offset = 0, length = referenceNumber.length(); offset < length; ) {
                final int codePoint = referenceNumber.codePointAt(offset);
                if (!Character.isWhitespace(codePoint)) {
                    containsLetter = true;
                    break;
                }
                offset += Character.charCount(codePoint);
            }
            // A blank or empty external id falls back to the internal id; for example, an external
            // id of three spaces shows the internal one.
            if (!containsLetter) {
                referenceNumber = this.settings.srcIdInt;
            }
            // In the configured message, $1 becomes the reference number and $2 the error text.
            final Notification2 notification = new Notification2(this.orderNumber, 30, false, new DateTime(), 0, this.handler.confirmFailedTitle, this.handler.confirmFailedMessage.replace("$1", referenceNumber).replace("$2", message.text), null, 0, null);
            NotificationCenter.instance.post(notification);
            AppUtils.putBoolean(autoConfirmData, "autoConfirmSuccess", false);
            AppUtils.putString(autoConfirmData, "autoConfirmMessage", message.text);
        } else {
            this.receipt.status = OrderStatus.CONFIRMED;
            this.receipt.save();
            this.receipt.confirmedDate = this.source;
            this.receipt.save();
            AppUtils.putBoolean(autoConfirmData, "autoConfirmSuccess", true);
        }
        // Empty context discards any parsed JSON, and unparsable context also leaves json null, so
        // the merge below starts a fresh object and replaces the old context string.
        if (this.receipt.contextData.isEmpty()) {
            this.receipt.json = null;
        } else if (this.receipt.json == null) {
            try {
                this.receipt.json = new JSONObject(this.receipt.contextData);
            } catch (final JSONException e) {
                this.receipt.json = null;
            }
        }
        final JSONObject localJSONObject = this.receipt.json;
        try {
            if (localJSONObject == null) {
                this.receipt.json = new JSONObject();
                this.receipt.json.put("autoConfirm", autoConfirmData);
            } else {
                localJSONObject.put("autoConfirm", autoConfirmData);
            }
        } catch (final JSONException e2) {
            AppLogger.wtfException("ReceiptPosition.updateContextData: Could not add data to context.", e2);
        }
        final JSONObject jsonObject2 = this.receipt.json;
        // Because autoConfirm was just added, the object is normally non-empty; the clearing
        // branch applies only when the put failed on a fresh object.
        if (jsonObject2 != null && jsonObject2.length() > 0) {
            this.receipt.contextData = this.receipt.json.toString();
        } else {
            this.receipt.json = null;
            this.receipt.contextData = "";
        }
        this.receipt.save();
        // Released last, after the final save, on both the error path and the success path.
        LockManager.revokeLock(this.receiptId, "req_order", this.orderNumber, EntityType.RECEIPT_CONFIRMATION);
    }
}
