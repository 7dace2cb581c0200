package app.settings4;

import android.content.Intent;
import android.view.View;

import com.brideto.cashbox.view.general.SpinnerWithLabel;

import app.model.tse.ValueChangeListener;
import app.notification.OnSpinnerItemListener;
import app.settings3.SettingKey;

public final class SettingsChangeListener implements OnSpinnerItemListener, ValueChangeListener {

    /**
     * Identify which settings view uses this change handler.
     */
    public final int viewId;
    /**
     * Fragment that updates settings and related views on change.
     */
    public final BasicSettingsMiscFragment parent;

    /**
     * Create a change listener for the given fragment and view id.
     */
    public SettingsChangeListener(BasicSettingsMiscFragment parent, int viewId) {
        this.viewId = viewId;
        this.parent = parent;
    }

    /**
     * Handle value changes from settings controls linked to this listener.
     */
    @Override
    public void onValueChanged(View view, double newValue) {
        // Every value change, whatever the viewId or the new value, only refreshes the
        // business-day label.
        parent.updateBusinessDayLabel();
    }

    /**
     * Handle spinner selection changes for the settings view it is attached to.
     */
    @Override
    public void onItemSelected(SpinnerWithLabel spinner, View view, int position, long rowId) {
        switch (viewId) {

            // Settings are saved before the broadcast so that receivers read the new theme.
            // setPackage limits delivery to this app's own package.
            case 0:
                parent.saveSettings();
                Intent intentTheme = new Intent("com.brideto.THEME_CHANGED_BROADCAST");
                intentTheme.setPackage(parent.H().getPackageName());
                parent.H().sendBroadcast(intentTheme);
                break;

            default:
                // Every viewId other than 0 stores the raw spinner position, so the spinner's item
                // order must match the stored security-handling values.
                SettingKey.SECURITY_HANDLING.setInt(position);
                parent.updateVisibility();
                break;
        }
    }
}
