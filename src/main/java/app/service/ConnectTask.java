/*
 * Performs the deferred work for one connection failure that ServiceConnectionHandler.postEvent
 * queued on Executor2. call() logs the delay between the handler's first pending event and the
 * manager's bind request, then builds the result. For a NULL binding it asks the ServiceManager
 * for a fallback; otherwise the handler's TypedHolder creates an error from the current
 * ClientConnection. Unless the event was a NULL binding whose fallback succeeded, it then releases
 * the manager's binding, but only while no different component has been requested through the
 * manager's Intent.
 */
package app.service;

import android.content.ComponentName;
import android.content.Intent;

import app.connection.ClientConnection;
import app.core.TypedHolder;
import app.data.MutableTimedValue;
import base.LifecycleState;
import functions.Callable;
import logger.Logger2;
import support.types.BaseTask;

public final class ConnectTask extends BaseTask implements Callable {

   public final ConnectionException connectionError;

   public final ServiceConnectionHandler owner;

   public final ServiceManager params;

   public final int logLevel;

   public final String label;

   public final ComponentName component;


   public ConnectTask(ConnectionException connectionError, ServiceConnectionHandler owner, ServiceManager params, int logLevel, String label, ComponentName component) {
      this.connectionError = connectionError;
      this.owner = owner;
      this.params = params;
      this.logLevel = logLevel;
      this.label = label;
      this.component = component;
   }

   @Override
   public final Object call() {
      String label = this.label;
      ServiceConnectionHandler owner = this.owner;
      TypedHolder factory = owner.factory;
      ComponentName component = this.component;
      ServiceManager params = this.params;
      Logger2 logger = params.logger;
      MutableTimedValue intentValue = params.intent;
      ConnectionException error = this.connectionError;
      // A NULL binding takes the fallback path, and the finally block then skips the release.
      boolean nullBinding = error.event == ConnectionEvent.NULL;
      Object result;
      try {
         Long pending = owner.pendingEvents.getTime();
         Long event = params.bindRequest.getTime();
         Long ctime;
         if (pending != null && event != null) {
            // For example, a pending-event time of 1500 and a bind-request time of 1000 give 500;
            // if either time is missing, the log shows "?".
            ctime = pending - event;
         } else {
            ctime = null;
         }
         Object dtime = ctime == null ? "?" : ctime;
         int requested = this.logLevel;
         // The log level is raised to at least 5: a requested 2 logs at 5, while 6 stays 6.
         int level = requested > 5 ? requested : 5;
         logger.log(level, "%s %s__371286320c1e5ac80d0eaeeafe0e7a38b314179c2234ecb2c22e07118dba0608__%s__563119c54c4a0db34cf800bf9804b698__%s", new Object[]{label, dtime, component, owner});
         if (nullBinding) {
            result = params.createFallback(factory, error);
         } else {
            ClientConnection connection = owner.getCurrentConnection();
            result = factory.createError(params, component, connection, error);
         }
      } catch (Exception ex) {
         logger.logThrowable(5, ex, "%s__530a8b2240f4734c0ff914db5cbe66ac1c1a3f1b4c8642487835d4b2daab4c78__", new Object[]{label});
         // After a failure, clearing the flag makes the finally block release the binding even for
         // a NULL event, and NONE becomes the result.
         nullBinding = false;
         result = LifecycleState.NONE;
      } finally {
         // release the binding unless another component has been requested meanwhile
         if (!nullBinding) {
            Intent intent = (Intent) intentValue.getValue();
            ComponentName requestedComponent = intent != null ? intent.getComponent() : null;
            if (requestedComponent == null || requestedComponent.equals(component)) {
               params.release(error);
            }
         }
      }

      return result;
   }
}
