/*
 * Lists the orders for printing invoice positions. Each constant pairs a display label resource
 * with the comparator used to sort the positions.
 */
package com.brideto.cashbox.model.printforms;

import com.pepperm.cashbox.demo.R;

import java.util.Comparator;

import app.group.SortComparator;
import app.helper.DbUtility;

public enum InvoicePrintSorting {
   AS_BOOKED(R.string.lbl_invoicePrintSorting_ByPosIndex, new SortComparator(5)),
   BY_PRODUCTGROUP(R.string.lbl_invoicePrintSorting_ByProductGroupSortIndex, new SortComparator(6));

   public final Comparator comparator;
   public final int labelResId;

   private InvoicePrintSorting(int labelResId, Comparator comparator) {
      this.labelResId = labelResId;
      this.comparator = comparator;
   }

   /**
    * Returns the label resolved from the app resources instead of the constant name.
    */
   @Override
   public String toString() {
      int labelResId = this.labelResId;
      return DbUtility.resolveResourceString(DbUtility.resources, labelResId);
   }
}
