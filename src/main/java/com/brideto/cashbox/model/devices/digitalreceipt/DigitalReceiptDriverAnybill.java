/*
 * Sends receipts to a remote digital-receipt service through one background worker and turns the
 * worker's asynchronous answers into the driver's deviceStatus. Receipt requests first run
 * ensureRequestPrerequisites, which checks the license gate, the store id and the receipt, and
 * starts the worker lazily; only then is a PushRequest queued with a callback. Results come back
 * through onPushResult, onSelfTestResult, onMarkPrintedResult and onMarkCanceledResult, which
 * store the message as deviceStatus, and the public static forward methods let outside listener
 * classes reach these private handlers. Push errors pile up in failedReceipts and are shown as one
 * combined notification until cleared, and shutdown stops the worker so a fresh one can be started
 * later.
 */
package com.brideto.cashbox.model.devices.digitalreceipt;

import android.content.Context;
import android.graphics.Bitmap;

import com.brideto.cashbox.model.devices.printer.MultiPurposeCallback;
import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.pepperm.cashbox.demo.R;

import app.async.ProcessingConstants;

import app.log.AppLogger;
import app.log.Notification2;
import app.log.NotificationCenter;

import app.files2.FileSettings;
import app.files2.ImageHelper;
import app.files2.Message2;

import app.db.CommonUtils;

import app.helper.DbUtility;

import time.DateTime;

import app.receipts.AnybillReceiptWorker;
import app.receipts.AnybillResultListener;
import app.receipts.DigitalReceiptDriver;
import app.receipts.PushRequest;
import app.receipts.ResultCallback;

import app.receipt.Receipt;

import java.util.Collection;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public class DigitalReceiptDriverAnybill extends DeviceDriver implements DigitalReceiptDriver
{
    // Licensed stuff
    public static final FileSettings AVAILABILITY = ProcessingConstants.sixGammaCache;

    /**
     * Keys read from the JSON configuration in the constructor and written by the address finder
     * dialog; renaming one leaves existing stored configurations unreadable.
     */
    public static final String CONFIG_KEY_USERNAME = "anybill:userName";
    public static final String CONFIG_KEY_USERPASSWORD = "anybill:userPassword";
    public static final String CONFIG_KEY_STOREID = "anybill:storeId";

    /**
     * Chooses between the sandbox and productive base URLs in getReceiptUrlInternal; with false
     * the productive receipt URL is always used.
     */
    private static final boolean  useSandboxApi         = false;

    private static final boolean  SKIP_SERVER_FINGERPRINT_CHECKING = true;

    // URLs without paths
    private static final String API_URL_PRODUCTIVE            = "https://vendor.anybill.de/api";
    private static final String API_URL_SANDBOX               = "https://vendor.stg.anybill.de/api";

    private static final String GET_RECEIPT_URL_PRODUCTIVE    = "https://getmy.anybill.de";
    private static final String GET_RECEIPT_URL_SANDBOX       = "https://getmy.stg.anybill.de";

    private static final String CLIENT_ID_PRODUCTIVE          = "YOUR_ANYBILL_CLIENT_ID";
    private static final String CLIENT_ID_SANDBOX             = "YOUR_ANYBILL_SANDBOX_CLIENT_ID";

    private static final String BILL_ENDPOINT                 = "/v3/bill";
    private static final String CUSTOMER_ENDPOINT             = "/v3/customer/activated";
    private static final String STORE_ENDPOINT                = "/v3/store/";

    private static final String OAUTH_REQUEST_URL             = "https://adanybill.b2clogin.com/ad.anybill.de/oauth2/v2.0/token?p=b2c_1_ropc_vendor";
    private static final String OAUTH_SCOPE_STORE             = "https://ad.anybill.de/vendor/store";
    private static final String OAUTH_SCOPE_BILL              = "https://ad.anybill.de/vendor/bill offline_access";
    private static final String OAUTH_SCOPE_CUSTOMER          = "https://ad.anybill.de/vendor/customer";


    // Vars
    private final AtomicReference<AnybillReceiptWorker> workerThread = new AtomicReference<>(null);

    private final String userName;
    private final String userPassword;
    private final String storeId;

    /**
     * Failed pushes, one 'receiptNumber - message' entry each, collected for the combined error
     * notification; the concurrent deque lets worker callbacks add entries and clearFailedReceipts
     * empty it without external locking.
     */
    private final Collection<String> failedReceipts = new ConcurrentLinkedDeque<>();
    /**
     * Created once per driver instance, so every error notification this driver posts carries the
     * same id.
     */
    private final String failedReceiptsNotificationUUID;

    /**
     * Reads the credentials and store id from the JSON config; a missing key yields an empty
     * string, and unparsable JSON is logged and leaves all three empty, so later requests stop at
     * the storeId check unless the license check fails first.
     */
    public DigitalReceiptDriverAnybill(String configStr)
    {
        super(configStr);
        failedReceiptsNotificationUUID = UUID.randomUUID().toString();


        // Locals with empty defaults are needed because the final fields may be assigned only
        // once, after the try block.
        String userNameStr = "";
        String userPasswordStr = "";
        String storeIdStr = "";
        try
        {
            JSONObject json                  = new JSONObject(configStr);
            userNameStr                      = json.optString(CONFIG_KEY_USERNAME, "");
            userPasswordStr                  = json.optString(CONFIG_KEY_USERPASSWORD, "");
            storeIdStr                       = json.optString(CONFIG_KEY_STOREID, "");
        }
        catch (Exception e)
        {
            AppLogger.errorTagged("PosApp", "DigitalReceiptDriverAnybill.ctor: configuration invalid or no storeId set.");
        }

        this.userName = userNameStr;
        this.userPassword = userPasswordStr;
        this.storeId = storeIdStr;


    }

    /**
     * Public static entry points let listener and callback classes outside this class reach the
     * private result handlers; each one just forwards its arguments.
     */
    public static void forwardSelfTestResult(DigitalReceiptDriverAnybill driver, ResultCallback resultCallback, Message2 message, String receiptUuid)
    {
        driver.onSelfTestResult(resultCallback, message, receiptUuid);
    }

    public static void forwardPushErrorNotification(DigitalReceiptDriverAnybill driver, String errorMessage)
    {
        driver.clearFailedReceipts(errorMessage);
    }

    public static void onResultReceived(DigitalReceiptDriverAnybill driver, ResultCallback resultCallback, String receiptNumber, Message2 message, String receiptUuid)
    {
        driver.onPushResult(resultCallback, receiptNumber, message, receiptUuid);
    }

    public static void forwardMarkPrintedResult(DigitalReceiptDriverAnybill driver, Message2 message, String receiptUuid)
    {
        driver.onMarkPrintedResult(message, receiptUuid);
    }

    public static void forwardMarkCanceledResult(DigitalReceiptDriverAnybill driver, Message2 message, String receiptUuid)
    {
        driver.onMarkCanceledResult(message, receiptUuid);
    }


    /**
     * Returns null when a request may go ahead, otherwise the message the caller stores as
     * deviceStatus. The checks run in order: license gate, configured storeId, receipt identity,
     * receipt type. Only a receipt passing all of them starts the worker, so a skipped receipt
     * never creates a thread.
     */
    private Message2 ensureRequestPrerequisites(Receipt receipt)
    {
        if (!AVAILABILITY.check())
        {
            return CommonUtils.createRuntimeRequest(R.string.lbl_digitalReceiptsProviderErrorNotLicensed, "PosApp",
                    "DigitalReceiptDriverAnybill.ensureRequestPrerequisites: not available.");
        }
        if (storeId.isEmpty())
        {
            return CommonUtils.createRuntimeRequest(R.string.lbl_digitalReceiptsProviderAnybillErrorUserNotFound, "PosApp",
                    "DigitalReceiptDriverAnybill.ensureRequestPrerequisites: no storeId set.");
        }
        // A receiptId of -1 or an empty UUID leaves nothing to build the request or the URL from;
        // the case is logged and returned as a warning, not an error.
        if (receipt.receiptId == -1 || receipt.receiptUuid.isEmpty())
        {
            AppLogger.wtfTagged("PosApp",
                    "DigitalReceiptDriverAnybill.ensureRequestPrerequisites: no UUID set on receipt ID '" + receipt.receiptId + "'.");
            return Message2.newWarning();
        }
        else if (receipt.receiptType != 0) // receipts of other types are skipped without an error
        {
            return Message2.frozenInstance;
        }
        else
        {
            ensureWorkerThreadRunning();
            return null;
        }
    }

    /**
     * Starts the worker on first need. Two callers may both see null and both build a worker, but
     * compareAndSet lets only one be stored and started, and the other is dropped unstarted. As a
     * daemon, the worker does not hold the process open.
     */
    private void ensureWorkerThreadRunning()
    {
        if (workerThread.get() == null)
        {
            AnybillReceiptWorker newWorker = new AnybillReceiptWorker(userName, userPassword, storeId);
            if (workerThread.compareAndSet(null, newWorker))
            {
                newWorker.setDaemon(true);
                newWorker.start();
            }
        }
    }

    // static helper
    private static String getReceiptUrlInternal(String receiptUuid)
    {
        // Builds the receipt link from the UUID; for example, the UUID 'abc' gives the productive
        // base followed by '/abc?IsSGId=true'.
        return (useSandboxApi ? GET_RECEIPT_URL_SANDBOX : GET_RECEIPT_URL_PRODUCTIVE) + "/" + receiptUuid + "?IsSGId=true";
    }

    // == Overrides ========================================================================================

    @Override
    public String getReceiptUrl(Receipt receipt)
    {
        // On any prerequisite failure, including a receipt type other than 0, the status is set
        // and an empty URL is returned, so callers must treat an empty string as no link.
        Message2 requestStateMessage = ensureRequestPrerequisites(receipt);
        if (requestStateMessage != null)
        {
            deviceStatus = requestStateMessage;
            return "";
        }
        return getReceiptUrlInternal(receipt.receiptUuid);
    }

    /**
     * Picks the logo by exact locale match. Locale.GERMANY is de_DE, so a device set to de_AT
     * falls through to the English image, as does one set to fr_CA.
     */
    public Bitmap getProviderLogo(Context context)
    {
        Locale currentLocale = Locale.getDefault();
        String filename;

        if (Locale.GERMANY.equals(currentLocale))
        {
            filename = "file:///android_asset/digital_receipts/powered-by-anybill_de.png";
        }
        else if (Locale.FRANCE.equals(currentLocale))
        {
            filename = "file:///android_asset/digital_receipts/powered-by-anybill_fr.png";
        }
        else
        {
            filename = "file:///android_asset/digital_receipts/powered-by-anybill_en.png";
        }

        return ImageHelper.loadImage(context, filename, -1, -1, true);
    }

    public Bitmap getSmallProviderLogo(Context context)
    {
        return ImageHelper.loadImage(context, "file:///android_asset/digital_receipts/anybill_small.png", -1, -1, true);
    }

    public CharSequence getProviderName(Context context)
    {
        return context.getText(R.string.lbl_digitalReceiptsProviderAnybill);
    }

    /**
     * Repeats the license and storeId checks of ensureRequestPrerequisites without needing a
     * receipt and reports failures synchronously with an empty UUID; otherwise it queues a request
     * whose answer arrives later through the wrapping callback.
     */
    @Override
    public void performSelfTest(ResultCallback resultCallback)
    {
        if (!AVAILABILITY.check())
        {
            deviceStatus = CommonUtils.createRuntimeRequest(R.string.lbl_digitalReceiptsProviderErrorNotLicensed, "PosApp",
                    "DigitalReceiptDriverAnybill.ensureRequestPrerequisites: not available.");
            resultCallback.onResult(deviceStatus, "");
            return;
        }
        if (storeId.isEmpty())
        {
            deviceStatus = CommonUtils.createRuntimeRequest(R.string.lbl_digitalReceiptsProviderAnybillErrorUserNotFound, "PosApp",
                    "DigitalReceiptDriverAnybill.performSelfTest: no storeId set.");
            resultCallback.onResult(deviceStatus, "");
            return;
        }
        ensureWorkerThreadRunning();
        AnybillReceiptWorker workerThreadRef = workerThread.get();
        // Only shutdown sets the reference back to null, so this branch covers a shutdown racing
        // between the start call and this read.
        if (workerThreadRef != null)
        {
            MultiPurposeCallback internalResultCallback = new MultiPurposeCallback(this, resultCallback, 19);
            // A false return means the request was not queued, and the caller is told at once with
            // a connection error.
            if (!workerThreadRef.addRequest(new PushRequest(10, -1L, false, internalResultCallback)))
            {
                deviceStatus = Message2.newError();
                deviceStatus.setResource(R.string.lbl_connection_error);
                resultCallback.onResult(deviceStatus, "");
            }
        }
        else
        {
            deviceStatus = CommonUtils.createRuntimeRequest(R.string.lbl_digitalReceiptsProviderAnybillErrorInternal, "PosApp", "DigitalReceiptDriverAnybill.performSelfTest: failed self test, worker thread was null.");
            resultCallback.onResult(deviceStatus, "");
        }
    }

    /**
     * Has no caller callback, so failures found before queueing are visible only in deviceStatus.
     */
    @Override
    public void markPushedReceiptAsPrinted(Receipt receipt)
    {
        Message2 requestStateMessage = ensureRequestPrerequisites(receipt);
        if (requestStateMessage != null)
        {
            deviceStatus = requestStateMessage;
            return;
        }
        // ensureRequestPrerequisites has already started the worker, so a null here only follows a
        // concurrent shutdown.
        AnybillReceiptWorker workerThreadRef = workerThread.get();
        if (workerThreadRef != null)
        {
            AnybillResultListener resultCallback = new AnybillResultListener(this, 2);
            if (!workerThreadRef.addRequest(new PushRequest(3, receipt.receiptId, false, resultCallback)))
            {
                deviceStatus = Message2.newError();
                deviceStatus.setResource(R.string.lbl_connection_error);
            }
        }
        else
        {
            deviceStatus = CommonUtils.createRuntimeRequest(R.string.lbl_digitalReceiptsProviderAnybillErrorInternal, "PosApp", "DigitalReceiptDriverAnybill.markPushedReceiptAsPrinted: failed to send request, worker thread was null.");
        }
    }

    /**
     * Follows the same flow as markPushedReceiptAsPrinted with a different request kind and
     * listener variant; problems show only in deviceStatus.
     */
    @Override
    public void markReceiptAsCanceled(Receipt receipt)
    {
        Message2 requestStateMessage = ensureRequestPrerequisites(receipt);
        if (requestStateMessage != null)
        {
            deviceStatus = requestStateMessage;
            return;
        }
        AnybillReceiptWorker workerThreadRef = workerThread.get();
        if (workerThreadRef != null)
        {
            AnybillResultListener resultCallback = new AnybillResultListener(this, 0);
            if (!workerThreadRef.addRequest(new PushRequest(2, receipt.receiptId, false, resultCallback)))
            {
                deviceStatus = Message2.newError();
                deviceStatus.setResource(R.string.lbl_connection_error);
            }
        }
        else
        {
            deviceStatus = CommonUtils.createRuntimeRequest(R.string.lbl_digitalReceiptsProviderAnybillErrorInternal, "PosApp", "DigitalReceiptDriverAnybill.markPushedReceiptAsPrinted: failed to send request, worker thread was null.");
        }
    }

    /**
     * Failures found here call resultCallback synchronously, while a queued request reports later
     * through onPushResult.
     */
    @Override
    public void pushReceipt(Receipt receipt, boolean removeNamesFromItems, ResultCallback resultCallback)
    {
        Message2 requestStateMessage = ensureRequestPrerequisites(receipt);
        if (requestStateMessage != null)
        {
            deviceStatus = requestStateMessage;
            // Prerequisite failures are also passed to the error notification, which lists them
            // only if the message is an error.
            resultCallback.onResult(deviceStatus, receipt.receiptUuid);
            String receiptNumber = receipt.getReceiptNumber();
            postPushErrorNotification(requestStateMessage, receiptNumber);
        }
        else
        {
            AnybillReceiptWorker workerThreadRef = workerThread.get();
            if (workerThreadRef != null)
            {
                String receiptNumber = receipt.getReceiptNumber();
                // The receipt number is captured now so the later result, which carries only the
                // message and the UUID, can still name the receipt in the notification.
                ResultCallback internalListener = (message, receiptUuid) -> onPushResult(resultCallback, receiptNumber, message, receiptUuid);
                // If the queue refuses the request, the caller gets a connection error directly
                // and no notification is posted.
                if (!workerThreadRef.addRequest(new PushRequest(1, receipt.receiptId, removeNamesFromItems, internalListener)))
                {
                    deviceStatus = Message2.newError();
                    deviceStatus.setResource(R.string.lbl_connection_error);
                    resultCallback.onResult(deviceStatus, receipt.receiptUuid);
                }
            }
            else
            {
                AppLogger.wtfTagged("PosApp", "DigitalReceiptDriverAnybill.pushReceipt: failed to push receipt with receiptUUid '" + receipt.receiptUuid + "', worker thread was null.");
                deviceStatus = Message2.newError();
                deviceStatus.setResource(R.string.lbl_digitalReceiptsProviderAnybillErrorInternal);
                resultCallback.onResult(deviceStatus, receipt.receiptUuid);
            }
        }
    }



    /**
     * Stores the mark-as-printed outcome and logs warnings and errors; unlike push results, it
     * posts no notification.
     */
    @SuppressWarnings("WeakerAccess")
    private void onMarkPrintedResult(Message2 message, String receiptUuid)
    {
        deviceStatus = message;
        if (message.isWarningOrError())
        {
            AppLogger.wtfTagged("PosApp", "DigitalReceiptDriverAnybill.markPushedReceiptAsPrinted: " + message.text);
        }
    }


    @SuppressWarnings("WeakerAccess")
    private void onMarkCanceledResult(Message2 message, String receiptUuid)
    {
        deviceStatus = message;
    }


    @SuppressWarnings("WeakerAccess")
    private void onSelfTestResult(ResultCallback resultCallback, Message2 message, String receiptUuid)
    {
        deviceStatus = message;
        resultCallback.onResult(message, receiptUuid);
    }



    /**
     * Empties the failure list so the next error notification starts with only new failures.
     */
    @SuppressWarnings("WeakerAccess")
    private void clearFailedReceipts(String errorMessage)
    {
        failedReceipts.clear();
    }


    /**
     * deviceStatus is set before the caller is told, so a caller reading the status inside its
     * callback sees this result; the notification comes last.
     */
    @SuppressWarnings("WeakerAccess")
    private void onPushResult(ResultCallback resultCallback, String receiptNumber, Message2 message, String receiptUuid)
    {
        deviceStatus = message;
        resultCallback.onResult(message, receiptUuid);
        postPushErrorNotification(message, receiptNumber);
    }


    /**
     * Only errors count. Each one is appended to failedReceipts, and the whole list is rebuilt
     * into one text joined by newlines; for example, the entries 'R1 - timeout' and 'R2 - denied'
     * become two lines that replace $1 in the notification resource.
     */
    private void postPushErrorNotification(Message2 message, String receiptNumber)
    {
        if (message.isError())
        {
            failedReceipts.add(receiptNumber + " - " + message.text);

            StringBuilder processErrors = new StringBuilder();
            for (String error : failedReceipts)
            {
                if (processErrors.length() > 0)
                {
                    processErrors.append("\n");
                }
                processErrors.append(error);
            }
            String notificationText = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_digitalReceiptCreatedErrorNotification).replace("$1", processErrors.toString());
            // The shared failedReceiptsNotificationUUID gives every notification from this driver
            // the same id, and its text holds all failures since the last clear.
            Notification2 errorNotification = new Notification2(failedReceiptsNotificationUUID,
                    30,
                    false,
                    new DateTime(),
                    R.drawable.report,
                    DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_digitalReceipt) + " " + getProviderName(DbUtility.requireContext()),
                    notificationText,
                    null,
                    0,
                    new AnybillResultListener(this, 1));

            NotificationCenter.instance.post(errorNotification);
        }
    }


    /**
     * Clears the reference first with getAndSet so a later request builds a fresh worker. The old
     * worker gets its running flag cleared, its queued requests discarded and an interrupt to wake
     * it if it is blocked.
     */
    @Override
    public void shutdown()
    {

        super.shutdown();
        AnybillReceiptWorker workerThreadRef = workerThread.getAndSet(null);
        if (workerThreadRef != null)
        {
            workerThreadRef.running.set(false);
            workerThreadRef.requestQueue.clear();
            workerThreadRef.interrupt();
        }
    }
}
