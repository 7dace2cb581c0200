package app.scanner;

import barcode.ScanResult;

/**
 * Told by a running scan session about each result it decodes, on the session's decode thread.
 */
public interface ScanListener {
    void onScanResult(ScanResult result);
}
