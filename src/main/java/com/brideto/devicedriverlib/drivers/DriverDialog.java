package com.brideto.devicedriverlib.drivers;

import android.content.Context;

/**
 * A driver configuration dialog whose address is its whole configuration (e.g. a JSON text): it
 * takes the address with setAddress and gives it back with getAddress, shown as it is.
 */
public abstract class DriverDialog extends DeviceDriverBase {

    public DriverDialog(Context context) {
        super(context);
    }

    public abstract void setAddress(String address);

    @Override
    public void setSelectedAddress(String address) {
        setAddress(address);
    }

    @Override
    public String convertToHumanReadable(String address) {
        return address;
    }
}
