package payment.driver;

// N6B-SKELETON
public class RecoveryInfoSaver {
}
