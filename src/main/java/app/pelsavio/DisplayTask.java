/*
 * Bundles many unrelated short jobs into one Runnable type: the constructor stores a target
 * object, a payload and a mode number, and run() casts target and payload to the types that mode
 * expects before acting. Many modes update UI, such as redrawing the PelsaVio display, giving
 * long-press vibration feedback, refreshing the customer display with receipt positions or totals,
 * and filling a TSE info dialog. Others kick a cash drawer, deliver an HTTP response, run
 * JavaScript in a plugin web view, delete orphaned document files, or run an action and then call
 * a LockedRunner's scheduleNext(). The TSE dialog uses two modes in order: the default branch
 * starts the driver and reads its info, then posts a mode 13 task through a Handler to show it.
 */
package app.pelsavio;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.widget.ScrollView;

import androidx.fragment.app.FragmentActivity;
import app.accounting.LockedRunner;
import app.async.ItemStatus;
import app.async.ReceiptStatus;
import app.cashbox.data.Document2;
import app.cashbox.data.ProtocolEntry;
import app.db.CashboxDbHelper;
import app.dispatch.GlyphMatrix;
import app.files2.ImageHelper;
import app.files2.Message2;
import app.files2.Utility;
import app.group.SortComparator;
import app.handlers.TaskRunner;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.model.tse.AlertDialog;
import app.model.tse2.TseDriverApi;
import app.model.tse2.TseInfo;
import app.network.ColorTriple;
import app.network.NetworkHttpRequest;
import app.network.ResponseListener;
import app.notification.ReceiptListAdapter;
import plugin.PluginRuntime;
import app.products.view.ProductDetailFragment;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.receipts.DigitalReceiptService;
import app.settings3.EntityType;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import logging.ExceptionLogger;
import time.Clock;
import app.pelvotec.TseInfoDialog;
import app.ui.helpers.AppUtils;
import app.pos.proxy.LegacyClipData;
import com.brideto.cashbox.model.devices.customerdisplay.CustomerDisplayPresentation;
import com.brideto.cashbox.model.devices.customerdisplay.ReceiptItemAdapter;
import com.brideto.cashbox.model.devices.printer.PrinterDriverNativeIminV2;
import com.brideto.cashbox.view.basicsettings.CreditsActivity;
import com.brideto.cashbox.view.pelsavio.PelsaVioDisplayView;
import com.brideto.devicedriverlib.printer.PrinterConnection;
import com.pepperm.cashbox.demo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

// Runs one of several tasks, selected by mode, on the given target and payload.
public final class DisplayTask implements Runnable {
    /**
     * Selects the branch in run(); any value without its own case, anything outside 0 to 13, falls
     * into the default TSE driver branch.
     */
    public final int mode;
    /**
     * Target and payload are only cast inside run() to the types the chosen mode needs, so a
     * mismatched pair fails with a ClassCastException when the task runs, not when it is built.
     */
    public final Object target;
    public final Object payload;

    /**
     * Parameters come in the order target, payload, mode, unlike the field order; the default
     * branch builds its mode 13 task this way.
     */
    public DisplayTask(Object target, Object payload, int mode) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0: {
                final PelsaVioDisplayView view = (PelsaVioDisplayView) this.target;
                final String layoutUuid = (String) this.payload;
                int tagIndex = PelsaVioDisplayView.DEFAULT_TAG_INDEX;
                // Redraws the layout whose UUID is the payload immediately.
                view.redrawLayoutNow(layoutUuid);
                break;
            }

            case 1: {
                final PelsaVioDisplayView view = (PelsaVioDisplayView) this.target;
                final View v = (View) this.payload;
                // The stored long-press task is cleared before anything else, whether or not any
                // feedback follows.
                view.longPressTask = null;
                // Vibrates for 100 ms only if the payload view is still pressed when this runs, so
                // a press released earlier gives no feedback.
                if (v.isPressed()) {
                    // The vibrator is fetched once and cached on the view; if the context is null
                    // it stays null, and the exception from the vibrate call is swallowed below.
                    if (view.vibrator == null && view.getContext() != null) {
                        view.vibrator = (Vibrator) view.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    }
                    try {
                        view.vibrator.vibrate(100L);
                    } catch (Exception ignored) {
                    }
                }
                break;
            }

            case 2: {
                final CustomerDisplayPresentation presentation = (CustomerDisplayPresentation) this.target;
                final ReceiptPosition currentlyAnalyzedReceiptPosition = (ReceiptPosition) this.payload;
                // The receipt is looked up by the position's receiptId so the list shows all live
                // positions of that receipt, not just the payload.
                final Receipt currentReceipt = Receipt.getById(currentlyAnalyzedReceiptPosition.receiptId);

                final ReceiptItemAdapter adapter = (ReceiptItemAdapter) presentation.receiptPosListView.getAdapter();
                adapter.selectedItem = currentlyAnalyzedReceiptPosition;
                // The adapter list is rebuilt from scratch, leaving out DELETED and CANCELED
                // positions, before the adapter is notified.
                adapter.items.clear();
                for (final ReceiptPosition pos : currentReceipt.getPositions()) {
                    if (pos.status != ReceiptStatus.DELETED && pos.status != ReceiptStatus.CANCELED) {
                        adapter.items.add(pos);
                    }
                }
                adapter.notifyDataSetChanged();
                int index = 0;
                int highlightIndex = -1;
                Iterator iterator = adapter.items.iterator();

                // Finds the payload's index by reference equality in the filtered list; for
                // positions A, B (deleted), C with C analyzed, the index is 1 because B was
                // skipped. A payload that is itself deleted or canceled is never found, so
                // highlightIndex stays -1.
                while (iterator.hasNext()) {
                    ReceiptPosition pos = (ReceiptPosition) iterator.next();
                    if (pos == currentlyAnalyzedReceiptPosition) {
                        highlightIndex = index;
                        break;
                    }
                    ++index;
                }
                if (highlightIndex >= 0) {
                    // Scrolls so the matching row sits 50 pixels below the top of the list;
                    // skipped when there was no match.
                    presentation.receiptPosListView.setSelectionFromTop(highlightIndex, 50);
                }
                StringBuilder sumLabel = new StringBuilder();
                // The label is the lbl_sum text appended through appendResourceText with a space
                // argument, followed by the currency setting.
                ExceptionLogger.appendResourceText(DbUtility.resources, R.string.lbl_sum, sumLabel, " ");
                presentation.sumLabelTextView.setText(sumLabel.append(SettingKey.CURRENCY.getStringValue()).toString());
                presentation.sumAmountTextView.setText(Utility.formatRounded(currentReceipt.getAmountSumGross(), 2, Utility.twoDecimalFormat));
                String digitalReceiptHintText;
                // With digital receipts enabled, an empty configured hint falls back to the
                // default resource text; when disabled, the QR image and hint are set to GONE so
                // they take no space.
                if (CustomerDisplayPresentation.isDigitalReceiptEnabled()) {
                    digitalReceiptHintText = SettingKey.DIGITAL_RECEIPT_HINT_TEXT.getStringValue();
                    if (digitalReceiptHintText.isEmpty()) {
                        digitalReceiptHintText = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_digitalReceiptsHintTextDefault);
                    }
                    presentation.digitalReceiptHintTextView.setText(digitalReceiptHintText);
                    presentation.digitalReceiptQrImageView.setVisibility(View.VISIBLE);
                    presentation.digitalReceiptHintTextView.setVisibility(View.VISIBLE);
                } else {
                    presentation.digitalReceiptQrImageView.setVisibility(View.GONE);
                    presentation.digitalReceiptHintTextView.setVisibility(View.GONE);
                }
                // Switches the presentation into list mode: background, list and sum box shown,
                // general text and receipt total box hidden.
                presentation.contentBackground.setVisibility(View.VISIBLE);
                presentation.generalTextView.setVisibility(View.GONE);
                presentation.receiptPosListView.setVisibility(View.VISIBLE);
                presentation.sumBox.setVisibility(View.VISIBLE);
                presentation.receiptTotalBox.setVisibility(View.GONE);
                break;
            }

            case 3: {
                final CustomerDisplayPresentation presentation = (CustomerDisplayPresentation) this.target;
                final Receipt receipt = (Receipt) this.payload;
                if (CustomerDisplayPresentation.isDigitalReceiptEnabled()) {
                    // The QR image view's tag holds the receiptId whose code it shows; the
                    // 480-pixel bitmap is only rebuilt when the tag is missing, not a Long, or
                    // belongs to another receipt. Showing receipt 42 twice therefore builds its
                    // code once.
                    final Object tag = presentation.digitalReceiptQrImageView.getTag();
                    if (!(tag instanceof Long) || (long) tag != receipt.receiptId) {
                        final Bitmap qrCodeBitmap = ImageHelper.createQrcodeBitmap(480, DigitalReceiptService.instance.getReceiptUrl(receipt));
                        presentation.digitalReceiptQrImageView.setImageBitmap(qrCodeBitmap);
                        presentation.digitalReceiptQrImageView.setTag(receipt.receiptId);
                    }
                }
                String digitalReceiptHintText;
                // Repeats the hint text and visibility handling of mode 2 so the total view shows
                // the same digital receipt area.
                if (CustomerDisplayPresentation.isDigitalReceiptEnabled()) {
                    digitalReceiptHintText = SettingKey.DIGITAL_RECEIPT_HINT_TEXT.getStringValue();
                    if (digitalReceiptHintText.isEmpty()) {
                        digitalReceiptHintText = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_digitalReceiptsHintTextDefault);
                    }
                    presentation.digitalReceiptHintTextView.setText(digitalReceiptHintText);
                    presentation.digitalReceiptQrImageView.setVisibility(View.VISIBLE);
                    presentation.digitalReceiptHintTextView.setVisibility(View.VISIBLE);
                } else {
                    presentation.digitalReceiptQrImageView.setVisibility(View.GONE);
                    presentation.digitalReceiptHintTextView.setVisibility(View.GONE);
                }
                // Total mode: list and sum box hidden, receipt total box shown.
                presentation.contentBackground.setVisibility(View.VISIBLE);
                presentation.generalTextView.setVisibility(View.GONE);
                presentation.receiptPosListView.setVisibility(View.GONE);
                presentation.sumBox.setVisibility(View.GONE);
                presentation.receiptTotalBox.setVisibility(View.VISIBLE);
                // Given and change amounts are shown only for a receipt in PAYED_READONLY status;
                // otherwise they are INVISIBLE, which keeps their space in the layout unlike GONE,
                // and their texts are still filled in below.
                if (receipt.status != ReceiptStatus.PAYED_READONLY) {
                    presentation.amountGivenLabelTextView.setVisibility(View.INVISIBLE);
                    presentation.amountGivenTextView.setVisibility(View.INVISIBLE);
                    presentation.amountChangeLabelTextView.setVisibility(View.INVISIBLE);
                    presentation.amountChangeTextView.setVisibility(View.INVISIBLE);
                } else {
                    presentation.amountGivenLabelTextView.setVisibility(View.VISIBLE);
                    presentation.amountGivenTextView.setVisibility(View.VISIBLE);
                    presentation.amountChangeLabelTextView.setVisibility(View.VISIBLE);
                    presentation.amountChangeTextView.setVisibility(View.VISIBLE);
                }
                // Every amount is rounded to two decimals and followed by a space and the currency
                // setting.
                presentation.amountTotalTextView.setText(Utility.formatRounded(receipt.getAmountSumGross(), 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getStringValue());
                StringBuilder amountGivenLabel = new StringBuilder();
                ExceptionLogger.appendResourceText(DbUtility.resources, R.string.lbl_receiptCashAmountGiven, amountGivenLabel, " ");
                // The given-amount label ends with the payment method text returned by
                // getPaymentMethod(false).
                presentation.amountGivenLabelTextView.setText(amountGivenLabel.append(receipt.getPaymentMethod(false)).toString());
                presentation.amountGivenTextView.setText(Utility.formatRounded(receipt.getAmountGiven(), 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getStringValue());
                presentation.amountChangeTextView.setText(Utility.formatRounded(receipt.amountChange, 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getStringValue());
                break;
            }

            case 4:
                // Hands the drawer kick-out to the printer driver's static helper together with
                // the payload connection.
                PrinterDriverNativeIminV2.callKickoutDrawer((PrinterDriverNativeIminV2) this.target, (PrinterConnection) this.payload);
                break;

            case 5:
                // Mode 5 was the activity library's own lifecycle observer of a component
                // activity, inlined here by the shrinker. androidx.activity on the class path
                // registers its own; nothing in the app creates this mode.
                break;

            case 6: {
                final ReceiptListAdapter adapter = (ReceiptListAdapter) this.target;
                final View view = (View) this.payload;
                // As in mode 1, the adapter's touch helper is cleared first and feedback only
                // follows if the view is still pressed.
                adapter.touchHelper = null;
                if (view.isPressed()) {
                    if (adapter.vibrator == null && view.getContext() != null) {
                        adapter.vibrator = (Vibrator) view.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    }
                    try {
                        adapter.vibrator.vibrate(100L);
                    } catch (Exception ignored) {
                    }
                    // With a listener set, the row's Integer tag is mapped to an item id; -1
                    // selects nothing, any other id is passed with the adapter's receiptId to the
                    // listener, cast to LegacyClipData.
                    if (adapter.listener != null) {
                        final long itemId = adapter.getItemId((Integer) view.getTag());
                        if (itemId != -1L) {
                            ((LegacyClipData) adapter.listener).selectItem(adapter.receiptId, itemId);
                        }
                    }
                }
                break;
            }

            case 7: {
                final LockedRunner runner = (LockedRunner) this.target;
                final Runnable action = (Runnable) this.payload;
                // The finally block calls runner.scheduleNext() even when the action throws; the
                // exception still propagates after that call.
                try {
                    action.run();
                } finally {
                    runner.scheduleNext();
                }
                break;
            }

            case 8:
                ((GlyphMatrix) this.target).applyTypeface(((Typeface) this.payload));
                break;

            case 9: {
                final NetworkHttpRequest request = (NetworkHttpRequest) this.target;
                final ColorTriple triple = (ColorTriple) this.payload;
                // The listener is read once into a local; with none set, the status code, message
                // and body are dropped.
                ResponseListener listener = request.listener;
                if (listener != null) {
                    listener.onResponse(triple.statusCode, triple.statusMessage, triple.body);
                }
                break;
            }

            case 10: {
                final PluginRuntime runtime = (PluginRuntime) this.target;
                final String functionCall = ((String) this.payload);
                // Logs at warn level before and after the call. The payload must be a full call
                // expression, such as doSomething(1), which is prefixed with javascript:; the null
                // callback discards any result.
                AppLogger.warn("PluginRuntime.executeJavascriptFunction: executeJavascriptFunction '" + functionCall + "' ...");
                runtime.webView.evaluateJavascript("javascript:" + functionCall, null);
                AppLogger.warn("PluginRuntime.executeJavascriptFunction: executeJavascriptFunction '" + functionCall + "' ... done!");
                break;
            }

            case 11: {
                final ProductDetailFragment fragment = (ProductDetailFragment) this.target;
                final ScrollView scrollView = (ScrollView) this.payload;
                // Smoothly scrolls to the fragment's saved vertical offset, with x kept at 0.
                scrollView.smoothScrollTo(0, fragment.scrollValue);
                break;
            }

            case 12: {
                final CreditsActivity activity = (CreditsActivity) this.target;
                final AlertDialog testMessageDialog = (AlertDialog) this.payload;
                int creditsCode = CreditsActivity.defaultCode;
                SortComparator sortComparator = Document2.CODEC;
                // Holds the UUIDs of every document that is not DELETED and whose IsChangedLocally
                // is not -2; files matching these UUIDs are kept.
                HashSet<String> savedDocumentUuids = new HashSet<>();
                final String sql = "SELECT DocumentUUID FROM Documents WHERE Status<>" + ItemStatus.DELETED + " AND IsChangedLocally<>" + -2;
                Message2 orphanCleanResultMessage;

                // deletes document files that no longer belong to a document in the database
                cleanup:
                {
                    // A null DocumentUUID is stored as an empty string. If the query throws, the
                    // labeled break skips every deletion and leaves an error message, since an
                    // incomplete UUID set could mark valid files as orphaned.
                    try (Cursor cursor = CashboxDbHelper.getCheckedDatabase(false).rawQuery(sql, (String[]) null)) {
                        while (cursor.moveToNext()) {
                            String uuid = cursor.isNull(0) ? "" : cursor.getString(0);
                            savedDocumentUuids.add(uuid);
                        }
                    } catch (Exception e) {
                        AppLogger.wtfException("Document.cleanupOrphanedFiles: reading the document UUIDs from DB failed. Do not delete anything!", e);
                        orphanCleanResultMessage = Message2.newError();
                        orphanCleanResultMessage.setText(activity.getString(R.string.txt_documentCleanupFailed));
                        break cleanup;
                    }

                    ArrayList<File> orphanedFilesToBeDeleted = new ArrayList<>();
                    // Walks the documents directory and gathers into the list the files
                    // collectOrphanFiles finds outside the UUID set.
                    Document2.collectOrphanFiles(new File(Document2.getDocumentsDirectory()), savedDocumentUuids, orphanedFilesToBeDeleted);
                    int errorCheckboxValue = 0;
                    int deletedFilesCount = 0;

                    // Each failed delete is logged and counted in errorCheckboxValue, each success
                    // in deletedFilesCount; five orphans with one failure give counts of 4 and 1.
                    for (File file : orphanedFilesToBeDeleted) {
                        if (!file.delete()) {
                            AppLogger.error("Document.cleanupOrphanedFiles: deletion of orphaned file '" + file.getAbsolutePath() + "' failed!");
                            ++errorCheckboxValue;
                        } else {
                            ++deletedFilesCount;
                        }
                    }

                    // Empty subdirectories are removed only after the files, so folders emptied by
                    // this pass are removed as well.
                    Document2.deleteEmptySubdirectories(new File(Document2.getDocumentsDirectory()));
                    AppLogger.debug("Document.cleanupOrphanedFiles: " + deletedFilesCount + " orphaned document files deleted, " + errorCheckboxValue + " deletions failed.");
                    // A protocol entry, with the count put in place of $1, is written only when at
                    // least one file was deleted.
                    if (deletedFilesCount > 0) {
                        ProtocolEntry.log(-1L, "", activity.getString(R.string.txt_documentCleanupResult).replace("$1", Integer.toString(deletedFilesCount)), EntityType.USER);
                    }

                    // Any failed deletion makes the result a warning instead of an info message,
                    // and the failure count is appended as extra text below.
                    if (errorCheckboxValue > 0) {
                        orphanCleanResultMessage = Message2.newWarning();
                    } else {
                        orphanCleanResultMessage = Message2.newInfo();
                    }

                    aavax.xml.stream.a_2.q(deletedFilesCount, activity.getString(R.string.txt_documentCleanupResult), "$1", orphanCleanResultMessage);
                    if (errorCheckboxValue > 0) {
                        orphanCleanResultMessage.appendText(activity.getString(R.string.txt_documentCleanupErrors).replace("$1", Integer.toString(errorCheckboxValue)));
                    }
                }

                // On both paths the result message, error, warning or info, is passed with the
                // dialog to the UI thread as a TaskRunner mode 11 task.
                activity.runOnUiThread(new TaskRunner(11, activity, testMessageDialog, orphanCleanResultMessage));
                break;
            }

            case 13: {
                final TseInfoDialog infoDialog2 = (TseInfoDialog) this.target;
                final TseInfo tseInfo = (TseInfo) this.payload;
                // Nothing is updated unless the dialog is still showing when this task runs.
                if (infoDialog2.isShowing()) {
                    infoDialog2.loadingSpinner.setVisibility(View.GONE);
                    infoDialog2.contentView.setVisibility(View.VISIBLE);

                    Message2 message = tseInfo.message;
                    long maxSignatureCount = tseInfo.maxSignatureCount;
                    long signatureCount = tseInfo.signatureCount;
                    long maxTransactionCount = tseInfo.maxTransactionCount;
                    long transactionsCount = tseInfo.transactionsCount;
                    long maxNumOpenTx = tseInfo.maxNumOpenTx;
                    long countOpenTx = tseInfo.countOpenTx;
                    boolean demoMode = tseInfo.demoMode;

                    // A warning or error message shows a short toast with the connection error
                    // label plus the message text, then closes the dialog.
                    if (message.isWarningOrError()) {
                        AppUtils.showToastShort(infoDialog2.getContext(), infoDialog2.getContext().getString(R.string.lbl_connection_error) + " " + tseInfo.message.text);
                        infoDialog2.dismiss();
                    } else {
                        // The firmware update button is shown only for a demo-mode TSE when the
                        // licensed count is exactly 2.
                        if (demoMode && LicenseManager.getLicensedCount() == 2) {
                            infoDialog2.firmwareUpdateButton.setVisibility(View.VISIBLE);
                        } else {
                            infoDialog2.firmwareUpdateButton.setVisibility(View.GONE);
                        }

                        infoDialog2.manufacturerField.setText(tseInfo.manufacturer);
                        infoDialog2.descriptionField.setText(tseInfo.description);
                        infoDialog2.directoryPathField.setText(tseInfo.directoryPath);
                        infoDialog2.serialNumberField.setText(tseInfo.getHexIdUpper());
                        infoDialog2.hardwareVersionField.setText(Long.toString(tseInfo.hardwareVersion));
                        // Demo devices get a (DEMO/TEST) suffix after the software version.
                        infoDialog2.softwareVersionField.setText(tseInfo.softwareVersion + (demoMode ? " (DEMO/TEST)" : ""));
                        // Both dates go through formatDateTimeOrNull with the dot date format set
                        // to the clock's default zone.
                        infoDialog2.initializedDateField.setText(Utility.formatDateTimeOrNull(tseInfo.initializationDate, Utility.dotDate.withZone(Clock.defaultZone()), false));
                        infoDialog2.certExpirationField.setText(Utility.formatDateTimeOrNull(tseInfo.certificateExpiration, Utility.dotDate.withZone(Clock.defaultZone()), false));
                        // Each usage line reads count, of, max and a whole percent; multiplying by
                        // 100 before the integer division keeps precision, so 3 of 12 gives 25%
                        // and 1 of 3 gives 33%.
                        infoDialog2.capacityField.setText(countOpenTx + " " + infoDialog2.getContext().getString(R.string.lbl_of) + " " + maxNumOpenTx + " (" + countOpenTx * 100L / maxNumOpenTx + "%)");
                        infoDialog2.registeredClientsField.setText(transactionsCount + " " + infoDialog2.getContext().getString(R.string.lbl_of) + " " + maxTransactionCount + " (" + transactionsCount * 100L / maxTransactionCount + "%)");
                        infoDialog2.startedTransactionsField.setText(signatureCount + " " + infoDialog2.getContext().getString(R.string.lbl_of) + " " + maxSignatureCount + " (" + signatureCount * 100L / maxSignatureCount + "%)");
                    }
                }
                break;
            }

            default: {
                final TseInfoDialog dialog = (TseInfoDialog) this.target;
                Handler handler = (Handler) this.payload;
                TseDriverApi driver = dialog.driver;
                // Starts the TSE driver with the cashbox id as text and the smartcard PUK and PIN
                // settings, then reads its info, all on whichever thread runs this task.
                driver.startup(Long.toString(SettingKey.CASHBOX_ID.getLongValue()), SettingKey.SMARTCARD_PUK.getStringValue(), SettingKey.SMARTCARD_PIN.getStringValue());
                TseInfo info = driver.getInfo();
                // The info goes back through the payload Handler as a mode 13 task, which fills in
                // the dialog on the handler's thread.
                handler.post(new DisplayTask(dialog, info, 13));
                break;
            }
        }
    }
}
