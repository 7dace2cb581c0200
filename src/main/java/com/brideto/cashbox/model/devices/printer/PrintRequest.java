package com.brideto.cashbox.model.devices.printer;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * One receipt waiting to be sent to a kitchen display: its id, the receipt it shows, the receipt's
 * HTML (kept Base64-encoded, as it is sent), the paper width and the printer it is meant for.
 */
public final class PrintRequest {
    public final int width;
    public final String uuid;
    public final String reference;
    public final String dataBase64;
    public final String printerName;

    public PrintRequest(int width, String uuid, String reference, String html, String printerName) {
        this.width = width;
        this.uuid = uuid;
        this.reference = reference;
        this.dataBase64 = html == null ? "" : Base64.encodeToString(html.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        this.printerName = printerName;
    }
}
