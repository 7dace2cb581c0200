package app.retry;

// N6B-SKELETON
public class RetryContext {
}
