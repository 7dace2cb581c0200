/*
 * Runs an abort for a dispatcher's request, but only while the client session's tracker has a
 * current activity and the request is still PROCESSING. A request older than 20 minutes is only
 * logged as stale at level 6 and is left untouched. Otherwise, under the request's lock, and only
 * if no end date has been recorded yet, the abort is posted through the request's manager, the end
 * date is stamped and any pending response callback is notified. If the manager reports the abort
 * as coerced, the host's converter then performs a coerced abort in the activity.
 */
package app.dispatch;

import android.app.Activity;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import app.ServiceDescriptor;
import app.payment.ErrorHandler;
import app.payment.ErrorResponder;
import app.payment.ProcessingStatus;
import app.payment.RequestHandler;
import app.payment.ResultException;

public final class AbortTask3 extends kb.d_2 implements jb.a_2 {

  public final AbstractDispatcher host;
  public final JobRequest request;
  public final ServiceDescriptor session;
  public final int attempt;

  public AbortTask3(AbstractDispatcher host, JobRequest request, ServiceDescriptor session, int attempt) {
    this.host = host;
    this.request = request;
    this.session = session;
    this.attempt = attempt;
  }

  @Override
  public final Object c() {
    Activity activity = this.host.client.getSession().tracker.currentActivity();
    // Nothing is done without a current activity or once the request has left PROCESSING. The
    // result is always kotlin.Unit.INSTANCE.
    if (activity != null && this.request.state == ProcessingStatus.PROCESSING) {
      // The stale check comes first, so a request past 20 minutes never reaches postRequest and
      // never gets an end date from this task.
      boolean stale = this.request.hasElapsed(20L, TimeUnit.MINUTES);
      ResultException failure = null;
      if (stale) {
        String message = "stale after delay: " + this.request;
        PaymentClient client = this.host.client;
        IllegalStateException error = new IllegalStateException(message, null);
        ErrorUtils.attachStackTrace(error, client);
        this.host.logger.logThrowable(
            6,
            error,
            "Ignoring stale request: %s -> %s",
            new Object[]{this.request, this.host}
        );
      } else {
        String reason = "must remain in background: " + this.session;
        JobRequest target = this.request;
        int code = this.attempt;
        boolean coerced;
        // endDate is read and written under the request's own monitor. The inner synchronized
        // blocks re-enter the same lock, so the check and the stamp happen as one step.
        synchronized (target) {
          Long endTime;
          synchronized (target) {
            Date endDate = target.endDate;
            if (endDate != null) {
              endTime = endDate.getTime();
            } else {
              endTime = null;
            }
          }

          // An end date already set means an abort was recorded earlier. In that case coerced
          // stays false and nothing is posted again, so each request is aborted at most once.
          if (endTime == null) {
            String message;
            if (reason == null) {
              message = code + " - request aborted: " + target.requestId;
            } else {
              message = reason;
            }

            // A non-negative attempt code whose owner is an ErrorResponder but not a
            // RequestHandler is logged at level 5 as having no action callback. The abort still
            // goes ahead.
            if (code >= 0) {
              ErrorHandler handler = target.channel.owner;
              if (handler instanceof ErrorResponder && !(handler instanceof RequestHandler)) {
                target.logger.logAt(
                    5,
                    "Abort %s client without action callback: %s -> (%d, %s)",
                    new Object[]{"coerced for", target, code, message}
                );
              }
            }

            AbstractDispatcher manager = target.manager;
            util.pair.Pair result;
            // With no manager, or when postRequest returns null, the result falls back to (FALSE,
            // null). The abort then counts as not coerced and has no record.
            if (manager == null || (result = manager.postRequest(target, code, message, true)) == null) {
              result = new util.pair.Pair(Boolean.FALSE, null);
            }

            coerced = (Boolean) result.first;
            ActionResult record = (ActionResult) result.second;
            // a negative end time records that the abort was not coerced
            long endMillis = System.currentTimeMillis() * (!coerced ? -1 : 1);
            synchronized (target) {
              target.endDate = new Date(endMillis);
            }

            if (manager != null) {
              ResponseCallback callback = target.responseCallback;
              if (callback != null) {
                if (record != null) {
                  // The failure is built only when postRequest returned a record. Otherwise the
                  // callback is notified with a null failure.
                  failure = record.createJob(null);
                }

                // A callback that is already done is not notified a second time.
                if (!callback.isDone()) {
                  callback.notifyResponse(target, failure);
                }
              }
            }
          } else {
            coerced = false;
          }
        }

        // The coerced abort runs after the request's lock has been released, so the converter call
        // never holds that monitor.
        if (coerced) {
          this.host.logger.logAt(
              5,
              "Attempting coerced abort, %s -> %s: %s",
              new Object[]{reason, this.request, activity}
          );
          this.host.converter.abortCoerced(activity, reason);
        }
      }
    }

    return kotlin.Unit.INSTANCE;
  }
}
