/*
 * Opens a number-picker dialog on a long press of a receipt position, preset with the position's
 * current quantity. Each setting is written to a dialog field and, when the dialog already has its
 * picker view, also pushed to that picker. Confirming goes through QuantityDialogListener, which
 * hands the value on to the adapter's listener.
 */
package app.notification;

import android.view.View;
import android.view.ViewGroup;

import app.model.tse.NumberPickerDialog;
import app.product.Product;
import app.receipt.ReceiptPosition;

import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.pepperm.cashbox.demo.R;

public final class QuantityPickerLongClickListener implements View.OnLongClickListener {

    public final ReceiptListAdapter adapter;
    public final ReceiptPosition receiptPosition;
    public final ViewGroup container;
    public final Product quantityFormatter;

    public QuantityPickerLongClickListener(ReceiptListAdapter adapter, ReceiptPosition receiptPosition, ViewGroup container, Product quantityFormatter) {
        this.adapter = adapter;
        this.receiptPosition = receiptPosition;
        this.container = container;
        this.quantityFormatter = quantityFormatter;
    }

    @Override
    public final boolean onLongClick(View v) {
        ReceiptPosition receiptPosition = this.receiptPosition;
        double quantity = receiptPosition.quantity;

        NumberPickerDialog quantityDialog = new NumberPickerDialog(container.getContext());
        // The label is kept in the dialog field as well, so it is still available if the picker
        // view is created later.
        String text = quantityDialog.label = container.getContext().getString(R.string.lbl_quantity);
        NumberPickerWithLabel labelPicker = quantityDialog.numberPicker;
        if (labelPicker != null) {
            labelPicker.setLabel(text);
        }

        // Round up so that a fractional quantity is still reachable by the picker.
        int maxValue = (int)Math.ceil(quantity);
        // The range is 1 to the rounded-up quantity; for example, 2.5 gives 1..3 and 0.4 gives
        // 1..1.
        quantityDialog.minValue = 1;
        quantityDialog.maxValue = maxValue;
        NumberPickerWithLabel rangePicker = quantityDialog.numberPicker;
        if (rangePicker != null) {
            rangePicker.setMinValue(1);
            quantityDialog.numberPicker.setMaxValue(quantityDialog.maxValue);
        }

        // The number of decimal places comes from quantityFormatter, based on the current
        // quantity.
        int allowedDecimalPlaces = quantityDialog.decimalPlaces = quantityFormatter.getDecimalPlaces(quantity);
        NumberPickerWithLabel decimalsPicker = quantityDialog.numberPicker;
        if (decimalsPicker != null) {
            decimalsPicker.setNumberOfAllowedDecimalPlaces(allowedDecimalPlaces);
        }
        // The current quantity is the starting value, including any fraction.
        Double value = quantityDialog.value = quantity;
        NumberPickerWithLabel valuePicker = quantityDialog.numberPicker;
        if (valuePicker != null) {
            valuePicker.setNullableValue(value, true);
        }
        // The handler is set before show, so the first button press is already routed.
        quantityDialog.buttonClickListener = new QuantityDialogListener(adapter, receiptPosition, quantityDialog);

        quantityDialog.show();
        // Returning true consumes the long press, so Android does not fire a normal click
        // afterwards.
        return true;
    }
}
