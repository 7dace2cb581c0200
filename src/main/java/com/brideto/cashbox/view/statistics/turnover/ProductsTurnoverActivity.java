/*
 * Shows product turnover statistics. In onCreate the user is given a date interval picker, a
 * cashbox filter and, in the default mode, product, customer and user filters, and a
 * ProductTurnoverReport built from these is loaded in the background. The filters are chosen by
 * one of three modes read from the launching intent. onResume refreshes the license-dependent
 * controls and starts a load through reloadData, and header clicks go through selectSortColumn,
 * which updates the sort state and reloads. Printing sends the current report along with the mode
 * and an info message built from the report's counts.
 */
package com.brideto.cashbox.view.statistics.turnover;

import app.async.BaseAsyncTask;
import app.async.DateIntervalEnum;
import app.async.SystemClock2;
import app.cashbox.data.Cashbox;
import app.customer.Customer;
import app.customer.CustomerGroup;
import app.customer.CustomerGroupComparator;
import app.database.DBManager;
import app.group.PermissionAction;
import app.group.PermissionKey;
import app.group.SortComparator;
import app.group.User;
import app.group.UserGroup;
import app.handlers.ActivityResultHandler;
import app.handlers.BackgroundTask;
import app.handlers.ClosingTurnoverLoader;
import app.handlers.ProductsHeaderClickListener;
import app.handlers.ProductsTurnoverCallback;
import app.handlers.TaxTurnoverAdapter;
import app.handlers.TurnoverAdapter;
import app.helper.DbUtility;
import app.notification.ThemedActivity;
import app.printing.ReportPrintTask;
import app.product.Product;
import app.product.ProductGroup;
import app.report.timerecords.ProductTurnoverReport;
import app.report.timerecords.TurnoverColumn;
import app.settings3.AndroidVersion;
import app.settings3.EntityType;
import app.settings3.LicenseManager;
import app.sync.ServiceSyncManager;
import app.model.tse.SimpleAlertDialog;
import app.model.tse.UIUtility;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brideto.cashbox.view.general.FilterSelectionBox;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.ListViewWithoutScrolling;
import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.brideto.devicedriverlib.printer.PrintDataKey;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProductsTurnoverActivity extends ThemedActivity {
    /**
     * Mode 0 is the free interval view with entity filters; onCreate also treats modes 1 and 2 as
     * monthly and yearly views, and any other value falls back to this default branch.
     */
    public static final int DEFAULT_MODE = 0;

    /**
     * Read by printing and by buildMessage but never assigned in this class, so it stays null
     * until something outside these methods sets it; buildMessage assumes it is non-null.
     */
    public ProductTurnoverReport query;
    public TextView messageView;
    public ListView dataListView;
    public ListViewWithoutScrolling taxListView;
    public FilterSelectionBox filterBox;

    public TextView amountNetTotalLabel;
    public TextView amountNetTotalView;
    public TextView amountGrossTotalView;
    public ButtonWithScaledImage quantityLabel;
    public ButtonWithScaledImage amountNetLabel;
    public ButtonWithScaledImage amountGrossLabel;
    public ButtonWithScaledImage productLabel;
    public ButtonWithScaledImage taxLabel;
    public ButtonWithScaledImage closeButton;
    public ButtonWithScaledImage printButton;
    public ButtonWithScaledImage sendButton;
    public ButtonWithScaledImage exportButton;

    /**
     * Taken from the "mode" intent extra in onCreate; buildMessage uses it to pick the month or
     * year note and buildReportParams passes it to printing.
     */
    public int mode = DEFAULT_MODE;
    /**
     * Set true only for the product text column and false for every numeric column by the header
     * click handlers.
     */
    public boolean sortByText = true;
    // 1 = ascending (up arrow), 2 = descending (down arrow)
    public int sortDirection = 0;
    /**
     * Null until onCreate calls selectSortColumn; that first call differs from null, so it always
     * takes the reset branch and sets direction 1.
     */
    public TurnoverColumn sortColumn = null;

    /**
     * Created lazily in startLoading and then reused, so background tasks run one after another on
     * a single thread.
     */
    public ExecutorService executor;
    public SimpleAlertDialog progressDialog;
    /**
     * Kept as one final instance so that onPause unregisters exactly the object onResume
     * registered.
     */
    public final ProductsTurnoverCallback dataChangeListener = new ProductsTurnoverCallback(this, 6);

    /**
     * Finishes only when confirmClose(true) returns false.
     */
    private void onCloseBtnClick(View v) {
        if (!confirmClose(true)) {
            finish();
        }
    }

    /**
     * The null check matters because buildReportParams calls buildMessage, which reads query.rows
     * and the counts directly.
     */
    private void onPrintBtnClick(View v) {
        if (query != null) {
            ByteArrayMap dataParams = buildReportParams();
            ReportPrintTask.printReport(this, query, dataParams);
        }
    }

    public final void updateButtonVisibility() {
        // With a licensed count of 0 printing is hidden; every other count shows it.
        if (LicenseManager.getLicensedCount() == 0) {
            printButton.setVisibility(View.GONE);
        } else {
            printButton.setVisibility(View.VISIBLE);
        }
        // Send and export are hidden first on every call, so a later license or permission change
        // hides them again on the next onResume.
        sendButton.setVisibility(View.GONE);
        exportButton.setVisibility(View.GONE);
        // Only a count of exactly 2 shows the net amount and tax columns, the tax list and the net
        // total; any other count hides them.
        if (LicenseManager.getLicensedCount() == 2) {
            amountNetLabel.setVisibility(View.VISIBLE);
            taxLabel.setVisibility(View.VISIBLE);
            taxListView.setVisibility(View.VISIBLE);
            amountNetTotalLabel.setVisibility(View.VISIBLE);
            amountNetTotalView.setVisibility(View.VISIBLE);
            if (LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_4_0)) {
                sendButton.setVisibility(View.VISIBLE);
                // On tablets the three buttons keep only their images because their text is
                // cleared; elsewhere they get labels, and export is offered only there and only
                // with the export permission.
                if (isTablet()) {
                    closeButton.setText(null);
                    printButton.setText(null);
                    sendButton.setText(null);
                } else {
                    closeButton.setText(R.string.lbl_close);
                    printButton.setText(R.string.lbl_print);
                    sendButton.setText(R.string.lbl_send);
                    if (User.currentUser().hasPermission(PermissionKey.EXPORT_DATA, PermissionAction.ALLOWED)) {
                        exportButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            amountNetLabel.setVisibility(View.GONE);
            taxLabel.setVisibility(View.GONE);
            taxListView.setVisibility(View.GONE);
            amountNetTotalLabel.setVisibility(View.GONE);
            amountNetTotalView.setVisibility(View.GONE);
        }
    }

    /**
     * Parts are joined with a single space and the separator is added only when text already
     * exists. Example: no rows, rowCount 3 and totalCount 0 gives the no-data text, a space, then
     * the open receipts text with $1 replaced by "3".
     */
    public final String buildMessage() {
        String msg = "";
        if (query.rows.isEmpty()) {
            msg += DbUtility.getResourceText(getResources(), R.string.lbl_noData);
        }
        // The names are paired by position: rowCount feeds the open receipts text and totalCount
        // the non-closed receipts text; a zero skips its sentence.
        long openReceiptsCount = query.rowCount;
        long nonClosedReceiptsCount = query.totalCount;
        if (openReceiptsCount > 0) {
            msg = text.util.StringUtils.newBuilder(msg).append(msg.length() > 0 ? " " : "").append(getString(R.string.txt_openReceiptsExist).replace("$1", Long.toString(openReceiptsCount))).toString();
        }
        if (nonClosedReceiptsCount > 0) {
            msg = text.util.StringUtils.newBuilder(msg).append(msg.length() > 0 ? " " : "").append(getString(R.string.txt_nonClosedReceiptsExist).replace("$1", Long.toString(nonClosedReceiptsCount))).toString();
        }
        // The month or year note is added only while the selected interval's end is still in the
        // future; mode 0 never adds a note.
        if (SystemClock2.getCurrentTime().isBefore(filterBox.getSelectedDateInterval().getInterval().getEnd())) {
            if (mode == 1) {
                msg = text.util.StringUtils.newBuilder(msg).append(msg.length() > 0 ? " " : "").append(getString(R.string.txt_monthNotEnded)).toString();
            } else if (mode == 2) {
                msg = text.util.StringUtils.newBuilder(msg).append(msg.length() > 0 ? " " : "").append(getString(R.string.txt_yearNotEnded)).toString();
            }
        }

        return msg;
    }

    /**
     * The mode value is always sent, but the info text is added only when the licensed count is
     * nonzero, so unlicensed prints carry no message.
     */
    public final ByteArrayMap buildReportParams() {
        ByteArrayMap params = new ByteArrayMap();
        params.put(PrintDataKey.INT_REPORT_MODE, mode);
        if (LicenseManager.getLicensedCount() != 0) {
            String msg = buildMessage();
            params.put(PrintDataKey.STRING_INFO_TEXT, msg);
        }
        return params;
    }

    /**
     * Picking the current column again toggles the direction between 1 and 2. A new column starts
     * at 1 and clears the underline and arrow from all five headers before marking the chosen one.
     * Example: after onCreate the product column is at 1, so one product header click sets 2 and
     * shows the down arrow, and a second click sets 1 with the up arrow.
     */
    public final void selectSortColumn(ButtonWithScaledImage selectedLabel, TurnoverColumn column, boolean resetScrollPos) {
        if (sortColumn == column) {
            if (sortDirection == 1) {
                sortDirection = 2;
            } else {
                sortDirection = 1;
            }
        } else {
            sortColumn = column;
            sortDirection = 1;
            quantityLabel.setTextUnderline(false);
            productLabel.setTextUnderline(false);
            amountNetLabel.setTextUnderline(false);
            amountGrossLabel.setTextUnderline(false);
            taxLabel.setTextUnderline(false);
            quantityLabel.setDrawable(null);
            productLabel.setDrawable(null);
            amountNetLabel.setDrawable(null);
            amountGrossLabel.setDrawable(null);
            taxLabel.setDrawable(null);

            selectedLabel.setTextUnderline(true);
        }
        // Any direction other than 1 draws the down arrow, including the unused 0.
        if (sortDirection == 1) {
            selectedLabel.setDrawable(UIUtility.getDrawableSafe(this, R.drawable.up));
        } else {
            selectedLabel.setDrawable(UIUtility.getDrawableSafe(this, R.drawable.down));
        }
        // onCreate passes false because onResume reloads right after it anyway; header clicks pass
        // true to reload with a wait dialog.
        if (resetScrollPos) {
            reloadData(true);
        }
    }

    public final void reloadData(boolean showWaitDialog) {
        // This local shadows the progressDialog field and stays null when no wait dialog is
        // requested, so the handler may receive null.
        SimpleAlertDialog progressDialog = null;
        if (showWaitDialog) {
            progressDialog = new SimpleAlertDialog(this);
            progressDialog.setTitle(R.string.lbl_wait);
            // With no buttons and closing disabled, the user cannot dismiss the wait dialog while
            // the load runs.
            progressDialog.setButtonLayout(0);
            progressDialog.setClosable(false);
            progressDialog.setShowProgress(true);
            progressDialog.showDialog();
        }

        // Adapters are created once, on the first load, and the same ones are kept for later
        // reloads.
        if (dataListView.getAdapter() == null) {
            TurnoverAdapter adapter = new TurnoverAdapter();
            adapter.items = new ArrayList<>();
            adapter.inflater = LayoutInflater.from(this);
            dataListView.setAdapter(adapter);
        }
        if (taxListView.getAdapter() == null) {
            taxListView.setAdapter(new TaxTurnoverAdapter(this));
        }

        // A new report is built on every load from the current filter selections and sort state,
        // so changes in the filters and headers take effect only through this method.
        ProductTurnoverReport query2 = new ProductTurnoverReport(null, filterBox.getSelectedDateInterval(), filterBox.getSelectedEntities(), sortColumn, sortDirection);
        // Both counts start at zero before the loader runs, so buildMessage adds no receipt notes
        // from a report whose counts were never set.
        query2.rowCount = 0;
        query2.totalCount = 0;
        BaseAsyncTask task = new ClosingTurnoverLoader(query2);
        ActivityResultHandler handler = new ActivityResultHandler(this, progressDialog, 0);
        task.addCallback(handler);
        task.execute();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics_productturnover);
        messageView = findViewById(R.id.messageTextView);
        TextView titleLabel = findViewById(R.id.titleTextView);
        dataListView = findViewById(R.id.dataListView);
        taxListView = findViewById(R.id.taxListView);
        filterBox = findViewById(R.id.filterBox);
        amountNetTotalLabel = findViewById(R.id.amountNetTotalLabel);
        amountNetTotalView = findViewById(R.id.amountNetTotal);
        amountGrossTotalView = findViewById(R.id.amountGrossTotal);
        closeButton = findViewById(R.id.closeBtn);
        printButton = findViewById(R.id.printBtn);
        sendButton = findViewById(R.id.sendBtn);
        exportButton = findViewById(R.id.exportBtn);
        quantityLabel = findViewById(R.id.quantityLabel);
        productLabel = findViewById(R.id.productLabel);
        amountNetLabel = findViewById(R.id.amountNetLabel);
        amountGrossLabel = findViewById(R.id.amountGrossLabel);
        taxLabel = findViewById(R.id.taxLabel);

        // Each header and button gets its own listener that differs only by its integer code, and
        // the code decides which action runs.
        quantityLabel.setOnClickListener(new ProductsHeaderClickListener(this, 0));
        productLabel.setOnClickListener(new ProductsHeaderClickListener(this, 8));
        amountNetLabel.setOnClickListener(new ProductsHeaderClickListener(this, 1));
        amountGrossLabel.setOnClickListener(new ProductsHeaderClickListener(this, 2));
        taxLabel.setOnClickListener(new ProductsHeaderClickListener(this, 3));
        closeButton.setOnClickListener(new ProductsHeaderClickListener(this, 4));
        printButton.setOnClickListener(new ProductsHeaderClickListener(this, 5));
        sendButton.setOnClickListener(new ProductsHeaderClickListener(this, 6));
        exportButton.setOnClickListener(new ProductsHeaderClickListener(this, 7));

        // Product text ascending is the initial sort; false avoids a load before the filters
        // exist.
        selectSortColumn(productLabel, TurnoverColumn.PRODUCT_TEXT, false);

        // A missing extra yields 0, and any value other than 1 or 2 also takes the default branch
        // below.
        mode = getIntent().getIntExtra("mode", 0);
        HashSet<Cashbox> cashboxes = Cashbox.loadCashboxes(false);
        DateIntervalEnum interval;
        switch (mode) {
            default:
                titleLabel.setText(getString(R.string.lbl_statisticsProductTurnover));
                String dateIntervalName = getIntent().getStringExtra("dateInterval");
                interval = DateIntervalEnum.THIS_MONTH;
                if (dateIntervalName != null) {
                    // Matches the intent's interval name against the enum constant names; if
                    // nothing matches or the extra is absent, THIS_MONTH stays selected.
                    for (DateIntervalEnum aDateInterval : DateIntervalEnum.values()) {
                        if (aDateInterval.name().equals(dateIntervalName)) {
                            interval = aDateInterval;
                        }
                    }
                }

                filterBox.showDateIntervalPicker(0, true, interval);
                filterBox.setDateIntervalChangedListener(new ProductsTurnoverCallback(this, 10));
                filterBox.addCashboxSelection(cashboxes, Cashbox.findCurrentCashbox(cashboxes), new ProductsTurnoverCallback(this, 11), new ProductsTurnoverCallback(this, 7));
                List<ProductGroup> productGroups = ProductGroup.getAll();
                productGroups.sort(ProductGroup.pool);
                filterBox.addEntitySelection(EntityType.PRODUCTGROUP, productGroups, false, null, new ProductsTurnoverCallback(this, 12));
                ArrayList<Product> products = Product.getVisible();
                // An ID of -1 means no preselection, so the product filter starts empty unless the
                // caller passed a productID.
                long productID = getIntent().getLongExtra("productID", -1);
                Product product = null;
                if (productID != -1) {
                    product = Product.getById(productID);
                }
                filterBox.addEntitySelection(EntityType.PRODUCT, products, false, product, new ProductsTurnoverCallback(this, 13));
                // Customer group and customer filters appear only for licensed counts 1 and 2,
                // with an optional preselected customer from the customerID extra.
                if (LicenseManager.getLicensedCount() == 1 || LicenseManager.getLicensedCount() == 2) {
                    ArrayList<CustomerGroup> customerGroups = CustomerGroup.getAll(false);
                    Collections.sort(customerGroups, new CustomerGroupComparator(0));
                    filterBox.addEntitySelection(EntityType.CUSTOMERGROUP, customerGroups, false, null, new ProductsTurnoverCallback(this, 0));
                    List<Customer> customers = Customer.getAllCustomers();
                    Collections.sort(customers, new SortComparator(28));
                    long customerID = getIntent().getLongExtra("customerID", -1);
                    Customer customer = null;
                    if (customerID != -1) {
                        customer = Customer.getById(customerID);
                    }
                    filterBox.addEntitySelection(EntityType.CUSTOMER, customers, false, customer, new ProductsTurnoverCallback(this, 1));
                }
                // User group and user filters need count 2 plus licensed feature 3, with an
                // optional preselected user from the userID extra.
                if (LicenseManager.getLicensedCount() == 2 && LicenseManager.hasLicensedFeature(3)) {
                    List<UserGroup> userGroups = UserGroup.getAll();
                    Collections.sort(userGroups, new SortComparator(2));
                    filterBox.addEntitySelection(EntityType.USERGROUP, userGroups, false, null, new ProductsTurnoverCallback(this, 2));
                    ArrayList<User> users = User.listUsers(false);
                    Collections.sort(users, User.ORDER);
                    long userID = getIntent().getLongExtra("userID", -1);
                    User user = null;
                    if (userID != -1) {
                        user = User.findById(userID);
                    }
                    filterBox.addEntitySelection(EntityType.USER, users, false, user, new ProductsTurnoverCallback(this, 3));
                }

                break;
            case 1:
                titleLabel.setText(getString(R.string.lbl_statisticsProductTurnoverMonthly));

                // Monthly and yearly modes only show a fixed picker and a cashbox filter with no
                // default interval; they offer no product, customer or user filters.
                filterBox.showDateIntervalPicker(2, false, null);
                filterBox.setDateIntervalChangedListener(new ProductsTurnoverCallback(this, 5));
                filterBox.addCashboxSelection(cashboxes, Cashbox.findCurrentCashbox(cashboxes), new ProductsTurnoverCallback(this, 4), new ProductsTurnoverCallback(this, 7));

                break;
            case 2:
                titleLabel.setText(getString(R.string.lbl_statisticsProductTurnoverYearly));
                filterBox.showDateIntervalPicker(1, false, null);
                filterBox.setDateIntervalChangedListener(new ProductsTurnoverCallback(this, 8));
                filterBox.addCashboxSelection(cashboxes, Cashbox.findCurrentCashbox(cashboxes), new ProductsTurnoverCallback(this, 9), new ProductsTurnoverCallback(this, 7));

                break;
        }

        // ensure the list is not cut
        int width = (int) UIUtility.pxToDp(this, UIUtility.getScreenBounds(this).width());
        // The same LayoutParams object, with weight 1 and width 0, is assigned to all five
        // headers, so on narrow screens they share the row equally; changing it later for one
        // header affects all of them.
        if (width <= 450) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) quantityLabel.getLayoutParams();
            params.weight = 1f;
            params.width = 0;
            quantityLabel.setLayoutParams(params);
            quantityLabel.setTextSizePx(UIUtility.getThemeDimensionPixelSize(this, R.attr.smallScreenWidthTextSize));
            productLabel.setLayoutParams(params);
            productLabel.setTextSizePx(UIUtility.getThemeDimensionPixelSize(this, R.attr.smallScreenWidthTextSize));
            amountNetLabel.setLayoutParams(params);
            amountNetLabel.setTextSizePx(UIUtility.getThemeDimensionPixelSize(this, R.attr.smallScreenWidthTextSize));
            amountGrossLabel.setLayoutParams(params);
            amountGrossLabel.setTextSizePx(UIUtility.getThemeDimensionPixelSize(this, R.attr.smallScreenWidthTextSize));
            taxLabel.setLayoutParams(params);
            taxLabel.setTextSizePx(UIUtility.getThemeDimensionPixelSize(this, R.attr.smallScreenWidthTextSize));
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Caches are cleared before the reload so the data reflects changes made while the screen
        // was away.
        DBManager.cleanupCaches();
        // Visibility is recomputed on each resume because the license or permissions may have
        // changed in the meantime.
        updateButtonVisibility();
        reloadData(true);
        // Registered here and removed in onPause, so sync callbacks reach this screen only while
        // it is in the foreground.
        ServiceSyncManager.setOnSyncFinishedListener(this, dataChangeListener);
    }

    @Override
    public final void onPause() {
        ServiceSyncManager.removeOnSyncFinishedListener(this, dataChangeListener);
        super.onPause();
    }

    public void onQuantityHeaderClick(View v) {
        sortByText = false;
        selectSortColumn(quantityLabel, TurnoverColumn.QUANTITY, true);
    }

    public void onProductHeaderClick(View v) {
        sortByText = true;
        selectSortColumn(productLabel, TurnoverColumn.PRODUCT_TEXT, true);
    }

    public void onAmountNetHeaderClick(View v) {
        sortByText = false;
        selectSortColumn(amountNetLabel, TurnoverColumn.AMOUNT_NET, true);
    }

    public void onAmountGrossHeaderClick(View v) {
        sortByText = false;
        selectSortColumn(amountGrossLabel, TurnoverColumn.AMOUNT_GROSS, true);
    }

    public void onTaxHeaderClick(View v) {
        sortByText = false;
        selectSortColumn(taxLabel, TurnoverColumn.TAX, true);
    }

    /**
     * The dialog is stored in the activity field, unlike the local one in reloadData, so it stays
     * reachable after this method returns. Each call submits one BackgroundTask for the given
     * button to the single-thread executor.
     */
    public static void startLoading(ProductsTurnoverActivity activity, SelectionButtonWithLabel button) {
        final SimpleAlertDialog progressDialog = new SimpleAlertDialog(activity);
        activity.progressDialog = progressDialog;
        progressDialog.setShowProgress(true);
        progressDialog.setMessageText(R.string.lbl_waitForResponse);
        progressDialog.showDialog();
        if (activity.executor == null) {
            activity.executor = Executors.newSingleThreadExecutor();
        }
        activity.executor.execute(new BackgroundTask(activity, button));
    }

    /**
     * These static bridges let outside code reach the private print and close handlers.
     */
    public static void forwardPrintClick(ProductsTurnoverActivity handler, View view) {
        handler.onPrintBtnClick(view);
    }

    public static void forwardCloseClick(ProductsTurnoverActivity handler, View view) {
        handler.onCloseBtnClick(view);
    }
}
