/*
 * Serializes log records as one JSON object per line into a timestamped file, kept in the trace
 * folder under the app's no-backup directory or in a configured directory, and hands the writing
 * to a separate thread. log() runs on the calling thread. It gathers extra values, tags the entry
 * with the app's visibility and raises the record's reference count. It then appends a
 * PendingEntry to the shared deque and signals the notEmpty condition when the record is at the
 * flush level or the queue has reached maxPending. writeNext() drains one entry at a time into the
 * BufferedWriter, flushing every flushInterval entries and releasing the record afterwards.
 * close() stops intake by clearing worker, drains the rest synchronously and closes the file.
 */
package app.log2;

import app.dispatch.PaymentClient;

import android.app.Application;

import androidx.lifecycle.k0_2;

import app.pelsavio.TaskDispatcher;
import app.database.DBManager;
import app.dispatch.ActionResult;
import app.dispatch.ByteList;
import app.dispatch.ClientManager;
import app.dispatch.ErrorMessages;
import app.dispatch.ErrorMessages2;
import app.dispatch.ErrorUtils;
import app.dispatch.Visibility;
import app.log3.IntLeveler;
import app.log3.LogRecord2;
import app.payment.Location;
import app.payment.ResultException;
import app.startup2.AppStartup;
import app.ui.helpers.AppUtils;

import base.LazyMode;
import base.LazyValue;
import util.pair.Pair;

import collect.MathUtil;

import logging.ExtraProvider;
import json.JsonUtils;
import logging.LogDestination;
import logging.LogSettings;

import filelog.FileLogConfig;
import filelog.LogFormats;
import filelog.PendingEntry;

import text.Charsets;

import support.types.ObjectUtils;

import aavax.xml.stream.a_2;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class FileLogWriter implements LogDestination, Flushable, Closeable {
	/**
	 * Counts entries written since the last flush; only writeNext touches it, and it resets to
	 * zero once it reaches options.flushInterval.
	 */
	public int flushCount;
	public final IntLeveler levelFilter;
	/**
	 * Volatile so that close() clearing it is seen by threads calling log() and signalWriter(); a
	 * null or dead thread makes log() drop records.
	 */
	public volatile Thread worker;
	public final LoggerProvider tracker;
	/**
	 * Null when the file could not be opened and again after close(); writeNext then skips writing
	 * but still releases the record.
	 */
	public BufferedWriter writer;
	public final ClientManager deviceInfo;
	public final Application application;
	/**
	 * Absolute path of the opened file, or "-" when opening the file or starting the worker
	 * failed.
	 */
	public final String logPath;
	/**
	 * Shared by logging threads, which offerLast, and the draining side, which pollFirst, so
	 * entries are written in arrival order.
	 */
	public final ConcurrentLinkedDeque pending;
	public final String fileNamePrefix;
	public final Object lazyName;
	public final File logDir;
	public final FileLogConfig options;
	public final String defaultVersion;
	public final String defaultModule;
	public final ReentrantLock lock;
	/**
	 * Signalled by signalWriter; signalling requires holding lock.
	 */
	public final Condition notEmpty;

	public FileLogWriter(final Application application, final IntLeveler leveler,
	                     final LoggerProvider state, final ClientManager clock,
	                     final FileLogConfig lines) {
		super();
		this.levelFilter = leveler;
		this.tracker = state;
		this.deviceInfo = clock;
		this.application = application;
		this.pending = new ConcurrentLinkedDeque();
		this.defaultVersion = lines.defaultVersion;
		this.defaultModule = lines.defaultModule;
		this.options = lines;
		final ReentrantLock reentrantLock = new ReentrantLock();
		this.lock = reentrantLock;
		this.notEmpty = reentrantLock.newCondition();
		final File configuredDir = lines.logDir;
		// Without a configured directory, falls back to the trace folder inside
		// getNoBackupFilesDir().
		this.logDir = configuredDir == null ? new File(this.application.getNoBackupFilesDir() + "/trace") : configuredDir;
		// mkdir creates only the final directory; if that fails, opening the stream below throws
		// and is caught.
		if (!this.logDir.exists()) {
			this.logDir.mkdir();
		}
		this.fileNamePrefix = AppStartup.buildTraceName(this.application, lines.fileNamePrefix);
		// The file sits in logDir and is named from the trace name, the current time formatted
		// with fileNameFormat and the ".log" text, all passed through a_2.y.
		final File file = new File(this.logDir, a_2.y(AppStartup.buildTraceName(this.application, lines.fileNamePrefix), LogFormats.fileNameFormat.format(new Date(System.currentTimeMillis())), ".log"));
		String path = "-";
		try {
			// append decides whether an existing file with the same name is extended or truncated.
			final OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file, lines.append), Charsets.DEFAULT);
			this.writer = new BufferedWriter(out, 8192);
			final String prefix = lines.fileNamePrefix;
			// The thread is named "file-delegate:" plus the configured prefix, or "trace" when the
			// prefix is null.
			final Thread t = new Thread(new TaskDispatcher(21, this), "file-delegate:".concat(prefix == null ? "trace" : prefix));
			(this.worker = t).start();
			// Recorded only after the thread has started, so "-" marks any failure inside the try
			// block.
			path = file.getAbsolutePath();
		} catch (Throwable t2) {
		}
		this.logPath = path;
		// toString() returns the value of this lazy holder.
		this.lazyName = AppUtils.createLazyByMode(LazyMode.NONE, new k0_2(9, this));
	}

	/**
	 * Appends an object keyed by name holding the throwable's class name, its message as a JSON
	 * string when non-null, and each stack frame's toString() in a quoted array. A non-null cause
	 * is written recursively inside it under "cause", so A caused by B gives
	 * {"type":A,...,"cause":{"type":B,...}}.
	 */
	public static void writeException(final BufferedWriter bufferedWriter, final Throwable exception,
	                                  final boolean commaWritten, final String name) throws IOException {
		// commaWritten says whether a sibling member already precedes this one in the enclosing
		// object.
		if (commaWritten) {
			bufferedWriter.write(",");
		}
		bufferedWriter.write("\"");
		bufferedWriter.write(name);
		bufferedWriter.write("\":{\"type\":\"");
		bufferedWriter.write(exception.getClass().getName());
		bufferedWriter.write("\"");
		final String message;
		if ((message = exception.getMessage()) != null) {
			bufferedWriter.write(",\"message\":");
			writeJsonString(bufferedWriter, message);
		}
		bufferedWriter.write(",\"trace\":[");
		final StackTraceElement[] stackTrace = exception.getStackTrace();
		int i = 0;
		int written = 0;
		while (i < stackTrace.length) {
			final StackTraceElement stackTraceElement = stackTrace[i];
			final int nextWritten = written + 1;
			// written counts emitted frames, so a comma goes before every frame except the first.
			if (written > 0) {
				bufferedWriter.write(",");
			}
			bufferedWriter.write("\"");
			bufferedWriter.write(stackTraceElement.toString());
			bufferedWriter.write("\"");
			++i;
			written = nextWritten;
		}
		bufferedWriter.write("]");
		final Throwable cause;
		if ((cause = exception.getCause()) != null) {
			writeException(bufferedWriter, cause, true, "cause");
		}
		bufferedWriter.write("}");
	}

	/**
	 * Appends each non-null map entry as a member of the current values object, in insertion
	 * order. Numbers, Booleans and values JsonUtils.isPlain accepts are written raw; anything else
	 * goes out as an escaped string of its toString().
	 */
	public static void writeValues(final BufferedWriter bufferedWriter, boolean commaWritten,
	                               final Throwable exception, final LinkedHashMap linkedHashMap) throws IOException {
		for (final Map.Entry entry : (Set<Map.Entry>) linkedHashMap.entrySet()) {
			final String key = (String) entry.getKey();
			final Object value = entry.getValue();
			if (value != null) {
				if (commaWritten) {
					bufferedWriter.write(",\"");
				} else {
					bufferedWriter.write("\"");
				}
				bufferedWriter.write(key);
				bufferedWriter.write("\":");
				if (value instanceof Number || value instanceof Boolean || JsonUtils.isPlain(value)) {
					bufferedWriter.write(value.toString());
				} else {
					writeJsonString(bufferedWriter, value.toString());
				}
				// Set only after a member is written, so a map holding only nulls leaves the flag
				// as passed in.
				commaWritten = true;
			}
		}
		// After the map, a ResultException found by findCauseOfType on the throwable adds its
		// detail as a "failure" member.
		if (exception != null) {
			final ResultException e = (ResultException) DBManager.findCauseOfType(exception, ResultException.class);
			if (e != null) {
				final ActionResult detail;
				if ((detail = e.detail) != null) {
					writeFailure(bufferedWriter, detail, commaWritten);
				}
			}
		}
	}

	/**
	 * Writes a "failure" object for an ActionResult. code always comes from getPriority, and each
	 * other member is added only when its source is non-null. Several members are named
	 * differently from their getters: getName goes under requestId, getTime under requestCode,
	 * getLabel under version and getDescription under fullVersion.
	 */
	public static void writeFailure(final BufferedWriter bufferedWriter, final ActionResult actionResult, final boolean commaWritten) throws IOException {
		if (commaWritten) {
			bufferedWriter.write(",");
		}
		bufferedWriter.write("\"failure\":{");
		final Integer priority = actionResult.getPriority();
		bufferedWriter.write("\"");
		bufferedWriter.write("code");
		bufferedWriter.write("\":");
		bufferedWriter.write(priority.toString());
		final Integer subCode;
		if ((subCode = actionResult.getSubCode()) != null) {
			bufferedWriter.write(",\"");
			bufferedWriter.write("detailedCode");
			bufferedWriter.write("\":");
			bufferedWriter.write(subCode.toString());
		}
		// Symbolic names are added only when hasTransientCause holds, and each only when it
		// differs from the number's own text; for example, priority 7 formatted as "7" adds no
		// codeName.
		if (ErrorUtils.hasTransientCause(actionResult)) {
			final String formatCode;
			if ((formatCode = ErrorMessages.LOG_FORMATTER.formatCode(actionResult.getPriority(), false)) != null && !formatCode.equals(String.valueOf(actionResult.getPriority()))) {
				bufferedWriter.write(",\"");
				bufferedWriter.write("codeName");
				bufferedWriter.write("\":");
				if (JsonUtils.isPlain(formatCode)) {
					bufferedWriter.write(formatCode.toString());
				} else {
					writeJsonString(bufferedWriter, formatCode.toString());
				}
			}
			final String formatCode2;
			if ((formatCode2 = ErrorMessages.formatCode(actionResult.getPriority(), actionResult.getSubCode(), false)) != null) {
				final Integer subCode2 = actionResult.getSubCode();
				String subCodeText;
				if (subCode2 != null) {
					subCodeText = subCode2.toString();
				} else {
					subCodeText = null;
				}
				// formatCode2 is compared with the subCode's text, or with null when there is no
				// subCode, in which case any name is written.
				if (!formatCode2.equals(subCodeText)) {
					bufferedWriter.write(",\"");
					bufferedWriter.write("detailedCodeName");
					bufferedWriter.write("\":");
					if (JsonUtils.isPlain(formatCode2)) {
						bufferedWriter.write(formatCode2.toString());
					} else {
						writeJsonString(bufferedWriter, formatCode2.toString());
					}
				}
			}
		}
		final String message;
		if ((message = actionResult.getMessage()) != null) {
			bufferedWriter.write(",\"");
			bufferedWriter.write("message");
			bufferedWriter.write("\":");
			if (JsonUtils.isPlain(message)) {
				bufferedWriter.write(message.toString());
			} else {
				writeJsonString(bufferedWriter, message.toString());
			}
		}
		final String name;
		if ((name = actionResult.getName()) != null) {
			bufferedWriter.write(",\"");
			bufferedWriter.write("requestId");
			bufferedWriter.write("\":");
			if (JsonUtils.isPlain(name)) {
				bufferedWriter.write(name.toString());
			} else {
				writeJsonString(bufferedWriter, name.toString());
			}
		}
		final Long time;
		if ((time = actionResult.getTime()) != null) {
			bufferedWriter.write(",\"");
			bufferedWriter.write("requestCode");
			bufferedWriter.write("\":");
			bufferedWriter.write(time.toString());
		}
		final Location origin2;
		if ((origin2 = actionResult.getOrigin()) != null) {
			bufferedWriter.write(",\"");
			bufferedWriter.write("origin");
			bufferedWriter.write("\":");
			if (JsonUtils.isPlain(origin2)) {
				bufferedWriter.write(origin2.toString());
			} else {
				writeJsonString(bufferedWriter, origin2.toString());
			}
		}
		final String label;
		if ((label = actionResult.getLabel()) != null) {
			bufferedWriter.write(",\"");
			bufferedWriter.write("version");
			bufferedWriter.write("\":");
			if (JsonUtils.isPlain(label)) {
				bufferedWriter.write(label.toString());
			} else {
				writeJsonString(bufferedWriter, label.toString());
			}
		}
		// fullVersion is skipped when the description equals the label, both null included, so the
		// same text is not written twice.
		if (!ObjectUtils.equalsNullSafe(actionResult.getDescription(), actionResult.getLabel())) {
			final String description;
			if ((description = actionResult.getDescription()) != null) {
				bufferedWriter.write(",\"");
				bufferedWriter.write("fullVersion");
				bufferedWriter.write("\":");
				if (JsonUtils.isPlain(description)) {
					bufferedWriter.write(description.toString());
				} else {
					writeJsonString(bufferedWriter, description.toString());
				}
			}
		}
		final Object value;
		if ((value = actionResult.getValueAs(Object.class)) != null) {
			bufferedWriter.write(",\"");
			bufferedWriter.write("value");
			bufferedWriter.write("\":");
			if (value instanceof Number || value instanceof Boolean || JsonUtils.isPlain(value)) {
				bufferedWriter.write(value.toString());
			} else {
				writeJsonString(bufferedWriter, value.toString());
			}
		}
		final Throwable takeError;
		if ((takeError = actionResult.takeError()) != null) {
			bufferedWriter.write(",\"");
			bufferedWriter.write("error");
			bufferedWriter.write("\":");
			if (JsonUtils.isPlain(takeError)) {
				bufferedWriter.write(takeError.toString());
			} else {
				writeJsonString(bufferedWriter, takeError.toString());
			}
		}
		// callbackIdName follows the codeName rule: it is written only when messageFor gives text
		// other than the code's digits.
		if (actionResult.getCode() != null) {
			final Integer code;
			if ((code = actionResult.getCode()) != null) {
				bufferedWriter.write(",\"");
				bufferedWriter.write("callbackId");
				bufferedWriter.write("\":");
				bufferedWriter.write(code.toString());
			}
			final String messageFor;
			if ((messageFor = ErrorMessages2.messageFor(actionResult.getCode())) != null) {
				final Integer code2 = actionResult.getCode();
				String codeText;
				if (code2 != null) {
					codeText = code2.toString();
				} else {
					codeText = null;
				}
				if (!messageFor.equals(codeText)) {
					bufferedWriter.write(",\"");
					bufferedWriter.write("callbackIdName");
					bufferedWriter.write("\":");
					if (JsonUtils.isPlain(messageFor)) {
						bufferedWriter.write(messageFor.toString());
					} else {
						writeJsonString(bufferedWriter, messageFor.toString());
					}
				}
			}
		}
		// When takeError yields a ResultException, its detail is nested as another "failure"
		// member inside this object, recursing once per level.
		ResultException resultException = null;
		final Throwable takeError2 = actionResult.takeError();
		if (takeError2 instanceof ResultException) {
			resultException = (ResultException) takeError2;
		}
		ActionResult detail;
		if (resultException != null) {
			detail = resultException.detail;
		} else {
			detail = null;
		}
		if (detail != null) {
			writeFailure(bufferedWriter, detail, true);
		}
		bufferedWriter.write("}");
	}

	/**
	 * Strings that pass JsonUtils.isPlain are written as they are, without surrounding quotes; all
	 * others are quoted and escaped.
	 */
	public static void writeJsonString(final BufferedWriter bufferedWriter, final String s) throws IOException {
		final String[] escapes = JsonUtils.ESCAPES;
		final int length = s.length();
		if (JsonUtils.isPlain(s)) {
			bufferedWriter.write(s, 0, length);
			return;
		}
		int segmentStart = 0;
		bufferedWriter.write("\"");
		for (int i = 0; i < length; ++i) {
			final char ch = s.charAt(i);
			final String escape;
			if (ch < '\u0080') {
				escape = escapes[ch];
				if (escape == null) {
					continue;
				}
			} else if (ch == '\u2028') {
				escape = "\\u2028";
			} else {
				if (ch != '\u2029') {
					continue;
				}
				escape = "\\u2029";
			}
			if (segmentStart < i) {
				bufferedWriter.write(s, segmentStart, i - segmentStart);
			}
			bufferedWriter.write(escape);
			// The next run starts just after the escaped character.
			segmentStart = i + 1;
		}
		// Writes the tail run that follows the last escape.
		if (segmentStart < length) {
			bufferedWriter.write(s, segmentStart, length - segmentStart);
		}
		bufferedWriter.write("\"");
	}

	// Writes one queued entry; returns true once the queue is empty.
	public final boolean writeNext() {
		final FileLogConfig options = this.options;
		// pollFirst returns null on an empty deque, giving the true result; otherwise one entry is
		// consumed even if writing it fails.
		final PendingEntry pendingEntry = (PendingEntry) this.pending.pollFirst();
		if (pendingEntry != null) {
			try {
				final BufferedWriter writer = this.writer;
				if (writer != null) {
					final LogSettings settings = options.settings;
					final LogRecord2 record = pendingEntry.record;
					// Members come in a fixed order: sequence, version, module, the three time
					// fields, optional synchronizedTime, root, the verbose-only trio, level,
					// message and values.
					writer.write("{\"sequence\":");
					writer.write(String.valueOf(record.sequence.intValue()));
					String origin = record.origin;
					// Record values take precedence over the config defaults; when both are null
					// the member is left out.
					if (origin == null) {
						origin = this.defaultVersion;
					}
					if (origin != null) {
						writer.write(",\"version\":");
						writeJsonString(writer, origin);
					}
					String tag = record.tag;
					if (tag == null) {
						tag = this.defaultModule;
					}
					if (tag != null) {
						writer.write(",\"module\":");
						writeJsonString(writer, tag);
					}
					writer.write(",\"deviceTime\":\"");
					writer.write(LogFormats.deviceTimeFormat.format(new Date(record.timestamp)));
					writer.write("\",\"localTime\":\"");
					writer.write(new Date(record.timestamp.longValue()).toString());
					writer.write("\",\"deviceTimeZone\":");
					writeJsonString(writer, TimeZone.getDefault().getID());
					writer.write(",");
					final Number elapsed;
					// synchronizedTime appears only when the record carries an elapsed value, and
					// uses the same pattern as deviceTime.
					if ((elapsed = record.elapsed) != null) {
						final long longValue = elapsed.longValue();
						writer.write("\"synchronizedTime\":\"");
						writer.write(LogFormats.deviceTimeFormat.format(new Date(longValue)));
						writer.write("\",");
					}
					writer.write("\"root\":\"");
					writer.write(record.threadName);
					writer.write("\",");
					// With verbose settings, the record's message, callerInfo and formatted fields
					// go under the keys tag, process and thread.
					if (settings.isVerbose()) {
						writer.write("\"tag\":\"");
						writer.write(record.message);
						writer.write("\",\"process\":\"");
						writer.write(record.callerInfo);
						writer.write("\",\"thread\":\"");
						writer.write(record.formatted);
						writer.write("\",");
					}
					writer.write("\"level\":\"");
					final int level = record.level;
					writer.write(String.valueOf(ByteList.levelName(level)));
					writer.write("\"");
					final String message = pendingEntry.message;
					final Throwable throwable = pendingEntry.throwable;
					// When isPlain accepts the message, the message member is written as an empty
					// string and the raw text goes to values.message. Otherwise the text is
					// escaped into message and values starts empty.
					final boolean plain = JsonUtils.isPlain(message);
					writer.write(",\"message\":");
					if (plain) {
						writer.write("\"\"");
					} else {
						writeJsonString(writer, message);
					}
					writer.write(",\"values\":{");
					// Tracks whether values already has a member, so the exception and the map
					// entries know whether to prepend a comma.
					boolean commaWritten = plain;
					if (plain) {
						writer.write("\"message\":");
						writer.write(message);
					}
					if (throwable != null) {
						writeException(writer, throwable, commaWritten, "exception");
						commaWritten = true;
					}
					writeValues(writer, commaWritten, throwable, pendingEntry.values);
					writer.write("}}\n");
					// With flushInterval 10, every tenth written entry flushes the buffer; a
					// failed flush is ignored and the counter still resets.
					if (++this.flushCount >= options.flushInterval) {
						try {
							writer.flush();
						} catch (Throwable t) {
						}
						this.flushCount = 0;
					}
				}
			} catch (Throwable t2) {
			}
			// Runs whether the write succeeded, failed or was skipped for a null writer, balancing
			// the refCount increment in log().
			pendingEntry.record.release();
			return false;
		}
		return true;
	}

	/**
	 * Wakes one thread waiting on notEmpty, but only while a live worker exists; the lock is held
	 * around signal, as Condition requires.
	 */
	public final void signalWriter() {
		final Thread worker2;
		if ((worker2 = this.worker) != null && worker2.isAlive()) {
			final ReentrantLock lock = this.lock;
			lock.lock();
			try {
				this.notEmpty.signal();
			} finally {
				lock.unlock();
			}
		}
	}

	@Override
	public final void close() {
		// Clearing worker first makes log() calls that check after this point return early instead
		// of queuing.
		this.worker = null;
		// Writes every remaining entry on the calling thread until writeNext reports the queue
		// empty.
		while (!this.writeNext()) {
		}
		try {
			final BufferedWriter writer = this.writer;
			if (writer != null) {
				// BufferedWriter.close flushes buffered text before closing the stream; errors
				// here are ignored.
				writer.close();
			}
		} catch (Throwable t) {
		}
		// With writer null, any later writeNext only releases records.
		this.writer = null;
	}

	@Override
	public final void flush() {
		// Does not flush the file; it only signals the worker. Bytes reach the file every
		// flushInterval entries or on close.
		this.signalWriter();
	}

	@Override
	public final LogSettings getOptions() {
		return this.options;
	}

	@Override
	public final void log(final LogContext logContext, final LogRecord2 logRecord,
	                      final String message, final Throwable throwable, final Object... values) {
		final Thread worker;
		// Drops the record when there is no live worker, as after a failed constructor or after
		// close().
		if (!((worker = this.worker) != null && worker.isAlive())) {
			return;
		}
		LinkedHashMap map = null;
		// Only ExtraProvider elements are consulted, and their maps are merged in argument order,
		// so a later provider overwrites an earlier key. A provider that throws or returns a null
		// or empty map adds nothing.
		for (final Object o : values) {
			if (o instanceof ExtraProvider) {
				Map result = null;
				try {
					result = ((ExtraProvider) o).provide(logContext, logRecord);
				} catch (Throwable t) {
				}
				if (result != null && !result.isEmpty()) {
					if (map == null) {
						map = new LinkedHashMap(4);
					}
					map.putAll(result);
				}
			}
		}
		final IntLeveler levelFilter = this.levelFilter;
		int threshold;
		final boolean recordTimestamp;
		// Decides whether the record's timestamp goes to the tracker. MIN_VALUE as the level or as
		// the clamped threshold disables it, and descending reverses the comparison. With
		// threshold 5 in ascending order, level 6 passes and level 4 does not.
		if (logRecord.level.intValue() != Integer.MIN_VALUE && (threshold = levelFilter.clamp(5)) != Integer.MIN_VALUE
				&& (!levelFilter.descending ? logRecord.level.intValue() >= threshold : logRecord.level.intValue() <= threshold)) {
			recordTimestamp = true;
		} else {
			recordTimestamp = false;
		}
		if (recordTimestamp) {
			final PaymentClient component = this.tracker.component;
			final Long timestamp = logRecord.timestamp;
			component.pendingId = timestamp;
		}
		// visibility is added last, replacing any provider value under the same key.
		final String describeTimeState = Visibility.describeTimeState(this.deviceInfo.resolver.isForeground());
		if (map != null) {
			map.put("visibility", describeTimeState);
		} else {
			final Pair[] pairs = {new Pair("visibility", describeTimeState)};
			final int capacity = MathUtil.capacityFor(1);
			map = new LinkedHashMap(capacity);
			MathUtil.putPairs(map, pairs);
		}
		final ConcurrentLinkedDeque pending = this.pending;
		// held until the writer thread releases it in writeNext
		synchronized (logRecord) {
			logRecord.refCount++;
		}
		pending.offerLast(new PendingEntry(logContext, logRecord, message, throwable, values, map));
		final int level = logRecord.level;
		// Signals at once for records at LogcatOptions.FLUSH_LEVEL or when the queue size has
		// reached options.maxPending; otherwise no signal is sent here.
		if (level == LogcatOptions.FLUSH_LEVEL || this.pending.size() >= this.options.maxPending) {
			this.signalWriter();
		}
	}

	@Override
	public final String toString() {
		return (String) ((LazyValue) this.lazyName).getValue();
	}
}
