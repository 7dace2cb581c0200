package app.connection;

import android.content.ComponentName;
import android.os.Handler;
import android.os.PersistableBundle;

import app.MessengerConnection;
import app.PersistableState;
import app.ProtocolVersion;
import app.ServiceDescriptor;
import app.data.ServerTimestamp;
import app.dispatch.AbstractDispatcher;
import app.dispatch.ErrorUtils;
import app.dispatch.JobRequest;
import app.dispatch.MainDispatcher;
import app.dispatch.ActionResult;
import app.dispatch.RequestOptions;
import app.dispatch.RequestValidator;
import app.keys.RootKeyRegistry;
import app.payment.Location;
import app.tls.AbstractConverter;
import base.LifecycleState;
import util.pair.Pair;
import callbacks.Envelope;
import logging.LogRecord2;
import logger.Logger2;
import messages.Request;
import support.types.BaseTask;
import support.types.ObjectUtils;

/**
 * Turns a remote reply into a new JobRequest for the callback. On a remote disconnect it makes one
 * delayed retry.
 */
public final class RemoteDisconnectHandler
extends BaseTask implements Envelope {

	public final boolean retryable;

	public final ReplyCallback callback;

	public final ClientConnection connection;

	public final Config session;

	public final RequestValidator requestInfo;

	public final Handler handler;

	public final ProtocolVersion log;

	public RemoteDisconnectHandler(final boolean retryable, final ReplyCallback callback, final ClientConnection connection, final Config session, final RequestValidator requestInfo, final Handler handler, final ProtocolVersion log) {
		this.retryable = retryable;
		this.callback = callback;
		this.connection = connection;
		this.session = session;
		this.requestInfo = requestInfo;
		this.handler = handler;
		this.log = log;
	}

	@Override
	public final Object onResult(final Object value, final Object msg, final Object closeable) {
		final MessengerConnection connection = (MessengerConnection) value;
		final PersistableState ps = (PersistableState) msg;
		Exception exception = (Exception) closeable;

		final Config session = this.session;
		final AbstractDispatcher dispatcher = session.dispatcher;
		final RequestValidator requestInfo = this.requestInfo;
		final ReplyCallback callback = this.callback;
		final ClientConnection connection2 = this.connection;

		if (exception != null) {
			final boolean reply;
			// Only handlers that are not retryable retry here, and only for code 76. Every other
			// error is replied immediately.
			if (!retryable && ErrorUtils.hasAnyCode(exception, 76)) {
				final Handler callbackHandler = this.handler;
				final ProtocolVersion log = this.log;
				// a scheduled retry takes over the reply
				reply = MainDispatcher.create(250L, connection.logger, "rf", new RetryRequestJob(connection, session, requestInfo, callbackHandler, callback, log, 4)) == null;
				final Logger2 logger = connection.logger;
				if (logger != null && !reply && logger.isLoggable(5)) {
					final LogRecord2 record = logger.createRecord("Attempting retry, remote disconnect: (%s, %s) -> %s: %s", log, "no code", requestInfo, exception);
					if (record != null) {
						logger.publish(logger.getSink(), 5, record);
					} else if (record != null) {
						logger.publishWith(5, record, logger.getSink());
					}
				}
			} else {
				reply = true;
			}

			// Also reached when scheduling the retry returned null.
			if (reply) {
				callback.reply(null, exception, connection2.currentState);
			}
		} else {
			try {
				// The raw bundle is kept for the nested state read below. prepare supplies the
				// bundle and record used to build the request.
				final PersistableBundle bundle = ps.toBundle();
				final Pair prepared = Config.prepare(session, connection2, ps);
				final PersistableBundle bundle2 = (PersistableBundle) prepared.first;
				final ActionResult record = (ActionResult) prepared.second;

				final ServerTimestamp serverTimestamp = connection2.owner.host.listener;

				final Object result = session.session.createRequest(((Request) ps).protocol, requestInfo.owner, bundle2, record, null, ((Request) ps).version);
				final ServiceDescriptor requestInfo2 = ((Request) ps).getDescriptor();

				// A request id is accepted only when the reply carries a descriptor whose
				// description equals the created request. Otherwise the reply is a 500 record.
				if (requestInfo2 != null && ObjectUtils.equal(requestInfo2.getDescription(), result)) {
					final RequestOptions requestState = dispatcher.restoreLocale(dispatcher.newResponse(requestInfo2), (PersistableBundle) AbstractConverter.requireValue(bundle, RootKeyRegistry.BundleKeyH, connection2.capabilities.negotiatedVersion));
					final ClientConnection active = session.connector.getActiveConnection();
					// The component comes from whichever connection is active now. It may differ
					// from this one or be null.
					final ComponentName name = active != null ? active.getServiceComponent() : null;
					callback.reply(new JobRequest(dispatcher, requestState, this.requestInfo, this.handler, name, serverTimestamp), null, connection2.currentState);
					return LifecycleState.DONE;
				}

				callback.reply(null, new ActionResult(null, null, 500, Integer.valueOf(400), 0, Location.REMOTE, "cannot obtain a request id", null, 3407), connection2.currentState);
				return LifecycleState.DONE;
			} catch (Exception value2) {
				exception = value2;
				connection.logger.logThrowable(6, exception, "Unmarshall failed: %s -> request for: %s", ps, requestInfo.owner);
			}

			callback.reply(null, exception, connection2.currentState);
		}

		return LifecycleState.DONE;
	}
}
