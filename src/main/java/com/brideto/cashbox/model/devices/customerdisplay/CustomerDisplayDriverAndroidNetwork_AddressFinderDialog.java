/*
 * Lets the user type or find the IP address of a network customer display by probing every host in
 * the local /24 subnet. The constructor inflates the layout, hides the progress and result views,
 * and wires the list adapter and click listeners to this dialog; the scan, OK and cancel buttons
 * share one listener class told apart by 0, 1 and 2. startIPScanning splits the host range across
 * five AddressScanThread workers that report into the shared synchronized result lists. The
 * listeners, threads and the update task reach the dialog's views, lists, handler and retry count
 * through the static accessors.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.pepperm.cashbox.demo.R;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.log.AppLogger;
import app.network.NetworkManager;
import app.ui.helpers.AppUtils;
import com.brideto.devicedriverlib.drivers.DeviceDriverBase;

public class CustomerDisplayDriverAndroidNetwork_AddressFinderDialog extends DeviceDriverBase {
    private static final int UPDATE_UI_INTERVAL_MILLIS = 500;
    /**
     * Number of worker threads the host range is split across; the first four get fixed blocks of
     * 51 hosts and the last takes the rest.
     */
    private static final int NUMBER_OF_CHECK_THREADS = 5;
    /**
     * Highest last-octet value scanned, used as the end of the final block.
     */
    private static final int MAX_IP_RANGE = 255;

    /**
     * Base connect timeout per probe, scaled up in startIPScanning once scanRetryCount exceeds 1.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT_MILLIS = 400;
    private static final int READ_TIMEOUT_SECS = 10;
    private static final int PORT_NUMBER = 8081;

    private Handler updateUiHandler;
    private TextView messageTextView;
    private EditTextWithLabel addressEditText;
    private ButtonWithScaledImage scanBtn;
    private ProgressBar progressBar;
    private TextView progressPercentageTextView;
    private ListView addressListView;
    private ButtonWithScaledImage okBtn;
    private ButtonWithScaledImage cancelBtn;

    /**
     * Threads of the current scan, kept so stopIPScanning can interrupt them; cleared at the start
     * of each scan.
     */
    private List<AddressScanThread> checkThreadList = new ArrayList<>();
    /**
     * Wrapped with Collections.synchronizedList so single add and clear calls from several scan
     * threads and the UI thread don't corrupt the list; iterating over it still needs a lock on
     * the list.
     */
    private List<FoundDevice> resultList_success = Collections.synchronizedList(new ArrayList<>());
    private List<String> resultList_failed = Collections.synchronizedList(new ArrayList<>());

    /**
     * Number of scan attempts since the dialog was shown; reset to 0 in show and changed through
     * setScanRetryCount.
     */
    private int scanRetryCount = 0;

    /**
     * Task of kind 2 that refreshes the progress and result views; the listeners and threads get
     * it through getUpdateUIRunnable.
     */
    private Runnable updateUIRunnable = new CustomerDisplayTask(2,this);

    public CustomerDisplayDriverAndroidNetwork_AddressFinderDialog(Context context) {
        super(context);
        // The window feature must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.fragment_addressfinder_speedyserver_dialog);
        messageTextView = (TextView) findViewById(R.id.messageTextView);
        addressEditText = (EditTextWithLabel) findViewById(R.id.addressEditText);
        scanBtn = (ButtonWithScaledImage) findViewById(R.id.scanBtn);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressPercentageTextView = (TextView) findViewById(R.id.progressPercentageTextView);
        addressListView = (ListView) findViewById(R.id.addressListView);
        okBtn = (ButtonWithScaledImage) findViewById(R.id.okBtn);
        cancelBtn = (ButtonWithScaledImage) findViewById(R.id.cancelButton);

        messageTextView.setText(R.string.txt_deviceAddressHint);
        progressBar.setVisibility(View.GONE);
        progressPercentageTextView.setVisibility(View.GONE);
        // Progress and result views stay hidden until a scan produces something to show.
        addressListView.setVisibility(View.GONE);

        addressListView.setAdapter(new CustomerDisplayListAdapter(this, context));
        addressListView.setOnItemClickListener(new AddressFinderItemClickListener(this));
        scanBtn.setOnClickListener(new AddressFinderButtonClickListener(this, 0));
        okBtn.setOnClickListener(new AddressFinderButtonClickListener(this, 1));
        cancelBtn.setOnClickListener(new AddressFinderButtonClickListener(this, 2));
    }

    // Accessors used by the list adapter, the listeners, the scan threads and the UI update task.
    public static EditTextWithLabel getAddressEditText(CustomerDisplayDriverAndroidNetwork_AddressFinderDialog dialog) {
        return dialog.addressEditText;
    }

    public static ListView getAddressListView(CustomerDisplayDriverAndroidNetwork_AddressFinderDialog dialog) {
        return dialog.addressListView;
    }

    public static TextView getMessageTextView(CustomerDisplayDriverAndroidNetwork_AddressFinderDialog dialog) {
        return dialog.messageTextView;
    }

    public static ButtonWithScaledImage getOkBtn(CustomerDisplayDriverAndroidNetwork_AddressFinderDialog dialog) {
        return dialog.okBtn;
    }

    public static ProgressBar getProgressBar(CustomerDisplayDriverAndroidNetwork_AddressFinderDialog dialog) {
        return dialog.progressBar;
    }

    public static TextView getProgressPercentageTextView(CustomerDisplayDriverAndroidNetwork_AddressFinderDialog dialog) {
        return dialog.progressPercentageTextView;
    }

    public static List<String> getResultListFailed(CustomerDisplayDriverAndroidNetwork_AddressFinderDialog dialog) {
        return dialog.resultList_failed;
    }

    public static List<FoundDevice> getResultListSuccess(CustomerDisplayDriverAndroidNetwork_AddressFinderDialog dialog) {
        return dialog.resultList_success;
    }

    public static ButtonWithScaledImage getScanBtn(CustomerDisplayDriverAndroidNetwork_AddressFinderDialog dialog) {
        return dialog.scanBtn;
    }

    public static int getScanRetryCount(CustomerDisplayDriverAndroidNetwork_AddressFinderDialog dialog) {
        return dialog.scanRetryCount;
    }

    public static Runnable getUpdateUIRunnable(CustomerDisplayDriverAndroidNetwork_AddressFinderDialog dialog) {
        return dialog.updateUIRunnable;
    }

    public static Handler getUpdateUiHandler(CustomerDisplayDriverAndroidNetwork_AddressFinderDialog dialog) {
        return dialog.updateUiHandler;
    }

    public static void setScanRetryCount(CustomerDisplayDriverAndroidNetwork_AddressFinderDialog dialog, int scanRetryCount) {
        dialog.scanRetryCount = scanRetryCount;
    }

    public static void setUpdateUiHandler(CustomerDisplayDriverAndroidNetwork_AddressFinderDialog dialog, Handler updateUiHandler) {
        dialog.updateUiHandler = updateUiHandler;
    }

    public static void startScanning(CustomerDisplayDriverAndroidNetwork_AddressFinderDialog dialog) {
        dialog.startIPScanning();
    }


    private void startIPScanning() {
        // Both result lists and the thread list are emptied so a retry doesn't mix in results or
        // threads from an earlier scan.
        resultList_success.clear();
        resultList_failed.clear();
        checkThreadList.clear();
        progressBar.setProgress(0);
        progressPercentageTextView.setText("0%");

        AppLogger.warnTagged("Speedy", "AddressFinderDialog_SpeedyCustomerDisplay.startIPScanning() ---------------------------------------");

        int connectionTimeOut = DEFAULT_CONNECTION_TIMEOUT_MILLIS;
        // after the first retry the timeout grows with the number of retries
        if (scanRetryCount > 1) {
            // Example: retry 2 gives 400 * 2 * 0.8 = 640 ms and retry 3 gives 960 ms; retries 0
            // and 1 keep the 400 ms default.
            connectionTimeOut = (int) (DEFAULT_CONNECTION_TIMEOUT_MILLIS * scanRetryCount * 0.8);
        }
        // use the first site-local address
        List<InetAddress> siteLocalAddresses = NetworkManager.getInstance().getSiteLocalAddresses();
        InetAddress siteLocalAddress = null;
        // With no site-local address, siteLocalAddress stays null and the else branch shows the
        // error toast instead of scanning.
        if (siteLocalAddresses.size() > 0) {
            siteLocalAddress = siteLocalAddresses.get(0);
        }
        if (siteLocalAddress != null && NetworkManager.getInstance().isConnected()) {
            byte[] serverAddressBytes = siteLocalAddress.getAddress();
            int blockLow = 0;
            int blockHigh = 0;
            // split scan range into multiple blocks and start a scan for each of these blocks in a separate thread
            for (int tIx = 0; tIx < NUMBER_OF_CHECK_THREADS; tIx++) {
                if (tIx < NUMBER_OF_CHECK_THREADS - 1) {
                    int threadRange = 50;
                    blockHigh = blockLow + threadRange;
                } else {
                    blockHigh = MAX_IP_RANGE;
                }

                // build list of InetAddresses to be checked
                ArrayList<String> addresses = new ArrayList<>();
                for (int hostPart = blockLow; hostPart <= blockHigh; hostPart++) {
                    // Only the last byte of the IPv4 address is overwritten, reusing one array; a
                    // cast like (byte) 200 gives -56, which has the same bit pattern, so the
                    // address is still correct.
                    serverAddressBytes[3] = (byte) hostPart;
                    try {
                        InetAddress address = InetAddress.getByAddress(serverAddressBytes);
                        addresses.add(address.getHostAddress());
                    } catch (Exception e) {
                        AppLogger.errorTagged("Speedy", "AddressFinderDialog_SpeedyCustomerDisplay getByAddress failed with " + e.getClass().toString() + " " + e.getMessage());
                    }
                }
                AppLogger.warnTagged("Speedy", "AddressFinderDialog_SpeedyCustomerDisplay.startIPScanning: start new thread with connTimeout " + connectionTimeOut + " msec and ip range from " + addresses.get(0) + " to " + addresses.get(addresses.size() - 1) + " (count: " + addresses.size() + ")");

                // Each thread gets its own address list and the timeout computed above, and
                // reports back through this dialog.
                AddressScanThread checkThread = new AddressScanThread(this,addresses, connectionTimeOut);
                checkThreadList.add(checkThread);
                checkThread.start();
                // The next block starts right after this one, so the blocks don't overlap.
                blockLow = blockHigh + 1;
            }
        } else {
            // Reached when there is no site-local address or NetworkManager reports no connection.
            AppUtils.showToast(getContext(), R.string.lbl_services_http_444);
        }
    }

    private void stopIPScanning() {
        AppLogger.warnTagged("Speedy", "AddressFinderDialog_SpeedyCustomerDisplay.stopIPScanning() ---------------------------------------");
        // Progress is set to full even though the threads only stop once they notice the interrupt
        // or the stopRequested flag.
        progressBar.setProgress(100);
        for (AddressScanThread thread : checkThreadList) {
            // The interrupt wakes a thread that is blocked or sleeping, and stopRequested covers a
            // thread that is between probes and not interruptible.
            thread.interrupt();
            thread.stopRequested=true;
        }
    }

    /**
     * Dismiss the dialog and stop a running scan.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        // Scanning is stopped after the dialog closes so no worker keeps probing the network in
        // the background.
        stopIPScanning();
    }

    @Override
    public String getAddress() {
        // Returns whatever is in the address field, either typed by the user or put there by
        // setSelectedAddress.
        return addressEditText.getText().toString();
    }

    @Override
    public void setSelectedAddress(String address) {
        addressEditText.setText(address);
    }



    /**
     * Show the dialog.
     */
    @Override
    public void show() {
        super.show();
        // Each opening of the dialog starts again with the default connect timeout.
        scanRetryCount = 0;
    }

    @Override
    public String convertToHumanReadable(String address) {
        // IP addresses are shown as they are, so no conversion is needed.
        return address;
    }

}
