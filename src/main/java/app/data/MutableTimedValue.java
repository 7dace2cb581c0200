/*
 * A TimedValue whose time, value and update count are all read and written under the single lock
 * object. update stamps the current time, keeps or replaces the value according to a mapper, and
 * counts the call. applyWithAge hands a snapshot, including its age, to a callback. reset clears
 * time and value, and can optionally clear the count. isClosed reports the cleared state.
 */
package app.data;

import app.dispatch.JobPredicates;
import jb.AgeFunction;
import functions.Mapper;

import java.util.concurrent.TimeUnit;

public final class MutableTimedValue extends TimedValue {
    public Long time;
    public final Object lock = new Object();
    public Object value;
    public int count;

    /**
     * Updates with the given value, passing a new JobPredicates built with 8 as the mapper that
     * decides whether the stored value is kept.
     */
    public static void touch(MutableTimedValue mutableTimedValue, Object value)
    {
        JobPredicates jobPredicates = new JobPredicates(8);
        mutableTimedValue.update(value, jobPredicates);
    }

    public final Long getTime() {
        Object object = this.lock;
        synchronized (object) {
            return this.time;
        }
    }

    public final Object getValue()
    {
        Object object = this.lock;
        synchronized (object)
        {
            return value;
        }
    }

    // Returns the time only for the first update since the last reset.
    public final Long update(Object object, Mapper mapper) {
        Long returnValue;
        synchronized (this.lock) {
            long currentTimeMillis = System.currentTimeMillis();

            // A non-null result appears only when no time was stored, i.e. after construction or
            // reset. Later updates return null.
            returnValue = time == null ? Long.valueOf(currentTimeMillis) : null;
            time = currentTimeMillis;

            // The stored value is replaced when it is null, or when the new object is a different
            // instance and the mapper returns false for (old, new). If the mapper returns true,
            // the old value stays; passing the same instance is also a no-op. The mapper must
            // return a Boolean, because its result is cast and unboxed.
            if (value == null || value != object && !(Boolean) mapper.apply(this.value, object)) {
                this.value = object;
            }
            // The count rises on every update, even when the old value is kept.
            count++;
        }

        return returnValue;
    }

    public final Object applyWithAge(TimeUnit timeUnit, AgeFunction ageFunction) {
        Object result;
        synchronized (lock) {
            Number number = time;
            if (number != null) {
                long j = number.longValue();
                // The age is the current time minus the stored time in milliseconds, converted to
                // the requested unit with truncation; for example, 1500 ms in SECONDS is 1. The
                // callback runs while the lock is held. When no time is stored, the callback is
                // not called and null is returned.
                result = ageFunction.apply(this, j, timeUnit.convert(System.currentTimeMillis() - j, TimeUnit.MILLISECONDS), value, count);
            } else {
                result = null;
            }
        }

        return result;
    }

    /** Whether it was reset (or never updated): it holds neither a value nor a time. */
    public final boolean isClosed() {
        synchronized (lock) {
            return time == null && value == null;
        }
    }

    public final void reset(boolean z) {
        synchronized (lock) {
            time = null;
            value = null;
            // Passing false keeps the count, so it keeps accumulating across resets. Passing true
            // starts it again from 0.
            if (z) {
                count = 0;
            }
        }
    }
}
