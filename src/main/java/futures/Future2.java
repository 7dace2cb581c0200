package futures;

/**
 * A task posted to a handler to run later. It is its own callback, so removing it from the
 * handler cancels it.
 */
public interface Future2 extends Runnable {
}
