/*
 * Supplies the customer tiles of a grid. The constructor splits the search text into lowercase
 * terms and fixes the group, favourites and exact-match mode, then filter builds the visible list
 * from a customer list and stores the receipt statistics used for drawing. filter can be called
 * again with fresh data: it replaces the list and notifies the grid. getView reuses or creates a
 * tile and hands it the customer plus its stats, and isEnabled lets a row be clicked only when
 * both the customer and its group are active.
 */
package app.pelsavio;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import app.async.ItemStatus;
import app.customer.Customer;
import app.customer.CustomerGroup;
import app.group.SortComparator;
import app.settings3.SettingKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class CustomerGridAdapter extends BaseAdapter {

    /**
     * Lowercased terms, empty when there is no search text. In exact mode the whole text is one
     * term, so "Anna Berg" stays one term instead of becoming two.
     */
    public final String[] searchTerms;
    public final boolean exactMatch;
    public final boolean favoritesOnly;
    public final long customerGroupId;
    /**
     * Both sizes are read from the settings once, when the adapter is built.
     */
    public final int textSize = SettingKey.CUSTOMER_BUTTON_FONT_SIZE.getIntValue();
    public final int cellHeight = SettingKey.CUSTOMER_BUTTON_HEIGHT.getIntValue();
    /**
     * Replaced on every filter call; getView looks up per-customer stats in its map.
     */
    public CustomerStatistics receiptStats;
    public ArrayList items;

    public CustomerGridAdapter(CustomerGroup customerGroup, String search, List customers, CustomerStatistics stats, boolean exact) {
        this.favoritesOnly = customerGroup instanceof FavoritesGroup;
        this.customerGroupId = customerGroup.groupId;
        this.exactMatch = exact;
        if (search != null && !search.isEmpty()) {
            if (exactMatch) {
                this.searchTerms = new String[]{search.toLowerCase()};
            } else {
                this.searchTerms = search.toLowerCase().split(" ");
            }
        } else {
            this.searchTerms = new String[0];
        }
        this.filter(customers, stats);
    }

    public final void filter(List customers2, CustomerStatistics stats) {
        ArrayList filteredItems2 = new ArrayList<>();
        // Exact mode with no search term yields an empty list, so an exact lookup without text
        // shows nothing.
        if (!this.exactMatch || this.searchTerms.length != 0) {
            for (Customer customer : (List<Customer>) customers2) {
                CustomerGroup customerGroup = CustomerGroup.getById(customer.groupId);
                // A customer is considered only if neither it nor its group is invisible or
                // deleted, and both belong to the current cashbox.
                if (customer.status != ItemStatus.INVISIBLE && customer.status != ItemStatus.DELETED && customerGroup.getStatus() != ItemStatus.INVISIBLE && customerGroup.getStatus() != ItemStatus.DELETED && customer.isInCashbox() && customerGroup.isInCurrentCashbox()) {
                    int length = this.searchTerms.length;
                    boolean showCustomer = true;
                    // When there are search terms, the search alone decides and the group or
                    // favourites selection is ignored, so a search looks across all groups.
                    if (length > 0 || this.exactMatch) {
                        for (String searchTerm : this.searchTerms) {
                            if (searchTerm.startsWith("-")) {
                                // a leading "-" excludes customers matching the rest of the term
                                String searchTerm2 = searchTerm.substring(1);
                                // A bare "-" leaves an empty rest and is ignored. In exact mode,
                                // any "-" term with a non-empty rest hides every customer, because
                                // the exact flag alone satisfies this condition.
                                if (!searchTerm2.isEmpty() && (this.exactMatch || customer.name.toLowerCase().contains(searchTerm2) || customer.name2.toLowerCase().contains(searchTerm2) || customer.matchesNumberPattern(searchTerm2) || customer.address.toLowerCase().contains(searchTerm2) || customer.postalCode.toLowerCase().contains(searchTerm2) || customer.city.toLowerCase().contains(searchTerm2) || customer.country.toLowerCase().contains(searchTerm2) || customer.memoText.toLowerCase().contains(searchTerm2) || customer.phoneMobile.contains(searchTerm2) || customer.phoneOffice.contains(searchTerm2) || customer.phonePrivate.contains(searchTerm2))) {
                                    showCustomer = false;
                                    break;
                                }
                            } else {
                                // Every plain term must match. Exact mode compares the whole display
                                // name (as shown on the tile) or customer number, ignoring case. Otherwise it searches
                                // for substrings, and the phone fields are compared without
                                // lowercasing.
                                if (!(this.exactMatch ? customer.getDisplayName().equalsIgnoreCase(searchTerm) || customer.customerNumber.equalsIgnoreCase(searchTerm) : customer.name.toLowerCase().contains(searchTerm) || customer.name2.toLowerCase().contains(searchTerm) || customer.matchesNumberPattern(searchTerm) || customer.address.toLowerCase().contains(searchTerm) || customer.postalCode.toLowerCase().contains(searchTerm) || customer.city.toLowerCase().contains(searchTerm) || customer.country.toLowerCase().contains(searchTerm) || customer.memoText.toLowerCase().contains(searchTerm) || customer.phoneMobile.contains(searchTerm) || customer.phoneOffice.contains(searchTerm) || customer.phonePrivate.contains(searchTerm))) {
                                    showCustomer = false;
                                    break;
                                }
                            }
                        }
                        if (showCustomer) {
                            filteredItems2.add(customer);
                        }
                    } else if (this.favoritesOnly) {
                        if (customer.rating > 0) {
                            filteredItems2.add(customer);
                        }
                    } else if (this.customerGroupId != -1) {
                        if (customer.groupId == this.customerGroupId) {
                            filteredItems2.add(customer);
                        }
                    } else {
                        filteredItems2.add(customer);
                    }
                }
            }
            // Favourites and other lists use different sort orders, chosen by the comparator's
            // mode number.
            if (this.favoritesOnly) {
                filteredItems2.sort(new SortComparator(29));
            } else {
                filteredItems2.sort(new SortComparator(28));
            }
        }
        // Items and stats are both swapped before the change notification, so the redraw sees the
        // new pair.
        this.items = filteredItems2;
        this.receiptStats = stats;
        this.notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        return this.items.size();
    }

    @Override
    public final Object getItem(int i) {
        return this.items.get(i);
    }

    @Override
    public final long getItemId(int i) {
        // The customer id, which the click listeners read back through getItemId.
        return ((Customer) this.items.get(i)).customerId;
    }

    @Override
    public final View getView(int i, View view, ViewGroup parent) {
        CustomerGridItemView customerGridItemView;
        // A new tile gets its height from the settings, wrap_content width (-2), no transparency
        // and no click handling of its own, so taps reach the grid's item listeners.
        if (view == null) {
            customerGridItemView = new CustomerGridItemView(parent.getContext());
            customerGridItemView.setLayoutParams(new AbsListView.LayoutParams(-2, this.cellHeight));
            customerGridItemView.setTransparency(0);
            customerGridItemView.setTextSizeSp(this.textSize);
            customerGridItemView.setClickable(false);
        } else {
            customerGridItemView = (CustomerGridItemView) view;
        }
        Customer customer = (Customer) this.items.get(i);
        CustomerStatistics customerReceiptStatistics = this.receiptStats;
        customerGridItemView.customerContext = customer;
        // Customers without completed receipts have no map entry and get the shared default stats
        // (group -1, zero counts). The cast requires statsById to hold the HashMap built by
        // createFromDatabase.
        customerGridItemView.customerStats = (CustomerStats) ((HashMap) customerReceiptStatistics.statsById).getOrDefault(customer.customerId, CustomerStatistics.defaultStats);
        customerGridItemView.refresh();
        return customerGridItemView;
    }

    @Override
    public final boolean isEnabled(int position) {
        // Any status other than ACTIVE on the customer or its group disables the row; invisible
        // and deleted ones were already removed by filter.
        Customer currentCustomer = (Customer) this.items.get(position);
        return currentCustomer.status == ItemStatus.ACTIVE && CustomerGroup.getById(currentCustomer.groupId).getStatus() == ItemStatus.ACTIVE;
    }
}
