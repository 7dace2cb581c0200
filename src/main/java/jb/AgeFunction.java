package jb;

import app.data.MutableTimedValue;

/**
 * Computes a result from a timed value and its age: the value holder, the time it was set, its
 * age in the unit asked for, the value and how often it was updated.
 */
public interface AgeFunction {

    Object apply(MutableTimedValue holder, long time, long age, Object value, int count);
}
