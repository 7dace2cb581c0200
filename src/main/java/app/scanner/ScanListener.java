package app.scanner;

// N6B-SKELETON
public interface ScanListener {
}
