/*
 * Builds its whole layout in code: a scrolling list of count rows, the total, then Cancel, Reset
 * and OK buttons. Call setCurrencyCount before showing the dialog, because the rows and the total
 * exist only after it. Edits change only the dialog's copy of the count. Once the dialog is
 * dismissed, the caller reads getResult and, if the result fits, getCurrencyCount.
 */
package core.shared.cashbox.view.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pepperm.cashbox.demo.R;

import core.shared.cashbox.model.currency.CurrencyLookup;

/**
 * Counts cash by notes and coins: one count field per denomination and the total below. The
 * result is 0 when the count is taken (OK), 1 when it is reset and 2 when the dialog is left
 * otherwise.
 */
public class CurrencyCountDialog extends Dialog {
    private CurrencyLookup currencyCount;
    /**
     * Starts at 2, so any dismissal that does not come through a button, such as a back press,
     * reports cancelled.
     */
    private int result = 2;
    private final LinearLayout rows;
    private final TextView totalView;

    public CurrencyCountDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 12dp to pixels, so a density of 2.0 gives 24 px of padding.
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        ScrollView scroll = new ScrollView(context);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(rows);
        // Height 0 with weight 1 gives the scroll view only the space left after the total and the
        // buttons. The rows scroll while the total and the buttons stay on screen.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        totalView = new TextView(context);
        totalView.setGravity(Gravity.END);
        root.addView(totalView);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.addView(button(context, R.string.lbl_cancel, 2), weight());
        buttons.addView(button(context, R.string.lbl_reset, 1), weight());
        buttons.addView(button(context, R.string.lbl_OK, 0), weight());
        root.addView(buttons);
        setContentView(root);
    }

    private Button button(Context context, int textRes, final int buttonResult) {
        Button button = new Button(context);
        button.setText(textRes);
        // The result is set before dismiss, so a dismiss listener that reads getResult already
        // sees the pressed button.
        button.setOnClickListener(v -> {
            result = buttonResult;
            dismiss();
        });
        return button;
    }

    private static LinearLayout.LayoutParams weight() {
        return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
    }

    /** Shows a copy of the count; the dialog changes only its copy. */
    public void setCurrencyCount(CurrencyLookup count) {
        // Calling this again replaces the rows instead of adding to them, because removeAllViews
        // runs first.
        currencyCount = count.copy();
        rows.removeAllViews();
        Context context = getContext();
        for (int i = 0; i < currencyCount.denominations.length; i++) {
            final int index = i;
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            TextView label = new TextView(context);
            // With the default locale the label reads, for example, "0.50 EUR", or "0,50 EUR"
            // where a comma is the decimal separator.
            label.setText(String.format("%.2f %s", currencyCount.denominations[i], currencyCount.currencyCode));
            EditText input = new EditText(context);
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            // A zero count leaves the field empty, so the user can type without deleting a 0
            // first.
            if (currencyCount.counts[i] != 0) {
                input.setText(Integer.toString(currencyCount.counts[i]));
            }
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        // An empty field counts as 0. Text that does not parse as an int, such as
                        // a number above Integer.MAX_VALUE, also counts as 0. Each change redraws
                        // the total.
                        currencyCount.counts[index] = s.length() == 0 ? 0 : Integer.parseInt(s.toString());
                    } catch (NumberFormatException e) {
                        currencyCount.counts[index] = 0;
                    }
                    showTotal();
                }
            });
            row.addView(label, weight());
            row.addView(input, weight());
            rows.addView(row);
        }
        showTotal();
    }

    private void showTotal() {
        // With 2 pieces of 5 and 1 of 0.50 counted, getTotal gives 10.50, shown after the sum
        // label as "10.50 EUR".
        totalView.setText(getContext().getString(R.string.lbl_sum) + ": "
                + String.format("%.2f %s", currencyCount.getTotal(), currencyCount.currencyCode));
    }

    public CurrencyLookup getCurrencyCount() {
        // This is the dialog's edited copy even after Cancel, and null if setCurrencyCount was
        // never called. getResult tells whether to use it.
        return currencyCount;
    }

    /** 0: counted amount taken, 1: reset, 2: cancelled. */
    public int getResult() {
        return result;
    }
}
