/*
 * Runs one background thread per address that forwards queued print jobs to a remote print
 * endpoint over HTTPS and polls it for printer status. Callers add jobs through enqueue, which
 * wakes the worker. In each round, run takes the head job without removing it and posts it, or
 * sends a plain status request when the queue is empty. The job is removed only after success.
 * Every server reply passes through handleServerResponse, which may cache a server-reported IPv4
 * address for later rounds. It then calls updateStatus, which stores the latest status and
 * replaces the notification when that status changes.
 */
package com.brideto.cashbox.model.devices.printer;

import com.pepperm.cashbox.demo.R;

import appcontext.AppContext;
import app.pelsavio.CallbackDispatcher;
import app.files2.Message2;
import app.log.AppLogger;
import app.log.Notification2;
import app.log.NotificationCenter;
import app.network.NetworkHttpRequest;
import app.network.NetworkManager;
import app.ui.helpers.AppUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Überwacht einen PrinterDriverKitchenMonitor
 */
public final class KitchenPrinterMonitor extends Thread {
    /**
     * Trimmed in the constructor. The part before the first ';' is used as host and the part after
     * it as the auth token. The whole string is also the notification title when no printer name
     * is known.
     */
    public final String         address; // Format Adresse[;Auth-Token]
    /**
     * Monitor that guards queue: enqueue notifies on it, and the worker waits on it while the
     * queue is empty and removes finished jobs under it.
     */
    public final Object         lock                         = new Object();
    /**
     * Checked at the top of every round of run; the loop ends only once it reads false.
     */
    public final AtomicBoolean  running                      = new AtomicBoolean(true);
    /**
     * FIFO of PrintJobData. The head stays in place while it is being sent, so a failed job is
     * retried in the next round before any later one.
     */
    public final LinkedList     queue                        = new LinkedList<>();
    /**
     * The worker adds each non-empty printer name it meets, so the names accumulate across jobs
     * and all appear in the notification title.
     */
    public final HashSet        deviceNames                  = new HashSet(); // Namen der Drucker aus den Druckaufträgen

    /** Zuletzt gemeldeter Druckerstatus */
    public final AtomicReference<Message2> status                         = new AtomicReference<>(Message2.DEFAULT_STATUS);
    /** ist die Kassenlade geöffnet? */
    public final AtomicBoolean  drawerOpen                      = new AtomicBoolean(false);
    /** Angezeigte Benachrichtigung bei Warnung oder Fehler. */
    public       Notification2  statusNotification             = null;

    /**
     * IPv4 address that the server reported in meta.ipAddress. When set, it replaces address as
     * host in the next round. A 200 reply without a valid address, or any non-200 reply, clears
     * it, so the configured address is used again.
     */
    public String cachedIp = null;

    /**
     * address must not be null, because trim is called on it.
     */
    public KitchenPrinterMonitor(String address) {
        this.address = address.trim();
    }

    /** Helferfunktion zum Erzeugen des HTTP POST Bodys. */
    public static String buildRequestBody(JSONObject printRequest) throws JSONException {
        // Produces {"meta":{"user":…,"password":…},"data":{"printRequest":…}}. With a null request
        // the data object stays empty, and the worker sends that form as a pure status poll.
        JSONObject postDataObject = new JSONObject();
        JSONObject metaObject = new JSONObject();
        metaObject.put("user", "YOUR_USER");
        metaObject.put("password", "YOUR_PASSWORD");
        postDataObject.put("meta", metaObject);

        // Daten-Objekt (data) - enthält den Druckauftrag
        JSONObject dataObject = new JSONObject();
        if (printRequest != null) {
            dataObject.put("printRequest", printRequest);
        }
        postDataObject.put("data", dataObject);
        return postDataObject.toString();
    }

    /**
     * Fügt einen Druckauftrag der Warteschlange hinzu und weckt den Worker-Thread.
     * @param printJobData  Instanz der PrintJobData-Klasse
     * @return wurde der Auftrag in die Liste {@link #queue} aufgenommen?
     */
    public final boolean enqueue(PrintJobData printJobData) {
        // offer on a LinkedList appends and returns true. notifyAll wakes the worker if it is
        // parked in lock.wait, so the job is sent without waiting out checkQueueDelay.
        synchronized (lock) {
            boolean retVal = queue.offer(printJobData);
            int queueSize = this.queue.size();
            lock.notifyAll();
            AppLogger.debug("PrinterDriverKitchenMonitor: print request added to queue. Now " + queueSize + " queue entries.");
            return retVal;
        }
    }

    /**
     * Hilfsfunktion, die die Serverantwort auf einen Druckauftrag bearbeitet und das Ergebnis bewertet.
     * @param responseCode           Antwortcode vom Server
     * @param lastResponseMessage    Antworttext vom Server
     * @return ist der Druckauftrag erfolgreich verarbeitet worden?
     */
    public final boolean handleServerResponse(int responseCode, int queueSize, String host, String lastResponseMessage, String postResult) {
        // Code 444 is handled as the host being unreachable: the status becomes an error with the
        // not-reachable text and zero server-side jobs, and the job counts as failed.
        if (responseCode == 444) {
            Message2 errorStatus = Message2.newError();
            errorStatus.setText(AppContext.context.getContext().getString(R.string.lbl_notReachable));
            updateStatus(errorStatus, 0, queueSize);
            AppLogger.error("PrinterDriverKitchenMonitor.handleServerResponse: 444, no response from '" + host + "'.");
            // Dropping the cached IP makes the next round retry with the configured address.
            if (this.cachedIp != null) {
                this.cachedIp = null; // Cached-IP löschen
                AppLogger.error("PrinterDriverKitchenMonitor.handleServerResponse: clear cached IP address.");
            }
            return false;
        }
        if (responseCode == 200) {
            try {
                // A 200 reply must carry meta and data objects, and data must hold printQueue,
                // isDrawerOpen, printerStatus and printerStatusText. Any missing or mistyped key
                // throws JSONException and is handled below as an error.
                JSONObject response = new JSONObject(postResult);
                JSONObject metaObject = response.getJSONObject("meta");
                JSONObject dataObject =  response.getJSONObject("data");

                // Vom Server gemeldete IP-Adresse für die folgenden Anfragen merken
                String remoteIpAddress = AppUtils.getStringOrDefault(metaObject, "ipAddress", "");
                // Only a string longer than one character that passes the IPv4 check is cached.
                // Anything else, including a missing key (which yields ""), clears the cache.
                if (remoteIpAddress != null && remoteIpAddress.length() > 1 && NetworkManager.isIpv4Address(remoteIpAddress)) {
                    this.cachedIp = remoteIpAddress;
                } else {
                    this.cachedIp = null;
                }

                JSONArray printQueue = dataObject.getJSONArray("printQueue");
                // The number of jobs the server reports as pending; it becomes the second figure
                // in the status text.
                int     printQueueSize = printQueue.length();
                this.drawerOpen.set(dataObject.getBoolean("isDrawerOpen"));

                Message2 errorStatus = new Message2();
                errorStatus.setTypeByName(dataObject.getString("printerStatus"));
                errorStatus.setText(dataObject.getString("printerStatusText"));
                updateStatus(errorStatus, printQueueSize, queueSize);
                return true;
            } catch (JSONException ex) {
                AppLogger.wtf("PrinterDriverKitchenMonitor.handleServerResponse: error parsing response. " + ex.getClass() + " " + ex.getMessage());
                Message2 errorStatus = Message2.newError();
                errorStatus.setText(ex.getClass() + " " + ex.getMessage());
                updateStatus(errorStatus, 0, queueSize);
                return false;
            }
        }
        // Every other code ends here: the server's response message becomes the error text, and
        // the job counts as failed.
        Message2 errorStatus = Message2.newError();
        errorStatus.setText(lastResponseMessage);
        updateStatus(errorStatus, 0, queueSize);
        AppLogger.error("PrinterDriverKitchenMonitor.handleServerResponse: error " + responseCode + " from '" + host + "'.");

        if (this.cachedIp != null) {
            this.cachedIp = null; // Cached-IP löschen
            AppLogger.error("PrinterDriverKitchenMonitor.handleServerResponse: clear cached IP address.");
        }
        return false;
    }

    /**
     * Serialises the job's uuid, Base64 data and receipt JSON into a print request, posts it to
     * the print path on host over HTTPS with the given headers, and returns the verdict of
     * handleServerResponse. A JSONException while building the body sets an error status and
     * returns false without any network call.
     */
    public final boolean postPrintJob(String host, PrintJobData printJobData, int queueSize, HashMap customRequestMetaArgs) {
        String requestBody = null;
        try {
            JSONObject printRequest = new JSONObject();
            printRequest.put("uuid",                printJobData.uuid);
            printRequest.put("printDataBase64",     printJobData.printDataBase64);
            printRequest.put("receiptPrintDataJSON", printJobData.receiptJson);
            requestBody = buildRequestBody(printRequest);
        } catch (JSONException ex) {
            AppLogger.wtf("PrinterDriverKitchenMonitor.makePrintRequest: error assembling post data. " + ex.getClass() + " " + ex.getMessage());
            Message2 errorStatus = Message2.newError();
            errorStatus.setText(ex.getClass() + " " + ex.getMessage());
            updateStatus(errorStatus, 0, queueSize);
        }
        if (requestBody == null) return false;

        NetworkHttpRequest request = new NetworkHttpRequest();
        // TLS is enabled before each request for whatever host this round resolved, which may be a
        // cached IP.
        NetworkManager.getInstance().enableTLS(host, null, true);
        String postResult = request.requestWithHeaders("https://" + host + "/print", null, requestBody, customRequestMetaArgs, true, null);
        return this.handleServerResponse(request.lastResponseCode, queueSize, host, request.getLastResponseMessage(), postResult);
    }

    /**
     * Errors are turned into warnings on the passed object itself. The queue counts are then
     * appended to a copy, and the copy replaces the shared status atomically. The notification is
     * rebuilt only when type or text differ from the previous value.
     */
    public final void updateStatus(Message2 status, int printQueueSize, int queueSize) {
        if (status.isError()) {
            status.setWarning();
        }
        // Example: 2 local jobs and 5 reported by the server give "2/5 Druckaufträge.", appended
        // after the status text.
        String statusText = queueSize + "/" + printQueueSize + " Druckaufträge.";

        Message2 tmpStatus = status.copy();
        tmpStatus.appendText(statusText);
        Message2 oldStatus = (Message2)this.status.getAndSet(tmpStatus);
        // Because the counts are part of the text, a change in either count alone also replaces
        // the notification.
        if (oldStatus.type != tmpStatus.type || !oldStatus.text.equals(tmpStatus.text)) {
            // The old notification is removed first, so this monitor keeps a single one. A status
            // that is neither warning nor error leaves none shown.
            if (this.statusNotification != null) {
                NotificationCenter.instance.remove(this.statusNotification);
                this.statusNotification = null;
            }
            if (tmpStatus.isWarningOrError()) {
                // The title joins the collected printer names with ", " in HashSet iteration
                // order, which is unspecified.
                StringBuilder shownName = new StringBuilder();
                for (Object nameObj : this.deviceNames) {
                    String deviceName = (String)nameObj;
                    if (shownName.length() > 0) {
                        shownName.append(", ");
                    }

                    shownName.append(deviceName);
                }

                // The fallback shows the whole address string, including any ';' token part.
                if (shownName.length() == 0) { // Fallback, wenn kein Name gesetzt ist
                    shownName.append(this.address);
                }
                this.statusNotification = NotificationCenter.instance.show(20, R.drawable.printer, shownName + " " + AppContext.context.getContext().getString(R.string.lbl_error), tmpStatus.text, new CallbackDispatcher(3, this));
            }
        }
    }

    /**
     * Worker-Thread zur Drucker-Überwachung: liest in jeder Runde die Verbindungsparameter, die als String durch
     * Strichpunkt getrennt übergeben wurden (Adresse;Auth-Token), sendet den nächsten Druckauftrag oder eine
     * Status-Anfrage und entfernt erledigte Druckaufträge aus der Warteschlange.
     */
    @Override
    public final void run() {
        AppLogger.debug("PrinterDriverKitchenMonitor.WorkerThread: started " + this.currentThread().getId() + " for " + this.address + ".");

        // Back-off after a failed print post. It starts at 1000 ms, doubles after each failure up
        // to 60000 ms and resets to 1000 after a success. For example, three failures in a row
        // sleep 1000, 2000 and 4000 ms.
        int downloadRetryDelay = 1000;
        // Longest wait for new jobs when the queue is empty: 2000 ms at start and after a status
        // poll, 1000 ms after a round that handled a job.
        int checkQueueDelay = 2000;
        while (running.get()) {
            try {
                //
                // Schritt 0: Server-Namen/IP-Adressen und Authentifizierungs-Token holen
                //
                String host = this.cachedIp != null ? this.cachedIp : this.address;
                String authToken = "";
                if (host != null && !host.isEmpty()) {
                    // Example: "printhost;tok" gives host "printhost" and token "tok". Without ';'
                    // the whole string is the host and the token stays "".
                    String[] values = host.split(";");
                    if (values.length > 0 && values[0] != null) {
                        host = values[0];
                    }
                    if (values.length > 1) {
                        authToken = values[1];
                    }
                }
                // This header map goes with every request of the round, status polls included.
                HashMap customRequestMetaArgs = new HashMap();
                customRequestMetaArgs.put("X-Auth-Token", authToken);

                //
                // Schritt 1: Queue-Größe und aktuelle Drucker-Auftragsparameter abrufen
                //
                PrintJobData printJobData;
                int queueSize;
                synchronized (lock) {
                    // wait is entered only when the queue is empty and returns early on notifyAll
                    // from enqueue. A timeout or spurious wakeup falls through to peek, which then
                    // yields null and leads to a status poll.
                    if (queue.isEmpty()) { // wenn keine Druckaufträge anstehen, wird bis zu checkQueueDelay ms gewartet
                        lock.wait(checkQueueDelay);
                    }

                    // peek leaves the job queued until step 3 removes it after success. queueSize
                    // is captured under the same lock so that it matches the job taken.
                    printJobData = (PrintJobData)queue.peek();
                    queueSize = this.queue.size();
                }

                //
                // Schritt 2: Daten senden - entweder nur eine Status-Anfrage, oder eine Druckanfrage senden
                //
                if (printJobData == null) { // Status-Anfrage senden
                    // With no job, a status-only request is sent; its outcome only updates the
                    // status and is never retried as such.
                    String requestBody;
                    try {
                        requestBody = buildRequestBody(null);
                    } catch (JSONException ex) {
                        checkQueueDelay = 2000;
                        // Moving to the next round with the 2000 ms wait keeps the loop from
                        // spinning if the body cannot be built.
                        continue; // hier sollte nichts schief gegangen sein :)
                    }
                    NetworkHttpRequest request = new NetworkHttpRequest();
                    NetworkManager.getInstance().enableTLS(host, null, true);
                    String postResult = request.requestWithHeaders("https://" + host + "/print", null, requestBody, customRequestMetaArgs, true, null);
                    this.handleServerResponse(request.lastResponseCode, queueSize, host, request.getLastResponseMessage(), postResult);
                    checkQueueDelay = 2000;
                    continue; // Status-Anfrage beendet eine Iteration, Druckaufträge kommen wieder nacheinander daran
                }

                //
                // Druckauftrags-Verarbeitung: senden, Print-Request beim Server einpflegen
                //
                boolean postResult = true;
                // printerName and printDataBase64 must be non-null, because isEmpty is called on
                // both.
                if (!printJobData.printerName.isEmpty()) {
                    this.deviceNames.add(printJobData.printerName);
                }
                // A job without print data is not posted; only a status request is sent. Because
                // postResult stays true, the job is dropped from the queue afterwards whatever the
                // reply.
                if (printJobData.printDataBase64.isEmpty()) {
                    String requestBody;
                    try {
                        requestBody = buildRequestBody(null);
                    } catch (JSONException ex) {
                        requestBody = null;
                    }
                    if (requestBody != null) {
                        NetworkHttpRequest request = new NetworkHttpRequest();
                        NetworkManager.getInstance().enableTLS(host, null, true);
                        String responseString = request.requestWithHeaders("https://" + host + "/print", null, requestBody, customRequestMetaArgs, true, null);
                        this.handleServerResponse(request.lastResponseCode, queueSize, host, request.getLastResponseMessage(), responseString);
                    }
                } else {
                    // On failure the job stays at the head, and the thread sleeps for
                    // downloadRetryDelay before the next round retries it.
                    postResult = postPrintJob(host, printJobData, queueSize, customRequestMetaArgs);
                    if (postResult) {
                        downloadRetryDelay = 1000;
                    } else {
                        Thread.sleep(downloadRetryDelay);
                        downloadRetryDelay = Math.min(downloadRetryDelay * 2, 60000);
                    }
                }

                //
                // Schritt 3: wenn der Druckauftrag erledigt ist, Datensatz aus der Liste löschen
                //
                if (postResult) {
                    // PrintJobData does not override equals, so remove matches by identity and
                    // deletes the first occurrence of exactly the sent instance, even if newer
                    // jobs were appended meanwhile.
                    synchronized (this.lock) {
                        this.queue.remove(printJobData);
                    }
                }
            } catch (InterruptedException ex) {
                // An interrupt during wait or the back-off sleep starts a new round without
                // resetting checkQueueDelay; the loop still ends only through running.
                continue;
            }
            // nach einem bearbeiteten Druckauftrag kürzer auf neue Aufträge warten
            checkQueueDelay = 1000;
        }
    }
}
