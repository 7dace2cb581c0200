package app.connection;

import app.MessengerConnection;
import app.ProtocolVersion;
import app.barcode.ParseError;
import app.barcode.TransactionStatus;
import app.database.DBManager;
import app.dispatch.JobRequest;
import app.tls.AbstractConverter;
import base.LifecycleState;
import util.pair.Pair;
import collections.BlockState;
import collections.CollectionUtils;
import functions.Callable;
import logging.LogRecord2;
import logger.Logger2;
import rules.Negatable;
import rules.Property;
import rules.Selector;
import text.TextUtils2;
import support.types.BaseTask;
import support.types.Casts;
import support.types.IntHolder;
import support.types.ObjectHolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One of three deferred steps, chosen by the constructor that set mode. The fields mean different
 * things in each mode, so process must cast each one the way its constructor stored it.
 */
public final class ActionContinuation
extends BaseTask implements jb.a_2 {

	public final int mode;

	public final Object target;

	public final Object context;

	public final Object state;

	public final Object sink;

	public final CharSequence text;

	public final Object other;

	public final int attempt;

	public final int retryCount;

	/**
	 * Mode 0 is a scheduled retry. attempt holds the retry number, and retryCount holds the
	 * attempt count handed to the next ConnectionHandler.
	 */
	public ActionContinuation(final JobRequest target, final int request, final MessengerConnection state, final Config msg, final int sink, final ReplyCallback error, final String callback, final ProtocolVersion connection) {
		this.mode = 0;
		this.target = target;
		this.attempt = request;
		this.context = state;
		this.state = msg;
		this.retryCount = sink;
		this.sink = error;
		this.text = callback;
		this.other = connection;
	}

	/**
	 * Mode 1 fills a Selector from a block name and a comma-separated list of states.
	 */
	public ActionContinuation(final ObjectHolder target, final IntHolder context, final ObjectHolder state, final StringBuilder sink, final CharSequence text, final int other, final int attempt, final Selector retryCount) {
		this.mode = 1;
		this.target = target;
		this.context = context;
		this.state = state;
		this.sink = sink;
		this.text = text;
		this.attempt = other;
		this.retryCount = attempt;
		this.other = retryCount;
	}

	/**
	 * Mode 2 fills a Property and its field specifier.
	 */
	public ActionContinuation(final ObjectHolder target, final IntHolder context, final ObjectHolder state, final Property sink, final StringBuilder text, final CharSequence other, final int attempt, final int retryCount) {
		this.mode = 2;
		this.target = target;
		this.context = context;
		this.state = state;
		this.sink = sink;
		this.text = text;
		this.other = other;
		this.attempt = attempt;
		this.retryCount = retryCount;
	}

	@Override
	public final Object call() {
		final int mode = this.mode;
		final CharSequence text = this.text;
		final Object other = this.other;
		final Object state = this.state;
		final Object context = this.context;
		final Object target = this.target;
		final Object sink = this.sink;
		switch (mode) {
			case 0:
				final JobRequest request = (JobRequest) target;
				// Stored so a later failure counts on from here: after retry 1, the next tag
				// becomes "r2:...".
				request.resultCode = ActionContinuation.this.attempt;
				final Logger2 connection = ((MessengerConnection) context).logger;
				final String callback = (String) text;
				final ProtocolVersion exception = (ProtocolVersion) other;
				if (connection != null && connection.isLoggable(4)) {
					final LogRecord2 msg = connection.createRecord("Retrying because %s: (%s, %s) -> %s", callback, exception, "no code", request);
					if (msg != null) {
						connection.publish(connection.getSink(), 4, msg);
					} else if (msg != null) {
						connection.publishWith(4, msg, connection.getSink());
					}

				}

				final Config error = (Config) state;
				final ReplyCallback msg2 = (ReplyCallback) sink;
				// Opens a fresh connection rather than resending on the old one. The new handler
				// carries the next attempt count.
				error.connector.connect(1, new ConnectionHandler(msg2, request, error, retryCount));
				return LifecycleState.DONE;
			case 1:
				final StringBuilder connection2 = (StringBuilder) sink;
				final CharSequence exception2 = text;
				final Object msg3 = other;
				final Selector t = (Selector) msg3;
				final ObjectHolder p = (ObjectHolder) target;
				// The holder acts as a once-only latch. The first run stores the int, and later
				// runs leave the Selector untouched.
				if (p.value == null) {
					p.value = ((IntHolder) context).value;
					final Serializable s = (Serializable) ((ObjectHolder) state).value;
					final Pair pair;
					if (s == null) {
						pair = new Pair(connection2.toString(), BlockState.UNSET);
					} else {
						final String blockName = String.valueOf(s);
						// When a block name is present, the buffer is the state list: "a,!b" gives
						// the parts "a" and "!b", and "!b" is parsed as "b" with negated set.
						final Iterable parts = TextUtils2.split(connection2.toString(), new char[]{','}, 6);
						final ArrayList list = new ArrayList(CollectionUtils.sizeOrDefault(parts));
						for (final String part : (Iterable<String>) parts) {
							final Object s3;
							try {
								final String body;
								final boolean negated;
								// a leading '!' marks a negated state
								if (part.length() > 0 && AbstractConverter.charEquals(part.charAt(0), '!', false)) {
									body = TextUtils2.drop(1, part);
									negated = true;
								} else {
									body = part;
									negated = false;
								}
								s3 = DBManager.parseState(body, negated);
							} catch (final Exception e) {
								// A parse failure is reported with the offending part, not with
								// the underlying exception.
								throw parseError("invalid block state: '" + part + "'", exception2, attempt, retryCount, t);
							}
							list.add(s3);
						}

						pair = new Pair(blockName, list);
					}

					final String key = (String) pair.first;
					final List<Negatable> vals = (List<Negatable>) pair.second;
					if (TextUtils2.isBlank(key)) {
						throw parseError("missing block name", exception2, attempt, retryCount, t);
					}

					// Each parsed state goes into exactly one set: TransactionStatus values into
					// statuses, everything else into negations.
					t.name = key;
					Casts.asMutableSet(t.statuses);
					final List otherVals = new ArrayList();
					for (final Negatable o : vals) {
						if (o instanceof TransactionStatus) {
							otherVals.add(o);
						}

					}

					t.statuses.addAll(otherVals);
					Casts.asMutableSet(t.negations);
					final List otherVals2 = new ArrayList();
					for (Negatable a : vals) {
						if (a instanceof TransactionStatus) {
							a = null;
						}
						if (a != null) {
							otherVals2.add(a);
						}

					}

					t.negations.addAll(otherVals2);
				}
				return LifecycleState.DONE;

			default:
				final StringBuilder connection3 = (StringBuilder) text;
				final CharSequence exception3 = (CharSequence) other;
				final Property t2 = (Property) sink;
				final ObjectHolder p2 = (ObjectHolder) target;
				boolean valueMode = true;
				// The same once-only latch as in mode 1.
				if (p2.value == null) {
					p2.value = ((IntHolder) context).value;
					final String s2 = (String) ((ObjectHolder) state).value;
					// With a name in state, the buffer is a field specifier. Without one, the
					// buffer itself is the property name and value mode stays on.
					if (s2 != null) {
						t2.check(s2);
						// Locale.US keeps the match independent of the device locale, so "VAL" and
						// "val" both select value mode.
						final String value = connection3.toString().toLowerCase(Locale.US);
						switch (value) {
							case "value":
							case "val":
							case "v":
								break;
							case "name":
							case "n":
								valueMode = false;
								break;
							default:
								throw parseError("'" + value + "' is illegal field specifier", exception3, attempt, retryCount, t2);
						}
					} else {
						t2.check(connection3.toString());
					}

					t2.valueMode = valueMode;
				}
				return LifecycleState.DONE;

		}
	}

	@Override
	public final Object c() {
		return call();
	}

	// ParseError is checked; call() declares nothing, so it is rethrown unchanged.
	private static RuntimeException parseError(String format, CharSequence input, int index, int start, rules.Annotated token) {
		try {
			return sneakyThrow(new ParseError(format, input, index, start, token, null, new char[0]));
		} catch (java.io.IOException e) {
			return sneakyThrow(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
