/*
 * Callback handed the SelectionButtonWithLabel that was selected.
 */
package app.notification;

import com.brideto.cashbox.view.general.SelectionButtonWithLabel;

public interface SelectionCallback {
    void onButtonSelected(SelectionButtonWithLabel button);
}
