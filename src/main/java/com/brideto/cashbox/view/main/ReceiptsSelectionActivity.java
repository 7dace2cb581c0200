/*
 * Shows a filterable list of receipts and lets the user open one, create one or close the screen.
 * onCreate wires the views and reads optional filter extras from the launching intent. It then
 * applies permission and license gating and restores the per-user sort, date, status and cashbox
 * filters from settings. onDestroy writes the same values back through the matching inverse
 * conversions. Receipts are fetched by reloadReceipts, which builds a ReceiptsLoaderTask from the
 * current filter fields and keeps at most one task alive. onStart triggers a load and registers
 * for sync notifications, and onStop unregisters and cancels any running task.
 */
package com.brideto.cashbox.view.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import app.async.DateIntervalEnum;
import app.camera.ResultDispatcher;
import app.cashbox.data.Cashbox;
import app.cashbox.dialog.ReceiptCommand;
import app.cashbox.ui.ReceiptsLoaderTask;
import app.cashbox.ui.ReceiptsSelectionAdapter;
import app.cashbox.ui.ReceiptsSelectionClickListener;
import app.cashbox.ui.ReceiptsSelectionListener;
import app.cashbox.ui.ReceiptsSelectionRunnable;
import app.customer.Customer;
import app.db.CommonUtils;
import app.dialogs.ActivityTextWatcher;
import app.time.ReceiptFilter;
import app.group.PermissionAction;
import app.group.PermissionKey;
import app.group.User;
import json.JsonUtils;
import app.log.AppLogger;
import app.misc.TaggedAdapter;
import app.model.tse.SimpleAlertDialog;
import app.model.tse.UIUtility;
import app.notification.ThemedActivity;
import app.product.Product;
import app.receipt.Balance;
import app.settings3.AndroidVersion;
import app.settings3.EntityType;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import app.sync.ServiceSyncManager;
import app.timerecord.ActivityEditorActionHandler;
import enums.BarcodeTypes;
import app.ui.handlers.ItemClickHandler;

import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.general.dateintervalpicker.DateIntervalPicker;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextImproved;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

import eu.elnerex.mapi.opi.nl.state_machines.ResponseFieldGetter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptsSelectionActivity extends ThemedActivity
{
    public static final int DEFAULT_FLAG = 0;
    public TextView titleTextView;

    public ButtonWithScaledImage dateTimeFilterBtn;
    public ButtonWithScaledImage sortBtn;
    public ToggleButtonWithScaledImage statusOpenBtn;
    public ToggleButtonWithScaledImage statusPayedBtn;
    public ToggleButtonWithScaledImage statusCanceledBtn;
    public ToggleButtonWithScaledImage statusNonClosedBtn;
    public ToggleButtonWithScaledImage statusAllBtn;
    public DateIntervalPicker dateIntervalPicker;
    public EditTextImproved searchEditText;
    public SelectionButtonWithLabel cashboxesSelectionBtn;
    public SelectionButtonWithLabel cashboxSelectionButton;
    public ButtonWithScaledImage miscFilterBtn;
    public ListView receiptsListView;
    public TextView totalInfoText;
    public View progressBox;
    public User currentSession;
    public User currentUser;
    /**
     * Sort key, sort direction, date-time filter and status filter hold type codes; onCreate
     * derives them from stored settings and onDestroy converts them back, so each pair of
     * conversions must stay consistent.
     */
    public int receiptOrder;
    public int receiptOrderDir;
    public int dateTimeFilter;
    /**
     * Status codes 1 to 5 correspond to the all, open, payed, canceled and non-closed toggles, as
     * set in updateStatusButtons.
     */
    public int statusFilter;
    public ExecutorService executor;
    public SimpleAlertDialog cashboxList;
    /**
     * Entities named by intent extras (customer, user, product, balance), kept apart so the filter
     * list can be rebuilt with them always placed first.
     */
    public final ArrayList<Object> intentFilters = new ArrayList<>();
    /**
     * Filter entities handed to the loader: the intent filters, followed by the saved cashboxes
     * when the cashbox selector is shown.
     */
    public final ArrayList<Object> selectedCashboxes = new ArrayList<>();

    public final ReceiptsSelectionRunnable hideProgressTask = new ReceiptsSelectionRunnable(this, 0);

    public boolean filterChanged = false;
    public boolean loadingDone = false;
    /**
     * At most one loader is referenced at a time; reloadReceipts and onStop cancel it and clear
     * this field.
     */
    public ReceiptsLoaderTask loadTask = null;
    /**
     * Set from the intent; when true the status buttons are hidden, the status filter is fixed to
     * 2, and the saved status setting is neither read nor written.
     */
    public boolean openReceiptsOnly = false;
    /**
     * Passed to the loader as its result limit and starts at the setting's default.
     */
    public int maxResults = SettingKey.MAX_RESULTS.getDefaultValue();

    public final ReceiptsSelectionRunnable updateListener = new ReceiptsSelectionRunnable(this, 1);

    public final ReceiptsSelectionListener selectionListener = new ReceiptsSelectionListener(this);

    @Override
    public final void onCreate( final Bundle savedInstanceState )
    {
        // Set before super.onCreate so the value is already in place while the base class runs.
        useLocalTheme = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receipts_selection);

        titleTextView = (TextView) findViewById(R.id.titleTextView);
        dateTimeFilterBtn = (ButtonWithScaledImage) findViewById(R.id.dateTimeFilterBtn);
        sortBtn = (ButtonWithScaledImage) findViewById(R.id.sortBtn);
        statusOpenBtn = (ToggleButtonWithScaledImage) findViewById(R.id.statusOpenBtn);
        statusPayedBtn = (ToggleButtonWithScaledImage) findViewById(R.id.statusPayedBtn);
        statusCanceledBtn = (ToggleButtonWithScaledImage) findViewById(R.id.statusCanceledBtn);
        statusNonClosedBtn = (ToggleButtonWithScaledImage) findViewById(R.id.statusNonClosedBtn);
        statusAllBtn = (ToggleButtonWithScaledImage) findViewById(R.id.statusAllBtn);
        dateIntervalPicker = (DateIntervalPicker) findViewById(R.id.dateIntervalPicker);
        searchEditText = (EditTextImproved) findViewById(R.id.searchEditText);
        cashboxesSelectionBtn = (SelectionButtonWithLabel) findViewById(R.id.cashboxesSelectionBtn);
        // Both fields refer to the same view object.
        cashboxSelectionButton = cashboxesSelectionBtn;
        miscFilterBtn = (ButtonWithScaledImage) findViewById(R.id.miscFilterBtn);
        receiptsListView = (ListView) findViewById(R.id.receiptsListView);
        totalInfoText = (TextView) findViewById(R.id.totalInfoText);
        progressBox = findViewById(R.id.progressBox);
        final View createReceiptBtn = findViewById(R.id.createReceiptBtn);
        final View closeBtn = findViewById(R.id.closeBtn);

        // setup clicklistener for components
        dateTimeFilterBtn.setOnClickListener(new ReceiptsSelectionClickListener(this, 6));
        sortBtn.setOnClickListener(new ReceiptsSelectionClickListener(this, 8));
        statusOpenBtn.setOnClickListener(new ReceiptsSelectionClickListener(this, 9));
        statusPayedBtn.setOnClickListener(new ReceiptsSelectionClickListener(this, 10));
        statusCanceledBtn.setOnClickListener(new ReceiptsSelectionClickListener(this, 0));
        statusNonClosedBtn.setOnClickListener(new ReceiptsSelectionClickListener(this, 1));
        statusAllBtn.setOnClickListener(new ReceiptsSelectionClickListener(this, 2));
        miscFilterBtn.setOnClickListener(new ReceiptsSelectionClickListener(this, 3));
        createReceiptBtn.setOnClickListener(new ReceiptsSelectionClickListener(this, 4));
        closeBtn.setOnClickListener(new ReceiptsSelectionClickListener(this, 5));

        progressBox.setVisibility(View.GONE);
        receiptsListView.setAdapter(new ReceiptsSelectionAdapter(isCustomSizeDialog(), new ReceiptsSelectionClickListener(this, 7)));
        receiptsListView.setOnItemClickListener(new ItemClickHandler(14, this));
        cashboxesSelectionBtn.setMultiselect(true);
        cashboxesSelectionBtn.showFilter = true;
        cashboxesSelectionBtn.setAdditionalButtonLabel(getString(R.string.lbl_refresh));
        cashboxesSelectionBtn.setAdditionalButtonDrawable(UIUtility.getDrawableSafe(this, R.drawable.refresh));
        cashboxesSelectionBtn.setOnAdditionalButtonClickListener(new ReceiptsSelectionListener(this));

        // Every extra is optional; an id of -1, the default, means that filter was not passed.
        final Intent intent = getIntent();
        if (intent != null)
        {
            statusAllBtn.setChecked(intent.getBooleanExtra("showAllReceipts", false));
            openReceiptsOnly = intent.getBooleanExtra("openReceiptsOnly", false);

            searchEditText.setText(intent.getStringExtra("customerNumber"));
            final long customerId = intent.getLongExtra("customerID", -1);
            if (customerId != -1)
            {
                intentFilters.add(Customer.getById(customerId));
            }
            final long userId = intent.getLongExtra("userID", -1);
            if (userId != -1)
            {
                intentFilters.add(User.findById(userId));
            }
            final long productId = intent.getLongExtra("productID", -1);
            if (productId != -1)
            {
                intentFilters.add(Product.getById(productId));
            }
            final long balanceId = intent.getLongExtra("balanceID", -1);
            if (balanceId != -1)
            {
                intentFilters.add(Balance.findById(balanceId));
            }
            // The selected list starts as the intent filters; the cashbox block further down
            // rebuilds it when the selector is visible.
            selectedCashboxes.addAll(intentFilters);

            // Creation is allowed by default, and even then the button shows only when a receipt
            // command set to id -1 reports availability 0.
            if (intent.getBooleanExtra("allowReceiptCreation", true))
            {
                final ReceiptCommand command = new ReceiptCommand(15);
                command.init(this, null);
                command.setReceiptId(-1);
                createReceiptBtn.setVisibility(command.getAvailability() == 0 ? View.VISIBLE : View.GONE);
            }
            else
            {
                createReceiptBtn.setVisibility(View.GONE);
            }
        }

        // Both fields hold the same user object.
        currentSession = User.currentUser();
        currentUser = currentSession;
        if (openReceiptsOnly)
        {
            statusOpenBtn.setVisibility(View.GONE);
            statusPayedBtn.setVisibility(View.GONE);
            statusCanceledBtn.setVisibility(View.GONE);
            statusNonClosedBtn.setVisibility(View.GONE);
            statusAllBtn.setVisibility(View.GONE);
        }
        else
        {
            statusOpenBtn.setVisibility(View.VISIBLE);
            statusPayedBtn.setVisibility(View.VISIBLE);
            statusCanceledBtn.setVisibility(View.VISIBLE);
            statusNonClosedBtn.setVisibility(View.VISIBLE);
            statusAllBtn.setVisibility(View.VISIBLE);
        }
        // Full view permission keeps the date picker editable, today-only permission locks it to
        // TODAY, and with neither permission the picker is left unchanged.
        if (currentSession.hasPermission(PermissionKey.RECEIPT_VIEW, PermissionAction.ALL))
        {
            dateIntervalPicker.setEnabled(true);
        }
        else if (currentSession.hasPermission(PermissionKey.RECEIPT_VIEW, PermissionAction.TODAY))
        {
            dateIntervalPicker.setEnabled(false);
            dateIntervalPicker.setDateInterval(DateIntervalEnum.TODAY);
        }
        // Sort and date-time buttons show only with exactly two licenses and a license version of
        // at least 4.3; otherwise the three codes start at 1.
        if (LicenseManager.getLicensedCount() == 2 && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_4_3))
        {
            dateTimeFilterBtn.setVisibility(View.VISIBLE);
            sortBtn.setVisibility(View.VISIBLE);
        }
        else
        {
            dateTimeFilterBtn.setVisibility(View.GONE);
            sortBtn.setVisibility(View.GONE);
            receiptOrder = 1;
            dateTimeFilter = 1;
            receiptOrderDir = 1;
        }

        // Without licensed feature 4 the selector is hidden and emptied, and its hidden state also
        // skips the saved-cashbox restore below.
        if (LicenseManager.hasLicensedFeature(4))
        {
            cashboxesSelectionBtn.setVisibility(View.VISIBLE);
        }
        else
        {
            cashboxesSelectionBtn.setVisibility(View.GONE);
            cashboxesSelectionBtn.selectEntities(new ArrayList<>(), false);
        }

        final long userId = currentSession.userId;
        // Each restore scans the candidate codes and keeps the first whose converted value equals
        // the stored setting; if no code matches, the field stays 1, e.g. a stored order value
        // that no code in BarcodeTypes.values(7) produces through percentForStep leaves
        // receiptOrder at 1.
        final int receiptOrderValue = SettingKey.SHOW_RECEIPT_ORDER.getValue(userId);
        receiptOrder = 1;
        for (final int type : BarcodeTypes.values(7))
        {
            if (CommonUtils.percentForStep(type) == receiptOrderValue)
            {
                receiptOrder = type;
                break;
            }
        }
        final int orderDirValue = SettingKey.SHOW_RECEIPT_ORDER_DIR.getValue(userId);
        receiptOrderDir = 1;
        for (final int type : BarcodeTypes.values(2))
        {
            if (BarcodeTypes.toStoredValue(type) == orderDirValue)
            {
                receiptOrderDir = type;
                break;
            }
        }
        final int dateTimeValue = SettingKey.SHOW_RECEIPT_DATETIME_FILTER.getValue(userId);
        dateTimeFilter = 1;
        for (final int type : BarcodeTypes.values(4))
        {
            if (CommonUtils.timeoutForLevel(type) == dateTimeValue)
            {
                dateTimeFilter = type;
                break;
            }
        }
        if (!openReceiptsOnly)
        {
            // The saved status is restored only outside open-receipts-only mode, matching the
            // condition under which onDestroy saves it.
            final int statusValue = SettingKey.SHOW_RECEIPT_STATUS.getValue(userId);
            statusFilter = 1;
            for (final int type : BarcodeTypes.values(5))
            {
                if (CommonUtils.weightForLevel(type) == statusValue)
                {
                    statusFilter = type;
                    break;
                }
            }
        }
        else
        {
            // Open-receipts-only mode forces code 2, which updateStatusButtons shows on the open
            // toggle.
            statusFilter = 2;
        }

        // Saved cashbox selection is restored only when the selector is visible, so it depends on
        // the licensed feature checked above.
        if (cashboxesSelectionBtn.getVisibility() == View.VISIBLE)
        {
            final List<String> cashboxUUIDs = new ArrayList<>();
            final SettingKey cashboxFilterKey = SettingKey.SHOW_RECEIPT_CASHBOX_FILTER;
            final String selectedCashboxesString;
            // per-user string setting: values are kept in a JSON object keyed by the user id
            if (cashboxFilterKey.valueType == 1 && cashboxFilterKey.perUser)
            {
                // The user's entry is looked up by the decimal user id, e.g. key "42" for user 42;
                // when absent, the key's own default is used if it is a string, otherwise empty
                // text.
                final JSONObject userValues = JsonUtils.parseObject(cashboxFilterKey.userValues, false);
                final String userKey = Long.toString(userId);
                final Object defaultValueObject;
                final String defaultValue;
                if (cashboxFilterKey.valueType == 1 && (defaultValueObject = cashboxFilterKey.defaultValue) instanceof String)
                {
                    defaultValue = (String) defaultValueObject;
                }
                else
                {
                    defaultValue = "";
                }
                selectedCashboxesString = JsonUtils.getString(userValues, userKey, defaultValue);
            }
            else
            {
                selectedCashboxesString = cashboxFilterKey.getStringValue();
            }
            // The loop only skips leading whitespace; at the first non-whitespace character the
            // whole string is parsed once as a JSON array and the loop ends, so empty or
            // whitespace-only text yields no cashboxes.
            for (int pos = 0; pos < selectedCashboxesString.length(); )
            {
                int codePoint = selectedCashboxesString.codePointAt( pos );
                if(Character.isWhitespace( codePoint ))
                {
                    pos += Character.charCount( codePoint );
                    continue;
                }

                try
                {
                    final JSONArray jsonArray = new JSONArray(selectedCashboxesString);
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        // Null array entries are skipped, so they never become cashbox objects.
                        if (!jsonArray.isNull(i))
                        {
                            cashboxUUIDs.add(jsonArray.getString(i));
                        }
                    }
                }
                catch (JSONException e)
                {
                    // On a parse error the error is logged and the screen continues with whatever
                    // UUIDs were collected before it.
                    AppLogger.errorException("ReceiptsSelectionActivity.loadUserConfig: could not parse list of selected cashboxes.", (Throwable)e);
                }

                break;
            }

            final List<Cashbox> selectedCashboxesList = new ArrayList<>();
            for (final String cashboxUUID : cashboxUUIDs)
            {
                // Cashbox objects are built from the UUID alone and merged into the loaded set
                // below, so every saved UUID is among the offered entities.
                final Cashbox cashbox = new Cashbox( cashboxUUID );
                selectedCashboxesList.add(cashbox);
            }

            // Rebuilt in a fixed order: intent filters first, then the saved cashboxes.
            selectedCashboxes.clear();
            selectedCashboxes.addAll(intentFilters);
            selectedCashboxes.addAll(selectedCashboxesList);

            final Set<Cashbox> allCashboxes = Cashbox.loadCashboxes(false);
            allCashboxes.addAll(selectedCashboxesList);
            cashboxesSelectionBtn.setupEntities(EntityType.CASHBOX, allCashboxes, null);
            cashboxesSelectionBtn.selectEntities(selectedCashboxesList, true);
        }

        // Brings the toggles in line with the restored or forced status code.
        updateStatusButtons();

        // setup listener for states
        dateIntervalPicker.setOnDateSelectionChangeListener(new ReceiptsSelectionListener(this));
        searchEditText.setOnEditorActionListener(new ActivityEditorActionHandler(5, this));
        searchEditText.addTextChangedListener(new ActivityTextWatcher(12, this));
        cashboxesSelectionBtn.setOnSelectionChangedListener(new TaggedAdapter(22, this));
    }

    /**
     * Static entry point that forwards a close-button click to the given activity.
     */
    public static void handleCloseClick(final ReceiptsSelectionActivity activity, final View view)
    {
        activity.onCloseBtnClick(view);
    }

    private void onCloseBtnClick(final View view)
    {
        // Result code 0 is Activity.RESULT_CANCELED, so the caller receives no receipt.
        setResult(0);
        finish();
    }

    public final void confirmSearch()
    {
        openSingleReceipt();
    }

    public final void runSearch(final boolean forceReload)
    {
        reloadReceipts(forceReload);
    }

    public final void updateReceiptList(final boolean forceReload)
    {
        reloadReceipts(forceReload);
    }

    /**
     * Acts only when the list holds exactly one receipt; its id is returned with result code -1
     * (RESULT_OK) and also passed to a newly started MainActivity before this screen finishes,
     * while any other count does nothing.
     */
    public final void openSingleReceipt()
    {
        final Adapter adapter = receiptsListView.getAdapter();
        if (adapter.getCount() == 1) // open the receipt directly
        {
            final Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("receiptID", adapter.getItemId(0));
            setResult(-1, intent);
            startActivity(intent);
            finish();
        }
    }

    /**
     * All five toggles are cleared first, so exactly one ends checked for codes 1 to 5 and none
     * for any other value.
     */
    public final void updateStatusButtons()
    {
        statusOpenBtn.setChecked(false);
        statusPayedBtn.setChecked(false);
        statusCanceledBtn.setChecked(false);
        statusNonClosedBtn.setChecked(false);
        statusAllBtn.setChecked(false);

        if (statusFilter == 2)
        {
            statusOpenBtn.setChecked(true);
        }
        if (statusFilter == 3)
        {
            statusPayedBtn.setChecked(true);
        }
        if (statusFilter == 4)
        {
            statusCanceledBtn.setChecked(true);
        }
        if (statusFilter == 5)
        {
            statusNonClosedBtn.setChecked(true);
        }
        if (statusFilter == 1)
        {
            statusAllBtn.setChecked(true);
        }
    }

    /**
     * While a load is running, an unforced call returns without effect and a forced call cancels
     * it first, so only one loader delivers results.
     */
    public final void reloadReceipts(final boolean forceReload)
    {
        if (loadTask != null)
        {
            if (forceReload)
            {
                loadTask.cancel();
                loadTask = null;
            }
            else
            {
                return;
            }
        }
        // The progress runnable is posted to run after 500 ms.
        progressBox.postDelayed(hideProgressTask, 500);
        final DateIntervalEnum dateIntervalEnum = dateIntervalPicker.getDateInterval();
        ReceiptFilter filterInterval;
        // ALL is passed as a null interval; every other choice passes the interval computed by the
        // enum.
        if (dateIntervalEnum == DateIntervalEnum.ALL)
        {
            filterInterval = null;
        }
        else
        {
            filterInterval = dateIntervalEnum.getInterval();
        }
        // The user filter is the current user only when SHOW_MY_RECEIPTS_ONLY is enabled for this
        // user, otherwise null; results come back through the ResultDispatcher callback registered
        // next.
        loadTask = new ReceiptsLoaderTask(maxResults, statusFilter, receiptOrder, receiptOrderDir, dateTimeFilter, filterInterval, searchEditText.getText().toString(), SettingKey.SHOW_MY_RECEIPTS_ONLY.isEnabled(currentSession.userId) ? User.currentUser() : null, selectedCashboxes, SettingKey.OPEN_RECEIPTS_ONLY.isEnabled(currentSession.userId));
        loadTask.addCallback(new ResultDispatcher(3, this));
        loadTask.execute();
    }

    @Override
    public final void onDestroy()
    {
        super.onDestroy();
        final long userId = currentSession.userId;
        // Each code is written back using the same conversion onCreate used to read it.
        SettingKey.SHOW_RECEIPT_ORDER.setValue(CommonUtils.percentForStep(receiptOrder), userId);
        SettingKey.SHOW_RECEIPT_ORDER_DIR.setValue(BarcodeTypes.toStoredValue(receiptOrderDir), userId);
        SettingKey.SHOW_RECEIPT_DATETIME_FILTER.setValue(CommonUtils.timeoutForLevel(dateTimeFilter), userId);
        if (!openReceiptsOnly)
        {
            SettingKey.SHOW_RECEIPT_STATUS.setValue(CommonUtils.weightForLevel(statusFilter), userId);
        }
        // Selected cashbox entities are mapped through ResponseFieldGetter and stored as the text
        // of a JSON array.
        final List selectedIds = (List) cashboxesSelectionBtn.getSelectedEntities(false).stream().map(new ResponseFieldGetter(22)).collect(Collectors.toList());
        final JSONArray jsonArray = new JSONArray(selectedIds);
        final SettingKey cashboxFilterKey = SettingKey.SHOW_RECEIPT_CASHBOX_FILTER;
        String newValue = jsonArray.toString();
        final int valueType = cashboxFilterKey.valueType;
        String defaultValue = "";
        if (newValue == null)
        {
            newValue = "";
        }
        // per-user string setting: values are kept in a JSON object keyed by the user id
        if (valueType == 1 && cashboxFilterKey.perUser)
        {
            final JSONObject userValues = JsonUtils.parseObject(cashboxFilterKey.userValues, false);
            final String userKey = Long.toString(userId);
            if (valueType == 1)
            {
                final Object defaultValueObject = cashboxFilterKey.defaultValue;
                if (defaultValueObject instanceof String)
                {
                    defaultValue = (String) defaultValueObject;
                }
            }
            // When the new text equals the user's current entry nothing is stored or signalled;
            // otherwise the entry is replaced, the key is persisted, and listeners then observers
            // are notified in that order.
            final String oldValue = JsonUtils.getString(userValues, userKey, defaultValue);
            if (newValue.equals(oldValue))
            {
                return;
            }
            JsonUtils.putString(userValues, Long.toString(userId), newValue);
            cashboxFilterKey.userValues = userValues.toString();
            cashboxFilterKey.store();
            cashboxFilterKey.fireValueChanged(oldValue, newValue);
            cashboxFilterKey.notifyObservers();
            return;
        }
        // Keys that are not per-user store the text through the ordinary setter.
        cashboxFilterKey.setStringValue(newValue, true);
    }

    @Override
    public final void onStart()
    {
        super.onStart();
        // Every start requests an unforced load, so a load already in flight is kept.
        reloadReceipts(false);
        ServiceSyncManager.setOnSyncFinishedListener(this, selectionListener);
    }

    @Override
    public final void onStop()
    {
        super.onStop();
        ServiceSyncManager.removeOnSyncFinishedListener(this, selectionListener);
        // Cancelling here means no loader runs while the screen is stopped, and the next onStart
        // begins a fresh one.
        if (loadTask != null)
        {
            loadTask.cancel();
            loadTask = null;
        }
    }
}
