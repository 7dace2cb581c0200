/*
 * An activity that runs one card transaction through an external payment app client and returns
 * the outcome to its caller. onCreate reads the transaction parameters from intent extras and
 * refuses to start again after recreation while the static transactionRunning flag is set. It then
 * either reuses the client held by ByteList or builds a new one in createClient, which opens the
 * client and hands setup tasks, together with this activity, to handler threads.
 * executeTransaction chooses payment, refund, cancel or recovery from transactionType and passes a
 * matching callback to the client's dispatcher. Results go back through finishWithSuccess or
 * finishWithError, which set the paymentSuccess, messageText and transactionData extras and clear
 * transactionRunning.
 */
package com.brideto.cashbox.model.payment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import app.payment.Environment2;
import app.payment.AppIdentifier;
import app.payment.ResultException;
import app.payment.CallbackTarget;
import app.payment.ClientOptions;
import app.payment.CustomerDisplayDevice;

import support.collections.Collections2;
import common.HandlerWrapper;

import com.brideto.cashbox.model.devices.printer.MultiPurposeCallback;
import com.pepperm.cashbox.demo.R;

import app.receipt.layout.Money2;
import app.receipt.layout.ProcessorId;
import app.receipt.layout.RouteSpec;

import app.notification.ThemedActivity;

import app.dispatch.ByteList;
import app.dispatch.CloseableHandlerThread;
import app.dispatch.DispatchContext;
import app.options.TransactionHandler;
import app.dispatch.ClientManager;
import app.dispatch.LooperHandler;
import app.dispatch.PaymentClient;
import app.dispatch.PrintJob;
import app.dispatch.SwitchTask;

import app.log.AppLogger;

import billing.RefundResponse;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.helper.DbUtility;

import payment.driver.CompletionCallback;
import payment.driver.SoftpayClientFactory;
import payment.driver.RecoveryInfoSaver;
import payment.driver.SoftpayRefundCallback;
import payment.driver.CancelResultCallback;
import payment.driver.PaymentCallback;
import payment.driver.RecoveryCallback;

import org.json.JSONObject;

import setup.PaymentSetup;

import time.DateTime;
import time.Clock;

import app.receipt.Receipt;

import app.pelsavio.CallbackDispatcher;

import app.report.CommonHelper;

import app.ui.helpers.AppUtils;

import app.startup2.AppStartup;

public class SoftpayPaymentActivity extends ThemedActivity {

    /**
     * This is assigned in onCreate and stays null on the createClient path. executeTransaction
     * dereferences it, so it must be set before that method runs.
     */
    public PaymentClient paymentManager;
    public boolean refundAfterCancel = false;
    public String paymentMethod, requestId, cancelRequestId, merchantName, currency;
    public long amount;
    public boolean resultSent = false;

    public Receipt receipt = null;

    /**
     * This is static, so it outlives a single activity instance. It is set just before each
     * dispatcher request and cleared by both finish methods. It is also saved in the instance
     * state so that a recreated activity does not send a second request.
     */
    public static boolean transactionRunning;

    /**
     * The default is replaced by the intent extra. Any value other than cancel, refund or recovery
     * runs a payment.
     */
    public String transactionType = "payment";

    /**
     * This is static and receives the activity explicitly, so callback objects can end the
     * activity with RESULT_OK and the transaction data string.
     */
    public static void finishWithSuccess(SoftpayPaymentActivity _this, String messagetext, String transactiondata) {
        Intent intent = new Intent();
        intent.putExtra("paymentSuccess", true);
        intent.putExtra("messageText", messagetext);
        intent.putExtra("transactionData", transactiondata);
        _this.setResult(RESULT_OK, intent);
        transactionRunning = false;
        _this.finish();
    }

    /**
     * Known codes map to their own descriptions. Any other code gets the generic aborted text
     * followed by the number, so 999 gives that text plus " Error: 999".
     */
    public static String getErrorMessage(SoftpayPaymentActivity _this, int errorCode) {
        AppLogger.warn("SoftpayPaymentActivity.getErrorMessage: called with error code " + errorCode);
        switch (errorCode) {
        case 10:
            return _this.getString(R.string.txt_PaymentActivitySoftpay_error_code_10_description);
        case 120:
            return _this.getString(R.string.txt_PaymentActivitySoftpay_error_code_120_description);
        case 200:
            return _this.getString(R.string.txt_PaymentActivitySoftpay_error_code_200_description);
        case 400:
            return _this.getString(R.string.txt_PaymentActivitySoftpay_error_code_400_description);
        case 410:
            return _this.getString(R.string.txt_PaymentActivitySoftpay_error_code_410_description);
        case 430:
            return _this.getString(R.string.txt_PaymentActivitySoftpay_error_code_430_description);
        case 1810:
            return _this.getString(R.string.txt_PaymentActivitySoftpay_error_code_1810_description);
        }
        return _this.getString(R.string.txt_payment_result_aborted) + " Error: " + errorCode;
    }

    /**
     * The amount is built from minor units as whole units, a comma, the remainder and the
     * currency. For example, 1250 gives 12 and 50, which makes "12,50" followed by the currency,
     * while 75 stays below 100 and gives "0,75".
     */
    public static JSONObject buildJsonReceipt(SoftpayPaymentActivity _this, RefundResponse refundResponse,
            String merchantName) {
        JSONObject jsonReceipt = new JSONObject();
        try {
            long amountCent = refundResponse.money.amount;
            long amountEur = 0L;
            if (amountCent >= 100L) {
                amountEur = amountCent / 100L;
            }
            String amount = amountEur + "," + amountCent % 100L + " " + refundResponse.money.currency;
            jsonReceipt.put("status", "success");
            jsonReceipt.put("terminalId", refundResponse.terminalId);
            jsonReceipt.put("requestId", refundResponse.requestId);
            jsonReceipt.put("merchant", merchantName);
            jsonReceipt.put("amount", amount);
            jsonReceipt.put("cvm", refundResponse.cvm);
            jsonReceipt.put("timestamp",
                    new DateTime(refundResponse.timestamp, Clock.getDefault(), 0));
            jsonReceipt.put("partialPan", refundResponse.partialPan);
            jsonReceipt.put("storeId", refundResponse.storeId);
            jsonReceipt.put("cardName", refundResponse.card.name);
            jsonReceipt.put("cardScheme", refundResponse.card.scheme);

            // A cancel reports CANCEL in place of the type carried by the response.
            if (_this.transactionType.equals("cancel")) {
                jsonReceipt.put("transactionType", "CANCEL");
            } else {
                jsonReceipt.put("transactionType", refundResponse.type.getName());
            }
            // Without store data, the four store keys are still written as empty strings, so a
            // successful receipt always has them.
            if (refundResponse.store != null) {
                jsonReceipt.put("storeName", refundResponse.store.name);
                jsonReceipt.put("storeAddress", refundResponse.store.address);
                jsonReceipt.put("storeCity", refundResponse.store.city);
                jsonReceipt.put("storeZip", refundResponse.store.zip);
            } else {
                jsonReceipt.put("storeName", "");
                jsonReceipt.put("storeAddress", "");
                jsonReceipt.put("storeCity", "");
                jsonReceipt.put("storeZip", "");
            }
        } catch (java.lang.Exception e) {
            AppLogger.wtf("SoftpayPaymentActivity.writeJsonReceipt: error while generating the json object: "
                    + e.getClass() + " " + e.getMessage());
            e.printStackTrace();
            try {
                jsonReceipt = new JSONObject();
                jsonReceipt.put("status", "error");
                jsonReceipt.put("requestId", refundResponse.requestId);
                jsonReceipt.put("merchant", merchantName);
            } catch (Exception t) {
                AppLogger.wtf("SoftpayPaymentActivity.writeJsonReceipt: error while generating replacement receipt text: "
                        + t.getClass() + " " + t.getMessage());
            }
        }

        return jsonReceipt;
    }

    /**
     * The app targets are kept in insertion order, sandbox first and production second. The
     * discovery area name gets an extra ":" and the target area only when DbUtility returns one. A
     * daemon handler thread named after the area carries the client's callbacks. Opening goes
     * through the ByteList registry, and any exception is turned into a failed result, so the
     * method itself throws only when a success carries no value.
     */
    public final void createClient(String merchantName) {
        AppLogger.warn("SoftpayPaymentActivity.getClient: creating client...");
        Set<AppIdentifier> targets = new LinkedHashSet<>();
        targets.add(new AppIdentifier("io.softpay.sandbox", Environment2.SANDBOX, null));
        targets.add(new AppIdentifier("io.softpay", Environment2.PRODUCTION, null));
        SoftpayClientFactory factory = new SoftpayClientFactory(this, merchantName);
        CallbackDispatcher dialogDismiss = new CallbackDispatcher(28, this);
        ByteList registry = ByteList.instance;

        String targetArea = DbUtility.developerDiscoveryArea(targets);
        String basePrefix = "discovery";
        String spAreaName = eu.elnerex.mapi.opi.ch.a_2.g(basePrefix,
                eu.elnerex.mapi.opi.ch.a_2.g(":target-apps", targetArea != null ? ":".concat(targetArea) : ""));
        String spBuildName = AppUtils.getAndroidId(this);
        ProcessorId processorId = new ProcessorId(spBuildName, spAreaName);
        CloseableHandlerThread ht = new CloseableHandlerThread(spAreaName, 5);
        // A daemon thread does not keep the virtual machine alive when all other threads have
        // ended.
        ht.setDaemon(true);
        ht.start();
        LooperHandler looperHandler = new LooperHandler(ht, false);
        HandlerWrapper handlerLookup = new HandlerWrapper(4, looperHandler);
        MultiPurposeCallback resultCallback = new MultiPurposeCallback(dialogDismiss, looperHandler, 11);

        CallbackTarget result;
        try {
            int[] pioAreaName = new int[]{0x44, 0x49, 0x53, 0x43, 0x4F, 0x56, 0x45, 0x52, 0x59};
            List list = Collections2.toList(targets);
            LinkedHashSet targetSet = new LinkedHashSet<>(list);
            RouteSpec routeSpec = new RouteSpec(spAreaName, spAreaName, pioAreaName, processorId, null, targetSet, null);
            CustomerDisplayDevice marker = new CustomerDisplayDevice();
            result = DbUtility.toResult(PaymentClient.class,
                    registry.open(new ClientOptions(this, routeSpec, looperHandler, marker, 32740), false), null);
        } catch (ResultException e) {
            // A ResultException already carries its failure detail, while any other throwable is
            // converted through CommonHelper.
            result = DbUtility.toResult(PaymentClient.class, null, e.detail);
        } catch (Throwable t) {
            result = DbUtility.toResult(PaymentClient.class, null, CommonHelper.toFailure(t, null, null));
        }

        // On failure, a PrintJob holding the failed result and resultCallback is submitted to the
        // handler found for the current client, so the callback receives the error.
        if (result.error != null) {
            DispatchContext.submitTask((Handler) handlerLookup.apply(ByteList.currentClient), 5, null, 0,
                    new PrintJob(result, resultCallback, 0), 2);
        } else {
            Object value = result.value;
            if (value == null)
                throw CallbackTarget.MISSING_VALUE;
            ClientManager client = ((PaymentClient) value).getSession();
            PaymentSetup step = new PaymentSetup(client,
                    resultCallback,
                    looperHandler,
                    factory,
                    this,
                    targetArea,
                    handlerLookup);
            HandlerWrapper setupLookup = new HandlerWrapper(6, step);

            // The setup task is submitted only when the client has a session. If the session's
            // config has no handler, null is passed in its place.
            if (client != null) {
                ClientOptions options = client.client.config;
                Handler handler = options.handler;
                DispatchContext.submitTask(handler != null ? AppStartup.wrapHandler(handler, options.sandboxEnabled) : null,
                        5, null, 0, new SwitchTask(client, setupLookup), 6);
            }
        }
    }

    /**
     * Every branch sets transactionRunning before it calls request. The cancel and refund branches
     * have no local catch, so their exceptions reach the caller, which is the catch in onCreate
     * when it is called from there.
     */
    public final void executeTransaction() {
        final String merchantName = this.merchantName, currency = this.currency;
        switch (transactionType) {
        case "cancel":
            AppLogger.warn("SoftpayPaymentActivity.executeCancel");

            TransactionHandler engine = paymentManager.getDispatcher();
            CancelResultCallback callback = new CancelResultCallback(this, cancelRequestId, merchantName, currency, amount);
            transactionRunning = true;
            engine.request(callback, new CompletionCallback());
            break;
        case "refund":
            executeRefund(amount, merchantName, currency);
            break;
        case "recovery":
            try {
                AppLogger.warn("SoftpayPaymentActivity.executeRecovery for requestID: " + requestId);

                TransactionHandler engine_recovery = paymentManager.getDispatcher();
                RecoveryCallback callback_recovery = new RecoveryCallback(this, requestId, merchantName);
                AppLogger.warn("SoftpayPaymentActivity.executeRecovery: Transaction created...");
                transactionRunning = true;
                engine_recovery.request(callback_recovery, new CompletionCallback());
                AppLogger.warn("SoftpayPaymentActivity.executeRecovery: manager.request created...");
            } catch (Exception e) {
                AppLogger.wtf("SoftpayPaymentActivity.executeRecovery: catched " + e.getClass() + " " + e.getMessage());
                finishWithError("Error " + e.getClass() + " " + e.getMessage());
            }
            break;
        default: {
            try {
                TransactionHandler engine_payment = paymentManager.getDispatcher();
                Money2 money = new Money2(amount, currency);
                PaymentCallback callback_payment = new PaymentCallback(this, money, merchantName);
                AppLogger.warn("SoftpayPaymentActivity.executePayment: paymentTransaction created...");
                transactionRunning = true;
                // A payment uses RecoveryInfoSaver as its second argument, while cancel, refund
                // and recovery use CompletionCallback.
                engine_payment.request(callback_payment, new RecoveryInfoSaver(this));
                AppLogger.warn("SoftpayPaymentActivity.executePayment: manager.request created...");
            } catch (Exception e) {
                AppLogger.wtf("SoftpayPaymentActivity.executePayment: catched " + e.getClass() + " " + e.getMessage());
                e.printStackTrace();
                finishWithError("Error " + e.getClass() + " " + e.getMessage());
            }
        }

        }
    }

    /**
     * The caller receives RESULT_CANCELED, paymentSuccess set to false and an empty
     * transactionData.
     */
    public final void finishWithError(String messagetext) {
        Intent intent = new Intent();
        intent.putExtra("paymentSuccess", false);
        intent.putExtra("messageText", messagetext);
        intent.putExtra("transactionData", "");
        setResult(RESULT_CANCELED, intent);
        transactionRunning = false;
        finish();
    }

    public final void executeRefund(long amount, String merchantName, String currency) {
        AppLogger.warn("SoftpayPaymentActivity.executeRefund");

        TransactionHandler engine = paymentManager.getDispatcher();
        // A refund is sent as a negative amount, so 500 becomes -500 in the given currency.
        Money2 money = new Money2(-amount, currency);
        SoftpayRefundCallback callback = new SoftpayRefundCallback(this, money, merchantName);
        transactionRunning = true;
        engine.request(callback, new CompletionCallback());
    }

    @Override
    public final void onBackPressed() {
        AppLogger.warn("SoftpayPaymentActivity.onBackPressed");
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            AppLogger.warn("SoftpayPaymentActivity.oncreate called...");
            merchantName = getIntent().getStringExtra("merchant");
            currency = getIntent().getStringExtra("currency");
            transactionType = getIntent().getStringExtra("transactionType");
            cancelRequestId = getIntent().getStringExtra("cancelRequestID");
            // A missing amount reads as 0.
            amount = getIntent().getLongExtra("amount", 0L);
            refundAfterCancel = getIntent().getBooleanExtra("refundAfterCancel", false);
            requestId = getIntent().getStringExtra("requestID");
            resultSent = false;
            receipt = Receipt.getById(getIntent().getLongExtra("receiptID", -1));
            paymentMethod = getIntent().getStringExtra("paymentMethod");

            // A null or empty merchant name is replaced by a fixed placeholder.
            merchantName = merchantName == null || merchantName.isEmpty() ? "unknownMerchant" : merchantName;

            // A non-null state means the activity was recreated. If the saved flag shows a request
            // already in flight, onCreate stops here and leaves the outcome to that request's
            // callbacks.
            if (savedInstanceState != null) {
                AppLogger.warn("SoftpayPaymentActivity.onCreate savedInstanceState is: " + savedInstanceState);
                transactionRunning = savedInstanceState.getBoolean("transactionRunning", false);
                if (transactionRunning) {
                    AppLogger.warn("SoftpayPaymentActivity.onCreate stopped to prevent double execution because transaction is running");
                    return;
                }
            }

            // The currency and amount checks apply only to transaction types other than recovery.
            if (!transactionType.equals("recovery")) {
                if (currency == null || currency.isEmpty()) {
                    finishWithError("Error, currency missing!");
                }
            }

            if (!transactionType.equals("recovery")) {
                if (amount == 0) {
                    finishWithError("Error, amount can not be '0'!");
                }
            }

            PaymentClient getclient = null;

            // The shared client is read and tryAcquire is called while holding the registry lock.
            // When tryAcquire returns true, the current client is discarded and a new one is
            // created. For example, a true result sets getclient to null, and the flow goes on to
            // createClient.
            synchronized (ByteList.instance) {
                getclient = ByteList.currentClient;
                boolean flag = ByteList.tryAcquire(true);
                try {
                    if (flag) {
                        getclient = null;
                    }
                } catch (Exception tmp) {
                    AppLogger.wtfException("SoftpayPaymentActivity.onCreate: failed with:", tmp);
                    finishWithError(getString(R.string.lbl_error));
                    throw new IllegalMonitorStateException();
                }
            }
            paymentManager = getclient;
            if (getclient != null) {
                executeTransaction();
            } else {
                createClient(merchantName);
            }
        } catch (Exception e) {
            AppLogger.wtfException("SoftpayPaymentActivity.onCreate: failed with:", e);
            finishWithError(getString(R.string.lbl_error));
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag saved here is the one that onCreate checks to avoid running a transaction
        // twice.
        outState.putBoolean("transactionRunning", transactionRunning);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        AppLogger.warn("SoftpayPaymentActivity.onDestroy()");
    }
}
