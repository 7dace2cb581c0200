/*
 * Opens the print server's web configuration page in the device browser. show() does not call
 * super.show(), so no dialog window appears. If a driver and a non-blank address were set, show()
 * sends an asynchronous request to the server's /ping path. handleServerResponse then prefers the
 * IPv4 address in the reply's meta.ipAddress, falling back to the stored address if the request or
 * parsing failed, and opens it through openBrowser.
 */
package com.brideto.devicedriverlib.printer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Window;

import com.brideto.devicedriverlib.drivers.DriverType;
import com.pepperm.cashbox.demo.R;

import app.pelsavio.CallbackDispatcher;
import app.ui.helpers.AppUtils;
import app.log.AppLogger;
import app.network.NetworkHttpRequest;
import app.network.NetworkManager;
import app.model.tse.FullscreenDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class PrinterDriverNetworkPrintServer_ConfigDialog extends FullscreenDialog {

    private DriverType deviceDriver = null;
    private String deviceAddress = null;

    public PrinterDriverNetworkPrintServer_ConfigDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Must be called before show(); if either value is null, show() does nothing.
     */
    public void setDriver(DriverType deviceDriver, String deviceAddress) {
        this.deviceDriver = deviceDriver;
        this.deviceAddress = deviceAddress;
    }
    
    @Override
    public void show() {
        if (deviceDriver != null && deviceAddress != null) {
            // Finds the first non-whitespace code point; an empty or all-blank address sends no
            // request, and break keeps it to at most one request.
            for (int codePoint, i = 0, l = deviceAddress.length(); i < l; i += Character.charCount(codePoint)) {
                codePoint = deviceAddress.codePointAt(i);
                if (!Character.isWhitespace(codePoint)) {
                    // ask the server for its IP address before opening the browser
                    NetworkHttpRequest httpRequest = new NetworkHttpRequest();
                    httpRequest.listener = new CallbackDispatcher(5, this);
                    httpRequest.sendAsync("http://" + deviceAddress + "/ping", null, null);
                    break;
                }
            }
        }
    }

    private void handleServerResponse(int responseCode, String reason, String response) {
        String addressOrIp = deviceAddress;
        if (responseCode == 200) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                String ipAddress = jsonObject.getJSONObject("meta").getString("ipAddress");
                // Non-IPv4 values are ignored and the stored address stays in use.
                if (NetworkManager.isIpv4Address(ipAddress)) {
                    AppLogger.warn("PrinterDriverNetworkPrintServer_ConfigDialog: use IP address '" + ipAddress + "' instead of '" + addressOrIp + "'");
                    addressOrIp = ipAddress;
                }
            } catch (JSONException e) {
                AppLogger.errorException("PrinterDriverNetworkPrintServer_ConfigDialog: error reading server response.", e);
            }
        } else {
            StringBuilder message = new StringBuilder();
            message.append("PrinterDriverNetworkPrintServer_ConfigDialog: HTTP error when determining the Speedy server IP address. ");
            message.append(responseCode).append(" ").append(reason);
            AppLogger.error(message.toString());
        }
        // Runs for every outcome, so the browser opens even after an HTTP or JSON error.
        openBrowser(addressOrIp);
    }

    private void openBrowser(String address) {
        // An address without a colon gets port 8080; one like "host:9000" keeps its own port.
        if(!address.contains(":")){
            address = address + ":" + 8080;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + address));
        try{
            getContext().startActivity(intent);
        } catch(ActivityNotFoundException ex){
            AppUtils.showToast(getContext(), R.string.txt_noBrowserInstalled);
        }
    }

    /**
     * Static bridge for passing the HTTP result to the private handler.
     */
    public static void dispatchServerResponse(PrinterDriverNetworkPrintServer_ConfigDialog configDialog, int responseCode, String reason, String response) {
        configDialog.handleServerResponse(responseCode, reason, response);
    }
}
