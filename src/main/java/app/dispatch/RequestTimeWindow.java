/*
 * Tracks request timestamps for a RequestKey: a newest-first list, a count, the last timestamp and
 * a small cache. It reports statistics over a recent window of minutes. equals and hashCode rest
 * on the key alone. resolveInternal renders the counter differently for each output pool, while
 * writeTo and toString reuse the same CommonHelper field and description routines. The static
 * recordTimestamp bounds a timestamp list by size and age.
 */
package app.dispatch;

import android.os.PersistableBundle;
import app.helper.CashboxUtils;
import app.helper.DbUtility;
import app.payment.OutcomeSink;
import app.report.CommonHelper;
import app.tls.AbstractConverter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;
import base.Result2;
import support.types.ObjectUtils;

public final class RequestTimeWindow
implements Writer2 {
    public final Object lock = new Object();
    public final long windowMillis;
    public volatile int count;
    public volatile long lastTimestamp;
    public final LinkedList<Long> timestamps;
    public final RequestKey key;
    public final LinkedHashMap<String, Object> cache;

    public final Result2 getStats(long minutes) {
        TimeUnit minutes2 = TimeUnit.MINUTES;
        long now = System.currentTimeMillis();
        // The window start is the given number of minutes ago. For example, 5 minutes at now
        // 1,000,000 gives 700,000.
        long since = now - TimeUnit.MILLISECONDS.convert(minutes, minutes2);
        long last = this.lastTimestamp;
        int i = 0;
        long sum = 0L;
        Object object = this.lock;
        synchronized (object) {
            Iterator<Long> iterator = this.timestamps.iterator();
            // Walks from newest to oldest, summing the gaps between consecutive entries, starting
            // from now. The first entry older than since is still counted before the loop stops.
            // For example, now 1000, list [900, 700, 400] and since 500 give gaps 100, 200 and
            // 300, i 3 and an average of 200.
            while (iterator.hasNext()) {
                Object thisLong = iterator.next();
                long timestamp = (Long)thisLong;
                sum += now - timestamp;
                now = timestamp;
                ++i;
                if (timestamp >= since) {
                    continue;
                }
                break;
            }
        }
        // The result holds the last timestamp (null if older than since), the average gap
        // (Long.MAX_VALUE with no entries) and the number of entries examined.
        return new Result2(last < since ? null : Long.valueOf(last), i == 0 ? Long.MAX_VALUE : sum / i, i);
    }

    @Override
    public final boolean equals(Object object) {
        if (!(object instanceof RequestTimeWindow)) {
            return false;
        }
        if (object == this) return true;
        RequestKey requestKey = ((RequestTimeWindow)object).key;
        return ObjectUtils.areEqual(this.key, requestKey);
    }

    @Override
    public final int hashCode() {
        return this.key.hashCode();
    }

    @Override
    public final Object resolveInternal(OutcomeSink sink, boolean asType, Integer detail, Integer format, String sensitive) {
        OutcomeSink type = CashboxUtils.unwrapType(sink);
        // Pools 0 to 2 build counter fields with JsonWriter or CsvWriter and cast the result to a
        // bundle or a string.
        if (ObjectUtils.areEqual(type, DbUtility.pool0)) {
            FormatBuilder object = new JsonWriter(sink, 2, 0);
            CommonHelper.addCounterFields(object, this, asType);
            return (PersistableBundle)object.build();
        }
        if (ObjectUtils.areEqual(type, DbUtility.pool1)) {
            FormatBuilder object = new CsvWriter(sink, detail, 12);
            CommonHelper.addCounterFields(object, this, asType);
            return (String)object.build();
        }
        if (ObjectUtils.areEqual(type, DbUtility.pool2)) {
            FormatBuilder object = new JsonWriter(sink, 2, 1);
            CommonHelper.addCounterFields(object, this, asType);
            return (String)object.build();
        }
        if (ObjectUtils.areEqual(type, DbUtility.pool3)) {
            return CommonHelper.describeCounter(this);
        }
        if (ObjectUtils.areEqual(type, DbUtility.pool4)) {
            // Without asType, pool 4 gives a dump of every field. With asType, it gives the short
            // description.
            if (!asType) return AbstractConverter.describeWithArgs(this, new Object[]{this.key, this.windowMillis, this.lastTimestamp, this.timestamps.size(), this.count, this.timestamps, this.cache}, false);
            return CommonHelper.describeCounter(this);
        }
        // Any other pool goes to CashboxUtils.invokeWithErrorCapture.
        return CashboxUtils.invokeWithErrorCapture(sink, this, asType, detail, format, sensitive);
    }

    @Override
    public final String toString() {
        return CommonHelper.describeCounter(this);
    }

    // Adds the timestamp, then drops the oldest entries until fewer than limit remain and none is older than four hours
    public static void recordTimestamp(long timestamp, LinkedList<Long> list, int limit) {
        list.addFirst(timestamp);
        long timestamp2 = System.currentTimeMillis();
        long maxWindow = timestamp2 - TimeUnit.HOURS.toMillis(4L);
        while (true) {
            // The oldest entries are dropped while the size is at least limit. For example, limit
            // 3 with three entries after the add removes one. The oldest remaining entry must then
            // be within four hours.
            if (list.size() < limit) {
                Long oldest = list.peekLast();
                // An empty list, reachable when limit is 1 or less, is treated as within the
                // window and ends the loop.
                if ((oldest != null ? oldest.longValue() : timestamp2) >= maxWindow) {
                    return;
                }
            }
            list.removeLast();
        }
    }

    @Override
    public final FormatBuilder writeTo(FormatBuilder b, boolean capital, Integer precision) {
        CommonHelper.addCounterFields(b, this, capital);
        return b;
    }

    public RequestTimeWindow(long windowMillis, RequestKey key) {
        this.windowMillis = windowMillis;
        this.key = key;
        // lastTimestamp starts at windowMillis rather than at a clock reading.
        this.lastTimestamp = windowMillis;
        this.timestamps = new LinkedList<Long>();
        this.cache = new LinkedHashMap(4);
    }
}
