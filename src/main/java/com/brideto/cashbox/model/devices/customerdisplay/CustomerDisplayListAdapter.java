/*
 * Backs a list in one of two modes, fixed by the constructor. In mode 0 it holds the address
 * finder dialog and reads the dialog's success list live, so each notifyDataSetChanged shows the
 * devices found so far as "address (boxName)" rows. In mode 1, items holds an ArrayList of
 * BalancePosition rows, which are shown with a description and price but cannot be selected.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;

import app.files2.Utility;
import app.receipt.BalancePosition;
import app.settings3.SettingKey;

/**
 * Mode 0 displays connected IPs during the current network scan, mode 1 displays a list of balance positions.
 */
public final class CustomerDisplayListAdapter extends BaseAdapter {

    /**
     * In mode 1 inflater and items are not set by the constructor. Both must be assigned before the
     * list is shown.
     */
    public LayoutInflater inflater;

    public final int mode;
    /**
     * Holds the dialog in mode 0 and an ArrayList of BalancePosition in mode 1. Each method casts
     * it by mode, so a mismatched value throws ClassCastException.
     */
    public Object items;

    public CustomerDisplayListAdapter() {
        mode = 1;
    }

    public CustomerDisplayListAdapter(CustomerDisplayDriverAndroidNetwork_AddressFinderDialog dialog, Context context) {
        mode = 0;
        this.items = dialog;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public boolean isEnabled(int position) {
        switch (mode) {
            case 1:
                // Balance rows are display only, so the list never treats them as clickable.
                return false;
            default:
                return super.isEnabled(position);
        }
    }

    @Override
    public int getCount() {
        switch (mode) {
            case 0:
                return CustomerDisplayDriverAndroidNetwork_AddressFinderDialog.getResultListSuccess((CustomerDisplayDriverAndroidNetwork_AddressFinderDialog) items).size();
            default:
                ArrayList balancePositions = (ArrayList) items;
                // A mode 1 adapter whose items were never set reports an empty list instead of
                // failing.
                return balancePositions == null ? 0 : balancePositions.size();
        }
    }

    @Override
    public Object getItem(int position) {
        switch (mode) {
            case 0:
                return CustomerDisplayDriverAndroidNetwork_AddressFinderDialog.getResultListSuccess((CustomerDisplayDriverAndroidNetwork_AddressFinderDialog) items).get(position);
            default:
                // Mode 1 returns no item objects; getView reads the balance positions straight
                // from items.
                return null;
        }
    }

    @Override
    public long getItemId(int position) {
        switch (mode) {
            case 0:
                // Both modes report -1 as the row id, so ids carry no meaning for listeners.
                return -1;
            default:
                return -1;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        switch (mode) {
            case 0:
                View res1 = convertView;

                // A recycled row view is reused as it is; only its text is rewritten.
                if (res1 == null) {
                    res1 = inflater.inflate(R.layout.fragment_simplelistitem_medium, parent, false);
                }

                TextView textView1 = (TextView) res1.findViewById(R.id.simpleListItemText);
                FoundDevice device = (FoundDevice) CustomerDisplayDriverAndroidNetwork_AddressFinderDialog.getResultListSuccess((CustomerDisplayDriverAndroidNetwork_AddressFinderDialog) items).get(position);
                textView1.setText(device.address + " (" + device.boxName + ")");

                return res1;
            default:
                int receiptFontSize = SettingKey.RECEIPT_FONT_SIZE.getIntValue();
                View res2 = convertView;

                if (res2 == null) {
                    res2 = inflater.inflate(R.layout.fragment_receipt_head_customercredititem, parent, false);
                }

                TextView textView2 = (TextView) res2.findViewById(R.id.listItemText);
                TextView priceView = (TextView) res2.findViewById(R.id.listItemPrice);

                BalancePosition balancePosition = (BalancePosition) ((ArrayList) items).get(position);

                // Both texts are 3 sp smaller than the receipt font size setting, so a setting of
                // 16 gives 13.
                textView2.setTextSize(receiptFontSize -3F);
                priceView.setTextSize(receiptFontSize -3F);

                textView2.setText(balancePosition.getDescription());
                // The price is the total amount rounded to two decimal places, followed by a space
                // and the currency setting.
                priceView.setText(Utility.formatRounded(balancePosition.getTotalAmount(), 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getStringValue());

                return res2;
        }
    }

}
