/*
 * Wraps one SuccessHandler call in a disposal check, in-flight bookkeeping and an event record. An
 * expired Expirable parent skips the call and instead logs a warning at level 5 through
 * DispatchContext's logger, when one exists and allows that level. Otherwise the code is added to
 * the tag's pending ids, the handler runs, and any throwable is put into DispatchContext's
 * thread-local pending-error slot. Every exit then takes the pending pair back, builds an exec
 * event, records it on the tag and the outbound log, removes the pending id and lets
 * DispatchContext.rethrowSuppressed act on the failure.
 */
package app.dispatch;

import app.data.Expirable;
import app.log2.DelegatingLogger;
import app.payment.SuccessHandler;
import java.util.concurrent.ConcurrentLinkedDeque;
import logging.LogRecord2;
import logger.Logger2;

/**
 * Runs weight.handleSuccess(what) as one dispatch unless the parent is disposed. The dispatch is
 * tracked in the tag's active-dispatch deque and ends with an ScheduledEvent on the tag and the
 * observer. Kind 0 uses code 10 and any other kind uses 300; the branches otherwise match.
 */
public final class DispatchTask3 extends kb.d_2 implements jb.a_2 {
   /**
    * Sets the numeric code: 0 gives 10 and any other value gives 300, used both in the pending-id
    * deque and in the events.
    */
   public final int kind;
   /**
    * Tested for Expirable, and also cast to JobRequest inside the try, so a parent of another
    * non-null type fails there and is treated like a handler failure.
    */
   public final Object parent;
   /**
    * May be null; when present it supplies the pending-id deque and the exec queue.
    */
   public final JobRequest tag;
   /**
    * Copied unchanged into every ScheduledEvent.
    */
   public final boolean thread;
   /**
    * May be null; when present its outbound log also receives each exec event.
    */
   public final Closeable2 time;
   /**
    * Used only in the disposed warning's text.
    */
   public final String value;
   public final SuccessHandler weight;
   public final JobRequest what;

   public DispatchTask3(Object parent, JobRequest tag, boolean thread, Closeable2 time, String value, SuccessHandler weight, JobRequest what, int kind) {
      this.kind = kind;
      this.parent = parent;
      this.tag = tag;
      this.thread = thread;
      this.time = time;
      this.value = value;
      this.weight = weight;
      this.what = what;
   }

   /**
    * Reads every field into a local once, then runs the branch for kind; each branch returns Unit
    * unless cleanup or rethrowSuppressed throws.
    */
   public final Object c() {
      int kind = this.kind;
      JobRequest what = this.what;
      SuccessHandler weight = this.weight;
      Object parent = this.parent;
      JobRequest tag = this.tag;
      Closeable2 time = this.time;
      String value = this.value;
      switch(kind) {
      case 0: {
         Integer code = 10;
         Expirable expirable;
         if (parent instanceof Expirable) {
            expirable = (Expirable)parent;
         } else {
            expirable = null;
         }

         boolean disposed;
         // A null parent, or one that is not Expirable, is never treated as disposed.
         if (expirable != null && expirable.isExpired()) {
            disposed = true;
         } else {
            disposed = false;
         }

         // A disposed parent skips the handler: no event is recorded and the pending-id deque is
         // left unchanged.
         if (disposed) {
            ThreadLocal state = DispatchContext.pendingError;
            DelegatingLogger delegatingLogger = DispatchContext.getLogger();
            if (delegatingLogger != null) {
               Logger2 logger = delegatingLogger.delegate;
               if (logger.isLoggable(5)) {
                  String message = "!dispatch: " + value + " ~ " + parent;
                  PaymentClient client = ByteList.defaultClient;
                  // The exception is built only to carry a stack trace into the log record and is
                  // never thrown.
                  IllegalStateException exception = new IllegalStateException(message != null ? message.toString() : null, null);
                  ErrorUtils.attachStackTrace(exception, client);
                  LogRecord2 record = logger.format(exception, "Cannot dispatch, disposed: %s ~ %s", value, parent);
                  if (record != null) {
                     delegatingLogger.write(logger.getTag(), 5, record);
                  } else if (record != null) {
                     delegatingLogger.emitFallback(5, record, logger.getTag());
                  }
               }
            }
         } else {
            // The code goes in before the call and is removed on every exit, so the deque holds
            // the dispatches in flight; ConcurrentLinkedDeque.remove drops only the first equal
            // entry, so repeated codes stay balanced.
            if (tag != null) {
               ConcurrentLinkedDeque deque = tag.pendingIds;
               if (deque != null) {
                  deque.add(code);
               }
            }

            // Wall-clock start in milliseconds, passed to every ScheduledEvent below.
            long startTime = System.currentTimeMillis();
            try {
               JobRequest request = (JobRequest)parent;
               weight.handleSuccess(what);
            } catch (Throwable error) {
               try {
                  ThreadLocal state = DispatchContext.pendingError;
                  // The failure is parked, paired with false, in the thread-local slot, where the
                  // shared exit steps read it back.
                  DispatchContext.setPendingError(new util.pair.Pair(error, Boolean.FALSE));
               } catch (Throwable rethrown) {
                  ThreadLocal state = DispatchContext.pendingError;
                  // pending.second is unboxed, so the pair taken back must hold a non-null
                  // Boolean.
                  util.pair.Pair pending = DispatchContext.takePendingError();
                  Throwable failure = (Throwable)pending.first;
                  boolean handled = (Boolean)pending.second;
                  boolean nested = DispatchContext.isCoerced();
                  // disposed is always false on this path; the event carries code 10, the start
                  // time, the exec label, the coerced flag, the thread flag and the failure.
                  ScheduledEvent execution = new ScheduledEvent(10, startTime, "exec", Boolean.valueOf(nested), this.thread, disposed, failure);
                  if (tag != null) {
                     tag.execQueue.record(execution);
                     tag.pendingIds.remove(code);
                  }

                  if (time != null) {
                     time.getOutbound().record(execution);
                  }

                  // Runs after all bookkeeping, so the event and the pending-id removal happen
                  // even when this call throws.
                  DispatchContext.rethrowSuppressed(10, failure, handled);
                  throw rethrown;
               }

               // Failure path after a successful park: same bookkeeping, then Unit, unless
               // rethrowSuppressed throws.
               util.pair.Pair pending = DispatchContext.takePendingError();
               Throwable failure = (Throwable)pending.first;
               boolean handled = (Boolean)pending.second;
               boolean nested = DispatchContext.isCoerced();
               ScheduledEvent execution = new ScheduledEvent(10, startTime, "exec", Boolean.valueOf(nested), this.thread, disposed, failure);
               if (tag != null) {
                  tag.execQueue.record(execution);
                  tag.pendingIds.remove(code);
               }

               if (time != null) {
                  time.getOutbound().record(execution);
               }

               DispatchContext.rethrowSuppressed(10, failure, handled);
               return kotlin.Unit.INSTANCE;
            }

            // Normal completion: the pair is taken back here as well, so the event records
            // whatever failure the thread-local then holds.
            ThreadLocal state = DispatchContext.pendingError;
            util.pair.Pair pending = DispatchContext.takePendingError();
            Throwable failure = (Throwable)pending.first;
            boolean handled = (Boolean)pending.second;
            boolean nested = DispatchContext.isCoerced();
            ScheduledEvent execution = new ScheduledEvent(10, startTime, "exec", Boolean.valueOf(nested), this.thread, disposed, failure);
            if (tag != null) {
               tag.execQueue.record(execution);
               tag.pendingIds.remove(code);
            }

            if (time != null) {
               time.getOutbound().record(execution);
            }

            DispatchContext.rethrowSuppressed(10, failure, handled);
         }

         return kotlin.Unit.INSTANCE;
      }
      default: {
         // Code 300 goes into both the deque and the events of this branch.
         Integer code = 300;
         Expirable expirable;
         if (parent instanceof Expirable) {
            expirable = (Expirable)parent;
         } else {
            expirable = null;
         }

         boolean disposed;
         if (expirable != null && expirable.isExpired()) {
            disposed = true;
         } else {
            disposed = false;
         }

         if (disposed) {
            ThreadLocal state = DispatchContext.pendingError;
            DelegatingLogger delegatingLogger = DispatchContext.getLogger();
            if (delegatingLogger != null) {
               Logger2 logger = delegatingLogger.delegate;
               if (logger.isLoggable(5)) {
                  String message = "!dispatch: " + value + " ~ " + parent;
                  PaymentClient client = ByteList.defaultClient;
                  IllegalStateException exception = new IllegalStateException(message != null ? message.toString() : null, null);
                  ErrorUtils.attachStackTrace(exception, client);
                  LogRecord2 record = logger.format(exception, "Cannot dispatch, disposed: %s ~ %s", value, parent);
                  if (record != null) {
                     delegatingLogger.write(logger.getTag(), 5, record);
                  } else if (record != null) {
                     delegatingLogger.emitFallback(5, record, logger.getTag());
                  }
               }
            }
         } else {
            if (tag != null) {
               ConcurrentLinkedDeque deque = tag.pendingIds;
               if (deque != null) {
                  deque.add(code);
               }
            }

            // Taken just before the handler call, as in kind 0.
            long startTime = System.currentTimeMillis();
            try {
               JobRequest request = (JobRequest)parent;
               weight.handleSuccess(what);
            } catch (Throwable error) {
               try {
                  ThreadLocal state = DispatchContext.pendingError;
                  // Parks the failure exactly as in kind 0.
                  DispatchContext.setPendingError(new util.pair.Pair(error, Boolean.FALSE));
               } catch (Throwable rethrown) {
                  ThreadLocal state = DispatchContext.pendingError;
                  util.pair.Pair pending = DispatchContext.takePendingError();
                  Throwable failure = (Throwable)pending.first;
                  boolean handled = (Boolean)pending.second;
                  boolean nested = DispatchContext.isCoerced();
                  ScheduledEvent execution = new ScheduledEvent(300, startTime, "exec", Boolean.valueOf(nested), this.thread, disposed, failure);
                  if (tag != null) {
                     tag.execQueue.record(execution);
                     tag.pendingIds.remove(code);
                  }

                  if (time != null) {
                     time.getOutbound().record(execution);
                  }

                  // Called with code 300 after cleanup, before the parking error is rethrown.
                  DispatchContext.rethrowSuppressed(300, failure, handled);
                  throw rethrown;
               }

               util.pair.Pair pending = DispatchContext.takePendingError();
               Throwable failure = (Throwable)pending.first;
               boolean handled = (Boolean)pending.second;
               boolean nested = DispatchContext.isCoerced();
               ScheduledEvent execution = new ScheduledEvent(300, startTime, "exec", Boolean.valueOf(nested), this.thread, disposed, failure);
               if (tag != null) {
                  tag.execQueue.record(execution);
                  tag.pendingIds.remove(code);
               }

               if (time != null) {
                  time.getOutbound().record(execution);
               }

               DispatchContext.rethrowSuppressed(300, failure, handled);
               return kotlin.Unit.INSTANCE;
            }

            ThreadLocal state = DispatchContext.pendingError;
            util.pair.Pair pending = DispatchContext.takePendingError();
            Throwable failure = (Throwable)pending.first;
            boolean handled = (Boolean)pending.second;
            boolean nested = DispatchContext.isCoerced();
            ScheduledEvent execution = new ScheduledEvent(300, startTime, "exec", Boolean.valueOf(nested), this.thread, disposed, failure);
            if (tag != null) {
               tag.execQueue.record(execution);
               tag.pendingIds.remove(code);
            }

            if (time != null) {
               time.getOutbound().record(execution);
            }

            // Normal completion path for code 300.
            DispatchContext.rethrowSuppressed(300, failure, handled);
         }

         return kotlin.Unit.INSTANCE;
      }
      }
   }
}
