/*
 * Click listener for the host fragment's menu entries, where the action id given at construction
 * picks the action. It opens the license screen, release notes or manual in a browser, the company
 * data dialog, a dialog for entering the cashbox name, a printer personalization dialog, or by
 * default the settings activity. Browser launches that fail show a toast.
 */
package app.settings4;

import android.content.Intent;
import android.net.Uri;
import android.text.InputFilter;
import android.view.View;

import com.brideto.cashbox.view.basicsettings.LicenseActivity;
import com.pepperm.cashbox.demo.R;

import app.model.tse.AlertDialog;
import app.settings3.BrandConfig;
import app.settings3.SettingKey;
import app.helper.CashboxUtils;
import app.cashbox.dialog.ConfigurableDialog;
import app.ui.helpers.AppUtils;

import java.util.Locale;

public final class MenuClickListener implements View.OnClickListener {
    public final int actionId;
    public final BasicSettingsGeneralFragment host;

    public MenuClickListener(BasicSettingsGeneralFragment host, int actionId) {
        this.actionId = actionId;
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        // The id is fixed when the listener is created, so one instance serves exactly one menu
        // entry.
        switch (actionId) {
            case 0:
                Intent intent = new Intent(host.H(), LicenseActivity.class);
                host.H().startActivity(intent);
                break;
            case 1:
                try {
                    Uri uriUrl = Uri.parse("https://www.vendor.example/server/install/getVersionInfotext.php");
                    Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                    host.H().startActivity(launchBrowser);
                } catch (Exception ex) {
                    // Reached when the browser intent cannot be started; startActivity throws
                    // ActivityNotFoundException when no installed app handles ACTION_VIEW.
                    AppUtils.showToast(host.H(), R.string.txt_noBrowserInstalled);
                }
                break;
            case 2:
                try {
                    int icon = BrandConfig.APP_ICON_LARGE;
                    String baseUrl = BrandConfig.MANUAL_DE_URL;
                    Locale locale = Locale.getDefault();
                    String lang = locale.getLanguage();
                    // The register manual is used only when the device language is English and
                    // that URL is configured. Any other language, or a null register URL, keeps
                    // the default manual URL; with language "de", for example, baseUrl stays
                    // MANUAL_DE_URL.
                    if ("en".equals(lang) && BrandConfig.MANUAL_REGISTER_URL != null) {
                        baseUrl = BrandConfig.MANUAL_REGISTER_URL;
                    }
                    Uri uriUrl = Uri.parse(baseUrl);
                    Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                    host.H().startActivity(launchBrowser);
                } catch (Exception ex) {
                    AppUtils.showToast(host.H(), R.string.txt_noBrowserInstalled);
                }
                break;
            case 3:
                CompanyDataDialog companyEditDialog = new CompanyDataDialog(host.H());
                // On dismissal the host's about texts are refreshed, so they pick up the company
                // data the dialog saved in onStop.
                companyEditDialog.setOnDismissListener(new DialogDismissListener(host, 1));
                companyEditDialog.show();
                break;
            case 4:
                AlertDialog dialog = new AlertDialog(host.H());
                dialog.setInputLabel(R.string.lbl_cashboxName);
                dialog.setInputHelp(R.string.helpTxt_cashboxName);
                // Input is limited to 20 characters, and the field is prefilled with the current
                // CASHBOX_NAME.
                dialog.inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
                dialog.setInputText(SettingKey.CASHBOX_NAME.getString());
                dialog.showInput();
                dialog.setMessageResource(R.string.txt_cashboxNameHint);
                dialog.setPositiveButtonResource(R.string.lbl_OK);
                dialog.setNegativeButtonResource(R.string.lbl_cancel);
                dialog.setCloseButtonVisible(false);
                dialog.setOnDismissListener(new DialogDismissListener2(host, dialog, 0));
                dialog.show();
                break;
            case 5:
                ConfigurableDialog personalizePrintersSettingsDialog = new ConfigurableDialog(host.H(), 2);
                personalizePrintersSettingsDialog.setOnDismissListener(new DialogDismissListener(host, 0));
                personalizePrintersSettingsDialog.show();
                break;
            default:
                // Nothing is started when no settings activity class is available.
                Class<?> settingsClass = CashboxUtils.getSettingsActivityClass();
                if (settingsClass != null) {
                    Intent settingsIntent = new Intent(host.H(), settingsClass);
                    host.H().startActivity(settingsIntent);
                }
                break;
        }
    }
}
