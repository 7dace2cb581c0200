/*
 * Lists the voucher print sort orders, each pairing a label resource with one comparator instance
 * held by the enum constant. Keyword-based orders need getSortedComparator, which loads the
 * printer's voucher keywords into that shared comparator before handing it out.
 */
package com.brideto.cashbox.model.printforms;

import com.pepperm.cashbox.demo.R;

import app.group.SortComparator;
import app.helper.DbUtility;
import app.cashbox.data.Printer2;

import java.util.Comparator;

public enum VoucherPrintSorting {
    AS_BOOKED(R.string.lbl_voucherPrintSorting_ByPosIndex, new SortComparator(7)),
    AS_BOOKED_BY_PRODUCTGROUP(R.string.lbl_voucherPrintSorting_ByProductGroupIndexAndPosIndex, new SortComparator(8)),
    BY_PRODUCTGROUP_AND_PRODUCT(R.string.lbl_voucherPrintSorting_ByProductGroupIndexAndProductIndex, new SortComparator(9)),
    /**
     * These two comparators rank by keyword and stay unranked until getSortedComparator fills
     * their lists.
     */
    BY_KEYWORD(R.string.lbl_voucherPrintSorting_ByKeywordAndProductGroupIndexAndPosIndex, new KeywordSortComparator()),
    BY_KEYWORD_AND_PRODUCTNUMBER(R.string.lbl_voucherPrintSorting_ByKeywordAndProductGroupIndexAndProductNumber, new KeywordProductNumberComparator());

    public final int labelResId;

    /**
     * There is one instance per constant, so keywords added to it are shared by every caller of
     * that constant.
     */
    public final Comparator comparator;

    /**
     * Creates a sorting option for receipt positions.
     *
     * @param labelResId - resourceId of a readable label
     */
    private VoucherPrintSorting(int labelResId, Comparator comparator) {
        this.labelResId = labelResId;
        this.comparator = comparator;
    }

    /**
     * Appends the printer's getVoucherKeywords(true) to either keyword comparator and returns the
     * same instance; other comparators come back unchanged.
     */
    public final Comparator getSortedComparator(Printer2 printer) {
        if (comparator instanceof KeywordSortComparator) {
            ((KeywordSortComparator) comparator).keywords.addAll(printer.getVoucherKeywords(true));
        } else if (comparator instanceof KeywordProductNumberComparator) {
            ((KeywordProductNumberComparator) comparator).keywords.addAll(printer.getVoucherKeywords(true));
        }

        return comparator;
    }

    @Override
    public String toString() {
        // The label is resolved from app resources on each call.
        return DbUtility.resolveResourceString(DbUtility.resources, labelResId);
    }
}
