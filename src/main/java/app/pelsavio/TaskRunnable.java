/*
 * Runs one of several fixed actions chosen by taskId: releasing the shared sound player for ids 0
 * and 2, starting a service sync, or running pending or scheduled plugin API commands, with any id
 * not in 0 to 3 running the scheduled ones.
 */
package app.pelsavio;

import analytics.Sounds;
import app.customer.CustomerGroup;
import app.sync.ServiceSyncManager;

import com.brideto.cashbox.model.plugins.PluginApiCommand;
import com.brideto.cashbox.view.pelsavio.PelsaVioActivity;
import com.brideto.cashbox.view.main.MainActivity;

public final class TaskRunnable implements Runnable {
    public final int taskId;

    public TaskRunnable(int taskId) {
        this.taskId = taskId;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0:
                CustomerGroup customerGroup = PelsaVioActivity.currentCustomerGroup;
                Sounds.soundPlayer.release();
                return;
            case 1:
                // Passes false to startSync; what the flag selects is decided inside
                // ServiceSyncManager.
                ServiceSyncManager.startSync(false);
                return;
            case 2:
                int i = MainActivity.receiptWidthMaxPx;
                Sounds.soundPlayer.release();
                return;
            case 3:
                PluginApiCommand.runPending();
                return;
            default:
                PluginApiCommand.runScheduled();
                return;
        }
    }
}
