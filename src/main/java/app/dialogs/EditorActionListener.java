/*
 * Handles the Done and Next keyboard actions of the search fields on the customers, users and
 * warehouse screens. When the search text is not empty and the filtered list has rows, the first
 * row becomes the current entry. Before the switch, the screen's edits are saved so they stay with
 * the entry they were made on, then the list and details are redrawn. Returning true consumes the
 * action, and false leaves it to the system.
 */
package app.dialogs;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import app.customer.Customer;
import app.group.User;
import app.notification.ThemedActivity;
import app.receipt.Balance;
import app.users.ui.UserListAdapter;
import app.warehouse.WarehouseListAdapter;

import com.brideto.cashbox.view.customers.CustomersActivity;
import com.brideto.cashbox.view.users.UsersActivity;
import com.brideto.cashbox.view.warehouses.WarehouseActivity;

/**
 * Editor action listeners of several list screens in one implementation,
 * the behavior is selected by kind.
 */
public final class EditorActionListener implements TextView.OnEditorActionListener
{
    /**
     * 0 selects customers, 1 selects users and any other value selects warehouses.
     */
    public final int kind;
    public final ThemedActivity target;

    public EditorActionListener(ThemedActivity target, int kind)
    {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        switch (kind)
        {
            case 0:     // CustomersActivity
            {
                final CustomersActivity a = (CustomersActivity) target;
                // Only Done or Next actions that arrive without a KeyEvent are handled here. Any
                // action that carries an event falls through to false.
                if (event == null && (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT))
                {

                    // check if the search field is not empty
                    final CharSequence text = a.searchEditText.getText();
                    // A null text is treated as empty, and empty text returns false so the default
                    // action runs.
                    if ((text == null ? "" : text).length() > 0)
                    {
                        // if first item exists, select it
                        if (a.customerListView.getAdapter().getCount() > 0)
                        {
                            // Edits are saved before customer is replaced, so they are
                            // stored for the entity they were made on. The list and details are
                            // redrawn afterwards for the new one.
                            a.saveFields();

                            a.customer = (Customer) a.customerListView.getAdapter().getItem(0);

                            a.refreshList();

                            a.updateDetailsView();
                        }

                        // Consumed even when the list is empty, so Done or Next does nothing else
                        // while a search term is entered.
                        return true;
                    }
                }
                break;
            }
            case 1:     // UsersActivity
            {
                final UsersActivity a = (UsersActivity) target;
                if (event == null && (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) && a.searchEditText.getText().length() > 0)
                {
                    if (a.userListView.getAdapter().getCount() > 0)
                    {
                        a.saveEntity();
                        // The first user is read from the adapter's entries list, not through
                        // getItem.
                        a.currentUser = (User) ((UserListAdapter) a.userListView.getAdapter()).entries.get(0);
                        a.refreshList();

                        a.updateView();
                    }

                    return true;
                }
                break;
            }
            default:     // WarehouseActivity
            {
                final WarehouseActivity a = (WarehouseActivity) target;
                if (event == null && (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT)
                    && a.searchEditText.getText().length() > 0)
                {
                    if (a.balanceListView.getAdapter().getCount() > 0)
                    {
                        // Saved before currentBalance changes, so the form is written into the
                        // balance it was showing.
                        a.saveFieldsToBalance();
                        // The first row is looked up again by its row id rather than taken from
                        // the adapter.
                        a.currentBalance = Balance.findById(((WarehouseListAdapter) a.balanceListView.getAdapter()).getItemId(0));
                        a.refreshBalanceList();

                        a.updateDetailsView();
                    }

                    return true;
                }
                break;
            }
        }
        // Reached on another action, on an action with an event, or with empty search text.
        return false;
    }
}
