/*
 * Finishes a confirmation status change. On a non-error Message2 it writes the new status and, if
 * one is given, the confirmed date into a ReceiptConfirmation. It then saves it and passes the
 * result to the next consumer.
 */
package app.receipt.position;

import com.brideto.devicedriverlib.drivers.DispatchConsumer;

import app.files2.Message2;

import app.database.DBManager;

import app.dispatch.ResourceTints;

import app.externalorder.OrderStatus;

import app.receipt.ReceiptConfirmation;

import time.DateTime;

import java.util.function.Consumer;

public final class BookingResultConsumer implements Consumer {
    public final DispatchConsumer next;
    public final OrderStatus status;
    public final DateTime date;
    public final ResourceTints tints;

    public BookingResultConsumer(ResourceTints tints, OrderStatus status, DateTime date, DispatchConsumer next) {
        this.tints = tints;
        this.status = status;
        this.date = date;
        this.next = next;
    }

    @Override
    public final void accept(Object payload) {
        Message2 result = (Message2) payload;
        // The confirmation is read from tints.c and cast, so that field must hold a
        // ReceiptConfirmation.
        ReceiptConfirmation confirmation = (ReceiptConfirmation) this.tints.c;

        if (!result.isError()) {
            confirmation.status = this.status;
            confirmation.toggleState();

            if (this.date != null) {
                confirmation.confirmedDate = this.date;
                confirmation.toggleState();
            }

            DBManager.cleanupCaches();
        }

        // Saving and forwarding also run on error, so next receives every result, successful or
        // not.
        confirmation.save();
        next.accept(result);
    }
}
