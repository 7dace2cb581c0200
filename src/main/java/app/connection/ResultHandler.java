package app.connection;

import android.os.PersistableBundle;

import app.MessengerConnection;
import app.PersistableState;
import app.ProtocolVersion;
import app.dispatch.ErrorUtils;
import app.dispatch.JobRequest;
import app.dispatch.MainDispatcher;
import app.dispatch.RequestDefinition;
import app.dispatch.RequestFlagCalculator;
import app.dispatch.ActionResult;
import app.dispatch.RequestValidator;
import app.dispatch.TaskGroup;
import app.payment.ErrorHandler;
import app.payment.Location;
import app.payment.Verbosity;
import base.LifecycleState;
import util.pair.Pair;
import base.Result2;
import errors.ErrorChains;
import callbacks.Envelope;
import logging.LogRecord2;
import logger.Logger2;
import messages.Request;
import support.types.BaseTask;

import java.util.LinkedList;

/**
 * Handles the answer to a sent request. It converts the payload, decides whether to retry, and
 * otherwise passes the result or error to the callback at most once.
 */
public final class ResultHandler
extends BaseTask implements Envelope {

	public final ProtocolVersion log;

	public final Config session;

	public final int attempt;

	public final JobRequest request;

	public final ReplyCallback callback;

	public final ClientConnection connection;

	public final RequestDefinition binding;

	public final RequestValidator requestInfo;

	public final ErrorHandler protocol;

	public ResultHandler(final int attempt, final JobRequest request, final Config session, final ReplyCallback callback, final ClientConnection connection, final RequestDefinition binding, final RequestValidator requestInfo, final ProtocolVersion log, final ErrorHandler protocol) {
		this.attempt = attempt;
		this.request = request;
		this.session = session;
		this.callback = callback;
		this.connection = connection;
		this.binding = binding;
		this.requestInfo = requestInfo;
		this.log = log;
		this.protocol = protocol;
	}

	@Override
	public final Object onResult(final Object value, final Object closeable, final Object error) {
		final MessengerConnection connection = (MessengerConnection) value;
		final PersistableState data = (PersistableState) closeable;
		Object request = data;
		Throwable exception = (Exception) error;

		if (request != null) {
			// A conversion failure replies at once and returns, which also skips the sticky-token
			// step at the end. If both errors exist, the original error wins over the conversion
			// error.
			final Pair prepared = Config.prepare(session, this.connection, data);
			final PersistableBundle bundle = (PersistableBundle) prepared.first;
			final ActionResult record = (ActionResult) prepared.second;
			try {
				request = session.session.createRequest(log, protocol, bundle, record, null, ((Request) request).version);
			} catch (final Exception e) {
				connection.logger.logThrowable(6, e, "Unmarshall failed: %s -> process: %s", request, protocol);
				callback.reply(null, exception == null ? e : exception, this.connection.currentState);
				return LifecycleState.DONE;
			}
		}

		boolean reply = true;
		final JobRequest jobRequest = this.request;
		if (exception != null) {
			int attempt = this.attempt;
			// Retries stop once attempt reaches 3.
			if (attempt < 3) {
				Result2 retry;
				Throwable failure;
				// Requests with an input or output range never retry.
				if (jobRequest.outputRange == null && jobRequest.inputRange == null) {
					if (ErrorChains.hasErrorCodeInChain(exception, 430)) {
						// Under code 430, a retry happens only when no other task holds a
						// conflicting request. Otherwise the error becomes a new record and is not
						// retried.
						final LinkedList conflicts = TaskGroup.collectUntilStop(session.dispatcher.client.getSession().registry.getAllTasks(), new RequestFlagCalculator(jobRequest, 2));
						final int size = conflicts.size();
						if (size > 0) {
							final ActionResult record = new ActionResult(null, jobRequest.requestInfo, 430, Integer.valueOf(160), 0, Location.LOCAL, exception.getMessage(), exception, 2381);
							connection.logger.log(6, "%d conflicting requests processing: %s: %s !~ %s", size, record, jobRequest, conflicts);
							failure = record.createJob(null);
							retry = null;
						} else {
							attempt++;
							// The delay grows linearly. Attempt 0 retries as 1 after 1500 ms, then
							// 2 after 3000 ms, then 3 after 4500 ms, after which the guard stops.
							retry = new Result2("Examplepay busy", attempt, attempt * 1500L);
							failure = exception;
						}
					} else {
						if (ErrorUtils.hasAnyCode(exception, 76) && jobRequest.settings.enabled) {
							// Uses a fixed 250 ms delay with next attempt 3, so this path retries
							// once and the next failure is replied directly.
							retry = new Result2("remote disconnect", 3, 250L);
						} else {
							retry = null;
						}
						failure = exception;
					}
				} else {
					retry = null;
					failure = exception;
				}

				// If no retry is scheduled, or scheduling returns null, reply stays true and the
				// failure is delivered below.
				if (retry != null) {
					final String reason = (String) retry.first;
					final int nextAttempt = ((Number) retry.second).intValue();
					final long delay = ((Number) retry.third).longValue();
					final Integer resultCode = jobRequest.resultCode;
					// resultCode carries the retry number set by the previous ActionContinuation,
					// so a first retry gets the tag "r1:...".
					int retryNumber = resultCode != null ? resultCode : 0;
					retryNumber++;
					final String tag = "r" + retryNumber + ":" + jobRequest.requestInfo;
					// a scheduled retry takes over the reply
					if (MainDispatcher.create(delay, connection.logger, tag, new ActionContinuation(jobRequest, retryNumber, connection, session, nextAttempt, callback, reason, log)) != null) {
						reply = false;
					}
					final Logger2 logger = connection.logger;
					if (logger != null && !reply && logger.isLoggable(5)) {
						final ActionResult cause = ErrorUtils.asErrorOrNull(exception);
						final LogRecord2 record = logger.createRecord("Attempting retry in %dms, %s: (%s, %s) -> %s: %s", delay, reason, log, "no code", jobRequest, cause == null ? exception : cause);
						if (record != null) {
							logger.publish(logger.getSink(), 5, record);
						} else if (record != null) {
							logger.publishWith(5, record, logger.getSink());
						}
					}
				}
				// In the conflict case, the failure passed on is the new record's job, not the
				// original exception.
				exception = failure;
			}
			if (reply) {
				callback.reply(request, exception, this.connection.currentState);
			}
		} else if (jobRequest.isExpired()) {
			// An expired request gets no reply at all.
			connection.logger.log(5, "Request already disposed, ignoring result: %s", jobRequest);
		} else {
			// A missing result counts as an error only when backoff is off. Its retry flag follows
			// the channel's enabled (safe to repeat) setting.
			if (request == null && !binding.backoff.enabled) {
				callback.reply(null, ErrorUtils.updateRetryFlag(new ActionResult(null, jobRequest.requestInfo, 470, Integer.valueOf(5000), 0, Location.REMOTE, "no result for " + binding.type.getSimpleName() + " (" + requestInfo.route + ")", null, 3405), jobRequest.channel.config.enabled), this.connection.currentState);
			} else {
				final Pair wrapped = jobRequest.wrapResult(request, binding.backoff.wrapped);
				callback.reply(wrapped.first, (ActionResult) wrapped.second, jobRequest.getCapabilities());
			}
		}

		final Verbosity serverState = this.connection.serverState;
		final ClientConnector clientConnector = this.connection.owner;
		// Runs on every path except the early return after a conversion failure.
		if (serverState == Verbosity.NONE && clientConnector.isConnected()) {
			clientConnector.setToken("non sticky");
		}

		return LifecycleState.DONE;
	}
}
