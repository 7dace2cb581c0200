package com.brideto.cashbox.model.devices.printer;

import org.json.JSONObject;

/**
 * Datenklasse für einen Druckauftrag.
 */
public final class PrintJobData {
    /** Eindeutige ID (UUID) des Druckauftrags. */
    public final String       uuid;
    /** Base64-kodierte Druckdaten. */
    public final String printDataBase64;
    /** Name des Druckers, wird in Fehlermeldungen angezeigt. */
    public final String printerName;

    /** Bondaten als JSON. */
    public final JSONObject receiptJson;

    /**
     * All fields are final; receiptJson is stored as the given reference. The worker calls isEmpty
     * on printerName and printDataBase64, so neither may be null.
     */
    public PrintJobData(String uuid, String printDataBase64, String printerName, JSONObject receiptJson) {
        this.uuid            = uuid;
        this.printDataBase64 = printDataBase64;
        this.printerName     = printerName;
        this.receiptJson     = receiptJson;
    }
}
