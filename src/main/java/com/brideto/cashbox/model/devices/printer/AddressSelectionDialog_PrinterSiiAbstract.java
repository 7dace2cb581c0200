/*
 * Provides the shared dialog for choosing a model and an address for printers whose configuration
 * is read and written by PrinterDriverNativeSiiBase. Subclasses decide whether an address is
 * needed, whether it comes from a list or from free text, where the list comes from, and the
 * driver type tag stored with the configuration. selectedModel and selectedAddress hold the state.
 * setSelectedAddress fills them from a stored address, onCreate uses them to preselect the
 * widgets, the handlers update them, and getAddress writes them back as one configuration string.
 */
package com.brideto.cashbox.model.devices.printer;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.pelsavio.ViewActionListener;
import app.model.tse.OptionListAdapter;
import app.notification.IconTextAdapter;
import app.ui.handlers.ItemClickHandler;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.devicedriverlib.drivers.DeviceDriverBase;
import com.brideto.devicedriverlib.drivers.ResultCode;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public abstract class AddressSelectionDialog_PrinterSiiAbstract extends DeviceDriverBase {
    /**
     * Read by onCreate to preselect the widgets, so they must be set before the dialog is created
     * for stored values to appear.
     */
    protected String selectedModel;
    protected String selectedAddress;

    public AddressSelectionDialog_PrinterSiiAbstract(Context context) {
        super(context);
    }

    public abstract boolean hasAddress();
    public abstract boolean hasAddressList();
    public abstract void setAddressListListener(Context context, Consumer<List<String>> callback);
    public abstract String getDriverType();

    /**
     * Static forwarders that let the listener objects reach the private handlers.
     */
    public static void invokeHandleAddressItemClick(AddressSelectionDialog_PrinterSiiAbstract dialog,
            AdapterView<?> parent, View v, int pos, long id) {
        dialog.handleAddressItemClick(parent, v, pos, id);
    }

    public static void invokePopulateAddressList(AddressSelectionDialog_PrinterSiiAbstract dialog, ListView listView,
            List<String> addressList) {
        dialog.populateAddressList(listView, addressList);
    }

    public static void onAddressSelected(AddressSelectionDialog_PrinterSiiAbstract dialog,
            ArrayList<String> models, SpinnerWithLabel s, View v, int pos, long id) {
        dialog.handleModelSelected(models, s, v, pos, id);
    }

    public static void handleViewClick(AddressSelectionDialog_PrinterSiiAbstract dialog, View v) {
        dialog.handleCloseClick(v);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_siiprinterselection_dialog);

        SpinnerWithLabel modelSelectionBtn = findViewById(R.id.modelSelectionBtn);
        EditTextWithLabel addressEditText = findViewById(R.id.addressEditText);
        ListView addressListView = findViewById(R.id.addressListView);
        ButtonWithScaledImage closeButton = findViewById(R.id.closeBtn);

        // The models are the keys of MODELS; indexOf gives -1 when selectedModel is not among
        // them.
        final ArrayList<String> models = new ArrayList<>(PrinterDriverNativeSiiBase.MODELS.keySet());
        int selectedModelIndex = models.indexOf(selectedModel);
        modelSelectionBtn.setAdapter(new IconTextAdapter(getContext(), models));
        modelSelectionBtn.setSelectedPosition(selectedModelIndex, false, true);

        // There are three layouts. With no address, both inputs are hidden. A list-based address
        // shows the list, which is filled only through the consumer given to
        // setAddressListListener. Otherwise a text field is prefilled with selectedAddress.
        if (hasAddress()) {
            if (hasAddressList()) {
                addressEditText.setVisibility(View.GONE);
                addressListView.setVisibility(View.VISIBLE);
                setAddressListListener(getContext(), new DeviceResultConsumer(this, addressListView, 0));
            } else {
                addressEditText.setVisibility(View.VISIBLE);
                addressListView.setVisibility(View.GONE);
                addressEditText.setText(selectedAddress);
            }
        } else {
            addressEditText.setVisibility(View.GONE);
            addressListView.setVisibility(View.GONE);
        }

        modelSelectionBtn.setOnItemSelectedListener(new MultiPurposeCallback(this, models, 0));
        addressEditText.textWatcher = new AddressTextWatcher(this, 2);
        addressListView.setOnItemClickListener(new ItemClickHandler(3, this));
        closeButton.setOnClickListener(new ViewActionListener(4, this));
    }

    private void populateAddressList(ListView listView, List<String> addressList) {
        listView.setAdapter(new OptionListAdapter(getContext(), addressList, 0));
        // The stored address is highlighted if it is in the list; indexOf yields -1 when it is
        // not.
        int selectedIndex = addressList.indexOf(selectedAddress);
        listView.setSelection(selectedIndex);
    }

    private void handleModelSelected(List<String> models, SpinnerWithLabel s, View v, int pos, long id) {
        // A negative position means nothing is selected, and the model is cleared to an empty
        // string.
        if (pos < 0) {
            selectedModel = "";
        } else {
            selectedModel = models.get(pos);
        }
    }

    private void handleAddressItemClick(AdapterView<?> parent, View v, int pos, long id) {
        // Tapping a list item both picks the address and closes the dialog with OK.
        resultCode = ResultCode.OK;
        String selectedItem = (String) parent.getAdapter().getItem(pos);
        selectedAddress = selectedItem;
        dismiss();
    }

    private void handleCloseClick(View v) {
        // Closing reports OK with whatever model and address are currently held.
        this.resultCode = ResultCode.OK;
        this.dismiss();
    }

    @Override
    public void setSelectedAddress(String address) {
        // Only sets the two fields and touches no widget, which is why this has to precede
        // onCreate.
        SiiPrinterConfig config = PrinterDriverNativeSiiBase.readConfiguration(address, getDriverType());
        this.selectedModel = config.model;
        this.selectedAddress = config.address;
    }

    @Override
    public String getAddress() {
        // getDriverType() is stored with the model and address, matching the type this class
        // passes to readConfiguration.
        SiiPrinterConfig config = new SiiPrinterConfig(getDriverType(), selectedModel, selectedAddress);
        return PrinterDriverNativeSiiBase.writeConfiguration(config);
    }

    @Override
    public String convertToHumanReadable(String address) {
        SiiPrinterConfig config = PrinterDriverNativeSiiBase.readConfiguration(address, getDriverType());
        // A blank address (empty or whitespace only) shows "-" even when a model is set. Otherwise
        // the label is model and address joined by " | "; for example, model M and address A give
        // "M | A".
        int len = config.address.length();
        boolean addressIsEmpty = true;
        for (int i = 0; i < len; ) {
            int codePoint = config.address.codePointAt(i);
            if (Character.isWhitespace(codePoint)) {
                i += Character.charCount(codePoint);
            } else {
                addressIsEmpty = false;
                break;
            }
        }
        if (addressIsEmpty) return "-";

        return config.model + " | " + config.address;
    }
}
