/*
 * Passes edits of the payment amount and memo fields of a DaldaFenPaymentFragment on to its
 * applyEnteredAmount. Each call pairs the edited text with the other field's current text, and a
 * null text counts as empty. Only afterTextChanged does any work; mode decides which field the
 * edited text is taken to come from.
 */
package app.daldafen;

import android.text.Editable;
import android.text.TextWatcher;

// Mode 0 watches the payment amount field, any other mode the memo field.
public final class AmountTextWatcher implements TextWatcher {

    public final int mode;
    public final DaldaFenPaymentFragment owner;

    public AmountTextWatcher(DaldaFenPaymentFragment fragment, int mode) {
        this.mode = mode;
        this.owner = fragment;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mode == 0) {
            String text = s.toString();

            DaldaFenPaymentFragment fragment = owner;
            Object text2 = fragment.memoField.getText();
            DaldaFenPaymentFragment.applyEnteredAmount(fragment, text, ((CharSequence) (text2 != null ? text2 : "")).toString());
        } else {
            String text = s.toString();
            // An emptied memo does not re-run applyEnteredAmount. An emptied amount field still
            // reaches it and is reported as invalid.
            if (!text.isEmpty()) {
                DaldaFenPaymentFragment fragment = owner;
                Object text2 = fragment.paymentAmountField.getText();
                DaldaFenPaymentFragment.applyEnteredAmount(fragment, ((CharSequence) (text2 != null ? text2 : "")).toString(), text);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        int i = mode;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        int i = mode;
    }

    private final void beforeAmountChanged(int start, int before, int count, CharSequence s) {
    }

    private final void onAmountChanged(int start, int before, int count, CharSequence s) {
    }

    private final void beforeMemoChanged(int start, int before, int count, CharSequence s) {
    }

    private final void onMemoChanged(int start, int before, int count, CharSequence s) {
    }
}
