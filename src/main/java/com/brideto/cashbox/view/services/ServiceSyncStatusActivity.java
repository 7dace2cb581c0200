/*
 * Shows the state of the service sync: a switch for pending work, a progress bar and a message
 * line. updateStatus chooses one of three displays: an error message, transfer progress, or the
 * last message. While the activity is resumed it marks the user as syncing and registers
 * syncStatusListener with ServiceSyncManager. It undoes both in onPause, passing the same listener
 * instance so that the removal matches.
 */
package com.brideto.cashbox.view.services;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.files2.Message2;
import app.notification.ThemedActivity;
import app.sync.ServiceSyncManager;
import app.sync.SyncSummary;
import app.view.CheckedChangeListener;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.pepperm.cashbox.demo.R;
import scanner.ActionDispatcher;

public class ServiceSyncStatusActivity extends ThemedActivity {


    public static final int DEFAULT_FLAG = 0;
    public TextView titleTextView;
    public SwitchWithLabel syncEnableSwitch;
    public ProgressBar progressBar;
    public TextView messageTextView;
    /**
     * Kept in a final field so the same object is registered in onResume and removed in onPause.
     */
    public final ActionDispatcher syncStatusListener = new ActionDispatcher(5, this);


    public final void updateStatus() {
        this.syncEnableSwitch.setChecked(ServiceSyncManager.hasPendingWork(), true);
        Message2 lastMsg = ServiceSyncManager.getSyncStatus(true);
        // A warning or error takes priority over progress: the error icon is set, the bar is
        // hidden (8 is View.GONE), and the message is shown in orange.
        if (lastMsg.isWarningOrError()) {
            this.titleTextView.setCompoundDrawablesWithIntrinsicBounds(
                            getResources().getDrawable(R.drawable.networktraffic_error), null, null,
                            null);
            this.progressBar.setVisibility(8);
            this.messageTextView.setTextColor(getResources().getColor(R.color.speedy_primary_orange));
            this.messageTextView.setText(lastMsg.text);
            return;
        }
        SyncSummary percentFreeDataStorageInfo = ServiceSyncManager.getTracker().getSummary();
        // A percentFree below 100 shows the bar (0 is View.VISIBLE). For example, free 30,
        // capacity 120 and percentFree 25 set the bar to 25, and the text ends in "30 <of> 120
        // (25%)".
        if (percentFreeDataStorageInfo.percentFree < 100) {
            this.progressBar.setVisibility(0);
            this.progressBar.setProgress(percentFreeDataStorageInfo.percentFree);
            this.messageTextView.setTextColor(getResources().getColor(R.color.ppm_green_normal));
            this.messageTextView.setText(
                            getString(R.string.txt_transmitting) + " " + percentFreeDataStorageInfo.free + " " + getString(
                                            R.string.lbl_of) + " " + percentFreeDataStorageInfo.capacity + " (" + percentFreeDataStorageInfo.percentFree + "%)");
            return;
        }
        // At 100 or more the bar is hidden and the last message is shown in green.
        this.progressBar.setVisibility(8);
        this.messageTextView.setTextColor(getResources().getColor(R.color.ppm_green_normal));
        this.messageTextView.setText(lastMsg.text);
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {

        useLocalTheme = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_sync_status);

        this.titleTextView = (TextView) findViewById(R.id.titleTextView);
        this.syncEnableSwitch = (SwitchWithLabel) findViewById(R.id.serviceSyncEnableSwitch);
        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
        this.messageTextView = (TextView) findViewById(R.id.messageTextView);
        this.syncEnableSwitch.setOnCheckedChangeListener(new CheckedChangeListener(this, 2));
        // Draws the state once on creation; later refreshes depend on the registered listener.
        updateStatus();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Both calls mirror onResume, so the syncing flag and the listener are active only while
        // the screen is in the foreground.
        ServiceSyncManager.setUserSyncing(false);
        ServiceSyncManager.removeOnSyncFinishedListener(this, this.syncStatusListener);
    }

    @Override
    public final void onResume() {
        super.onResume();
        ServiceSyncManager.setUserSyncing(true);
        ServiceSyncManager.setOnSyncFinishedListener(this, this.syncStatusListener);
    }

    public void onCloseBtnClick(View v) {
        finish();
    }
}
