/*
 * Runs the customer overview: it loads all customers, customer groups and per-customer receipt
 * statistics, then shows the current group either in a grid or in a zoomable graphical display,
 * depending on the group's display mode, the license and whether search text is present. A chosen
 * customer goes through processCustomerClicked, which, based on selectionMode and the
 * CUSTOMER_HANDLING setting, returns the customer to the caller, starts a new receipt, opens the
 * single existing receipt or opens the receipt selection. Customer numbers containing "*" need a
 * concrete number, which comes from pendingCustomerNumber or from an input dialog. refreshView
 * reloads the shared lists and rebuilds the screen on every resume. onResume registers the sync,
 * NFC and external input listeners, and onPause removes them again.
 */
package com.brideto.cashbox.view.pelsavio;

import app.group.PermissionAction;
import app.group.PermissionKey;
import app.group.User;

import app.pelsavio.CallbackDispatcher;
import app.pelsavio.BackPressCallback;
import app.pelsavio.CustomerDismissHandler;
import app.pelsavio.CustomerEditorActionListener;
import app.pelsavio.CustomerGridAdapter;
import app.pelsavio.CustomerItemClickListener;
import app.pelsavio.CustomerLongClickListener;
import app.pelsavio.PelsaVioClickListener;
import app.pelsavio.PelsaVioListener;
import app.pelsavio.CustomerStatistics;
import app.pelsavio.CustomerStats;
import app.pelsavio.DialogDismissHandler;
import app.pelsavio.GroupGridAdapter;
import app.pelsavio.SearchRunnable;
import app.pelsavio.SearchTextWatcher;
import app.pelsavio.TaskDispatcher;
import app.pelsavio.TaskRunnable;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.TextView;

import com.brideto.cashbox.model.devices.barcodescanner.BarcodeScannerDriverCamera;
import com.brideto.cashbox.view.general.NotificationIndicatorView;
import com.brideto.cashbox.view.main.MainActivity;
import com.brideto.cashbox.view.main.ReceiptsSelectionActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextImproved;
import com.brideto.devicedriverlib.nfcsensor.NfcSensorDriver;
import com.pepperm.cashbox.demo.R;

import app.notification.ThemedActivity;

import app.files2.Utility;

import app.customer.Customer;
import app.customer.CustomerGroup;

import app.receipt.Receipt;

import app.settings3.AndroidVersion;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;

import scanner.ScanTrigger;
import app.torratec.TorratecInput;
import app.database.DBManager;
import app.db.CashboxDbHelper;
import app.network.CommonUtils;
import app.ui.helpers.AppUtils;
import analytics.Sounds;
import app.cashbox.dialog.ActionCommand;
import app.cashbox.dialog.Command2;
import app.model.tse.AlertDialog;
import app.log.AppLogger;
import app.sync.ServiceSyncManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PelsaVioActivity extends ThemedActivity {
	/**
	 * Request code matched in onActivityResult.
	 */
	private static final int ACTIVITY_ID_SELECT_CUSTOMER = 1;
	public PelsaVioDisplayView graphicalDisplay;

	/**
	 * Number entered by the user; resolveCustomerNumber uses it in place of a wildcard customer
	 * number when it fits the pattern. openReceiptsSelection resets it to "" after starting the
	 * selection screen.
	 */
	public String pendingCustomerNumber = "";
	/**
	 * Static, so the chosen group outlives this activity instance. Group id -1 means no group is
	 * selected yet, and onCreate then falls back to the first group in the group grid.
	 */
	public static CustomerGroup currentCustomerGroup = CustomerGroup.getById(-1);
	/**
	 * Static and also saved in the instance state; when it is true, onResume refocuses the search
	 * after 100 ms.
	 */
	public static boolean keyboardShown = false;

	public TextView titleTextView;
	public EditTextImproved searchEditText;
	public EditTextImproved searchField;
	public GridView customerGroupsGridView, customerGridView;
	public TextView zoomPercentageTextView;
	public ButtonWithScaledImage lockScreenButton, newCustomerButton;
	public ButtonWithScaledImage zoomInButton, zoomOutButton;
	public List customers;
	public ArrayList customerGroups;
	/**
	 * Per-customer receipt counts, keyed by customer id; reloaded together with the customer and
	 * group lists.
	 */
	public CustomerStatistics statistics;
	public long selectedCustomerId = -1;
	public ScanTrigger barcodeScanner = null;
	/**
	 * 0 is the default. 2 returns the clicked customer to the caller. 1 makes some
	 * CUSTOMER_HANDLING modes start a new receipt directly.
	 */
	public int selectionMode = 0;

	public NfcSensorDriver nfcSensor = null;
	public TorratecInput externalInputDevice = null;
	public long lastEventTime = 0;

	/**
	 * Reloads customers, groups and statistics, and then rebuilds the whole screen for
	 * currentCustomerGroup. Because it ends in updateGrids(false), it always creates new adapters,
	 * so a changed group or changed search text takes effect; refreshList(true) only refilters the
	 * existing adapters.
	 */
	public final void refreshView() {
		// create group and customer data
		customers = Customer.getAllCustomers();
		customerGroups = CustomerGroup.getAll(false);
		statistics = CustomerStatistics.createFromDatabase(CashboxDbHelper.getCheckedDatabase(false));

		titleTextView.setText(currentCustomerGroup.getText());

		// Mode 3 is the graphical display. Worked example: a group in mode 3 without licensed
		// feature 3, or with a license below 3.5, drops to 0; a licensed group in mode 3 while the
		// search box holds "12" drops to 1. Both cases end in the grid branch.
		int displayMode = currentCustomerGroup.displayMode;
		// license check for the graphical display
		if (displayMode == 3 &&
				(!LicenseManager.hasLicensedFeature(3) ||
				!LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_5))) {
			displayMode = 0;
		}
		// ignore graphical layout when searching, use grid view
		if (displayMode == 3 &&
				searchEditText.getText().length() > 0) {
			displayMode = 1;
		}

		// Every mode except 3 uses the customer grid; the zoom controls are hidden because only
		// the graphical display uses them.
		if (displayMode != 3) {
			graphicalDisplay.setVisibility(View.GONE);

			zoomInButton.setVisibility(View.GONE);
			zoomOutButton.setVisibility(View.GONE);
			zoomPercentageTextView.setVisibility(View.GONE);

			customerGridView.setVisibility(View.VISIBLE);
			customerGridView.setColumnWidth(SettingKey.CUSTOMER_BUTTON_WIDTH.getIntValue());
		} else {
			customerGridView.setVisibility(View.GONE);

			graphicalDisplay.setVisibility(View.VISIBLE);
			graphicalDisplay.setEditModeEnabled(false);
			graphicalDisplay.setData(currentCustomerGroup, statistics);
			// The group grid is passed to the graphical display as its bottom overlay.
			graphicalDisplay.setBottomOverlayView(customerGroupsGridView);
			graphicalDisplay.setLayoutData(currentCustomerGroup.displaySettings);
			// Zoom is stored separately for each orientation, in the same settings that
			// onZoomInBtnClick increases.
			if (isLandscape()) {
				graphicalDisplay.setZoomPercentage(SettingKey.CUSTOMER_ZOOM_PERCENTAGE_LANDSCAPE.getIntValue());
				zoomPercentageTextView.setText(SettingKey.CUSTOMER_ZOOM_PERCENTAGE_LANDSCAPE.getIntValue() + "%");
			} else {
				graphicalDisplay.setZoomPercentage(SettingKey.CUSTOMER_ZOOM_PERCENTAGE.getIntValue());
				zoomPercentageTextView.setText(SettingKey.CUSTOMER_ZOOM_PERCENTAGE.getIntValue() + "%");
			}

			zoomInButton.setVisibility(View.VISIBLE);
			zoomOutButton.setVisibility(View.VISIBLE);

			// On tablets only the percentage label is hidden; the zoom buttons stay visible.
			if (isTablet()) {
				zoomPercentageTextView.setVisibility(View.GONE);
			} else {
				zoomPercentageTextView.setVisibility(View.VISIBLE);
			}
		}

		// Always creates new adapters here, so the current group and search text are applied; this
		// also decides whether the group grid is shown.
		updateGrids(false);
		customerGroupsGridView.setColumnWidth(SettingKey.CUSTOMER_BUTTON_WIDTH.getIntValue());

		// create customer button
		if (!User.currentUser().hasPermission(PermissionKey.CUSTOMER_CREATE, PermissionAction.CREATE)) {
			newCustomerButton.setVisibility(View.GONE);
		} else {
			newCustomerButton.setVisibility(View.VISIBLE);
		}

		// lock screen button
		ActionCommand lockScreenCommand = Command2.LOCKSCREEN.command;
		// The command object belongs to an enum constant and is shared, so its context and target
		// are set before it is queried.
		lockScreenCommand.setContext(this, null);
		lockScreenCommand.setTargetId(-1);
		// The button is shown only when both queries return 0.
		if (lockScreenCommand.isAvailable() == 0 && lockScreenCommand.getPermissionState() == 0) {
			lockScreenButton.setVisibility(View.VISIBLE);
		} else {
			lockScreenButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens the receipt selection for a customer after its number has been resolved. Worked
	 * example: stored number "12*" with an empty pending number resolves to "12*", which contains
	 * "*", so a dialog asks for the real number and CustomerDismissHandler receives the customer
	 * and allowCreation. A pending "123" that matches the pattern resolves to "123" and goes
	 * straight to ReceiptsSelectionActivity.
	 */
	public final void openReceiptsSelection(Customer customer, boolean allowCreation) {
		String customerNumber = resolveCustomerNumber(customer, pendingCustomerNumber);
		if (customerNumber.contains("*")) {
			// no customer selected because of wildcard! ask the user to enter the customer number or abort
			AlertDialog dialog = new AlertDialog(PelsaVioActivity.this);
			dialog.cancelOnTouchOutside = false;
			dialog.setPositiveButtonResource(R.string.lbl_OK);
			dialog.setNegativeButtonResource(R.string.lbl_cancel);
			dialog.inputType = 2;
			String message = getString(R.string.txt_customerNumberIsWildcard);
			message += "\n\n(" + customer.customerNumber + ")";
			dialog.setMessage(message);

			dialog.showInputField();
			dialog.setInputLabel(R.string.lbl_customerNumber);
			dialog.show();
			dialog.setOnDismissListener(new CustomerDismissHandler(this, dialog, customer, allowCreation));
		} else {
			// show receipts of this customer
			Intent intent = new Intent(PelsaVioActivity.this, ReceiptsSelectionActivity.class);
			intent.putExtra("openReceiptsOnly", false);
			intent.putExtra("customerID", customer.customerId);
			intent.putExtra("customerNumber", customerNumber);
			intent.putExtra("allowReceiptCreation", allowCreation);
			startActivity(intent);
			// Cleared so the next customer does not pick up this entered number.
			pendingCustomerNumber = "";
		}
	}

	/**
	 * Starts a new receipt for the customer when the user may create receipts; otherwise only a
	 * 900 ms toast is shown. A wildcard number first goes through the same input dialog as
	 * openReceiptsSelection, handled by DialogDismissHandler.
	 */
	public final void startReceiptForCustomer(final Customer customer) {
		if (!User.currentUser().hasPermission(PermissionKey.RECEIPT_CREATE, PermissionAction.CREATE)) {
			AppUtils.showToastWithDuration(PelsaVioActivity.this, R.string.lbl_notAllowed, 900);
			return;
		}

		// start receipt for customer, if customer number is okay
		String customerNumber = resolveCustomerNumber(customer, pendingCustomerNumber);
		if (customerNumber.contains("*")) {
			// no customer selected because of wildcard! ask the user to enter the customer number or abort
			AlertDialog dialog = new AlertDialog(PelsaVioActivity.this);
			dialog.cancelOnTouchOutside = false;
			dialog.setPositiveButtonResource(R.string.lbl_OK);
			dialog.setNegativeButtonResource(R.string.lbl_cancel);
			dialog.inputType = 2;
			String message = getString(R.string.txt_customerNumberIsWildcard);
			message += "\n\n(" + customer.customerNumber + ")";
			dialog.setMessage(message);

			dialog.showInputField();
			dialog.setInputLabel(R.string.lbl_customerNumber);
			dialog.show();
			dialog.setOnDismissListener(new DialogDismissHandler(this, dialog, customer, 0));
		} else {
			// create receipt for customer
			Receipt receipt = Receipt.create(0, "req_ui");
			receipt.setCustomerId(customer.customerId);
			receipt.setCustomerNumber(resolveCustomerNumber(customer, pendingCustomerNumber));
			Intent intent = new Intent(PelsaVioActivity.this, MainActivity.class);
			intent.putExtra("receiptID", receipt.receiptId);
			// The receipt id is both returned as the result and sent to a freshly started
			// MainActivity, and then this screen finishes.
			setResult(RESULT_OK, intent);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Decides what a chosen customer leads to. selectionMode 2 just returns the customer id and
	 * the resolved number. Otherwise, with posCount as the number of receipts for the customer:
	 * CUSTOMER_HANDLING 1 or 3 starts a receipt only in selectionMode 1 with no receipts, and
	 * otherwise opens the selection; 2 starts a receipt whenever selectionMode is 1; 4 starts a
	 * receipt at 0, opens the receipt at 1, and opens the selection without creation above 1. Any
	 * other setting does nothing. Exceptions are only logged, so a failing lookup leaves the
	 * screen unchanged.
	 */
	public final void processCustomerClicked(Customer customer) {
		AppLogger.warn("PelsaVioActivity.processCustomerClicked: start");
		try {
			if (selectionMode == 2) {
				Intent intent = new Intent();
				intent.putExtra("customerID", customer.customerId);
				intent.putExtra("customerNumber", resolveCustomerNumber(customer, pendingCustomerNumber));
				setResult(RESULT_OK, intent);
				finish();
				return;
			} else {
				CustomerStatistics statistics = this.statistics;
				// A customer with no statistics entry gets defaultStats.
				int posCount = ((CustomerStats) ((HashMap) statistics.statsById)
						.getOrDefault(customer.customerId, CustomerStatistics.defaultStats)).receiptCount;
				switch (SettingKey.CUSTOMER_HANDLING.getIntValue()) {
					case 1:
					case 3:
						if (selectionMode == 1 && posCount == 0) {
							startReceiptForCustomer(customer);
						} else {
							openReceiptsSelection(customer, true);
						}
						return;
					case 2:
						if (selectionMode == 1) {
							startReceiptForCustomer(customer);
						} else {
							openReceiptsSelection(customer, true);
						}
						return;
					case 4:
						if (posCount == 0) {
							startReceiptForCustomer(customer);
							return;
						} else if (posCount == 1) {
							// open the customer's receipt, if it's the only one
							ArrayList<Long> receiptIds = Receipt.getIdsByCustomer(customer.customerId);
							if (receiptIds.size() == 1) {
								Receipt receipt = Receipt.getById(receiptIds.get(0));
								// An id of -1 means no receipt was found for that id, and the
								// click is ignored.
								if (receipt.receiptId != -1) {
									// Only the user who last changed the receipt, or a user with
									// RECEIPT_OPEN permission, may open it.
									if (User.findById(receipt.changedUserId) == User.currentUser() ||
											User.currentUser().hasPermission(PermissionKey.RECEIPT_OPEN, PermissionAction.ALLOWED)) {
										receipt.setCustomerNumber(resolveCustomerNumber(customer, pendingCustomerNumber));
										Intent intent = new Intent(PelsaVioActivity.this, MainActivity.class);
										intent.putExtra("receiptID", receipt.receiptId);
										setResult(RESULT_OK, intent);
										startActivity(intent);
										finish();
									} else {
										AppUtils.showToastWithDuration(PelsaVioActivity.this, R.string.lbl_notAllowed, 900);
									}
								}
							}
							return;
						} else if (posCount > 1) {
							openReceiptsSelection(customer, false);
							return;
						}
						break;
				}
			}
		} catch (Exception e) {
			AppLogger.warnException("PelsaVioActivity.processCustomerClicked: caught error ", e);
		}
		AppLogger.warn("PelsaVioActivity.processCustomerClicked: end");
	}

	/**
	 * Returns the entered number only when it is non-empty, the stored number contains "*", and
	 * the entered number matches the stored pattern. In every other case it returns the stored
	 * number, or "" when that is null. Worked example: stored "40*" with entered "4012", which
	 * matches, gives "4012"; entered "5012", which does not match, gives "40*", so callers ask
	 * again.
	 */
	public static String resolveCustomerNumber(Customer customer, String enteredCustomerNumber) {
		String customerNumber;
		if (enteredCustomerNumber != null && enteredCustomerNumber.length() > 0 &&
				customer.customerNumber.contains("*") &&
				customer.matchesNumberPattern(enteredCustomerNumber)) {
			customerNumber = enteredCustomerNumber;
		} else {
			customerNumber = (customer.customerNumber != null ? customer.customerNumber : "");
		}
		return customerNumber;
	}

	/**
	 * Passed to the barcode scanner in onBarcodeScanBtnClick.
	 */
	public final PelsaVioListener barcodeListener = new PelsaVioListener(this);

	public final boolean isLandscape() {
		return isLandscapeMode();
	}

	public final void refreshList(boolean optimized) {
		updateGrids(optimized);
	}

	/**
	 * With optimized set and both adapters present, the existing adapters are only refilled from
	 * the current lists. Otherwise new adapters are built from the group, the search text, the
	 * lists, the statistics and the user's search permission.
	 */
	public final void updateGrids(boolean optimized) {

		if (optimized && customerGridView.getAdapter() != null &&
				customerGroupsGridView.getAdapter() != null) {
			((CustomerGridAdapter) customerGridView.getAdapter()).filter(customers, statistics);
			((GroupGridAdapter) customerGroupsGridView.getAdapter()).refresh(customerGroups, statistics);
		} else {
			customerGridView.setAdapter(new CustomerGridAdapter(currentCustomerGroup, searchEditText.getText().toString(), customers,
					statistics, User.currentUser().checkPermission(PermissionKey.CUSTOMER_SEARCH, PermissionAction.SEARCH_AND_SCAN)));
			customerGroupsGridView.setAdapter(new GroupGridAdapter(PelsaVioActivity.this, customerGroups, statistics));
		}

		// Fewer than two groups hides the group grid, so a single group gets no selector row.
		if (customerGroupsGridView.getCount() < 2) {
			// at most one group exists, hide group grid view
			customerGroupsGridView.setVisibility(View.GONE);
		} else {
			customerGroupsGridView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Listeners are kept as fields so that the same instance can later be removed: the watcher in
	 * dispatchKeyEvent, searchRunnable through removeCallbacks, dataListener in onPause, and
	 * nfcListener when listening stops.
	 */
	public final SearchTextWatcher searchTextWatcher = new SearchTextWatcher(this);
	public final TaskDispatcher searchRunnable = new TaskDispatcher(0, this);
	public final CallbackDispatcher dataListener = new CallbackDispatcher(0, this);
	public final PelsaVioListener nfcListener = new PelsaVioListener(this);
	public final PelsaVioListener externalInputListener = new PelsaVioListener(this);

	/**
	 * Builds the screen in a fixed order. The views and data come first, then the listeners, the
	 * restored state and the group adapter; next the initial group is chosen and the customer
	 * adapter is built; the permission check comes last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_overview);

		titleTextView = findViewById(R.id.titleTextView);
		NotificationIndicatorView notificationIndicatorView = findViewById(R.id.notificationIndicatorView);

		searchEditText = findViewById(R.id.searchEditText);
		// Both fields refer to the same view.
		searchField = searchEditText;
		View clearSearchBtn = findViewById(R.id.clearSearchBtn);
		View barcodeScanBtn = findViewById(R.id.barcodeScanBtn);
		zoomPercentageTextView = findViewById(R.id.zoomPercentageTextView);
		zoomInButton = findViewById(R.id.zoomInBtn);
		zoomOutButton = findViewById(R.id.zoomOutBtn);
		customerGroupsGridView = findViewById(R.id.customerGroupsGridView);
		customerGridView = findViewById(R.id.customerGridView);
		graphicalDisplay = findViewById(R.id.customerGraphicalDisplay);
		ButtonWithScaledImage closeBtn = findViewById(R.id.closeBtn);
		lockScreenButton = findViewById(R.id.lockScreenBtn);
		newCustomerButton = findViewById(R.id.newCustomerBtn);

		if (isTablet()) {
			clearSearchBtn.setVisibility(View.GONE);
		} else {
			clearSearchBtn.setVisibility(View.VISIBLE);
		}
		// have a barcode scanner?
		barcodeScanner = CommonUtils.getBarcodeScannerDriver();
		// The scan button appears only for the camera scanner driver.
		if (barcodeScanner != null && barcodeScanner instanceof BarcodeScannerDriverCamera) {
			// show barcode scan button only for the camera scanner
			barcodeScanBtn.setVisibility(View.VISIBLE);
		} else {
			barcodeScanBtn.setVisibility(View.GONE);
		}

		// initialize data: customers, groups and statistics for customers
		customers = Customer.getAllCustomers();
		customerGroups = CustomerGroup.getAll(false);
		statistics = CustomerStatistics.createFromDatabase(CashboxDbHelper.getCheckedDatabase(false));

		// register listeners
		customerGroupsGridView.setOnItemClickListener(new CustomerItemClickListener(this, 0));
		customerGridView.setOnItemClickListener(new CustomerItemClickListener(this, 1));
		graphicalDisplay.setOnItemClickedListener(new PelsaVioListener(this));
		customerGridView.setOnItemLongClickListener(new CustomerLongClickListener(this));

		selectedCustomerId = getIntent().getLongExtra("customerID", 0);
		selectionMode = getIntent().getIntExtra("selectionMode", 0);

		// initialize search control
		searchEditText.setText("");
		searchEditText.addTextChangedListener(searchTextWatcher);
		searchEditText.setOnEditorActionListener(new CustomerEditorActionListener(this));

		// get status on keyboard
		if (savedInstanceState != null) {
			keyboardShown = savedInstanceState.getBoolean("keyboardState");
			currentCustomerGroup = CustomerGroup.getById(savedInstanceState.getLong("currCustomerGroupID"));
		}

		// set data in grids
		customerGroupsGridView.setAdapter(new GroupGridAdapter(this, customerGroups, statistics));

		// When the intent carries a customer other than -1, its group becomes the current one and
		// refreshView builds the matching customer adapter, so the customer's position can be
		// found in it.
		if (selectedCustomerId != -1) {
			// if a customer id was given - try to get the selected item from the list
			Customer lastUsedCustomer = Customer.getById(selectedCustomerId);
			// select the group of the given customer
			currentCustomerGroup = CustomerGroup.getById(lastUsedCustomer.groupId);
			// force refresh to get the correct customers
			refreshView();
			// get position of customer in adapter list
			if (customerGridView.getAdapter() != null) {
				long localClickedId = selectedCustomerId;
				CustomerGridAdapter adapter = (CustomerGridAdapter) customerGridView.getAdapter();
				// search position of customer in list (based on ID) - default value (no customer) is -1
				int index = -1;
				// Linear search by id; if the customer is not in the filtered list, index stays -1
				// and is passed to setSelection as is.
				for (int i=0; i < adapter.items.size(); i++) {
					if (((Customer) adapter.items.get(i)).customerId == localClickedId) {
						// select item at position i
						index = i;
						break;
					}
				}
				customerGridView.setSelection(index);
			}
		}

		// activate the first group, if no group is selected
		if (currentCustomerGroup.groupId == -1 && customerGroupsGridView.getCount() > 0) {
			currentCustomerGroup = (CustomerGroup) customerGroupsGridView.getAdapter().getItem( 0);
		}
		// fill query dependent data sources ...
		customerGridView.setAdapter(new CustomerGridAdapter(currentCustomerGroup, searchEditText.getText().toString(),
				customers, statistics, User.currentUser().checkPermission(PermissionKey.CUSTOMER_SEARCH, PermissionAction.SEARCH_AND_SCAN)));

		// register click listeners
		notificationIndicatorView.setOnClickListener(new PelsaVioClickListener(this, 0));

		zoomOutButton.setOnClickListener(new PelsaVioClickListener(this, 1));
		zoomInButton.setOnClickListener(new PelsaVioClickListener(this, 2));
		clearSearchBtn.setOnClickListener(new PelsaVioClickListener(this, 3));
		barcodeScanBtn.setOnClickListener(new PelsaVioClickListener(this, 4));
		closeBtn.setOnClickListener(new PelsaVioClickListener(this, 5));
		lockScreenButton.setOnClickListener(new PelsaVioClickListener(this, 6));
		newCustomerButton.setOnClickListener(new PelsaVioClickListener(this, 7));

		// play notification sounds only if enabled
		if (LicenseManager.getLicensedCount() == 2 &&
				LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_4_3) &&
				SettingKey.NOTIFICATION_SOUND_ENABLED.getBooleanValue()) {
			notificationIndicatorView.setNotificationSoundListener(new TaskRunnable( 0));
		}

		if (isTablet()) {
			notificationIndicatorView.setVisibility(View.GONE);
		}

		// register back button callback
		BackPressCallback callback = new BackPressCallback(0, this);
		this.h().a(callback);

		// check user's permission
		if (User.currentUser().checkPermission(PermissionKey.CUSTOMER_SEARCH, PermissionAction.NOT_ALLOWED)) {
			AppLogger.warn("PelsaVioActivity.onCreate: User has no permission to use the customer overview > leave activity.");
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	/**
	 * refreshView runs on every resume, so changes made in other screens appear. Each listener
	 * registered here is removed again in onPause.
	 */
	@Override
	public void onResume() {
		super.onResume();
		refreshView();

		// add sync listener ...
		ServiceSyncManager.setOnSyncFinishedListener(this, dataListener);

		// check NFC sensor driver status
		nfcSensor = AppUtils.getNfcSensorDriver(SettingKey.NFCSENSOR_DRIVER_TYPE.getStringValue(), SettingKey.NFCSENSOR_DRIVER_ADDRESS.getStringValue());
		if (nfcSensor != null) {
			nfcSensor.startListening(this, nfcListener);
		}
		externalInputDevice = DBManager.getTorraTecDriver();
		if (externalInputDevice != null) {
			externalInputDevice.startListening(this, externalInputListener);
		}

		// restore status on keyboard
		if (keyboardShown) {
			// The 100 ms delay lets the view settle before SearchRunnable runs.
			searchEditText.postDelayed(new SearchRunnable(this), 100);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Runs on every pause, which includes after zoom changes made on this screen.
		SettingKey.saveAll();
		ServiceSyncManager.removeOnSyncFinishedListener(this, dataListener);

		if (nfcSensor != null) {
			nfcSensor.stopListening(this, nfcListener);
		}
		if (externalInputDevice != null) {
			externalInputDevice.stopListening();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("keyboardState", keyboardShown);
		// The group id is stored here, and onCreate reads it back under the
		// same key.
		outState.putLong("currCustomerGroupID", currentCustomerGroup.groupId);
	}

	/**
	 * Only the select-customer request is handled, and a null intent is ignored. After refreshing,
	 * a newly created customer is processed right away, unless selectionMode is 0 or the id is -1.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case ACTIVITY_ID_SELECT_CUSTOMER:
			if (intent != null) {
				selectedCustomerId = intent.getLongExtra("customerID", 0);
				refreshView();

				// was an customer created?
				if (intent.getBooleanExtra("createCustomer", false)) {
					if (selectedCustomerId != -1 && selectionMode != 0) {
						processCustomerClicked(Customer.getById(selectedCustomerId));
					}
				}
			}
			break;
		}
	}

	/**
	 * Key-down events are handled in this order: printing keys go to the search box while it is
	 * unfocused, then any hardware-mapped command the user is permitted to run, then Enter as a
	 * search submit. All other events go to the search box first and then to the default handling.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		int keyCode = e.getKeyCode();
		boolean ret = false;

		if (e.getAction() == KeyEvent.ACTION_DOWN) {
			if (!searchEditText.hasFocus() && e.isPrintingKey()) {
				// pass event to search EditText and give focus to it
				searchEditText.requestFocus();
				ret = searchEditText.dispatchKeyEvent(e);
				return ret;
			}

			// check assigned actions from hardware events
			for (Command2 command : Command2.values()) {
				// A matching command without permission (state not 0) does not consume the key;
				// the loop keeps looking.
				if (command.getKeyCode() == keyCode) {
					ActionCommand cmd = command.command;
					cmd.setContext(this, null);
					cmd.setTargetId(-1);
					if (cmd.getPermissionState() == 0) {
						cmd.execute();
						ret = true;
						return ret;
					}
				}
			}

			// Enter is always consumed. With text, the external input device may claim it first.
			// Otherwise the pending delayed search is dropped and refreshView applies the text at
			// once: no hits plays an error sound and clears the box, one hit selects that
			// customer, and several hits keep the filtered grid.
			if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
				// search for the customer in the adapter list ...
				if (searchEditText.getText() != null && searchEditText.getText().length() != 0) {
					// let the external input device handle the input first
					if (externalInputDevice != null &&
							externalInputDevice.handleKeyboardInput(searchEditText.getText().toString())) {
						hideKeyboard(false);
						return true;
					}

					// remove pending search callbacks
					searchEditText.removeCallbacks(searchRunnable);

					refreshView();

					// check for applied search
					Adapter adapter = customerGridView.getAdapter();
					if (adapter.getCount() == 0) {
						// Send warning sound if nothing was found ...
						Sounds.soundPlayer.playError();
						AppUtils.showToastWithDuration(PelsaVioActivity.this, R.string.lbl_notFound, 900);
						// ... then clear the search box
						searchEditText.setText("");
					} else if (adapter.getCount() == 1){
						selectedCustomerId = adapter.getItemId( 0);
						Sounds.soundPlayer.playSuccess();
						processCustomerClicked(Customer.getById(selectedCustomerId));
						searchEditText.setText("");
					} else {
						// The watcher is detached so that emptying the box does not refilter;
						// after the 200 ms pause the grid still shows the matches while the box is
						// ready for new input.
						searchEditText.removeTextChangedListener(searchTextWatcher);
						Utility.sleepMillis(200);
						searchEditText.setText("");
						searchEditText.addTextChangedListener(searchTextWatcher);
					}
				} else {
					// enter pressed without search text
					hideKeyboard(false);
				}
				return true;
			}
		}

		// If the search box does not consume the event, it goes to the default handling.
		ret = searchEditText.dispatchKeyEvent(e);
		if (ret) {
			return ret;
		}
		ret = super.dispatchKeyEvent(e);

		return ret;
	}

	private void onCloseBtnClick(View view) {
		// Leaves with RESULT_CANCELED, so callers receive no customer.
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * After the text is cleared, the simulated Enter finds an empty box and only hides the
	 * keyboard.
	 */
	private void onClearSearchBtnClick(View view) {
		searchEditText.setText("");
		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	/**
	 * Does nothing when no scanner driver was found in onCreate.
	 */
	private void onBarcodeScanBtnClick(final View view) {
		if (barcodeScanner != null) {
			barcodeScanner.triggerScan(this, barcodeListener);
		}
	}

	/**
	 * Each click adds 5 to the zoom for the current orientation, for example 100 becomes 105 and
	 * the label shows "105%".
	 */
	private void onZoomInBtnClick(View view) {
		if (graphicalDisplay != null) {
			if (isLandscape()) {
				SettingKey.CUSTOMER_ZOOM_PERCENTAGE_LANDSCAPE.setIntValue(SettingKey.CUSTOMER_ZOOM_PERCENTAGE_LANDSCAPE.getIntValue() + 5);
				graphicalDisplay.setZoomPercentage(SettingKey.CUSTOMER_ZOOM_PERCENTAGE_LANDSCAPE.getIntValue());
				zoomPercentageTextView.setText(SettingKey.CUSTOMER_ZOOM_PERCENTAGE_LANDSCAPE.getIntValue() + "%");
			} else {
				SettingKey.CUSTOMER_ZOOM_PERCENTAGE.setIntValue(SettingKey.CUSTOMER_ZOOM_PERCENTAGE.getIntValue() + 5);
				graphicalDisplay.setZoomPercentage(SettingKey.CUSTOMER_ZOOM_PERCENTAGE.getIntValue());
				zoomPercentageTextView.setText(SettingKey.CUSTOMER_ZOOM_PERCENTAGE.getIntValue() + "%");
			}
		}
	}

	/**
	 * Static forwarders give other classes access to the private click handlers.
	 */
	public static void forwardCloseClick(PelsaVioActivity forwardClass, View v) {
		forwardClass.onCloseBtnClick(v);
	}

	public static void forwardClearSearchClick(PelsaVioActivity forwardClass, View v) {
		forwardClass.onClearSearchBtnClick(v);
	}

	public static void forwardZoomInClick(PelsaVioActivity forwardClass, View v) {
		forwardClass.onZoomInBtnClick(v);
	}

	public static void forwardBarcodeScanClick(PelsaVioActivity forwardClass, View v) {
		forwardClass.onBarcodeScanBtnClick(v);
	}

}
