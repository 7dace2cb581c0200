/*
 * Builds and dispatches an ActionResult while holding a shared ReentrantLock, so such calls run
 * one at a time. The result comes from a raw payload, from a mismatch error, or from the
 * dispatcher. It may be scheduled through a RowLayout, and may post a ManagerTask and notify
 * listeners. The call returns a code from 0 to 3, and the finally block always releases the lock.
 */
package app.dispatch;

import android.os.PersistableBundle;
import app.connection.RowLayout;
import functions.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import app.report.CommonHelper;
import app.PersistableState;
import support.types.BaseTask;

public final class LockedDispatchCall extends BaseTask implements Callable {
   public final AbstractDispatcher dispatcher;
   public final JobRequest request;
   public final Object input;
   public final JobRequest request2;
   public final LogConfig logConfig;
   public final PersistableState state;
   public final RowLayout layout;
   public final PersistableBundle bundle;
   /**
    * Shared with other callers; it is held across the whole resolve, schedule, post and notify
    * sequence.
    */
   public final ReentrantLock lock;
   public final boolean flag;
   public final Object payload;

   public LockedDispatchCall(ReentrantLock lock, Object payload, JobRequest request, JobRequest request2,
         AbstractDispatcher dispatcher, Object input, LogConfig logConfig, PersistableState state, RowLayout layout,
         PersistableBundle bundle, boolean flag) {
      this.lock = lock;
      this.payload = payload;
      this.request = request;
      this.request2 = request2;
      this.dispatcher = dispatcher;
      this.input = input;
      this.logConfig = logConfig;
      this.state = state;
      this.layout = layout;
      this.bundle = bundle;
      this.flag = flag;
   }

   private Object handleDispatch() {
         ReentrantLock lock = this.lock;
         Object payload = this.payload;
         Object input = this.input;
         AbstractDispatcher dispatcher = this.dispatcher;
         JobRequest request = this.request;
         JobRequest request2 = this.request2;

         System.currentTimeMillis();
         boolean locked = false;

         // Waits up to 1000 ms. A timeout or an interrupt both lead to the unconditional lock()
         // below, so the body always runs with the lock held.
         try {
            locked = lock.tryLock(1000L, TimeUnit.MILLISECONDS);
         } catch (InterruptedException ignored) {
            // falls back to a blocking lock below
         }

         if (!locked) {
            lock.lock();
         }

         try {
            ActionResult result;
            // A non-null payload is converted directly, and the dispatcher is not consulted.
            if (payload != null) {
               result = CommonHelper.toResult(payload, request.requestInfo, null);
            } else {
               // Compares references: a different request2 object produces an error result with
               // request's id and info.
               if (request2 != request) {
                  result = new ActionResult(
                        request.requestId,
                        request.requestInfo,
                        310,
                        (Integer) 0x7D,
                        0x4B,
                        null,
                        (String) ("POS provided invalid request: " + request2),
                        null,
                        0xD88
                  );
               } else {
                  // The dispatcher may return null; later steps check result first.
                  result = dispatcher.resolveRequest(request, 5, input, logConfig);
               }
            }

            boolean accepted = false;
            // layout and bundle are read only when a state was supplied.
            if (state != null) {
               accepted = layout.scheduleJob(state, input, bundle, result);
            }

            if (result != null) {
               // Only requestId values of 70 or more post a ManagerTask with code 0x6E.
               if (result.requestId >= 70) {
                  dispatcher.postToHandler(request, 0x6E, false, new ManagerTask(dispatcher, request, result, flag));
               }

               // Listeners hear the message only when updateRetryFlag reports a change.
               boolean retry = ErrorUtils.updateRetryFlag(result, null);
               if (retry) {
                  String message = result.message;
                  dispatcher.getConfig().notifier.notifyListener(message);
               }
            }

            // The code is 1 for accepted plus 2 for a non-null result. For example, accepted with
            // no result gives 1, and both give 3.
            int resultCode;
            if (accepted) {
               if (result != null) {
                  resultCode = 3;
               } else {
                  resultCode = 1;
               }
            } else {
               if (result != null) {
                  resultCode = 2;
               } else {
                  resultCode = 0;
               }
            }

            return resultCode;
         } finally {
            // Runs on every exit, including return and any thrown error. Both ways of acquiring
            // above take the lock once, so one unlock matches.
            lock.unlock();
            System.currentTimeMillis();
         }
   }

   @Override
   public final Object call() {
      return this.handleDispatch();
   }
}
