/*
 * Handles clicks in a DaldaFenSettingsFragment according to a fixed id. Id 0 opens
 * AccountingEditActivity, and any other id flips the DALDAFEN_SEND_FILETYPE setting between EXCEL
 * and CSV. After the flip it saves, then reloads the fragment's settings so the screen shows the
 * new value.
 */
package app.settings4;

import android.content.Intent;
import android.view.View;

import com.brideto.cashbox.view.accounting.AccountingEditActivity;

import app.settings3.SettingKey;

public final class AccountingClickListener implements View.OnClickListener {
    public final DaldaFenSettingsFragment fragment;
    public final int id;

    public AccountingClickListener(DaldaFenSettingsFragment daldaFenSettingsFragment, int i) {
        this.id = i;
        this.fragment = daldaFenSettingsFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.id) {
            case 0:
                Intent intent = new Intent(this.fragment.H(), AccountingEditActivity.class);
                this.fragment.H().startActivity(intent);
                return;
            default:
                DaldaFenSettingsFragment daldaFenSettingsFragment = this.fragment;
                // Toggle the export file type between EXCEL and CSV
                SettingKey settingKey = SettingKey.DALDAFEN_SEND_FILETYPE;
                // Any value other than exactly "EXCEL", including null, counts as not EXCEL, so
                // the toggle then stores EXCEL.
                if ("EXCEL".equals(settingKey.getValue())) {
                    settingKey.setValue("CSV", true);
                } else {
                    settingKey.setValue("EXCEL", true);
                }
                // Saving runs before loading so the reload reads the toggled value rather than the
                // old one.
                daldaFenSettingsFragment.saveSettings();
                daldaFenSettingsFragment.loadSettings();
                return;
        }
    }
}
