/*
 * Runs one of nine small two-argument actions, chosen by the integer variant fixed at
 * construction, so a single class can serve many forEach-style callbacks. Most variants ignore a
 * Long first argument and reset a cached cashbox-match flag or a default flag on the second, which
 * fits the (key, value) shape of Map.forEach. Other variants accumulate tax totals per percentage,
 * merge maps, join strings, or apply receipt-position balance updates.
 */
package app.group;

import app.notification.DoubleSumFunction;

import java.util.HashMap;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.function.BiConsumer;

import app.customer.Customer;
import app.product.Product;
import app.product.ProductGroup;
import app.receipt.Balance;
import app.receipt.ReceiptPosition;
import app.receipt.ReceiptPositionParams;
import app.receipt.position.ReceiptPositionProcedures;
import app.receipt.ReceiptPositionParams;
import app.settings3.PendingTask;
import eu.elnerex.mapi.opi.nl.state_machines.c_2;

public final class BiActionConsumer implements BiConsumer {
    public final int variant;

    public BiActionConsumer(int i) {
        this.variant = i;
    }

    /**
     * The state-machine argument is ignored, so an instance built this way always behaves as
     * variant 4.
     */
    public BiActionConsumer(c_2 stateMachine) {
        this.variant = 4;
    }

    @Override // java.util.function.BiConsumer
    public final void accept(Object obj, Object obj2) {
        switch (this.variant) {
            case 0:
                // The Long key is cast but unused; only the second argument is touched, here
                // clearing UserGroup.cashboxMatch so isInCashbox recomputes it.
                Long l = (Long) obj;
                ((UserGroup) obj2).cashboxMatch = null;
                return;
            case 1:
                HashMap sumsPerTax = (HashMap) obj;
                ReceiptPosition position = (ReceiptPosition) obj2;
                // For a percentage not yet in the map, merge stores this position's tax total; for
                // an existing one it combines the old and new totals through DoubleSumFunction.
                sumsPerTax.merge(position.taxPercentage, position.getTaxTotal(), new DoubleSumFunction());
                return;
            case 2:
                ((HashMap) obj).putAll((HashMap) obj2);
                return;
            case 3:
                PendingTask task = (PendingTask) obj;
                ReceiptPositionParams helper = (ReceiptPositionParams) obj2;
                // The task must really be a ReceiptPosition and the helper a
                // ReceiptPositionParams, or the casts throw ClassCastException.
                ReceiptPosition position2 = (ReceiptPosition) task;
                ReceiptPositionParams params = (ReceiptPositionParams) helper;
                long j = position2.balanceId;
                long j2 = position2.productId;
                // When the position already sits in the balance at params.endId, only the booking
                // balance is updated; otherwise updateBalances first receives the position, its
                // current balance and the target balance.
                if (j == params.endId) {
                    ReceiptPositionProcedures.updateBookingBalance(Product.getById(j2), Balance.findById(position2.balanceId), position2.quantity, params.price, position2.salesPricePerUnit, params.surcharge, position2.taxPercentage, params.weight, position2.status, params.status);
                    return;
                }
                ReceiptPositionProcedures.updateBalances(position2, Balance.findById(j), Balance.findById(params.endId));
                ReceiptPositionProcedures.updateBookingBalance(Product.getById(j2), Balance.findById(position2.balanceId), position2.quantity, params.price, position2.salesPricePerUnit, params.surcharge, position2.taxPercentage, params.weight, position2.status, params.status);
                return;
            case 4:
                ((StringJoiner) obj).add(Objects.toString(obj2, ""));
                return;
            case 5:
                Long l2 = (Long) obj;
                ((Customer) obj2).setDefault(false);
                return;
            case 6:
                Long l3 = (Long) obj;
                ((Customer) obj2).cashboxMatch = null;
                return;
            case 7:
                Long l4 = (Long) obj;
                ((Product) obj2).cashboxMatchCache = null;
                return;
            default:
                // The default branch handles every variant other than 0 to 7, including negative
                // values.
                Long l5 = (Long) obj;
                ((ProductGroup) obj2).cashboxMatch = null;
                return;
        }
    }
}
