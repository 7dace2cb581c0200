/*
 * Builds its list once, in the constructor, from the cached customers: first the group filter,
 * then a case-insensitive substring search over each customer's values, then a sort. Nothing in
 * the adapter changes the list afterwards. Item ids are customer ids, so a caller can find a
 * customer's row again with findPositionById.
 */
package app.dialogs;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import app.async.ItemStatus;
import app.customer.Customer;
import app.model.tse.UIUtility;

/**
 * The customer list of the customers screen: the customers of one group (all groups for -1) whose
 * values (name, number, address, ..., group) contain the search text, ignoring case, ordered by
 * their sort index. Customers that are not active are drawn struck through.
 */
public final class CustomerListAdapter extends BaseAdapter {
    public final Context context;
    public final ArrayList<Customer> items = new ArrayList<>();

    public CustomerListAdapter(Context context, long groupId, String searchText) {
        this.context = context;
        // Trimmed and lowercased once in the default locale, the same locale matches uses for the
        // values; a null or blank search keeps every customer of the group.
        String search = searchText == null ? "" : searchText.trim().toLowerCase(Locale.getDefault());
        for (Customer customer : Customer.getAllCached()) {
            // -1 lets every group through; any other id must match exactly.
            if (groupId != -1L && customer.groupId != groupId) {
                continue;
            }
            if (search.isEmpty() || matches(customer, search)) {
                items.add(customer);
            }
        }
        // Equal sort indexes fall back to the display name, ignoring case; e.g. two customers with
        // index 0 named bob and Anna come out as Anna, then bob.
        Collections.sort(items, (a, b) -> a.sortIndex != b.sortIndex ? Integer.compare(a.sortIndex, b.sortIndex) : a.getDisplayName().compareToIgnoreCase(b.getDisplayName()));
    }

    private static boolean matches(Customer customer, String search) {
        // Null values are skipped, and the first value that contains the search ends the loop.
        for (String value : customer.getValues()) {
            if (value != null && value.toLowerCase(Locale.getDefault()).contains(search)) {
                return true;
            }
        }
        return false;
    }

    /** The list index of the customer with this id, or -1 when none matches. */
    public final int findPositionById(long customerId) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).customerId == customerId) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return items.get(position).customerId;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        TextView textView;
        // Only a new view gets the 10 dp padding and single line; a recycled view already has
        // them.
        if (view == null) {
            textView = new TextView(context);
            int padding = UIUtility.dpToPx(10);
            textView.setPadding(padding, padding, padding, padding);
            textView.setSingleLine();
        } else {
            textView = (TextView) view;
        }
        Customer customer = items.get(position);
        textView.setText(customer.getDisplayName());
        // Both branches set the flag explicitly, because a recycled view may still carry the
        // strike-through of an inactive customer it showed before.
        if (customer.status == ItemStatus.ACTIVE) {
            textView.setPaintFlags(textView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        } else {
            textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        return textView;
    }
}
