/*
 * A tabbed settings screen whose tab list is built in onCreate before the base class is
 * initialised. It has six tabs, or seven when the license allows the orders tab. createFragment
 * maps each tab's id to a settings fragment type and caches the result by id, so each tab's
 * fragment is built once per activity. onDestroy empties that cache and the database caches, and
 * onResume gives focus to the fragment container.
 */
package com.brideto.cashbox.view.basicsettings;

import android.os.Bundle;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;

import com.pepperm.cashbox.demo.R;

import app.notification.AccountingField;
import app.notification.TabbedActivity;

import app.model.tse.UIUtility;

import java.util.ArrayList;

import app.settings3.AndroidVersion;
import app.settings3.LicenseManager;

import app.database.DBManager;

import app.settings4.DaldaFenSettingsFragment;
import app.settings4.BasicSettingsGeneralFragment;
import app.settings4.BasicSettingsMiscFragment;
import app.settings4.BasicSettingsMoneyFragment;
import app.settings4.BasicSettingsOrdersFragment;
import app.settings4.BasicPrintingSettingsFragment;
import app.settings4.ReceiptSettingsFragment;

public class BasicSettingsActivity extends TabbedActivity {
  /**
   * Tab descriptors in display order; when the orders tab is absent, position and id differ (the
   * misc tab, id 6, then sits at position 5).
   */
  public final ArrayList<AccountingField> settingsItems = new ArrayList<>();
  /**
   * Fragments are keyed by tab id, not position; capacity 7 covers ids 0 to 6.
   */
  public final SparseArray<Fragment> fragmentCache = new SparseArray<>(7);

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    // The list is filled before super.onCreate, so its entries exist while the base class's
    // onCreate runs.
    settingsItems.add(new AccountingField(
        0,
        R.drawable.home,
        R.string.lbl_basicSettings_general_short,
        R.drawable.home,
        R.string.lbl_basicSettings_general));
    settingsItems.add(new AccountingField(
        1,
        R.drawable.payed,
        R.string.lbl_basicSettings_money_short,
        R.drawable.payed,
        R.string.lbl_basicSettings_money));
    settingsItems.add(new AccountingField(
        2,
        R.drawable.print,
        R.string.lbl_basicSettings_receipts_short,
        R.drawable.print,
        R.string.lbl_basicSettings_receipts));
    settingsItems.add(new AccountingField(
        3,
        R.drawable.printer,
        R.string.lbl_basicSettings_printing_short,
        R.drawable.printer,
        R.string.lbl_basicSettings_printing));
    settingsItems.add(new AccountingField(
        4,
        R.drawable.report_lock,
        R.string.lbl_basicSettings_daldafen_short,
        R.drawable.report_lock,
        R.string.lbl_basicSettings_daldafen));
    // The orders tab (id 5) is added only when the license version is at least 4.3 and the
    // licensed count is exactly 2; otherwise six tabs remain.
    if (LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_4_3)
        && LicenseManager.getLicensedCount() == 2) {
      settingsItems.add(new AccountingField(
          5,
          R.drawable.booking,
          R.string.lbl_basicSettings_orders_short,
          R.drawable.booking,
          R.string.lbl_basicSettings_orders));
    }
    settingsItems.add(new AccountingField(
        6,
        R.drawable.settings,
        R.string.lbl_basicSettings_misc_short,
        R.drawable.settings,
        R.string.lbl_basicSettings_misc));

    super.onCreate(savedInstanceState);

    applyTitle(getText(R.string.lbl_basicSettings));
    // titleIcon is always assigned, but it is only applied and tinted to the title's current text
    // colour when titleView exists.
    titleIcon = UIUtility.getDrawableSafe(this, R.drawable.settings);
    if (titleView != null) {
      titleView.setCompoundDrawables(titleIcon, null, null, null);
      titleView.setDrawableColor(titleView.getCurrentTextColor());
    }
  }

  @Override
  public final int getTabCount() {
    return (settingsItems.size());
  }

  @Override
  public final AccountingField getTabInfo(int position) {
    return (settingsItems.get(position));
  }

  @Override
  public final Fragment createFragment(int position) {
    int tabType = settingsItems.get(position).id;
    // On a cache miss a fragment is created and stored, so revisiting a tab returns the same
    // instance.
    Fragment result = fragmentCache.get(tabType, null);
    if (result == null) {
      switch (tabType) {
        case 0:
          result = new BasicSettingsGeneralFragment();
          break;
        case 1:
          result = new BasicSettingsMoneyFragment();
          break;
        case 2:
          result = new ReceiptSettingsFragment();
          break;
        case 3:
          result = new BasicPrintingSettingsFragment();
          break;
        case 5:
          result = new BasicSettingsOrdersFragment();
          break;
        case 6:
          result = new BasicSettingsMiscFragment();
          break;
        case 4:
          result = new DaldaFenSettingsFragment();
          break;
        // Ids with no dedicated screen get an empty Fragment, which is cached like the others.
        default:
          result = new Fragment();
          break;
      }
      fragmentCache.put(tabType, result);
    }
    return (result);
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();
    // Emptying the cache stops this activity from holding fragments past its destruction.
    fragmentCache.clear();
    DBManager.cleanupCaches();
  }

  @Override
  public final void onResume() {
    super.onResume();
    findViewById(R.id.fragmentContainer).requestFocus();
  }
}
