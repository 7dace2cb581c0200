package app.barcode;

public final class BarcodeEncoder {
}
