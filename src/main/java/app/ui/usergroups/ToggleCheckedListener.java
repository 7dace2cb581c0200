/*
 * Uses one checked-change listener class for many screens: kind selects the branch, and target is
 * cast to that branch's screen type, so kind and target must be paired correctly or the cast
 * fails. Each branch either saves state and refreshes its screen, stores the new flag and reloads,
 * or changes dependent views and settings. Kinds 0 to 8 each have their own case, and any other
 * value is handled as the coupon settings screen.
 */
package app.ui.usergroups;

import android.view.View;
import android.widget.CompoundButton;

import app.layout.settings.CommandSelectionDialog;
import app.layout.settings.LayoutSettingsDialog;
import app.notification.ZeroPaddingAdapter;
import app.settings3.SettingKey;
import app.settings4.BasicPrintingSettingsFragment;
import app.settings4.DaldaFenSettingsFragment;
import app.settings4.PaymentStrategyAdapter;

import com.brideto.cashbox.view.coupons.CouponSettingsActivity;
import com.brideto.cashbox.view.statistics.coupons.CouponOverviewActivity;
import com.brideto.cashbox.view.statistics.credits.CreditOverviewActivity;
import com.brideto.cashbox.view.usergroups.UserGroupsActivity;
import com.brideto.commonslib.view.SwitchWithLabel;

import ui.peripherals.KeyboardSettingsFragment;

public final class ToggleCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final Object target;
    /**
     * Kinds 0 to 8 select a case; any other value falls through to the default
     * CouponSettingsActivity branch.
     */
    public final int kind;

    public ToggleCheckedListener(final int kind, final Object activity) {
        this.kind = kind;
        this.target = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Object target = this.target;
        switch (this.kind) {
            case 0:
                UserGroupsActivity activity = (UserGroupsActivity) target;
                // Input is saved before updateDetails so the details view shows the stored state.
                activity.saveInput();
                activity.updateDetails();
                break;
            case 1:
                SwitchWithLabel switchWithLabel = (SwitchWithLabel) target;
                // Forwarding happens only when notifyListeners is set and a listener exists, and
                // dirty records whether notifications were on.
                switchWithLabel.dirty = switchWithLabel.notifyListeners;
                if (switchWithLabel.dirty && switchWithLabel.checkedChangeListener != null) {
                    switchWithLabel.checkedChangeListener.onCheckedChanged(buttonView, isChecked);
                }
                break;
            case 2:
                CommandSelectionDialog commandSelectionDialog = (CommandSelectionDialog) target;
                // The flag is stored before the listener is told, so anything that reads
                // hideInactive during the callback sees the new value.
                commandSelectionDialog.hideInactive = isChecked;
                if (commandSelectionDialog.listener != null) {
                    commandSelectionDialog.listener.onSelectionChanged(
                            commandSelectionDialog.adapter.serializeSelection(),
                            isChecked
                    );
                }
                break;
            case 3:
                LayoutSettingsDialog layoutSettingsDialog = (LayoutSettingsDialog) target;
                SettingKey.SHOW_PRODUCT_IMAGE.setFlag(isChecked);
                // Transparency values 0 and 50 are paired. Switching on while it is 0 sets 50, and
                // switching off while it is exactly 50 restores 0. Any other value, such as 70, is
                // left alone in both directions. The seek bar is updated alongside the setting so
                // both stay in sync.
                if (isChecked && SettingKey.PRODUCT_IMAGE_TRANSPARENCY.getNumber() == 0) {
                    SettingKey.PRODUCT_IMAGE_TRANSPARENCY.setNumber(50);
                    layoutSettingsDialog.transparencySeekBar.setProgress(50);
                } else if (!isChecked && SettingKey.PRODUCT_IMAGE_TRANSPARENCY.getNumber() == 50) {
                    SettingKey.PRODUCT_IMAGE_TRANSPARENCY.setNumber(0);
                    layoutSettingsDialog.transparencySeekBar.setProgress(0);
                }
                break;
            case 4:
                KeyboardSettingsFragment fragment = (KeyboardSettingsFragment) target;
                // This reads the number-search switch's own state through isChecked(false) instead
                // of the callback argument; the exact-match switch is visible only while that
                // search is on.
                if (fragment.searchByProductNumberSwitch.isChecked(false)) {
                    fragment.searchByProductNumberExactlySwitch.setVisibility(View.VISIBLE);
                } else {
                    fragment.searchByProductNumberExactlySwitch.setVisibility(View.GONE);
                }
                break;
            case 5:
                DaldaFenSettingsFragment daldaFenSettingsFragment = (DaldaFenSettingsFragment) target;
                ZeroPaddingAdapter adapter = daldaFenSettingsFragment.paymentStrategySpinner.getAdapter();
                // Nothing happens unless the spinner's adapter is a PaymentStrategyAdapter.
                if (adapter instanceof PaymentStrategyAdapter) {
                    PaymentStrategyAdapter paymentStrategyAdapter = (PaymentStrategyAdapter) adapter;
                    paymentStrategyAdapter.forceInputStrikeDisabled = isChecked;
                    paymentStrategyAdapter.notifyDataSetChanged();
                    int selectedItemPosition = daldaFenSettingsFragment.paymentStrategySpinner.getSelectedItemPosition();
                    // Reselecting the current position after notifyDataSetChanged makes the
                    // spinner show the item again with the changed adapter state.
                    daldaFenSettingsFragment.paymentStrategySpinner.selectPosition(selectedItemPosition, false, false);
                }
                break;
            case 6:
                BasicPrintingSettingsFragment basicPrintingSettingsFragment = (BasicPrintingSettingsFragment) target;
                // Settings are saved before updateViews so the views reflect what was stored.
                basicPrintingSettingsFragment.saveSettings();
                basicPrintingSettingsFragment.updateViews();
                break;
            case 7:
                CouponOverviewActivity activityX = (CouponOverviewActivity) target;
                // The flag is set before the reload, which then includes or excludes zero-amount
                // coupons.
                activityX.showZeroAmountEntries = isChecked;
                activityX.reloadCoupons(true);
                break;
            case 8:
                CreditOverviewActivity activityY = (CreditOverviewActivity) target;
                // The same ordering applies here: set the flag first, then reload the credit
                // overview with it.
                activityY.showZeroAmountEntries = isChecked;
                activityY.loadCreditOverview(true);
                break;
            default:
                CouponSettingsActivity activityZ = (CouponSettingsActivity) target;
                // Any unmatched kind ends here and only refreshes field visibility.
                activityZ.updateFieldVisibility();
        }
    }
}
