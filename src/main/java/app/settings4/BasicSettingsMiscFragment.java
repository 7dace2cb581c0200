/*
 * Binds and drives a settings screen for security handling, passwords, business-day shift, default
 * warehouse, deposit handling, backups, fullscreen, sound volumes, notification sound and app
 * theme. t inflates the layout and keeps every control in a field, and C wires listeners, adapters
 * and picker limits. loadSettings copies SettingKey values into the controls and ends with
 * updateVisibility; saveSettings writes back only controls whose change flag is set, and y and x
 * call them. startPasswordActivity opens PasswordActivity, and q stores the result for request
 * codes 301 to 304 and reloads the screen. u clears all view fields, so the load, save and
 * visibility methods need the fields bound by t.
 */
package app.settings4;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.brideto.cashbox.view.general.DirectorySelectionView;
import com.brideto.cashbox.view.general.PasswordActivity;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.brideto.commonslib.view.SeekBarWithLabel;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.pepperm.cashbox.demo.R;

import app.notification.IconTextAdapter;
import app.layout.settings.LayoutSettingsSwitchListener;
import app.model.tse.SeekBarListener;
import app.model.tse.UIUtility;
import app.helper.CashboxUtils;
import app.log.LicenseType;
import app.receipt.Balance;
import app.settings3.AndroidVersion;
import app.settings3.BrandConfig;
import app.settings3.EntityType;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import scanner.ActionDispatcher;

import java.io.File;

public class BasicSettingsMiscFragment extends androidx.fragment.app.b0_2 {

  public SpinnerWithLabel securityHandlingSpinner;
  public SelectionButtonWithLabel screenLockPasswordBtn;
  public TextView screenLockPasswordWarningView;
  public SelectionButtonWithLabel settingsPasswordBtn;
  public TextView settingsPasswordWarningView;
  public SelectionButtonWithLabel statisticsPasswordBtn;
  public SelectionButtonWithLabel posEditPasswordBtn;
  public TextView userMgmtHintView; // hint on missing lic for user mgmt
  public SwitchWithLabel userMgmtMultiUserSwitch;
  public NumberPickerWithLabel businessDayShiftHoursPicker;
  public SelectionButtonWithLabel defaultWarehouseBtn;
  public ButtonWithScaledImage couponSettingsBtn;
  public SwitchWithLabel enableDepositHandlingSwitch;
  public DirectorySelectionView backupDirectorySelection;
  public NumberPickerWithLabel maxBackupCountPicker;
  public TextView backupWarningView;
  public SwitchWithLabel enableFullscreenSwitch;
  public SeekBarWithLabel audioVolumeSuccessSlider;
  public SeekBarWithLabel audioVolumeErrorSlider;
  public SwitchWithLabel enableNotificationSoundSwitch;
  public SpinnerWithLabel themeSpinner;

  /**
   * One listener instance serves both volume sliders, which C attaches to it; it is built with the
   * constant 1 and this fragment.
   */
  public final SeekBarListener seekBarChangeListener = new SeekBarListener(1, this);

  @Override
  public final View t(LayoutInflater inflater, ViewGroup container) {
    // The root is inflated with attachToRoot false, so it is not added to container here; each
    // control found below is kept in a field that u later sets back to null.
    View view = inflater.inflate(R.layout.fragment_basicsettings_misc, container, false);

    securityHandlingSpinner = view.findViewById(R.id.securityHandlingSpinner);
    userMgmtHintView = view.findViewById(R.id.userMgmtHintTextView);
    userMgmtMultiUserSwitch = view.findViewById(R.id.userMgtMultiUserSwitch);
    screenLockPasswordBtn = view.findViewById(R.id.screenLockPasswordBtn);
    screenLockPasswordWarningView = view.findViewById(R.id.screenLockPasswordWarningTextView);
    settingsPasswordBtn = view.findViewById(R.id.settingsPasswordBtn);
    settingsPasswordWarningView = view.findViewById(R.id.settingsPasswordWarningTextView);
    statisticsPasswordBtn = view.findViewById(R.id.statisticsPasswordBtn);
    posEditPasswordBtn = view.findViewById(R.id.posEditPasswordBtn);
    businessDayShiftHoursPicker = view.findViewById(R.id.businessDayShiftHoursPicker);
    defaultWarehouseBtn = view.findViewById(R.id.defaultWarehouseBtn);
    couponSettingsBtn = view.findViewById(R.id.couponSettingsBtn);
    enableDepositHandlingSwitch = view.findViewById(R.id.enableDepositHandlingSwitch);
    backupDirectorySelection = view.findViewById(R.id.backupDirectorySelection);
    maxBackupCountPicker = view.findViewById(R.id.maxBackupCountPicker);
    backupWarningView = view.findViewById(R.id.backupWarningTextView);
    enableFullscreenSwitch = view.findViewById(R.id.enableFullscreen);
    audioVolumeSuccessSlider = view.findViewById(R.id.audioVolumeSuccessSound);
    audioVolumeErrorSlider = view.findViewById(R.id.audioVolumeErrorSound);
    enableNotificationSoundSwitch = view.findViewById(R.id.enableNotificationSound);
    themeSpinner = view.findViewById(R.id.themeSpinner);

    return view;
  }

  @Override
  public final void C(View view, Bundle savedInstanceState) {
    enableDepositHandlingSwitch.setOnCheckedChangeListener(new LayoutSettingsSwitchListener(7));
    // The coupon button, the four password buttons and backupWarningView all share
    // SettingsClickListener, each with its own action number from 0 to 5.
    couponSettingsBtn.setOnClickListener(new SettingsClickListener(this, 1));
    // Multiselect is switched off on the next line because saveSettings stores the id of a single
    // getSelectedEntity result as WAREHOUSE_DEFAULT_ID.
    defaultWarehouseBtn.setupEntities(
        EntityType.BALANCE, Balance.listCoupons(true), Balance.findById(-1L));
    defaultWarehouseBtn.setMultiselect(false);

    // Spinner positions 0, 1 and 2 map to none, password and user; SECURITY_HANDLING stores that
    // position, and updateVisibility treats 1 as password mode and 2 as user mode.
    int[] securityHandlingStringIds =
        new int[] {
          R.string.txt_securityHandling_none,
          R.string.txt_securityHandling_password,
          R.string.txt_securityHandling_user
        };
    securityHandlingSpinner.setAdapter(new IconTextAdapter(this.H(), securityHandlingStringIds));
    securityHandlingSpinner.setOnItemSelectedListener(new SettingsChangeListener(this, 1));
    screenLockPasswordBtn.setOnClickListener(new SettingsClickListener(this, 2));
    settingsPasswordBtn.setOnClickListener(new SettingsClickListener(this, 3));
    statisticsPasswordBtn.setOnClickListener(new SettingsClickListener(this, 4));
    posEditPasswordBtn.setOnClickListener(new SettingsClickListener(this, 5));

    audioVolumeSuccessSlider.setOnSeekBarChangeListener(seekBarChangeListener);
    audioVolumeErrorSlider.setOnSeekBarChangeListener(seekBarChangeListener);

    // A null bound on the SettingKey means no limit: the minimum falls back to 0 and the maximum
    // to Integer.MAX_VALUE, and BACKUP_MAX_COUNT below follows the same rule.
    businessDayShiftHoursPicker.setMinValue(
        SettingKey.BUSINESS_DAY_SHIFT_HOURS.minValue == null
            ? 0
            : SettingKey.BUSINESS_DAY_SHIFT_HOURS.minValue);
    businessDayShiftHoursPicker.setMaxValue(
        SettingKey.BUSINESS_DAY_SHIFT_HOURS.maxValue == null
            ? Integer.MAX_VALUE
            : SettingKey.BUSINESS_DAY_SHIFT_HOURS.maxValue);
    // On small screens the shift-by prefix is dropped, so only the value and the hours suffix
    // remain.
    if (UIUtility.isSmallScreen(this.H())) {
      businessDayShiftHoursPicker.setPrefixText("");
    } else {
      businessDayShiftHoursPicker.setPrefixText(j(R.string.lbl_shiftBy));
    }
    businessDayShiftHoursPicker.setSuffixText(j(R.string.lbl_hours));
    businessDayShiftHoursPicker.setStepSize(1);
    businessDayShiftHoursPicker.setNumberOfAllowedDecimalPlaces(0);
    businessDayShiftHoursPicker.setOnValueChangedListener(new SettingsChangeListener(this, 2));
    // Fills the label from the picker's current value; loadSettings sets the stored value later
    // and calls this again.
    updateBusinessDayLabel();

    maxBackupCountPicker.setMinValue(
        SettingKey.BACKUP_MAX_COUNT.minValue == null
            ? 0
            : SettingKey.BACKUP_MAX_COUNT.minValue);
    maxBackupCountPicker.setMaxValue(
        SettingKey.BACKUP_MAX_COUNT.maxValue == null
            ? Integer.MAX_VALUE
            : SettingKey.BACKUP_MAX_COUNT.maxValue);
    // Only this picker gets setLimitsEnabled(true); the business-day picker gets a minimum and a
    // maximum but no such call.
    maxBackupCountPicker.setLimitsEnabled(true);
    maxBackupCountPicker.setNumberOfAllowedDecimalPlaces(0);
    maxBackupCountPicker.setStepSize(1);
    backupWarningView.setOnClickListener(new SettingsClickListener(this, 0));

    // directorySelectionListener is a field initialised at construction, so it is already set here
    // even though it is declared further down.
    backupDirectorySelection.setOnSelectionChangedListener(directorySelectionListener);

    // The adapter lists BrandConfig.SUPPORTED_LICENSES, and loadSettings finds the stored theme
    // among those items by key.
    themeSpinner.setAdapter(new ThemeSpinnerAdapter(this.H()));
    themeSpinner.setOnItemSelectedListener(new SettingsChangeListener(this, 0));
  }

  /**
   * Builds the business-day range from the shift hours, cut to int. Example: value 0 gives
   * businessDay: 0:00 - 24:00 oclock, and value 4 gives businessDay: today 4:00 - tomorrow 4:00
   * oclock, where the named parts are the localized strings.
   */
  public final void updateBusinessDayLabel() {
    String startTimeText =
        (businessDayShiftHoursPicker.getValue(false) == 0 ? "" : j(R.string.lbl_today) + " ")
            + (int) businessDayShiftHoursPicker.getValue(false)
            + ":00";
    String endTimeText =
        businessDayShiftHoursPicker.getValue(false) == 0
            ? "24:00"
            : j(R.string.lbl_tomorrow)
                + " "
                + (int) businessDayShiftHoursPicker.getValue(false)
                + ":00";
    businessDayShiftHoursPicker.setLabel(
        j(R.string.lbl_businessDay)
            + ": "
            + startTimeText
            + " - "
            + endTimeText
            + " "
            + j(R.string.lbl_oclock));
  }

  /**
   * Pushes every stored SettingKey value into its control and then decides visibility; q calls
   * this again after each new password so the button text and warnings refresh.
   */
  public final void loadSettings() {
    securityHandlingSpinner.setSelection(SettingKey.SECURITY_HANDLING.getInt(), false, true);
    // The hint text depends on licensed feature 3; updateVisibility makes the same choice again
    // when feature 2 is licensed and security handling is 2.
    if (LicenseManager.hasLicensedFeature(3)) {
      userMgmtHintView.setText(R.string.txt_securityHandling_userFeatureHint);
    } else {
      userMgmtHintView.setText(R.string.txt_securityHandling_userFeatureMissing);
    }
    userMgmtMultiUserSwitch.setChecked(SettingKey.QUICK_USER_SWITCH.getBoolean(), true);

    // lock password
    screenLockPasswordBtn.setText(
        CashboxUtils.maskWithBullets(SettingKey.LOCK_PASSWORD.getString()));

    // settings password
    settingsPasswordBtn.setText(
        CashboxUtils.maskWithBullets(SettingKey.SETTINGS_PASSWORD.getString()));

    // statistics password
    statisticsPasswordBtn.setText(
        CashboxUtils.maskWithBullets(SettingKey.STATISTICS_PASSWORD.getString()));

    // receipt edit password
    posEditPasswordBtn.setText(
        CashboxUtils.maskWithBullets(SettingKey.RECEIPTEDIT_PASSWORD.getString()));

    // day start offset
    businessDayShiftHoursPicker.setValue(SettingKey.BUSINESS_DAY_SHIFT_HOURS.getInt(), false, true);
    // Refreshes the label for the stored value just set on the picker.
    updateBusinessDayLabel();

    // warehouse
    defaultWarehouseBtn.setSelectedEntity(Balance.findById(SettingKey.WAREHOUSE_DEFAULT_ID.getLong()));

    // deposit handling
    enableDepositHandlingSwitch.setChecked(SettingKey.ENABLE_DEPOSIT_HANDLING.getBoolean(), true);

    // backup directory
    backupDirectorySelection.setDirectory(SettingKey.BACKUP_DIRECTORY.getString());
    maxBackupCountPicker.setValue(SettingKey.BACKUP_MAX_COUNT.getInt(), false, true);
    String backupDirectory = SettingKey.BACKUP_DIRECTORY.getString();

    // An empty message means no warning, and updateVisibility shows backupWarningView only when
    // this text is non-empty.
    String messageText = "";
    // The directory is checked only while the selector is visible, which reflects the last
    // updateVisibility pass or, on first load, the layout's initial state, because
    // updateVisibility runs only at the end of this method.
    if (backupDirectorySelection.getVisibility() == View.VISIBLE && backupDirectory != null) {
      File checkDir = new File(backupDirectory);
      // The message is set if the path is missing, is not a directory, or cannot be read or
      // written; $1 becomes the directory path and $2 the package name string.
      if (!checkDir.exists() || !checkDir.isDirectory() || !checkDir.canRead() || !checkDir.canWrite()) {
        messageText =
            j(R.string.txt_directoryNotReadable)
                .replace("$1", SettingKey.BACKUP_DIRECTORY.getString())
                .replace("$2", "com.pepperm.cashbox.demo");
      }
    }
    backupWarningView.setText(messageText);

    // Fullscreen switch
    enableFullscreenSwitch.setChecked(SettingKey.ENABLE_FULLSCREEN.getBoolean(), true);

    // Volume
    audioVolumeSuccessSlider.setProgress(SettingKey.AUDIO_VOLUME_SUCCESS_SOUND.getInt());
    audioVolumeErrorSlider.setProgress(SettingKey.AUDIO_VOLUME_ERROR_SOUND.getInt());

    // Notification Sound
    enableNotificationSoundSwitch.setChecked(SettingKey.ENABLE_NOTIFICATION_SOUND.getBoolean(), true);

    // Apps Theme
    ThemeSpinnerAdapter adapter = (ThemeSpinnerAdapter) themeSpinner.getAdapter();
    // Looks for the adapter position whose key equals the stored theme's key; if none matches,
    // selectedPosition stays -1 and that value is passed to setSelection.
    LicenseType theme = BrandConfig.findLicenseByKey(SettingKey.APP_THEME.getString());
    int selectedPosition = -1;
    for (int i = 0; i < adapter.items.size(); i++) {
      LicenseType t = (LicenseType)adapter.items.get(i);
      if (t.key.equals(theme.key)) {
        selectedPosition = i;
        break;
      }
    }
    themeSpinner.setSelection(selectedPosition, false, true);

    // Runs last so the backup warning text set above is already in place when visibility is
    // decided.
    updateVisibility();
  }

  /**
   * Writes back only controls whose change flag is set, so untouched settings keep their stored
   * values.
   */
  public final void saveSettings() {
    Context context = this.H();
    // Fullscreen and theme are also copied into the private appPreferences SharedPreferences under
    // the keys enableFullscreen and appTheme.
    SharedPreferences prefs = context.getSharedPreferences("appPreferences", Context.MODE_PRIVATE);

    // Security handling is written first so the quick-user-switch check just below reads the newly
    // chosen mode.
    if (securityHandlingSpinner.refreshNeeded) {
      SettingKey.SECURITY_HANDLING.setInt(securityHandlingSpinner.findSelectedPosition(true));
    }
    // Stored as true only when security handling is 2 and the switch is on; in any other mode a
    // changed switch is saved as false.
    if (userMgmtMultiUserSwitch.dirty) {
      SettingKey.QUICK_USER_SWITCH.setBoolean(
          SettingKey.SECURITY_HANDLING.getInt() == 2 && userMgmtMultiUserSwitch.isChecked(true));
    }
    if (businessDayShiftHoursPicker.dirty) {
      SettingKey.BUSINESS_DAY_SHIFT_HOURS.setInt((int) businessDayShiftHoursPicker.getValue(true));
    }
    if (defaultWarehouseBtn.isChanged()) {
      SettingKey.WAREHOUSE_DEFAULT_ID.setLong(
          defaultWarehouseBtn.getSelectedEntity(true).getId());
    }
    if (enableDepositHandlingSwitch.dirty) {
      SettingKey.ENABLE_DEPOSIT_HANDLING.setBoolean(enableDepositHandlingSwitch.isChecked(true));
    }

    if (backupDirectorySelection.changed) {
      SettingKey.BACKUP_DIRECTORY.setString(backupDirectorySelection.getDirectory(true), true);
    }
    if (maxBackupCountPicker.dirty) {
      SettingKey.BACKUP_MAX_COUNT.setInt((int) maxBackupCountPicker.getValue(true));
    }

    if (enableFullscreenSwitch.dirty) {
      SettingKey.ENABLE_FULLSCREEN.setBoolean(enableFullscreenSwitch.isChecked(true));
      prefs.edit().putBoolean("enableFullscreen", enableFullscreenSwitch.isChecked(true)).apply();
    }

    if (audioVolumeSuccessSlider.programmaticProgress) {
      SettingKey.AUDIO_VOLUME_SUCCESS_SOUND.setInt(audioVolumeSuccessSlider.getProgress());
    }

    if (audioVolumeErrorSlider.programmaticProgress) {
      SettingKey.AUDIO_VOLUME_ERROR_SOUND.setInt(audioVolumeErrorSlider.getProgress());
    }

    if (enableNotificationSoundSwitch.dirty) {
      SettingKey.ENABLE_NOTIFICATION_SOUND.setBoolean(enableNotificationSoundSwitch.isChecked(true));
    }

    // APP_THEME is written only when the selected item is a LicenseType; a null or other item
    // leaves the stored theme unchanged.
    if (themeSpinner.refreshNeeded) {
      Object themeObject = themeSpinner.findSelectedItem(true);
      if (themeObject instanceof LicenseType theme) {
        String themeId = theme.key;
        SettingKey.APP_THEME.setString(themeId, true);
        prefs.edit().putString("appTheme", themeId).apply();
      }
    }
  }

  /**
   * Sets a0, as y and u also do, and then saves every changed control.
   */
  @Override
  public final void x() {
    a0 = true;
    saveSettings();
  }

  /**
   * Sets a0 and then reloads all controls from the stored settings.
   */
  @Override
  public final void y() {
    a0 = true;
    loadSettings();
  }

  /**
   * Hides every managed control and then shows them again by licensed count and licensed features.
   * No later step sets GONE, so a control shown by the count switch stays visible after the
   * feature checks; the two volume sliders are never hidden here.
   */
  public final void updateVisibility() {
    // first, switch all off
    securityHandlingSpinner.setVisibility(View.GONE);
    userMgmtHintView.setVisibility(View.GONE);
    userMgmtMultiUserSwitch.setVisibility(View.GONE);
    screenLockPasswordBtn.setVisibility(View.GONE);
    screenLockPasswordWarningView.setVisibility(View.GONE);
    settingsPasswordBtn.setVisibility(View.GONE);
    settingsPasswordWarningView.setVisibility(View.GONE);
    statisticsPasswordBtn.setVisibility(View.GONE);
    posEditPasswordBtn.setVisibility(View.GONE);
    businessDayShiftHoursPicker.setVisibility(View.GONE);
    defaultWarehouseBtn.setVisibility(View.GONE);
    couponSettingsBtn.setVisibility(View.GONE);
    enableDepositHandlingSwitch.setVisibility(View.GONE);
    backupDirectorySelection.setVisibility(View.GONE);
    maxBackupCountPicker.setVisibility(View.GONE);
    backupWarningView.setVisibility(View.GONE);
    enableFullscreenSwitch.setVisibility(View.GONE);
    enableNotificationSoundSwitch.setVisibility(View.GONE);
    themeSpinner.setVisibility(View.GONE);

    // switch on depending on license
    switch (LicenseManager.getLicensedCount()) {
      case 0:
        enableFullscreenSwitch.setVisibility(View.VISIBLE);
        break;
      case 1:
        securityHandlingSpinner.setVisibility(View.VISIBLE);
        screenLockPasswordBtn.setVisibility(View.VISIBLE);
        settingsPasswordBtn.setVisibility(View.VISIBLE);
        statisticsPasswordBtn.setVisibility(View.VISIBLE);
        posEditPasswordBtn.setVisibility(View.VISIBLE);
        enableDepositHandlingSwitch.setVisibility(View.VISIBLE);
        enableFullscreenSwitch.setVisibility(View.VISIBLE);
        break;
      case 2:
        securityHandlingSpinner.setVisibility(View.VISIBLE);
        // Mode 1 shows the four password buttons, mode 2 only the user-management hint, and mode 0
        // neither.
        if (SettingKey.SECURITY_HANDLING.getInt() == 1) {
          screenLockPasswordBtn.setVisibility(View.VISIBLE);
          settingsPasswordBtn.setVisibility(View.VISIBLE);
          statisticsPasswordBtn.setVisibility(View.VISIBLE);
          posEditPasswordBtn.setVisibility(View.VISIBLE);
        } else if (SettingKey.SECURITY_HANDLING.getInt() == 2) {
          userMgmtHintView.setVisibility(View.VISIBLE);
        }
        enableDepositHandlingSwitch.setVisibility(View.VISIBLE);
        enableFullscreenSwitch.setVisibility(View.VISIBLE);
        // Newer license versions unlock more controls: 3.5 the business-day shift, 3.6 the backup
        // controls, 4.2 the theme spinner if it has items, and 4.3 the notification sound switch.
        if (LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_5)) {
          businessDayShiftHoursPicker.setVisibility(View.VISIBLE);
        }
        if (LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_6)) {
          backupDirectorySelection.setVisibility(View.VISIBLE);
          maxBackupCountPicker.setVisibility(View.VISIBLE);
          // The warning appears only when loadSettings left a non-empty message.
          if (backupWarningView.getText().length() > 0) {
            backupWarningView.setVisibility(View.VISIBLE);
          }
        }
        if (LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_4_2)) {
          if (themeSpinner.getCount() > 0) {
            themeSpinner.setVisibility(View.VISIBLE);
          }
        }
        if (LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_4_3)) {
          enableNotificationSoundSwitch.setVisibility(View.VISIBLE);
        }
        break;
      case 3:
        enableDepositHandlingSwitch.setVisibility(View.VISIBLE);
        businessDayShiftHoursPicker.setVisibility(View.VISIBLE);
        break;
    }


    // Feature 2 shows the security and backup controls whatever the licensed count, and resets the
    // hint text the same way loadSettings does.
    if (LicenseManager.hasLicensedFeature(2)) {
      securityHandlingSpinner.setVisibility(View.VISIBLE);
      if (SettingKey.SECURITY_HANDLING.getInt() == 1) {
        screenLockPasswordBtn.setVisibility(View.VISIBLE);
        settingsPasswordBtn.setVisibility(View.VISIBLE);
        statisticsPasswordBtn.setVisibility(View.VISIBLE);
        posEditPasswordBtn.setVisibility(View.VISIBLE);
      } else if (SettingKey.SECURITY_HANDLING.getInt() == 2) {
        userMgmtHintView.setVisibility(View.VISIBLE);
        if (LicenseManager.hasLicensedFeature(3)) {
          userMgmtHintView.setText(R.string.txt_securityHandling_userFeatureHint);
        } else {
          userMgmtHintView.setText(R.string.txt_securityHandling_userFeatureMissing);
        }
      }
      backupDirectorySelection.setVisibility(View.VISIBLE);
      maxBackupCountPicker.setVisibility(View.VISIBLE);
      if (backupWarningView.getText().length() > 0) {
        backupWarningView.setVisibility(View.VISIBLE);
      }
    }
    // The multi-user switch needs feature 3, security mode 2 and license version 3.7 or later, all
    // at once.
    if (LicenseManager.hasLicensedFeature(3)
        && SettingKey.SECURITY_HANDLING.getInt() == 2
        && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_7)) {
      userMgmtMultiUserSwitch.setVisibility(View.VISIBLE);
    }
    // Feature 5 shows the warehouse and coupon buttons.
    if (LicenseManager.hasLicensedFeature(5)) {
      defaultWarehouseBtn.setVisibility(View.VISIBLE);
      couponSettingsBtn.setVisibility(View.VISIBLE);
    }

    // The warnings are checked after every rule that can show a password button; a visible button
    // with non-empty text shows its warning, and only the screen-lock and settings passwords have
    // one.
    if (screenLockPasswordBtn.getVisibility() == View.VISIBLE
        && screenLockPasswordBtn.getText().length() > 0) {
      screenLockPasswordWarningView.setVisibility(View.VISIBLE);
    }
    if (settingsPasswordBtn.getVisibility() == View.VISIBLE
        && settingsPasswordBtn.getText().length() > 0) {
      settingsPasswordWarningView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Asks for a new password; the requestCode decides which setting q updates, with 301 for the
   * lock, 302 settings, 303 statistics and 304 receipt edit, and q ignores any other code.
   */
  public final void startPasswordActivity(int requestCode) {
    Intent intent = new Intent(this.H(), PasswordActivity.class);
    intent.putExtra("message", R.string.txt_passwordNew);
    intent.putExtra("allowExit", true);
    intent.putExtra("pwEncode", true);

    // The fragment library sends the result back to onActivityResult, which hands it to q; it
    // fails fast when the fragment is not attached.
    startActivityForResult(intent, requestCode);
  }

  /**
   * Listener for backup directory changes, built with action 6 and this fragment.
   */
  public final ActionDispatcher directorySelectionListener = new ActionDispatcher(6, this);

  @Override
  public final void q(int requestCode, int resultCode, Intent resultData) {
    // The super call runs for every request code before this fragment's own handling.
    super.q(requestCode, resultCode, resultData);
    if (requestCode == 301) {
      // Only RESULT_OK stores anything, so a cancelled activity keeps the old password; the pw
      // extra is passed through CashboxUtils.hashPassword before it is saved, and loadSettings
      // then refreshes the button text and warnings.
      if (resultCode == Activity.RESULT_OK) {
        SettingKey.LOCK_PASSWORD.setString(CashboxUtils.hashPassword("", resultData.getStringExtra("pw")), true);
        loadSettings();
      }
    } else if (requestCode == 302) {
      if (resultCode == Activity.RESULT_OK) {
        SettingKey.SETTINGS_PASSWORD.setString(CashboxUtils.hashPassword("", resultData.getStringExtra("pw")), true);
        loadSettings();
      }
    } else if (requestCode == 303) {
      if (resultCode == Activity.RESULT_OK) {
        SettingKey.STATISTICS_PASSWORD.setString(
            CashboxUtils.hashPassword("", resultData.getStringExtra("pw")), true);
        loadSettings();
      }
    } else if (requestCode == 304) {
      if (resultCode == Activity.RESULT_OK) {
        SettingKey.RECEIPTEDIT_PASSWORD.setString(
            CashboxUtils.hashPassword("", resultData.getStringExtra("pw")), true);
        loadSettings();
      }
    }
  }

  @Override
  public final void u() {
    // Every view field is null after this, so loadSettings, saveSettings and updateVisibility
    // would fail until t binds the views again; the two listener fields are kept.
    a0 = true;
    securityHandlingSpinner = null;
    userMgmtHintView = null;
    userMgmtMultiUserSwitch = null;
    screenLockPasswordBtn = null;
    screenLockPasswordWarningView = null;
    settingsPasswordBtn = null;
    settingsPasswordWarningView = null;
    statisticsPasswordBtn = null;
    posEditPasswordBtn = null;
    businessDayShiftHoursPicker = null;
    defaultWarehouseBtn = null;
    couponSettingsBtn = null;
    enableDepositHandlingSwitch = null;
    backupDirectorySelection = null;
    maxBackupCountPicker = null;
    backupWarningView = null;
    enableFullscreenSwitch = null;
    audioVolumeSuccessSlider = null;
    audioVolumeErrorSlider = null;
    enableNotificationSoundSwitch = null;
    themeSpinner = null;
  }
}
