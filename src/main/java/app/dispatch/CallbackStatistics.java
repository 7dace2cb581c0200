/*
 * Collects timing statistics for one named callback and renders them in several output formats.
 * record takes each finished ScheduledEvent and folds its elapsed time into the count, min, max,
 * sum and average, notes the thread id it ran on, and logs events that ran over the limit, carried
 * an error or came from a debug ThreadKey. When a ServiceDescriptor is given, every recorded event
 * is also kept in a history that iterator walks. statsMap, resolveInternal, writeTo and toString
 * all read the same mutable fields that record writes.
 */
package app.dispatch;

import android.os.PersistableBundle;

import app.ServiceDescriptor;
import support.markers.ClientSubscriber;
import collect.MathUtil;
import app.data.Named;
import app.helper.CashboxUtils;
import app.helper.DbUtility;
import base.LazyMode;
import base.LazyValue;
import util.pair.Pair;
import app.log2.DelegatingLogger;
import app.log2.LogContext;
import logging.LogRecord2;
import logger.Logger2;
import app.logging.ToMap;
import app.payment.LocalizedKey;
import app.payment.Outcome;
import app.payment.OutcomeSink;
import app.report.CommonHelper;
import logging.ExceptionLogger;
import app.ui.helpers.AppUtils;

import support.types.ObjectUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentSkipListSet;

public final class CallbackStatistics implements Iterable, Outcome, ClientSubscriber, Writer2, Named, ToMap {
    /**
     * While set, record accepts only events with code 110, statsMap caches its map, and the
     * compact text form prints the name without its trailing asterisk.
     */
    public boolean active;
    /**
     * Map built by statsMap while active, handed back unchanged on every later statsMap call made
     * while still active.
     */
    public Object cachedMap;
    public int count;
    public final ConcurrentLinkedDeque history;
    public final Object lazyDescription;
    public final long limit;
    public final String name;
    public final DelegatingLogger logger;
    public long maxMillis;
    public long minMillis;
    public final Object shortDescription;
    public final ServiceDescriptor requestId;
    /**
     * Same set object as threads, so the stats map exposes the live set of thread ids, which keeps
     * growing as events are recorded.
     */
    public final ConcurrentSkipListSet threadsAlias;
    /**
     * avgMillis, sumMillis, minMillis and maxMillis hold -1 until the first event; record replaces
     * rather than adds to them when count reaches 1, so the -1 never enters a total.
     */
    public double avgMillis = -1.0d;
    public final ConcurrentSkipListSet threads = new ConcurrentSkipListSet();
    public long sumMillis = -1;
    public int warnCount = 0;

    public CallbackStatistics(String str, long j, ServiceDescriptor serviceDescriptor, DelegatingLogger delegatingLogger) {
        this.name = str;
        this.limit = j;
        this.requestId = serviceDescriptor;
        this.logger = delegatingLogger;
        // History exists only with a descriptor; without one, iterator falls back to an empty
        // iterator.
        this.history = serviceDescriptor == null ? null : new ConcurrentLinkedDeque();
        this.threadsAlias = this.threads;
        if (serviceDescriptor != null) {
            serviceDescriptor.getDescription();
        }
        this.minMillis = -1L;
        this.maxMillis = -1L;
        // Both texts are LazyValues filled by a StatusFormatter on first getValue; mode 3 feeds
        // toString and pool4 sinks, mode 2 the short form given to pool2 sinks.
        LazyMode lazyMode = LazyMode.PUBLICATION;
        this.lazyDescription = AppUtils.createLazyByMode(lazyMode, new StatusFormatter(this, 3));
        this.shortDescription = AppUtils.createLazyByMode(lazyMode, new StatusFormatter(this, 2));
    }

    @Override
    public final Map statsMap(LogContext logContext, LocalizedKey formatOptions) {
        Object map2 = this.cachedMap;
        boolean z = this.active;
        // The cached map is used only while active; once it is cached, later record calls are not
        // reflected in what this returns.
        if (map2 != null && z) {
            return (Map) map2;
        }
        // Nine entries, each key formed by ExceptionLogger.concat from "callback-", the name and a
        // suffix such as "-count" or "-max".
        Pair[] objArr = new Pair[9];
        objArr[0] = new Pair(ExceptionLogger.concat("callback-", this.name, "-count"), Integer.valueOf(this.count));
        objArr[1] = new Pair(ExceptionLogger.concat("callback-", this.name, "-min"), Long.valueOf(this.minMillis));
        objArr[2] = new Pair(ExceptionLogger.concat("callback-", this.name, "-avg"), Double.valueOf(this.avgMillis));
        objArr[3] = new Pair(ExceptionLogger.concat("callback-", this.name, "-max"), Long.valueOf(this.maxMillis));
        objArr[4] = new Pair(ExceptionLogger.concat("callback-", this.name, "-sum"), Long.valueOf(this.sumMillis));
        objArr[5] = new Pair(ExceptionLogger.concat("callback-", this.name, "-limit"), Long.valueOf(this.limit));
        objArr[6] = new Pair(ExceptionLogger.concat("callback-", this.name, "-warn"), Integer.valueOf(this.warnCount));
        objArr[7] = new Pair(ExceptionLogger.concat("callback-", this.name, "-threads"), this.threadsAlias);
        objArr[8] = new Pair(ExceptionLogger.concat("callback-", this.name, "-request-id"), this.requestId);
        Map map = MathUtil.mapOf(objArr);
        // Inactive instances build a fresh map on every call.
        if (z) {
            this.cachedMap = map;
        }
        return map;
    }

    @Override
    public final String getName() {
        return this.name;
    }

    public final void record(ScheduledEvent scheduledEvent) {
        // While active, any event whose code is not 110 is dropped; while inactive, every event is
        // counted.
        if (this.active && scheduledEvent.code != 110) {
            return;
        }
        ConcurrentLinkedDeque concurrentLinkedDeque = this.history;
        if (concurrentLinkedDeque != null) {
            concurrentLinkedDeque.add(scheduledEvent);
        }
        ThreadKey threadKey = scheduledEvent.policy;
        this.threads.add(threadKey.threadId);
        this.count++;
        long j = scheduledEvent.elapsed;
        // Worked example with elapsed 40 then 10: after the first event sum, min and max are 40
        // and avg 40.0; after the second sum is 50, min 10, max 40, avg 25.0.
        long j3 = this.count == 1 ? j : this.sumMillis + j;
        this.sumMillis = j3;
        this.minMillis = (this.count == 1 || this.minMillis > j) ? j : this.minMillis;
        this.maxMillis = (this.count == 1 || this.maxMillis < j) ? j : this.maxMillis;
        this.avgMillis = (double) j3 / this.count;
        // Only a strictly larger elapsed time counts, so a value equal to the limit is neither
        // stale nor warned; the stale flag is set on the event itself, which the history also
        // holds.
        boolean z = j > this.limit;
        if (z) {
            scheduledEvent.stale = true;
        }
        // warnCount rises for every such event, while the log line additionally needs a logger and
        // level 5 enabled on its delegate.
        if (z || scheduledEvent.error != null || threadKey.debug) {
            this.warnCount++;
            DelegatingLogger delegatingLogger3 = this.logger;
            if (delegatingLogger3 != null) {
                Logger2 logger2 = delegatingLogger3.delegate;
                if (logger2.isEnabled(5)) {
                    LogRecord2 x = logger2.createRecord("POS callback %s took %dms on '%s': %s -> %s", this.name, Long.valueOf(j), threadKey.threadName, scheduledEvent, this);
                    if (x != null) {
                        delegatingLogger3.endSpan(logger2.currentContext(), 5, x);
                    } else if (x != null) {
                        delegatingLogger3.logObject(5, x, logger2.currentContext());
                    }
                }
            }
        }
    }

    @Override // java.lang.Iterable
    public final Iterator iterator() {
        Iterator it;
        ConcurrentLinkedDeque concurrentLinkedDeque = this.history;
        // Callers get an iterator in every case.
        return (concurrentLinkedDeque == null || (it = concurrentLinkedDeque.iterator()) == null) ? Collections.emptyIterator() : it;
    }

    @Override // app.payment.Outcome
    public final Object resolveInternal(OutcomeSink outcomeSink, boolean z, Integer num, Integer num2, String str) {
        // Only the unwrapped sink is compared with the DbUtility pool constants; the original sink
        // is what the writers receive.
        OutcomeSink unwrapType = CashboxUtils.unwrapType(outcomeSink);
        // pool4 without z gives the lazy description; pool4 with z and pool3 both fall through to
        // the compact text below; pool2 gives the short text or a JSON string, pool1 CSV, pool0 a
        // PersistableBundle, and any other sink goes to CashboxUtils.invokeWithErrorCapture.
        if (ObjectUtils.areEqual(unwrapType, DbUtility.pool4)) {
            if (!z) {
                return (String) ((LazyValue) this.lazyDescription).getValue();
            }
        } else if (!ObjectUtils.areEqual(unwrapType, DbUtility.pool3)) {
            if (ObjectUtils.areEqual(unwrapType, DbUtility.pool2)) {
                // The cached short text is used only when z is false, the instance is active and
                // the sink is not a LocalizedKey; otherwise the full JSON is written.
                if (!z && this.active && !(outcomeSink instanceof LocalizedKey)) {
                    return (String) ((LazyValue) this.shortDescription).getValue();
                }
                FormatBuilder jsonWriter = new JsonWriter(outcomeSink, 2, 1);
                CommonHelper.addStatsFields(jsonWriter, this, z);
                return (String) jsonWriter.build();
            }
            if (ObjectUtils.areEqual(unwrapType, DbUtility.pool1)) {
                FormatBuilder csvWriter = new CsvWriter(outcomeSink, num, 12);
                CommonHelper.addStatsFields(csvWriter, this, z);
                return (String) csvWriter.build();
            }
            if (ObjectUtils.areEqual(unwrapType, DbUtility.pool0)) {
                FormatBuilder jsonWriter2 = new JsonWriter(outcomeSink, 2, 0);
                CommonHelper.addStatsFields(jsonWriter2, this, z);
                return (PersistableBundle) jsonWriter2.build();
            }
            return CashboxUtils.invokeWithErrorCapture(outcomeSink, this, z, num, num2, str);
        }
        // Example: no requestId, an inactive callback "print" with 1 warning in 2 events, min 10,
        // avg 25.0, max 40, sum 50 gives "print*=1/2:10<=25.0<=40<=50"; a descriptor adds its
        // string and a colon in front.
        StringBuilder sb = new StringBuilder();
        ServiceDescriptor serviceDescriptor = this.requestId;
        sb.append(serviceDescriptor == null ? "" : serviceDescriptor + ":");
        sb.append(!this.active ? this.name + "*" : this.name);
        sb.append("=");
        sb.append(this.warnCount);
        sb.append("/");
        sb.append(this.count);
        sb.append(":");
        sb.append(this.minMillis);
        sb.append("<=");
        sb.append(this.avgMillis);
        sb.append("<=");
        sb.append(this.maxMillis);
        sb.append("<=");
        sb.append(this.sumMillis);
        return sb.toString();
    }

    @Override // app.dispatch.Writer2
    public final FormatBuilder writeTo(FormatBuilder formatBuilder, boolean z, Integer num) {
        // Returns the builder it was given, so calls can be chained.
        CommonHelper.addStatsFields(formatBuilder, this, z);
        return formatBuilder;
    }

    @Override
    public final String toString() {
        // Same lazy text that pool4 sinks receive when z is false.
        return (String) ((LazyValue) this.lazyDescription).getValue();
    }
}
