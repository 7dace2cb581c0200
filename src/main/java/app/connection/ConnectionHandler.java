package app.connection;

import android.content.ComponentName;

import app.ProtocolVersion;
import app.ServiceDescriptor;
import app.dispatch.JobRequest;
import app.dispatch.RequestDefinition;
import app.dispatch.ActionResult;
import app.dispatch.RequestValidator;
import app.payment.ErrorHandler;
import app.payment.Location;
import base.LifecycleState;
import functions.Mapper;
import support.types.BaseTask;
import support.types.ObjectUtils;

/**
 * Runs when a connection attempt finishes. It either sends the ping for the request or replies
 * with the reason it cannot.
 */
public final class ConnectionHandler
extends BaseTask implements Mapper {

	public final int attempt;

	public final JobRequest request;

	public final Config session;

	public final ReplyCallback callback;

	public ConnectionHandler(final ReplyCallback callback, final JobRequest request, final Config session, final int attempt) {
		this.callback = callback;
		this.request = request;
		this.session = session;
		this.attempt = attempt;
	}

	@Override
	public final Object apply(final Object connection, final Object exception) {
		final ClientConnection connection2 = (ClientConnection) connection;
		final Exception msg = (Exception) exception;
		final JobRequest request = this.request;
		final ComponentName service = request.component;
		final ReplyCallback callback = this.callback;

		if (msg != null) {
			callback.reply(null, msg, connection2 != null ? connection2.currentState : null);
		} else if (ObjectUtils.equal(connection2 != null ? connection2.getServiceComponent() : null, service)) {
			// Reached only when the connection's component equals the one the request names.
			if (connection2 != null) {
				final RequestValidator channel = request.channel;
				final RequestDefinition settings = channel.config;
				final ErrorHandler protocol = channel.owner;
				final ProtocolVersion log = channel.resolveRoute(connection2);
				final Config session = this.session;
				final PingRequestBuilder pr = new PingRequestBuilder((PingSupport) session.legacy.support, (ErrorConverter) session.legacy.converter, (PingSession) session.legacy.session, log, connection2.capabilities.negotiatedVersion);
				pr.setSession(request);
				// The ResultHandler keeps the attempt count, so retries after this send still
				// count toward the limit.
				connection2.sendMessage(pr, settings.timeoutMillis, new ResultHandler(attempt, request, session, callback, connection2, settings, channel, log, protocol));
			} else {
				// Reached when the component check passed without any connection.
				callback.reply(null, new ActionResult(null, null, 480, Integer.valueOf(96), 0, Location.LOCAL, "no connection", null, 3407), null);
			}
		} else {
			// The component differs, so the reply names both package names, e.g. "a.b != c.d".
			final ServiceDescriptor requestInfo = request.requestInfo;
			final String msg2 = (connection2 != null ? connection2.getServiceComponent().getPackageName() : null) + " != " + (service != null ? service.getPackageName() : null);
			callback.reply(null, new ActionResult(null, requestInfo, 330, Integer.valueOf(121), 0, null, msg2, null, 3533), connection2 != null ? connection2.currentState : null);
		}

		return LifecycleState.DONE;
	}
}
