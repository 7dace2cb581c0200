/*
 * Reacts to spinner selections in a DaldaFenSettingsFragment according to a fixed id. Id 0 stores
 * the chosen OpenReceiptsAction as the default and shows the cancel-reason field only for CANCEL.
 * Id 1 replaces the fragment's payment strategy and rebuilds its view in paymentStrategyContainer
 * when a new strategy key is picked. Any other id asks the fragment to update the accounting edit
 * visibility.
 */
package app.settings4;

import android.view.View;
import android.view.ViewGroup;

import com.brideto.cashbox.view.general.SpinnerWithLabel;

import app.daldafen.OpenReceiptsAction;
import app.daldafen.PaymentStrategy;
import app.notification.OnSpinnerItemListener;
import app.settings3.SettingKey;

public final class SpinnerSelectListener implements OnSpinnerItemListener {
    public final DaldaFenSettingsFragment fragment;
    public final int id;

    public SpinnerSelectListener(DaldaFenSettingsFragment daldaFenSettingsFragment, int i) {
        this.id = i;
        this.fragment = daldaFenSettingsFragment;
    }

    @Override // app.notification.OnSpinnerItemListener
    public final void onItemSelected(SpinnerWithLabel spinnerWithLabel, View view, int i, long j) {
        switch (this.id) {
            case 0:
                // The position i indexes openReceiptsActions, so that list must follow the same
                // order as the spinner's items.
                OpenReceiptsAction openReceiptsAction = (OpenReceiptsAction) this.fragment.openReceiptsActions.get(i);
                // The enum constant's name is stored; for example, choosing CANCEL saves the
                // string "CANCEL".
                SettingKey.DALDAFEN_DEFAULT_OPEN_RECEIPTS_ACTION.setValue(openReceiptsAction.name(), true);
                if (openReceiptsAction.equals(OpenReceiptsAction.CANCEL)) {
                    // 0 is View.VISIBLE and 8 is View.GONE, so when hidden the field also gives up
                    // its layout space.
                    this.fragment.cancelReasonEditText.setVisibility(0);
                    return;
                } else {
                    this.fragment.cancelReasonEditText.setVisibility(8);
                    return;
                }
            case 1:
                // The spinner items are app.settings4.PaymentStrategy options carrying a
                // strategyKey, unlike the app.daldafen.PaymentStrategy held by the fragment. A
                // null item changes nothing.
                app.settings4.PaymentStrategy paymentStrategyOption = (app.settings4.PaymentStrategy) spinnerWithLabel.getAdapter().getItem(i);
                if (paymentStrategyOption != null) {
                    String str = paymentStrategyOption.strategyKey;
                    PaymentStrategy paymentStrategy2 = this.fragment.paymentStrategy;
                    // Only rebuild the settings view when a different strategy was chosen
                    if (paymentStrategy2 == null || !str.equals(paymentStrategy2.getName())) {
                        // The first selection, made while no strategy exists yet, always builds
                        // one from the key and the stored DALDAFEN_PAYMENT_STRATEGY_SETTINGS
                        // value.
                        this.fragment.paymentStrategy = PaymentStrategy.create(str, SettingKey.DALDAFEN_PAYMENT_STRATEGY_SETTINGS.getValue());
                        // Old views are removed first, so only the new strategy's view remains in
                        // the container.
                        this.fragment.paymentStrategyContainer.removeAllViews();
                        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the view fills the
                        // container's width and is only as tall as its content.
                        this.fragment.paymentStrategyContainer.addView(this.fragment.paymentStrategy.createView(this.fragment.H(), this.fragment.paymentStrategyContainer), new ViewGroup.LayoutParams(-1, -2));
                        return;
                    }
                    return;
                }
                return;
            default:
                this.fragment.updateAccountingEditVisibility();
                return;
        }
    }
}
