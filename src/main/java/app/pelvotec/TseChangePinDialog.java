/*
 * Full-screen dialog for changing the TSE PIN or PUK. Its creator must fill in the view fields,
 * mode and stored pin and puk before show() is called. show() then labels the three input fields
 * for the chosen mode, prefills the old value, and limits new entries to 6 digits for the PUK or 5
 * for the PIN.
 */
package app.pelvotec;

import android.content.Context;
import android.text.InputFilter;
import android.widget.TextView;

import com.brideto.commonslib.view.EditTextWithLabel;
import com.pepperm.cashbox.demo.R;

import app.model.tse.FullscreenDialog;
import app.model.tse2.TseDriverApi;
import enums.BarcodeTypes;

public final class TseChangePinDialog extends FullscreenDialog {
    // ordinal of the PUK mode
    private final static int PUK = 1;
    public TextView titleView;
    public EditTextWithLabel oldPinField;
    public EditTextWithLabel newPinField;
    public EditTextWithLabel repeatPinField;

    public String pin;
    public String puk;
    /**
     * Passed through BarcodeTypes.ordinal and compared with PUK in show().
     */
    public int mode;
    /**
     * The creator sets this to 0, including when no usable driver is found.
     */
    public int result;
    public TseDriverApi driver;

    public TseChangePinDialog(final Context context) {
        super(context);
    }

    @Override
    public void show() {
        // The base show() runs first, so the views used below must already be assigned; otherwise
        // this throws a NullPointerException.
        super.show();
        final TextView title = titleView;
        final EditTextWithLabel newpin2 = repeatPinField;
        final EditTextWithLabel newpin = newPinField;
        final EditTextWithLabel oldpin = oldPinField;

        // Any mode whose ordinal is not 1 falls through to the PIN branch.
        if (BarcodeTypes.ordinal(mode) == PUK) {
            title.setText(this.getContext().getString(R.string.lbl_tsePukChange));

            oldpin.setLabel(this.getContext().getString(R.string.lbl_tsePUKOld));
            oldpin.setHint("6 " + this.getContext().getString(R.string.lbl_digits));
            // Only the old field is prefilled, and unlike the two new fields it has no length
            // filter.
            oldpin.setText(puk);

            newpin.setLabel(this.getContext().getString(R.string.lbl_tsePUKNew));
            newpin.setHint("6 " + this.getContext().getString(R.string.lbl_digits));
            newpin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});

            newpin2.setLabel(this.getContext().getString(R.string.lbl_tsePUKNew) + " ("+this.getContext().getString(R.string.lbl_passwordRepetition)+")");
            newpin2.setHint("6 " + this.getContext().getString(R.string.lbl_digits));
            newpin2.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        } else {
            title.setText(this.getContext().getString(R.string.lbl_tsePinChange));

            oldpin.setLabel(this.getContext().getString(R.string.lbl_tsePINOld));
            oldpin.setHint("5 " + this.getContext().getString(R.string.lbl_digits));
            oldpin.setText(pin);

            newpin.setLabel(this.getContext().getString(R.string.lbl_tsePINNew));
            newpin.setHint("5 " + this.getContext().getString(R.string.lbl_digits));
            newpin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});

            newpin2.setLabel(this.getContext().getString(R.string.lbl_tsePINNew) + " (" + this.getContext().getString(R.string.lbl_passwordRepetition) + ")");
            newpin2.setHint("5 " + this.getContext().getString(R.string.lbl_digits));
            newpin2.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
        }
    }
}
