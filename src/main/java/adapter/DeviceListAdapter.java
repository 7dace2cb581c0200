/*
 * Lists the licensed devices that LicenseManager returns when the adapter is built, one row per
 * device, showing its description above its id.
 */
package adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import app.settings3.LicenseManager;
import app.settings3.LicensedDevice;

/**
 * Lists the devices registered on the licence (mode 0): each row shows the device's description
 * and id.
 */
public final class DeviceListAdapter extends BaseAdapter {

    public final int mode;
    public final ArrayList<LicensedDevice> devices;

    public DeviceListAdapter(int mode) {
        this.mode = mode;
        this.devices = LicenseManager.getLicensedDevices();
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so an id follows the row's place in the list rather
        // than the device.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused only when it is a TextView; any other convertView is ignored
        // and a new TextView is made.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
        LicensedDevice device = devices.get(position);
        view.setText(device.deviceDesc + "\n" + device.deviceId);
        return view;
    }
}
