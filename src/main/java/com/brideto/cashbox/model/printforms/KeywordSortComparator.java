/*
 * Orders receipt positions for voucher printing by the rank of a keyword found in their short text
 * or memo, then by product group sort index, then by the position's own sortIndex and finally by
 * receipt position id. It uses the same keyword ranking as KeywordProductNumberComparator. The
 * keyword list is filled by VoucherPrintSorting.getSortedComparator before use, and a "*" entry
 * sets the rank of unmatched positions.
 */
package com.brideto.cashbox.model.printforms;

import java.util.ArrayList;
import java.util.Comparator;

import app.product.Product;
import app.product.ProductGroup;
import app.receipt.ReceiptPosition;

/**
 * Vergleicht 2 Belegpositionen mit der Zielsetzung, primär nach im String enthaltener Keywords (Voucher-Druck)
 * und sekundär nach Produktgruppenindex zu sortieren.
 * Die Sortierung ist "stabil", d.h. gleiche Positionen bleiben in derselben Reihenfolge (Sortierung nach posIndex).
 */
public final class KeywordSortComparator implements Comparator {
    /**
     * Keywords in rank order. They are matched against lowercased texts, so only lowercase entries
     * can hit. getSortedComparator only appends to this list.
     */
    public final ArrayList<String> keywords = new ArrayList<>();

    @Override
    public final int compare(Object item1, Object item2) {
        ReceiptPosition pos1 = (ReceiptPosition) item1;
        ReceiptPosition pos2 = (ReceiptPosition) item2;

        ArrayList<String> temp_keywords = keywords;
        int compare_result_pos1 = -1;
        int compare_result_pos2 = -1;
        // Rank for positions without any match; it is -1 without a "*" entry, which sorts them
        // after all matched positions.
        int compare_joker = temp_keywords.indexOf("*");

        // The last matching keyword wins: with [gift, *, card], a memo containing "gift card"
        // ranks 2.
        for (int search = 0; search < temp_keywords.size(); ++search) {
            String _keyword = (String) temp_keywords.get(search);
            if (!_keyword.equals("*")) {
                if (pos1.getPosTextShort().toLowerCase().contains(_keyword) || pos1.getMemoText().toLowerCase().contains(_keyword)) {
                    compare_result_pos1 = search;
                }

                if (pos2.getPosTextShort().toLowerCase().contains(_keyword) || pos2.getMemoText().toLowerCase().contains(_keyword)) {
                    compare_result_pos2 = search;
                }
            }
        }

        if (compare_result_pos1 == -1) {
            compare_result_pos1 = compare_joker;
        }

        if (compare_result_pos2 == -1) {
            compare_result_pos2 = compare_joker;
        }

        // The else branch means the first position is ranked and the second is not, so the first
        // comes earlier. Inside, rank -1 sorts last and different ranks decide by index.
        if (compare_result_pos1 < 0 || compare_result_pos2 != -1) {
            if (compare_result_pos1 == -1 && compare_result_pos2 >= 0) {
                return 1;
            }

            if (compare_result_pos1 >= 0 && compare_result_pos2 >= 0 && compare_result_pos1 < compare_result_pos2) {
                return -1;
            }

            if (compare_result_pos1 >= 0 && compare_result_pos2 >= 0 && compare_result_pos1 > compare_result_pos2) {
                return 1;
            }

            // Equal ranks are ordered by ascending product group sortIndex, then by position
            // sortIndex.
            int sortIntProductGroup1 = ProductGroup.getById(Product.getById(pos1.productId).groupId).sortIndex;
            int sortIntProductGroup2 = ProductGroup.getById(Product.getById(pos2.productId).groupId).sortIndex;
            if (sortIntProductGroup1 >= sortIntProductGroup2) {
                if (sortIntProductGroup1 <= sortIntProductGroup2) {
                    int sortIntPos1 = pos1.sortIndex;
                    int sortIntPos2 = pos2.sortIndex;
                    if (sortIntPos1 >= sortIntPos2) {
                        if (sortIntPos1 <= sortIntPos2) {
                            // Positions equal in group and sortIndex fall back to the receipt
                            // position id.
                            return Long.compare(pos1.receiptPosId, pos2.receiptPosId);
                        }

                        return 1;
                    }

                    return -1;
                }

                return 1;
            }

            return -1;
        } else {
            return -1;
        }

    }
}
