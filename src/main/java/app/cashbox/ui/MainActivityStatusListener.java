/*
 * Feeds scanned barcodes into the main activity's search and shows sync state through its network
 * traffic icon. A barcode is typed into the search field and submitted with a simulated Enter key.
 * Sync events pick the prepare, up, down, inactive or error icon. Ordinal 5 also refreshes the
 * group view, the receipt and the pending positions.
 */
package app.cashbox.ui;

import android.view.KeyEvent;

import com.brideto.cashbox.view.main.MainActivity;

import app.pelsavio.TaskDispatcher;
import app.sync.ServiceSyncManager;
import app.sync.SyncListener;
import enums.BarcodeTypes;
import scanner.CodeListener;

public final class MainActivityStatusListener implements CodeListener, SyncListener {
    public final MainActivity activity;

    public MainActivityStatusListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onCodeScanned(String barcode) {
        var mainActivity = this.activity;
        mainActivity.setKeyboardMode(4);
        mainActivity.searchEdit.setText(barcode);
        mainActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Override
    public void onSyncEvent(int event) {
        // Events are mapped through BarcodeTypes.ordinal; ordinals 0 and 3 leave the icon unchanged.
        switch (BarcodeTypes.ordinal(event)) {
            case 0:
            case 3:
                return;
            case 1:
                this.activity.networkTrafficImage.setImageDrawable(this.activity.networkPrepareIcon);
                return;
            case 2:
                this.activity.networkTrafficImage.setImageDrawable(this.activity.networkUpIcon);
                return;
            case 4:
                this.activity.networkTrafficImage.setImageDrawable(this.activity.networkDownIcon);
                return;
            case 5:
                MainActivity mainActivity = this.activity;
                int receiptWidthMax = MainActivity.receiptWidthMaxPx;
                mainActivity.updateProductGroupView();
                mainActivity.receiptView.refresh();
                mainActivity.flushPendingPositions();
                // While the sync tracker is still busy, a task for this listener is posted to run
                // 150 ms later instead of showing the inactive icon.
                if (ServiceSyncManager.getTracker().isIdle()) {
                    mainActivity.networkTrafficImage.setImageDrawable(mainActivity.networkInactiveIcon);
                    return;
                } else {
                    mainActivity.networkTrafficImage.postDelayed(new TaskDispatcher(19, this), 150);
                    return;
                }
            // Any other ordinal shows the error icon.
            default:
                this.activity.networkTrafficImage.setImageDrawable(this.activity.networkErrorIcon);
                return;
        }
    }
}
