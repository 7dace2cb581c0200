package app.payment;

// N6B-SKELETON
public class ResultValue {
}
