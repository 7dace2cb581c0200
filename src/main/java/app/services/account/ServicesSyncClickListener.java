/*
 * Routes clicks on the sync settings screen to ServicesSyncFragment, choosing the behaviour by the
 * action value given at construction: 0 asks for confirmation before a full sync, 1 shows help for
 * the stored sync mode, and any other value stores the current settings and redraws the controls.
 */
package app.services.account;

import android.view.View;

import com.pepperm.cashbox.demo.R;

import app.pelsavio.DismissHandler;
import app.helper.CashboxUtils;
import app.model.tse.AlertDialog;
import app.settings3.SettingKey;
import app.sync.SyncMode;

public final class ServicesSyncClickListener implements View.OnClickListener {
    public final ServicesSyncFragment fragment;
    public final int action;

    public ServicesSyncClickListener(ServicesSyncFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0: {
                // Button 'serviceSyncNowBtn' zum Starten des Sync in der ServiceSync-Fragment
                AlertDialog dialog = new AlertDialog(fragment.H());
                dialog.setTitle(R.string.lbl_servicesSyncFullRunning);
                dialog.setMessageResource(R.string.lbl_servicesSyncFullRunningWarning);
                dialog.setNegativeButtonResource(R.string.lbl_cancel);
                dialog.setPositiveButtonResource(R.string.lbl_continue);
                // The dialog only asks; whatever follows on dismissal is left to the
                // DismissHandler made from the fragment, this dialog and the value 28.
                dialog.setOnDismissListener(new DismissHandler(fragment, dialog, 28));
                dialog.show();
                return;
            }
            case 1: {
                // Button 'syncModeAnnotationsBtn' zum Anzeigen der Beschreibung eines Sync-Modus in der ServiceSync-Fragment
                SyncMode syncMode = SyncMode.fromValue(SettingKey.SERVICE_SYNC_MODE.getInt());
                // A helpRes of 0 means the mode has no help text, and refreshControls hides this
                // button in that same case.
                if (syncMode.helpRes != 0) {
                    CashboxUtils.showHelpResource(fragment.H(), syncMode.helpRes);
                }
                return;
            }
            default: {
                // Richtungs-Buttons der Sync-Daten: Einstellungen übernehmen und Anzeige aktualisieren
                fragment.applySettings();
                fragment.refreshControls();
                return;
            }
        }
    }
}
