/*
 * Shows a credit overview list filtered by customer group, customer, credit-type product, search
 * text and a zero-amount switch. onCreate builds the filter box, preselects a customer or product
 * passed as intent extras, and wires the header and toolbar buttons. Each onResume clears database
 * caches, adjusts visibility for the license, and reloads through an async CreditListLoader. The
 * loader's result is delivered to an ActivityResultHandler together with the optional progress
 * dialog. Sort state lives in sortField and sortDirection, and a sync-finished listener is
 * registered only between onResume and onPause.
 */
package com.brideto.cashbox.view.statistics.credits;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.brideto.cashbox.view.general.FilterSelectionBox;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

import app.async.BaseAsyncTask;

import app.notification.ThemedActivity;

import app.model.tse.SimpleAlertDialog;
import app.model.tse.UIUtility;

import app.database.DBManager;

import app.group.SortComparator;

import app.handlers.ActivityResultHandler;

import app.product.Product;
import app.product.ProductType;

import app.customer.Customer;
import app.customer.CustomerGroup;
import app.customer.CustomerGroupComparator;

import app.report.timerecords.CreditColumn;
import app.report.timerecords.CreditOverviewReport;

import app.helper.DbUtility;

import app.services.account.ActionTask;

import app.printing.ReportPrintTask;

import app.settings3.AndroidVersion;
import app.settings3.EntityType;
import app.settings3.LicenseManager;
import app.settings3.SelectableItem;

import app.sync.ServiceSyncManager;

import app.ui.handlers.ItemClickHandler;

import app.ui.usergroups.ToggleCheckedListener;

import cashbox.credit.CreditCallback;
import cashbox.credit.CreditClickListener;
import cashbox.credit.CreditListAdapter;
import cashbox.credit.CreditListLoader;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CreditOverviewActivity extends ThemedActivity {
    public static final int DEFAULT_STATE= 0;

    public FilterSelectionBox filterSelectionBox;
    public GridView dataListView;
    public TextView amountNetTotalLabel;
    public TextView amountNetTotal;
    public TextView countTotalLabel;
    public TextView countTotal;
    public ButtonWithScaledImage customerNameLabel;
    public ButtonWithScaledImage amountLabel;

    public ButtonWithScaledImage closeBtn;
    public ButtonWithScaledImage printBtn;
    public ButtonWithScaledImage sendBtn;

    // 1 = ascending (up arrow), 2 = descending (down arrow)
    public int sortDirection = 0;
    /**
     * Stays null until onCreate's first selectSortField call sets it to NUMBER, so no load ever
     * runs with a null sort column.
     */
    public CreditColumn sortField= null;

    /**
     * Starts false, is given to the switch as its initial state, and is copied into every report
     * request.
     */
    public boolean showZeroAmountEntries;

    /**
     * Nothing in this class assigns it; the print handler does nothing while it is null.
     */
    public CreditOverviewReport statisticData;

    /**
     * Kept in a final field so the same instance registered in onResume is the one removed in
     * onPause.
     */
    public final CreditCallback
            updateListener= new CreditCallback(this, 0);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics_creditoverview);

        filterSelectionBox= findViewById(R.id.filterBox);
        dataListView= findViewById(R.id.dataListView);
        amountNetTotalLabel= findViewById(R.id.amountNetTotalLabel);
        amountNetTotal= findViewById(R.id.amountNetTotal);
        countTotalLabel= findViewById(R.id.countTotalLabel);
        countTotal= findViewById(R.id.countTotal);
        closeBtn = findViewById(R.id.closeBtn);
        printBtn = findViewById(R.id.printBtn);
        sendBtn = findViewById(R.id.sendBtn);

        customerNameLabel = findViewById(R.id.customerNameLabel);
        amountLabel= findViewById(R.id.amountLabel);

        // Each sortable header and toolbar button gets a CreditClickListener bound to this
        // activity and a distinct index from 0 to 4.
        customerNameLabel.setOnClickListener(new CreditClickListener(this, 0));
        amountLabel.setOnClickListener(new CreditClickListener(this, 1));
        closeBtn.setOnClickListener(new CreditClickListener(this, 2));
        printBtn.setOnClickListener(new CreditClickListener(this, 3));
        sendBtn.setOnClickListener(new CreditClickListener(this, 4));


        // Passes reload false because onResume loads right after onCreate; since sortField is
        // still null, this sets NUMBER ascending and underlines the customer name header.
        selectSortField(customerNameLabel, CreditColumn.NUMBER, false);

        filterSelectionBox.setSearchFieldVisible(true);
        filterSelectionBox.setSearchFieldUpdateListener(new ActionTask(5, this));

        List<CustomerGroup> groups= CustomerGroup.getAll(false);
        // Groups are sorted here, before they are handed to the filter box.
        Collections.sort(groups, new CustomerGroupComparator(0));
        filterSelectionBox.addEntitySelection(EntityType.CUSTOMERGROUP, groups, false, null,
                new CreditCallback(this, 1));
        List<Customer> customers= Customer.getAllCustomers();
        Collections.sort(customers, new SortComparator(28));
        // A missing extra returns the default -1, which means no preselected customer; the same
        // rule applies to productID below.
        long customerID= getIntent().getLongExtra("customerID", -1);
        Customer selectedCustomer= (customerID != -1) ? Customer.getById(customerID) : null;
        filterSelectionBox.addEntitySelection(EntityType.CUSTOMER, customers, false, selectedCustomer,
                new CreditCallback(this, 2));
        // Only products of the customer credit type are offered, so the product filter cannot
        // select other product kinds.
        List<Product> products= Product.getAllOfType(ProductType.CUSTOMER_CREDIT);
        long productID= getIntent().getLongExtra("productID", -1);
        Product selectedProduct= (productID != -1) ? Product.getById(productID) : null;
        filterSelectionBox.addEntitySelection(EntityType.PRODUCT, products, false, selectedProduct,
                new CreditCallback(this, 3));
        filterSelectionBox.addSwitch(DbUtility.resolveResourceString(getResources(), R.string.lbl_showZeroAmountEntries),
                showZeroAmountEntries, new ToggleCheckedListener(8, this));

        dataListView.setOnItemClickListener(new ItemClickHandler(18, this));
        CreditListAdapter adapter= new CreditListAdapter();
        // The inflater is set on the adapter before it is attached to the grid.
        adapter.inflater= LayoutInflater.from(this);
        dataListView.setAdapter(adapter);
    }


    @Override
    public final void onResume() {
        super.onResume();
        // Caches are cleared before reloading so the list reflects changes made while this screen
        // was in the background.
        DBManager.cleanupCaches();
        refreshButtons();

        // Runs on every resume, including the first one right after onCreate.
        loadCreditOverview(true);
        ServiceSyncManager.setOnSyncFinishedListener(this, updateListener);
    }

    @Override
    public final void onPause() {
        // Unregistered before the superclass pause, so sync completions no longer reach a paused
        // screen.
        ServiceSyncManager.removeOnSyncFinishedListener(this, updateListener);
        super.onPause();
    }

    public static void handleCloseClick(CreditOverviewActivity activity, View view) {
        activity.onCloseBtnClick(view);
    }

    public static void handlePrintClick(CreditOverviewActivity activity, View view) {
        activity.onPrintBtnClick(view);
    }

    private void onCloseBtnClick(View v) {
        // Finishes only when confirmClose(true) returns false.
        if(!confirmClose(true)) {
            finish();
        }
    }

    private void onPrintBtnClick(View v) {
        if(statisticData != null) {
            ReportPrintTask.printReport(this, statisticData, null);
        }
    }

    public final void refreshButtons() {
        // Totals, print and send are shown only when the licensed count is exactly 2 and the
        // license version is at least 4.0; otherwise they are GONE and take no layout space.
        if(LicenseManager.getLicensedCount() == 2 && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_4_0)) {
            amountNetTotalLabel.setVisibility(View.VISIBLE);
            amountNetTotal.setVisibility(View.VISIBLE);
            countTotalLabel.setVisibility(View.VISIBLE);
            countTotal.setVisibility(View.VISIBLE);
            printBtn.setVisibility(View.VISIBLE);
            sendBtn.setVisibility(View.VISIBLE);
        } else {
            amountNetTotalLabel.setVisibility(View.GONE);
            amountNetTotal.setVisibility(View.GONE);
            countTotalLabel.setVisibility(View.GONE);
            countTotal.setVisibility(View.GONE);
            printBtn.setVisibility(View.GONE);
            sendBtn.setVisibility(View.GONE);
        }
        // Tablets get icon-only toolbar buttons, phones get text labels.
        if(isTablet()) {
            closeBtn.setText(null);
            printBtn.setText(null);
            sendBtn.setText(null);
        } else {
            closeBtn.setText(R.string.lbl_close);
            printBtn.setText(R.string.lbl_print);
            sendBtn.setText(R.string.lbl_send);
        }
    }

    /**
     * Choosing the current column again flips direction between 1 and 2. A new column resets it to
     * 1 and clears underline and arrow from both headers first, for example NUMBER then NUMBER
     * again gives 1 then 2, and a third call gives 1.
     */
    public final void selectSortField(final ButtonWithScaledImage view, final CreditColumn field, boolean reload) {
        if(sortField == field) {
            if(sortDirection == 1) {
                sortDirection= 2;
            } else {
                sortDirection= 1;
            }
        } else {
            sortField= field;
            sortDirection= 1;

            customerNameLabel.setTextUnderline(false);
            amountLabel.setTextUnderline(false);
            customerNameLabel.setDrawable(null);
            amountLabel.setDrawable(null);
            view.setTextUnderline(true);
        }
        // Set after both branches so the arrow always matches the direction just chosen.
        view.setDrawable(UIUtility.getDrawableSafe(this,
            (sortDirection == 1) ? R.drawable.up : R.drawable.down));
        if(reload) {
            loadCreditOverview(true);
        }
    }

    public final void loadCreditOverview(boolean showProgress) {
        // Stays null when showProgress is false, and the result handler receives that null.
        final SimpleAlertDialog dialog;
        if(showProgress) {
            dialog= new SimpleAlertDialog(this);
            dialog.setTitle(R.string.lbl_wait);
            dialog.dismissAfter(0);
            dialog.setProgressVisible(false);
            dialog.setIndeterminateVisible(true);
            dialog.show2();
        } else {
            dialog= null;
        }
        // The filters are read once here, so later changes in the filter box need another load to
        // take effect.
        final Collection<SelectableItem> selectedEntities= filterSelectionBox.getSelectedEntities();
        CreditOverviewReport reportParameters =
                new CreditOverviewReport(filterSelectionBox.getSearchFieldContent(), selectedEntities, showZeroAmountEntries,
                        sortField, sortDirection);

        BaseAsyncTask creditListTask= new CreditListLoader(reportParameters);
        // The result handler gets the activity, the optional dialog and the code 6.
        creditListTask.addCallback(new ActivityResultHandler(this, dialog, 6));
        creditListTask.execute();
    }

}
