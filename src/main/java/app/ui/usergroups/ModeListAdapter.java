/*
 * Serves three kinds of list rows from one BaseAdapter, chosen by the constructor and stored in
 * mode. Mode 0 shows a user group's permissions, loaded and sorted once. Mode 1 shows a ready-made
 * list of views. Mode 2 shows entries that are read again from the address finder dialog on every
 * call. Each overridden method switches on mode and casts items to the type that constructor
 * stored, so mode and items must always agree. In mode 0, permissions without options become
 * header rows, and the others become rows whose seek bar is wired to a PermissionSeekBarListener.
 */
package app.ui.usergroups;

import app.group.PermissionAction;
import app.group.UserPermission;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brideto.cashbox.view.general.HeadlineTextView;
import com.brideto.devicedriverlib.printer.IpBoxEntry;
import com.brideto.devicedriverlib.printer.PrinterDriverNetworkPrintServer_AddressFinderDialog;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

public final class ModeListAdapter extends BaseAdapter {

    /**
     * Holds 0, 1 or 2, set only by the constructors; the default branches treat any value other
     * than 0 or 1 as the dialog mode.
     */
    public final int mode;
    /**
     * Holds an ArrayList in modes 0 and 1 and the dialog in mode 2, so every read must cast
     * according to mode.
     */
    public final Object items;

    /**
     * Mode 2 keeps the dialog rather than a copy of its entries, so count and items follow the
     * dialog's current list.
     */
    public ModeListAdapter(PrinterDriverNetworkPrintServer_AddressFinderDialog dialog) {
        this.mode = 2;
        this.items = dialog;
    }

    /**
     * Mode 1 expects the list to contain View objects, because getView returns each element
     * unchanged.
     */
    public ModeListAdapter(ArrayList source) {
        this.mode = 1;
        this.items = source;
    }

    public ModeListAdapter(long groupId) {
        this.mode = 0;
        // Mode 0 copies the map's values into a list and sorts that list, so the row order comes
        // from UserPermission.mapFactory and not from the map.
        Map map = UserPermission.getForGroup(groupId);
        this.items = new ArrayList(map.values());
        ((ArrayList) this.items).sort(UserPermission.mapFactory);
    }

    @Override
    public final int getCount() {
        switch (mode) {
            case 0:
                return ((ArrayList) items).size();
            case 1:
                return ((ArrayList) items).size();
            default:
                return PrinterDriverNetworkPrintServer_AddressFinderDialog.getEntries((PrinterDriverNetworkPrintServer_AddressFinderDialog) items).size();
        }
    }

    @Override
    public final Object getItem(int i) {
        switch (mode) {
            case 0:
                return ((ArrayList) items).get(i);
            case 1:
                return ((ArrayList) items).get(i);
            default:
                return PrinterDriverNetworkPrintServer_AddressFinderDialog.getEntries((PrinterDriverNetworkPrintServer_AddressFinderDialog) items).get(i);
        }
    }

    @Override
    public final long getItemId(int i) {
        switch (mode) {
            case 0:
                // Every mode returns -1, so callers cannot use item ids to tell rows apart.
                return -1;
            case 1:
                return -1;
            default:
                return -1;
        }
    }


    @Override
    public final View getView(final int index, View convertView, ViewGroup parent) {
        switch (mode) {
            case 0:
                UserPermission permission = (UserPermission) ((ArrayList) items).get(index);
                PermissionAction[] options = permission.getOptions();
                // Null options mark a header row; getItemViewType must apply the same test so
                // recycled views match their type.
                if (options == null) {
                    // Header rows inflate a new layout on every call and ignore convertView.
                    convertView = aavax.xml.stream.a_2.b(parent, R.layout.fragment_userpermission_listheader, parent, false);
                    HeadlineTextView titleTextView = convertView.findViewById(R.id.permissionHeaderTextView);
                    titleTextView.setText(permission.getDescription2());
                    return convertView;
                } else {
                    // Permission rows also inflate a new layout every time, so a recycled view
                    // never keeps an old tag or listener.
                    convertView = (LinearLayout) aavax.xml.stream.a_2.b(parent, R.layout.fragment_userpermission_listitem, parent, false);

                    TextView nameView = Objects.requireNonNull(convertView.findViewById(R.id.permissionNameTextView));
                    TextView valueView = Objects.requireNonNull(convertView.findViewById(R.id.permissionValueTextView));
                    SeekBar seekBar = Objects.requireNonNull(convertView.findViewById(R.id.permissionValueEdit));
                    nameView.setText(permission.getDescription2());
                    valueView.setText(permission.getValueText(parent.getContext()));
                    // Each option takes 100 progress units; with three options the max is (3 - 1)
                    // * 100 = 200.
                    seekBar.setMax((int) ((Objects.requireNonNull(permission.getOptions()).length - 1) * 100f));
                    int value = permission.value;
                    PermissionAction[] options2 = permission.getOptions();
                    // Finds the index of the last option before the first one whose code exceeds
                    // value; with codes 0, 5, 10 and value 7 this gives index 1 and progress 100.
                    // If the first code already exceeds value, index 0 is used.
                    int maxPermAction = 0;
                    for (int i = 0; i < options2.length; i++) {
                        PermissionAction currentAction = options2[i];
                        if (currentAction.code <= value) {
                            maxPermAction = i;
                        } else {
                            break;
                        }
                    }
                    seekBar.setProgress((int) (maxPermAction * 100f));
                    // The tag and listener both refer to this row's permission, so dragging
                    // changes only that object and this row's value label.
                    seekBar.setTag(permission);
                    seekBar.setOnSeekBarChangeListener(new PermissionSeekBarListener(permission, valueView));

                    return convertView;
                }
            case 1:
                // Mode 1 returns the stored view itself, and convertView is never used.
                return (View) ((ArrayList) items).get(index);
            default:
                // Mode 2 reuses convertView when one is supplied and inflates a layout only
                // otherwise.
                if (convertView == null) {
                    convertView = aavax.xml.stream.a_2.b(parent, R.layout.fragment_simplelistitem_medium, parent, false);
                }
                IpBoxEntry ipBoxEntry = (IpBoxEntry) PrinterDriverNetworkPrintServer_AddressFinderDialog.getEntries((PrinterDriverNetworkPrintServer_AddressFinderDialog) items).get(index);
                TextView titleTextView = convertView.findViewById(R.id.simpleListItemText);
                // The label reads as the IP address followed by the box name in parentheses.
                String linkText = ipBoxEntry.ipAddress + " (" + ipBoxEntry.boxName + ")";
                titleTextView.setText(linkText);
                return convertView;
        }
    }


    @Override
    public int getViewTypeCount() {
        // Mode 0 declares two view types, 0 for headers and 1 for option rows; the other modes
        // keep BaseAdapter's default.
        switch (mode) {
            case 0:
                return 2;
            default:
                return super.getViewTypeCount();
        }
    }

    @Override
    public int getItemViewType(int position) {
        switch (mode) {
            case 0:
                UserPermission permission = (UserPermission) ((ArrayList) items).get(position);
                // This must stay in step with the null-options test in getView.
                if (permission.getOptions() == null) {
                    return 0;
                } else {
                    return 1;
                }
            default:
                return super.getItemViewType(position);
        }
    }
}
