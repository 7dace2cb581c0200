/*
 * Binds a scanner driver picker, a status message, an EAN13 switch and a custom-patterns field,
 * and moves their values to and from SettingKey entries. loadSettings copies stored values into
 * the views and shows a camera-permission warning for the driver at ordinal 1, while saveSettings
 * writes back only the parts the user changed. A SelectionListener in mode 0 calls saveSettings
 * and then loadSettings on each driver choice; y reloads and x saves. The view fields are set in t
 * and set to null in u, so every other method needs t to have run and u not yet.
 */
package ui.peripherals;

import androidx.fragment.app.FragmentActivity;
import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import aavax.xml.stream.a_2;

import com.brideto.cashbox.view.general.DeviceDriverSelection;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.pepperm.cashbox.demo.R;

import app.db.CommonUtils;
import app.helper.DbUtility;
import listeners.LinkClickHandler;
import app.compat.DisplayProvider;
import scanner.ScannerDriver;
import app.settings3.AndroidVersion;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import app.model.tse.UIUtility;

public class ScannerSettingsFragment extends androidx.fragment.app.b0_2 {

  /**
   * Set by t and cleared by u; they are null outside that span.
   */
  public DeviceDriverSelection driverSelection;
  public TextView messageView;
  public SwitchWithLabel ean13Switch;
  public EditTextWithLabel customPatternsField;

  // Inflates the layout and binds the views.
  @Override
  public final View t(LayoutInflater inflater, ViewGroup container) {
    View rootView = inflater.inflate(R.layout.fragment_peripherals_scanner, container, false);
    messageView = (TextView) rootView.findViewById(R.id.messageTextView);
    driverSelection = (DeviceDriverSelection) rootView.findViewById(R.id.barcodeScannerDriverSelectionView);
    ean13Switch = (SwitchWithLabel) rootView.findViewById(R.id.inputProcessingEAN13Switch);
    customPatternsField = (EditTextWithLabel) rootView.findViewById(R.id.inputProcessingCustomScanPatterns);

    return rootView;
  }

  @Override
  public final void onViewCreated(View view, Bundle savedInstanceState) {
    messageView.setVisibility(View.GONE);
    // The picker offers the drivers in ScannerDriver declaration order.
    driverSelection.setDriverList(ScannerDriver.values());
    driverSelection.setDriverLabelText(j(R.string.lbl_driverType));
    driverSelection.setAddressLabelText(j(R.string.lbl_driverAddress));
    // Mode 0 makes each driver choice save and then reload, which also refreshes the camera
    // warning for the new driver.
    driverSelection.setDriverSelectListener(new SelectionListener(0, this));
  }

  public final void saveSettings() {
    // Type and address are written only when a driver is selected; with no selection the stored
    // pair is left as it was.
    if (driverSelection.hasSelection()) {
      SettingKey.BARCODE_SCANNER_DRIVER_TYPE.setValue(driverSelection.findSelectedItem(true).getDriverId(), true);
      SettingKey.BARCODE_SCANNER_DRIVER_ADDRESS.setValue(driverSelection.findAddress(true), true);
    }

    // INPUT_PROCESSING is rewritten only when the switch's dirty flag is set, so an untouched
    // switch leaves the stored string unchanged.
    if (ean13Switch.dirty) {
      // Removes every EAN13 substring and leaves its separator behind, e.g. "A;EAN13;B" becomes
      // "A;;B".
      String currentValue = SettingKey.INPUT_PROCESSING.getValue().replace("EAN13", "");
      if (ean13Switch.isChecked(true)) {
        currentValue = a_2.h(currentValue, ";EAN13");
      }
      // The doubled separator left by the removal is collapsed before storing, e.g. "A;;B" is
      // stored as "A;B".
      SettingKey.INPUT_PROCESSING.setValue(currentValue.replace(";;", ";"), true);
    }

    // The patterns setting is written only while the field reports a pending user edit.
    if (customPatternsField.pendingUserEdit) {
      CommonUtils.saveLabelText(customPatternsField, true, SettingKey.INPUT_PROCESSING_PATTERNS, true);
    }
  }

  public final void loadSettings() {
    driverSelection.setDriverType(SettingKey.BARCODE_SCANNER_DRIVER_TYPE.getValue());
    driverSelection.setAddress(SettingKey.BARCODE_SCANNER_DRIVER_ADDRESS.getValue());

    // The switch is on when EAN13 appears anywhere in INPUT_PROCESSING, the same substring test
    // that saveSettings uses when it removes the token.
    ean13Switch.setChecked(SettingKey.INPUT_PROCESSING.getValue().contains("EAN13"), true);

    customPatternsField.setTextKeepSelection(SettingKey.INPUT_PROCESSING_PATTERNS.getValue(), true);

    // The stored type is matched against each driver's driverName; an empty or unmatched value
    // leaves NONE.
    ScannerDriver scannerDriver = ScannerDriver.NONE;
    for (ScannerDriver sd : ScannerDriver.values()) {
      if (sd.driverName.equals(SettingKey.BARCODE_SCANNER_DRIVER_TYPE.getValue())) {
        scannerDriver = sd;
        break;
      }
    }

    // The warning is hidden before the check, so a warning from an earlier load goes away once the
    // driver or the permission changes.
    messageView.setVisibility(View.GONE);
    // The driver at ordinal 1 needs the camera permission.
    if (scannerDriver.ordinal() == 1) {
      // The warning shows only when the camera permission is denied.
      if (DisplayProvider.checkPermission(DbUtility.requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
        messageView.setVisibility(View.VISIBLE);
        messageView.setTextColor(UIUtility.getColorSafe(H(), R.color.ppm_red_normal));
        UIUtility.setHtmlTextWithLinks(messageView, j(R.string.txt_barcodescannerCameraPermissionWarning), new LinkClickHandler(29, this));
      }
    }
  }

  // Releases the view references.
  @Override
  public final void u() {
    a0 = true;
    // After these lines, saveSettings or loadSettings would dereference null views, so neither may
    // run once this method has run.
    messageView = null;
    driverSelection = null;
    ean13Switch = null;
    customPatternsField = null;
  }

  // Saves pending changes when the page is left.
  @Override
  public final void x() {
    a0 = true;
    saveSettings();
  }

  // Shows the license-dependent options and reloads the settings.
  @Override
  public final void y() {
    a0 = true;

    // Both options start hidden. They appear only when getLicensedCount returns exactly 2, and the
    // patterns field also needs a license version of at least VERSION_4_2.
    ean13Switch.setVisibility(View.GONE);
    customPatternsField.setVisibility(View.GONE);
    if (LicenseManager.getLicensedCount() == 2) {
      ean13Switch.setVisibility(View.VISIBLE);
      if (LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_4_2)) {
        customPatternsField.setVisibility(View.VISIBLE);
      }
    }
    // Values are loaded after the visibility setup, so hidden views still hold the current
    // settings.
    loadSettings();
  }

  /** The activity this fragment is shown in. */
  public final FragmentActivity getHostActivity() {
    return getActivity();
  }
}
