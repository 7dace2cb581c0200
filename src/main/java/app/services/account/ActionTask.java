/*
 * Runs one deferred job chosen by an integer mode, casting the stored payload to the type that job
 * expects. The jobs cover resetting network-traffic icons on the services fragments, reloading
 * coupon, credit or time-record statistics, rendering a preview into a WebView, removing a payment
 * method from its type's registry, sending a session's next message, and writing accounting
 * entries for pending closing runs in batches. Mode and payload must agree, or the cast throws
 * ClassCastException when run is called. Any mode outside 0 to 7 falls to the time-record
 * statistics reload.
 */
package app.services.account;

import android.content.Context;
import android.database.Cursor;

import com.brideto.cashbox.model.entities.receipts.DaldaFenAccounting$DaldaFenAccountingBackgroundService;
import com.brideto.cashbox.view.statistics.coupons.CouponOverviewActivity;
import com.brideto.cashbox.view.statistics.credits.CreditOverviewActivity;
import com.brideto.cashbox.view.statistics.timeRecords.TimeRecordStatisticsActivity;
import com.pepperm.cashbox.demo.R;

import app.accounting.DaldaFenAccountingUtils;
import app.daldafen.DaldaFenPreviewFragment;
import app.db.CashboxDbHelper;
import app.dispatch2.MultiListener;
import app.log.AppLogger;
import garnomex.link.GarnoMexSession;
import app.receipt.DaldaFen;
import app.settings3.PaymentMethod;
import app.settings3.SettingKey;
import app.model.tse.UIUtility;
import util.ListUtils;

import java.util.ArrayList;

public final class ActionTask implements Runnable {
    /**
     * Selects the branch taken in run; fixed at construction.
     */
    public final int mode;
    /**
     * Object the chosen branch casts and acts on, so its runtime type must match the mode.
     */
    public final Object payload;

    /**
     * Always builds a mode 4 job, which removes the given payment method from its type's registry;
     * the context argument is not stored.
     */
    public ActionTask(Context activity, PaymentMethod pm) {
        this.mode = 4;

        this.payload = pm;
    }
    public ActionTask(int jobmode, Object o) {
        this.mode = jobmode;

        this.payload = o;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                final ServicesConfigFragment cff = (ServicesConfigFragment) payload;

                // The status text view may be null, and then the icon reset is skipped.
                if (cff.syncStatusText != null) {
                    cff.syncStatusText.setCompoundDrawables(UIUtility.getDrawableSafe(cff.syncStatusText.getContext(), R.drawable.networktraffic_inactive), null, null, null);
                }
            break;

            case 1:
                final ServicesSyncFragment ssf = (ServicesSyncFragment) ((MultiListener) payload).target;

                // The icon is only replaced while the image view is attached to a window.
                if (ssf.statusImage.isAttachedToWindow()) {
                    ssf.statusImage.setImageDrawable(UIUtility.getDrawableSafe(ssf.statusImage.getContext(), R.drawable.networktraffic_inactive));
                }
            break;

            case 2:
                ((CouponOverviewActivity) payload).reloadCoupons(true);
            break;

            case 3:
                DaldaFenPreviewFragment crprf = (DaldaFenPreviewFragment) payload;

                float scalingFactor;

                // Width in density-independent pixels is measured pixels divided by display
                // density. Example: 700 px at density 2.0 gives 350, which is not below 350, so
                // the scale is 1.0; 600 px at 2.0 gives 300 and a scale of 0.6.
                scalingFactor = !(crprf.webView.getMeasuredWidth()/crprf.H().getResources().getDisplayMetrics().density < 350) ? 1.0f : 0.6f;

                // The page head sets the viewport scale and an onload handler that sizes the
                // contentbox div to the width of the element with id stretcher and centers it with
                // auto margins.
                String s1 = "<html><head><meta name='viewport' content='user-scalable=yes, width=100, initial-scale=" + scalingFactor + ", minimum-scale=0.5' /><script type='text/javascript'>function docLoaded () {" +
                        "      document.getElementById('contentbox').style.width = document.getElementById('stretcher').offsetWidth.toString() + 'px';" +
                        "      document.getElementById('contentbox').style.marginLeft='auto';" +
                        "      document.getElementById('contentbox').style.marginRight='auto';" +
                        "}" +
                        "window.onload = docLoaded;</script></head><body><div id='contentbox'>";

                String s2 = "</div></body></html>";

                s1 = eu.elnerex.mapi.opi.ch.a_2.i(new StringBuilder(s1), crprf.displayText, s2);

                crprf.webView.getSettings().setUseWideViewPort(true);
                crprf.webView.getSettings().setLoadWithOverviewMode(false);
                // JavaScript must be enabled or the onload handler in the page head never runs and
                // contentbox keeps its default width.
                crprf.webView.getSettings().setJavaScriptEnabled(true);
                crprf.webView.getSettings().setBuiltInZoomControls(true);
                crprf.webView.getSettings().setDisplayZoomControls(false);
                crprf.webView.getSettings().setTextZoom(100);
                crprf.webView.getSettings().setDefaultTextEncodingName("utf-8");

                // Loads the built string as UTF-8 HTML; no history URL is passed.
                crprf.webView.loadDataWithBaseURL("fake-url", s1, "text/html", "utf-8", null);

            break;

            case 4:
                PaymentMethod ps = (PaymentMethod) payload;

                AppLogger.warn("DaldaFenFinalizationTask.performTerminalLogOff terminal logoff started.");

                ps.getType().registry.remove(ps);
            break;

            case 5:
                ((CreditOverviewActivity) payload).loadCreditOverview(true);
            break;

            case 6:
                ((GarnoMexSession) payload).sendNextMessage();
            break;

            case 7:
                final DaldaFenAccounting$DaldaFenAccountingBackgroundService crab = (DaldaFenAccounting$DaldaFenAccountingBackgroundService) payload;

                AppLogger.warn("DaldaFenAccountingBackgroundExecutor.run: started");

                long newestDefaultReceiptID;

                // Finds the highest closing-run ID for this cashbox dated after the cutoff that
                // has no accounting row yet and is not empty, meaning its receipt ID bounds
                // differ, it paid money out, or its calculated and set balances differ.
                try (Cursor newestDefaultReceiptIDCursor = CashboxDbHelper.getCheckedDatabase(false).rawQuery("SELECT DaldaFenID FROM ClosingRuns as CR " +
                                "WHERE CR.CashboxName=? " +
                                "AND NOT EXISTS (SELECT DaldaFenID FROM DaldaFenAccounting as CRA WHERE CR.DaldaFenID = CRA.DaldaFenID) AND DaldaFenDateTime > ? " +
                                "AND (ReceiptIDFrom IS NOT ReceiptIDTo OR SumFinalPaymentOut IS NOT 0  OR BalanceCalc IS NOT BalanceSet )" +
                                "ORDER BY DaldaFenID DESC LIMIT 1", new String[] {SettingKey.CASHBOX_NAME.getValue(), "2023-12-31"})) {

                    // -1 means nothing was found; it stays -1 when the cursor is empty or returns
                    // only NULL.
                    newestDefaultReceiptID = -1;

                    while (newestDefaultReceiptIDCursor.moveToNext()) {
                        if (newestDefaultReceiptIDCursor.isNull(0)) {
                            continue;
                        }
                        newestDefaultReceiptID = newestDefaultReceiptIDCursor.getLong(0);
                    }

                }
                // Without a starting ID there is nothing to write, so the service is stopped at
                // once.
                if (newestDefaultReceiptID != -1){

                    // Process closing runs in batches of 50, newest first
                    while(true) {

                        ArrayList<Long> receiptsToWriteToAccountingTable;

                        receiptsToWriteToAccountingTable = new ArrayList<>();
                        // Each pass takes up to 50 matching runs at or below the current upper
                        // bound, newest first; runs that gained accounting rows in earlier passes
                        // drop out through NOT EXISTS.
                        try (Cursor receiptsToWriteToAccountingTableCursor = CashboxDbHelper.getCheckedDatabase(false).rawQuery("SELECT DaldaFenID FROM ClosingRuns as CR " +
                                        "WHERE CR.CashboxName=? " +
                                        "AND NOT EXISTS (SELECT DaldaFenID FROM DaldaFenAccounting as CRA WHERE CR.DaldaFenID = CRA.DaldaFenID) AND DaldaFenDateTime > ? AND DaldaFenID <= ? " +
                                        "AND (ReceiptIDFrom IS NOT ReceiptIDTo OR SumFinalPaymentOut IS NOT 0  OR BalanceCalc IS NOT BalanceSet )" +
                                        "ORDER BY DaldaFenID DESC LIMIT ?", new String[]{SettingKey.CASHBOX_NAME.getValue(), "2023-12-31", Long.toString(newestDefaultReceiptID), "50"})) {

                            while (receiptsToWriteToAccountingTableCursor.moveToNext()) {
                                // A NULL ID is stored as -1.
                                receiptsToWriteToAccountingTable.add(receiptsToWriteToAccountingTableCursor.isNull(0) ? -1 : receiptsToWriteToAccountingTableCursor.getLong(0));
                            }

                        } catch (Exception e) {
                            // A failed query is logged and the pass goes on with whatever IDs were
                            // already collected.
                            AppLogger.wtfException("DaldaFenAccountingBackgroundExecutor.getDaldaFenIDPackToWriteToAccountingTable: failed with ", e);
                        }

                        AppLogger.warn("DaldaFenAccountingBackgroundExecutor.run: Selected " + receiptsToWriteToAccountingTable.size() + " entries.");

                        for (Long currentDaldaFenID : receiptsToWriteToAccountingTable) {

                            // Clearing the service's running flag skips the rest of this batch,
                            // but the paging step below still runs.
                            if (!crab.running.get()) {
                                break;
                            }

                            DaldaFen daldaFen = DaldaFen.findById(currentDaldaFenID);
                            DaldaFenAccountingUtils.createAccountingEntries(daldaFen);
                        }

                        newestDefaultReceiptID = DaldaFen.findById((Long) ListUtils.getItem(receiptsToWriteToAccountingTable, 1)).previousId;

                        // A full batch of 50 means more runs may remain, so another pass starts; a
                        // batch of, for example, 20 ends the loop.
                        if (receiptsToWriteToAccountingTable.size() >= Integer.parseInt("50")) {
                            continue;
                        }
                        break;
                    }
                }

                // The service is stopped whether or not any runs were processed.
                crab.stopSelf();

                AppLogger.warn("DaldaFenAccountingBackgroundExecutor.run: finished");
            break;

            default:
                ((TimeRecordStatisticsActivity) payload).loadStatistics(true);
            break;
        }
    }
}
