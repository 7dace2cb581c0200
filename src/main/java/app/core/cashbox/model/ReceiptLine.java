package app.core.cashbox.model;

// N6B-SKELETON
public class ReceiptLine {
}
