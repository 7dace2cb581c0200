/*
 * A worker thread that sends queued print jobs to a server over HTTP and polls the server's status
 * while idle. Callers add jobs with enqueue(), which wakes run() through queueLock. run() takes
 * the head job without removing it, posts it through makePrintRequest() and removes it only after
 * success, backing off on failure. Every server reply goes through handleServerResponse(), which
 * caches the IP the server reports, records the drawer state and passes a status to
 * updateStatus(). updateStatus() stores that status in deviceStatus and shows or dismisses a
 * notification when it changes.
 */
package com.brideto.devicedriverlib.printer;

import com.pepperm.cashbox.demo.R;

import appcontext.AppContext;
import logging.ExceptionLogger;
import app.pelsavio.CallbackDispatcher;
import app.files2.Message2;
import app.log.AppLogger;
import app.log.Notification2;
import app.log.NotificationCenter;
import app.network.NetworkHttpRequest;
import app.network.NetworkManager;
import app.ui.helpers.AppUtils;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public final class NetworkPrintWorker extends Thread {
    /**
     * Loop condition of run(). It starts true and is checked once per iteration, so clearing it
     * stops the thread after the current request or wait.
     */
    public final AtomicBoolean running = new AtomicBoolean(true);
    /**
     * Guarded by queueLock. A job stays at the head until it is sent successfully, so a failed job
     * holds back those behind it and is retried.
     */
    public final LinkedList<PrintJob> printQueue = new LinkedList();
    /**
     * Non-empty printer names of the jobs seen so far, used to title the notification; as a
     * HashSet it gives no defined join order.
     */
    public final HashSet<String> printerNames = new HashSet();
    /**
     * Last status shown, carrying the queue counts. It starts at Message2.frozenInstance and is
     * swapped with getAndSet so the old value can be compared with the new one.
     */
    public final AtomicReference<Message2> deviceStatus;
    public final AtomicBoolean drawerOpen;
    public Notification2 errorNotification;
    public final Object queueLock;
    public final String serverAddress;
    /**
     * Address reported by the server, preferred over serverAddress for later requests. It is
     * cleared on any non-200 reply or when the reported ipAddress can't be used.
     */
    public String cachedAddress;

    public NetworkPrintWorker(String serverAddress) {
        this.queueLock = new Object();
        this.deviceStatus = new AtomicReference(Message2.frozenInstance);
        this.drawerOpen = new AtomicBoolean(false);
        this.errorNotification = null;
        this.cachedAddress = null;
        // serverAddress is trimmed, so a null argument throws here.
        this.serverAddress = serverAddress.trim();
    }

    /**
     * Wraps an optional print request as {"meta":{user,password},"data":{"printRequest":…}}. With
     * null, data is an empty object, which run() sends as a status poll.
     */
    public static String buildRequestBody(JSONObject printRequest) throws JSONException {
        JSONObject root = new JSONObject();
        JSONObject meta = new JSONObject();

        meta.put("user", "YOUR_USER");
        meta.put("password", "YOUR_PASSWORD");
        JSONObject data = new JSONObject();
        if (printRequest != null) {
            data.put("printRequest", printRequest);
        }

        root.put("meta", meta);
        root.put("data", data);
        return root.toString();
    }

    /**
     * Offers under queueLock and calls notifyAll, so a run() waiting on an empty queue wakes at
     * once instead of after its keep-alive interval. LinkedList.offer returns true.
     */
    public final boolean enqueue(PrintJob job) {
        boolean offered;
        synchronized (this.queueLock) {
            offered = this.printQueue.offer(job);
            int size = this.printQueue.size();

            this.queueLock.notifyAll();
            AppLogger.debugSpeedy("PrinterDriverNetworkPrintServer: print request added to queue. Now " + size + " queue entries.");

        }
        return offered;
    }

    /**
     * Returns true only for status 200 with a reply that parses fully. Then queueSize, the local
     * queue length, and the server's printQueue length both go into the status text.
     */
    public final boolean handleServerResponse(int statusCode, int queueSize, final String receiver, String errorMessage, String postResponse) {
        boolean success = false;

        if (statusCode == 200) {
            try {
                JSONObject root = new JSONObject(postResponse);
                JSONObject meta = root.getJSONObject("meta");
                JSONObject data = root.getJSONObject("data");

                String ip = AppUtils.getStringOrDefault(meta, "ipAddress", "");
                if (ip != null && ip.length() > 1 && NetworkManager.isIpv4Address(ip)) {
                    this.cachedAddress = ip;
                } else {
                    AppLogger.errorTagged("Speedy", "PrinterDriverNetworkPrintServer.handleServerResponse: cannot cache IP address, invalid response '" + ip + "'.");
                    this.cachedAddress = null;
                }

                // Only the length of the server's printQueue array is used. A missing printQueue,
                // isDrawerOpen, printerStatus or printerStatusText key throws JSONException, and
                // the IP cached just above is then kept.
                int printQueue = data.getJSONArray("printQueue").length();
                boolean isDrawerOpen = data.getBoolean("isDrawerOpen");

                this.drawerOpen.set(isDrawerOpen);
                Message2 deviceStatusObject = new Message2();

                deviceStatusObject.setTypeByName(data.getString("printerStatus"));
                deviceStatusObject.setText(data.getString("printerStatusText"));
                this.updateStatus(deviceStatusObject, printQueue, queueSize);
                success = true;
            } catch (JSONException exc) {
                // Parse failures report the exception text with a server queue length of 0 and
                // return false.
                AppLogger.wtfTagged("Speedy", "PrinterDriverNetworkPrintServer.handleServerResponse: error parsing response. " + exc.getClass() + " " + exc.getMessage());
                Message2 deviceStatusObject = Message2.newError();

                deviceStatusObject.setText(exc.getClass() + " " + exc.getMessage());
                this.updateStatus(deviceStatusObject, 0, queueSize);
            }
        } else if (statusCode == 444) {     //statuscode 444 results in no response from host
            // Shows the localized not-reachable text instead of the HTTP message.
            Message2 deviceStatusObject = Message2.newError();

            deviceStatusObject.setText(AppContext.context.getContext().getString(R.string.lbl_notReachable));
            this.updateStatus(deviceStatusObject, 0, queueSize);
            AppLogger.errorTagged("Speedy", "PrinterDriverNetworkPrintServer.handleServerResponse: 444, no response from '" + receiver + "'.");
            if (this.cachedAddress != null) {
                this.cachedAddress = null;
                AppLogger.errorTagged("Speedy", "PrinterDriverNetworkPrintServer.handleServerResponse: clear cached IP address.");
            }
        } else {
            // Any other status shows the request's last response message. Like 444, it drops the
            // cached address, so the next request goes to serverAddress.
            Message2 deviceStatusObject = Message2.newError();

            deviceStatusObject.setText(errorMessage);
            this.updateStatus(deviceStatusObject, 0, queueSize);
            AppLogger.errorTagged("Speedy", "PrinterDriverNetworkPrintServer.handleServerResponse: error " + statusCode + " from '" + receiver + "'.");
            if (this.cachedAddress != null) {
                this.cachedAddress = null;
                AppLogger.errorTagged("Speedy", "PrinterDriverNetworkPrintServer.handleServerResponse: clear cached IP address.");
            }
        }
        return success;
    }

    /**
     * Sends job.uuid and job.data, the latter under printDataBase64, to the receiver's /print path
     * and returns handleServerResponse()'s result. If the body can't be built, the error goes
     * straight to updateStatus() and false is returned without a request.
     */
    public final boolean makePrintRequest(String receiver, PrintJob job, int queueSize) {
        String postData = null;

        try {
            JSONObject pr = new JSONObject();
            pr.put("uuid", job.uuid);
            pr.put("printDataBase64", job.data);
            postData = buildRequestBody(pr);
        } catch (JSONException exc) {
            AppLogger.wtfTagged("Speedy", "PrinterDriverNetworkPrintServer.makePrintRequest: error assembling post data. " + exc.getClass() + " " + exc.getMessage());
            Message2 deviceStatusObject = Message2.newError();

            deviceStatusObject.setText(exc.getClass() + " " + exc.getMessage());
            this.updateStatus(deviceStatusObject, 0, queueSize);
        }
        if (postData == null) {
            return false;
        }

        NetworkHttpRequest httpRequest = new NetworkHttpRequest();
        String postResponse = httpRequest.request(ExceptionLogger.buildUrl("http://", receiver, "/print"), null, postData);
        return handleServerResponse(httpRequest.lastResponseCode, queueSize, receiver, httpRequest.getLastResponseMessage(), postResponse);
    }

    /**
     * Errors are downgraded to warnings before they are stored. The appended suffix is
     * fullQueueLength/printQueueLength, so 3 local jobs and 1 on the server give 3/1
     * Druckaufträge. When type or text differs from the previous status, the old notification is
     * dismissed and a new one is shown if the status is a warning or error.
     */
    public final void updateStatus(Message2 newStatus, int printQueueLength, int fullQueueLength) {
        if (newStatus.isError()) {
            newStatus.setWarning();
        }
        String queueText = fullQueueLength + "/" + printQueueLength + " Druckaufträge.";
        Message2 status = newStatus.copy();
        status.appendText(queueText);
        Message2 oldStatus = this.deviceStatus.getAndSet(status);
        // The queue counts are part of text, so a changed count alone also re-creates the
        // notification.
        if (oldStatus.type != status.type || !oldStatus.text.equals(status.text)) {
            if (this.errorNotification != null) {
                NotificationCenter.instance.dismiss(this.errorNotification);
                this.errorNotification = null;
            }

            if (status.isWarningOrError()) {
                StringBuilder printerNamesList = new StringBuilder();

                for (String printerName : this.printerNames) {
                    if (printerNamesList.length() > 0) printerNamesList.append(", ");
                    printerNamesList.append(printerName);
                }
                // With no printer names yet, the server address titles the notification.
                if (printerNamesList.length() == 0) {
                    printerNamesList.append(this.serverAddress);
                }
                this.errorNotification = NotificationCenter.instance.show(
                        20, R.drawable.printer, printerNamesList + " " + AppContext.context.getContext().getString(R.string.lbl_error), status.text,
                        new CallbackDispatcher(4, this)
                );
            }
        }
    }

    @Override
    public final void run() {
        AppLogger.debugSpeedy("PrinterDriverNetworkPrintServer.WorkerThread: started " + Thread.currentThread().getId() + " for " + this.serverAddress + ".");
        // Wait in ms on an empty queue: 2000 while idle and 1000 right after a job, so the queue
        // is checked again sooner after activity.
        int keepAliveInterval = 2000;
        // Back-off after a failed print starts at 1000 ms and doubles after each failure up to
        // 60000, so the sleeps run 1, 2, 4, 8, 16, 32, 60, 60 s. It resets after a success.
        int errorTimeout = 1000;

        // An interrupt during wait or sleep is swallowed, and the loop goes on while running is
        // true.
        while (this.running.get()) {
            try {
                // The receiver is chosen before waiting, so an address cached during this
                // iteration takes effect on the next one.
                String receiver = (this.cachedAddress != null) ? this.cachedAddress : this.serverAddress;
                PrintJob job;
                int printQueueLength;
                boolean success;

                synchronized (this.queueLock) {
                    // wait releases queueLock and may return early on enqueue's notifyAll. The
                    // queue is read again afterwards, and job may still be null.
                    if (this.printQueue.isEmpty()) {
                        this.queueLock.wait(keepAliveInterval);
                    }
                    job = this.printQueue.peek();
                    printQueueLength = this.printQueue.size();
                }
                if (job == null) {
                    // idle: poll the server for its status and use the slower interval again
                    keepAliveInterval = 2000;
                    String postData;
                    try {
                        postData = buildRequestBody(null);
                    } catch (JSONException exc) {
                        continue;
                    }
                    NetworkHttpRequest httpRequest = new NetworkHttpRequest();
                    String postResponse = httpRequest.request("http://" + receiver + "/print", null, postData);
                    this.handleServerResponse(
                            httpRequest.lastResponseCode, printQueueLength, receiver, httpRequest.getLastResponseMessage(),
                            postResponse
                    );
                } else {
                    if (!job.printerName.isEmpty()) {
                        this.printerNames.add(job.printerName);
                    }
                    // A job with empty data triggers only a status poll and is counted as done
                    // whatever the server answers.
                    if (job.data.isEmpty()) {
                        try {
                            String postData = buildRequestBody(null);
                            NetworkHttpRequest httpRequest = new NetworkHttpRequest();
                            String postResponse = httpRequest.request("http://" + receiver + "/print", null, postData);
                            this.handleServerResponse(
                                    httpRequest.lastResponseCode, printQueueLength, receiver, httpRequest.getLastResponseMessage(),
                                    postResponse
                            );
                        } catch (JSONException ignored) {
                        }
                        success = true;
                    } else {
                        success = this.makePrintRequest(receiver, job, printQueueLength);
                        if (success) {
                            errorTimeout = 1000;
                        } else {
                            // Sleeping holds no lock, so enqueue() can still add jobs during the
                            // back-off.
                            Thread.sleep(errorTimeout);
                            errorTimeout = Math.min(errorTimeout * 2, 60000);
                        }
                    }
                    if (success) {
                        synchronized (this.queueLock) {
                            this.printQueue.remove(job);
                        }
                    }
                    keepAliveInterval = 1000;
                }
            } catch (InterruptedException ignored) {
            }
        }
    }
}
