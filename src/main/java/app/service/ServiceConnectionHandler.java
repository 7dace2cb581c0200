/*
 * Receives Android binding callbacks and binder death notices for one ServiceManager's service.
 * onServiceConnected wraps the binder in a ClientConnection, reports it to the TypedHolder's
 * callback, stores it, logs the connect delay and links to binder death. Binding death, binder
 * death, null binding, disconnect and setup failure all go through dispatchEvent into postEvent,
 * which wraps the event in a ConnectionException. Only the first event stored in pendingEvents
 * queues a ConnectTask; later ones are just logged. The three MutableTimedValues hold timestamped
 * state that ConnectTask and toString compare.
 */
package app.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.emoji2.text.u_2;

import app.connection.ClientConnection;
import app.connection.ClientConnector;
import app.connection.ServiceConnectionCallback;
import app.core.TypedHolder;
import app.data.Expirable;
import app.data.MutableTimedValue;
import app.data.Named;
import app.payment.AppIdentifier;
import app.connection.Config;
import app.tls.AbstractConverter;
import util.pair.Pair;
import executor.Executor2;
import logging.LogRecord2;
import logger.Logger2;

public final class ServiceConnectionHandler implements ServiceConnection, Named, IBinder.DeathRecipient, Expirable {
      public final ServiceManager config;

      public final TypedHolder factory;

      public final String serviceName;

      /**
       * Holds the current ClientConnection with its timestamp; onNullBinding reads its count.
       */
      public final MutableTimedValue connections;

      /**
       * Records the component of the last disconnect with its time.
       */
      public final MutableTimedValue bindings;

      /**
       * Holds the first ConnectionException; a non-null time means a task is already queued for
       * it.
       */
      public final MutableTimedValue pendingEvents;

      /**
       * While true, isExpired reports true whatever the connection's state.
       */
      public boolean bound;

      public ServiceConnectionHandler(ServiceManager config, TypedHolder factory) {
         this.config = config;
         this.factory = factory;
         this.serviceName = config.name;
         this.connections = new MutableTimedValue();
         this.bindings = new MutableTimedValue();
         this.pendingEvents = new MutableTimedValue();
      }

      /**
       * Bit 4 of flags forces DIED, so callers passing 12 with a null event produce DIED, while 8
       * keeps the given event. postEvent always receives level 2, whatever the flags.
       */
      public static void dispatchEvent(ServiceConnectionHandler handler, ComponentName component, String message, ConnectionEvent event, int flags) {
         if ((flags & 4) != 0) {
            event = ConnectionEvent.DIED;
         }

         handler.postEvent(component, message, event, 2);
      }


      @Override
      public final void binderDied() {
         ClientConnection connection = this.getCurrentConnection();
         // Before any connection is stored, the reported component is null.
         dispatchEvent(this, connection != null ? connection.getServiceComponent() : null, "__c809a886267639d1b884c736d48125e417b77756c8ad11f84daafacd60f2c326__", (ConnectionEvent)null, 12);
      }

      /**
       * The message is resolved through config.resolveMessage before wrapping. flags serves both
       * as the log level here and as the level ConnectTask raises to at least 5.
       */
      public final void postEvent(ComponentName component, String message, ConnectionEvent event, int flags) {
         ServiceManager config = this.config;
         String msg = (String) config.resolveMessage(message, Boolean.TRUE).first;
         ConnectionException error = new ConnectionException(msg, component, event, null);
         ComponentName errorComponent = error.component;
         String description = error.formatMessage(true);
         MutableTimedValue pending = this.pendingEvents;

         boolean firstEvent;
         // Test and set happen under one lock, so among concurrent events only one marks
         // pendingEvents and queues a task.
         synchronized(pending.lock) {
            if (pending.time != null) {
               firstEvent = false;
            } else {
               MutableTimedValue.touch(pending, error);
               firstEvent = true;
            }
         }
         if (firstEvent) {

            Executor2.post(this, "msg", new ConnectTask(error, this, this.config, flags, description, errorComponent));

         } else {
            Logger2 logger = this.config.logger;
            if (logger != null && logger.isLoggable(flags)) {
               ConnectionException pendingError = (ConnectionException)this.pendingEvents.getValue();
               ConnectionEvent pendingEvent = pendingError != null ? pendingError.event : null;
               LogRecord2 record = logger.format("%s__3a78af41b0948bb0c87e189607edd7863b2f8a6d6d29c29e891566994d9ead02__%s__c71a0dc7fd09a16ab80e9f0581bdfe23__%s__25d894a16720952f1a404a4c94f4f265__%s__563119c54c4a0db34cf800bf9804b698__%s", description, pendingEvent, this.pendingEvents, errorComponent, this);
               if (record != null) {
                  logger.emit(logger.getTag(), flags, record);
               } else if (record != null) {
                  logger.emitFallback(flags, record, logger.getTag());
               }
            }

         }

      }

      @Override
      public final boolean isExpired() {
         boolean result;
         if (!this.bound) {
            ClientConnection connection = this.getCurrentConnection();
            if (connection == null || !connection.isExpired()) {
               result = false;
               return result;
            }
         }

         result = true;
         return result;
      }

      @Override
      public final String getName() {
         return this.serviceName;
      }

      /**
       * Null until onServiceConnected has stored a connection.
       */
      public final ClientConnection getCurrentConnection() {
         return (ClientConnection)this.connections.getValue();
      }

      @Override
      public final void onBindingDied(ComponentName component) {
         dispatchEvent(this, component, "__0857a5eb7b5b236ea9112a5ca6ceceefdccd7359b88b4c32a77fd4495c663162__", (ConnectionEvent)null, 12);
      }

      @Override
      public final void onNullBinding(ComponentName componentName) {
         int count;
         MutableTimedValue connections = this.connections;
         // The count is read under the value's lock: a count above zero selects the first message
         // at level 6, a count of zero the second at level 2.
         synchronized(connections.lock) {
            count = connections.count;
         }

         Pair result;
         if (count > 0) {
            result = new Pair("__75477530d5fb6b8eb5e6e0a544e8110f0b8842900ef63812ab9761376e459d1f__", 6);
         } else {
            result = new Pair("__dc0c0fee7d84871ec10ba124dedfecaf79f3a44b68c1b394c5e5f9c660e836ee__", 2);
         }

         String message = (String)result.first;
         int level = ((Number)result.second).intValue();
         this.postEvent(componentName, message, ConnectionEvent.NULL, level);
      }

      @Override
      public final void onServiceConnected(ComponentName componentName, IBinder binder) {
         MutableTimedValue connections = this.connections;
         ServiceManager config = this.config;
         Logger2 logger = config.logger;

         try {
            TypedHolder factory = this.factory;
            ClientConnector connector = config.connector;
            // The client builds its connector without a Config; the connection then sends with the
            // client's transaction dispatcher's.
            Config settings = connector.settings != null ? connector.settings : connector.host.getDispatcher().getConfig();
            u_2 bootstrap = connector.bootstrap;
            // The identifier comes from the connected component's package name.
            AppIdentifier id = bootstrap.w(componentName.getPackageName());

            ClientConnection connection = new ClientConnection(connector, settings, id, binder);
            ServiceConnectionCallback callback = (ServiceConnectionCallback)factory.first;
            if (callback != null) {
               // The callback sees the new connection with a null error before it is stored.
               callback.onConnectionResult(componentName, connection, (Throwable)null);
            }

            MutableTimedValue.touch(connections, connection);

            Long connectedAt = connections.getTime();
            Long requestedAt = config.bindRequest.getTime();
            // For example, a connect time of 2300 and a bind-request time of 2000 give 300; if
            // either is missing, it is null.
            Long elapsedTime = connectedAt == null || requestedAt == null ? null : Long.valueOf(connectedAt.longValue() - requestedAt.longValue());

            if (logger != null && logger.isLoggable(4)) {
               boolean connected;
               // The connection counts as connected only when it is newer than the pending event
               // and its owner reports connected; otherwise the second format argument switches
               // from empty to the other fragment.
               if (connections.compareTime(this.pendingEvents) > 0) {
                  ClientConnection current = this.getCurrentConnection();
                  if (current != null) {
                     connected = current.owner.isConnected();
                  } else {
                     connected = false;
                  }
               } else {
                  connected = false;
               }

               LogRecord2 record = logger.format("__c264f792aa31acfc75f85216d302d9af5e74bf6845e2a5b7c3392b58bffb97b6__%d__e029fa4f8452cc66adc0c2092e7356e1__%s__25d894a16720952f1a404a4c94f4f265__%s", elapsedTime, connected ? "" : "__a0a74ca43688508e52a5a2d5e779c499__", this);
               if (record != null) {
                  logger.emit(logger.getTag(), 4, record);
               } else if (record != null) {
                  logger.emitFallback(4, record, logger.getTag());
               }
            }

            // Linking comes after storing, so binderDied can read the component from the current
            // connection. linkToDeath throws RemoteException if the binder is already dead, which
            // the catch below turns into a CONNECT event.
            binder.linkToDeath(this, 0);
            if (logger != null && logger.isLoggable(2)) {
               LogRecord2 record = logger.format("__179203ef5402232aebfd685ebcebace0__%s", this);
               if (record != null) {
                  logger.emit(logger.getTag(), 2, record);
               } else if (record != null) {
                  logger.emitFallback(2, record, logger.getTag());
               }
            }
         } catch (Exception ex) {
            // Any setup failure is logged at level 6 and dispatched with flags 8, so it keeps the
            // CONNECT event and posts at level 2.
            logger.logThrowable(6, ex, "__c264f792aa31acfc75f85216d302d9af0327f586387066fed0215e5908031a3e2ae969d7f0376b379198598760f5d99a46cbc5255641b91d4aaf5bd5869fb577__");
            dispatchEvent(this, componentName, "__7d165ce8203c2db36291a7180b5857a49eff3d089b7c2805c8972eb6f998f7c5__", ConnectionEvent.CONNECT, 8);
         }
      }

      @Override
      public final void onServiceDisconnected(ComponentName componentName) {
         MutableTimedValue bindings = this.bindings;
         // The disconnected component is stored before the event is dispatched.
         MutableTimedValue.touch(bindings, componentName);
         dispatchEvent(this, componentName, "__586e9d25757f6af47c3893a164b05dca9a437039875d1f27c436c7b848486eb3__", ConnectionEvent.DISCONNECT, 8);
      }

      @Override
      public final String toString() {
         MutableTimedValue connections = this.connections;
         Object current = connections.getValue();
         MutableTimedValue pending = this.pendingEvents;
         // The description includes the current connection and whether it is newer than the
         // pending event.
         return AbstractConverter.describeWithArgs(this, new Object[]{current, connections.compareTime(pending) > 0}, pending.hasTime());
      }
   }
