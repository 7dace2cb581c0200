package app.dialogs;

import android.view.View;

import com.brideto.cashbox.view.customers.CustomersActivity;

/**
 * Focus changes of the customers screen's inputs. Mode 0 (the name) saves and refreshes the list
 * on every focus change, any other mode saves only when the focus leaves the input.
 */
public final class FocusChangeHandler implements View.OnFocusChangeListener {
    private final CustomersActivity activity;
    private final int mode;

    public FocusChangeHandler(CustomersActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        switch (mode) {
            case 0:
                activity.saveFieldsToCustomer();
                activity.refreshCustomerList();
                activity.updateDetailsView();
                break;
            default:
                if (!hasFocus) {
                    activity.saveFieldsToCustomer();
                    activity.updateDetailsView();
                }
        }
    }
}
