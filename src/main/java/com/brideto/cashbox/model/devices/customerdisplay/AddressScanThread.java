/*
 * Probes a list of addresses one by one with an HTTP ping on port 8081 and sorts each address into
 * the dialog's success or failure list. A success needs HTTP 200 and a JSON body with a "data"
 * object, and its optional "boxName" becomes part of the FoundDevice. Setting stopRequested
 * cancels the scan, and the flag is checked around each request.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

import app.ui.helpers.AppUtils;
import app.log.AppLogger;
import app.network.NetworkHttpRequest;

public final class AddressScanThread extends Thread {

    public final int timeoutSeconds;
    public final CustomerDisplayDriverAndroidNetwork_AddressFinderDialog dialog;

    public AddressScanThread(CustomerDisplayDriverAndroidNetwork_AddressFinderDialog dialog, ArrayList addresses, int timeoutSeconds) {
        this.dialog = dialog;
        this.addresses = addresses;
        this.timeoutSeconds = timeoutSeconds;
    }

    /**
     * The null initializer runs before the constructor body, so the list passed to the constructor
     * is kept. Its elements must be Strings because run() casts them.
     */
    public ArrayList addresses = null;

    public volatile boolean stopRequested = false;

    @Override
    public void run() {
        for (String address : (ArrayList<String>) addresses) {
            if (stopRequested)
                break;
            NetworkHttpRequest httpRequest = new NetworkHttpRequest();
            httpRequest.setTimeoutSeconds(timeoutSeconds);
            httpRequest.connectTimeout = 10 * 1000;
            String httpResponse = httpRequest.request("http://" + address + ":8081/ping", null, null);
            // Checking again after the request means a stop that arrives during a slow request
            // drops that result instead of adding it to either list.
            if (stopRequested)
                break;
            if (httpRequest.lastResponseCode == HttpURLConnection.HTTP_OK) {
                try {
                    JSONObject object = new JSONObject(httpResponse);
                    FoundDevice device = new FoundDevice();
                    device.address = "";
                    device.boxName = "";
                    // A missing "data" object throws here and sends the address to the failure
                    // list, while a missing boxName only yields an empty name.
                    JSONObject dataObject = object.getJSONObject("data");
                    device.boxName = AppUtils.getStringOrDefault(dataObject, "boxName", "");
                    device.address = address;
                    CustomerDisplayDriverAndroidNetwork_AddressFinderDialog.getResultListSuccess(dialog).add(device);
                    AppLogger.warnTagged("Speedy", "AddressFinderDialog_SpeedyCustomerDisplay: successfully got ping response from " + address + "! Added to result list...");
                } catch (Exception e) {
                    String e2 = eu.elnerex.mapi.opi.ch.a_2.j("AddressFinderDialog_SpeedyCustomerDisplay: parse response failed for ", address, " with ").append(e.getClass().toString()).append(" ").append(e.getMessage()).toString();
                    AppLogger.errorTagged("Speedy", e2);
                    CustomerDisplayDriverAndroidNetwork_AddressFinderDialog.getResultListFailed(dialog).add(address);
                }
            } else {
                CustomerDisplayDriverAndroidNetwork_AddressFinderDialog.getResultListFailed(dialog).add(address);
            }
        }
    }

}
