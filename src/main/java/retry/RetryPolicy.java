package retry;

// N6B-SKELETON
public class RetryPolicy {
}
