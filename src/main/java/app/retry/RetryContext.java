package app.retry;

/**
 * What a retry step runs in: it gives the step its place in the retry chain.
 */
public interface RetryContext {
}
