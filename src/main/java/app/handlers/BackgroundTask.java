/*
 * Runs one of several background jobs on the calling thread. The job is picked by an integer kind
 * fixed at construction, and its arguments come from two untyped fields, owner and payload, whose
 * real types depend on that kind. Jobs that touch an activity hold it through a WeakReference,
 * check that it is still there and not finishing, and post their UI work back with runOnUiThread.
 * Kind 1 is a long-lived worker that drains a kitchen display printer's shared print queue over
 * HTTP and reports each outcome through reportStatus, which keeps one notification per printer
 * name in the payload map.
 */
package app.handlers;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.YuvImage;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.p_2;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.brideto.cashbox.model.devices.torratec.TorratecDriverNativeCHD6800;
import com.brideto.cashbox.model.devices.printer.MultiPurposeCallback;
import com.brideto.cashbox.model.devices.printer.PrintRequest;
import com.brideto.cashbox.model.devices.printer.PrinterDriverNetworkKitchenDisplay;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.main.ReceiptsSelectionActivity;
import com.brideto.cashbox.view.printers.PrintersActivity;
import com.brideto.cashbox.view.statistics.turnover.ProductsTurnoverActivity;
import com.brideto.devicedriverlib.printer.PrinterDevice;
import com.pepperm.cashbox.demo.R;

import app.async.ResultHolder;
import app.async.SystemClock2;

import app.callbacks.RepeatCondition;

import recreate.ActivityRecreator;
import recreate.RecreateCallbacks;

import appcontext.AppContext;

import app.dispatch.GlyphMatrix;
import app.dispatch.LooperHandler;

import app.log.AppLogger;
import app.log.Notification2;
import app.log.NotificationCenter;

import app.cashbox.data.Cashbox;
import app.cashbox.data.Printer2;
import app.cashbox.data.ProtocolEntry;
import app.torratec.TorratecPollThread;
import app.files2.Message2;
import app.files2.Utility;
import app.helper.DbUtility;
import app.misc.TaggedAdapter;
import app.network.NetworkHttpRequest;
import app.receipt.Receipt;
import app.settings3.EntityType;
import app.threads.ThreadTask;
import app.threads.ThreadUtils;
import app.view.StatusUpdateRunnable;
import payment.tecs.TecsClient;
import payment.terminal.TransactionBase;
import payment.tecs.TecsResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * Runnable whose work is chosen by {@code kind}; {@code owner} and {@code payload}
 * hold the arguments of that kind.
 */
public final class BackgroundTask implements Runnable {
  /**
   * Selects the branch of run; any value with no case of its own is handled by the default branch
   * as a scanner callback.
   */
  public final int kind;
  /**
   * First argument of the job, cast according to kind: for example a
   * PrinterDriverNetworkKitchenDisplay for kind 1 or a ThreadTask for kinds 2 and 3.
   */
  public final Object owner;
  /**
   * Second argument of the job, also cast per kind; for kind 1 it is the map from printer name to
   * the currently shown error notification, which reportStatus maintains.
   */
  public final Object payload;

  /**
   * Starts the print worker with an empty notification map, so no notification is recorded yet for
   * any printer name.
   */
  public BackgroundTask(PrinterDriverNetworkKitchenDisplay printer) {
    kind = 1;
    owner = printer;
    payload = new HashMap<String, Notification2>();
  }

  /**
   * The activity and the button are both held weakly, so the background load does not keep them
   * alive; run skips the UI update if either has been collected.
   */
  public BackgroundTask(ProductsTurnoverActivity activity, SelectionButtonWithLabel selectCashboxButton) {
    kind = 0;
    payload = new WeakReference<>(activity);
    owner = new WeakReference<>(selectCashboxButton);
  }

  /**
   * The activity is held weakly, but the receipt list is kept strongly because run streams it
   * after the cashboxes load.
   */
  public BackgroundTask(ReceiptsSelectionActivity activity, List<Receipt> selectedReceipts) {
    kind = 11;
    payload = new WeakReference<>(activity);
    owner = selectedReceipts;
  }

  public BackgroundTask(PrintersActivity printersTabActivity, Printer2 selectedPrinter) {
    kind = 13;
    payload = new WeakReference<>(printersTabActivity);
    owner = selectedPrinter;
  }

  /**
   * Callers must pass owner and payload in the types that the matching case in run casts them to,
   * or run fails with a ClassCastException.
   */
  public BackgroundTask(Object owner, Object payload, int aId) {
    kind = aId;
    this.owner = owner;
    this.payload = payload;
  }

  // same as above, but with payload given first
  public BackgroundTask(Object payload, Object owner, int aId, boolean swapped) {
    // The swapped flag is never read; it only gives this constructor a different signature from
    // the three-argument one.
    kind = aId;
    this.payload = payload;
    this.owner = owner;
  }

  @Override
  public final void run() {
    switch(kind) {
      case 0: {
        // load all cashboxes
        HashSet<Cashbox> allCashboxes = Cashbox.loadCashboxes(true);

        // A null result means the activity or button was collected, and isFinishing excludes an
        // activity that is closing, so the cashboxes reach only a live screen.
        ProductsTurnoverActivity pta = ((WeakReference<ProductsTurnoverActivity>) payload).get();
        SelectionButtonWithLabel selectCashboxButton = ((WeakReference<SelectionButtonWithLabel>) owner).get();
        if (pta != null && selectCashboxButton != null && !pta.isFinishing()) {
          pta.runOnUiThread(new TaskRunner(0, selectCashboxButton, allCashboxes, pta));
        }
        break;
      }
      case 1: {
        final String userAgentHtpps = "YOUR_USER";
        final String passwordHttps = "YOUR_PASSWORD";

        AppLogger.debugSpeedy("PrinterDriverNetworkKitchenDisplay for " + ((PrinterDriverNetworkKitchenDisplay) owner).getDeviceAddress()
            + ": worker thread " + Thread.currentThread().getId() + " started!");

        // firstPass lets the loop meet an empty queue once: the worker sleeps one second and
        // checks again before stopping.
        boolean firstPass = true;
        while (true) {
          // get next print job from queue
          PrintRequest queueEntry;
          // The size check and the decision to call stopWorkerThread both happen while the shared
          // queue lock is held, so they see the same queue state.
          synchronized (PrinterDriverNetworkKitchenDisplay.getPrintQueueLock()) {
            if (PrinterDriverNetworkKitchenDisplay.getPrintQueue((PrinterDriverNetworkKitchenDisplay) owner).size() > 0) {
              // The entry is only peeked, not removed. It stays at the head until a 200 response
              // with a parseable body removes it, so a failed send is retried on the next pass.
              queueEntry = (PrintRequest) PrinterDriverNetworkKitchenDisplay.getPrintQueue((PrinterDriverNetworkKitchenDisplay) owner).get(0);
            } else if (!firstPass){
              // Reached only on a pass after the first while the queue is empty; the worker
              // unregisters itself and ends.
              PrinterDriverNetworkKitchenDisplay.stopWorkerThread((PrinterDriverNetworkKitchenDisplay) owner);
              AppLogger.debugSpeedy("PrinterDriverNetworkKitchenDisplay for " + ((PrinterDriverNetworkKitchenDisplay) owner).getDeviceAddress()
                  + ": print queue empty. Finish worker thread " + Thread.currentThread().getId() + ". Bye!");
              return;
            } else {
              // empty on the first pass: wait once before finishing
              queueEntry = null;
            }
          }

          // do processing
          if (queueEntry != null) {
            AppLogger.debugSpeedy("PrinterDriverNetworkKitchenDisplay for " + ((PrinterDriverNetworkKitchenDisplay) owner).getDeviceAddress()
              + ": do network call...");
            String postData = null;
            try {
              // The body nests the credentials under meta and the job under data.request, carrying
              // the uuid, a formatted current timestamp, the reference, the HTML as base64 and the
              // print width.
              JSONObject jsonRequest = new JSONObject();
              JSONObject metaData = new JSONObject();
              metaData.put("user", userAgentHtpps);
              metaData.put("password", passwordHttps);

              JSONObject data = new JSONObject();
              JSONObject request = new JSONObject();
              request.put("uuid", queueEntry.uuid);
              request.put("timestamp", Utility.formatDateTimeMillis(SystemClock2.getCurrentTime()));
              request.put("reference", queueEntry.reference);
              request.put("dataType", "html");
              request.put("dataBase64", queueEntry.dataBase64);
              request.put("width", queueEntry.width);
              data.put("request", request);

              jsonRequest.put("meta", metaData);
              jsonRequest.put("data", data);
              postData = jsonRequest.toString();
            } catch (JSONException e) {
              AppLogger.wtfTagged("Speedy", "PrinterDriverNetworkKitchenDisplay: exception during assemble post data. "
                  + e.getClass() + " " + e.getMessage());
              Message2 status = Message2.newError();
              status.setText(e.getClass() + " " + e.getMessage());
              reportStatus(status, queueEntry.printerName);
            }

            NetworkHttpRequest httpRequest = new NetworkHttpRequest();
            final String url = "http://" + ((PrinterDriverNetworkKitchenDisplay) owner).getDeviceAddress().trim() + "/display";
            String responseString = httpRequest.request(url, null, postData);

            // response evaluate http result
            if (httpRequest.lastResponseCode == 444) {
              Message2 status = Message2.newError();
              status.setText(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_notReachable));
              reportStatus(status, queueEntry.printerName);
            } else if (httpRequest.lastResponseCode != 200) {
              Message2 status = Message2.newError();
              status.setText(httpRequest.getLastResponseMessage());
              reportStatus(status, queueEntry.printerName);
            } else {
              try {
                // Success needs a data object that contains a printQueue array. If either is
                // missing, a JSONException is thrown, the entry stays queued and an error is
                // reported.
                JSONObject responseObject = new JSONObject(responseString);
                JSONObject data = responseObject.getJSONObject("data");
                synchronized (PrinterDriverNetworkKitchenDisplay.getPrintQueueLock()) {
                  // The entry is removed and the server queue size updated under the same lock the
                  // reader uses; the size stored is the length of the server's printQueue array.
                  PrinterDriverNetworkKitchenDisplay.getPrintQueue((PrinterDriverNetworkKitchenDisplay) owner).remove(queueEntry);
                  JSONArray jsonQueue = data.getJSONArray("printQueue");
                  PrinterDriverNetworkKitchenDisplay.setPrintServerQueueSize((PrinterDriverNetworkKitchenDisplay) owner, jsonQueue.length());
                  AppLogger.debugSpeedy("PrinterDriverNetworkKitchenDisplay: " + PrinterDriverNetworkKitchenDisplay.getPrintQueue((PrinterDriverNetworkKitchenDisplay) owner).size() + " entries in local queue, "
                    + PrinterDriverNetworkKitchenDisplay.getPrintServerQueueSize((PrinterDriverNetworkKitchenDisplay) owner) + " entries in server queue.");
                }
                // The frozen instance serves as the success status: it replaces an earlier error
                // and clears that error's notification.
                reportStatus(Message2.getFrozenInstance(), queueEntry.printerName);
              } catch (JSONException e) {
                AppLogger.wtfTagged("Speedy", "PrinterDriverNetworkKitchenDisplay: exception during parsing response. "
                    + e.getClass() + " " + e.getMessage());
                Message2 status = Message2.newError();
                status.setText(e.getClass() + " " + e.getMessage());
                reportStatus(status, queueEntry.printerName);
              }
            }
          } else {
            // Reached on the first pass when the queue was empty; it is only logged, and the loop
            // sleeps and checks again.
            AppLogger.wtfTagged("Speedy", "PrinterDriverNetworkKitchenDisplay for " + ((PrinterDriverNetworkKitchenDisplay) owner).getDeviceAddress()
                + ": queue entry was null.");
          }

          // The one-second pause paces sends and retries, and firstPass is cleared only after a
          // sleep completes.
          try {
            Thread.sleep(1000);
            firstPass = false;
          } catch (InterruptedException e) {
            // An interrupt is treated as a request to stop: the worker unregisters itself and
            // returns, leaving any remaining entries in the queue.
            PrinterDriverNetworkKitchenDisplay.stopWorkerThread((PrinterDriverNetworkKitchenDisplay) owner);
            AppLogger.debugSpeedy("PrinterDriverNetworkKitchenDisplay for " + ((PrinterDriverNetworkKitchenDisplay) owner).getDeviceAddress()
                + ": worker thread " + Thread.currentThread().getId() + " interrupted from outside. Bye!");
            return;
          }
        } // while

      } // case 1
      case 2: {
        ThreadTask owningThreadTask = (ThreadTask) owner;
        ThreadUtils.runningTasks.remove(owningThreadTask);
        break;
      }
      case 3: { // Throwable exception
        // hand the exception to the task, then drop it from the running tasks
        ThreadTask owningThreadTask = (ThreadTask) owner;
        Throwable t =  (Throwable) payload;
        // The task's own error handler runs before the removal, so the task is still listed as
        // running while the handler executes.
        owningThreadTask.handleError(t);
        ThreadUtils.runningTasks.remove(owningThreadTask);
        break;
      }
      // Kinds 4 (HTML page to bitmap), 5 (barcode scan result) and 6 (camera preview request) were
      // internals of the html2bitmap and zxing-android-embedded libraries; those libraries run
      // them themselves, and nothing in the app starts them here.
      case 7: {
        // Kind 7 posts itself again on the owner handler every 10 minutes (10 × 60 × 1000 = 600000
        // ms) for as long as the check returns true; the first false ends the cycle.
        RepeatCondition r = (RepeatCondition) payload;
        boolean success= (boolean) r.check(this);
        if(success)
          ((LooperHandler) owner).postDelayed(this,10* 60* 1000);
        break;
      }
      case 8: {
        ((RecreateCallbacks) payload).e = owner;
        break;
      }
      case 9: {
        Application application = (Application) payload;
        // Kind 9 detaches the recreation callbacks from the application, so they get no further
        // activity lifecycle events.
        application.unregisterActivityLifecycleCallbacks((RecreateCallbacks) owner);
        break;
      }
      case 10: {
        Object activity = owner;
        Object activityThread = payload;

        try {
              // Kind 10 stops the activity by reflection on the activity thread object held in
              // payload. It uses the three-argument method with a reason string when that is
              // present, and otherwise the two-argument one held in fallbackField.
              Method mPerformStopActivity = ActivityRecreator.fallbackMethod;
              if (mPerformStopActivity != null) {
                mPerformStopActivity.invoke(activityThread,
                    activity, false, "AppCompat recreation"
                );
              } else {
                ActivityRecreator.fallbackField.invoke(activityThread,
                    activity, false
                );
              }
        } catch (RuntimeException e) {
          // only a plain RuntimeException starting with "Unable to stop" is rethrown
          if (e.getClass() == RuntimeException.class
              && e.getMessage() != null && e.getMessage().startsWith("Unable to stop")) {
            throw e;
          }
        } catch (Throwable t) {
          // Every other failure, including reflection errors and runtime exceptions that are not
          // rethrown, is only logged, and run returns normally.
          Log.e("ActivityRecreator", "Exception while invoking performStopActivity", t);
        }
        break;
      }
      case 11: {
        // load all cashboxes
        HashSet<Cashbox> allCashboxes = Cashbox.loadCashboxes(true);
        // filter selected ones
        Collection<Receipt> allSelectedReceipts = (Collection<Receipt>) ((Collection<Receipt>) owner).stream()
            .filter(new eu.elnerex.mapi.opi.terminalDiscovery.FilterPredicate(2, allCashboxes))
            .collect(Collectors.toList());

        ReceiptsSelectionActivity rsa = ((WeakReference<ReceiptsSelectionActivity>) payload).get();
        if (rsa != null && !rsa.isFinishing()) {
          // TaskRunner kind 8 gets the activity, all cashboxes and the filtered receipts, and runs
          // on the main thread.
          rsa.runOnUiThread(new TaskRunner(8, rsa, allCashboxes, allSelectedReceipts));
        }
        break;
      }
      case 12: {
        Receipt receipt = (Receipt) owner;

        AppLogger.warnTagged("Speedy", "PaymentDriverHobex.cancelLastTransaction: pre TecsClient.getLastTransactionId");

        TransactionBase tecsClient = (TecsClient) payload;
        // The transaction id is read once before the retries, so every attempt cancels the same
        // transaction.
        String transactionId = tecsClient.transactionId;
        AppLogger.warnTagged("Speedy", "PaymentDriverHobex.cancelLastTransaction: post TecsClient.getLastTransactionId");
        boolean cancelSuccessful = false;
        int tries = 0;
        // Up to 20 attempts are made, with a 60-second sleep after each failed one. A cancellation
        // that never succeeds therefore blocks this thread for about 20 minutes (20 × 60 s).
        while (!cancelSuccessful && tries < 20) {
              try {
                    AppLogger.warnTagged("Speedy", "PaymentDriverHobex.cancelLastTransaction pre TecsClient.cancel");
                    TecsResponse transactionResult = tecsClient.cancel(transactionId, receipt.getAmountGiven());
                    AppLogger.warnTagged("Speedy", "PaymentDriverHobex.cancelLastTransaction post TecsClient.cancel concluded with:" + transactionResult.maskedPan + " " + transactionResult.cardType);
                    // An attempt succeeds if the response is approved or its maskedPan equals one
                    // of the two listed codes; an exception leaves the attempt unsuccessful, and
                    // it is retried.
                    cancelSuccessful = transactionResult.approved || "9002".equals(transactionResult.maskedPan) || "0000".equals(transactionResult.maskedPan);
              } catch (Exception e) {
                    AppLogger.log(3, "Speedy", "PaymentDriverHobex.cancelLastTransaction: Failed.", e);
              }
              if (!cancelSuccessful) {
                    Utility.sleepMillis(60*1000);
                    tries++;
              }
        }
        // If cancel is not successful, log error
        if (!cancelSuccessful) {
              AppLogger.errorTagged("Speedy", "PaymentDriverHobex.cancelLastTransaction ended without success for transactionId: " + transactionId);
              // The localized text fills $1 with the transaction id and $2 with the receipt's
              // payment method, and the entry is logged against the receipt.
              ProtocolEntry.log(receipt.receiptId, receipt.getReceiptNumber()
                  , DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_cancelFailed).replace("$1", transactionId).replace("$2", receipt.getPaymentMethod(false))
                  , EntityType.RECEIPT);
        }
        break;
      }
      case 13: {
        Printer2 printer = (Printer2) owner;
        PrintersActivity pta = ((WeakReference<PrintersActivity>) payload).get();
        if (pta != null && !pta.isFinishing()) {
          PrinterDevice pd = printer.getPrinterDriver();
          Message2 status;
          // The device is queried only when bidirectional mode is on; otherwise the status is the
          // shared unknown status. In that case the drawer also counts as closed, because the &&
          // stops before isDrawerOpen is called.
          if (printer.bidirectionalEnabled) {
            pd.checkDeviceStatus(printer);
            status = pd.getDeviceStatus();
          } else {
            status = Message2.unknownStatus;
          }
          boolean drawerIsOpen = printer.bidirectionalEnabled && printer.drawerEnabled && pd.isDrawerOpen(printer);
          pta.runOnUiThread(new app.view.StatusUpdateRunnable(pta, status, drawerIsOpen));
        }
        break;
      }
      case 14: {
        Typeface ty = (Typeface) owner;
        TaggedAdapter  sv = (TaggedAdapter) payload;
        // The typeface is applied only when the adapter's target is set, and that target must be a
        // GlyphMatrix.
        GlyphMatrix x = (GlyphMatrix) sv.target;
        if(x!= null) {
          x.applyTypeface(ty);
        }
        break;
      }
      case 15: {
        ResultHolder ar = (ResultHolder) payload;
        ar.accept(owner);
        break;
      }
      default: {
        // Every kind without a case lands here, so owner must be a TorratecPollThread and payload
        // the scanned String; the call is skipped when the listener is null.
        TorratecPollThread torratecPollThread = (TorratecPollThread) owner;
        if(TorratecDriverNativeCHD6800.getCallbackListener(torratecPollThread.driver) != null)
          TorratecDriverNativeCHD6800.getCallbackListener(torratecPollThread.driver).onScanned(null, (String) payload);
        break;
      }
    }
  }

  /**
   * Stores status as the printer's device status. Only when its type or text differs from the
   * previous one does it swap the notification kept for key: the old one is removed, and a new one
   * is added and remembered only for an error. For example, error A followed by error A changes
   * nothing, while error A followed by success removes the notification. It works only on a kind 1
   * task, since it casts payload to the map and owner to the kitchen display driver.
   */
  public void reportStatus(Message2 status, String key) {
    HashMap<String, Notification2> pmap = (HashMap<String, Notification2>) payload;
    PrinterDriverNetworkKitchenDisplay printer = ((PrinterDriverNetworkKitchenDisplay) owner);
    Message2 lastStatus = printer.deviceStatus;
    printer.deviceStatus = status;
    if (lastStatus.type != status.type || !lastStatus.text.equals(status.text)) {
      Notification2 oldNotification = pmap.get(key);
      if (oldNotification != null) {
        NotificationCenter.instance.removeNotification(oldNotification);
      }
      // If status is error, set Notification
      if (status.isError()) {
        // The title is the key, a space and the localized error label, and the body is the status
        // just stored.
        pmap.put(key,NotificationCenter.instance.addNotification(20, R.drawable.printer, aavax.xml.stream.a_2.o(key, " ").append(AppContext.instance.getContext().getString(R.string.lbl_error)).toString(),
            printer.getDeviceStatus().text, new MultiPurposeCallback(this, key, 1)));
      }
    }
  }

}
