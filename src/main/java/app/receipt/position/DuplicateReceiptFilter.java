/*
 * Predicate that picks out positions equal in content to a given position. A candidate must be a
 * different position, agree on price mode, type, product, status, unit, short text, memo, price
 * level and tax rate, and be editable unless ignoreEditable is set. Its sub position discounts
 * must also match the given discount set by count and id.
 */
package app.receipt.position;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.function.Predicate;

import app.files2.Utility;

import app.cashbox.data.Discount;

import app.group.FilterPredicate;

import app.receipt.ReceiptPosition;
import app.receipt.ReceiptPositionDiscount;

public final class DuplicateReceiptFilter implements Predicate {
    public final HashSet discounts;
    public final boolean ignoreEditable;
    public final ReceiptPosition position;
    /**
     * The candidate's taxPercentage is compared with this value, not with the given position's own
     * tax field.
     */
    public final double taxRate;

    public DuplicateReceiptFilter(ReceiptPosition position, HashSet discounts, double taxRate, boolean ignoreEditable) {
        this.position = position;
        this.discounts = discounts;
        this.taxRate = taxRate;
        this.ignoreEditable = ignoreEditable;
    }

    @Override
    public final boolean test(Object obj) {
        ReceiptPosition candidate = (ReceiptPosition) obj;

        if (candidate == null) {
            return false;
        }

        // A candidate with the same receiptId and receiptPosId is the position itself and is
        // rejected.
        if (candidate.receiptId != this.position.receiptId || candidate.receiptPosId != this.position.receiptPosId) {
            if (candidate.manualPrice == this.position.manualPrice
                    && candidate.posType == this.position.posType
                    && candidate.productId == this.position.productId
                    && candidate.posType == this.position.posType
                    && candidate.status == this.position.status
                    && candidate.getQuantityUnit().equals(this.position.getQuantityUnit())
                    && candidate.getPosTextShort().equals(this.position.getPosTextShort())
                    && candidate.getMemoText().equals(this.position.getMemoText())
                    && candidate.priceLevel == this.position.priceLevel
                    && Utility.compareDoubles(candidate.taxPercentage, this.taxRate) == 0
                    && (this.ignoreEditable || candidate.isEditable())
                    ) {
                // Both collections are filtered before counting, so only the entries the two
                // FilterPredicates keep take part. Calling removeIf on this.discounts removes
                // entries from the set the caller passed in, and the removal lasts for later
                // calls.
                ArrayList candidateDiscounts = candidate.getSubPositions();
                candidateDiscounts.removeIf(new FilterPredicate(17));
                this.discounts.removeIf(new FilterPredicate(18));

                // A size mismatch fails at once. For example, two candidate discounts against a
                // set of three never match.
                if (candidateDiscounts.size() != this.discounts.size()) {
                    return false;
                }

                Iterator posIterator = candidateDiscounts.iterator();
                boolean found;
                Iterator discountIterator;

                // every sub position discount must appear in the given discount set
                while (posIterator.hasNext()) {
                    ReceiptPositionDiscount d1 = (ReceiptPositionDiscount) posIterator.next();
                    discountIterator = this.discounts.iterator();

                    // Scans the whole set for each candidate discount. The method returns false as
                    // soon as one discountId has no Discount with that id.
                    do {
                        if (!discountIterator.hasNext()) {
                            return false;
                        }

                        Discount d2 = (Discount) discountIterator.next();
                        found = d1.discountId == d2.id;
                    } while (!found);
                }

                return true;
            }

            return false;
        }

        return false;
    }
}
