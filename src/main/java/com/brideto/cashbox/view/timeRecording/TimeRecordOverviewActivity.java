/*
 * Runs the time-recording screen: a grid of tasks, the list of time records for one selected user,
 * a user strip, a search box, a clock and a configurable background. onCreate binds the views and
 * attaches listeners, onStart and onStop pair the per-minute clock receiver, and onResume and
 * onPause pair the periodic refresh, the sync listener and the optional NFC and keyboard drivers.
 * Picking a task, by tap, by search plus Enter or through a listener, ends in selectTimeRecord,
 * which checks permissions and then opens an edit dialog or records the task at once. refreshView
 * rebuilds layout and data from settings and the current user, and dispatchKeyEvent routes
 * hardware keys to the search box, commands and settings.
 */
package com.brideto.cashbox.view.timeRecording;

import app.cashbox.ui.UserGridAdapter;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.notification.ThemedActivity;

import com.brideto.cashbox.model.devices.barcodescanner.BarcodeScannerDriverCamera;
import com.brideto.cashbox.view.general.PasswordActivity;
import com.brideto.cashbox.view.general.colorpicker.ColorPickerPanelView;
import com.brideto.cashbox.view.main.LockscreenActivity;
import com.brideto.cashbox.view.services.ServiceSyncStatusActivity;
import com.brideto.cashbox.view.settings.SettingsActivity;
import com.brideto.cashbox.view.statistics.StatisticsActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.ListViewHorizontal;
import com.brideto.devicedriverlib.nfcsensor.NfcSensorDriver;

import app.cashbox.dialog.Command2;

import app.async.DateIntervalEnum;
import app.async.ItemStatus;
import app.async.SystemClock2;

import app.torratec.TorratecInput;

import app.database.DBManager;

import app.network.CommonUtils;

import app.group.PermissionAction;
import app.group.PermissionKey;
import app.group.SortComparator;
import app.group.TimeRecord;
import app.group.TimeRecordTask;
import app.group.User;

import app.files2.ImageHelper;
import app.files2.Message2;

import app.dispatch3.ClockDispatcher;
import app.dispatch3.DisplayDispatcher;
import app.dispatch3.SettingsDispatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.WeakHashMap;

import app.pelsavio.BackPressCallback;
import app.pelsavio.DialogDismissHandler;
import app.pelsavio.DismissHandler;

import app.product.Product;

import app.cashbox.data.ProtocolEntry;

import scanner.ActionDispatcher;
import scanner.ScanTrigger;
import com.brideto.commonslib.view.EditTextImproved;

import app.settings3.AndroidVersion;
import app.settings3.BrandConfig;
import app.settings3.EntityType;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;

import analytics.Sounds;

import app.sync.ServiceSyncManager;

import text.StringHelper;

import app.timerecord.AppBroadcastReceiver;
import app.timerecord.CommandExecutionTask;
import app.timerecord.CommandListener;
import app.timerecord.ItemClickHandler;
import app.timerecord.ItemLongClickHandler;
import app.timerecord.OverviewClickListener;
import app.timerecord.OverviewLoginListener;
import app.timerecord.OverviewRefreshTask;
import app.timerecord.OverviewScanListener;
import app.timerecord.TaskGridAdapter;
import app.timerecord.TimeRecordAdapter;
import app.timerecord.TimeRecordEditDialog;
import app.timerecord.ViewClickHandler;

import app.ui.helpers.AppUtils;

import app.model.tse.AlertDialog;
import app.model.tse.UIUtility;

import app.helper.CashboxUtils;
import app.helper.DbUtility;

import app.dialogs.ActivityTextWatcher;

/**
 * Listener objects are fields created at construction, so the same instances are registered in
 * onResume or onCreate and unregistered in onPause or onDestroy; a fresh instance would not match
 * and could not be removed.
 */
public class TimeRecordOverviewActivity extends ThemedActivity {
    public static final screens.ScreenCompanion COMPANION = new screens.ScreenCompanion();

    /**
     * These views are looked up once in onCreate and stay null before it, so none of the update
     * methods may run earlier.
     */
    public View headerBox;
    public View userColorView;
    public TextView clockDateTimeView;
    public GridView tasksGridView;
    public View welcomeText;
    public EditText searchEditText;
    /** Keyboard helper of the search field; its target is the field's EditTextImproved. */
    public ActionDispatcher actionDispatcher;
    public ListView timeRecordingListView;
    public ImageView backgroundImageView;
    public TextView cashboxNameTextView;
    public ListViewHorizontal userListView;
    public ImageView networkTrafficImage;
    public GridView commandListGridView;
    public ButtonWithScaledImage selectionButton;

    /**
     * Stays null unless the license check in onResume passes; onPause tests for null before
     * stopping it.
     */
    public NfcSensorDriver nfcSensorDriver = null;
    public ScanTrigger barcodeScanner = null;
    /**
     * Only assigned when exactly two licenses are counted; dispatchKeyEvent also checks for null
     * before offering the search text to it.
     */
    public TorratecInput keyboardInputHandler = null;

    /**
     * Set in onCreate to 80 dp in pixels and used as both width and height when loading a task
     * icon for the edit dialog; it stays -1 until then.
     */
    public int receiptWidthPx = -1;
    /**
     * dateFormat and DATE_FORMATTER refer to the same formatter; updateClock uses it for the
     * second line of the clock.
     */
    public static final ac.DateTimeFormatter dateFormat = ac.DateTimeFormat.a("dd.MM.yyyy");
    public static final ac.DateTimeFormatter DATE_FORMATTER = dateFormat;
    /**
     * Hours without a leading zero, so nine past five in the morning shows as 9:05.
     */
    public static final ac.DateTimeFormatter timeFormat = ac.DateTimeFormat.a("H:mm");

    /**
     * Set to TODAY in onCreate and passed into each new TimeRecordAdapter; selectTimeRecord uses
     * it to decide between recording at the current time and showing a date picker.
     */
    public DateIntervalEnum sortOrder;
    /**
     * Whose records are listed and for whom new records are created; when it differs from the
     * current user, the foreign-recording permission applies.
     */
    public User selectedUser;

    /**
     * Returns false without action for a null user or one with id -1. Otherwise the user is logged
     * off; isCurrent is captured before logoff so that the branch reflects the state at the time
     * of the call. If the user was the current one, the lock screen is opened, otherwise only this
     * screen is refreshed.
     */
    public static boolean startSessionForUser(TimeRecordOverviewActivity context, User selectedUser)
    {
        if(selectedUser == null || selectedUser.userId == -1)
            return false;
        boolean isCurrent = selectedUser.isCurrent();
        selectedUser.logoff(true);
        if(isCurrent)
        {
            Intent intent = new Intent(context, LockscreenActivity.class);
            context.startActivity(intent);
            return true;
        }
        else
        {
            context.refreshView();
            return true;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout has to be set before any findViewById call below, which would otherwise
        // return null.
        setContentView(com.pepperm.cashbox.demo.R.layout.activity_timerecord_overview);

        headerBox = findViewById(com.pepperm.cashbox.demo.R.id.headerBox);
        userColorView = findViewById(com.pepperm.cashbox.demo.R.id.userColorView);
        clockDateTimeView = (TextView) findViewById(com.pepperm.cashbox.demo.R.id.clockDateTimeView);
        tasksGridView = (GridView) findViewById(com.pepperm.cashbox.demo.R.id.tasksGridView);
        welcomeText = findViewById(com.pepperm.cashbox.demo.R.id.welcomeText);
        searchEditText = (EditText) findViewById(com.pepperm.cashbox.demo.R.id.searchEditText);
        ImageView keyboardBtn = (ImageView) findViewById(com.pepperm.cashbox.demo.R.id.keyboardBtn);
        ImageView barcodeScanBtn = (ImageView) findViewById(com.pepperm.cashbox.demo.R.id.barcodeScanBtn);
        timeRecordingListView = (ListView) findViewById(com.pepperm.cashbox.demo.R.id.timeRecordingListView);
        backgroundImageView = (ImageView) findViewById(com.pepperm.cashbox.demo.R.id.backgroundImageView);
        cashboxNameTextView = (TextView) findViewById(com.pepperm.cashbox.demo.R.id.cashboxNameTextView);
        userListView = (ListViewHorizontal) findViewById(com.pepperm.cashbox.demo.R.id.userListView);
        networkTrafficImage = (ImageView) findViewById(com.pepperm.cashbox.demo.R.id.networkTrafficImage);
        commandListGridView = (GridView) findViewById(com.pepperm.cashbox.demo.R.id.commandList2GridView);
        selectionButton = (ButtonWithScaledImage) findViewById(com.pepperm.cashbox.demo.R.id.selectionBtn);
        ImageView settingsBtn = (ImageView) findViewById(com.pepperm.cashbox.demo.R.id.settingsBtn);
        ImageView statisticsBtn = (ImageView) findViewById(com.pepperm.cashbox.demo.R.id.statisticsBtn);

        View mainContainer = findViewById(com.pepperm.cashbox.demo.R.id.mainContainer);
        ClockDispatcher f = new ClockDispatcher(1);
        WeakHashMap weakHashMap = v0.j0_2.a;
        v0.c0_2.h(mainContainer, f);
        v0.c0_2.h(headerBox, new DisplayDispatcher(1));
        v0.c0_2.h(userColorView, new SettingsDispatcher(2));

        // 80 dp converted with the device density, for example 160 px at density 2.
        receiptWidthPx = UIUtility.dpToPxWithContext(this, 80);

        // One listener class serves six buttons, each told apart by the index passed with this
        // activity.
        keyboardBtn.setOnClickListener(new OverviewClickListener(this, 0));
        barcodeScanBtn.setOnClickListener(new OverviewClickListener(this, 1));
        cashboxNameTextView.setOnClickListener(new OverviewClickListener(this, 2));
        networkTrafficImage.setOnClickListener(new OverviewClickListener(this, 3));
        settingsBtn.setOnClickListener(new OverviewClickListener(this, 4));
        statisticsBtn.setOnClickListener(new OverviewClickListener(this, 5));
        selectionButton.setOnClickListener(new ViewClickHandler(0, this));
        // The task grid, the record list and the user strip share one item-click class, told apart
        // by indices 0, 1 and 2.
        tasksGridView.setOnItemClickListener(new ItemClickHandler(this, 0));
        timeRecordingListView.setOnItemClickListener(new ItemClickHandler(this, 1));
        searchEditText.addTextChangedListener(new ActivityTextWatcher(2, this));
        userListView.setOnItemClickListener(new ItemClickHandler(this, 2));
        userListView.setOnItemLongClickListener(new ItemLongClickHandler(this));
        // The scan button is shown only for the camera driver; any other driver, or none at all,
        // hides it, while the driver is still kept for onBarcodeScanBtnClick.
        barcodeScanner = CommonUtils.getBarcodeScannerDriver();
        if(barcodeScanner instanceof BarcodeScannerDriverCamera)
        {
            barcodeScanBtn.setVisibility(View.VISIBLE);
        }
        else
        {
            barcodeScanBtn.setVisibility(View.GONE);
        }
        sortOrder = DateIntervalEnum.TODAY;
        // A missing extra yields -1; since userId is read right away, the lookup is expected to
        // return an object and not null, and a result with id -1 falls back to the current user.
        selectedUser = User.findById(getIntent().getLongExtra("userID", -1L));
        if(selectedUser.userId == -1)
        {
            selectedUser = User.currentUser();
        }

        BackPressCallback backPressCallback = new BackPressCallback(4, this);
        h().a(backPressCallback);
    }

    @Override
    public final void onDestroy()
    {
        super.onDestroy();
        // dispatchKeyEvent hands keyCommandListener to commands through prepare, so it is removed
        // from every command here to keep them from calling back into a destroyed activity.
        for(Command2 command2 : Command2.values())
        {
            command2.command.removeListener(keyCommandListener);
        }
    }

    @Override
    public final void onStart()
    {
        super.onStart();
        // ACTION_TIME_TICK is broadcast once per minute, and updateClock runs at once because the
        // first tick may be up to a minute away.
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        registerReceiver(timeTickReceiver, filter);
        updateClock();
        // Cleared here; refreshView, which runs in onResume right after, fills it in again.
        cashboxNameTextView.setText("");
    }

    @Override
    public final void onStop()
    {
        super.onStop();
        // Must stay paired with the registration in onStart, since Android throws
        // IllegalArgumentException when unregistering a receiver that is not registered.
        unregisterReceiver(timeTickReceiver);
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        refreshView();
        updateTaskGrid();
        // The task runs after 15000 ms, that is 15 seconds, on the grid's handler; onPause removes
        // it so it cannot fire while the screen is paused.
        tasksGridView.postDelayed(refreshTask, 15000);
        ServiceSyncManager.setOnSyncFinishedListener(this, networkStatusCallback);
        // The NFC driver needs exactly two licenses and a license version of at least 3.4, while
        // the keyboard driver needs only the count; driver type and address come from settings.
        if (LicenseManager.getLicensedCount() == 2 && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_4))
        {
            nfcSensorDriver = AppUtils.getNfcSensorDriver(SettingKey.NFCSENSOR_DRIVER_TYPE.getStringValue(), SettingKey.NFCSENSOR_DRIVER_ADDRESS.getStringValue());
            nfcSensorDriver.startListening(this, nfcSensorListener);
        }
        if (LicenseManager.getLicensedCount() == 2)
        {
            keyboardInputHandler = DBManager.getTorraTecDriver();
            keyboardInputHandler.startListening(this, keyboardSensorListener);
        }
    }

    @Override
    public final void onPause()
    {
        super.onPause();
        // Undoes the onResume registrations one by one, with null checks for the drivers that
        // onResume may have skipped.
        ServiceSyncManager.removeOnSyncFinishedListener(this, networkStatusCallback);
        tasksGridView.removeCallbacks(refreshTask);
        if (nfcSensorDriver != null)
            nfcSensorDriver.stopListening(this, nfcSensorListener);
        if (keyboardInputHandler != null)
            keyboardInputHandler.stopListening();
        DBManager.cleanupCaches();
    }

    /**
     * Rebuilds the screen from current settings and the current user: record list, task grid,
     * welcome text, background, command bar, header height, font sizes, name box layout, sync
     * state and widths. It runs in onResume, from startSessionForUser and after settings return.
     */
    public final void refreshView()
    {
        updateUserList(true);
        updateTaskGrid();
        // The welcome text shows only while no task is active.
        if(TimeRecordTask.getActive().isEmpty())
        {
            welcomeText.setVisibility(View.VISIBLE);
        }
        else
        {
            welcomeText.setVisibility(View.GONE);
        }
        SettingKey background = SettingKey.BACKGROUND;
        // An empty or null setting is first overwritten with the brand default, then read again;
        // the second check covers a default that is itself empty, in which case the background is
        // removed.
        if(background.getStringValue() == null || background.getStringValue().isEmpty())
        {
            background.setValue(BrandConfig.BACKGROUND_IMAGE, true);
        }
        if(background.getStringValue() != null && !background.getStringValue().isEmpty())
        {
            // the setting holds either a color value or an image path
            if(background.getStringValue().startsWith("ff") || background.getStringValue().startsWith("#"))
            {
                backgroundImageView.setBackgroundColor(ColorPickerPanelView.parseColor(background.getStringValue()));
                backgroundImageView.setImageDrawable(null);
            }
            else
            {
                final Point size = new Point();
                final Display display = l0.d_2.b(this);
                display.getSize(size);
                backgroundImageView.setImageBitmap(ImageHelper.loadImage(this, background.getStringValue(), -1, size.y, true));
            }
        }
        else
        {
            backgroundImageView.setBackground(null);
            backgroundImageView.setImageDrawable(null);
        }
        // The command list is rebuilt on each refresh: BACK only when products are cached,
        // LOCKSCREEN always, ADD_USER only with quick user switch; with both options on, the order
        // is BACK, LOCKSCREEN, ADD_USER.
        CommandExecutionTask adapter = new CommandExecutionTask(this, keyCommandListener, null, false);
        ArrayList<Command2> commands = adapter.commands;
        commands.clear();

        if(Product.hasCachedProducts())
        {
            commands.add(Command2.BACK);
        }
        commands.add(Command2.LOCKSCREEN);

        if(SettingKey.QUICK_USER_SWITCH.getBooleanValue())
        {
            commands.add(Command2.ADD_USER);
        }
        // The adapter is attached before updateVisibleCommands runs, and the column width follows
        // the product button size like the task grid.
        commandListGridView.setAdapter(adapter);
        adapter.updateVisibleCommands(null);
        commandListGridView.setColumnWidth(SettingKey.PRODUCT_BUTTON_SIZE.getIntValue());

        // With the header permission, the height is top padding plus command button height, for
        // example 8 + 60 = 68 px; without it the height is 0, which hides the header.
        if (User.currentUser().hasPermission(PermissionKey.HEADER_BAR, PermissionAction.ALLOWED))
        {
            ViewGroup.LayoutParams layoutParams = headerBox.getLayoutParams();
            int backBtnHeight = SettingKey.COMMAND_BTN_HEIGHT.getIntValue();
            layoutParams.height = headerBox.getPaddingTop() + backBtnHeight;
        }
        else
        {
            headerBox.getLayoutParams().height = 0;
        }
        // Clock and selection button use 3 below the receipt font size, for example 18 becomes 15.
        searchEditText.setTextSize(SettingKey.RECEIPT_FONT_SIZE.getIntValue());
        cashboxNameTextView.setTextSize(SettingKey.RECEIPT_FONT_SIZE.getIntValue());
        clockDateTimeView.setTextSize(SettingKey.RECEIPT_FONT_SIZE.getIntValue() - 3);
        selectionButton.setTextSize(SettingKey.RECEIPT_FONT_SIZE.getIntValue() - 3);

        String cashboxNameString = SettingKey.CASHBOX_NAME.getStringValue();
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) cashboxNameTextView.getLayoutParams();

        // Three layouts: with no user logged in, the name spans the free width and the user strip
        // is hidden; on a tablet, the name box spans the width, scrolls horizontally and is
        // clickable; otherwise the user strip is shown and the name wraps its content, capped at
        // 80 dp.
        if(User.currentUser().userId == -1)
        {
            userListView.setVisibility(View.GONE);
            cashboxNameTextView.setClickable(false);
            cashboxNameTextView.setMaxWidth(Integer.MAX_VALUE);
            cashboxNameTextView.setHorizontallyScrolling(false);
            layoutParams.width = 0;
            layoutParams.weight = 1.0f;
        }
        else if(isTablet())
        {
            cashboxNameString = aavax.xml.stream.a_2.o(cashboxNameString, "\n").append(User.currentUser().getName()).toString();

            userListView.setVisibility(View.GONE);
            cashboxNameTextView.setClickable(true);
            cashboxNameTextView.setMaxWidth(Integer.MAX_VALUE);
            cashboxNameTextView.setHorizontallyScrolling(true);
            layoutParams.width = 0;
            layoutParams.weight = 1.0f;
        }
        else
        {
            userListView.setVisibility(View.VISIBLE);
            cashboxNameTextView.setClickable(false);
            cashboxNameTextView.setMaxWidth(UIUtility.dpToPxWithContext(this, 80));
            cashboxNameTextView.setHorizontallyScrolling(false);

            // The user strip adapter is created once and afterwards only notified, which keeps its
            // scroll position.
            if (userListView.getAdapter() == null)
            {
                userListView.setAdapter(new UserGridAdapter(this));
            }
            else
            {
                userListView.getAdapter().notifyDataSetChanged();
            }

            // A color of 0 counts as no color, and 0 is also the default when the user has none,
            // so the color bar is hidden then.
            int userColor = User.currentUser().getColorOrDefault(0);
            if(userColor == 0)
            {
                userColorView.setVisibility(View.GONE);
            }
            else
            {
                userColorView.setVisibility(View.VISIBLE);
                userColorView.setBackgroundColor(userColor);
            }
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.weight = 0.0f;
        }

        // The layout params were changed in place in each branch, and setting them again makes the
        // new width and weight take effect.
        cashboxNameTextView.setLayoutParams(layoutParams);
        cashboxNameTextView.setText(cashboxNameString);

        // checkErrorState returns true when the system time is acceptable; only then is sync
        // enabled and the traffic icon sized, wide when work is pending and 0 wide otherwise. On a
        // time error, sync is disabled and a dialog is shown on every refresh until the time is
        // fixed.
        if (checkErrorState())
        {
            ServiceSyncManager.enable(false);
            ServiceSyncManager.setOnSyncFinishedListener(this, networkStatusCallback);
            ViewGroup.LayoutParams layoutParams2 = networkTrafficImage.getLayoutParams();
            if(ServiceSyncManager.hasPendingWork())
            {
                layoutParams2.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            else
            {
                layoutParams2.width = 0;
            }
            networkTrafficImage.setLayoutParams(layoutParams2);
        }
        else
        {
            ServiceSyncManager.disable();
        }

        int receiptDisplayWidthPx = SettingKey.RECEIPT_WIDTH.getIntValue();
        {
            ViewGroup.LayoutParams paramA = timeRecordingListView.getLayoutParams();
            paramA.width = receiptDisplayWidthPx;
            timeRecordingListView.setLayoutParams(paramA);

            int maxButtonWidth = UIUtility.dpToPxWithContext(this, 200);
            ViewGroup.LayoutParams paramB = selectionButton.getLayoutParams();
            // The selection button is the receipt width minus 6 dp, capped at 200 dp; at density
            // 2, a width of 500 px gives 488 px, above the 400 px cap, so 400 px is used.
            paramB.width = receiptDisplayWidthPx - UIUtility.dpToPxWithContext(this, 6);
            if (paramB.width > maxButtonWidth)
            {
                paramB.width = maxButtonWidth;
            }
            selectionButton.setLayoutParams(paramB);
        }
    }

    /**
     * Works on the time record list. The adapter is built with selectedUser and sortOrder, so
     * after either changes a rebuild (true) is needed; false only notifies the existing adapter
     * that its data changed.
     */
    public final void updateUserList(boolean rebuildNeeded)
    {
        BaseAdapter adapter = (BaseAdapter) timeRecordingListView.getAdapter();
        if (adapter == null || rebuildNeeded)
        {
            timeRecordingListView.setAdapter(new TimeRecordAdapter(this, selectedUser, sortOrder));
        }
        else
        {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The adapter is created once; each call rebuilds its item list from the task cache, drops
     * deleted, invisible and other-cashbox tasks, sorts the rest, applies the search filter and
     * notifies the grid.
     */
    public final void updateTaskGrid()
    {
        tasksGridView.setColumnWidth(SettingKey.PRODUCT_BUTTON_SIZE.getIntValue());
        if (tasksGridView.getAdapter() == null)
        {
            tasksGridView.setAdapter(new TaskGridAdapter(DbUtility.requireContext()));
        }

        // Computed with the same interval test that selectTimeRecord uses to skip recording the
        // same latest task twice.
        final boolean highlightSelected = sortOrder.getInterval().a().e(SystemClock2.now());
        TaskGridAdapter adapter = (TaskGridAdapter) tasksGridView.getAdapter();
        User user = selectedUser;
        String filter = searchEditText.getText().toString();
        adapter.tagDatatype = user;
        adapter.highlightSelected = highlightSelected;

        TimeRecordTask.getAll();
        ArrayList<TimeRecordTask> list = new ArrayList<TimeRecordTask>();
        // Copied into a new list so that the removals below do not change the shared cache.
        for (TimeRecordTask item : (ArrayList<TimeRecordTask>) TimeRecordTask.cache)
        {
            if (item.status != ItemStatus.DELETED && item.status != ItemStatus.INVISIBLE)
            {
                list.add(item);
            }
        }
        adapter.items = list;
        // Sorting happens before the filters; removing through the iterator keeps the sorted order
        // and avoids ConcurrentModificationException.
        Collections.sort(adapter.items, new SortComparator(0));
        adapter.textSize = SettingKey.BUTTON_TEXT_SIZE.getIntValue();
        adapter.itemHeight = SettingKey.PRODUCT_BUTTON_HEIGHT.getIntValue();
        Iterator<TimeRecordTask> iterator;

        for (iterator = adapter.items.iterator(); iterator.hasNext(); )
        {
            TimeRecordTask item = iterator.next();
            if (!item.isInCashbox())
            {
                iterator.remove();
            }
        }

        // Case-insensitive: the filter "Cof" becomes "cof" and keeps a task named "Coffee break";
        // a task whose name does not contain it survives only if matchesPrefix accepts the filter.
        if (filter != null && filter.length() > 0)
        {
            filter = filter.toLowerCase();
            iterator = adapter.items.iterator();
            while (iterator.hasNext())
            {
                TimeRecordTask item = iterator.next();
                if (!item.name.toLowerCase().contains(filter) && !item.matchesPrefix(filter))
                {
                    iterator.remove();
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    // 1 toggles the search box, 2 hides it if it is empty, 3 hides it, 4 and 5 show it
    public final void updateSearchBox(int mode)
    {
        if (mode == 2)
        {
            if (searchEditText.length() > 0)
                return;
            mode = 3;
        }
        if ((mode == 1 && searchEditText.getHeight() == 0) || mode == 4 || mode == 5)
        {
            ViewGroup.LayoutParams layoutParams = searchEditText.getLayoutParams();
            // Only a hidden box is expanded, so showing an open box again neither triggers a
            // relayout nor reopens the keyboard.
            if (layoutParams.height <= 0)
            {
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                searchEditText.setLayoutParams(layoutParams);
                if (mode != 4 && actionDispatcher != null)
                    ((EditTextImproved) actionDispatcher.target).showSoftInputIfNeeded();
            }
        }
        else if ((mode == 1 && searchEditText.getHeight() > 0) || mode == 3)
        {
            // The text is cleared even when the box is already collapsed, so a hide request always
            // leaves an empty filter.
            if (searchEditText.length() > 0)
                searchEditText.setText("");
            ViewGroup.LayoutParams layoutParams = searchEditText.getLayoutParams();
            if (layoutParams.height != 0)
            {
                layoutParams.height = 0;
                searchEditText.setLayoutParams(layoutParams);
                // The keyboard is closed only when the box actually collapses.
                hideKeyboard(false);
            }
        }
    }

    /**
     * Creates a record for selectedUser. Permission checks come first: no logged-in or no selected
     * user is refused, recording for oneself needs TIME_RECORDING CREATE, and for another user it
     * needs TIME_RECORDING_FOREIGN CREATE. With showDialog true, an edit dialog is opened; with
     * false, a record is created at the current time.
     */
    public final void selectTimeRecord(long taskId, boolean showDialog)
    {
        if (User.currentUser().userId == -1 || selectedUser.userId == -1)
        {
            AppUtils.showToastNoIcon(
                this,
                getString(com.pepperm.cashbox.demo.R.string.lbl_noPermissionFor)
                    .replace("$1", getString(com.pepperm.cashbox.demo.R.string.lbl_timeRecording)),
                900);
        }
        else if (User.currentUser().userId == selectedUser.userId &&
                 !User.currentUser().hasPermission(PermissionKey.TIME_RECORDING, PermissionAction.CREATE))
        {
            AppUtils.showToastNoIcon(
                this,
                getString(com.pepperm.cashbox.demo.R.string.lbl_noPermissionFor)
                    .replace("$1", getString(com.pepperm.cashbox.demo.R.string.lbl_timeRecording)),
                900);
        }
        else if (User.currentUser().userId != selectedUser.userId &&
                          !User.currentUser().hasPermission(PermissionKey.TIME_RECORDING_FOREIGN, PermissionAction.CREATE))
        {
            AppUtils.showToastNoIcon(
                this,
                getString(com.pepperm.cashbox.demo.R.string.lbl_noPermissionFor)
                    .replace("$1", getString(com.pepperm.cashbox.demo.R.string.lbl_timeRecordingForeign)),
                900);
        }
        else
        {
            if (sortOrder.getInterval().a().e(SystemClock2.now()))
            {
                // nothing to do if this task is already the latest record at this cashbox
                TimeRecord latestRecord = TimeRecord.findLatestForUser(selectedUser);
                // The same task recorded last at a different cashbox name still leads to a new
                // record here.
                if (latestRecord != null
                    && latestRecord.task.id == taskId
                    && latestRecord.cashboxName.equals(SettingKey.CASHBOX_NAME.getStringValue()))
                {
                    return;
                }
            }
            TimeRecordTask task = TimeRecordTask.findById(taskId);
            // An id of -1 means the lookup found nothing, and any status other than ACTIVE is
            // treated the same way.
            if (task.id == -1 || task.status != ItemStatus.ACTIVE)
            {
                AppUtils.showToastWithDuration(this, com.pepperm.cashbox.demo.R.string.lbl_notFound, 900);
            }
            else
            {
                if (showDialog)
                {
                    TimeRecordEditDialog entryDialog = new TimeRecordEditDialog(this);
                    entryDialog.taskTextView.setText(task.name);
                    if (task.getImagePath().length() > 0)
                    {
                        entryDialog.setTaskIcon(ImageHelper.loadImage(this, task.getImagePath(), receiptWidthPx, receiptWidthPx, true));
                    }
                    else
                    {
                        entryDialog.setTaskIcon(null);
                    }
                    time.DateTime firstFreeDate;
                    // Only for today and the user's own records is the current time used with the
                    // date picker hidden. Otherwise the date comes from the sort order's interval
                    // and is replaced by the current time when the comparison below is positive;
                    // the picker is then shown and future dates are checked.
                    if (sortOrder == DateIntervalEnum.TODAY && selectedUser.userId == User.currentUser().userId)
                    {
                        firstFreeDate = SystemClock2.now();
                        entryDialog.setDate(firstFreeDate);
                        entryDialog.setTimeZone(firstFreeDate.d().e);
                        entryDialog.setDatePickerVisible(false);
                    }
                    else
                    {
                        firstFreeDate = sortOrder.getInterval().a();
                        if (firstFreeDate.a(SystemClock2.now()) > 0)
                            firstFreeDate = SystemClock2.now();
                        else
                            firstFreeDate = firstFreeDate.r(1);
                        entryDialog.setDate(firstFreeDate);
                        entryDialog.setTimeZone(firstFreeDate.d().e);
                        entryDialog.setDatePickerVisible(true);
                        entryDialog.checkFutureDate = true;
                    }
                    // The dialog is for a new entry, so there is nothing to delete.
                    entryDialog.deleteButton.setVisibility(View.GONE);
                    entryDialog.show();
                    // The dismiss handler gets the dialog and the task; it is attached after show,
                    // which still applies because dismissal happens later.
                    entryDialog.setOnDismissListener(new DialogDismissHandler(this, entryDialog, task, 1));
                }
                else
                {
                    // The immediate path, used by Enter with a single search match. The list is
                    // only notified, not rebuilt, since user and sort order have not changed, and
                    // the grid is updated so its highlight follows the new record.
                    long userId = selectedUser.userId;
                    String[] columns = TimeRecord.COLUMNS;
                    TimeRecord.create(
                        userId,
                        task,
                        SystemClock2.now());
                    updateUserList(false);
                    updateTaskGrid();
                }
            }
        }
    }

    /**
     * dispatchKeyEvent cancels pending posts of this task on the search field before it handles
     * Enter, so the search being processed is not disturbed.
     */
    public final OverviewRefreshTask clearSearchTask = new OverviewRefreshTask(this, 0);

    /**
     * One shared instance is used by the command bar adapter and by key-triggered commands, and
     * onDestroy removes it from every command.
     */
    public final CommandListener keyCommandListener = new CommandListener(this);

    /**
     * Posted in onResume with a 15 second delay and removed in onPause.
     */
    public final OverviewRefreshTask refreshTask = new OverviewRefreshTask(this, 1);

    /**
     * Returns true when the system time check reports no warning or error. Otherwise the clock is
     * updated, the message is logged as a protocol entry with id -1 and EntityType.NONE, and an
     * error dialog with an adjust button is shown before returning false.
     */
    public final boolean checkErrorState()
    {
        Message2 errorMsg = SystemClock2.checkSystemTime();
        if (errorMsg.isWarningOrError())
        {
            updateClock();
            final String errorText = errorMsg.text;
            ProtocolEntry.log(-1L, "", errorText, EntityType.NONE);
            AlertDialog dialog = new AlertDialog(this);
            dialog.setTitle(com.pepperm.cashbox.demo.R.string.lbl_error);
            dialog.setTitleIcon(com.pepperm.cashbox.demo.R.drawable.stop);
            dialog.setMessage(errorText);
            dialog.setPositiveButtonResource(com.pepperm.cashbox.demo.R.string.lbl_adjust);
            dialog.setCloseButtonVisible(true);
            dialog.setOnDismissListener(new DismissHandler(this, dialog, 3));
            dialog.show();
            return false;
        }
        return true;
    }

    /**
     * Registered with the sync manager in onResume and again from refreshView, and removed in
     * onPause; barcodeScanListener is of the same class but a separate instance.
     */
    public final OverviewScanListener networkStatusCallback = new OverviewScanListener(this);

    /**
     * Handed to the NFC driver in onResume and to its stopListening in onPause.
     */
    public final OverviewLoginListener nfcSensorListener = new OverviewLoginListener(this);

    /**
     * Only key-down events are matched. Search toggles the box, Escape hides it, Delete with at
     * most one character hides it (so deleting the last character closes the box), and Menu opens
     * settings. Any other key is tried against the command key codes, and the first command whose
     * checkExecutable returns 0 runs and consumes the key; otherwise the key falls through.
     */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event)
    {
        int keyCode = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN
            && keyCode == KeyEvent.KEYCODE_SEARCH)
        {
            updateSearchBox(1);
            return true;
        }
        else if (event.getAction() == KeyEvent.ACTION_DOWN
                 && keyCode == KeyEvent.KEYCODE_ESCAPE)
        {
            updateSearchBox(3);
            return true;
        }
        else if (event.getAction() == KeyEvent.ACTION_DOWN
                 && keyCode == KeyEvent.KEYCODE_DEL
                 && searchEditText.length() <= 1)
        {
            updateSearchBox(3);
            return true;
        }
        else if (event.getAction() == KeyEvent.ACTION_DOWN
                 && keyCode == KeyEvent.KEYCODE_MENU)
        {
            onSettingsBtnClick(null);
            return true;
        }
        else if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            // Enter also passes through this loop first, so a command bound to Enter runs before
            // the search handling below.
            for (Command2 command2 : Command2.values())
            {
                if (command2.getKeyCode() == keyCode)
                {
                    command2.command.prepare(this, keyCommandListener);
                    command2.command.setParameter(null);
                    if (command2.command.checkExecutable() == 0)
                    {
                        command2.command.execute();
                        return true;
                    }
                }
            }
        }
        // Enter ends a search: an empty box closes; text the keyboard handler accepts closes it
        // too; otherwise the grid is filtered, and no match gives an error sound and a toast,
        // exactly one match is recorded immediately without a dialog, and several matches give an
        // error sound with the box left open for narrowing.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                 && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER))
        {
            if (searchEditText.getText().length() == 0)
            {
                updateSearchBox(3);
                return true;
            }
            else if (keyboardInputHandler != null
                     && keyboardInputHandler.handleKeyboardInput(searchEditText.getText().toString()))
            {
                updateSearchBox(3);
                return true;
            }
            else
            {
                searchEditText.removeCallbacks(clearSearchTask);
                updateTaskGrid();
                TaskGridAdapter taskGridAdapter = (TaskGridAdapter) tasksGridView.getAdapter();
                if (taskGridAdapter.getCount() == 0)
                {
                    Sounds.soundPlayer.playError();
                    AppUtils.showToastWithDuration(this, com.pepperm.cashbox.demo.R.string.lbl_notFound, 900);
                    updateSearchBox(3);
                }
                else if (taskGridAdapter.getCount() == 1)
                {
                    Sounds.soundPlayer.playSuccess();
                    selectTimeRecord(taskGridAdapter.getItemId(0), false);
                    updateSearchBox(3);
                }
                else
                {
                    Sounds.soundPlayer.playError();
                }
                return true;
            }
        }
        else if (searchEditText.dispatchKeyEvent(event))
        {
            return true;
        }
        else
        {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are dropped entirely while resultHandled is set.
        if(resultHandled)
        {
            return;
        }

        // Request 1 is settings, and result code 900 triggers a refresh. Requests 3 and 4 are the
        // password prompts for settings and statistics; on RESULT_OK the protected screen is
        // opened, with settings again under request 1.
        switch(requestCode)
        {
            case 1:
                if(resultCode == 900)
                {
                    refreshView();
                }
                break;
            case 3:
                if(resultCode == RESULT_OK)
                {
                    startActivityForResult(new Intent(this, SettingsActivity.class), 1);
                    overridePendingTransition(com.pepperm.cashbox.demo.R.anim.menudialog_slide_left_to_right, com.pepperm.cashbox.demo.R.anim.dummy_animation);
                }
                break;
            case 4:
                if(resultCode == RESULT_OK)
                {
                    startActivity(new Intent(this, StatisticsActivity.class));
                    overridePendingTransition(com.pepperm.cashbox.demo.R.anim.menudialog_slide_left_to_right, com.pepperm.cashbox.demo.R.anim.dummy_animation);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Registered in onStart and unregistered in onStop.
     */
    public final AppBroadcastReceiver timeTickReceiver = new AppBroadcastReceiver(0, this);

    public void onBarcodeScanBtnClick(View view)
    {
        // The driver may be null when none is configured, in which case the click does nothing.
        if(barcodeScanner != null)
        {
            barcodeScanner.triggerScan(this, barcodeScanListener);
        }
    }

    public void onCashboxNameBoxClick(View view)
    {
        // With SECURITY_HANDLING at 0, the click is ignored; otherwise the lock screen command
        // runs only if checkExecutable returns 0.
        if(SettingKey.SECURITY_HANDLING.getIntValue() != 0)
        {
            Command2.LOCKSCREEN.command.prepare(this, null);
            if(Command2.LOCKSCREEN.command.checkExecutable() == 0)
            {
                Command2.LOCKSCREEN.command.execute();
            }
        }
    }

    public final OverviewScanListener barcodeScanListener = new OverviewScanListener(this);
    /**
     * Passed to the keyboard driver's startListening in onResume.
     */
    public final OverviewLoginListener keyboardSensorListener = new OverviewLoginListener(this);

    public void onKeyboardBtnClick(View view)
    {
        // Mode 1 toggles the box by its current height.
        updateSearchBox(1);
    }

    public void onNetworkTrafficImageClick(View view)
    {
        Intent intent = new Intent(this, ServiceSyncStatusActivity.class);
        startActivity(intent);
    }

    public void onSettingsBtnClick(View view)
    {
        // A password prompt appears only with a nonzero license count, SECURITY_HANDLING 1 and a
        // password that is non-empty and parses to a positive number: "1234" prompts, "0000"
        // parses to 0 and opens settings directly. The prompt uses request 3, so onActivityResult
        // opens settings after a correct entry.
        if (LicenseManager.getLicensedCount() != 0
            && SettingKey.SECURITY_HANDLING.getIntValue() == 1
            && SettingKey.SETTINGS_PASSWORD.getStringValue().length() > 0
            && CashboxUtils.parseIntSafe(
                SettingKey.SETTINGS_PASSWORD.getStringValue()) > 0)
        {
            Intent intent = new Intent(this, PasswordActivity.class);
            intent.putExtra("message", com.pepperm.cashbox.demo.R.string.txt_passwordSettings);
            intent.putExtra("pwcompare", SettingKey.SETTINGS_PASSWORD.getStringValue());
            intent.putExtra("pwhint", com.pepperm.cashbox.demo.R.string.txt_passwordForgotten_Settings);
            intent.putExtra("allowExit", true);
            intent.putExtra("pwEncode", true);
            startActivityForResult(intent, 3);
        }
        else
        {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivityForResult(intent, 1);
            overridePendingTransition(
                com.pepperm.cashbox.demo.R.anim.menudialog_slide_left_to_right,
                com.pepperm.cashbox.demo.R.anim.dummy_animation);
        }
    }

    public void onStatisticsBtnClick(View view)
    {
        // Unlike settings, any non-empty statistics password prompts, with no numeric check;
        // request 4 opens statistics after a correct entry.
        if (LicenseManager.getLicensedCount() != 0
            && SettingKey.SECURITY_HANDLING.getIntValue() == 1
            && SettingKey.STATISTICS_PASSWORD.getStringValue().length() > 0)
        {
            Intent intent = new Intent(this, PasswordActivity.class);
            intent.putExtra("message", com.pepperm.cashbox.demo.R.string.txt_passwordStatistics);
            intent.putExtra("pwcompare", SettingKey.STATISTICS_PASSWORD.getStringValue());
            intent.putExtra("pwhint", com.pepperm.cashbox.demo.R.string.txt_passwordForgotten_Others);
            intent.putExtra("allowExit", true);
            intent.putExtra("pwEncode", true);
            startActivityForResult(intent, 4);
        }
        else
        {
            Intent intent = new Intent(this, StatisticsActivity.class);
            startActivity(intent);
            overridePendingTransition(
                com.pepperm.cashbox.demo.R.anim.menudialog_slide_left_to_right,
                com.pepperm.cashbox.demo.R.anim.dummy_animation);
        }
    }

    @Override
    public final boolean isEdgeToEdgeAllowed()
    {
        return false;
    }
    /**
     * Builds two lines: the time in H:mm form, then the date in dd.MM.yyyy form, with the line
     * break passed to appendFormatted as separator. Called on start, on each minute tick and when
     * a time error is detected.
     */
    public final void updateClock()
    {
        time.DateTime now = SystemClock2.now();
        StringBuilder builder = new StringBuilder();
        StringHelper.appendFormatted(now, timeFormat, builder, "\n");
        clockDateTimeView.setText(builder.append(now.j(dateFormat)).toString());
    }
}
