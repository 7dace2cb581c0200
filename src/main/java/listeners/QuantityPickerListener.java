package listeners;

import android.view.View;

import com.brideto.cashbox.view.main.PosDetailWarehouseActivity;

import app.model.tse.ValueChangeListener;

/**
 * Follows a changed quantity of a warehouse position (kind 28): the entered fields are taken over
 * into the position and the screen is drawn again from it, so the stock details match the new
 * quantity.
 */
public final class QuantityPickerListener implements ValueChangeListener {
    public final int kind;
    public final Object target;

    public QuantityPickerListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onValueChanged(View view, double newValue) {
        if (kind == 28) {
            PosDetailWarehouseActivity activity = (PosDetailWarehouseActivity) target;
            activity.savePosFields(activity.currentPos);
            activity.updateViews(activity.currentPos);
        }
    }
}
