/*
 * Edits the NFC sensor settings, a driver type and an address chosen through a
 * DeviceDriverSelection. t inflates the layout and binds the two widgets. onViewCreated offers
 * every NfcSensorType and adds labels and a selection listener. y loads the stored type and
 * address, x saves them, and u clears the widget references. Each save first shuts down the driver
 * built from the currently stored settings, then writes the new selection only if it changed.
 */
package ui.peripherals;

import static app.settings3.SettingKey.*;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import app.ui.helpers.AppUtils;

import com.brideto.cashbox.view.general.DeviceDriverSelection;
import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.brideto.devicedriverlib.nfcsensor.NfcSensorType;
import com.pepperm.cashbox.demo.R;

public class NfcSensorSettingsFragment extends androidx.fragment.app.b0_2
{
    public DeviceDriverSelection deviceDriverSelection;
    public ImageView nfcSensorImageView;

    @Override
    public final View t(LayoutInflater inflater, ViewGroup container)
    {
        View savedInstanceView = inflater.inflate(R.layout.fragment_peripherals_nfcsensor, container, false);
        deviceDriverSelection = savedInstanceView.findViewById(R.id.nfcSensorDriverSelectionView);
        nfcSensorImageView = savedInstanceView.findViewById(R.id.nfcSensorImageView);

        return savedInstanceView;
    }


    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState)
    {
        deviceDriverSelection.setDriverList(NfcSensorType.values());
        deviceDriverSelection.setDriverLabelText(getString(R.string.lbl_driverType));
        deviceDriverSelection.setAddressLabelText(getString(R.string.lbl_driverAddress));
        // Selection changes go to a SelectionListener that holds this fragment.
        deviceDriverSelection.setDriverSelectListener(new SelectionListener(4, this));
    }

    @Override
    public final void u()
    {
        a0 = true;

        deviceDriverSelection = null;
        nfcSensorImageView = null;
    }


    @Override
    public final void x()
    {
        a0 = true;

        saveSettings();
    }


    @Override
    public final void y()
    {
        a0 = true;
        loadSettings();
    }

    /**
     * The driver built from the stored type and address, not the new selection, is shut down, and
     * this runs on every save even when nothing changed.
     */
    public final void saveSettings()
    {
        ((DeviceDriver) AppUtils.getNfcSensorDriver(NFCSENSOR_DRIVER_TYPE.getString(), NFCSENSOR_DRIVER_ADDRESS.getString())).shutdown();

        // Type and address are written together, and only when the selection reports a change; the
        // type is stored by its config key.
        if (deviceDriverSelection.hasChanged())
        {
            NFCSENSOR_DRIVER_TYPE.setString(deviceDriverSelection.getSelectedDriver(true).getConfigKey(), true);
            NFCSENSOR_DRIVER_ADDRESS.setString(deviceDriverSelection.getAddress(true), true);
        }
    }

    public final void loadSettings()
    {
        deviceDriverSelection.setSelectedDriver(NFCSENSOR_DRIVER_TYPE.getString());
        deviceDriverSelection.setAddress(NFCSENSOR_DRIVER_ADDRESS.getString());

        for (NfcSensorType nfcSensorType: NfcSensorType.values())
        {
            if (nfcSensorType.configKey.equals(NFCSENSOR_DRIVER_TYPE.getString()))
            {
            }
        }
        // The image view is hidden whatever driver is stored.
        nfcSensorImageView.setVisibility(View.GONE);
    }

}
