/*
 * Shows warehouse stock as a list that can be sorted by column and filtered by warehouse, product
 * group, product and search text. The shared state is the filter box plus sortField and
 * sortDirection: selectSortColumn changes the sort state, and loadData reads all of it into a
 * WarehouseInventoryReport that a background WarehouseEntriesLoader runs, with an
 * ActivityResultHandler as its callback. onCreate builds the views and filters without loading any
 * data. Each onResume refreshes app state, sets which buttons are visible, starts a load and
 * registers a sync-finished listener, which onPause removes again.
 */
package com.brideto.cashbox.view.statistics.warehouses;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.AppState;

import app.model.tse.BaseActivity;

import com.brideto.cashbox.view.general.FilterSelectionBox;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.commonslib.view.ButtonWithScaledImage;

import app.settings3.LicenseManager;
import app.settings3.EntityType;
import app.settings3.SettingKey;
import app.settings3.AndroidVersion;

import app.sync.ServiceSyncManager;

import app.ui.handlers.WarehouseInventoryClickListener;
import app.ui.handlers.ItemClickHandler;
import app.ui.handlers.WarehouseInventoryAdapter;
import app.ui.handlers.WarehouseInventoryCallbacks;
import app.ui.handlers.WarehouseEntriesLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.async.BaseAsyncTask;

import listeners.SearchFieldListener;

import app.printing.ReportPrintTask;

import app.product.Product;
import app.product.ProductGroup;

import core.shared.cashbox.model.AccessLevel;
import rights.Right;
import rights.RightsManager;

import app.customer.CustomerGroupComparator;

import app.report.timerecords.WarehouseColumn;
import app.report.timerecords.WarehouseInventoryReport;

import app.handlers.ActivityResultHandler;
import app.notification.ThemedActivity;

import app.helper.DbUtility;

import app.model.tse.UIUtility;
import app.model.tse.SimpleAlertDialog;

import app.receipt.Balance;

/**
 *	Activity showing the stock of the warehouses as a sortable and filterable list
 */
public class WarehouseInventoryActivity extends ThemedActivity {

	/***********************************************************************************************
	 * 	Attributes, Constants and local Types
	 **********************************************************************************************/

	public static final int DEFAULT_MODE;

	/**
	 * Source of the search text and selected entities for every query; its warehouse, group and
	 * product buttons are added in onCreate.
	 */
	public FilterSelectionBox filterBox;
	public ListView dataListView;
	public TextView valueNetTotalView;
	public TextView quantityTotalView;
	public View totalLabelsBox;
	public View totalsBox;
	public ButtonWithScaledImage warehouseLabelButton;
	public ButtonWithScaledImage productLabelButton;
	public ButtonWithScaledImage purchasePriceNetLabelButton;
	public ButtonWithScaledImage quantityLabelButton;
	public ButtonWithScaledImage valueNetLabelButton;
	public ButtonWithScaledImage closeBtn;
	public ButtonWithScaledImage printBtn;
	public ButtonWithScaledImage sendBtn;
	public ButtonWithScaledImage exportBtn;
	/**
	 * The print button prints this report, and does nothing while it is null.
	 */
	public WarehouseInventoryReport reportQuery;
	public boolean firstLoad = true;
	// 1 = ascending, 2 = descending
	public int sortDirection = 0;
	public WarehouseColumn sortField = null;
	/**
	 * The same instance is registered in onResume and removed in onPause, so the removal matches
	 * the registration.
	 */
	public final WarehouseInventoryCallbacks dataChangeListener = new WarehouseInventoryCallbacks(this, 0);

	static {
		DEFAULT_MODE = 0;
	}

	/***********************************************************************************************
	 * 	UI-EVENT HANDLERS
	 **********************************************************************************************/

	public static void handleCloseClick(WarehouseInventoryActivity activity, View view) {
		activity.onCloseBtnClick(view);
	}

	public static void handlePrintClick(WarehouseInventoryActivity activity, View view) {
		activity.onPrintBtnClick(view);
	}

	/**
	 * Chains through handleCloseClick to onCloseBtnClick; printClicked likewise reaches
	 * onPrintBtnClick.
	 */
	public static void closeClicked(WarehouseInventoryActivity activity, View view) {
		handleCloseClick(activity, view);
	}

	public static void printClicked(WarehouseInventoryActivity activity, View view) {
		handlePrintClick(activity, view);
	}

	public final void reloadInventory(boolean showWaitDialog) {
		loadData(showWaitDialog);
	}

	public final void updateButtonVisibility() {
		updateButtons();
	}

	private void onCloseBtnClick(View view) {
		// The activity finishes only when confirmClose(true) returns false.
		if (!confirmClose(true)) {
			finish();
		}
	}

	private void onPrintBtnClick(View view) {
		WarehouseInventoryReport data = this.reportQuery;
		if (data != null) {
			// The report is passed with a null third argument.
			ReportPrintTask.printReport(this, data, null);
		}
	}

	public final void updateButtons() {
		// Totals, print, send and export depend on both the licensed count and the license
		// version; if either check fails, everything in the final block is hidden.
		if (LicenseManager.getLicensedCount() == 2 && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_4_0)) {
			totalLabelsBox.setVisibility(View.VISIBLE);
			totalsBox.setVisibility(View.VISIBLE);
			printBtn.setVisibility(View.VISIBLE);
			sendBtn.setVisibility(View.VISIBLE);
			// On tablets the action buttons show no text, and export stays hidden whatever the
			// user's rights.
			if (isTablet()) {
				closeBtn.setText(null);
				printBtn.setText(null);
				sendBtn.setText(null);
				exportBtn.setVisibility(View.GONE);
				return;
			}
			closeBtn.setText(com.pepperm.cashbox.demo.R.string.lbl_close);
			printBtn.setText(com.pepperm.cashbox.demo.R.string.lbl_print);
			sendBtn.setText(com.pepperm.cashbox.demo.R.string.lbl_send);
			// On phones export appears only when the user has the export right; without it, this
			// branch leaves export's visibility as it was.
			if (RightsManager.getInstance().hasAccess(Right.EXPORT, AccessLevel.ALLOWED)) {
				exportBtn.setVisibility(View.VISIBLE);
			}
			return;
		}
		totalLabelsBox.setVisibility(View.GONE);
		totalsBox.setVisibility(View.GONE);
		printBtn.setVisibility(View.GONE);
		sendBtn.setVisibility(View.GONE);
		exportBtn.setVisibility(View.GONE);
	}

	/**
	 *	Selects the sort column; selecting the current column again toggles the sort direction.
	 */
	public final void selectSortColumn(ButtonWithScaledImage button, WarehouseColumn field, boolean reload) {
		// Example: sorted by warehouse ascending, clicking quantity sets sortField to quantity
		// with direction 1; clicking quantity again gives 2, and a third click gives 1 again.
		if (sortField == field) {
			if (sortDirection == 1) {
				sortDirection = 2;
			} else {
				sortDirection = 1;
			}
		} else {
			sortField = field;
			sortDirection = 1;
			// Clears underline and arrow on all five headers, so only the newly chosen header
			// marks the sort column.
			warehouseLabelButton.setTextUnderline(false);
			productLabelButton.setTextUnderline(false);
			purchasePriceNetLabelButton.setTextUnderline(false);
			quantityLabelButton.setTextUnderline(false);
			valueNetLabelButton.setTextUnderline(false);
			warehouseLabelButton.setDrawable(null);
			productLabelButton.setDrawable(null);
			purchasePriceNetLabelButton.setDrawable(null);
			quantityLabelButton.setDrawable(null);
			valueNetLabelButton.setDrawable(null);
			button.setTextUnderline(true);
		}
		// The arrow is set in both branches: up for direction 1, down for any other value.
		button.setDrawable(UIUtility.getDrawable(this,
				sortDirection == 1 ? com.pepperm.cashbox.demo.R.drawable.up : com.pepperm.cashbox.demo.R.drawable.down));
		// onCreate passes false, because onResume starts the first load right after.
		if (reload) {
			loadData(true);
		}
	}

	public final void loadData(boolean showWaitDialog) {
		SimpleAlertDialog waitDialog;
		// The dialog has no close button and no progress bar, only an indeterminate indicator; it
		// goes to the result handler, which gets null when no dialog was shown.
		if (showWaitDialog) {
			waitDialog = new SimpleAlertDialog(this);
			waitDialog.setTitle(com.pepperm.cashbox.demo.R.string.lbl_wait);
			waitDialog.setProgressVisible(false);
			waitDialog.setCloseButtonVisible(false);
			waitDialog.setIndeterminateVisible(true);
			waitDialog.showDialog();
		} else {
			waitDialog = null;
		}
		// Captures the current search text, selections and sort state, so changes made while the
		// load is running don't affect it.
		WarehouseInventoryReport query = new WarehouseInventoryReport(filterBox.getSearchFieldContent(), filterBox.getSelectedEntities(), sortField, sortDirection);
		BaseAsyncTask job = new WarehouseEntriesLoader(query);
		// The result handler gets this activity, the optional wait dialog and the code 1.
		job.addCallback(new ActivityResultHandler(this, waitDialog, 1));
		job.execute();
	}

	/***********************************************************************************************
	 * 	Implementation of abstract and inherited methods
	 **********************************************************************************************/

	@Override
	public final void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(com.pepperm.cashbox.demo.R.layout.activity_statistics_warehouseinventory);
		this.filterBox = (FilterSelectionBox) findViewById(com.pepperm.cashbox.demo.R.id.filterBox);
		dataListView = (ListView) findViewById(com.pepperm.cashbox.demo.R.id.dataListView);
		valueNetTotalView = (TextView) findViewById(com.pepperm.cashbox.demo.R.id.valueNetTotal);
		quantityTotalView = (TextView) findViewById(com.pepperm.cashbox.demo.R.id.quantityTotal);
		totalLabelsBox = findViewById(com.pepperm.cashbox.demo.R.id.totalLabelsBox);
		totalsBox = findViewById(com.pepperm.cashbox.demo.R.id.totalsBox);
		warehouseLabelButton = (ButtonWithScaledImage) findViewById(com.pepperm.cashbox.demo.R.id.warehouseLabel);
		productLabelButton = (ButtonWithScaledImage) findViewById(com.pepperm.cashbox.demo.R.id.productLabel);
		purchasePriceNetLabelButton = (ButtonWithScaledImage) findViewById(com.pepperm.cashbox.demo.R.id.purchasePriceNetLabel);
		quantityLabelButton = (ButtonWithScaledImage) findViewById(com.pepperm.cashbox.demo.R.id.quantityLabel);
		valueNetLabelButton = (ButtonWithScaledImage) findViewById(com.pepperm.cashbox.demo.R.id.valueNetLabel);
		closeBtn = (ButtonWithScaledImage) findViewById(com.pepperm.cashbox.demo.R.id.closeBtn);
		printBtn = (ButtonWithScaledImage) findViewById(com.pepperm.cashbox.demo.R.id.printBtn);
		sendBtn = (ButtonWithScaledImage) findViewById(com.pepperm.cashbox.demo.R.id.sendBtn);
		exportBtn = (ButtonWithScaledImage) findViewById(com.pepperm.cashbox.demo.R.id.exportBtn);
		// All nine buttons share one listener class and differ only in the integer code passed
		// with the activity.
		warehouseLabelButton.setOnClickListener(new WarehouseInventoryClickListener(this, 5));
		productLabelButton.setOnClickListener(new WarehouseInventoryClickListener(this, 6));
		purchasePriceNetLabelButton.setOnClickListener(new WarehouseInventoryClickListener(this, 7));
		quantityLabelButton.setOnClickListener(new WarehouseInventoryClickListener(this, 8));
		valueNetLabelButton.setOnClickListener(new WarehouseInventoryClickListener(this, 0));
		closeBtn.setOnClickListener(new WarehouseInventoryClickListener(this, 1));
		printBtn.setOnClickListener(new WarehouseInventoryClickListener(this, 2));
		sendBtn.setOnClickListener(new WarehouseInventoryClickListener(this, 3));
		exportBtn.setOnClickListener(new WarehouseInventoryClickListener(this, 4));
		// Sets the initial sort to warehouse text, ascending, without loading, because onResume
		// loads right after onCreate.
		selectSortColumn(warehouseLabelButton, WarehouseColumn.WAREHOUSE_TEXT, false);
		this.filterBox.setSearchFieldVisible(true);
		this.filterBox.setSearchFieldUpdateListener(new SearchFieldListener(5, this));

		// warehouse filter, preselected with the default warehouse
		ArrayList warehouses = Balance.findByType(1);
		Collections.sort(warehouses, new CustomerGroupComparator(6));
		Balance defaultWarehouse = Balance.findById(SettingKey.WAREHOUSE_DEFAULT_ID.getLong());
		// Users without the warehouse-change right get a locked warehouse selection.
		boolean warehouseLocked = !RightsManager.getInstance().hasAccess(Right.WAREHOUSE_CHANGE, AccessLevel.ALLOWED);
		FilterSelectionBox box = this.filterBox;
		String warehousesLabel = DbUtility.resolveResourceString(getResources(), com.pepperm.cashbox.demo.R.string.lbl_warehouses);
		WarehouseInventoryCallbacks warehouseListener = new WarehouseInventoryCallbacks(this, 1);
		SelectionButtonWithLabel warehouseButton = box.addSelectionButton(EntityType.BALANCE, warehouses, warehousesLabel, warehouseLocked, warehouseListener, null);
		// A missing default warehouse or an id of -1 means no preselection; the selection is then
		// set to an empty list with the flag true.
		if (defaultWarehouse != null && defaultWarehouse.id != -1L) {
			warehouseButton.setSelectedEntity(defaultWarehouse);
		} else {
			warehouseButton.setSelectedEntities(new ArrayList<>(), true);
		}

		// product group filter
		List productGroups = ProductGroup.getAll();
		// Groups are ordered by name before being handed to the filter button.
		productGroups.sort(ProductGroup.NAME_COMPARATOR);
		FilterSelectionBox groupBox = this.filterBox;
		WarehouseInventoryCallbacks groupListener = new WarehouseInventoryCallbacks(this, 2);
		groupBox.addFilterButton(EntityType.PRODUCTGROUP, productGroups, false, null, groupListener);

		// product filter, optionally preselected by the calling activity
		ArrayList products = Product.getAll();
		// -1 means the intent carried no product; the filter button then gets a null product and
		// starts without a preselection.
		long productId = getIntent().getLongExtra("productID", -1L);
		Product product = productId != -1L ? Product.findById(productId) : null;
		FilterSelectionBox productBox = this.filterBox;
		WarehouseInventoryCallbacks productListener = new WarehouseInventoryCallbacks(this, 3);
		productBox.addFilterButton(EntityType.PRODUCT, products, false, product, productListener);

		dataListView.setOnItemClickListener(new ItemClickHandler(0, this));
		// The adapter gets the tablet flag, matching the text-less buttons that updateButtons
		// shows on tablets.
		dataListView.setAdapter(new WarehouseInventoryAdapter(this, isTablet()));
	}

	@Override
	public final void onPause() {
		// Removed before super.onPause so that a sync finishing after the screen is left can't
		// reach this activity through the listener.
		ServiceSyncManager.removeOnSyncFinishedListener(this, dataChangeListener);
		super.onPause();
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Runs on every resume, including the first after onCreate: state is refreshed before
		// buttons are set and data is loaded.
		AppState.refresh();
		updateButtons();
		loadData(true);
		// Registered only after the load has started, so a sync finishing while the screen is
		// visible can notify the activity through dataChangeListener.
		ServiceSyncManager.setOnSyncFinishedListener(this, dataChangeListener);
	}

}
