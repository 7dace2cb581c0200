/*
 * Base dialog that lists device addresses and lets the user pick one; each subclass supplies the
 * list source through setAddressListListener. show() asks the subclass for addresses with a
 * callback that fills the ListView and moves the selection to the current address. Tapping a row
 * records that address, sets resultCode to OK and dismisses. The close button dismisses without
 * touching resultCode. The static on... helpers forward listener callbacks to the private
 * handlers.
 */
package com.brideto.devicedriverlib.drivers;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

import app.model.tse.OptionListAdapter;

import java.util.List;
import java.util.function.Consumer;

public abstract class AddressSelectionDialog_AbstractDeviceList extends DeviceDriverBase {
    /**
     * Holds either the preset address from setSelectedAddress or the row the user tapped;
     * getAddress returns it.
     */
    private String selectedAddress;
    private ListView addressListView;



    /**
     * Constructor
     *
     * @param context Context
     */
    public AddressSelectionDialog_AbstractDeviceList(Context context) {
        super(context);
    }

    @Override
    public String getAddress() {
        return selectedAddress;
    }

    @Override
    public void setSelectedAddress(String address) {
        selectedAddress = address;
    }


    @Override
    public String convertToHumanReadable(String address) {
        // Returns the address unchanged as soon as any code point is not whitespace, and "-" for
        // an empty or whitespace-only string. For example, "  " gives "-", while " AA" comes back
        // as " AA", not trimmed.
        for (int index = 0, length = address.length(); index < length; ) {
            int codePoint = address.codePointAt(index);
            if(!Character.isWhitespace(codePoint))
                return address;
            else
                index += Character.charCount(codePoint);
        }
        return "-";
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_addresslist_dialog);
        // Must be set here, because showAddressList uses it when the address callback arrives.
        addressListView = (ListView) findViewById(R.id.addressListView);
        ButtonWithScaledImage closeButton = (ButtonWithScaledImage)findViewById(R.id.closeBtn);
        addressListView.setOnItemClickListener((parent, view, position, id) -> AddressSelectionDialog_AbstractDeviceList.onAddressItemSelected(AddressSelectionDialog_AbstractDeviceList.this, parent, view, position, id));
        closeButton.setOnClickListener((v) -> AddressSelectionDialog_AbstractDeviceList.onCloseClicked(AddressSelectionDialog_AbstractDeviceList.this, v));
    }

    @Override
    public void show() {
        super.show();
        // super.show() runs first, so on the first show onCreate has already built the views
        // before the list is requested. Each show asks for a fresh list.
        setAddressListListener(getContext(), (addresses) -> AddressSelectionDialog_AbstractDeviceList.onAddressListLoaded(AddressSelectionDialog_AbstractDeviceList.this, addresses));
    }

    public abstract void setAddressListListener(Context context, Consumer<List<String>> addressListListener);

    private void handleCloseClicked(View clickedView) {
        dismiss();
    }

    private void handleAddressItemSelected(AdapterView parent, View view, int position, long id) {
        resultCode = ResultCode.OK;
        // The adapter item is cast to String, so the adapter must hold the same strings it was
        // given.
        selectedAddress = (String) parent.getAdapter().getItem(position);
        dismiss();
    }

    private void showAddressList(List<String> addresses) {
        OptionListAdapter adapter = new OptionListAdapter(getContext(), addresses, 0);
        addressListView.setAdapter(adapter);

        // indexOf returns -1 when selectedAddress is not in the list.
        int i = addresses.indexOf(selectedAddress);
        addressListView.setSelection(i);
    }

    /**
     * Forwards to the same close handling as the close button.
     */
    public static void handleViewClick(AddressSelectionDialog_AbstractDeviceList dialog, View clickedView) {
        onCloseClicked(dialog, clickedView);
    }

    public static void onCloseClicked(AddressSelectionDialog_AbstractDeviceList dialog, View clickedView) {
        dialog.handleCloseClicked(clickedView);
    }
    public static void onAddressItemSelected(AddressSelectionDialog_AbstractDeviceList dialog, AdapterView parent, View view, int position, long id) {
        dialog.handleAddressItemSelected(parent, view, position, id);
    }
    public static void onAddressListLoaded(AddressSelectionDialog_AbstractDeviceList dialog, List<String> addresses) {
        dialog.showAddressList(addresses);
    }

}
