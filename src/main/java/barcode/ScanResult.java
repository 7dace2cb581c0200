package barcode;

// N6B-SKELETON
public class ScanResult {
}
