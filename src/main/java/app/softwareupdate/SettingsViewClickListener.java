package app.softwareupdate;

import android.view.View;

import com.pepperm.cashbox.demo.R;

import app.database.DBManager;
import app.model.tse.AlertDialog;
import app.services.account.ServicesInfoFragment;
import app.settings3.SettingKey;

/**
 * Click handler of a settings screen; kind 3 edits the service server URL of the services info
 * screen: on OK the URL is stored, the caches are dropped and the screen shows the new URL.
 */
public final class SettingsViewClickListener implements View.OnClickListener {

    public final int kind;
    public final Object target;

    public SettingsViewClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        if (kind != 3) {
            return;
        }
        ServicesInfoFragment fragment = (ServicesInfoFragment) target;
        AlertDialog dialog = new AlertDialog(v.getContext());
        dialog.setMessage(v.getContext().getString(R.string.txt_servicesServerURLEdit));
        dialog.showInput();
        dialog.setInputLabel(0);
        dialog.setInputText(SettingKey.SERVICE_SERVER_BASEURL.getValue());
        dialog.setNegativeButtonResource(R.string.lbl_cancel);
        dialog.setPositiveButtonResource(R.string.lbl_OK);
        dialog.setOnDismissListener(d -> {
            if (dialog.result == 3) {
                SettingKey.SERVICE_SERVER_BASEURL.setValue(dialog.getInputText(), true);
                DBManager.cleanupCaches();
                fragment.y();
            }
        });
        dialog.show();
    }
}
