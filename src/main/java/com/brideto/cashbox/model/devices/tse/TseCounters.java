/*
 * Plain mutable holder of five public int and long fields, with no behavior of its own.
 */
package com.brideto.cashbox.model.devices.tse;

public final class TseCounters {
    public int index;
    public long timestamp;
    public int count;
    public int height;
    public int width;
}
