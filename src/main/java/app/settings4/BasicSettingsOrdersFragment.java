/*
 * Settings screen for external order sync. t() inflates the layout and binds the widgets,
 * onViewCreated renders the HTML help text, and y() shows or hides the order controls by licensed
 * feature 4 and fills them from SettingKey. x() writes every switch and both time pickers back
 * each time with no change check, so a value loaded by y() into a hidden control is written back
 * too. u() sets the widget fields to null, so x() and y() need t() to have bound them.
 */
package app.settings4;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.model.tse.UIUtility;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import ui.peripherals.DispatchCallback;

import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.pepperm.cashbox.demo.R;

public class BasicSettingsOrdersFragment extends androidx.fragment.app.b0_2
{

    /**
     * Widget fields, set in t() and set to null in u().
     */
    public SwitchWithLabel orderProcessingEnabledSwitch;
    public SwitchWithLabel orderNotificationsEnabledSwitch;
    public SwitchWithLabel orderVoucherPrintEnabledSwitch;
    public TextView licenseInfoText;
    public TextView orderProcessingSyncModeHelpText;
    public SwitchWithLabel orderPreviewPrintEnabledSwitch;
    public SwitchWithLabel orderAutoPayEnabledSwitch;
    public NumberPickerWithLabel defaultOrderDeliveryTime;
    public NumberPickerWithLabel defaultOrderPickupTime;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // The help text comes from a string resource holding HTML. It is passed to
        // UIUtility.setHtmlTextWithLinks together with a DispatchCallback built with code 15 and
        // this fragment.
        String descriptionHtml = getString(R.string.txt_ordersProcessingSyncModeHelpText);
        UIUtility.setHtmlTextWithLinks(orderProcessingSyncModeHelpText, descriptionHtml,
                new DispatchCallback(15, this));
    }

    @Override
    public View t(LayoutInflater inflater, ViewGroup container)
    {

        // Inflated without attaching to container; each cast must match the view type in the
        // layout or it throws ClassCastException.
        View view = inflater.inflate(R.layout.fragment_basicsettings_orders, container, false);
        licenseInfoText = (TextView) view.findViewById(R.id.licenseInfoText);
        orderProcessingSyncModeHelpText = (TextView) view.findViewById(R.id.orderProcessingSyncModeHelpText);
        orderProcessingEnabledSwitch = (SwitchWithLabel) view.findViewById(R.id.orderProcessingEnabledSwitch);
        orderNotificationsEnabledSwitch = (SwitchWithLabel) view.findViewById(R.id.orderNotificationsEnabledSwitch);
        orderVoucherPrintEnabledSwitch = (SwitchWithLabel) view.findViewById(R.id.orderVoucherPrintEnabledSwitch);
        orderPreviewPrintEnabledSwitch = (SwitchWithLabel) view.findViewById(R.id.orderPreviewPrintEnabledSwitch);
        orderAutoPayEnabledSwitch = (SwitchWithLabel) view.findViewById(R.id.orderAutoPayEnabledSwitch);

        defaultOrderDeliveryTime = (NumberPickerWithLabel) view.findViewById(R.id.defaultOrderDeliveryTime);
        defaultOrderPickupTime = (NumberPickerWithLabel) view.findViewById(R.id.defaultOrderPickupTime);
        return view;
    }

    /**
     * After this, x() and y() would throw NullPointerException until t() binds the widgets again.
     */
    @Override
    public void u()
    {
        a0 = true;
        licenseInfoText = null;
        orderProcessingSyncModeHelpText = null;
        orderProcessingEnabledSwitch = null;
        orderNotificationsEnabledSwitch = null;
        orderVoucherPrintEnabledSwitch = null;
        orderPreviewPrintEnabledSwitch = null;
        orderAutoPayEnabledSwitch = null;
        defaultOrderDeliveryTime = null;
        defaultOrderPickupTime = null;
    }

    /**
     * Writes the current state of every control, shown or hidden, in a fixed order; nothing is
     * checked here before writing.
     */
    @Override
    public void x()
    {
        a0 = true;
        SettingKey.SERVICE_SYNC_EXTERNAL_ORDERS_ENABLED.setBoolean(orderProcessingEnabledSwitch.isChecked(true));
        SettingKey.SERVICE_SYNC_EXTERNAL_ORDERS_NOTIFICATIONS_ENABLED.setBoolean(orderNotificationsEnabledSwitch.isChecked(true));
        SettingKey.SERVICE_SYNC_EXTERNAL_ORDERS_VOUCHER_PRINT_ENABLED.setBoolean(orderVoucherPrintEnabledSwitch.isChecked(true));
        SettingKey.SERVICE_SYNC_EXTERNAL_ORDERS_PREVIEW_PRINT_ENABLED
                .setBoolean(orderPreviewPrintEnabledSwitch.isChecked(true));

        SettingKey.SERVICE_SYNC_EXTERNAL_ORDERS_AUTO_PAY_ENABLED
                .setBoolean(orderAutoPayEnabledSwitch.isChecked(true));

        // The (int) cast drops any fractional part of the parsed value before it is widened to
        // long for storage.
        SettingKey.SERVICE_SYNC_EXTERNAL_ORDERS_DELIVERY_TIME
                .setLong((int) defaultOrderDeliveryTime.parseValue(true));

        SettingKey.SERVICE_SYNC_EXTERNAL_ORDERS_PICKUP_TIME.setLong((int) defaultOrderPickupTime.parseValue(true));
    }

    /**
     * Visibility is decided first. The values below are loaded in both branches, so hidden
     * controls still hold the stored settings that x() later writes back.
     */
    @Override
    public void y()
    {
        a0 = true;
        // With feature 4 the license info text is hidden and every order control shown; without it
        // only the info text stays visible.
        if (LicenseManager.hasLicensedFeature(4))
        {
            licenseInfoText.setVisibility(View.GONE);

            // The help text visibility is the one choice here that depends on stored sync settings
            // rather than on the license alone.
            int syncReceipts = SettingKey.SERVICE_SYNC_DIR_RECEIPTS.getInt();

            String sbGrantLockEntityTypes = SettingKey.SERVICE_SYNC_GRANTLOCK_ENTITYTYPES.getString();
            // help text is hidden only when receipt sync mode is 3 and entity types 101 and 110 are both grant-locked
            if ((syncReceipts == 3)
                    && sbGrantLockEntityTypes.contains(Integer.toString(101))
                    && sbGrantLockEntityTypes.contains(Integer.toString(110)))
            {
                orderProcessingSyncModeHelpText.setVisibility(View.GONE);
            }
            else
            {
                orderProcessingSyncModeHelpText.setVisibility(View.VISIBLE);
            }

            orderProcessingEnabledSwitch.setVisibility(View.VISIBLE);
            orderNotificationsEnabledSwitch.setVisibility(View.VISIBLE);
            orderVoucherPrintEnabledSwitch.setVisibility(View.VISIBLE);
            orderPreviewPrintEnabledSwitch.setVisibility(View.VISIBLE);
            orderAutoPayEnabledSwitch.setVisibility(View.VISIBLE);
            defaultOrderDeliveryTime.setVisibility(View.VISIBLE);
            defaultOrderPickupTime.setVisibility(View.VISIBLE);
        }
        else
        {
            licenseInfoText.setVisibility(View.VISIBLE);
            orderProcessingSyncModeHelpText.setVisibility(View.GONE);
            orderProcessingEnabledSwitch.setVisibility(View.GONE);
            orderNotificationsEnabledSwitch.setVisibility(View.GONE);
            orderVoucherPrintEnabledSwitch.setVisibility(View.GONE);
            orderPreviewPrintEnabledSwitch.setVisibility(View.GONE);
            orderAutoPayEnabledSwitch.setVisibility(View.GONE);
            defaultOrderDeliveryTime.setVisibility(View.GONE);
            defaultOrderPickupTime.setVisibility(View.GONE);
        }

        // Every switch gets its stored boolean and both pickers their stored int, with the same
        // trailing arguments for each.
        orderProcessingEnabledSwitch.setChecked(SettingKey.SERVICE_SYNC_EXTERNAL_ORDERS_ENABLED.getBoolean(), true);
        orderNotificationsEnabledSwitch.setChecked(SettingKey.SERVICE_SYNC_EXTERNAL_ORDERS_NOTIFICATIONS_ENABLED.getBoolean(),
                true);
        orderVoucherPrintEnabledSwitch.setChecked(SettingKey.SERVICE_SYNC_EXTERNAL_ORDERS_VOUCHER_PRINT_ENABLED.getBoolean(), true);
        orderPreviewPrintEnabledSwitch.setChecked(SettingKey.SERVICE_SYNC_EXTERNAL_ORDERS_PREVIEW_PRINT_ENABLED.getBoolean(),
                true);

        orderAutoPayEnabledSwitch.setChecked(SettingKey.SERVICE_SYNC_EXTERNAL_ORDERS_AUTO_PAY_ENABLED.getBoolean(), true);

        defaultOrderDeliveryTime.setValue(SettingKey.SERVICE_SYNC_EXTERNAL_ORDERS_DELIVERY_TIME.getInt(), false,
                true);
        defaultOrderPickupTime.setValue(SettingKey.SERVICE_SYNC_EXTERNAL_ORDERS_PICKUP_TIME.getInt(), false,
                true);
    }
}
