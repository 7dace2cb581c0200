/*
 * Settings screen for the scale: it shows the driver choice, a product image, and the tare and
 * display options, and stores them in SettingKey values. t inflates the layout and binds the view
 * fields. C fills the driver list and spinner and attaches listeners. y reloads every view from
 * settings through refreshViews. x writes changes back through saveSettings. u clears the view
 * fields, so saveSettings and refreshViews depend on the views bound between t and u. Which
 * options are visible follows the stored driver type: a full set for one driver key, a smaller set
 * for "DEBUG", and none for any other key.
 */
package ui.peripherals;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;

import androidx.fragment.app.b0_2;

import app.notification.IconTextAdapter;
import app.scale.ScaleDriverType;
import app.settings3.BrandConfig;
import app.settings3.SettingKey;

import com.brideto.cashbox.view.general.DeviceDriverSelection;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.commonslib.model.FilePermissionHelper;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.ListViewWithoutScrolling;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.brideto.devicedriverlib.drivers.DispatchConsumer;
import com.brideto.devicedriverlib.softwareupdates.SoftwareUpdateButton;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;

public class ScalePeripheralFragment extends b0_2
{
  /**
   * Created in s and passed to the software update button in refreshViews.
   */
  public FilePermissionHelper filePermissionHelper;

  public DeviceDriverSelection driverSelection;
  public ImageView scaleImageView;
  public SoftwareUpdateButton softwareUpdateButton;
  public ButtonWithScaledImage functionTestButton;

  // Optionen für die Gewichtsanzeige
  public SpinnerWithLabel scaleDisplayModeSpinner;

  // Optionen für vorkonfigurierte Tara-Gewichte
  public ViewGroup preConfiguredTareBox;
  public ListViewWithoutScrolling preConfiguredTareList;
  public ButtonWithScaledImage preConfiguredTareAddButton;

  // Optionen für das Setzen der Tara
  public SwitchWithLabel setTareSwitch;

  // Optionen für das Rücksetzen der Tara
  public SwitchWithLabel resetTareSwitch;

  // Optionen für die manuelle Tara-Eingabe
  public SwitchWithLabel manualTareSwitch;

  @Override
  public final void s(Bundle savedInstanceState) {
    super.s(savedInstanceState);
     filePermissionHelper = FilePermissionHelper.create(F(), new DispatchConsumer(14, this));
  }

  @Override
  public final View t(LayoutInflater inflater, ViewGroup container) {
    // These lookups fill the view fields, which stay null outside the span between t and u.
    View v =  inflater.inflate(R.layout.fragment_peripherals_scale, container, false);
    driverSelection = v.findViewById(R.id.scaleDriverSelectionView);
    scaleImageView = v.findViewById(R.id.scaleImageView);
    softwareUpdateButton = v.findViewById(R.id.softwareUpdateBtn);
    functionTestButton = v.findViewById(R.id.functionTestBtn);
    scaleDisplayModeSpinner = v.findViewById(R.id.scaleDisplayModeSpinner);
    preConfiguredTareBox = v.findViewById(R.id.preConfiguredTareBox);
    preConfiguredTareList = v.findViewById(R.id.preConfiguredTareListView);
    preConfiguredTareAddButton = v.findViewById(R.id.preConfiguredTareAddBtn);
    setTareSwitch = v.findViewById(R.id.setTareSwitch);
    resetTareSwitch = v.findViewById(R.id.resetTareSwitch);
    manualTareSwitch = v.findViewById(R.id.manualTareSwitch);
    return v;
  }

  @Override
  public final void u() {
    // Clearing the view fields drops every view reference; saveSettings or refreshViews would fail
    // on null fields if called after this.
    a0 = true;
    driverSelection = null;
    scaleImageView = null;
    softwareUpdateButton = null;
    functionTestButton = null;
    scaleDisplayModeSpinner = null;
    preConfiguredTareBox = null;
    preConfiguredTareList = null;
    preConfiguredTareAddButton = null;
    setTareSwitch = null;
    resetTareSwitch = null;
    manualTareSwitch = null;
  }

  @Override
  public final void C( View view, Bundle savedInstanceState) {
    // Every ScaleDriverType value is offered in the driver list.
    driverSelection.setDriverList( ScaleDriverType.values());
    driverSelection.setDriverLabelText(j(R.string.lbl_driverType));
    driverSelection.setAddressLabelText(j(R.string.lbl_driverAddress));
    driverSelection.setDriverSelectListener(new SelectionListener(5, this));
    functionTestButton.setOnClickListener( new ActionClickListener(this, 0) );

    // Spinner positions match the stored SCALE_DISPLAY_MODE value that refreshViews selects by
    // index: 0 is on demand and 1 is always.
    ArrayList<String> scaleModeArray = new ArrayList<>();
    scaleModeArray.add(0, j(R.string.lbl_scaleDisplayModeOnDemand) );
    scaleModeArray.add(1, j(R.string.lbl_scaleDisplayModeAlways) );
    IconTextAdapter scaleModeAdapter = new IconTextAdapter(H(), scaleModeArray);
    scaleDisplayModeSpinner.setAdapter( scaleModeAdapter);
    scaleDisplayModeSpinner.setOnItemSelectedListener(new DispatchCallback(1, this));

    preConfiguredTareAddButton.setOnClickListener( new ActionClickListener(this, 1) );
  }

  @Override
  public final void x() {
    a0 = true;
    // Saving here writes pending edits each time x runs.
    saveSettings();
  }

  @Override
  public final void y() {
    a0 = true;
    // Reloading here replaces any unsaved view state with the stored settings.
    refreshViews();
  }

  /**
   * Driver type and address are written together, and only when the driver selection reports a
   * change. Each switch is written only when its dirty flag is set.
   */
  public final void saveSettings()
  {
    // only values the user actually changed are written back
    if( driverSelection.hasChanged())
    {
      SettingKey.SCALE_DRIVER_TYPE.setStringValue( driverSelection.getSelectedDriver(true).getKey(), true);
      SettingKey.SCALE_DRIVER_ADDRESS.setStringValue( driverSelection.getAddress(true), true);
    }

    if( setTareSwitch.dirty) {
      SettingKey.SCALE_SET_TARE_ENABLED.setBooleanValue( setTareSwitch.getValue(true) );
    }

    if( resetTareSwitch.dirty) {
      SettingKey.SCALE_RESET_TARE_ENABLED.setBooleanValue( resetTareSwitch.getValue(true) );
    }

    if( manualTareSwitch.dirty) {
      SettingKey.SCALE_MANUAL_TARE_ENABLED.setBooleanValue( manualTareSwitch.getValue(true) );
    }

    // The tare list is written on every save, changed or not. Because it goes through
    // toConfigString, a stored value with zero weights comes back without them.
    ListAdapter adapter1 = preConfiguredTareList.getAdapter();
    // The instanceof check also skips a null adapter, which is the case until refreshViews has set
    // one.
    if( adapter1 instanceof PreConfiguredTareAdapter)
    {
      String configString = ((PreConfiguredTareAdapter) adapter1).toConfigString();
      SettingKey.SCALE_FIX_TARE_CONFIG.setStringValue(configString, true);
    }
  }

  public final void refreshViews()
  {
    driverSelection.selectDriver(SettingKey.SCALE_DRIVER_TYPE.getStringValue());
    driverSelection.setAddress(SettingKey.SCALE_DRIVER_ADDRESS.getStringValue());

    scaleDisplayModeSpinner.setSelection(SettingKey.SCALE_DISPLAY_MODE.getIntValue(), false, true);
    // A new adapter is built on every refresh, so unsaved list edits and the selected row are
    // discarded.
    preConfiguredTareList.setAdapter( new PreConfiguredTareAdapter(SettingKey.SCALE_FIX_TARE_CONFIG.getStringValue()) );

    setTareSwitch.setValue(SettingKey.SCALE_SET_TARE_ENABLED.getBooleanValue(), true);
    resetTareSwitch.setValue(SettingKey.SCALE_RESET_TARE_ENABLED.getBooleanValue(), true);
    manualTareSwitch.setValue(SettingKey.SCALE_MANUAL_TARE_ENABLED.getBooleanValue(), true);

    String scaleImageUrl = "";
    // The loop looks for the image URL of the stored driver key; if no type matches, the URL stays
    // empty and the image is hidden.
    for( ScaleDriverType driverType: ScaleDriverType.values()) {
      if( driverType.key.equals(SettingKey.SCALE_DRIVER_TYPE.getStringValue()))
      {
        scaleImageUrl = driverType.imageUrl;
      }
    }
    if( scaleImageUrl.length() > 0) {
      scaleImageView.setVisibility( View.VISIBLE );
      scaleImageView.setImageBitmap(app.files2.ImageHelper.loadImage( scaleImageView.getContext(), scaleImageUrl, -1, -1, true));
    }
    else {
      scaleImageView.setVisibility( View.GONE );
    }

    // Everything is hidden first, so a driver without its own branch below shows none of these
    // options.
    softwareUpdateButton.setVisibility( View.GONE );
    functionTestButton.setVisibility( View.GONE );
    scaleDisplayModeSpinner.setVisibility( View.GONE );
    preConfiguredTareBox.setVisibility( View.GONE );
    setTareSwitch.setVisibility( View.GONE );
    resetTareSwitch.setVisibility( View.GONE );
    manualTareSwitch.setVisibility( View.GONE );

    if( SettingKey.SCALE_DRIVER_TYPE.getStringValue().equals("ScaleNativeSunmiS2")) {
      // The update button is configured and refreshed only for this driver, the only branch that
      // shows it.
      softwareUpdateButton.setVisibility( View.VISIBLE );
      softwareUpdateButton.configure(j(R.string.lbl_install), SettingKey.INSTALL_SERVER_BASEURL.getStringValue(), SettingKey.TRUSTED_SERVER_CERTIFICATES.getStringValue(), BrandConfig.getAddon2Package(), null, null, filePermissionHelper, null);
      softwareUpdateButton.refreshState();
      functionTestButton.setVisibility( View.VISIBLE );
      scaleDisplayModeSpinner.setVisibility( View.VISIBLE );
      preConfiguredTareBox.setVisibility( View.VISIBLE );
      setTareSwitch.setVisibility( View.VISIBLE );
      resetTareSwitch.setVisibility( View.VISIBLE );
      manualTareSwitch.setVisibility( View.VISIBLE );
    }
    else if( SettingKey.SCALE_DRIVER_TYPE.getStringValue().equals("DEBUG")) {
      // DEBUG shows the test button, the spinner, the tare list and the manual tare switch, but
      // not the update button or the set and reset tare switches.
      functionTestButton.setVisibility( View.VISIBLE );
      scaleDisplayModeSpinner.setVisibility( View.VISIBLE );
      preConfiguredTareBox.setVisibility( View.VISIBLE );
      manualTareSwitch.setVisibility( View.VISIBLE );
    }
  }
}
