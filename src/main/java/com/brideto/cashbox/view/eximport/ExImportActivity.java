/*
 * Screen that lets the user pick data sets to export or import, then runs the chosen jobs in the
 * background. onCreate reads the mode (1 shows export labels, 2 shows import labels) and builds
 * the list of AbstractHolder jobs from license checks. It also restores the stored directory, file
 * type and export target, and wires the views to listener objects that call back into this
 * activity. Those callbacks end in updateViewState, applySelection and updateExecuteButton, which
 * keep the holders, the list view and the execute button in step. saveSettings writes directory
 * and file type to separate import or export setting keys, and onExecuteBtnClick starts
 * app.dialogs2.ExImportTask with this activity as its source of state.
 */
package com.brideto.cashbox.view.eximport;

import app.group.User;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.exchange.AbstractHolder;
import app.exchange.BasicSettingsExchange;
import app.export.dsfinvk.DsfinvkExport;
import app.exchange.CouponExImport;
import app.exchange.ExImportItem;
import app.exchange.CustomerExImport;
import app.exchange.ExImportHandler;
import app.exchange.DatabaseBackup;
import app.exchange.ExImportHandler2;
import app.exchange.ExImportTask;
import app.exchange.ProductPrinterExchange;
import app.exchange.ProductPricingRuleExImport;
import app.exchange.TimeRecordExport;
import app.exchange.TurnoverIndividualExport;
import app.exchange.TurnoverIndividualSettledExport;
import app.exchange.TurnoverReceiptsExport;
import app.exchange.TurnoverProductsSettledExport;
import app.exchange.DatevClosingExport;

import app.dialogs.ActivityTextWatcher;

import app.ui.handlers.ItemClickHandler;

import app.dialogs2.ExImportCallback;
import app.dialogs2.ExportTargetClickListener;
import app.dialogs2.ExImportAdapter;

import app.pelsavio.DismissHandler;
import app.pelsavio.BackPressCallback;

import com.brideto.cashbox.view.general.DirectorySelectionView;
import com.brideto.cashbox.view.general.dateintervalpicker.DateIntervalPicker;
import com.brideto.commonslib.model.FilePermissionHelper;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.DialogTitleTextView;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;

import com.brideto.devicedriverlib.drivers.DispatchConsumer;

import com.pepperm.cashbox.demo.R;

import app.notification.ThemedActivity;

import app.model.tse.SimpleAlertDialog;
import app.model.tse.AlertDialog;
import app.model.tse.UIUtility;

import java.util.ArrayList;
import java.util.List;

import app.settings3.SettingKey;
import app.settings3.AndroidVersion;
import app.settings3.LicenseManager;

import app.database.DBManager;
import app.helper.CashboxUtils;
import app.helper.DbUtility;
import app.sync.ServiceSyncManager;

import logging.ExceptionLogger;
import enums.BarcodeTypes;

public class ExImportActivity extends ThemedActivity {
    /**
     * Decides which branch onCreate, updateViewState, saveSettings and applySelection take. Only 1
     * and 2 are set up fully, and onSaveInstanceState keeps it across recreation.
     */
    public int mode = MODE_UNSET;
    public static final int MODE_UNSET = 0;

    /**
     * The starting value is replaced in onCreate from the stored import or export setting.
     * BarcodeTypes.fileTypeIndex maps it when choosing icons and toggling.
     */
    public int fileType = 2;
    /**
     * Holds the jobs shown in the list. It is the same instance handed to ExImportAdapter, so
     * changes to a holder show up after listView.invalidateViews().
     */
    public ArrayList<AbstractHolder> taskList;
    public FilePermissionHelper filePermissionHelper;
    public SimpleAlertDialog dialogHelper;
    /**
     * Export targets, kept so that at most one is checked. onCreate checks exactly one, and
     * updateViewState clears the others when save or share is picked.
     */
    public ToggleButtonWithScaledImage emailTargetButton, saveTargetButton, shareTargetButton;
    public TextView infoText;
    public EditTextWithLabel emailAddressField;
    public DateIntervalPicker datePicker;
    public DirectorySelectionView directorySelection;
    public ListView listView;
    public ButtonWithScaledImage executeButton;
    public ButtonWithScaledImage fileTypeButton, secondFileTypeButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_eximport);

        // On first launch the mode comes from the intent extra "mode", defaulting to 1. After
        // recreation it comes from the bundle written in onSaveInstanceState.
        if(savedInstanceState == null) {
            mode = getIntent().getIntExtra("mode", 1);
        }
        else {
            mode = savedInstanceState.getInt("mode");
        }

        // init views
        DialogTitleTextView titleLabel = findViewById(R.id.titleLabel);
        View targetSelectionBox = findViewById(R.id.targetSelectionBox);

        emailTargetButton = findViewById(R.id.targetEmailTglBtn);
        saveTargetButton = findViewById(R.id.targetSaveTglBtn);
        shareTargetButton = findViewById(R.id.targetShareTglBtn);
        infoText = findViewById(R.id.infoText);
        emailAddressField = findViewById(R.id.emailAddressEditText);
        datePicker = findViewById(R.id.dateIntervalPicker);
        fileTypeButton = findViewById(R.id.fileTypeBtn);
        secondFileTypeButton = findViewById(R.id.fileTypeBtn2);

        directorySelection = findViewById(R.id.eximportDirectorySpinner);
        listView = findViewById(R.id.eximportListView);
        executeButton = findViewById(R.id.executeBtn);

        if(mode == 1) {
            targetSelectionBox.setVisibility(View.VISIBLE);
            emailTargetButton.setChecked(false);
            saveTargetButton.setChecked(false);
            shareTargetButton.setChecked(false);

            fileTypeButton.setVisibility(View.VISIBLE);
            secondFileTypeButton.setVisibility(View.GONE);
            // Stored as text and turned into the internal value by
            // ExceptionLogger.parseFileTypeIndex. saveSettings writes it back with formatFileType.
            fileType = ExceptionLogger.parseFileTypeIndex(SettingKey.SELECTED_EXPORT_FILETYPE.getValue());

            // A stored target of 2 checks save and 3 checks share. Any other value, including one
            // never set, falls back to email.
            int target = SettingKey.SELECTED_EXPORT_TARGET.getIntValue();
            switch(target) {
                case 2: saveTargetButton.setChecked(true); break;
                case 3: shareTargetButton.setChecked(true); break;
                default: emailTargetButton.setChecked(true); break;
            }

            titleLabel.setCompoundDrawablesWithIntrinsicBounds(UIUtility.getDrawableSafe(this, R.drawable.exportdata), null, null, null);
            titleLabel.setText(R.string.lbl_export);
            Drawable iconExport = UIUtility.getDrawableSafe(this, R.drawable.exportdata);
            executeButton.setDrawableByPriority(iconExport, null, null, null);
            executeButton.setText(R.string.lbl_export);

            datePicker.setVisibility(View.VISIBLE);
            emailAddressField.setVisibility(View.VISIBLE);
            emailAddressField.setText(SettingKey.EMAIL_ADDRESS.getValue());

            User currentUser = User.currentUser();
            ArrayList<AbstractHolder> taskList = new ArrayList<>();
            int licensedCount = LicenseManager.getLicensedCount();
            // In export mode the backup job depends on the license. For example, licensedCount 2
            // without feature type 1 includes it, as does licensed feature 2 without feature type
            // 2. The import branch always adds it.
            if((licensedCount == 2 && !LicenseManager.hasFeatureType(1)) ||
                    (licensedCount == 3 && !LicenseManager.hasFeatureType(1)) ||
                    (LicenseManager.hasLicensedFeature(2) && !LicenseManager.hasFeatureType(2))) {
                taskList.add(new DatabaseBackup(this));
            }
            // Both the settings job and the type-0 ProductPrinterExchange are left out only when
            // licensedCount is 3.
            if (!(licensedCount == 3)) {
                taskList.add(new BasicSettingsExchange(this));
            }
            if (!(licensedCount == 3)) {
                taskList.add(new ProductPrinterExchange(this, 0));
            }
            taskList.add(new ExImportHandler(this, 1));
            taskList.add(new ProductPrinterExchange(this, 1));
            // Needs licensedCount 2 and a license version of at least 3.7.
            if (licensedCount == 2 && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_7)) {
                taskList.add(new ProductPricingRuleExImport(this));
            }
            if(licensedCount == 1 || licensedCount == 2 ||
                    LicenseManager.hasLicensedFeature(2)) {
                taskList.add(new ExImportHandler(this, 0));
            }
            if(licensedCount == 1 || licensedCount == 2 || licensedCount == 3 ||
                    LicenseManager.hasLicensedFeature(2)) {
                taskList.add(new CustomerExImport(this));
            }
            // Feature 3 adds these jobs for every count except 3, and the extra handler also needs
            // version 4.0 or later.
            if(LicenseManager.hasLicensedFeature(3) && !(licensedCount == 3)) {
                taskList.add(new ExImportHandler2(this, 1));
                taskList.add(new ExImportItem(this));
                if(LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_4_0)) {
                    taskList.add(new ExImportHandler(this));
                }
            }
            if(licensedCount == 1 || licensedCount == 2 ||
                    LicenseManager.hasLicensedFeature(2)) {
                taskList.add(new ExImportHandler2(this, 0));
            }
            if(licensedCount == 1 || licensedCount == 2 || licensedCount == 3 ||
                    LicenseManager.hasLicensedFeature(2)) {
                taskList.add(new ExImportTask(this));
            }
            // Counts 1 to 3 get DsfinvkExport. The two settled exports also need version 4.0 or
            // later and count 2 or 3, so count 1 on version 4.0 gets DsfinvkExport only. The DATEV
            // export further depends on DatevClosingExport.isDatevAvailable().
            if(licensedCount == 1|| licensedCount == 2 || licensedCount == 3) {
                taskList.add(new DsfinvkExport(this));
                if(LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_4_0) &&
                        (licensedCount == 2 || licensedCount == 3)) {
                    taskList.add(new TurnoverIndividualSettledExport(this));
                    taskList.add(new TurnoverProductsSettledExport(this));
                }
                if(DatevClosingExport.isDatevAvailable()) {
                    taskList.add(new DatevClosingExport(this));
                }
            }
            // ALL
            taskList.add(new TurnoverReceiptsExport(this));
            taskList.add(new TurnoverIndividualExport(this));
            // Feature 5 adds the jobs that are built with the current user.
            if(LicenseManager.hasLicensedFeature(5)) {
                taskList.add(new CouponExImport(this, currentUser));
                taskList.add(new ExImportItem(this, currentUser));
                taskList.add(new ExImportTask(this, currentUser));
            }
            if(LicenseManager.hasLicensedFeature(3) && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_4_0) && !(licensedCount == 3)) {
                taskList.add(new TimeRecordExport(this));
            }

            // Country-specific jobs are appended after all others, only for count 2 or 3. A null
            // settings object, a null list or an empty list adds nothing.
            if (licensedCount == 3 || licensedCount == 2) {
                    DbUtility countrySettings = CashboxUtils.getCountrySettings();
                    if (countrySettings != null) {
                        List<AbstractHolder> countrySettingsImports = countrySettings.listImports(this);
                        if (countrySettingsImports != null && countrySettingsImports.size() > 0) {
                            // Alle CountrySpecific Import-Handler der Liste hinzufügen
                            taskList.addAll(countrySettingsImports);
                        }
                    }
            }
            // The list is built in a local variable and published to the field only when complete.
            // The reset loop, the adapter and all later methods use the field.
            this.taskList = taskList;

            directorySelection.setVisibility(View.VISIBLE);
            directorySelection.setDirectoryText(SettingKey.SELECTED_EXPORT_DIR.getValue());
        }
        else if(mode == 2) {
            // Import has no target choice: the box is hidden and save is the only checked target.
            targetSelectionBox.setVisibility(View.GONE);
            saveTargetButton.setChecked(true);
            emailTargetButton.setChecked(false);
            shareTargetButton.setChecked(false);

            emailAddressField.setVisibility(View.GONE);

            fileTypeButton.setVisibility(View.GONE);
            secondFileTypeButton.setVisibility(View.VISIBLE);
            // Import reads its file type from its own setting key, separate from the export one.
            fileType = ExceptionLogger.parseFileTypeIndex(SettingKey.SELECTED_IMPORT_FILETYPE.getValue());

            titleLabel.setCompoundDrawablesWithIntrinsicBounds(UIUtility.getDrawableSafe(this, R.drawable.importdata), null, null, null);
            titleLabel.setText(R.string.lbl_import);
            Drawable iconExport = UIUtility.getDrawableSafe(this, R.drawable.importdata);
            executeButton.setDrawableByPriority(iconExport, null, null, null);
            executeButton.setText(R.string.lbl_import);

            datePicker.setVisibility(View.GONE);

            User currentUser = User.currentUser();
            ArrayList<AbstractHolder> taskList = new ArrayList<>();
            int licensedCount = LicenseManager.getLicensedCount();
            taskList.add(new DatabaseBackup(this));
            if (!(licensedCount == 3)) {
                taskList.add(new BasicSettingsExchange(this));
            }
            if (!(licensedCount == 3)) {
                taskList.add(new ProductPrinterExchange(this, 0));
            }
            taskList.add(new ExImportHandler(this, 1));
            taskList.add(new ProductPrinterExchange(this, 1));
            if (licensedCount == 2 && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_7)) {
                taskList.add(new ProductPricingRuleExImport(this));
            }
            if(licensedCount == 1 || licensedCount == 2 ||
                    LicenseManager.hasLicensedFeature(2)) {
                taskList.add(new ExImportHandler(this, 0));
            }
            if(licensedCount == 1 || licensedCount == 2 || licensedCount == 3 ||
                    LicenseManager.hasLicensedFeature(2)) {
                taskList.add(new CustomerExImport(this));
            }
            if(LicenseManager.hasLicensedFeature(3) && !(licensedCount == 3)) {
                taskList.add(new ExImportHandler2(this, 1));
                taskList.add(new ExImportItem(this));
                if(LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_4_0)) {
                    taskList.add(new ExImportHandler(this));
                }
            }
            if(licensedCount == 1 || licensedCount == 2 ||
                    LicenseManager.hasLicensedFeature(2)) {
                taskList.add(new ExImportHandler2(this, 0));
            }
            if(LicenseManager.hasLicensedFeature(5)) {
                taskList.add(new CouponExImport(this, currentUser));
                taskList.add(new ExImportItem(this, currentUser));
                taskList.add(new ExImportTask(this, currentUser));
            }
            if(LicenseManager.getLicensedCount() == 2) {
                CashboxUtils.getCountrySettings();
            }
            this.taskList = taskList;

            directorySelection.setVisibility(View.VISIBLE);
            directorySelection.setDirectoryText(SettingKey.SELECTED_IMPORT_DIR.getValue());
        }

        // Relies on one of the two branches above having built taskList. Every job starts inactive
        // with a reset, empty state, so nothing is preselected when the screen opens.
        for(AbstractHolder holder : taskList) {
            holder.active = false;
            holder.state.reset();
            holder.state.setText("");
        }

        // init listeners
        emailTargetButton.setOnClickListener(new ExportTargetClickListener(this, 0));
        // The integer passed to each ExportTargetClickListener tells apart the email, save and
        // share buttons.
        saveTargetButton.setOnClickListener(new ExportTargetClickListener(this, 1));
        shareTargetButton.setOnClickListener(new ExportTargetClickListener(this, 2));
        directorySelection.addTextChangedListener(new ActivityTextWatcher(4, this));
        datePicker.setOnDateSelectionChangeListener(new ExImportCallback(this, 2));

        // The adapter also receives the mode, so it can render rows differently for export and
        // import.
        listView.setAdapter(new ExImportAdapter(taskList, mode));
        listView.setOnItemClickListener(new ItemClickHandler(6, this));

        // With every holder inactive at this point, this pass leaves the execute button hidden.
        updateExecuteButton();

        // Service sync stays disabled for the whole life of this activity. onDestroy turns it back
        // on.
        ServiceSyncManager.disable();
        // handle the back key via the dispatcher
        BackPressCallback backPressedCallback = new BackPressCallback(5, this);
        // Back presses go through the dispatcher callback instead of an onBackPressed override.
        getOnBackPressedDispatcher().addCallback(backPressedCallback);

        // Created during onCreate, which is when an activity may register for results such as
        // permission requests.
        filePermissionHelper = FilePermissionHelper.create(this, new DispatchConsumer(1, this));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Pairs with ServiceSyncManager.disable() in onCreate.
        ServiceSyncManager.enable(false);
    }

    // UI handling
    public final void updateViewState() {
        if (mode == 1) {
            infoText.setVisibility(View.GONE);
            // The targets are checked in order email, save, share, so email wins if more than one
            // is checked. Only the save branch checks storage permission, because only it writes
            // to a chosen directory.
            if(emailTargetButton.checked) {
                emailAddressField.setVisibility(View.VISIBLE);
                directorySelection.setVisibility(View.GONE);
            }
            else if(saveTargetButton.checked) {
                emailAddressField.setVisibility(View.GONE);
                emailTargetButton.setChecked(false);
                shareTargetButton.setChecked(false);
                directorySelection.setVisibility(View.VISIBLE);
                if(FilePermissionHelper.hasStoragePermission(this)) {
                    infoText.setVisibility(View.GONE);
                } else {
                    // Without storage permission a red notice with links appears, and its link
                    // handler is ExImportCallback mode 0.
                    infoText.setVisibility(View.VISIBLE);
                    infoText.setTextColor(UIUtility.getColorSafe(this, R.color.ppm_red_full));
                    UIUtility.setHtmlTextWithLinks(infoText, getString(R.string.txt_grantFileSystemPermissions),
                            new ExImportCallback(this, 0));
                }
            }
            else if(shareTargetButton.checked) {
                emailAddressField.setVisibility(View.GONE);
                emailTargetButton.setChecked(false);
                saveTargetButton.setChecked(false);
                directorySelection.setVisibility(View.GONE);
            }
        }
        else {
            // Import mode always uses the directory, so the permission notice is decided by
            // storage permission alone. Here the link handler is ExImportCallback mode 1.
            infoText.setVisibility(View.GONE);
            if(FilePermissionHelper.hasStoragePermission(this)) {
                infoText.setVisibility(View.GONE);
            } else {
                infoText.setVisibility(View.VISIBLE);
                infoText.setTextColor(UIUtility.getColorSafe(this, R.color.ppm_red_full));
                UIUtility.setHtmlTextWithLinks(infoText, getString(R.string.txt_grantFileSystemPermissions),
                        new ExImportCallback(this, 1));
            }
        }
        // Both file type buttons get the same icon, even though only one is visible per mode. The
        // csv icon appears only when fileTypeIndex returns 0, and any other index shows the excel
        // icon.
        if(BarcodeTypes.fileTypeIndex(fileType) != 0) {
            fileTypeButton.setDrawableByPriority(null, UIUtility.getDrawableSafe(this, R.drawable.filetype_excel), null, null);
            secondFileTypeButton.setDrawableByPriority(null, UIUtility.getDrawableSafe(this, R.drawable.filetype_excel), null, null);
        } else { // csv
            fileTypeButton.setDrawableByPriority(null, UIUtility.getDrawableSafe(this, R.drawable.filetype_csv), null, null);
            secondFileTypeButton.setDrawableByPriority(null, UIUtility.getDrawableSafe(this, R.drawable.filetype_csv), null, null);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Runs on every resume, not just once. A storage permission granted while the activity was
        // in the background then hides the notice.
        updateViewState();
    }

    public void onCloseBtnClick(View v) {
        // Directory and file type are saved even when the user only closes the screen, and the
        // database caches are cleared before finishing.
        saveSettings();
        DBManager.cleanupCaches();
        finish();
    }

    public void onExecuteBtnClick(View v) {
        // Settings are saved before anything runs, so the chosen directory and type persist even
        // if the job fails.
        saveSettings();
        if(mode == 2) {
            StringBuilder confirmMsg = new StringBuilder();
            // Import joins the details of the active jobs with newlines. For example, two active
            // jobs with details A and B give "A\nB". With no active job, the message stays empty
            // and the dialog is skipped.
            for(AbstractHolder holder : taskList) {
                if(holder.active) {
                    if(confirmMsg.length() > 0) confirmMsg.append("\n");
                    confirmMsg.append(holder.getDetail());
                }
            }

            if(confirmMsg.length() > 0) {
                AlertDialog dialogWarn = new AlertDialog(this);
                dialogWarn.setMessage(confirmMsg);
                dialogWarn.setPositiveButton(getString(R.string.lbl_continue));
                dialogWarn.setNegativeButton(getString(R.string.lbl_cancel));
                dialogWarn.setTitle(R.string.lbl_warning);
                dialogWarn.setTitleIcon(R.drawable.warning);

                // What happens after the warning closes, including whether the import starts, is
                // left to DismissHandler.
                DismissHandler dismissHandler = new DismissHandler(this, dialogWarn, 4);
                dialogWarn.setOnDismissListener(dismissHandler);

                dialogWarn.show();
            }
            else {
                // THREAD_POOL_EXECUTOR lets the task run in parallel with other AsyncTasks instead
                // of queuing on the default serial executor.
                new app.dialogs2.ExImportTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        else {
            // Export has no confirmation step and starts the task at once.
            new app.dialogs2.ExImportTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void onFileTypeBtnClick(View view) {
        // toggle between the two file types
        if(BarcodeTypes.fileTypeIndex(fileType) != 1) {
            fileType = 2;
        } else {
            fileType = 1;
        }
        saveSettings();
        updateViewState();
        applySelection();
    }

    public final void saveSettings() {
        // Any mode other than 2, including MODE_UNSET, writes to the export keys.
        if(mode == 2) {
            SettingKey.SELECTED_IMPORT_DIR.setValue(directorySelection.readText(true), true);
            SettingKey.SELECTED_IMPORT_FILETYPE.setValue(ExceptionLogger.formatFileType(fileType), true);
        } else {
            SettingKey.SELECTED_EXPORT_DIR.setValue(directorySelection.readText(true), true);
            SettingKey.SELECTED_EXPORT_FILETYPE.setValue(ExceptionLogger.formatFileType(fileType), true);
        }
    }

    public final void applySelection() {
        // Export jobs get the directory, file type and selected date interval through apply.
        // Import jobs get only directory and file type through update, because the date picker is
        // hidden in import mode.
        int localMode = mode;
        String directory = null;
        for(AbstractHolder holder : taskList) {
            if(localMode == 1) {
                holder.apply(directorySelection.readText(false), fileType, datePicker.getDateInterval(), true);
            }
            else if(localMode == 2) {
                // The directory is read again for each holder, so the local value only holds the
                // latest read.
                directory = directorySelection.readText(false);
                holder.update(directory, fileType, true);
            }
        }
        // The holders' states may have changed, so the button and list rows are refreshed after
        // the loop.
        updateExecuteButton();
        listView.invalidateViews();
    }

    public final void updateExecuteButton() {
        // The button is hidden first so that visibility from an earlier pass does not persist. It
        // becomes visible only when at least one active holder's state is not an error (isFailed).
        executeButton.setVisibility(View.GONE);
        for(AbstractHolder holder : taskList) {
            // The button becomes visible as soon as one active holder's state returns true from
            // isFailed(), and later holders cannot hide it again.
            if(holder.active && holder.getState().isFailed()) {
                executeButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the mode is kept here. File type, directory and target are restored from settings
        // in onCreate instead.
        outState.putInt("mode", mode);
    }
}
