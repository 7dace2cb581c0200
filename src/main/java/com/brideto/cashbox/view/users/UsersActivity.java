/*
 * Edits the stored users. onCreate wires every view to the shared listeners, and refreshList and
 * updateView then redraw the list and the details panel from currentUser whenever the selection,
 * search text or group filter changes. Edits stay in the input views until saveEntity copies the
 * changed fields into currentUser through its setters. That happens before another user is
 * selected or copied, on close while the keyboard shows, and in every onPause. onResume registers
 * the sync listener and, by license, the NFC and key readers; onPause unregisters them with the
 * same listener instances. The selected user's id survives recreation through the saved instance
 * state.
 */
package com.brideto.cashbox.view.users;

import app.async.ItemStatus;
import app.cashbox.data.Cashbox;
import app.cashbox.data.ProtocolEntry;
import app.database.DBManager;
import app.dialogs.ActivityTextWatcher;
import app.dialogs.DialogDismissListener;
import app.dialogs.EditorActionListener;
import app.dialogs.ItemClickListener;
import app.files2.Message2;
import app.files2.Utility;
import app.group.PermissionAction;
import app.group.PermissionKey;
import app.group.User;
import app.group.UserGroup;
import app.helper.CashboxUtils;
import app.helper.DbUtility;
import app.model.tse.AlertDialog;
import app.model.tse.UIUtility;
import app.notification.ThemedActivity;
import app.pelsavio.BackPressCallback;
import app.pelsavio.DismissHandler;
import app.settings3.AndroidVersion;
import app.settings3.EntityType;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import app.sync.ServiceSyncManager;
import app.torratec.TorratecInput;
import app.ui.helpers.AppUtils;
import app.users.ui.ButtonClickListener;
import app.users.ui.ColorPickerCallback;
import app.users.ui.EntryDropDownAdapter;
import app.users.ui.EntryNameAdapter;
import app.users.ui.FocusChangeHandler;
import app.users.ui.UserListAdapter;
import app.users.ui.UsersEventListener;
import app.users.ui.UsersInputListener;
import app.network.CommonUtils;
import scanner.ScanTrigger;
import text.util.StringUtils;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brideto.cashbox.model.devices.barcodescanner.BarcodeScannerDriverCamera;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.cashbox.view.general.colorpicker.ColorPickerPanelView;
import com.brideto.cashbox.view.general.imagepicker.ImageViewWithLabel;
import com.brideto.cashbox.view.protocol.ProtocolActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextImproved;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;
import com.brideto.devicedriverlib.nfcsensor.NfcSensorDriver;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Editor for the users: a searchable user list, filtered by user group, plus a details panel for
 * currentUser. A currentUser whose id is -1 means nothing is selected, and the details panel is
 * then hidden. The listeners of app.users.ui and the shared dialog listeners work on the public
 * fields and on saveEntity, refreshList and updateView.
 */
public class UsersActivity extends ThemedActivity {

    /** Group filter entry that shows the users of every group. */
    public static final long ALL_GROUPS = -1L;

    /**
     * Created in onResume only when the license check passes, so they stay null on other devices;
     * onPause checks for null before stopping them.
     */
    public NfcSensorDriver nfcSensor = null;
    public TorratecInput keyInput = null;
    /**
     * Set once in onCreate from the configured driver and may be null, so both scan buttons check
     * it before triggering a scan.
     */
    public ScanTrigger barcodeScanner = null;

    /** False until onCreate has set up every view, so set-up selections do not save anything. */
    public boolean initialized = false;
    /** While true, refreshList returns at once. */
    public boolean updatingList = false;

    /**
     * Starts as the entry with id -1, so nothing is selected and updateView hides the details
     * panel until a user is picked, created, copied or restored.
     */
    public User currentUser = User.findById(-1L);

    public TextView warningText;
    public EditTextImproved searchEditText;
    public SpinnerWithLabel groupFilterSpinner;
    public ListView userListView;
    public View detailsView;

    public ImageViewWithLabel imageView;
    public ColorPickerPanelView colorView;
    public EditTextWithLabel nameInput;
    public EditTextWithLabel numberInput;
    public ButtonWithScaledImage numberCreateBtn;
    public TextView numberErrorText;
    public SpinnerWithLabel groupEditSpinner;
    public SelectionButtonWithLabel cashboxSelectionBtn;
    public EditTextWithLabel memoInput;
    public ToggleButtonWithScaledImage statusActiveToggle;
    public ToggleButtonWithScaledImage statusInactiveToggle;
    public ToggleButtonWithScaledImage statusHiddenToggle;
    public TextView infoText;

    public View newBtn;
    public View copyBtn;
    public View deleteBtn;
    public View protocolBtn;

    /**
     * inputListener receives search scans, the cashbox refresh button, sync completion and key
     * input. tagListener receives NFC tags, group and cashbox selection changes and clicks on
     * links in the warning text.
     */
    public final UsersInputListener inputListener = new UsersInputListener(this);
    public final UsersEventListener tagListener = new UsersEventListener(this, 0);
    /**
     * A second instance of the same kind, handed only to the number field's scan button.
     */
    public final UsersEventListener numberScanListener = new UsersEventListener(this, 0);

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_users);

        warningText = (TextView) findViewById(R.id.userMgmtWarningTextView);
        searchEditText = (EditTextImproved) findViewById(R.id.searchEditText);
        final View clearSearchBtn = findViewById(R.id.clearSearchBtn);
        final ButtonWithScaledImage barcodeScanSearchBtn = (ButtonWithScaledImage) findViewById(R.id.barcodeScanSearchBtn);
        groupFilterSpinner = (SpinnerWithLabel) findViewById(R.id.userGroupFilterSpinner);
        userListView = (ListView) findViewById(R.id.userListView);

        detailsView = findViewById(R.id.detailsScrollView);
        imageView = (ImageViewWithLabel) findViewById(R.id.userImageView);
        colorView = (ColorPickerPanelView) findViewById(R.id.userColorView);
        nameInput = (EditTextWithLabel) findViewById(R.id.userNameInput);
        numberInput = (EditTextWithLabel) findViewById(R.id.userNumberInput);
        numberCreateBtn = (ButtonWithScaledImage) findViewById(R.id.userNumberCreateBtn);
        final ButtonWithScaledImage barcodeScanBtn = (ButtonWithScaledImage) findViewById(R.id.userBarcodeScanBtn);
        numberErrorText = (TextView) findViewById(R.id.userNumberErrorText);
        groupEditSpinner = (SpinnerWithLabel) findViewById(R.id.userGroupSpinner);
        cashboxSelectionBtn = (SelectionButtonWithLabel) findViewById(R.id.userCashboxesSelectionBtn);
        memoInput = (EditTextWithLabel) findViewById(R.id.memoEditText);
        statusActiveToggle = (ToggleButtonWithScaledImage) findViewById(R.id.userStatusActiveTgBtn);
        statusInactiveToggle = (ToggleButtonWithScaledImage) findViewById(R.id.userStatusInactiveTgBtn);
        statusHiddenToggle = (ToggleButtonWithScaledImage) findViewById(R.id.userStatusHiddenTgBtn);
        final ButtonWithScaledImage passwordBtn = (ButtonWithScaledImage) findViewById(R.id.userPasswordBtn);
        final ButtonWithScaledImage statisticsBtn = (ButtonWithScaledImage) findViewById(R.id.userStatisticsBtn);
        final ButtonWithScaledImage receiptsBtn = (ButtonWithScaledImage) findViewById(R.id.userReceiptsBtn);
        infoText = (TextView) findViewById(R.id.entityInfoText);

        final View closeBtn = findViewById(R.id.closeBtn);
        newBtn = findViewById(R.id.newBtn);
        copyBtn = findViewById(R.id.copyBtn);
        deleteBtn = findViewById(R.id.deleteBtn);
        protocolBtn = findViewById(R.id.protocolBtn);

        // search
        clearSearchBtn.setVisibility(isTablet() ? View.GONE : View.VISIBLE);
        searchEditText.addTextChangedListener(new ActivityTextWatcher(5, this));
        searchEditText.setOnEditorActionListener(new EditorActionListener(this, 1));

        // The driver's class decides the scan buttons' visibility below; for any driver other than
        // the camera one, both buttons are gone.
        barcodeScanner = CommonUtils.getBarcodeScannerDriver();
        // Scan buttons appear only for the camera driver.
        if (barcodeScanner instanceof BarcodeScannerDriverCamera) {
            barcodeScanBtn.setVisibility(View.VISIBLE);
            barcodeScanSearchBtn.setVisibility(View.VISIBLE);
        } else {
            barcodeScanBtn.setVisibility(View.GONE);
            barcodeScanSearchBtn.setVisibility(View.GONE);
        }
        // Search scans go to inputListener and number scans to numberScanListener. Both buttons do
        // nothing when no driver is configured.
        barcodeScanSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (barcodeScanner != null) {
                    barcodeScanner.triggerScan(UsersActivity.this, inputListener);
                }
            }
        });
        barcodeScanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (barcodeScanner != null) {
                    barcodeScanner.triggerScan(UsersActivity.this, numberScanListener);
                }
            }
        });
        clearSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is cleared first, then the details and the list are redrawn, so the
                // list shows every user of the current group filter again.
                searchEditText.setText("");
                updateView();
                refreshList();
            }
        });

        // group filter: every group, or the users of one group
        final EntryDropDownAdapter filterAdapter = new EntryDropDownAdapter();
        // The filter works on a copy of the group list, so inserting the all-groups entry at
        // position 0 does not change the list that UserGroup.getList returns. All groups thus
        // becomes the first choice.
        filterAdapter.activity = this;
        filterAdapter.entries = new ArrayList<>(UserGroup.getList());
        filterAdapter.entries.add(0, UserGroup.getById(ALL_GROUPS));
        groupFilterSpinner.setAdapter(filterAdapter);
        groupFilterSpinner.setOnItemSelectedListener(new UsersEventListener(this, 1));

        // list
        userListView.setOnItemClickListener(new ItemClickListener(3, this));

        // image and color
        imageView.setLauncher(EntityType.USER, this.getString(R.string.lbl_documents));
        imageView.setCallbacks(EntityType.USER);
        imageView.setOptionsText("icons", this.getString(R.string.lbl_icons));
        imageView.addGalleryOption();
        imageView.addCameraOption();
        imageView.addColorOption();
        imageView.resetOptions();
        // One callback serves both the image view and the colour panel, so a picked image and a
        // picked colour go through the same handler.
        final ColorPickerCallback pickerCallback = new ColorPickerCallback(this);
        imageView.setOnImageChangedListener(pickerCallback);
        colorView.setOnColorChangedListener(pickerCallback::onColorPicked);

        // name, number and memo
        nameInput.setOnFocusChangeListener(new FocusChangeHandler(this, 0));
        // The number and memo fields share the focus handling of kind 1; the name field has its
        // own kind 0.
        numberInput.setOnFocusChangeListener(new FocusChangeHandler(this, 1));
        memoInput.setOnFocusChangeListener(new FocusChangeHandler(this, 1));
        numberCreateBtn.setOnClickListener(new ButtonClickListener(this, 4));

        // group of the user
        final EntryNameAdapter groupAdapter = new EntryNameAdapter();
        groupAdapter.activity = this;
        // The edit spinner takes the group list without the all-groups entry, so a user can only
        // be given a real group.
        groupAdapter.entries = UserGroup.getList();
        groupEditSpinner.setAdapter(groupAdapter);
        groupEditSpinner.setOnItemSelectedListener(tagListener);

        // cashboxes
        cashboxSelectionBtn.setupEntities(EntityType.CASHBOX, Cashbox.loadCashboxNames(false), Cashbox.NONE);
        // Several cashboxes may be chosen. saveEntity stores the selection as names joined by
        // newlines.
        cashboxSelectionBtn.setMultiselect(true);
        cashboxSelectionBtn.showFilter = true;
        cashboxSelectionBtn.setAdditionalButtonLabel(this.getString(R.string.lbl_refresh));
        cashboxSelectionBtn.setAdditionalButtonDrawable(UIUtility.getDrawableSafe(this, R.drawable.refresh));
        // The extra refresh button goes to inputListener; selection changes go to tagListener,
        // whose flag saveEntity later reads through isRefreshNeeded.
        cashboxSelectionBtn.setOnAdditionalButtonClickListener(inputListener);
        cashboxSelectionBtn.setOnSelectionChangedListener(tagListener);

        // status toggles act as a radio group
        statusActiveToggle.setOnClickListener(new ButtonClickListener(this, 5));
        statusInactiveToggle.setOnClickListener(new ButtonClickListener(this, 6));
        statusHiddenToggle.setOnClickListener(new ButtonClickListener(this, 7));

        // ButtonClickListener's second argument tells the buttons apart: 0 to 3 here, 4 for the
        // number creator and 5 to 7 for the three status toggles.
        passwordBtn.setOnClickListener(new ButtonClickListener(this, 0));
        protocolBtn.setOnClickListener(new ButtonClickListener(this, 1));
        statisticsBtn.setOnClickListener(new ButtonClickListener(this, 2));
        receiptsBtn.setOnClickListener(new ButtonClickListener(this, 3));

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseBtnClick(v);
            }
        });
        newBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNewBtnClick(v);
            }
        });
        copyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCopyBtnClick(v);
            }
        });
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeleteBtnClick(v);
            }
        });
        // Back presses are routed through the activity's dispatcher to BackPressCallback.
        getOnBackPressedDispatcher().addCallback(new BackPressCallback(6, this));

        // After recreation the saved selection is shown again.
        if (savedInstanceState != null) {
            // A saved id of -1 restores the empty entry, so the details stay hidden after
            // recreation.
            currentUser = User.findById(savedInstanceState.getLong("currUserID"));
        }
        // The list is built first, so the warning text and the checked row exist before updateView
        // fills the details. initialized is set only after both have run.
        refreshList();
        updateView();
        initialized = true;
    }

    /**
     * With the keyboard showing, the press only hides it and commits the edits. Otherwise the screen
     * closes; while the user setup is not complete, only after the warning has been accepted.
     */
    public void onCloseBtnClick(final View view) {
        if (hideKeyboard(true)) {
            // With nothing selected there are no edits to commit and no details panel to redraw.
            if (currentUser.id != -1L) {
                saveEntity();
                refreshList();
                updateView();
            }
        } else if (!User.isSetupComplete()) {
            // The warning reuses the missing-administrator text. The DismissHandler gets the
            // dialog itself so that it can read which button ended it.
            final AlertDialog alertDialog = new AlertDialog(this);
            alertDialog.setCloseable(false);
            alertDialog.setNegativeButtonText(R.string.lbl_cancel);
            alertDialog.setPositiveButtonText(R.string.txt_acceptRiskAndContinue);
            alertDialog.setMessageText(R.string.txt_userAdminMissingWarning);
            alertDialog.setOnDismissListener(new DismissHandler(this, alertDialog, 5));
            alertDialog.show();
        } else {
            finish();
        }
    }

    /** Pending edits go to the old user before the new one is selected. */
    public void onNewBtnClick(final View view) {
        // The old user is saved while currentUser still points to it; the assignment below makes
        // all later saves go to the new user.
        saveEntity();
        currentUser = User.createNew();
        refreshList();
        updateView();
        // positionOfId is asked of the adapter that refreshList has just installed, and the new
        // row is scrolled to 50 pixels below the top of the list.
        final int position = ((UserListAdapter) userListView.getAdapter()).positionOfId(currentUser.id);
        userListView.setSelectionFromTop(position, 50);
    }

    /** The copy takes what is on screen; its name gets the copy label once. */
    public void onCopyBtnClick(final View view) {
        // With nothing selected there is nothing to copy; the toast says so and the method returns
        // before anything is saved or logged.
        if (currentUser.id == -1L) {
            AppUtils.showToastWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
            return;
        }
        saveEntity();
        // The protocol entry names the original, with the name as it stands after the save above.
        ProtocolEntry.logCopied(currentUser.id, currentUser.userName, EntityType.USER);
        final User original = currentUser;
        // Every shown field except name, number and password comes from the original. The name is
        // set below; number and password stay as createNew leaves them.
        final User copy = User.createNew();
        copy.setUserGroupId(original.userGroupId);
        copy.setStatus(original.status);
        copy.setMemoText(original.memoText);
        copy.setImagePath(original.imagePath);
        copy.setBgColor(original.bgColor);
        copy.setCashboxes(original.cashboxes);
        // The copy sorts right after the original; the sort indices of other users are not changed
        // here.
        copy.setSortIndex(original.sortIndex + 1);
        final String copyAppendix = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_copy);
        // Example: with the copy label "Copy", "Cashier" becomes "Cashier Copy", while copying
        // "Cashier Copy" keeps "Cashier Copy" instead of adding a second label. trim drops the
        // leading space when the original name is empty.
        copy.setName(original.userName.endsWith(copyAppendix)
                ? original.userName : StringUtils.concat(original.userName, " ", copyAppendix).trim());
        // The copy becomes the selection, so later saveEntity calls write to it and not to the
        // original.
        currentUser = copy;
        refreshList();
        updateView();
    }

    /** Only asks for confirmation; DialogDismissListener kind 3 deletes on the positive answer. */
    public void onDeleteBtnClick(final View view) {
        // Same guard as for copying: with nothing selected, only the toast is shown.
        if (currentUser.id == -1L) {
            AppUtils.showToastWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
            return;
        }
        final AlertDialog alertDialog = new AlertDialog(this);
        alertDialog.setPositiveButtonResource(R.string.lbl_deleteExclamation);
        alertDialog.setNegativeButtonResource(R.string.lbl_cancel);
        alertDialog.setMessageResource(R.string.txt_dataDeleteWarning);
        alertDialog.show();
        alertDialog.setOnDismissListener(new DialogDismissListener(this, alertDialog, 3));
    }

    /** Request 5 (password button) with RESULT_OK stores the new password, hashed. */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Ignored for other requests, for a cancelled result, for a missing intent and when no
        // user is selected.
        if (requestCode == 5 && resultCode == RESULT_OK && intent != null && currentUser.id != -1L) {
            final String pw = intent.getStringExtra("pw");
            // A missing extra leaves the password unchanged.
            if (pw != null) {
                // An empty text clears the password. Any other text is stored only as the result
                // of CashboxUtils.hashPassword, and the user is saved at once instead of waiting
                // for saveEntity.
                currentUser.password = pw.isEmpty() ? "" : CashboxUtils.hashPassword("", pw);
                currentUser.save();
                updateView();
            }
        }
    }

    @Override
    public final void onPause() {
        // Unregisters what onResume registered, using the same listener instances.
        ServiceSyncManager.removeOnSyncFinishedListener(this, inputListener);
        // Null when onResume's license check did not create the reader.
        if (nfcSensor != null) {
            nfcSensor.stopListening(this, tagListener);
        }
        if (keyInput != null) {
            keyInput.stopListening();
        }
        super.onPause();
        // Pending edits are stored every time the screen leaves the foreground.
        saveEntity();
        // Runs after saveEntity, once the pending edits have been written.
        DBManager.cleanupCaches();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The list and details are rebuilt on every resume, not only in onCreate.
        refreshList();
        updateView();
        ServiceSyncManager.setOnSyncFinishedListener(this, inputListener);
        // Key and NFC readers can assign a key to the user; they need the same license as on the
        // other editors.
        if (LicenseManager.getLicensedCount() == 2 && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_4)) {
            // The NFC driver comes from the stored type and address settings, and a new driver is
            // fetched on each resume.
            nfcSensor = AppUtils.getNfcSensorDriver(SettingKey.NFCSENSOR_DRIVER_TYPE.getValue(), SettingKey.NFCSENSOR_DRIVER_ADDRESS.getValue());
            nfcSensor.startListening(this, tagListener);
        }
        // The key reader needs only the license count, not the license version.
        if (LicenseManager.getLicensedCount() == 2) {
            keyInput = DBManager.getTorraTecDriver();
            keyInput.startListening(this, inputListener);
        }
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the id is stored; onCreate looks the user up from it again.
        outState.putLong("currUserID", currentUser.id);
    }

    /** The warning names a missing administrator and a user management that is not active. */
    public final void updateWarningText() {
        String warningString = "";
        if (!User.hasAdmin()) {
            warningString = getString(R.string.txt_userAdminMissingWarning);
        }
        // Any SECURITY_HANDLING value other than 2 adds the not-active line. Example: with no
        // administrator and such a value, both lines show, joined by a newline; with an
        // administrator and the value 2 the text is empty and the view is gone.
        if (SettingKey.SECURITY_HANDLING.getInt() != 2) {
            if (!warningString.isEmpty()) {
                warningString += "\n";
            }
            warningString += getString(R.string.txt_userMgmtNotActive);
        }
        // The text may contain links, whose clicks go to tagListener.
        UIUtility.setHtmlTextWithLinks(warningText, warningString, tagListener);
        warningText.setVisibility(warningString.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** Rebuilds the list for the group filter and search text, keeping the scroll position. */
    public final void refreshList() {
        // updatingList also stops nested calls that arrive while this one is still running.
        if (updatingList) {
            return;
        }
        updatingList = true;
        updateWarningText();
        // The scroll position is captured before the adapter is replaced: the first visible row
        // and its top minus the list's padding. setSelectionFromTop later puts the same row at the
        // same pixel offset; with no rows shown the offset is 0.
        final int index = userListView.getFirstVisiblePosition();
        final View first = userListView.getChildAt(0);
        final int top = first == null ? 0 : first.getTop() - userListView.getPaddingTop();

        // Before the filter spinner has a selection, the all-groups id is used.
        final UserGroup filterGroup = (UserGroup) groupFilterSpinner.getSelectedItem();
        final long groupId = filterGroup == null ? ALL_GROUPS : filterGroup.getId();
        // A new adapter is built on every call from the group id and the current search text.
        final UserListAdapter adapter = new UserListAdapter(this, groupId, searchEditText.getText().toString());
        userListView.setAdapter(adapter);

        // The selected user's row is checked only when the adapter finds it (position 0 or more).
        // A user hidden by the filter or search leaves no row checked.
        final int position = adapter.positionOfId(currentUser.id);
        if (position >= 0) {
            userListView.setItemChecked(position, true);
        }
        userListView.setSelectionFromTop(index, top);
        updatingList = false;
    }

    /**
     * Writes only the fields the user changed, so untouched fields do not overwrite the stored
     * values. Nothing is written while no user is selected.
     */
    public final void saveEntity() {
        if (currentUser.id == -1L) {
            return;
        }
        // Each field is written only when its view has flagged a user edit. For example, after
        // only a rename the stored number and memo stay untouched.
        if (nameInput.pendingUserEdit) {
            currentUser.setName(nameInput.getTextSilently(true).toString());
        }
        if (numberInput.pendingUserEdit) {
            currentUser.setUserNumber(numberInput.getTextSilently(true).toString());
        }
        if (memoInput.pendingUserEdit) {
            currentUser.setMemoText(memoInput.getTextSilently(true).toString());
        }
        // The group is stored as the id of the spinner's selected item.
        if (groupEditSpinner.refreshNeeded) {
            currentUser.setUserGroupId(groupEditSpinner.findSelectedItemId(true));
        }
        if (cashboxSelectionBtn.isRefreshNeeded()) {
            // Stored as names joined by "\n"; updateView shows them joined by ", ".
            currentUser.setCashboxes(cashboxSelectionBtn.buildSelectionText("\n"));
        }
    }

    /** Buttons follow the permissions; the details are filled from currentUser. */
    public final void updateView() {
        // Permissions come from the logged-in user, not from currentUser being edited. The create
        // permission controls both the New and the Copy button.
        final User loggedIn = User.currentUser();
        final boolean mayCreate = loggedIn.hasPermission(PermissionKey.USERS, PermissionAction.CREATE);
        newBtn.setVisibility(mayCreate ? View.VISIBLE : View.GONE);
        copyBtn.setVisibility(mayCreate ? View.VISIBLE : View.GONE);
        deleteBtn.setVisibility(loggedIn.hasPermission(PermissionKey.USERS, PermissionAction.DELETE) ? View.VISIBLE : View.GONE);
        protocolBtn.setVisibility(loggedIn.hasPermission(PermissionKey.PROTOCOL, PermissionAction.ALLOWED) ? View.VISIBLE : View.GONE);

        // The buttons are updated even with no selection. INVISIBLE keeps the panel's space in the
        // layout, and its fields keep the last user's values.
        if (currentUser.id == -1L) {
            detailsView.setVisibility(View.INVISIBLE);
            return;
        }
        detailsView.setVisibility(View.VISIBLE);
        nameInput.setTextKeepSelection(currentUser.userName, true);
        memoInput.setTextKeepSelection(currentUser.memoText, true);

        // A status other than these three leaves the toggles as they were.
        if (currentUser.status == ItemStatus.ACTIVE) {
            statusActiveToggle.setChecked(true);
            statusInactiveToggle.setChecked(false);
            statusHiddenToggle.setChecked(false);
        } else if (currentUser.status == ItemStatus.INACTIVE) {
            statusActiveToggle.setChecked(false);
            statusInactiveToggle.setChecked(true);
            statusHiddenToggle.setChecked(false);
        } else if (currentUser.status == ItemStatus.INVISIBLE) {
            statusActiveToggle.setChecked(false);
            statusInactiveToggle.setChecked(false);
            statusHiddenToggle.setChecked(true);
        }

        // With no number, the create button is offered.
        final String userNumber = currentUser.getUserNumber();
        if (userNumber != null && !userNumber.isEmpty()) {
            numberInput.setTextKeepSelection(userNumber, true);
            numberCreateBtn.setVisibility(View.GONE);
        } else {
            numberInput.setTextKeepSelection("", true);
            numberCreateBtn.setVisibility(View.VISIBLE);
        }
        // The uniqueness check runs even when the number is null or empty. A clash shows its
        // message text under the field.
        final Message2 numberCheck = CashboxUtils.validateUniqueNumbers(userNumber, currentUser);
        if (numberCheck.isError()) {
            numberErrorText.setVisibility(View.VISIBLE);
            numberErrorText.setText(numberCheck.text);
        } else {
            numberErrorText.setVisibility(View.GONE);
        }

        // The group spinner is positioned by the user's group id within its adapter.
        final int groupPosition = ((EntryNameAdapter) groupEditSpinner.getAdapter()).positionOfId(currentUser.userGroupId);
        groupEditSpinner.setSelectedPosition(groupPosition, false, true);

        // colorValue is parsed from bgColor only once, with 0 as the fallback passed here, and is
        // then kept on the user object.
        if (currentUser.colorValue == null) {
            currentUser.colorValue = Utility.parseColorOrDefault(0, currentUser.bgColor);
        }
        colorView.setColor(currentUser.colorValue == 0 ? Color.TRANSPARENT : currentUser.colorValue);
        imageView.setImagePath(currentUser.getImagePath(), 200, 200, false);

        final List cashboxEntities = cashboxSelectionBtn.getEntityList();
        // The stored names are matched against the button's own entity list to set the selection.
        cashboxSelectionBtn.setSelectedEntities(Cashbox.filterByNames(currentUser.cashboxes, cashboxEntities), true);
        // With cashboxes stored, the button text shows them comma-separated, for example "A\nB" as
        // "A, B", with the NONE entry's internal name replaced by its display name. With none
        // stored, the text is left as setSelectedEntities set it.
        if (!currentUser.cashboxes.isEmpty()) {
            cashboxSelectionBtn.setText(currentUser.cashboxes.replace("\n", ", ").replace(Cashbox.NONE.name, Cashbox.NONE.getDisplayName()));
        }

        // The info text is the user's label with the sort index on a second line.
        infoText.setText(currentUser.getLabel() + "\nSortID: " + currentUser.sortIndex);
    }
}
