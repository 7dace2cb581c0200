/*
 * Lets the user browse, search, create, copy, delete, reorder and edit time-recording tasks in a
 * list with a detail form. Every handler works on the shared currentTask, where id -1 means
 * nothing is selected: the detail form is hidden and most actions only show a toast. Handlers
 * usually call saveInputs to write edited widget values into the task, then refreshList to rebuild
 * the adapter with the search text and re-check the task, then updateViews to copy the task and
 * user permissions back into the widgets. onResume registers the sync and NFC listeners and
 * onPause removes them, then saves pending edits.
 */
package com.brideto.cashbox.view.timeRecording;

import app.pelsavio.DismissHandler;
import app.pelsavio.ViewActionListener;
import app.cashbox.data.Cashbox;
import app.cashbox.data.ProtocolEntry;
import app.dialogs.ActivityTextWatcher;
import app.group.PermissionAction;
import app.group.PermissionKey;
import app.group.TimeRecordTask;
import app.group.User;
import app.helper.CashboxUtils;
import app.helper.DbUtility;
import app.files2.Message2;
import app.files2.Utility;
import app.async.ItemStatus;
import app.model.tse.AlertDialog;
import app.model.tse.UIUtility;
import app.database.DBManager;
import app.notification.ThemedActivity;
import app.settings3.AndroidVersion;
import app.settings3.LicenseManager;
import app.settings3.EntityType;
import app.settings3.SettingKey;
import app.sync.ServiceSyncManager;
import app.timerecord.ActivityEditorActionHandler;
import app.timerecord.FieldFocusHandler;
import app.timerecord.TaskListener;
import app.timerecord.TaskNfcListener;
import app.timerecord.TasksActivityCallbacks;
import app.timerecord.TasksAdapter;
import app.ui.handlers.ItemClickHandler;
import app.ui.helpers.AppUtils;
import scanner.ScanTrigger;
import app.network.CommonUtils;
import text.util.StringUtils;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.p0_2;

import com.brideto.cashbox.model.devices.barcodescanner.BarcodeScannerDriverCamera;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.general.colorpicker.ColorPickerPanelView;
import com.brideto.cashbox.view.general.imagepicker.ImageViewWithLabel;
import com.brideto.cashbox.view.protocol.ProtocolActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextImproved;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;
import com.brideto.devicedriverlib.nfcsensor.NfcSensorDriver;
import com.pepperm.cashbox.demo.R;

import androidx.activity.result.ActivityResultLauncher;

import java.util.ArrayList;
import java.util.List;

public class TasksActivity extends ThemedActivity {
    public static final int DEFAULT_FLAGS = 0;

    /**
     * Created in onResume only when the license check passes and left null otherwise, which is why
     * onPause checks it before stopping.
     */
    public NfcSensorDriver nfcSensor = null;
    /**
     * Set once in onCreate from CommonUtils; both scan handlers skip the call when it is null.
     */
    public ScanTrigger barcodeScanner = null;

    /**
     * Re-entrancy flag for refreshList: a call made while a refresh is running returns at once.
     */
    public boolean updatingList = false;

    /**
     * The task every handler reads and writes; id -1 stands for no selection.
     */
    public TimeRecordTask currentTask;
    /**
     * Replaced on every reloadAdapter call; the up and down handlers reorder its items list in
     * place.
     */
    public TasksAdapter taskAdapter;

    public View newBtn;
    public View copyBtn;
    public View deleteBtn;
    public View protocolBtn;

    public EditTextImproved searchEditText;
    public ListView taskListView;
    /**
     * Points to the same ListView as taskListView, assigned in onCreate.
     */
    public ListView listView;

    public View detailsView;

    public ImageViewWithLabel imageView;
    public ColorPickerPanelView colorView;
    public EditTextWithLabel numberInput;
    public ButtonWithScaledImage numberCreateBtn;
    public ButtonWithScaledImage nfcBtn;
    public TextView numberErrorText;
    public EditTextWithLabel shortTextInput;
    public SelectionButtonWithLabel cashboxSelectionBtn;
    public ToggleButtonWithScaledImage activeStatusBtn;
    public ToggleButtonWithScaledImage inactiveStatusBtn;
    public ToggleButtonWithScaledImage hiddenStatusBtn;
    public SwitchWithLabel worktimeSwitch;
    public SwitchWithLabel visibleSwitch;
    public TextView infoText;

    /**
     * The listener fields are kept so that onPause can pass the same instances to the unregister
     * calls that onResume passed to the register calls.
     */
    public final TaskNfcListener nfcListener = new TaskNfcListener(this);
    public final TasksActivityCallbacks dataChangeListener = new TasksActivityCallbacks(this);
    public final TaskListener barcodeScanListener = new TaskListener(this);
    public final TaskNfcListener barcodeSearchListener = new TaskNfcListener(this);
    /**
     * Registered while the activity is being constructed, as AndroidX requires
     * registerForActivityResult to be called before the activity starts; results go to a separate
     * TaskListener's onResult.
     */
    public final ActivityResultLauncher nfcLauncher = (ActivityResultLauncher) registerForActivityResult(new p0_2(2), new TaskListener(this)::onResult);

    /**
     * If hideKeyboard returns false the activity finishes; otherwise the activity stays open, and
     * a selected task gets its pending edits saved and the list and form redrawn.
     */
    public void onCloseBtnClick(final View view) {
        if (!hideKeyboard(true)) {
            finish();
        } else {
            if (currentTask.id != -1) {
                saveInputs();
                refreshList();
                updateViews();
            }
        }
    }

    /**
     * Saves first so that unsaved edits are part of the copy, then logs the copy against the
     * original's id before the new task exists.
     */
    public void onCopyBtnClick(final View view) {
        if (currentTask.id == -1) {
            AppUtils.showToastWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
        } else {
            saveInputs();

            ProtocolEntry.logCopied(currentTask.id, currentTask.name, EntityType.TIME_RECORDING_TASK);
            // The copy takes every listed field from the original except numberLines, which is
            // cleared.
            final TimeRecordTask copy = TimeRecordTask.create(currentTask.name, currentTask.visible, currentTask.worktime);
            copy.taskNumber = currentTask.taskNumber;
            copy.numberLines = null;
            copy.status = currentTask.status;
            copy.cashboxes = currentTask.cashboxes;
            copy.inCashbox = currentTask.inCashbox;
            copy.bgColor = currentTask.bgColor;
            copy.imagePath = currentTask.imagePath;
            copy.name = currentTask.name;
            // Placing the copy one sort slot after the original can give it the same sortIndex as
            // the next task; the up and down handlers deal with equal sortIndex values.
            copy.sortIndex = currentTask.sortIndex + 1;

            copy.save();
            currentTask = copy;
            final String copyAppendix = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_copy);
            // The copy label is appended only once: with label X, "Cleaning" becomes "Cleaning X",
            // while copying "Cleaning X" keeps that name.
            if (!currentTask.name.endsWith(copyAppendix)) {
                final String newName = StringUtils.concat(currentTask.name, " ", copyAppendix);
                currentTask.setName(newName.trim());
            }

            refreshList();
            updateViews();
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_timerecording_tasks);

        newBtn = findViewById(R.id.newBtn);
        copyBtn = findViewById(R.id.copyBtn);
        deleteBtn = findViewById(R.id.deleteBtn);
        protocolBtn = findViewById(R.id.protocolBtn);

        searchEditText = (EditTextImproved) findViewById(R.id.searchEditText);
        final View clearSearchBtn = findViewById(R.id.clearSearchBtn);
        final ButtonWithScaledImage barcodeScanSearchBtn = (ButtonWithScaledImage) findViewById(R.id.barcodeScanSearchBtn);
        taskListView = (ListView) findViewById(R.id.timeRecordingTasksListView);
        listView = taskListView;

        detailsView = findViewById(R.id.detailsScrollView);
        imageView = (ImageViewWithLabel) findViewById(R.id.timeRecordingTaskImageView);
        colorView = (ColorPickerPanelView) findViewById(R.id.timeRecordingTaskColorView);
        numberInput = (EditTextWithLabel) findViewById(R.id.timeRecordingTaskNumberInput);
        numberCreateBtn = (ButtonWithScaledImage) findViewById(R.id.timeRecordingTaskNumberCreateBtn);
        nfcBtn = (ButtonWithScaledImage) findViewById(R.id.timeRecordingNfcBtn);
        final ButtonWithScaledImage barcodeScanBtn = (ButtonWithScaledImage) findViewById(R.id.timeRecordingBarcodeScanBtn);
        numberErrorText = (TextView) findViewById(R.id.timeRecordingNumberErrorText);
        shortTextInput = (EditTextWithLabel) findViewById(R.id.timeRecordingTaskTextShortInput);
        cashboxSelectionBtn = (SelectionButtonWithLabel) findViewById(R.id.timeRecordingTaskCashboxesSelectionBtn);
        activeStatusBtn = (ToggleButtonWithScaledImage) findViewById(R.id.timeRecordingTaskStatusActiveTgBtn);
        inactiveStatusBtn = (ToggleButtonWithScaledImage) findViewById(R.id.timeRecordingTaskStatusInactiveTgBtn);
        hiddenStatusBtn = (ToggleButtonWithScaledImage) findViewById(R.id.timeRecordingTaskStatusHiddenTgBtn);
        worktimeSwitch = (SwitchWithLabel) findViewById(R.id.alterWorktimeSwitch);
        visibleSwitch = (SwitchWithLabel) findViewById(R.id.alterVisibleSwitch);
        infoText = (TextView) findViewById(R.id.timeEntityInfoText);

        // Falls back to -1 when the intent has no "taskId" extra; a saved instance state below
        // overrides this choice.
        final long taskId = this.getIntent().getLongExtra("taskId", -1);
        currentTask = TimeRecordTask.findById(taskId);

        // The clear-search button is shown only on non-tablet layouts.
        if (isTablet()) {
            clearSearchBtn.setVisibility(View.GONE);
        } else {
            clearSearchBtn.setVisibility(View.VISIBLE);
        }
        searchEditText.addTextChangedListener(new ActivityTextWatcher(1, this));
        searchEditText.setOnEditorActionListener(new ActivityEditorActionHandler(0, this));

        barcodeScanner = CommonUtils.getBarcodeScannerDriver();
        // Both scan buttons appear only when the configured scanner driver is the camera driver.
        if (barcodeScanner instanceof BarcodeScannerDriverCamera) {
            barcodeScanBtn.setVisibility(View.VISIBLE);
            barcodeScanSearchBtn.setVisibility(View.VISIBLE);
        } else {
            barcodeScanBtn.setVisibility(View.GONE);
            barcodeScanSearchBtn.setVisibility(View.GONE);
        }

        // list
        taskListView.setOnItemClickListener(new ItemClickHandler(2, this));

        // image
        imageView.setLauncher(EntityType.TIME_RECORDING_TASK, this.getString(R.string.lbl_documents));
        imageView.setCallbacks(EntityType.TIME_RECORDING_TASK);
        // Each option key is a folder path, labelled with the images caption and a running number.
        imageView.setOptionsText("productimages", this.getString(R.string.lbl_images) + " 1");
        imageView.setOptionsText("productimages/beauty", this.getString(R.string.lbl_images) + " 2");
        imageView.setOptionsText("productimages/retail", this.getString(R.string.lbl_images) + " 3");
        imageView.setOptionsText("icons", this.getString(R.string.lbl_icons));
        imageView.addGalleryOption();
        imageView.addCameraOption();
        imageView.addColorOption();
        imageView.resetOptions();
        imageView.setOnImageChangedListener(new TasksActivityCallbacks(this));

        // color
        colorView.setOnColorChangedListener(new TasksActivityCallbacks(this));

        // cashbox
        cashboxSelectionBtn.setupEntities(EntityType.CASHBOX, Cashbox.loadCashboxNames(false), null);
        cashboxSelectionBtn.setMultiselect(true);
        cashboxSelectionBtn.showFilter = true;

        cashboxSelectionBtn.setAdditionalButtonLabel(this.getString(R.string.lbl_refresh));
        cashboxSelectionBtn.setAdditionalButtonDrawable(UIUtility.getDrawableSafe(this, R.drawable.refresh));
        cashboxSelectionBtn.setOnAdditionalButtonClickListener(new TasksActivityCallbacks(this));

        cashboxSelectionBtn.setOnSelectionChangedListener(new TaskListener(this));

        // task number button and name input
        numberCreateBtn.setOnClickListener(new ViewActionListener(3, this));
        shortTextInput.setOnFocusChangeListener(new FieldFocusHandler(0, this));

        // After recreation the id saved in onSaveInstanceState wins over the intent extra, so the
        // previously selected task comes back.
        if (savedInstanceState != null) {
            final long savedTaskId = savedInstanceState.getLong("currTaskID");
            currentTask = TimeRecordTask.findById(savedTaskId);
        }
        // Must run after currentTask is fixed and before positionOfId is asked, because
        // positionOfId reads the adapter built here.
        reloadAdapter();

        if (currentTask != null) {
            final int position = ((TasksAdapter) taskListView.getAdapter()).positionOfId(currentTask.id);
            taskListView.setItemChecked(position, true);
            taskListView.setSelectionFromTop(position, 0);
        }

        updateViews();
    }

    /**
     * Only asks for confirmation here; whatever follows the dialog is handled by the
     * DismissHandler attached after it is shown.
     */
    public void onDeleteBtnClick(final View view) {
        if (currentTask.id != -1) {
            final AlertDialog alertDialog = new AlertDialog(this);
            alertDialog.setPositiveButtonResource(R.string.lbl_deleteExclamation);
            alertDialog.setNegativeButtonResource(R.string.lbl_cancel);
            alertDialog.setMessageResource(R.string.txt_dataDeleteWarning);
            alertDialog.show();
            alertDialog.setOnDismissListener(new DismissHandler(this, alertDialog, 2));
        } else {
            AppUtils.showToastWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
        }
    }

    /**
     * Swaps the task with the nearest non-deleted task below it. Example: items [A(1), B(2,
     * DELETED), C(3)] with A selected: B is skipped, C's sortIndex becomes 1 and A's becomes 3,
     * and A and C trade places while B stays put. If A and C both had 5, A would become 6.
     */
    public void onDownBtnClick(final View view) {
        if (currentTask.id == -1) {
            AppUtils.showToastWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
        } else {
            saveInputs();
            final ArrayList items = taskAdapter.items;
            final int index = items.indexOf(currentTask);
            if (index != items.size() - 1) {
                // swap with the next task below that is not deleted
                for (int offset = 1; offset < items.size() - index; offset++) {
                    final int otherIndex = index + offset;
                    final TimeRecordTask other = (TimeRecordTask) items.get(otherIndex);
                    if (other.status != ItemStatus.DELETED) {
                        if (currentTask.sortIndex == other.sortIndex) {
                            currentTask.setSortIndex(currentTask.sortIndex + 1);
                        } else {
                            final int otherSortIndex = other.sortIndex;
                            other.setSortIndex(currentTask.sortIndex);
                            currentTask.setSortIndex(otherSortIndex);
                        }
                        items.set(index, other);
                        items.set(otherIndex, currentTask);
                        break;
                    }
                }
            }
            // refreshList replaces the adapter, so the list then shows whatever order the new
            // TasksAdapter builds, not necessarily the in-place swap above.
            refreshList();
            updateViews();
        }
    }

    /**
     * Starts the NFC launcher with a null input.
     */
    public void onNFCBtnClick(final View view) {
        nfcLauncher.launch(null);
    }

    /**
     * Saves the edits of the previously selected task before replacing it with a new task named by
     * the localized "new" label, with visible and worktime both set to true.
     */
    public void onNewBtnClick(final View view) {
        saveInputs();
        currentTask = TimeRecordTask.create(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_new), true, true);
        refreshList();
        updateViews();

        final int position = ((TasksAdapter) taskListView.getAdapter()).positionOfId(currentTask.id);
        // Scrolls the new task's row to 50 pixels from the list top.
        taskListView.setSelectionFromTop(position, 50);
    }

    /**
     * The three status toggles act like radio buttons: exactly one is checked. The status is
     * written to the task at once, not through saveInputs.
     */
    public void onTaskStatusActiveTgBtnClick(final View view) {
        hiddenStatusBtn.setChecked(false);
        inactiveStatusBtn.setChecked(false);
        activeStatusBtn.setChecked(true);
        currentTask.setStatus(ItemStatus.ACTIVE);
        refreshList();
    }

    public void onTaskStatusInactiveTgBtnClick(final View view) {
        hiddenStatusBtn.setChecked(false);
        inactiveStatusBtn.setChecked(true);
        activeStatusBtn.setChecked(false);
        currentTask.setStatus(ItemStatus.INACTIVE);
        refreshList();
    }

    public void onTaskStatusHiddenTgBtnClick(final View view) {
        hiddenStatusBtn.setChecked(true);
        inactiveStatusBtn.setChecked(false);
        activeStatusBtn.setChecked(false);
        currentTask.setStatus(ItemStatus.INVISIBLE);
        refreshList();
    }

    /**
     * Mirror of onDownBtnClick going upward; offset <= index keeps otherIndex at 0 or above, and
     * equal sortIndex values are resolved by decrementing the current task's sortIndex.
     */
    public void onUpBtnClick(final View view) {
        if (currentTask.id == -1) {
            AppUtils.showToastWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
        } else {
            saveInputs();
            final ArrayList items = taskAdapter.items;
            final int index = items.indexOf(currentTask);
            if (index != 0) {
                // swap with the next task above that is not deleted
                for (int offset = 1; offset <= index; offset++) {
                    final int otherIndex = index - offset;
                    final TimeRecordTask other = (TimeRecordTask) items.get(otherIndex);
                    if (other.status != ItemStatus.DELETED) {
                        if (currentTask.sortIndex == other.sortIndex) {
                            currentTask.setSortIndex(currentTask.sortIndex - 1);
                        } else {
                            final int otherSortIndex = other.sortIndex;
                            other.setSortIndex(currentTask.sortIndex);
                            currentTask.setSortIndex(otherSortIndex);
                        }
                        items.set(index, other);
                        items.set(otherIndex, currentTask);
                        break;
                    }
                }
            }
            refreshList();
            updateViews();
        }
    }

    /**
     * Clearing the text also empties the filter that reloadAdapter reads, so the refresh shows all
     * tasks again.
     */
    public void onClearSearchBtnClick(final View view) {
        searchEditText.setText("");
        updateViews();
        refreshList();
    }

    public void onProtocolBtnClick(final View view) {
        if (currentTask.id == -1) {
            AppUtils.showToastWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
        } else {
            final Intent intent = new Intent(this, ProtocolActivity.class);
            // The entity type and the current task id are passed as intent extras to the protocol
            // screen.
            intent.putExtra("entityTypeID", 15);
            intent.putExtra("entityID", currentTask.id);
            this.startActivity(intent);
        }
    }

    public void onBarcodeScanBtnClick(final View view) {
        if (barcodeScanner != null) {
            // Both scan buttons use the same driver and differ only in the listener that receives
            // the result.
            barcodeScanner.triggerScan(this, barcodeScanListener);
        }
    }

    public void onBarcodeScanSearchBtnClick(final View view) {
        if (barcodeScanner != null) {
            barcodeScanner.triggerScan(this, barcodeSearchListener);
        }
    }

    /**
     * Listeners are removed before super.onPause; pending edits are then saved and the database
     * caches cleared.
     */
    @Override
    public final void onPause() {
        ServiceSyncManager.removeOnSyncFinishedListener(this, dataChangeListener);
        if (nfcSensor != null) {
            nfcSensor.stopListening(this, nfcListener);
        }
        super.onPause();
        saveInputs();
        DBManager.cleanupCaches();
    }

    @Override
    public final void onResume() {
        super.onResume();
        refreshList();
        updateViews();

        ServiceSyncManager.setOnSyncFinishedListener(this, dataChangeListener);
        // NFC listening starts only when the licensed count is exactly 2 and the license version
        // is at least 3.4; a new driver is obtained on each resume from the stored type and
        // address settings.
        if (LicenseManager.getLicensedCount() == 2 && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_4)) {
            nfcSensor = AppUtils.getNfcSensorDriver(SettingKey.NFCSENSOR_DRIVER_TYPE.getValue(), SettingKey.NFCSENSOR_DRIVER_ADDRESS.getValue());
            nfcSensor.startListening(this, nfcListener);
        }
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the selected id, which may be -1, for onCreate to restore.
        outState.putLong("currTaskID", currentTask.id);
    }

    /**
     * Rebuilds the list while keeping its scroll position. Example: first visible row 12, first
     * child top 30, top padding 10 gives top 20, and setSelectionFromTop(12, 20) puts row 12 back
     * at the same offset.
     */
    public final void refreshList() {
        if (!updatingList) {         // only one refresh at a time
            updatingList = true;

            // remember position on list to be maintained after update
            final int index = taskListView.getFirstVisiblePosition();
            final View v2 = taskListView.getChildAt(0);
            // An empty list has no child 0, so the offset defaults to 0.
            final int top = (v2 == null) ? 0 : v2.getTop() - taskListView.getPaddingTop();

            reloadAdapter();

            // select the current task in the list
            final TasksAdapter adapter = (TasksAdapter) taskListView.getAdapter();
            final int position = adapter.positionOfId(currentTask.id);
            // positionOfId returns a negative value when the task is not in the rebuilt list, for
            // example when the search filter excludes it; then no row is checked.
            if (position >= 0) {
                taskListView.setItemChecked(position, true);
            }

            // restore position
            taskListView.setSelectionFromTop(index, top);
            updatingList = false;
        }
    }

    /**
     * Writes back only the fields flagged as edited, so values of untouched widgets do not
     * overwrite the task. Cashboxes are stored as a newline-separated text, the format updateViews
     * splits for display.
     */
    public final void saveInputs() {
        // visible
        if (visibleSwitch.dirty) {
            currentTask.setVisible(visibleSwitch.isChecked(true));
        }

        // worktime
        if (worktimeSwitch.dirty) {
            currentTask.setWorktime(worktimeSwitch.isChecked(true));
        }

        // name
        if (shortTextInput.pendingUserEdit) {
            currentTask.setName(shortTextInput.getTextSilently(true).toString());
        }

        // number
        if (numberInput.pendingUserEdit) {
            currentTask.setTaskNumber(numberInput.getTextSilently(true).toString());
        }

        // cashbox
        if (cashboxSelectionBtn.isRefreshNeeded()) {
            currentTask.setCashboxes(cashboxSelectionBtn.buildSelectionText("\n"));
        }
    }

    /**
     * A new adapter is built on each call from the current search text, and taskAdapter is kept
     * pointing at the adapter that the list actually shows.
     */
    public final void reloadAdapter() {
        // rebuild the list adapter with the current search text
        final TasksAdapter adapter = new TasksAdapter(this, searchEditText.getText().toString());
        taskListView.setAdapter(adapter);
        this.taskAdapter = adapter;
    }

    public final void updateViews() {
        // Permissions are checked on every call, so button visibility follows the current user
        // each time the form is redrawn.
        if (!User.currentUser().hasPermission(PermissionKey.TIME_RECORDING_TASKS, PermissionAction.CREATE)) {
            newBtn.setVisibility(View.GONE);
            copyBtn.setVisibility(View.GONE);
        } else {
            newBtn.setVisibility(View.VISIBLE);
            copyBtn.setVisibility(View.VISIBLE);
        }

        if (!User.currentUser().hasPermission(PermissionKey.TIME_RECORDING_TASKS, PermissionAction.DELETE)) {
            deleteBtn.setVisibility(View.GONE);
        } else {
            deleteBtn.setVisibility(View.VISIBLE);
        }

        if (!User.currentUser().hasPermission(PermissionKey.PROTOCOL, PermissionAction.ALLOWED)) {
            protocolBtn.setVisibility(View.GONE);
        } else {
            protocolBtn.setVisibility(View.VISIBLE);
        }

        if (currentTask.id != -1) {
            detailsView.setVisibility(View.VISIBLE);
            shortTextInput.setTextKeepSelection(currentTask.name, true);
            // A status other than the three handled here, such as DELETED, leaves the toggles as
            // they were.
            if (currentTask.status == ItemStatus.ACTIVE) {
                hiddenStatusBtn.setChecked(false);
                inactiveStatusBtn.setChecked(false);
                activeStatusBtn.setChecked(true);
            } else if (currentTask.status == ItemStatus.INACTIVE) {
                hiddenStatusBtn.setChecked(false);
                inactiveStatusBtn.setChecked(true);
                activeStatusBtn.setChecked(false);
            } else if (currentTask.status == ItemStatus.INVISIBLE) {
                hiddenStatusBtn.setChecked(true);
                inactiveStatusBtn.setChecked(false);
                activeStatusBtn.setChecked(false);
            }
            worktimeSwitch.setChecked(currentTask.worktime, true);

            visibleSwitch.setChecked(currentTask.visible, true);

            // A non-empty number is shown and hides the create-number button; otherwise the field
            // is cleared and the button is offered.
            if (currentTask.taskNumber != null && !currentTask.taskNumber.isEmpty()) {
                numberInput.setText(currentTask.taskNumber);
                numberCreateBtn.setVisibility(View.GONE);
            } else {
                numberCreateBtn.setVisibility(View.VISIBLE);
                numberInput.setTextKeepSelection("", true);
            }

            // The NFC button is hidden when no NFC driver type is configured; nothing here shows
            // it again.
            if (SettingKey.NFCSENSOR_DRIVER_TYPE.getValue().isEmpty()) {
                nfcBtn.setVisibility(View.GONE);
            }

            // The uniqueness check runs on every redraw, so a duplicate number shows its error
            // text until it is changed.
            final Message2 messageTN = CashboxUtils.validateUniqueNumbers(currentTask.taskNumber, currentTask);
            if (messageTN.isError()) {
                numberErrorText.setVisibility(View.VISIBLE);
                numberErrorText.setText(messageTN.text);
            } else {
                numberErrorText.setVisibility(View.GONE);
            }

            // color
            if (currentTask.colorValue == null) {
                currentTask.colorValue = Utility.parseColorOrDefault(0, currentTask.bgColor);
            }
            colorView.setColor(currentTask.colorValue == 0 ? Color.TRANSPARENT : currentTask.colorValue);

            // image
            imageView.setImagePath(currentTask.getImagePath(), 200, 200, false);

            // id info
            infoText.setText(currentTask.getInfoText());
            // The sortIndex is appended to the info text so the current ordering value can be
            // seen.
            infoText.setText(infoText.getText() + "\nSortID: " + currentTask.sortIndex);

            // cashbox selection
            cashboxSelectionBtn.setVisibility(View.VISIBLE);
            final List cashboxEntities = cashboxSelectionBtn.getEntityList();
            // The selection is rebuilt from the stored names, keeping only names that exist in the
            // loaded cashbox list.
            cashboxSelectionBtn.setSelectedEntities(Cashbox.filterByNames(currentTask.cashboxes, cashboxEntities), true);
            // For a non-empty list the button text is the stored names joined with ", ", with the
            // NONE entry's internal name replaced by its display name.
            if (!currentTask.cashboxes.isEmpty()) {
                cashboxSelectionBtn.setText(currentTask.cashboxes.replace("\n", ", ").replace(Cashbox.NONE.name, Cashbox.NONE.getDisplayName()));
            }
        } else {
            detailsView.setVisibility(View.INVISIBLE);
        }
    }
}
