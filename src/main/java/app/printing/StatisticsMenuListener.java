/*
 * Handles a click on one statistics menu entry, chosen by the index fixed when the listener is
 * created. Most indexes open a statistics screen with an explicit Intent from the owning activity.
 * Others close the activity, open the brand cloud URL in a viewer, delegate to the activity's
 * close handler, or run one of two closing-run simulation commands. Any index without its own case
 * opens the DaldaFen overview screen.
 */
package app.printing;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.brideto.cashbox.view.closingruns.DaldaFenOverviewActivity;
import com.brideto.cashbox.view.statistics.StatisticsActivity;
import com.brideto.cashbox.view.statistics.coupons.CouponOverviewActivity;
import com.brideto.cashbox.view.statistics.credits.CreditOverviewActivity;
import com.brideto.cashbox.view.statistics.profit.ProfitStatisticActivity;
import com.brideto.cashbox.view.statistics.timeRecords.TimeRecordStatisticsActivity;
import com.brideto.cashbox.view.statistics.turnover.ProductsTurnoverActivity;
import com.brideto.cashbox.view.statistics.warehouses.WarehouseInventoryActivity;
import com.brideto.cashbox.view.timeRecording.TimeRecordUserStatusActivity;

import app.cashbox.dialog.ActionCommand;
import app.cashbox.dialog.Command2;

import app.settings3.BrandConfig;

public final class StatisticsMenuListener implements View.OnClickListener {
    /**
     * Each menu item gets its own listener, so this value decides the only action the listener
     * ever performs.
     */
    public final int itemIndex;
    public final StatisticsActivity activity;

    public StatisticsMenuListener(StatisticsActivity activity, int itemIndex) {
        this.itemIndex = itemIndex;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int i = this.itemIndex;
        StatisticsActivity statisticsActivity = this.activity;
        switch (i) {
            case 0:
                // Index 0 closes the statistics screen through the activity's own transition-aware
                // finish.
                statisticsActivity.finishWithTransition();
                return;
            case 1:
                // The URL is opened with a generic VIEW intent, so whichever installed app handles
                // the link shows it.
                statisticsActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(BrandConfig.CLOUD_URL)));
                return;
            case 2:
                Intent intent = new Intent(statisticsActivity, ProductsTurnoverActivity.class);
                // Indexes 2, 3 and 4 open the same turnover screen and differ only in the "mode"
                // extra: 0, 1 and 2.
                intent.putExtra("mode", 0);
                statisticsActivity.startActivity(intent);
                return;
            case 3:
                Intent intent2 = new Intent(statisticsActivity, ProductsTurnoverActivity.class);
                intent2.putExtra("mode", 1);
                statisticsActivity.startActivity(intent2);
                return;
            case 4:
                Intent intent3 = new Intent(statisticsActivity, ProductsTurnoverActivity.class);
                intent3.putExtra("mode", 2);
                statisticsActivity.startActivity(intent3);
                return;
            case 5:
                statisticsActivity.startActivity(new Intent(statisticsActivity, ProfitStatisticActivity.class));
                return;
            case 6:
                statisticsActivity.startActivity(new Intent(statisticsActivity, CouponOverviewActivity.class));
                return;
            case 7:
                statisticsActivity.startActivity(new Intent(statisticsActivity, CreditOverviewActivity.class));
                return;
            case 8:
                statisticsActivity.startActivity(new Intent(statisticsActivity, WarehouseInventoryActivity.class));
                return;
            case 9:
                statisticsActivity.startActivity(new Intent(statisticsActivity, TimeRecordStatisticsActivity.class));
                return;
            case 10:
                statisticsActivity.startActivity(new Intent(statisticsActivity, TimeRecordUserStatusActivity.class));
                return;
            case 11:
                // Index 11 hands the clicked view to the activity's static close handler rather
                // than acting itself.
                StatisticsActivity.handleCloseClick(statisticsActivity, view);
                return;
            case 12:
                // Indexes 12 and 13 follow the same sequence: prepare with the activity and null,
                // set entity id -1, then execute.
                ActionCommand command = Command2.CLOSING_RUN_SIM_USER.command;
                command.prepare(statisticsActivity, null);
                command.setEntityId(-1L);
                command.execute();
                return;
            case 13:
                ActionCommand command2 = Command2.CLOSING_RUN_SIM.command;
                command2.prepare(statisticsActivity, null);
                command2.setEntityId(-1L);
                command2.execute();
                return;
            default:
                // Any index outside 0 to 13, negative ones included, falls through to this screen.
                statisticsActivity.startActivity(new Intent(statisticsActivity, DaldaFenOverviewActivity.class));
                return;
        }
    }
}
