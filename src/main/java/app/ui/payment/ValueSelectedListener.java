/*
 * Single-method callback that is handed one DateIntervalEnum value.
 */
package app.ui.payment;

import app.async.DateIntervalEnum;

public interface ValueSelectedListener {
    void onSelected(DateIntervalEnum interval);
}
