package app.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import app.settings3.LicenseManager;
import app.settings3.LicensedDevice;
import app.settings3.PlaceholderItem;
import app.settings3.SettingKey;

/**
 * Items to choose from in a selection dialog. Kind 15 lists the other devices registered on the
 * licence, to pick the one whose activation is handed over to this device: the title is the
 * device's app UUID, the subtitle its description and the note its device id.
 */
public final class SelectionListAdapter extends BaseAdapter {

    public final int kind;
    public final ArrayList<PlaceholderItem> items = new ArrayList<>();

    public SelectionListAdapter(int kind) {
        this.kind = kind;
        if (kind == 15) {
            String ownUuid = SettingKey.APP_UUID.getString();
            for (LicensedDevice device : LicenseManager.getLicensedDevices()) {
                if (device.appUuid.equals(ownUuid)) {
                    continue;
                }
                PlaceholderItem item = new PlaceholderItem();
                item.title = device.appUuid;
                item.subtitle = device.deviceDesc;
                item.note = device.deviceId;
                items.add(item);
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
        PlaceholderItem item = items.get(position);
        view.setText(item.subtitle + "\n" + item.note);
        return view;
    }
}
