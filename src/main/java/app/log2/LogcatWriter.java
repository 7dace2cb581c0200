/*
 * Prints each log record straight to Android logcat on the calling thread, with no queue or file.
 * The tag combines the app's visibility state with the record's message field. The body puts the
 * record's formatted text before the message, together with either caller info or a clock time.
 */
package app.log2;

import android.util.Log;

import androidx.lifecycle.k0_2;

import app.dispatch.ClientManager;
import app.dispatch.Visibility;
import app.log3.DateFormats;
import app.log3.LogRecord2;
import app.log3.LogTag;

import base.ClientLifecycle;

import logging.LogDestination;
import logging.LogSettings;

import java.util.Arrays;
import java.util.Date;

import support.types.ObjectUtils;

import aavax.xml.stream.a_2;

public final class LogcatWriter implements LogDestination {
	public final ClientManager config;
	public final LogcatOptions options;
	public final ClientLifecycle lazyName;

	public LogcatWriter(final LogcatOptions options, final ClientManager config) {
		super();
		this.config = config;
		this.options = options;
		this.lazyName = new ClientLifecycle(new k0_2(10, this), null);
	}

	@Override
	public final LogSettings getOptions() {
		return this.options;
	}

	@Override
	public final void log(final LogContext logContext, final LogRecord2 logRecord,
	                      final String message, final Throwable throwable, final Object... values) {
		final int level = logRecord.level;
		final Object[] valuesCopy = Arrays.copyOf(values, values.length);
		final String visibility = Visibility.describeTimeState(this.config.resolver.isForeground());
		Arrays.copyOf(valuesCopy, valuesCopy.length);
		final String tag = a_2.y(visibility, "/", logRecord.message);
		Arrays.copyOf(values, values.length);
		String result2;
		// For pooled records, callerInfo is shown with "::" only when it differs from LogTag.pid.
		if (logRecord.pooled) {
			if (!ObjectUtils.equalsNullSafe(logRecord.callerInfo, LogTag.pid)) {
				result2 = logRecord.callerInfo + "::" + logRecord.formatted + "\\ " + message;
			} else {
				result2 = a_2.y(logRecord.formatted, "\\ ", message);
			}
		} else {
			final Long elapsed = logRecord.elapsed;
			if (elapsed != null) {
				final String time;
				// The shared formatter is used under its own monitor, so concurrent log calls do
				// not format with it at the same time.
				synchronized (DateFormats.timeFormat) {
					time = DateFormats.timeFormat.format(new Date(elapsed));
				}
				result2 = logRecord.formatted + " ~" + time + "\\ " + message;
			} else {
				result2 = a_2.y(logRecord.formatted, "\\ ", message);
			}
		}
		// The record's level is passed directly as the logcat priority.
		Log.println(level, tag, result2);
	}

	@Override
	public final String toString() {
		return (String) this.lazyName.getValue();
	}
}
