/*
 * Handles clicks on the customer screen's buttons and menu entries. Each instance is bound to one
 * fixed mode and acts on the activity's current customer and its input fields. Switching between
 * edit and view, generating a number and setting a status all save to the customer before the list
 * is refreshed. The launcher modes start other screens, passing the customer's id as an extra.
 */
package app.dialogs;

import android.content.Intent;
import android.view.View;

import app.async.ItemStatus;
import app.customer.Customer;
import app.settings3.EntityType;
import app.ui.helpers.AppUtils;
import com.brideto.cashbox.view.customers.CustomersActivity;
import com.brideto.cashbox.view.main.ReceiptsSelectionActivity;
import com.brideto.cashbox.view.pelsavio.CustomerInfoActivity;
import com.brideto.cashbox.view.protocol.ProtocolActivity;
import com.brideto.cashbox.view.statistics.turnover.ProductsTurnoverActivity;
import com.pepperm.cashbox.demo.R;

/**
 * The buttons and menu entries of the customer screen, picked by mode: 0 expands the details to
 * edit them, 1 collapses them to the view, 2 protocol, 3 statistics, 4 receipts, 5 credit of the
 * current customer, 6 next customer number, 7 to 9 the status toggles (active, inactive, hidden).
 */
public final class ToolbarClickListener implements View.OnClickListener {

    public final CustomersActivity activity;
    public final int mode;

    public ToolbarClickListener(CustomersActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        // The customer is read at click time, so the action uses the current selection rather than
        // the one present when the listener was built.
        final Customer customer = activity.customer;
        switch (mode) {
            case 0:
                activity.viewMode = false;
                activity.updateViewVisibility();
                break;
            case 1:
                // The inputs are saved before switching to view mode, so edits are kept. The
                // refresh and reload then show the saved values.
                activity.saveFieldsToCustomer();
                activity.viewMode = true;
                activity.refreshCustomerList();
                activity.loadCustomerFields();
                activity.updateViewVisibility();
                break;
            case 2:
            case 3:
            case 4:
            // The four launcher modes share one guard and one startActivity call. Only the intent
            // class and extras differ between them.
            case 5: {
                // An id of -1 means no saved customer is selected.
                if (customer.id == -1L) {
                    AppUtils.showToastWithDuration(activity, R.string.txt_dataNoEntrySelected, 900);
                    break;
                }
                Intent intent;
                if (mode == 2) {
                    intent = new Intent(activity, ProtocolActivity.class);
                    intent.putExtra("entityTypeID", EntityType.CUSTOMER.code);
                    intent.putExtra("entityID", customer.id);
                } else if (mode == 3) {
                    intent = new Intent(activity, ProductsTurnoverActivity.class);
                    intent.putExtra("customerID", customer.id);
                    intent.putExtra("dateInterval", "THIS_YEAR");
                } else if (mode == 4) {
                    intent = new Intent(activity, ReceiptsSelectionActivity.class);
                    intent.putExtra("customerID", customer.id);
                    intent.putExtra("showAllReceipts", true);
                } else {
                    intent = new Intent(activity, CustomerInfoActivity.class);
                    intent.putExtra("customerId", customer.id);
                }
                activity.startActivity(intent);
                break;
            }
            case 6: {
                // The highest numeric customer number plus one; 10001 when there is none.
                long maxNumber = 0;
                for (Object item : Customer.getAllCustomers()) {
                    // A customer number can hold several lines, and each line is parsed on its
                    // own. For example, numbers "10005\nABC" and "10012" give a maximum of 10012,
                    // so the input gets 10013; "ABC" throws and is skipped.
                    for (String line : ((Customer) item).getCustomerNumber().split("\n")) {
                        try {
                            maxNumber = Math.max(maxNumber, Long.parseLong(line.trim()));
                        } catch (NumberFormatException ignored) {
                            // not a numeric customer number
                        }
                    }
                }
                // This also applies when every numeric line is zero or negative, because the
                // maximum starts at 0.
                if (maxNumber == 0) {
                    maxNumber = 10000;
                }
                // The number is written into the input and then saved and reloaded, so it reaches
                // the customer the same way typed text does.
                activity.customerNumberInput.setText(Long.toString(maxNumber + 1));
                activity.saveFieldsToCustomer();
                activity.loadCustomerFields();
                break;
            }
            case 7:
                setStatus(ItemStatus.ACTIVE);
                break;
            case 8:
                setStatus(ItemStatus.INACTIVE);
                break;
            // Any mode not matched above, including 9, sets the status to hidden.
            default:
                setStatus(ItemStatus.INVISIBLE);
        }
    }

    /** The three status toggles act as a radio group; the status is written at once. */
    private void setStatus(ItemStatus status) {
        // Exactly one of the three toggles ends up checked.
        activity.customerStatusActiveTgBtn.setChecked(status == ItemStatus.ACTIVE);
        activity.customerStatusInactiveTgBtn.setChecked(status == ItemStatus.INACTIVE);
        activity.customerStatusHiddenTgBtn.setChecked(status == ItemStatus.INVISIBLE);
        // The status goes straight to the customer without saveFieldsToCustomer. The refresh then
        // redraws the list row.
        activity.customer.setStatus(status);
        activity.refreshCustomerList();
    }
}
