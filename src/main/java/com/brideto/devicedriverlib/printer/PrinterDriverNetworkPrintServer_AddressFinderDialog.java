/*
 * Dialog for choosing a print server address, either typed in or found by scanning the local
 * subnet. A scan takes the device's first site-local IPv4 address, varies its last octet from 0 to
 * 255 across five IpPingThread workers, and lets them fill two synchronized result lists.
 * updateUIRunnable is posted on the main looper to show progress. Choosing a found entry or
 * pressing OK sets resultCode to OK and dismisses, cancel sets CANCELLED, and onStop halts any
 * running scan. Static accessors give listener, adapter and runnable classes access to private
 * views, lists and the handler.
 */
package com.brideto.devicedriverlib.printer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.devicedriverlib.drivers.DeviceDriverBase;
import com.brideto.devicedriverlib.drivers.ResultCode;
import com.pepperm.cashbox.demo.R;

import app.dialogs.ActivityTextWatcher;
import app.ui.handlers.ItemClickHandler;
import app.ui.helpers.AppUtils;
import app.log.AppLogger;
import app.network.NetworkManager;
import app.ui.usergroups.ModeListAdapter;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrinterDriverNetworkPrintServer_AddressFinderDialog extends DeviceDriverBase {

    private TextView messageTextView;
    private EditTextWithLabel addressEditText;
    private ButtonWithScaledImage scanBtn;
    private ProgressBar progressBar;
    private TextView progressPercentageTextView;
    private ListView addressListView;
    private ButtonWithScaledImage okBtn;

    /**
     * Value returned by getAddress; it starts empty and is what OK returns unless something
     * changed it.
     */
    private String selectedAddress = "";
    /**
     * Counts scans since onStart; each further scan lengthens the connection timeout.
     */
    private int scanRetryCount = 0;
    private final Handler updateUiHandler = new Handler(Looper.getMainLooper());
    private final List<IpPingThread> checkThreadList = new ArrayList<>();
    /**
     * Synchronized because ping threads add entries while the UI thread reads them.
     */
    private final List<IpBoxEntry> resultList_success = Collections.synchronizedList(
            new ArrayList<>());
    private final List<String> resultList_failed = Collections.synchronizedList(
            new ArrayList<>());
    /**
     * With 5 threads, the 256 last-octet values split into four blocks of 51 and one of 52.
     */
    private final static int NUMBER_OF_CHECK_THREADS = 5;
    private final static int DEFAULT_CONNECTION_TIMEOUT_MILLIS = 400;
    private final static int UPDATE_UI_INTERVAL_MILLIS = 500;
    private final static int READ_TIMEOUT_SECS = 10;
    private final static int PORT_NUMBER = 8080;
    private final static int MAX_IP_RANGE = 255;
    
    private final Runnable updateUIRunnable = new androidx.fragment.app.p_2(4, this);

    public PrinterDriverNetworkPrintServer_AddressFinderDialog(Context context) {
        super(context);
        // The title bar is removed here, before onCreate sets the content view.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
    
    @Override
    public void setSelectedAddress(String address) {
        selectedAddress = address;
        // The edit text exists only after onCreate; before that only the field is stored, and
        // onStart copies it in later.
        if(addressEditText != null) {
            addressEditText.setText(address);
        }
    }
    
    @Override
    public String getAddress() {
        return selectedAddress;
    }
    
    @Override
    public String convertToHumanReadable(String s) {
        return s;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_addressfinder_speedyserver_dialog);

        messageTextView = findViewById(R.id.messageTextView);
        addressEditText = findViewById(R.id.addressEditText);
        scanBtn = findViewById(R.id.scanBtn);
        progressBar = findViewById(R.id.progressBar);
        progressPercentageTextView = findViewById(R.id.progressPercentageTextView);
        addressListView = findViewById(R.id.addressListView);
        okBtn = findViewById(R.id.okBtn);
        ButtonWithScaledImage cancelBtn = findViewById(R.id.cancelButton);

        addressEditText.textWatcher = new ActivityTextWatcher(3, this);

        addressListView.setAdapter(new ModeListAdapter(this));
        addressListView.setOnItemClickListener(new ItemClickHandler(5, this));

        scanBtn.setOnClickListener(new AddressFinderClickListener(this, 0));
        okBtn.setOnClickListener(new AddressFinderClickListener(this, 1));
        cancelBtn.setOnClickListener(new AddressFinderClickListener(this, 2));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each showing starts in manual-entry mode with no old results and a fresh retry count.
        resultList_success.clear();
        resultList_failed.clear();
        scanRetryCount = 0;
        messageTextView.setText(R.string.txt_deviceAddressHint);
        addressEditText.setText(selectedAddress);
        addressEditText.setVisibility(View.VISIBLE);
        scanBtn.setEnabled(true);
        progressBar.setVisibility(View.GONE);
        progressPercentageTextView.setVisibility(View.GONE);
        addressListView.setVisibility(View.GONE);
        okBtn.setVisibility(View.VISIBLE);
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // Stopping here keeps ping threads and UI updates from outliving the dialog.
        stopIPScanning();
    }

    private void handleItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes resultList_success directly, so the list view has to show that list in
        // the same order.
        IpBoxEntry ipEntry = resultList_success.get(position);
        if (ipEntry != null) {
            selectedAddress = ipEntry.ipAddress;
            addressEditText.setText(ipEntry.ipAddress);
            resultCode = ResultCode.OK;
            dismiss();
        }
    }

    private void handleOkClick(View view) {
        resultCode = ResultCode.OK;
        dismiss();
    }

    private void handleCancelClick(View view) {
        resultCode = ResultCode.CANCELLED;
        dismiss();
    }

    private void onScanBtnClick(View view) {
        messageTextView.setText(R.string.txt_scanNetworkDevicesHint);
        addressEditText.setVisibility(View.GONE);
        okBtn.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        progressPercentageTextView.setVisibility(View.VISIBLE);
        addressListView.setVisibility(View.VISIBLE);
        // The scan button stays disabled while a scan runs, so only one scan is started at a time.
        scanBtn.setEnabled(false);
        // Incremented before scanning, so the first scan after onStart runs with count 1.
        scanRetryCount++;
        // The first progress update runs 500 ms after the scan starts.
        updateUiHandler.postDelayed(updateUIRunnable, UPDATE_UI_INTERVAL_MILLIS);
        startIPScanning();
    }

    private void startIPScanning() {
        resultList_success.clear();
        resultList_failed.clear();
        checkThreadList.clear();
        progressBar.setProgress(0);
        progressPercentageTextView.setText("0 %");

        // Count 1 gives 400 ms, count 2 gives 400 × 2 × 0.8 = 640 ms, and count 3 gives 960 ms.
        int connectionTimeout = scanRetryCount <= 1
                ? DEFAULT_CONNECTION_TIMEOUT_MILLIS
                : (int)(DEFAULT_CONNECTION_TIMEOUT_MILLIS * scanRetryCount * 0.8);
        InetAddress ipV4AddressForNetwork = null;
        List<InetAddress> ipAddresses = NetworkManager.getInstance().getSiteLocalAddresses();
        // Only the first site-local address is used.
        if (ipAddresses.size() > 0){
            ipV4AddressForNetwork = ipAddresses.get(0);
        }
        // With no such address or no network connection, an error toast is shown and no thread
        // starts.
        if (ipV4AddressForNetwork == null || !NetworkManager.getInstance().isConnected()) {
            AppUtils.showToast(getContext(), R.string.lbl_services_http_444);
        } else {
            byte[] bytes = ipV4AddressForNetwork.getAddress();
            int ipCountFrom = 0;
            int ipCountTo;
            for (int i = 0; i < NUMBER_OF_CHECK_THREADS; i++) {
                // Blocks are inclusive: thread 0 gets 0–50, thread 1 gets 51–101, then 102–152 and
                // 153–203, and the last thread gets 204–255.
                ipCountTo = i < NUMBER_OF_CHECK_THREADS - 1 ? ipCountFrom + 50 : MAX_IP_RANGE;
                ArrayList<String> addresses = new ArrayList<>();
                for (int ipValue = ipCountFrom; ipValue <= ipCountTo; ipValue++) {
                    // The same byte array is reused, with only its last octet changing for each
                    // address.
                    bytes[3] = (byte) ipValue;
                    try {
                        String hostAddress = InetAddress.getByAddress(bytes).getHostAddress();
                        addresses.add(hostAddress);
                    } catch (Exception e) {
                        String message =
                                "PrinterDriverNetworkPrintServer_AddressFinderDialog.startIPScanning: getByAddress failed.";
                        AppLogger.errorException(message, e);
                    }
                }
                // Logs the timeout and the first and last address of this thread's block.
                String message = aavax.xml.stream.a_2.l(connectionTimeout,
                        ("PrinterDriverNetworkPrintServer_AddressFinderDialog.startIPScanning: "
                                + "start new thread with connTimeout ")," ms and ip range from ")
                        .append(addresses.get(0)).append("").append(addresses.get(addresses.size() - 1))
                        .append(" (count: ").append(addresses.size()).append(")").toString();
                AppLogger.warn(message);

                Thread thread = new IpPingThread(addresses, connectionTimeout, resultList_success, resultList_failed);
                checkThreadList.add((IpPingThread) thread);
                thread.start();
                // A step of 51 matches the inclusive end at +50, so blocks neither overlap nor
                // leave gaps.
                ipCountFrom += 51;
            }
        }
    }
    
    private void stopIPScanning() {
        // Progress is forced to 100 and pending UI callbacks are removed before the threads are
        // stopped.
        progressBar.setProgress(100);
        updateUiHandler.removeCallbacks(updateUIRunnable);
        for (IpPingThread item : checkThreadList) {
            // Each thread gets both its cancelled flag and an interrupt; the list is then emptied
            // so a new scan starts with none.
            item.cancelled.set(true);
            item.interrupt();
        }
        checkThreadList.clear();
    }

    /**
     * Static bridges let the click listeners reach the private handlers.
     */
    public static void invokeItemClick(PrinterDriverNetworkPrintServer_AddressFinderDialog dialog, AdapterView<?> parent, View view, int position, long id) {
        dialog.handleItemClick(parent, view, position, id);
    }

    public static void invokeOkClick(PrinterDriverNetworkPrintServer_AddressFinderDialog dialog, View view) {
        dialog.handleOkClick(view);
    }

    public static void invokeCancelClick(PrinterDriverNetworkPrintServer_AddressFinderDialog dialog, View view) {
        dialog.handleCancelClick(view);
    }

    public static void invokeScanClick(PrinterDriverNetworkPrintServer_AddressFinderDialog dialog, View view) {
        dialog.onScanBtnClick(view);
    }

    /**
     * Static accessors expose private views, result lists and the handler to helper classes
     * outside this instance.
     */
    public static ListView getAddressListView(PrinterDriverNetworkPrintServer_AddressFinderDialog dialog) {
        return dialog.addressListView;
    }

    public static ProgressBar getProgressBar(PrinterDriverNetworkPrintServer_AddressFinderDialog dialog) {
        return dialog.progressBar;
    }

    public static TextView getProgressPercentageTextView(PrinterDriverNetworkPrintServer_AddressFinderDialog dialog) {
        return dialog.progressPercentageTextView;
    }

    public static List getResultListFailed(PrinterDriverNetworkPrintServer_AddressFinderDialog dialog) {
        return dialog.resultList_failed;
    }

    /**
     * Returns the same list as getResultListSuccess.
     */
    public static List getEntries(PrinterDriverNetworkPrintServer_AddressFinderDialog dialog) {
        return getResultListSuccess(dialog);
    }

    public static List getResultListSuccess(PrinterDriverNetworkPrintServer_AddressFinderDialog dialog) {
        return dialog.resultList_success;
    }

    public static ButtonWithScaledImage getScanBtn(PrinterDriverNetworkPrintServer_AddressFinderDialog dialog) {
        return dialog.scanBtn;
    }

    public static Runnable getUpdateUIRunnable(PrinterDriverNetworkPrintServer_AddressFinderDialog dialog) {
        return dialog.updateUIRunnable;
    }

    public static Handler getUpdateUiHandler(PrinterDriverNetworkPrintServer_AddressFinderDialog dialog) {
        return dialog.updateUiHandler;
    }

    public static void assignSelectedAddress(PrinterDriverNetworkPrintServer_AddressFinderDialog dialog, String address) {
        dialog.selectedAddress = address;
    }
}
