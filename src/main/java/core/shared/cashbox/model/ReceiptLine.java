package core.shared.cashbox.model;

// N6B-SKELETON
public class ReceiptLine {
}
