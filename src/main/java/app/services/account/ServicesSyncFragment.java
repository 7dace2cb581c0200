/*
 * Shows and edits the service sync settings, keeping the screen's controls and the stored
 * SettingKey values in step. t inflates the layout and binds the views, onViewCreated attaches
 * listeners and lays out the button box for the screen size, y fills the controls through
 * refreshControls and registers updateListener, and x writes the controls back through
 * applySettings before unregistering it. A change on screen goes through applySettings followed by
 * refreshControls: the first stores the control state, applying a preset for some sync modes, and
 * the second reloads all controls and enforces rules between the direction buttons. u drops every
 * view reference, so none may be used again until t binds them anew.
 */
package app.services.account;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.cashbox.view.services.ServicesSyncDirButton;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.pepperm.cashbox.demo.R;

import app.dispatch2.MultiListener;
import app.database.DBManager;
import app.model.tse.UIUtility;
import app.notification.ZeroPaddingAdapter;
import app.receipt.position.ReceiptPositionProcedures;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import app.sync.ServiceSyncManager;
import app.sync.SyncMode;
import app.sync.SyncSummary;
import app.files2.Message2;
import ui.peripherals.DispatchCallback;

/**
 * View fields are null before t runs and after u; refreshControls, applySettings and updateStatus
 * all need them bound.
 */
public class ServicesSyncFragment extends androidx.fragment.app.b0_2 {
    public ProgressBar progressBar;
    public ImageView statusImage;
    public TextView messageText, annotationsButton;
    public SwitchWithLabel enableSwitch, grantLockSwitch, favoritesSwitch;
    public ButtonWithScaledImage syncNowButton;

    public SpinnerWithLabel syncModeSpinner;
    public View customConfigBox;

    public LinearLayout buttonBox;
    /**
     * Each direction button has an up part and a down part that are checked and enabled
     * separately; their combined state is read and written as one int per data kind.
     */
    public ServicesSyncDirButton productsDirButton, customersDirButton, usersDirButton, receiptsDirButton, protocolDirButton;

    /**
     * Registered with ServiceSyncManager in y and removed in x, so it is attached only between
     * those two calls.
     */
    public final MultiListener updateListener = new MultiListener(12, this);

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // Action values: 0 for the enable switch and the sync-now button, 1 for the help link and
        // the grant-lock switch, 2 for all five direction buttons, which share one path in
        // ServicesSyncClickListener.
        enableSwitch.setOnCheckedChangeListener(new ServicesSwitchListener(this, 0));
        syncNowButton.setOnClickListener(new ServicesSyncClickListener(this, 0));
        syncModeSpinner.setAdapter(new SyncModeAdapter(H()));
        syncModeSpinner.setOnItemSelectedListener(new DispatchCallback(11, this));
        // OR keeps the flags already set and adds underlining to the help text.
        annotationsButton.setPaintFlags(annotationsButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        annotationsButton.setOnClickListener(new ServicesSyncClickListener(this, 1));
        productsDirButton.setOnClickListener(new ServicesSyncClickListener(this, 2));
        customersDirButton.setOnClickListener(new ServicesSyncClickListener(this, 2));
        usersDirButton.setOnClickListener(new ServicesSyncClickListener(this, 2));
        receiptsDirButton.setOnClickListener(new ServicesSyncClickListener(this, 2));
        protocolDirButton.setOnClickListener(new ServicesSyncClickListener(this, 2));
        grantLockSwitch.setOnCheckedChangeListener(new ServicesSwitchListener(this, 1));

        // On small screens the box stacks vertically and the enable switch takes the full width
        // with no weight; otherwise the row is horizontal and the switch gets width 0 with weight
        // 1, so its width comes from sharing the row's spare space by weight.
        if (UIUtility.isSmallScreen(H())) {
            buttonBox.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) enableSwitch.getLayoutParams();
            layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            layoutParams.weight = 0;
            enableSwitch.setLayoutParams(layoutParams);
        } else {
            buttonBox.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) enableSwitch.getLayoutParams();
            layoutParams.width = 0;
            layoutParams.weight = 1;
            enableSwitch.setLayoutParams(layoutParams);
        }
    }

    /**
     * Writes the whole screen into SettingKey values: the selected mode first, then a preset for
     * some modes, then each direction, favorites, grant lock and the enable flag. Called on every
     * direction click and from x.
     */
    public final void applySettings() {
        SyncMode syncMode = (SyncMode) syncModeSpinner.findSelectedItem(true);
        // With nothing selected the mode falls back to SYNCMODE_ARCHIVEONLY, so a mode value is
        // always stored.
        if (syncMode == null) {
            syncMode = SyncMode.SYNCMODE_ARCHIVEONLY;
        }
        SettingKey.SERVICE_SYNC_MODE.setInt(syncMode.value);

        // bei den übrigen Modi bleiben die eingestellten Sync-Richtungen erhalten
        switch (syncMode.ordinal()) {
            // Presets keyed by ordinal: 2 checks both directions for every kind and turns grant
            // lock on; 0 checks only uploads; 1 also checks downloads of products, customers and
            // users but not receipts. All three turn favorites on, and none touches protocol
            // download.
            case 2: {
                productsDirButton.setUpChecked(true);
                customersDirButton.setUpChecked(true);
                usersDirButton.setUpChecked(true);
                receiptsDirButton.setUpChecked(true);
                protocolDirButton.setUpChecked(true);
                favoritesSwitch.setChecked(true, false);
                productsDirButton.setDownChecked(true);
                customersDirButton.setDownChecked(true);
                usersDirButton.setDownChecked(true);
                receiptsDirButton.setDownChecked(true);
                grantLockSwitch.setChecked(true, false);
            } break;
            case 0: {
                productsDirButton.setUpChecked(true);
                customersDirButton.setUpChecked(true);
                usersDirButton.setUpChecked(true);
                receiptsDirButton.setUpChecked(true);
                protocolDirButton.setUpChecked(true);
                favoritesSwitch.setChecked(true, false);
                productsDirButton.setDownChecked(false);
                customersDirButton.setDownChecked(false);
                usersDirButton.setDownChecked(false);
                receiptsDirButton.setDownChecked(false);
                grantLockSwitch.setChecked(false, false);
            } break;
            case 1: {
                productsDirButton.setUpChecked(true);
                customersDirButton.setUpChecked(true);
                usersDirButton.setUpChecked(true);
                receiptsDirButton.setUpChecked(true);
                protocolDirButton.setUpChecked(true);
                favoritesSwitch.setChecked(true, false);
                productsDirButton.setDownChecked(true);
                customersDirButton.setDownChecked(true);
                usersDirButton.setDownChecked(true);
                receiptsDirButton.setDownChecked(false);
                grantLockSwitch.setChecked(false, false);
            } break;
        }

        SettingKey.SERVICE_SYNC_DIR_PRODUCTS.setInt(productsDirButton.getDirectionState());
        SettingKey.SERVICE_SYNC_DIR_CUSTOMERS.setInt(customersDirButton.getDirectionState());
        SettingKey.SERVICE_SYNC_DIR_USERS.setInt(usersDirButton.getDirectionState());
        SettingKey.SERVICE_SYNC_DIR_RECEIPTS.setInt(receiptsDirButton.getDirectionState());
        SettingKey.SERVICE_SYNC_DIR_PROTOCOL.setInt(protocolDirButton.getDirectionState());
        // Favorites are stored as 3 when on and 0 when off; refreshControls treats any non-zero
        // value as on.
        SettingKey.SERVICE_SYNC_DIR_FAVORITES.setInt(favoritesSwitch.isChecked(true) ? 3 : 0);
        // Grant lock is stored as a fixed list of entity types or as an empty string, and
        // refreshControls shows the switch checked when the string is non-empty.
        if (grantLockSwitch.isChecked(true)) {
            SettingKey.SERVICE_SYNC_GRANTLOCK_ENTITYTYPES.setString("101;110", true);
        } else {
            SettingKey.SERVICE_SYNC_GRANTLOCK_ENTITYTYPES.setString("", true);
        }

        SettingKey.SERVICE_SYNC_ENABLED.setBoolean(enableSwitch.isChecked(true));
        // Cache cleanup and the device login run only after every setting is written, the login
        // using the account name and password read back from SettingKey.
        DBManager.cleanupCaches();
        ReceiptPositionProcedures.loginDevice(H(), SettingKey.SERVICE_ACCOUNT_NAME.getString(), SettingKey.SERVICE_ACCOUNT_PASSWD.getString(), null);
    }

    /**
     * A warning or error status shows the error image, hides the progress bar and prints the
     * status text in a different colour from the normal case; otherwise the tracker's summary
     * decides between a progress line and the plain status text.
     */
    public final void updateStatus() {
        Message2 status = ServiceSyncManager.getSyncStatus(true);
        if (status.isWarningOrError()) {
            statusImage.setImageDrawable(UIUtility.getDrawableSafe(H(), R.drawable.networktraffic_error));
            progressBar.setVisibility(View.GONE);
            messageText.setTextColor(UIUtility.getColorSafe(H(), R.color.speedy_primary_orange));
            messageText.setText(status.text);
        } else {
            SyncSummary summary = ServiceSyncManager.getTracker().getSummary();
            // Below 100 the bar shows percentFree; for example free 30, capacity 120 and
            // percentFree 25 give the transmitting label, 30, the 'of' label, 120 and (25%). At
            // 100 or more the bar is hidden and only the status text shows.
            if (summary.percentFree < 100) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(summary.percentFree);
                messageText.setTextColor(UIUtility.getColorSafe(H(), R.color.ppm_green_normal));
                messageText.setText(j(R.string.txt_transmitting) + " " + summary.free + " " + j(R.string.lbl_of) + " " + summary.capacity + " (" + summary.percentFree + "%)");
            } else {
                progressBar.setVisibility(View.GONE);
                messageText.setTextColor(UIUtility.getColorSafe(H(), R.color.ppm_green_normal));
                messageText.setText(status.text);
            }
        }
    }

    /**
     * Reloads every control from SettingKey and then applies the rules between buttons; changes
     * those rules make are not stored here and reach SettingKey only on the next applySettings.
     */
    public final void refreshControls() {
        updateStatus();

        SyncMode syncMode = SyncMode.fromValue(SettingKey.SERVICE_SYNC_MODE.getInt());
        ZeroPaddingAdapter adapter = syncModeSpinner.getAdapter();
        if (adapter instanceof SyncModeAdapter) {
            SyncModeAdapter syncModeAdapter = (SyncModeAdapter) adapter;
            // Looks up the stored mode by identity in the adapter's array; if it is absent the
            // loop ends with i equal to the length, which is turned into -1 before selecting.
            int i;
            for (i = 0; i < syncModeAdapter.modes.length; ++i) {
                if (syncModeAdapter.modes[i] == syncMode) {
                    break;
                }
            }

            if (i == syncModeAdapter.modes.length) {
                i = -1;
            }
            syncModeSpinner.selectPosition(i, false, true);
        }

        // The help link is shown only for modes with a non-zero helpRes, matching the check in
        // ServicesSyncClickListener.
        if (syncMode.helpRes != 0) {
            annotationsButton.setVisibility(View.VISIBLE);
        } else {
            annotationsButton.setVisibility(View.GONE);
        }

        productsDirButton.setDirectionState(SettingKey.SERVICE_SYNC_DIR_PRODUCTS.getInt());
        customersDirButton.setDirectionState(SettingKey.SERVICE_SYNC_DIR_CUSTOMERS.getInt());
        usersDirButton.setDirectionState(SettingKey.SERVICE_SYNC_DIR_USERS.getInt());
        receiptsDirButton.setDirectionState(SettingKey.SERVICE_SYNC_DIR_RECEIPTS.getInt());
        protocolDirButton.setDirectionState(SettingKey.SERVICE_SYNC_DIR_PROTOCOL.getInt());
        favoritesSwitch.setChecked(SettingKey.SERVICE_SYNC_DIR_FAVORITES.getInt() != 0, true);
        grantLockSwitch.setChecked(SettingKey.SERVICE_SYNC_GRANTLOCK_ENTITYTYPES.getString().length() > 0, true);
        enableSwitch.setChecked(SettingKey.SERVICE_SYNC_ENABLED.getBoolean(), true);

        // Sync-now is visible only while the enable switch is checked, read right after it was set
        // from SettingKey.
        if (enableSwitch.isChecked(false)) {
            syncNowButton.setVisibility(View.VISIBLE);
        } else {
            syncNowButton.setVisibility(View.GONE);
        }

        // The custom direction controls are shown only when the stored mode is SYNCMODE_CUSTOM.
        if (SyncMode.fromValue(SettingKey.SERVICE_SYNC_MODE.getInt()) == SyncMode.SYNCMODE_CUSTOM) {
            customConfigBox.setVisibility(View.VISIBLE);
        } else {
            customConfigBox.setVisibility(View.GONE);
        }

        // Downloading receipts forces downloads of products, customers and users on and locks
        // them; when it is off those buttons are unlocked but keep whatever state they had.
        if (receiptsDirButton.downButton.checked) {
            productsDirButton.setDownChecked(true);
            productsDirButton.setDownEnabled(false);
            customersDirButton.setDownChecked(true);
            customersDirButton.setDownEnabled(false);
            usersDirButton.setDownChecked(true);
            usersDirButton.setDownEnabled(false);
        } else {
            productsDirButton.setDownEnabled(true);
            customersDirButton.setDownEnabled(true);
            usersDirButton.setDownEnabled(true);
        }

        // The same rule holds for uploads.
        if (receiptsDirButton.upButton.checked) {
            productsDirButton.setUpChecked(true);
            productsDirButton.setUpEnabled(false);
            customersDirButton.setUpChecked(true);
            customersDirButton.setUpEnabled(false);
            usersDirButton.setUpChecked(true);
            usersDirButton.setUpEnabled(false);
        } else {
            productsDirButton.setUpEnabled(true);
            customersDirButton.setUpEnabled(true);
            usersDirButton.setUpEnabled(true);
        }

        // Grant lock is offered only when receipts sync both ways; otherwise it is hidden and
        // unchecked.
        if (receiptsDirButton.downButton.checked && receiptsDirButton.upButton.checked) {
            grantLockSwitch.setVisibility(View.VISIBLE);
        } else {
            grantLockSwitch.setVisibility(View.GONE);
            grantLockSwitch.setChecked(false, true);
        }

        // When LicenseManager reports feature type 4, receipt and protocol uploads are unchecked,
        // disabled and labelled with the demo notice.
        if (LicenseManager.hasFeatureType(4)) {
            receiptsDirButton.setUpEnabled(false);
            receiptsDirButton.setUpChecked(false);
            receiptsDirButton.setTextSmall(R.string.txt_demoFunctionNotAvailable);
            protocolDirButton.setUpEnabled(false);
            protocolDirButton.setUpChecked(false);
            protocolDirButton.setTextSmall(R.string.txt_demoFunctionNotAvailable);
        }
        // Protocol download is always unchecked and disabled, whatever was stored.
        protocolDirButton.setDownEnabled(false);
        protocolDirButton.setDownChecked(false);
    }

    @Override
    public final View t(LayoutInflater inflater, ViewGroup container) {
        // Inflates the layout without attaching it to the container and binds every view field,
        // which onViewCreated then relies on.
        View V = inflater.inflate(R.layout.fragment_services_sync, container, false);
        progressBar = V.findViewById(R.id.progressBar);
        statusImage = V.findViewById(R.id.serviceSyncStatusImage);
        messageText = V.findViewById(R.id.messageTextView);
        enableSwitch = V.findViewById(R.id.serviceSyncEnableSwitch);
        syncNowButton = V.findViewById(R.id.serviceSyncNowBtn);
        syncModeSpinner = V.findViewById(R.id.syncModeSpinner);
        annotationsButton = V.findViewById(R.id.syncModeAnnotationsBtn);
        customConfigBox = V.findViewById(R.id.syncCustomConfigBox);
        buttonBox = V.findViewById(R.id.syncBtnBox);
        productsDirButton = V.findViewById(R.id.syncDirProductsBtn);
        customersDirButton = V.findViewById(R.id.syncDirCustomersBtn);
        usersDirButton = V.findViewById(R.id.syncDirUsersBtn);
        receiptsDirButton = V.findViewById(R.id.syncDirReceiptsBtn);
        protocolDirButton = V.findViewById(R.id.syncDirProtocolBtn);
        favoritesSwitch = V.findViewById(R.id.servicesSyncFavoritesSwitch);
        grantLockSwitch = V.findViewById(R.id.serviceSyncGrantLockSwitch);
        return V;
    }

    @Override
    public final void u() {
        // Clears every view reference bound in t; nothing may use them until t runs again.
        a0 = true;
        progressBar = null;
        statusImage = null;
        messageText = null;
        enableSwitch = null;
        syncNowButton = null;
        syncModeSpinner = null;
        annotationsButton = null;
        customConfigBox = null;
        buttonBox = null;
        productsDirButton = null;
        customersDirButton = null;
        usersDirButton = null;
        receiptsDirButton = null;
        protocolDirButton = null;
        favoritesSwitch = null;
        grantLockSwitch = null;
    }

    @Override
    public final void x() {
        // Stores the screen's settings, then turns user syncing off and detaches updateListener,
        // undoing what y set up.
        a0 = true;
        applySettings();
        ServiceSyncManager.setUserSyncing(false);
        ServiceSyncManager.removeOnSyncFinishedListener(F(), updateListener);
    }

    @Override
    public final void y() {
        // Fills the controls from stored settings, then turns user syncing on and attaches
        // updateListener; x reverses both calls.
        a0 = true;
        refreshControls();
        ServiceSyncManager.setUserSyncing(true);
        ServiceSyncManager.setOnSyncFinishedListener(F(), updateListener);
    }
}
