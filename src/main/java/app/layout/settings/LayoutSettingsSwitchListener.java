/*
 * Writes each switch's checked state straight into one boolean setting picked by the action
 * number, with no confirmation. Numbers 0 to 6, the values LayoutSettingsDialog passes, each map
 * to one display flag. Any other number toggles deposit handling instead.
 */
package app.layout.settings;

import android.widget.CompoundButton;

import app.async.ItemStatus;
import app.helper.DbUtility;
import app.product.ProductGroup;
import app.settings3.SettingKey;

public final class LayoutSettingsSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final int action;

    public LayoutSettingsSwitchListener(int action) {
        this.action = action;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (this.action) {
            case 0:
                SettingKey.SHOW_BY_PRODUCT_GROUPS.setBoolean(isChecked);
                return;
            case 1:
                SettingKey.SHOW_PRODUCT_NUMBER.setBoolean(isChecked);
                return;
            case 2:
                SettingKey.SHOW_PRODUCT_TEXT.setBoolean(isChecked);
                return;
            case 3:
                SettingKey.SHOW_PRODUCT_PRICES.setBoolean(isChecked);
                return;
            case 4:
                SettingKey.SHOW_PRODUCT_BALANCE.setBoolean(isChecked);
                return;
            case 5:
                SettingKey.SHOW_POSITION_QUANTITY_BUTTONS.setBoolean(isChecked);
                return;
            case 6:
                SettingKey.SHOW_CUSTOMER_IMAGE.setBoolean(isChecked);
                return;
            // Enabling deposit handling also calls setupDepositProducts. Disabling it sets product
            // group -100 to INVISIBLE, but only when the lookup returns a group whose id is not
            // -1.
            default:
                if (isChecked) {
                    SettingKey.ENABLE_DEPOSIT_HANDLING.setBoolean(true);
                    DbUtility.setupDepositProducts();
                    return;
                }
                SettingKey.ENABLE_DEPOSIT_HANDLING.setBoolean(false);
                ProductGroup productGroupById = ProductGroup.getById(-100L);
                if (productGroupById.id != -1L) {
                    productGroupById.setStatus(ItemStatus.INVISIBLE);
                }
                return;
        }
    }
}
