/*
 * Applies the result of a background task to the activity that started it, with one instance per
 * task and the integer kind choosing which activity type and result type to expect. For report
 * kinds, the result is stored on the activity and handed to its list adapter, followed by
 * notifyDataSetChanged, and then totals are written into text views. For message kinds, a toast is
 * shown and the activity may finish. The optional progress dialog is closed as part of handling
 * the result. Both target and result are cast according to kind, so a mismatched pair throws
 * ClassCastException when the result arrives.
 */
package app.handlers;

import app.async.ResultCallback;
import app.model.tse.SimpleAlertDialog;
import app.notification.ThemedActivity;
import app.report.timerecords.CouponOverviewReport;
import app.report.timerecords.CreditOverviewReport;
import app.report.timerecords.ProductTurnoverReport;
import app.report.timerecords.TimeRecordsReport;
import app.report.timerecords.WarehouseInventoryReport;
import app.report.timerecords.ReportRecord;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import app.ui.coupons.CouponListAdapter;
import app.ui.handlers.WarehouseInventoryAdapter;
import app.ui.helpers.AppUtils;
import app.ui.tare.TimeRecordListAdapter;
import cashbox.credit.CreditListAdapter;
import com.brideto.cashbox.view.basicsettings.SupportRequestActivity;
import com.brideto.cashbox.view.closingruns.DaldaFenDisplayActivity;
import com.brideto.cashbox.view.statistics.coupons.CouponOverviewActivity;
import com.brideto.cashbox.view.statistics.credits.CreditOverviewActivity;
import com.brideto.cashbox.view.statistics.timeRecords.TimeRecordStatisticsActivity;
import com.brideto.cashbox.view.statistics.turnover.ProductsTurnoverActivity;
import com.brideto.cashbox.view.statistics.warehouses.WarehouseInventoryActivity;
import com.pepperm.cashbox.demo.R;

import app.files2.Message2;
import app.files2.Utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

public final class ActivityResultHandler implements ResultCallback {
    /**
     * Progress dialog to close once the result is handled. Kinds 0, 1, 4, 6 and the default branch
     * check it for null, while kinds 2, 3 and 5 use it directly and so need a non-null dialog.
     */
    public final SimpleAlertDialog dialog;
    public final ThemedActivity target;
    /**
     * Selects the branch in onResult: 0 product turnover, 1 warehouse inventory, 2 support
     * request, 3 plain message, 4 coupons, 5 DaldaFenDisplayActivity, 6 credits, and any other
     * value time-record statistics.
     */
    public final int kind;

    public ActivityResultHandler(ThemedActivity target, SimpleAlertDialog dialog, int kind) {
        this.kind = kind;
        this.target = target;
        this.dialog = dialog;
    }

    @Override
    public final void onResult(Object result, boolean bl) {
        switch (kind) {
            case 0:
                // The report is kept on the activity so later actions can reuse it, such as the
                // preview click in ProductsHeaderClickListener.
                ProductsTurnoverActivity activity = (ProductsTurnoverActivity) target;
                activity.query = (ProductTurnoverReport) result;
                TurnoverAdapter turnoverAdapter = (TurnoverAdapter) activity.dataListView.getAdapter();
                ArrayList rows = activity.query.rows;
                boolean grouped = activity.sortByText;
                // The adapter gets its own copy of the rows, so changes to its list do not touch
                // the report's list.
                turnoverAdapter.items = new ArrayList(rows);
                ArrayList groupHeaders = turnoverAdapter.groupStartItems;
                groupHeaders.clear();
                // The maxima restart at zero and only grow, so rows whose values are all zero or
                // negative leave them at 0. Quantities 2, 5 and 3 leave maxQuantity at 5.
                turnoverAdapter.maxQuantity = 0.0;
                turnoverAdapter.maxNet = 0.0;
                turnoverAdapter.maxGross = 0.0;
                // Starting at -1 makes the first record a header unless its id is -1. Headers mark
                // changes between consecutive ids, so ids 7, 7, 9 give headers at the first and
                // third record, and rows must arrive ordered by id to get one header per group.
                long lastGroupId = -1L;
                for (ReportRecord record : (ArrayList<ReportRecord>) turnoverAdapter.items) {
                    // the first record of each group is remembered as the group's header
                    if (grouped && lastGroupId != record.id) {
                        groupHeaders.add(record);
                        lastGroupId = record.id;
                    }
                    if (record.quantity > turnoverAdapter.maxQuantity) {
                        turnoverAdapter.maxQuantity = record.quantity;
                    }
                    if (record.netAmount > turnoverAdapter.maxNet) {
                        turnoverAdapter.maxNet = record.netAmount;
                    }
                    if (record.grossAmount > turnoverAdapter.maxGross) {
                        turnoverAdapter.maxGross = record.grossAmount;
                    }
                }
                turnoverAdapter.notifyDataSetChanged();
                TaxTurnoverAdapter taxTurnoverAdapter = (TaxTurnoverAdapter) activity.taxListView.getAdapter();
                ArrayList taxRecords = activity.query.rows;
                // Groups rows by their taxAmount value, which becomes each summary's taxRate, and
                // adds up netAmount and totalAmount per group. Two rows with key 19.0 and net 10
                // and 5 give one summary with net 15.
                HashMap hashMap = new HashMap();
                for (ReportRecord record : (ArrayList<ReportRecord>) taxRecords) {
                    TaxSummary taxSummary = (TaxSummary) hashMap.get(record.taxAmount);
                    if (taxSummary == null) {
                        taxSummary = new TaxSummary();
                        taxSummary.netAmount = 0.0;
                        taxSummary.taxAmount = 0.0;
                        taxSummary.taxRate = record.taxAmount;
                        hashMap.put(taxSummary.taxRate, taxSummary);
                    }
                    taxSummary.netAmount += record.netAmount;
                    taxSummary.taxAmount += record.totalAmount;
                }
                // The adapter's existing list is cleared and refilled in place rather than
                // replaced.
                taxTurnoverAdapter.items.clear();
                for (TaxSummary taxSummary : (Collection<TaxSummary>) hashMap.values()) {
                    // Summaries whose net total compares equal to zero are left out, so a key
                    // whose rows cancel out, such as net +4 and -4, does not appear.
                    if (Utility.compareDoubles(taxSummary.netAmount, 0.0) != 0) {
                        taxTurnoverAdapter.items.add(taxSummary);
                    }
                }
                // HashMap iteration order is unspecified, so the list is sorted before display.
                Collections.sort(taxTurnoverAdapter.items, new ItemComparator(0));
                taxTurnoverAdapter.notifyDataSetChanged();
                // 8 and 0 are View.GONE and View.VISIBLE. The message starts hidden and is shown
                // only when the licensed count is non-zero and buildMessage returns non-empty
                // text.
                activity.messageView.setVisibility(8);
                if (LicenseManager.getLicensedCount() != 0) {
                    String message = activity.buildMessage();
                    if (message.length() > 0) {
                        activity.messageView.setText(message);
                        activity.messageView.setVisibility(0);
                    }
                }
                // These totals are summed over all rows, including rows left out of the tax list.
                // Net amounts 10.5 and 4.25 sum to 14.75 before formatting to two decimals with
                // the currency setting appended.
                double netSum = 0.0, grossSum = 0.0;
                for (ReportRecord record : (ArrayList<ReportRecord>) activity.query.rows) {
                    netSum += record.netAmount;
                    grossSum += record.grossAmount;
                }
                activity.amountNetTotalView.setText(Utility.formatRounded(netSum, 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getStringValue());
                activity.amountGrossTotalView.setText(Utility.formatRounded(grossSum, 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getStringValue());
                if (dialog != null) {
                    dialog.dismiss();
                }
                break;
            case 1:
                WarehouseInventoryActivity activity2 = (WarehouseInventoryActivity) target;
                WarehouseInventoryReport inventoryReport = (WarehouseInventoryReport) result;
                activity2.reportQuery = inventoryReport;
                WarehouseInventoryAdapter warehouseInventoryAdapter = (WarehouseInventoryAdapter) activity2.dataListView.getAdapter();
                boolean firstLoad = activity2.firstLoad;
                warehouseInventoryAdapter.inventory = inventoryReport;
                // The activity's firstLoad flag decides whether the adapter uses its compact
                // setting.
                warehouseInventoryAdapter.compact = firstLoad;
                warehouseInventoryAdapter.notifyDataSetChanged();
                activity2.valueNetTotalView.setText(Utility.formatRounded(inventoryReport.totalValueNet, 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getStringValue());
                // Quantity is formatted with up to six decimals and no currency, unlike the
                // two-decimal value total above it.
                activity2.quantityTotalView.setText(Utility.formatRounded(inventoryReport.totalQuantity, 6, Utility.upToSixDecimalsFormat));
                if (dialog != null) {
                    dialog.dismiss();
                }
                break;
            case 2:
                SupportRequestActivity activity3 = (SupportRequestActivity) target;
                Message2 message3 = (Message2) result;
                int defaultCode = SupportRequestActivity.defaultCode;
                // The dialog is dismissed before the outcome is checked, on both paths.
                dialog.dismiss();
                // On a warning or error, both buttons are enabled again so the user can retry or
                // cancel. Otherwise a thank-you toast shows for 2500 and the activity closes with
                // result -1, which is Activity.RESULT_OK.
                if (message3.isWarningOrError()) {
                    activity3.sendButton.setEnabled(true);
                    activity3.cancelButton.setEnabled(true);
                    AppUtils.showMessageToast(activity3, message3, 0);
                } else {
                    AppUtils.showToastWithDuration(activity3, R.string.txt_supportRequestThankYou, 2500);
                    activity3.setResult(-1);
                    activity3.finish();
                }
                break;
            case 3:
                Message2 message = (Message2) result;
                dialog.dismiss();
                // Warnings and errors pass 0 as the duration to showMessageToast, while other
                // messages pass 2500.
                if (message.isWarningOrError()) {
                    AppUtils.showMessageToast(target, message, 0);
                } else {
                    AppUtils.showMessageToast(target, message, 2500);
                }
                break;
            case 4:
                CouponOverviewActivity activity4 = (CouponOverviewActivity) target;
                CouponOverviewReport report = (CouponOverviewReport) result;
                activity4.printData = report;
                CouponListAdapter couponListAdapter = (CouponListAdapter) activity4.dataListView.getAdapter();
                couponListAdapter.report = activity4.printData;
                couponListAdapter.notifyDataSetChanged();
                activity4.amountNetTotal.setText(Utility.formatRounded(report.totalValue, 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getStringValue());
                // The count shown is the size of the report's coupon list, not the adapter's.
                activity4.countTotal.setText(Integer.toString(report.coupons.size()));
                if (dialog != null) {
                    dialog.dismiss();
                }
                break;
            case 5:
                DaldaFenDisplayActivity daldaFenDisplayActivity = (DaldaFenDisplayActivity) target;
                Message2 message2 = (Message2) result;
                int defaultFlag = DaldaFenDisplayActivity.defaultFlag;
                // The dialog is dismissed only while it is showing and the activity is not
                // finishing, which avoids touching a window that is being torn down. A message
                // that is neither warning nor error shows nothing.
                if (dialog.isShowing() && !daldaFenDisplayActivity.isFinishing()) {
                    dialog.dismiss();
                }
                if (message2.isWarningOrError()) {
                    AppUtils.showMessageToast(daldaFenDisplayActivity, message2, 0);
                }
                break;
            case 6:
                CreditOverviewActivity activity5 = (CreditOverviewActivity) target;
                CreditOverviewReport creditReport = (CreditOverviewReport) result;
                activity5.statisticData = creditReport;
                CreditListAdapter creditListAdapter = (CreditListAdapter) activity5.dataListView.getAdapter();
                ArrayList credits = activity5.statisticData.credits;
                // Credits are copied into a new list, as the turnover rows are in kind 0.
                creditListAdapter.entries = new ArrayList(credits);
                creditListAdapter.notifyDataSetChanged();
                activity5.amountNetTotal.setText(Utility.formatRounded(creditReport.totalValue, 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getStringValue());
                activity5.countTotal.setText(Integer.toString(creditReport.credits.size()));
                if (dialog != null) {
                    dialog.dismiss();
                }
                break;
            default:
                // Any kind not matched above lands here, so an unexpected kind is treated as
                // time-record statistics and target is cast to that activity.
                TimeRecordStatisticsActivity timeRecordStatisticsActivity = (TimeRecordStatisticsActivity) target;
                TimeRecordsReport timeRecordsReport = (TimeRecordsReport) result;
                timeRecordStatisticsActivity.selectedReport = timeRecordsReport;
                TimeRecordListAdapter timeRecordListAdapter = (TimeRecordListAdapter) timeRecordStatisticsActivity.dataListView.getAdapter();
                timeRecordListAdapter.records = timeRecordsReport;
                timeRecordListAdapter.notifyDataSetChanged();
                // The chargeable and pause durations come from the stored report and are formatted
                // with formatPeriodLong.
                timeRecordStatisticsActivity.workTimeTotalView.setText(Utility.formatPeriodLong(timeRecordStatisticsActivity.selectedReport.chargeableDuration));
                timeRecordStatisticsActivity.nonWorkTimeTotalView.setText(Utility.formatPeriodLong(timeRecordStatisticsActivity.selectedReport.pauseDuration));
                if (dialog != null) {
                    dialog.dismiss();
                }
                break;
        }
    }

    /**
     * Shortcut for the plain-message case: kind is fixed to 3, where target is used only as a
     * ThemedActivity, so any such activity works.
     */
    public ActivityResultHandler(SimpleAlertDialog dialog, ThemedActivity target) {
        this.kind = 3;
        this.dialog = dialog;
        this.target = target;
    }
}
