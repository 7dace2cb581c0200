/*
 * Lists coupons in a grid with sortable column headers and a filter box made of search text, a
 * coupon-product selection and a zero-amount switch. Header clicks, every onResume and a confirmed
 * coupon creation call reloadCoupons. That method builds a CouponOverviewReport from the current
 * filter and the shared sortField/sortState, and runs it in an ActionRunnable background task. Its
 * ActivityResultHandler callback also receives the optional wait dialog. A sync-finished listener
 * is registered in onResume and removed in onPause.
 */
package com.brideto.cashbox.view.statistics.coupons;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import app.services.account.ActionTask;
import app.notification.ThemedActivity;
import app.settings3.AndroidVersion;
import app.settings3.EntityType;
import app.settings3.LicenseManager;
import app.settings3.SelectableItem;
import couponview.ActionRunnable;
import couponview.ConfirmCallback;
import app.ui.coupons.CouponListAdapter;
import couponview.CouponOverviewAction;
import app.database.DBManager;
import app.handlers.ActivityResultHandler;
import app.helper.DbUtility;
import app.dialogs.ItemClickListener;
import app.product.Product;
import app.product.ProductType;
import app.report.timerecords.CouponColumn;
import app.report.timerecords.CouponOverviewReport;
import app.printing.ReportPrintTask;
import app.sync.ServiceSyncManager;
import app.async.BaseAsyncTask;
import app.ui.usergroups.ToggleCheckedListener;
import app.model.tse.SimpleAlertDialog;
import app.model.tse.UIUtility;
import app.group.PermissionAction;
import app.group.PermissionKey;
import app.group.User;

import com.brideto.cashbox.view.coupons.CouponCreateActivity;
import com.brideto.cashbox.view.general.FilterSelectionBox;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;
import java.util.Collection;

public class CouponOverviewActivity extends ThemedActivity {

  public TextView amountNetTotalLabel;
  public TextView amountNetTotal;
  public TextView countTotalLabel;
  public TextView countTotal;
  public GridView dataListView;
  public FilterSelectionBox filterBox;
  public ButtonWithScaledImage closeButton;
  public ButtonWithScaledImage printButton;
  public ButtonWithScaledImage couponNumberLabel;
  public ButtonWithScaledImage validityLabel;
  public ButtonWithScaledImage amountLabel;
  public ButtonWithScaledImage createButton;
  public ButtonWithScaledImage sendButton;
  public ButtonWithScaledImage exportButton;
  /**
   * Print clicks are ignored while this is null.
   */
  public CouponOverviewReport printData;

  // 1 and 2 are the two sort directions of sortField
  public int sortState = 0;
  /**
   * Null only until onCreate selects the coupon-number column; each reload passes it, together
   * with sortState, into the report.
   */
  public CouponColumn sortField = null;
  public boolean showZeroAmountEntries = false;

  /**
   * One instance is kept in a field so that onPause removes exactly the listener that onResume
   * registered.
   */
  public final ConfirmCallback printListener = new ConfirmCallback(this);

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_statistics_couponoverview);

    filterBox = (FilterSelectionBox) findViewById(R.id.filterBox);
    dataListView = (GridView) findViewById(R.id.dataListView);
    amountNetTotalLabel = (TextView) findViewById(R.id.amountNetTotalLabel);
    amountNetTotal = (TextView) findViewById(R.id.amountNetTotal);
    countTotalLabel = (TextView) findViewById(R.id.countTotalLabel);
    countTotal = (TextView) findViewById(R.id.countTotal);
    closeButton = (ButtonWithScaledImage) findViewById(R.id.closeBtn);
    printButton = (ButtonWithScaledImage) findViewById(R.id.printBtn);
    sendButton = (ButtonWithScaledImage) findViewById(R.id.sendBtn);
    exportButton = (ButtonWithScaledImage) findViewById(R.id.exportBtn);
    createButton = (ButtonWithScaledImage) findViewById(R.id.createBtn);

    // the index selects the action the listener performs
    closeButton.setOnClickListener(new CouponOverviewAction(this, 0));
    printButton.setOnClickListener(new CouponOverviewAction(this, 1));
    sendButton.setOnClickListener(new CouponOverviewAction(this, 2));
    exportButton.setOnClickListener(new CouponOverviewAction(this, 3));
    createButton.setOnClickListener(new CouponOverviewAction(this, 4));

    couponNumberLabel = (ButtonWithScaledImage) findViewById(R.id.couponNumberLabel);
    validityLabel = (ButtonWithScaledImage) findViewById(R.id.validityLabel);
    amountLabel = (ButtonWithScaledImage) findViewById(R.id.amountLabel);
    couponNumberLabel.setOnClickListener(new CouponOverviewAction(this, 5));
    validityLabel.setOnClickListener(new CouponOverviewAction(this, 6));
    amountLabel.setOnClickListener(new CouponOverviewAction(this, 7));
    // Sets the initial sort to coupon number (state 1, up arrow) without reloading, because
    // onResume follows onCreate and performs the first load.
    toggleSortOrder(couponNumberLabel, CouponColumn.NUMBER, false);

    filterBox.setSearchFieldVisible(true);
    filterBox.setSearchFieldUpdateListener(new ActionTask(2, this));
    ArrayList couponProducts = Product.getAllOfType(ProductType.COUPON);
    // productID is optional. A missing extra yields -1, and then no product is preselected in the
    // filter.
    long initialProductId = getIntent().getLongExtra("productID", -1L);
    Product initialProduct = initialProductId != -1L ? Product.getById(initialProductId) : null;
    filterBox.addEntitySelection(EntityType.PRODUCT, couponProducts, false, initialProduct, new ConfirmCallback(this));
    filterBox.addSwitch(DbUtility.resolveResourceString(getResources(), R.string.lbl_showZeroAmountEntries),
        showZeroAmountEntries, new ToggleCheckedListener(7, this));

    dataListView.setOnItemClickListener(new ItemClickListener(9, this));
    dataListView.setAdapter(new CouponListAdapter(this));
  }

  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
    super.onActivityResult(requestCode, resultCode, returnedIntent);
    // Request code 1 is the one used by onCreateBtnClick, so only a confirmed coupon creation
    // triggers a reload; a cancelled result leaves the list unchanged.
    if(requestCode == 1 && resultCode == Activity.RESULT_OK) {
      reloadCoupons(true);
    }
  }

  @Override
  public final void onResume() {
    super.onResume();

    DBManager.cleanupCaches();
    refreshButtonVisibility();

    reloadCoupons(true);

    ServiceSyncManager.setOnSyncFinishedListener(this, printListener);
  }

  public final void refreshButtonVisibility() {
    // Totals, print and send appear only when the licence count is 2 and the licence version is at
    // least 4.0. Otherwise they are hidden, and so is export.
    if(LicenseManager.getLicensedCount() == 2 && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_4_0)) {
      amountNetTotalLabel.setVisibility(View.VISIBLE);
      amountNetTotal.setVisibility(View.VISIBLE);
      countTotalLabel.setVisibility(View.VISIBLE);
      countTotal.setVisibility(View.VISIBLE);
      printButton.setVisibility(View.VISIBLE);
      sendButton.setVisibility(View.VISIBLE);
      // On tablets the buttons lose their captions and export is hidden. Elsewhere they get string
      // labels, and export is shown only with the data-export permission.
      if(isTablet()) {
        closeButton.setText(null);
        printButton.setText(null);
        sendButton.setText(null);
        createButton.setText(null);

        exportButton.setVisibility(View.GONE);
      } else {
        closeButton.setText(R.string.lbl_close);
        printButton.setText(R.string.lbl_print);
        sendButton.setText(R.string.lbl_send);
        createButton.setText(R.string.lbl_create);

        if(User.currentUser().hasPermission(PermissionKey.DATA_EXPORT, PermissionAction.ALLOWED)) {
          exportButton.setVisibility(View.VISIBLE);
        }
      }
    } else {
      amountNetTotalLabel.setVisibility(View.GONE);
      amountNetTotal.setVisibility(View.GONE);
      countTotalLabel.setVisibility(View.GONE);
      countTotal.setVisibility(View.GONE);
      printButton.setVisibility(View.GONE);
      sendButton.setVisibility(View.GONE);
      exportButton.setVisibility(View.GONE);
    }
  }

  @Override
  public final void onPause() {

    // Removed before super.onPause, mirroring the registration in onResume, so the listener is
    // registered only while the screen is resumed.
    ServiceSyncManager.removeOnSyncFinishedListener(this, printListener);

    super.onPause();
  }

  public void onCloseBtnClick(View view) {
    // confirmClose decides the outcome: the screen finishes only when it returns false, and a true
    // result leaves it open.
    boolean refreshRequested = confirmClose(true);
    if(!refreshRequested) {
      finish();
    }
  }

  public void onPrintBtnClick(View view) {
    if(printData != null) {
      ReportPrintTask.printReport(this, printData, null);
    }
  }

  /**
   * Request code 1 ties the result back to the check in onActivityResult.
   */
  public void onCreateBtnClick(View view) {
    Intent intent = new Intent(this, CouponCreateActivity.class);
    startActivityForResult(intent, 1);
  }

  public void onCouponNumberHeaderClick(View v) {
    toggleSortOrder(couponNumberLabel, CouponColumn.NUMBER, true);
  }

  public void onValidityHeaderClick(View v) {
    toggleSortOrder(validityLabel, CouponColumn.VALIDITY_DATE, true);
  }

  public void onAmountHeaderClick(View v) {
    toggleSortOrder(amountLabel, CouponColumn.AMOUNT, true);
  }

  /**
   * Clicking the active column flips the state between 1 and 2; a new column starts at 1 and moves
   * the underline there. For example, NUMBER at 1 clicked again becomes 2 with a down arrow, and
   * clicking AMOUNT then gives AMOUNT at 1, with the number header cleared.
   */
  public final void toggleSortOrder(ButtonWithScaledImage button, CouponColumn column, boolean reloadNow) {
    if(sortField == column) {
      sortState = sortState == 1 ? 2 : 1;
    }
    else {
      sortField = column;
      sortState = 1;

      // All three headers are cleared because the previous sort column is not tracked separately;
      // only the chosen button is decorated afterwards.
      couponNumberLabel.setTextUnderline(false);
      validityLabel.setTextUnderline(false);
      amountLabel.setTextUnderline(false);

      couponNumberLabel.setDrawable(null);
      validityLabel.setDrawable(null);
      amountLabel.setDrawable(null);

      button.setTextUnderline(true);
    }

    // State 1 shows the up arrow and any other state shows the down arrow.
    Drawable imageDrawable = UIUtility.getDrawableSafe(this, sortState == 1 ? R.drawable.up : R.drawable.down);
    button.setDrawable(imageDrawable);

    if(reloadNow) {
      reloadCoupons(true);
    }
  }

  public final void reloadCoupons(boolean showWaitDialog) {

    // When showWaitDialog is false the dialog stays null, and null is what the result handler
    // receives.
    SimpleAlertDialog dialog = null;
    if(showWaitDialog) {
      dialog = new SimpleAlertDialog(this);
      dialog.setTitle(R.string.lbl_wait);
      dialog.dismissAfter(0);
      dialog.setProgressVisible(false);
      dialog.setIndeterminateVisible(true);
      dialog.showDialog();
    }

    Collection<SelectableItem> selectedProducts = filterBox.getSelectedEntities();
    // The report captures the search text, the selected products, the zero-amount switch, and the
    // sort column and state as they are at call time. Any later change needs another reload to
    // take effect.
    CouponOverviewReport overviewReport = new CouponOverviewReport(filterBox.getSearchFieldContent(), selectedProducts,
        showZeroAmountEntries, sortField, sortState);

    BaseAsyncTask asyncTask = new ActionRunnable(overviewReport);
    asyncTask.addCallback(new ActivityResultHandler(this, dialog, 4));
    asyncTask.execute();
  }
}
