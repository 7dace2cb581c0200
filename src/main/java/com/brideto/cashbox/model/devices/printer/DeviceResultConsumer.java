/*
 * Adapts one Consumer to three unrelated targets: the index given at construction selects the
 * branch, and the stored instance and extra objects are cast, together with the incoming value, to
 * the types that branch expects. A mismatched pairing of index and objects only surfaces as a
 * ClassCastException inside accept.
 */
package com.brideto.cashbox.model.devices.printer;

import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.calderex.phoneposapi.personalisationapi.data.PersonalisationOptions;

import java.util.List;
import java.util.function.Consumer;

import app.model.tse.AlertDialog;
import app.files2.Message2;
import app.services.account.ServiceAccountFragment;
import app.ui.helpers.AppUtils;

public final class DeviceResultConsumer implements Consumer {
    public final int someIndex;
    public final Object instance;
    public final Object extra;

    public DeviceResultConsumer(Object instance, Object extra, int id) {
        this.someIndex = id;
        this.instance = instance;
        this.extra = extra;
    }

    @Override
    public final void accept(Object value) {
        switch(someIndex) {
            case 0:
                // Index 0 hands the received list to the address dialog so it can fill the given
                // ListView.
                AddressSelectionDialog_PrinterSiiAbstract.invokePopulateAddressList((AddressSelectionDialog_PrinterSiiAbstract)instance, (ListView)extra, (List)value);
                break;
            case 1: {
                ServiceAccountFragment instance2 = (ServiceAccountFragment)instance;
                final AlertDialog alertDialog = (AlertDialog)extra;
                Message2 message = (Message2)value;
                // The account refresh only runs while the fragment is added, not detached, and its
                // status view exists, is attached to a window and is visible; otherwise the
                // message is dropped and the dialog is left untouched.
                if(instance2.isAdded() && !instance2.isDetached() && instance2.statusView != null && instance2.statusView.getWindowToken() != null && instance2.statusView.getVisibility() == View.VISIBLE) {
                    if (alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }

                    // Reload comes first so that the button and server info updates read the fresh
                    // account.
                    instance2.reloadAccount();
                    instance2.updateButtonVisibility();
                    instance2.updateServerInfo();
                    AppUtils.showMessageToast(instance2.getActivity(), message, 0);
                }
                break;
            }
            // Every index other than 0 and 1 lands here, passing the options, JSON object and
            // string value on.
            default:
                PersonalisationOptions.a((PersonalisationOptions)instance, (JsonObject)extra, (String)value);
                break;
        }
    }
}
