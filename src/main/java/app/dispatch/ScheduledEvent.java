/*
 * Records a timed event: a code, a start time, a label, an optional error and a thread policy. At
 * construction it stamps createdAt and computes elapsed from the start time. Its short text and
 * JSON detail are built lazily by RequestDescriber modes 1 and 0. resolveInternal picks a format
 * based on the sink's unwrapped kind. Events are ordered by start time, and an event counts as
 * marked when it has an error, is stale, or has a debug, override or main-thread policy.
 */
package app.dispatch;

import android.os.PersistableBundle;

import app.data.Named;
import logging.ExceptionLogger;
import app.helper.CashboxUtils;
import app.helper.DbUtility;
import app.payment.LocalizedKey;
import app.payment.Outcome;
import app.payment.OutcomeSink;
import app.report.CommonHelper;
import app.ui.helpers.AppUtils;

public class ScheduledEvent implements Writer2, Named, Outcome, Comparable {

  public final Object textValue;
  public final Object detailValue;
  public final int code;
  public final long startTime;
  public final String label;
  public final Boolean waitFlag;
  public final Throwable error;
  public final long createdAt;
  public final long elapsed;
  public final ThreadKey policy;
  public final Boolean override;
  public boolean stale;

  /**
   * A plain wait event, with the label "wait" and no error.
   */
  public ScheduledEvent(int code, long startTime, Boolean waitFlag, boolean debug, boolean override) {
    this(code, startTime, "wait", waitFlag, debug, override, null);
  }

  public ScheduledEvent(
      int code,
      long startTime,
      String label,
      Boolean waitFlag,
      boolean debug,
      boolean override,
      Throwable error) {
    super();
    this.code = code;
    this.startTime = startTime;
    this.label = label;
    this.waitFlag = waitFlag;
    this.error = error;
    this.createdAt = System.currentTimeMillis();
    // For example, a startTime of 1000 and a createdAt of 1250 give an elapsed time of 250. A
    // startTime later than now gives a negative value.
    this.elapsed = this.createdAt - startTime;
    this.policy = new ThreadKey(debug);
    // override is stored only as TRUE or null.
    this.override = override ? Boolean.TRUE : null;
    RequestDescriber textSource = new RequestDescriber(this, 1);
    base.LazyMode lazyMode = base.LazyMode.PUBLICATION;
    this.textValue = AppUtils.createLazyByMode(lazyMode, textSource);
    RequestDescriber detailSource = new RequestDescriber(this, 0);
    this.detailValue = AppUtils.createLazyByMode(lazyMode, detailSource);
  }

  @Override
  public final String toString() {
    return (String) ((base.LazyValue) this.textValue).getValue();
  }

  @Override
  public final Object resolveInternal(
      OutcomeSink sink,
      boolean verbose,
      Integer width,
      Integer limit,
      String format) {
    // pool4 returns the cached text unless verbose. pool2 returns the cached JSON detail unless
    // verbose or the sink is a LocalizedKey, and otherwise writes fresh JSON. pool1 writes CSV,
    // and pool0 writes a PersistableBundle. Any other kind goes to invokeWithErrorCapture. A
    // verbose pool4 and any pool3 fall through to the inline text below.
    OutcomeSink kind = CashboxUtils.unwrapType(sink);
    if (kb.c_2.a(kind, DbUtility.pool4)) {
      if (!verbose) {
        return (String) ((base.LazyValue) this.textValue).getValue();
      }
    } else if (!kb.c_2.a(kind, DbUtility.pool3)) {
      if (kb.c_2.a(kind, DbUtility.pool2)) {
        if (!verbose && !(sink instanceof LocalizedKey)) {
          return (String) ((base.LazyValue) this.detailValue).getValue();
        }
        FormatBuilder writer = new JsonWriter(sink, 2, 1);
        CommonHelper.addCallbackFields(writer, this, verbose);
        return (String) writer.build();
      }
      if (kb.c_2.a(kind, DbUtility.pool1)) {
        FormatBuilder writer = new CsvWriter(sink, width, 12);
        CommonHelper.addCallbackFields(writer, this, verbose);
        return (String) writer.build();
      }
      if (kb.c_2.a(kind, DbUtility.pool0)) {
        FormatBuilder writer = new JsonWriter(sink, 2, 0);
        CommonHelper.addCallbackFields(writer, this, verbose);
        return (PersistableBundle) writer.build();
      }
      return CashboxUtils.invokeWithErrorCapture(sink, this, verbose, width, limit, format);
    }

    String text;
    if (this.isMarked()) {
      text = aavax.xml.stream.a_2.h(this.label, "!");
    } else {
      text = this.label;
    }

    StringBuilder builder = new StringBuilder();
    // This builds "label:code=[start", then the range that appendRange writes from createdAt, then
    // the elapsed time followed by "ms".
    builder.append(text).append(":").append(this.code).append("=[").append(this.startTime);
    ExceptionLogger.appendRange(builder, "-", this.createdAt, "]=");
    return builder.append(this.elapsed).append("ms").toString();
  }

  @Override
  public final FormatBuilder writeTo(FormatBuilder writer, boolean verbose, Integer width) {
    CommonHelper.addCallbackFields(writer, this, verbose);
    return writer;
  }

  @Override
  public final int compareTo(Object obj) {
    long otherStart = ((ScheduledEvent) obj).startTime;
    // Events are ordered by ascending startTime, and the result is only ever -1, 0 or 1.
    return Long.signum(this.startTime - otherStart);
  }

  @Override
  public final boolean equals(Object obj) {
    if (!(obj instanceof ScheduledEvent)) {
      return false;
    }
    if (obj == this) {
      return true;
    }
    ScheduledEvent other = (ScheduledEvent) obj;
    // The label, waitFlag, override, error and stale flag are ignored. hashCode uses only the
    // code, which stays consistent with this.
    return this.code == other.code
        && kb.c_2.a(this.policy, other.policy)
        && this.startTime == other.startTime
        && this.createdAt == other.createdAt
        && this.elapsed == other.elapsed;
  }

  @Override
  public final int hashCode() {
    return Integer.hashCode(this.code);
  }

  @Override
  public final String getName() {
    return this.label;
  }

  public final boolean isMarked() {
    // An event is unmarked only when it has no error, is not stale, its policy is neither debug
    // nor on the main thread, and override is not TRUE.
    if (this.error == null && !this.stale) {
      ThreadKey policy = this.policy;
      if (!policy.debug && !kb.c_2.a(this.override, Boolean.TRUE) && !policy.isMainThread) {
        return false;
      }
    }
    return true;
  }
}
