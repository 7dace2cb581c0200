/*
 * Handles drag and drop of a receipt position onto a ReceiptDisplay, reading the dragged ids from
 * the shared DragPayload.current. A drag is accepted only while those ids name a known position. A
 * drop moves the position into the receipt that the display picks as target, selects it there, and
 * refreshes both the target and the source displays. A drag that ends without success is logged.
 */
package app.notification;

import android.view.DragEvent;
import android.view.View;

import app.pos.proxy.LegacyClipData;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.receipt.position.ReceiptPositionProcedures;
import app.group.User;
import app.log.AppLogger;

import com.brideto.cashbox.view.general.ReceiptDisplay;
import com.brideto.cashbox.view.main.MainActivity;

public final class ReceiptDragListener implements View.OnDragListener {
    public final ReceiptDisplay receiptDisplay;

    public ReceiptDragListener(ReceiptDisplay receiptDisplay2) {
        this.receiptDisplay = receiptDisplay2;
    }

    public final boolean onDrag(View view, DragEvent dragEvent) {
        // The payload is created on first use, so its ids stay 0 until something sets them.
        if (DragPayload.current == null) {
            DragPayload.current = new DragPayload();
        }
        DragPayload dragPayload = DragPayload.current;
        switch (dragEvent.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                if (dragPayload == null) {
                    AppLogger.errorTagged("Speedy", "ReceiptDisplay.dragEventListener: drag started. No payload. Reject drag!");
                    return false;
                }
                ReceiptPosition find = ReceiptPosition.find(dragPayload.receiptId, dragPayload.posId, false);
                // find marks an unknown position with receiptPosId -1; returning false means this
                // view gets no more events for the drag until it ends.
                if (find.receiptPosId != -1) {
                    return true;
                }
                AppLogger.errorTagged("Speedy", "ReceiptDisplay.dragEventListener: drag started. Unknown payload receiptID " + dragPayload.receiptId + "/posID " + dragPayload.posId + "! Reject drag.");
                return false;
            case DragEvent.ACTION_DRAG_LOCATION:
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                break;
            case DragEvent.ACTION_DROP:
                final ActionTarget actionTarget = this.receiptDisplay.actionTarget;
                if (actionTarget != null) {
                    long receiptId = dragPayload.receiptId;
                    long posId = dragPayload.posId;
                    LegacyClipData legacyClipData = (LegacyClipData) actionTarget;
                    Receipt byId = Receipt.getById(receiptId);
                    final ReceiptDisplay receiptDisplay2 = (ReceiptDisplay) legacyClipData.targetDisplay;
                    // The position is moved from the dragged receipt into the one
                    // getDropTargetReceipt chooses; a null result leaves both displays untouched.
                    ReceiptPosition movePosition = ReceiptPositionProcedures.movePosition((MainActivity) legacyClipData.activity, User.currentUser(), byId, receiptDisplay2.getDropTargetReceipt(byId), posId, false, 0.0d);
                    if (movePosition != null) {
                        receiptDisplay2.selectPosition(movePosition.receiptPosId, true, true);
                        receiptDisplay2.refresh();
                        ((ReceiptDisplay) legacyClipData.sourceDisplay).refresh();
                    }
                }
                // The drop is reported as handled even when no action target is set or the move
                // returned null.
                return true;
            case DragEvent.ACTION_DRAG_ENDED:
                // getResult is false when no view accepted the drop.
                if (!dragEvent.getResult()) {
                    AppLogger.error("ReceiptDisplay.MyDragEventListener: drag ended, but failed!");
                }
                return true;
            default:
                return false;
        }
        return true;
    }
}
