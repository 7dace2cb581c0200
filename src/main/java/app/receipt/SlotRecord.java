package app.receipt;

/**
 * Mutable holder; slot bounds default to 0.0 and slotName to null.
 */
public final class SlotRecord {
    public double slotStart;
    public double slotEnd;
    public String slotName;
}
