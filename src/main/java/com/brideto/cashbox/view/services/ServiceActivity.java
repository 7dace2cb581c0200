/*
 * Builds a tabbed services screen on TabbedActivity. The base class gets the count and tab info
 * from the tabs list, and calls createFragment by position. createFragment maps the tab's id, not
 * its position, to a fragment class and caches the result in a SparseArray keyed by that id, so
 * each tab's fragment is built once per activity. onCreate adds three tabs with ids 0, 2 and 4.
 * onDestroy empties the fragment cache and clears the database caches.
 */
package com.brideto.cashbox.view.services;

import android.os.Bundle;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;

import app.database.DBManager;
import app.notification.AccountingField;
import app.notification.TabbedActivity;
import app.services.account.ServiceAccountFragment;
import app.services.account.ServiceDeviceListFragment;
import app.services.account.ServicesConfigFragment;
import app.services.account.ServicesInfoFragment;
import app.services.account.ServicesSyncFragment;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;

public class ServiceActivity extends TabbedActivity {


    /**
     * The position in this list is the tab index; the id of each AccountingField selects the
     * fragment in createFragment.
     */
    public final ArrayList<AccountingField> tabs = new ArrayList();

    /**
     * Keyed by tab id, mapping each id to the Fragment built for it. The 4 is only the initial
     * capacity.
     */
    public final SparseArray fragmentCache = new SparseArray(4);


    // Fragments are created on first use and cached by tab id.
    @Override
    public final Fragment createFragment(int position) {
        // Example: position 1 holds the tab with id 2, so a ServiceDeviceListFragment is built on
        // first use and then returned from the cache.
        int tabId = ((AccountingField) tabs.get(position)).id;
        Fragment fragment = (Fragment) fragmentCache.get(tabId, (Object) null);
        if (fragment != null) {
            return fragment;
        }
        switch (tabId) {
            case 0:
                ServicesConfigFragment servicesConfigFragment = new ServicesConfigFragment();
                fragment = servicesConfigFragment;
                break;
            case 1:
                ServiceAccountFragment serviceAccountFragment = new ServiceAccountFragment();
                fragment = serviceAccountFragment;
                break;
            case 2:
                ServiceDeviceListFragment serviceDeviceListFragment = new ServiceDeviceListFragment();
                fragment = serviceDeviceListFragment;
                break;
            case 3:
                ServicesSyncFragment servicesSyncFragment = new ServicesSyncFragment();
                fragment = servicesSyncFragment;
                break;
            case 4:
                ServicesInfoFragment servicesInfoFragment = new ServicesInfoFragment();
                fragment = servicesInfoFragment;
                break;
            // An unknown id gets a plain empty Fragment, which is cached like the rest.
            default:
                fragment = new Fragment();
                break;
        }
        fragmentCache.put(tabId, fragment);
        return fragment;
    }

    @Override
    public final AccountingField getTabInfo(int position) {
        return (AccountingField) this.tabs.get(position);
    }

    @Override
    public final int getTabCount() {
        return this.tabs.size();
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The tabs are filled before super.onCreate, so the list is complete whenever the base
        // class reads getTabCount or getTabInfo.
        tabs.add(new AccountingField(0, R.drawable.networktraffic, R.string.lbl_servicesSyncTitle, 0, 0));
        tabs.add(new AccountingField(2, R.drawable.device, R.string.lbl_servicesAccountDevicesTitle, 0, 0));
        tabs.add(new AccountingField(4, R.drawable.info, R.string.lbl_info, 0, 0));
        super.onCreate(savedInstanceState);
        applyTitle(getText(R.string.lbl_services));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The cached fragment references are dropped together with the activity.
        fragmentCache.clear();
        DBManager.cleanupCaches();
    }


}
