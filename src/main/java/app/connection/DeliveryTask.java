/*
 * Resolves a dispatched job once its outcome is known, choosing a path from the current client
 * connection, the captured failure and the job result. Without a connection, or with a failure,
 * the job is resolved with that failure or with a locally built "no connection" result. With a job
 * result, the result becomes an error that is sent as an outgoing request on the current
 * connection, and the job is resolved with it. With neither, the response data is built and handed
 * to the dispatcher under its guard, with a RowLayout as callback; an error while building the
 * data resolves the job instead.
 */
package app.connection;

import android.os.PersistableBundle;

import app.MessengerConnection;
import app.PersistableState;
import app.ProtocolVersion;
import app.ServiceDescriptor;
import app.VersionNumber;
import app.data.LockHolder;
import app.data.ServerTimestamp;
import app.keys.BundleKeys;
import app.keys.BundleReader;
import app.keys.HashedKey;
import app.payment.ErrorHandler;
import app.payment.Location;
import app.report.CommonHelper;
import base.LifecycleState;
import util.pair.Pair;
import app.dispatch.AbstractDispatcher;
import app.dispatch.ActionResult;
import app.dispatch.DispatchTask;
import app.dispatch.DispatchTask6;
import app.dispatch.JobRequest;
import core.LockedDelivery;
import executor.Executor2;
import functions.Mapper;
import messages.Request;
import support.types.BaseTask;
import tuples.Triplet;

import java.util.concurrent.locks.ReentrantLock;

/**
 * apply is the mapping step: it receives the job request and its result, and it uses the context
 * captured at construction.
 */
public final class DeliveryTask extends BaseTask implements Mapper {
    public final Config owner;
    /**
     * When non-null, this forces the error path in apply whatever the connection or result.
     */
    public final Exception failure;
    public final ServiceDescriptor sender;
    public final MessengerConnection context;
    public final PersistableState request;

    public DeliveryTask(Config config, Exception exception, ServiceDescriptor sender, PersistableState request, MessengerConnection context) {
        this.owner = config;
        this.failure = exception;
        this.sender = sender;
        this.request = request;
        this.context = context;
    }

    @Override
    public final Object apply(Object first, Object second) {
        JobRequest request0 = (JobRequest) first;
        ActionResult jobResult = (ActionResult) second;
        // The connection is read once here. The job-result path reads it again before sending, so
        // it sends nothing if the connection has gone by then.
        ClientConnection connection0 = this.owner.connections.current();
        done:
        {
            if (connection0 != null && this.failure == null) {
                // The host's listener is attached only when both a request and a listener exist; a
                // null listener leaves any earlier attachment in place.
                if (request0 != null) {
                    ServerTimestamp h = connection0.owner.host.listener;
                    if (h != null) {
                        request0.attachment = h;
                    }
                }

                AbstractDispatcher dispatcher;
                DispatchTask6 afterResolve;
                resolve:
                {
                    // A null result means the response has to be delivered. If the request is also
                    // null there is nothing to resolve, and apply just returns DONE.
                    if (jobResult == null) {
                        if (request0 == null) {
                            break done;
                        }

                        Pair pair = Config.unpack(this.owner, connection0, this.request);
                        PersistableBundle respBundle = (PersistableBundle) pair.first;
                        ActionResult resultBundle = (ActionResult) pair.second;
                        ErrorHandler protoHandler = request0.channel.handler;

                        Object data;
                        try {
                            PingSession failureHandler = this.owner.failureHandler;
                            PersistableState state = this.request;
                            ProtocolVersion protocol = ((Request) state).protocol;
                            VersionNumber version = ((Request) state).version;
                            PersistableBundle bundle;
                            // The response bundle is the request's stored RESPONSE entry when the
                            // request can read bundles and holds one; otherwise it is the job's
                            // resolved value converted to a bundle.
                            BundleReader bundleReader = state instanceof BundleReader ? (BundleReader) state : null;
                            if (bundleReader != null) {
                                BundleReader.Companion.getClass();
                                HashedKey key = BundleKeys.RESPONSE;
                                bundle = ((Request) bundleReader).getBundle(key);
                                if (bundle == null) {
                                    bundle = request0.getResolved().toBundle();
                                }
                            } else {
                                bundle = request0.getResolved().toBundle();
                            }

                            data = failureHandler.createRequest(protocol, protoHandler, respBundle, resultBundle, bundle, version);
                        } catch (Throwable error) {
                            this.context.logger.log(6, error, "Unmarshall failed: %s -> action: %s", respBundle, protoHandler);
                            dispatcher = this.owner.dispatcher;
                            afterResolve = new DispatchTask6(3, dispatcher, request0, error);
                            break resolve;
                        }

                        Config config = this.owner;
                        AbstractDispatcher owningDispatcher = config.dispatcher;
                        PersistableState state = this.request;
                        RowLayout callback = new RowLayout(config, request0);
                        LockHolder guard = owningDispatcher.guard;
                        Object monitor = guard.lock;
                        // The guard's monitor decides how delivery is serialized: a ReentrantLock
                        // is handed to LockedDelivery, and any other object is held as a plain
                        // monitor around a DispatchTask. Both carry the same request, state, data
                        // and callback, and both skip resolveAction below.
                        ReentrantLock lock = monitor instanceof ReentrantLock ? (ReentrantLock) monitor : null;
                        if (lock != null) {
                            Executor2.runGuarded(guard, null, new LockedDelivery(lock, owningDispatcher, request0, state, data, callback));
                            break done;
                        }
                        synchronized (monitor) {
                            Executor2.runGuarded(guard, null, new DispatchTask(owningDispatcher, request0, state, data, callback, 0));
                            break done;
                        }
                    }

                    // A non-null result is converted into an error result tied to the sender and
                    // then reported as an outgoing request keyed by the pending request.
                    ActionResult postError = CommonHelper.toResult(jobResult, this.sender, null);
                    Triplet parts = this.owner.invokerParts;
                    PersistableState state = this.request;
                    Request pending = (Request) state;
                    PingRequestBuilder outgoingRequest = new PingRequestBuilder((PingSupport) parts.first, (ErrorConverter) parts.second, (PingSession) parts.third, pending.protocol, pending.version);
                    outgoingRequest.id = pending.key();
                    outgoingRequest.listener = state;
                    outgoingRequest.error = postError;
                    // The job is attached as the session only when present, so a result without a
                    // job still produces a request.
                    if (request0 != null) {
                        outgoingRequest.setSession(request0);
                    }
                    ClientConnection connection1 = this.owner.connections.current();
                    if (connection1 != null) {
                        connection1.dispatchRequest(outgoingRequest);
                    }

                    dispatcher = this.owner.dispatcher;
                    afterResolve = new DispatchTask6(3, dispatcher, request0, postError);
                }

                // The job-result path and the data-building failure both end here, resolving the
                // job with the error held in afterResolve.
                dispatcher.resolveAction(request0, 110, false, afterResolve);
                break done;
            }

            AbstractDispatcher dispatcher = this.owner.dispatcher;
            Object error = this.failure;
            // A captured failure wins; the locally built result is used only when there is no
            // connection and no failure.
            if (error == null) {
                Location location = Location.LOCAL;
                error = new ActionResult(null, null, 480, Integer.valueOf(98), 0, location, "no connection", null, 3407);
            }

            dispatcher.resolveAction(request0, 110, false, new DispatchTask6(3, dispatcher, request0, error));
        }

        // Every path returns DONE; outcomes are reported through the dispatcher, not through the
        // return value.
        return LifecycleState.DONE;
    }
}
