/*
 * Shows and edits the cloud service account, sync and archive settings kept in SettingKey, and
 * mirrors live sync and archive progress. t inflates the layout and caches every widget in public
 * fields, and u clears them again. onViewCreated wires the listeners. y logs in automatically,
 * copies the stored settings into the widgets and registers syncStatusListener with
 * ServiceSyncManager. x writes the widgets back through saveSettings and unregisters that
 * listener. loadSettingsIntoViews derives visibility and locked direction buttons from the stored
 * values, while updateTransferStatus and updateSyncStatus refresh status texts, icons and progress
 * bars from the sync tracker and the archive manager.
 */
package app.services.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.cashbox.view.services.ServicesSyncDirButton;
import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.brideto.commonslib.view.TextViewWithScaledImage;
import com.pepperm.cashbox.demo.R;

import app.notification.ZeroPaddingAdapter;
import app.model.tse.UIUtility;
import app.cashbox.ui.ButtonActionListener;
import app.receipt.position.ReceiptPositionProcedures;
import app.sync.SyncMode;
import app.sync.SyncTracker;
import app.sync.SyncSummary;
import app.sync.ServiceSyncManager;
import app.archive.ServiceArchiveManager;
import app.files2.Message2;
import app.helper.DbUtility;
import app.database.DBManager;
import app.settings3.SettingKey;
import app.settings3.LicenseManager;

public class ServicesConfigFragment extends androidx.fragment.app.b0_2 {

    /**
     * Account section: loginBox is shown only while no stored name and password exist, accountBox
     * only when both are present.
     */
    public ViewGroup loginBox;
    public View accountLoginBtn;
    public View accountCreateBtn;
    public ViewGroup accountBox;
    public TextView accountNameText;
    public TextView accountInfoText;
    public LinearLayout accountButtonsLayout;
    public View accountLogoffBtn;
    public View deleteAccountBtn;

    /**
     * Sync section; it is hidden together with archiveBox whenever the account credentials are
     * missing.
     */
    public ViewGroup syncBox;
    public SpinnerWithLabel syncModeSpinner;
    public View syncCustomConfigBox;
    public ServicesSyncDirButton productsSyncDirButton;
    public ServicesSyncDirButton customersSyncDirButton;
    public ServicesSyncDirButton usersSyncDirButton;
    public ServicesSyncDirButton receiptsSyncDirButton;
    public ServicesSyncDirButton protocolSyncDirButton;
    public SwitchWithLabel favoritesSwitch;
    public SwitchWithLabel grantLockSwitch;
    /**
     * Carries both the sync status text and, as its left compound drawable, an icon chosen from
     * the tracker's minimumSyncs code.
     */
    public TextViewWithScaledImage syncStatusText;
    public ProgressBar syncProgressBar;
    public LinearLayout syncButtonsLayout;
    public SwitchWithLabel syncEnableSwitch;
    public View syncNowBtn;

    public ViewGroup archiveBox;
    public NumberPickerWithLabel archiveNumberPicker;
    public SwitchWithLabel archiveEnableSwitch;
    public TextView archiveInfoText;
    public LinearLayout archiveButtonsLayout;
    public View archiveNowBtn;
    public ProgressBar archiveProgressBar;

    /**
     * Kept in a final field so that x passes the very instance y registered with
     * ServiceSyncManager when removing it.
     */
    public final SettingsListener syncStatusListener = new SettingsListener(this);

    // Progress codes of SyncTracker.minimumSyncs, as the sync worker sets them; 7 is a failure.
    public static final int NONE = 1;
    public static final int SYNC = 2;
    public static final int READ = 3;
    public static final int WRITE = 4;
    public static final int READ_AND_WRITE = 5;
    /**
     * For DONE the icon also depends on whether data is still pending; see updateTransferStatus.
     */
    public static final int DONE = 6;

    @Override
    public final View t(LayoutInflater inflater, ViewGroup container)
    {
        // Inflated without attaching to container; the returned view is the one the caller
        // attaches.
        View v = inflater.inflate(R.layout.fragment_services_config, container, false);

        loginBox = v.findViewById(R.id.loginBox);
        accountLoginBtn = v.findViewById(R.id.accountLoginBtn);
        accountCreateBtn = v.findViewById(R.id.accountCreateBtn);
        accountBox = v.findViewById(R.id.accountBox);
        accountNameText = v.findViewById(R.id.accountNameTextView);
        accountInfoText = v.findViewById(R.id.accountInfoTextView);
        accountButtonsLayout = v.findViewById(R.id.accountButtonsLayout);
        accountLogoffBtn = v.findViewById(R.id.accountLogoffBtn);
        deleteAccountBtn = v.findViewById(R.id.accountDeleteBtn);

        syncBox = v.findViewById(R.id.syncBox);
        syncModeSpinner = v.findViewById(R.id.syncModeSpinner);
        syncCustomConfigBox = v.findViewById(R.id.syncCustomConfigBox);
        productsSyncDirButton = v.findViewById(R.id.syncDirProductsBtn);
        customersSyncDirButton = v.findViewById(R.id.syncDirCustomersBtn);
        usersSyncDirButton = v.findViewById(R.id.syncDirUsersBtn);
        receiptsSyncDirButton = v.findViewById(R.id.syncDirReceiptsBtn);
        protocolSyncDirButton = v.findViewById(R.id.syncDirProtocolBtn);
        favoritesSwitch = v.findViewById(R.id.servicesSyncFavoritesSwitch);
        grantLockSwitch = v.findViewById(R.id.serviceSyncGrantLockSwitch);
        syncStatusText = v.findViewById(R.id.serviceSyncTextView);
        syncProgressBar = v.findViewById(R.id.syncProgressBar);
        syncButtonsLayout = v.findViewById(R.id.syncButtonsLayout);
        syncEnableSwitch = v.findViewById(R.id.serviceSyncEnableSwitch);
        syncNowBtn = v.findViewById(R.id.serviceSyncNowBtn);

        archiveBox = v.findViewById(R.id.archiveBox);
        archiveNumberPicker = v.findViewById(R.id.archiveNumberPicker);
        archiveEnableSwitch = v.findViewById(R.id.archiveEnableSwitch);
        archiveInfoText = v.findViewById(R.id.archiveInfoText);
        archiveButtonsLayout = v.findViewById(R.id.archiveButtonsLayout);
        archiveNowBtn = v.findViewById(R.id.serviceArchiveNowBtn);
        archiveProgressBar = v.findViewById(R.id.archiveProgressBar);

        // Starts hidden; updateTransferStatus shows it only while the tracker reports a pending
        // sync.
        syncProgressBar.setVisibility(View.GONE);

        // Null bounds on the setting fall back to 0 and 9999, so a setting without limits still
        // yields a picker range of 0..9999.
        Integer minValue = SettingKey.SERVICE_ARCHIVE_RETENTIONTIME.minValue;
        archiveNumberPicker.setMinValue((minValue != null ? minValue : 0));
        Integer maxValue = SettingKey.SERVICE_ARCHIVE_RETENTIONTIME.maxValue;
        archiveNumberPicker.setMaxValue((maxValue != null ? maxValue : 9999));
        // No decimal places, which keeps the value consistent with the (int) cast applied when
        // saveSettings stores it.
        archiveNumberPicker.setNumberOfAllowedDecimalPlaces(0);
        return v;
    }

    @Override
    public final void u()
    {
        super.u();

        // Every cached widget reference is dropped after super.u(), so none of the update methods
        // below may run on this fragment afterwards without hitting null fields.
        loginBox = null;
        accountLoginBtn = null;
        accountCreateBtn = null;
        accountBox = null;
        accountNameText = null;
        accountInfoText = null;
        accountButtonsLayout = null;
        accountLogoffBtn = null;
        deleteAccountBtn = null;

        syncBox = null;
        syncModeSpinner = null;
        syncCustomConfigBox = null;
        productsSyncDirButton = null;
        customersSyncDirButton = null;
        usersSyncDirButton = null;
        receiptsSyncDirButton = null;
        protocolSyncDirButton = null;
        favoritesSwitch = null;
        grantLockSwitch = null;
        syncStatusText = null;
        syncProgressBar = null;
        syncButtonsLayout = null;
        syncEnableSwitch = null;
        syncNowBtn = null;

        archiveBox = null;
        archiveNumberPicker = null;
        archiveEnableSwitch = null;
        archiveInfoText = null;
        archiveButtonsLayout = null;
        archiveNowBtn = null;
        archiveProgressBar = null;
    }

    @Override
    public final void onViewCreated(@NonNull View view, Bundle savedInstanceState)
    {
        // Small screens stack the account, sync and archive buttons vertically, larger ones place
        // them side by side.
        int orientation = (UIUtility.isSmallScreen(H()) ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

        accountButtonsLayout.setOrientation(orientation);
        accountLoginBtn.setOnClickListener(new ButtonActionListener(8));
        accountLogoffBtn.setOnClickListener(new ClickHandler(this, 3));
        accountCreateBtn.setOnClickListener(new ButtonActionListener(9));
        deleteAccountBtn.setOnClickListener(new ClickHandler(this, 4));

        syncButtonsLayout.setOrientation(orientation);
        syncEnableSwitch.setOnCheckedChangeListener(new CheckedChangeHandler(this, 0));
        syncNowBtn.setOnClickListener(new ClickHandler(this, 0));
        // loadSettingsIntoViews only restores the selected mode when the adapter is this
        // SyncModeAdapter.
        syncModeSpinner.setAdapter(new SyncModeAdapter(H()));
        syncModeSpinner.setOnItemSelectedListener(new SettingsListener(this));

        // All five direction buttons share ClickHandler code 1; the account, sync and archive
        // actions each use their own code.
        productsSyncDirButton.setOnClickListener(new ClickHandler(this, 1));
        customersSyncDirButton.setOnClickListener(new ClickHandler(this, 1));
        usersSyncDirButton.setOnClickListener(new ClickHandler(this, 1));
        receiptsSyncDirButton.setOnClickListener(new ClickHandler(this, 1));
        protocolSyncDirButton.setOnClickListener(new ClickHandler(this, 1));
        grantLockSwitch.setOnCheckedChangeListener(new CheckedChangeHandler(this, 1));

        archiveButtonsLayout.setOrientation(orientation);
        archiveEnableSwitch.setOnCheckedChangeListener(new CheckedChangeHandler(this, 2));
        archiveNowBtn.setOnClickListener(new ClickHandler(this, 2));
    }
    
    @Override
    public final void y()
    {
        super.y();
        
        // Auto-login runs first, then the stored values are pushed into the widgets, so the screen
        // shows the settings as saved rather than any earlier widget state.
        autoLogin();
        loadSettingsIntoViews();
        // The user-syncing flag set here is cleared again in x; the enable call is not reverted
        // there.
        ServiceSyncManager.enable(false);
        ServiceSyncManager.setUserSyncing(true);
        ServiceSyncManager.setOnSyncFinishedListener(F(), syncStatusListener);
    }

    @Override
    public final void x()
    {
        super.x();

        // Widgets are written back before the listener is removed, and the same syncStatusListener
        // instance registered in y is passed for removal.
        saveSettings();
        ServiceSyncManager.setUserSyncing(false);
        ServiceSyncManager.removeOnSyncFinishedListener(F(), syncStatusListener);
    }
    
    public final void autoLogin()
    {
        // isBlank treats whitespace-only values as missing, so a name of "  " skips the login just
        // like an empty one; both name and password are required.
        boolean accountIsActive = !(SettingKey.SERVICE_ACCOUNT_NAME.getStringValue().isBlank());
        boolean passwordIsActive = !(SettingKey.SERVICE_ACCOUNT_PASSWD.getStringValue().isBlank());
        if (accountIsActive && passwordIsActive)
        {
            // automatisch einloggen
            ReceiptPositionProcedures.loginDevice(
                    H(), SettingKey.SERVICE_ACCOUNT_NAME.getStringValue(), SettingKey.SERVICE_ACCOUNT_PASSWD.getStringValue(),
                    new LoginResultHandler(this, 0));
        }
        else
        {
            // Without credentials there is no login result to report, so the account info line
            // stays hidden.
            accountInfoText.setVisibility(View.GONE);
        }
    }

    public final void loadSettingsIntoViews()
    {
        // Title label, a space, then the stored name; an empty name leaves just the label and a
        // trailing space.
        accountNameText.setText(getString(R.string.lbl_servicesAccountTitle) + " " + SettingKey.SERVICE_ACCOUNT_NAME.getStringValue());

        SyncMode syncMode = SyncMode.fromValue(SettingKey.SERVICE_SYNC_MODE.getIntValue());
        // Stays -1 when the stored mode is not among the adapter's modes, and that -1 is then
        // handed to the spinner as the selection.
        int selectedPos = -1;
        ZeroPaddingAdapter adapter = syncModeSpinner.getAdapter();
        // With any other adapter type the spinner selection is left untouched.
        if (adapter instanceof SyncModeAdapter)
        {
            for(int i=0; i < ((SyncModeAdapter)adapter).modes.length; i++)
            {
                if (((SyncModeAdapter)adapter).modes[i] == syncMode)
                {
                    selectedPos = i;
                    break;
                }
            }
            syncModeSpinner.setSelectedPosition(selectedPos, false, true);
        }

        // Each button takes the stored integer direction state, the same value getDirectionState
        // returns for saveSettings to write back.
        productsSyncDirButton.setDirectionState(SettingKey.SERVICE_SYNC_DIR_PRODUCTS.getIntValue());
        customersSyncDirButton.setDirectionState(SettingKey.SERVICE_SYNC_DIR_CUSTOMERS.getIntValue());
        usersSyncDirButton.setDirectionState(SettingKey.SERVICE_SYNC_DIR_USERS.getIntValue());
        receiptsSyncDirButton.setDirectionState(SettingKey.SERVICE_SYNC_DIR_RECEIPTS.getIntValue());
        protocolSyncDirButton.setDirectionState(SettingKey.SERVICE_SYNC_DIR_PROTOCOL.getIntValue());
        // Any nonzero stored value counts as checked; saveSettings writes 3 or 0, so a stored 3
        // loads as checked and is saved back as 3.
        favoritesSwitch.setChecked(SettingKey.SERVICE_SYNC_DIR_FAVORITES.getIntValue() != 0,true);
        // Checked exactly when the stored entity-type list is non-empty; saveSettings writes
        // either a fixed list or an empty string.
        grantLockSwitch.setChecked(!(SettingKey.SERVICE_SYNC_GRANTLOCK_ENTITYTYPES.getStringValue().isEmpty()), true);
        
        // Must be set here, before the isChecked calls further down read this switch.
        syncEnableSwitch.setChecked(SettingKey.SERVICE_SYNC_ENABLED.getBooleanValue(), true);

        archiveEnableSwitch.setChecked(SettingKey.SERVICE_ARCHIVE_ENABLED.getBooleanValue(), true);
        archiveNumberPicker.setValue(SettingKey.SERVICE_ARCHIVE_RETENTIONTIME.getIntValue(), false, true);

        boolean accountIsActive = !(SettingKey.SERVICE_ACCOUNT_NAME.getStringValue().isBlank());
        boolean passwordIsActive = !(SettingKey.SERVICE_ACCOUNT_PASSWD.getStringValue().isBlank());
        // Same credential test as autoLogin; it decides which of the login and account sections is
        // visible.
        if (accountIsActive && passwordIsActive)
        {
            loginBox.setVisibility(View.GONE);
            accountBox.setVisibility(View.VISIBLE);
            syncBox.setVisibility(View.VISIBLE);
            archiveBox.setVisibility(View.VISIBLE);

            // Sync now is offered only while syncing is enabled.
            if (syncEnableSwitch.isChecked(false))
            {
                syncNowBtn.setVisibility(View.VISIBLE);
            }
            else
            {
                syncNowBtn.setVisibility(View.GONE);
            }
            SyncMode selectedSyncMode = SyncMode.fromValue(SettingKey.SERVICE_SYNC_MODE.getIntValue());
            // The per-entity direction box is shown only in custom mode; the preset modes get
            // their directions from saveSettings.
            if (selectedSyncMode == SyncMode.SYNCMODE_CUSTOM)
            {
                syncCustomConfigBox.setVisibility(View.VISIBLE);
            }
            else
            {
                syncCustomConfigBox.setVisibility(View.GONE);
            }

            // Sync-Richtung in Abhängigkeit von der Rechnungs-Sync-Richtung erlauben oder verbieten
            if (receiptsSyncDirButton.downButton.checked)
            {
                // These forced states rely on the receipts button having been loaded just above,
                // and they reach the settings on the next save because saveSettings reads the
                // button states back.
                productsSyncDirButton.setDownChecked(true);
                productsSyncDirButton.setDownEnabled(false);
                customersSyncDirButton.setDownChecked(true);
                customersSyncDirButton.setDownEnabled(false);
                usersSyncDirButton.setDownChecked(true);
                usersSyncDirButton.setDownEnabled(false);
            }
            else
            {
                // Only re-enabled here; the checked state the user or the settings left is kept.
                productsSyncDirButton.setDownEnabled(true);
                customersSyncDirButton.setDownEnabled(true);
                usersSyncDirButton.setDownEnabled(true);
            }
            // Same rule for upload: receipts upload forces products, customers and users upload on
            // and locks them.
            if (receiptsSyncDirButton.upButton.checked)
            {
                productsSyncDirButton.setUpChecked(true);
                productsSyncDirButton.setUpEnabled(false);
                customersSyncDirButton.setUpChecked(true);
                customersSyncDirButton.setUpEnabled(false);
                usersSyncDirButton.setUpChecked(true);
                usersSyncDirButton.setUpEnabled(false);
            }
            else
            {
                productsSyncDirButton.setUpEnabled(true);
                customersSyncDirButton.setUpEnabled(true);
                usersSyncDirButton.setUpEnabled(true);
            }

            // GrantLock-Schalter nur anzeigen, wenn Lesen UND Schreiben für Rechnungen aktiv sind
            if (receiptsSyncDirButton.downButton.checked && receiptsSyncDirButton.upButton.checked)
            {
                grantLockSwitch.setVisibility(View.VISIBLE);
            }
            else
            {
                // Unchecking the hidden switch makes saveSettings store an empty entity-type list,
                // so grant lock cannot stay active without both receipt directions.
                grantLockSwitch.setVisibility(View.GONE);
                grantLockSwitch.setChecked(false, true);
            }

            // Sperren von Rechnungen und Protokoll-Aufzeichnungen in Abhängigkeit vom Demo-Modus
            if (LicenseManager.hasFeatureType(4))
            {
                // Runs after the rules above, so the master-data and grant-lock states were
                // already derived from the receipt upload state as it was loaded.
                receiptsSyncDirButton.setUpEnabled(false);
                receiptsSyncDirButton.setUpChecked(false);
                receiptsSyncDirButton.setTextSmall(R.string.txt_demoFunctionNotAvailable);
                protocolSyncDirButton.setUpEnabled(false);
                protocolSyncDirButton.setUpChecked(false);
                protocolSyncDirButton.setTextSmall(R.string.txt_demoFunctionNotAvailable);
            }
            // Protokoll-Aufzeichnungen werden nicht heruntergeladen
            protocolSyncDirButton.setDownEnabled(false);
            // Applied in every case with credentials, independent of mode and license.
            protocolSyncDirButton.setDownChecked(false);

            // Both branches refresh the transfer and archive status; only the archive-now button
            // differs, visible only when sync and archiving are both enabled.
            if (syncEnableSwitch.isChecked(false) && archiveEnableSwitch.isChecked(false))
            {
                archiveNowBtn.setVisibility(View.VISIBLE);
                updateTransferStatus();
                updateSyncStatus();
            }
            else
            {
                archiveNowBtn.setVisibility(View.GONE);
                updateTransferStatus();
                updateSyncStatus();
            }
        }
        else
        {
            // Without credentials only the login section is shown, but the status texts are still
            // refreshed.
            loginBox.setVisibility(View.VISIBLE);
            accountBox.setVisibility(View.GONE);
            syncBox.setVisibility(View.GONE);
            archiveBox.setVisibility(View.GONE);
            updateTransferStatus();
            updateSyncStatus();
        }
    }

    public final void saveSettings()
    {
        // No selection falls back to archive-only, which is also what gets stored.
        SyncMode syncMode = (SyncMode) syncModeSpinner.findSelectedItem(true);
        if (syncMode == null)
        {
            syncMode = SyncMode.SYNCMODE_ARCHIVEONLY;
        }
        SettingKey.SERVICE_SYNC_MODE.setIntValue(syncMode.value);

        // Preset modes overwrite the widgets before the lines after the switch read them back, so
        // a preset always wins over manual button states; custom mode keeps what the user set.
        // Archive-only uploads everything and downloads nothing, the master-data mode also
        // downloads products, customers and users, and the locking mode adds receipt download and
        // grant lock. No preset touches the protocol download.
        switch(syncMode)
        {
            case SYNCMODE_ARCHIVEONLY ->
            {
                productsSyncDirButton.setUpChecked(true);
                customersSyncDirButton.setUpChecked(true);
                usersSyncDirButton.setUpChecked(true);
                receiptsSyncDirButton.setUpChecked(true);
                protocolSyncDirButton.setUpChecked(true);
                favoritesSwitch.setChecked(true, false);

                productsSyncDirButton.setDownChecked(false);
                customersSyncDirButton.setDownChecked(false);
                usersSyncDirButton.setDownChecked(false);
                receiptsSyncDirButton.setDownChecked(false);
                grantLockSwitch.setChecked(false, false);
            }
            case SYNCMODE_ARCHIVE_AND_RECEIVE_MASTERDATA ->
            {
                productsSyncDirButton.setUpChecked(true);
                customersSyncDirButton.setUpChecked(true);
                usersSyncDirButton.setUpChecked(true);
                receiptsSyncDirButton.setUpChecked(true);
                protocolSyncDirButton.setUpChecked(true);
                favoritesSwitch.setChecked(true, false);

                productsSyncDirButton.setDownChecked(true);
                customersSyncDirButton.setDownChecked(true);
                usersSyncDirButton.setDownChecked(true);
                receiptsSyncDirButton.setDownChecked(false);
                grantLockSwitch.setChecked(false, false);
            }
            case SYNCMODE_ARCHIVE_AND_RECEIVE_ALL_WITH_LOCKING ->
            {
                productsSyncDirButton.setUpChecked(true);
                customersSyncDirButton.setUpChecked(true);
                usersSyncDirButton.setUpChecked(true);
                receiptsSyncDirButton.setUpChecked(true);
                protocolSyncDirButton.setUpChecked(true);
                favoritesSwitch.setChecked(true, false);

                productsSyncDirButton.setDownChecked(true);
                customersSyncDirButton.setDownChecked(true);
                usersSyncDirButton.setDownChecked(true);
                receiptsSyncDirButton.setDownChecked(true);
                grantLockSwitch.setChecked(true, false);
            }
            case SYNCMODE_CUSTOM ->
            {
                // Userdefined -> Buttons verändern sich direkt
            }
        }
        // Direction states are read from the buttons after the preset step, so they hold either
        // the preset or the user's custom choice.
        SettingKey.SERVICE_SYNC_DIR_PRODUCTS.setIntValue(productsSyncDirButton.getDirectionState());
        SettingKey.SERVICE_SYNC_DIR_CUSTOMERS.setIntValue(customersSyncDirButton.getDirectionState());
        SettingKey.SERVICE_SYNC_DIR_USERS.setIntValue(usersSyncDirButton.getDirectionState());
        SettingKey.SERVICE_SYNC_DIR_RECEIPTS.setIntValue(receiptsSyncDirButton.getDirectionState());
        SettingKey.SERVICE_SYNC_DIR_PROTOCOL.setIntValue(protocolSyncDirButton.getDirectionState());
        // Favorites are stored as 3 when checked and 0 otherwise, matching the nonzero test in
        // loadSettingsIntoViews.
        SettingKey.SERVICE_SYNC_DIR_FAVORITES.setIntValue(favoritesSwitch.isChecked(true)?3:0);

        if (grantLockSwitch.isChecked(true))
        {
            // The fixed entity-type list is written when grant lock is on, an empty string when it
            // is off.
            SettingKey.SERVICE_SYNC_GRANTLOCK_ENTITYTYPES.setStringValue("101;110", true);
        }
        else
        {
            SettingKey.SERVICE_SYNC_GRANTLOCK_ENTITYTYPES.setStringValue("", true);
        }
        SettingKey.SERVICE_SYNC_ENABLED.setBooleanValue(syncEnableSwitch.isChecked(true));

        // Archive values are written only when the widget is marked dirty, so an untouched switch
        // or picker leaves the stored setting unchanged.
        if (archiveEnableSwitch.dirty)
        {
            SettingKey.SERVICE_ARCHIVE_ENABLED.setBooleanValue(archiveEnableSwitch.isChecked(true));
        }
        if (archiveNumberPicker.dirty)
        {
            SettingKey.SERVICE_ARCHIVE_RETENTIONTIME.setIntValue((int)archiveNumberPicker.parseValue(true));
        }

        // After the caches are cleared, the device logs in again with the stored credentials and
        // no result handler.
        DBManager.cleanupCaches();
        ReceiptPositionProcedures.loginDevice(
                H(), SettingKey.SERVICE_ACCOUNT_NAME.getStringValue(), SettingKey.SERVICE_ACCOUNT_PASSWD.getStringValue(), null);
    }
    
    /**
     * Refreshes the sync status line: a progress view while the tracker has pending data,
     * otherwise the manager's last status message, then an icon chosen by the tracker's
     * minimumSyncs code.
     */
    public final void updateTransferStatus()
    {
        SyncTracker syncTracker = ServiceSyncManager.getTracker();
        if (syncTracker.hasPendingSync())
        {
            SyncSummary status = ServiceSyncManager.getTracker().getSummary();
            syncProgressBar.setVisibility(View.VISIBLE);
            // With free 30, capacity 120 and percentFree 25, the bar is set to 25 and the text
            // reads the transmitting label, "30", the "of" label, "120 (25%)".
            syncProgressBar.setProgress(status.percentFree);
            syncStatusText.setTextColor(UIUtility.getThemeColor(H(), R.attr.dialogTextColor));
            syncStatusText.setText(
                    getString(R.string.txt_transmitting) + " "
                            + status.free + " " + getString(R.string.lbl_of) + " " + status.capacity
                            + " (" + status.percentFree + "%)");
        }
        else
        {
            syncProgressBar.setVisibility(View.GONE);
            // Nothing pending: the manager's status message is shown, in red when it is a warning
            // or error.
            Message2 status = ServiceSyncManager.getSyncStatus(true);
            if (status.isWarningOrError())
            {
                syncStatusText.setTextColor(UIUtility.getColorSafe(H(), R.color.ppm_red_normal));
            }
            else
            {
                syncStatusText.setTextColor(UIUtility.getThemeColor(H(), R.attr.dialogTextColor));
            }
            syncStatusText.setText(status.text);
        }

        // Picks the left icon from the tracker's progress code; the text set above is kept either
        // way.
        switch(syncTracker.minimumSyncs)
        {
            // NONE and READ_AND_WRITE set no drawable, so the previous icon stays.
            case NONE:
            {
                break;
            }
            case SYNC:
            {
                syncStatusText.setCompoundDrawables(UIUtility.getDrawableSafe(H(), R.drawable.networktraffic_prepare), null, null, null);
                break;
            }
            case READ:
            {
                syncStatusText.setCompoundDrawables(UIUtility.getDrawableSafe(H(), R.drawable.networktraffic_down), null, null, null);
                break;
            }
            case WRITE:
            {
                syncStatusText.setCompoundDrawables(UIUtility.getDrawableSafe(H(), R.drawable.networktraffic_up), null, null, null);
                break;
            }
            case READ_AND_WRITE:
            {
                break;
            }
            case DONE:
            {
                // When DONE with data still pending, the inactive icon is shown; otherwise the
                // display is re-checked after 300 ms.
                if (ServiceSyncManager.getTracker().hasPendingSync())
                {
                    syncStatusText.setCompoundDrawables(UIUtility.getDrawableSafe(H(), R.drawable.networktraffic_inactive), null, null, null);
                }
                else
                {
                    // Anzeige nach kurzer Verzögerung erneut aktualisieren
                    syncStatusText.postDelayed(
                            () -> updateTransferStatus(), 300L);
                }
                break;
            }
            // Any code outside 1..6 gets the error icon.
            default:
            {
                syncStatusText.setCompoundDrawables(UIUtility.getDrawableSafe(H(), R.drawable.networktraffic_error), null, null, null);
                break;
            }
        }
    }
    
    /**
     * Refreshes the archive section from the ServiceArchiveManager singleton: progress bar
     * visibility, the progress message text and its color.
     */
    public final void updateSyncStatus()
    {
        // Anzeige des Archiv-Status
        archiveProgressBar.setVisibility(
                (ServiceArchiveManager.getInstance().archivedCount > 0 || ServiceArchiveManager.getInstance().errorCount > 0)
                ? View.VISIBLE : View.GONE);
        ServiceArchiveManager.getInstance().canArchive();
        Message2 message = ServiceArchiveManager.getInstance().progress;
        // An empty progress text is replaced by the wait label, written into the manager's own
        // progress message object, so later readers see it too.
        if (message.text.isEmpty())
        {
            message.setText(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_wait));
        }
        archiveInfoText.setText(message.text);
        // Warnings and errors are shown in red, everything else in the theme's dialog text color.
        if (message.isWarningOrError())
        {
            archiveInfoText.setTextColor(UIUtility.getColorSafe(H(), R.color.ppm_red_normal));
        }
        else
        {
            archiveInfoText.setTextColor(UIUtility.getThemeColor(H(), R.attr.dialogTextColor));
        }
    }
}
