/*
 * Probes a list of addresses one after another on a background thread, sending each a request to
 * port 8080 at path /ping. An address that answers 200 with a JSON body whose data object can be
 * read is recorded with its boxName in the found list. Any other outcome puts it in the failed
 * list. Both lists belong to the caller and are held only weakly, so the scan stops at the next
 * address once either list is collected, just as it does when cancelled is set.
 */
package com.brideto.devicedriverlib.printer;

import app.log.AppLogger;
import app.network.NetworkHttpRequest;
import app.ui.helpers.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class IpPingThread extends Thread {
    /**
     * Set from another thread to stop the scan; it is checked before each request and again after
     * it, so a response that arrives after cancellation is not recorded.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean(false);

    public final ArrayList<String> addresses;
    public final int timeout;
    public final WeakReference<List<IpBoxEntry>> foundPrinters;
    public final WeakReference<List<String>> failedAddresses;

    public IpPingThread(ArrayList<String> addresses, int timeout, List<IpBoxEntry> resultList, List<String> notFoundList) {
        this.addresses = addresses;
        this.timeout = timeout;
        this.foundPrinters = new WeakReference<>(resultList);
        this.failedAddresses = new WeakReference<>(notFoundList);
    }

    @Override
    public final void run() {
        for (String ip : addresses) {
            List<IpBoxEntry> result = foundPrinters.get();
            List<String> notFound = failedAddresses.get();

            if (cancelled.get() || result == null || notFound == null) {
                break;
            }
            NetworkHttpRequest httpRequest = new NetworkHttpRequest();

            httpRequest.readTimeout = this.timeout;
            httpRequest.setTimeoutSeconds(10);
            String responseText = httpRequest.request("http://" + ip + ":8080/ping", null, null);

            if (cancelled.get()) break;
            if (httpRequest.lastResponseCode == 200) {
                try {
                    JSONObject root = new JSONObject(responseText);
                    JSONObject data = root.getJSONObject("data");
                    // A missing boxName yields an empty name, but a missing data object throws and
                    // the address counts as failed.
                    String boxName = AppUtils.getStringOrDefault(data, "boxName", "");
                    result.add(new IpBoxEntry(ip, boxName));
                    AppLogger.warn("PrinterDriverNetworkPrintServer_AddressFinderDialog.IPPingThread: received response from " + ip + ", added to result list.");
                } catch (JSONException e) {
                    AppLogger.errorException("PrinterDriverNetworkPrintServer_AddressFinderDialog.IPPingThread: parsing response failed for " + ip + ".", e);
                    notFound.add(ip);
                }

            } else {
                notFound.add(ip);
            }
        }
    }
}
