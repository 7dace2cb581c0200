/*
 * Predicate that checks whether a candidate's unit price equals the price the given position would
 * have under a selected discount. The starting price is the position's manual price when both are
 * manually priced. Otherwise it is the level price for the candidate's quantity with all discounts
 * applied. Discounts are then reversed and the selected percentage applied, and both prices are
 * compared after rounding to six places.
 */
package app.receipt.position;

import java.util.ArrayList;
import java.util.function.Predicate;

import app.files2.Utility;

import app.cashbox.data.Discount;

import app.receipt.ReceiptPosition;
import app.receipt.ReceiptPositionDiscount;

public final class ReceiptTotalMatchFilter implements Predicate {
    public final ReceiptPosition position;
    public final Discount discount;
    public final Discount selected;
    /**
     * Price level passed to computePriceWithLevel.
     */
    public final int level;

    public ReceiptTotalMatchFilter(ReceiptPosition position, Discount discount, Discount selected, int level) {
        this.position = position;
        this.discount = discount;
        this.selected = selected;
        this.level = level;
    }

    @Override
    public final boolean test(Object obj) {
        ReceiptPosition candidate = (ReceiptPosition) obj;
        double originalPrice;

        if (candidate != null) {
            if (candidate.manualPrice && this.position.manualPrice) {
                originalPrice = this.position.salesPricePerUnit;
            } else {
                originalPrice = ReceiptPositionProcedures.computePriceWithLevel(this.position, candidate.quantity, this.level);
                originalPrice = ReceiptPositionProcedures.applyAllDiscounts(this.position, originalPrice);
            }

            // -2 stands for the discounts already attached to the position
            if (this.selected.id == -2L) {
                // Each discount attached to the position is reversed in turn, looked up by its id
                // through Discount.getById.
                for (ReceiptPositionDiscount positionDiscount : (ArrayList<ReceiptPositionDiscount>) this.position.getSubPositions()) {
                    originalPrice = ReceiptPositionProcedures.reversePriceWithDiscount(this.position, Discount.getById(positionDiscount.discountId), originalPrice);
                }
            } else {
                // Otherwise only the given discount is reversed, and the selected discount's
                // percentage is applied to that result.
                double converted = ReceiptPositionProcedures.reversePriceWithDiscount(this.position, this.discount, originalPrice);
                converted = ReceiptPositionProcedures.applyPercentDiscount(converted, this.selected.percentage);
                originalPrice = converted;
            }

            // Both sides are rounded to six places before compareDoubles, so tiny differences left
            // by the reverse and apply steps do not block a match.
            double scaledOriginal = Utility.roundTo(originalPrice, 6);
            double scaledCandidate = Utility.roundTo(candidate.salesPricePerUnit, 6);

            if (Utility.compareDoubles(scaledCandidate, scaledOriginal) == 0) {
                return true;
            }
        }

        return false;
    }
}
