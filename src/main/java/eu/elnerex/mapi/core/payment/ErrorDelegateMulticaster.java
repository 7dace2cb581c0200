package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Utility class for sending error notification as a multicast
 *
 */
public class ErrorDelegateMulticaster implements ErrorDelegate {

  /**
   * Copy-on-write, so a delegate registered during a notification cannot break the running loop;
   * that loop sees a snapshot.
   */
  private final List<ErrorDelegate> delegates = new CopyOnWriteArrayList<>();

  /**
   * Null or empty varargs leave the list empty.
   */
  public ErrorDelegateMulticaster(ErrorDelegate... delegates) {
    if (delegates != null && delegates.length > 0) {
      this.delegates.addAll(Arrays.asList(delegates));
    }
  }

  @Override
  public void onError(MAPIError mapiError) {
    // each delegate is notified on the main loop
    delegates.forEach(listener -> AndroidMainLoopScheduler
        .instance()
        .execute(() -> listener.onError(mapiError)));
  }

  public void registerDelegate(ErrorDelegate delegate) {
    delegates.add(delegate);
  }

  /**
   * Dispatched like the MAPIError overload. On Android both return before any delegate has run.
   */
  @Override
  public void onError(Error error) {
    delegates.forEach(listener -> AndroidMainLoopScheduler
        .instance()
        .execute(() -> listener.onError(error)));
  }

  /**
   * Entry point for the merged callback classes (MappingFunction, FilterPredicate,
   * DispatchConsumer, MultiPurposeCallback, CallbackDispatcher, TaskRunner).
   */
  public static void a(ErrorDelegate delegate, MAPIError mapiError) {
    delegate.onError(mapiError);
  }

  public static void b(ErrorDelegate delegate, Error error) {
    delegate.onError(error);
  }
}
