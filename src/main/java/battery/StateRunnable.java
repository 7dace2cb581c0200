package battery;

// N6B-SKELETON
public class StateRunnable {
}
