/*
 * Decides, one candidate at a time, whether a moved quantity may be merged into a position: the
 * candidate must match the stored position on product, type, short text, unit, memo and context
 * data, carry the stored tax rate and have exactly the stored discount set. All inputs are fixed
 * at construction, so one instance can filter a whole list of positions.
 */
package app.receipt.position;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import app.async.ReceiptStatus;
import app.cashbox.data.Discount;
import app.files2.Utility;
import app.receipt.ReceiptPosition;
import app.receipt.ReceiptPositionDiscount;

/**
 * Tests whether a position of the target receipt can take a quantity moved from the given
 * position: same product and texts, the given tax rate and exactly the given discounts. With the
 * cancel check, a canceled or deleted position is never taken.
 */
public final class FilterPredicate implements Predicate {
    public final ReceiptPosition position;
    public final Set discounts;
    public final double taxRate;
    public final boolean cancelCheck;

    public FilterPredicate(ReceiptPosition position, Set discounts, double taxRate, boolean cancelCheck) {
        this.position = position;
        this.discounts = discounts;
        this.taxRate = taxRate;
        this.cancelCheck = cancelCheck;
    }

    @Override
    public final boolean test(Object obj) {
        ReceiptPosition candidate = (ReceiptPosition) obj;
        if (candidate == null) {
            return false;
        }
        if (cancelCheck && (candidate.status == ReceiptStatus.CANCELED || candidate.status == ReceiptStatus.DELETED)) {
            return false;
        }
        // Objects.equals counts two null texts as equal, so positions without memo or context data
        // still match each other.
        if (candidate.productId != position.productId || candidate.posType != position.posType
                || !Objects.equals(candidate.posTextShort, position.posTextShort)
                || !Objects.equals(candidate.quantityUnit, position.quantityUnit)
                || !Objects.equals(candidate.memoText, position.memoText)
                || !Objects.equals(candidate.contextData, position.contextData)) {
            return false;
        }
        // Both rates pass through Utility.roundTo with 6 before the comparison, and only a
        // compareDoubles result of 0 lets the candidate through.
        if (Utility.compareDoubles(Utility.roundTo(candidate.taxPercentage, 6), Utility.roundTo(taxRate, 6)) != 0) {
            return false;
        }
        // Deleted discount entries are skipped and the rest are collected as Discount objects in a
        // set, so a discount given twice counts once; the sets must be equal, so one extra or one
        // missing discount rejects the candidate.
        HashSet candidateDiscounts = new HashSet<>();
        for (ReceiptPositionDiscount check : (ArrayList<ReceiptPositionDiscount>) candidate.getDiscounts()) {
            if (!check.isDeleted()) {
                candidateDiscounts.add(Discount.getById(check.discountId));
            }
        }
        return candidateDiscounts.equals(discounts);
    }
}
