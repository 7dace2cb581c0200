package app.scanner;

// N6B-SKELETON
public class ScanSession {
}
