package barcode;

/**
 * Receives each barcode that the camera scanner decodes.
 */
public interface ScanCallback {
    void onBarcodeDecoded(ScanResult scanResult);
}
