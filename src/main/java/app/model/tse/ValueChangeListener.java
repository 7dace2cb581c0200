/*
 * Callback that receives the changed view and its new numeric value.
 */
package app.model.tse;

import android.view.View;

public interface ValueChangeListener {
    void onValueChanged(View view, double newValue);
}
