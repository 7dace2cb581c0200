package app.notification;

/**
 * Receives the actions on the rows of a receipt display (quantity taps, drops, long clicks).
 * The receipt screens hand their LegacyClipData around under this type.
 */
public interface ActionTarget {
}
