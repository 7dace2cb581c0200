/*
 * Callback for a SpinnerWithLabel selection; it receives the row view, the position and the id.
 */
package app.notification;

import android.view.View;

import com.brideto.cashbox.view.general.SpinnerWithLabel;

public interface OnSpinnerItemListener {
    void onItemSelected(SpinnerWithLabel spinnerWithLabel, View view, int i, long j);
}
