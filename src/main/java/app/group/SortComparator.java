/*
 * Orders many unrelated record types with one raw Comparator, where the kind number fixed at
 * construction picks the comparison. compare casts both arguments to the type that kind expects,
 * so a kind used on the wrong element type throws ClassCastException. Many kinds sort by an
 * integer sortIndex first, then fall back to a name, text or id so that equal indexes still get a
 * definite order. Some kinds look up related product, product group or customer group records
 * through static getById calls on every comparison.
 */
package app.group;

import java.io.File;
import java.util.Comparator;

import app.customer.Customer;
import app.customer.CustomerGroup;
import app.cashbox.data.Discount;
import app.cashbox.data.Document2;
import app.cashbox.data.Printer2;
import app.log.Notification2;
import app.product.Product;
import app.product.ProductGroup;
import app.report.timerecords.ItemAmount;
import app.report.timerecords.ItemAmount2;
import app.report.timerecords.ReportTotals;

import app.receipt.ReceiptPosition;

/**
 * Being a raw Comparator, it gives callers no compile-time check that the elements match the
 * chosen kind.
 */
public final class SortComparator implements Comparator {
    // selects which of the comparisons below is used
    public final int kind;

    /**
     * Any int is accepted, and numbers with no case of their own fall through to the default
     * customer ordering.
     */
    public SortComparator(int kind) {
        this.kind = kind;
    }
    @Override
    public final int compare(Object a, Object b) {
        // Every case, including each branch of the nested customer switch, returns directly, so no
        // case falls through into the next.
        switch (kind) {
            // Tasks go by ascending sortIndex and then by name, case-sensitively; for example, two
            // tasks at sortIndex 2 named "b" and "a" give a positive result, so "a" comes first.
            case 0: {
                final TimeRecordTask a3 = (TimeRecordTask) a;
                final TimeRecordTask b3 = (TimeRecordTask) b;
                if (a3.sortIndex < b3.sortIndex) {
                    return -1;
                }
                if (a3.sortIndex > b3.sortIndex) {
                    return 1;
                }
                return a3.name.compareTo(b3.name);
            }
            case 1: {
                // Users follow the same pattern as tasks, but the name comes from getName().
                final User a2 = (User) a;
                final User b2 = (User) b;
                if (a2.sortIndex < b2.sortIndex) {
                    return -1;
                }
                if (a2.sortIndex > b2.sortIndex) {
                    return 1;
                }
                return a2.getName().compareTo(b2.getName());
            }
            case 2: {
                final UserGroup a4 = (UserGroup) a;
                final UserGroup b4 = (UserGroup) b;
                if (a4.sortIndex < b4.sortIndex) {
                    return -1;
                }
                if (a4.sortIndex > b4.sortIndex) {
                    return 1;
                }
                // Group texts break ties while ignoring case, unlike the task and user names
                // above.
                return a4.text.compareToIgnoreCase(b4.text);
            }
            case 3: {
                final UserPermission a5 = (UserPermission) a;
                final UserPermission b5 = (UserPermission) b;
                // A missing permission counts as code 0, so it ties with a permission whose code
                // is 0 and sorts before any positive code.
                final int c1 = (a5.permission != null) ? a5.permission.code : 0;
                final int c2 = (b5.permission != null) ? b5.permission.code : 0;
                return Integer.compare(c1, c2);
            }
            case 4: {
                final c2.e_2 a6 = (c2.e_2) a;
                final c2.e_2 b6 = (c2.e_2) b;
                return a6.d - b6.d;
            }
            case 5: {
                final ReceiptPosition a7 = (ReceiptPosition) a;
                final ReceiptPosition b7 = (ReceiptPosition) b;
                if (a7.sortIndex < b7.sortIndex) {
                    return -1;
                }
                if (a7.sortIndex > b7.sortIndex) {
                    return 1;
                }
                // When sortIndex values are equal, receiptPosId decides, so two positions compare
                // equal only when their ids also match.
                return Long.compare(a7.receiptPosId, b7.receiptPosId);
            }
            case 6: {
                final ReceiptPosition a7 = (ReceiptPosition) a;
                final ReceiptPosition b7 = (ReceiptPosition) b;
                // Each comparison looks up the product and then its group, and the group's
                // sortIndex is the primary key, so positions cluster by product group.
                final int sortIndex1 = ProductGroup.getById(Product.getById(a7.productId).groupId).sortIndex;
                final int sortIndex2 = ProductGroup.getById(Product.getById(b7.productId).groupId).sortIndex;
                if (sortIndex1 < sortIndex2) {
                    return -1;
                }
                if (sortIndex1 > sortIndex2) {
                    return 1;
                }
                // Within one product group, the position's own sortIndex decides, then its id.
                if (a7.sortIndex < b7.sortIndex) {
                    return -1;
                }
                if (a7.sortIndex > b7.sortIndex) {
                    return 1;
                }
                return Long.compare(a7.receiptPosId, b7.receiptPosId);
            }
            case 7: {
                final ReceiptPosition a7 = (ReceiptPosition) a;
                final ReceiptPosition b7 = (ReceiptPosition) b;
                if (a7.sortIndex < b7.sortIndex) {
                    return -1;
                }
                if (a7.sortIndex > b7.sortIndex) {
                    return 1;
                }
                return Long.compare(a7.receiptPosId, b7.receiptPosId);
            }
            case 8: {
                final ReceiptPosition a7 = (ReceiptPosition) a;
                final ReceiptPosition b7 = (ReceiptPosition) b;
                final int sortIndex1 = ProductGroup.getById(Product.getById(a7.productId).groupId).sortIndex;
                final int sortIndex2 = ProductGroup.getById(Product.getById(b7.productId).groupId).sortIndex;
                if (sortIndex1 < sortIndex2) {
                    return -1;
                }
                if (sortIndex1 > sortIndex2) {
                    return 1;
                }
                if (a7.sortIndex < b7.sortIndex) {
                    return -1;
                }
                if (a7.sortIndex > b7.sortIndex) {
                    return 1;
                }
                return Long.compare(a7.receiptPosId, b7.receiptPosId);
            }
            case 9: {
                final ReceiptPosition a7 = (ReceiptPosition) a;
                final ReceiptPosition b7 = (ReceiptPosition) b;
                final int sortIndex1 = ProductGroup.getById(Product.getById(a7.productId).groupId).sortIndex;
                final int sortIndex2 = ProductGroup.getById(Product.getById(b7.productId).groupId).sortIndex;
                if (sortIndex1 < sortIndex2) {
                    return -1;
                }
                if (sortIndex1 > sortIndex2) {
                    return 1;
                }
                // Inside a product group this kind uses the product's sortIndex rather than the
                // position's, then the product's short text ignoring case, so two positions of the
                // same product compare equal.
                final int sortIndex3 = Product.getById(a7.productId).sortIndex;
                final int sortIndex4 = Product.getById(b7.productId).sortIndex;
                if (sortIndex3 < sortIndex4) {
                    return -1;
                }
                if (sortIndex3 > sortIndex4) {
                    return 1;
                }
                return Product.getById(a7.productId).textShort.compareToIgnoreCase(Product.getById(b7.productId).textShort);
            }
            case 10: {
                final e0.e_2 a8 = (e0.e_2) a;
                final e0.e_2 b8 = (e0.e_2) b;
                return a8.i - b8.i;
            }
            case 11: {
                final Notification2 a9 = (Notification2) a;
                final Notification2 b9 = (Notification2) b;
                // If either side is null, the comparison ends here as equal.
                if (a9 == null || b9 == null) {
                    return 0;
                }
                // Dismissable notifications come before non-dismissable ones; after that, higher
                // severity comes first, for example severity 3 before severity 1.
                if (a9.dismissable && !b9.dismissable) {
                    return -1;
                }
                if (!a9.dismissable && b9.dismissable) {
                    return 1;
                }
                if (a9.severity > b9.severity) {
                    return -1;
                }
                if (a9.severity < b9.severity) {
                    return 1;
                }
                // The sign of num is inverted, so a positive num puts a9 first; the final
                // tie-break compares ids in reverse, so the larger id comes first.
                final int num = a9.time.a(b9.time);
                if (num > 0) {
                    return -1;
                }
                if (num < 0) {
                    return 1;
                }
                return b9.id.compareTo(a9.id);
            }
            case 12: {
                // File names are compared case-sensitively, and the null checks below put a
                // missing name first.
                final String a11 = ((File) a).getName();
                final String b11 = ((File) b).getName();
                // Reference equality only short-cuts identical or both-null strings; equal but
                // distinct strings go on to compareTo and still yield 0.
                if (a11 == b11) {
                    return 0;
                }
                if (a11 == null) {
                    return -1;
                }
                if (b11 == null) {
                    return 1;
                }
                return a11.compareTo(b11);
            }
            case 13: {
                // Only element 0 of each array counts, so {5, 1} and {5, 9} compare equal.
                final int num2 = ((int[]) a)[0];
                final int num3 = ((int[]) b)[0];
                if (num2 < num3) {
                    return -1;
                }
                // This is reached only when num2 >= num3, so inequality here means num2 > num3.
                if (num2 != num3) {
                    return 1;
                }
                return 0;
            }
            case 14: {
                // Pairs are ordered by their second value, which must be an Integer or null, and
                // null sorts first.
                final Integer n = (Integer) ((util.pair.Pair) a).second;
                final Integer n2 = (Integer) ((util.pair.Pair) b).second;
                // Identity catches both-null operands or the same Integer object; other equal
                // values reach compareTo and still return 0.
                if (n == n2) {
                    return 0;
                }
                if (n == null) {
                    return -1;
                }
                if (n2 == null) {
                    return 1;
                }
                return n.compareTo(n2);
            }
            case 15: {
                final ItemAmount a10 = (ItemAmount) a;
                final ItemAmount b10 = (ItemAmount) b;
                // Double.compare gives a total order, placing -0.0 before 0.0 and NaN after every
                // other value.
                return Double.compare(a10.amount, b10.amount);
            }
            case 16: {
                final ItemAmount a10 = (ItemAmount) a;
                final ItemAmount b10 = (ItemAmount) b;
                return a10.item.number.compareTo(b10.item.number);
            }
            case 17: {
                final ItemAmount a10 = (ItemAmount) a;
                final ItemAmount b10 = (ItemAmount) b;
                final time.DateTime date1 = a10.item.validTo;
                final time.DateTime date2 = b10.item.validTo;
                // Items with no validTo sort before those that have one; when both are set, the
                // result of date1.a(date2) is returned unchanged.
                if (date1 == null && date2 == null) {
                    return 0;
                }
                if (date1 == null && date2 != null) {
                    return -1;
                }
                if (date1 != null && date2 == null) {
                    return 1;
                }
                return date1.a(date2);
            }
            case 18: {
                final ItemAmount2 a12 = (ItemAmount2) a;
                final ItemAmount2 b12 = (ItemAmount2) b;
                return Double.compare(a12.amount, b12.amount);
            }
            case 19: {
                final ItemAmount2 a12 = (ItemAmount2) a;
                final ItemAmount2 b12 = (ItemAmount2) b;
                return a12.item.number.compareTo(b12.item.number);
            }
            // Report totals sort on one field per kind, all ascending: 20 text, 21 amount, 22
            // total, 23 rate, 24 comment.
            case 20: {
                final ReportTotals a13 = (ReportTotals) a;
                final ReportTotals b13 = (ReportTotals) b;
                return a13.text.compareTo(b13.text);
            }
            case 21: {
                final ReportTotals a13 = (ReportTotals) a;
                final ReportTotals b13 = (ReportTotals) b;
                return Double.compare(a13.amount, b13.amount);
            }
            case 22: {
                final ReportTotals a13 = (ReportTotals) a;
                final ReportTotals b13 = (ReportTotals) b;
                return Double.compare(a13.total, b13.total);
            }
            case 23: {
                final ReportTotals a13 = (ReportTotals) a;
                final ReportTotals b13 = (ReportTotals) b;
                return Double.compare(a13.rate, b13.rate);
            }
            case 24: {
                final ReportTotals a13 = (ReportTotals) a;
                final ReportTotals b13 = (ReportTotals) b;
                return a13.comment.compareTo(b13.comment);
            }
            case 25: {
                final Discount a14 = (Discount) a;
                final Discount b14 = (Discount) b;
                if (a14.sortIndex < b14.sortIndex) {
                    return -1;
                }
                if (a14.sortIndex > b14.sortIndex) {
                    return 1;
                }
                // Discounts with equal sortIndex are ordered by id.
                return Long.compare(a14.id, b14.id);
            }
            case 26: {
                final Document2 a15 = (Document2) a;
                final Document2 b15 = (Document2) b;
                // Documents go by description, case-sensitively, and then by documentId when the
                // descriptions match.
                final int num4 = a15.description.compareTo(b15.description);
                if (num4 != 0) {
                    return num4;
                }
                return Long.compare(a15.documentId, b15.documentId);
            }
            case 27: {
                final Printer2 a16 = (Printer2) a;
                final Printer2 b16 = (Printer2) b;
                // Printer names are compared ignoring case, so "A" and "a" tie.
                return a16.name.compareToIgnoreCase(b16.name);
            }
            case 28: {
                final Customer a17 = (Customer) a;
                final Customer b17 = (Customer) b;
                // Customers in different groups follow their groups' sortIndex, and groupId
                // separates two groups that share a sortIndex; every branch repeats the
                // CustomerGroup.getById lookup.
                if (a17.groupId != b17.groupId) {
                    if (CustomerGroup.getById(a17.groupId).sortIndex < CustomerGroup.getById(b17.groupId).sortIndex) {
                        return -1;
                    }
                    if (CustomerGroup.getById(a17.groupId).sortIndex > CustomerGroup.getById(b17.groupId).sortIndex) {
                        return 1;
                    }
                    return Long.compare(a17.groupId, b17.groupId);
                }
                else {
                    // order inside one group depends on the group's display mode
                    switch (CustomerGroup.getById(a17.groupId).displayMode) {
                        // Display mode 0 uses each customer's manual sortIndex, then customerId.
                        case 0: {
                            if (a17.sortIndex < b17.sortIndex) {
                                return -1;
                            }
                            if (a17.sortIndex > b17.sortIndex) {
                                return 1;
                            }
                            return Long.compare(a17.customerId, b17.customerId);
                        }
                        case 4: {
                            // Display mode 4 puts higher ratings first, for example 5 before 3,
                            // then orders by display name ignoring case.
                            if (a17.rating > b17.rating) {
                                return -1;
                            }
                            if (a17.rating < b17.rating) {
                                return 1;
                            }
                            return a17.getDisplayName().compareToIgnoreCase(b17.getDisplayName());
                        }
                        case 2: {
                            return a17.getDisplayName().compareToIgnoreCase(b17.getDisplayName());
                        }
                        case 5: {
                            // Display mode 5 orders by customer number, ignoring case.
                            return a17.customerNumber.compareToIgnoreCase(b17.customerNumber);
                        }
                        // Display modes with no case of their own, such as 1 or 3, sort by display
                        // name like mode 2.
                        default: {
                            return a17.getDisplayName().compareToIgnoreCase(b17.getDisplayName());
                        }
                    }
                }
            }
            // Any kind without a case of its own, such as 29 or a negative number, sorts customers
            // the way display mode 4 does: higher rating first, then display name.
            default: {
                final Customer a17 = (Customer) a;
                final Customer b17 = (Customer) b;
                if (a17.rating > b17.rating) {
                    return -1;
                }
                if (a17.rating < b17.rating) {
                    return 1;
                }
                return a17.getDisplayName().compareToIgnoreCase(b17.getDisplayName());
            }
        }
    }
}
