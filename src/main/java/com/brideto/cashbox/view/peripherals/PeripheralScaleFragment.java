/*
 * Shows and edits the scale peripheral settings: the driver type and address, a fixed tare
 * configuration and a display mode, plus an image of the selected scale. loadSettings copies the
 * stored settings into the widgets and runs on activity creation, on resume and after each driver
 * change. saveSettings writes back only the widgets the user modified, and runs on pause, on a
 * driver change and before the function test. The software update, function test and tare controls
 * are shown only when the stored driver type is the Sunmi S2 one. The nested activity starts a
 * weighing on the scale for a function test and stops it when closed.
 */
package com.brideto.cashbox.view.peripherals;

import app.notification.OnSpinnerItemListener;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.scale.ScaleDriverType;
import com.brideto.cashbox.model.devices.scale.ScaleManager;
import com.brideto.cashbox.view.general.DeviceDriverSelection;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.devicedriverlib.softwareupdates.SoftwareUpdateButton;
import com.pepperm.cashbox.demo.R;

import app.files2.ImageHelper;

import app.model.tse.UIUtility;

import app.settings3.SettingKey;
import appconfig.BuildChannel;

import app.model.tse.BaseActivity;

import adapters.DriverSettings;

public class PeripheralScaleFragment extends Fragment {
    private DeviceDriverSelection driverSelection;
    private ImageView scaleImage;

    private SoftwareUpdateButton softwareUpdateButton;
    private ButtonWithScaledImage functionTestButton;
    private EditTextWithLabel fixTaraConfig;
    private SpinnerWithLabel displayModeSpinner;

    private void updateSoftwareUpdateVisibility() {
        // Reads the stored driver type rather than the widget's selection, so a new choice must be
        // saved before this runs to affect visibility.
        String driverType = SettingKey.SCALE_DRIVER_TYPE.getString();
        if (driverType.equals(ScaleDriverType.NATIVE_SUNMI_S2.getDriverId())) {
            softwareUpdateButton.setVisibility(View.VISIBLE);
            // The button is configured with the install server and certificates before
            // checkForUpdates, which needs these values.
            softwareUpdateButton.configure(SettingKey.INSTALL_SERVER_BASEURL.getString(), SettingKey.TRUSTED_SERVER_CERTIFICATES.getString(), BuildChannel.getCurrent(), "release", null);
            softwareUpdateButton.checkForUpdates();

            functionTestButton.setVisibility(View.VISIBLE);
            fixTaraConfig.setVisibility(View.VISIBLE);
            // The display mode spinner is hidden in both branches.
            displayModeSpinner.setVisibility(View.GONE);
        } else {
            softwareUpdateButton.setVisibility(View.GONE);
            functionTestButton.setVisibility(View.GONE);
            fixTaraConfig.setVisibility(View.GONE);
            displayModeSpinner.setVisibility(View.GONE);
        }
    }

    private void saveSettings() {
        // Only modified values are written, so untouched widgets do not overwrite stored settings.
        if (driverSelection.isModified()) {
            SettingKey.SCALE_DRIVER_TYPE.setString(driverSelection.getSelectedDriver(true).getId());
            SettingKey.SCALE_DRIVER_ADDRESS.setString(driverSelection.getAddress(true));
        }
        if (fixTaraConfig.isModified()) {
            SettingKey.SCALE_FIX_TARE_CONFIG.setString(fixTaraConfig.getTextSilently(true).toString());
        }
    }

    private void loadSettings() {
        driverSelection.setSelectedDriver(SettingKey.SCALE_DRIVER_TYPE.getString(), true);
        driverSelection.setAddress(SettingKey.SCALE_DRIVER_ADDRESS.getString(), true);
        fixTaraConfig.setTextValue(SettingKey.SCALE_FIX_TARE_CONFIG.getString(), true);
        // Maps the stored display mode id to a spinner position through the adapter, so the
        // DriverSettings adapter must be set before the first loadSettings.
        displayModeSpinner.setSelection(((DriverSettings)displayModeSpinner.getAdapter()).getPositionForId(SettingKey.SCALE_DISPLAY_MODE.getInt()), false, true);

        // Finds the image of the stored driver type; if several ids matched, the last would win,
        // and with no match the path stays empty and the image is hidden.
        ScaleDriverType[] driverTypes = ScaleDriverType.values();
        String scaleImagePath = "";
        for (ScaleDriverType scaleDriverType : driverTypes) {
            if (scaleDriverType.getDriverId().equals(SettingKey.SCALE_DRIVER_TYPE.getString())) {
                scaleImagePath = scaleDriverType.imageUrl;
            }
        }
        if (scaleImagePath.length() > 0) {
            scaleImage.setVisibility(View.VISIBLE);
            scaleImage.setImageBitmap(ImageHelper.loadImage(getView().getContext(), scaleImagePath, -1, -1, false));
        } else {
            scaleImage.setVisibility(View.GONE);
        }
        updateSoftwareUpdateVisibility();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView() returns the layout inflated in onCreateView, which has already run by this
        // callback.
        driverSelection = (DeviceDriverSelection) getView().findViewById(R.id.scaleDriverSelectionView);
        scaleImage = (ImageView) getView().findViewById(R.id.scaleImageView);
        softwareUpdateButton = (SoftwareUpdateButton) getView().findViewById(R.id.softwareUpdateBtn);
        functionTestButton = (ButtonWithScaledImage) getView().findViewById(R.id.functionTestBtn);
        fixTaraConfig = (EditTextWithLabel) getView().findViewById(R.id.scaleFixTaraConfig);
        displayModeSpinner = (SpinnerWithLabel) getView().findViewById(R.id.scaleDisplayModeSpinner);

        driverSelection.setDriverList(ScaleDriverType.values());
        driverSelection.setDriverLabelText(getString(R.string.lbl_driverType));
        driverSelection.setAddressLabelText(getString(R.string.lbl_driverAddress));
        // Saves first and then reloads, so loadSettings sees the newly chosen driver and refreshes
        // the image and the visible controls.
        driverSelection.setDriverSelectListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                saveSettings();
                loadSettings();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        functionTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores pending edits before the test activity starts.
                saveSettings();
                Intent intent = new Intent(PeripheralScaleFragment.this.getView().getContext(), FunctionTestActivity.class);
                PeripheralScaleFragment.this.startActivity(intent);
            }
        });
        // The adapter must be set here, before loadSettings at the end of this method asks it for
        // a position.
        displayModeSpinner.setAdapter(new DriverSettings(getView().getContext()));
        displayModeSpinner.setOnItemSelectedListener(new OnSpinnerItemListener() {
            @Override
            public void onItemSelected(SpinnerWithLabel spinnerWithLabel, View v, int position, long id) {
                // Stores the item id, not the position, cast from long to int, matching the lookup
                // by id in loadSettings.
                SettingKey.SCALE_DISPLAY_MODE.setInt((int)id);
            }
        });
        loadSettings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_peripherals_scale, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveSettings();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadSettings();
    }

    /**
     * Activity that runs the scale function test
     */
    public static class FunctionTestActivity extends BaseActivity {
        /**
         * Builds a full-screen black layout holding one centered close button, then starts a
         * weighing in kilograms titled with the function test label.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            RelativeLayout rootLayout = new RelativeLayout(this);
            rootLayout.setGravity(Gravity.CENTER);
            rootLayout.setBackgroundColor(UIUtility.getColorSafe(this, R.color.my_black));
            rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            Button cancelButton = new Button(this);
            cancelButton.setText(R.string.lbl_close);
            cancelButton.setBackground(UIUtility.getDrawableSafe(this, R.drawable.background_simplebutton_neutral));
            cancelButton.setCompoundDrawables(UIUtility.getDrawableSafe(this, R.drawable.close16), null, null, null);
            cancelButton.setPadding(
                    UIUtility.dpToPxWithContext(this, 30),
                    UIUtility.dpToPxWithContext(this, 10),
                    UIUtility.dpToPxWithContext(this, 30),
                    UIUtility.dpToPxWithContext(this, 10));
            cancelButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stops the weighing before finishing, so no weighing is left running after
                    // the screen closes.
                    ScaleManager.getInstance().stopWeighing(FunctionTestActivity.this, false);
                    FunctionTestActivity.this.finish();
                }
            });
            rootLayout.addView(cancelButton);

            setContentView(rootLayout);
            // Starts only after the content view is set, passing the stored currency setting.
            ScaleManager.getInstance().startWeighing(this,"kg", getString(R.string.lbl_functionTest), 1.5d, SettingKey.CURRENCY.getString(), null);
        }

    }
}
