/*
 * Implements the logging API around one printer. Each call checks the scope's expired flag and the
 * IntLeveler, takes a pooled LogRecord2 from LogTag.newRecord, formats through the
 * ScopedFormatter's LogMessageFormatter, prints, and releases the record in finally. Loggers
 * derived through withSubTag, withLevel and withContext reuse the same printer. The first two also
 * reuse the holder, and with it the scope and the once-only string pool. The "once" methods drop
 * repeats by message hash, and dispose expires the scope so later calls print nothing.
 */
package app.log3;

import app.dispatch.ByteList;

import app.core.TypedHolder;
import logging.LogDestination;
import logging.LogSettings;
import app.log2.LogContext;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import app.startup2.AppStartup;
import text.TextUtils2;

public final class Logger2 implements logapi.Logger2 {

    /**
     * Clamps requested levels and decides which of them pass.
     */
    public final IntLeveler  levelState;
    public final LogTag      tag;
    /**
     * Pairs a lock object (first) with the current ScopedFormatter (second). Most readers lock on
     * first before reading second.
     */
    public final TypedHolder holder;
    public final Printer2    printer;

    public Logger2(final LogContext logConfig, final String tagName, final int level, final LogDestination destination) {

        final LogSettings callback = destination.settings();
        this.levelState = new IntLeveler(callback.levelNames(), level);
        // prepare runs before the app tag, clock and pool size are read for the LogTag.
        callback.prepare();
        this.tag = new LogTag(callback.appTag(), callback.useTagSuffix(), callback.clock(), tagName, null, callback.poolSize());
        final Printer2 printer;
        // An iterable destination fans out to its members through CompositePrinter. Otherwise a
        // single printer is chosen by the same rule CompositePrinter applies to each member.
        if (destination instanceof Iterable) {
            printer = new CompositePrinter(destination);
        } else {
            final LogSettings settings = destination.settings();
            final Integer maxLength = settings.maxLength();
            printer = (maxLength != null) || settings.splitLines() ?
                    new LimitedPrinter(destination, (maxLength == null) ? 0x7FFFFFFF : maxLength) :
                    new SimplePrinter(destination);
        }
        this.printer = printer;

        // The ScopedFormatter receives this logger, whose level, tag and printer are already set
        // at this point.
        this.holder = new TypedHolder(new ScopedFormatter(logConfig, this));
    }

    /**
     * Shares the parent's holder and printer, so scope, formatter, string pool and output stay
     * common; only tag and level can differ.
     */
    public Logger2(final LogTag tag, final IntLeveler levelState, final Logger2 logger) {
        this.levelState = levelState;
        this.tag = tag;
        this.holder = logger.holder;
        this.printer = logger.printer;
    }

    public Logger2(final Logger2 logger, final Map contextInfo) {
        this.levelState = logger.levelState;
        this.tag = logger.tag;
        this.printer = logger.printer;

        LogContext logConfig = logger.context();
        // An empty map keeps the parent's LogContext. Otherwise a new LogContext wraps the same
        // config plus the added context. In both cases this logger gets its own ScopedFormatter.
        if (!contextInfo.isEmpty()) {
            logConfig = new LogContext(logConfig.config, contextInfo);
        }
        this.holder = new TypedHolder(new ScopedFormatter(logConfig, this));
    }

    /**
     * Prints an already formatted logging.LogRecord2, which must be a StackTraceRecord. The record is
     * released in finally, so a failing printer still hands it back.
     */
    public static void printEvent(final Logger2 self, int level, final String tagName, final logging.LogRecord2 record) {
        final TypedHolder holder = self.holder;
        final ScopedFormatter formatter;
        synchronized (holder.first) {
            formatter = (ScopedFormatter) holder.second;
        }
        final IntLeveler leveler = self.levelState;
        // If the scope has expired, the level is neither clamped nor checked. Otherwise the
        // clamped level is the one the record carries.
        final Integer effectiveLevel = (!formatter.scope.expired && leveler.isAtLeast(level = leveler.clamp(level))) ?
                Integer.valueOf(level) : null;
        if (effectiveLevel != null) {
            final LogRecord2 logRecord = LogTag.newRecord(self.tag, tagName, effectiveLevel, 0x30);
            try {
                final Printer2 printer = self.printer;
                final LogContext logConfig = self.context();
                final StackTraceRecord event = (StackTraceRecord) record;
                // The event's message, throwable and arguments are printed as they are; nothing is
                // formatted again here.
                printer.print(logConfig,
                        logRecord,
                        event.message,
                        event.throwable,
                        Arrays.copyOf(event.arguments, event.arguments.length));
            } finally {
                logRecord.release();
            }
        }
    }

    public Logger2 logRecord(int level, final Object tagObject, final String tagName, final Throwable throwable, final Object... arguments) {
        final TypedHolder holder = this.holder;
        final ScopedFormatter scopedFormatter;
        synchronized (holder.first) {
            scopedFormatter = (ScopedFormatter) holder.second;
        }
        final IntLeveler leveler = this.levelState;
        final Integer effectiveLevel = (!scopedFormatter.scope.expired && leveler.isAtLeast(level = leveler.clamp(level))) ?
                Integer.valueOf(level) : null;
        if (effectiveLevel != null) {
            // tagName becomes the tag suffix when the tag uses suffixes.
            final LogRecord2 logRecord = LogTag.newRecord(this.tag, tagName, effectiveLevel, 0x3C);
            try {
                final LogMessageFormatter formatter = scopedFormatter.formatter;
                final Object[] saved = Arrays.copyOf(arguments, arguments.length);
                // logRecord.formatted holds the tag text from LogTag.newRecord, while tagObject is
                // the message or object to format. The formatter and the printer each get their
                // own copy of the arguments.
                String formatted = formatter.format(logRecord.level, tagObject, logRecord.formatted, throwable, Arrays.copyOf(saved, saved.length));
                this.printer.print(this.context(), logRecord, formatted, throwable, Arrays.copyOf(arguments, arguments.length));
            } finally {
                logRecord.release();
            }
        }
        return this;
    }

    @Override
    public logapi.Logger2 withContext(final Map contextInfo) {
        // An empty map returns this, so no new ScopedFormatter is built.
        if (contextInfo.isEmpty()) return this;
        return new Logger2(this, contextInfo);
    }

    @Override
    public logapi.Logger2 logValue(final int level, final Object message, final Object[] args) {
        return logRecord(level, message, null, null, Arrays.copyOf(args, args.length));
    }

    @Override
    public logapi.Logger2 log(final int level, final String message, final Object[] args) {
        return logRecord(level, message, null, null, Arrays.copyOf(args, args.length));
    }

    @Override
    public logapi.Logger2 log(final int priority, final Throwable t, final String message, final Object[] args) {
        return logRecord(priority, message, null, t, Arrays.copyOf(args, args.length));
    }

    @Override
    public logapi.Logger2 logException(final int priority, final Throwable t, final String message, final Object[] args) {
        return logRecord(priority, message, null, t, Arrays.copyOf(args, args.length));
    }

    @Override
    public logapi.Logger2 logTagged(final int level, final Object obj, final String tagName, final Object[] args) {
        return logRecord(level, obj, tagName, null, Arrays.copyOf(args, args.length));
    }

    @Override
    public logapi.Logger2 print(final String sender, final int level, final logging.LogRecord2 record) {
        printEvent(this, level, sender, record);
        return this;
    }

    @Override
    public logapi.Logger2 logEventOnce(final String sender, final int level, final logging.LogRecord2 record, final Object[] args) {
        final ScopedFormatter scopedFormatter = (ScopedFormatter) this.holder.second;
        final LogContext logConfig = scopedFormatter.scope;
        final Set stringPool = scopedFormatter.stringPool;
        // An expired scope also empties the set of seen hashes, then logs nothing.
        if (logConfig.expired) {
            stringPool.clear();
            return this;
        }
        boolean unique = true;
        try {
            // The dedup key is the message's hashCode, so two different messages with equal hashes
            // count as one. If the cast or the hashing throws, unique stays true and the event is
            // logged.
            unique = stringPool.add(((StackTraceRecord) record).message.hashCode());
        } catch (Throwable ignored) {
        }
        if (unique) {
            // The record itself is passed as the object to format, so it is formatted again rather
            // than printed as is, unlike printOnce.
            logRecord(level, record, sender, null, Arrays.copyOf(args, args.length));
        }
        return this;
    }

    @Override
    public logapi.Logger2 errorOnce(final Throwable throwable, final String message, final Object[] args) {
        final ScopedFormatter scopedFormatter = (ScopedFormatter) this.holder.second;
        final LogContext logConfig = scopedFormatter.scope;
        final Set stringPool = scopedFormatter.stringPool;
        if (logConfig.expired) {
            stringPool.clear();
            return this;
        }
        boolean unique = true;
        try {
            unique = stringPool.add(message.hashCode());
        } catch (Throwable ignored) {
        }
        if (unique) {
            // Logs at the fixed level 6, with the message as the format input.
            logRecord(6, message, null, throwable, Arrays.copyOf(args, args.length));
        }
        return this;
    }

    @Override
    public logapi.Logger2 printOnce(final String sender, final int level, final logging.LogRecord2 record) {
        // message is read before the expiry check, so a record that is not a StackTraceRecord
        // throws ClassCastException even when the scope has expired.
        final String message = ((StackTraceRecord) record).message;
        final ScopedFormatter scopedFormatter = (ScopedFormatter) this.holder.second;
        final LogContext logConfig = scopedFormatter.scope;
        final Set stringPool = scopedFormatter.stringPool;
        if (logConfig.expired) {
            stringPool.clear();
            return this;
        }
        boolean unique = true;
        try {
            unique = stringPool.add(message.hashCode());
        } catch (Throwable ignored) {
        }
        if (unique) {
            printEvent(this, level, sender, record);
        }
        return this;
    }

    @Override
    public logapi.Logger2 withSubTag(final String tagName) {
        if (tagName != null) {
            final String suffix = tagName.toString();
            final LogTag tag = this.tag;
            // A new tag is made only when suffixes are on and fullTag does not already end with
            // the suffix. Its fullTag joins appName, the current fullTag and the suffix. The null
            // rate limit leaves LogTag.maxRecords unchanged.
            final LogTag tag2 = (tag.useSuffix && !AppStartup.endsWithWord(tag.fullTag, suffix)) ?
                    new LogTag(tag.appName, tag.useSuffix, tag.recordSource, tag.fullTag, suffix, null) :
                    tag;
            // LogTag does not override equals, so this is an identity check: a new tag means a new
            // logger.
            if (!tag.equals(tag2)) {
                return new Logger2(tag2, this.levelState, this);
            }
        }
        return this;
    }

    @Override
    public LogDestination destination() {
        return this.printer.target;
    }

    @Override
    public logapi.Logger2 withLevel(final Integer level) {
        final IntLeveler oldLevel = this.levelState;
        // level is unboxed, so null throws NullPointerException. A request equal to the current
        // level returns this.
        if (oldLevel.level == (level.intValue())) return this;
        final int newLevel = oldLevel.clamp(level);
        // When clamping lands on the current level, the old IntLeveler is reused, yet a new
        // Logger2 is still returned.
        final IntLeveler levelState = (oldLevel.level == newLevel) ? oldLevel : new IntLeveler(oldLevel.names, newLevel);
        return new Logger2(this.tag, levelState, this);
    }

    @Override
    public ByteList levelNames() {
        return this.levelState.names;
    }

    @Override
    public logging.LogRecord2 event(final Object input, final Object... format) {
        return createEvent(null, input, Arrays.copyOf(format, format.length));
    }

    @Override
    public logging.LogRecord2 eventOnce(final String input, final Object... format) {
        // Unlike logEventOnce there is no expiry check. The event is built and its hash recorded
        // first, and null is returned when that hash was seen before.
        final Object[] saved = Arrays.copyOf(format, format.length);
        final logging.LogRecord2 record = createEvent(null, input, Arrays.copyOf(saved, saved.length));
        final ScopedFormatter scopedFormatter = (ScopedFormatter) this.holder.second;
        try {
            if (!scopedFormatter.stringPool.add(((StackTraceRecord) record).message.hashCode())) {
                return null;
            }
        } catch (Throwable ignored) {
        }
        return record;
    }

    @Override
    public logging.LogRecord2 createEvent(final Throwable error, final Object input, final Object... format) {
        final LogMessageFormatter formatter = ((ScopedFormatter) this.holder.second).formatter;
        context();
        // Formats with this logger's current level and full tag rather than a per-call level.
        String message = formatter.format(this.levelState.level, input, this.tag.fullTag, error, Arrays.copyOf(format, format.length));
        // The record keeps the caller's format array, not the copy that was passed to the
        // formatter.
        return new StackTraceRecord(error, message, format);
    }

    @Override
    public String tag() {
        return this.tag.fullTag;
    }

    @Override
    public void println(final String message) {
        // Null or blank text is skipped. Other text is printed unformatted at the destination's
        // default level, with no throwable.
        int level = this.printer.target.settings().defaultLevel();
        if ((message != null) && !TextUtils2.isBlank(message)) {
            final StackTraceRecord record = new StackTraceRecord(null, message, new Object[]{});
            printEvent(this, level, null, record);
        }
    }

    @Override
    public void dispose() {
        // expired is set on the LogContext, so every logger holding that same context stops
        // logging. The printer is shared by all derived loggers and is closed for them too.
        context().expired = true;
        this.printer.close();
    }

    @Override
    public int level() {
        context();
        return levelState.level;
    }

    @Override
    public boolean isLoggable(final int level) {
        context();
        return levelState.isAtLeast(level);
    }

    @Override
    public LogContext context() {
        final TypedHolder holder = this.holder;
        final ScopedFormatter scopedFormatter;
        // The lock on holder.first guards the read of the current ScopedFormatter.
        synchronized (holder.first) {
            scopedFormatter = (ScopedFormatter) holder.second;
        }
        return scopedFormatter.scope;
    }

    @Override
    public logapi.Logger2 asLogger() {
        return this;
    }

    @Override
    public String toString() {
        final int identityHashCode = System.identityHashCode(this);
        context();
        return "Logger[" + identityHashCode + "; tag: " + this.tag +
                "; level: " + levelState.levelName(this.levelState.level) +
                "; leveler: " + this.levelState +
                "; printed: " + this.printer.printCount +
                "; " + this.holder + "]";
    }
}
