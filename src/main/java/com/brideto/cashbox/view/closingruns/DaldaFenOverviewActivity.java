/*
 * Shows a list of closing runs filtered by a date interval and a multi-select cashbox choice, and
 * lets the user export or collect them or create a new one. onCreate looks up the views, wires the
 * listeners and preselects cashboxes from settings. onResume then shows or hides buttons and
 * filters from the license count and the current user's permissions, and ends with loadOverview.
 * loadOverview queries in the background with the current filters, and exportOverview hands the
 * list's current runs to a DaldaFenCollectionCommand. Both read view fields that onCreate sets, so
 * they only work after onCreate.
 */
package com.brideto.cashbox.view.closingruns;

import app.model.tse.UIUtility;
import app.group.PermissionAction;
import app.group.PermissionKey;
import app.group.User;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import app.ui.handlers.ItemClickHandler;

import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.general.dateintervalpicker.DateIntervalPicker;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

import app.async.BaseAsyncTask;
import app.async.DateIntervalEnum;

import app.notification.ThemedActivity;

import app.camera.ResultDispatcher;

import app.cashbox.dialog.DaldaFenCollectionCommand;
import app.cashbox.dialog.DaldaFenCollectionData;

import app.settings3.AndroidVersion;
import app.settings3.EntityType;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;

import app.cashbox.data.Cashbox;

import app.daldafen.DaldaFenListAdapter;
import app.daldafen.DaldaFenOverviewClickListener;
import app.daldafen.DaldaFenQueryTask;

import scanner.ActionDispatcher;

import ui.peripherals.DispatchCallback;

import java.util.ArrayList;
import java.util.List;

public class DaldaFenOverviewActivity extends ThemedActivity {
	public static final int DEFAULT_CODE = 0;	
	public ButtonWithScaledImage collectionBtn;
	public ButtonWithScaledImage exportBtn;
	public ButtonWithScaledImage createDaldaFenBtn;
	public DateIntervalPicker datePicker;
	public SelectionButtonWithLabel cashboxNameSelection;
	public ListView overviewListView;

	// Called by the click listener of the close button
	public static void handleCloseClick(DaldaFenOverviewActivity activity, View v) {
		activity.onCloseBtnClick(v);
	}


	/**
	 * Private, so outside code reaches it only through handleCloseClick; it just finishes the
	 * activity.
	 */
	private void onCloseBtnClick(View v) {
		this.finish();
	}

	/**
	 * Each call starts a new DaldaFenQueryTask from the picker's interval and the selected
	 * cashboxes. The result is not applied here; it goes asynchronously to the ResultDispatcher
	 * built with code 8 and this activity.
	 */
	public final void loadOverview() {
		BaseAsyncTask overviewTask = new DaldaFenQueryTask(
			this.datePicker.getDateInterval(), 
			this.cashboxNameSelection.getSelectedEntities(true) );
		overviewTask.addCallback(new ResultDispatcher(8, this));
		overviewTask.execute();		
	}

	
	
	public final void exportOverview() {
		DaldaFenCollectionCommand command = new DaldaFenCollectionCommand(0);
		command.attach(this, null);
		DaldaFenCollectionData data = new DaldaFenCollectionData();
		// The cast relies on the adapter set in onCreate. The runs are copied into a new list, so
		// later changes to the adapter's list do not alter the data handed to the command.
		data.runs = new ArrayList<>( ((DaldaFenListAdapter)this.overviewListView.getAdapter()).closingRuns );
		data.dateInterval = this.datePicker.getDateInterval();
		command.runDaldaFen(data);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById call, or those lookups would return null.
		this.setContentView(R.layout.activity_closing_overview);

		ButtonWithScaledImage closeBtn = (ButtonWithScaledImage) this.findViewById(R.id.closeBtn);
		this.collectionBtn = (ButtonWithScaledImage) this.findViewById(R.id.collectionBtn);
		this.exportBtn = (ButtonWithScaledImage) this.findViewById(R.id.exportBtn);
		this.createDaldaFenBtn = (ButtonWithScaledImage) this.findViewById(R.id.createDaldaFenBtn);
		// One listener class serves all four buttons, told apart by the index 0 to 3.
		closeBtn.setOnClickListener(new DaldaFenOverviewClickListener(this, 0));
		this.collectionBtn.setOnClickListener(new DaldaFenOverviewClickListener(this, 1));
		this.exportBtn.setOnClickListener(new DaldaFenOverviewClickListener(this, 2));
		this.createDaldaFenBtn.setOnClickListener(new DaldaFenOverviewClickListener(this, 3));

		this.overviewListView = (ListView) this.findViewById(R.id.overviewListView);
		this.overviewListView.setOnItemClickListener(new ItemClickHandler(17, this));
		// exportOverview later reads closingRuns from this adapter.
		this.overviewListView.setAdapter( new DaldaFenListAdapter(this) );
		
		this.datePicker = (DateIntervalPicker) this.findViewById(R.id.datePicker);
		this.datePicker.setOnDateSelectionChangeListener(new DispatchCallback(19, this));
		
		this.cashboxNameSelection = (SelectionButtonWithLabel) this.findViewById(R.id.cashboxNameSelection);
		this.cashboxNameSelection.setMultiselect(true);
		this.cashboxNameSelection.showFilter = true;
		ArrayList<Cashbox> cashboxes = Cashbox.loadCashboxNames(true);
		this.cashboxNameSelection.setupEntities(EntityType.CASHBOX, cashboxes, null);
		// Vorauswahl setzen
		List<Cashbox> preselectedCashboxes = new ArrayList<Cashbox>();
		// Preselection keeps every cashbox whose name equals the configured cashbox name. If two
		// match, both are selected; if none matches, the selection starts empty.
		for(Cashbox tmpCashbox : cashboxes) {
			if( tmpCashbox.name.equals( SettingKey.CASHBOX_NAME.n() ) )
				preselectedCashboxes.add(tmpCashbox);
		}
		this.cashboxNameSelection.setSelectedEntities(preselectedCashboxes, true);
		// The listener is registered only after the preselection, so the setSelectedEntities call
		// above cannot reach it.
		this.cashboxNameSelection.setOnSelectionChangedListener(new ActionDispatcher(13, this));

		// On small screens three buttons lose their text, and the create button gets a shorter
		// label instead.
		if (UIUtility.isSmallScreen(this)) {
			closeBtn.setText(null);
			this.collectionBtn.setText(null);
			this.exportBtn.setText(null);
			this.createDaldaFenBtn.setText(R.string.lbl_new);
		}		
	}

	@Override
	public final void onResume() {
		super.onResume();
		User currentUser = User.currentUser();
		// Both buttons start hidden on each resume; only the license cases below show them again.
		// With count 2 and license version 4.0 or later, collection is shown, and export too if
		// the user may export. With count 3 only collection is shown. Any other count leaves both
		// hidden.
		this.collectionBtn.setVisibility(View.GONE);
		this.exportBtn.setVisibility(View.GONE);
		switch (LicenseManager.getLicensedCount()) {
			case 2:
				if(LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_4_0)) {
					this.collectionBtn.setVisibility(View.VISIBLE);
					if(currentUser.hasPermission(PermissionKey.EXPORT_CLOSING_RUNS, PermissionAction.ALLOWED))
					this.exportBtn.setVisibility(View.VISIBLE);
				}
				break;
			case 3:
				this.collectionBtn.setVisibility(View.VISIBLE);
				break;
		}
		// The create button follows the CREATE_CLOSING_RUN permission alone, independent of the
		// license.
		if( !currentUser.hasPermission(PermissionKey.CREATE_CLOSING_RUN, PermissionAction.ALLOWED) ) {
			this.createDaldaFenBtn.setVisibility(View.GONE);
		} else {
			this.createDaldaFenBtn.setVisibility(View.VISIBLE);			
		}

		// ALL unlocks both filters. TODAY forces the interval to today and locks the picker.
		// Without either, the list is hidden, both filters are locked and collection is hidden
		// even if the license showed it.
		if( currentUser.hasPermission(PermissionKey.VIEW_CLOSING_RUNS, PermissionAction.ALL) ) {
			this.overviewListView.setVisibility(View.VISIBLE);
			this.datePicker.setEnabled(true);
			this.cashboxNameSelection.setEnabled(true);
		} else if( currentUser.hasPermission(PermissionKey.VIEW_CLOSING_RUNS, PermissionAction.TODAY) ) {
			this.overviewListView.setVisibility(View.VISIBLE);
			this.datePicker.setEnabled(false);
			this.datePicker.setDateInterval(DateIntervalEnum.TODAY);
			this.cashboxNameSelection.setEnabled(true);
		} else {
			this.overviewListView.setVisibility(View.INVISIBLE);
			this.datePicker.setEnabled(false);
			this.cashboxNameSelection.setEnabled(false);
			this.collectionBtn.setVisibility(View.GONE);
		}
		
		// This runs last, so the query sees the interval after any TODAY override. It also runs
		// when the list is hidden.
		this.loadOverview();
	}
	
}
