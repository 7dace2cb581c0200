/*
 * Holds one log call's data in a mutable record that is reused through LogTag.recordPool.
 * setFields fills the record; release drops one reference and, when the count reaches zero, clears
 * the record and hands it back to the pool. A record can be written to a Parcel and rebuilt by
 * LogRecordCreator, and records compare and hash by sequence and then timestamp.
 */
package app.log3;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.Objects;
import support.types.ObjectUtils;

public final class LogRecord2 implements Parcelable, Comparable {

    public String tag;
    public String origin;
    public Integer sequence;
    public Long elapsed;
    public Long timestamp;

    public Integer level;
    public String message;
    public String formatted;
    public String callerInfo;
    public String threadName;

    /**
     * True for records rebuilt from a Parcel; LogTag.newRecord sets it to false.
     */
    public boolean pooled;
    public int refCount;

    public void setFields(final String tag, final String origin, final int seq, final Long elapsed,
                          final long time, final int level, final String message, final String formatted,
                          final String pid, final String threadName, final boolean pooled) {
        this.tag = tag;
        this.origin = origin;
        this.sequence = seq;
        this.elapsed = elapsed;
        this.timestamp = time;
        this.level = level;
        this.message = message;
        this.formatted = formatted;
        this.callerInfo = pid;
        this.threadName = threadName;
        this.pooled = pooled;
    }

    /**
     * Decrements refCount under the record's own lock and returns the new count. Only a count of
     * exactly zero clears the record and offers it to the pool.
     */
    public int release() {
        final int refCount;
        synchronized (this) {
            refCount = this.refCount - 1;
            this.refCount = refCount;
        }
        release:
        if (refCount == 0) {
            final int maxRecords = LogTag.maxRecords;
            // sequence is read before the fields are cleared because it drives the pool check
            // below.
            final int seq = (sequence != null) ? sequence : 0;
            this.tag = null;
            this.origin = null;
            this.sequence = null;
            this.elapsed = null;
            this.timestamp = null;
            this.level = null;
            this.threadName = null;
            this.message = null;
            this.callerInfo = null;
            this.formatted = null;
            this.pooled = false;
            // Every few records, skip returning this one to the pool once the pool is full.
            if (seq % (maxRecords / 2) == 0) {
                int recordCount = 0;
                for (LogRecord2 ignored : LogTag.recordPool) {
                    if (++recordCount < maxRecords) continue;
                    break release;
                }
            }
            LogTag.recordPool.offer(this);
        }
        return refCount;
    }

    public static final LogRecordCreator CREATOR = new LogRecordCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order must match LogRecordCreator.createFromParcel exactly. sequence,
        // timestamp and level are unboxed, so they must be set. refCount and pooled are not
        // written.
        out.writeString(this.tag);
        out.writeString(this.origin);
        out.writeInt(this.sequence);
        // A null elapsed is sent as -1, which the creator turns back into null.
        out.writeLong((elapsed != null) ? elapsed : -1);
        out.writeLong(this.timestamp);
        out.writeInt(this.level);
        out.writeString(this.message);
        out.writeString(this.formatted);
        out.writeString(this.callerInfo);
        out.writeString(this.threadName);
    }

    @Override
    public int compareTo(final Object o) {
        final LogRecord2 other = (LogRecord2) o;
        // A null sequence or timestamp on this record counts as 0; the other record's values must
        // be non-null.
        final int seqCheck = Integer.signum(((sequence != null) ? sequence : 0) - other.sequence);
        if (seqCheck == 0) {
            final long timeDiff = ((timestamp != null) ? timestamp : 0L) - other.timestamp;
            return Long.signum(timeDiff);
        }
        return seqCheck;
    }

    @Override
    public boolean equals(final Object o) {
        if (o instanceof LogRecord2) {
            if (o == this) return true;
            final LogRecord2 record = (LogRecord2) o;
            // Equality uses only sequence and timestamp, the same keys as hashCode and compareTo.
            return ObjectUtils.areEqual(sequence, record.sequence) &&
                    ObjectUtils.areEqual(timestamp, record.timestamp);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(sequence, timestamp);
    }

    @Override
    public String toString() {
        return (formatted == null) ? "null" : formatted;
    }
}
