package app.settings4;

import android.content.Intent;
import android.view.View;

import com.brideto.cashbox.view.coupons.CouponSettingsActivity;

import app.ui.helpers.AppUtils;

/**
 * viewId picks the action. Ids 2 to 4 send action codes 301 to 303. Any other id, including
 * negative ones, sends 304.
 */
public final class SettingsClickListener implements View.OnClickListener {

    /**
     * Create a listener for the given fragment and handler identifier.
     */
    public SettingsClickListener(BasicSettingsMiscFragment parent, int viewId) {
        this.viewId = viewId;
        this.parent = parent;
    }

    /**
     * Identify the button or warning view handled by this click listener.
     */
    public final int viewId;
    /**
     * Fragment whose actions are triggered from this listener.
     */
    public final BasicSettingsMiscFragment parent;

    /**
     * Dispatch the selected view click to the matching settings action.
     */
    @Override
    public final void onClick(View view) {
        switch (viewId) {

            case 0:
                // Shows the warning view's current text, so the toast reflects whatever the
                // fragment last put there.
                AppUtils.showToastShort(parent.H(), parent.backupWarningView.getText().toString());
                break;

            case 1:
                Intent intentCoupons = new Intent(parent.H(), CouponSettingsActivity.class);
                parent.H().startActivity(intentCoupons);
                break;

            case 2:
                parent.startPasswordActivity(301);
                break;

            case 3:
                parent.startPasswordActivity(302);
                break;

            case 4:
                parent.startPasswordActivity(303);
                break;

            default:
                parent.startPasswordActivity(304);
                break;
        }
    }
}
