package app.cashbox.ui;

import com.brideto.cashbox.view.main.MainActivity;

/**
 * Work posted to the main screen's views: kind 0 shows the restored split receipt display again,
 * any other kind runs the product search for the text typed so far.
 */
public final class MainActivityTask implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public MainActivityTask(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            activity.setSplitModeVisible(false, false);
        } else {
            activity.updateProductGroupView();
        }
    }
}
