/*
 * Callback that either delivers a Customer result or reports cancellation.
 */
package app.pelsavio;

import app.customer.Customer;

public interface ResultCallback {
    void onResult(Customer customer);

    void onCancel();
}
