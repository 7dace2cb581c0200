/*
 * Shows a filterable, sortable list of time records with work-time and non-work-time totals, plus
 * close, print, send and export buttons. onCreate binds the views and wires each column label and
 * action button to a TimeRecordSortClickListener with a numeric code. It also builds the filter
 * box from a date interval, user, task and cashbox selections and two switches. Each reload packs
 * the filters, sort column, sort state and switch flags into a TimeRecordsReport, which a
 * TimeRecordLoadTask runs with this activity in its callback. onResume loads the data and
 * registers for sync-finished events, and onPause unregisters. Static helpers open the edit dialog
 * for an existing or a new record and a single-choice task picker.
 */
package com.brideto.cashbox.view.statistics.timeRecords;

import app.async.BaseAsyncTask;
import app.async.DateIntervalEnum;
import app.async.ItemStatus;
import app.async.SystemClock2;
import app.cashbox.data.Cashbox;
import app.group.PermissionAction;
import app.group.PermissionKey;
import app.group.TimeRecord;
import app.group.TimeRecordTask;
import app.group.User;
import app.handlers.ActivityResultHandler;
import app.helper.DbUtility;
import app.model.tse.SimpleAlertDialog;
import app.model.tse.UIUtility;
import app.notification.DismissListener;
import app.notification.EntitySelectionAdapter;
import app.notification.SelectionDialog;
import app.notification.ThemedActivity;
import app.files2.ImageHelper;
import app.printing.ReportPrintTask;
import app.report.timerecords.ReportColumn2;
import app.report.timerecords.TimeRecordsReport;
import app.services.account.ActionTask;
import app.settings3.EntityType;
import app.sync.ServiceSyncManager;
import app.timerecord.TimeRecordEditDialog;
import app.ui.handlers.ItemClickHandler;
import app.ui.helpers.AppUtils;
import app.ui.tare.TimeRecordListAdapter;
import app.ui.tare.TimeRecordLoadTask;
import app.ui.tare.TimeRecordRefreshListener;
import app.ui.tare.TimeRecordSortClickListener;
import app.ui.tare.TimeRecordToggleListener;
import time.DateTime;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brideto.cashbox.view.general.FilterSelectionBox;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

public class TimeRecordStatisticsActivity extends ThemedActivity {
  public FilterSelectionBox filterBox;
  public ListView dataListView;
  public TextView workTimeTotalView, nonWorkTimeTotalView;
  public ButtonWithScaledImage closeButton, printButton, sendButton, exportButton;

  public ButtonWithScaledImage cashboxLabel, userLabel, dateLabel, taskLabel, durationLabel, daySumLabel, totalSumLabel;
  /**
   * One final instance, so onPause removes exactly the listener that onResume registered with
   * ServiceSyncManager.
   */
  public final TimeRecordRefreshListener updateListener = new TimeRecordRefreshListener(this, 0);
  /**
   * onPrintBtnClick prints this report only when it is non-null; otherwise the print click does
   * nothing.
   */
  public TimeRecordsReport selectedReport = null;
  /**
   * Both flags go into every TimeRecordsReport, and their starting values also set the initial
   * position of the matching switches in onCreate.
   */
  public boolean workTimeOnly = false;
  public boolean aboveThresholdOnly = false;
  /**
   * Column the report sorts by. It is null until onCreate calls setSortOrder, so that first call
   * always takes the new-column branch.
   */
  public ReportColumn2 selectedEntityType = null;
  /**
   * INITIAL_STATE holds only before the first setSortOrder call; after that, sortState alternates
   * between ASCENDING_STATE and DESCENDING_STATE and is passed to the report as is.
   */
  public static final int INITIAL_STATE = 0;
  private static final int ASCENDING_STATE = 1;
  private static final int DESCENDING_STATE = 2;
  public int sortState = INITIAL_STATE;

  // entry points for the button click listeners
  public static void handlePrintClick(TimeRecordStatisticsActivity activity, View view) {
    activity.onPrintBtnClick(view);
  }

  public static void handleCloseClick(TimeRecordStatisticsActivity activity, View view) {
    activity.onCloseBtnClick(view);
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_statistics_timerecords);
    filterBox = (FilterSelectionBox) findViewById(R.id.filterBox);
    dataListView = (ListView) findViewById(R.id.dataListView);
    workTimeTotalView = (TextView) findViewById(R.id.workTimeTotal);
    nonWorkTimeTotalView = (TextView) findViewById(R.id.nonWorkTimeTotal);

    closeButton = (ButtonWithScaledImage) findViewById(R.id.closeBtn);
    printButton = (ButtonWithScaledImage) findViewById(R.id.printBtn);
    sendButton = (ButtonWithScaledImage) findViewById(R.id.sendBtn);
    exportButton = (ButtonWithScaledImage) findViewById(R.id.exportBtn);

    cashboxLabel = (ButtonWithScaledImage) findViewById(R.id.cashboxLabel);
    userLabel = (ButtonWithScaledImage) findViewById(R.id.userLabel);
    dateLabel = (ButtonWithScaledImage) findViewById(R.id.dateLabel);
    taskLabel = (ButtonWithScaledImage) findViewById(R.id.taskLabel);
    durationLabel = (ButtonWithScaledImage) findViewById(R.id.durationLabel);
    daySumLabel = (ButtonWithScaledImage) findViewById(R.id.daySumLabel);
    totalSumLabel = (ButtonWithScaledImage) findViewById(R.id.totalSumLabel);

    // Labels and buttons share one listener type and are told apart only by the numeric code
    // passed here.
    cashboxLabel.setOnClickListener(new TimeRecordSortClickListener(this, 9));
    userLabel.setOnClickListener(new TimeRecordSortClickListener(this, 0));
    dateLabel.setOnClickListener(new TimeRecordSortClickListener(this, 1));
    taskLabel.setOnClickListener(new TimeRecordSortClickListener(this, 2));
    durationLabel.setOnClickListener(new TimeRecordSortClickListener(this, 3));
    daySumLabel.setOnClickListener(new TimeRecordSortClickListener(this, 4));
    totalSumLabel.setOnClickListener(new TimeRecordSortClickListener(this, 5));

    closeButton.setOnClickListener(new TimeRecordSortClickListener(this, 6));
    printButton.setOnClickListener(new TimeRecordSortClickListener(this, 7));
    sendButton.setOnClickListener(new TimeRecordSortClickListener(this, 8));
    exportButton.setOnClickListener(new TimeRecordSortClickListener(this, 10));

    // initialize sortField
    setSortOrder(userLabel, ReportColumn2.USER, false);

    filterBox.setSearchFieldVisible(false);
    filterBox.showDateIntervalPicker(0, true, DateIntervalEnum.THIS_MONTH);
    filterBox.setDateIntervalChangedListener(new TimeRecordRefreshListener(this, 1));
    User currentUser = User.currentUser();
    // With read access to other users' records, no user is preselected; without it, the selection
    // is built with the flag set to true and the current user passed as the preset entity.
    if (currentUser.hasPermission(PermissionKey.TIME_RECORDS_OTHER_USERS, PermissionAction.READ)) {
      filterBox.addEntitySelection(EntityType.USER, User.listUsers(false), false, null, new TimeRecordRefreshListener(this, 2));
    } else {
      // only get data for the current user
      filterBox.addEntitySelection(EntityType.USER, User.listUsers(false), true, currentUser, new TimeRecordRefreshListener(this, 3));
    }
    filterBox.addEntitySelection(EntityType.TIME_RECORD_TASK, TimeRecordTask.getActive(), false, null, new TimeRecordRefreshListener(this, 4));
    filterBox.addEntitySelection(EntityType.CASHBOX, Cashbox.loadCashboxNames(false), false, null, new TimeRecordRefreshListener(this, 5));
    filterBox.addSwitch(DbUtility.resolveResourceString(getResources(), R.string.lbl_showWorkTimeOnly), workTimeOnly, new TimeRecordToggleListener(this, 0));
    filterBox.addSwitch(DbUtility.resolveResourceString(getResources(), R.string.lbl_showWorkTimeAboveThresholdOnly), aboveThresholdOnly, new TimeRecordToggleListener(this, 1));
    // The adapter starts empty here; rows depend on the asynchronous load started from onResume.
    dataListView.setAdapter(new TimeRecordListAdapter());
    dataListView.setOnItemClickListener(new ItemClickHandler(19, this));
  }

  private void onCloseBtnClick(View view) {
    // The activity finishes only when confirmClose(true) returns false.
    if (!confirmClose(true)) {
      finish();
    }
  }

  private void onPrintBtnClick(View view) {
    if (selectedReport != null) {
      ReportPrintTask.printReport(this, selectedReport, null);
    }
  }

  @Override
  public final void onResume() {
    super.onResume();
    updateButtonStates();
    // Runs on every resume, including the first one after onCreate. That is why onCreate sets the
    // sort order without refreshing, since the filter box is not yet filled at that point.
    this.loadStatistics(true);

    // register for automatic update on data synchronization events
    ServiceSyncManager.setOnSyncFinishedListener(this, updateListener);
  }

  public final void updateButtonStates() {
    // On tablets the buttons lose their text and export is hidden. Otherwise they get text labels,
    // and export is made visible only with the DATA_EXPORT permission.
    if (isTablet()) {
      closeButton.setText(null);
      printButton.setText(null);
      sendButton.setText(null);
      exportButton.setVisibility(View.GONE);
    } else {
      closeButton.setText(R.string.lbl_close);
      printButton.setText(R.string.lbl_print);
      sendButton.setText(R.string.lbl_send);
      if (User.currentUser().hasPermission(PermissionKey.DATA_EXPORT, PermissionAction.ALLOWED)) {
        exportButton.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  public final void onPause() {
    // unregister for automatic update on data synchronization events
    ServiceSyncManager.removeOnSyncFinishedListener(this, updateListener);
    super.onPause();
  }

  /**
   * Clicking the active column flips its direction, and clicking another column resets every label
   * and starts it ascending. The arrow icon always reflects the new state, and refresh decides
   * whether a reload follows at once.
   */
  public final void setSortOrder(ButtonWithScaledImage selectedLabel, ReportColumn2 fieldName, boolean refresh) {
    // Example: USER selected ascending, then USER clicked again gives DESCENDING_STATE, and a
    // third click gives ASCENDING_STATE. Any state other than ascending, including INITIAL_STATE,
    // flips to ascending.
    if (this.selectedEntityType == fieldName) {
      if (sortState == ASCENDING_STATE) {
        sortState = DESCENDING_STATE;
      } else {
        sortState = ASCENDING_STATE;
      }
    } else {
      this.selectedEntityType = fieldName;
      sortState = ASCENDING_STATE;

      // Clears underline and arrow on all seven labels so only the newly selected one carries
      // them.
      cashboxLabel.setTextUnderline(false);
      userLabel.setTextUnderline(false);
      dateLabel.setTextUnderline(false);
      taskLabel.setTextUnderline(false);
      durationLabel.setTextUnderline(false);
      daySumLabel.setTextUnderline(false);
      totalSumLabel.setTextUnderline(false);

      cashboxLabel.setDrawable(null);
      userLabel.setDrawable(null);
      dateLabel.setDrawable(null);
      taskLabel.setDrawable(null);
      durationLabel.setDrawable(null);
      daySumLabel.setDrawable(null);
      totalSumLabel.setDrawable(null);

      selectedLabel.setTextUnderline(true);
    }

    // The drawable is chosen after the state update, so it shows the direction the next load will
    // use.
    Drawable drawable = UIUtility.getDrawableSafe(this, (sortState == ASCENDING_STATE ? R.drawable.up : R.drawable.down));
    selectedLabel.setDrawable(drawable);

    if (refresh) {
      loadStatistics(true);
    }
  }

  public final void loadStatistics(boolean showProgress) {
    SimpleAlertDialog progressDialog = null;

    // The dialog shows an indeterminate indicator with no percentage progress.
    if (showProgress) {
      progressDialog = new SimpleAlertDialog(this);
      progressDialog.setTitle(R.string.lbl_wait);
      progressDialog.dismissAfter(0);
      progressDialog.setProgressVisible(false);
      progressDialog.setIndeterminateVisible(true);
      progressDialog.show2();
    }

    // The report captures the filter and sort values at this moment. Later changes need another
    // loadStatistics call, which the refresh and toggle listeners take care of.
    TimeRecordsReport report = new TimeRecordsReport(
        filterBox.getSelectedDateInterval(),
        filterBox.getSelectedEntities(),
        selectedEntityType,
        sortState,
        workTimeOnly,
        aboveThresholdOnly
    );

    BaseAsyncTask loadTask = new TimeRecordLoadTask(report);
    // progressDialog is null when showProgress is false, and the handler receives it either way
    // together with this activity.
    loadTask.addCallback(new ActivityResultHandler(this, progressDialog, 7));
    loadTask.execute();
  }

  /**
   * Opens the edit dialog for an existing record, filled with its task name, task icon, time and
   * time zone. The dismiss listener gets the dialog, record, context and the doAfterDelete task.
   */
  public static void showRecordDialog(final Context context, final TimeRecord entity, ActionTask doAfterDelete) {
    final TimeRecordEditDialog recordEditDlg = new TimeRecordEditDialog(context);

    TimeRecordTask timeRecordTask = entity.task;
    recordEditDlg.taskTextView.setText(timeRecordTask.name);

    // An empty image path means no icon. Otherwise the image is loaded as an 80 dp square,
    // converted to pixels for this context.
    if (!timeRecordTask.getImagePath().isEmpty()) {
      int thumbSize = UIUtility.dpToPxWithContext(context, 80);
      recordEditDlg.setTaskIcon(ImageHelper.loadImage(context, timeRecordTask.getImagePath(), thumbSize, thumbSize, true));
    } else {
      recordEditDlg.setTaskIcon(null);
    }
    recordEditDlg.setDate(entity.timeZoneTime);
    // The time zone comes from the record's own timeZoneTime, so the dialog keeps the zone the
    // record was stored with.
    recordEditDlg.setTimeZone(entity.timeZoneTime.d().e);

    recordEditDlg.show();
    recordEditDlg.setOnDismissListener(new DismissListener(recordEditDlg, entity, context, doAfterDelete));
  }

  public static void showRecordDetails(final Context context, final User user, TimeRecordTask newTask, final TimeRecord lastTimeRecord, final ActionTask dismissListener) {
    // Only a task with a real id, where -1 means none, and ACTIVE status opens the dialog; any
    // other task gets a not-found toast.
    if (newTask.id != -1L && newTask.status == ItemStatus.ACTIVE) {
      final TimeRecordEditDialog recordEditDlg = new TimeRecordEditDialog(context);
      recordEditDlg.taskTextView.setText(newTask.name);
      if (!newTask.getImagePath().isEmpty()) {
        int thumbSize = UIUtility.dpToPxWithContext(context, 80);
        recordEditDlg.setTaskIcon(ImageHelper.loadImage(context, newTask.getImagePath(), thumbSize, thumbSize, true));
      } else {
        recordEditDlg.setTaskIcon(null);
      }
      // A new record starts at the last record's time when there is one, and otherwise at the
      // current clock time.
      DateTime newTime = lastTimeRecord != null ? lastTimeRecord.timeZoneTime : SystemClock2.getCurrentTime();
      recordEditDlg.setDate(newTime);
      recordEditDlg.setTimeZone(newTime.d().e);
      recordEditDlg.setDatePickerVisible(true);
      // Delete is hidden because the record does not exist yet. The date picker is shown, unlike
      // in showRecordDialog.
      recordEditDlg.deleteButton.setVisibility(View.GONE);
      recordEditDlg.show();
      // The DismissListener receives the user and chosen task so it can act on the dialog's values
      // after it closes.
      recordEditDlg.setOnDismissListener(new DismissListener(9, recordEditDlg, user, newTask, dismissListener));
    } else {
      AppUtils.showToastWithDuration(context, R.string.lbl_notFound, 900);
    }
  }

  /**
   * Lists only active tasks, single-select and without checkboxes. The caller's dismiss listener
   * is the only way the choice gets back to the caller.
   */
  public static void showTaskPicker(final Context context, final DialogInterface.OnDismissListener dismissListener) {
    SelectionDialog taskDialog = new SelectionDialog(context);
    EntitySelectionAdapter taskSelectionAdapter = new EntitySelectionAdapter(context, TimeRecordTask.getActive());
    taskSelectionAdapter.checkboxVisible = false;
    taskDialog.setListAdapter(taskSelectionAdapter);
    taskDialog.setMultiSelect(false);
    taskDialog.setTitle(R.string.lbl_timeRecordTask);

    // The listener is attached before show() so a dismissal right after showing is still reported.
    taskDialog.setOnDismissListener(dismissListener);
    taskDialog.show();
  }
}
