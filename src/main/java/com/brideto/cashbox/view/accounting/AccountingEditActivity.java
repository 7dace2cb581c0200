/*
 * A tabbed, dialog-style screen for editing accounting rules in five account categories. onCreate
 * sets two base-class fields before super.onCreate. It then sizes and styles the root layout as a
 * 600 dp wide panel and loads the chart named by the accounting-system setting. It titles the
 * screen with that chart's label and adds a reset button, plus a simulation button when
 * permissions allow. The tab callbacks read the static tabItems table. createFragment hands every
 * tab the same AccountingRulesFragment, switching its accountType each time. onDestroy drops that
 * shared fragment and clears the database caches.
 */
package com.brideto.cashbox.view.accounting;

import app.group.PermissionAction;
import app.group.PermissionKey;
import app.group.User;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pepperm.cashbox.demo.R;

import transactions.AccountingEntryCollector;

import app.notification.AccountingField;
import app.notification.TabbedActivity;

import app.log.AppLogger;

import app.model.tse.UIUtility;

import app.settings3.Conversions;
import app.settings3.SettingKey;

import app.accounting.rules.AccountingEditActionListener;
import app.accounting.rules.AccountingRulesFragment;

import app.database.DBManager;

public class AccountingEditActivity extends TabbedActivity {
  /**
   * Five tab descriptors whose array index equals the id given as the first constructor argument;
   * createFragment reads that id to choose the account type.
   */
  public static final AccountingField[] tabItems;
  /**
   * One fragment shared by all tabs; it is null until the first createFragment call and again
   * after onDestroy.
   */
  public AccountingRulesFragment fragment = null;

  static {
    tabItems = new AccountingField[5];
    tabItems[0] = new AccountingField(
        0,
        R.drawable.payed,
        R.string.lbl_accountingFinancialAccounts,
        0,
        R.string.lbl_accountingFinancialAccounts);
    tabItems[1] = new AccountingField(
        1,
        R.drawable.product,
        R.string.lbl_accountingRevenueAccountsShort,
        0,
        R.string.lbl_accountingRevenueAccounts);
    tabItems[2] = new AccountingField(
        2,
        R.drawable.coupon,
        R.string.lbl_accountingCouponsAndPayablesShort,
        0,
        R.string.lbl_accountingCouponsAndPayables);
    tabItems[3] = new AccountingField(
        3,
        R.drawable.money,
        R.string.lbl_accountingExpenseAccountsShort,
        0,
        R.string.lbl_accountingExpenseAccounts);
    tabItems[4] = new AccountingField(
        4,
        R.drawable.dots,
        R.string.lbl_accountingOtherAccounts,
        0,
        R.string.lbl_accountingOtherAccounts);
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    // Both fields are assigned before super.onCreate, so they are already set while the base
    // class's onCreate runs.
    useLocalTheme = true;
    layoutRes = R.layout.activity_tabbed_base_dialog;

    super.onCreate(savedInstanceState);

    // rootLayout is only touched after super.onCreate; 600 dp is converted to pixels for the
    // device density, and the height fills the parent.
    int dialogWidth =
        UIUtility.dpToPxWithContext(this, 600);
    ViewGroup.LayoutParams layoutParams = rootLayout.getLayoutParams();
    layoutParams.width = dialogWidth;
    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
    rootLayout.setLayoutParams(layoutParams);

    int[] attrs = new int[] { R.attr.dialogBackgroundDrawable };
    // Stays 0 if the styled-attribute lookup throws, and getDrawableSafe then receives 0.
    int dialogBackgroundDrawableId = 0;
    // try-with-resources closes the TypedArray once the resource id has been read.
    try (TypedArray ta = obtainStyledAttributes(attrs)) {
      dialogBackgroundDrawableId = ta.getResourceId(0, 0);
    } catch (Exception e) {
      AppLogger.wtfSpeedy("UIUtility.getColorStateList: ", e);
    }
    rootLayout.setBackground(UIUtility.getDrawableSafe(this, dialogBackgroundDrawableId));

    int padding = UIUtility.getThemeDimensionPixelSize(this, R.attr.dialogBorderWidth);
    rootLayout.setPadding(padding, padding, padding, padding);

    // The chart id comes from the stored system name and is loaded before the title is built, so
    // the label in parentheses matches the loaded chart.
    String systemName = SettingKey.ACCOUNTING_SYSTEM.getStringValue();
    int chart = Conversions.chartFromName(systemName);
    AccountingEntryCollector.loadChart(chart);

    applyTitle(getString(R.string.lbl_accountingSystemAdjust)
        + " (" + getString(Conversions.labelResForChart(chart)) + ")");

    // The reset button is always added with listener action 0; the simulation button uses action
    // 1.
    addTabButton(R.string.lbl_reset, R.drawable.delete, new AccountingEditActionListener(this, 0));

    // The simulation button appears only when the current user has all three permissions (edit,
    // simulation and export); lacking any one of them hides it.
    if (User.currentUser().hasPermission(PermissionKey.ACCOUNTING_EDIT, PermissionAction.ALLOWED)
        && User.currentUser().hasPermission(PermissionKey.ACCOUNTING_SIMULATION, PermissionAction.ALLOWED)
        && User.currentUser().hasPermission(PermissionKey.ACCOUNTING_EXPORT, PermissionAction.ALLOWED)) {
      addTabButton(R.string.lbl_simulation, R.drawable.play, new AccountingEditActionListener(this, 1));
    }
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();
    // Clearing the reference makes a later createFragment call build a new fragment instead of
    // reusing the destroyed one.
    fragment = null;
    DBManager.cleanupCaches();
  }

  @Override
  public final int getTabCount() {
    return (tabItems.length);
  }

  @Override
  public final AccountingField getTabInfo(int position) {
    // No range check: positions outside 0..4 throw ArrayIndexOutOfBoundsException.
    return (tabItems[position]);
  }

  @Override
  public final Fragment createFragment(int position) {
    int tabType = tabItems[position].id;

    if (fragment == null) {
      fragment = new AccountingRulesFragment();
    }
    // the tab type maps to the account type shown by the shared fragment
    int accountType = 3;
    // Example: tab id 1 gives accountType 1, and tab id 3 gives 2; an id outside 0..4 keeps the
    // default 3.
    switch (tabType) {
      case 0:
        accountType = 3;
        break;
      case 1:
        accountType = 1;
        break;
      case 2:
        accountType = 4;
        break;
      case 3:
        accountType = 2;
        break;
      case 4:
        accountType = 5;
        break;
    }

    // The same instance is retargeted and refreshed on every call, so it shows whichever tab was
    // requested last.
    fragment.accountType = accountType;
    fragment.updateViews();

    return (fragment);
  }

}
