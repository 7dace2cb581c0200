/*
 * Rebuilds a credit overview report in a background task. It takes every balance of type 3 and
 * keeps those that pass the customer group, customer and search text filters. For each kept
 * balance it sums the amounts of the positions that pass the product filter. It then sorts the
 * list by the chosen column and order and returns the same filter object, which now holds the
 * entries and the total.
 */
package cashbox.credit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import app.async.BaseAsyncTask;
import app.customer.Customer;
import app.group.SortComparator;
import app.receipt.Balance;
import app.receipt.BalancePosition;
import app.report.timerecords.CreditColumn;
import app.report.timerecords.CreditOverviewReport;
import app.report.timerecords.ItemAmount2;
import app.settings3.EntityType;
import app.settings3.SelectableItem;

public final class CreditListLoader extends BaseAsyncTask
{
    public final CreditOverviewReport filter;


    public CreditListLoader(CreditOverviewReport filter) {
        this.filter = filter;
    }

    @Override
    public final Object doInBackground() {

        ArrayList<Balance> balances;
        Balance balance;
        ArrayList<BalancePosition> balancePositions;
        BalancePosition balancePosition;
        ItemAmount2 itemAmount;
        Collection<SelectableItem> selectables;

        String searchText = filter.searchText;
        selectables = filter.selectables;
        ArrayList<ItemAmount2> items = filter.entries;

        boolean test;
        // The list and the total are reset on the filter itself, so each run replaces the previous
        // result instead of adding to it.
        items.clear();
        filter.totalValue = 0;

        balances = Balance.findByType(3);

        for (Iterator<Balance> it = balances.iterator(); it.hasNext(); ) {
            balance = it.next();

            test = true;
            boolean categoryMatch = false;
            boolean categoryExists = false;

            // The group filter applies only if at least one CUSTOMERGROUP item is selected. With
            // groups 4 and 7 selected, a customer in group 5 is dropped. With no group selected,
            // every balance passes.
            for (SelectableItem item : selectables) {
                if (item.getKind() == EntityType.CUSTOMERGROUP) {
                    categoryExists = true;
                    if (Customer.getById(balance.customerId).groupId == item.getId()) {
                        categoryMatch = true;
                        break;
                    }
                }
            }
            if (categoryExists && !categoryMatch)
                test = false;

            categoryMatch = false;
            categoryExists = false;
            // The customer filter works the same way as the group filter, with CUSTOMER items
            // compared against the balance's customer id. Both filters must pass.
            for (SelectableItem item : selectables) {
                if (item.getKind() == EntityType.CUSTOMER) {
                    categoryExists = true;
                    if (balance.customerId == item.getId()) {
                        categoryMatch = true;
                        break;
                    }
                }
            }
            if (categoryExists && !categoryMatch)
                test = false;

            // Only the balance values are lowercased, and searchText is used as given. A match in
            // any single value is enough.
            if (test && searchText != null && searchText.length() > 0) {
                String[] values = balance.getValues();
                boolean searchMatch = false;
                for (String value : values) {
                    if (value.toLowerCase().contains(searchText)) {
                        searchMatch = true;
                        break;
                    }
                }
                test = searchMatch;
            }

            if (test) {
                itemAmount = new ItemAmount2();
                itemAmount.item = balance;
                itemAmount.amount = 0;

                balancePositions = balance.getLines();
                for (Iterator<BalancePosition> it2 = balancePositions.iterator(); it2.hasNext(); ) {

                    balancePosition = it2.next();

                    // The product filter works per position. A position that fails is left out of
                    // the sum, but the balance itself stays.
                    test = true;
                    categoryMatch = false;
                    categoryExists = false;

                    for (SelectableItem item : selectables) {
                        if (item.getKind() == EntityType.PRODUCT) {
                            categoryExists = true;
                            if (balancePosition.productId == item.getId()) {
                                categoryMatch = true;
                                break;
                            }
                        }
                    }
                    if (categoryExists && !categoryMatch)
                        test = false;

                    if (test)
                        itemAmount.amount += balancePosition.getTotalAmount();
                }

                // A balance whose filtered positions sum to zero, for example +5 and -5, is kept
                // only when summaryOnly is set. The total adds only the entries that are kept.
                if (itemAmount.amount != 0 || filter.summaryOnly) {
                    items.add(itemAmount);
                    filter.totalValue += itemAmount.amount;
                }
            }
        }

        // the position of the sort column selects the comparator mode
        switch(((CreditColumn)filter.sortColumn).ordinal()){
            // Ordinal 0 uses comparator mode 19 and ordinal 1 uses mode 18. Any other column
            // leaves the entries in load order.
            case 0:
                Collections.sort(items, new SortComparator(19));
                break;
            case 1:
                Collections.sort(items, new SortComparator(18));
                break;
        }

        // Only sortOrder 2 reverses the sorted list. Every other value keeps the comparator's
        // order.
        if(filter.sortOrder == 2)
            Collections.reverse(items);

        return filter;
    }
}
