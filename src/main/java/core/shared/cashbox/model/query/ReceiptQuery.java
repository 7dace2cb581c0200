package core.shared.cashbox.model.query;

// N6B-SKELETON
public class ReceiptQuery {
}
