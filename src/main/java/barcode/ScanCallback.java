package barcode;

// N6B-SKELETON
public interface ScanCallback {
}
