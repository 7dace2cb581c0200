/*
 * Runs one of many small deferred jobs as a Runnable. The constructor stores a kind number and a
 * target object. run switches on the kind, casts the target to the type that kind expects and
 * calls into it, so the target must have that type or the cast throws ClassCastException. Most
 * kinds refresh a view or fire a stored callback. A few do real work: relaunching an activity,
 * scanning receipts, exiting or installing an update, draining a file log queue and building a
 * plugin web view. Any kind without its own case, including negative ones, falls to the default
 * branch.
 */
package app.pelsavio;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Trace;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.lifecycle.k0_2;

import com.brideto.cashbox.model.devices.customerdisplay.CustomerDisplay;
import com.brideto.cashbox.model.devices.customerdisplay.CustomerDisplayManager;
import com.brideto.cashbox.model.plugins.PluginApiCommand;
import com.brideto.cashbox.view.pelsavio.PelsaVioActivity;
import com.brideto.cashbox.view.general.FilterSelectionBox;
import com.brideto.cashbox.view.general.attachment.AttachmentsDialog;
import com.brideto.cashbox.view.main.ApplicationExitActivity;
import com.brideto.cashbox.view.main.MainActivity;
import com.brideto.cashbox.view.products.ProductsActivity;
import com.brideto.cashbox.view.protocol.ProtocolActivity;
import com.brideto.cashbox.view.statistics.warehouses.WarehouseInventoryActivity;
import com.brideto.cashbox.view.timeRecording.TimeRecordOverviewActivity;
import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.pepperm.cashbox.demo.R;

import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;

import app.attachment.AttachmentAdapter;
import app.cashbox.dialog.ActionCommand;
import app.cashbox.dialog.BasePriceFallbackCommand;
import app.cashbox.ui.MainActivityStatusListener;
import app.customer.CustomerGroup;
import app.database.DBManager;
import app.db.CashboxDbHelper;
import app.dispatch.GlyphMatrix;
import app.handlers.BackgroundTask;
import app.helper.CashboxUtils;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.log2.FileLogWriter;
import app.model.tse.AlertDialog;
import app.model.tse.UIUtility;
import app.notification.EntitySelectionAdapter;
import app.notification.SelectionDialog;
import app.receipt.ReceiptPosition;
import app.report.CommonHelper;
import app.settings3.Action;
import app.startup2.AppStartup;
import app.timerecord.OverviewScanListener;
import app.ui.helpers.AppUtils;
import app.view.PrintFormEditDialog;
import callbacks.RunnableHolder;
import callbacks.ResourceCleaner;
import webclient.PluginWebChromeClient;
import logging.ExceptionLogger;
import recreate.ActivityRecreator;
import recreate.RecreateCallbacks;
import files.FileAgeFilter;
import typeface.TypefaceCompat;
import plugin.PluginApiType;
import plugin.PluginBase;
import plugin.PluginRuntime;
import plugin.PluginWebViewClient;
import text.Regions;
import fonts.FontInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TaskDispatcher implements Runnable {

    /**
     * Selects the branch in run; it is fixed at construction, so one instance always performs the
     * same job each time it runs.
     */
    public final int taskType;

    /**
     * Target of the job; its required type depends on taskType, for example a
     * CustomerDisplayManager for kind 7 or a FileLogWriter for kind 21.
     */
    public final Object svc;

    /**
     * Pairs a kind with its target without checking that they match; a mismatch only shows up when
     * run casts the target.
     */
    public TaskDispatcher(int i3, Object obj) {
        this.taskType = i3;
        this.svc = obj;
    }

    @Override
    public final void run() {
        // Shared counter. Kind 17 uses it as a running total of positions, and kind 26 uses it as
        // the character index while scanning the url; both start from 0 because only one case runs
        // per call.
        int i3 = 0;
        switch (this.taskType) {
            case 0:
                // Redraws the PelsaVio screen from the activity's own state.
                PelsaVioActivity pelsaVioActivity = (PelsaVioActivity) this.svc;
                CustomerGroup customerGroup = PelsaVioActivity.currentCustomerGroup;
                pelsaVioActivity.refreshView();
                return;
            case 1:
            case 2:
            case 3:
            case 4:
                // Kind 1 is the emoji2 library's font metadata loader; kinds 2 to 4 are the androidx fragment and lifecycle libraries' own tasks (a
                // fragment's view state restore, a fragment manager's listeners, the process
                // lifecycle owner's delayed pause), inlined here by the shrinker. The libraries on
                // the class path run them themselves; nothing in the app creates these kinds.
                return;
            case 5:
                WarehouseInventoryActivity warehouseInventoryActivity = (WarehouseInventoryActivity) this.svc;
                int i5 = WarehouseInventoryActivity.DEFAULT_MODE;
                // Reloads the warehouse inventory, passing true to reloadInventory.
                warehouseInventoryActivity.reloadInventory(true);
                return;
            case 6:
                TimeRecordOverviewActivity timeRecordOverviewActivity = ((OverviewScanListener) this.svc).activity;
                // Resets the traffic indicator on the time-record overview to its inactive
                // drawable, fetched through UIUtility.getDrawableSafe.
                timeRecordOverviewActivity.networkTrafficImage.setImageDrawable(UIUtility.getDrawableSafe(timeRecordOverviewActivity, R.drawable.networktraffic_inactive));
                return;
            case 7:
                CustomerDisplayManager customerDisplayManager = (CustomerDisplayManager) this.svc;
                // The manager's state is set to 6 before the welcome screen is drawn, so any state
                // check made during showWelcomeScreen already sees the new value.
                customerDisplayManager.state = 6;
                customerDisplayManager.showWelcomeScreen();
                return;
            case 8:
                CustomerDisplay customerDisplay = (CustomerDisplay) this.svc;
                try {
                    ((DeviceDriver) customerDisplay).shutdown();
                    return;
                } catch (Exception e3) {
                    AppLogger.wtfException("CustomerDisplayManager.shutdown: error.", e3);
                    return;
                }
            case 9:
                RunnableHolder runnableHolder = (RunnableHolder) this.svc;
                // One-shot callback: the stored runnable runs and then the field is cleared, so
                // running the same holder again does nothing. If the runnable throws, the field is
                // not cleared.
                Runnable runnable = runnableHolder.runnable;
                if (runnable != null) {
                    runnable.run();
                    runnableHolder.runnable = null;
                    return;
                }
                return;
            case 10:
                ResourceCleaner.cleanup((ResourceCleaner) this.svc);
                return;
            case 11:
                ((AndroidMainLoopScheduler.Executable) this.svc).execute();
                return;
            case 12:
                // Fires the filter box's search listener only when one is set; a null listener
                // makes this a no-op.
                Runnable runnable2 = ((FilterSelectionBox) this.svc).searchUpdateListener;
                if (runnable2 != null) {
                    runnable2.run();
                    return;
                }
                return;
            case 13:
                SelectionDialog selectionDialog = (SelectionDialog) this.svc;
                // Filters only when the list shows an EntitySelectionAdapter, using the current
                // search text; for any other adapter the call is skipped.
                if (selectionDialog.selectionListView.getAdapter() instanceof EntitySelectionAdapter) {
                    selectionDialog.filterItems(selectionDialog.searchEditText.getText().toString());
                    return;
                }
                return;
            case 14:
                AttachmentsDialog attachmentsDialog = (AttachmentsDialog) this.svc;
                // The list's measured width becomes both the item width and the snap interval, so
                // this must run after layout; a width of 0 is logged but the adapter is still
                // built.
                if (attachmentsDialog.attachmentsListView.getMeasuredWidth() == 0) {
                    AppLogger.error("attachmentsListView.getMeasuredWidth() == 0 !!!!");
                }
                attachmentsDialog.attachmentsListView.setAdapter(new AttachmentAdapter(attachmentsDialog, attachmentsDialog.ownerEntityType, attachmentsDialog.ownerDocumentType, attachmentsDialog.ownerEntityId, attachmentsDialog.attachmentsListView.getMeasuredWidth()));
                attachmentsDialog.attachmentsListView.setSnapInterval(attachmentsDialog.attachmentsListView.getMeasuredWidth());
                // Title example: 0 items shows the plural label alone, 1 item shows "1 " plus the
                // singular label, and 5 items show "5 " plus the plural label.
                int count = attachmentsDialog.attachmentsListView.getAdapter().getCount();
                if (count == 0) {
                    attachmentsDialog.titleTextView.setText(attachmentsDialog.getString(R.string.lbl_attachments));
                } else if (count == 1) {
                    attachmentsDialog.titleTextView.setText(count + " " + attachmentsDialog.getString(R.string.lbl_attachment));
                } else {
                    attachmentsDialog.titleTextView.setText(count + " " + attachmentsDialog.getString(R.string.lbl_attachments));
                }
                // Visibility 0 is View.VISIBLE, so the preview is reloaded only while it is shown.
                if (attachmentsDialog.previewWebView.getVisibility() == 0) {
                    attachmentsDialog.loadPreview();
                }
                // One-shot auto add: the flag is cleared before the click, so an empty list opens
                // the add action only once per dialog and not on every later refresh.
                if (attachmentsDialog.triggerAddImageIfListEmpty && attachmentsDialog.attachmentsListView.getAdapter().getCount() == 0) {
                    AppLogger.warn("AttachmentsDialog: triggerAddImageIfListEmpty = false, trigger addBtn");
                    attachmentsDialog.triggerAddImageIfListEmpty = false;
                    attachmentsDialog.addButton.callOnClick();
                    return;
                }
                return;
            case 15:
                AlertDialog alertDialog = (AlertDialog) this.svc;
                // A delayed show is dropped if the dialog was dismissed or hidden in the meantime;
                // errors from show are logged rather than thrown.
                if (alertDialog.dismissed || alertDialog.hidden) {
                    return;
                }
                try {
                    alertDialog.show();
                    return;
                } catch (Exception e16) {
                    AppLogger.wtfException("AlertDialog.delayedShow: Failed ", e16);
                    return;
                }
            case 16:
                Activity activity = (Activity) this.svc;
                // A finishing activity is left alone. From API 28 on, a plain recreate is used.
                if (activity.isFinishing()) {
                    return;
                }
                Handler handler = ActivityRecreator.handler;
                Method method = ActivityRecreator.relaunchMethod;
                int i6 = Build.VERSION.SDK_INT;
                if (i6 >= 28) {
                    activity.recreate();
                    return;
                }
                // Below API 28 the activity is relaunched via reflection; any failure falls back to a plain recreate.
                if (((i6 == 26 || i6 == 27) && method == null) || (ActivityRecreator.fallbackMethod == null && ActivityRecreator.fallbackField == null)) {
                    activity.recreate();
                    return;
                }
                try {
                    // The reflective path needs both a token and a record stored for this
                    // activity; if either map has no entry, the plain recreate is used instead.
                    Object obj = ActivityRecreator.tokenMap.get(activity);
                    if (obj == null) {
                        activity.recreate();
                        return;
                    }
                    Object obj2 = ActivityRecreator.recordMap.get(activity);
                    if (obj2 == null) {
                        activity.recreate();
                        return;
                    }
                    Application application = activity.getApplication();
                    // The lifecycle callbacks are registered before the relaunch, and a kind-8
                    // BackgroundTask carrying the token is posted to the recreator's handler.
                    RecreateCallbacks recreateCallbacks = new RecreateCallbacks(activity);
                    application.registerActivityLifecycleCallbacks(recreateCallbacks);
                    handler.post(new BackgroundTask(recreateCallbacks, obj, 8, false));
                    if (i6 == 26 || i6 == 27) {
                        try {
                            // On API 26 and 27 the relaunch goes through the reflected method with
                            // the record as receiver and the token as first argument; the other
                            // arguments are fixed values.
                            method.invoke(obj2, obj, null, null, 0, Boolean.FALSE, null, null, Boolean.FALSE, Boolean.FALSE);
                            // On both the success and failure paths a kind-9 BackgroundTask with
                            // the application and callbacks is posted, and any error is then
                            // rethrown.
                            handler.post(new BackgroundTask(application, recreateCallbacks, 9, false));
                            return;
                        } catch (Throwable th5) {
                            handler.post(new BackgroundTask(application, recreateCallbacks, 9, false));
                            throw th5;
                        }
                    }
                    try {
                        // On the remaining versions below 28, a plain recreate runs with the
                        // callbacks registered, followed by the same kind-9 post.
                        activity.recreate();
                        handler.post(new BackgroundTask(application, recreateCallbacks, 9, false));
                        return;
                    } catch (Throwable th6) {
                        handler.post(new BackgroundTask(application, recreateCallbacks, 9, false));
                        throw th6;
                    }
                } catch (Throwable th7) {
                    // Any Throwable from the reflective path, including one rethrown above, ends
                    // in a plain recreate, so the activity is always recreated in some way.
                    activity.recreate();
                    return;
                }
            case 17:
                CancellationSignal cancellationSignal = ((BasePriceFallbackCommand) this.svc).cancellationSignal;
                // Selects each distinct receipt that has a position with no BasePriceNetPerUnit,
                // skipping status IDs 2 and 5 and requiring ClosingStatus 1. It reads through
                // getDatabase(false).
                Cursor cursorRawQuery = CashboxDbHelper.getDatabase(false).rawQuery("SELECT DISTINCT r.ReceiptID FROM Receipts AS r INNER JOIN ReceiptPositions AS rp ON r.ReceiptID=rp.ReceiptID WHERE ReceiptStatusID!=2 AND ReceiptStatusID!=5 AND ClosingStatus=1 AND BasePriceNetPerUnit IS NULL ;", null);
                try {
                    while (cursorRawQuery.moveToNext()) {
                        // Cancellation is checked before each receipt, so a cancel stops the scan
                        // between receipts, never in the middle of one.
                        if (cancellationSignal.isCanceled()) {
                            break;
                        }
                        // A NULL receipt id is passed on as -1.
                        long j9 = cursorRawQuery.isNull(0) ? -1L : cursorRawQuery.getLong(0);
                        ArrayList arrayListListForReceipt = ReceiptPosition.listForReceipt(j9, false);
                        i3 += arrayListListForReceipt.size();
                        AppLogger.debug("Command_Test_BasePriceFallback.processReceiptPositions: processed positions of receipt " + j9 + " (" + arrayListListForReceipt.size() + ").");
                        // Caches are cleared only when the running total lands exactly on a
                        // multiple of 1000. For example, totals of 998 and then 1003 skip the
                        // clear. A final clear always follows the loop.
                        if (i3 % 1000 == 0) {
                            DBManager.cleanupCaches();
                        }
                    }
                } catch (Throwable th8) {
                    // If the loop throws, the cursor is closed first; any close error is attached
                    // as suppressed and the original error is rethrown.
                    if (cursorRawQuery != null) {
                        try {
                            cursorRawQuery.close();
                        } catch (Throwable th9) {
                            th8.addSuppressed(th9);
                        }
                    }
                    throw th8;
                }
                cursorRawQuery.close();
                DBManager.cleanupCaches();
                return;
            case 18:
                ApplicationExitActivity applicationExitActivity = (ApplicationExitActivity) this.svc;
                int i7 = ApplicationExitActivity.DEFAULT_FLAGS;
                boolean booleanExtra = applicationExitActivity.getIntent().getBooleanExtra("finishAndInstall", false);
                String stringExtra = applicationExitActivity.getIntent().getStringExtra("installPath");
                // Install mode needs the finishAndInstall flag and a non-empty installPath.
                // Otherwise finishAndRestart decides whether a launcher intent is started before
                // the app finishes.
                if (!booleanExtra || stringExtra == null || stringExtra.isEmpty()) {
                    if (applicationExitActivity.getIntent().getBooleanExtra("finishAndRestart", false)) {
                        Intent intent = new Intent();
                        intent.setPackage(applicationExitActivity.getPackageName());
                        intent.setAction("android.intent.action.MAIN");
                        // 268468224 is FLAG_ACTIVITY_NEW_TASK plus FLAG_ACTIVITY_CLEAR_TASK, so
                        // the restarted MAIN activity starts in a fresh task.
                        intent.addFlags(268468224);
                        applicationExitActivity.startActivity(intent);
                        applicationExitActivity.finishApplication();
                        return;
                    }
                    applicationExitActivity.finishApplication();
                    return;
                }
                try {
                    AppLogger.warn("ApplicationExitActivity.installUpdate: install app update from path '" + stringExtra + "'.");
                    Intent intent2 = new Intent("android.intent.action.VIEW");
                    // Flag 1 grants read access to the URI, and 268435456 below is
                    // FLAG_ACTIVITY_NEW_TASK.
                    intent2.addFlags(1);
                    Context applicationContext = applicationExitActivity.getApplicationContext();
                    // The path is appended directly after the package name in the content URI,
                    // with no separator added.
                    Uri contentUri = Uri.parse("content://" + applicationContext.getApplicationContext().getPackageName() + stringExtra);
                    intent2.addFlags(268435456);
                    intent2.setDataAndType(contentUri, "application/vnd.android.package-archive");
                    applicationExitActivity.startActivity(intent2);
                } catch (Exception e17) {
                    AppLogger.wtfException("ApplicationExitActivity.installUpdate: unexpected error.", e17);
                    AppUtils.showToastShort(applicationExitActivity, applicationExitActivity.getString(R.string.txt_internalError) + " " + String.valueOf(e17.getClass()) + " " + e17.getMessage());
                }
                // The exit activity finishes whether or not the installer started.
                applicationExitActivity.finish();
                return;
            case 19:
                MainActivity mainActivity = ((MainActivityStatusListener) this.svc).activity;
                // Sets the main screen's traffic indicator to the inactive icon already held by
                // the activity.
                mainActivity.networkTrafficImage.setImageDrawable(mainActivity.networkInactiveIcon);
                return;
            case 20:
                ((NumberPickerWithLabel) this.svc).valueEditText.selectAll();
                return;
            case 21:
                FileLogWriter fileLogWriter = (FileLogWriter) this.svc;
                // Priority 10 is Thread.MAX_PRIORITY for the log worker thread.
                fileLogWriter.worker.setPriority(10);
                // The cutoff is now minus the absolute retention, so a negative retention still
                // means an age. The prefix is the package name with dots turned into underscores,
                // plus the file name prefix, or "trace" when that prefix is null.
                long jCurrentTimeMillis = System.currentTimeMillis() - Math.abs(fileLogWriter.options.retention);
                Context context2 = fileLogWriter.application;
                String str = fileLogWriter.options.fileNamePrefix;
                String strJoin = ExceptionLogger.join(Regions.replace(context2.getPackageName(), ".", "_"), "_", str == null ? "trace" : str, "_");
                try {
                    // Deletes matching files selected by FileAgeFilter with the cutoff and prefix;
                    // any error in listing or deleting is ignored, so cleanup never stops the
                    // writer.
                    File[] fileArr = fileLogWriter.logDir.listFiles(new FileAgeFilter(jCurrentTimeMillis, strJoin));
                    if (fileArr != null) {
                        for (File file : fileArr) {
                            file.delete();
                        }
                    }
                } catch (Throwable unused) {
                }
                // The loop runs until the worker field becomes null. While writeNext returns
                // false, it loops again without waiting.
                while (true) {
                    Thread thread = fileLogWriter.worker;
                    if (thread != null) {
                        if (fileLogWriter.writeNext()) {
                            // When writeNext returns true, pending writes are flushed only if
                            // flushCount is above 0, and the count is then reset.
                            if (fileLogWriter.flushCount > 0) {
                                try {
                                    BufferedWriter bufferedWriter = fileLogWriter.writer;
                                    if (bufferedWriter != null) {
                                        bufferedWriter.flush();
                                    }
                                } catch (Throwable unused2) {
                                }
                            }
                            fileLogWriter.flushCount = 0;
                            ReentrantLock reentrantLock = fileLogWriter.lock;
                            reentrantLock.lock();
                            try {
                                // Waits up to 30 seconds on notEmpty while holding the lock. An
                                // interrupt is ignored and the loop continues; any other throwable
                                // releases the lock and ends the job.
                                fileLogWriter.notEmpty.await(30L, TimeUnit.SECONDS);
                            } catch (InterruptedException unused3) {
                            } catch (Throwable th11) {
                                reentrantLock.unlock();
                                throw th11;
                            }
                            reentrantLock.unlock();
                        }
                    } else {
                        return;
                    }
                }
            case 22:
                // Nothing to run here; only the target's type is checked.
                ((GlyphMatrix) this.svc).getClass();
                return;
            case 23:
                ((Action) this.svc).perform();
                return;
            case 24:
                ((PrintFormEditDialog) this.svc).refreshPreview();
                return;
            case 25:
                // Lets PluginApiCommand refresh the UI once the command has run.
                PluginApiCommand.refreshAfterExecute((ActionCommand) this.svc);
                return;
            case 26:
                PluginRuntime pluginRuntime = (PluginRuntime) this.svc;
                AppLogger.warn("PluginRuntime.init pluginRuntime ...");
                // The web view is built from the context returned by DbUtility.requireContext,
                // with JavaScript and file access switched on. Web contents debugging is enabled
                // for all web views in the process.
                pluginRuntime.webView = new WebView(DbUtility.requireContext());
                WebSettings settings = pluginRuntime.webView.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setAllowFileAccess(true);
                pluginRuntime.webView.setWebViewClient(new PluginWebViewClient());
                pluginRuntime.webView.setWebChromeClient(new PluginWebChromeClient(pluginRuntime));
                WebView.setWebContentsDebuggingEnabled(true);
                JSONObject jSONObject = pluginRuntime.json;
                if (jSONObject != null) {
                    // Each name in the include array is matched against the pluginName of each
                    // PluginApiType. The first match is built with its no-argument constructor,
                    // started with this runtime, stored and exposed to JavaScript under that same
                    // name.
                    JSONArray jSONArrayOptJSONArray = jSONObject.optJSONArray("include");
                    if (jSONArrayOptJSONArray != null) {
                        for (int i8 = 0; i8 < jSONArrayOptJSONArray.length(); i8++) {
                            String strOptString = jSONArrayOptJSONArray.optString(i8, "");
                            boolean found = false;
                            for (PluginApiType pluginApiType : PluginApiType.values()) {
                                if (pluginApiType.pluginName.equals(strOptString)) {
                                    found = true;
                                    try {
                                        AppLogger.warn("PluginRuntime.init: enable pluginAPI " + strOptString);
                                        PluginBase pluginBase = (PluginBase) pluginApiType.pluginClass.getConstructor(null).newInstance(null);
                                        pluginBase.startup(pluginRuntime);
                                        pluginRuntime.plugins.add(pluginBase);
                                        pluginRuntime.webView.addJavascriptInterface(pluginBase, strOptString);
                                    } catch (Exception e18) {
                                        // A plugin that fails to construct or start is logged and
                                        // skipped, and the remaining names are still processed.
                                        AppLogger.errorException("PluginRuntime.init: failed to register pluginAPI '" + strOptString + "'! Ignore it!", e18);
                                    }
                                    break;
                                }
                            }
                            // A name that matches no API type is logged and skipped.
                            if (!found) {
                                AppLogger.error("PluginRuntime.init: could not find a pluginAPI with name '" + strOptString + "'! Ignore it!");
                            }
                        }
                    }
                }
                String stringOrDefault = AppUtils.getStringOrDefault(pluginRuntime.json, "logFilePath", null);
                if (stringOrDefault != null) {
                    int i10 = 0;
                    // The log file is opened only if the path has at least one non-whitespace code
                    // point; an all-whitespace path is ignored. The scan stops at the first such
                    // code point.
                    while (i10 < stringOrDefault.length()) {
                        int iCodePointAt = stringOrDefault.codePointAt(i10);
                        if (!Character.isWhitespace(iCodePointAt)) {
                            try {
                                File file2 = new File(stringOrDefault);
                                // A missing file is created first. A creation error is logged and
                                // the writer is still tried; it opens in append mode, so earlier
                                // content is kept.
                                if (!file2.exists()) {
                                    file2.createNewFile();
                                }
                            } catch (Exception e19) {
                                AppLogger.wtfException("PluginRuntime.init: failed to create a new log file writer for path '" + stringOrDefault + "'", e19);
                            }
                            try {
                                // The writer stays open for the runtime's log output.
                                pluginRuntime.logWriter = new PrintWriter(new BufferedWriter(new FileWriter(stringOrDefault, true)));
                            } catch (Exception e20) {
                                AppLogger.wtfException("PluginRuntime.init: failed to open log file writer for path '" + stringOrDefault + "'", e20);
                            }
                            break;
                        }
                        i10 += Character.charCount(iCodePointAt);
                    }
                }
                String stringOrDefault2 = AppUtils.getStringOrDefault(pluginRuntime.json, "url", null);
                if (stringOrDefault2 != null) {
                    // Same check for the url: for example, "  " loads nothing, while any path with
                    // a visible character is loaded once as given.
                    while (i3 < stringOrDefault2.length()) {
                        int iCodePointAt2 = stringOrDefault2.codePointAt(i3);
                        if (!Character.isWhitespace(iCodePointAt2)) {
                            pluginRuntime.webView.loadUrl(stringOrDefault2);
                            break;
                        }
                        i3 += Character.charCount(iCodePointAt2);
                    }
                }
                AppLogger.warn("PluginRuntime.init pluginRuntime ... done!");
                return;
            case 27:
                ((ProductsActivity) this.svc).refreshList();
                return;
            case 28:
                ((k0_2) this.svc).c();
                return;
            default:
                // Every kind not handled above reloads the protocol screen.
                ProtocolActivity protocolActivity = (ProtocolActivity) this.svc;
                int i11 = ProtocolActivity.DEFAULT_FLAG;
                protocolActivity.loadProtocol();
                return;
        }
    }
}
