package listeners;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import app.log.AppLogger;
import app.model.tse.LinkCallback;
import app.helper.DbUtility;

/**
 * Links in the texts of the settings pages. Kind 29: the camera permission warning of the barcode
 * scanner page opens the app's system settings, where the permission can be granted.
 */
public final class LinkClickHandler implements LinkCallback {
    public final int kind;
    public final Object target;

    public LinkClickHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onLinkClicked(String link) {
        switch (kind) {
            case 29:
            default: {
                try {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", DbUtility.requireContext().getPackageName(), null));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    DbUtility.requireContext().startActivity(intent);
                } catch (Exception e) {
                    AppLogger.wtfException("ScannerSettingsFragment: opening the app settings failed.", e);
                }
                break;
            }
        }
    }
}
