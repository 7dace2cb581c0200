/*
 * Hands the result of a finished asynchronous task to a screen, driver or helper, picking the
 * handler by the integer kind fixed at construction. Each branch casts the target and the value to
 * the types that kind expects, so a mismatched pair fails with a ClassCastException at the first
 * cast. Kinds 0 to 8 have their own branches, and any other kind falls through to the last branch,
 * which treats the target as the open-receipts fragment. Several branches clear a task or dialog
 * field on the target, so that later code sees that work as finished.
 */
package app.camera;

import app.group.PermissionAction;
import app.group.PermissionKey;
import app.group.User;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.async.ResultCallback;
import app.settings3.SelectableItem;
import app.cashbox.dialog.DaldaFenCollectionCommand;
import app.cashbox.ui.ReceiptsSelectionAdapter;
import app.daldafen.DaldaFenListAdapter;
import app.daldafen.DaldaFenPreviewFragment;
import app.daldafen.OpenReceiptsPrereqFragment;
import app.files2.Utility;
import app.helper.DbUtility;
import app.imagepicker.PathConsumer;
import app.log.AppLogger;
import app.model.tse.SimpleAlertDialog;
import app.protocol.ProtocolListAdapter;
import app.report.timerecords.ReceiptQuery;
import app.settings3.SettingKey;
import payment.driver.HobexPaymentDriver;

import com.brideto.cashbox.view.closingruns.DaldaFenCreateActivity;
import com.brideto.cashbox.view.closingruns.DaldaFenDisplayActivity;
import com.brideto.cashbox.view.closingruns.DaldaFenOverviewActivity;
import com.brideto.cashbox.view.main.ReceiptDisplayInvoiceActivity;
import com.brideto.cashbox.view.main.ReceiptsSelectionActivity;
import com.brideto.cashbox.view.protocol.ProtocolActivity;
import com.pepperm.cashbox.demo.R;

import java.util.List;

/**
 * A {@link ResultCallback} which dispatches the result of an asynchronous task to the target object selected by its kind.
 */
public final class ResultDispatcher implements ResultCallback {

    /**
     * A marker to simplify linking lambda callbacks.
     */
    public final int kind;

    /**
     * The object which receives the result.
     */
    public final Object target;

    /**
     * Create the instance with the given arguments.
     *
     * @param kind The kind, which allows to identify the object.
     * @param target The object which receives the result.
     */
    public ResultDispatcher(final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onResult(final Object value, final boolean ok) {
        // Kind 0 passes the value straight on as a path string; a null value reaches the consumer
        // as null.
        if (this.kind == 0) {
            final var consumer = (PathConsumer) this.target;
            consumer.accept((String) value);
            return;
        }

        if (this.kind == 1) {
            final var cmd = (DaldaFenCollectionCommand) this.target;
            final var result = (Long) value;

            // hide the wait dialog
            final var worker = (SimpleAlertDialog) cmd.worker;
            // The wait dialog is dismissed only if it is still set, and the field is cleared so
            // that a second result does not dismiss it again.
            if (worker != null) {
                worker.dismiss();
                cmd.worker = null;
            }

            // display the closing run
            final var context = DbUtility.requireContext();
            // The intent is built with the context from DbUtility but started from the command's
            // own context, with the boxed closing-run id as its extra.
            final var intent = new Intent(context, DaldaFenDisplayActivity.class);
            intent.putExtra("DaldaFenDisplayActivity.daldaFenId", result);
            cmd.context.startActivity(intent);
            return;
        }

        if (this.kind == 2) {
            final var activity = (ReceiptDisplayInvoiceActivity) this.target;
            final var result = (String) value;

            // load the HTML content into the web view provided and display the content
            if (activity.webView != null) {
                final var webView = activity.webView;
                // The result is loaded as UTF-8 HTML text and then reloaded; the progress bar
                // below is hidden even when there is no web view.
                webView.loadData(result, "text/html; charset=UTF-8", null);
                activity.webView.reload();
            }
            activity.progressBar.setVisibility(View.GONE);
            return;
        }

        if (this.kind == 3) {
            final var activity = (ReceiptsSelectionActivity) this.target;
            final var result = (ReceiptQuery) value;

            // clear references
            activity.loadTask = null;

            // When ok is true, only the task reference is cleared; the progress box, list and
            // title stay as they were.
            if (ok) {
                return;
            }

            // hide the wait dialog
            activity.progressBox.removeCallbacks(activity.hideProgressTask);
            activity.progressBox.setVisibility(View.GONE);

            // update the list adapter
            final var adapter = activity.receiptsListView.getAdapter();
            // The instanceof check also skips the update when the list has no adapter, because
            // instanceof is false for null.
            if (adapter instanceof ReceiptsSelectionAdapter) {
                final var wrapper = (ReceiptsSelectionAdapter) adapter;
                wrapper.receipts = result;
                wrapper.notifyDataSetChanged();
            }

            // update the title
            final var cashboxNames = new StringBuilder();
            // The separator goes only before names after the first, so cashboxes "A" and "B" give
            // the title suffix "A, B".
            for (final var cashbox : activity.selectedCashboxes) {
                if (cashboxNames.length() > 0) {
                    cashboxNames.append(", ");
                }
                cashboxNames.append(((SelectableItem) cashbox).getDisplayText());
            }

            activity.titleTextView.setText(activity.getString(R.string.lbl_receipts) + " " + cashboxNames);

            // update the additional info line
            final var infoLineSB = new StringBuilder();

            // add the number of receipts, and their total amount if the current user has the permission
            infoLineSB.append(result.results.size());

            // A full page of results gets a plus sign, so with rowLimit 500 and 500 rows the line
            // starts "500+", because more rows may exist beyond the limit.
            if (result.results.size() == result.rowLimit) {
                infoLineSB.append("+");
            }
            infoLineSB.append(" ").append(activity.getString(R.string.lbl_receipts));
            // The total is added only with the SHOW_RECEIPT_TOTALS permission, rounded to two
            // decimals and followed by the configured currency.
            if (User.currentUser().hasPermission(PermissionKey.SHOW_RECEIPT_TOTALS, PermissionAction.ALLOWED)) {
                infoLineSB.append(", ").append(Utility.formatRounded(result.totalAmount, 2, Utility.twoDecimalFormat))
                        .append(" ").append(SettingKey.CURRENCY.getStringValue());
            }

            activity.totalInfoText.setText(infoLineSB);

            // open the single receipt directly if it is the only result
            if (activity.loadingDone && result.results.size() == 1) {
                // The flag is reset before the receipt is opened, so a later single-row result
                // does not open a receipt again unless the flag is set once more.
                activity.loadingDone = false;

                activity.openSingleReceipt();
            }
        }
        else if (this.kind == 4) {
            final var driver = (HobexPaymentDriver) this.target;
            final var result = (Long) value;

            // For the payment driver the only effect is dismissing and clearing its progress
            // dialog.
            if (driver.progressDialog != null) {
                driver.progressDialog.dismiss();
                driver.progressDialog = null;
            }
        }

        else if (this.kind == 5) {
            final var activity = (ProtocolActivity) this.target;
            final var result = (List) value;

            // clear references
            activity.protocolTask = null;

            // As with kind 3, when ok is true only the task reference is cleared.
            if (ok) {
                return;
            }

            // do not refresh the activity state if the activity is finishing
            if (activity.isFinishing()) {
                return;
            }

            // update the list adapter
            final var adapter = activity.protocolListView.getAdapter();
            if (adapter instanceof ProtocolListAdapter) {
                final var wrapper = (ProtocolListAdapter) adapter;
                wrapper.items = result;
                wrapper.notifyDataSetChanged();
            }
        }

        else if (this.kind == 6) {
            // Kind 6 expects a Void value and simply runs the target runnable.
            final var runnable = (Runnable) this.target;
            final var Void = (Void) value;

            final var flags = DaldaFenCreateActivity.sharedFlags;
            runnable.run();
        }

        else if (this.kind == 7) {
            final var activity = (DaldaFenDisplayActivity) this.target;
            final var fragmentKey = (String) value;

            final var layoutRecourseId = DaldaFenDisplayActivity.defaultFlag;

            // Any exception while building or committing the fragment is logged, and the progress
            // dialog then stays open because its dismissal is inside the try.
            try {
                final var fragment = new DaldaFenPreviewFragment();

                final var bundle = new Bundle();
                // The value string reaches the preview fragment through its arguments bundle under
                // this key.
                bundle.putString("DaldaFenDisplayFragment.displayText", fragmentKey);
                fragment.K(bundle);

                final var fm = activity.l();
                final var ft = new androidx.fragment.app.a_2(fm);
                ft.j(R.id.fragmentContainer, fragment, null);
                ft.e();

                // The dialog is dismissed only while it is showing and the activity is not
                // finishing.
                if (activity.progressDialog != null && activity.progressDialog.isShowing() && !activity.isFinishing()) {
                    activity.progressDialog.dismiss();
                    activity.progressDialog = null;
                }
            }
            catch (final Exception e) {
                AppLogger.wtfException("DaldaFenDisplayActivity.displayDaldaFenText: failed with", e);
            }
        }

        else if (this.kind == 8) {
            final var activity = (DaldaFenOverviewActivity) this.target;
            final var result = (List) value;

            // update the list adapter
            final var adapter = (DaldaFenListAdapter) activity.overviewListView.getAdapter();
            adapter.closingRuns = result;
            adapter.notifyDataSetChanged();
        }

        else {
            // Every kind other than 0 to 8 arrives here, with the target taken to be the
            // open-receipts fragment.
            final var fragment = (OpenReceiptsPrereqFragment) this.target;
            final var result = (ReceiptQuery) value;

            final var receiptsCount = result.results.size();

            // update the list adapter
            final var adapter = (ReceiptsSelectionAdapter) fragment.receiptsListView.getAdapter();
            adapter.receipts = result;
            adapter.notifyDataSetChanged();

            // now set the dialog text, hide the progress bar and show the list
            final var explanationText = fragment.j(R.string.txt_closingOpenReceiptsWarningTitle)
                    .replace("$1", Integer.toString(receiptsCount));
            fragment.explanationView.setText(explanationText);

            // The progress bar and the list swap visibility only after the adapter and the text
            // have been updated.
            fragment.progressBar.setVisibility(View.GONE);
            fragment.receiptsListView.setVisibility(View.VISIBLE);
        }
    }
}
