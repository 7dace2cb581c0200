/*
 * Dialog holding a number picker, configured with a label, suffix, decimal places, limits and an
 * initial value, plus an error line and close and OK buttons. Callers set the public fields before
 * the dialog is created, since onCreate copies them into the views once. Both buttons go through
 * notifyButtonClicked, which calls buttonClickListener and then dismisses unless dismissOnClick is
 * false. The number pad is hidden after setup.
 */
package app.model.tse;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.NumberPadView;
import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.brideto.commonslib.view.TextViewWithScaledImage;
import com.pepperm.cashbox.demo.R;

import app.report.PdfTextWalker;
import app.timerecord.ActivityEditorActionHandler;

public final class NumberPickerDialog extends FullscreenDialog {
    public DialogInterface.OnClickListener buttonClickListener;
    public String label;
    public String suffix = "";
    public Double value;
    public CharSequence message = "";
    public int minValue = 0;
    public int maxValue = Integer.MAX_VALUE;
    public int decimalPlaces = 0;
    public NumberPickerWithLabel numberPicker;
    public NumberPadView numberPad;
    public TextViewWithScaledImage errorText;
    public boolean dismissOnClick = true;

    public NumberPickerDialog(Context context) {
        super(context);
    }

    /**
     * The listener runs before dismiss, so it can still call getValue while the dialog is open.
     */
    public final void notifyButtonClicked(int which) {
        DialogInterface.OnClickListener clickListener = this.buttonClickListener;
        if (clickListener != null) {
            clickListener.onClick(this, which);
        }
        if (this.dismissOnClick) {
            this.dismiss();
        }
    }

    /**
     * Once the views exist, reads the picker's current value into value; before that, returns what
     * the caller stored.
     */
    public final double getValue() {
        NumberPickerWithLabel numberPicker = this.numberPicker;
        if (numberPicker != null) {
            Double value = numberPicker.parseValue(true);
            this.value = value;
        }
        return this.value;
    }

    /**
     * Before onCreate, only the message is stored; onCreate passes it back through here. An empty
     * or null message hides the error line, and any other text shows it.
     */
    public final void setMessage(CharSequence message) {
        this.message = message;
        TextView errorText = this.errorText;
        if (errorText != null) {
            errorText.setText(this.message);
            if (message != null && message.length() != 0) {
                this.errorText.setVisibility(View.VISIBLE);
            } else {
                this.errorText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is set first so that the views found below exist.
        setContentView(R.layout.fragment_numberpicker_dialog);

        NumberPickerWithLabel picker = (NumberPickerWithLabel) this.findViewById(R.id.numberPicker);
        this.numberPicker = picker;
        NumberPadView pad = (NumberPadView) this.findViewById(R.id.numberPadView);
        this.numberPad = pad;
        TextViewWithScaledImage errorTextView = (TextViewWithScaledImage) this.findViewById(R.id.errorText);
        this.errorText = errorTextView;
        View closeButton = (ButtonWithScaledImage) this.findViewById(R.id.closeBtn);
        View okButton = (ButtonWithScaledImage) this.findViewById(R.id.okBtn);
        picker.setLabel(this.label);
        picker.setSuffixText(suffix);
        picker.setNumberOfAllowedDecimalPlaces(decimalPlaces);
        picker.setNullableValue(value, true);
        picker.setMinValue(minValue);
        picker.setMaxValue(maxValue);
        ActivityEditorActionHandler listener = new ActivityEditorActionHandler(3, this);
        picker.setOnEditorActionListener(listener);
        picker.setSoftInputSuppressed(false);
        picker.setSelectAllOnFocus(true);
        // The number pad is hidden but still configured and wired to a listener built around this
        // dialog.
        pad.setVisibility(View.GONE);
        pad.setCommaVisible(true);
        pad.setRippleBackground(true);
        PdfTextWalker clickedListener = new PdfTextWalker(20, this);
        pad.setOnNumberPadClickedListener(clickedListener);

        this.setMessage(message);

        // Kind 0 marks the close button and kind 1 the OK button for DialogButtonListener2.
        DialogButtonListener2 closeListener = new DialogButtonListener2(this, 0);
        closeButton.setOnClickListener(closeListener);
        DialogButtonListener2 okListener = new DialogButtonListener2(this, 1);
        okButton.setOnClickListener(okListener);
        okButton.setVisibility(View.VISIBLE);
    }

}
