/*
 * Shared static holder of the receipt id and position id being dragged.
 */
package app.notification;

public final class DragPayload {
    public static DragPayload current;

    public long posId;
    public long receiptId;
}
