/*
 * Forwards a switch's new checked state to LicenseActivity.setFeatureDemoPeriod, with the first
 * two arguments chosen by the index fixed at construction. Every branch passes isChecked through
 * unchanged.
 */
package app.settings4;

import android.widget.CompoundButton;

import com.brideto.cashbox.view.basicsettings.LicenseActivity;

public final class LicenseSwitchListener implements CompoundButton.OnCheckedChangeListener {

    /**
     * Indexes 0 to 6 map to the argument pairs (7,2), (1,3), (1,2), (2,2), (3,2), (4,2) and (5,2).
     * Index 7 and any other value, including negatives, give (6,2).
     */
    public final int index;
    public final LicenseActivity activity;

    public LicenseSwitchListener(LicenseActivity licenseActivity, int i) {
        this.index = i;
        this.activity = licenseActivity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int i = this.index;
        LicenseActivity licenseActivity = this.activity;
        switch (i) {
            case 0: {
                int flag = LicenseActivity.defaultFlag;
                licenseActivity.setFeatureDemoPeriod(7, 2, isChecked);
                return;
            }
            case 1: {
                int flag = LicenseActivity.defaultFlag;
                // Index 1 is the only one whose second argument is 3. It shares first argument 1
                // with index 2, so the two switches differ only in that second value.
                licenseActivity.setFeatureDemoPeriod(1, 3, isChecked);
                return;
            }
            case 2: {
                int flag = LicenseActivity.defaultFlag;
                licenseActivity.setFeatureDemoPeriod(1, 2, isChecked);
                return;
            }
            case 3: {
                int flag = LicenseActivity.defaultFlag;
                licenseActivity.setFeatureDemoPeriod(2, 2, isChecked);
                return;
            }
            case 4: {
                int flag = LicenseActivity.defaultFlag;
                licenseActivity.setFeatureDemoPeriod(3, 2, isChecked);
                return;
            }
            case 5: {
                int flag = LicenseActivity.defaultFlag;
                licenseActivity.setFeatureDemoPeriod(4, 2, isChecked);
                return;
            }
            case 6: {
                int flag = LicenseActivity.defaultFlag;
                licenseActivity.setFeatureDemoPeriod(5, 2, isChecked);
                return;
            }
            default: {
                int flag = LicenseActivity.defaultFlag;
                licenseActivity.setFeatureDemoPeriod(6, 2, isChecked);
                return;
            }
        }
    }
}
