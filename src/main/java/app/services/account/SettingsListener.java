/*
 * Keeps the services fragment in step with spinner choices and sync events. A spinner selection
 * saves the settings and reloads them into the views, and a sync event refreshes the transfer and
 * sync status.
 */
package app.services.account;

import android.view.View;

import androidx.lifecycle.Lifecycle;

import com.brideto.cashbox.view.general.SpinnerWithLabel;

import app.sync.SyncListener;
import app.notification.OnSpinnerItemListener;

public final class SettingsListener implements OnSpinnerItemListener, SyncListener {
    public final ServicesConfigFragment fragment;

    public SettingsListener(ServicesConfigFragment configFragment) {
        this.fragment = configFragment;
    }

    @Override
    public void onItemSelected(SpinnerWithLabel spinner, View view, int position, long id) {
        ServicesConfigFragment scf = this.fragment;

        scf.saveSettings();
        scf.loadSettingsIntoViews();
    }

    @Override
    public void onSyncEvent(int eventType) {
        ServicesConfigFragment scf = this.fragment;

        // Sync events that arrive while the fragment is not resumed are dropped, so the views are
        // only touched while the fragment is resumed; the event type itself is not used.
        if (scf.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
            return;
        }

        scf.updateTransferStatus();
        scf.updateSyncStatus();
    }
}
