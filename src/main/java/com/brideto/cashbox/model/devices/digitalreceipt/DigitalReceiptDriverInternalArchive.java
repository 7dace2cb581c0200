/*
 * Implements a digital-receipt driver that serves receipts from the server's own archive. Links
 * are built by encrypting the account name and receipt UUID into a query parameter, and a
 * cancellation marks the matching local document as deleted. Every request first runs
 * ensureRequestPrerequisites, which checks the license and then the receipt's identity and type. A
 * non-null result becomes deviceStatus and stops the request. Pushing runs on a separate
 * PushReceiptThread; failures reported to onReceiptPushed build up in failedReceipts, which feeds
 * one notification listing every failure since the last clear.
 */
package com.brideto.cashbox.model.devices.digitalreceipt;

import android.content.Context;
import android.graphics.Bitmap;

import app.async.ItemStatus;
import app.async.ProcessingConstants;
import app.cashbox.data.Document2;
import app.db.CommonUtils;
import app.files2.FileSettings;
import app.files2.Message2;
import app.files2.Utility;
import app.group.User;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.log.Notification2;
import app.log.NotificationCenter;
import app.receipt.Receipt;
import app.receipts.DigitalReceiptDriver;
import app.receipts.PushReceiptThread;
import app.receipts.ResultCallback;
import com.brideto.cashbox.model.devices.printer.MultiPurposeCallback;
import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.pepperm.cashbox.demo.R;
import app.settings3.SettingKey;
import logging.ExceptionLogger;
import ui.peripherals.DispatchCallback;
import time.DateTime;

import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedDeque;

public class DigitalReceiptDriverInternalArchive extends DeviceDriver implements DigitalReceiptDriver {
    /**
     * License gate checked at the start of every request; when check() fails, requests return a
     * not-licensed runtime message instead of going on.
     */
    public static final FileSettings AVAILABILITY = ProcessingConstants.sixGammaCache;
    /**
     * Failure lines of the form "<ids> - <message text>", kept until clearFailedReceipts runs. A
     * concurrent deque lets entries be added and iterated from different threads without
     * ConcurrentModificationException.
     */
    private final Collection<String> failedReceipts = new ConcurrentLinkedDeque<>();
    /**
     * Generated once per driver instance and reused for every failure notification it posts, so
     * they all share one id.
     */
    private final String failedReceiptsNotificationUUID = UUID.randomUUID().toString();
    private static final String RECEIPT_GET_ENDPOINT = "/receipt/getpub";
    /**
     * Fallback encryption key, used by getReceiptUrl only when the configured archive key is empty
     * or whitespace only.
     */
    private static String SECRET_KEY = "YOUR_SECRET_KEY";

    public DigitalReceiptDriverInternalArchive(String driverId) {
        super(driverId);
    }

    /**
     * Static entry points that forward to the private handlers, so code holding a driver reference
     * can reach them.
     */
    public static void invokeClearFailedReceipts(DigitalReceiptDriverInternalArchive archive, String lastSelectedContactId) {
        archive.clearFailedReceipts(lastSelectedContactId);
    }

    public static void invokeOnReceiptPushed(DigitalReceiptDriverInternalArchive archive, ResultCallback callback,
            Message2 message, String receiptIds) {
        archive.onReceiptPushed(callback, message, receiptIds);
    }

    public static Message2 prerequisitesFor(Receipt receipt) {
        return ensureRequestPrerequisites(receipt);
    }

    /**
     * Returns null when a request may go ahead, otherwise the message to report. Checks run in a
     * fixed order. The license comes first. Next, a missing receipt ID (-1) or an empty UUID is
     * logged and yields a warning. Last, any receiptType other than 0 yields the shared
     * frozenInstance message.
     */
    private static Message2 ensureRequestPrerequisites(Receipt receipt) {
        if (!AVAILABILITY.check()) {
            return CommonUtils.createRuntimeRequest(R.string.lbl_digitalReceiptsProviderErrorNotLicensed,
                    "Speedy", "DigitalReceiptDriverInternalArchive.ensureRequestPrerequisites: not available.");
        }
        if (receipt.receiptId == -1 || receipt.receiptUuid.isEmpty()) {
            AppLogger.wtfTagged("Speedy", "DigitalReceiptDriverInternalArchive.ensureRequestPrerequisites: no UUID set on receipt ID '" + receipt.receiptId + "'.");
            return Message2.newWarning();
        }

        if (receipt.receiptType != 0) {
            return Message2.frozenInstance;
        }

        return null;
    }

    /**
     * Empties the accumulated failure list, so the next notification lists only failures added
     * after this call.
     */
    private void clearFailedReceipts(String lastSelectedContactId) {
        this.failedReceipts.clear();
    }

    /**
     * The status is stored before the callback runs, so a callback that reads deviceStatus already
     * sees this result. Only error messages go on to the failure notification.
     */
    private void onReceiptPushed(ResultCallback callback, Message2 message, String receiptIds) {
        this.deviceStatus = message;
        callback.onResult(message, receiptIds);

        if (message.isError()) {
            postPushErrorNotification(message, receiptIds);
        }
    }

    /**
     * Appends this failure and rebuilds the whole list each time, so the notification shows every
     * failure still held. For example, after failures "12 - Timeout" and then "15 - Offline", the
     * text put in place of $1 is those two lines joined by a newline.
     */
    private void postPushErrorNotification(Message2 message, String receiptIds) {
        if (message.isError()) {
            failedReceipts.add(receiptIds + " - " + message.text);

            StringBuilder receiptsToLog = new StringBuilder();
            for (String failedReceipt : failedReceipts) {
                // The separator goes only between entries, so the list has no leading or trailing
                // newline.
                if (receiptsToLog.length() > 0) {
                    receiptsToLog.append("\n");
                }
                receiptsToLog.append(failedReceipt);
            }

            // The resource text holds a $1 placeholder, which is replaced with the joined failure
            // list.
            String notificationDescription = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_digitalReceiptCreatedErrorNotification).replace("$1", receiptsToLog.toString());
            Notification2 notification = new Notification2(
                    failedReceiptsNotificationUUID,
                    30,
                    false,
                    new DateTime(),
                    R.drawable.report,
                    DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_digitalReceipt) + " " + getProviderName(DbUtility.requireContext()),
                    notificationDescription,
                    null,
                    0,
                    new DispatchCallback(7, this)
            );
            NotificationCenter.instance.post(notification);
        }
    }

    /**
     * No logo images are provided for this provider; both logo getters return null.
     */
    public Bitmap getProviderLogo(Context context) {
        return null;
    }

    public Bitmap getSmallProviderLogo(Context context) {
        return null;
    }

    public CharSequence getProviderName(Context context) {
        return context.getText(R.string.lbl_digitalReceiptsProviderInternalArchive);
    }

    @Override
    public String getReceiptUrl(Receipt receipt) {
        // A non-null message means a check failed: it becomes the device status and an empty
        // string is returned instead of a URL.
        Message2 message = ensureRequestPrerequisites(receipt);
        if (message != null) {
            deviceStatus = message;
            return "";
        } else {
            // The plaintext is the service account name setting, written by appendSetting with ";"
            // as the separator argument, followed by the receipt UUID.
            StringBuilder input = new StringBuilder();
            ExceptionLogger.appendSetting(SettingKey.SERVICE_ACCOUNT_NAME, input, ";");
            input.append(receipt.receiptUuid);
            String plaintext = input.toString();
            String keyPseudo = SettingKey.SERVICE_DIGITAL_RECEIPTS_ARCHIVE_KEY.getValue();
            // Walks code points to decide whether the configured key is blank. The loop stops at
            // the first non-whitespace code point, and an empty key never enters it, so both empty
            // and all-whitespace keys leave keyIsEmpty true.
            int len = keyPseudo.length();
            boolean keyIsEmpty = true;
            for (int i = 0; i < len; ) {
                int codePoint = keyPseudo.codePointAt(i);
                if (Character.isWhitespace(codePoint)) {
                    i += Character.charCount(codePoint);
                } else {
                    keyIsEmpty = false;
                    break;
                }
            }
            // The result is base URL + "/receipt/getpub?dp=" + the AES-encrypted plaintext, using
            // SECRET_KEY when the configured key was blank.
            return SettingKey.SERVICE_SERVER_BASEURL.getValue() + RECEIPT_GET_ENDPOINT + "?dp=" + Utility.encryptAesString(plaintext, keyIsEmpty ? SECRET_KEY : keyPseudo, true);
        }
    }

    @Override
    public void markReceiptAsCanceled(Receipt receipt) {
        // A failed check only updates deviceStatus; nothing in the database is changed.
        Message2 message = ensureRequestPrerequisites(receipt);
        if (message != null) {
            deviceStatus = message;
        } else {
            // Find the document
            Document2 document2 = Document2.findByUuid(receipt.receiptUuid);
            // A documentId of -1 means no document matched the UUID, so the save is skipped.
            // Otherwise the document is marked deleted and attributed to the current user before
            // saving.
            if (document2.documentId != -1) {
                document2.status = ItemStatus.DELETED;
                document2.changedUserId = User.currentUser().userId;
                document2.save();
            }
        }
    }

    @Override
    public void performSelfTest(ResultCallback callback) {
        // Self-test is not supported: it always reports an error with the not-supported text and
        // an empty id string.
        Message2 message = Message2.newError();
        message.setResource(R.string.txt_actionNotSupported);
        deviceStatus = message;
        callback.onResult(message, "");
    }

    @Override
    public void pushReceipt(Receipt receipt, boolean printReceipt, ResultCallback callback) {
        // Returns at once; the push runs on a new PushReceiptThread, and its outcome reaches the
        // caller through the wrapping MultiPurposeCallback.
        new PushReceiptThread(receipt, printReceipt, new MultiPurposeCallback(this, callback, 20)).start();
    }

    @Override
    public void markPushedReceiptAsPrinted(Receipt receipt) {

    }

    @Override
    public void shutdown() {
        super.shutdown();
    }
}
