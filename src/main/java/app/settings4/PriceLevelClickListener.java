/*
 * Keeps three toggle buttons on an EditDialog acting as a single choice for a price level:
 * primary, inactive or hidden. Each listener instance is bound to one view through the viewType
 * selector, and onClick switches on it. Any other selector value asks the dialog to close through
 * closeIfValid. The default price level cannot be made inactive or hidden; trying it shows a toast
 * and undoes the press.
 */
package app.settings4;

import android.view.View;

import com.brideto.commonslib.view.ToggleButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

import app.dialogs2.EditDialog;
import app.product.PriceLevel;
import app.ui.helpers.AppUtils;

public final class PriceLevelClickListener implements View.OnClickListener {

    /**
     * Create a listener for the given dialog and view selector.
     */
    public PriceLevelClickListener(EditDialog parent, int viewSelector) {
        this.viewType = viewSelector;
        this.parent = parent;
    }

    /**
     * Identify which view this listener handles.
     */
    public final int viewType;
    /**
     * Dialog whose primaryView, inactiveOrColorView, hiddenOrShortcutView and textOrPriceLevel
     * fields are read on each click.
     */
    public final EditDialog parent;

    /**
     * Handle click for the pressed view.
     */
    @Override 
    public final void onClick(View view) {
        switch (viewType) {

            // Checking one button and unchecking the other two keeps exactly one state selected.
            case 0:
                ((ToggleButtonWithScaledImage) parent.primaryView).setChecked(true);
                ((ToggleButtonWithScaledImage) parent.inactiveOrColorView).setChecked(false);
                ((ToggleButtonWithScaledImage) parent.hiddenOrShortcutView).setChecked(false);
                break;

            case 1:
                // The default price level must stay active.
                if (PriceLevel.getDefault() == (PriceLevel) parent.textOrPriceLevel) {
                    // The check is a reference comparison with PriceLevel.getDefault(). Only the
                    // pressed button is unchecked, so the other buttons keep their earlier states.
                    AppUtils.showToast(parent.getContext(), R.string.txt_priceLevel_default_must_be_active);
                    ((ToggleButtonWithScaledImage) parent.inactiveOrColorView).setChecked(false);
                } else {
                    ((ToggleButtonWithScaledImage) parent.primaryView).setChecked(false);
                    ((ToggleButtonWithScaledImage) parent.inactiveOrColorView).setChecked(true);
                    ((ToggleButtonWithScaledImage) parent.hiddenOrShortcutView).setChecked(false);
                }
                break;

            case 2:

                // The default price level must stay active.
                if (PriceLevel.getDefault() == (PriceLevel) parent.textOrPriceLevel) {
                    // Same guard as case 1, applied to the hidden button.
                    AppUtils.showToast(parent.getContext(), R.string.txt_priceLevel_default_must_be_active);
                    ((ToggleButtonWithScaledImage) parent.hiddenOrShortcutView).setChecked(false);
                } else {
                    ((ToggleButtonWithScaledImage) parent.primaryView).setChecked(false);
                    ((ToggleButtonWithScaledImage) parent.inactiveOrColorView).setChecked(false);
                    ((ToggleButtonWithScaledImage) parent.hiddenOrShortcutView).setChecked(true);
                }
                break;

            default:

                // Any selector other than 0, 1 or 2 lands here, for example a confirm button.
                parent.closeIfValid();
                break;
        }
    }
}
