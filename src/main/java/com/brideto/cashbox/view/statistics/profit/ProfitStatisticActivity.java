/*
 * Shows a profit report for the date interval chosen in a DateIntervalPicker, sortable by
 * quantity, product, revenue, expense or profit. onCreate wires the picker and buttons, sets the
 * initial sort to product text, and shrinks the column headers on narrow screens. Each onResume
 * clears database caches, relabels revenue and expense columns for the tax mode, applies license
 * visibility, and reloads. loadProfitData runs a ProfitDataLoader with the interval and sort
 * state. It hands the result to a ProfitDataCallback together with a per-product grouping flag and
 * the optional progress dialog.
 */
package com.brideto.cashbox.view.statistics.profit;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brideto.cashbox.view.general.dateintervalpicker.DateIntervalPicker;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

import app.async.BaseAsyncTask;
import app.async.DateIntervalEnum;

import app.notification.ThemedActivity;

import app.model.tse.SimpleAlertDialog;
import app.model.tse.UIUtility;

import app.database.DBManager;

import app.printing.ReportPrintTask;

import app.report.timerecords.ProfitColumn;
import app.report.timerecords.ProfitsReport;

import app.settings3.AndroidVersion;
import app.settings3.LicenseManager;

import app.sync.ServiceSyncManager;

import app.ui.helpers.AppUtils;

import profit.statistics.ProfitDataCallback;
import profit.statistics.ProfitDataLoader;
import profit.statistics.ProfitListAdapter;
import profit.statistics.ProfitSortListener;
import profit.statistics.ProfitStatisticListener;

public class ProfitStatisticActivity extends ThemedActivity {
    public static final int DEFAULT_STATE= 0;

    /**
     * Read by every load; onCreate initialises it from the picker.
     */
    public DateIntervalEnum dateInterval;

    public TextView revenueSum;
    public TextView profitSum;
    public TextView expenseSum;

    /**
     * Built with the tablet flag so rows can be laid out for the device.
     */
    public ProfitListAdapter listAdapter;

    public ButtonWithScaledImage quantityLabel;
    public ButtonWithScaledImage productLabel;
    public ButtonWithScaledImage revenuePriceSumLabel;
    public ButtonWithScaledImage profitPriceSumLabel;
    public ButtonWithScaledImage expensePriceSumLabel;

    public ButtonWithScaledImage closeBtn;
    public ButtonWithScaledImage printBtn;
    public ButtonWithScaledImage sendBtn;

    /**
     * Null until onCreate's selectSortField call sets PRODUCT_TEXT.
     */
    public ProfitColumn sortField= null;
    // 1 = ascending (up arrow), 2 = descending (down arrow)
    public int sortDirection = 0;

    /**
     * Nothing in this class assigns it; the print handler skips printing while it is null.
     */
    public ProfitsReport statisticData;

    /**
     * Final so onPause removes exactly the instance onResume registered.
     */
    public final ProfitStatisticListener updateListener= new ProfitStatisticListener(this);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics_profit);

        ListView profitListView= findViewById(R.id.profitListView);
        revenueSum = findViewById(R.id.revenueSum);
        expenseSum = findViewById(R.id.expenseSum);
        profitSum = findViewById(R.id.profitSum);

        quantityLabel = findViewById(R.id.quantityLabel);
        productLabel = findViewById(R.id.productLabel);
        revenuePriceSumLabel = findViewById(R.id.revenuePriceSumLabel);
        expensePriceSumLabel = findViewById(R.id.expensePriceSumLabel);
        profitPriceSumLabel = findViewById(R.id.profitPriceSumLabel);

        closeBtn = findViewById(R.id.closeBtn);
        printBtn = findViewById(R.id.printBtn);
        sendBtn = findViewById(R.id.sendBtn);

        DateIntervalPicker dateIntervalPicker= findViewById(R.id.dateIntervalPicker);
        // The picker gets its own ProfitStatisticListener, separate from updateListener.
        dateIntervalPicker.setOnDateSelectionChangeListener(new ProfitStatisticListener(this));
        // Read once here, so later reads of dateInterval depend on it being reassigned elsewhere.
        dateInterval= dateIntervalPicker.getDateInterval();

        listAdapter= new ProfitListAdapter(isTablet());
        profitListView.setAdapter(listAdapter);

        // Each toolbar button and sortable header gets a ProfitSortListener with a distinct index
        // from 0 to 7.
        closeBtn.setOnClickListener(new ProfitSortListener(this, 0));
        printBtn.setOnClickListener(new ProfitSortListener(this, 1));
        sendBtn.setOnClickListener(new ProfitSortListener(this, 2));

        quantityLabel.setOnClickListener(new ProfitSortListener(this, 3));
        productLabel.setOnClickListener(new ProfitSortListener(this, 4));
        revenuePriceSumLabel.setOnClickListener(new ProfitSortListener(this, 5));
        expensePriceSumLabel.setOnClickListener(new ProfitSortListener(this, 6));
        profitPriceSumLabel.setOnClickListener(new ProfitSortListener(this, 7));

        // reload is false because onResume performs the first load; this starts with product text
        // ascending.
        selectSortField(productLabel, ProfitColumn.PRODUCT_TEXT, false);

        // Screen width in pixels is converted to dp, for example 1080 px at density 3 gives 360
        // dp, which takes the compact layout.
        int width= (int) UIUtility.pxToDp(this, UIUtility.getScreenBounds(this).width());
        if(width <= 450) {
            // One LayoutParams object with weight 1 and width 0 is set on all five headers so they
            // split the row equally; because it is shared, editing it for one header changes all
            // of them.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) quantityLabel.getLayoutParams();
            layoutParams.weight= 1.0f;
            layoutParams.width= 0;
            quantityLabel.setLayoutParams(layoutParams);
            quantityLabel.setTextSizePx(UIUtility.getThemeDimensionPixelSize(this, R.attr.smallScreenWidthTextSize));

            productLabel.setLayoutParams(layoutParams);
            productLabel.setTextSizePx(UIUtility.getThemeDimensionPixelSize(this, R.attr.smallScreenWidthTextSize));

            revenuePriceSumLabel.setLayoutParams(layoutParams);
            revenuePriceSumLabel.setTextSizePx(UIUtility.getThemeDimensionPixelSize(this, R.attr.smallScreenWidthTextSize));

            expensePriceSumLabel.setLayoutParams(layoutParams);
            expensePriceSumLabel.setTextSizePx(UIUtility.getThemeDimensionPixelSize(this, R.attr.smallScreenWidthTextSize));

            profitPriceSumLabel.setLayoutParams(layoutParams);
            profitPriceSumLabel.setTextSizePx(UIUtility.getThemeDimensionPixelSize(this, R.attr.smallScreenWidthTextSize));
        }
    }


    @Override
    public final void onResume() {
        super.onResume();
        DBManager.cleanupCaches();
        refreshLabels();

        loadProfitData(true);
        ServiceSyncManager.setOnSyncFinishedListener(this, updateListener);
    }

    @Override
    public final void onPause() {
        ServiceSyncManager.removeOnSyncFinishedListener(this, updateListener);
        super.onPause();
    }

    public final void refreshLabels() {
        // Tax handling modes 1 and 2 add a net suffix on a second line of the revenue and expense
        // headers.
        if(AppUtils.getTaxHandlingMode() == 1
                || AppUtils.getTaxHandlingMode() == 2) {
            revenuePriceSumLabel.setText(getString(R.string.lbl_revenue) + "\n" + getString(R.string.lbl_cashNetLowerCase));
            expensePriceSumLabel.setText(getString(R.string.lbl_expenses) + "\n" + getString(R.string.lbl_cashNetLowerCase));
        } else {
            revenuePriceSumLabel.setText(getString(R.string.lbl_revenue));
            expensePriceSumLabel.setText(getString(R.string.lbl_expenses));
        }
        // Print and send are visible only when the licensed count is exactly 2 and the license
        // version is at least 4.0.
        if(LicenseManager.getLicensedCount() == 2 && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_4_0)) {
            printBtn.setVisibility(View.VISIBLE);
            sendBtn.setVisibility(View.VISIBLE);
        } else {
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
     * Same column flips direction between 1 and 2. A new column resets to ascending and clears
     * underline and arrow from all five headers before marking the chosen one.
     */
    public final void selectSortField(final ButtonWithScaledImage view, final ProfitColumn field, boolean reload) {
        if(sortField == field) {
            if(sortDirection == 1) {
                sortDirection= 2;
            } else {
                sortDirection= 1;
            }
        } else {
            sortField= field;
            sortDirection= 1;

            quantityLabel.setTextUnderline(false);
            productLabel.setTextUnderline(false);
            revenuePriceSumLabel.setTextUnderline(false);
            expensePriceSumLabel.setTextUnderline(false);
            profitPriceSumLabel.setTextUnderline(false);
            quantityLabel.setDrawable(null);
            productLabel.setDrawable(null);
            revenuePriceSumLabel.setDrawable(null);
            expensePriceSumLabel.setDrawable(null);
            profitPriceSumLabel.setDrawable(null);
            view.setTextUnderline(true);
        }
        view.setDrawable(UIUtility.getDrawableSafe(this,
            (sortDirection == 1) ? R.drawable.up : R.drawable.down));
        if(reload) {
            loadProfitData(true);
        }
    }

    public final void loadProfitData(boolean showProgress) {
        // True only while sorted by product text; it is computed before the load starts and passed
        // to the callback with the result.
        final boolean sumGroupedByProduct= sortField ==ProfitColumn.PRODUCT_TEXT;
        final SimpleAlertDialog dialog;
        // Without showProgress the dialog is null and the callback receives null.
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
        // Unlike the credit screen there are no entity filters; only the interval and the sort
        // state define the request.
        BaseAsyncTask profitDataTask=
                new ProfitDataLoader(dateInterval, sortField, sortDirection);
        profitDataTask.addCallback(new ProfitDataCallback(this, sumGroupedByProduct, dialog));
        profitDataTask.execute();
    }

    public static void handleCloseClick(ProfitStatisticActivity activity, View view) {
        activity.onCloseBtnClick(view);
    }

    public static void handlePrintClick(ProfitStatisticActivity activity, View view) {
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
}
