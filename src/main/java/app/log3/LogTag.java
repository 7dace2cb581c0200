/*
 * Holds a logger's tag strings and the clock used to stamp records. It creates pooled LogRecord2
 * instances carrying a process-wide increasing sequence number. It also owns the static record
 * pool and the size limit that LogRecord2.release checks.
 */
package app.log3;

import android.os.Process;
import functions.Callable;
import app.startup2.AppStartup;
import text.TextUtils2;
import util.pair.Pair;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public final class LogTag {
  public final String appName;
  public final String shortTag;
  public final String fullTag;
  public final boolean useSuffix;
  public final Callable recordSource;

  public static final AtomicInteger sequence = new AtomicInteger(0);
  public static final String pid = String.valueOf(Process.myPid());

  public LogTag(
      final String appTag,
      final boolean useSuffix,
      final Callable recordSource,
      final String customTag,
      final String suffix,
      final Integer rateLimit) {
    this.appName = appTag;
    this.useSuffix = useSuffix;
    this.recordSource = recordSource;
    this.fullTag = AppStartup.joinWithSeparator(appTag, customTag, suffix);
    // shortTag is the first piece of fullTag split on appTag with a limit of 2.
    this.shortTag = (String) TextUtils2.split(this.fullTag, new String[]{appTag}, 2).get(0);

    // maxRecords is static, so any tag built with a non-null rateLimit changes the pool limit for
    // all records. A null rateLimit keeps the current value.
    maxRecords = (rateLimit != null) ? rateLimit : maxRecords;
  }

  @Override
  public String toString() {
    return this.fullTag;
  }

  // The last argument is not read here.
  public static LogRecord2 newRecord(final LogTag self, final String suffix, final int level, int caller) {
    // recordSource must return a Pair of an elapsed Long, which may be null, and a Number
    // timestamp.
    final Pair timePair = (Pair) self.recordSource.call();
    final Long elapsed = (Long) timePair.first;
    final long time = ((Number) timePair.second).longValue();
    final LogRecord2 pooled = AppStartup.acquireFromPool();
    final int seq = sequence.incrementAndGet();
    String tagMain = self.shortTag;
    String tagRest = self.useSuffix ?
            AppStartup.joinWithSeparator(self.appName, self.fullTag, suffix) :
            tagMain;
    final String threadName = Thread.currentThread().getName();
    // The short tag goes into message and the full or suffixed tag into formatted;
    // Logger2.logRecord passes formatted to its formatter as the tag text. tag and origin stay
    // null.
    pooled.setFields(null, null, seq, elapsed, time, level, tagMain, tagRest, pid, threadName, false);
    return pooled;
  }

  public static int maxRecords = 100;

  public static final ConcurrentLinkedQueue<LogRecord2> recordPool = new ConcurrentLinkedQueue<>();
}
