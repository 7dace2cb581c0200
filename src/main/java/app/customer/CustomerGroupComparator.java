/*
 * CustomerGroupComparator is one Comparator that sorts several kinds of objects; the mode passed
 * to the constructor picks both the element type and the ordering. Modes cover customer groups,
 * line items, products, product groups, balances, DaldaFen entries and, by default, receipt
 * position discounts. Ties are broken by text or ID, so results stay stable across calls.
 * Comparing objects of a type that does not match the mode throws ClassCastException.
 */
package app.customer;

import java.util.Comparator;

import app.cashbox.data.Discount;
import app.product.LineItem;
import app.product.Product;
import app.product.ProductGroup;
import app.receipt.Balance;
import app.receipt.DaldaFen;
import app.receipt.ReceiptPositionDiscount;

public final class CustomerGroupComparator implements Comparator {
    /**
     * Mode 0 is for customer groups, 1 for line items, 2 and 3 for products, 4 for product groups,
     * 5 and 6 for balances, 7 for DaldaFen, and any other value for receipt position discounts.
     */
    public final int mode;

    public CustomerGroupComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.mode) {
            case 0: {
                CustomerGroup group1 = (CustomerGroup) obj;
                CustomerGroup group2 = (CustomerGroup) obj2;
                int i = group1.sortIndex;
                int i2 = group2.sortIndex;
                // Lower sortIndex first; for equal indexes the text decides, ignoring case.
                return i < i2 ? -1 : i > i2 ? 1 : group1.getText().compareToIgnoreCase(group2.getText());
            }
            case 1: {
                LineItem item1 = (LineItem) obj;
                LineItem item2 = (LineItem) obj2;
                return Double.compare(item1.quantity, item2.quantity);
            }
            case 2: {
                Product product1 = (Product) obj;
                Product product2 = (Product) obj2;
                ProductGroup group3 = ProductGroup.getById(product1.groupId);
                ProductGroup group4 = ProductGroup.getById(product2.groupId);
                // Group order comes first, with the group ID as tie-break, so products of one
                // group stay together even when two groups share a sortIndex.
                int comp1 = Integer.compare(group3.sortIndex, group4.sortIndex);
                if (comp1 == 0) {
                    comp1 = Long.compare(group3.groupId, group4.groupId);
                }
                if (comp1 != 0) {
                    return comp1;
                }
                // Within one group, that group's displayMode picks the order: 1 by short text, 2
                // by product number, 3 by rating, and anything else by the product's sortIndex.
                int order = group3.displayMode;
                if (order == 1) { // by text
                    comp1 = product1.textShort.compareToIgnoreCase(product2.textShort);
                    if (comp1 == 0) {
                        comp1 = Long.compare(product1.productId, product2.productId);
                    }
                } else if (order == 2) { // by product number
                    // Products without a number sort after those with one, for example "A1" before
                    // "".
                    boolean hasNumber1 = product1.productNumber.length() > 0;
                    boolean hasNumber2 = product2.productNumber.length() > 0;
                    // Empty numbers last
                    if (hasNumber1 && !hasNumber2) {
                        comp1 = -1;
                    } else if (!hasNumber1 && hasNumber2) {
                        comp1 = 1;
                    } else {
                        comp1 = product1.productNumber.compareToIgnoreCase(product2.productNumber);
                        if (comp1 == 0) {
                            comp1 = product1.textShort.compareToIgnoreCase(product2.textShort);
                        }
                    }
                } else if (order == 3) { // by rating
                    // The arguments are swapped so higher ratings come first, for example 5 before
                    // 3.
                    comp1 = Integer.compare(product2.rating, product1.rating);
                    if (comp1 == 0) {
                        comp1 = product1.textShort.compareToIgnoreCase(product2.textShort);
                    }
                } else {
                    comp1 = Integer.compare(product1.sortIndex, product2.sortIndex);
                    if (comp1 == 0) {
                        comp1 = product1.textShort.compareToIgnoreCase(product2.textShort);
                    }
                }
                return comp1;
            }
            case 3: {
                Product prod1 = (Product) obj;
                Product prod2 = (Product) obj2;
                // Same descending rating order as mode 2's rating case, but across all groups.
                int rating = Integer.compare(prod2.rating, prod1.rating);
                return rating == 0 ? prod1.textShort.compareToIgnoreCase(prod2.textShort) : rating;
            }
            case 4: {
                ProductGroup pg1 = (ProductGroup) obj;
                ProductGroup pg2 = (ProductGroup) obj2;
                // The path is built on first use, so comparing can change the ProductGroup
                // objects.
                if (pg1.path == null) pg1.updatePath();
                int[] path1 = (int[]) pg1.path.target;
                if (pg2.path == null) pg2.updatePath();
                int[] path2 = (int[]) pg2.path.target;

                // Paths are compared element by element. [1,3] sorts after [1,2,5], and when one
                // path is a prefix of the other, as with [1,2] and [1,2,3], the shorter one sorts
                // first.
                int minIdx = Math.min(path1.length, path2.length);
                for (int i = 0; i < minIdx; i++) {
                    if (path1[i] < path2[i]) return -1;
                    if (path1[i] > path2[i]) return 1;
                }
                return Integer.compare(path1.length, path2.length);
            }
            case 5: {
                Balance bal1 = (Balance) obj;
                Balance bal2 = (Balance) obj2;
                // Number order with ID as tie-break, so balances with equal numbers keep a fixed
                // order.
                int comp1 = bal1.number.compareTo(bal2.number);
                return comp1 == 0 ? Long.compare(bal1.id, bal2.id) : comp1;
            }
            case 6: {
                Balance bal1 = (Balance) obj;
                Balance bal2 = (Balance) obj2;
                int sortComp = bal1.sortIndex;
                int sortComp2 = bal2.sortIndex;
                return sortComp < sortComp2 ? -1 : sortComp > sortComp2 ? 1 : Long.compare(bal1.id, bal2.id);
            }
            case 7: {
                DaldaFen cr1 = (DaldaFen) obj;
                DaldaFen cr2 = (DaldaFen) obj2;
                // The arguments are reversed, giving the opposite of currentDay's compareWith
                // order.
                return cr2.currentDay.compareWith(cr1.currentDay);
            }
            default: {
                ReceiptPositionDiscount rpd1 = (ReceiptPositionDiscount) obj;
                ReceiptPositionDiscount rpd2 = (ReceiptPositionDiscount) obj2;
                // Each comparison looks up both discounts, and unknown IDs get whatever getById
                // returns for them. Ties fall back to discount ID.
                int sort1 = Discount.getById(rpd1.discountId).sortIndex;
                int sort2 = Discount.getById(rpd2.discountId).sortIndex;
                return sort1 < sort2 ? -1 : sort1 > sort2 ? 1 : Long.compare(rpd1.discountId, rpd2.discountId);
            }
        }
    }
}
