/*
 * Receives a finished profit report, stores it on the activity, hands it to the list adapter and
 * refreshes the three total labels. It then closes an optional progress dialog.
 */
package profit.statistics;

import app.async.ResultCallback;
import app.files2.Utility;
import app.model.tse.SimpleAlertDialog;
import app.report.timerecords.ProfitsReport;
import app.settings3.SettingKey;

import com.brideto.cashbox.view.statistics.profit.ProfitStatisticActivity;

public final class ProfitDataCallback implements ResultCallback {

    public final ProfitStatisticActivity activity;
    public final boolean withDetails;
    public final SimpleAlertDialog dialog;

    public ProfitDataCallback(ProfitStatisticActivity activity, boolean withDetails, SimpleAlertDialog dialog) {
        this.activity = activity;
        this.withDetails = withDetails;
        this.dialog = dialog;
    }

    @Override
    public final void onResult(Object result, boolean scrollToSelectedRow) {
        // The result must be a ProfitsReport; any other type throws ClassCastException here.
        ProfitsReport report = (ProfitsReport) result;
        activity.statisticData = report;
        ProfitListAdapter adapter = activity.listAdapter;
        adapter.data = report;
        adapter.withDetails = withDetails;
        // Both adapter fields are set before notifying, so the redraw uses the new report and the
        // detail flag together.
        adapter.notifyDataSetChanged();
        // Each total is rounded to two places and followed by a space and the currency unit label.
        activity.revenueSum.setText(Utility.formatRounded(activity.statisticData.revenueTotal, 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getUnitLabel());
        activity.expenseSum.setText(Utility.formatRounded(activity.statisticData.expenseTotal, 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getUnitLabel());
        activity.profitSum.setText(Utility.formatRounded(activity.statisticData.profitTotal, 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getUnitLabel());
        // The dialog is optional; dismissing it last keeps it visible until the labels are filled.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
