package eu.elnerex.mapi.core.payment.receipt;

/**
 * A barcode the terminal asks to print on the receipt: its type and number and the rendered
 * bitmap with the bitmap's hash.
 */
public class Barcode {
    private final String barcodeType;
    private final String barcodeNr;
    private final String bitmapData;
    private final String bitmapHash;

    public Barcode(String barcodeType, String barcodeNr, String bitmapData, String bitmapHash) {
        this.barcodeType = barcodeType;
        this.barcodeNr = barcodeNr;
        this.bitmapData = bitmapData;
        this.bitmapHash = bitmapHash;
    }

    public String barcodeType() {
        return barcodeType;
    }

    public String barcodeNr() {
        return barcodeNr;
    }

    public String bitmapData() {
        return bitmapData;
    }

    public String bitmapHash() {
        return bitmapHash;
    }

    @Override
    public String toString() {
        return "Barcode(barcodeType=" + barcodeType + ", barcodeNr=" + barcodeNr + ", bitmapHash=" + bitmapHash + ")";
    }
}
