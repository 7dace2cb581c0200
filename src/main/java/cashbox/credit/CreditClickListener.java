/*
 * Turns a click into an action on the credit overview activity, chosen by the mode given at
 * construction. Modes 0 and 1 pick a sort field, modes 2 and 3 hand the click to the activity's
 * static close and print handlers, and any other mode opens a report preview.
 */
package cashbox.credit;

import android.view.View;

import com.brideto.cashbox.view.statistics.credits.CreditOverviewActivity;

import app.printing.ReportPreviewTask;
import app.report.timerecords.CreditColumn;

public final class CreditClickListener implements View.OnClickListener
{
    public final int mode; // 0 -> sort by number, 1 -> sort by amount, others -> button actions
    public final CreditOverviewActivity activity;

    public CreditClickListener(CreditOverviewActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {

        switch (mode){
            case 0:
                // Mode 0 passes the customer name label together with CreditColumn.NUMBER, and
                // mode 1 passes the amount label with CreditColumn.AMOUNT.
                activity.selectSortField(activity.customerNameLabel, CreditColumn.NUMBER, true);
                break;

            case 1:
                activity.selectSortField(activity.amountLabel, CreditColumn.AMOUNT, true);
                break;

            case 2:
                CreditOverviewActivity.handleCloseClick(activity, v);
                break;

            case 3:
                CreditOverviewActivity.handlePrintClick(activity, v);
                break;

            default:
                // Before statisticData has been set, a preview click does nothing.
                if(activity.statisticData != null)
                    ReportPreviewTask.showPreview(activity, activity.statisticData, null);
                break;
        }
    }
}
