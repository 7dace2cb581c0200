/*
 * Keeps a driver spinner, an address label and an address field in step. setDriverList fills the
 * spinner through the inner adapter, and each selection made through setSelectedDriver or
 * setDriverList ends in refreshDriverInfo, which rebuilds the driver's configuration dialog by
 * reflection and decides whether the address row is shown and whether it is typed into or filled
 * in by a dialog. The address lives in two fields, address as stored or picked and inputText as
 * shown, and getSelectedAddress and isChanged choose between them by whether a device dialog
 * exists. The changed flag gathers driver switches and confirmed picks until a resetChanged call
 * clears it, and setDriverList must come before selecting by id, since lookups search only the
 * current list.
 */
package com.brideto.cashbox.view.general;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brideto.cashbox.model.devices.customerdisplay.DialogDismissListener;
import com.brideto.devicedriverlib.drivers.DeviceDriverBase;
import com.brideto.devicedriverlib.drivers.DriverType;
import com.brideto.devicedriverlib.printer.PrinterDriverNetworkPrintServer_ConfigDialog;

import app.dialogs.ActivityTextWatcher;
import app.log.AppLogger;
import app.notification.DeviceDialogClickListener;
import app.pelsavio.CallbackDispatcher;
import app.notification.ZeroPaddingAdapter;

/**
 * Picks a device driver from a list of driver types and, for drivers that need one, the device
 * address: the address row opens the driver's own configuration dialog (e.g. a Bluetooth or USB
 * device list), whose OK result becomes the address. Tracks whether the user changed either.
 */
public class DeviceDriverSelection extends LinearLayout {

    /** Number of selections created so far. */
    public static int instanceCount = 0;

    public final SpinnerWithLabel driverSpinner;
    public final TextView addressLabelView;
    /** The address; typed in for drivers without an address dialog, else filled in by it. */
    public final EditText addressView;
    /**
     * Starts empty, so the spinner has no rows and any id lookup finds nothing until setDriverList
     * is called.
     */
    public DriverType[] drivers = new DriverType[0];
    public AdapterView.OnItemSelectedListener onItemSelectedListener;
    public DeviceDriverBase driverConfigDialog;
    public PrinterDriverNetworkPrintServer_ConfigDialog printServerConfigDialog;
    /**
     * Kept in raw form; with a device dialog, showAddress renders it through the dialog's
     * convertToHumanReadable.
     */
    public String address = "";
    /** The address text as last typed in or shown. */
    public String inputText = "";
    public boolean addressSelected = false;
    /**
     * Set by a later driver switch or a flagged address pick; cleared only by the calls taking
     * resetChanged.
     */
    public boolean changed = false;
    /**
     * The driver the current dialog was built for; null until the first refresh, so that refresh
     * does not count as a change.
     */
    private DriverType configuredDriver;

    public DeviceDriverSelection(Context context, AttributeSet attrs) {
        super(context, attrs);
        instanceCount++;
        setOrientation(VERTICAL);
        driverSpinner = new SpinnerWithLabel(context, null);
        driverSpinner.setAdapter(new DriverAdapter());
        driverSpinner.setOnItemSelectedListener(new CallbackDispatcher(0, this));
        addView(driverSpinner, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addressLabelView = new TextView(context);
        addView(addressLabelView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addressView = new EditText(context);
        addressView.setSingleLine(true);
        addressView.addTextChangedListener(new ActivityTextWatcher(6, this));
        addView(addressView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Brings the address row and dialog in line with whatever the spinner reports before any
        // driver list is given.
        refreshDriverInfo();
    }

    /**
     * Reads the outer drivers array on every call, so swapping the array and notifying is enough
     * to refresh the spinner.
     */
    private final class DriverAdapter extends ZeroPaddingAdapter {
        @Override
        public int getCount() {
            return drivers.length;
        }

        @Override
        public Object getItem(int position) {
            return drivers[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused only when it is a TextView; anything else is replaced by a
            // new one.
            TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
            view.setText(drivers[position].getDescription());
            return view;
        }
    }

    public void setDriverList(DriverType[] driverList) {
        drivers = driverList;
        driverSpinner.getAdapter().notifyDataSetChanged();
        // Rebuilds the dialog and address row for the driver now selected from the new list, and
        // counts a change if it differs from the previous driver.
        refreshDriverInfo();
    }

    public void setDriverSelectListener(AdapterView.OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }

    public void setDriverLabelText(String text) {
        driverSpinner.setLabelText(text);
    }

    public void setAddressLabelText(String text) {
        addressLabelView.setText(text);
    }

    // ---- driver -----------------------------------------------------------------------------

    /** The selected driver type, or null; resetChanged clears the change tracking. */
    public DriverType getSelectedDriver(boolean resetChanged) {
        Object item = driverSpinner.findSelectedItem(false);
        if (resetChanged) {
            changed = false;
        }
        return (DriverType) item;
    }

    public DriverType getSelectedItem(boolean resetChanged) {
        return getSelectedDriver(resetChanged);
    }

    public DriverType findSelectedItem(boolean resetChanged) {
        return getSelectedDriver(resetChanged);
    }

    /** Selects the driver with the given id (no driver for an unknown one), without notifying. */
    public void setSelectedDriver(String driverId) {
        int position = -1;
        for (int i = 0; i < drivers.length; i++) {
            // A null driverId never matches and leaves position -1; with duplicate ids the first
            // entry wins.
            if (drivers[i].getDriverId().equals(driverId)) {
                position = i;
                break;
            }
        }
        driverSpinner.setSelectedPosition(position, false, true);
        // As the spinner is not notified, this refresh is what rebuilds the dialog and address
        // row; a switch to a different driver sets changed.
        refreshDriverInfo();
    }

    public void setSelectedDriver(String driverId, boolean resetChanged) {
        setSelectedDriver(driverId);
        // The reset comes after selecting because the refresh above may just have set changed.
        if (resetChanged) {
            changed = false;
        }
    }

    /**
     * These aliases, down to selectDriverById, all delegate to setSelectedDriver(String) and never
     * reset the change flag.
     */
    public void setDriverId(String driverId) {
        setSelectedDriver(driverId);
    }

    public void setDriverKey(String driverId) {
        setSelectedDriver(driverId);
    }

    public void setDriverType(String driverId) {
        setSelectedDriver(driverId);
    }

    public void selectDriver(String driverId) {
        setSelectedDriver(driverId);
    }

    public void selectDriverById(String driverId) {
        setSelectedDriver(driverId);
    }

    public boolean hasSelection() {
        return getSelectedDriver(false) != null;
    }

    public boolean hasDriverSelected() {
        return hasSelection();
    }

    // ---- address ----------------------------------------------------------------------------

    /** The address picked for the driver ("" when the driver needs none). */
    public String getSelectedAddress(boolean resetChanged) {
        if (resetChanged) {
            changed = false;
        }
        DriverType driver = getSelectedDriver(false);
        // No driver, or one that needs no address, yields "" whatever is stored or typed.
        if (driver == null || !driver.requiresAddress()) {
            return "";
        }
        // Without a dialog a resetting read commits the typed text into address, so isChanged's
        // text comparison turns false afterwards.
        if (resetChanged && driverConfigDialog == null) {
            address = inputText;
        }
        // With a device dialog the stored address is returned; without one the typed text, even
        // when not yet committed.
        return driverConfigDialog != null ? address : inputText;
    }

    public String getAddress(boolean resetChanged) {
        return getSelectedAddress(resetChanged);
    }

    public String findAddress(boolean resetChanged) {
        return getSelectedAddress(resetChanged);
    }

    public void setSelectedAddress(String newAddress) {
        // Null becomes "" so showAddress can call isEmpty on it and isChanged never compares
        // against null.
        address = newAddress == null ? "" : newAddress;
        addressSelected = false;
        showAddress();
    }

    public void setAddress(String newAddress) {
        setSelectedAddress(newAddress);
    }

    public void setAddress(String newAddress, boolean resetChanged) {
        setSelectedAddress(newAddress);
        if (resetChanged) {
            changed = false;
        }
    }

    // ---- change tracking --------------------------------------------------------------------

    /** A changed driver or picked address, or (without an address dialog) a typed address. */
    public boolean isChanged() {
        // && binds tighter than ||, so changed alone suffices; otherwise only a dialog-less driver
        // counts typed text. E.g. no dialog, address "COM1", inputText "COM2" gives true with
        // changed false.
        return changed || driverConfigDialog == null && !inputText.equals(address);
    }

    public boolean isModified() {
        return isChanged();
    }

    public boolean hasChanged() {
        return isChanged();
    }

    public boolean isPendingUserEdit() {
        return isChanged();
    }

    // ---- state ------------------------------------------------------------------------------

    /** After the user picked an address in the driver's dialog. */
    public void updateSelection() {
        // Only a pick flagged in addressSelected marks a change; the field is redrawn either way.
        if (addressSelected) {
            changed = true;
        }
        showAddress();
    }

    /** After the driver changed: shows the address row only for drivers that need an address and
     * builds the driver's configuration dialog. */
    public void refreshDriverInfo() {
        DriverType driver = getSelectedDriver(false);
        // Drivers are compared by reference; a switch from one driver to another sets changed,
        // while re-selecting the same one does not.
        if (driver != configuredDriver && configuredDriver != null) {
            changed = true;
        }
        configuredDriver = driver;
        // Both dialogs are dropped before rebuilding, so a driver without a config class ends with
        // neither set.
        driverConfigDialog = null;
        printServerConfigDialog = null;
        boolean needsAddress = driver != null && driver.requiresAddress();
        Class<?> configClass = driver != null ? driver.getConfigClass() : null;
        if (configClass != null) {
            try {
                // The config class needs a public constructor taking a Context; otherwise the
                // exception is logged and the driver is handled as having no dialog.
                Object dialog = configClass.getConstructor(Context.class).newInstance(getContext());
                if (dialog instanceof DeviceDriverBase) {
                    driverConfigDialog = (DeviceDriverBase) dialog;
                    driverConfigDialog.setOnDismissListener(new DialogDismissListener(2, this));
                } else if (dialog instanceof PrinterDriverNetworkPrintServer_ConfigDialog) {
                    // An instance of neither type is dropped, which likewise leaves the driver
                    // without a dialog.
                    printServerConfigDialog = (PrinterDriverNetworkPrintServer_ConfigDialog) dialog;
                }
            } catch (ReflectiveOperationException e) {
                AppLogger.errorException("DeviceDriverSelection.refreshDriverInfo: no dialog for " + configClass.getName(), e);
            }
        }
        boolean hasDialog = driverConfigDialog != null || printServerConfigDialog != null;
        // With a dialog the address is picked there; without one it is typed in.
        addressView.setFocusable(!hasDialog);
        addressView.setFocusableInTouchMode(!hasDialog);
        // With no dialog the click listener is removed, so one left from the previous driver
        // cannot fire.
        addressView.setOnClickListener(hasDialog ? new DeviceDialogClickListener(this, printServerConfigDialog != null ? 1 : 0) : null);
        // The print-server dialog shows the row even for a driver that reports no address
        // requirement.
        int visibility = needsAddress || printServerConfigDialog != null ? VISIBLE : GONE;
        addressLabelView.setVisibility(visibility);
        addressView.setVisibility(visibility);
        showAddress();
    }

    private void showAddress() {
        DeviceDriverBase dialog = driverConfigDialog;
        if (dialog != null) {
            // An empty address is shown empty instead of being passed to the converter.
            addressView.setText(address.isEmpty() ? "" : dialog.convertToHumanReadable(address));
        } else {
            // Without a device dialog, the print-server case included, the raw address is shown.
            addressView.setText(address);
        }
    }
}
