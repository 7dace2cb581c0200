/*
 * Settings screen with one tab per peripheral type, built from a license-dependent list of tab
 * descriptors. onCreate fills that list before calling the TabbedActivity superclass, and
 * getTabCount and getTabInfo serve it to the superclass. createFragment turns a tab position into
 * the descriptor's id, builds the matching settings fragment on first use and caches it by id.
 * onDestroy drops the cache and calls DBManager.cleanupCaches.
 */
package com.brideto.cashbox.view.peripherals;

import android.graphics.drawable.Drawable;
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

import ui.peripherals.CustomerDisplayFragment;
import ui.peripherals.TorraTecFragment;
import ui.peripherals.DigitalReceiptFragment;
import ui.peripherals.KeyboardSettingsFragment;
import ui.peripherals.NfcSensorSettingsFragment;
import ui.peripherals.PagerSystemFragment;
import ui.peripherals.ScalePeripheralFragment;
import ui.peripherals.ScannerSettingsFragment;

import app.database.DBManager;

public class PeripheralActivity extends TabbedActivity {
    /**
     * Tab descriptors in display order. List position is the tab position, while each descriptor's
     * id picks the fragment type, so positions shift when a licensed tab is left out.
     */
    public final ArrayList items = new ArrayList();
    /**
     * Fragments keyed by descriptor id, sized for the eight ids 0 to 7 handled in createFragment.
     */
    public final SparseArray fragmentCache = new SparseArray(8);

    @Override
    public final Fragment createFragment(int position) {
        // The position is turned into a descriptor id first. Without the scale tab, position 2
        // holds id 3 and yields ScannerSettingsFragment.
        int pos = ((AccountingField)this.items.get(position)).id;
        Fragment fragment = (Fragment)this.fragmentCache.get(pos, (Object)null);
        if (fragment == null) {
            switch(pos) {
            case 0:
                fragment = new KeyboardSettingsFragment();
                break;
            case 1:
                fragment = new CustomerDisplayFragment();
                break;
            case 2:

                fragment = new ScalePeripheralFragment();

                break;
            case 3:
                fragment = new ScannerSettingsFragment();
                break;
            case 4:
                fragment = new NfcSensorSettingsFragment();
                break;
            case 5:

                    fragment = new TorraTecFragment();

                break;
            case 6:
                fragment = new PagerSystemFragment();
                break;
            case 7:
                fragment = new DigitalReceiptFragment();
                break;
            default:
                // An id outside 0 to 7 gets an empty Fragment, which is cached like the others.
                fragment = new Fragment();
            }

            this.fragmentCache.put(pos, fragment);
        }

        return (Fragment)fragment;
    }

    @Override
    public final AccountingField getTabInfo(int position) {
        return (AccountingField)this.items.get(position);
    }

    @Override
    public final int getTabCount() {
        return this.items.size();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Items are added before super.onCreate so the list is complete while the superclass's
        // onCreate runs.
        this.items.add(new AccountingField(0, R.drawable.keyboard, R.string.lbl_keyboard, R.drawable.keyboard, R.string.lbl_keyboard));
        this.items.add(new AccountingField(1, R.drawable.display, R.string.lbl_customerDisplay, R.drawable.display, R.string.lbl_customerDisplay));

            // Ids 2 and 5 need license version 3.7 or later plus their own licensed feature. Id 7
            // needs version 4.0 or later and a licensed count of exactly 2.
            if (LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_7) && LicenseManager.hasLicensedFeature(2)) {

                this.items.add(new AccountingField(2, R.drawable.scale, R.string.lbl_scale, R.drawable.scale, R.string.lbl_scale));

        }
            this.items.add(new AccountingField(3, R.drawable.barcode, R.string.lbl_barcodescanner, R.drawable.barcode, R.string.lbl_barcodescanner));
            this.items.add(new AccountingField(4, R.drawable.nfc, R.string.lbl_nfcsensor, R.drawable.nfc, R.string.lbl_nfcsensor));

            if (LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_7) && LicenseManager.hasLicensedFeature(3)) {
                this.items.add(new AccountingField(5, R.drawable.key, R.string.lbl_torratec, R.drawable.key, R.string.lbl_torratec));
            }
            this.items.add(new AccountingField(6, R.drawable.call, R.string.lbl_pagerSystem, R.drawable.call, R.string.lbl_pagerSystem));

        if (LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_4_0) && LicenseManager.getLicensedCount() == 2) {
            this.items.add(new AccountingField(7, R.drawable.report, R.string.lbl_digitalReceipts, R.drawable.report, R.string.lbl_digitalReceipts));
        }

        super.onCreate(savedInstanceState);
        this.applyTitle(this.getText(R.string.lbl_peripheralDevices));
        this.titleIcon = UIUtility.getDrawableSafe(this, R.drawable.device);
        // titleView may be null, so the icon is set and tinted to the title's text color only when
        // the view exists.
        if (this.titleView != null) {
            this.titleView.setCompoundDrawables(this.titleIcon, (Drawable)null, (Drawable)null, (Drawable)null);
            this.titleView.setDrawableColor(this.titleView.getCurrentTextColor());
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Releases the cached fragment references together with the shared database caches once
        // the activity is gone.
        this.fragmentCache.clear();
        DBManager.cleanupCaches();
    }
}
