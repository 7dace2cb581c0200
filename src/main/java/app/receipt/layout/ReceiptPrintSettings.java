package app.receipt.layout;

// N6B-SKELETON
public class ReceiptPrintSettings {
}
