package billing;

// N6B-SKELETON
public class RefundResponse {
}
