/*
 * Builds one ping Request for a ClientConnection. build gathers the info, error, extras and
 * payload bundles into an ordered map under the builder's lock, and a second call throws. The
 * Request then either follows a stored earlier request (listener) or takes a new sequence value
 * from the client's request factory. getConfig picks the service descriptor that goes into the
 * info bundle.
 */
package app.connection;

import android.os.PersistableBundle;

import app.dispatch.JobRequest;
import app.dispatch.RequestOptions;
import app.dispatch.ActionResult;
import app.dispatch.RequestValidator;
import app.DeliveryOptions;
import app.ProtocolVersion;
import app.VersionBound;
import app.VersionNumber;
import app.ServiceDescriptor;
import app.PersistableState;
import messages.Request;
import messages.RequestFactory;
import app.keys.BundleKeys;
import app.keys.HashedKey;
import app.keys.ProfileRegistry;
import app.keys.ShortLimits;
import app.tls.AbstractConverter;
import util.pair.Pair;

import java.util.LinkedHashMap;

public final class PingRequestBuilder {
    public JobRequest session;
    public RequestValidator request;
    public PersistableBundle extras;
    public ServiceDescriptor config;
    public String id;

    public final PingSupport support;
    public final PingSession sessionHandler;
    public RequestOptions sessionInfo;

    /**
     * When non-null, build selects mode 3 and puts the converted error bundle under ERROR.
     */
    public ActionResult error = null;
    public Object payload;
    public PersistableState listener;

    public final ProtocolVersion context;
    /**
     * Set under the builder's monitor inside build, so concurrent or repeated calls yield at most
     * one request.
     */
    public boolean built = false;
    public final VersionNumber options;

    public PingRequestBuilder(PingSupport support, ErrorConverter conn, PingSession sessionHandler, ProtocolVersion context, VersionNumber options) {
        this.support = support;
        this.sessionHandler = sessionHandler;
        this.context = context;
        this.options = options;
    }

    public final PingRequestBuilder setSession(JobRequest session) {
        this.session = session;
        request = session.validator;
        RequestOptions info = session.getOptions();
        // sessionInfo derives from the job's options via withSizeLevel(1, true), or is null when
        // the job has none. extras comes from the options through toBundle.
        this.sessionInfo = info != null ? info.withSizeLevel(1, true) : null;
        this.extras = info.toBundle();
        return this;
    }

    public final Request build(ClientConnection client) {
        int len = 3;
        String id = client.owner.sessionId;

        LinkedHashMap<HashedKey, PersistableBundle> parms;
        synchronized (this) {
            // A repeated call throws the object that createJob(session) returns on an "already
            // built" ActionResult.
            if (built) {
                throw new ActionResult(null, null, 310, null, 0, null, "already built", null, 3567).createJob(session);
            } else {
                // A null client session id keeps whatever id the builder already had.
                if (id != null) {
                    this.id = id;
                }
                built = true;

                HashedKey key = BundleKeys.INFO;
                PingSupport support = this.support;
                String intent = this.id;
                ServiceDescriptor connection = getConfig();
                JobRequest session = this.session;
                RequestOptions options = this.sessionInfo;
                ProtocolVersion context = this.context;
                int mode;
                // Mode for buildBundle is 3 when an error is attached, even for an alternate
                // context. It is 2 when the context's major version equals that of ALTERNATE_FIRST
                // or ALTERNATE_SECOND. Otherwise, including a null context, it is 1.
                if (error != null) {
                    mode = 3;
                } else if (context != null && context.major == ShortLimits.ALTERNATE_FIRST.major) {
                    mode = 2;
                } else if (context != null && context.major == ShortLimits.ALTERNATE_SECOND.major) {
                    mode = 2;
                } else {
                    mode = 1;
                }

                Pair<HashedKey, PersistableBundle>[] values = new Pair[len];
                PersistableBundle bundle = support.buildBundle(intent, connection, session, options, mode, new PersistableBundle(), this.options);
                values[0] = new Pair<>(key, bundle);
                values[1] = new Pair<>(BundleKeys.ERROR, ErrorConverter.toBundle(error));
                values[2] = new Pair<>(BundleKeys.EXTRAS, extras);

                // Null bundles are left out, and the insertion order INFO, ERROR, EXTRAS is kept.
                // For example, null extras yields a map without the EXTRAS key.
                parms = new LinkedHashMap<>(len);
                for (int i = 0; i < len; i++) {
                    Pair<HashedKey, PersistableBundle> value = values[i];
                    PersistableBundle param = value.second;
                    if (param != null) {
                        parms.put(value.first, param);
                    }
                }

                // With a validator, only the session handler builds the payload, and a null
                // handler means no payload. Without a validator, a PersistableBundle payload is
                // used directly, and any other non-null payload is wrapped under
                // ProfileRegistry.DATA.
                RequestValidator cr = this.request;
                PersistableBundle config = null;
                if (cr != null) {
                    PingSession sh = this.sessionHandler;
                    if (sh != null) {
                        config = sh.buildExtras(context, cr, this.payload, this.options);
                    }
                } else if (this.payload != null) {
                    config = payload instanceof PersistableBundle ? (PersistableBundle) payload : null;

                    if (config == null) {
                        config = new PersistableBundle();
                        AbstractConverter.putValue(config, ProfileRegistry.DATA, payload);
                    }
                }

                if (config != null) {
                    parms.put(BundleKeys.PAYLOAD, config);
                }
            }
        }

        Request msg;
        PersistableState state = listener;
        // With a stored earlier request, its version, client id, protocol and bound limit are
        // reused and the bound flag is true. Otherwise this builder's context and options are
        // used, and the factory's shared counter supplies a new bound value with flag false.
        if (state != null) {
            RequestFactory factory = client.requestFactory;
            // listener must be a Request here, or the cast throws ClassCastException.
            Request previous = (Request) state;
            VersionNumber options = previous.version;

            String clientId = previous.clientId;

            int flags = factory.computeFlags(options, parms, 0);
            ProtocolVersion ctx = previous.protocol;
            VersionBound bound = new VersionBound(previous.bound.limit, true);
            DeliveryOptions delivery = factory.deliveryFor(ctx);

            msg = new Request(flags, options, "client", clientId, ctx, bound, delivery,  parms, null);
        } else {
            RequestFactory factory = client.requestFactory;
            ProtocolVersion ctx = this.context;
            VersionNumber options = this.options;

            int flags = factory.computeFlags(options, parms, 0);

            int minSeq = factory.sequence.incrementAndGet();
            VersionBound bound = new VersionBound(minSeq, false);
            DeliveryOptions delivery = factory.deliveryFor(ctx);

            msg = new Request(flags, options, "client", null, ctx, bound, delivery,  parms, null);
        }

        return msg;
    }

    /**
     * Lookup order is the explicit config, then the session's requestInfo, then sessionInfo's
     * owner. The result is null when all are absent, and nothing is cached back into config.
     */
    public final ServiceDescriptor getConfig() {
        ServiceDescriptor config = this.config;
        if (config == null) {
            JobRequest session = this.session;
            config = session == null ? null : session.requestInfo;
            if (config == null) {
                RequestOptions options = this.sessionInfo;
                config = options == null ? null : options.owner;
            }
        }
        return config;
    }
}
